/*
 * Plays challenge stages through the real MIDlet, advancing it only by Harness frames and key
 * presses and reading or writing GameCanvas and MenuScreen statics by reflection. startStage and
 * intro walk the career menus to a pyramid slot and wait for the stage dialog. The tests then use
 * MatchTest.layout and shoot to place balls and fire. Those statics outlive each test, so the
 * cheats, the best shots, the unlocked levels and challengeMode are set back before a test ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Challenge stages: the shipped chal.bin, the stage rules, quick match and the second key sequence.
public class ChallengeTest {

    /**
     * Expected shot limit of each stage, indexed by stage id 0 to 20 and compared entry by entry
     * with stageShotLimits in the last test.
     */
    private static final int[] LIMITS = {4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12};

    // Career, London, a challenge level of the pyramid, its intro, the stage's own intro dialog.
    private static void startStage(int slot) throws Exception {
        Harness.start();
        Harness.mainMenu();
        MenuScreen.settings = 7;
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        // The slot is written directly rather than reached with the cursor, so the next FIRE opens
        // that level, whose intro is screen 6.
        MenuScreen.levelIndex = slot;
        Harness.press(Harness.FIRE);
        assertEquals(6, MatchTest.screen());
        Harness.press(Harness.FIRE);
        intro();
        Harness.press(Harness.FIRE);
        // Bounded at 60 frames so a stuck state fails the assert below instead of hanging the
        // test.
        for (int i = 0; i < 60 && GameCanvas.gameState != 3; i++) {
            Harness.frame();
        }
        assertEquals(3, GameCanvas.gameState);
    }

    // Frames until the stage is loaded and shows its intro dialog.
    private static void intro() {
        // Both conditions are needed: state 20 only counts once appMode 4 shows the game has
        // loaded.
        for (int i = 0; i < 100 && (GameCanvas.appMode != 4 || GameCanvas.gameState != 20); i++) {
            Harness.frame();
        }
        assertEquals(20, GameCanvas.gameState);
    }

    private static int coins() throws Exception {
        // coins is private to MenuScreen, so it is read by reflection and unboxed.
        return (Integer) Harness.get(MenuScreen.class, "coins");
    }

    @Test
    public void clearedStageIsPaidKeptAndSaved() throws Exception {
        // London's level 3 plays stage 0: pot the reds in 4 shots.
        startStage(3);
        assertEquals(0, GameCanvas.stageId);
        int before = coins();
        MatchTest.layout(60, 160, 448, new int[]{0, 80, 180});
        // Shot at angle 448 with no draw; 24 is the state the stage reaches when its goal is met.
        assertEquals(24, MatchTest.shoot(0, 24, 22));
        Harness.press(Harness.FIRE);
        MatchTest.leave();
        assertEquals(11, MatchTest.screen());
        // Stage 0 pays 250 coins, marks the level 2 (cleared) and records 1 as its best shot
        // count.
        assertEquals(before + 250, coins());
        assertEquals(2, MenuScreen.unlocked[0][3]);
        assertEquals(1, GameCanvas.bestShots[0]);
        // The menus saved them on the way back.
        GameCanvas.bestShots[0] = 4;
        MenuScreen.unlocked[0][3] = 1;
        MenuScreen.loadRecords();
        assertEquals(1, GameCanvas.bestShots[0]);
        assertEquals(2, MenuScreen.unlocked[0][3]);
        GameCanvas.bestShots[0] = 4;
        MenuScreen.unlocked[0][3] = 1;
    }

    @Test
    public void foulFailsTheStageAndTheMenuOffersObjectiveAndRetry() throws Exception {
        startStage(2);
        // The cue ball alone goes into the top right corner pocket.
        MatchTest.layout(80, 180, 448, new int[]{255, -80, -150});
        // 22 is the failed-stage state; 23 is also accepted so a different outcome stops the loop
        // and fails the assert.
        assertEquals(22, MatchTest.shoot(0, 22, 23));
        for (int i = 0; i < 60 && GameCanvas.gameState != 16; i++) {
            Harness.frame();
        }
        int[] order = (int[]) MatchTest.field("menuEntries");
        // Entry 7 (continue) comes first, then 3, which DOWN and FIRE open as state 21; FIRE
        // returns from it to the menu.
        assertEquals(7, order[0]);
        assertEquals(3, order[1]);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.frame();
        assertEquals(21, GameCanvas.gameState);
        Harness.press(Harness.FIRE);
        assertEquals(16, GameCanvas.gameState);
        // The retry entry (6) is searched for rather than assumed to sit at a fixed index;
        // retrying restarts with gameResult 0 and the shot count back at 1.
        for (int i = 0; i < 8 && order[GameCanvas.menuCursor] != 6; i++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        Harness.frame();
        assertEquals(20, GameCanvas.gameState);
        assertEquals(0, MatchTest.field("gameResult"));
        assertEquals(1, MatchTest.field("shotCount"));
    }

    @Test
    public void shotLimitFailsTheStageUnlessTheSecondKeySequenceLiftsIt() throws Exception {
        // Pass 0 plays without the sequence, pass 1 enters it on the main menu first; cheats[1] is
        // cleared around each pass.
        for (int lifted = 0; lifted < 2; lifted++) {
            Harness.start();
            Harness.mainMenu();
            GameCanvas.cheats[1] = false;
            if (lifted == 1) {
                int[] keys = {Harness.RIGHT, Harness.RIGHT, Harness.UP, Harness.DOWN, Harness.UP, Harness.DOWN};
                for (int key : keys) {
                    Harness.press(key);
                }
                assertTrue(GameCanvas.cheats[1]);
            }
            // London's level 2 plays stage 3: the black in 3 shots. Each shot hits the black
            // cleanly up and down the middle of the table and pots nothing.
            startStage(2);
            assertEquals(3, GameCanvas.stageId);
            int state = 0;
            for (int shot = 1; shot <= 3; shot++) {
                assertEquals(shot, MatchTest.field("shotCount"));
                MatchTest.layout(0, -150, 0, new int[]{255, 0, 0});
                state = MatchTest.shoot(0, 3, 22, 23);
            }
            // After three shots that pot nothing, the limit fails the stage (22) unless the cheat
            // lifts it and play goes back to aiming (3).
            assertEquals(lifted == 0 ? 22 : 3, state);
            GameCanvas.cheats[1] = false;
        }
    }

    @Test
    public void quickMatchPlaysAnOpenStage() throws Exception {
        Harness.start();
        Harness.mainMenu();
        // Three DOWNs reach the quick match item.
        for (int i = 0; i < 3; i++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        intro();
        assertEquals(1, GameCanvas.challengeMode);
        assertEquals(2, GameCanvas.gameMode);
        byte[][] stages = (byte[][]) Harness.get(MenuScreen.class, "stageIds");
        boolean open = false;
        for (int city = 0; city < 3; city++) {
            for (int level = 0; level < 10; level++) {
                // The stage must be one of the 3 by 10 pyramid slots whose level is open.
                open |= stages[city][level] == GameCanvas.stageId && MenuScreen.unlocked[city][level] != 0;
            }
        }
        assertTrue(open);
        // Quit, confirmed, leads back to the main menu.
        Harness.press(Harness.FIRE);
        Harness.frames(30);
        MatchTest.quit();
        assertEquals(2, MatchTest.screen());
    }

    @Test
    public void everyShippedStageIsALegalLayout() throws Exception {
        Harness.start();
        GameTest.start(2, 0);
        int[][] balls = (int[][]) MatchTest.field("ballData");
        int[] targets = (int[]) Harness.get(GameCanvas.class, "stageTargets");
        try {
            // With challengeMode 1, resetTable lays out the stage named by stageId; finally
            // restores normal play.
            GameCanvas.challengeMode = 1;
            for (int stage = 0; stage < 21; stage++) {
                GameCanvas.stageId = stage;
                Harness.call(GameCanvas.class, "resetTable");
                // 254 marks the cue ball's identity, held only by ball 0.
                assertEquals(254, balls[0][17]);
                int target = 0;
                for (int b = 0; b < 16; b++) {
                    if (balls[b][21] == 0) {
                        continue;
                    }
                    // Positions are 16.16 fixed point; shifting right 16 gives whole table units.
                    int x = balls[b][0] >> 16;
                    int y = balls[b][1] >> 16;
                    assertTrue(Math.abs(x) <= 94 && Math.abs(y) <= 194);
                    // Keeps balls out of the corner region beyond 88 across and 188 along.
                    assertFalse(Math.abs(x) > 88 && Math.abs(y) > 188 || Math.abs(x) > 94 && Math.abs(y) < 9);
                    assertTrue(b == 0 || balls[b][17] != 254);
                    for (int o = 0; o < b; o++) {
                        int dx = x - (balls[o][0] >> 16);
                        int dy = y - (balls[o][1] >> 16);
                        // Squared distance of at least 144 keeps centres 12 units apart; dx 7, dy
                        // 9 gives 130 and fails.
                        assertTrue(balls[o][21] == 0 || dx * dx + dy * dy >= 144);
                    }
                    // A negative target accepts any object ball; otherwise only balls of that
                    // identity count.
                    if (b > 0 && (targets[stage] < 0 || balls[b][17] == targets[stage])) {
                        target++;
                    }
                }
                assertTrue(target > 0);
                assertEquals(LIMITS[stage], ((int[]) Harness.get(GameCanvas.class, "stageShotLimits"))[stage]);
            }
        } finally {
            GameCanvas.challengeMode = 0;
        }
    }
}
