import java.util.Random;

import javax.microedition.lcdui.Canvas;

class GameCanvas extends Canvas implements Runnable
{
    public static Random random;
    private static int[] sinTable;
    public static int gameMode;
    public static int aiMode;
    public static int level;
    public static int gameState;
    private static int timer;
    private static int cycleIndex;
    public static int currentPlayer;
    public static int drawState;
    private static int flagX;
    private static int flagY;
    public static boolean[] buttonDown = new boolean[3];
    public static int actionCount;
    private static int delayTimer;
    private static int enemyCount;
    private static int bulletCount;
    public static int[] stats;
    private static int[] counters = {0, 0};
    private static int bounceTimer;
    public static int baseColor;
    private static int cueBallState;
    /**
     * levelShotLimits and bestTimes must stay the same length (21). Both are indexed by
     * actionCount, and bestTimes starts as a copy of the limits, lowered only when a stage is
     * cleared in fewer shots.
     */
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
    private static int animId;
    private static int lastResult;
    private static boolean alive;
    private static int targetIndex;
    private static int targetColor;
    private static int player2Wins;
    private static int bossPhase;
    private static int bossTimer;
    private static boolean allowSpin;
    private static boolean inDeployment;
    private static int ballsRemaining;
    private static int eventCount;
    private static int[] eventQueue;
    /**
     * Positions in [0] and [1] are 16.16 fixed point, so 6553600 is 100 << 16, i.e. 100 units.
     * [21] non-zero means the ball is in play; only such balls block paths or positions. [17] is
     * compared against targetColor.
     */
    private static int[][] ballData;
    private static int ballIndex;
    private static short[][] ballPositions;
    private static int[] ballFlags;
    private static int bestCost;
    private static int bestDist;
    private static int bestPathLen;
    private static int bestAngle;
    private static int aimLimit;
    private static int bestCushion;
    private static int flagCarried;
    public static int[] boardSize;
    private static int auxCounter;

    // Tries to reach ball n via one of its waypoints; takes the first waypoint
    // whose two legs (cue ball -> waypoint -> ball) are free of other balls.
    private static void planAttack(final int n) {
        int angle = 0;
        int cost = 0;
        int n2 = 1;
        final int pathSteps = pathSteps(GameCanvas.ballData[n][0], GameCanvas.ballData[n][1]);
        for (int i = 0; i < pathSteps; ++i) {
            n2 = 0;
            // The >> 8 keeps the products below int range; the sin/cos factors are shifted the
            // same way and the product >> 16 brings the value back to whole units.
            final int n7 = GameCanvas.ballFlags[i * 2 + 0] - GameCanvas.ballData[0][0] >> 8;
            final int n8 = GameCanvas.ballFlags[i * 2 + 1] - GameCanvas.ballData[0][1] >> 8;
            // Angles use 512 steps per turn (& 0x1FF), and adding 128 (a quarter turn) to the
            // index reads the cosine.
            final int n9 = atan2Angle(-n7, n8) & 0x1FF;
            final int n10 = GameCanvas.sinTable[n9 & 0x1FF] >> 8;
            final int n11 = GameCanvas.sinTable[n9 + 128 & 0x1FF] >> 8;
            // The leg length is the projection of the cue-to-waypoint vector onto its own
            // direction. A ball blocks the leg when it lies ahead, before the waypoint, and within
            // 12 units sideways. That 12 is the contact distance used by checkPosition.
            final int n12 = -n7 * n10 + n8 * n11 >> 16;
            for (int n6 = 1; n6 < 16; ++n6) {
                if (GameCanvas.ballData[n6][21] != 0 && n6 != n) {
                    final int n15 = GameCanvas.ballData[n6][0] - GameCanvas.ballData[0][0] >> 8;
                    final int n16 = GameCanvas.ballData[n6][1] - GameCanvas.ballData[0][1] >> 8;
                    final int side = n15 * n11 + n16 * n10 >> 16;
                    final int ahead = -n15 * n10 + n16 * n11 >> 16;
                    if (ahead > 0 && ahead < n12 && side > -12 && side < 12) {
                        n2 = 1;
                        break;
                    }
                }
            }
            if (n2 == 0) {
                final int m7 = GameCanvas.ballData[n][0] - GameCanvas.ballFlags[i * 2 + 0] >> 8;
                final int m8 = GameCanvas.ballData[n][1] - GameCanvas.ballFlags[i * 2 + 1] >> 8;
                final int m9 = atan2Angle(-m7, m8) & 0x1FF;
                final int m10 = GameCanvas.sinTable[m9 & 0x1FF] >> 8;
                final int m11 = GameCanvas.sinTable[m9 + 128 & 0x1FF] >> 8;
                final int m12 = -m7 * m10 + m8 * m11 >> 16;
                for (int n14 = 1; n14 < 16; ++n14) {
                    if (GameCanvas.ballData[n14][21] != 0 && n14 != n) {
                        final int n15 = GameCanvas.ballData[n14][0] - GameCanvas.ballFlags[i * 2 + 0] >> 8;
                        final int n16 = GameCanvas.ballData[n14][1] - GameCanvas.ballFlags[i * 2 + 1] >> 8;
                        final int side = n15 * m11 + n16 * m10 >> 16;
                        final int ahead = -n15 * m10 + n16 * m11 >> 16;
                        if (ahead > 0 && ahead < m12 && side > -12 && side < 12) {
                            n2 = 1;
                            break;
                        }
                    }
                }
            }
            if (n2 == 0) {
                final int n17 = GameCanvas.ballFlags[i * 2 + 0] - GameCanvas.ballData[0][0];
                final int n18 = GameCanvas.ballFlags[i * 2 + 1] - GameCanvas.ballData[0][1];
                angle = atan2Angle(-(n17 >> 8), n18 >> 8) & 0x1FF;
                // The >> 16 gives whole units before squaring. For legs of 30 and 40 units the
                // cost is (30 + 40)² = 4900.
                final int pathSteps2 = isqrt((n17 >> 16) * (n17 >> 16) + (n18 >> 16) * (n18 >> 16));
                final int n20 = GameCanvas.ballData[n][0] - GameCanvas.ballFlags[i * 2 + 0];
                final int n21 = GameCanvas.ballData[n][1] - GameCanvas.ballFlags[i * 2 + 1];
                final int n22 = pathSteps2 + isqrt((n20 >> 16) * (n20 >> 16) + (n21 >> 16) * (n21 >> 16));
                cost = n22 * n22;
                break;
            }
        }
        if (n2 == 0) {
            // A found path stores its squared length in bestDist, not bestCost. bestCost is pinned
            // at 65536 so any cheaper shot found later still wins.
            GameCanvas.bestCost = 65536;
            GameCanvas.bestAngle = angle;
            GameCanvas.aimLimit = n;
            GameCanvas.bestCushion = -1;
            GameCanvas.bestDist = cost;
            GameCanvas.bestPathLen = 0;
        }
    }
    
    private static void planFlagMove() {
        // In levels 0 and 1 the ball aimed at depends on flagCarried (4 when set, 6 otherwise);
        // every other level uses ball 1.
        final int n3 = (GameCanvas.level == 0 || GameCanvas.level == 1) ? ((GameCanvas.flagCarried != 0) ? 4 : 6) : 1;
        final int n4 = GameCanvas.ballData[n3][0] - GameCanvas.ballData[0][0];
        final int n5 = GameCanvas.ballData[n3][1] - GameCanvas.ballData[0][1];
        final int n6 = (n4 >> 16) * (n4 >> 16) + (n5 >> 16) * (n5 >> 16);
        // The cost is the negated horizontal gap when the cue ball sits on the required side of
        // the target, and 0 otherwise. A 30-unit gap gives -(30 << 16), so a larger gap ranks as
        // cheaper.
        final int n7 = (n3 == 4) ? ((GameCanvas.ballData[0][0] <= GameCanvas.ballData[n3][0]) ? (-n4) : 0) : ((GameCanvas.ballData[0][0] >= GameCanvas.ballData[n3][0]) ? (-(-n4)) : 0);
        final int n8 = atan2Angle(-(n4 >> 8), n5 >> 8) & 0x1FF;
        if (n7 < GameCanvas.bestCost) {
            final int bestCost = n7;
            GameCanvas.bestCost = bestCost;
            GameCanvas.bestAngle = n8;
            GameCanvas.aimLimit = n3;
            GameCanvas.bestCushion = -1;
            GameCanvas.bestDist = n6;
            GameCanvas.bestPathLen = 0;
        }
    }
    
    private static int chooseTarget(final int[] array) {
        // The reset to MAX_VALUE and -1 makes any found shot win. A caller seeing -1 knows no
        // target was chosen.
        GameCanvas.bestCost = Integer.MAX_VALUE;
        GameCanvas.aimLimit = -1;
        if (GameCanvas.aiMode != 1 && GameCanvas.alive) {
            planFlagMove();
        }
        else {
            final int targetColor = GameCanvas.targetColor;
            for (int i = 1; i < 16; ++i) {
                // With a negative targetColor every in-play ball except value 255 is a candidate;
                // otherwise only balls matching targetColor count.
                if (GameCanvas.ballData[i][21] != 0 && (((targetColor < 0 && GameCanvas.ballData[i][17] != 255) || GameCanvas.ballData[i][17] == targetColor))) {
                    // There are six fixed aim points at x = ±100 units and y = -200, 0, +200
                    // units, tagged 0-5 for evaluateShot.
                    final int n = -6553600;
                    evaluateShot(array, i, n, -13107200, 0);
                    evaluateShot(array, i, n, 0, 1);
                    evaluateShot(array, i, n, 13107200, 2);
                    final int n2 = 6553600;
                    evaluateShot(array, i, n2, -13107200, 3);
                    evaluateShot(array, i, n2, 0, 4);
                    evaluateShot(array, i, n2, 13107200, 5);
                }
            }
            // The fallbacks run in order and only while nothing has been chosen: safety shots
            // first, then waypoint paths, and the waypoint paths only when array[5] is non-zero.
            if (GameCanvas.aimLimit < 0) {
                for (int j = 1; j < 16; ++j) {
                    if (GameCanvas.ballData[j][21] != 0 && (((targetColor < 0 && GameCanvas.ballData[j][17] != 255) || GameCanvas.ballData[j][17] == targetColor))) {
                        findSafetyShot(j);
                    }
                }
            }
            if (array[5] != 0 && GameCanvas.aimLimit < 0) {
                for (int k = 1; k < 16; ++k) {
                    if (GameCanvas.ballData[k][21] != 0 && (((targetColor < 0 && GameCanvas.ballData[k][17] != 255) || GameCanvas.ballData[k][17] == targetColor))) {
                        planAttack(k);
                    }
                }
            }
            // Accuracy depends on the shot length; misses skew the angle
            final int n3 = (GameCanvas.bestDist > 40000) ? array[3] : array[2];
            // The & 0xFFFF clears the sign before % 100, giving 0-99.
            final int n4 = (GameCanvas.random.nextInt() & 0xFFFF) % 100;
            if (n4 > n3) {
                final int n5 = (n4 > n3 - 10) ? 4 : 8;
                if ((GameCanvas.random.nextInt() & 0x1) != 0) {
                    GameCanvas.bestAngle = (GameCanvas.bestAngle - n5 & 0x1FF);
                }
                else {
                    GameCanvas.bestAngle = (GameCanvas.bestAngle + n5 & 0x1FF);
                }
            }
            // When nothing is found, the result stays -1 and bestDist is set to 200 for whatever
            // reads it next.
            if (GameCanvas.aimLimit < 0) {
                GameCanvas.bestCost = 65536;
                GameCanvas.aimLimit = -1;
                GameCanvas.bestCushion = -1;
                GameCanvas.bestDist = 200;
                GameCanvas.bestPathLen = 0;
            }
        }
        return GameCanvas.aimLimit;
    }
    
    // Scans a grid of cue ball positions and keeps the one with the cheapest shot
    private static void findBestStart() {
        int n7;
        int n8;
        if (GameCanvas.alive) {
            // This gives -42 or +42 units at random, placed at y = -100.
            n7 = (GameCanvas.random.nextInt() & 0x1) * 42 * 2 - 42 << 16;
            n8 = -6553600;
        }
        else {
            int n2 = Integer.MAX_VALUE;
            int n3;
            int n4;
            int n5;
            int n6;
            if (GameCanvas.inDeployment) {
                n5 = GameCanvas.boardSize[0] + 1;
                n6 = GameCanvas.boardSize[1];
                n3 = 0;
                n7 = 0;
                // If no free grid point is found, the cue ball keeps this fallback of x = 0 and
                // its current y plus a few raw fixed-point steps.
                n8 = n4 = GameCanvas.ballData[0][1] + (12 + 12 * (GameCanvas.random.nextInt() & 0xF) >> 3);
            }
            else {
                n5 = 4;
                n6 = 12;
                n3 = 0;
                n7 = 0;
                n4 = 0;
                n8 = 0;
            }
            for (int n11 = 0; n11 < n6; ++n11) {
                for (int n12 = 0; n12 < n5; ++n12) {
                    final int n13;
                    final int n14;
                    if (GameCanvas.inDeployment) {
                        n13 = n3 + (152 * n12 / GameCanvas.boardSize[0] - 100 + 24 << 16);
                        n14 = n4 + (12 * n11 - 12 * (GameCanvas.boardSize[1] >> 1) << 16);
                    }
                    else {
                        // The normal grid has 4 columns at x = -88, -44, 0, 44 and 12 rows from y
                        // = -188 to 156.
                        n13 = n3 + (176 * n12 / n5 - 100 + 12 << 16);
                        n14 = n4 + (376 * n11 / n6 - 200 + 12 << 16);
                    }
                    if (checkPosition(0, n13, n14) == 0) {
                        GameCanvas.ballData[0][0] = n13;
                        GameCanvas.ballData[0][1] = n14;
                        // chooseTarget runs with ballData[0] moved to each candidate. The final
                        // writes restore the chosen spot, but the best* fields left behind belong
                        // to the last point tried.
                        chooseTarget(GameCanvas.boardSize);
                        if (GameCanvas.bestCost < n2) {
                            n2 = GameCanvas.bestCost;
                            n7 = n13;
                            n8 = n14;
                        }
                    }
                }
            }
        }
        GameCanvas.ballData[0][0] = n7;
        GameCanvas.ballData[0][1] = n8;
    }
    
    private static boolean moveCursor(int n, int n2) {
        // y is kept within ±194 units (12713984 = 194 << 16). During deployment y cannot exceed
        // -100.
        if (n2 < -12713984) {
            n2 = -12713984;
        }
        if (GameCanvas.inDeployment) {
            if (n2 > -6553600) {
                n2 = -6553600;
            }
        }
        else if (n2 > 12713984) {
            n2 = 12713984;
        }
        if (GameCanvas.level == 0) {
            // Keep the position inside a circle of radius 42 around (0, -100)
            final int n3 = n >> 16;
            final int n4 = (n2 >> 16) - -100;
            final int n5 = n3 * n3 + n4 * n4;
            // 1764 is 42². A point outside the circle is pulled onto its edge along the same
            // direction.
            if (n5 > 1764) {
                final int n6 = isqrt(n5);
                final int n7 = n3 * 42 / n6 << 16;
                n2 = (n4 * 42 / n6 << 16) - 6553600;
                n = n7;
            }
        }
        else {
            // x is limited to ±94 units.
            if (n < -6160384) {
                n = -6160384;
            }
            if (n > 6160384) {
                n = 6160384;
            }
        }
        // A blocked position leaves the ball unmoved and returns false.
        if (checkPosition(0, n, n2) == 0) {
            GameCanvas.ballData[0][0] = n;
            GameCanvas.ballData[0][1] = n2;
            return true;
        }
        return false;
    }
    
    // 0 = free, 1 = inside a pocket area, 2 = overlaps another ball
    private static int checkPosition(final int n, final int n2, final int n3) {
        // The pocket zones are |y| > 188 and |x| > 88 units. Such spots report 1 even when no ball
        // overlaps.
        if (n3 < -12320768 && (n2 < -5767168 || n2 > 5767168)) {
            return 1;
        }
        if (n3 > 12320768 && (n2 < -5767168 || n2 > 5767168)) {
            return 1;
        }
        for (int i = 0; i < 16; ++i) {
            if (i != n && GameCanvas.ballData[i][21] != 0) {
                // The >> 10 leaves 1/64-unit steps, so squares stay in int range. 400 units is
                // 25600 steps, and 25600² is about 6.6e8. 589824 is 768², and 768/64 is 12 units
                // of centre distance.
                final int dx = n2 - GameCanvas.ballData[i][0] >> 10;
                final int dy = n3 - GameCanvas.ballData[i][1] >> 10;
                if (dx * dx + dy * dy < 589824) {
                    return 2;
                }
            }
        }
        return 0;
    }
    
    private static void placeFirstUnit() {
        int n = 0;
        int n2 = -6553600;
        int i = 2;
        // The search starts at (0, -100) and shifts x by growing steps. After every 188 steps the
        // row moves 12 units lower.
        while (checkPosition(0, n, n2) != 0) {
            if ((i & 0x1) != 0x0) {
                n -= i >> 1 << 16;
            }
            else {
                n += i >> 1 << 16;
            }
            if (++i == 188) {
                n2 -= 786432;
                i = 0;
            }
            moveCursor(n, n2);
        }
        GameCanvas.ballData[0][0] = n;
        GameCanvas.ballData[0][1] = n2;
        GameCanvas.ballData[0][2] = 0;
        GameCanvas.ballData[0][21] = 1;
        // Adding 32768 before >> 16 rounds to the nearest unit, so 1.5 units stored as 0x18000
        // becomes 2. Ball b's snapshot uses columns 3b to 3b+2.
        GameCanvas.ballPositions[GameCanvas.ballIndex][0] = (short)(GameCanvas.ballData[0][0] + 32768 >> 16);
        GameCanvas.ballPositions[GameCanvas.ballIndex][1] = (short)(GameCanvas.ballData[0][1] + 32768 >> 16);
        GameCanvas.ballPositions[GameCanvas.ballIndex][2] = (short)(GameCanvas.ballData[0][2] + 32768 >> 16);
        GameCanvas.ballPositions[GameCanvas.ballIndex][48] = 0;
    }
    
    private static void placeSpecialUnit() {
        int n = GameCanvas.flagX;
        int n2 = GameCanvas.flagY;
        int i = 0;
        // Only overlap (2) keeps the search going, so a spot in a pocket zone is accepted. Offsets
        // alternate below and above flagY with growing size.
        while (checkPosition(5, n, n2) == 2) {
            ++i;
            if ((i & 0x1) == 0x0) {
                n2 = GameCanvas.flagY - (i >> 1 << 16);
            }
            else {
                n2 = GameCanvas.flagY + (i >> 1 << 16);
            }
            if (n2 < -12713984) {
                n2 = -12713984;
            }
            if (n2 > 12713984) {
                n2 = 12713984;
            }
        }
        // Only fields 0-16 are cleared; [17] and later are kept, and [21] is then set to mark the
        // ball in play.
        for (int j = 0; j < 17; ++j) {
            GameCanvas.ballData[5][j] = 0;
        }
        GameCanvas.ballData[5][0] = n;
        GameCanvas.ballData[5][1] = n2;
        GameCanvas.ballData[5][21] = 1;
        GameCanvas.ballPositions[GameCanvas.ballIndex][15] = (short)(GameCanvas.ballData[5][0] + 32768 >> 16);
        GameCanvas.ballPositions[GameCanvas.ballIndex][16] = (short)(GameCanvas.ballData[5][1] + 32768 >> 16);
        GameCanvas.ballPositions[GameCanvas.ballIndex][17] = (short)(GameCanvas.ballData[5][2] + 32768 >> 16);
        GameCanvas.ballPositions[GameCanvas.ballIndex][48] = 0;
    }
    
    /**
     * Results: 0 clean, 1 nothing hit, 2 wrong first contact or no [24] contact, 3 opponent's
     * group potted, 4 value 254 potted, 5/6 value 255 potted. Later checks override earlier ones.
     */
    private static int computeState() {
        int n = 0;
        int n2 = 0;
        if (GameCanvas.targetIndex < 0) {
            n = 1;
        }
        else if (GameCanvas.level == 0 || GameCanvas.level == 1) {
            // A negative counters[0] means groups are not yet assigned. While open, only a first
            // hit on value 255 fails.
            if (GameCanvas.counters[0] >= 0) {
                if (GameCanvas.ballData[GameCanvas.targetIndex][17] != GameCanvas.targetColor) {
                    n = 2;
                }
            }
            else if (GameCanvas.ballData[GameCanvas.targetIndex][17] == 255 && GameCanvas.targetColor != 255) {
                n = 2;
            }
        }
        else if (GameCanvas.ballData[GameCanvas.targetIndex][17] != GameCanvas.targetColor) {
            n = 2;
        }
        if (GameCanvas.level != 0) {
            if (n == 0 && GameCanvas.eventCount == 0) {
                int n3 = 0;
                for (int i = 0; i < 16; ++i) {
                    if (GameCanvas.ballData[i][24] != 0) {
                        ++n3;
                    }
                }
                if (n3 == 0) {
                    n = 2;
                }
            }
            // player2Wins == 1 clears foul 2, but event checks below can still set 3-5.
            if (GameCanvas.player2Wins == 1) {
                n = 0;
            }
        }
        for (int j = 0; j < GameCanvas.eventCount; ++j) {
            if (n < 4 && GameCanvas.level != 2 && GameCanvas.counters[0] >= 0 && GameCanvas.eventQueue[j] < 2 && GameCanvas.eventQueue[j] != GameCanvas.targetColor) {
                n = 3;
            }
            if (GameCanvas.eventQueue[j] == 254) {
                n = 4;
            }
            if (GameCanvas.eventQueue[j] == 255) {
                n2 = 1;
            }
        }
        if (GameCanvas.bossPhase != 0) {
            // bossTimer increases on every call, so only the first evaluation after bossPhase is
            // set forgives results 2 and 3.
            if (GameCanvas.bossTimer == 0 && (n == 2 || n == 3)) {
                n = 0;
            }
            ++GameCanvas.bossTimer;
        }
        if (n2 != 0) {
            if (n == 0 && (GameCanvas.targetColor == 255 || (GameCanvas.level == 2 && GameCanvas.player2Wins == 0))) {
                n = 6;
            }
            else {
                n = 5;
            }
        }
        return n;
    }
    
    private static void updateTurn() {
        if (GameCanvas.gameMode == 3) {
            int n = 0;
            for (int i = 0; i < GameCanvas.eventCount; ++i) {
                if ((GameCanvas.counters[0] >= 0 && GameCanvas.eventQueue[i] == GameCanvas.targetColor) || (GameCanvas.counters[0] < 0 && GameCanvas.eventQueue[i] < 254)) {
                    ++n;
                }
            }
            if (n != 0 && (GameCanvas.level == 0 || (GameCanvas.level != 0 && GameCanvas.player2Wins == 0))) {
                ++GameCanvas.bulletCount;
                // stats is per player: +2 counts turns that potted, +6 balls potted, +8 non-zero
                // results, +10 the longest bulletCount run.
                final int[] stats = GameCanvas.stats;
                final int currentPlayer = GameCanvas.currentPlayer + 2;
                ++stats[currentPlayer];
                final int[] stats2 = GameCanvas.stats;
                final int currentPlayer2 = GameCanvas.currentPlayer + 6;
                stats2[currentPlayer2] += n;
            }
            if (GameCanvas.level == 2 && GameCanvas.ballsRemaining < 255) {
                boolean b;
                // The pass repeats because a later index may hold a lower value. With values 1 and
                // 2 both out of play and ballsRemaining at 1, it ends at 3. Reaching 9 switches to
                // 255.
                do {
                    b = true;
                    for (int j = 1; j < 16; ++j) {
                        if (GameCanvas.ballData[j][17] == GameCanvas.ballsRemaining && GameCanvas.ballData[j][21] == 0) {
                            ++GameCanvas.ballsRemaining;
                            b = false;
                        }
                    }
                } while (GameCanvas.ballsRemaining < 9 && !b);
                if (GameCanvas.ballsRemaining >= 9) {
                    GameCanvas.ballsRemaining = 255;
                }
            }
            int n3 = 0;
            for (int k = 0; k < GameCanvas.eventCount; ++k) {
                // The n3 < 5 guard lets value 255 (result 5) win over 254 (result 4), whatever the
                // event order.
                if (n3 < 5 && GameCanvas.eventQueue[k] == 254) {
                    n3 = 4;
                }
                if (GameCanvas.eventQueue[k] == 255) {
                    n3 = 5;
                }
            }
            if (GameCanvas.level == 2 || GameCanvas.level == 1) {
                if (GameCanvas.inDeployment) {
                    GameCanvas.inDeployment = false;
                }
                if (n3 == 5 && GameCanvas.targetColor == 255) {
                    n3 = 6;
                }
            }
            if (n3 != 0) {
                GameCanvas.lastResult = n3;
                GameCanvas.bossPhase = 0;
                GameCanvas.bossTimer = 0;
                GameCanvas.timer = 50;
                if (GameCanvas.level == 2 || GameCanvas.level == 1) {
                    GameCanvas.allowSpin = false;
                    GameCanvas.player2Wins = 0;
                }
                if (n3 == 4) {
                    placeFirstUnit();
                    GameCanvas.animId = 0;
                    GameCanvas.gameState = 11;
                    GameCanvas.timer = 25;
                }
                else {
                    if (GameCanvas.level == 2 && n3 == 5) {
                        GameCanvas.gameState = 13;
                    }
                    else {
                        GameCanvas.gameState = 15;
                    }
                    GameCanvas.timer = 50;
                }
            }
            else {
                GameCanvas.gameState = 0;
            }
        }
        else if (GameCanvas.aiMode == 1) {
            int computeState = computeState();
            // Result 6 counts as a clean shot here.
            if (computeState == 6) {
                computeState = 0;
            }
            if (computeState != 0) {
                GameCanvas.cueBallState = 1;
                GameCanvas.timer = 50;
                GameCanvas.gameState = 22;
            }
            else {
                int n4 = 0;
                for (int l = 1; l < 16; ++l) {
                    // n4 counts the balls the current player may still pot. Zero clears the stage,
                    // and the shot count is kept as a new best if lower.
                    if (GameCanvas.ballData[l][21] != 0 && GameCanvas.ballData[l][17] != 254 && (GameCanvas.counters[GameCanvas.currentPlayer] < 0 || GameCanvas.ballData[l][17] == GameCanvas.counters[GameCanvas.currentPlayer] || GameCanvas.ballData[l][17] == 255)) {
                        ++n4;
                    }
                }
                if (n4 == 0) {
                    if (GameCanvas.enemyCount < GameCanvas.bestTimes[GameCanvas.actionCount]) {
                        GameCanvas.bestTimes[GameCanvas.actionCount] = GameCanvas.enemyCount;
                    }
                    GameCanvas.delayTimer = 30;
                    GameCanvas.cueBallState = 2;
                    GameCanvas.gameState = 23;
                }
                else if (GameCanvas.enemyCount >= GameCanvas.levelShotLimits[GameCanvas.actionCount] && !GameCanvas.buttonDown[1]) {
                    GameCanvas.cueBallState = 1;
                    GameCanvas.timer = 50;
                    GameCanvas.gameState = 22;
                }
                else {
                    GameCanvas.gameState = 0;
                    ++GameCanvas.enemyCount;
                }
            }
        }
        else {
            boolean b2 = false;
            // In level 2 with allowSpin set, any first contact other than ball 1 ends the turn as
            // result 7.
            if (GameCanvas.level == 2 && GameCanvas.allowSpin && GameCanvas.targetIndex != 1) {
                b2 = true;
            }
            if (!b2) {
                int n5 = 0;
                for (int n6 = 0; n6 < GameCanvas.eventCount; ++n6) {
                    if (GameCanvas.level != 0 && GameCanvas.level != 1) {
                        if (GameCanvas.eventQueue[n6] < 254) {
                            ++n5;
                        }
                    }
                    else if ((GameCanvas.counters[0] >= 0 && GameCanvas.eventQueue[n6] == GameCanvas.targetColor) || (GameCanvas.counters[0] < 0 && GameCanvas.eventQueue[n6] < 254)) {
                        ++n5;
                    }
                }
                if (n5 != 0) {
                    if (GameCanvas.level == 0 || GameCanvas.player2Wins == 0) {
                        ++GameCanvas.bulletCount;
                        final int[] stats3 = GameCanvas.stats;
                        final int currentPlayer3 = GameCanvas.currentPlayer + 2;
                        ++stats3[currentPlayer3];
                        final int[] stats4 = GameCanvas.stats;
                        final int currentPlayer4 = GameCanvas.currentPlayer + 6;
                        stats4[currentPlayer4] += n5;
                    }
                }
                else if (GameCanvas.allowSpin) {
                    int n7 = 0;
                    for (int n8 = 1; n8 < 16; ++n8) {
                        if (GameCanvas.ballData[n8][24] != 0) {
                            ++n7;
                        }
                    }
                    // With nothing potted, fewer than 4 balls with [24] set also gives result 7.
                    if (n7 < 4) {
                        b2 = true;
                    }
                }
            }
            int computeState2;
            if (b2) {
                computeState2 = 7;
            }
            else {
                computeState2 = computeState();
                if (GameCanvas.level == 0) {
                    GameCanvas.allowSpin = false;
                }
            }
            if (GameCanvas.level == 2 && GameCanvas.ballsRemaining < 255) {
                boolean b3;
                do {
                    b3 = true;
                    for (int n9 = 1; n9 < 16; ++n9) {
                        if (GameCanvas.ballData[n9][17] == GameCanvas.ballsRemaining && GameCanvas.ballData[n9][21] == 0) {
                            ++GameCanvas.ballsRemaining;
                            b3 = false;
                        }
                    }
                } while (GameCanvas.ballsRemaining < 9 && !b3);
                if (GameCanvas.ballsRemaining >= 9) {
                    GameCanvas.ballsRemaining = 255;
                }
            }
            if (GameCanvas.level != 0 && computeState2 != 4 && GameCanvas.inDeployment) {
                GameCanvas.inDeployment = false;
            }
            if (computeState2 != 0) {
                final int[] stats5 = GameCanvas.stats;
                final int currentPlayer5 = GameCanvas.currentPlayer + 8;
                ++stats5[currentPlayer5];
                GameCanvas.lastResult = computeState2;
                GameCanvas.bossPhase = 0;
                GameCanvas.bossTimer = 0;
                GameCanvas.timer = 50;
                if (computeState2 == 6) {
                    GameCanvas.gameState = 15;
                }
                else if (computeState2 == 7) {
                    GameCanvas.gameState = 14;
                }
                else {
                    GameCanvas.gameState = 13;
                }
                if (GameCanvas.level != 0) {
                    GameCanvas.allowSpin = false;
                    GameCanvas.player2Wins = 0;
                }
            }
            else {
                GameCanvas.gameState = 0;
                if ((GameCanvas.level != 0 && GameCanvas.player2Wins == 1) || GameCanvas.eventCount == 0) {
                    // Record the streak and hand the turn to the other player
                    if (GameCanvas.bossPhase == 0) {
                        if (GameCanvas.bulletCount > GameCanvas.stats[10 + GameCanvas.currentPlayer]) {
                            GameCanvas.stats[10 + GameCanvas.currentPlayer] = GameCanvas.bulletCount;
                        }
                        GameCanvas.bulletCount = 0;
                        GameCanvas.currentPlayer ^= 0x1;
                    }
                    GameCanvas.bossPhase = 0;
                    GameCanvas.bossTimer = 0;
                }
                else if ((GameCanvas.level == 0 && GameCanvas.counters[0] < 0) || (GameCanvas.level == 1 && GameCanvas.counters[0] < 0 && !GameCanvas.allowSpin)) {
                    // Groups are still open: assign them from the balls just potted
                    int n10 = 0;
                    for (int n11 = 0; n11 < GameCanvas.eventCount; ++n11) {
                        if (GameCanvas.eventQueue[n11] == 0) {
                            n10 |= 0x1;
                        }
                        if (GameCanvas.eventQueue[n11] == 1) {
                            n10 |= 0x2;
                        }
                    }
                    // Bit 0 means value 0 was potted and bit 1 means value 1. If only one value
                    // was potted, the shooter takes it and the opponent takes the other.
                    if (n10 == 1 || n10 == 2) {
                        GameCanvas.counters[GameCanvas.currentPlayer] = n10 - 1;
                        GameCanvas.counters[GameCanvas.currentPlayer ^ 0x1] = (n10 - 1 ^ 0x1);
                    }
                    else if (n10 == 3) {
                        if (GameCanvas.gameMode == 0 && GameCanvas.currentPlayer == 1) {
                            // When both were potted, the computer picks at random and rewrites
                            // stats[+6] to count only its own group. For example, potting 0, 0 and
                            // 1 and picking 1 removes 3 and adds 1. A human gets state 27 to
                            // choose.
                            final int n12 = GameCanvas.random.nextInt() >> 7 & 0x1;
                            for (int n13 = 0; n13 < GameCanvas.eventCount; ++n13) {
                                if (GameCanvas.eventQueue[n13] < 2) {
                                    final int[] stats6 = GameCanvas.stats;
                                    final int currentPlayer6 = GameCanvas.currentPlayer + 6;
                                    --stats6[currentPlayer6];
                                }
                                if (GameCanvas.eventQueue[n13] == n12) {
                                    final int[] stats7 = GameCanvas.stats;
                                    final int currentPlayer7 = GameCanvas.currentPlayer + 6;
                                    ++stats7[currentPlayer7];
                                }
                            }
                            GameCanvas.counters[GameCanvas.currentPlayer] = n12;
                            GameCanvas.counters[GameCanvas.currentPlayer ^ 0x1] = (n12 ^ 0x1);
                            GameCanvas.gameState = 0;
                        }
                        else {
                            GameCanvas.drawState = 0;
                            GameCanvas.gameState = 27;
                            GameCanvas.animId = 0;
                        }
                    }
                }
                if (GameCanvas.level == 2) {
                    if (GameCanvas.allowSpin) {
                        if (GameCanvas.gameMode != 0 || GameCanvas.currentPlayer != 1) {
                            GameCanvas.drawState = 0;
                            GameCanvas.gameState = 29;
                            GameCanvas.animId = 0;
                        }
                    }
                    else if (GameCanvas.player2Wins == 1) {
                        if (GameCanvas.gameMode == 0 && GameCanvas.currentPlayer == 1) {
                            // The computer aims at the lowest value still in play. If it finds no
                            // shot, it passes the turn and cycleIndex remembers who passed.
                            GameCanvas.targetColor = GameCanvas.ballsRemaining;
                            chooseTarget(GameCanvas.boardSize);
                            if (GameCanvas.aimLimit < 0) {
                                GameCanvas.timer = 50;
                                GameCanvas.cycleIndex = GameCanvas.currentPlayer;
                                GameCanvas.currentPlayer ^= 0x1;
                                GameCanvas.drawState = 0;
                                GameCanvas.gameState = 31;
                            }
                        }
                        else {
                            GameCanvas.drawState = 0;
                            GameCanvas.gameState = 30;
                            GameCanvas.animId = 0;
                        }
                    }
                }
                // allowSpin and player2Wins last for one turn only outside level 0.
                if (GameCanvas.level != 0) {
                    GameCanvas.allowSpin = false;
                    GameCanvas.player2Wins = 0;
                }
            }
        }
    }
}
