import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布 - 负责游戏的核心逻辑、渲染和输入处理
 */
class GameCanvas extends Canvas implements Runnable
{
 
    public static int gameState;
    private static int bounceTimer;
    private static int angle;
    private static int[] lastPos = new int[32];
    private static short[] curveData;
    private static int curveOffset;
    public static boolean paused2;
    private static int cameraPitch;
    private static int cameraYaw;
    private static int cameraDepth;
    private static int animId;
    private static int lastAnimId;
    private static int animTimer;
    private static int cameraX;
    private static int cameraY;
    private static boolean alive;
    private static int bossHealth;
    private static boolean allowSpin;
    private static int eventCount;
    private static int[] eventQueue;
    private static int[][] ballData;
    private static int ballIndex;
    private static int frameIndex;
    private static short[][] ballPositions;
    private static int highScore;
    private static int[] highScores;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image[] animFrames;
    private static int[] rotationTable = { 1, 2, 3, 0, 1, 2, 2, 3, 0, 3, 2, 0 };

    /**
     * 模拟更新逻辑：
     * - 计算速度、位置变化
     * - 处理边界碰撞
     * - 处理球之间的碰撞
     * - 记录回放数据
     */
    private static void updateSimulation()
    {
        // ========== 第一步：记录所有球的初始位置 ==========
        if (GameCanvas.curveOffset == 0)
        {
            int i = 0;
            for (int ballIdx = 0; ballIdx < 16; ++ballIdx)
            {
                final int[] ball = GameCanvas.ballData[ballIdx];
                // Seeds the previous positions so the first recorded delta is measured from the
                // starting layout.
                GameCanvas.lastPos[(ballIdx << 1) + 0] = ball[0] >> 16;
                GameCanvas.lastPos[(ballIdx << 1) + 1] = ball[1] >> 16;
                if (ball[21] != 0)
                {
                    GameCanvas.curveData[i + 0] = (short)(ball[0] >> 16);
                } else // 球已消失
                {
                    // A ball off the table stores 0x8080 in its x slot; y is still written.
                    GameCanvas.curveData[i + 0] = (short)0x8080;
                }
                GameCanvas.curveData[i + 1] = (short)(ball[1] >> 16);
                i += 2;

                if (ballIdx == 0)
                {
                    // Only the cue ball records its height, right after its y.
                    GameCanvas.curveData[i] = (short)(ball[2] >> 16);
                    ++i;
                }
            }
            GameCanvas.curveData[i] = (short)animId;
            ++i;
            GameCanvas.curveOffset = i;
            // The end marker is written without advancing curveOffset, so the next frame
            // overwrites it and the stream always ends with a marker.
            GameCanvas.curveData[GameCanvas.curveOffset + 0] = (short)(0x8080 | 0x01);
        }

        // 帧索引 < 0 时 steps=20，否则 steps=0
        int steps = 0;
        // A negative frameIndex runs 21 frames in one call; otherwise one frame runs. The loop
        // also ends early once no ball is moving.
        if (GameCanvas.frameIndex < 0)
        {
            steps = 20;
        }
        
        // 主模拟循环（最多运行 steps+1 次）
        for (; steps >= 0; --steps)
        {
            ++GameCanvas.frameIndex;
            // ballPositions is a ring of 24 frames.
            if (GameCanvas.frameIndex == 24)
            {
                GameCanvas.frameIndex = 0;
            }
            
            // 清空当前帧的进球标记
            GameCanvas.ballPositions[GameCanvas.frameIndex][48] = (short)0;
            int substep = 0;
            
            // ========== 子步长循环：每帧分 4 次小时间步 ==========
            for (int iter = 3; iter >= 0; --iter)
            {
                // timeStep is fixed, so the branch below always runs and every frame gets exactly
                // four substeps.
                int timeStep = 65536;  // currentTimeStep
                
                // 如果时间步 > 256，仍然执行一次完整更新
                if (timeStep > 256)
                {
                    // ========== 更新所有球的位移量 ==========
                    for (int ballIdx = 0; ballIdx < 16; ++ballIdx)
                    {
                        final int[] ball = GameCanvas.ballData[ballIdx];
                        if (ball[21] != 0)
                        {
                            // A substep moves a quarter of the velocity: 65536 >> 8 is 256, times
                            // v >> 8, then >> 2, is about v/4. Four substeps cover the whole
                            // velocity. Example: v 262144 moves 65536 per substep.
                            ball[6] = ((ball[3] >> 8) * (timeStep >> 8) >> 2);
                            ball[7] = ((ball[4] >> 8) * (timeStep >> 8) >> 2);
                            ball[8] = ((ball[5] >> 8) * (timeStep >> 8) >> 2);
                            // Start-of-substep positions, used to rebuild displacement after a
                            // rewind.
                            ball[11] = ball[0];
                            ball[12] = ball[1];
                            ball[13] = ball[2];
                            
                            // ========== 处理球体移动 ==========
                            if (ball[22] != 0)
                            {
                                ball[0] += ball[6];
                                ball[1] += ball[7];
                                ball[2] += ball[8];
                                // Floor at height 0: the position is clamped, vertical speed is
                                // dropped, and z displacement shrinks to the real movement so a
                                // rewind stays on the travelled path.
                                if (ball[2] < 0)
                                {
                                    ball[2] = 0;
                                    ball[5] = 0;
                                    ball[8] = ball[2] - ball[13];
                                }

                                // X边界检测
                                if (ball[0] < -4194304 || ball[0] > 4194304)
                                {
                                    // This block only picks a camera view. Past 64 units (4194304)
                                    // in x, the base is 12 on the right and 9 on the left. It adds
                                    // 2 past y -164 units, 0 past +164, and 1 for the middle band
                                    // (|x| over 82, |y| under 27). Timer 34 holds the view.
                                    int zoneOffset = (ball[0] > 0) ? 12 : 9;
                                    if (ball[1] < -10747904)  // Y负方向
                                    {
                                        animId = zoneOffset + 2;
                                        animTimer = 34;
                                    } else if (ball[1] > 10747904)  // Y正方向
                                    {
                                        animId = zoneOffset + 0;
                                        animTimer = 34;
                                    } else if ((ball[0] < -5373952 || ball[0] > 5373952) && ball[1] > -1769472 && ball[1] < 1769472)
                                    {
                                        animId = zoneOffset + 1;
                                        animTimer = 34;
                                    }
                                }
                                if (ball[2] < 786432 && (ball[0] < -5767168 || ball[0] > 5767168))
                                {
                                    // Pocket test: lower than 12 units and past 88 units in x.
                                    // Corner pockets lie beyond 188 in y; side pockets are past 94
                                    // in x and within 9 of the centre line in y.
                                    int zoneOffset2 = (ball[0] > 5767168) ? 12 : 9;

                                    if (ball[1] < -12320768)  // Y负方向（掉落检测）
                                    {
                                        // Slot 48 sits after 16 balls × 3 coordinates and flags
                                        // that a ball was potted in this frame. The ball's [17] is
                                        // queued, the ball is removed, and alive is cleared.
                                        GameCanvas.ballPositions[GameCanvas.frameIndex][48] = (short)1;
                                        GameCanvas.eventQueue[GameCanvas.eventCount] = ball[17];
                                        ++GameCanvas.eventCount;
                                        ball[21] = 0;
                                        animId = zoneOffset2 + 2;
                                        animTimer = 34;
                                        GameCanvas.alive = false;
                                    } else if (ball[1] > 12320768)  // Y正方向
                                    {
                                        GameCanvas.ballPositions[GameCanvas.frameIndex][48] = (short)1;
                                        GameCanvas.eventQueue[GameCanvas.eventCount] = ball[17];
                                        ++GameCanvas.eventCount;
                                        ball[21] = 0;
                                        animId = zoneOffset2 + 0;
                                        animTimer = 34;
                                        GameCanvas.alive = false;
                                    } else if ((ball[0] < -6160384 || ball[0] > 6160384) && ball[1] > -589824 && ball[1] < 589824)
                                    {
                                        GameCanvas.ballPositions[GameCanvas.frameIndex][48] = (short)1;
                                        GameCanvas.eventQueue[GameCanvas.eventCount] = ball[17];
                                        ++GameCanvas.eventCount;
                                        ball[21] = 0;
                                        animId = zoneOffset2 + 1;
                                        animTimer = 34;
                                        GameCanvas.alive = false;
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
                    boolean repeat;
                    do
                    {
                        repeat = false;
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
                                    if (ball[0] < -6160384)
                                    {
                                        int n;
                                        // Counts how far, in 2048ths of this substep's
                                        // displacement, the ball must be moved back to sit inside
                                        // the left cushion line. The division gives an estimate
                                        // and the loop steps up until the point is inside.
                                        // Example: an overshoot of 65536 with a displacement of
                                        // -1048576 gives 128. The shift by 11 needs the overshoot
                                        // to stay under 16 units (1048576) to fit in an int.
                                        for (n = (ball[0] - -6160384 << 11) / ball[6]; (ball[0] - (ball[6] * n >> 11)) < -6160384; ++n);
                                        // Shifting by 5 turns 2048ths into 65536ths of a step, so
                                        // 65536 is the whole substep and larger values are clamped
                                        // to it. The largest back-up marks the earliest contact,
                                        // which is why a candidate only wins when it exceeds
                                        // bestTime.
                                        int n2 = n << 5;
                                        if (n2 > 65536)
                                        {
                                            n2 = 65536;
                                        }
                                        if (n2 > bestTime)
                                        {
                                            bestTime = n2;
                                            idxA = ballIdx;
                                            bestType = 0;
                                        }
                                    }
                                    if (ball[0] > 6160384)
                                    {
                                        int n;
                                        for (n = (ball[0] - 6160384 << 11) / ball[6]; (ball[0] - (ball[6] * n >> 11)) > 6160384; ++n);
                                        int n2 = n << 5;
                                        if (n2 > 65536)
                                        {
                                            n2 = 65536;
                                        }
                                        if (n2 > bestTime)
                                        {
                                            bestTime = n2;
                                            idxA = ballIdx;
                                            bestType = 1;
                                        }
                                    }
                                    if (ball[1] < -12713984)
                                    {
                                        int n;
                                        for (n = (ball[1] - -12713984 << 11) / ball[7]; (ball[1] - (ball[7] * n >> 11)) < -12713984; ++n);
                                        int n2 = n << 5;
                                        if (n2 > 65536)
                                        {
                                            n2 = 65536;
                                        }
                                        if (n2 > bestTime)
                                        {
                                            bestTime = n2;
                                            idxA = ballIdx;
                                            bestType = 2;
                                        }
                                    }
                                    if (ball[1] > 12713984)
                                    {
                                        int n;
                                        for (n = (ball[1] - 12713984 << 11) / ball[7]; (ball[1] - (ball[7] * n >> 11)) > 12713984; ++n);
                                        int n2 = n << 5;
                                        if (n2 > 65536)
                                        {
                                            n2 = 65536;
                                        }
                                        if (n2 > bestTime)
                                        {
                                            bestTime = n2;
                                            idxA = ballIdx;
                                            bestType = 3;
                                        }
                                    }
                                }

                                // ========== 球间碰撞检测 ==========
                                for (int ballIdx2 = ballIdx + 1; ballIdx2 < 16; ++ballIdx2)
                                {
                                    // A pair is tested only when at least one of the two is moving
                                    // and the second is still on the table, so two resting balls
                                    // are never checked.
                                    if (ball[22] + GameCanvas.ballData[ballIdx2][22] != 0 && GameCanvas.ballData[ballIdx2][21] != 0)
                                    {
                                        // Cheap reject on the y gap alone, using the same 768
                                        // limit, before any squaring.
                                        int yDiff = ball[1] - GameCanvas.ballData[ballIdx2][1] >> 10;
                                        if (yDiff < 768 && yDiff > -768)
                                        {
                                            if (ballIdx == 0)
                                            {
                                                int xDiff = ball[0] - GameCanvas.ballData[ballIdx2][0] >> 10;
                                                int zDiff = ball[2] - GameCanvas.ballData[ballIdx2][2] >> 10;
                                                // Gaps are compared in 1/1024 units after the >>10.
                                                // 589824 is 768 squared, and 768 << 10 is 786432, or
                                                // 12 whole units, so balls touch when their centres
                                                // are 12 units apart. The cue ball's test includes
                                                // height; the other pairs are compared in the plane
                                                // only.
                                                if (xDiff * xDiff + yDiff * yDiff + zDiff * zDiff < 589824)
                                                {
                                                    // While bossHealth is negative, it takes the index
                                                    // of the first ball the cue ball reaches, so later
                                                    // cue contacts leave it unchanged.
                                                    if (ballIdx == 0 && GameCanvas.bossHealth < 0)
                                                    {
                                                        GameCanvas.bossHealth = ballIdx2;
                                                    }
                                                    int n3 = 0;
                                                    int n4 = 0;
                                                    int n5 = 2048;
                                                    int n6 = n5;
                                                    // Bisects the back-up between 0 and 2048 (the whole
                                                    // substep). n3 is always an amount that still
                                                    // overlaps and n5 one that does not, so when the
                                                    // midpoint stops changing, n5 is the smallest tested
                                                    // back-up that clears the overlap, or 2048 if none
                                                    // does.
                                                    while (n6 != n4)
                                                    {
                                                        n4 = n6;
                                                        n6 = n3 + (n5 - n3 >> 1);
                                                        int n7 = (ball[0] - (ball[6] * n6 >> 11)) - (GameCanvas.ballData[ballIdx2][0] - (GameCanvas.ballData[ballIdx2][6] * n6 >> 11)) >> 10;
                                                        int n8 = (ball[1] - (ball[7] * n6 >> 11)) - (GameCanvas.ballData[ballIdx2][1] - (GameCanvas.ballData[ballIdx2][7] * n6 >> 11)) >> 10;
                                                        int n9 = (ball[2] - (ball[8] * n6 >> 11)) - (GameCanvas.ballData[ballIdx2][2] - (GameCanvas.ballData[ballIdx2][8] * n6 >> 11)) >> 10;
                                                        if (n7 * n7 + n8 * n8 + n9 * n9 < 589824)
                                                        {
                                                            n3 = n6;
                                                        } else
                                                        {
                                                            n5 = n6;
                                                        }
                                                    }
                                                    int n10 = n5 << 5;
                                                    if (n10 > bestTime)
                                                    {
                                                        bestTime = n10;
                                                        idxA = ballIdx;
                                                        bestType = 4;
                                                        idxB = ballIdx2;
                                                    }
                                                }
                                            } else
                                            {
                                                int xDiff = ball[0] - GameCanvas.ballData[ballIdx2][0] >> 10;
                                                if (xDiff * xDiff + yDiff * yDiff < 589824)
                                                {
                                                    if (ballIdx == 0 && GameCanvas.bossHealth < 0)
                                                    {
                                                        GameCanvas.bossHealth = GameCanvas.ballData[ballIdx2][17];
                                                    }
                                                    int n3 = 0;
                                                    int n4 = 0;
                                                    int n5 = 2048;
                                                    int n6 = n5;
                                                    while (n6 != n4)
                                                    {
                                                        n4 = n6;
                                                        n6 = n3 + (n5 - n3 >> 1);
                                                        int n7 = (ball[0] - (ball[6] * n6 >> 11)) - (GameCanvas.ballData[ballIdx2][0] - (GameCanvas.ballData[ballIdx2][6] * n6 >> 11)) >> 10;
                                                        int n8 = (ball[1] - (ball[7] * n6 >> 11)) - (GameCanvas.ballData[ballIdx2][1] - (GameCanvas.ballData[ballIdx2][7] * n6 >> 11)) >> 10;
                                                        if (n7 * n7 + n8 * n8 < 589824)
                                                        {
                                                            n3 = n6;
                                                        } else
                                                        {
                                                            n5 = n6;
                                                        }
                                                    }
                                                    int n10 = n5 << 5;
                                                    if (n10 > bestTime)
                                                    {
                                                        bestTime = n10;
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
                            for (int ballIdx3 = 0; ballIdx3 < 16; ++ballIdx3)
                            {
                                final int[] ball2 = GameCanvas.ballData[ballIdx3];
                                if (ball2[21] != 0)
                                {
                                    // Every ball on the table, not only the pair, is wound back by
                                    // the same fraction so that all positions describe one shared
                                    // moment.
                                    ball2[0] -= ball2[6] * (bestTime >> 5) >> 11;
                                    ball2[1] -= ball2[7] * (bestTime >> 5) >> 11;
                                    ball2[2] -= ball2[8] * (bestTime >> 5) >> 11;
                                    // Displacement becomes "start of substep to now", so a further
                                    // pass backs up from the rewound positions, not from the
                                    // original end points.
                                    ball2[6] = ball2[0] - ball2[11];
                                    ball2[7] = ball2[1] - ball2[12];
                                    ball2[8] = ball2[2] - ball2[13];
                                }
                            }
                            collE = bestTime;
                            collA = idxA;
                            collFlag = bestType;
                            collB = idxB;
                            // Repeats the search from the rewound positions until nothing
                            // overlaps. The collision kept is the last one found, which is the
                            // earliest in the substep.
                            repeat = true;
                        }
                    } while (repeat);

                    // ========== 碰撞响应处理 ==========
                    if (collFlag != -1)
                    {
                        int n11 = collE;
                        final int n12 = collA;
                        final int n13 = collB;
                        final int n14 = 256;
                        int n15 = n11 - n14;
                        
                        // A cushion hit by a ball higher than 12 units (786432) means the ball
                        // leaves the table. It is removed like a potted ball, and collFlag -1
                        // skips the bounce.
                        if (collFlag >= 0 && collFlag < 4 && GameCanvas.ballData[n12][2] > 786432)
                        {
                            GameCanvas.ballPositions[GameCanvas.frameIndex][48] = (short)1;
                            GameCanvas.eventQueue[GameCanvas.eventCount] = GameCanvas.ballData[n12][17];
                            ++GameCanvas.eventCount;
                            GameCanvas.ballData[n12][21] = 0;
                            GameCanvas.alive = false;
                            collFlag = -1;
                        }

                        switch (collFlag)
                        {
                            case 0:
                            {
                                // ball[24] marks a cushion contact. The test reduces to allowSpin
                                // or bossHealth already being 0 or more.
                                if (GameCanvas.allowSpin || (!GameCanvas.allowSpin && GameCanvas.bossHealth >= 0))
                                {
                                    GameCanvas.ballData[n12][24] = 1;
                                }
                                // Left or right cushion: x velocity is reversed, then both
                                // components keep 54/64 (about 84%). Example: vx 65536 becomes
                                // -55296.
                                GameCanvas.ballData[n12][3] = -GameCanvas.ballData[n12][3];
                                GameCanvas.ballData[n12][3] = (GameCanvas.ballData[n12][3] * 54 >> 6);
                                GameCanvas.ballData[n12][4] = (GameCanvas.ballData[n12][4] * 54 >> 6);
                                break;
                            }
                            case 1:
                            {
                                if (GameCanvas.allowSpin || (!GameCanvas.allowSpin && GameCanvas.bossHealth >= 0))
                                {
                                    GameCanvas.ballData[n12][24] = 1;
                                }
                                GameCanvas.ballData[n12][3] = -GameCanvas.ballData[n12][3];
                                GameCanvas.ballData[n12][3] = (GameCanvas.ballData[n12][3] * 54 >> 6);
                                GameCanvas.ballData[n12][4] = (GameCanvas.ballData[n12][4] * 54 >> 6);
                                break;
                            }
                            case 2:
                            {
                                if (GameCanvas.allowSpin || (!GameCanvas.allowSpin && GameCanvas.bossHealth >= 0))
                                {
                                    GameCanvas.ballData[n12][24] = 1;
                                }
                                // Top or bottom cushion: the same damping, with y reversed
                                // instead.
                                GameCanvas.ballData[n12][4] = -GameCanvas.ballData[n12][4];
                                GameCanvas.ballData[n12][3] = (GameCanvas.ballData[n12][3] * 54 >> 6);
                                GameCanvas.ballData[n12][4] = (GameCanvas.ballData[n12][4] * 54 >> 6);
                                break;
                            }
                            case 3:
                            {
                                if (GameCanvas.allowSpin || (!GameCanvas.allowSpin && GameCanvas.bossHealth >= 0))
                                {
                                    GameCanvas.ballData[n12][24] = 1;
                                }
                                GameCanvas.ballData[n12][4] = -GameCanvas.ballData[n12][4];
                                GameCanvas.ballData[n12][3] = (GameCanvas.ballData[n12][3] * 54 >> 6);
                                GameCanvas.ballData[n12][4] = (GameCanvas.ballData[n12][4] * 54 >> 6);
                                break;
                            }
                            case 4:
                            {
                                // At contact the centre gap is 12 units, so dividing by 12 gives a
                                // contact normal of roughly unit length in 16.16 (about 65536).
                                final int n16 = (GameCanvas.ballData[n12][0] - GameCanvas.ballData[n13][0]) / 12;
                                final int n17 = (GameCanvas.ballData[n12][1] - GameCanvas.ballData[n13][1]) / 12;
                                final int n18 = (GameCanvas.ballData[n12][2] - GameCanvas.ballData[n13][2]) / 12;
                                final int n19 = GameCanvas.ballData[n12][3] - GameCanvas.ballData[n13][3];
                                final int n20 = GameCanvas.ballData[n12][4] - GameCanvas.ballData[n13][4];
                                final int n21 = GameCanvas.ballData[n12][5] - GameCanvas.ballData[n13][5];
                                // Each velocity component drops 8 bits, so the sum of squares is
                                // the speed squared in 16.16 and >>16 leaves whole units. 128
                                // corresponds to a relative speed of about 11.3 units. This test
                                // only clears alive.
                                if (GameCanvas.alive && ((n19 >> 8) * (n19 >> 8) + (n20 >> 8) * (n20 >> 8) + (n21 >> 8) * (n21 >> 8)) >> 16 >= 128)
                                {
                                    GameCanvas.alive = false;
                                }
                                // Normal dotted with relative velocity: a 4096-scale normal times
                                // velocity/16, then >>8, lands back in velocity units. The normal
                                // part is moved from the first ball to the second, an equal-mass
                                // exchange in x and y only. z velocity is untouched, and both
                                // balls are marked moving.
                                final int dotProduct = (n16 >> 4) * (n19 >> 4) + (n17 >> 4) * (n20 >> 4) + (n18 >> 4) * (n21 >> 4) >> 8;
                                GameCanvas.ballData[n13][3] += (n16 >> 4) * (dotProduct >> 4) >> 8;
                                GameCanvas.ballData[n13][4] += (n17 >> 4) * (dotProduct >> 4) >> 8;
                                final int[] array = GameCanvas.ballData[n12];
                                array[3] -= (n16 >> 4) * (dotProduct >> 4) >> 8;
                                final int[] array2 = GameCanvas.ballData[n12];
                                array2[4] -= (n17 >> 4) * (dotProduct >> 4) >> 8;
                                GameCanvas.ballData[n12][22] = 1;
                                GameCanvas.ballData[n13][22] = 1;
                                break;
                            }
                        }

                        // 处理旋转
                        if (n12 == 0 && (GameCanvas.ballData[n12][14] != 0 || GameCanvas.ballData[n12][15] != 0))
                        {
                            final int[] array3 = GameCanvas.ballData[n12];
                            // When the cue ball was idxA, for a cushion or a ball contact, its
                            // spin ([14], [15]) is mixed with [9] and [10] into an x/y velocity
                            // change (>>6). It is then cleared so it acts on this contact only.
                            array3[3] += GameCanvas.ballData[n12][9] * GameCanvas.ballData[n12][14] + GameCanvas.ballData[n12][10] * GameCanvas.ballData[n12][15] >> 6;
                            final int[] array4 = GameCanvas.ballData[n12];
                            array4[4] += GameCanvas.ballData[n12][10] * GameCanvas.ballData[n12][14] - GameCanvas.ballData[n12][9] * GameCanvas.ballData[n12][15] >> 6;
                            GameCanvas.ballData[n12][14] = 0;
                            GameCanvas.ballData[n12][15] = 0;
                        }
                        final int n22 = timeStep - (timeStep * (65536 - n15 >> 8) >> 8);
                    } else  // 无碰撞
                    {
                        final int n23 = timeStep - 65536;
                    }

                    // 更新子步长计数器
                    ++substep;
                }
            }

            // ========== 将所有球的数据写入回放缓冲区 ==========
            boolean flag = true;
            // Each recorded frame adds 18 shorts (16 deltas, the cue ball's height and animId)
            // plus the end marker. Near 2800, recording stops, but the simulation goes on.
            if (GameCanvas.curveOffset + 15 + 2 >= 2800)
            {
                flag = false;
            }
            GameCanvas.highScore = 0;
            
            for (int k2 = 0; k2 < 16; ++k2)
            {
                final int[] ball3 = GameCanvas.ballData[k2];
                if (flag)
                {
                    if (ball3[21] != 0)
                    {
                        final int n24 = (ball3[0] >> 16) - GameCanvas.lastPos[(k2 << 1) + 0];
                        final int n25 = (ball3[1] >> 16) - GameCanvas.lastPos[(k2 << 1) + 1];
                        // Records each ball's movement since the previous recorded frame in whole
                        // units, y in the high byte and x in the low byte. Each delta keeps only
                        // its low 8 bits, so only -128..127 replays intact. Example: dx -3, dy 5
                        // gives 0x05FD.
                        GameCanvas.curveData[GameCanvas.curveOffset + 0] = (short)((n25 & 0xFF) << 8 | (n24 & 0xFF) << 0);
                    } else
                    {
                        GameCanvas.curveData[GameCanvas.curveOffset + 0] = (short)0x8080;
                    }
                    ++GameCanvas.curveOffset;

                    if (k2 == 0)
                    {
                        GameCanvas.curveData[GameCanvas.curveOffset + 0] = (short)(ball3[2] >> 16);
                        ++GameCanvas.curveOffset;
                    }
                }
                // Kept up to date even after recording stops, so the stored whole-unit positions
                // always follow the last simulated frame.
                GameCanvas.lastPos[(k2 << 1) + 0] = ball3[0] >> 16;
                GameCanvas.lastPos[(k2 << 1) + 1] = ball3[1] >> 16;
                if (ball3[21] != 0)
                {
                    // Rounds to the nearest whole unit by adding 32768 before >>16. Example: 98304
                    // (1.5) stores 2.
                    GameCanvas.ballPositions[GameCanvas.frameIndex][k2 * 3 + 0] = (short)(ball3[0] + 32768 >> 16);
                    GameCanvas.ballPositions[GameCanvas.frameIndex][k2 * 3 + 1] = (short)(ball3[1] + 32768 >> 16);
                    GameCanvas.ballPositions[GameCanvas.frameIndex][k2 * 3 + 2] = (short)(ball3[2] + 32768 >> 16);
                    if (ball3[22] != 0)
                    {
                        if (k2 == 0)
                        {
                            // Extra cue-ball step: [16] scales a velocity change that mixes x and
                            // y (>>12), and [16] itself decays by 125/128 each frame.
                            final int n26 = ball3[3] * ball3[16] >> 12;
                            final int n27 = ball3[4] * ball3[16] >> 12;
                            ball3[3] = ball3[3] - n26 + n27;
                            ball3[4] = ball3[4] - n27 - n26;
                            ball3[16] = ball3[16] * 125 >> 7;
                        }
                        // Each frame, planar speed keeps 125/128 (about 97.7%). Example: 65536
                        // becomes 64000.
                        ball3[3] = (ball3[3] * 125 >> 7);
                        ball3[4] = (ball3[4] * 125 >> 7);
                        if (ball3[2] != 0)
                        {
                            // A ball above the table loses 294912 (4.5 units) of vertical speed
                            // per frame.
                            ball3[5] -= 294912;
                        }
                        int n28 = ball3[3];
                        int n29 = ball3[4];
                        if (n28 < 0)
                        {
                            n28 = -n28;
                        }
                        if (n29 < 0)
                        {
                            n29 = -n29;
                        }
                        // 速度足够小且在台面上时停止
                        if (n28 < 0x10000 && n29 < 0x10000 && ball3[2] == 0)
                        {
                            ball3[3] = 0;
                            ball3[4] = 0;
                            ball3[22] = 0;
                        } else
                        {
                            // highScore serves as a "some ball is still moving" flag for this
                            // frame; it is reset to 0 before the loop. A ball stops only when both
                            // planar speeds are under 1.0 and it rests at height 0.
                            GameCanvas.highScore = 1;
                        }
                    }
                } else
                {
                    // For an absent ball, only the x slot is set, to 0x8000.
                    GameCanvas.ballPositions[GameCanvas.frameIndex][k2 * 3 + 0] = (short)0x8000;
                }
                
            }

            // ========== 写入动画编号和结束标记 ==========
            if (flag)
            {
                GameCanvas.curveData[GameCanvas.curveOffset + 0] = (short)animId;
                ++GameCanvas.curveOffset;
                GameCanvas.curveData[GameCanvas.curveOffset + 0] = (short)(0x8080 | 0x01);
            }
            
            // 自旋衰减
            if (GameCanvas.ballData[0][14] > 0)
            {
                // Spin moves 2 toward zero each frame and is clamped so it never crosses zero: 3,
                // then 1, then 0.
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
            
            // With no ball moving, the remaining fast-forward frames are skipped.
            if (GameCanvas.highScore == 0)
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
        if ((gameState == 12 || gameState == 32 || gameState == 33) && gameState == 12)
        {
            // 撞击动画计时器递减或切换到静态帧
            if (animTimer > 0)
            {
            	// The enclosing test reduces to gameState == 12.
            	animTimer--;
            } else if (highScore == 1)
            {
                // Once the impact view's timer has run out and a ball is still moving, view 7 or 8
                // is chosen by the sign of slot 1, the cue ball's y, in ring frame ballIndex.
                if (GameCanvas.ballPositions[GameCanvas.ballIndex][1] < 0)
                {
                    animId = 7;
                    animTimer = 10;
                } else
                {
                    animId = 8;
                    animTimer = 10;
                }
            }
        }
        
        // 检查动画状态变化
        if (animId != GameCanvas.lastAnimId)
        {
            GameCanvas.cameraPitch = GameCanvas.spawnData[animId][0];
            GameCanvas.cameraYaw = GameCanvas.spawnData[animId][1];
            GameCanvas.cameraX = GameCanvas.spawnData[animId][2];
            GameCanvas.cameraY = GameCanvas.spawnData[animId][3];
            GameCanvas.cameraDepth = GameCanvas.spawnData[animId][4];
            // Yaw from the table is kept to 9 bits, 0..511.
            GameCanvas.cameraYaw &= 0x1FF;
            // Setting paused2 makes paintScene rebuild the back buffer for the new view.
            GameCanvas.paused2 = true;
            GameCanvas.lastAnimId = animId;
        }
        
        // 跟踪白球
        if (animId >= 1 && animId <= 4)
        {
            // Views 1..4 follow the cue ball in whole units, with yaw taken from angle. This runs
            // after the table load, so it overrides that row's x, y and yaw.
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
        // call. Setting paused2 afterwards forces one back-buffer rebuild once this path is left.
        if (animId != 0 && gameState == 3)
        {
            if (GameCanvas.cameraPitch < -80)
            {
            	// Sky scroll: the low 8 bits of yaw minus 24 map onto a 768-pixel strip of 12
            	// tiles of 64. Yaw 24 gives 768, which wraps to tile 0 with no offset; yaw 152
            	// gives 384, which is tile 6.
            	int n = 768 * (256 - (GameCanvas.cameraYaw - 24 & 0xFF)) / 256;
                // Horizon row from the low 8 bits of pitch. Pitch -128 gives 416, the bottom edge,
                // so there is no ground fill; pitch -81 gives 263.
                int n2 = 832 * (256 - (GameCanvas.cameraPitch & 0xFF)) / 256;
                int tile = n / 64;
                int tileOffset = n & 0x3F;
                
                // 绘制背景瓦片（循环）
                for (int i = 0; i < 7; ++i)
                {
                    // Seven 64-pixel tiles (448 pixels) cover the 352-pixel width even with up to
                    // 63 pixels scrolled off the left. The tile index wraps at 12, the length of
                    // rotationTable.
                    tile %= 12;
                    graphics.drawImage(GameCanvas.animFrames[GameCanvas.rotationTable[tile]], -tileOffset + i * 64, -(320 - n2), 4 | 16);
                    ++tile;
                }
                
                // Ground colour fills from the horizon down to the bottom of the 416-pixel screen.
                if (n2 < 416)
                {
                    graphics.setColor(12294519);
                    graphics.fillRect(0, n2, 352, 416 - n2);
                }
            } else
            {
                graphics.setColor(12294519);
                graphics.fillRect(0, 0, 352, 416);
            }
            
            GameCanvas.drawMesh(graphics, GameCanvas.highScores, GameCanvas.cameraPitch, GameCanvas.cameraYaw, GameCanvas.cameraX, GameCanvas.cameraY, 0);
            graphics.setColor(16777215);
            drawSegment(graphics, 6684672, -6488064, -6684672, -6488064, 16777215, true, false);
            GameCanvas.paused2 = true;
        } else
        {
            // 需要重绘时先绘制到后台缓冲区
            if (GameCanvas.paused2)
            {
                // The back buffer is rebuilt only when a view change or mode 3 has asked for it;
                // otherwise the cached image is reused.
                GameCanvas.paused2 = false;

                if (GameCanvas.cameraPitch < -80)
                {
                	int n = 768 * (256 - (GameCanvas.cameraYaw - 24 & 0xFF)) / 256;
                    int n2 = 832 * (256 - (GameCanvas.cameraPitch & 0xFF)) / 256;
                    int tile = n / 64;
                    int tileOffset = n & 0x3F;
                    
                    // 绘制背景瓦片（循环）
                    for (int i = 0; i < 7; ++i)
                    {
                        tile %= 12;
                        GameCanvas.backGraphics.drawImage(GameCanvas.animFrames[GameCanvas.rotationTable[tile]], -tileOffset + i * 64, -(320 - n2), 4 | 16);
                        ++tile;
                    }
                    
                    if (n2 < 416)
                    {
                        GameCanvas.backGraphics.setColor(12294519);
                        GameCanvas.backGraphics.fillRect(0, n2, 352, 416 - n2);
                    }
                } else
                {
                    GameCanvas.backGraphics.setColor(12294519);
                    GameCanvas.backGraphics.fillRect(0, 0, 352, 416);
                }
                
                GameCanvas.drawMesh(GameCanvas.backGraphics, GameCanvas.highScores, GameCanvas.cameraPitch, GameCanvas.cameraYaw, GameCanvas.cameraX, GameCanvas.cameraY, 0);
                
                GameCanvas.backGraphics.setColor(16777215);
                drawSegment(GameCanvas.backGraphics, 6684672, -6488064, -6684672, -6488064, 16777215, true, false);
            }
            // 4 | 16 is the LEFT | TOP anchor, so the buffer covers the screen from its top-left
            // corner.
            graphics.drawImage(GameCanvas.backBuffer, 0, 0, 4 | 16);
        }
    }

}
