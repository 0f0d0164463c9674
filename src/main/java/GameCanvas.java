import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

    public static Pool2 pool;
    private static boolean ready = false;
    public static Thread thread;
    private static byte[] keyMap;
    public static int keyState;
    private static Font font;
    private static byte[] readBuffer;
    public static MenuScreen hud;
    public static boolean keyPending;
    public static boolean paused;
    private static Image[] splashImages;
    public static int splashTime;
    private static int splashIndex;
    public static int transitionTimer;
    public static int frameCount;
    public static int nextMode;
    public static Random random;
    public static SoundManager sound;
    private static String[] soundEffectNames = {
        "hitcue", "pocket", "select", "cheer"
    };
    private static String[] musicNames = {
        "music"
    };
    public static boolean soundOn = false;
    private boolean needsRefresh = false;
    private static int[] sinTable;
    private static short[] angleTable;
    public static int gameMode;
    public static int aiMode;
    public static int level;
    public static int gameState;
    private static int timer;
    private static int power;
    private static int powerStep;
    private static int cameraX2;
    private static int cameraY2;
    public static int currentPlayer;
    public static int drawState;
    private static int playerX;
    private static int playerY;
    public static boolean[] buttonDown = new boolean[3];
    public static int actionCount;
    private static int delayTimer;
    private static int enemyCount;
    private static int bulletCount;
    public static int[] stats;
    private static int[] counters = {
        0, 0
    };
    private static int aimY;
    private static int aimYAccum;
    private static int aimX;
    private static int aimXAccum;
    private static int aimSide;
    private static int bounceTimer;
    private static int dirY;
    public static int baseColor;
    private static char[] digitBuffer;
    private static int angle;
    public static int colorIndex;
    private static int loadError;
    private static int hitTimer;
    private static int cueBallState;
    private static int[] lastPos = new int[32];
    private static short[] curveData;
    private static int curveOffset;
    private static int curveStep;
    private static int fadeType = 2;
    private static int[] directionTable = {
        0, 255, 0, 255, 0, 255, 0, -1, 0, 255,
        0, 0, 255, 1, 1, 0, 0, 0, 0, 1,
        1
    };
    private static int[] levelShotLimits = {
        4, 3, 4, 3, 5, 3, 10, 12, 12, 3,
        6, 12, 5, 6, 4, 5, 10, 8, 10, 15,
        12
    };
    public static int[] bestTimes = {
        4, 3, 4, 3, 5, 3, 10, 12, 12, 3,
        6, 12, 5, 6, 4, 5, 10, 8, 10, 15,
        12
    };
    public static boolean paused2;
    private static int bonusTimer;
    private static int bonusValue;
    private static int cameraDepth;
    private static int lastScore;
    private static int animId;
    private static int cueSide;
    private static int aimBall;
    private static int animTimer;
    private static int animCounter;
    private static int cameraX;
    private static int cameraY;
    private static int[] bucketHeads;
    private static int lastResult;
    private static boolean alive;
    private static int bossHealth;
    private static int bossX;
    private static int bossY;
    private static int bossPhase;
    private static int bossTimer;
    private static boolean allowSpin;
    private static boolean inDeployment;
    private static int ballsRemaining;
    private static int eventCount;
    private static int[] eventQueue;
    private static int[][] ballData;
    private static int ballIndex;
    private static int frameIndex;
    private static short[][] ballPositions;
    private static int[] ballXs;
    private static int[] ballFlags;

    private static int[] clipCoords = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0
    };
    private static int[] edgeCoords = {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    private static int bestCost;
    private static int bestDist;
    private static int bestPathLen;
    private static int bestAngle;
    private static int aimLimit;
    private static int bestCushion;
    private static int bestX;
    private static int bestY;
    private static int flagCarried;
    private static int cycleCount;
    public static int[] boardSize;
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
    private static Image overlayImage;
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
    private static int[] drawOrder = new int[6];
    private static int drawCount;

    private static int[] ballColorTable = {
        0xa080, 0x3070a0, 0x9070a0, 0xc00000
    };

    private static int[][] patternTable = new int[][]{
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

    private static int[][] ballTypes = {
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

    private static int[][] spawnData = {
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

      public static byte[][] spriteSheetInfo
        = {
            {
                1, 1, 4, 8, 4, 8, -1
            }, {
            2, 2, 4, 8, 4, 8, -1
    }, {
    8, 8, 1, 2, 1, 2, -1
}
        };

    public static byte[] zeroBytes
            = {
                0, 0, 0
            };

    private static int flags;
    private static int[] history = new int[32];
    private static int pathSegments;
    private static int[] rotationTable = {
        1, 2, 3, 0, 1, 2, 2, 3, 0, 3,
        2, 0
    };

    public GameCanvas(Pool2 pool2) {
        setFullScreenMode(true);
        pool = pool2;
        font = Font.getFont(32, 1, 16);
        random = new Random();
        stats = new int[12];
        boardSize = new int[9];
        keyMap = new byte[256];
        readBuffer = new byte[4];
        curveData = new short[2800];
        sound = new SoundManager(pool);
        // 4 and 1 are the lengths of soundEffectNames and musicNames.
        sound.init(soundEffectNames, 4, musicNames, 1);
        hud = new MenuScreen(this);
        for (int ii = 0; ii < 256; ii++) {
            keyMap[ii] = 0;
        }
        keyMap[50] = 4;
        keyMap[56] = 8;
        keyMap[52] = 1;
        keyMap[54] = 2;
        keyMap[53] = 16;
        // A byte cannot hold 128, so this is stored as -128. keyPressed masks it back to 128.
        keyMap[42] = -128;
        // keyPressed masks codes with 255, so negative key codes land here. For example, -1
        // becomes 255.
        keyMap[253] = 1;
        keyMap[252] = 2;
        keyMap[255] = 4;
        keyMap[254] = 8;
        keyMap[251] = 16;
        keyMap[250] = 64;
        keyMap[249] = 32;
        System.gc();
        try {
            splashImages = new Image[3];
            splashImages[2] = Image.createImage("/title.png");
            splashImages[0] = Image.createImage("/iplay.png");
            splashImages[1] = Image.createImage("/ddl.png");
        } catch (Exception ex) {
        }
        // Starts the splash clock here, so the first image's 2500 ms counts from construction.
        // ready is set last, so paint draws nothing until every table above exists.
        setMode(0);
        ready = true;
    }

    /**
     * Only one loop thread is started. stopThread just clears the reference, and run exits at its
     * next check.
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
     * Reads until length bytes arrive or the stream ends. An early end leaves the tail zero. Any
     * exception, including the null stream for a missing resource, returns null.
     */
    public static byte[] readResourceBytes(String string, int length) {
        InputStream inputStream = null;
        byte[] array = null;
        try {
            inputStream = pool.getClass().getResourceAsStream(string);
            array = new byte[length];
            int remaining = length;
            int read;
            for (int ii = 0; remaining > 0 && (read = inputStream.read(array, ii, remaining)) >= 0; remaining -= read) {
                ii += read;
            }
            inputStream.close();
        } catch (Exception ex) {
            array = null;
        }
        return array;
    }

    /**
     * length is in bytes, so an odd trailing byte is dropped. Pairs are little-endian: bytes 0x34,
     * 0x12 give 0x1234. It uses the shared static readBuffer, so two reads must not run at once.
     */
    public static short[] readResourceShorts(String string, int length) {
        InputStream inputStream = null;
        short[] buffer = null;
        try {
            inputStream = pool.getClass().getResourceAsStream(string);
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
                buffer[ii] = (short) ((readBuffer[0] & 255) | ((readBuffer[1] & 255) << 8));
            }
            inputStream.close();
        } catch (Exception ex) {
            buffer = null;
        }
        return buffer;
    }

    /**
     * Same as readResourceShorts, but for 4-byte little-endian ints. Up to 3 trailing bytes are
     * dropped.
     */
    private static int[] readResourceInts(String string, int length) {
        InputStream inputStream = null;
        int[] array = null;
        try {
            inputStream = pool.getClass().getResourceAsStream(string);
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
     * Builds a 512-step full turn in 16.16 fixed point from 128 stored 16-bit values. Each half
     * walks the file forward to pos 127, writes the peak 65536 at pos 128 (too large for 16 bits,
     * so it is not stored), then walks back, so pos 129 reuses pos 127's bytes and pos 255 reuses
     * pos 1's. The second half repeats this negated.
     */
    private static void buildSinTable() {
        sinTable = new int[512];
        byte[] tempData = readResourceBytes("/sintab.bin", 256);
        int index = 0;
        for (int quadrant = 0; quadrant < 2; quadrant++) {
            int step = 2;
            int offset = 0;
            for (int pos = 0; pos < 256; pos++) {
                int value;
                if (pos == 128) {
                    value = 65536;
                    step = -step;
                } else {
                    value = (tempData[offset + 0] & 255) | ((tempData[offset + 1] & 255) << 8);
                }
                if (quadrant == 1) {
                    value = -value;
                }
                sinTable[index++] = value;
                offset += step;
            }
        }
        tempData = null;
        System.gc();
    }

    /**
     * Both pause flags and keyPending are set, so input is ignored until it is re-armed.
     */
    public void hideNotify() {
        sound.stop();
        paused2 = true;
        keyPending = true;
        paused = true;
    }

    /**
     * startThread does nothing if the loop is still running. needsRefresh asks run to restart the
     * music.
     */
    public void showNotify() {
        startThread();
        keyState = 0;
        paused2 = true;
        keyPending = true;
        if (hud != null) {
            hud.redrawCount = 10;
        }
        needsRefresh = true;
        paused = false;
    }

    public void keyRepeated(int nKeyCode) {
    }

    public void keyReleased(int nKeyCode) {
        keyState = 0;
    }

    /**
     * Only one key is tracked at a time. A new press replaces the old one, and any release clears
     * it.
     */
    public void keyPressed(int nKeyCode) {
        keyState = keyMap[nKeyCode & 255] & 255;
    }

    /**
     * serviceRepaints blocks until paint returns, so the flags below are checked after a full
     * frame has been drawn.
     */
    public void run() {
        while (thread != null) {
            try {
                Thread.sleep(10L);
            } catch (Exception ex) {
            }
            repaint();
            serviceRepaints();
            // After the canvas is shown again, music is restarted only in modes 1 and 2, and only
            // if it was already playing.
            if (needsRefresh) {
                if (frameCount == 2 || frameCount == 1) {
                    if (sound.isEnabled() && sound.isMusicPlaying()) {
                        sound.stop();
                        sound.play(0, false);
                    }
                }
                needsRefresh = false;
            }
            if (!isShown()) {
                keyState = 0;
                keyPending = true;
            }
            // In mode 7, pool.a() is called on every loop tick.
            if (frameCount == 7) {
                pool.a();
            }
        }
    }

    /**
     * frameCount selects the mode. Values outside 0..4 draw nothing. Mode 4 runs game logic inside
     * paint, so logic advances once per drawn frame.
     */
    public void paint(Graphics graphics) {
        if (ready) {
            switch (frameCount) {
                case 0:
                    drawSplash(graphics);
                    break;
                case 1:
                    drawFadeIn(graphics);
                    break;
                case 2:
                    hud.updateFrame(graphics, keyState);
                    keyState = 0;
                    break;
                case 3:
                    drawFadeOut(graphics);
                    break;
                case 4:
                    updateFrame();
                    paintFrame(graphics);
                    break;
            }
        }
    }

    /**
     * Clears keyState so that a key held across a mode change is not seen by the new mode.
     */
    public static void setMode(int mode) {
        keyState = 0;
        frameCount = mode;
        switch (mode) {
            case 0:
                splashTime = (int) System.currentTimeMillis();
                splashIndex = 0;
                break;
            // Fade modes wait 4 frames before any release or load step.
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
     * Fills the whole 352x416 screen. The progress bar gets the current load step, which is
     * -transitionTimer.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setColor(ballColorTable[colorIndex]);
        graphics.setClip(0, 0, 352, 416);
        graphics.fillRect(0, 0, 352, 416);
        if (hud != null) {
            MenuScreen.drawProgressBar(graphics, -transitionTimer);
        }
    }

    /**
     * Counts transitionTimer 4,3,2,1 on plain frames. At 0 it frees menu assets, then loads game
     * step -transitionTimer once per frame. That is steps 0..12, and the switch happens after step
     * 12. On a load error it frees images and sets the timer to 5, which gives five frames of
     * countdown and then a restart from step 0.
     */
    private static void drawFadeOut(Graphics graphics) {
        drawBackground(graphics);
        if (--transitionTimer == 0) {
            MenuScreen.releaseAssets();
            loadError = 0;
        }
        if (transitionTimer <= 0) {
            loadAssets(-transitionTimer, true);
            if (loadError != 0) {
                releaseImages(true);
                transitionTimer = 5;
            } else if (-transitionTimer == 12) {
                resetGame();
                setMode(nextMode);
            }
        }
    }

    /**
     * Mirror of drawFadeOut for menu assets. fadeType only returns to 2 after all 13 steps
     * succeed, so a retry reloads with the same type.
     */
    private static void drawFadeIn(Graphics graphics) {
        drawBackground(graphics);
        if (--transitionTimer == 0) {
            try {
                // An exception while freeing images is ignored, so menu loading still begins.
                releaseImages(true);
            } catch (Exception ex) {
            }
            loadError = 0;
        }
        if (transitionTimer <= 0) {
            MenuScreen.loadAssets(-transitionTimer, fadeType);
            if (loadError != 0) {
                MenuScreen.releaseAssets();
                transitionTimer = 5;
            } else if (-transitionTimer == 12) {
                fadeType = 2;
                setMode(nextMode);
            }
        }
    }

    private static void drawSplash(Graphics graphics) {
        graphics.setGrayScale(255);
        graphics.fillRect(0, 0, 352, 416);
        if (splashIndex < 3) {
            // 176,208 is the centre of the 352x416 screen. Anchor 3 is HCENTER|VCENTER, so the
            // image is centred on that point.
            graphics.drawImage(splashImages[splashIndex], 176, 208, 3);
        }
        // Both times are truncated to int, but the int subtraction still gives the right interval
        // across a wrap, provided it is under 2^31 ms. Each image stays 2500 ms.
        if ((int) System.currentTimeMillis() - splashTime > 2500) {
            splashTime = (int) System.currentTimeMillis();
            splashIndex++;
            // After the third image, the splash references are dropped. All nine menu load steps
            // then run inside this single paint before the menu mode starts.
            if (splashIndex >= 3) {
                if (splashImages != null) {
                    for (int ii = 0; ii < 3; ii++) {
                        splashImages[ii] = null;
                    }
                    splashImages = null;
                    System.gc();
                }
                for (int ii = 0; ii < 9; ii++) {
                    MenuScreen.loadAssets(ii, 2);
                }
                setMode(2);
            }
        }
    }

    // Fills 128 angle entries; each set bit in the data (read from word 16 on, high bit first) advances the value by step.
    private static void decodeCurve(short[] data, int index, int offset, int step) {
        int value = index;
        int word = 16;
        int bit = 15;
        for (int ii = 0; ii < 128; ii++) {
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
        if (dx == dy) {
            result = angleTable[1024 + (quadrant >> 7)];
        } else {
            if (dy < dx) {
                quadrant |= 128;
                int max = dx;
                dx = dy;
                dy = max;
            }
            if (dy == 0) {
                result = angleTable[quadrant];
            } else {
                result = angleTable[(dx << 7) / dy + quadrant];
            }
        }
        return result;
    }

    /**
     * Newton iteration that starts from the value itself and stops once the estimate no longer
     * shrinks. + binds tighter than >>, so this is (k + value/k)/2. Example: 10 gives 5, then 3,
     * then 3 again, so the result is 3. Zero and negative input return 0.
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
     * The archive header is two little-endian ints: the position in buffer where an entry is
     * copied, and the byte size of every entry. Entries are packed from byte 8. For example, size
     * 300 and index 2 copies bytes 608..907. The image is then decoded from buffer[0] for width
     * bytes, so width must cover whatever precedes the copied entry as well.
     */
    private static Image loadArchiveImage(byte[] buffer, byte[] archiveData, int width, int index) {
        int arrayOffset = (archiveData[0] & 255) | ((archiveData[1] & 255) << 8) | ((archiveData[2] & 255) << 16);
        arrayOffset |= (archiveData[3] & 255) << 24;
        int imgOffset = (archiveData[4] & 255) | ((archiveData[5] & 255) << 8) | ((archiveData[6] & 255) << 16);
        imgOffset |= (archiveData[7] & 255) << 24;
        int imgSize = imgOffset;
        System.arraycopy(archiveData, 8 + imgOffset * index, buffer, arrayOffset, imgSize);
        return Image.createImage(buffer, 0, width);
    }
}
