import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas implements Runnable {
    public static boolean keyPending;
    public static Random random;
    private static int[] sinTable;
    public static int aiMode;
    public static int level;
    private static int playerX;
    private static int playerY;
    public static int actionCount;
    private static int enemyCount;
    private static int bulletCount;
    public static int[] stats;
    private static int[] counters = new int[2];
    private static int aimY;
    private static int aimYAccum;
    private static int aimX;
    private static int aimXAccum;
    private static int aimSide;
    private static int bounceTimer;
    private static char[] digitBuffer;
    private static int angle;
    private static int cueBallState;
    private static short[] curveData;
    /**
     * One entry per challenge, indexed by actionCount like levelShotLimits. resetTable copies it
     * to counters[0].
     */
    private static int[] directionTable = new int[]{0, 255, 0, 255, 0, 255, 0, -1, 0, 255, 0, 0, 255, 1, 1, 0, 0, 0, 0, 1, 1};
    private static int[] levelShotLimits = new int[]{4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12};
    private static int animId;
    private static int cueSide;
    private static int aimBall;
    private static int lastResult;
    private static boolean alive;
    private static int bossY;
    private static int bossPhase;
    private static int bossTimer;
    private static boolean allowSpin;
    private static boolean inDeployment;
    private static int ballsRemaining;
    private static int[][] ballData;
    private static int frameIndex;
    private static short[][] ballPositions;
    private static int[] ballFlags;
    private static int bestCost;
    private static int bestDist;
    private static int bestPathLen;
    private static int bestAngle;
    private static int aimLimit;
    private static int bestCushion;
    private static int bestX;
    private static int bestY;
    private static int flagCarried;
    private static int[] challengeData;
    private static int drawCount;
    /**
     * One row per level 0..2 and one entry per ball. resetTable rewrites row 2.
     */
    private static int[][] patternTable = new int[][]{{254, 0, 1, 1, 0, 255, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0}, {254, 0, 1, 1, 0, 255, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1}, {254, 1, 6, 7, 4, 255, 3, 2, 8, 5}};
    private static int[][] ballTypes = new int[][]{{0, 3, 1, 1, 3, 8, 3, 1, 3, 1, 1, 3, 1, 3, 1, 3}, {0, 15, 3, 2, 10, 8, 12, 6, 1, 11, 13, 9, 5, 14, 7, 4}, {0, 1, 6, 7, 4, 9, 3, 2, 8, 5}};
    private static int flags;
    /**
     * Traced path as x, y pairs, room for 16 points.
     */
    private static int[] history = new int[32];
    private static int pathSegments;

    /**
     * Each 1-pixel column is 2 shorter and 1 lower than the last, so all share the first column's
     * centre. A length of 5 gives columns of 5, 3 and 1, and zero or negative draws nothing.
     */
    private static void drawSlantedFillY(Graphics graphics, int x, int y, int length, int step) {
        while (length > 0) {
            graphics.fillRect(x, y, 1, length);
            x += step;
            ++y;
            length -= 2;
        }

    }

    /**
     * Same taper as drawSlantedFillY, drawn in rows that shift by step.
     */
    private static void drawSlantedFillX(Graphics graphics, int x, int y, int length, int step) {
        while (length > 0) {
            graphics.fillRect(x, y, length, 1);
            y += step;
            ++x;
            length -= 2;
        }

    }

    private static void clearScoreCounts() {
        // stats needs at least 12 entries.
        for (int i = 0; i < 12; ++i) {
            stats[i] = 0;
        }

    }

    private static void resetTable() {
        int[] shuffled = new int[]{0, 0, 0, 0, 0, 0, 0};

        // Clears every field first, so any field a layout skips starts at 0.
        for (int ball = 0; ball < 16; ++ball) {
            for (int field = 0; field < 27; ++field) {
                ballData[ball][field] = 0;
            }
        }

        if (aiMode == 1) {
            // challengeData[actionCount] is an offset to a block holding a ball count followed by
            // one (x, y, kind) triple per ball.
            int offset = challengeData[actionCount];
            int count = challengeData[offset];
            ++offset;

            for (int ball = 0; ball < count; ++ball) {
                // Subtraction binds before the shift, so this is (x - 100) << 16; y is offset by
                // 200 the same way.
                ballData[ball][0] = challengeData[offset + 0] - 100 << 16;
                ballData[ball][1] = challengeData[offset + 1] - 200 << 16;
                if (challengeData[offset + 2] >= 2) {
                    // Kinds 2 and 3 become 254 and 255. Kinds above 3 leave field 25 at 0.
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

                ballData[ball][21] = 1;
                offset += 3;
            }

            counters[0] = directionTable[actionCount];
            counters[1] = -1;
            digitBuffer[0] = 32;
            digitBuffer[1] = 32;
            digitBuffer[2] = 47;
            // Builds "  /N " or "  /NN" (32 is a space, 47 is '/', 48 is '0'). A limit above 99
            // would not fit.
            if (levelShotLimits[actionCount] >= 10) {
                digitBuffer[3] = (char) (levelShotLimits[actionCount] / 10 + 48);
                digitBuffer[4] = (char) (levelShotLimits[actionCount] % 10 + 48);
            } else {
                digitBuffer[3] = (char) (levelShotLimits[actionCount] % 10 + 48);
                digitBuffer[4] = 32;
            }

            inDeployment = true;
            level = 0;
        } else {
            for (int ball = 0; ball < 16; ++ball) {
                ballData[ball][21] = 1;
            }

            ballData[0][0] = 0;
            // -6553600 is -100<<16, which puts the cue ball 100 units from centre on the side
            // opposite the rack.
            ballData[0][1] = -6553600;
            ballData[0][17] = 254;
            ballData[0][25] = 0;
            int next = 1;
            if (level == 2) {
                // pick seven distinct values from 2..8 in random order
                for (int pick = 0; pick < 7; ++pick) {
                    int duplicate = 1;
                    int value = 0;

                    while (duplicate != 0) {
                        // The last pick loops until the one unused value comes up, so the loop
                        // always ends.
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
                // persists until level 2 is reset again.
                for (int i = 0; i < 3; ++i) {
                    patternTable[level][2 + i] = shuffled[i];
                    ballTypes[level][2 + i] = shuffled[i];
                }

                for (int i = 0; i < 4; ++i) {
                    patternTable[level][6 + i] = shuffled[i + 3];
                    ballTypes[level][6 + i] = shuffled[i + 3];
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
                        // Centres are 13 units apart, each row shifts left 6 per ball, and rows
                        // run from y = 100.
                        ballData[next][0] = 100 + col * 13 - rowSize * 6 - 100 << 16;
                        ballData[next][1] = 300 + row * 13 - 200 << 16;
                        ballData[next][17] = patternTable[level][next];
                        ballData[next][25] = ballTypes[level][next];
                        ++next;
                    }
                }

                // The diamond uses balls 1..9, so 10..15 leave the table.
                for (int ball = next; ball < 16; ++ball) {
                    ballData[ball][21] = 0;
                }

                // Ball 5 is the middle of the diamond's widest row.
                playerX = ballData[5][0];
                playerY = ballData[5][1];
            } else {
                // triangle rack: rows of 1 to 5
                for (int row = 0; row < 5; ++row) {
                    for (int col = 0; col < row + 1; ++col) {
                        ballData[next][0] = 100 + col * 13 - row * 6 - 100 << 16;
                        ballData[next][1] = 300 + row * 13 - 200 << 16;
                        ballData[next][17] = patternTable[level][next];
                        ballData[next][25] = ballTypes[level][next];
                        ++next;
                    }
                }
            }

            inDeployment = true;
            counters[0] = -1;
            counters[1] = -1;
        }

        for (int ball = 0; ball < 16; ++ball) {
            if (ballData[ball][21] == 1) {
                // Adding 32768 rounds the 16.16 coordinate to the nearest unit.
                ballPositions[frameIndex][ball * 3 + 0] = (short) (ballData[ball][0] + 32768 >> 16);
                ballPositions[frameIndex][ball * 3 + 1] = (short) (ballData[ball][1] + 32768 >> 16);
                ballPositions[frameIndex][ball * 3 + 2] = (short) (ballData[ball][2] + 32768 >> 16);
            } else {
                // -32768 in the x slot marks an absent ball. Its other two slots keep their
                // previous values.
                ballPositions[frameIndex][ball * 3 + 0] = -32768;
            }
        }

        lastResult = 0;
        bossPhase = 0;
        bossTimer = 0;
        alive = true;
        allowSpin = true;
        bossY = 0;
        bulletCount = 0;
        ballsRemaining = 1;
        aimY = 0;
        aimX = 0;
        aimYAccum = 0;
        aimXAccum = 0;
        aimSide = 0;
        bounceTimer = 0;
        cueBallState = 0;
        flagCarried = random.nextInt() >> 9 & 1;
        aimBall = -1;
        animId = 1;
        cueSide = 1;
        angle = 0;
        curveData[0] = -32639;
        enemyCount = 1;
        GameCanvas.keyPending = false;

    }

    // Traces the cue ball's path along a direction, bouncing off the cushions, into history.
    private static void tracePath(int direction, int distance) {
        pathSegments = 0;
        int x = ballData[0][0];
        int y = ballData[0][1];
        // sinTable covers a full turn in 512 entries. Adding 128, a quarter turn, gives the
        // cosine.
        int stepX = sinTable[-direction & 0x1ff];
        int stepY = sinTable[-direction + 128 & 0x1ff];
        int remaining = distance;
        history[0] = x;
        history[1] = y;
        int pos = 2;
        while (remaining > 0) {
            int endX = x + stepX * remaining;
            int endY = y + stepY * remaining;
            int bounced = 0;
            // 6160384 is 94<<16, so the cushions lie at x = ±94 and y = ±194 (12713984). A bounce
            // counts only if it lands within ±200 or ±100 (13107200, 6553600). Otherwise the next
            // wall is tried, and if none takes the bounce the segment ends beyond the wall.
            int rightWall = 6160384;
            // There is at most one bounce per pass. steps truncates toward zero, so the bounce can
            // fall short of the cushion by up to one step.
            if (endX > rightWall && stepX != 0 && bounced == 0) {
                int steps = (x - rightWall) / stepX;
                if (steps < 0) {
                    steps = -steps;
                }
                int hitY = y + stepY * steps;
                if (hitY > -13107200 && hitY < 13107200) {
                    x += stepX * steps;
                    y += stepY * steps;
                    stepX = -stepX;
                    remaining -= steps;
                    history[pos + 0] = x;
                    history[pos + 1] = y;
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
                    history[pos + 0] = x;
                    history[pos + 1] = y;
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
                    history[pos + 0] = x;
                    history[pos + 1] = y;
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
                    history[pos + 0] = x;
                    history[pos + 1] = y;
                    pos += 2;
                    bounced = 1;
                }
            }
            if (bounced == 0) {
                history[pos + 0] = endX;
                history[pos + 1] = endY;
                pos += 2;
                remaining = 0;
            }
        }
        // This counts stored points including the start, so a path with no bounce gives 2.
        pathSegments = pos >> 1;
        flags |= 2;
    }

    // Finds cushion points off which the cue ball can be banked to reach the target; stores them in ballFlags.
    private static int findCushionHits(int targetX, int targetY) {
        int count = 0;
        int rightWall = 6160384;
        int rightTargetGap = rightWall - targetX;
        int rightTargetY = targetY;
        int rightCueGap = rightWall - ballData[0][0];
        int rightCueY = ballData[0][1];
        // The cushion is skipped when the cue is within 4 raw units of it, since that would divide
        // by zero. ratio != 0 guards the second division.
        if (rightCueGap >> 2 != 0) {
            int ratio = (rightTargetGap << 6) / (rightCueGap >> 2) + 256;
            if (ratio != 0) {
                // Mirror-image bank point. ratio is (1 + targetGap/cueGap) in 8.8 fixed point, so
                // the hit lies cueGap/(cueGap+targetGap) of the way from cue to target along the
                // cushion. Example: the cue is 40 units off the cushion and the target 20, so
                // ratio is 384 and 16777216/384>>8 is 170 (about 2/3 of 256): the hit sits two
                // thirds of the way along.
                int hitY = (16777216 / ratio >> 8) * (rightTargetY - rightCueY >> 8) + rightCueY;
                // A side hit must lie within ±194 units and not within 12 units (786432) of the
                // cushion's middle.
                if (hitY > -12713984 && hitY < 12713984 && (hitY < -786432 || hitY > 786432)) {
                    ballFlags[(count << 1) + 0] = rightWall;
                    ballFlags[(count << 1) + 1] = hitY;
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
                    ballFlags[(count << 1) + 0] = leftWall;
                    ballFlags[(count << 1) + 1] = hitY;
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
                // A top or bottom hit must lie within ±94 units.
                if (hitX > -6160384 && hitX < 6160384) {
                    ballFlags[(count << 1) + 0] = hitX;
                    ballFlags[(count << 1) + 1] = bottomWall;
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
                    ballFlags[(count << 1) + 0] = hitX;
                    ballFlags[(count << 1) + 1] = topWall;
                    count++;
                }
            }
        }
        return count;
    }

    // Returns 1 if another ball lies in the corridor between the two points, else 0.
    private static int isPathBlocked(int ignoredBall, int fromX, int fromY, int toX, int toY, boolean ignore) {
        int blocked = 0;
        int dx = toX - fromX >> 8;
        int dy = toY - fromY >> 8;
        int direction = atan2Angle(-dx, dy) & 0x1ff;
        int sin = sinTable[direction & 0x1ff] >> 8;
        int cos = sinTable[direction + 128 & 0x1ff] >> 8;
        // reach is the start-to-end distance along the line plus 12, so a ball just past the end
        // point also blocks.
        int reach = (-dx * sin + dy * cos >> 16) + 12;
        // The loop starts at 1, so the cue ball never blocks. With ignore false, ignoredBall
        // counts too.
        for (int ball = 1; ball < 16; ball++) {
            if (ballData[ball][21] != 0 && (!ignore || ball != ignoredBall)) {
                int ballDx = ballData[ball][0] - fromX >> 8;
                int ballDy = ballData[ball][1] - fromY >> 8;
                int side = ballDx * cos + ballDy * sin >> 16;
                int along = -ballDx * sin + ballDy * cos >> 16;
                // A ball blocks when it is ahead of the start, short of reach, and within 12 units
                // either side of the line.
                if (along > 0 && along < reach && side > -12 && side < 12) {
                    return 1;
                }
            }
        }
        return blocked;
    }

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
        int blocked = isPathBlocked(target, ballData[target][0], ballData[target][1], goalX, goalY, true);
        if (blocked == 0) {
            targetDistSq = (targetToGoalX >> 16) * (targetToGoalX >> 16) + (targetToGoalY >> 16) * (targetToGoalY >> 16);
            alignment = (cueToTargetX >> 10) * (targetToGoalX >> 10) + (cueToTargetY >> 10) * (targetToGoalY >> 10);
            int length = isqrt((targetToGoalX >> 10) * (targetToGoalX >> 10) + (targetToGoalY >> 10) * (targetToGoalY >> 10));
            // Components shifted by 10 make length the distance in 1/64 units, so (v<<6)/length
            // gives 65536 per unit of direction.
            int dirX = (targetToGoalX << 6) / length;
            int dirY = (targetToGoalY << 6) / length;
            // point the cue ball must reach to send the target towards the goal
            int contactX = ballData[target][0] - (dirX * 48 >> 2);
            int contactY = ballData[target][1] - (dirY * 48 >> 2);
            // Only the sign of this raw dot product matters. Positive means the cue comes from
            // behind the target relative to the goal.
            if (alignment > 0) {
                blocked = isPathBlocked(target, ballData[0][0], ballData[0][1], contactX, contactY, true);
                if (blocked == 0) {
                    cueDistSq = (cueToTargetX >> 16) * (cueToTargetX >> 16) + (cueToTargetY >> 16) * (cueToTargetY >> 16);
                    int cueLength = isqrt((cueToTargetX >> 10) * (cueToTargetX >> 10) + (cueToTargetY >> 10) * (cueToTargetY >> 10));
                    // Both unit vectors are cut to a scale of 256, so this dot product is 65536
                    // when the cue travels straight along the goal direction.
                    alignment = ((cueToTargetX << 6) / cueLength >> 8) * (dirX >> 8) + ((cueToTargetY << 6) / cueLength >> 8) * (dirY >> 8);
                    shotAngle = atan2Angle(-(contactX - ballData[0][0] >> 8), contactY - ballData[0][1] >> 8);
                    found = 1;
                }
            }
            // Banks are tried only when settings[6] is non-zero and the direct line fails. They
            // are never tried when the target's own path to the goal is blocked.
            if ((alignment <= 0 || blocked == 1) && settings[6] != 0) {
                int hits = findCushionHits(contactX, contactY);
                alignment = 0;
                for (int hit = 0; hit < hits; hit++) {
                    alignment = 0;
                    // The target is not ignored on the cue-to-cushion leg, so it can block its own
                    // bank. The first cushion, in right, left, bottom, top order, that passes both
                    // legs is taken.
                    int bankBlocked = isPathBlocked(target, ballData[0][0], ballData[0][1], ballFlags[hit * 2 + 0], ballFlags[hit * 2 + 1], false);
                    if (bankBlocked == 0) {
                        int bankDx = contactX - ballFlags[hit * 2 + 0];
                        int bankDy = contactY - ballFlags[hit * 2 + 1];
                        int bankLength = isqrt((bankDx >> 10) * (bankDx >> 10) + (bankDy >> 10) * (bankDy >> 10));
                        alignment = ((bankDx << 6) / bankLength >> 8) * (dirX >> 8) + ((bankDy << 6) / bankLength >> 8) * (dirY >> 8);
                        if (alignment > 0) {
                            bankBlocked = isPathBlocked(target, ballFlags[hit * 2 + 0], ballFlags[hit * 2 + 1], contactX, contactY, true);
                        }
                    }
                    if (alignment > 0 && bankBlocked == 0) {
                        int cueToBankX = ballFlags[hit * 2 + 0] - ballData[0][0];
                        int cueToBankY = ballFlags[hit * 2 + 1] - ballData[0][1];
                        shotAngle = atan2Angle(-(cueToBankX >> 8), cueToBankY >> 8) & 0x1ff;
                        int cueToBank = isqrt((cueToBankX >> 16) * (cueToBankX >> 16) + (cueToBankY >> 16) * (cueToBankY >> 16));
                        int bankToTargetX = ballData[target][0] - ballFlags[hit * 2 + 0];
                        int bankToTargetY = ballData[target][1] - ballFlags[hit * 2 + 1];
                        int pathLength = cueToBank + isqrt((bankToTargetX >> 16) * (bankToTargetX >> 16) + (bankToTargetY >> 16) * (bankToTargetY >> 16));
                        // For a bank, cueDistSq is the squared length of the cue-cushion-target
                        // path in whole units.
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
            // Lower cost wins. alignment is the cosine between the cue's approach and the goal
            // direction, scaled by 65536. A straight-on shot costs about 0 and a 90-degree cut
            // about 65536. A bank adds 48000, and settings[7] adds noise of about ±settings[7]/2,
            // so settings[7] must not be 0.
            cost = 65536 - alignment + bankShot * 48000 + ((random.nextInt() & 0xffff) % settings[7] - settings[7] / 2);
        }
        // This is a strict comparison, so on a tie the earlier candidate stays, and a cost of
        // Integer.MAX_VALUE is never chosen.
        if (cost < bestCost) {
            bestCost = cost;
            bestAngle = shotAngle;
            aimLimit = target;
            bestCushion = cushion;
            bestX = goalX;
            bestY = goalY;
            bestDist = cueDistSq;
            bestPathLen = targetDistSq;
        }
    }

    private static void findSafetyShot(int target) {
        int offset = 0;
        int obstructed = 0;
        int dx = ballData[target][0] - ballData[0][0] >> 8;
        int dy = ballData[target][1] - ballData[0][1] >> 8;
        // dx and dy are in 1/256 units, so the further shift by 8 leaves distSq in whole units
        // squared.
        int distSq = (dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8);
        int direction = atan2Angle(-dx, dy) & 0x1ff;
        int sin = sinTable[direction & 0x1ff] >> 8;
        int cos = sinTable[direction + 128 & 0x1ff] >> 8;
        int reach = -dx * sin + dy * cos >> 16;
        for (int ball = 1; ball < 16; ball++) {
            if (ballData[ball][21] != 0 && ball != target) {
                int ballDx = ballData[ball][0] - ballData[0][0] >> 8;
                int ballDy = ballData[ball][1] - ballData[0][1] >> 8;
                int side = ballDx * cos + ballDy * sin >> 16;
                int along = -ballDx * sin + ballDy * cos >> 16;
                // No 12 is added to reach here, so balls beyond the target's centre do not count.
                if (along > 0 && along < reach && side > -12 && side < 12) {
                    if (side > 0) {
                        // Aim 10 units to the side away from the blocker.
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
            // offset*(cos<<8) moves the aim point perpendicular to the cue line, in 16.16.
            int aimDx = ballData[target][0] + offset * (cos << 8) - ballData[0][0] >> 8;
            int aimDy = ballData[target][1] - offset * (sin << 8) - ballData[0][1] >> 8;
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
        // 65536, and bestCushion -1 marks no cushion. bestX and bestY keep their old values.
        if (obstructed == 0) {
            bestCost = 65536;
            bestAngle = direction;
            aimLimit = target;
            bestCushion = -1;
            bestDist = distSq;
            bestPathLen = 0;
        }
    }

}
