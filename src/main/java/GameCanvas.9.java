import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
	public static Pool2 pool;

    public static int keyState;
    public static MenuScreen hud;
    public static boolean keyPending;
    public static int frameCount;
    public static Random random;
    private static int[] sinTable;
    private static short[] angleTable;
    public static int aiMode;
    public static int gameState;
    private static int timer;
    private static int power;
    private static int powerStep;
    private static int cameraX2;
    private static int cameraY2;
    public static int currentPlayer;
    private static int[] counters = {
        0,
        0
    };
    private static int bounceTimer;
    private static char[] digitBuffer;
    private static int angle;
    private static short[] curveData;
    private static int curveOffset;
    private static int curveStep;
    public static boolean paused2;
    private static int aimBall;
    private static int animTimer;
    private static int chargeFrames;
    private static int[] bucketHeads;
    private static int[] eventQueue;
    private static int[][] ballData;
    private static int ballIndex;
    private static int frameIndex;
    private static short[][] ballPositions;
    private static int[] ballXs;
    private static int[] ballFlags;
    private static int highScore;
    private static int[] highScores;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image[] ballImages;
    private static byte[] ballData2;
    private static Image logoImage;
    private static byte[] clipData;
    private static byte[] fontData;
    private static byte[] animData;
    private static byte[] endData;
    private static Image spareImage;
    private static Image gameMenuImage;
    private static Image cursorImage;
    private static Image bulletImage;
    private static Image bgImage2;
    public static Image fieldImage;
    private static Image iconsImage;
    private static Image bgImage;
    private static Image buttonImage;
    private static Image frameImage;
    private static Image bombImage;
    private static Image hudImage;
    private static Image[] animFrames;
    private static Image cameraImage;
    private static int[] challengeData;
    private static short[] mapIndex;
    private static short[] scanY;
    private static int drawCount;
    private static int flags;
    private static int[] history = new int[32];

    // Drops all loaded images and data tables so they can be garbage collected.
    private static void releaseImages(boolean flag) {
        if (ballImages != null) {
            for (int i = 0; i < 16; i++) {
                ballImages[i] = null;
            }
        }
        ballImages = null;
        ballData2 = null;
        backGraphics = null;
        backBuffer = null;
        if (animFrames != null) {
            animFrames[0] = null;
            animFrames[1] = null;
            animFrames[2] = null;
            animFrames[3] = null;
        }
        animFrames = null;
        highScores = null;
        sinTable = null;
        challengeData = null;
        bgImage = null;
        gameMenuImage = null;
        spareImage = null;
        cursorImage = null;
        bulletImage = null;
        frameImage = null;
        animData = null;
        bombImage = null;
        hudImage = null;
        endData = null;
        fieldImage = null;
        buttonImage = null;
        cameraImage = null;
        iconsImage = null;
        fontData = null;
        bgImage2 = null;
        logoImage = null;
        clipData = null;
        angleTable = null;
        mapIndex = null;
        scanY = null;
        ballXs = null;
        ballFlags = null;
        digitBuffer = null;
        bucketHeads = null;
        ballPositions = null;
        ballData = null;
        eventQueue = null;
        System.gc();
    }

    private static void resetGame() {
        ballIndex = 0;
        frameIndex = 0;
        clearScoreCounts();
        resetTable();

        // -1 marks each of the 64 buckets as empty.
        for (int i = 0; i < 64; i++) {
            bucketHeads[i] = -1;
        }

        currentPlayer = 0;
        if (aiMode == 1) {
            gameState = 18;
        } else {
            // Bit 5 of a random int picks the starting player; with aiMode 1 player 0 always
            // starts.
            currentPlayer = random.nextInt() >> 5 & 1;
            gameState = 26;
        }

        cameraY2 = currentPlayer;
        timer = 25;
        System.gc();
    }

    // Decodes one frame of ball positions: the first frame holds absolute values,
    // later frames hold signed byte deltas packed into one short per ball.
    private static void decodeRow() {
        // Frame 0 of the curve is absolute (two shorts per ball), so aimBall is reset only when
        // playback starts over.
        int offset = curveOffset;
        boolean relative = true;
        if (offset == 0) {
            aimBall = -1;
            relative = false;
        }

        for (int i = 0; i < 16; ++i) {
            // The value 0x8080 marks a ball that is absent in this frame; its x becomes -32768.
            if ((curveData[offset + 0] & 0xffff) == 0x8080) {
                ballPositions[ballIndex][i * 3 + 0] = -32768;
            } else if (!relative) {
                ballPositions[ballIndex][i * 3 + 0] = curveData[offset + 0];
                ballPositions[ballIndex][i * 3 + 1] = curveData[offset + 1];
            } else {
                // Each delta short packs a signed x step in the low byte and a signed y step in
                // the high byte, e.g. 0x03FE adds -2 to x and 3 to y.
                ballPositions[ballIndex][i * 3 + 0] += (curveData[offset] & 0xff) << 24 >> 24;
                ballPositions[ballIndex][i * 3 + 1] += (curveData[offset] & 0xff00) << 16 >> 24;
            }

            if (!relative) {
                offset += 2;
            } else {
                ++offset;
            }

            // Only ball 0 carries a third value in the data; every other ball gets 0, so each row
            // needs 16 * 3 + 1 = 49 slots.
            if (i == 0) {
                ballPositions[ballIndex][i * 3 + 2] = curveData[offset];
                ++offset;
            } else {
                ballPositions[ballIndex][i * 3 + 2] = 0;
            }
        }

        ballPositions[ballIndex][48] = 0;
        // Skips one trailing short that ends each frame.
        ++offset;
        // While curveStep is above zero the offset is not stored, so the same frame is decoded
        // again. After the end marker sets it to 10, frame 0 shows 11 times before playback moves
        // on.
        if (curveStep > 0) {
            --curveStep;
        } else {
            curveOffset = offset;
        }

        // End marker: restart from the beginning after a short hold
        if ((curveData[offset + 0] & 0xffff) == 0x8081) {
            curveOffset = 0;
            curveStep = 10;
        }

    }

    private static void updateFrame() {
        if (keyPending) {
            keyState = 0;
            // In state 10 a pending key stays pending until the state changes.
            if (gameState != 10) {
                keyPending = false;
                // Power is cleared here, so state 5, not 6, is the one recorded below.
                if (gameState == 6) {
                    powerStep = 0;
                    power = 0;
                    gameState = 5;
                }

                // These states are never interrupted by a pending key.
                if (gameState != 16 && gameState != 25 && gameState != 19 && gameState != 21 && gameState != 17) {
                    if (gameState == 32) {
                        // ballIndex walks a ring of 24 slots, so stepping back from 0 wraps to 23.
                        --ballIndex;
                        if (ballIndex < 0) {
                            ballIndex = 23;
                        }
                    } else {
                        cameraX2 = gameState;
                    }

                    buildDrawOrder();
                    gameState = 16;
                }
            }
        }

        if (gameState != 12) {
            // updateState may switch to state 12, and that new state is then handled later in this
            // same frame.
            updateState();
            if (gameState == 33) {
                flags |= 2;
            } else if (gameState == 32) {
                decodeRow();
            } else if (gameState == 3) {
                // Key bit 128 toggles settings bit 2, and the path preview is drawn only while
                // that bit is clear.
                if ((keyState & 128) != 0) {
                    MenuScreen.settings ^= 2;
                    keyState = 0;
                }

                if ((MenuScreen.settings & 2) == 0) {
                    tracePath(angle, 600);
                }
            }
        }

        if (gameState == 12) {
            if (highScore != 0) {
                updateSimulation();
            }

            ++ballIndex;
            if (ballIndex == 24) {
                ballIndex = 0;
            }

            // The turn ends when the ring index comes round to frameIndex.
            if (ballIndex == frameIndex) {
                updateTurn();
            }
        }

        updateCamera();
    }

    private static void paintFrame(Graphics graphics) {
        // Resets the clip to the full 352 x 416 area, since earlier drawing may have narrowed it.
        graphics.setClip(0, 0, 352, 416);
        paintScene(graphics);
        renderScene(graphics);
        if (gameState == 3 || gameState == 7 || gameState == 8 || gameState == 4 || gameState == 5 || gameState == 6) {
            drawHorizon(graphics, angle);
        }

        drawHud(graphics, 1);
        paintState(graphics);
    }
}
