import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas
  implements Runnable
{

    public static Pool2 pool;
    public static int keyState;
    private static Font font;
    public static MenuScreen hud;
    public static int frameCount;
    public static int nextMode;
    public static Random random;
    public static SoundManager sound;
    private static int[] sinTable;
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
    public static boolean buttonDown[] = new boolean[3];
    private static int delayTimer;
    private static int enemyCount;
    public static int[] stats;
    private static int[] counters = { 0, 0 };
    private static int aimY;
    private static int aimYAccum;
    private static int aimX;
    private static int aimXAccum;
    private static int aimSide;
    private static int bounceTimer;
    private static int dirY;
    private static char[] digitBuffer;
    private static int angle;
    private static int cueBallState;
    private static int curveOffset;
    private static int curveStep;
    private static int fadeType = 2;
    private static int animId;
    private static int cueSide;
    private static int aimBall;
    private static int animTimer;
    private static int powerTimer;
    private static int chargeFrames;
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
    private static int eventQueue[];
    private static int ballData[][];
    private static int ballIndex;
    private static int frameIndex;
    private static short ballPositions[][];
    private static int ballFlags[];
    private static int bestCost;
    private static int bestDist;
    private static int bestPathLen;
    private static int bestAngle;
    private static int aimLimit;
    public static int boardSize[];
    private static int highScore;
    private static byte fontData[];
    private static byte endData[];
    private static Image iconsImage;
    private static Image buttonImage;
    private static Image hudImage;
    private static int drawOrder[] = new int[6];
    private static int drawCount;
    private static int defaultConfig[] = { 10, 3, 100, 100, 0, 1, 1, 100, 12 };
    private static int spare;
    private static int history[] = new int[32];



    /**
     * Advances the shot state machine by one frame. Most handlers zero keyState after acting on a
     * press, so one press triggers one step, not one per frame.
     */
    private static void updateState()
    {
        System.out.println((new StringBuffer()).append("m_gameShotMode= ").append(gameState).toString());
        switch(gameState)
        {
        case 0: // '\0'
            keyState = 0;
            animId = cueSide;
            // cameraY2 holds the player who took the previous turn (set in state 2), so the
            // 25-frame pause happens only when the turn has passed to the other player in mode 1.
            if(gameMode == 1 && currentPlayer != cameraY2)
            {
                timer = 25;
            } else
            {
                timer = 0;
            }
            gameState = 1;
            return;

        case 1: // '\001'
            animId = cueSide;
            timer--;
            if(timer >= 0)
            {
                return;
            }
            // Level 0 sends only lastResult 4 to placement state 11; other levels send any result
            // from 1 to 4 there.
            if(level == 0)
            {
                if(lastResult == 4)
                {
                    gameState = 11;
                    timer = 25;
                    return;
                }
                gameState = 2;
                return;
            }
            if(lastResult > 0 && lastResult < 5)
            {
                gameState = 11;
                timer = 25;
                return;
            }
            gameState = 2;
            return;

        case 2: // '\002'
            animId = cueSide;
            lastResult = 0;
            power = 0;
            // Percentages are guarded against a zero shot count. For example, 3 of 4 gives (3 *
            // 100) / 4 = 75, truncated by integer division.
            if(stats[0] > 0)
                stats[4] = (stats[2] * 100) / stats[0];
            else
                stats[4] = 0;
            if(stats[1] > 0)
                stats[5] = (stats[3] * 100) / stats[1];
            else
                stats[5] = 0;
            if(level == 0 || level == 1)
            {
                int count = 0;
                bossX = counters[currentPlayer];
                // Index 0 is skipped because ballData[0] is the ball struck in state 10. A
                // negative bossX counts every live ball whose field 17 is not 255; otherwise it
                // counts only balls whose field 17 matches bossX.
                for(int i = 1; i < 16; i++)
                    if(ballData[i][21] != 0 && (bossX < 0 && ballData[i][17] != 255 || ballData[i][17] == bossX))
                        count++;

                // 255 marks that no live ball matched.
                if(count == 0)
                    bossX = 255;
            } else
            {
                bossX = ballsRemaining;
            }
            cameraY2 = currentPlayer;
            // In mode 0, player 1 takes no key input. It waits boardSize[8] frames in state 7,
            // picks an angle, waits 25 more frames in state 8, and then shoots from state 10.
            if(gameMode == 0 && currentPlayer == 1)
            {
                timer = boardSize[8];
                gameState = 7;
                aimBall = -1;
                return;
            }
            // The shifts keep 8 of the 16 fraction bits of the 16.16 position. The mask keeps the
            // angle in 0..511, a full turn of 512 steps.
            angle = atan2Angle(ballData[0][0] >> 8, -(ballData[0][1] >> 8)) & 0x1ff;
            if(gameMode == 0 && (MenuScreen.flags & 4) == 0)
            {
                // When bit 4 of MenuScreen.flags is clear, a suggested shot is computed with
                // defaultConfig and traced. State 33 then waits for a confirm before normal aiming
                // in state 3.
                if(chooseTarget(defaultConfig) >= 0)
                {
                    tracePath(bestAngle, isqrt(bestDist) - 6);
                    if(ballData[0][1] < 0)
                        animId = 5;
                    else
                        animId = 6;
                    gameState = 33;
                    return;
                }
                gameState = 3;
                return;
            }
            gameState = 3;
            return;

        case 3: // '\003'
            animId = cueSide;
            if((keyState & 2) != 0)
            {
                chargeFrames++;
                // A press rotates on its first frame, pauses on frames 2 and 3, and then repeats
                // every frame, so a tap gives exactly one step.
                if(chargeFrames > 3 || chargeFrames == 1)
                {
                    powerTimer++;
                    // The step grows while the key is held and stops growing at powerTimer 16.
                    // With animId 0 the step goes 2, 4, 6; otherwise it reaches (16/4 + 1) * 2 =
                    // 10.
                    if(powerTimer > 16)
                        powerTimer = 16;
                    if(animId == 0)
                        angle += (powerTimer / 8 + 1) * 2;
                    else
                        angle += (powerTimer / 4 + 1) * 2;
                    angle &= 0x1ff;
                }
            } else
            if((keyState & 1) != 0)
            {
                chargeFrames++;
                if(chargeFrames > 3 || chargeFrames == 1)
                {
                    powerTimer++;
                    if(powerTimer > 16)
                        powerTimer = 16;
                    if(animId == 0)
                        angle -= (powerTimer / 8 + 1) * 2;
                    else
                        angle -= (powerTimer / 4 + 1) * 2;
                    angle &= 0x1ff;
                }
            } else
            {
                // Releasing both keys restarts the acceleration from the smallest step.
                powerTimer = 0;
                chargeFrames = 0;
            }
            if((keyState & 4) != 0)
            {
                // cueSide is kept within 0..2 and is restored into animId at the start of most
                // states.
                animId--;
                if(animId < 0)
                    animId = 0;
                cueSide = animId;
                keyState = 0;
            }
            if((keyState & 8) != 0)
            {
                animId++;
                if(animId > 2)
                    animId = 2;
                cueSide = animId;
                keyState = 0;
            }
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                dirY = 0;
                gameState = 4;
                keyState = 0;
            }
            if((keyState & 32) != 0)
            {
                // cameraX2 records the state to resume when the menu (state 16) is closed with
                // entry 0 or 7.
                cameraX2 = gameState;
                buildDrawOrder();
                gameState = 16;
                keyState = 0;
            }
            return;

        case 5: // '\005'
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                gameState = 6;
                powerStep = 0;
                power = 0;
                keyState = 0;
            }
            if((keyState & 32) != 0)
            {
                dirY = 0;
                gameState = 4;
                keyState = 0;
            }
            return;

        case 6: // '\006'
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                // Charged power is quartered and never goes below 2.
                power /= 4;
                if(power < 2)
                    power = 2;
                gameState = 10;
                keyState = 0;
            } else
            {
                // The step grows by 1 each frame up to 16. Once the total reaches 240, the shot
                // fires on its own with power 240 / 4 = 60, the same cap used for the computer's
                // shots.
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

        case 4: // '\004'
        {
            // In aimSide mode, left and right only flip the sign and key 8 leaves the mode. In
            // bounceTimer mode, only key 4 leaves.
            if(aimSide != 0)
            {
                if((keyState & 1) != 0 && aimSide < 0)
                    aimSide = -aimSide;
                if((keyState & 2) != 0 && aimSide > 0)
                    aimSide = -aimSide;
                if((keyState & 8) != 0)
                    dirY = aimSide = 0;
            } else
            if(bounceTimer != 0)
            {
                if((keyState & 4) != 0)
                    dirY = bounceTimer = 0;
            } else
            {
                // the cue tip offset stays inside a circle of radius 8
                boolean atEdge = false;
                if((keyState & 1) != 0)
                {
                    // Key 1 and key 2 move aimX; key 4 raises aimY and key 8 lowers it. Each axis
                    // is limited to ±isqrt(64 - other²).
                    aimX = (aimXAccum -= 1) / 1;
                    int i = -isqrt(64 - aimY * aimY);
                    if(aimX < i)
                    {
                        aimXAccum = (int)(aimX = i) * 1;
                    }
                }
                if((keyState & 2) != 0)
                {
                    aimX = (aimXAccum += 1) / 1;
                    int i = isqrt(64 - aimY * aimY);
                    if(aimX > i)
                    {
                        aimXAccum = (int)(aimX = i) * 1;
                    }
                }
                if((keyState & 4) != 0)
                {
                    aimY = (aimYAccum += 1) / 1;
                    int i = isqrt(64 - aimX * aimX);
                    if(aimY > i)
                    {
                        aimYAccum = i * 1;
                        aimY = i;
                        atEdge = true;
                    }
                }
                if((keyState & 8) != 0)
                {
                    aimY = (aimYAccum -= 1) / 1;
                    int i = -isqrt(64 - aimX * aimX);
                    if(aimY < i)
                    {
                        aimYAccum = i * 1;
                        aimY = i;
                        atEdge = true;
                    }
                }
                // dirY counts consecutive frames spent pushing aimY against the rim. After more
                // than 4 such frames, key 4 enters aimSide mode (128) and key 8 enters bounceTimer
                // mode (64). Leaving the rim resets the count.
                if(atEdge)
                {
                    if(++dirY > 4)
                        if((keyState & 4) != 0)
                            aimSide = 128;
                        else
                            bounceTimer = 64;
                } else
                {
                    dirY = 0;
                }
            }
            // Confirming moves on to state 5, which starts charging in state 6; back returns to
            // angle aiming in state 3.
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                gameState = 5;
                keyState = 0;
            }
            if((keyState & 32) != 0)
            {
                gameState = 3;
                keyState = 0;
            }

            return;
        }

        case 10: // '\n'
            if(gameMode == 0 && currentPlayer == 1)
            {
                if(alive)
                {
                    power = 60;
                } else
                {
                    if(aimLimit < 0)
                    {
                        power = 60;
                    } else
                    {
                        // The factor 512 - (bestCost >> 8) over 256 scales the path term. With
                        // bestCost >> 8 equal to 0, i is 2 * isqrt(bestPathLen).
                        int i = (isqrt(bestPathLen) * (256 + (256 - (bestCost >> 8)))) >> 8;
                        power = 4 + (isqrt(bestDist) >> 4) + (i >> 4);
                    }
                    // A nonzero boardSize[4] adds random spread only to shots above power 8.
                    // (nextInt() & 63) lies in 0..63, so the amount ranges from 0 to
                    // |boardSize[4]| - 1 when |boardSize[4]| is 64 or less. A negative value
                    // lowers power and a positive value raises it.
                    if(boardSize[4] != 0 && power > 8)
                        if(boardSize[4] < 0)
                            power -= (random.nextInt() & 63) % -boardSize[4];
                        else
                            power += (random.nextInt() & 63) % boardSize[4];
                }
                if(power >= 60)
                    power = 60;
                aimY = aimYAccum = aimX = aimXAccum = aimSide = bounceTimer = 0;
            }
            // Both special modes drop the tip offset, so they never add the spin of fields 14 and
            // 15.
            if(aimSide != 0 || bounceTimer != 0)
                aimXAccum = aimX = aimYAccum = aimY = 0;
            SoundManager.play(0, false);
            stats[0 + currentPlayer]++;
            // aimSide mode halves power, since 30 / 60 is one half.
            if(aimSide != 0)
                power = (power * 30) / 60;
            // Direction is the negated angle wrapped to 0..511. Adding 128, a quarter of 512,
            // reads the cosine from the same sine table.
            int dir = -angle & 0x1ff;
            // Spin scales with both power and offset. For example, power 60 with aimY 8 gives 60 *
            // 8 * 64 / 35 = 877.
            ballData[0][14] = (power * aimY * 64) / 35;
            ballData[0][15] = (power * aimX * 64) / 35;
            ballData[0][16] = aimSide;
            ballData[0][9] = sinTable[dir & 0x1ff];
            ballData[0][10] = sinTable[(dir + 128) & 0x1ff];
            ballData[0][3] = ballData[0][9] * power;
            ballData[0][4] = ballData[0][10] * power;
            if(bounceTimer != 0)
                ballData[0][5] = (power / 3) << 16;
            ballData[0][22] = 1;
            // Field 24 is cleared on all 16 balls before the new shot is simulated.
            for(int i = 0; i < 16; i++)
                ballData[i][24] = 0;

            // The aim resets to the center so the next shot starts from a neutral offset.
            aimY = aimYAccum = aimX = aimXAccum = aimSide = bounceTimer = 0;
            curveOffset = 0;
            highScore = 1;
            animTimer = 0;
            animId = 7;
            gameState = 12;
            ballIndex = 0;
            frameIndex = -1;
            eventCount = 0;
            bossHealth = -1;
            return;

        case 7: // '\007'
            if((keyState & 32) != 0)
            {
                cameraX2 = gameState;
                buildDrawOrder();
                gameState = 16;
                return;
            }
            timer--;
            if(timer == 0)
            {
                chooseTarget(boardSize);
                angle = bestAngle;
                timer = 25;
                gameState = 8;
                aimBall = -1;
            }
            return;

        case 8: // '\b'
            if((keyState & 32) != 0)
            {
                cameraX2 = gameState;
                buildDrawOrder();
                gameState = 16;
                return;
            }
            timer--;
            if(timer == 0)
                gameState = 10;
            return;

        case 25: // '\031'
            if((keyState & 4) != 0 && drawState > 0)
            {
                drawState--;
                keyState = 0;
            }
            if((keyState & 8) != 0 && drawState < 6)
            {
                drawState++;
                keyState = 0;
            }
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                keyState = 0;
                buildDrawOrder();
                gameState = 16;
            }
            return;

        case 11: // '\013'
        {
            if(gameMode == 0 && currentPlayer == 1)
            {
                findBestStart();
                moveCursor(ballData[0][0], ballData[0][1]);
                gameState = 2;
                aimBall = -1;
            } else
            {
                animId = 0;
                int i = ballData[0][0];
                int k = ballData[0][1];
                // Each held arrow moves the placed ball by 0x40000, which is 4 whole units in
                // 16.16.
                if((keyState & 1) != 0)
                    i -= 0x40000;
                if((keyState & 2) != 0)
                    i += 0x40000;
                if((keyState & 8) != 0)
                    k -= 0x40000;
                if((keyState & 4) != 0)
                    k += 0x40000;
                // The move is applied only when checkPosition returns 0; otherwise the ball stays
                // where it was.
                if(checkPosition(0, i, k) == 0)
                    moveCursor(i, k);
                if((keyState & 64) != 0 || (keyState & 16) != 0)
                {
                    gameState = 2;
                    keyState = 0;
                }
            }
            // Adding 32768 before shifting rounds to the nearest whole unit. For example, 0x18000
            // (1.5) becomes 2.
            ballPositions[ballIndex][0] = (short)((ballData[0][0] + 32768) >> 16);
            ballPositions[ballIndex][1] = (short)((ballData[0][1] + 32768) >> 16);
            ballPositions[ballIndex][2] = (short)((ballData[0][2] + 32768) >> 16);
            ballPositions[ballIndex][48] = 0;
            return;
        }

        case 16: // '\020'
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                SoundManager.play(2, false);
                keyState = 0;
                switch(drawOrder[drawState])
                {
                case 0: // '\0'
                case 7: // '\007'
                    if(cueBallState != 0)
                    {
                        if(gameMode == 0)
                            if(cueBallState == 2)
                            {
                                MenuScreen.completeStage();
                                fadeType = 11;
                            } else
                            {
                                fadeType = 5;
                            }
                        else
                            fadeType = 2;
                        nextMode = 2;
                        setMode(1);
                        return;
                    }
                    gameState = cameraX2;
                    break;

                case 1: // '\001'
                    drawState = 0;
                    gameState = 25;
                    break;

                case 2: // '\002'
                    resetGame();
                    break;

                case 3: // '\003'
                    gameState = 19;
                    break;

                case 4: // '\004'
                    curveOffset = 0;
                    curveStep = 10;
                    animId = 7;
                    // ballIndex cycles through the 24 rows of ballPositions; state 32 steps it
                    // back the same way on exit.
                    ballIndex++;
                    if(ballIndex == 24)
                        ballIndex = 0;
                    gameState = 32;
                    break;

                case 5: // '\005'
                    gameState = 17;
                    break;

                case 6: // '\006'
                    clearScoreCounts();
                    resetTable();
                    gameState = 18;
                    break;
                }
            }
            if((keyState & 4) != 0 && drawState > 0)
            {
                drawState--;
                keyState = 0;
            }
            // drawCount comes from buildDrawOrder, so the cursor stays on a built entry.
            if((keyState & 8) != 0 && drawState < drawCount - 1)
            {
                drawState++;
                keyState = 0;
            }
            return;

        case 17: // '\021'
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                SoundManager.play(2, false);
                keyState = 0;
                if(gameMode == 0 && buttonDown[2])
                {
                    MenuScreen.completeStage();
                    fadeType = 11;
                } else
                if(gameMode == 0)
                    fadeType = 5;
                nextMode = 2;
                setMode(1);
                return;
            }
            if((keyState & 32) != 0)
            {
                SoundManager.play(2, false);
                keyState = 0;
                buildDrawOrder();
                gameState = 16;
            }
            return;

        case 20: // '\024'
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                SoundManager.play(2, false);
                keyState = 0;
                gameState = 0;
            }
            return;

        case 21: // '\025'
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                SoundManager.play(2, false);
                keyState = 0;
                buildDrawOrder();
                gameState = 16;
            }
            return;

        case 22: // '\026'
            timer--;
            if(timer == 0)
            {
                buildDrawOrder();
                gameState = 16;
            }
            return;

        case 23: // '\027'
            delayTimer--;
            if(delayTimer < 0)
            {
                SoundManager.play(3, false);
                gameState = 24;
            }
            return;

        case 24: // '\030'
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                keyState = 0;
                buildDrawOrder();
                gameState = 16;
            }
            return;

        case 26: // '\032'
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                keyState = 0;
                timer = 25;
                gameState = 11;
            }
            return;

        case 27: // '\033'
            if((keyState & 4) != 0 && drawState > 0)
            {
                drawState--;
                keyState = 0;
            }
            if((keyState & 8) != 0 && drawState < 1)
            {
                drawState++;
                keyState = 0;
            }
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                // Each queued event below 2 takes one from stats[6 + currentPlayer], and each
                // event equal to the chosen value gives one back.
                for(int j = 0; j < eventCount; j++)
                {
                    if(eventQueue[j] < 2)
                        stats[6 + currentPlayer]--;
                    if(eventQueue[j] == drawState)
                        stats[6 + currentPlayer]++;
                }

                counters[currentPlayer] = drawState;
                // The other player gets the opposite choice: 0 becomes 1 and 1 becomes 0.
                counters[currentPlayer ^ 1] = drawState ^ 1;
                keyState = 0;
                gameState = 0;
            }
            return;

        case 28: // '\034'
            if((keyState & 4) != 0 && drawState > 0)
            {
                drawState--;
                keyState = 0;
            }
            if((keyState & 8) != 0 && drawState < 2)
            {
                drawState++;
                keyState = 0;
            }
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                if(drawState == 0);
                if(drawState == 1)
                {
                    resetTable();
                    lastResult = 4;
                }
                if(drawState == 2)
                {
                    resetTable();
                    lastResult = 4;
                    cameraY2 = currentPlayer;
                    currentPlayer ^= 1;
                }
                if(ballData[0][21] == 0)
                {
                    allowSpin = inDeployment = true;
                    placeFirstUnit();
                    lastResult = 4;
                }
                keyState = 0;
                gameState = 0;
            }
            return;

        case 29: // '\035'
            if((keyState & 4) != 0 && drawState > 0)
            {
                drawState--;
                keyState = 0;
            }
            if((keyState & 8) != 0 && drawState < 1)
            {
                drawState++;
                keyState = 0;
            }
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                if(drawState == 0)
                    bossY = 1;
                keyState = 0;
                gameState = 0;
            }
            return;

        case 30: // '\036'
            if((keyState & 4) != 0 && drawState > 0)
            {
                drawState--;
                keyState = 0;
            }
            if((keyState & 8) != 0 && drawState < 1)
            {
                drawState++;
                keyState = 0;
            }
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                if(drawState == 0)
                {
                    // The player who just played is stored in cameraY2 before the turn is handed
                    // over.
                    cameraY2 = currentPlayer;
                    currentPlayer ^= 1;
                }
                keyState = 0;
                gameState = 0;
            }
            return;

        case 32: // ' '
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                animId++;
                if(animId > 14)
                    animId = 7;
                keyState = 0;
            }
            if((keyState & 32) != 0)
            {
                ballIndex--;
                if(ballIndex < 0)
                    ballIndex = 23;
                buildDrawOrder();
                gameState = 16;
                animId = cueSide;
            }
            return;

        case 33: // '!'
            if((keyState & 64) != 0 || (keyState & 16) != 0)
            {
                animId = cueSide;
                gameState = 3;
                keyState = 0;
            }
            return;
        }
    }

    /**
     * Draws the turn indicators and the ball strip at row y. Each frame in endData and fontData
     * takes 4 bytes: width, height, and x and y offsets into the sheet. Clipping to width × height
     * at the destination and drawing the whole sheet shifted by the offsets shows only that frame.
     * Anchor 20 is TOP | LEFT.
     */
    private static void drawHud(Graphics g, int y)
    {
        if(gameMode != 3)
        {
            int leftX = 1;
            int leftFrame = 0 << 2;

            g.setClip(leftX, y, endData[leftFrame + 0] & 255, endData[leftFrame + 1] & 255);
            g.drawImage(hudImage, leftX - (endData[leftFrame + 2] & 255), y - (endData[leftFrame + 3] & 255), 20);
            if(aiMode == 1 || level != 2)
            {
                int icon = counters[0];
                if(bossPhase != 0 && bossTimer == 0 && currentPlayer == 0)
                    icon = 2;
                if(icon >= 0 && icon < 3)
                {
                    int iconX = leftX + (endData[0] & 255) + 2;
                    int iconFrame = icon << 2;

                    g.setClip(iconX, y, fontData[iconFrame + 0] & 255, fontData[iconFrame + 1] & 255);
                    g.drawImage(iconsImage, iconX - (fontData[iconFrame + 2] & 255), y - (fontData[iconFrame + 3] & 255), 20);
                }
            }

            if(aiMode != 1)
            {
                int rightFrame = 1 << 2;
                // The right-hand frame is aligned so that its right edge falls 1 pixel inside x =
                // 352.
                int rightX = 352 - ((endData[rightFrame + 0] & 255) + 1);

                g.setClip(rightX, y, endData[rightFrame + 0] & 255, endData[rightFrame + 1] & 255);
                g.drawImage(hudImage, rightX - (endData[rightFrame + 2] & 255), y - (endData[rightFrame + 3] & 255), 20);

                if(level != 2)
                {
                    int icon = counters[1];
                    if(bossPhase != 0 && bossTimer == 0 && currentPlayer == 1)
                        icon = 2;
                    if(icon >= 0 && icon < 3)
                    {
                        int iconFrame = icon << 2;
                        int iconX = 352 - (1 + (endData[4] & 255) + (fontData[iconFrame + 0] & 255) + 2);

                        g.setClip(iconX, y, fontData[iconFrame + 0] & 255, fontData[iconFrame + 1] & 255);
                        g.drawImage(iconsImage, iconX - (fontData[iconFrame + 2] & 255), y - (fontData[iconFrame + 3] & 255), 20);
                    }
                }
            } else
            {
                int textX = 350;

                g.setGrayScale(255);
                g.setFont(font);
                g.setClip(0, 0, 352, 416);
                // Two digits are drawn, with a blank tens place below 10, so this layout fits
                // counts from 0 to 99. Anchor 24 is TOP | RIGHT, so the text ends at x = 350.
                if(enemyCount >= 10)
                {
                    digitBuffer[0] = (char)((enemyCount / 10) + 48);
                } else
                {
                    digitBuffer[0] = ' ';
                }
                digitBuffer[1] = (char)((enemyCount % 10) + 48);
                g.drawChars(digitBuffer, 0, 5, textX, y, 24);
            }

            int markerFrame = 2 << 2;
            int markerX;
            // The marker frame sits below the player frame (offset by endData[1], the first
            // frame's height) on the side of the player whose turn it is.
            if(currentPlayer == 0)
                markerX = 1;
            else
                markerX = 352 - ((endData[markerFrame + 0] & 255) + 1);

            g.setClip(markerX, y + (endData[1] & 255), endData[markerFrame + 0] & 255, endData[markerFrame + 1] & 255);
            g.drawImage(hudImage, markerX - (endData[markerFrame + 2] & 255), (y + (endData[1] & 255)) - (endData[markerFrame + 3] & 255), 20);
        }

        if(aiMode != 1 && level == 2)
        {
            int width = 18;
            // Three 18-pixel cells are centered: (352 - 54) / 2 = 149.
            int xpos = (352 - width * 3) / 2;

            g.setClip(xpos - 1, 0, width * 3 + 1, 416);
            g.setGrayScale(255);
            if(ballsRemaining > 7)
            {
                // Above 7, the highlight box and xpos move right by one cell per extra ball. For
                // example, 9 balls put xpos at 149 + 36 = 185.
                g.fillRect((xpos - 1) + (ballsRemaining - 7) * width, y - 1, width + 1, width + 1);
                xpos += (ballsRemaining - 7) * width;
            } else
            {
                g.fillRect(xpos - 1, y - 1, width + 1, width + 1);
            }
            // The strip image is shifted left by (ballsRemaining - 1) cells, so cell
            // ballsRemaining lands at xpos. With 9 balls, the image is drawn at 185 - 144 = 41.
            g.drawImage(buttonImage, xpos - (ballsRemaining - 1) * width, y, 20);
        }
    }
}
