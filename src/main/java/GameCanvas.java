/*
 * Runs a pool game on a 352x416 MIDP canvas. A background thread repaints every 10 ms, and paint
 * uses appMode to choose between the splash, two step-by-step asset loaders, the menu screen and
 * the game. In the game, each paint first advances play through updateFrame (the turn state
 * machine in updateState, the fixed-point physics in updateSimulation and the rule checks in
 * updateTurn), then draws it with paintFrame. All state is static and shared: ballData holds one
 * 27-int record per ball in 16.16 units, simulated frames fill the 24-row ring ballPositions that
 * the display follows, and replayData records each shot. The computer player scores pocket, bank
 * and kick lines.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布 - 负责游戏的核心逻辑、渲染和输入处理
 */
class GameCanvas extends Canvas implements Runnable {

    /**
     * The application object passed to the constructor. The readResource methods open resources
     * through its class, and run calls its quit method while appMode is 7.
     */
    public static Pool2 pool;
    /**
     * Set only as the constructor's last step. paint draws nothing before then, so an early
     * repaint cannot reach tables that are still null.
     */
    private static boolean ready = false;
    /**
     * The run loop keeps going while this is non-null. stopThread ends it after the current pass,
     * and startThread can then create a new one.
     */
    public static Thread thread;
    /**
     * Turns a key code (taken & 255) into keyState bits. Digit keys 4, 6, 2, 8 and 5 give 1, 2, 4,
     * 8 and 16, and the star key gives 128. The negative codes -1 to -7 land at indexes 255 down
     * to 249 and give 4, 8, 1, 2, 16, 64 and 32.
     */
    private static byte[] keyMap;
    /**
     * Bits of the key currently held. keyPressed replaces the value and keyReleased clears it, so
     * only one key counts at a time; most states also clear it after acting, so one press acts
     * once.
     */
    public static int keyState;
    private static Font font;
    /**
     * Four-byte scratch shared by readResourceShorts and readResourceInts for little-endian reads,
     * so calls to those two readers must not overlap.
     */
    private static byte[] readBuffer;
    public static MenuScreen hud;
    /**
     * Set when the canvas is hidden or shown, or is found not shown. The next updateFrame drops
     * the key and, unless the shot is being fired (state 10), opens the in-game menu.
     */
    public static boolean keyPending;
    public static boolean paused;
    private static Image[] splashImages;
    /**
     * Milliseconds, cut to int, at which the current splash image appeared. drawSplash moves on
     * after 2500; int subtraction keeps the difference right even if the cut value wraps.
     */
    public static int splashTime;
    private static int splashIndex;
    /**
     * Loading countdown. While it is positive it is only a wait. When it reaches 0 the old assets
     * are released, and from then on -transitionTimer is the load step run on that paint, up to
     * 12.
     */
    public static int transitionTimer;
    public static int appMode;
    /**
     * The mode setMode enters once a loading mode has run its last step successfully.
     */
    public static int nextMode;
    public static Random random;
    public static SoundManager sound;
    /**
     * playEffect indexes follow this order: 0 when a shot is struck, 1 when a shown frame has a
     * pot, 2 on menu confirms, and 3 when a challenge is cleared.
     */
    private static String[] soundEffectNames = {
        "hitcue", "pocket", "select", "cheer"
    };
    private static String[] musicNames = {
        "music"
    };
    public static boolean hideScrollPointer = false;
    /**
     * Set by showNotify. The next pass of run restarts the music in modes 1 and 2 if it was
     * playing, then clears the flag.
     */
    private boolean resumeMusic = false;
    /**
     * Sine in 16.16 with 512 steps per turn. sinTable[128] is 65536, and sinTable[(a + 128) & 511]
     * serves as the cosine of a. buildSinTable fills it during load step 3.
     */
    private static int[] sinTable;
    /**
     * Arctangent table for atan2Angle: eight blocks of 128 entries, one per octant chosen by its
     * quadrant bits, plus eight exact values at 1024..1031 for the |dx| == |dy| case.
     */
    private static short[] angleTable;
    /**
     * Mode of play. 0 makes player 1 computer-driven, 1 shows a banner whenever the turn changes,
     * and 3 uses the separate scoring branch of updateTurn, which never passes the turn.
     */
    public static int gameMode;
    /**
     * 1 while a challenge stage (stageId) is played. The rack then comes from challengeData, and
     * success depends on the balls left and the shots used.
     */
    public static int challengeMode;
    /**
     * Rule set and rack. 0 and 1 use the 15-ball triangle and the two colour groups; 2 uses a
     * diamond of nine balls with a lowest-ball rule. City 0 also limits ball in hand to a circle.
     */
    public static int city;
    /**
     * The state updateState advances and paintState draws. 10 strikes the shot, 12 runs the
     * simulation and 23 waits before the reward; the other values have STATE_ names.
     */
    public static int gameState;
    /**
     * Frame countdown shared by the banner, computer, foul, illegal-break, game-over and pass
     * states.
     */
    private static int timer;
    /**
     * Shot strength. It rises toward 248 while charging, is divided by 4 on release, and then
     * gives the cue ball's speed in units per frame in state 10.
     */
    private static int power;
    /**
     * Amount added to power on each charging frame. It grows by one per frame and stops at 16.
     */
    private static int powerStep;
    private static int resumeState;
    private static int previousPlayer;
    public static int currentPlayer;
    /**
     * Cursor row of whichever list or menu the current state shows. Each state that opens such a
     * list resets it to 0.
     */
    public static int menuCursor;
    /**
     * cheats[1] lifts the challenge shot limit in updateTurn. cheats[2] makes quitting a mode 0
     * game count as completing the stage.
     */
    public static boolean[] cheats = new boolean[3];
    /**
     * Challenge index, 0..20, into stageTargets, stageShotLimits, bestShots and challengeData.
     */
    public static int stageId;
    /**
     * Frames to wait in state 23 before the cheer effect plays and the reward screen opens.
     */
    private static int cheerDelay;
    /**
     * Shots taken in the current challenge. It starts at 1, is checked against the stage limit
     * after each shot, and is drawn in the HUD.
     */
    private static int shotCount;
    /**
     * Consecutive potting turns of the current player. Its best value goes into stats[10 + player]
     * whenever the turn ends.
     */
    private static int currentRun;
    /**
     * Twelve per-player counters, two slots per kind: [0,1] shots, [2,3] turns that potted, [4,5]
     * the percentage computed in state 2, [6,7] balls potted, [8,9] non-zero results, [10,11] best
     * run.
     */
    public static int[] stats;
    /**
     * The group value (0 or 1) of each player, -1 while still open. In challenges groups[0] is the
     * stage target and groups[1] stays -1.
     */
    private static int[] groups = {
        0, 0
    };
    /**
     * aimX and aimY are the cue tip offset shown in the spin panel, kept inside a circle of radius
     * 8. The Accum fields are the running counts they are clamped from.
     */
    private static int aimY;
    private static int aimYAccum;
    private static int aimX;
    private static int aimXAccum;
    /**
     * 128 or -128 while a curve shot is set, the sign being chosen with keys 1 and 2. Copied to
     * ballData[0][16], and it halves the power.
     */
    private static int curveShot;
    /**
     * 64 while a jump shot is set. The shot then also leaves upward at power / 3 units per frame.
     */
    private static int jumpShot;
    private static int rimFrames;
    /**
     * Cloth colour for the chosen colorIndex, copied in load step 6.
     */
    public static int clothColor;
    /**
     * Five characters drawn in challenges: two for shotCount, then '/' and the stage limit. For
     * example, shot 3 of a 12-shot stage reads " 3/12".
     */
    private static char[] digitBuffer;
    /**
     * Aim direction, 0..511 for a full turn. The cue ball leaves along (sinTable[-angle & 511],
     * sinTable[(128 - angle) & 511]).
     */
    private static int angle;
    /**
     * Selects the cloth colour, the tc<n>.bin colours merged into the table mesh, and the shadow
     * image variant. It must be set before load steps 2 and 6.
     */
    public static int colorIndex;
    /**
     * Set by loadAssets when a load step throws. The loader that called it then releases
     * everything and starts again from step 0.
     */
    private static int loadError;
    /**
     * 0 while a game runs, 1 when it is lost or failed, 2 when it is won or a challenge is
     * cleared. Any non-zero value makes the first menu entry 7 instead of 0.
     */
    private static int gameResult;
    /**
     * Whole-unit x and y of each ball in the last recorded frame, so that the next frame can be
     * stored as byte deltas.
     */
    private static int[] lastPos = new int[32];
    /**
     * The recorded shot: one frame of absolute positions, then one frame of deltas per simulated
     * frame. 0x8080 marks a ball off the table and 0x8081 ends the data.
     */
    private static short[] replayData;
    /**
     * Write position while recording and read position while replaying. 0 means the next recorded
     * frame is the absolute first one.
     */
    private static int replayOffset;
    /**
     * Number of extra times the current replay frame is decoded before playback moves on.
     */
    private static int replayHold;
    /**
     * Screen id passed to MenuScreen.loadAssets when the menu is reloaded. A finished mode 0 game
     * sets it to 5 or 11, and it returns to 2 once loading succeeds.
     */
    private static int returnScreen = 2;
    /**
     * One entry per challenge, indexed by stageId like stageShotLimits. resetTable copies it
     * to groups[0].
     */
    private static int[] stageTargets = {
        0, 255, 0, 255, 0, 255, 0, -1, 0, 255,
        0, 0, 255, 1, 1, 0, 0, 0, 0, 1,
        1
    };
    /**
     * stageShotLimits and bestShots must stay the same length (21). Both are indexed by
     * stageId, and bestShots starts as a copy of the limits, lowered only when a stage is
     * cleared in fewer shots.
     */
    private static int[] stageShotLimits = {
        4, 3, 4, 3, 5, 3, 10, 12, 12, 3,
        6, 12, 5, 6, 4, 5, 10, 8, 10, 15,
        12
    };
    public static int[] bestShots = {
        4, 3, 4, 3, 5, 3, 10, 12, 12, 3,
        6, 12, 5, 6, 4, 5, 10, 8, 10, 15,
        12
    };
    /**
     * When set, paintScene redraws the walls and table mesh into backBuffer before copying it. It
     * is set on a camera change, on hide or show, and after direct drawing in the aim state.
     */
    public static boolean rebuildBackBuffer;
    /**
     * Added to every vertex depth in drawMesh and viewPoint. It comes from column 4 of
     * cameraViews; 0x1e0000 is 120 units at the 16384-per-unit depth scale.
     */
    private static int cameraDepth;
    /**
     * Row of cameraViews in use. 0..2 are chosen by the player, 1..4 follow the cue ball, 5 and 6
     * show the hint, 7 and 8 follow a shot, and 9..14 are picked when a ball nears a pocket zone.
     */
    private static int cameraView;
    private static int chosenView;
    private static int aimBall;
    /**
     * Frames before updateCamera may leave the current shot view: 34 after a pocket view is
     * picked, 10 after a follow view.
     */
    private static int viewTimer;
    /**
     * Camera position in whole units, taken from cameraViews or, for views 1..4, from the cue
     * ball.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Heads of 64 depth lists used by renderScene. Every entry must be -1 before a draw; resetGame
     * sets this up and renderScene restores it after each draw.
     */
    private static int[] bucketHeads;
    /**
     * Cause code of the last foul or ending (1..7), read by the banner and foul states. State 2
     * clears it.
     */
    private static int lastResult;
    /**
     * True from a fresh rack until a ball is potted or two balls meet fast enough. While it is
     * set, the computer plays a break shot and starts from a fixed spot.
     */
    private static boolean rackUntouched;
    /**
     * Index of the first ball the cue ball touches during a shot, or -1 if it touches none.
     */
    private static int firstContact;
    /**
     * Set after some city 0 fouls. On the next shot with no pot the player keeps the table once
     * instead of passing it, and judgeShot forgives results 2 and 3 on that first shot.
     */
    private static int twoVisits;
    private static int visitShots;
    /**
     * True for the opening shot, which gets its own checks: the cushion count and, in city 2,
     * first contact with ball 1. It is cleared after that shot, or in city 0 once it is judged.
     */
    private static boolean breakShot;
    /**
     * While set, moveCueBall keeps the cue ball at y ≤ -100 units and findBestStart searches just
     * below it. Outside city 0 it is cleared after the first non-scratch shot.
     */
    private static boolean baulkOnly;
    /**
     * City 2 only: the lowest ball value still on the table, 1..8, or 255 once only the 255 ball
     * is left. state 2 makes it the required target.
     */
    private static int lowestBall;
    /**
     * Field-17 values of the balls potted during the current shot, kept in pot order. potCount is
     * reset when a shot is struck.
     */
    private static int potCount;
    private static int[] pottedBalls;
    /**
     * Per ball: [0..2] position x, y, height in 16.16; [3..5] velocity per frame; [6..8] substep
     * movement; [9,10] shot direction; [11..13] substep start; [14,15] cue spin; [16] curve; [17]
     * value; [18..20] screen square; [21] on table; [22] moving; [23] depth link; [24] touched
     * cushion; [25] sprite.
     */
    private static int[][] ballData;
    private static int shownFrame;
    /**
     * frameIndex is the ring row last written by the simulation (-1 right after a shot).
     * shownFrame is the row being drawn; it follows frameIndex and catches it when play stops.
     */
    private static int frameIndex;
    /**
     * A ring of 24 rows of 51 shorts. Ball i's x, y and height sit at 3i..3i+2 in whole units (x
     * is -32768 when the ball is off the table), and slot 48 flags a pot.
     */
    private static short[][] ballPositions;

    /**
     * Scratch for renderScene: two view-space points, a ball's centre and its floor point.
     */
    private static int[] clipCoords = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0
    };
    /**
     * Scratch for drawSegment: the two view-space ends of a segment.
     */
    private static int[] edgeCoords = {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Result of the latest shot search. A lower cost is better; the other fields hold the
     * cue-to-target and target-to-goal squared distances in units, the aim angle, the ball index,
     * the goal index (-1 for none) and the goal point.
     */
    private static int bestCost;
    private static int bestDist;
    private static int bestPathLen;
    private static int bestAngle;
    private static int bestTarget;
    private static int bestPocket;
    private static int bestX;
    private static int bestY;
    /**
     * Random bit set by resetTable. In cities 0 and 1 it chooses whether the computer's break aims
     * at rack ball 4 or 6.
     */
    private static int breakSide;
    private static int illegalBreakChoice;
    /**
     * Nine settings read by the computer player: [0],[1] findBestStart grid, [2],[3] accuracy
     * percent for short and long shots, [4] power spread, [5] kick shots on, [6] bank shots on,
     * [7] random cost spread, [8] thinking frames.
     */
    public static int[] aiConfig;
    private static int ballsMoving;
    /**
     * Table model as ints. [0] points to the vertex and face counts, [1] to the x, y, h vertex
     * triples, [2] to the faces, and [3] to one colour per face.
     */
    private static int[] tableMesh;
    /**
     * Full-screen mutable image holding the walls and table for the current view. paintScene
     * redraws it only when rebuildBackBuffer is set; otherwise it just copies it.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image[] ballImages;
    /**
     * 32 frames of 4 bytes each (width, height, source x, source y) for the ball sheets, read by
     * drawSprite and renderScene.
     */
    private static byte[] ballFrames;
    private static Image shadowImage;
    private static byte[] iconFrames;
    private static byte[] spinJumpFrames;
    private static byte[] hudFrames;
    private static Image gameMenuImage;
    private static Image spinLabelImage;
    private static Image powerLabelImage;
    private static Image cueBallImage;
    public static Image scrollPointerImage;
    private static Image iconsImage;
    private static Image cueImage;
    private static Image nineBallStripImage;
    private static Image spinJumpImage;
    private static Image ripImage;
    private static Image hudImage;
    /**
     * Four wall tiles, drawn 64 pixels apart around the room in the order set by wallOrder.
     */
    private static Image[] wallImages;
    private static Image cameraImage;
    /**
     * Ints from chal.bin. Entry stageId is the offset of that stage's block, which resetTable
     * reads as a ball count followed by (x, y, kind) triples.
     */
    private static int[] challengeData;
    private static short[] scanY;
    /**
     * Entry ids of the in-game menu, written by buildGameMenu. At most six entries can apply at
     * once, which is the size of the array.
     */
    private static int[] menuEntries = new int[6];
    private static int menuEntryCount;

    /**
     * One colour per colorIndex. drawBackground fills the loading screen with it, and load step 6
     * copies it into clothColor.
     */
    private static int[] clothColors = {
        0xa080, 0x3070a0, 0x9070a0, 0xc00000
    };

    /**
     * One row per city 0..2 and one entry per ball. resetTable rewrites row 2.
     */
    private static int[][] ballIdentities = new int[][]{
        {
            0xfe, 0, 1, 1, 0, 0xff, 0, 1, 0, 1,
            1, 0, 1, 0, 1, 0
        }, {
        0xfe, 0, 1, 1, 0, 0xff, 0, 1, 1, 0,
        0, 0, 1, 0, 1, 1
    }, {
    0xfe, 1, 6, 7, 4, 0xff, 3, 2, 8, 5
}
    };

    /**
     * Sprite index (ballImages, stored in field 25) for each rack slot, one row per city.
     * resetTable reshuffles row 2 together with row 2 of ballIdentities.
     */
    private static int[][] ballSprites = {
        {
            0, 3, 1, 1, 3, 8, 3, 1, 3, 1,
            1, 3, 1, 3, 1, 3
        }, {
        0, 0x0f, 3, 2, 0x0a, 8, 0x0c, 6, 1, 0x0b,
        0x0d, 9, 5, 0x0e, 7, 4
    }, {
    0, 1, 6, 7, 4, 9, 3, 2, 8, 5
}
    };

    private static int[] paletteTable = {
        0xffffff,
        0xffdd11,
        0x33aadd,
        0xff0000,
        0xff66ff,
        0xff7700,
        0x00ff33,
        0x660022,
        0,
        0xffdd11,
        0x33aadd,
        0xff0000,
        0x6600aa,
        0xff7700,
        0xaa22,
        0x550011
    };

    private static int[] flagTable = {
        0, 0, 1, 1, 0, 3, 0, 1, 0, 1,
        1, 0, 1, 0, 1, 0
    };

    /**
     * Fifteen camera rows of pitch, yaw, x, y and depth offset, with angles at 512 per turn and
     * positions in whole units. A depth of 0x6e0000 is 440 units and 0x4b0000 is 300 units.
     */
    private static int[][] cameraViews = {
        {
            0, 0, 0, 0, 0x6e0000
        }, {
        -92, 0, 0, 0, 0x1e0000
    }, {
    -100, 0, 0, 0, 0x1e0000
}, {
-92, 0, 0, 0, 0x1e0000
}, {
-100, 0, 0, 0, 0x1e0000
}, {
-72, 10, 0, -100, 0x4b0000
}, {
-72, 0xf6, 0, 100, 0x4b0000
}, {
-60, 10, 0, -100, 0x4b0000
}, {
-60, 0xf6, 0, 100, 0x4b0000
}, {
-92, 0x148, -80, 180, 0x1e0000
}, {
-92, 0x188, -80, 0, 0x1e0000
}, {
-92, 0x1c8, -80, -180, 0x1e0000
}, {
-92, 0xb8, 80, 180, 0x1e0000
}, {
-92, 120, 80, 0, 0x1e0000
}, {
-92, 56, 80, -180, 0x1e0000
}
};

    /**
     * Ten rows with the same nine columns as aiConfig and defaultConfig.
     */
    public static int[][] enemyConfig
            = {
                {
                    8, 4, 50, 50, -5, 0, 0, 10000, 25
                }, {
                8, 4, 70, 70, 1, 0, 0, 6000, 5
            }, {
            10, 4, 98, 90, 0, 1, 0, 500, 12
        }, {
        8, 4, 50, 40, -5, 0, 0, 10000, 25
    }, {
    8, 4, 65, 60, -2, 0, 0, 8000, 50
}, {
10, 4, 96, 92, 0, 1, 1, 200, 25
}, {
8, 4, 55, 55, -2, 0, 0, 8000, 50
}, {
8, 4, 70, 65, -2, 1, 0, 4000, 37
}, {
10, 4, 100, 100, 0, 1, 1, 100, 12
}, {
10, 3, 100, 100, 0, 1, 1, 100, 12
}
};

    /**
     * Settings used for the hint shot in state 2. Accuracy 100 means the roll (0..99) never skews
     * the angle, and kick and bank shots are both allowed.
     */
    private static int[] defaultConfig = {
        10, 3, 100, 100, 0, 1, 1, 100, 12
    };

    private static int[][] levelSteps = {
        {
            2, 8, 28, 16, 1, 12, 30, 12, 0, 13,
            32, 6, -1
        }, {
        2, 8, 27, 15, 1, 9, 29, 13, 0, 13,
        31, 5, -1
    }, {
    2, 7, 26, 16, 1, 9, 28, 12, 0, 12,
    30, 6, -1
}, {
2, 7, 25, 15, 1, 8, 27, 13, 0, 12,
29, 5, -1
}, {
2, 7, 24, 14, 1, 8, 26, 12, 0, 12,
28, 4, -1
}, {
2, 7, 23, 13, 1, 8, 25, 11, 0, 11,
27, 5, -1
}, {
2, 7, 22, 12, 1, 8, 24, 10, 0, 10,
26, 6, -1
}, {
1, 7, 23, 11, 0, 10, 25, 5, -1
}, {
1, 7, 22, 10, 0, 9, 24, 6, -1
}, {
1, 6, 21, 11, 0, 9, 23, 5, -1
}, {
1, 6, 20, 10, 0, 9, 22, 5, -1
}, {
1, 6, 19, 9, 0, 8, 21, 5, -1
}, {
1, 6, 18, 8, 0, 8, 20, 4, -1
}, {
1, 5, 17, 9, 0, 7, 19, 5, -1
}, {
1, 5, 16, 8, 0, 7, 18, 4, -1
}, {
1, 5, 15, 7, 0, 6, 17, 5, -1
}, {
1, 4, 14, 8, 0, 5, 16, 6, -1
}, {
1, 4, 13, 7, 0, 5, 15, 5, -1
}, {
1, 4, 12, 6, 0, 5, 14, 4, -1
}, {
1, 4, 11, 5, 0, 5, 13, 3, -1
}, {
1, 3, 10, 1, 0, 4, 12, 4, -1
}, {
1, 3, 9, 5, 0, 4, 11, 3, -1
}, {
1, 3, 8, 4, 0, 4, 10, 2, -1
}, {
0, 3, 9, 3, -1
}, {
1, 2, 6, 1, 0, 3, 8, 2, -1
}, {
0, 2, 7, 3, -1
}, {
0, 2, 6, 2, -1
}, {
0, 1, 5, 3, -1
}, {
0, 1, 4, 2, -1
}, {
0, 1, 3, 1, -1
}, {
0, 0, 1, 2, -1
}, {
-1
}
    };

      public static byte[][] cheatSequences
        = {
            {
                1, 1, 4, 8, 4, 8, -1
            }, {
            2, 2, 4, 8, 4, 8, -1
    }, {
    8, 8, 1, 2, 1, 2, -1
}
        };

    public static byte[] cheatProgress
            = {
                0, 0, 0
            };

    /**
     * Bit 2 asks renderScene to draw the traced path on the next paint; renderScene clears it once
     * the path is drawn.
     */
    private static int flags;
    /**
     * 16.16 x, y pairs of the traced path: the start, each bounce and the end. The 32 ints hold 16
     * points.
     */
    private static int[] pathPoints = new int[32];
    private static int pathPointCount;
    /**
     * Which of the four wallImages fills each of the 12 tiles around the room. paintScene wraps
     * the tile index at 12.
     */
    private static int[] wallOrder = {
        1, 2, 3, 0, 1, 2, 2, 3, 0, 3,
        2, 0
    };

    /**
     * Builds the shared buffers and the key table, loads the splash images, and starts mode 0.
     * startThread is separate, so nothing is repainted until it is called.
     */
    public GameCanvas(Pool2 pool2) {
        setFullScreenMode(true);
        pool = pool2;
        // MIDP font constants: face 32 is monospace, style 1 is bold and size 16 is large. drawHud
        // uses this font for the challenge shot counter.
        font = Font.getFont(32, 1, 16);
        random = new Random();
        stats = new int[12];
        aiConfig = new int[9];
        keyMap = new byte[256];
        readBuffer = new byte[4];
        // Room for one shot: a 34-short first frame, then 18 shorts per frame plus the end marker,
        // which gives about 153 frames.
        replayData = new short[2800];
        sound = new SoundManager(pool);
        // Four effects and one music track, named by the arrays above.
        sound.init(soundEffectNames, 4, musicNames, 1);
        hud = new MenuScreen(this);
        // Every unused key code maps to 0, so keyPressed gives no bits for keys outside the
        // mapping below.
        for (int ii = 0; ii < 256; ii++) {
            keyMap[ii] = 0;
        }
        keyMap[50] = 4;
        keyMap[56] = 8;
        keyMap[52] = 1;
        keyMap[54] = 2;
        keyMap[53] = 16;
        // The byte -128 becomes 128 after keyPressed's & 255, which is the bit the aim state reads
        // to toggle the path.
        keyMap[42] = -128;
        // Negative key codes become 249..255 after & 255. For example, -3 becomes 253, which maps
        // to bit 1.
        keyMap[253] = 1;
        keyMap[252] = 2;
        keyMap[255] = 4;
        keyMap[254] = 8;
        keyMap[251] = 16;
        keyMap[250] = 64;
        keyMap[249] = 32;
        // Frees memory before the splash images are decoded.
        System.gc();
        try {
            // A failure to load here is swallowed, so the splash array may be incomplete when
            // drawSplash first runs.
            splashImages = new Image[3];
            splashImages[2] = Image.createImage("/title.png");
            splashImages[0] = Image.createImage("/iplay.png");
            splashImages[1] = Image.createImage("/ddl.png");
        } catch (Exception ex) {
        }
        // Starts the splash timer. ready is set last so paint waits for all the fields above.
        setMode(0);
        ready = true;
    }

    /**
     * Synchronized with stopThread, so two calls can never start two loops; a running loop is left
     * alone.
     */
    public synchronized void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public synchronized void stopThread() {
        thread = null;
    }

    /**
     * Reads up to length bytes of a resource into a new array. It returns null when the resource
     * is missing or a read throws; getResourceAsStream gives null for a missing file, and the read
     * then throws.
     */
    public static byte[] readResourceBytes(String name, int length) {
        InputStream inputStream = null;
        byte[] array = null;
        try {
            inputStream = pool.getClass().getResourceAsStream(name);
            array = new byte[length];
            int remaining = length;
            int read;
            // read may return fewer bytes than asked, so the loop keeps reading into the rest of
            // the array until length bytes have arrived or the stream ends (-1).
            for (int ii = 0; remaining > 0 && (read = inputStream.read(array, ii, remaining)) >= 0; remaining -= read) {
                ii += read;
            }
            // Not reached on an exception, so a failing read leaves the stream to the garbage
            // collector.
            inputStream.close();
        } catch (Exception ex) {
            array = null;
        }
        return array;
    }

    /**
     * Reads length / 2 little-endian 16-bit values. For example, the bytes 0x34, 0x12 give 0x1234,
     * and values above 0x7fff come out negative after the short cast.
     */
    public static short[] readResourceShorts(String name, int length) {
        InputStream inputStream = null;
        short[] buffer = null;
        try {
            inputStream = pool.getClass().getResourceAsStream(name);
            // An odd final byte is ignored because of the >> 1.
            buffer = new short[length >> 1];
            for (int ii = 0; ii < (length >> 1); ii++) {
                int offset = 0;
                int remaining = 2;
                int bytesRead;
                do {
                    bytesRead = inputStream.read(readBuffer, offset, remaining);
                    if (bytesRead > 0) {
                        remaining -= bytesRead;
                        offset += bytesRead;
                    }
                } while (remaining > 0 && bytesRead != -1);
                // Low byte first. If the stream ended early, the bytes left over from the previous
                // read are used again.
                buffer[ii] = (short) ((readBuffer[0] & 255) | ((readBuffer[1] & 255) << 8));
            }
            inputStream.close();
        } catch (Exception ex) {
            buffer = null;
        }
        return buffer;
    }

    /**
     * Reads length / 4 little-endian 32-bit ints. For example, the bytes 0x78, 0x56, 0x34, 0x12
     * give 0x12345678.
     */
    private static int[] readResourceInts(String name, int length) {
        InputStream inputStream = null;
        int[] array = null;
        try {
            inputStream = pool.getClass().getResourceAsStream(name);
            // Any bytes beyond a multiple of four are ignored.
            array = new int[length >> 2];
            for (int ii = 0; ii < (length >> 2); ii++) {
                int offset = 0;
                int remaining = 4;
                int bytesRead;
                do {
                    bytesRead = inputStream.read(readBuffer, offset, remaining);
                    if (bytesRead > 0) {
                        remaining -= bytesRead;
                        offset += bytesRead;
                    }
                } while (remaining > 0 && bytesRead != -1);
                array[ii] = (readBuffer[0] & 255) | ((readBuffer[1] & 255) << 8)
                        | ((readBuffer[2] & 255) << 16) | ((readBuffer[3] & 255) << 24);
            }
            inputStream.close();
        } catch (Exception ex) {
            array = null;
        }
        return array;
    }

    /**
     * Builds all 512 sine entries from 128 stored quarter-wave values. The mirrored second quarter
     * comes from reading the data backward, and the second half is the negated first half.
     */
    private static void buildSinTable() {
        sinTable = new int[512];
        byte[] tempData = readResourceBytes("/sintab.bin", 256);
        int index = 0;
        // Pass 0 fills entries 0..255, and pass 1 fills 256..511 with the same values negated.
        for (int quadrant = 0; quadrant < 2; quadrant++) {
            int step = 2;
            int offset = 0;
            for (int pos = 0; pos < 256; pos++) {
                int value;
                // The peak at 128 is fixed at 65536. Reversing the step then mirrors the quarter:
                // entry 128 + k reads the same bytes as entry 128 - k, so 129 repeats 127 and 255
                // repeats 1.
                if (pos == 128) {
                    value = 65536;
                    step = -step;
                } else {
                    // Each stored value is two little-endian bytes; offset walks 0, 2, ... 254 and
                    // then back down.
                    value = (tempData[offset + 0] & 255) | ((tempData[offset + 1] & 255) << 8);
                }
                if (quadrant == 1) {
                    value = -value;
                }
                sinTable[index++] = value;
                offset += step;
            }
        }
        // Drops the 256-byte source so it can be collected.
        tempData = null;
        System.gc();
    }

    /**
     * paused and keyPending are set, so input is ignored until it is re-armed, and the table is
     * drawn afresh on return.
     */
    public void hideNotify() {
        sound.stop();
        rebuildBackBuffer = true;
        keyPending = true;
        paused = true;
    }

    /**
     * startThread does nothing if the loop is still running. resumeMusic asks run to restart the
     * music.
     */
    public void showNotify() {
        // Called on every show because showNotify can come before the loop exists.
        startThread();
        // Any key still recorded from before the hide is dropped.
        keyState = 0;
        rebuildBackBuffer = true;
        keyPending = true;
        if (hud != null) {
            // Asks the menu screen to redraw fully for its next ten frames.
            hud.redrawCount = 10;
        }
        resumeMusic = true;
        paused = false;
    }

    public void keyRepeated(int nKeyCode) {
    }

    public void keyReleased(int nKeyCode) {
        // Releasing any key clears every bit, since only one key is tracked.
        keyState = 0;
    }

    public void keyPressed(int nKeyCode) {
        // The & 255 on the code also folds negative key codes into the table; the & 255 on the
        // result turns the byte -128 into 128.
        keyState = keyMap[nKeyCode & 255] & 255;
    }

    public void run() {
        // Runs until stopThread sets thread to null.
        while (thread != null) {
            try {
                // About 10 ms between frames, plus the time the paint takes.
                Thread.sleep(10L);
            } catch (Exception ex) {
            }
            // serviceRepaints blocks until paint has finished. Since game logic runs inside paint
            // in mode 4, logic and drawing never overlap with the next frame.
            repaint();
            serviceRepaints();
            if (resumeMusic) {
                // Only the menu modes restart the music; during play the music is not restarted
                // here.
                if (appMode == 2 || appMode == 1) {
                    if (sound.isEnabled() && sound.isMusicPlaying()) {
                        sound.stop();
                        sound.playMusic(0, false);
                    }
                }
                resumeMusic = false;
            }
            // Keeps the key state clear while another screen covers the canvas, and makes
            // updateFrame open the menu when play resumes.
            if (!isShown()) {
                keyState = 0;
                keyPending = true;
            }
            // In mode 7, pool.quit() is called on every loop tick.
            if (appMode == 7) {
                pool.quit();
            }
        }
    }

    /**
     * appMode selects the mode. Values outside 0..4 draw nothing. Mode 4 runs game logic inside
     * paint, so logic advances once per drawn frame.
     */
    public void paint(Graphics graphics) {
        if (ready) {
            switch (appMode) {
                case 0:
                    drawSplash(graphics);
                    break;
                case 1:
                    drawMenuLoading(graphics);
                    break;
                case 2:
                    hud.updateFrame(graphics, keyState);
                    keyState = 0;
                    break;
                case 3:
                    drawGameLoading(graphics);
                    break;
                case 4:
                    updateFrame();
                    paintFrame(graphics);
                    break;
            }
        }
    }

    /**
     * Switches appMode and prepares its timers. The key state is cleared so a press that caused
     * the switch does not carry into the new mode.
     */
    public static void setMode(int mode) {
        keyState = 0;
        appMode = mode;
        switch (mode) {
            case 0:
                // System time cut to int; drawSplash compares it by subtraction, which stays right
                // across wrap.
                splashTime = (int) System.currentTimeMillis();
                splashIndex = 0;
                break;
            // The loading modes wait 4 frames before any release or load step.
            case 1:
            case 3:
                transitionTimer = 4;
                break;
            case 10:
                splashTime = 5;
                break;
        }
    }

    /**
     * Fills the screen with the cloth colour and draws the progress bar. Its argument
     * -transitionTimer counts the load steps done, and is negative during the initial wait.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setColor(clothColors[colorIndex]);
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        if (hud != null) {
            // hud can be null only before the constructor has created it.
            MenuScreen.drawProgressBar(graphics, -transitionTimer);
        }
    }

    /**
     * Loads game assets one step per paint. After the four-frame wait it releases the menu assets,
     * then runs loadAssets steps 0..12, and at step 12 starts a new game and enters nextMode.
     */
    private static void drawGameLoading(Graphics graphics) {
        drawBackground(graphics);
        // The release happens exactly once, on the paint where the countdown reaches 0.
        if (--transitionTimer == 0) {
            MenuScreen.releaseAssets();
            loadError = 0;
        }
        // Each later paint decrements the timer once more, so -transitionTimer runs 0, 1, ... 12.
        if (transitionTimer <= 0) {
            loadAssets(-transitionTimer, true);
            if (loadError != 0) {
                // A failed step releases everything loaded so far. The timer is set to 5 so that,
                // after four paints, the release and step 0 run again.
                releaseImages(true);
                transitionTimer = 5;
            } else if (-transitionTimer == 12) {
                resetGame();
                setMode(nextMode);
            }
        }
    }

    /**
     * Mirror of drawGameLoading for menu assets. returnScreen only returns to 2 after all 13 steps
     * succeed, so a retry reloads with the same type.
     */
    private static void drawMenuLoading(Graphics graphics) {
        drawBackground(graphics);
        if (--transitionTimer == 0) {
            try {
                releaseImages(true);
            } catch (Exception ex) {
            }
            loadError = 0;
        }
        if (transitionTimer <= 0) {
            MenuScreen.loadAssets(-transitionTimer, returnScreen);
            if (loadError != 0) {
                MenuScreen.releaseAssets();
                transitionTimer = 5;
            } else if (-transitionTimer == 12) {
                returnScreen = 2;
                setMode(nextMode);
            }
        }
    }

    /**
     * Shows the three splash images in index order for 2.5 s each on white, then frees them, loads
     * menu steps 0..8 within a single paint, and enters mode 2.
     */
    private static void drawSplash(Graphics graphics) {
        graphics.setGrayScale(255);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        if (splashIndex < 3) {
            // Anchor 3 is HCENTER | VCENTER, so each image is centred on the screen at (176, 208).
            graphics.drawImage(splashImages[splashIndex], 176, 208, 3);
        }
        // Checked after drawing, so the last image stays up for its full 2.5 s before the change.
        if ((int) System.currentTimeMillis() - splashTime > 2500) {
            splashTime = (int) System.currentTimeMillis();
            splashIndex++;
            if (splashIndex >= 3) {
                if (splashImages != null) {
                    for (int ii = 0; ii < 3; ii++) {
                        splashImages[ii] = null;
                    }
                    splashImages = null;
                    System.gc();
                }
                // All nine menu load steps run within this one paint, with no progress bar.
                for (int ii = 0; ii < 9; ii++) {
                    MenuScreen.loadAssets(ii, 2);
                }
                setMode(2);
            }
        }
    }

    // Fills 128 angle entries; each set bit in the data (read from word 16 on, high bit first) advances the value by step.
    private static void decodeCurve(short[] data, int index, int offset, int step) {
        // Each curve starts at index and rises by step at every set bit. Since the bit reader
        // always starts at word 16, all eight curves share one bit pattern and differ only in
        // start and step.
        int value = index;
        int word = 16;
        int bit = 15;
        for (int ii = 0; ii < 128; ii++) {
            // Values are kept within 0..511, one full turn.
            angleTable[ii + offset] = (short) (value & 511);
            if ((data[word] & (1 << bit)) != 0) {
                value += step;
            }
            bit--;
            if (bit < 0) {
                bit = 15;
                word++;
            }
        }
    }

    // Table-based angle lookup: sign bits select the quadrant, the ratio of the smaller to the larger value the entry.
    private static int atan2Angle(int dx, int dy) {
        // Folds the vector into the first octant. Bit 512 records a negative dx, 256 a negative
        // dy, and 128 that the components were swapped; together they select one of the eight
        // 128-entry blocks.
        int quadrant = 0;
        if (dx < 0) {
            quadrant |= 512;
            dx = -dx;
        }
        if (dy < 0) {
            quadrant |= 256;
            dy = -dy;
        }
        int result;
        // Equal components have no ratio entry. quadrant >> 7 gives 0, 2, 4 or 6, which picks an
        // entry at 1024..1031.
        if (dx == dy) {
            result = angleTable[1024 + (quadrant >> 7)];
        } else {
            // After the swap dx is the smaller component, so the ratio (dx << 7) / dy stays within
            // 0..127.
            if (dy < dx) {
                quadrant |= 128;
                int max = dx;
                dx = dy;
                dy = max;
            }
            if (dy == 0) {
                result = angleTable[quadrant];
            } else {
                // For example, dx = 3 and dy = 10 read block 0 at index 38, while dx = -10 and dy
                // = 3 swap and read 512 + 128 + 38 = 678.
                result = angleTable[(dx << 7) / dy + quadrant];
            }
        }
        return result;
    }

    /**
     * Integer square root by Newton's method, starting from value itself. For 100 the guesses go
     * 50, 26, 14, 10, 10 and it returns 10. It stops when a guess no longer falls, and returns 0
     * for value ≤ 0.
     */
    private static int isqrt(int value) {
        int j = value;
        if (value <= 0) {
            j = 0;
        } else {
            while (true) {
                int k = j;
                j = k + value / k >> 1;
                if (j >= k || j <= 0) {
                    break;
                }
            }
        }
        return j;
    }

    /**
     * Builds one image by patching a block of the template bytes in buffer. The archive header
     * holds a little-endian offset into buffer and a block size; block index sits at 8 + size *
     * index.
     */
    private static Image loadArchiveImage(byte[] buffer, byte[] archiveData, int width, int index) {
        int arrayOffset = (archiveData[0] & 255) | ((archiveData[1] & 255) << 8) | ((archiveData[2] & 255) << 16);
        arrayOffset |= (archiveData[3] & 255) << 24;
        int imgOffset = (archiveData[4] & 255) | ((archiveData[5] & 255) << 8) | ((archiveData[6] & 255) << 16);
        imgOffset |= (archiveData[7] & 255) << 24;
        int imgSize = imgOffset;
        // The block overwrites the same region of the shared buffer on every call, so buffer must
        // hold the untouched template bytes outside that region.
        System.arraycopy(archiveData, 8 + imgOffset * index, buffer, arrayOffset, imgSize);
        // The third argument is the number of bytes to decode, counted from the start of buffer.
        return Image.createImage(buffer, 0, width);
    }

	/**
	 * The colour most recently set by the two cached fill routines, so that they can skip repeated
	 * setColor calls. drawMesh sets it to -1 at the start of each mesh.
	 */
	static private int lastColor;
	
	/**
	 * Shared vertex scratch for all four fill routines. They must not be nested, since each
	 * overwrites it.
	 */
	static private int[] vertexCoords = {0,0,0,0,0,0,0,0};
	
	// Scanline fill of a triangle using 16.16 fixed-point edges; skipped when entirely off the 352x416 screen.
	private static void fillTriangle(Graphics g,int x1,int y1,int x2,int y2,int x3,int y3,int col) {
		// A triangle is skipped only when all three vertices lie beyond the same screen edge.
		if ((x1 < 0 && x2 < 0 && x3 < 0) || (y1 < 0 && y2 < 0 && y3 < 0) || (x1 >= 352 && x2 >= 352 && x3 >= 352) || (y1 >= 416 && y2 >= 416 && y3 >= 416))
			return;

		int[] coords = vertexCoords;
		coords[0] = x1;
		coords[1] = y1;
		coords[2] = x2;
		coords[3] = y2;		
		coords[4] = x3;
		coords[5] = y3;
		
		// Finds the topmost vertex. Both edge walks start there: the left one moving forward
		// through the vertices and the right one backward.
		int minY = 2147483647;
		int maxY = 0;
		int leftEdge = 1;
		for (int i = 1; i < 6; i += 2) {
			if (coords[i] < minY) {
				minY = coords[i];
				leftEdge = i;
			}
			if (coords[i] > maxY)
				maxY = coords[i];
		}
		// With edges walked this way, the forward walk must be the left side on screen. fillRect
		// draws nothing for a span whose width is zero or less.
		int rightEdge = leftEdge;
		
		int leftCount=0;
		int leftX=0;
		int rightCount=0;
		int leftStep=0;
		int rightX=0;
		int rightStep=0;
		
		// xi is the current scanline, from the top vertex down to min(maxY, 416). The bottom row
		// maxY itself is not filled.
		int xi=minY;
		if (xi<((maxY>416)?416:maxY))
			g.setColor(col);
		// Each outer pass starts the next edge on whichever side has run out, so a horizontal edge
		// (count ≤ 0) is passed over at once.
		while(xi<((maxY>416)?416:maxY)) {
			if (leftCount == 0) {
				// x1 is reused here as the x of the vertex where the new left edge starts.
				x1 = coords[leftEdge - 1];
				leftEdge += 2;
				if (leftEdge >= 6)
					leftEdge = 1;
				// Rows left on this edge. The step is the x change per row in 16.16, and a
				// horizontal edge gets step 0.
				leftCount = coords[leftEdge] - xi;
				if (leftCount > 0)
					leftStep = (coords[leftEdge - 1] - x1 << 16) / leftCount;
				else
					leftStep = 0;
				// An edge ending below the screen is cut so that the walk stops at row 416.
				if (coords[leftEdge] > 416)
					leftCount = 416 - xi;
				leftX = x1 << 16;
			}
			if (rightCount == 0) {
				x1 = coords[rightEdge - 1];
				rightEdge -= 2;
				if (rightEdge < 0)
					rightEdge = 5;
				rightCount = coords[rightEdge] - xi;
				if (rightCount > 0)
					rightStep = (coords[rightEdge - 1] - x1 << 16) / rightCount;
				else
					rightStep = 0;
				if (coords[rightEdge] > 416)
					rightCount = 416 - xi;
				rightX = x1 << 16;
			}
			// Fills rows until either edge ends; the outer loop then loads the next edge on that
			// side.
			while (leftCount > 0 && rightCount > 0) {
				// One-row span from the left edge to the right edge inclusive, with both x values
				// taken from their 16.16 accumulators.
				g.fillRect(leftX >> 16,xi,(rightX >> 16) - (leftX >> 16) + 1,1);
				leftX += leftStep;
				rightX += rightStep;
				leftCount--;
				rightCount--;
				xi++;
			}
		}
	}

	// Scanline fill of a quadrilateral using 16.16 fixed-point edges; skipped when entirely off the 352x416 screen.
	private static void fillQuad(Graphics g,int x1,int y1,int x2,int y2,int x3,int y3,int x4,int y4,int col) {
		// Same scanline method as fillTriangle for four vertices. Like fillTriangle, it fills
		// correctly only when the quad is convex, so each row is a single span.
		if ((x1 < 0 && x2 < 0 && x3 < 0 && x4 < 0) || (y1 < 0 && y2 < 0 && y3 < 0 && y4 < 0) || (x1 >= 352 && x2 >= 352 && x3 >= 352 && x4 >= 352) || (y1 >= 416 && y2 >= 416 && y3 >= 416 && y4 >= 416))
			return;

		int[] coords = vertexCoords;
		coords[0] = x1;
		coords[1] = y1;
		coords[2] = x2;
		coords[3] = y2;
		coords[4] = x3;
		coords[5] = y3;
		coords[6] = x4;
		coords[7] = y4;
		
		int minY = 2147483647;
		int maxY = 0;
		int leftEdge = 1;
		// Finds the top vertex among four; the edge walks wrap at 8 instead of 6.
		for (int i = 1; i < 8; i += 2) {
			if (coords[i] < minY) {
				minY = coords[i];
				leftEdge = i;
			}
			if (coords[i] > maxY)
				maxY = coords[i];
		}
		int rightEdge = leftEdge;
		int leftCount=0;
		int leftX=0;
		int rightCount=0;
		int leftStep=0;
		int rightX=0;
		int rightStep=0;

		
		
		int xi=minY;
		if (xi<((maxY>416)?416:maxY))
			g.setColor(col);
		while(xi<((maxY>416)?416:maxY)) {
			// The left walk moves forward through vertices 0..3 and the right walk backward, both
			// starting at the top vertex.
			if (leftCount == 0) {
				x1 = coords[leftEdge - 1];
				leftEdge += 2;
				if (leftEdge >= 8)
					leftEdge = 1;
				leftCount = coords[leftEdge] - xi;
				if (leftCount > 0)
					leftStep = (coords[leftEdge - 1] - x1 << 16) / leftCount;
				else
					leftStep = 0;
				if (coords[leftEdge] > 416)
					leftCount = 416 - xi;
				leftX = x1 << 16;
			}
			if (rightCount == 0) {
				x1 = coords[rightEdge - 1];
				rightEdge -= 2;
				if (rightEdge < 0)
					rightEdge = 7;
				rightCount = coords[rightEdge] - xi;
				if (rightCount > 0)
					rightStep = (coords[rightEdge - 1] - x1 << 16) / rightCount;
				else
					rightStep = 0;
				if (coords[rightEdge] > 416)
					rightCount = 416 - xi;
				rightX = x1 << 16;
			}
			// Same span loop as fillTriangle: one row per step, right edge inclusive.
			while (leftCount > 0 && rightCount > 0) {
				g.fillRect(leftX >> 16,xi,(rightX >> 16) - (leftX >> 16) + 1,1);
				leftX += leftStep;
				rightX += rightStep;
				leftCount--;
				rightCount--;
				xi++;
			}
		}
	}

	// Coarse triangle fill: two rows per step, each span widened by two pixels per side;
	// setColor is only called when the colour differs from the last one set.
	private static void fillTriangleCachedColor(Graphics g,int x1,int y1,int x2,int y2,int x3,int y3,int col) {
		// Fills rows in pairs for speed, so there are half as many fillRect calls as in
		// fillTriangle. Each span is widened so the two rows it covers leave no gaps.
		int[] coords = vertexCoords;
		coords[0] = x1;
		coords[1] = y1;
		coords[2] = x2;
		coords[3] = y2;
		coords[4] = x3;
		coords[5] = y3;
		
		
		int minY = 2147483647;
		int maxY = 0;
		int leftEdge = 1;
		for (int i = 1; i < 6; i += 2) {
			if (coords[i] < minY) {
				minY = coords[i];
				leftEdge = i;
			}
			if (coords[i] > maxY)
				maxY = coords[i];
		}
		int rightEdge = leftEdge;
		
		int leftCount=0;
		int leftX=0;
		int rightCount=0;
		int leftStep=0;
		int rightX=0;
		int rightStep=0;
		
		
		int xi=minY;
		// Skips setColor when the colour matches lastColor.
		if (col != lastColor && xi<((maxY>416)?416:maxY)) {
			g.setColor(col);
			lastColor = col;
		}
		while(xi<((maxY>416)?416:maxY)) {
			int l;
			if (leftCount == 0) {
				x1 = coords[leftEdge - 1];
				leftEdge += 2;
				if (leftEdge >= 6)
					leftEdge = 1;
				l = coords[leftEdge] - xi;
				if (l > 0)
					leftStep = (coords[leftEdge - 1] - x1 << 16) / l;
				else
					leftStep = 0;
				if (coords[leftEdge] > 416)
					l = 416 - xi;
				leftX = x1 << 16;
				// When the left edge moves left, the start is taken one row later, so the span
				// covers the wider of the two rows it fills.
				if (leftStep < 0)
					leftX += leftStep;
				// Two rows per step, so the step doubles and the row count is halved, rounded up.
				// For example, 7 rows give 4 steps.
				leftStep*=2;
				leftCount = l+1>>1;
			}
			if (rightCount == 0) {
				x1 = coords[rightEdge - 1];
				rightEdge -= 2;
				if (rightEdge < 0)
					rightEdge = 5;
				l = coords[rightEdge] - xi;
				if (l > 0)
					rightStep = (coords[rightEdge - 1] - x1 << 16) / l;
				else
					rightStep = 0;
				if (coords[rightEdge] > 416)
					l = 416 - xi;
				rightX = x1 << 16;
				// The mirror of the left adjustment: a right edge moving right starts one row
				// later.
				if (rightStep > 0)
					rightX += rightStep;
				rightStep*=2;
				rightCount = l+1>>1;
			}
			while (leftCount > 0 && rightCount > 0) {
				// Two rows high and 2 pixels wider on each side, which covers any rounding between
				// the paired rows.
				g.fillRect((leftX >> 16)-2,xi,(rightX >> 16) - (leftX >> 16) + 4,2);
				leftX += leftStep;
				rightX += rightStep;
				leftCount--;
				rightCount--;
				xi+=2;
			}
		}
	}

	// Coarse quadrilateral fill: two rows per step, each span widened by two pixels per side;
	// setColor is only called when the colour differs from the last one set.
	private static void fillQuadCachedColor(Graphics g,int x1,int y1,int x2,int y2,int x3,int y3,int x4,int y4,int col) {
		// The four-vertex form of fillTriangleCachedColor: it fills rows in pairs with widened
		// spans and skips setColor when the colour is unchanged.
		int[] coords = vertexCoords;
		coords[0] = x1;
		coords[1] = y1;
		coords[2] = x2;
		coords[3] = y2;
		coords[4] = x3;
		coords[5] = y3;
		coords[6] = x4;
		coords[7] = y4;

		
		int minY = 2147483647;
		int maxY = 0;
		int leftEdge = 1;
		for (int i = 1; i < 8; i += 2) {
			if (coords[i] < minY) {
				minY = coords[i];
				leftEdge = i;
			}
			if (coords[i] > maxY)
				maxY = coords[i];
		}
		int rightEdge = leftEdge;
		int leftCount=0;
		int leftX=0;
		int rightCount=0;
		int leftStep=0;
		int rightX=0;
		int rightStep=0;

		
		
		int xi=minY;
		if (col != lastColor && xi<((maxY>416)?416:maxY)) {
			g.setColor(col);
			lastColor = col;
		}
		while(xi<((maxY>416)?416:maxY)) {
			int l;
			if (leftCount == 0) {
				x1 = coords[leftEdge - 1];
				leftEdge += 2;
				if (leftEdge >= 8)
					leftEdge = 1;
				l = coords[leftEdge] - xi;
				if (l > 0)
					leftStep = (coords[leftEdge - 1] - x1 << 16) / l;
				else
					leftStep = 0;
				if (coords[leftEdge] > 416)
					l = 416 - xi;
				leftX = x1 << 16;
				// As in the triangle version, the left start shifts one row when the edge moves
				// left, so both paired rows are covered.
				if (leftStep < 0)
					leftX += leftStep;
				leftStep*=2;
				leftCount = l+1>>1;
			}
			if (rightCount == 0) {
				x1 = coords[rightEdge - 1];
				rightEdge -= 2;
				if (rightEdge < 0)
					rightEdge = 7;
				l = coords[rightEdge] - xi;
				if (l > 0)
					rightStep = (coords[rightEdge - 1] - x1 << 16) / l;
				else
					rightStep = 0;
				if (coords[rightEdge] > 416)
					l = 416 - xi;
				rightX = x1 << 16;
				if (rightStep > 0)
					rightX += rightStep;
				rightStep*=2;
				rightCount = l+1>>1;
			}
			while (leftCount > 0 && rightCount > 0) {
				// Spans two rows tall, 2 pixels wider on each side.
				g.fillRect((leftX >> 16)-2,xi,(rightX >> 16) - (leftX >> 16) + 4,2);
				leftX += leftStep;
				rightX += rightStep;
				leftCount--;
				rightCount--;
				xi+=2;
			}
		}
	}


    /**
     * Screen x, y of each mesh vertex, three slots per vertex; x is Integer.MIN_VALUE when the
     * vertex is behind the near plane.
     */
    private static int[] projectedPoints;
    /**
     * View-space x, y and depth of each vertex at 128 per unit. findCushionHits also borrows the
     * start of this array as scratch between draws.
     */
    private static int[] viewPoints;
    /**
     * The view coordinates of the current face's vertices, copied out for the near-plane
     * interpolation.
     */
    private static int[] clipBuffer = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Transforms the mesh vertices into view space, projects them to the 352x416 screen and draws
    // every face, clipping faces that cross the near plane (view depth 4096).
    private static void drawMesh(Graphics graphics, int[] mesh, int pitch, int yaw, int cameraX, int cameraY, int cameraZ) {
        int[] screen = projectedPoints;
        int[] view = viewPoints;
        // Pitch terms are cut to 8 bits (256 = 1.0) and yaw terms to 14 bits (16384 = 1.0). The
        // products below then come out at 16384 per unit on all three axes.
        int sinPitch = sinTable[pitch & 0x1ff] >> 8;
        int cosPitch = sinTable[pitch + 128 & 0x1ff] >> 8;
        int sinYaw = sinTable[yaw & 0x1ff] >> 2;
        int cosYaw = sinTable[yaw + 128 & 0x1ff] >> 2;
        // mesh[0] points to the vertex and face counts.
        int countsOffset = mesh[0];
        int vertexCount = mesh[countsOffset + 0];
        int faceCount = mesh[countsOffset + 1];
        // lastColor is reset to -1 at the start of every mesh, before any fill routine runs.
        lastColor = -1;
        // Vertex triples x, y, h start at mesh[1]. Face entries hold offsets into screen and view,
        // which step by three per vertex.
        int vertexOffset = mesh[1];
        int remaining = vertexCount;
        int outIndex = 0;
        while (remaining > 0) {
            // Vertex position relative to the camera, in whole units.
            int dx = mesh[vertexOffset + 0] - cameraX;
            int dy = mesh[vertexOffset + 1] - cameraY;
            // Yaw rotation. rotatedX is shifted down by 8 so that the pitch rotation below brings
            // it to the same scale as viewX.
            int rotatedX = dx * sinYaw - dy * cosYaw >> 8;
            int viewX = dx * cosYaw + dy * sinYaw;
            // Height at 64 per unit, matching rotatedX.
            int height = mesh[vertexOffset + 2] << 6;
            int viewY = rotatedX * cosPitch + height * sinPitch;
            // cameraDepth pushes the vertices away from the camera along the view axis.
            int depth = rotatedX * sinPitch - height * cosPitch + cameraDepth;
            // Stored at 128 per unit; the clipping code works in this scale, with the near plane
            // at 4096, that is 32 units.
            view[outIndex + 0] = viewX >> 7;
            view[outIndex + 1] = viewY >> 7;
            view[outIndex + 2] = depth >> 7;
            // 524288 is 32 units at this scale, the same near plane as view depth 4096.
            if (depth < 524288) {
                // behind the near plane
                screen[outIndex + 0] = Integer.MIN_VALUE;
            } else {
                // Halving both the numerator and the denominator keeps the ratio while keeping the
                // product with 352 within int range.
                int halfX = viewX >> 1;
                int halfY = viewY >> 1;
                int halfDepth = depth >> 1;
                // Perspective with a focal length of 352 pixels around the screen centre (176,
                // 208).
                screen[outIndex + 0] = halfX * 352 / halfDepth + 176;
                screen[outIndex + 1] = halfY * 352 / halfDepth + 208;
            }
            remaining--;
            outIndex += 3;
            vertexOffset += 3;
        }
        // Faces start at mesh[2] and their colours at mesh[3], one per face, in order.
        int faceOffset = mesh[2];
        int colorOffset = mesh[3];
        // The first face's tag at faceOffset + 0 is not read; it is always taken as a quad.
        int v0 = mesh[faceOffset + 1];
        int v1 = mesh[faceOffset + 2];
        int v2 = mesh[faceOffset + 3];
        int v3 = mesh[faceOffset + 4];
        faceOffset += 5;
        int x0 = screen[v0 + 0];
        int y0 = screen[v0 + 1];
        int x1 = screen[v1 + 0];
        int y1 = screen[v1 + 1];
        int x2 = screen[v2 + 0];
        int y2 = screen[v2 + 1];
        int x3 = screen[v3 + 0];
        int y3 = screen[v3 + 1];
        // the first face is a quad drawn without back-face culling
        if (x0 != Integer.MIN_VALUE && x1 != Integer.MIN_VALUE && x2 != Integer.MIN_VALUE && x3 != Integer.MIN_VALUE) {
            // Drawn when, on each axis, at least one corner is on screen or on its border.
            if ((x0 >= 0 || x1 >= 0 || x2 >= 0 || x3 >= 0) && (y0 >= 0 || y1 >= 0 || y2 >= 0 || y3 >= 0)
                    && (x0 <= 352 || x1 <= 352 || x2 <= 352 || x3 <= 352)
                    && (y0 <= 416 || y1 <= 416 || y2 <= 416 || y3 <= 416)) {
                fillQuad(graphics, x0, y0, x1, y1, x2, y2, x3, y3, mesh[colorOffset]);
            }
        } else {
            // One bit per corner behind the near plane: 1, 2, 4 and 8 for vertices 0..3.
            int clipMask = 0;
            if (x0 == Integer.MIN_VALUE) {
                clipMask |= 1;
            }
            if (x1 == Integer.MIN_VALUE) {
                clipMask |= 2;
            }
            if (x2 == Integer.MIN_VALUE) {
                clipMask |= 4;
            }
            if (x3 == Integer.MIN_VALUE) {
                clipMask |= 8;
            }
            if (clipMask != 15) {
                // View coordinates of the four corners, for placing the points where edges cross
                // the near plane.
                clipBuffer[0] = view[v0 + 0];
                clipBuffer[1] = view[v0 + 1];
                clipBuffer[2] = view[v0 + 2];
                clipBuffer[3] = view[v1 + 0];
                clipBuffer[4] = view[v1 + 1];
                clipBuffer[5] = view[v1 + 2];
                clipBuffer[6] = view[v2 + 0];
                clipBuffer[7] = view[v2 + 1];
                clipBuffer[8] = view[v2 + 2];
                clipBuffer[9] = view[v3 + 0];
                clipBuffer[10] = view[v3 + 1];
                clipBuffer[11] = view[v3 + 2];
                switch (clipMask) {
                    // Vertex 0 behind: the visible part is a pentagon (a on edge 0-1, then 1, 2,
                    // 3, b on edge 0-3), drawn as triangle 2, 3, b plus quad b, a, 1, 2.
                    case 1:
                        {
                            int dzA = clipBuffer[2] - clipBuffer[5];
                            // The point on edge 0-1 at view depth 4096: p0 + (4096 - z0)(p0 -
                            // p1)/(z0 - z1). It is then projected at depth 4096, hence * 352 >>
                            // 12.
                            int ax = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[2] - clipBuffer[11];
                            int bx = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / dzB) * 352 >> 12) + 176;
                            int by = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / dzB) * 352 >> 12) + 208;
                            fillTriangleCachedColor(graphics, x2, y2, x3, y3, bx, by, mesh[colorOffset]);
                            fillQuad(graphics, bx, by, ax, ay, x1, y1, x2, y2, mesh[colorOffset]);
                            break;
                        }
                    case 2:
                        {
                            int dzA = clipBuffer[5] - clipBuffer[2];
                            int ax = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[5] - clipBuffer[8];
                            int bx = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 >> 12) + 176;
                            int by = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 >> 12) + 208;
                            fillTriangleCachedColor(graphics, x0, y0, ax, ay, x3, y3, mesh[colorOffset]);
                            fillQuad(graphics, ax, ay, bx, by, x2, y2, x3, y3, mesh[colorOffset]);
                            break;
                        }
                    // Vertices 0 and 1 behind: the visible part is the quad a, b, 2, 3, with a on
                    // edge 0-3 and b on edge 1-2.
                    case 3:
                        {
                            int dzA = clipBuffer[2] - clipBuffer[11];
                            int ax = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[5] - clipBuffer[8];
                            fillQuad(graphics, ax, ay, ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 >> 12) + 208, x2, y2, x3,
                                    y3, mesh[colorOffset]);
                            break;
                        }
                    case 4:
                        {
                            int dzA = clipBuffer[8] - clipBuffer[5];
                            int ax = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[8] - clipBuffer[11];
                            int bx = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / dzB) * 352 >> 12) + 176;
                            int by = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / dzB) * 352 >> 12) + 208;
                            fillTriangleCachedColor(graphics, x0, y0, x1, y1, ax, ay, mesh[colorOffset]);
                            fillQuad(graphics, ax, ay, bx, by, x3, y3, x0, y0, mesh[colorOffset]);
                            break;
                        }
                    case 6:
                        {
                            int dzA = clipBuffer[5] - clipBuffer[2];
                            int ax = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[8] - clipBuffer[11];
                            fillQuad(graphics, ax, ay, ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / dzB) * 352 >> 12) + 208, x3, y3, x0,
                                    y0, mesh[colorOffset]);
                            break;
                        }
                    // Three corners behind: only the triangle at vertex 3 remains, cut on edges
                    // 0-3 and 2-3.
                    case 7:
                        {
                            int dzA = clipBuffer[2] - clipBuffer[11];
                            int ax = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[8] - clipBuffer[11];
                            fillTriangleCachedColor(graphics, x3, y3, ax, ay,
                                    ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / dzB) * 352 >> 12) + 208, mesh[colorOffset]);
                            break;
                        }
                    case 8:
                        {
                            int dzA = clipBuffer[11] - clipBuffer[8];
                            int ax = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[11] - clipBuffer[2];
                            int bx = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / dzB) * 352 >> 12) + 176;
                            int by = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / dzB) * 352 >> 12) + 208;
                            fillTriangleCachedColor(graphics, x1, y1, x2, y2, ax, ay, mesh[colorOffset]);
                            fillQuad(graphics, ax, ay, bx, by, x0, y0, x1, y1, mesh[colorOffset]);
                            break;
                        }
                    case 9:
                        {
                            int dzA = clipBuffer[11] - clipBuffer[8];
                            int ax = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[2] - clipBuffer[5];
                            fillQuad(graphics, ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzB) * 352 >> 12) + 208, x1, y1, x2,
                                    y2, ax, ay, mesh[colorOffset]);
                            break;
                        }
                    case 11:
                        {
                            int dzA = clipBuffer[11] - clipBuffer[8];
                            int ax = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[5] - clipBuffer[8];
                            fillTriangleCachedColor(graphics, x2, y2, ax, ay,
                                    ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 >> 12) + 208, mesh[colorOffset]);
                            break;
                        }
                    case 12:
                        {
                            int dzA = clipBuffer[8] - clipBuffer[5];
                            int ax = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[11] - clipBuffer[2];
                            fillQuad(graphics, x0, y0, x1, y1, ax, ay,
                                    ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / dzB) * 352 >> 12) + 208, mesh[colorOffset]);
                            break;
                        }
                    case 13:
                        {
                            int dzA = clipBuffer[8] - clipBuffer[5];
                            int ax = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[2] - clipBuffer[5];
                            fillTriangleCachedColor(graphics, x1, y1, ax, ay,
                                    ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzB) * 352 >> 12) + 208, mesh[colorOffset]);
                            break;
                        }
                    case 14:
                        {
                            int dzA = clipBuffer[5] - clipBuffer[2];
                            int ax = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 >> 12) + 176;
                            int ay = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 >> 12) + 208;
                            int dzB = clipBuffer[11] - clipBuffer[2];
                            fillTriangleCachedColor(graphics, x0, y0, ax, ay,
                                    ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / dzB) * 352 >> 12) + 176,
                                    ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / dzB) * 352 >> 12) + 208, mesh[colorOffset]);
                            break;
                        }
                    // The masks not listed, 5 and 10, have two opposite corners behind, and draw
                    // nothing.
                    default:
                        break;
                }
            }
        }
        // Moves on to the second face's colour; colorOffset and face advance together for every
        // face.
        colorOffset++;
        int face = 1;
        while (face < faceCount) {
            // A tag of 0 marks a triangle with three vertex offsets; any other tag marks a quad
            // with four.
            if (mesh[faceOffset + 0] == 0) {
                // triangle face
                faceOffset++;
                int p0 = mesh[faceOffset + 0];
                int p1 = mesh[faceOffset + 1];
                int p2 = mesh[faceOffset + 2];
                faceOffset += 3;
                int px0 = screen[p0 + 0];
                int py0 = screen[p0 + 1];
                int px1 = screen[p1 + 0];
                int py1 = screen[p1 + 1];
                int px2 = screen[p2 + 0];
                int py2 = screen[p2 + 1];
                if (px0 != Integer.MIN_VALUE && px1 != Integer.MIN_VALUE && px2 != Integer.MIN_VALUE) {
                    // Back-face test: the z component of (p1 - p0) × (p2 - p1) must be ≤ 0. Only
                    // faces wound one way on screen are drawn.
                    if ((px1 - px0) * (py2 - py1) - (py1 - py0) * (px2 - px1) <= 0 && (px0 >= 0 || px1 >= 0 || px2 >= 0)
                            && (py0 >= 0 || py1 >= 0 || py2 >= 0) && (px0 <= 352 || px1 <= 352 || px2 <= 352)
                            && (py0 <= 416 || py1 <= 416 || py2 <= 416)) {
                        fillTriangle(graphics, px0, py0, px1, py1, px2, py2, mesh[colorOffset]);
                    }
                } else {
                    // One bit per triangle vertex behind the near plane.
                    int clipMask = 0;
                    if (px0 == Integer.MIN_VALUE) {
                        clipMask |= 1;
                    }
                    if (px1 == Integer.MIN_VALUE) {
                        clipMask |= 2;
                    }
                    if (px2 == Integer.MIN_VALUE) {
                        clipMask |= 4;
                    }
                    // With all three behind, nothing is drawn.
                    if (clipMask != 7) {
                        clipBuffer[0] = view[p0 + 0];
                        clipBuffer[1] = view[p0 + 1];
                        clipBuffer[2] = view[p0 + 2];
                        clipBuffer[3] = view[p1 + 0];
                        clipBuffer[4] = view[p1 + 1];
                        clipBuffer[5] = view[p1 + 2];
                        clipBuffer[6] = view[p2 + 0];
                        clipBuffer[7] = view[p2 + 1];
                        clipBuffer[8] = view[p2 + 2];
                        switch (clipMask) {
                            // Vertex 0 behind: the visible quad a, 1, 2, b is drawn as two
                            // triangles, after a winding test on the replaced corner.
                            case 1:
                                {
                                    int dzA = clipBuffer[2] - clipBuffer[5];
                                    int ax = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    // The winding test uses the cut point a in place of vertex 0.
                                    if ((px1 - ax) * (py2 - py1) - (py1 - ay) * (px2 - px1) <= 0) {
                                        int dzB = clipBuffer[2] - clipBuffer[8];
                                        int bx = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[6]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[7]) / dzB) * 352 / 4096 + 208;
                                        if ((ax >= 0 || px1 >= 0 || px2 >= 0) && (ay >= 0 || py1 >= 0 || py2 >= 0)
                                                && (ax <= 352 || px1 <= 352 || px2 <= 352)
                                                && (ay <= 416 || py1 <= 416 || py2 <= 416)) {
                                            fillTriangle(graphics, ax, ay, px1, py1, px2, py2, mesh[colorOffset]);
                                        }
                                        // The second triangle is skipped when it lies wholly
                                        // beyond one screen edge.
                                        if (ax < 0 && bx < 0 && px2 < 0 || ay < 0 && by < 0 && py2 < 0
                                                || ax > 352 && bx > 352 && px2 > 352
                                                || ay > 416 && by > 416 && py2 > 416) {
                                            break;
                                        }
                                        fillTriangle(graphics, bx, by, ax, ay, px2, py2, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    int dzA = clipBuffer[5] - clipBuffer[2];
                                    int ax = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 / 4096 + 208;
                                    if ((ax - px0) * (py2 - ay) - (ay - py0) * (px2 - ax) <= 0) {
                                        int dzB = clipBuffer[5] - clipBuffer[8];
                                        int bx = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 / 4096 + 208;
                                        if ((px0 >= 0 || ax >= 0 || bx >= 0) && (py0 >= 0 || ay >= 0 || by >= 0)
                                                && (px0 <= 352 || ax <= 352 || bx <= 352)
                                                && (py0 <= 416 || ay <= 416 || by <= 416)) {
                                            fillTriangle(graphics, px0, py0, ax, ay, bx, by, mesh[colorOffset]);
                                        }
                                        if (px0 < 0 && bx < 0 && px2 < 0 || py0 < 0 && by < 0 && py2 < 0
                                                || px0 > 352 && bx > 352 && px2 > 352
                                                || py0 > 416 && by > 416 && py2 > 416) {
                                            break;
                                        }
                                        fillTriangle(graphics, px0, py0, bx, by, px2, py2, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            // Two vertices behind leave one triangle: the cut points on edges 0-2
                            // and 1-2, plus vertex 2.
                            case 3:
                                {
                                    int dzA = clipBuffer[2] - clipBuffer[8];
                                    int ax = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[6]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[7]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[5] - clipBuffer[8];
                                    int bx = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 / 4096 + 208;
                                    if ((bx - ax) * (py2 - by) - (by - ay) * (px2 - bx) <= 0
                                            && (ax >= 0 || bx >= 0 || px2 >= 0) && (ay >= 0 || by >= 0 || py2 >= 0)
                                            && (ax <= 352 || bx <= 352 || px2 <= 352)
                                            && (ay <= 416 || by <= 416 || py2 <= 416)) {
                                        fillTriangle(graphics, ax, ay, bx, by, px2, py2, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    int dzA = clipBuffer[8] - clipBuffer[5];
                                    int ax = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    if ((px1 - px0) * (ay - py1) - (py1 - py0) * (ax - px1) <= 0) {
                                        int dzB = clipBuffer[8] - clipBuffer[2];
                                        int bx = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[0]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[1]) / dzB) * 352 / 4096 + 208;
                                        if ((px0 >= 0 || px1 >= 0 || ax >= 0) && (py0 >= 0 || py1 >= 0 || ay >= 0)
                                                && (px0 <= 352 || px1 <= 352 || ax <= 352)
                                                && (py0 <= 416 || py1 <= 416 || ay <= 416)) {
                                            fillTriangle(graphics, px0, py0, px1, py1, ax, ay, mesh[colorOffset]);
                                        }
                                        if (px0 < 0 && bx < 0 && ax < 0 || py0 < 0 && by < 0 && ay < 0
                                                || px0 > 352 && bx > 352 && ax > 352
                                                || py0 > 416 && by > 416 && ay > 416) {
                                            break;
                                        }
                                        fillTriangle(graphics, bx, by, px0, py0, ax, ay, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 5:
                                {
                                    int dzA = clipBuffer[2] - clipBuffer[5];
                                    int ax = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[8] - clipBuffer[5];
                                    int bx = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzB) * 352 / 4096 + 208;
                                    if ((px1 - ax) * (by - py1) - (py1 - ay) * (bx - px1) <= 0
                                            && (ax >= 0 || px1 >= 0 || bx >= 0) && (ay >= 0 || py1 >= 0 || by >= 0)
                                            && (ax <= 352 || px1 <= 352 || bx <= 352)
                                            && (ay <= 416 || py1 <= 416 || by <= 416)) {
                                        fillTriangle(graphics, ax, ay, px1, py1, bx, by, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 6:
                                {
                                    int dzA = clipBuffer[5] - clipBuffer[2];
                                    int ax = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[8] - clipBuffer[2];
                                    int bx = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[0]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[1]) / dzB) * 352 / 4096 + 208;
                                    if ((ax - px0) * (by - ay) - (ay - py0) * (bx - ax) <= 0
                                            && (px0 >= 0 || ax >= 0 || bx >= 0) && (py0 >= 0 || ay >= 0 || by >= 0)
                                            && (px0 <= 352 || ax <= 352 || bx <= 352)
                                            && (py0 <= 416 || ay <= 416 || by <= 416)) {
                                        fillTriangle(graphics, px0, py0, ax, ay, bx, by, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
            } else {
                // quad face
                faceOffset++;
                int p0 = mesh[faceOffset + 0];
                int p1 = mesh[faceOffset + 1];
                int p2 = mesh[faceOffset + 2];
                int p3 = mesh[faceOffset + 3];
                faceOffset += 4;
                int px0 = screen[p0 + 0];
                int py0 = screen[p0 + 1];
                int px1 = screen[p1 + 0];
                int py1 = screen[p1 + 1];
                int px2 = screen[p2 + 0];
                int py2 = screen[p2 + 1];
                int px3 = screen[p3 + 0];
                int py3 = screen[p3 + 1];
                if (px0 != Integer.MIN_VALUE && px1 != Integer.MIN_VALUE && px2 != Integer.MIN_VALUE
                        && px3 != Integer.MIN_VALUE) {
                    // The winding test uses vertices 0, 1 and 2 only, so a quad is treated as
                    // planar.
                    if ((px1 - px0) * (py2 - py1) - (py1 - py0) * (px2 - px1) <= 0
                            && (px0 >= 0 || px1 >= 0 || px2 >= 0 || px3 >= 0)
                            && (py0 >= 0 || py1 >= 0 || py2 >= 0 || py3 >= 0)
                            && (px0 <= 352 || px1 <= 352 || px2 <= 352 || px3 <= 352)
                            && (py0 <= 416 || py1 <= 416 || py2 <= 416 || py3 <= 416)) {
                        fillQuadCachedColor(graphics, px0, py0, px1, py1, px2, py2, px3, py3, mesh[colorOffset]);
                    }
                } else {
                    int clipMask = 0;
                    if (px0 == Integer.MIN_VALUE) {
                        clipMask |= 1;
                    }
                    if (px1 == Integer.MIN_VALUE) {
                        clipMask |= 2;
                    }
                    if (px2 == Integer.MIN_VALUE) {
                        clipMask |= 4;
                    }
                    if (px3 == Integer.MIN_VALUE) {
                        clipMask |= 8;
                    }
                    if (clipMask != 15) {
                        clipBuffer[0] = view[p0 + 0];
                        clipBuffer[1] = view[p0 + 1];
                        clipBuffer[2] = view[p0 + 2];
                        clipBuffer[3] = view[p1 + 0];
                        clipBuffer[4] = view[p1 + 1];
                        clipBuffer[5] = view[p1 + 2];
                        clipBuffer[6] = view[p2 + 0];
                        clipBuffer[7] = view[p2 + 1];
                        clipBuffer[8] = view[p2 + 2];
                        clipBuffer[9] = view[p3 + 0];
                        clipBuffer[10] = view[p3 + 1];
                        clipBuffer[11] = view[p3 + 2];
                        // Same cases as the first face: one corner behind gives a triangle plus a
                        // quad, two adjacent give a quad, three give a triangle.
                        switch (clipMask) {
                            case 1:
                                {
                                    int dzA = clipBuffer[2] - clipBuffer[5];
                                    int ax = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    // For vertex 0 behind, the winding test is on cut point a with
                                    // vertices 1 and 2; nothing of the face is drawn when it
                                    // fails.
                                    if ((px1 - ax) * (py2 - py1) - (py1 - ay) * (px2 - px1) <= 0) {
                                        int dzB = clipBuffer[2] - clipBuffer[11];
                                        int bx = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / dzB) * 352 / 4096 + 208;
                                        fillTriangle(graphics, px2, py2, px3, py3, bx, by, mesh[colorOffset]);
                                        fillQuadCachedColor(graphics, bx, by, ax, ay, px1, py1, px2, py2, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    int dzA = clipBuffer[5] - clipBuffer[2];
                                    int ax = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 / 4096 + 208;
                                    if ((ax - px0) * (py2 - ay) - (ay - py0) * (px2 - ax) <= 0) {
                                        int dzB = clipBuffer[5] - clipBuffer[8];
                                        int bx = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 / 4096 + 208;
                                        fillTriangle(graphics, px0, py0, ax, ay, px3, py3, mesh[colorOffset]);
                                        fillQuadCachedColor(graphics, ax, ay, bx, by, px2, py2, px3, py3, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    int dzA = clipBuffer[2] - clipBuffer[11];
                                    int ax = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[5] - clipBuffer[8];
                                    int bx = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 / 4096 + 208;
                                    if ((bx - ax) * (py2 - by) - (by - ay) * (px2 - bx) <= 0) {
                                        fillQuadCachedColor(graphics, ax, ay, bx, by, px2, py2, px3, py3, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    int dzA = clipBuffer[8] - clipBuffer[5];
                                    int ax = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    if ((px1 - px0) * (ay - py1) - (py1 - py0) * (ax - px1) <= 0) {
                                        int dzB = clipBuffer[8] - clipBuffer[11];
                                        int bx = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / dzB) * 352 / 4096 + 208;
                                        fillTriangle(graphics, px0, py0, px1, py1, ax, ay, mesh[colorOffset]);
                                        fillQuadCachedColor(graphics, ax, ay, bx, by, px3, py3, px0, py0, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 6:
                                {
                                    int dzA = clipBuffer[5] - clipBuffer[2];
                                    int ax = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[8] - clipBuffer[11];
                                    int bx = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / dzB) * 352 / 4096 + 208;
                                    if ((ax - px0) * (by - ay) - (ay - py0) * (bx - ax) <= 0) {
                                        fillQuadCachedColor(graphics, ax, ay, bx, by, px3, py3, px0, py0, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 7:
                                {
                                    int dzA = clipBuffer[2] - clipBuffer[11];
                                    int ax = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[8] - clipBuffer[11];
                                    int bx = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / dzB) * 352 / 4096 + 208;
                                    if ((bx - ax) * (py3 - by) - (by - ay) * (px3 - bx) <= 0) {
                                        fillTriangle(graphics, px3, py3, ax, ay, bx, by, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 8:
                                {
                                    int dzA = clipBuffer[11] - clipBuffer[8];
                                    int ax = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / dzA) * 352 / 4096 + 208;
                                    if ((px1 - px0) * (py2 - py1) - (py1 - py0) * (px2 - px1) <= 0) {
                                        int dzB = clipBuffer[11] - clipBuffer[2];
                                        int bx = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / dzB) * 352 / 4096 + 176;
                                        int by = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / dzB) * 352 / 4096 + 208;
                                        fillTriangle(graphics, px1, py1, px2, py2, ax, ay, mesh[colorOffset]);
                                        fillQuadCachedColor(graphics, ax, ay, bx, by, px0, py0, px1, py1, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 9:
                                {
                                    int dzA = clipBuffer[11] - clipBuffer[8];
                                    int ax = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[2] - clipBuffer[5];
                                    int bx = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzB) * 352 / 4096 + 208;
                                    if ((px1 - bx) * (py2 - py1) - (py1 - by) * (px2 - px1) <= 0) {
                                        fillQuadCachedColor(graphics, bx, by, px1, py1, px2, py2, ax, ay, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 11:
                                {
                                    int dzA = clipBuffer[11] - clipBuffer[8];
                                    int ax = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[5] - clipBuffer[8];
                                    int bx = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / dzB) * 352 / 4096 + 208;
                                    if ((bx - ax) * (py2 - by) - (by - ay) * (px2 - bx) <= 0) {
                                        fillTriangle(graphics, px2, py2, ax, ay, bx, by, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 12:
                                {
                                    int dzA = clipBuffer[8] - clipBuffer[5];
                                    int ax = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    if ((px1 - px0) * (ay - py1) - (py1 - py0) * (ax - px1) <= 0) {
                                        int dzB = clipBuffer[11] - clipBuffer[2];
                                        fillQuadCachedColor(graphics, px0, py0, px1, py1, ax, ay,
                                                (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / dzB) * 352 / 4096 + 176,
                                                (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / dzB) * 352 / 4096 + 208,
                                                mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 13:
                                {
                                    int dzA = clipBuffer[8] - clipBuffer[5];
                                    int ax = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[2] - clipBuffer[5];
                                    int bx = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / dzB) * 352 / 4096 + 208;
                                    if ((px1 - bx) * (ay - py1) - (py1 - by) * (ax - px1) <= 0) {
                                        fillTriangle(graphics, px1, py1, ax, ay, bx, by, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            case 14:
                                {
                                    int dzA = clipBuffer[5] - clipBuffer[2];
                                    int ax = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / dzA) * 352 / 4096 + 176;
                                    int ay = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / dzA) * 352 / 4096 + 208;
                                    int dzB = clipBuffer[11] - clipBuffer[2];
                                    int bx = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / dzB) * 352 / 4096 + 176;
                                    int by = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / dzB) * 352 / 4096 + 208;
                                    if ((ax - px0) * (by - ay) - (ay - py0) * (bx - ax) <= 0) {
                                        fillTriangle(graphics, px0, py0, ax, ay, bx, by, mesh[colorOffset]);
                                    }
                                    break;
                                }
                            // Masks 5 and 10 (opposite corners behind) reach the default and draw
                            // nothing.
                            default:
                                break;
                        }
                    }
                }
            }
            // face starts at 1 because the first face was drawn before the loop.
            face++;
            colorOffset++;
        }
    }


    /**
     * Draws a filled arrowhead as columns one pixel wide, each 2 shorter and one row lower, with x
     * moving by step. For length 5 and step 1 the columns are 5, 3 and 1 pixels tall at x, x+1 and
     * x+2.
     */
    private static void drawHorizontalArrowhead(Graphics graphics, int x, int y, int length, int step) {
        while (length > 0) {
            graphics.fillRect(x, y, 1, length);
            x += step;
            ++y;
            length -= 2;
        }

    }

    /**
     * Same taper as drawHorizontalArrowhead, drawn in rows that shift by step.
     */
    private static void drawVerticalArrowhead(Graphics graphics, int x, int y, int length, int step) {
        while (length > 0) {
            graphics.fillRect(x, y, length, 1);
            y += step;
            ++x;
            length -= 2;
        }

    }

    /**
     * Zeroes all twelve counters of both players.
     */
    private static void clearStats() {
        for (int i = 0; i < 12; ++i) {
            stats[i] = 0;
        }

    }

    /**
     * Sets up a new rack and resets the per-game turn state. Challenges read their layout from
     * challengeData; otherwise it builds a triangle or, in city 2, a shuffled diamond, then copies
     * the positions into ring row frameIndex.
     */
    private static void resetTable() {
        int[] shuffled = new int[]{0, 0, 0, 0, 0, 0, 0};

        // Every field of every ball is cleared first: motion, spin, flags, and the on-table flag
        // until set.
        for (int ball = 0; ball < 16; ++ball) {
            for (int field = 0; field < 27; ++field) {
                ballData[ball][field] = 0;
            }
        }

        if (challengeMode == 1) {
            // challengeData[stageId] is an offset to a block holding a ball count followed by
            // one (x, y, kind) triple per ball.
            int offset = challengeData[stageId];
            int count = challengeData[offset];
            ++offset;

            for (int ball = 0; ball < count; ++ball) {
                // Stage coordinates are stored with an offset: 100 becomes x 0 and 200 becomes y
                // 0, in whole units shifted to 16.16.
                ballData[ball][0] = challengeData[offset + 0] - 100 << 16;
                ballData[ball][1] = challengeData[offset + 1] - 200 << 16;
                // Kind 0 and 1 are stored as values 0 and 1, kind 2 as 254 and kind 3 as 255. The
                // sprites for kinds 0..3 are 3, 1, 0 and 8.
                if (challengeData[offset + 2] >= 2) {
                    ballData[ball][17] = 254 + (challengeData[offset + 2] - 2);
                } else {
                    ballData[ball][17] = challengeData[offset + 2];
                }

                if (challengeData[offset + 2] == 0) {
                    ballData[ball][25] = 3;
                }

                if (challengeData[offset + 2] == 1) {
                    ballData[ball][25] = 1;
                }

                if (challengeData[offset + 2] == 2) {
                    ballData[ball][25] = 0;
                }

                if (challengeData[offset + 2] == 3) {
                    ballData[ball][25] = 8;
                }

                // Only the balls listed in the stage are put on the table; the rest stay at 0 from
                // the clearing loop above.
                ballData[ball][21] = 1;
                offset += 3;
            }

            // The stage's target value becomes the group of player 0, which is the player who
            // plays every challenge shot.
            groups[0] = stageTargets[stageId];
            groups[1] = -1;
            // Characters 32 and 47 are a space and '/'. drawHud later writes shotCount into the
            // first two, giving for example " 3/12".
            digitBuffer[0] = 32;
            digitBuffer[1] = 32;
            digitBuffer[2] = 47;
            if (stageShotLimits[stageId] >= 10) {
                digitBuffer[3] = (char) (stageShotLimits[stageId] / 10 + 48);
                digitBuffer[4] = (char) (stageShotLimits[stageId] % 10 + 48);
            } else {
                digitBuffer[3] = (char) (stageShotLimits[stageId] % 10 + 48);
                digitBuffer[4] = 32;
            }

            baulkOnly = true;
            // Challenges always use the city 0 rules.
            city = 0;
        } else {
            // All 16 balls start on the table; the diamond rack removes 10..15 below.
            for (int ball = 0; ball < 16; ++ball) {
                ballData[ball][21] = 1;
            }

            // Ball 0 sits at (0, -100) units and carries value 254 with sprite 0.
            ballData[0][0] = 0;
            ballData[0][1] = -6553600;
            ballData[0][17] = 254;
            ballData[0][25] = 0;
            // Rack balls are numbered from 1 in placement order, front row first.
            int next = 1;
            if (city == 2) {
                // pick seven distinct values from 2..8 in random order
                for (int pick = 0; pick < 7; ++pick) {
                    int duplicate = 1;
                    int value = 0;

                    while (duplicate != 0) {
                        // A value from 2..8, redrawn until it is not already taken, so the seven
                        // picks form a random order of 2..8.
                        value = (random.nextInt() & 255) % 7 + 2;
                        duplicate = 0;

                        for (int prev = 0; prev < pick; ++prev) {
                            if (value == shuffled[prev]) {
                                duplicate = 1;
                            }
                        }
                    }

                    shuffled[pick] = value;
                }

                // Entries 1 and 5 of row 2 stay fixed. Both tables are static, so the shuffle
                // persists until city 2 is reset again.
                for (int i = 0; i < 3; ++i) {
                    ballIdentities[city][2 + i] = shuffled[i];
                    ballSprites[city][2 + i] = shuffled[i];
                }

                for (int i = 0; i < 4; ++i) {
                    ballIdentities[city][6 + i] = shuffled[i + 3];
                    ballSprites[city][6 + i] = shuffled[i + 3];
                }

                // diamond rack: rows of 1, 2, 3, 2, 1
                for (int row = 0; row < 5; ++row) {
                    int rowSize;
                    if (row < 3) {
                        rowSize = row + 1;
                    } else {
                        rowSize = 5 - row;
                    }

                    for (int col = 0; col < rowSize; ++col) {
                        // Row sizes 1, 2, 3, 2, 1 at 13-unit spacing. x = 13 * col - 6 * rowSize
                        // and y = 100 + 13 * row units, so row 2 puts balls 4, 5, 6 at x = -18,
                        // -5, 8.
                        ballData[next][0] = 100 + col * 13 - rowSize * 6 - 100 << 16;
                        ballData[next][1] = 300 + row * 13 - 200 << 16;
                        ballData[next][17] = ballIdentities[city][next];
                        ballData[next][25] = ballSprites[city][next];
                        ++next;
                    }
                }

                // Balls 10..15 are not used in the diamond.
                for (int ball = next; ball < 16; ++ball) {
                    ballData[ball][21] = 0;
                }

                // Ball 5 is the centre of the diamond; its place is kept as the spot
                // respotNineBall returns ball 5 to.
                nineBallSpotX = ballData[5][0];
                nineBallSpotY = ballData[5][1];
            } else {
                // triangle rack: rows of 1 to 5
                for (int row = 0; row < 5; ++row) {
                    for (int col = 0; col < row + 1; ++col) {
                        // Row r holds r + 1 balls at x = 13 * col - 6 * r and y = 100 + 13 * r
                        // units. The 13-unit spacing leaves a 1-unit gap between balls of diameter
                        // 12.
                        ballData[next][0] = 100 + col * 13 - row * 6 - 100 << 16;
                        ballData[next][1] = 300 + row * 13 - 200 << 16;
                        ballData[next][17] = ballIdentities[city][next];
                        ballData[next][25] = ballSprites[city][next];
                        ++next;
                    }
                }
            }

            baulkOnly = true;
            groups[0] = -1;
            groups[1] = -1;
        }

        // Writes the rack into the current ring row so it is drawn before any shot. A live ball's
        // position is rounded to whole units by adding 0.5 before the shift.
        for (int ball = 0; ball < 16; ++ball) {
            if (ballData[ball][21] == 1) {
                ballPositions[frameIndex][ball * 3 + 0] = (short) (ballData[ball][0] + 32768 >> 16);
                ballPositions[frameIndex][ball * 3 + 1] = (short) (ballData[ball][1] + 32768 >> 16);
                ballPositions[frameIndex][ball * 3 + 2] = (short) (ballData[ball][2] + 32768 >> 16);
            } else {
                ballPositions[frameIndex][ball * 3 + 0] = -32768;
            }
        }

        lastResult = 0;
        twoVisits = 0;
        visitShots = 0;
        rackUntouched = true;
        breakShot = true;
        pushOut = 0;
        currentRun = 0;
        lowestBall = 1;
        aimY = 0;
        aimX = 0;
        aimYAccum = 0;
        aimXAccum = 0;
        curveShot = 0;
        jumpShot = 0;
        gameResult = 0;
        // Bit 9 of a random int.
        breakSide = random.nextInt() >> 9 & 1;
        aimBall = -1;
        cameraView = 1;
        chosenView = 1;
        angle = 0;
        // -32639 is 0x8081 as an unsigned short, the end marker, so there is no replay to offer
        // until a shot is recorded.
        replayData[0] = -32639;
        shotCount = 1;
        // Any pending key from before the reset is dropped without opening the menu.
        GameCanvas.keyPending = false;

    }

    // Traces the cue ball's path along a direction, bouncing off the cushions, into pathPoints.
    private static void tracePath(int direction, int distance) {
        pathPointCount = 0;
        int x = ballData[0][0];
        int y = ballData[0][1];
        // One unit of travel along the direction, in 16.16, with the same sinTable convention as
        // drawCue and the shot itself.
        int stepX = sinTable[-direction & 0x1ff];
        int stepY = sinTable[-direction + 128 & 0x1ff];
        // Distance in whole units. Each loop pass either bounces off one cushion and uses up the
        // units up to it, or runs out at the end point.
        int remaining = distance;
        pathPoints[0] = x;
        pathPoints[1] = y;
        int pos = 2;
        while (remaining > 0) {
            int endX = x + stepX * remaining;
            int endY = y + stepY * remaining;
            int bounced = 0;
            // The cushion lines are x = ±94 units (6160384 = 94 << 16) and y = ±194 units.
            int rightWall = 6160384;
            if (endX > rightWall && stepX != 0 && bounced == 0) {
                // Whole units to the cushion. For example, with stepX = 65536 (sinTable[128]), x =
                // 0 and 600 units left, steps is 94 and 506 units remain after the bounce.
                int steps = (x - rightWall) / stepX;
                if (steps < 0) {
                    steps = -steps;
                }
                int hitY = y + stepY * steps;
                // A side bounce is taken only when the hit point lies within ±200 units of y;
                // otherwise this cushion is passed over on this pass.
                if (hitY > -13107200 && hitY < 13107200) {
                    x += stepX * steps;
                    y += stepY * steps;
                    // Reflects the motion off the cushion and records the bounce point.
                    stepX = -stepX;
                    remaining -= steps;
                    pathPoints[pos + 0] = x;
                    pathPoints[pos + 1] = y;
                    pos += 2;
                    bounced = 1;
                }
            }
            int leftWall = -6160384;
            if (endX < leftWall && stepX != 0 && bounced == 0) {
                int steps = (leftWall - x) / stepX;
                if (steps < 0) {
                    steps = -steps;
                }
                int hitY = y + stepY * steps;
                if (hitY > -13107200 && hitY < 13107200) {
                    x += stepX * steps;
                    y += stepY * steps;
                    stepX = -stepX;
                    remaining -= steps;
                    pathPoints[pos + 0] = x;
                    pathPoints[pos + 1] = y;
                    pos += 2;
                    bounced = 1;
                }
            }
            int bottomWall = 12713984;
            if (endY > bottomWall && stepY != 0 && bounced == 0) {
                int steps = (y - bottomWall) / stepY;
                if (steps < 0) {
                    steps = -steps;
                }
                int hitX = x + stepX * steps;
                if (hitX > -6553600 && hitX < 6553600) {
                    x += stepX * steps;
                    y += stepY * steps;
                    stepY = -stepY;
                    remaining -= steps;
                    pathPoints[pos + 0] = x;
                    pathPoints[pos + 1] = y;
                    pos += 2;
                    bounced = 1;
                }
            }
            int topWall = -12713984;
            if (endY < topWall && stepY != 0 && bounced == 0) {
                int steps = (topWall - y) / stepY;
                if (steps < 0) {
                    steps = -steps;
                }
                int hitX = x + stepX * steps;
                if (hitX > -6553600 && hitX < 6553600) {
                    x += stepX * steps;
                    y += stepY * steps;
                    stepY = -stepY;
                    remaining -= steps;
                    pathPoints[pos + 0] = x;
                    pathPoints[pos + 1] = y;
                    pos += 2;
                    bounced = 1;
                }
            }
            // No cushion is reached in the units left, so the end point is the last path point.
            if (bounced == 0) {
                pathPoints[pos + 0] = endX;
                pathPoints[pos + 1] = endY;
                pos += 2;
                remaining = 0;
            }
        }
        // Point count, which renderScene walks in pairs; setting flags bit 2 asks for the path to
        // be drawn.
        pathPointCount = pos >> 1;
        flags |= 2;
    }

    // Finds cushion points off which the cue ball can be banked to reach the target; stores them in viewPoints.
    private static int findCushionHits(int targetX, int targetY) {
        // Mirror method: for each cushion, the bank point lies where the straight line from the
        // cue ball to the target mirrored in that cushion crosses it. Points are stored as x, y
        // pairs in viewPoints, and their count (0..4) is returned.
        int count = 0;
        int rightWall = 6160384;
        int rightTargetGap = rightWall - targetX;
        int rightTargetY = targetY;
        int rightCueGap = rightWall - ballData[0][0];
        int rightCueY = ballData[0][1];
        if (rightCueGap >> 2 != 0) {
            // ratio = 256 * (targetGap + cueGap) / cueGap. The >> 2 and << 6 keep the division in
            // int range.
            int ratio = (rightTargetGap << 6) / (rightCueGap >> 2) + 256;
            if (ratio != 0) {
                // 2^24 / ratio >> 8 = 256 * cueGap / (targetGap + cueGap), the fraction of the way
                // from cue to target where the bank point lies. With equal gaps it is 128, the
                // midpoint.
                int hitY = (16777216 / ratio >> 8) * (rightTargetY - rightCueY >> 8) + rightCueY;
                // A side-cushion point must lie within ±194 units and not within ±12 units of y =
                // 0.
                if (hitY > -12713984 && hitY < 12713984 && (hitY < -786432 || hitY > 786432)) {
                    viewPoints[(count << 1) + 0] = rightWall;
                    viewPoints[(count << 1) + 1] = hitY;
                    count++;
                }
            }
        }
        int leftWall = -6160384;
        int leftTargetGap = targetX - leftWall;
        int leftTargetY = targetY;
        int leftCueGap = ballData[0][0] - leftWall;
        int leftCueY = ballData[0][1];
        if (leftCueGap >> 2 != 0) {
            int ratio = (leftTargetGap << 6) / (leftCueGap >> 2) + 256;
            if (ratio != 0) {
                int hitY = (16777216 / ratio >> 8) * (leftTargetY - leftCueY >> 8) + leftCueY;
                if (hitY > -12713984 && hitY < 12713984 && (hitY < -786432 || hitY > 786432)) {
                    viewPoints[(count << 1) + 0] = leftWall;
                    viewPoints[(count << 1) + 1] = hitY;
                    count++;
                }
            }
        }
        int bottomWall = 12713984;
        int bottomTargetGap = bottomWall - targetY;
        int bottomTargetX = targetX;
        int bottomCueGap = bottomWall - ballData[0][1];
        int bottomCueX = ballData[0][0];
        if (bottomCueGap >> 2 != 0) {
            int ratio = (bottomTargetGap << 6) / (bottomCueGap >> 2) + 256;
            if (ratio != 0) {
                int hitX = (16777216 / ratio >> 8) * (bottomTargetX - bottomCueX >> 8) + bottomCueX;
                // End-cushion points must lie within ±94 units of x.
                if (hitX > -6160384 && hitX < 6160384) {
                    viewPoints[(count << 1) + 0] = hitX;
                    viewPoints[(count << 1) + 1] = bottomWall;
                    count++;
                }
            }
        }
        int topWall = -12713984;
        int topTargetGap = targetY - topWall;
        int topTargetX = targetX;
        int topCueGap = ballData[0][1] - topWall;
        int topCueX = ballData[0][0];
        if (topCueGap >> 2 != 0) {
            int ratio = (topTargetGap << 6) / (topCueGap >> 2) + 256;
            if (ratio != 0) {
                int hitX = (16777216 / ratio >> 8) * (topTargetX - topCueX >> 8) + topCueX;
                if (hitX > -6160384 && hitX < 6160384) {
                    viewPoints[(count << 1) + 0] = hitX;
                    viewPoints[(count << 1) + 1] = topWall;
                    count++;
                }
            }
        }
        return count;
    }

    // Returns 1 if another ball lies in the corridor between the two points, else 0.
    private static int isPathBlocked(int ignoredBall, int fromX, int fromY, int toX, int toY, boolean ignore) {
        // Checks the corridor from (fromX, fromY) to (toX, toY), 12 units either side of the line;
        // ball 0 is never checked, and ignoredBall is skipped only when ignore is true.
        int blocked = 0;
        int dx = toX - fromX >> 8;
        int dy = toY - fromY >> 8;
        // The angle convention maps an angle a to the unit step (-sin a, cos a), so the line is
        // passed as (-dx, dy).
        int direction = atan2Angle(-dx, dy) & 0x1ff;
        int sin = sinTable[direction & 0x1ff] >> 8;
        int cos = sinTable[direction + 128 & 0x1ff] >> 8;
        // Length of the line in whole units, plus 12 so that a ball just beyond the end point also
        // counts.
        int reach = (-dx * sin + dy * cos >> 16) + 12;
        for (int ball = 1; ball < 16; ball++) {
            if (ballData[ball][21] != 0 && (!ignore || ball != ignoredBall)) {
                int ballDx = ballData[ball][0] - fromX >> 8;
                int ballDy = ballData[ball][1] - fromY >> 8;
                // Dropping 8 bits from positions and using 8-bit sine values brings side and along
                // to whole units after >> 16.
                int side = ballDx * cos + ballDy * sin >> 16;
                int along = -ballDx * sin + ballDy * cos >> 16;
                // The ball counts when it lies ahead of the start, within reach, and less than one
                // ball diameter (12 units) off the line.
                if (along > 0 && along < reach && side > -12 && side < 12) {
                    return 1;
                }
            }
        }
        return blocked;
    }

    /**
     * Scores potting target toward the goal point (goalX, goalY): directly when both lines are
     * clear, otherwise off a cushion if settings[6] allows it. The shot replaces the best one when
     * its cost is lower.
     */
    private static void evaluateShot(int[] settings, int target, int goalX, int goalY, int cushion) {
        int alignment = 0;
        int shotAngle = 0;
        int cueDistSq = 0;
        int targetDistSq = 0;
        int bankShot = 0;
        int found = 0;
        int cueToTargetX = ballData[target][0] - ballData[0][0];
        int cueToTargetY = ballData[target][1] - ballData[0][1];
        int targetToGoalX = goalX - ballData[target][0];
        int targetToGoalY = goalY - ballData[target][1];
        // The target's own path to the goal must be clear of other balls first.
        int blocked = isPathBlocked(target, ballData[target][0], ballData[target][1], goalX, goalY, true);
        if (blocked == 0) {
            targetDistSq = (targetToGoalX >> 16) * (targetToGoalX >> 16) + (targetToGoalY >> 16) * (targetToGoalY >> 16);
            // Only the sign matters here: a positive value means the cue ball is behind the target
            // as seen from the goal.
            alignment = (cueToTargetX >> 10) * (targetToGoalX >> 10) + (cueToTargetY >> 10) * (targetToGoalY >> 10);
            int length = isqrt((targetToGoalX >> 10) * (targetToGoalX >> 10) + (targetToGoalY >> 10) * (targetToGoalY >> 10));
            // dir is the unit vector from target to goal in 16.16. length is at 64 per unit, so (x
            // << 6) / length gives 65536 * x / |v|.
            int dirX = (targetToGoalX << 6) / length;
            int dirY = (targetToGoalY << 6) / length;
            // point the cue ball must reach to send the target towards the goal
            int contactX = ballData[target][0] - (dirX * 48 >> 2);
            int contactY = ballData[target][1] - (dirY * 48 >> 2);
            if (alignment > 0) {
                blocked = isPathBlocked(target, ballData[0][0], ballData[0][1], contactX, contactY, true);
                if (blocked == 0) {
                    cueDistSq = (cueToTargetX >> 16) * (cueToTargetX >> 16) + (cueToTargetY >> 16) * (cueToTargetY >> 16);
                    int cueLength = isqrt((cueToTargetX >> 10) * (cueToTargetX >> 10) + (cueToTargetY >> 10) * (cueToTargetY >> 10));
                    // The cosine of the cut angle times 65536: unit vectors cut to 8 bits,
                    // multiplied. A straight shot gives about 65536.
                    alignment = ((cueToTargetX << 6) / cueLength >> 8) * (dirX >> 8) + ((cueToTargetY << 6) / cueLength >> 8) * (dirY >> 8);
                    // Aims at the contact point, 12 units behind the target on the goal line,
                    // rather than at the target's centre.
                    shotAngle = atan2Angle(-(contactX - ballData[0][0] >> 8), contactY - ballData[0][1] >> 8);
                    found = 1;
                }
            }
            // Bank shots are tried only when the direct line failed and settings[6] is non-zero.
            if ((alignment <= 0 || blocked == 1) && settings[6] != 0) {
                int hits = findCushionHits(contactX, contactY);
                alignment = 0;
                for (int hit = 0; hit < hits; hit++) {
                    alignment = 0;
                    // The first leg (cue ball to cushion) counts the target ball as a blocker too,
                    // since ignore is false.
                    int bankBlocked = isPathBlocked(target, ballData[0][0], ballData[0][1], viewPoints[hit * 2 + 0], viewPoints[hit * 2 + 1], false);
                    if (bankBlocked == 0) {
                        int bankDx = contactX - viewPoints[hit * 2 + 0];
                        int bankDy = contactY - viewPoints[hit * 2 + 1];
                        int bankLength = isqrt((bankDx >> 10) * (bankDx >> 10) + (bankDy >> 10) * (bankDy >> 10));
                        // How well the second leg (cushion to contact point) lines up with the
                        // goal direction; it must be positive to qualify.
                        alignment = ((bankDx << 6) / bankLength >> 8) * (dirX >> 8) + ((bankDy << 6) / bankLength >> 8) * (dirY >> 8);
                        if (alignment > 0) {
                            bankBlocked = isPathBlocked(target, viewPoints[hit * 2 + 0], viewPoints[hit * 2 + 1], contactX, contactY, true);
                        }
                    }
                    if (alignment > 0 && bankBlocked == 0) {
                        int cueToBankX = viewPoints[hit * 2 + 0] - ballData[0][0];
                        int cueToBankY = viewPoints[hit * 2 + 1] - ballData[0][1];
                        // Aims at the cushion point. The first point whose legs are both clear is
                        // taken, and the loop ends.
                        shotAngle = atan2Angle(-(cueToBankX >> 8), cueToBankY >> 8) & 0x1ff;
                        int cueToBank = isqrt((cueToBankX >> 16) * (cueToBankX >> 16) + (cueToBankY >> 16) * (cueToBankY >> 16));
                        int bankToTargetX = ballData[target][0] - viewPoints[hit * 2 + 0];
                        int bankToTargetY = ballData[target][1] - viewPoints[hit * 2 + 1];
                        // The path length in whole units is the sum of both legs; its square is
                        // stored like the direct distance.
                        int pathLength = cueToBank + isqrt((bankToTargetX >> 16) * (bankToTargetX >> 16) + (bankToTargetY >> 16) * (bankToTargetY >> 16));
                        cueDistSq = pathLength * pathLength;
                        bankShot = 1;
                        found = 1;
                        break;
                    }
                }
            }
        }
        int cost;
        if (found == 0) {
            cost = Integer.MAX_VALUE;
        } else {
            // Cost = 65536 - alignment, plus 48000 for a bank shot, plus a random amount in about
            // ±settings[7]/2. A straight clear pot scores near 0.
            cost = 65536 - alignment + bankShot * 48000 + ((random.nextInt() & 0xffff) % settings[7] - settings[7] / 2);
        }
        // An unfound shot has cost Integer.MAX_VALUE, which can never beat bestCost, so it never
        // replaces a recorded shot.
        if (cost < bestCost) {
            bestCost = cost;
            bestAngle = shotAngle;
            bestTarget = target;
            bestPocket = cushion;
            bestX = goalX;
            bestY = goalY;
            bestDist = cueDistSq;
            bestPathLen = targetDistSq;
        }
    }

    /**
     * Fallback that just plays the cue ball at the target. If the straight line is blocked, it
     * tries once more aiming 10 units to the side away from the first blocker.
     */
    private static void findSafetyShot(int target) {
        int offset = 0;
        int obstructed = 0;
        int dx = ballData[target][0] - ballData[0][0] >> 8;
        int dy = ballData[target][1] - ballData[0][1] >> 8;
        // dx and dy are already divided by 256, so another >> 8 gives whole units and distSq is in
        // squared units.
        int distSq = (dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8);
        int direction = atan2Angle(-dx, dy) & 0x1ff;
        int sin = sinTable[direction & 0x1ff] >> 8;
        int cos = sinTable[direction + 128 & 0x1ff] >> 8;
        // The length of the line to the target in whole units; unlike isPathBlocked, no margin is
        // added.
        int reach = -dx * sin + dy * cos >> 16;
        for (int ball = 1; ball < 16; ball++) {
            if (ballData[ball][21] != 0 && ball != target) {
                int ballDx = ballData[ball][0] - ballData[0][0] >> 8;
                int ballDy = ballData[ball][1] - ballData[0][1] >> 8;
                int side = ballDx * cos + ballDy * sin >> 16;
                int along = -ballDx * sin + ballDy * cos >> 16;
                if (along > 0 && along < reach && side > -12 && side < 12) {
                    // Aims to the side away from the blocker: a blocker with positive side gives
                    // offset -10.
                    if (side > 0) {
                        offset = -10;
                    } else {
                        offset = 10;
                    }
                    obstructed = 1;
                    break;
                }
            }
        }
        // aim beside the blocking ball and check that line again
        if (obstructed == 1) {
            obstructed = 0;
            // offset*(cos<<8, sin<<8) moves the aim point along the side axis (cos, sin), which
            // is perpendicular to the cue line, in 16.16.
            int aimDx = ballData[target][0] + offset * (cos << 8) - ballData[0][0] >> 8;
            int aimDy = ballData[target][1] + offset * (sin << 8) - ballData[0][1] >> 8;
            distSq = (aimDx >> 8) * (aimDx >> 8) + (aimDy >> 8) * (aimDy >> 8);
            direction = atan2Angle(-aimDx, aimDy) & 0x1ff;
            int aimSin = sinTable[direction & 0x1ff] >> 8;
            int aimCos = sinTable[direction + 128 & 0x1ff] >> 8;
            int aimReach = -aimDx * aimSin + aimDy * aimCos >> 16;
            for (int ball = 1; ball < 16; ball++) {
                if (ballData[ball][21] != 0 && ball != target) {
                    int ballDx = ballData[ball][0] - ballData[0][0] >> 8;
                    int ballDy = ballData[ball][1] - ballData[0][1] >> 8;
                    int side = ballDx * aimCos + ballDy * aimSin >> 16;
                    int along = -ballDx * aimSin + ballDy * aimCos >> 16;
                    if (along > 0 && along < aimReach && side > -12 && side < 12) {
                        obstructed = 1;
                        break;
                    }
                }
            }
        }
        // A clear line overwrites the best shot without checking bestCost. It uses a fixed cost of
        // 65536, and bestPocket -1 marks no cushion. bestX and bestY keep their old values.
        if (obstructed == 0) {
            bestCost = 65536;
            bestAngle = direction;
            bestTarget = target;
            bestPocket = -1;
            bestDist = distSq;
            bestPathLen = 0;
        }
    }

    private static int passedPlayer;
    private static int nineBallSpotX;
    private static int nineBallSpotY;
    private static int targetColor;
    private static int pushOut;

    // Tries to reach the target ball via one of its waypoints; takes the first waypoint
    // whose two legs (cue ball -> waypoint -> ball) are free of other balls.
    private static void planKickShot(final int target) {
        int angle = 0;
        int cost = 0;
        int blocked = 1;
        // Waypoints are cushion points aimed at the target ball's centre. findCushionHits places
        // them in viewPoints.
        final int hits = findCushionHits(GameCanvas.ballData[target][0], GameCanvas.ballData[target][1]);
        for (int i = 0; i < hits; ++i) {
            blocked = 0;
            final int dx = GameCanvas.viewPoints[i * 2 + 0] - GameCanvas.ballData[0][0] >> 8;
            final int dy = GameCanvas.viewPoints[i * 2 + 1] - GameCanvas.ballData[0][1] >> 8;
            final int direction = atan2Angle(-dx, dy) & 0x1FF;
            final int sin = GameCanvas.sinTable[direction & 0x1FF] >> 8;
            final int cos = GameCanvas.sinTable[direction + 128 & 0x1FF] >> 8;
            // Length in whole units of the leg from the cue ball to the waypoint.
            final int reach = -dx * sin + dy * cos >> 16;
            for (int cueLegBall = 1; cueLegBall < 16; ++cueLegBall) {
                if (GameCanvas.ballData[cueLegBall][21] != 0 && cueLegBall != target) {
                    final int ballDx = GameCanvas.ballData[cueLegBall][0] - GameCanvas.ballData[0][0] >> 8;
                    final int ballDy = GameCanvas.ballData[cueLegBall][1] - GameCanvas.ballData[0][1] >> 8;
                    final int side = ballDx * cos + ballDy * sin >> 16;
                    final int ahead = -ballDx * sin + ballDy * cos >> 16;
                    if (ahead > 0 && ahead < reach && side > -12 && side < 12) {
                        blocked = 1;
                        break;
                    }
                }
            }
            // The second leg, from the waypoint to the target, is checked only when the first leg
            // was clear.
            if (blocked == 0) {
                final int bankDx = GameCanvas.ballData[target][0] - GameCanvas.viewPoints[i * 2 + 0] >> 8;
                final int bankDy = GameCanvas.ballData[target][1] - GameCanvas.viewPoints[i * 2 + 1] >> 8;
                final int bankDirection = atan2Angle(-bankDx, bankDy) & 0x1FF;
                final int bankSin = GameCanvas.sinTable[bankDirection & 0x1FF] >> 8;
                final int bankCos = GameCanvas.sinTable[bankDirection + 128 & 0x1FF] >> 8;
                final int bankReach = -bankDx * bankSin + bankDy * bankCos >> 16;
                for (int bankLegBall = 1; bankLegBall < 16; ++bankLegBall) {
                    if (GameCanvas.ballData[bankLegBall][21] != 0 && bankLegBall != target) {
                        final int ballDx = GameCanvas.ballData[bankLegBall][0] - GameCanvas.viewPoints[i * 2 + 0] >> 8;
                        final int ballDy = GameCanvas.ballData[bankLegBall][1] - GameCanvas.viewPoints[i * 2 + 1] >> 8;
                        final int side = ballDx * bankCos + ballDy * bankSin >> 16;
                        final int ahead = -ballDx * bankSin + ballDy * bankCos >> 16;
                        if (ahead > 0 && ahead < bankReach && side > -12 && side < 12) {
                            blocked = 1;
                            break;
                        }
                    }
                }
            }
            if (blocked == 0) {
                final int cueToBankX = GameCanvas.viewPoints[i * 2 + 0] - GameCanvas.ballData[0][0];
                final int cueToBankY = GameCanvas.viewPoints[i * 2 + 1] - GameCanvas.ballData[0][1];
                angle = atan2Angle(-(cueToBankX >> 8), cueToBankY >> 8) & 0x1FF;
                final int cueToBank = isqrt((cueToBankX >> 16) * (cueToBankX >> 16) + (cueToBankY >> 16) * (cueToBankY >> 16));
                final int bankToTargetX = GameCanvas.ballData[target][0] - GameCanvas.viewPoints[i * 2 + 0];
                final int bankToTargetY = GameCanvas.ballData[target][1] - GameCanvas.viewPoints[i * 2 + 1];
                final int pathLength = cueToBank + isqrt((bankToTargetX >> 16) * (bankToTargetX >> 16) + (bankToTargetY >> 16) * (bankToTargetY >> 16));
                // The squared path length in units becomes bestDist and sets the shot power in
                // state 10.
                cost = pathLength * pathLength;
                break;
            }
        }
        // Since chooseTarget calls this for each legal ball in turn, the last ball with a clear
        // waypoint path is the one kept.
        if (blocked == 0) {
            GameCanvas.bestCost = 65536;
            GameCanvas.bestAngle = angle;
            GameCanvas.bestTarget = target;
            GameCanvas.bestPocket = -1;
            GameCanvas.bestDist = cost;
            GameCanvas.bestPathLen = 0;
        }
    }
    
    private static void planBreakShot() {
        // In cities 0 and 1 the ball aimed at depends on breakSide (4 when set, 6 otherwise);
        // every other city uses ball 1.
        final int target = (GameCanvas.city == 0 || GameCanvas.city == 1) ? ((GameCanvas.breakSide != 0) ? 4 : 6) : 1;
        final int dx = GameCanvas.ballData[target][0] - GameCanvas.ballData[0][0];
        final int dy = GameCanvas.ballData[target][1] - GameCanvas.ballData[0][1];
        final int distSq = (dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16);
        // For target 4 the cost is -dx when the cue ball is left of or level with the target (0 or
        // less), and 0 otherwise; for target 6 it is mirrored.
        final int cost = (target == 4) ? ((GameCanvas.ballData[0][0] <= GameCanvas.ballData[target][0]) ? (-dx) : 0) : ((GameCanvas.ballData[0][0] >= GameCanvas.ballData[target][0]) ? dx : 0);
        final int direction = atan2Angle(-(dx >> 8), dy >> 8) & 0x1FF;
        if (cost < GameCanvas.bestCost) {
            GameCanvas.bestCost = cost;
            GameCanvas.bestAngle = direction;
            GameCanvas.bestTarget = target;
            GameCanvas.bestPocket = -1;
            GameCanvas.bestDist = distSq;
            GameCanvas.bestPathLen = 0;
        }
    }
    
    /**
     * Picks the computer's shot into the best* fields and returns the target index, or -1. The
     * unbroken rack of a non-challenge game gets a break shot; otherwise it scores every legal
     * ball against all six pockets and falls back to safety and kick shots.
     */
    private static int chooseTarget(final int[] settings) {
        GameCanvas.bestCost = Integer.MAX_VALUE;
        GameCanvas.bestTarget = -1;
        // bestCost starts at the maximum so any found shot replaces it.
        if (GameCanvas.challengeMode != 1 && GameCanvas.rackUntouched) {
            planBreakShot();
        }
        else {
            final int targetColor = GameCanvas.targetColor;
            for (int i = 1; i < 16; ++i) {
                // A legal ball is any ball whose value is not 255 while targetColor is negative;
                // otherwise only balls whose value equals targetColor.
                if (GameCanvas.ballData[i][21] != 0 && (((targetColor < 0 && GameCanvas.ballData[i][17] != 255) || GameCanvas.ballData[i][17] == targetColor))) {
                    final int leftPocketX = -6553600;
                    // Six goal points: x = ±100 units and y = -200, 0 and 200 units, numbered 0..5
                    // as they are passed.
                    evaluateShot(settings, i, leftPocketX, -13107200, 0);
                    evaluateShot(settings, i, leftPocketX, 0, 1);
                    evaluateShot(settings, i, leftPocketX, 13107200, 2);
                    final int rightPocketX = 6553600;
                    evaluateShot(settings, i, rightPocketX, -13107200, 3);
                    evaluateShot(settings, i, rightPocketX, 0, 4);
                    evaluateShot(settings, i, rightPocketX, 13107200, 5);
                }
            }
            // The fallbacks run in order and only while nothing has been chosen: safety shots
            // first, then waypoint paths, and the waypoint paths only when settings[5] is non-zero.
            if (GameCanvas.bestTarget < 0) {
                for (int j = 1; j < 16; ++j) {
                    if (GameCanvas.ballData[j][21] != 0 && (((targetColor < 0 && GameCanvas.ballData[j][17] != 255) || GameCanvas.ballData[j][17] == targetColor))) {
                        findSafetyShot(j);
                    }
                }
            }
            if (settings[5] != 0 && GameCanvas.bestTarget < 0) {
                for (int k = 1; k < 16; ++k) {
                    if (GameCanvas.ballData[k][21] != 0 && (((targetColor < 0 && GameCanvas.ballData[k][17] != 255) || GameCanvas.ballData[k][17] == targetColor))) {
                        planKickShot(k);
                    }
                }
            }
            // Accuracy depends on the shot length; misses skew the angle
            final int accuracy = (GameCanvas.bestDist > 40000) ? settings[3] : settings[2];
            // The roll is 0..99. A roll above the accuracy turns the angle 4 units (about 2.8°)
            // when it misses by less than 10, otherwise 8 units, to a random side.
            final int roll = (GameCanvas.random.nextInt() & 0xFFFF) % 100;
            if (roll > accuracy) {
                final int skew = (roll < accuracy + 10) ? 4 : 8;
                if ((GameCanvas.random.nextInt() & 0x1) != 0) {
                    GameCanvas.bestAngle = (GameCanvas.bestAngle - skew & 0x1FF);
                }
                else {
                    GameCanvas.bestAngle = (GameCanvas.bestAngle + skew & 0x1FF);
                }
            }
            // With no shot at all, bestTarget stays -1 and state 10 then strikes at power 60.
            if (GameCanvas.bestTarget < 0) {
                GameCanvas.bestCost = 65536;
                GameCanvas.bestTarget = -1;
                GameCanvas.bestPocket = -1;
                GameCanvas.bestDist = 200;
                GameCanvas.bestPathLen = 0;
            }
        }
        return GameCanvas.bestTarget;
    }
    
    // Scans a grid of cue ball positions and keeps the one with the cheapest shot
    private static void findBestStart() {
        int startX;
        int startY;
        if (GameCanvas.rackUntouched) {
            // The first placement is at x = -42 or +42 units with y = -100. In city 0 moveCueBall
            // keeps it on the rim of its radius-42 circle.
            startX = (GameCanvas.random.nextInt() & 0x1) * 42 * 2 - 42 << 16;
            startY = -6553600;
        }
        else {
            int lowestCost = Integer.MAX_VALUE;
            int originX;
            int originY;
            int columns;
            int rows;
            // Near the baulk line the grid is aiConfig[0] + 1 columns by aiConfig[1] rows, 12
            // units apart vertically around the cue ball's current y.
            if (GameCanvas.baulkOnly) {
                columns = GameCanvas.aiConfig[0] + 1;
                rows = GameCanvas.aiConfig[1];
                originX = 0;
                startX = 0;
                startY = originY = GameCanvas.ballData[0][1] + (12 + 12 * (GameCanvas.random.nextInt() & 0xF) >> 3);
            }
            else {
                columns = 4;
                rows = 12;
                originX = 0;
                startX = 0;
                originY = 0;
                startY = 0;
            }
            for (int row = 0; row < rows; ++row) {
                for (int column = 0; column < columns; ++column) {
                    final int gridX;
                    final int gridY;
                    if (GameCanvas.baulkOnly) {
                        // x = 152 * column / aiConfig[0] - 76 units. With aiConfig[0] = 8 the
                        // columns fall at -76, -57, ... 76.
                        gridX = originX + (152 * column / GameCanvas.aiConfig[0] - 100 + 24 << 16);
                        gridY = originY + (12 * row - 12 * (GameCanvas.aiConfig[1] >> 1) << 16);
                    }
                    else {
                        // Elsewhere a 4 × 12 grid covers the table: x = 44 * column - 88 and y =
                        // 376 * row / 12 - 188 units.
                        gridX = originX + (176 * column / columns - 100 + 12 << 16);
                        gridY = originY + (376 * row / rows - 200 + 12 << 16);
                    }
                    // Only spots free of balls and outside the pocket zones are tried.
                    if (checkPosition(0, gridX, gridY) == 0) {
                        GameCanvas.ballData[0][0] = gridX;
                        GameCanvas.ballData[0][1] = gridY;
                        // Moves the cue ball to the spot and scores it, so ballData[0] and the
                        // best* fields change with every try until the end.
                        chooseTarget(GameCanvas.aiConfig);
                        if (GameCanvas.bestCost < lowestCost) {
                            lowestCost = GameCanvas.bestCost;
                            startX = gridX;
                            startY = gridY;
                        }
                    }
                }
            }
        }
        // Leaves the cue ball at the cheapest spot, or at the starting values if no grid spot was
        // free.
        GameCanvas.ballData[0][0] = startX;
        GameCanvas.ballData[0][1] = startY;
    }
    
    private static boolean moveCueBall(int x, int y) {
        // y is kept within ±194 units (12713984 = 194 << 16). While baulkOnly is set y cannot
        // exceed -100.
        if (y < -12713984) {
            y = -12713984;
        }
        if (GameCanvas.baulkOnly) {
            if (y > -6553600) {
                y = -6553600;
            }
        }
        else if (y > 12713984) {
            y = 12713984;
        }
        if (GameCanvas.city == 0) {
            // Keep the position inside a circle of radius 42 around (0, -100)
            final int dx = x >> 16;
            final int dy = (y >> 16) + 100;
            final int distSq = dx * dx + dy * dy;
            if (distSq > 1764) {
                final int dist = isqrt(distSq);
                // Pulls a point outside the circle back onto its rim along the same direction. For
                // example, 60 units right of (0, -100) becomes (42, -100).
                final int edgeX = dx * 42 / dist << 16;
                y = (dy * 42 / dist << 16) - 6553600;
                x = edgeX;
            }
        }
        else {
            // Elsewhere x is kept within the side cushion lines, ±94 units.
            if (x < -6160384) {
                x = -6160384;
            }
            if (x > 6160384) {
                x = 6160384;
            }
        }
        // The clamped position is used only if it is free; otherwise the cue ball stays where it
        // was and false is returned.
        if (checkPosition(0, x, y) == 0) {
            GameCanvas.ballData[0][0] = x;
            GameCanvas.ballData[0][1] = y;
            return true;
        }
        return false;
    }
    
    // 0 = free, 1 = inside a pocket area, 2 = overlaps another ball
    private static int checkPosition(final int ball, final int x, final int y) {
        // Pocket zones: beyond ±188 units in y and ±88 in x at the same time.
        if (y < -12320768 && (x < -5767168 || x > 5767168)) {
            return 1;
        }
        if (y > 12320768 && (x < -5767168 || x > 5767168)) {
            return 1;
        }
        for (int i = 0; i < 16; ++i) {
            if (i != ball && GameCanvas.ballData[i][21] != 0) {
                // Differences cut to 64 per unit, so 589824 = 768² stands for 12 units, one ball
                // diameter.
                final int dx = x - GameCanvas.ballData[i][0] >> 10;
                final int dy = y - GameCanvas.ballData[i][1] >> 10;
                if (dx * dx + dy * dy < 589824) {
                    return 2;
                }
            }
        }
        return 0;
    }
    
    private static void placeCueBall() {
        int x = 0;
        int y = -6553600;
        int i = 2;
        // The search starts at (0, -100) and tries x = +1, -1, +2, -2 ... units. After every 188
        // steps the row moves 12 units lower.
        while (checkPosition(0, x, y) != 0) {
            if ((i & 0x1) != 0x0) {
                x = -(i >> 1 << 16);
            }
            else {
                x = i >> 1 << 16;
            }
            if (++i == 188) {
                y -= 786432;
                i = 0;
            }
            // moveCueBall places the ball at each trial spot that is free after its clamping.
            moveCueBall(x, y);
        }
        // The final spot is the one checkPosition found free, assigned directly whatever
        // moveCueBall did.
        GameCanvas.ballData[0][0] = x;
        GameCanvas.ballData[0][1] = y;
        GameCanvas.ballData[0][2] = 0;
        GameCanvas.ballData[0][21] = 1;
        // The displayed row is updated so the ball appears before the next simulation frame.
        GameCanvas.ballPositions[GameCanvas.shownFrame][0] = (short)(GameCanvas.ballData[0][0] + 32768 >> 16);
        GameCanvas.ballPositions[GameCanvas.shownFrame][1] = (short)(GameCanvas.ballData[0][1] + 32768 >> 16);
        GameCanvas.ballPositions[GameCanvas.shownFrame][2] = (short)(GameCanvas.ballData[0][2] + 32768 >> 16);
        GameCanvas.ballPositions[GameCanvas.shownFrame][48] = 0;
    }
    
    private static void respotNineBall() {
        int x = GameCanvas.nineBallSpotX;
        int y = GameCanvas.nineBallSpotY;
        int i = 0;
        // Only overlap (2) keeps the search going, so a spot in a pocket zone is accepted. Offsets
        // alternate below and above nineBallSpotY with growing size.
        while (checkPosition(5, x, y) == 2) {
            ++i;
            if ((i & 0x1) == 0x0) {
                y = GameCanvas.nineBallSpotY - (i >> 1 << 16);
            }
            else {
                y = GameCanvas.nineBallSpotY + (i >> 1 << 16);
            }
            if (y < -12713984) {
                y = -12713984;
            }
            if (y > 12713984) {
                y = 12713984;
            }
        }
        // Clears position, motion and spin (fields 0..16) but keeps the value and sprite fields.
        for (int j = 0; j < 17; ++j) {
            GameCanvas.ballData[5][j] = 0;
        }
        GameCanvas.ballData[5][0] = x;
        GameCanvas.ballData[5][1] = y;
        GameCanvas.ballData[5][21] = 1;
        // Ball 5's coordinates sit at slots 15..17 of the row (5 × 3).
        GameCanvas.ballPositions[GameCanvas.shownFrame][15] = (short)(GameCanvas.ballData[5][0] + 32768 >> 16);
        GameCanvas.ballPositions[GameCanvas.shownFrame][16] = (short)(GameCanvas.ballData[5][1] + 32768 >> 16);
        GameCanvas.ballPositions[GameCanvas.shownFrame][17] = (short)(GameCanvas.ballData[5][2] + 32768 >> 16);
        GameCanvas.ballPositions[GameCanvas.shownFrame][48] = 0;
    }
    
    /**
     * Returns the foul code of the shot just played: 0 legal, 1 no ball hit, 2 wrong first ball or
     * no cushion, 3 an opponent's group ball potted, 4 value 254 potted, 5 value 255 potted
     * wrongly, 6 value 255 potted legally.
     */
    private static int judgeShot() {
        int result = 0;
        int blackPotted = 0;
        // firstContact is still -1 when the cue ball touched nothing.
        if (GameCanvas.firstContact < 0) {
            result = 1;
        }
        else if (GameCanvas.city == 0 || GameCanvas.city == 1) {
            // A negative groups[0] means groups are not yet assigned. While open, only a first
            // hit on value 255 fails.
            if (GameCanvas.groups[0] >= 0) {
                if (GameCanvas.ballData[GameCanvas.firstContact][17] != GameCanvas.targetColor) {
                    result = 2;
                }
            }
            else if (GameCanvas.ballData[GameCanvas.firstContact][17] == 255 && GameCanvas.targetColor != 255) {
                result = 2;
            }
        }
        else if (GameCanvas.ballData[GameCanvas.firstContact][17] != GameCanvas.targetColor) {
            result = 2;
        }
        // Outside city 0, a shot with no pot must send at least one ball to a cushion.
        if (GameCanvas.city != 0) {
            if (result == 0 && GameCanvas.potCount == 0) {
                int cushionCount = 0;
                for (int i = 0; i < 16; ++i) {
                    if (GameCanvas.ballData[i][24] != 0) {
                        ++cushionCount;
                    }
                }
                if (cushionCount == 0) {
                    result = 2;
                }
            }
            // pushOut == 1 clears foul 2, but the pot checks below can still set 3-5.
            if (GameCanvas.pushOut == 1) {
                result = 0;
            }
        }
        for (int j = 0; j < GameCanvas.potCount; ++j) {
            // Potting a ball of the other group counts only once groups are set and outside city
            // 2, and never replaces code 4 or 5.
            if (result < 4 && GameCanvas.city != 2 && GameCanvas.groups[0] >= 0 && GameCanvas.pottedBalls[j] < 2 && GameCanvas.pottedBalls[j] != GameCanvas.targetColor) {
                result = 3;
            }
            // Value 254 is the cue ball's, so its pot is code 4 whatever came before.
            if (GameCanvas.pottedBalls[j] == 254) {
                result = 4;
            }
            if (GameCanvas.pottedBalls[j] == 255) {
                blackPotted = 1;
            }
        }
        if (GameCanvas.twoVisits != 0) {
            // visitShots increases on every call, so only the first evaluation after twoVisits is
            // set forgives results 2 and 3.
            if (GameCanvas.visitShots == 0 && (result == 2 || result == 3)) {
                result = 0;
            }
            ++GameCanvas.visitShots;
        }
        // A 255 pot wins only on an otherwise legal shot when 255 is the target or, in city 2,
        // without a push-out; any other 255 pot is code 5.
        if (blackPotted != 0) {
            if (result == 0 && (GameCanvas.targetColor == 255 || (GameCanvas.city == 2 && GameCanvas.pushOut == 0))) {
                result = 6;
            }
            else {
                result = 5;
            }
        }
        return result;
    }
    
    /**
     * Judges the finished shot and picks the next state, with three rule paths: mode 3 scoring,
     * challenges, and normal matches with fouls, groups and turn passing.
     */
    private static void updateTurn() {
        // Mode 3 counts pots and ends only on values 254 and 255; it never passes the turn or
        // records fouls.
        if (GameCanvas.gameMode == 3) {
            int pottedCount = 0;
            for (int i = 0; i < GameCanvas.potCount; ++i) {
                // Counts balls of the player's group, or any value below 254 while groups are
                // open.
                if ((GameCanvas.groups[0] >= 0 && GameCanvas.pottedBalls[i] == GameCanvas.targetColor) || (GameCanvas.groups[0] < 0 && GameCanvas.pottedBalls[i] < 254)) {
                    ++pottedCount;
                }
            }
            // A push-out shot outside city 0 does not count toward the run or the stats.
            if (pottedCount != 0 && (GameCanvas.city == 0 || (GameCanvas.city != 0 && GameCanvas.pushOut == 0))) {
                ++GameCanvas.currentRun;
                // stats is per player: +2 counts turns that potted, +6 balls potted, +8 non-zero
                // results, +10 the longest run (currentRun).
                ++GameCanvas.stats[GameCanvas.currentPlayer + 2];
                GameCanvas.stats[GameCanvas.currentPlayer + 6] += pottedCount;
            }
            if (GameCanvas.city == 2 && GameCanvas.lowestBall < 255) {
                boolean settled;
                // The pass repeats because a later index may hold a lower value. With values 1 and
                // 2 both out of play and lowestBall at 1, it ends at 3. Reaching 9 switches to
                // 255.
                do {
                    settled = true;
                    for (int j = 1; j < 16; ++j) {
                        if (GameCanvas.ballData[j][17] == GameCanvas.lowestBall && GameCanvas.ballData[j][21] == 0) {
                            ++GameCanvas.lowestBall;
                            settled = false;
                        }
                    }
                } while (GameCanvas.lowestBall < 9 && !settled);
                if (GameCanvas.lowestBall >= 9) {
                    GameCanvas.lowestBall = 255;
                }
            }
            // outcome 4 means value 254 was potted and 5 means value 255 was potted.
            int outcome = 0;
            for (int k = 0; k < GameCanvas.potCount; ++k) {
                // The outcome < 5 guard lets value 255 (result 5) win over 254 (result 4), whatever the
                // order of the pots.
                if (outcome < 5 && GameCanvas.pottedBalls[k] == 254) {
                    outcome = 4;
                }
                if (GameCanvas.pottedBalls[k] == 255) {
                    outcome = 5;
                }
            }
            // Cities 1 and 2 lift the baulk limit after the first shot and treat a 255 pot on
            // target as a win (6).
            if (GameCanvas.city == 2 || GameCanvas.city == 1) {
                if (GameCanvas.baulkOnly) {
                    GameCanvas.baulkOnly = false;
                }
                if (outcome == 5 && GameCanvas.targetColor == 255) {
                    outcome = 6;
                }
            }
            if (outcome != 0) {
                GameCanvas.lastResult = outcome;
                GameCanvas.twoVisits = 0;
                GameCanvas.visitShots = 0;
                GameCanvas.timer = 50;
                if (GameCanvas.city == 2 || GameCanvas.city == 1) {
                    GameCanvas.breakShot = false;
                    GameCanvas.pushOut = 0;
                }
                // After a scratch the cue ball is replaced and ball-in-hand opens with the
                // overhead view.
                if (outcome == 4) {
                    placeCueBall();
                    GameCanvas.cameraView = 0;
                    GameCanvas.gameState = STATE_BALL_IN_HAND;
                    GameCanvas.timer = 25;
                }
                else {
                    // In city 2 an early 255 pot goes to the foul state, which respots ball 5;
                    // everything else ends the game.
                    if (GameCanvas.city == 2 && outcome == 5) {
                        GameCanvas.gameState = STATE_FOUL;
                    }
                    else {
                        GameCanvas.gameState = STATE_GAME_OVER;
                    }
                    GameCanvas.timer = 50;
                }
            }
            else {
                GameCanvas.gameState = 0;
            }
        }
        else if (GameCanvas.challengeMode == 1) {
            // Challenges end on any foul; result 6 is turned into 0 because potting 255 is allowed
            // in a stage.
            int result = judgeShot();
            if (result == 6) {
                result = 0;
            }
            if (result != 0) {
                GameCanvas.gameResult = 1;
                GameCanvas.timer = 50;
                GameCanvas.gameState = STATE_CHALLENGE_FAILED;
            }
            else {
                int remaining = 0;
                for (int l = 1; l < 16; ++l) {
                    // remaining counts the balls the current player may still pot. Zero clears the stage,
                    // and the shot count is kept as a new best if lower.
                    if (GameCanvas.ballData[l][21] != 0 && GameCanvas.ballData[l][17] != 254 && (GameCanvas.groups[GameCanvas.currentPlayer] < 0 || GameCanvas.ballData[l][17] == GameCanvas.groups[GameCanvas.currentPlayer] || GameCanvas.ballData[l][17] == 255)) {
                        ++remaining;
                    }
                }
                if (remaining == 0) {
                    // A cleared stage keeps the lower shot count as the stage record.
                    if (GameCanvas.shotCount < GameCanvas.bestShots[GameCanvas.stageId]) {
                        GameCanvas.bestShots[GameCanvas.stageId] = GameCanvas.shotCount;
                    }
                    GameCanvas.cheerDelay = 30;
                    GameCanvas.gameResult = 2;
                    GameCanvas.gameState = 23;
                }
                else if (GameCanvas.shotCount >= GameCanvas.stageShotLimits[GameCanvas.stageId] && !GameCanvas.cheats[1]) {
                    GameCanvas.gameResult = 1;
                    GameCanvas.timer = 50;
                    GameCanvas.gameState = STATE_CHALLENGE_FAILED;
                }
                else {
                    GameCanvas.gameState = 0;
                    ++GameCanvas.shotCount;
                }
            }
        }
        else {
            // The normal match path: checks the break, counts legal pots, judges fouls, passes the
            // turn and assigns groups.
            boolean illegalBreak = false;
            // In city 2 with breakShot set, any first contact other than ball 1 ends the turn as
            // result 7.
            if (GameCanvas.city == 2 && GameCanvas.breakShot && GameCanvas.firstContact != 1) {
                illegalBreak = true;
            }
            if (!illegalBreak) {
                // Outside cities 0 and 1 any value below 254 counts. In cities 0 and 1 only the
                // player's group counts once groups are set, or any value below 254 while they are
                // open.
                int legalPots = 0;
                for (int pot = 0; pot < GameCanvas.potCount; ++pot) {
                    if (GameCanvas.city != 0 && GameCanvas.city != 1) {
                        if (GameCanvas.pottedBalls[pot] < 254) {
                            ++legalPots;
                        }
                    }
                    else if ((GameCanvas.groups[0] >= 0 && GameCanvas.pottedBalls[pot] == GameCanvas.targetColor) || (GameCanvas.groups[0] < 0 && GameCanvas.pottedBalls[pot] < 254)) {
                        ++legalPots;
                    }
                }
                if (legalPots != 0) {
                    if (GameCanvas.city == 0 || GameCanvas.pushOut == 0) {
                        ++GameCanvas.currentRun;
                        ++GameCanvas.stats[GameCanvas.currentPlayer + 2];
                        GameCanvas.stats[GameCanvas.currentPlayer + 6] += legalPots;
                    }
                }
                else if (GameCanvas.breakShot) {
                    int cushionCount = 0;
                    for (int ball = 1; ball < 16; ++ball) {
                        if (GameCanvas.ballData[ball][24] != 0) {
                            ++cushionCount;
                        }
                    }
                    if (cushionCount < 4) {
                        illegalBreak = true;
                    }
                }
            }
            int shotResult;
            if (illegalBreak) {
                shotResult = 7;
            }
            else {
                // City 0 ends the break state here, once the shot is judged.
                shotResult = judgeShot();
                if (GameCanvas.city == 0) {
                    GameCanvas.breakShot = false;
                }
            }
            if (GameCanvas.city == 2 && GameCanvas.lowestBall < 255) {
                boolean unchanged;
                do {
                    unchanged = true;
                    for (int candidate = 1; candidate < 16; ++candidate) {
                        if (GameCanvas.ballData[candidate][17] == GameCanvas.lowestBall && GameCanvas.ballData[candidate][21] == 0) {
                            ++GameCanvas.lowestBall;
                            unchanged = false;
                        }
                    }
                } while (GameCanvas.lowestBall < 9 && !unchanged);
                if (GameCanvas.lowestBall >= 9) {
                    GameCanvas.lowestBall = 255;
                }
            }
            // Outside city 0 the baulk limit ends after the first shot unless the shot was a
            // scratch.
            if (GameCanvas.city != 0 && shotResult != 4 && GameCanvas.baulkOnly) {
                GameCanvas.baulkOnly = false;
            }
            // Any non-zero result counts in stats[8 + player] and opens the matching banner state
            // with a 50-frame timer.
            if (shotResult != 0) {
                ++GameCanvas.stats[GameCanvas.currentPlayer + 8];
                GameCanvas.lastResult = shotResult;
                GameCanvas.twoVisits = 0;
                GameCanvas.visitShots = 0;
                GameCanvas.timer = 50;
                if (shotResult == 6) {
                    GameCanvas.gameState = STATE_GAME_OVER;
                }
                else if (shotResult == 7) {
                    GameCanvas.gameState = STATE_ILLEGAL_BREAK;
                }
                else {
                    GameCanvas.gameState = STATE_FOUL;
                }
                if (GameCanvas.city != 0) {
                    GameCanvas.breakShot = false;
                    GameCanvas.pushOut = 0;
                }
            }
            else {
                GameCanvas.gameState = 0;
                // The turn passes after a push-out (outside city 0) or when nothing was potted,
                // unless twoVisits grants a second visit.
                if ((GameCanvas.city != 0 && GameCanvas.pushOut == 1) || GameCanvas.potCount == 0) {
                    // Record the streak and hand the turn to the other player
                    if (GameCanvas.twoVisits == 0) {
                        if (GameCanvas.currentRun > GameCanvas.stats[10 + GameCanvas.currentPlayer]) {
                            GameCanvas.stats[10 + GameCanvas.currentPlayer] = GameCanvas.currentRun;
                        }
                        GameCanvas.currentRun = 0;
                        GameCanvas.currentPlayer ^= 0x1;
                    }
                    GameCanvas.twoVisits = 0;
                    GameCanvas.visitShots = 0;
                }
                else if ((GameCanvas.city == 0 && GameCanvas.groups[0] < 0) || (GameCanvas.city == 1 && GameCanvas.groups[0] < 0 && !GameCanvas.breakShot)) {
                    // Groups are still open: assign them from the balls just potted
                    int pottedGroups = 0;
                    for (int groupPot = 0; groupPot < GameCanvas.potCount; ++groupPot) {
                        if (GameCanvas.pottedBalls[groupPot] == 0) {
                            pottedGroups |= 0x1;
                        }
                        if (GameCanvas.pottedBalls[groupPot] == 1) {
                            pottedGroups |= 0x2;
                        }
                    }
                    // A lone group potted goes to the current player, and the other player gets
                    // the other group.
                    if (pottedGroups == 1 || pottedGroups == 2) {
                        GameCanvas.groups[GameCanvas.currentPlayer] = pottedGroups - 1;
                        GameCanvas.groups[GameCanvas.currentPlayer ^ 0x1] = (pottedGroups - 1 ^ 0x1);
                    }
                    else if (pottedGroups == 3) {
                        // When both groups were potted, the computer picks one at random and
                        // recounts its potted balls so only the chosen group counts; a human
                        // chooses in state 27.
                        if (GameCanvas.gameMode == 0 && GameCanvas.currentPlayer == 1) {
                            // Bit 7 of a random int.
                            final int chosenGroup = GameCanvas.random.nextInt() >> 7 & 0x1;
                            for (int recountPot = 0; recountPot < GameCanvas.potCount; ++recountPot) {
                                if (GameCanvas.pottedBalls[recountPot] < 2) {
                                    --GameCanvas.stats[GameCanvas.currentPlayer + 6];
                                }
                                if (GameCanvas.pottedBalls[recountPot] == chosenGroup) {
                                    ++GameCanvas.stats[GameCanvas.currentPlayer + 6];
                                }
                            }
                            GameCanvas.groups[GameCanvas.currentPlayer] = chosenGroup;
                            GameCanvas.groups[GameCanvas.currentPlayer ^ 0x1] = (chosenGroup ^ 0x1);
                            GameCanvas.gameState = 0;
                        }
                        else {
                            GameCanvas.menuCursor = 0;
                            GameCanvas.gameState = STATE_CHOOSE_GROUP;
                            GameCanvas.cameraView = 0;
                        }
                    }
                }
                if (GameCanvas.city == 2) {
                    // After a legal city 2 break, the next player is offered a push-out in state
                    // 29; the computer is never offered one.
                    if (GameCanvas.breakShot) {
                        if (GameCanvas.gameMode != 0 || GameCanvas.currentPlayer != 1) {
                            GameCanvas.menuCursor = 0;
                            GameCanvas.gameState = STATE_PUSH_OUT_OFFER;
                            GameCanvas.cameraView = 0;
                        }
                    }
                    else if (GameCanvas.pushOut == 1) {
                        if (GameCanvas.gameMode == 0 && GameCanvas.currentPlayer == 1) {
                            // The computer aims at the lowest value still in play. If it finds no
                            // shot, it passes the turn and passedPlayer remembers who passed.
                            GameCanvas.targetColor = GameCanvas.lowestBall;
                            chooseTarget(GameCanvas.aiConfig);
                            if (GameCanvas.bestTarget < 0) {
                                GameCanvas.timer = 50;
                                GameCanvas.passedPlayer = GameCanvas.currentPlayer;
                                GameCanvas.currentPlayer ^= 0x1;
                                GameCanvas.menuCursor = 0;
                                GameCanvas.gameState = STATE_COMPUTER_PASSES;
                            }
                        }
                        else {
                            GameCanvas.menuCursor = 0;
                            GameCanvas.gameState = STATE_PUSH_OUT_REPLY;
                            GameCanvas.cameraView = 0;
                        }
                    }
                }
                // breakShot and pushOut last for one turn only outside city 0.
                if (GameCanvas.city != 0) {
                    GameCanvas.breakShot = false;
                    GameCanvas.pushOut = 0;
                }
            }
        }
    }


    private static int cameraPitch;
    private static int cameraYaw;
    private static int lastCameraView;

    /**
     * 模拟更新逻辑：
     * - 计算速度、位置变化
     * - 处理边界碰撞
     * - 处理球之间的碰撞
     * - 记录回放数据
     */
    private static void updateSimulation()
    {
        // ========== 记录所有球的初始位置 ==========
        if (GameCanvas.replayOffset == 0)
        {
            // First call after a shot: records the starting frame in absolute units. Ball 0 gets
            // x, y and height (3 shorts), the others x and y (2 each), then cameraView, for 34
            // shorts.
            int i = 0;
            for (int ballIdx = 0; ballIdx < 16; ++ballIdx)
            {
                final int[] ball = GameCanvas.ballData[ballIdx];
                GameCanvas.lastPos[(ballIdx << 1) + 0] = ball[0] >> 16;
                GameCanvas.lastPos[(ballIdx << 1) + 1] = ball[1] >> 16;
                if (ball[21] != 0)
                {
                    GameCanvas.replayData[i + 0] = (short)(ball[0] >> 16);
                } else // 球已消失
                {
                    // An absent ball still takes two shorts: the marker in x and its last y.
                    GameCanvas.replayData[i + 0] = (short)0x8080;
                }
                GameCanvas.replayData[i + 1] = (short)(ball[1] >> 16);
                i += 2;

                if (ballIdx == 0)
                {
                    GameCanvas.replayData[i] = (short)(ball[2] >> 16);
                    ++i;
                }
            }
            GameCanvas.replayData[i] = (short)cameraView;
            ++i;
            GameCanvas.replayOffset = i;
            // The end marker is written without advancing replayOffset, so the next frame
            // overwrites it and the stream always ends with a marker.
            GameCanvas.replayData[GameCanvas.replayOffset + 0] = (short)(0x8080 | 0x01);
        }

        // 帧索引 < 0 时 steps=20，否则 steps=0
        int steps = 0;
        // The first call after a shot (frameIndex -1) runs 21 frames ahead; later calls run one
        // frame per paint. This keeps the display a fixed distance behind the simulation.
        if (GameCanvas.frameIndex < 0)
        {
            steps = 20;
        }
        
        // 主模拟循环（最多运行 steps+1 次）
        for (; steps >= 0; --steps)
        {
            // Moves to the next ring row, wrapping after 23.
            ++GameCanvas.frameIndex;
            if (GameCanvas.frameIndex == 24)
            {
                GameCanvas.frameIndex = 0;
            }
            
            // 清空当前帧的进球标记
            GameCanvas.ballPositions[GameCanvas.frameIndex][48] = 0;
            int substep = 0;
            
            // ========== 子步长循环：每帧分 4 次小时间步 ==========
            for (int iter = 3; iter >= 0; --iter)
            {
                // Each frame is split into four equal substeps; 65536 stands for a whole substep.
                int timeStep = 65536;
                
                // 如果时间步 > 256，仍然执行一次完整更新
                if (timeStep > 256)
                {
                    // ========== 更新所有球的位移量 ==========
                    for (int ballIdx = 0; ballIdx < 16; ++ballIdx)
                    {
                        final int[] ball = GameCanvas.ballData[ballIdx];
                        if (ball[21] != 0)
                        {
                            // Each substep moves a quarter of the velocity: (v >> 8) * 256 >> 2 is
                            // v / 4. Four substeps make one full frame of travel.
                            ball[6] = ((ball[3] >> 8) * (timeStep >> 8) >> 2);
                            ball[7] = ((ball[4] >> 8) * (timeStep >> 8) >> 2);
                            ball[8] = ((ball[5] >> 8) * (timeStep >> 8) >> 2);
                            // The substep start is saved so that rewinding can rebuild the
                            // movement actually made.
                            ball[11] = ball[0];
                            ball[12] = ball[1];
                            ball[13] = ball[2];
                            
                            // ========== 处理球体移动 ==========
                            if (ball[22] != 0)
                            {
                                ball[0] += ball[6];
                                ball[1] += ball[7];
                                ball[2] += ball[8];
                                // A ball cannot sink below the cloth: height and vertical speed
                                // are set to 0 on landing, and the movement is trimmed to match.
                                if (ball[2] < 0)
                                {
                                    ball[2] = 0;
                                    ball[5] = 0;
                                    ball[8] = ball[2] - ball[13];
                                }

                                // X边界检测
                                if (ball[0] < -4194304 || ball[0] > 4194304)
                                {
                                    // Camera zones: beyond 64 units in x, a ball past ±164 units
                                    // in y or (beyond 82 in x) within ±27 of y = 0 selects pocket
                                    // view 9..11 (negative x) or 12..14 (positive x).
                                    int zoneOffset = (ball[0] > 0) ? 12 : 9;
                                    if (ball[1] < -10747904)  // Y负方向
                                    {
                                        cameraView = zoneOffset + 2;
                                        viewTimer = 34;
                                    } else if (ball[1] > 10747904)  // Y正方向
                                    {
                                        cameraView = zoneOffset + 0;
                                        viewTimer = 34;
                                    } else if ((ball[0] < -5373952 || ball[0] > 5373952) && ball[1] > -1769472 && ball[1] < 1769472)
                                    {
                                        cameraView = zoneOffset + 1;
                                        viewTimer = 34;
                                    }
                                }
                                // Potting needs the ball below 12 units of height and beyond 88
                                // units in x. It then needs y past ±188 units, or x past ±94 and y
                                // within ±9 units.
                                if (ball[2] < 786432 && (ball[0] < -5767168 || ball[0] > 5767168))
                                {
                                    int zoneOffset2 = (ball[0] > 5767168) ? 12 : 9;

                                    if (ball[1] < -12320768)  // Y负方向（掉落检测）
                                    {
                                        // Slot 48 sits after 16 balls × 3 coordinates and flags
                                        // that a ball was potted in this frame. The ball's [17] is
                                        // queued, the ball is removed, and rackUntouched is cleared.
                                        GameCanvas.ballPositions[GameCanvas.frameIndex][48] = 1;
                                        GameCanvas.pottedBalls[GameCanvas.potCount] = ball[17];
                                        ++GameCanvas.potCount;
                                        ball[21] = 0;
                                        cameraView = zoneOffset2 + 2;
                                        viewTimer = 34;
                                        GameCanvas.rackUntouched = false;
                                    } else if (ball[1] > 12320768)  // Y正方向
                                    {
                                        GameCanvas.ballPositions[GameCanvas.frameIndex][48] = 1;
                                        GameCanvas.pottedBalls[GameCanvas.potCount] = ball[17];
                                        ++GameCanvas.potCount;
                                        ball[21] = 0;
                                        cameraView = zoneOffset2 + 0;
                                        viewTimer = 34;
                                        GameCanvas.rackUntouched = false;
                                    } else if ((ball[0] < -6160384 || ball[0] > 6160384) && ball[1] > -589824 && ball[1] < 589824)
                                    {
                                        GameCanvas.ballPositions[GameCanvas.frameIndex][48] = 1;
                                        GameCanvas.pottedBalls[GameCanvas.potCount] = ball[17];
                                        ++GameCanvas.potCount;
                                        ball[21] = 0;
                                        cameraView = zoneOffset2 + 1;
                                        viewTimer = 34;
                                        GameCanvas.rackUntouched = false;
                                    }
                                }
                            }
                        }
                    }

                    // ========== 碰撞检测主循环 ==========
                    int collE = -1;
                    int collFlag = -1;
                    int collA = 0;
                    int collB = 0;
                    // Repeats until nothing is past a cushion or overlapping. Each pass finds the
                    // event needing the largest back-up, rewinds every ball by it, and then checks
                    // again.
                    boolean repeat;
                    do
                    {
                        repeat = false;
                        // The largest back-up found in this pass, on a 0..65536 substep scale,
                        // with its type (0..3 cushions, 4 a pair of balls) and the balls involved.
                        int bestTime = -1;
                        int bestType = -1;
                        int idxA = 0;
                        int idxB = 0;

                        // ========== 边界碰撞检测 ==========
                        for (int ballIdx = 0; ballIdx < 16; ++ballIdx)
                        {
                            final int[] ball = GameCanvas.ballData[ballIdx];
                            if (ball[21] != 0)
                            {
                                if (ball[22] != 0)
                                {
                                    // Past the x = -94 cushion line.
                                    if (ball[0] < -6160384)
                                    {
                                        int backUp;
                                        // The back-up is a fraction of this substep's movement,
                                        // out of 2048. The division gives a first estimate, and
                                        // the loop then steps up until the ball is back inside.
                                        // For example, 2 units past while moving 4 units gives
                                        // 1024.
                                        for (backUp = (ball[0] - -6160384 << 11) / ball[6]; (ball[0] - (ball[6] * backUp >> 11)) < -6160384; ++backUp);
                                        // << 5 scales 2048 up to 65536, one whole substep, and the
                                        // value is capped there.
                                        int cushionTime = backUp << 5;
                                        if (cushionTime > 65536)
                                        {
                                            cushionTime = 65536;
                                        }
                                        if (cushionTime > bestTime)
                                        {
                                            bestTime = cushionTime;
                                            idxA = ballIdx;
                                            bestType = 0;
                                        }
                                    }
                                    if (ball[0] > 6160384)
                                    {
                                        int backUp;
                                        for (backUp = (ball[0] - 6160384 << 11) / ball[6]; (ball[0] - (ball[6] * backUp >> 11)) > 6160384; ++backUp);
                                        int cushionTime = backUp << 5;
                                        if (cushionTime > 65536)
                                        {
                                            cushionTime = 65536;
                                        }
                                        if (cushionTime > bestTime)
                                        {
                                            bestTime = cushionTime;
                                            idxA = ballIdx;
                                            bestType = 1;
                                        }
                                    }
                                    if (ball[1] < -12713984)
                                    {
                                        int backUp;
                                        for (backUp = (ball[1] - -12713984 << 11) / ball[7]; (ball[1] - (ball[7] * backUp >> 11)) < -12713984; ++backUp);
                                        int cushionTime = backUp << 5;
                                        if (cushionTime > 65536)
                                        {
                                            cushionTime = 65536;
                                        }
                                        if (cushionTime > bestTime)
                                        {
                                            bestTime = cushionTime;
                                            idxA = ballIdx;
                                            bestType = 2;
                                        }
                                    }
                                    if (ball[1] > 12713984)
                                    {
                                        int backUp;
                                        for (backUp = (ball[1] - 12713984 << 11) / ball[7]; (ball[1] - (ball[7] * backUp >> 11)) > 12713984; ++backUp);
                                        int cushionTime = backUp << 5;
                                        if (cushionTime > 65536)
                                        {
                                            cushionTime = 65536;
                                        }
                                        if (cushionTime > bestTime)
                                        {
                                            bestTime = cushionTime;
                                            idxA = ballIdx;
                                            bestType = 3;
                                        }
                                    }
                                }

                                // ========== 球间碰撞检测 ==========
                                for (int ballIdx2 = ballIdx + 1; ballIdx2 < 16; ++ballIdx2)
                                {
                                    // A pair is checked only when at least one of the two is
                                    // moving and the second is on the table.
                                    if (ball[22] + GameCanvas.ballData[ballIdx2][22] != 0 && GameCanvas.ballData[ballIdx2][21] != 0)
                                    {
                                        int yDiff = ball[1] - GameCanvas.ballData[ballIdx2][1] >> 10;
                                        // Quick rejection: a y gap of 12 units or more (768 at 64
                                        // per unit) cannot be an overlap.
                                        if (yDiff < 768 && yDiff > -768)
                                        {
                                            // Pairs with the cue ball test in 3D so a jumping cue
                                            // ball can pass over another ball; other pairs test
                                            // only x and y.
                                            if (ballIdx == 0)
                                            {
                                                int xDiff = ball[0] - GameCanvas.ballData[ballIdx2][0] >> 10;
                                                int zDiff = ball[2] - GameCanvas.ballData[ballIdx2][2] >> 10;
                                                if (xDiff * xDiff + yDiff * yDiff + zDiff * zDiff < 589824)
                                                {
                                                    // While firstContact is negative, it takes the index
                                                    // of the first ball the cue ball reaches, so later
                                                    // cue contacts leave it unchanged.
                                                    if (ballIdx == 0 && GameCanvas.firstContact < 0)
                                                    {
                                                        GameCanvas.firstContact = ballIdx2;
                                                    }
                                                    int overlapBackUp = 0;
                                                    int lastMidBackUp = 0;
                                                    int clearBackUp = 2048;
                                                    int midBackUp = clearBackUp;
                                                    // Bisects the back-up between 0 and 2048 (the whole
                                                    // substep). overlapBackUp is always an amount that still
                                                    // overlaps and clearBackUp one that does not, so when the
                                                    // midpoint stops changing, clearBackUp is the smallest tested
                                                    // back-up that clears the overlap, or 2048 if none
                                                    // does.
                                                    while (midBackUp != lastMidBackUp)
                                                    {
                                                        lastMidBackUp = midBackUp;
                                                        midBackUp = overlapBackUp + (clearBackUp - overlapBackUp >> 1);
                                                        int xGap = (ball[0] - (ball[6] * midBackUp >> 11)) - (GameCanvas.ballData[ballIdx2][0] - (GameCanvas.ballData[ballIdx2][6] * midBackUp >> 11)) >> 10;
                                                        int yGap = (ball[1] - (ball[7] * midBackUp >> 11)) - (GameCanvas.ballData[ballIdx2][1] - (GameCanvas.ballData[ballIdx2][7] * midBackUp >> 11)) >> 10;
                                                        int zGap = (ball[2] - (ball[8] * midBackUp >> 11)) - (GameCanvas.ballData[ballIdx2][2] - (GameCanvas.ballData[ballIdx2][8] * midBackUp >> 11)) >> 10;
                                                        if (xGap * xGap + yGap * yGap + zGap * zGap < 589824)
                                                        {
                                                            overlapBackUp = midBackUp;
                                                        } else
                                                        {
                                                            clearBackUp = midBackUp;
                                                        }
                                                    }
                                                    // The smallest back-up that clears the overlap,
                                                    // scaled like the cushion times.
                                                    int contactTime = clearBackUp << 5;
                                                    if (contactTime > bestTime)
                                                    {
                                                        bestTime = contactTime;
                                                        idxA = ballIdx;
                                                        bestType = 4;
                                                        idxB = ballIdx2;
                                                    }
                                                }
                                            } else
                                            {
                                                int xDiff = ball[0] - GameCanvas.ballData[ballIdx2][0] >> 10;
                                                // Object ball pairs: the same test and bisection in
                                                // x and y only.
                                                if (xDiff * xDiff + yDiff * yDiff < 589824)
                                                {
                                                    if (ballIdx == 0 && GameCanvas.firstContact < 0)
                                                    {
                                                        GameCanvas.firstContact = GameCanvas.ballData[ballIdx2][17];
                                                    }
                                                    int overlapBackUp = 0;
                                                    int lastMidBackUp = 0;
                                                    int clearBackUp = 2048;
                                                    int midBackUp = clearBackUp;
                                                    while (midBackUp != lastMidBackUp)
                                                    {
                                                        lastMidBackUp = midBackUp;
                                                        midBackUp = overlapBackUp + (clearBackUp - overlapBackUp >> 1);
                                                        int xGap = (ball[0] - (ball[6] * midBackUp >> 11)) - (GameCanvas.ballData[ballIdx2][0] - (GameCanvas.ballData[ballIdx2][6] * midBackUp >> 11)) >> 10;
                                                        int yGap = (ball[1] - (ball[7] * midBackUp >> 11)) - (GameCanvas.ballData[ballIdx2][1] - (GameCanvas.ballData[ballIdx2][7] * midBackUp >> 11)) >> 10;
                                                        if (xGap * xGap + yGap * yGap < 589824)
                                                        {
                                                            overlapBackUp = midBackUp;
                                                        } else
                                                        {
                                                            clearBackUp = midBackUp;
                                                        }
                                                    }
                                                    int contactTime = clearBackUp << 5;
                                                    if (contactTime > bestTime)
                                                    {
                                                        bestTime = contactTime;
                                                        idxA = ballIdx;
                                                        bestType = 4;
                                                        idxB = ballIdx2;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // ========== 将所有球回退到碰撞时刻 ==========
                        if (bestType != -1)
                        {
                            // Rewinds every live ball by the same fraction of its substep
                            // movement, so all balls go back to the moment of the event.
                            for (int ballIdx3 = 0; ballIdx3 < 16; ++ballIdx3)
                            {
                                final int[] ball2 = GameCanvas.ballData[ballIdx3];
                                if (ball2[21] != 0)
                                {
                                    ball2[0] -= ball2[6] * (bestTime >> 5) >> 11;
                                    ball2[1] -= ball2[7] * (bestTime >> 5) >> 11;
                                    ball2[2] -= ball2[8] * (bestTime >> 5) >> 11;
                                    // The movement is rebuilt as the part actually made, so a
                                    // later pass measures its back-up against this shorter
                                    // movement.
                                    ball2[6] = ball2[0] - ball2[11];
                                    ball2[7] = ball2[1] - ball2[12];
                                    ball2[8] = ball2[2] - ball2[13];
                                }
                            }
                            // Records this pass's event and checks again. When the loop ends, the
                            // stored event is the last one any pass found.
                            collE = bestTime;
                            collA = idxA;
                            collFlag = bestType;
                            collB = idxB;
                            repeat = true;
                        }
                    } while (repeat);

                    // ========== 碰撞响应处理 ==========
                    if (collFlag != -1)
                    {
                        int hitTime = collE;
                        final int hitIdxA = collA;
                        final int hitIdxB = collB;
                        final int timeMargin = 256;
                        int rewindTime = hitTime - timeMargin;
                        
                        // A ball more than 12 units above the cloth when it meets a cushion leaves
                        // the table and is counted as potted; collFlag -1 then skips the bounce.
                        if (collFlag >= 0 && collFlag < 4 && GameCanvas.ballData[hitIdxA][2] > 786432)
                        {
                            GameCanvas.ballPositions[GameCanvas.frameIndex][48] = 1;
                            GameCanvas.pottedBalls[GameCanvas.potCount] = GameCanvas.ballData[hitIdxA][17];
                            ++GameCanvas.potCount;
                            GameCanvas.ballData[hitIdxA][21] = 0;
                            GameCanvas.rackUntouched = false;
                            collFlag = -1;
                        }

                        switch (collFlag)
                        {
                            case 0:
                            {
                                // ball[24] marks a cushion contact. The test reduces to breakShot
                                // or firstContact already being 0 or more.
                                if (GameCanvas.breakShot || (!GameCanvas.breakShot && GameCanvas.firstContact >= 0))
                                {
                                    GameCanvas.ballData[hitIdxA][24] = 1;
                                }
                                // A cushion bounce reverses the component across the cushion.
                                GameCanvas.ballData[hitIdxA][3] = -GameCanvas.ballData[hitIdxA][3];
                                // Both components keep 54/64 (about 84%) of their speed on each
                                // cushion contact.
                                GameCanvas.ballData[hitIdxA][3] = (GameCanvas.ballData[hitIdxA][3] * 54 >> 6);
                                GameCanvas.ballData[hitIdxA][4] = (GameCanvas.ballData[hitIdxA][4] * 54 >> 6);
                                break;
                            }
                            case 1:
                            {
                                if (GameCanvas.breakShot || (!GameCanvas.breakShot && GameCanvas.firstContact >= 0))
                                {
                                    GameCanvas.ballData[hitIdxA][24] = 1;
                                }
                                GameCanvas.ballData[hitIdxA][3] = -GameCanvas.ballData[hitIdxA][3];
                                GameCanvas.ballData[hitIdxA][3] = (GameCanvas.ballData[hitIdxA][3] * 54 >> 6);
                                GameCanvas.ballData[hitIdxA][4] = (GameCanvas.ballData[hitIdxA][4] * 54 >> 6);
                                break;
                            }
                            case 2:
                            {
                                if (GameCanvas.breakShot || (!GameCanvas.breakShot && GameCanvas.firstContact >= 0))
                                {
                                    GameCanvas.ballData[hitIdxA][24] = 1;
                                }
                                GameCanvas.ballData[hitIdxA][4] = -GameCanvas.ballData[hitIdxA][4];
                                GameCanvas.ballData[hitIdxA][3] = (GameCanvas.ballData[hitIdxA][3] * 54 >> 6);
                                GameCanvas.ballData[hitIdxA][4] = (GameCanvas.ballData[hitIdxA][4] * 54 >> 6);
                                break;
                            }
                            case 3:
                            {
                                if (GameCanvas.breakShot || (!GameCanvas.breakShot && GameCanvas.firstContact >= 0))
                                {
                                    GameCanvas.ballData[hitIdxA][24] = 1;
                                }
                                GameCanvas.ballData[hitIdxA][4] = -GameCanvas.ballData[hitIdxA][4];
                                GameCanvas.ballData[hitIdxA][3] = (GameCanvas.ballData[hitIdxA][3] * 54 >> 6);
                                GameCanvas.ballData[hitIdxA][4] = (GameCanvas.ballData[hitIdxA][4] * 54 >> 6);
                                break;
                            }
                            case 4:
                            {
                                // Unit normal from B to A in 16.16, since the centres are about 12
                                // units apart at contact.
                                final int normalX = (GameCanvas.ballData[hitIdxA][0] - GameCanvas.ballData[hitIdxB][0]) / 12;
                                final int normalY = (GameCanvas.ballData[hitIdxA][1] - GameCanvas.ballData[hitIdxB][1]) / 12;
                                final int normalZ = (GameCanvas.ballData[hitIdxA][2] - GameCanvas.ballData[hitIdxB][2]) / 12;
                                final int relVelX = GameCanvas.ballData[hitIdxA][3] - GameCanvas.ballData[hitIdxB][3];
                                final int relVelY = GameCanvas.ballData[hitIdxA][4] - GameCanvas.ballData[hitIdxB][4];
                                final int relVelZ = GameCanvas.ballData[hitIdxA][5] - GameCanvas.ballData[hitIdxB][5];
                                // Each velocity component drops 8 bits, so the sum of squares is
                                // the speed squared in 16.16 and >>16 leaves whole units. 128
                                // corresponds to a relative speed of about 11.3 units. This test
                                // only clears rackUntouched.
                                if (GameCanvas.rackUntouched && ((relVelX >> 8) * (relVelX >> 8) + (relVelY >> 8) * (relVelY >> 8) + (relVelZ >> 8) * (relVelZ >> 8)) >> 16 >= 128)
                                {
                                    GameCanvas.rackUntouched = false;
                                }
                                // Component of the relative velocity along the normal, in 16.16.
                                // The 4-bit pre-shifts keep the products in int range.
                                final int dotProduct = (normalX >> 4) * (relVelX >> 4) + (normalY >> 4) * (relVelY >> 4) + (normalZ >> 4) * (relVelZ >> 4) >> 8;
                                // Equal-mass exchange: B gains the normal component of the
                                // relative velocity and A loses it. Vertical speeds are left
                                // unchanged.
                                GameCanvas.ballData[hitIdxB][3] += (normalX >> 4) * (dotProduct >> 4) >> 8;
                                GameCanvas.ballData[hitIdxB][4] += (normalY >> 4) * (dotProduct >> 4) >> 8;
                                GameCanvas.ballData[hitIdxA][3] -= (normalX >> 4) * (dotProduct >> 4) >> 8;
                                GameCanvas.ballData[hitIdxA][4] -= (normalY >> 4) * (dotProduct >> 4) >> 8;
                                // Both balls count as moving, so a resting ball that is hit starts
                                // to move.
                                GameCanvas.ballData[hitIdxA][22] = 1;
                                GameCanvas.ballData[hitIdxB][22] = 1;
                                break;
                            }
                        }

                        // 处理旋转
                        if (hitIdxA == 0 && (GameCanvas.ballData[hitIdxA][14] != 0 || GameCanvas.ballData[hitIdxA][15] != 0))
                        {
                            // Spin applies at the cue ball's first event: [14] adds speed along
                            // the shot direction and [15] across it, each scaled by >> 6. For
                            // example, spin 585 adds about 9 units per frame.
                            GameCanvas.ballData[hitIdxA][3] += GameCanvas.ballData[hitIdxA][9] * GameCanvas.ballData[hitIdxA][14] + GameCanvas.ballData[hitIdxA][10] * GameCanvas.ballData[hitIdxA][15] >> 6;
                            GameCanvas.ballData[hitIdxA][4] += GameCanvas.ballData[hitIdxA][10] * GameCanvas.ballData[hitIdxA][14] - GameCanvas.ballData[hitIdxA][9] * GameCanvas.ballData[hitIdxA][15] >> 6;
                            GameCanvas.ballData[hitIdxA][14] = 0;
                            GameCanvas.ballData[hitIdxA][15] = 0;
                        }
                        final int remainingTime = timeStep - (timeStep * (65536 - rewindTime >> 8) >> 8);
                    } else  // 无碰撞
                    {
                        final int spareTime = timeStep - 65536;
                    }

                    // 更新子步长计数器
                    ++substep;
                }
            }

            // ========== 将所有球的数据写入回放缓冲区 ==========
            boolean recording = true;
            // Each recorded frame adds 18 shorts (16 deltas, the cue ball's height and cameraView)
            // plus the end marker. Near 2800, recording stops, but the simulation goes on.
            if (GameCanvas.replayOffset + 15 + 2 >= 2800)
            {
                recording = false;
            }
            GameCanvas.ballsMoving = 0;
            
            for (int recordIdx = 0; recordIdx < 16; ++recordIdx)
            {
                final int[] ball3 = GameCanvas.ballData[recordIdx];
                if (recording)
                {
                    if (ball3[21] != 0)
                    {
                        // Whole-unit change since the last recorded frame; each must fit in a
                        // signed byte to decode correctly.
                        final int dx = (ball3[0] >> 16) - GameCanvas.lastPos[(recordIdx << 1) + 0];
                        final int dy = (ball3[1] >> 16) - GameCanvas.lastPos[(recordIdx << 1) + 1];
                        // dx goes in the low byte and dy in the high byte of one short.
                        GameCanvas.replayData[GameCanvas.replayOffset + 0] = (short)((dy & 0xFF) << 8 | (dx & 0xFF) << 0);
                    } else
                    {
                        GameCanvas.replayData[GameCanvas.replayOffset + 0] = (short)0x8080;
                    }
                    ++GameCanvas.replayOffset;

                    if (recordIdx == 0)
                    {
                        GameCanvas.replayData[GameCanvas.replayOffset + 0] = (short)(ball3[2] >> 16);
                        ++GameCanvas.replayOffset;
                    }
                }
                // lastPos follows every frame, recorded or not.
                GameCanvas.lastPos[(recordIdx << 1) + 0] = ball3[0] >> 16;
                GameCanvas.lastPos[(recordIdx << 1) + 1] = ball3[1] >> 16;
                if (ball3[21] != 0)
                {
                    // Fills this frame's ring row, rounding to whole units, for the display and
                    // for updateCamera.
                    GameCanvas.ballPositions[GameCanvas.frameIndex][recordIdx * 3 + 0] = (short)(ball3[0] + 32768 >> 16);
                    GameCanvas.ballPositions[GameCanvas.frameIndex][recordIdx * 3 + 1] = (short)(ball3[1] + 32768 >> 16);
                    GameCanvas.ballPositions[GameCanvas.frameIndex][recordIdx * 3 + 2] = (short)(ball3[2] + 32768 >> 16);
                    if (ball3[22] != 0)
                    {
                        if (recordIdx == 0)
                        {
                            // Curve bends the cue ball's path. Its velocity loses a share of [16]
                            // / 4096 of itself and gains the same share rotated by a quarter turn;
                            // [16] itself decays by 125/128 per frame.
                            final int curveX = ball3[3] * ball3[16] >> 12;
                            final int curveY = ball3[4] * ball3[16] >> 12;
                            ball3[3] = ball3[3] - curveX + curveY;
                            ball3[4] = ball3[4] - curveY - curveX;
                            ball3[16] = ball3[16] * 125 >> 7;
                        }
                        // Rolling friction: 125/128 of the speed is kept each frame, a loss of
                        // about 2.3%.
                        ball3[3] = (ball3[3] * 125 >> 7);
                        ball3[4] = (ball3[4] * 125 >> 7);
                        if (ball3[2] != 0)
                        {
                            // Gravity while airborne: 4.5 units per frame less vertical speed each
                            // frame (294912 / 65536).
                            ball3[5] -= 294912;
                        }
                        int speedX = ball3[3];
                        int speedY = ball3[4];
                        if (speedX < 0)
                        {
                            speedX = -speedX;
                        }
                        if (speedY < 0)
                        {
                            speedY = -speedY;
                        }
                        // 速度足够小且在台面上时停止
                        if (speedX < 0x10000 && speedY < 0x10000 && ball3[2] == 0)
                        {
                            ball3[3] = 0;
                            ball3[4] = 0;
                            ball3[22] = 0;
                        } else
                        {
                            // ballsMoving serves as a "some ball is still moving" flag for this
                            // frame; it is reset to 0 before the loop. A ball stops only when both
                            // planar speeds are under 1.0 and it rests at height 0.
                            GameCanvas.ballsMoving = 1;
                        }
                    }
                } else
                {
                    GameCanvas.ballPositions[GameCanvas.frameIndex][recordIdx * 3 + 0] = (short)0x8000;
                }
                
            }

            // ========== 写入动画编号和结束标记 ==========
            if (recording)
            {
                // Each frame ends with cameraView and the end marker, which the next frame
                // overwrites.
                GameCanvas.replayData[GameCanvas.replayOffset + 0] = (short)cameraView;
                ++GameCanvas.replayOffset;
                GameCanvas.replayData[GameCanvas.replayOffset + 0] = (short)(0x8080 | 0x01);
            }
            
            // 自旋衰减
            if (GameCanvas.ballData[0][14] > 0)
            {
                // Spin fades by 2 per frame toward zero, without crossing it.
                GameCanvas.ballData[0][14] -= 2;
                if (GameCanvas.ballData[0][14] < 0)
                {
                    GameCanvas.ballData[0][14] = 0;
                }
            } else if (GameCanvas.ballData[0][14] < 0)
            {
                GameCanvas.ballData[0][14] += 2;
                if (GameCanvas.ballData[0][14] > 0)
                {
                    GameCanvas.ballData[0][14] = 0;
                }
            }
            
            // 自旋衰减
            if (GameCanvas.ballData[0][15] > 0)
            {
                GameCanvas.ballData[0][15] -= 2;
                if (GameCanvas.ballData[0][15] < 0)
                {
                    GameCanvas.ballData[0][15] = 0;
                }
            } else if (GameCanvas.ballData[0][15] < 0)
            {
                GameCanvas.ballData[0][15] += 2;
                if (GameCanvas.ballData[0][15] > 0)
                {
                    GameCanvas.ballData[0][15] = 0;
                }
            }
            
            // Stops early once nothing moves, so frameIndex stays on the last frame and the
            // display can catch up with it.
            if (GameCanvas.ballsMoving == 0)
            {
                break;
            }
        }
    }

    /**
     * 更新相机：根据游戏状态更新动画和相机位置
     */
    private static void updateCamera()
    {
        // 检查是否在游戏中
        if ((gameState == 12 || gameState == STATE_REPLAY || gameState == STATE_SHOT_HINT) && gameState == 12)
        {
            // 撞击动画计时器递减或切换到静态帧
            if (viewTimer > 0)
            {
            	// A pocket view set during simulation holds for 34 frames, and a follow view for
            	// 10.
            	viewTimer--;
            } else if (ballsMoving == 1)
            {
                // Once the impact view's timer has run out and a ball is still moving, view 7 or 8
                // is chosen by the sign of slot 1, the cue ball's y, in ring frame shownFrame.
                if (GameCanvas.ballPositions[GameCanvas.shownFrame][1] < 0)
                {
                    cameraView = 7;
                    viewTimer = 10;
                } else
                {
                    cameraView = 8;
                    viewTimer = 10;
                }
            }
        }
        
        // 检查动画状态变化
        if (cameraView != GameCanvas.lastCameraView)
        {
            // Loading a new row replaces pitch, yaw, position and depth together.
            GameCanvas.cameraPitch = GameCanvas.cameraViews[cameraView][0];
            GameCanvas.cameraYaw = GameCanvas.cameraViews[cameraView][1];
            GameCanvas.cameraX = GameCanvas.cameraViews[cameraView][2];
            GameCanvas.cameraY = GameCanvas.cameraViews[cameraView][3];
            GameCanvas.cameraDepth = GameCanvas.cameraViews[cameraView][4];
            // Yaw is kept in 0..511; pitch keeps its sign because paintScene tests it against -80.
            GameCanvas.cameraYaw &= 0x1FF;
            // Setting rebuildBackBuffer makes paintScene rebuild the back buffer for the new view.
            GameCanvas.rebuildBackBuffer = true;
            GameCanvas.lastCameraView = cameraView;
        }
        
        // 跟踪白球
        if (cameraView >= 1 && cameraView <= 4)
        {
            // Views 1..4 follow the cue ball in whole units, with yaw taken from angle. This runs
            // after the table load, so it overrides that row's x, y and yaw. A move rebuilds the
            // back buffer.
            if (cameraX != ballData[0][0] >> 16 || cameraY != ballData[0][1] >> 16 || cameraYaw != angle)
                GameCanvas.rebuildBackBuffer = true;
            // The ball's 16.16 coordinates are cut to whole units, so the camera moves only in
            // whole-unit steps.
            GameCanvas.cameraX = GameCanvas.ballData[0][0] >> 16;
            GameCanvas.cameraY = GameCanvas.ballData[0][1] >> 16;
            GameCanvas.cameraYaw = angle;
        }
    }

    /**
     * 绘制场景：渲染背景与场景模型
     */
    private static void paintScene(final Graphics graphics)
    {
        // In mode 3 with a view other than 0, the scene is drawn straight to the screen on every
        // call. Setting rebuildBackBuffer afterwards forces one back-buffer rebuild once this path is left.
        if (cameraView != 0 && gameState == STATE_AIM)
        {
            if (GameCanvas.cameraPitch < -80)
            {
            	// The room's 12 tiles of 64 pixels make a 768-pixel panorama scrolled by yaw. For
            	// yaw 0, (0 - 24) & 255 is 232, scrollX is 72, and drawing starts at tile 1, 8
            	// pixels in.
            	int scrollX = 768 * (256 - (GameCanvas.cameraYaw - 24 & 0xFF)) / 256;
                // Lower pitch puts the horizon further down. Pitch -92 gives (164 & 255) → 832 *
                // 92 / 256 = 299, so the wall tiles are drawn from y = -21.
                int horizonY = 832 * (256 - (GameCanvas.cameraPitch & 0xFF)) / 256;
                int tile = scrollX / 64;
                int tileOffset = scrollX & 0x3F;
                
                // 绘制背景瓦片（循环）
                for (int i = 0; i < 7; ++i)
                {
                    // Seven 64-pixel tiles (448 pixels) cover the 352-pixel width even with up to
                    // 63 pixels scrolled off the left. The tile index wraps at 12, the length of
                    // wallOrder.
                    tile %= 12;
                    graphics.drawImage(GameCanvas.wallImages[GameCanvas.wallOrder[tile]], -tileOffset + i * 64, -(320 - horizonY), 4 | 16);
                    ++tile;
                }
                
                // The floor colour fills the screen below the horizon.
                if (horizonY < 416)
                {
                    graphics.setColor(12294519);
                    graphics.fillRect(0, horizonY, SCREEN_W, SCREEN_H - horizonY);
                }
            } else
            {
                // At pitch -80 or above, no wall is drawn and the floor colour fills the whole
                // screen.
                graphics.setColor(12294519);
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
            }
            
            GameCanvas.drawMesh(graphics, GameCanvas.tableMesh, GameCanvas.cameraPitch, GameCanvas.cameraYaw, GameCanvas.cameraX, GameCanvas.cameraY, 0);
            graphics.setColor(16777215);
            // A white line across the cloth at y = -99 units, one unit past the -100 limit
            // moveCueBall applies while baulkOnly is set.
            drawSegment(graphics, 6684672, -6488064, -6684672, -6488064, 16777215, true, false);
            GameCanvas.rebuildBackBuffer = true;
        } else
        {
            // 需要重绘时先绘制到后台缓冲区
            if (GameCanvas.rebuildBackBuffer)
            {
                GameCanvas.rebuildBackBuffer = false;

                if (GameCanvas.cameraPitch < -80)
                {
                	int scrollX = 768 * (256 - (GameCanvas.cameraYaw - 24 & 0xFF)) / 256;
                    int horizonY = 832 * (256 - (GameCanvas.cameraPitch & 0xFF)) / 256;
                    int tile = scrollX / 64;
                    int tileOffset = scrollX & 0x3F;
                    
                    // 绘制背景瓦片（循环）
                    for (int i = 0; i < 7; ++i)
                    {
                        tile %= 12;
                        GameCanvas.backGraphics.drawImage(GameCanvas.wallImages[GameCanvas.wallOrder[tile]], -tileOffset + i * 64, -(320 - horizonY), 4 | 16);
                        ++tile;
                    }
                    
                    if (horizonY < 416)
                    {
                        GameCanvas.backGraphics.setColor(12294519);
                        GameCanvas.backGraphics.fillRect(0, horizonY, SCREEN_W, SCREEN_H - horizonY);
                    }
                } else
                {
                    GameCanvas.backGraphics.setColor(12294519);
                    GameCanvas.backGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                }
                
                GameCanvas.drawMesh(GameCanvas.backGraphics, GameCanvas.tableMesh, GameCanvas.cameraPitch, GameCanvas.cameraYaw, GameCanvas.cameraX, GameCanvas.cameraY, 0);
                
                GameCanvas.backGraphics.setColor(16777215);
                drawSegment(GameCanvas.backGraphics, 6684672, -6488064, -6684672, -6488064, 16777215, true, false);
            }
            // Anchor 4 | 16 is LEFT | TOP.
            graphics.drawImage(GameCanvas.backBuffer, 0, 0, 4 | 16);
        }
    }

    private static int turnSpeed;
    private static int turnKeyFrames;



    /**
     * Advances the turn state machine by one frame from keyState. States 0, 1 and 2 set up each
     * turn; 3..6 aim, add spin and charge; 7 and 8 are the computer's pauses; 10 strikes. The rest
     * handle menus, banners and choices.
     */
    private static void updateState()
    {
        System.out.println((new StringBuffer()).append("m_gameShotMode= ").append(gameState).toString());
        switch(gameState)
        {
        case 0:
            // State 0 starts each turn: it restores the player's view and sets the banner delay.
            keyState = 0;
            cameraView = chosenView;
            // previousPlayer holds the player who took the previous turn (set in state 2), so the
            // 25-frame pause happens only when the turn has passed to the other player in mode 1.
            if(gameMode == 1 && currentPlayer != previousPlayer)
            {
                timer = 25;
            } else
            {
                timer = 0;
            }
            // The banner state counts timer down and then goes to ball in hand or to state 2.
            gameState = STATE_TURN_BANNER;
            return;

        case STATE_TURN_BANNER:
            cameraView = chosenView;
            timer--;
            if(timer >= 0)
            {
                return;
            }
            // City 0 sends only lastResult 4 to placement state 11; other cities send any result
            // from 1 to 4 there.
            if(city == 0)
            {
                // In city 0 only a scratch gives ball in hand at the start of the next turn.
                if(lastResult == CAUSE_SCRATCH)
                {
                    gameState = STATE_BALL_IN_HAND;
                    timer = 25;
                    return;
                }
                gameState = 2;
                return;
            }
            if(lastResult > 0 && lastResult < CAUSE_BLACK_POTTED)
            {
                gameState = STATE_BALL_IN_HAND;
                timer = 25;
                return;
            }
            gameState = 2;
            return;

        case 2:
            cameraView = chosenView;
            // State 2 prepares the shot: it clears the last cause and the power, updates the
            // percentages and picks the target value.
            lastResult = 0;
            power = 0;
            // Potting percentage: turns that potted per 100 shots. For example, 7 of 20 gives 35.
            if(stats[0] > 0)
                stats[4] = (stats[2] * 100) / stats[0];
            else
                stats[4] = 0;
            if(stats[1] > 0)
                stats[5] = (stats[3] * 100) / stats[1];
            else
                stats[5] = 0;
            if(city == 0 || city == 1)
            {
                int count = 0;
                targetColor = groups[currentPlayer];
                // Index 0 is skipped because ballData[0] is the ball struck in state 10. A
                // negative targetColor counts every live ball whose field 17 is not 255; otherwise it
                // counts only balls whose field 17 matches targetColor.
                for(int i = 1; i < 16; i++)
                    if(ballData[i][21] != 0 && (targetColor < 0 && ballData[i][17] != 255 || ballData[i][17] == targetColor))
                        count++;

                // With no group ball left, the player must play the 255 ball.
                if(count == 0)
                    targetColor = 255;
            } else
            {
                targetColor = lowestBall;
            }
            previousPlayer = currentPlayer;
            // In mode 0, player 1 takes no key input. It waits aiConfig[8] frames in state 7,
            // picks an angle, waits 25 more frames in state 8, and then shoots from state 10.
            if(gameMode == 0 && currentPlayer == 1)
            {
                timer = aiConfig[8];
                gameState = STATE_COMPUTER_THINKS;
                aimBall = -1;
                return;
            }
            // Points the cue at the table centre: the vector from the cue ball to (0, 0) is (-x,
            // -y), passed as (x, -y) under the (-dx, dy) convention.
            angle = atan2Angle(ballData[0][0] >> 8, -(ballData[0][1] >> 8)) & 0x1ff;
            if(gameMode == 0 && (MenuScreen.settings & 4) == 0)
            {
                // When bit 4 of MenuScreen.settings is clear, a suggested shot is computed with
                // defaultConfig and traced. State 33 then waits for a confirm before normal aiming
                // in state 3.
                if(chooseTarget(defaultConfig) >= 0)
                {
                    // The hint path stops 6 units short of the target ball's centre.
                    tracePath(bestAngle, isqrt(bestDist) - 6);
                    // Views 5 and 6 look from opposite ends, chosen by the side of the table the
                    // cue ball is on.
                    if(ballData[0][1] < 0)
                        cameraView = 5;
                    else
                        cameraView = 6;
                    gameState = STATE_SHOT_HINT;
                    return;
                }
                gameState = STATE_AIM;
                return;
            }
            gameState = STATE_AIM;
            return;

        case STATE_AIM:
            cameraView = chosenView;
            if((keyState & 2) != 0)
            {
                turnKeyFrames++;
                // Turning acts on the first frame, pauses on frames 2 and 3, then acts on every
                // frame the key is held.
                if(turnKeyFrames > 3 || turnKeyFrames == 1)
                {
                    turnSpeed++;
                    // The step grows while the key is held and stops growing at turnSpeed 16.
                    // With cameraView 0 the step goes 2, 4, 6; otherwise it reaches (16/4 + 1) * 2 =
                    // 10.
                    if(turnSpeed > 16)
                        turnSpeed = 16;
                    if(cameraView == 0)
                        angle += (turnSpeed / 8 + 1) * 2;
                    else
                        angle += (turnSpeed / 4 + 1) * 2;
                    angle &= 0x1ff;
                }
            } else
            if((keyState & 1) != 0)
            {
                turnKeyFrames++;
                if(turnKeyFrames > 3 || turnKeyFrames == 1)
                {
                    turnSpeed++;
                    if(turnSpeed > 16)
                        turnSpeed = 16;
                    if(cameraView == 0)
                        angle -= (turnSpeed / 8 + 1) * 2;
                    else
                        angle -= (turnSpeed / 4 + 1) * 2;
                    angle &= 0x1ff;
                }
            } else
            {
                turnSpeed = 0;
                turnKeyFrames = 0;
            }
            if((keyState & 4) != 0)
            {
                // chosenView is kept within 0..2 and is restored into cameraView at the start of most
                // states.
                cameraView--;
                if(cameraView < 0)
                    cameraView = 0;
                chosenView = cameraView;
                keyState = 0;
            }
            if((keyState & 8) != 0)
            {
                cameraView++;
                if(cameraView > 2)
                    cameraView = 2;
                chosenView = cameraView;
                keyState = 0;
            }
            // Either soft key 64 or fire 16 moves on to the spin panel; key 32 opens the menu
            // instead.
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                rimFrames = 0;
                gameState = STATE_SPIN;
                keyState = 0;
            }
            if((keyState & 32) != 0)
            {
                // resumeState records the state to resume when the menu (state 16) is closed with
                // entry 0 or 7.
                resumeState = gameState;
                buildGameMenu();
                gameState = STATE_GAME_MENU;
                keyState = 0;
            }
            return;

        case STATE_POWER:
            // Pressing again in the power state starts charging from zero.
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                gameState = STATE_CHARGE;
                powerStep = 0;
                power = 0;
                keyState = 0;
            }
            // Key 32 goes back to the spin panel.
            if((keyState & 32) != 0)
            {
                rimFrames = 0;
                gameState = STATE_SPIN;
                keyState = 0;
            }
            return;

        case STATE_CHARGE:
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                // Releasing early strikes with power / 4, at least 2.
                power /= 4;
                if(power < 2)
                    power = 2;
                gameState = 10;
                keyState = 0;
            } else
            {
                // power climbs 0, 1, 3, 6, 10 ... and then by 16 a frame, reaching 248 on the 24th
                // frame, which fires at 248 / 4 = 62.
                power += powerStep;
                powerStep++;
                if(powerStep > 16)
                    powerStep = 16;
                if(power >= 240)
                {
                    power /= 4;
                    gameState = 10;
                }
            }
            return;

        case STATE_SPIN:
        {
            // In curveShot mode, left and right only flip the sign and key 8 leaves the mode. In
            // jumpShot mode, only key 4 leaves.
            if(curveShot != 0)
            {
                // Key 1 makes curveShot positive and key 2 negative, so the two keys pick the bend
                // direction.
                if((keyState & 1) != 0 && curveShot < 0)
                    curveShot = -curveShot;
                if((keyState & 2) != 0 && curveShot > 0)
                    curveShot = -curveShot;
                if((keyState & 8) != 0)
                    rimFrames = curveShot = 0;
            } else
            if(jumpShot != 0)
            {
                if((keyState & 4) != 0)
                    rimFrames = jumpShot = 0;
            } else
            {
                // the cue tip offset stays inside a circle of radius 8
                boolean atEdge = false;
                if((keyState & 1) != 0)
                {
                    aimX = --aimXAccum;
                    // Keeps the tip inside the radius-8 circle: x may reach ±isqrt(64 - aimY²). At
                    // aimY = 4 that limit is 6.
                    int i = -isqrt(64 - aimY * aimY);
                    if(aimX < i)
                    {
                        aimXAccum = aimX = i;
                    }
                }
                if((keyState & 2) != 0)
                {
                    aimX = ++aimXAccum;
                    int i = isqrt(64 - aimY * aimY);
                    if(aimX > i)
                    {
                        aimXAccum = aimX = i;
                    }
                }
                if((keyState & 4) != 0)
                {
                    aimY = ++aimYAccum;
                    int i = isqrt(64 - aimX * aimX);
                    if(aimY > i)
                    {
                        aimYAccum = i;
                        aimY = i;
                        atEdge = true;
                    }
                }
                if((keyState & 8) != 0)
                {
                    aimY = --aimYAccum;
                    int i = -isqrt(64 - aimX * aimX);
                    if(aimY < i)
                    {
                        aimYAccum = i;
                        aimY = i;
                        atEdge = true;
                    }
                }
                // rimFrames counts consecutive frames spent pushing aimY against the rim. After more
                // than 4 such frames, key 4 enters curveShot mode (128) and key 8 enters jumpShot
                // mode (64). Leaving the rim resets the count.
                if(atEdge)
                {
                    if(++rimFrames > 4)
                        if((keyState & 4) != 0)
                            curveShot = 128;
                        else
                            jumpShot = 64;
                } else
                {
                    rimFrames = 0;
                }
            }
            // Fire or soft key 64 confirms the spin and moves to the power bar.
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                gameState = STATE_POWER;
                keyState = 0;
            }
            if((keyState & 32) != 0)
            {
                gameState = STATE_AIM;
                keyState = 0;
            }

            return;
        }

        case 10:
            // The computer sets its own power: 60 for a break or when it has no target, otherwise
            // from the shot distances.
            if(gameMode == 0 && currentPlayer == 1)
            {
                if(rackUntouched)
                {
                    power = 60;
                } else
                {
                    if(bestTarget < 0)
                    {
                        power = 60;
                    } else
                    {
                        // Target-to-goal distance scaled by (512 - bestCost / 256) / 256, so
                        // cheaper shots get more push.
                        int i = (isqrt(bestPathLen) * (256 + (256 - (bestCost >> 8)))) >> 8;
                        // Example: cue to target 80 units, target to pocket 64 and bestCost 5536
                        // give i = 64 * 491 >> 8 = 122, so power = 4 + 5 + 7 = 16.
                        power = 4 + (isqrt(bestDist) >> 4) + (i >> 4);
                    }
                    // A nonzero aiConfig[4] adds random spread only to shots above power 8.
                    // (nextInt() & 63) lies in 0..63, so the amount ranges from 0 to
                    // |aiConfig[4]| - 1 when |aiConfig[4]| is 64 or less. A negative value
                    // lowers power and a positive value raises it.
                    if(aiConfig[4] != 0 && power > 8)
                        if(aiConfig[4] < 0)
                            power -= (random.nextInt() & 63) % -aiConfig[4];
                        else
                            power += (random.nextInt() & 63) % aiConfig[4];
                }
                // The computer's power never exceeds 60.
                if(power >= 60)
                    power = 60;
                aimY = aimYAccum = aimX = aimXAccum = curveShot = jumpShot = 0;
            }
            // A curve or jump shot plays without tip offset, so no spin is applied.
            if(curveShot != 0 || jumpShot != 0)
                aimXAccum = aimX = aimYAccum = aimY = 0;
            SoundManager.playEffect(0, false);
            // Counts a shot for the current player in stats[0] or stats[1].
            stats[0 + currentPlayer]++;
            // curveShot mode halves power, since 30 / 60 is one half.
            if(curveShot != 0)
                power = (power * 30) / 60;
            int dir = -angle & 0x1ff;
            // Spin grows with power and tip offset. For example, power 40 with aimY 8 gives 40 * 8
            // * 64 / 35 = 585.
            ballData[0][14] = (power * aimY * 64) / 35;
            ballData[0][15] = (power * aimX * 64) / 35;
            ballData[0][16] = curveShot;
            // The shot direction as a 16.16 unit vector, the same one drawCue uses.
            ballData[0][9] = sinTable[dir & 0x1ff];
            ballData[0][10] = sinTable[(dir + 128) & 0x1ff];
            // The cue ball leaves at power units per frame.
            ballData[0][3] = ballData[0][9] * power;
            ballData[0][4] = ballData[0][10] * power;
            // A jump also leaves upward at power / 3 units per frame; gravity takes 4.5 off that
            // each frame.
            if(jumpShot != 0)
                ballData[0][5] = (power / 3) << 16;
            ballData[0][22] = 1;
            // Cushion marks are cleared so judgeShot and the break check see only this shot's
            // contacts.
            for(int i = 0; i < 16; i++)
                ballData[i][24] = 0;

            aimY = aimYAccum = aimX = aimXAccum = curveShot = jumpShot = 0;
            // Recording starts afresh; the first simulation call writes the absolute frame.
            replayOffset = 0;
            ballsMoving = 1;
            viewTimer = 0;
            // The shot starts in follow view 7.
            cameraView = 7;
            gameState = 12;
            shownFrame = 0;
            // -1 makes the first simulation call run 21 frames ahead, and firstContact -1 means
            // nothing has been hit yet.
            frameIndex = -1;
            potCount = 0;
            firstContact = -1;
            return;

        // The computer pauses aiConfig[8] frames, then picks its shot and aims along it. Key 32
        // still opens the menu during the pause.
        case STATE_COMPUTER_THINKS:
            if((keyState & 32) != 0)
            {
                resumeState = gameState;
                buildGameMenu();
                gameState = STATE_GAME_MENU;
                return;
            }
            timer--;
            if(timer == 0)
            {
                // The shot is chosen only here, after the pause, so it reflects the table as it is
                // then.
                chooseTarget(aiConfig);
                angle = bestAngle;
                timer = 25;
                gameState = STATE_COMPUTER_AIMS;
                aimBall = -1;
            }
            return;

        case STATE_COMPUTER_AIMS:
            if((keyState & 32) != 0)
            {
                resumeState = gameState;
                buildGameMenu();
                gameState = STATE_GAME_MENU;
                return;
            }
            timer--;
            if(timer == 0)
                gameState = 10;
            return;

        // Statistics view: the cursor moves over rows 0..6, and a confirm returns to the menu.
        case STATE_STATISTICS:
            if((keyState & 4) != 0 && menuCursor > 0)
            {
                menuCursor--;
                keyState = 0;
            }
            if((keyState & 8) != 0 && menuCursor < 6)
            {
                menuCursor++;
                keyState = 0;
            }
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                keyState = 0;
                buildGameMenu();
                gameState = STATE_GAME_MENU;
            }
            return;

        // Ball in hand. The computer places the ball at once with findBestStart; a human moves it
        // 4 units per frame and confirms with fire.
        case STATE_BALL_IN_HAND:
        {
            if(gameMode == 0 && currentPlayer == 1)
            {
                findBestStart();
                moveCueBall(ballData[0][0], ballData[0][1]);
                gameState = 2;
                aimBall = -1;
            } else
            {
                cameraView = 0;
                int i = ballData[0][0];
                int k = ballData[0][1];
                // Keys move the ball by 4 units (0x40000) per frame on each axis.
                if((keyState & 1) != 0)
                    i -= 0x40000;
                if((keyState & 2) != 0)
                    i += 0x40000;
                if((keyState & 8) != 0)
                    k -= 0x40000;
                if((keyState & 4) != 0)
                    k += 0x40000;
                // Only free target spots are passed on; moveCueBall applies the limits.
                if(checkPosition(0, i, k) == 0)
                    moveCueBall(i, k);
                if((keyState & 64) != 0 || (keyState & 16) != 0)
                {
                    gameState = 2;
                    keyState = 0;
                }
            }
            // The ring row is updated so that the ball moves on screen while no simulation runs.
            ballPositions[shownFrame][0] = (short)((ballData[0][0] + 32768) >> 16);
            ballPositions[shownFrame][1] = (short)((ballData[0][1] + 32768) >> 16);
            ballPositions[shownFrame][2] = (short)((ballData[0][2] + 32768) >> 16);
            ballPositions[shownFrame][48] = 0;
            return;
        }

        // In-game menu. A confirm acts on the entry id at the cursor, not on its row.
        case STATE_GAME_MENU:
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                SoundManager.playEffect(2, false);
                keyState = 0;
                switch(menuEntries[menuCursor])
                {
                case 0:
                case 7:
                    // Once the game is over, entries 0 and 7 leave it and reload the menu assets.
                    if(gameResult != 0)
                    {
                        if(gameMode == 0)
                            if(gameResult == 2)
                            {
                                MenuScreen.completeStage();
                                // A mode 0 win completes the stage and sets screen 11; any other
                                // mode 0 ending sets screen 5, and other modes use screen 2.
                                returnScreen = 11;
                            } else
                            {
                                returnScreen = 5;
                            }
                        else
                            returnScreen = 2;
                        nextMode = 2;
                        setMode(1);
                        return;
                    }
                    // Entry 0 resumes the state the menu was opened from.
                    gameState = resumeState;
                    break;

                case 1:
                    menuCursor = 0;
                    gameState = STATE_STATISTICS;
                    break;

                case 2:
                    // Entry 2 restarts with stats cleared and a new rack.
                    resetGame();
                    break;

                case 3:
                    gameState = STATE_PREPARE_OBJECTIVE;
                    break;

                case 4:
                    // Replay starts at the first recorded frame and shows it 11 times before
                    // playback moves on.
                    replayOffset = 0;
                    replayHold = 10;
                    cameraView = 7;
                    // shownFrame cycles through the 24 rows of ballPositions; state 32 steps it
                    // back the same way on exit.
                    shownFrame++;
                    if(shownFrame == 24)
                        shownFrame = 0;
                    gameState = STATE_REPLAY;
                    break;

                case 5:
                    gameState = STATE_QUIT_CONFIRM;
                    break;

                case 6:
                    // Entry 6 retries the challenge: stats cleared, rack rebuilt, intro shown
                    // again.
                    clearStats();
                    resetTable();
                    gameState = STATE_PREPARE_INTRO;
                    break;
                }
            }
            if((keyState & 4) != 0 && menuCursor > 0)
            {
                menuCursor--;
                keyState = 0;
            }
            // menuEntryCount comes from buildGameMenu, so the cursor stays on a built entry.
            if((keyState & 8) != 0 && menuCursor < menuEntryCount - 1)
            {
                menuCursor++;
                keyState = 0;
            }
            return;

        case STATE_QUIT_CONFIRM:
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                SoundManager.playEffect(2, false);
                keyState = 0;
                // With cheats[2] set in mode 0, quitting completes the stage; in other modes
                // returnScreen keeps its value.
                if(gameMode == 0 && cheats[2])
                {
                    MenuScreen.completeStage();
                    returnScreen = 11;
                } else
                if(gameMode == 0)
                    returnScreen = 5;
                nextMode = 2;
                setMode(1);
                return;
            }
            if((keyState & 32) != 0)
            {
                SoundManager.playEffect(2, false);
                keyState = 0;
                buildGameMenu();
                gameState = STATE_GAME_MENU;
            }
            return;

        // The challenge intro waits for a confirm before the first turn.
        case STATE_CHALLENGE_INTRO:
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                SoundManager.playEffect(2, false);
                keyState = 0;
                gameState = 0;
            }
            return;

        case STATE_OBJECTIVE:
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                SoundManager.playEffect(2, false);
                keyState = 0;
                buildGameMenu();
                gameState = STATE_GAME_MENU;
            }
            return;

        // Shows the failure banner for 50 frames, then opens the menu.
        case STATE_CHALLENGE_FAILED:
            timer--;
            if(timer == 0)
            {
                buildGameMenu();
                gameState = STATE_GAME_MENU;
            }
            return;

        // Waits for cheerDelay to go below zero, then plays the cheer and opens the reward screen.
        case 23:
            cheerDelay--;
            if(cheerDelay < 0)
            {
                SoundManager.playEffect(3, false);
                gameState = STATE_REWARD;
            }
            return;

        case STATE_REWARD:
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                keyState = 0;
                buildGameMenu();
                gameState = STATE_GAME_MENU;
            }
            return;

        // The opening banner waits for a confirm, then gives the breaker ball in hand.
        case STATE_BREAKER_BANNER:
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                keyState = 0;
                timer = 25;
                gameState = STATE_BALL_IN_HAND;
            }
            return;

        // Group choice: row 0 or 1 becomes the current player's group, and the other player gets
        // the other.
        case STATE_CHOOSE_GROUP:
            if((keyState & 4) != 0 && menuCursor > 0)
            {
                menuCursor--;
                keyState = 0;
            }
            if((keyState & 8) != 0 && menuCursor < 1)
            {
                menuCursor++;
                keyState = 0;
            }
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                // Each potted ball below 2 takes one from stats[6 + currentPlayer], and each
                // one equal to the chosen group gives one back.
                for(int j = 0; j < potCount; j++)
                {
                    if(pottedBalls[j] < 2)
                        stats[6 + currentPlayer]--;
                    if(pottedBalls[j] == menuCursor)
                        stats[6 + currentPlayer]++;
                }

                groups[currentPlayer] = menuCursor;
                groups[currentPlayer ^ 1] = menuCursor ^ 1;
                keyState = 0;
                gameState = 0;
            }
            return;

        // Illegal break answer: row 0 plays on as is, row 1 re-racks for the current player, row 2
        // re-racks and hands the break back.
        case STATE_ILLEGAL_BREAK_CHOICE:
            if((keyState & 4) != 0 && menuCursor > 0)
            {
                menuCursor--;
                keyState = 0;
            }
            if((keyState & 8) != 0 && menuCursor < 2)
            {
                menuCursor++;
                keyState = 0;
            }
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                if(menuCursor == 1)
                {
                    resetTable();
                    lastResult = CAUSE_SCRATCH;
                }
                if(menuCursor == 2)
                {
                    resetTable();
                    lastResult = CAUSE_SCRATCH;
                    previousPlayer = currentPlayer;
                    currentPlayer ^= 1;
                }
                // If the cue ball left the table, it goes back behind the baulk limit with the
                // break flags set again.
                if(ballData[0][21] == 0)
                {
                    breakShot = baulkOnly = true;
                    placeCueBall();
                    lastResult = CAUSE_SCRATCH;
                }
                keyState = 0;
                gameState = 0;
            }
            return;

        // Push-out offer: row 0 makes the next shot a push-out.
        case STATE_PUSH_OUT_OFFER:
            if((keyState & 4) != 0 && menuCursor > 0)
            {
                menuCursor--;
                keyState = 0;
            }
            if((keyState & 8) != 0 && menuCursor < 1)
            {
                menuCursor++;
                keyState = 0;
            }
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                // Push-out is set only on row 0; row 1 just plays on.
                if(menuCursor == 0)
                    pushOut = 1;
                keyState = 0;
                gameState = 0;
            }
            return;

        // Push-out reply: row 0 hands the table back to the player who pushed out.
        case STATE_PUSH_OUT_REPLY:
            if((keyState & 4) != 0 && menuCursor > 0)
            {
                menuCursor--;
                keyState = 0;
            }
            if((keyState & 8) != 0 && menuCursor < 1)
            {
                menuCursor++;
                keyState = 0;
            }
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                if(menuCursor == 0)
                {
                    // The player who just played is stored in previousPlayer before the turn is handed
                    // over.
                    previousPlayer = currentPlayer;
                    currentPlayer ^= 1;
                }
                keyState = 0;
                gameState = 0;
            }
            return;

        // Replay: a confirm cycles the camera through views 7..14.
        case STATE_REPLAY:
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                cameraView++;
                if(cameraView > 14)
                    cameraView = 7;
                keyState = 0;
            }
            if((keyState & 32) != 0)
            {
                // Stepping back one row returns to the row holding the live table before the menu
                // opens.
                shownFrame--;
                if(shownFrame < 0)
                    shownFrame = 23;
                buildGameMenu();
                gameState = STATE_GAME_MENU;
                cameraView = chosenView;
            }
            return;

        // Hint: a confirm starts normal aiming with the player's own view.
        case STATE_SHOT_HINT:
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                cameraView = chosenView;
                gameState = STATE_AIM;
                keyState = 0;
            }
            return;
        }
    }

    /**
     * Draws the turn indicators and the ball strip at row y. Each frame in hudFrames and iconFrames
     * takes 4 bytes: width, height, and x and y offsets into the sheet. Clipping to width × height
     * at the destination and drawing the whole sheet shifted by the offsets shows only that frame.
     * Anchor 20 is TOP | LEFT.
     */
    private static void drawHud(Graphics g, int y)
    {
        // Mode 3 has no player HUD; only the city 2 ball strip below is drawn.
        if(gameMode != 3)
        {
            int leftX = 1;
            int leftFrame = 0 << 2;

            g.setClip(leftX, y, hudFrames[leftFrame + 0] & 255, hudFrames[leftFrame + 1] & 255);
            g.drawImage(hudImage, leftX - (hudFrames[leftFrame + 2] & 255), y - (hudFrames[leftFrame + 3] & 255), 20);
            // Outside city 2 and in challenges, the left player's icon shows the group.
            if(challengeMode == 1 || city != 2)
            {
                int icon = groups[0];
                // Icon 2 replaces the group icon while the player has the second visit.
                if(twoVisits != 0 && visitShots == 0 && currentPlayer == 0)
                    icon = 2;
                if(icon >= 0 && icon < 3)
                {
                    int iconX = leftX + (hudFrames[0] & 255) + 2;
                    int iconFrame = icon << 2;

                    g.setClip(iconX, y, iconFrames[iconFrame + 0] & 255, iconFrames[iconFrame + 1] & 255);
                    g.drawImage(iconsImage, iconX - (iconFrames[iconFrame + 2] & 255), y - (iconFrames[iconFrame + 3] & 255), 20);
                }
            }

            if(challengeMode != 1)
            {
                int rightFrame = 1 << 2;
                // The right frame is drawn flush with the right edge, leaving one pixel.
                int rightX = 352 - ((hudFrames[rightFrame + 0] & 255) + 1);

                g.setClip(rightX, y, hudFrames[rightFrame + 0] & 255, hudFrames[rightFrame + 1] & 255);
                g.drawImage(hudImage, rightX - (hudFrames[rightFrame + 2] & 255), y - (hudFrames[rightFrame + 3] & 255), 20);

                if(city != 2)
                {
                    int icon = groups[1];
                    if(twoVisits != 0 && visitShots == 0 && currentPlayer == 1)
                        icon = 2;
                    if(icon >= 0 && icon < 3)
                    {
                        int iconFrame = icon << 2;
                        // The right icon sits left of the right frame, mirroring the left icon's
                        // gap of 2.
                        int iconX = 352 - (1 + (hudFrames[4] & 255) + (iconFrames[iconFrame + 0] & 255) + 2);

                        g.setClip(iconX, y, iconFrames[iconFrame + 0] & 255, iconFrames[iconFrame + 1] & 255);
                        g.drawImage(iconsImage, iconX - (iconFrames[iconFrame + 2] & 255), y - (iconFrames[iconFrame + 3] & 255), 20);
                    }
                }
            } else
            {
                int textX = 350;

                g.setGrayScale(255);
                g.setFont(font);
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                // Shot counts below 10 leave a blank in the tens place.
                if(shotCount >= 10)
                {
                    digitBuffer[0] = (char)((shotCount / 10) + 48);
                } else
                {
                    digitBuffer[0] = ' ';
                }
                digitBuffer[1] = (char)((shotCount % 10) + 48);
                // Anchor 24 is TOP | RIGHT, so the five characters end at x = 350.
                g.drawChars(digitBuffer, 0, 5, textX, y, 24);
            }

            int markerFrame = 2 << 2;
            int markerX;
            // The marker frame sits below the player frame (offset by hudFrames[1], the first
            // frame's height) on the side of the player whose turn it is.
            if(currentPlayer == 0)
                markerX = 1;
            else
                markerX = 352 - ((hudFrames[markerFrame + 0] & 255) + 1);

            g.setClip(markerX, y + (hudFrames[1] & 255), hudFrames[markerFrame + 0] & 255, hudFrames[markerFrame + 1] & 255);
            g.drawImage(hudImage, markerX - (hudFrames[markerFrame + 2] & 255), (y + (hudFrames[1] & 255)) - (hudFrames[markerFrame + 3] & 255), 20);
        }

        // Ball strip for city 2 outside challenges: a window three cells wide showing the target
        // ball.
        if(challengeMode != 1 && city == 2)
        {
            int width = 18;
            // Three 18-pixel cells centred: (352 - 54) / 2 = 149.
            int xpos = (352 - width * 3) / 2;
            // 255 means only the 9 is left: the 9 is the ball to show.
            int shownBall = GameCanvas.lowestBall == 255 ? 9 : GameCanvas.lowestBall;

            g.setClip(xpos - 1, 0, width * 3 + 1, 416);
            g.setGrayScale(255);
            if(shownBall > 7)
            {
                // For 8 and 9 the window stops at ball 9, so the white highlight moves one or two
                // cells right.
                g.fillRect((xpos - 1) + (shownBall - 7) * width, y - 1, width + 1, width + 1);
                xpos += (shownBall - 7) * width;
            } else
            {
                g.fillRect(xpos - 1, y - 1, width + 1, width + 1);
            }
            // The strip image is shifted left by (shownBall - 1) cells, so cell
            // shownBall lands at xpos. With 9 balls, the image is drawn at 185 - 144 = 41.
            g.drawImage(nineBallStripImage, xpos - (shownBall - 1) * width, y, 20);
        }
    }


    /**
     * Screen size in pixels; many routines also use 352, 416, 176 and 208 as literal values.
     */
    private static final int SCREEN_W = 352, SCREEN_H = 416;
    private static final int STATE_TURN_BANNER = 1, STATE_AIM = 3, STATE_SPIN = 4, STATE_POWER = 5, STATE_CHARGE = 6, STATE_COMPUTER_THINKS = 7, STATE_COMPUTER_AIMS = 8, STATE_BALL_IN_HAND = 11, STATE_FOUL = 13, STATE_ILLEGAL_BREAK = 14, STATE_GAME_OVER = 15, STATE_GAME_MENU = 16, STATE_QUIT_CONFIRM = 17, STATE_PREPARE_INTRO = 18, STATE_PREPARE_OBJECTIVE = 19, STATE_CHALLENGE_INTRO = 20, STATE_OBJECTIVE = 21, STATE_CHALLENGE_FAILED = 22, STATE_REWARD = 24, STATE_STATISTICS = 25, STATE_BREAKER_BANNER = 26, STATE_CHOOSE_GROUP = 27, STATE_ILLEGAL_BREAK_CHOICE = 28, STATE_PUSH_OUT_OFFER = 29, STATE_PUSH_OUT_REPLY = 30, STATE_COMPUTER_PASSES = 31, STATE_REPLAY = 32, STATE_SHOT_HINT = 33;
    /**
     * The STATE_FOUL branch relies on this order: every cause below CAUSE_BLACK_POTTED shares one path,
     * and CAUSE_BLACK_POTTED takes the other.
     */
    private static final int CAUSE_NO_HIT = 1, CAUSE_WRONG_BALL = 2, CAUSE_OPPONENT_BALL = 3, CAUSE_SCRATCH = 4, CAUSE_BLACK_POTTED = 5;
    /**
     * 25 frames of 4 bytes each for the shadow sheet, read by drawSprite.
     */
    private static byte[] shadowData;
    private static Image settingsImage;
    private static short[] scanX;

    // Draws the overlay for the current state and advances the timed states.
    private static void paintState(Graphics g) {
        switch (gameState) {
            // The turn banner is shown only in mode 1 when the turn has changed.
            case STATE_TURN_BANNER:
                if (gameMode == 1 && currentPlayer != previousPlayer) {
                    g.setClip(0, 0, SCREEN_W, SCREEN_H);
                    hud.drawTitleDialog(g, 3 + currentPlayer, 176, 104);
                }
                break;
            case STATE_AIM:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, placing the two soft-key
                // images in the lower corners.
                g.drawImage(settingsImage, 2, 415, 36);
                g.drawImage(gameMenuImage, 350, 415, 40);
                break;
            case STATE_SPIN: {
                // panelColor is 0, so red, green and blue are all 0 and every shade derived
                // from them below is black.
                int panelWidth = 42;
                int gapWidth = 0;
                int panelColor = 0;
                int red = (panelColor >> 16) & 0xff;
                int green = (panelColor >> 8) & 0xff;
                int blue = (panelColor >> 0) & 0xff;
                g.setColor(panelColor);
                // The clip adds 4 pixels left of the panel so the torn-edge images can overhang
                // it.
                g.setClip(SCREEN_W - panelWidth - 4, 0, panelWidth + 4, SCREEN_H);
                g.fillRect(SCREEN_W - panelWidth, 0, panelWidth, SCREEN_H);
                // Fourteen 32-pixel tiles cover the 416-pixel height. Anchor 24 (TOP | RIGHT)
                // hangs each tile just left of the panel.
                for (int q = 13; q >= 0; q--) {
                    g.drawImage(ripImage, SCREEN_W - panelWidth, q * 32, 24);
                }
                int ballImageX = 315;
                int ballImageY = 156;
                // Anchor 10 is RIGHT | VCENTER.
                g.drawImage(spinLabelImage, SCREEN_W - (panelWidth >> 1) - 4, ballImageY + 32 + 30, 10);
                g.drawImage(cueBallImage, ballImageX, ballImageY, 20);
                int ballImageSize = 32;
                // Clips away the soft-key line at the bottom so the cue drawing stops above it.
                g.setClip(0, 0, SCREEN_W, SCREEN_H - (MenuScreen.lineHeights[0] + 1));
                g.setColor(0xff0000);
                g.fillRect(ballImageX + (ballImageSize >> 1) - 8, ballImageY + ballImageSize + 2 + 60, 16, 1);
                g.setColor(red * 3 >> 2, green * 3 >> 2, blue * 3 >> 2);
                // A darker bar offset 2 pixels from the cue image.
                g.fillRect(ballImageX + (ballImageSize >> 1) - 3 + 2, ballImageY + ballImageSize + 2 + 4, 6, 128);
                g.drawImage(cueImage, ballImageX + (ballImageSize >> 1) - 3, ballImageY + ballImageSize + 2, 20);
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawLeftSoftKey(g);
                hud.drawRightSoftKey(g);
                if (curveShot == 0 && jumpShot == 0) {
                    // Centre of the 32-pixel ball image, offset by the tip. aimY is subtracted
                    // because screen y grows downward.
                    int aimDotX = ballImageX + ((ballImageSize >> 1) - 1 + aimX);
                    int aimDotY = ballImageY + ((ballImageSize >> 1) - aimY);
                    g.setColor(0);
                    g.fillRect(aimDotX - 1, aimDotY - 1, 3, 3);
                    break;
                }
                // spinJumpFrames holds the frame width at [0] and height at [1], then x,y offset pairs
                // at [2..3], [6..7] and [10..11] for spriteFrame 0, 4 and 8. This is why 12 bytes are
                // read. & 0xff reads the bytes as unsigned.
                int spriteY = ballImageY - (spinJumpFrames[1] & 0xff);
                int spriteFrame = 0;
                if (jumpShot != 0) {
                    spriteFrame = 8;
                    // The jump frame is centred over the ball image.
                    ballImageX = ballImageX + (ballImageSize >> 1) - ((spinJumpFrames[0] & 0xff) >> 1);
                } else if (curveShot < 0) {
                    spriteFrame = 4;
                    // A negative curve uses frame 4, right-aligned to the ball image.
                    ballImageX = ballImageX + ballImageSize - (spinJumpFrames[0] & 0xff);
                }
                g.setClip(ballImageX, spriteY, spinJumpFrames[0] & 0xff, spinJumpFrames[1] & 0xff);
                g.drawImage(spinJumpImage, ballImageX - (spinJumpFrames[spriteFrame + 2] & 0xff), spriteY - (spinJumpFrames[spriteFrame + 3] & 0xff), 20);
                break;
            }
            case STATE_POWER: {
                int panelWidth = 42;
                int gapWidth = 0;
                int panelColor = 0;
                int red = (panelColor >> 16) & 0xff;
                int green = (panelColor >> 8) & 0xff;
                int blue = (panelColor >> 0) & 0xff;
                g.setColor(panelColor);
                g.setClip(SCREEN_W - panelWidth - 4, 0, panelWidth + 4, SCREEN_H);
                g.fillRect(SCREEN_W - panelWidth, 0, panelWidth, SCREEN_H);
                for (int q = 13; q >= 0; q--) {
                    g.drawImage(ripImage, SCREEN_W - panelWidth, q * 32, 24);
                }
                int ballImageX = 315;
                int ballImageY = 156;
                g.drawImage(powerLabelImage, SCREEN_W - (panelWidth >> 1) - 4, ballImageY + 32 + 30, 10);
                // The colour arguments are all 0, so the side lines are black.
                g.setColor(red >> 1, green >> 1, red >> 1);
                g.drawLine(SCREEN_W - panelWidth, 0, SCREEN_W - panelWidth, SCREEN_H);
                g.drawLine(351, 0, 351, SCREEN_H);
                int ballImageSize = 32;
                g.drawImage(cueBallImage, ballImageX, ballImageY, 20);
                g.setClip(0, 0, SCREEN_W, SCREEN_H - (MenuScreen.lineHeights[0] + 1));
                g.setColor(0xff0000);
                g.fillRect(ballImageX + (ballImageSize >> 1) - 8, ballImageY + ballImageSize + 2 + 60, 16, 1);
                g.setColor(red * 3 >> 2, green * 3 >> 2, blue * 3 >> 2);
                g.fillRect(ballImageX + (ballImageSize >> 1) - 3 + 2, ballImageY + ballImageSize + 2 + 4, 6, 128);
                g.drawImage(cueImage, ballImageX + (ballImageSize >> 1) - 3, ballImageY + ballImageSize + 2, 20);
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawLeftSoftKey(g);
                hud.drawRightSoftKey(g);
                break;
            }
            case STATE_CHARGE: {
                int panelWidth = 42;
                int gapWidth = 0;
                int panelColor = 0;
                int red = (panelColor >> 16) & 0xff;
                int green = (panelColor >> 8) & 0xff;
                int blue = (panelColor >> 0) & 0xff;
                g.setColor(panelColor);
                g.setClip(SCREEN_W - panelWidth - 4, 0, panelWidth + 4, SCREEN_H);
                g.fillRect(SCREEN_W - panelWidth, 0, panelWidth, SCREEN_H);
                for (int q = 13; q >= 0; q--) {
                    g.drawImage(ripImage, SCREEN_W - panelWidth, q * 32, 24);
                }
                int ballImageX = 315;
                int ballImageY = 156;
                g.drawImage(powerLabelImage, SCREEN_W - (panelWidth >> 1) - 4, ballImageY + 32 + 30, 10);
                g.setColor(red >> 1, green >> 1, red >> 1);
                g.drawLine(SCREEN_W - panelWidth, 0, SCREEN_W - panelWidth, SCREEN_H);
                g.drawLine(351, 0, 351, SCREEN_H);
                int ballImageSize = 32;
                g.drawImage(cueBallImage, ballImageX, ballImageY, 20);
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                g.setColor(0xff0000);
                g.fillRect(ballImageX + (ballImageSize >> 1) - 8, ballImageY + ballImageSize + 2 + 60, 16, 1);
                g.setColor(red * 3 >> 2, green * 3 >> 2, blue * 3 >> 2);
                // The cue is pulled down by power / 4 pixels, up to 62 at full charge.
                g.fillRect(ballImageX + (ballImageSize >> 1) - 3 + 2, ballImageY + ballImageSize + 2 + power / 4 + 4, 6, 128);
                g.drawImage(cueImage, ballImageX + (ballImageSize >> 1) - 3, ballImageY + ballImageSize + 2 + power / 4, 20);
                // Only the left soft key is drawn while the shot charges.
                hud.drawLeftSoftKey(g);
                break;
            }
            case STATE_COMPUTER_THINKS:
            case STATE_COMPUTER_AIMS:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                g.drawImage(gameMenuImage, 350, 415, 40);
                break;
            case STATE_BALL_IN_HAND: {
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                g.drawImage(settingsImage, 2, 415, 36);
                // The placement outline is skipped for player 1 in mode 0 and in any view but the
                // overhead one.
                if (gameMode == 0 && currentPlayer == 1 || cameraView != 0) {
                    break;
                }
                // The square renderScene stored for the cue ball, used for the placement arrows.
                int x = ballData[0][18];
                int y = ballData[0][19];
                int d = ballData[0][20];
                g.setGrayScale(0xff);
                // Four arrowheads around the ball, pointing outward on each side.
                drawHorizontalArrowhead(g, x - 3, y, d, -1);
                drawHorizontalArrowhead(g, x + d + 2, y, d, 1);
                drawVerticalArrowhead(g, x, y - 3, d, -1);
                drawVerticalArrowhead(g, x, y + d + 2, d, 1);
                break;
            }
            case STATE_FOUL:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawTitleDialog(g, 0, 176, 104);
                timer--;
                if (timer == 0) {
                    // Outside mode 3 and challengeMode 1, the player's best currentRun is kept in
                    // stats[10] or stats[11] before the turn passes. stats must therefore hold at
                    // least 12 entries.
                    if (gameMode != 3 && challengeMode != 1) {
                        if (currentRun > stats[10 + currentPlayer]) {
                            stats[10 + currentPlayer] = currentRun;
                        }
                        currentRun = 0;
                        currentPlayer ^= 1;
                    }
                    // Causes below 5 replace the cue ball and start the next turn. City 0 also
                    // grants a second visit, except for a scratch in mode 3 or challenges.
                    if (lastResult < CAUSE_BLACK_POTTED) {
                        if (city == 0) {
                            if (lastResult == CAUSE_NO_HIT || lastResult == CAUSE_WRONG_BALL || lastResult == CAUSE_OPPONENT_BALL) {
                                twoVisits = 1;
                                visitShots = 0;
                                gameState = 0;
                            } else if (lastResult == CAUSE_SCRATCH) {
                                if (gameMode != 3 && challengeMode != 1) {
                                    twoVisits = 1;
                                    visitShots = 0;
                                }
                                placeCueBall();
                                gameState = 0;
                            }
                        } else {
                            // Outside city 0 every foul below 5 gives ball in hand to the next
                            // player.
                            placeCueBall();
                            gameState = 0;
                        }
                    } else if (lastResult == CAUSE_BLACK_POTTED) {
                        if (city == 2) {
                            respotNineBall();
                            // If the cue ball is off the table too (ballData[0][21] is 0), it is
                            // placed as well and the result is treated as a scratch.
                            if (ballData[0][21] == 0) {
                                placeCueBall();
                                lastResult = CAUSE_SCRATCH;
                            }
                            gameState = 0;
                        } else {
                            // The game-over banner then lasts 50 paints.
                            timer = 50;
                            gameState = STATE_GAME_OVER;
                        }
                    }
                }
                break;
            case STATE_ILLEGAL_BREAK:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawTitleDialog(g, 7, 176, 104);
                timer--;
                if (timer == 0) {
                    currentRun = 0;
                    // An illegal break always hands the turn over before any of the branches below.
                    currentPlayer ^= 1;
                    // City 0 re-racks for the other player, who also gets a second visit.
                    if (city == 0) {
                        resetTable();
                        twoVisits = 1;
                        visitShots = 0;
                        lastResult = CAUSE_SCRATCH;
                        gameState = 0;
                        break;
                    }
                    // City 2 respots ball 5 if it went down and gives the other player ball in
                    // hand.
                    if (city == 2) {
                        if (ballData[5][21] == 0) {
                            respotNineBall();
                        }
                        placeCueBall();
                        lastResult = CAUSE_SCRATCH;
                        gameState = 0;
                        break;
                    }
                    if (gameMode == 0 && currentPlayer == 1) {
                        // In mode 0 on player 1's turn, illegalBreakChoice & 3 picks the outcome. At 1 the
                        // table resets and player 1 keeps the turn. At 2 and 3 it resets and the
                        // turn returns to player 0. At 0 (every fourth illegal break) nothing resets.
                        illegalBreakChoice++;
                        if ((illegalBreakChoice & 3) != 0) {
                            resetTable();
                            if ((illegalBreakChoice & 3) != 1) {
                                previousPlayer = currentPlayer;
                                currentPlayer ^= 1;
                            }
                            lastResult = CAUSE_SCRATCH;
                        }
                        gameState = 0;
                        break;
                    }
                    // menuCursor is reset because it serves as the list cursor in the selection
                    // state.
                    menuCursor = 0;
                    gameState = STATE_ILLEGAL_BREAK_CHOICE;
                    cameraView = 0;
                }
                break;
            case STATE_GAME_OVER:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                if (gameMode != 3) {
                    // The dialog id depends on the mode and on the player who was current when the
                    // game ended.
                    hud.drawTitleDialog(g, gameMode == 0 ? currentPlayer + 48 : currentPlayer + 1, 176, 104);
                }
                timer--;
                if (timer == 0) {
                    if (gameMode == 0 && currentPlayer == 0) {
                        gameResult = 2;
                    } else {
                        gameResult = 1;
                    }
                    // buildGameMenu must run before STATE_GAME_MENU, because drawOptionMenu reads
                    // menuEntries and menuEntryCount.
                    buildGameMenu();
                    gameState = STATE_GAME_MENU;
                }
                break;
            case STATE_GAME_MENU:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawOptionMenu(g, challengeMode, menuCursor, menuEntries, menuEntryCount);
                break;
            case STATE_QUIT_CONFIRM:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawTitleDialog(g, 6, 176, 104);
                hud.drawBothSoftKeys(g);
                break;
            case STATE_PREPARE_INTRO:
                // The message is prepared once, and the next state draws it.
                hud.showMessage(stageId, 344);
                menuCursor = 0;
                gameState = STATE_CHALLENGE_INTRO;
                break;
            case STATE_PREPARE_OBJECTIVE:
                hud.showMessage(stageId, 344);
                menuCursor = 0;
                gameState = STATE_OBJECTIVE;
                break;
            case STATE_CHALLENGE_INTRO:
            case STATE_OBJECTIVE:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                // The last argument is true only for the challenge intro.
                hud.drawResultDialog(g, stageId, menuCursor, 4, 16, 344, gameState == STATE_CHALLENGE_INTRO);
                break;
            case STATE_CHALLENGE_FAILED:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawTitleDialog(g, 41, 176, 104);
                break;
            case STATE_REWARD:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawRewardDialog(g, stageId, 4, 16, 344);
                break;
            case STATE_STATISTICS:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawStatsScreen(g, menuCursor, 4, 344);
                break;
            case STATE_BREAKER_BANNER:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawTitleDialog(g, currentPlayer + 3, 176, 104);
                hud.drawTitleDialog(g, 5, 176, 104 + MenuScreen.lineHeights[1] + 4);
                hud.drawLeftSoftKey(g);
                break;
            case STATE_CHOOSE_GROUP:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                if (city == 0) {
                    // City 0 uses one list and the other cities another.
                    hud.drawIndexedList(g, 8, 23, 2, menuCursor);
                    break;
                }
                hud.drawIndexedList(g, 8, 9, 2, menuCursor);
                break;
            case STATE_ILLEGAL_BREAK_CHOICE:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawIndexedList(g, currentPlayer + 11, 13, 3, menuCursor);
                break;
            case STATE_PUSH_OUT_OFFER:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawIndexedList(g, currentPlayer + 16, 18, 2, menuCursor);
                break;
            case STATE_PUSH_OUT_REPLY:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawIndexedList(g, 20, 18, 2, menuCursor);
                break;
            case STATE_COMPUTER_PASSES:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawTitleDialog(g, 21, 176, 104);
                // The pass banner counts down the 50 frames set in updateTurn and then starts the
                // next turn.
                timer--;
                if (timer == 0) {
                    gameState = 0;
                }
                break;
            case STATE_REPLAY:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                g.drawImage(cameraImage, 2, 415, 36);
                g.drawImage(gameMenuImage, 350, 415, 40);
                break;
            case STATE_SHOT_HINT:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawTitleDialog(g, 22, 176, 0);
                hud.drawLeftSoftKey(g);
                break;
            default:
                break;
        }
    }

    // Loads one stage of the game's resources.
    private static void loadAssets(int id, boolean arg) {
        pool.getAppProperty("UNITYFORCELANGUAGE");
        System.gc();
        try {
            // One load step per call; drawGameLoading calls steps 0..12 in order, one per paint.
            switch (id) {
                case 0: {
                    // Sixteen ball sprites: the first nine are built from /solid.png and the other
                    // seven from /stripe.png, each by patching the shared template bytes.
                    ballImages = new Image[16];
                    byte[] solidData = readResourceBytes("/solid.png", 1681);
                    byte[] palData = readResourceBytes("/solidpal.bin", 233);
                    for (int i = 0; i < 9; i++) {
                        ballImages[i] = loadArchiveImage(solidData, palData, 1681, i);
                    }
                    solidData = palData = null;
                    System.gc();
                    byte[] stripeData = readResourceBytes("/stripe.png", 1775);
                    byte[] stripePalData = readResourceBytes("/stripepal.bin", 183);
                    for (int i = 0; i < 7; i++) {
                        ballImages[9 + i] = loadArchiveImage(stripeData, stripePalData, 1775, i);
                    }
                    stripeData = stripePalData = null;
                    System.gc();
                    // Frame sizes for the ball sheets, read by drawSprite.
                    ballFrames = readResourceBytes("/balls.bin", 128);
                    break;
                }

                case 1:
                    // A full-screen mutable image, so the table need only be redrawn when the view
                    // changes.
                    backBuffer = Image.createImage(SCREEN_W, SCREEN_H);
                    backGraphics = backBuffer.getGraphics();
                    break;

                case 2:
                    wallImages = new Image[4];
                    wallImages[0] = Image.createImage("/wall_side.png");
                    wallImages[1] = Image.createImage("/wall_corner.png");
                    wallImages[2] = Image.createImage("/wall_brick.png");
                    wallImages[3] = Image.createImage("/wall_window.png");
                    // Stage 2 must run before stages 7 and 8, which size their arrays from
                    // tableMesh. It also needs colorIndex to be set first.
                    tableMesh = readResourceInts("/pooltable.bin", 4224);
                    // With k = tableMesh[0], this copies tableMesh[k + 1] ints from the colour
                    // file into tableMesh starting at index tableMesh[3].
                    System.arraycopy(readResourceInts("/tc" + colorIndex + ".bin", 480), 0, tableMesh, tableMesh[3], tableMesh[tableMesh[0] + 1]);
                    break;

                case 3:
                    buildSinTable();
                    // 2748 bytes give 687 ints.
                    challengeData = readResourceInts("/chal.bin", 2748);
                    cueImage = Image.createImage("/cue.png");
                    gameMenuImage = Image.createImage("/gm.png");
                    settingsImage = Image.createImage("/gs.png");
                    // false loads spinLabelImage and powerLabelImage, which the aiming and power overlays
                    // draw.
                    loadLocalizedImages(MenuScreen.languageIndex, false);
                    break;

                case 4:
                    spinJumpImage = Image.createImage("/spinjump.png");
                    spinJumpFrames = readResourceBytes("/spinjump.bin", 12);
                    ripImage = Image.createImage("/rip.png");
                    // true loads hudImage and hudFrames.
                    loadLocalizedImages(MenuScreen.languageIndex, true);
                    scrollPointerImage = Image.createImage("/mys.png");
                    nineBallStripImage = Image.createImage("/9balls.png");
                    cameraImage = Image.createImage("/cam.png");
                    break;

                case 5:
                    // The icon set depends on city and challengeMode, so those must be set before stage
                    // 5 runs.
                    if (city == 0 || challengeMode == 1) {
                        iconsImage = Image.createImage("/icons.png");
                    } else {
                        iconsImage = Image.createImage("/icons2.png");
                    }
                    // Three icon frames of 4 bytes each.
                    iconFrames = readResourceBytes("/icons.bin", 12);
                    cueBallImage = Image.createImage("/cueball.png");
                    break;

                case 6: {
                    // The shadow image variant is chosen by colorIndex.
                    byte[] shadPal = readResourceBytes("/shadpals.bin", 48);
                    shadowImage = loadArchiveImage(readResourceBytes("/shadow.png", 274), shadPal, 274, colorIndex);
                    shadPal = null;
                    shadowData = readResourceBytes("/shadow.bin", 100);
                    // 0x408 = 1032 entries: eight blocks of 128 plus eight diagonal values.
                    angleTable = new short[0x408];
                    // 64 bytes give 32 shorts: eight (start, step) pairs, eight words of bits and
                    // eight diagonal values.
                    short[] curve = readResourceShorts("/atan.bin", 64);
                    // Shorts 24..31 are the exact angles for |dx| == |dy|.
                    System.arraycopy(curve, 24, angleTable, 0x400, 8);
                    int baseAngle = 0;
                    int offset = 0;
                    // Eight curves, each decoded into its own 128-entry block.
                    while (baseAngle < 16) {
                        decodeCurve(curve, curve[baseAngle], offset, curve[baseAngle + 1]);
                        baseAngle += 2;
                        offset += 128;
                    }
                    curve = null;
                    clothColor = clothColors[colorIndex];
                    break;
                }

                case 7:
                case 8: {
                    scanX = new short[SCREEN_H];
                    scanY = new short[SCREEN_H];
                    // Three slots are reserved per entry counted at tableMesh[tableMesh[0]].
                    int classicCount = tableMesh[tableMesh[0] + 0];
                    // Three slots per counted vertex, enough for drawMesh's screen and view
                    // values.
                    projectedPoints = new int[classicCount * 3];
                    viewPoints = new int[classicCount * 3];
                    digitBuffer = new char[6];
                    bucketHeads = new int[64];
                    // The ring of 24 display rows and the 16 ball records.
                    ballPositions = new short[24][51];
                    ballData = new int[16][27];
                    pottedBalls = new int[16];
                    System.gc();
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            // Any failure only sets the flag; the caller releases everything and starts loading
            // again.
            System.out.println("load error: " + ex.getMessage());
            loadError = 1;
        }
    }

    /**
     * Loads the label images (hudOnly false) or the HUD sheet and its frame table (true) for
     * languages 0..4. An unknown index loads nothing, and load failures are ignored.
     */
    public static void loadLocalizedImages(int langIndex, boolean hudOnly) {
        int imgSize = 0;
        String suffix = "_en";
        switch (langIndex) {
            case 0:
                suffix = "_en";
                imgSize = 12;
                break;
            case 1:
                suffix = "_fr";
                imgSize = 12;
                break;
            case 2:
                suffix = "_de";
                imgSize = 12;
                break;
            case 3:
                suffix = "_it";
                imgSize = 12;
                break;
            case 4:
                suffix = "_es";
                imgSize = 12;
                break;
            default:
                break;
        }
        // imgSize is the byte count of the HUD frame table, three frames of 4 bytes.
        if (imgSize == 0) {
            return;
        }
        try {
            if (!hudOnly) {
                spinLabelImage = Image.createImage("/spin" + suffix + ".png");
                powerLabelImage = Image.createImage("/power" + suffix + ".png");
            } else {
                hudImage = Image.createImage("/hud" + suffix + ".png");
                hudFrames = readResourceBytes("/hud" + suffix + ".bin", imgSize);
            }
        } catch (Exception ex) {
        }
    }


    // Drops all loaded images and data tables so they can be garbage collected.
    private static void releaseImages(boolean flag) {
        // Clears every asset and table from load steps 0..8 so the memory can be reclaimed; the
        // next game reloads them.
        if (ballImages != null) {
            for (int i = 0; i < 16; i++) {
                ballImages[i] = null;
            }
        }
        ballImages = null;
        ballFrames = null;
        backGraphics = null;
        backBuffer = null;
        if (wallImages != null) {
            wallImages[0] = null;
            wallImages[1] = null;
            wallImages[2] = null;
            wallImages[3] = null;
        }
        wallImages = null;
        tableMesh = null;
        sinTable = null;
        challengeData = null;
        cueImage = null;
        gameMenuImage = null;
        settingsImage = null;
        spinLabelImage = null;
        powerLabelImage = null;
        spinJumpImage = null;
        spinJumpFrames = null;
        ripImage = null;
        hudImage = null;
        hudFrames = null;
        scrollPointerImage = null;
        nineBallStripImage = null;
        cameraImage = null;
        iconsImage = null;
        iconFrames = null;
        cueBallImage = null;
        shadowImage = null;
        shadowData = null;
        angleTable = null;
        scanX = null;
        scanY = null;
        projectedPoints = null;
        viewPoints = null;
        digitBuffer = null;
        bucketHeads = null;
        ballPositions = null;
        ballData = null;
        pottedBalls = null;
        // Asks for a collection now that the references are gone.
        System.gc();
    }

    private static void resetGame() {
        // A new game has a new back buffer: the camera is loaded and the table drawn afresh.
        lastCameraView = -1;
        // Display and simulation both start on row 0.
        shownFrame = 0;
        frameIndex = 0;
        clearStats();
        resetTable();

        // The depth lists must start empty for the first renderScene.
        for (int i = 0; i < 64; i++) {
            bucketHeads[i] = -1;
        }

        currentPlayer = 0;
        if (challengeMode == 1) {
            gameState = STATE_PREPARE_INTRO;
        } else {
            // Bit 5 of a random int picks the starting player; with challengeMode 1 player 0 always
            // starts.
            currentPlayer = random.nextInt() >> 5 & 1;
            gameState = STATE_BREAKER_BANNER;
        }

        previousPlayer = currentPlayer;
        // A 25-frame delay carried into the next timed state.
        timer = 25;
        System.gc();
    }

    // Decodes one frame of ball positions: the first frame holds absolute values,
    // later frames hold signed byte deltas packed into one short per ball.
    private static void decodeReplayFrame() {
        int offset = replayOffset;
        boolean relative = true;
        // Offset 0 is the absolute first frame; any later offset holds deltas.
        if (offset == 0) {
            aimBall = -1;
            relative = false;
        }

        for (int i = 0; i < 16; ++i) {
            // 0x8080 marks an absent ball; only its x is set to -32768.
            if ((replayData[offset + 0] & 0xffff) == 0x8080) {
                ballPositions[shownFrame][i * 3 + 0] = -32768;
            } else if (!relative) {
                // Whole-unit values from the first frame are written straight into the row.
                ballPositions[shownFrame][i * 3 + 0] = replayData[offset + 0];
                ballPositions[shownFrame][i * 3 + 1] = replayData[offset + 1];
            } else {
                // Sign-extends the low byte for dx and the high byte for dy. For example, 0xFE03
                // adds 3 to x and -2 to y.
                ballPositions[shownFrame][i * 3 + 0] += (replayData[offset] & 0xff) << 24 >> 24;
                ballPositions[shownFrame][i * 3 + 1] += (replayData[offset] & 0xff00) << 16 >> 24;
            }

            // The first frame takes two shorts per ball and later frames one.
            if (!relative) {
                offset += 2;
            } else {
                ++offset;
            }

            // The cue ball carries one more short, its height; the other balls are drawn on the
            // cloth.
            if (i == 0) {
                ballPositions[shownFrame][i * 3 + 2] = replayData[offset];
                ++offset;
            } else {
                ballPositions[shownFrame][i * 3 + 2] = 0;
            }
        }

        ballPositions[shownFrame][48] = 0;
        // Skips the cameraView short at the end of each frame.
        ++offset;
        // While replayHold is above zero the offset is not stored, so the same frame is decoded
        // again. After the end marker sets it to 10, frame 0 shows 11 times before playback moves
        // on.
        if (replayHold > 0) {
            --replayHold;
        } else {
            replayOffset = offset;
        }

        // End marker: restart from the beginning after a short hold
        if ((replayData[offset + 0] & 0xffff) == 0x8081) {
            replayOffset = 0;
            replayHold = 10;
        }

    }

    private static void updateFrame() {
        if (keyPending) {
            keyState = 0;
            // In state 10 the drop is skipped, so a shot already struck still goes ahead.
            if (gameState != 10) {
                keyPending = false;
                // A charge in progress is cancelled back to the power bar.
                if (gameState == STATE_CHARGE) {
                    powerStep = 0;
                    power = 0;
                    gameState = STATE_POWER;
                }

                // Opens the menu unless it, the statistics, the objective, or the quit prompt is
                // already showing.
                if (gameState != STATE_GAME_MENU && gameState != STATE_STATISTICS && gameState != STATE_PREPARE_OBJECTIVE && gameState != STATE_OBJECTIVE && gameState != STATE_QUIT_CONFIRM) {
                    if (gameState == STATE_REPLAY) {
                        // shownFrame walks a ring of 24 slots, so stepping back from 0 wraps to 23.
                        --shownFrame;
                        if (shownFrame < 0) {
                            shownFrame = 23;
                        }
                    } else {
                        resumeState = gameState;
                    }

                    buildGameMenu();
                    gameState = STATE_GAME_MENU;
                }
            }
        }

        // Outside the simulation, the state machine runs and then any per-state upkeep.
        if (gameState != 12) {
            updateState();
            // The hint path is drawn on every paint, since renderScene clears the bit after each
            // draw.
            if (gameState == STATE_SHOT_HINT) {
                flags |= 2;
            } else if (gameState == STATE_REPLAY) {
                decodeReplayFrame();
            } else if (gameState == STATE_AIM) {
                // The star key toggles bit 2 of MenuScreen.settings, which hides or shows the
                // aiming path.
                if ((keyState & 128) != 0) {
                    MenuScreen.settings ^= 2;
                    keyState = 0;
                }

                // A 600-unit path is traced every frame while aiming, so it follows the angle.
                if ((MenuScreen.settings & 2) == 0) {
                    tracePath(angle, 600);
                }
            }
        }

        if (gameState == 12) {
            // Simulation runs only while balls move; afterwards the display catches up with the
            // rows already filled.
            if (ballsMoving != 0) {
                updateSimulation();
            }

            // The display advances one row per paint.
            ++shownFrame;
            if (shownFrame == 24) {
                shownFrame = 0;
            }

            // The row shown now has a ball dropping into a pocket.
            if (ballPositions[shownFrame][48] != 0) {
                sound.playEffect(1, false);
            }

            // Once the display reaches the last simulated row (play has stopped), the shot is
            // judged.
            if (shownFrame == frameIndex) {
                updateTurn();
            }
        }

        // Runs every frame, so view changes apply in any state.
        updateCamera();
    }

    private static void paintFrame(Graphics graphics) {
        // Full-screen clip before the table.
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        paintScene(graphics);
        // Balls and the traced path go over the table.
        renderScene(graphics);
        // The cue appears only while aiming, setting spin or power, and during the computer's
        // pauses.
        if (gameState == STATE_AIM || gameState == STATE_COMPUTER_THINKS || gameState == STATE_COMPUTER_AIMS || gameState == STATE_SPIN || gameState == STATE_POWER || gameState == STATE_CHARGE) {
            drawCue(graphics, angle);
        }

        // The HUD is drawn along row 1, with the state overlay above it.
        drawHud(graphics, 1);
        paintState(graphics);
    }

    /**
     * Fills menuEntries and menuEntryCount with the in-game menu entries that apply, and puts the cursor
     * back on the first. Entry 0 resumes a running game, 7 (continue) leaves an ended one;
     * statistics in matches and practice; restart in two players and practice; objective and retry
     * in challenges; replay once a shot is recorded and none is being recorded; quit while running.
     */
    private static void buildGameMenu() {
        menuEntryCount = 0;
        // Entry 0 resumes a running game and 7 leaves an ended one.
        menuEntries[menuEntryCount++] = gameResult == 0 ? 0 : 7;
        if (challengeMode == 0) {
            menuEntries[menuEntryCount++] = 1;
        }
        if (gameMode == 1 || gameMode == 3) {
            menuEntries[menuEntryCount++] = 2;
        }
        if (challengeMode == 1) {
            menuEntries[menuEntryCount++] = 3;
        }
        // A replay is offered only once a shot has been recorded, and not when the menu was opened
        // during state 12.
        if ((replayData[0] & 0xffff) != 0x8081 && resumeState != 12) {
            menuEntries[menuEntryCount++] = 4;
        }
        if (challengeMode == 1) {
            menuEntries[menuEntryCount++] = 6;
        }
        if (gameResult == 0) {
            menuEntries[menuEntryCount++] = 5;
        }
        menuCursor = 0;
    }

    /**
     * Puts the view x, y and depth of a world point (whole units, h up) at 1/128 scale into
     * view[o..o+2], with the transform drawMesh uses for its vertices.
     */
    private static void viewPoint(int x, int y, int h, int[] view, int o) {
        int sinPitch = sinTable[cameraPitch & 0x1ff] >> 8;
        int cosPitch = sinTable[cameraPitch + 128 & 0x1ff] >> 8;
        int sinYaw = sinTable[cameraYaw & 0x1ff] >> 2;
        int cosYaw = sinTable[cameraYaw + 128 & 0x1ff] >> 2;
        int dx = x - cameraX;
        int dy = y - cameraY;
        // The same yaw and pitch rotation as drawMesh: the three results come out at 16384 per
        // unit, and >> 7 brings them to 128 per unit.
        int rotatedX = dx * sinYaw - dy * cosYaw >> 8;
        view[o + 0] = dx * cosYaw + dy * sinYaw >> 7;
        view[o + 1] = rotatedX * cosPitch + (h << 6) * sinPitch >> 7;
        view[o + 2] = rotatedX * sinPitch - (h << 6) * cosPitch + cameraDepth >> 7;
    }

    /**
     * Draws the balls of the displayed row ballPositions[shownFrame]: the shadows on the cloth
     * first, then the balls far to near, sorted into 64 depth buckets linked through
     * ballData[i][23]. Each ball's screen square goes to ballData[i][18..20] for the ball-in-hand
     * outline. The traced path is drawn once each time flags bit 2 is set.
     */
    private static void renderScene(Graphics graphics) {
        short[] row = ballPositions[shownFrame];
        int[] view = clipCoords;
        // Each segment joins consecutive path points; the bit is then cleared so the path is drawn
        // once per request.
        if ((flags & 2) != 0) {
            for (int i = 0; i + 1 < pathPointCount; i++) {
                drawSegment(graphics, pathPoints[i * 2], pathPoints[i * 2 + 1], pathPoints[i * 2 + 2], pathPoints[i * 2 + 3], 0xffffff, true, true);
            }
            flags &= ~2;
        }
        for (int i = 0; i < 16; i++) {
            if (row[i * 3] == -32768) {
                continue;
            }
            // Ball centre 6 units up (the radius), plus its floor point for the shadow.
            viewPoint(row[i * 3], row[i * 3 + 1], row[i * 3 + 2] + 6, view, 0);
            viewPoint(row[i * 3], row[i * 3 + 1], 0, view, 3);
            // A ball whose centre or floor point is nearer than the near plane (32 units) is not
            // drawn.
            if (view[2] < 4096 || view[5] < 4096) {
                continue;
            }
            // The on-screen diameter of a ball of radius 6 at this depth (view depth is units * 128).
            int size = 12 * 352 * 128 / view[2];
            // The floor point projected at focal length 352 around the screen centre.
            int floorX = view[3] * 352 / view[5] + 176;
            int floorY = view[4] * 352 / view[5] + 208;
            // A ball larger than the largest (last) frame is drawn at that frame's size, its centre
            // moved toward its floor point in the same ratio so that it still sits on its shadow.
            int drawn = Math.min(size, ballFrames[31 * 4] & 255);
            ballData[i][18] = floorX + (view[0] * 352 / view[2] + 176 - floorX) * drawn / size - (drawn >> 1);
            ballData[i][19] = floorY + (view[1] * 352 / view[2] + 208 - floorY) * drawn / size - (drawn >> 1);
            ballData[i][20] = drawn;
            // The shadow uses the frame nearest the unclamped size.
            drawSprite(graphics, shadowImage, shadowData, 25, size, floorX, floorY);
            // Depth buckets 8 units wide from 32 units out: bucket 0 covers 32..40 units, and
            // anything beyond 536 goes into 63.
            int bucket = Math.min(Math.max(view[2] - 4096 >> 10, 0), 63);
            ballData[i][23] = bucketHeads[bucket];
            bucketHeads[bucket] = i;
        }
        // Far to near, so nearer balls are drawn over farther ones.
        for (int bucket = 63; bucket >= 0; bucket--) {
            for (int i = bucketHeads[bucket]; i >= 0; i = ballData[i][23]) {
                int size = ballData[i][20];
                drawSprite(graphics, ballImages[ballData[i][25]], ballFrames, 32, size,
                        ballData[i][18] + (size >> 1), ballData[i][19] + (size >> 1));
            }
            // The list is emptied as it is drawn, ready for the next frame.
            bucketHeads[bucket] = -1;
        }
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * Draws the frame of a sheet whose width is nearest to size, centred on (x, y). Frames are 4
     * bytes each: width, height, source x and source y.
     */
    private static void drawSprite(Graphics graphics, Image sheet, byte[] frames, int count, int size, int x, int y) {
        int best = 0;
        // Picks the frame whose width is nearest to size; on a tie the earlier frame is kept.
        for (int f = 1; f < count; f++) {
            if (Math.abs((frames[f * 4] & 255) - size) < Math.abs((frames[best * 4] & 255) - size)) {
                best = f;
            }
        }
        int w = frames[best * 4] & 255;
        int h = frames[best * 4 + 1] & 255;
        // Centres the frame on (x, y).
        x -= w >> 1;
        y -= h >> 1;
        // The clip shows only this frame of the sheet; the caller resets the clip afterwards.
        graphics.setClip(x, y, w, h);
        graphics.drawImage(sheet, x - (frames[best * 4 + 2] & 255), y - (frames[best * 4 + 3] & 255), 20);
    }

    /**
     * Draws a world line (16.16 ends) on the cloth (onCloth) or at ball-centre height, dotted when dotted,
     * projected like drawMesh's faces and cut at the same near plane, view depth 4096.
     */
    private static void drawSegment(Graphics graphics, int x1, int y1, int x2, int y2, int colour, boolean onCloth, boolean dotted) {
        int[] view = edgeCoords;
        int h = onCloth ? 0 : 6;
        viewPoint(x1 >> 16, y1 >> 16, h, view, 0);
        viewPoint(x2 >> 16, y2 >> 16, h, view, 3);
        // Nothing is drawn when both ends are nearer than the near plane.
        if (view[2] < 4096 && view[5] < 4096) {
            return;
        }
        // An end nearer than the near plane is moved along the segment to view depth 4096.
        for (int near = 0; near < 6; near += 3) {
            int far = 3 - near;
            if (view[near + 2] < 4096) {
                // long keeps the product of the depth gap and the coordinate difference from
                // overflowing.
                long t = 4096 - view[far + 2];
                long dz = view[near + 2] - view[far + 2];
                view[near + 0] = view[far + 0] + (int) (t * (view[near + 0] - view[far + 0]) / dz);
                view[near + 1] = view[far + 1] + (int) (t * (view[near + 1] - view[far + 1]) / dz);
                view[near + 2] = 4096;
            }
        }
        graphics.setColor(colour);
        // The dotted style applies only to this line and is reset right after.
        graphics.setStrokeStyle(dotted ? Graphics.DOTTED : Graphics.SOLID);
        graphics.drawLine(view[0] * 352 / view[2] + 176, view[1] * 352 / view[2] + 208,
                view[3] * 352 / view[5] + 176, view[4] * 352 / view[5] + 208);
        graphics.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * Draws the cue behind the cue ball along angle, the direction the shot takes, pulled back by
     * the power while it charges (state 6).
     */
    private static void drawCue(Graphics graphics, int angle) {
        int stepX = sinTable[-angle & 0x1ff];
        int stepY = sinTable[-angle + 128 & 0x1ff];
        // The cue tip sits 7 units behind the ball centre and, while charging, a further power / 4
        // units, up to 69.
        int pull = 7 + (gameState == STATE_CHARGE ? power >> 2 : 0);
        int x = ballData[0][0];
        int y = ballData[0][1];
        // The cue is a 150-unit line drawn at ball-centre height.
        drawSegment(graphics, x - stepX * pull, y - stepY * pull, x - stepX * (pull + 150), y - stepY * (pull + 150), 0xe0c080, false, false);
    }
}
