import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameCanvas extends Canvas implements Runnable {

    private static final int SCREEN_W = 352, SCREEN_H = 416;
    /**
     * State 0 is used below as the in-play state but has no name here; the numbering has gaps, so
     * keep the existing values when adding states.
     */
    private static final int STATE_TITLE = 1, STATE_MENU = 3, STATE_AIMING = 4, STATE_POWER = 5, STATE_STRIKE = 6, STATE_FLIGHT = 7, STATE_SETTLING = 8, STATE_BALL_IN_HAND = 11, STATE_WIN = 13, STATE_LOSE = 14, STATE_SELECT_BALL = 15, STATE_PLACING = 16, STATE_PAUSED = 17, STATE_GAMEOVER_PAUSE = 18, STATE_LOSE_PAUSE = 19, STATE_WIN_DIALOG = 20, STATE_RETURN_DIALOG = 21, STATE_CONFIRM_EXIT = 22, STATE_REWARD = 24, STATE_RANKING = 25, STATE_RANKING_INSERT = 26, STATE_LEVEL_SELECT = 27, STATE_DIFF_SELECT = 28, STATE_MODE_SELECT = 29, STATE_PRACTICE_SELECT = 30, STATE_BONUS_SHOT = 31, STATE_KEY_CAPTURE = 32, STATE_RENAME = 33;
    /**
     * The STATE_WIN branch relies on this order: every cause below CAUSE_COLLAPSE shares one path,
     * and CAUSE_COLLAPSE takes the other.
     */
    private static final int CAUSE_WIN = 1, CAUSE_WALL_EXIT = 2, CAUSE_PLANNER = 3, CAUSE_SCRATCH = 4, CAUSE_COLLAPSE = 5;
    public static Pool2 pool;
    public static MenuScreen hud;
    private static short[] angleTable;
    public static int gameMode;
    public static int aiMode;
    public static int level;
    public static int gameState;
    private static int timer;
    private static int power;
    private static int previousPlayer;
    public static int currentPlayer;
    public static int drawState;
    public static int actionCount;
    private static int bulletCount;
    public static int[] stats;
    private static int[] counters = new int[2];
    private static int aimY;
    private static int aimX;
    private static int aimSide;
    private static int bounceTimer;
    public static int baseColor;
    private static char[] digitBuffer;
    public static int colorIndex;
    private static int loadError;
    private static int cueBallState;
    private static int animId;
    private static int[] bucketHeads;
    private static int lastResult;
    private static int bossPhase;
    private static int bossTimer;
    private static boolean inDeployment;
    private static int[] eventQueue;
    private static int[][] ballData;
    private static short[][] ballPositions;
    private static int[] ballXs;
    private static int[] ballFlags;
    private static int cycleCount;
    private static int[] highScores;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image[] ballImages;
    private static byte[] ballData2;
    private static Image logoImage;
    private static byte[] shadowData;
    private static byte[] fontData;
    private static byte[] animData;
    private static byte[] endData;
    private static Image settingsImage;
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
    private static short[] scanX;
    private static short[] scanY;
    private static int[] drawOrder = new int[6];
    private static int drawCount;
    /**
     * Indexed by colorIndex, so colorIndex must stay in 0..3.
     */
    private static int[] ballColorTable = {41088, 3174560, 9466016, 12582912};

    // Draws the overlay for the current state and advances the timed states.
    private static void paintState(Graphics g) {
        // This also advances the game: the timed states count timer down once per paint, so their
        // length depends on the paint rate. Each timed state needs timer > 0 on entry, because the
        // checks below test only for exactly 0.
        switch (gameState) {
            case STATE_TITLE:
                if (gameMode == 1 && currentPlayer != previousPlayer) {
                    g.setClip(0, 0, SCREEN_W, SCREEN_H);
                    hud.drawTitleDialog(g, 3 + currentPlayer, 176, 104);
                }
                break;
            case STATE_MENU:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                g.drawImage(settingsImage, 2, 415, 36);
                g.drawImage(gameMenuImage, 350, 415, 40);
                break;
            case STATE_AIMING: {
                // highlightColor is 0, so red, green and blue are all 0 and every shade derived
                // from them below is black.
                int pocketWidth = 42;
                int gapWidth = 0;
                int highlightColor = 0;
                int red = (highlightColor >> 16) & 0xff;
                int green = (highlightColor >> 8) & 0xff;
                int blue = (highlightColor >> 0) & 0xff;
                g.setColor(highlightColor);
                g.setClip(SCREEN_W - pocketWidth - 4, 0, pocketWidth + 4, SCREEN_H);
                g.fillRect(SCREEN_W - pocketWidth, 0, pocketWidth, SCREEN_H);
                // 14 tiles of 32 px (448 px) cover the 416-px height. With the RIGHT anchor each
                // tile ends at x 310, so only its last 4 columns fall inside the clip set above.
                for (int q = 13; q >= 0; q--) {
                    g.drawImage(bombImage, SCREEN_W - pocketWidth, q * 32, 24);
                }
                int pocketX = 315;
                int pocketY = 156;
                // The RIGHT|VCENTER anchor puts this at x 327 (352 - 21 - 4), y 218 (156 + 32 +
                // 30).
                g.drawImage(cursorImage, SCREEN_W - (pocketWidth >> 1) - 4, pocketY + 32 + 30, 10);
                g.drawImage(bgImage2, pocketX, pocketY, 20);
                int pocketSize = 32;
                // Keeps the cue out of the bottom lineHeights[0] + 1 pixels so it does not
                // overdraw the soft-key line.
                g.setClip(0, 0, SCREEN_W, SCREEN_H - (MenuScreen.lineHeights[0] + 1));
                g.setColor(0xff0000);
                // The marker is 16x1 px at x 323 (315 + 16 - 8), y 250 (156 + 32 + 2 + 60).
                g.fillRect(pocketX + (pocketSize >> 1) - 8, pocketY + pocketSize + 2 + 60, 16, 1);
                g.setColor(red * 3 >> 2, green * 3 >> 2, blue * 3 >> 2);
                // The fill is offset 2 px right and 4 px down from the cue image drawn next, at x
                // 330 against the cue's 328.
                g.fillRect(pocketX + (pocketSize >> 1) - 3 + 2, pocketY + pocketSize + 2 + 4, 6, 128);
                g.drawImage(bgImage, pocketX + (pocketSize >> 1) - 3, pocketY + pocketSize + 2, 20);
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawLeftSoftKey(g);
                hud.drawRightSoftKey(g);
                // With no side spin and no bounce, only a 3x3 dot is drawn and the sprite is
                // skipped.
                if (aimSide == 0 && bounceTimer == 0) {
                    int aimDotX = pocketX + ((pocketSize >> 1) - 1 + aimX);
                    // aimY is subtracted, so a positive aimY moves the dot up from the centre at
                    // (330, 172).
                    int aimDotY = pocketY + ((pocketSize >> 1) - aimY);
                    g.setColor(0);
                    g.fillRect(aimDotX - 1, aimDotY - 1, 3, 3);
                    break;
                }
                // animData holds the frame width at [0] and height at [1], then x,y offset pairs
                // at [2..3], [6..7] and [10..11] for dir 0, 4 and 8. This is why 12 bytes are
                // read. & 0xff reads the bytes as unsigned.
                int flightY = pocketY - (animData[1] & 0xff);
                int dir = 0;
                // A bounce centres the frame on the 32-px ball, negative side spin aligns it to
                // the right edge, and positive spin leaves it at the left edge.
                if (bounceTimer != 0) {
                    dir = 8;
                    pocketX = pocketX + (pocketSize >> 1) - ((animData[1] & 0xff) >> 1);
                } else if (aimSide < 0) {
                    dir = 4;
                    pocketX = pocketX + pocketSize - (animData[1] & 0xff);
                }
                // The clip is one frame in size, so only the selected frame of the strip shows.
                g.setClip(pocketX, flightY, animData[0] & 0xff, animData[1] & 0xff);
                g.drawImage(frameImage, pocketX - (animData[dir + 2] & 0xff), flightY - (animData[dir + 3] & 0xff), 20);
                break;
            }
            case STATE_POWER: {
                int pocketWidth = 42;
                int gapWidth = 0;
                int highlightColor = 0;
                int red = (highlightColor >> 16) & 0xff;
                int green = (highlightColor >> 8) & 0xff;
                int blue = (highlightColor >> 0) & 0xff;
                g.setColor(highlightColor);
                g.setClip(SCREEN_W - pocketWidth - 4, 0, pocketWidth + 4, SCREEN_H);
                g.fillRect(SCREEN_W - pocketWidth, 0, pocketWidth, SCREEN_H);
                for (int q = 13; q >= 0; q--) {
                    g.drawImage(bombImage, SCREEN_W - pocketWidth, q * 32, 24);
                }
                int pocketX = 315;
                int pocketY = 156;
                g.drawImage(bulletImage, SCREEN_W - (pocketWidth >> 1) - 4, pocketY + 32 + 30, 10);
                g.setColor(red >> 1, green >> 1, red >> 1);
                g.drawLine(SCREEN_W - pocketWidth, 0, SCREEN_W - pocketWidth, SCREEN_H);
                g.drawLine(351, 0, 351, SCREEN_H);
                int pocketSize = 32;
                g.drawImage(bgImage2, pocketX, pocketY, 20);
                g.setClip(0, 0, SCREEN_W, SCREEN_H - (MenuScreen.lineHeights[0] + 1));
                g.setColor(0xff0000);
                g.fillRect(pocketX + (pocketSize >> 1) - 8, pocketY + pocketSize + 2 + 60, 16, 1);
                g.setColor(red * 3 >> 2, green * 3 >> 2, blue * 3 >> 2);
                g.fillRect(pocketX + (pocketSize >> 1) - 3 + 2, pocketY + pocketSize + 2 + 4, 6, 128);
                g.drawImage(bgImage, pocketX + (pocketSize >> 1) - 3, pocketY + pocketSize + 2, 20);
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawLeftSoftKey(g);
                hud.drawRightSoftKey(g);
                break;
            }
            case STATE_STRIKE: {
                int pocketWidth = 42;
                int gapWidth = 0;
                int highlightColor = 0;
                int red = (highlightColor >> 16) & 0xff;
                int green = (highlightColor >> 8) & 0xff;
                int blue = (highlightColor >> 0) & 0xff;
                g.setColor(highlightColor);
                g.setClip(SCREEN_W - pocketWidth - 4, 0, pocketWidth + 4, SCREEN_H);
                g.fillRect(SCREEN_W - pocketWidth, 0, pocketWidth, SCREEN_H);
                for (int q = 13; q >= 0; q--) {
                    g.drawImage(bombImage, SCREEN_W - pocketWidth, q * 32, 24);
                }
                int pocketX = 315;
                int pocketY = 156;
                g.drawImage(bulletImage, SCREEN_W - (pocketWidth >> 1) - 4, pocketY + 32 + 30, 10);
                g.setColor(red >> 1, green >> 1, red >> 1);
                g.drawLine(SCREEN_W - pocketWidth, 0, SCREEN_W - pocketWidth, SCREEN_H);
                g.drawLine(351, 0, 351, SCREEN_H);
                int pocketSize = 32;
                g.drawImage(bgImage2, pocketX, pocketY, 20);
                // Unlike aiming and power, the clip here is the full screen, so the pulled-back
                // cue may run over the soft-key line.
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                g.setColor(0xff0000);
                g.fillRect(pocketX + (pocketSize >> 1) - 8, pocketY + pocketSize + 2 + 60, 16, 1);
                g.setColor(red * 3 >> 2, green * 3 >> 2, blue * 3 >> 2);
                // The cue moves down by power / 4. For example, power 200 shifts it 50 px.
                g.fillRect(pocketX + (pocketSize >> 1) - 3 + 2, pocketY + pocketSize + 2 + power / 4 + 4, 6, 128);
                g.drawImage(bgImage, pocketX + (pocketSize >> 1) - 3, pocketY + pocketSize + 2 + power / 4, 20);
                // Only the left soft key is drawn during the strike.
                hud.drawLeftSoftKey(g);
                break;
            }
            case STATE_FLIGHT:
            case STATE_SETTLING:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                g.drawImage(gameMenuImage, 350, 415, 40);
                break;
            case STATE_BALL_IN_HAND: {
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                g.drawImage(settingsImage, 2, 415, 36);
                // The placement outline is skipped for player 1 in mode 0 and while an animation
                // runs.
                if (gameMode == 0 && currentPlayer == 1 || animId != 0) {
                    break;
                }
                // ballData[0][18..20] give the x, y and size of the placement square. The four
                // edges are drawn 3 px outside it.
                int x = ballData[0][18];
                int y = ballData[0][19];
                int d = ballData[0][20];
                g.setGrayScale(0xff);
                drawVerticalEdge(g, x - 3, y, d, -1);
                drawVerticalEdge(g, x + d + 2, y, d, 1);
                drawHorizontalEdge(g, x, y - 3, d, -1);
                drawHorizontalEdge(g, x, y + d + 2, d, 1);
                break;
            }
            case STATE_WIN:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawTitleDialog(g, 0, 176, 104);
                timer--;
                if (timer == 0) {
                    // Outside mode 3 and aiMode 1, the player's best bulletCount is kept in
                    // stats[10] or stats[11] before the turn passes. stats must therefore hold at
                    // least 12 entries.
                    if (gameMode != 3 && aiMode != 1) {
                        if (bulletCount > stats[10 + currentPlayer]) {
                            stats[10 + currentPlayer] = bulletCount;
                        }
                        bulletCount = 0;
                        currentPlayer ^= 1;
                    }
                    if (lastResult < CAUSE_COLLAPSE) {
                        if (level == 0) {
                            if (lastResult == CAUSE_WIN || lastResult == CAUSE_WALL_EXIT || lastResult == CAUSE_PLANNER) {
                                bossPhase = 1;
                                bossTimer = 0;
                                gameState = 0;
                            } else if (lastResult == CAUSE_SCRATCH) {
                                if (gameMode != 3 && aiMode != 1) {
                                    bossPhase = 1;
                                    bossTimer = 0;
                                }
                                placeFirstUnit();
                                gameState = 0;
                            }
                        } else {
                            placeFirstUnit();
                            gameState = 0;
                        }
                    } else if (lastResult == CAUSE_COLLAPSE) {
                        if (level == 2) {
                            placeSpecialUnit();
                            // If placeSpecialUnit leaves ballData[0][21] at 0, the first unit is
                            // placed too and the result is treated as a scratch.
                            if (ballData[0][21] == 0) {
                                placeFirstUnit();
                                lastResult = CAUSE_SCRATCH;
                            }
                            gameState = 0;
                        } else {
                            // The ball-select state then lasts 50 paints.
                            timer = 50;
                            gameState = STATE_SELECT_BALL;
                        }
                    }
                }
                break;
            case STATE_LOSE:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawTitleDialog(g, 7, 176, 104);
                timer--;
                if (timer == 0) {
                    bulletCount = 0;
                    // A loss always hands the turn over before any of the branches below.
                    currentPlayer ^= 1;
                    if (level == 0) {
                        resetTable();
                        bossPhase = 1;
                        bossTimer = 0;
                        lastResult = CAUSE_SCRATCH;
                        gameState = 0;
                        break;
                    }
                    if (level == 2) {
                        if (ballData[5][21] == 0) {
                            placeSpecialUnit();
                        }
                        placeFirstUnit();
                        lastResult = CAUSE_SCRATCH;
                        gameState = 0;
                        break;
                    }
                    if (gameMode == 0 && currentPlayer == 1) {
                        // In mode 0 on player 1's turn, cycleCount & 3 picks the outcome. At 1 the
                        // table resets and player 1 keeps the turn. At 2 and 3 it resets and the
                        // turn returns to player 0. At 0 (every fourth loss) nothing resets.
                        cycleCount++;
                        if ((cycleCount & 3) != 0) {
                            resetTable();
                            if ((cycleCount & 3) != 1) {
                                previousPlayer = currentPlayer;
                                currentPlayer ^= 1;
                            }
                            lastResult = CAUSE_SCRATCH;
                        }
                        gameState = 0;
                        break;
                    }
                    // drawState is reset because it serves as the list cursor in the selection
                    // state.
                    drawState = 0;
                    gameState = STATE_DIFF_SELECT;
                    animId = 0;
                }
                break;
            case STATE_SELECT_BALL:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                if (gameMode != 3) {
                    // Mode 0 uses dialogs 48 and 49, other modes use 1 and 2, and mode 3 shows
                    // none.
                    hud.drawTitleDialog(g, gameMode == 0 ? currentPlayer + 48 : currentPlayer + 1, 176, 104);
                }
                timer--;
                if (timer == 0) {
                    if (gameMode == 0 && currentPlayer == 0) {
                        cueBallState = 2;
                    } else {
                        cueBallState = 1;
                    }
                    // buildDrawOrder must run before STATE_PLACING, because drawOptionMenu reads
                    // drawOrder and drawCount.
                    buildDrawOrder();
                    gameState = STATE_PLACING;
                }
                break;
            case STATE_PLACING:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawOptionMenu(g, aiMode, drawState, drawOrder, drawCount);
                break;
            case STATE_PAUSED:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawTitleDialog(g, 6, 176, 104);
                hud.drawBothSoftKeys(g);
                break;
            case STATE_GAMEOVER_PAUSE:
                // These two states last a single paint: they queue the message, reset the cursor
                // and move on to their dialog.
                hud.showMessage(actionCount, 344);
                drawState = 0;
                gameState = STATE_WIN_DIALOG;
                break;
            case STATE_LOSE_PAUSE:
                hud.showMessage(actionCount, 344);
                drawState = 0;
                gameState = STATE_RETURN_DIALOG;
                break;
            case STATE_WIN_DIALOG:
            case STATE_RETURN_DIALOG:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                // The last argument is true only for the win dialog.
                hud.drawResultDialog(g, actionCount, drawState, 4, 16, 344, gameState == STATE_WIN_DIALOG);
                break;
            case STATE_CONFIRM_EXIT:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawTitleDialog(g, 41, 176, 104);
                break;
            case STATE_REWARD:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawRewardDialog(g, actionCount, 4, 16, 344);
                break;
            case STATE_RANKING:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawStatsScreen(g, drawState, 4, 344);
                break;
            case STATE_RANKING_INSERT:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawTitleDialog(g, currentPlayer + 3, 176, 104);
                // The second line sits one lineHeights[1] + 4 pixels below the first.
                hud.drawTitleDialog(g, 5, 176, 104 + MenuScreen.lineHeights[1] + 4);
                hud.drawLeftSoftKey(g);
                break;
            case STATE_LEVEL_SELECT:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                if (level == 0) {
                    hud.drawIndexedList(g, 8, 23, 2, drawState);
                    break;
                }
                hud.drawIndexedList(g, 8, 9, 2, drawState);
                break;
            case STATE_DIFF_SELECT:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawIndexedList(g, currentPlayer + 11, 13, 3, drawState);
                break;
            case STATE_MODE_SELECT:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawIndexedList(g, currentPlayer + 16, 18, 2, drawState);
                break;
            case STATE_PRACTICE_SELECT:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawIndexedList(g, 20, 18, 2, drawState);
                break;
            case STATE_BONUS_SHOT:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                hud.drawTitleDialog(g, 21, 176, 104);
                timer--;
                if (timer == 0) {
                    gameState = 0;
                }
                break;
            case STATE_KEY_CAPTURE:
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                g.drawImage(cameraImage, 2, 415, 36);
                g.drawImage(gameMenuImage, 350, 415, 40);
                break;
            case STATE_RENAME:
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
        ((MIDlet) pool).getAppProperty("UNITYFORCELANGUAGE");
        System.gc();
        // Any exception ends the current stage, sets loadError and keeps whatever fields were
        // assigned before it.
        try {
            switch (id) {
                case 0: {
                    // Slots 0..8 hold the solid balls and slots 9..15 the striped ones.
                    ballImages = new Image[16];
                    byte[] solidData = readResourceBytes("/solid.png", 1681);
                    byte[] palData = readResourceBytes("/solidpal.bin", 233);
                    for (int i = 0; i < 9; i++) {
                        ballImages[i] = loadArchiveImage(solidData, palData, 1681, i);
                    }
                    // The solid data is released before the stripe data is read, so both sets
                    // never sit in memory at once.
                    solidData = (palData = (byte[]) null);
                    System.gc();
                    byte[] stripeData = readResourceBytes("/stripe.png", 1775);
                    byte[] stripePalData = readResourceBytes("/stripepal.bin", 183);
                    for (int i = 0; i < 7; i++) {
                        ballImages[9 + i] = loadArchiveImage(stripeData, stripePalData, 1775, i);
                    }
                    stripeData = (stripePalData = (byte[]) null);
                    System.gc();
                    ballData2 = readResourceBytes("/balls.bin", 128);
                    break;
                }

                case 1:
                    backBuffer = Image.createImage(SCREEN_W, SCREEN_H);
                    backGraphics = backBuffer.getGraphics();
                    break;

                case 2:
                    animFrames = new Image[4];
                    animFrames[0] = Image.createImage("/wall_side.png");
                    animFrames[1] = Image.createImage("/wall_corner.png");
                    animFrames[2] = Image.createImage("/wall_brick.png");
                    animFrames[3] = Image.createImage("/wall_window.png");
                    // Stage 2 must run before stages 7 and 8, which size their arrays from
                    // highScores. It also needs colorIndex to be set first.
                    highScores = readResourceInts("/pooltable.bin", 4224);
                    // With k = highScores[0], this copies highScores[k + 1] ints from the colour
                    // file into highScores starting at index highScores[3].
                    System.arraycopy(readResourceInts("/tc" + colorIndex + ".bin", 480), 0, highScores, highScores[3], highScores[highScores[0] + 1]);
                    break;

                case 3:
                    buildSinTable();
                    challengeData = readResourceInts("/chal.bin", 2748);
                    bgImage = Image.createImage("/cue.png");
                    gameMenuImage = Image.createImage("/gm.png");
                    settingsImage = Image.createImage("/gs.png");
                    // false loads cursorImage and bulletImage, which the aiming and power overlays
                    // draw.
                    loadLocalizedImages(MenuScreen.languageIndex, false);
                    break;

                case 4:
                    frameImage = Image.createImage("/spinjump.png");
                    animData = readResourceBytes("/spinjump.bin", 12);
                    bombImage = Image.createImage("/rip.png");
                    // true loads hudImage and endData.
                    loadLocalizedImages(MenuScreen.languageIndex, true);
                    fieldImage = Image.createImage("/mys.png");
                    buttonImage = Image.createImage("/9balls.png");
                    cameraImage = Image.createImage("/cam.png");
                    break;

                case 5:
                    // The icon set depends on level and aiMode, so those must be set before stage
                    // 5 runs.
                    if (level == 0 || aiMode == 1) {
                        iconsImage = Image.createImage("/icons.png");
                    } else {
                        iconsImage = Image.createImage("/icons2.png");
                    }
                    fontData = readResourceBytes("/icons.bin", 12);
                    bgImage2 = Image.createImage("/cueball.png");
                    break;

                case 6: {
                    byte[] shadPal = readResourceBytes("/shadpals.bin", 48);
                    logoImage = loadArchiveImage(readResourceBytes("/shadow.png", 274), shadPal, 274, colorIndex);
                    shadPal = (byte[]) null;
                    shadowData = readResourceBytes("/shadow.bin", 100);
                    // 0x408 is 1032 entries: 8 decoded blocks of 128, plus 8 tail values copied
                    // from curve[24..31] to index 1024.
                    angleTable = new short[0x408];
                    short[] curve = readResourceShorts("/atan.bin", 64);
                    System.arraycopy(curve, 24, angleTable, 0x400, 8);
                    int baseAngle = 0;
                    int offset = 0;
                    // baseAngle takes the values 0, 2, …, 14, so 8 pairs from curve are decoded
                    // into blocks at offsets 0, 128, …, 896.
                    while (baseAngle < 16) {
                        decodeCurve(curve, curve[baseAngle], offset, curve[baseAngle + 1]);
                        baseAngle += 2;
                        offset += 128;
                    }
                    curve = (short[]) null;
                    baseColor = ballColorTable[colorIndex];
                    break;
                }

                case 7:
                case 8: {
                    // One entry per screen row (416).
                    scanX = new short[SCREEN_H];
                    scanY = new short[SCREEN_H];
                    // Three slots are reserved per entry counted at highScores[highScores[0]].
                    int classicCount = highScores[highScores[0] + 0];
                    ballXs = new int[classicCount * 3];
                    ballFlags = new int[classicCount * 3];
                    digitBuffer = new char[6];
                    bucketHeads = new int[64];
                    ballPositions = new short[24][51];
                    ballData = new int[16][27];
                    eventQueue = new int[16];
                    System.gc();
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            System.out.println("load error: " + ex.getMessage());
            loadError = 1;
        }
    }

    public static void loadLocalizedImages(int langIndex, boolean hudOnly) {
        int imgSize = 0;
        // Every known language uses the same 12-byte .bin length.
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
        // An unknown language index returns early and leaves the current images as they were.
        if (imgSize == 0) {
            return;
        }
        // Load failures are ignored here, so a field keeps its previous value, which is null if it
        // was never loaded.
        try {
            if (!hudOnly) {
                cursorImage = Image.createImage("/spin" + suffix + ".png");
                bulletImage = Image.createImage("/power" + suffix + ".png");
            } else {
                hudImage = Image.createImage("/hud" + suffix + ".png");
                endData = readResourceBytes("/hud" + suffix + ".bin", imgSize);
            }
        } catch (Exception ex) {
        }
    }
}
