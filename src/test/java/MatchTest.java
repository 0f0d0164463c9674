import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

// Matches to their end, through the real MIDlet: the rule sets, the computer, the career.
public class MatchTest {

    private static int[][] balls;

    @After
    public void soundOff() {
        SoundManager.setEnabled(false);
    }

    static Object field(String name) throws Exception {
        return Harness.get(GameCanvas.class, name);
    }

    /**
     * Leaves on the table only the cue ball and the balls given as {identity, x, y} (field 17),
     * after the break, and sets up the shot again (state 2) with the aim along angle.
     */
    static void layout(int cueX, int cueY, int angle, int[]... others) throws Exception {
        balls = (int[][]) field("ballData");
        boolean[] used = new boolean[16];
        for (int b = 1; b < 16; b++) {
            balls[b][21] = 0;
        }
        put(0, cueX, cueY);
        for (int[] other : others) {
            for (int b = 1; b < 16; b++) {
                if (!used[b] && balls[b][17] == other[0]) {
                    used[b] = true;
                    put(b, other[1], other[2]);
                    break;
                }
            }
        }
        Harness.set(GameCanvas.class, "breakShot", false);
        Harness.set(GameCanvas.class, "rackUntouched", false);
        GameCanvas.gameState = 2;
        Harness.frame();
        assertEquals(3, GameCanvas.gameState);
        Harness.set(GameCanvas.class, "angle", angle);
    }

    static void put(int ball, int x, int y) {
        balls[ball][21] = 1;
        balls[ball][0] = x << 16;
        balls[ball][1] = y << 16;
    }

    // The shot at full power (or with draw), then frames until one of the states is reached.
    static int shoot(int draw, int... until) throws Exception {
        Harness.press(Harness.FIRE);
        for (int i = 0; i < draw; i++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        for (int frame = 0; frame < 3000; frame++) {
            Harness.frame();
            for (int state : until) {
                if (GameCanvas.gameState == state) {
                    return state;
                }
            }
        }
        fail("state " + GameCanvas.gameState);
        return -1;
    }

    // The game-over menu's continue, then frames until the menus are back.
    static void leave() throws Exception {
        for (int i = 0; i < 200 && GameCanvas.gameState != 16; i++) {
            Harness.frame();
        }
        assertEquals(7, ((int[]) field("menuEntries"))[0]);
        Harness.press(Harness.FIRE);
        toMenus();
    }

    // The in-game menu's quit, confirmed, then frames until the menus are back.
    static void quit() throws Exception {
        Harness.press(Harness.RIGHT_SOFT);
        int[] order = (int[]) field("menuEntries");
        for (int i = 0; i < 8 && order[GameCanvas.menuCursor] != 5; i++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        toMenus();
    }

    private static void toMenus() {
        for (int i = 0; i < 100 && GameCanvas.appMode != 2; i++) {
            Harness.frame();
        }
        assertEquals(2, GameCanvas.appMode);
    }

    static int screen() throws Exception {
        return (Integer) Harness.get(MenuScreen.class, "screenId");
    }

    // The black (the 9 in Los Angeles) in front of the top right corner pocket, the cue behind it.
    private static void potTheBlack(int group) throws Exception {
        int shooter = GameCanvas.currentPlayer;
        int[] groups = (int[]) field("groups");
        groups[shooter] = group;
        groups[shooter ^ 1] = group ^ 1;
        Harness.set(GameCanvas.class, "lowestBall", 255);
        layout(60, 160, 448, new int[]{255, 80, 180}, new int[]{0, -80, -150});
    }

    @Test
    public void twoPlayerGamesEndWithTheWinner() throws Exception {
        for (int city = 0; city < 3; city++) {
            GameTest.start(1, city);
            GameTest.place();
            int shooter = GameCanvas.currentPlayer;
            // Group 1 has no ball left, so the black is the legal target.
            potTheBlack(1);
            if (city == 2) {
                // Only the 9 is left: the HUD strip highlights the 9, its third cell.
                Harness.frame();
                assertEquals(0xffffff, Harness.pixel(184, 0));
            }
            assertEquals(15, shoot(0, 15, 13));
            assertEquals(6, field("lastResult"));
            assertEquals(shooter, GameCanvas.currentPlayer);
            leave();
            assertEquals(2, screen());
        }
    }

    @Test
    public void practiceEndsWithTheBlack() throws Exception {
        GameTest.start(2, 0);
        GameTest.place();
        layout(60, 160, 448, new int[]{255, 80, 180});
        assertEquals(15, shoot(0, 15));
        leave();
        assertEquals(2, screen());
    }

    // Career, London, the stake level 1, its opponent and the stake: the match starts.
    private static int[] stakeMatch() throws Exception {
        Harness.start();
        Harness.mainMenu();
        Harness.set(MenuScreen.class, "coins", 1000);
        MenuScreen.settings = 7;
        MenuScreen.unlocked[0][1] = 1;
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        MenuScreen.levelIndex = 1;
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        assertEquals(8, screen());
        int stake = ((int[]) Harness.get(MenuScreen.class, "stakeOptions"))[0];
        byte[][] attempts = (byte[][]) Harness.get(MenuScreen.class, "attempts");
        int tried = attempts[0][1];
        Harness.press(Harness.FIRE);
        // The stake leaves the coins and the attempt is counted.
        assertEquals(1000 - stake, Harness.get(MenuScreen.class, "coins"));
        assertEquals(tried + 1, attempts[0][1]);
        GameTest.loaded();
        return new int[]{stake, ((byte[][]) Harness.get(MenuScreen.class, "wins"))[0][1]};
    }

    // The human breaks off and aims.
    private static void humanAims() throws Exception {
        GameCanvas.currentPlayer = 0;
        GameTest.breakOff();
        GameTest.place();
    }

    @Test
    public void careerMatchWonPaysAndCompletesTheLevel() throws Exception {
        int[] before = stakeMatch();
        // The human breaks off, then pots the black.
        humanAims();
        potTheBlack(1);
        assertEquals(15, shoot(0, 15, 13));
        leave();
        assertEquals(11, screen());
        assertTrue((Integer) Harness.get(MenuScreen.class, "coins") > 1000);
        assertEquals(2, MenuScreen.unlocked[0][1]);
        assertEquals(before[1] + 1, ((byte[][]) Harness.get(MenuScreen.class, "wins"))[0][1]);
    }

    @Test
    public void careerMatchLostGoesBackToThePyramid() throws Exception {
        int[] before = stakeMatch();
        humanAims();
        // The human's group still has a ball: potting the black loses.
        potTheBlack(0);
        assertEquals(13, shoot(0, 13, 15));
        assertEquals(5, field("lastResult"));
        leave();
        assertEquals(5, screen());
        assertEquals(1000 - before[0], Harness.get(MenuScreen.class, "coins"));
        assertEquals(1, MenuScreen.unlocked[0][1]);
    }

    @Test
    public void thirdKeySequenceMakesQuittingAWin() throws Exception {
        Harness.start();
        Harness.mainMenu();
        int[] keys = {Harness.DOWN, Harness.DOWN, Harness.LEFT, Harness.RIGHT, Harness.LEFT, Harness.RIGHT};
        for (int key : keys) {
            Harness.press(key);
        }
        assertTrue(GameCanvas.cheats[2]);
        try {
            stakeMatch();
            humanAims();
            quit();
            assertEquals(11, screen());
            assertEquals(2, MenuScreen.unlocked[0][1]);
        } finally {
            GameCanvas.cheats[2] = false;
        }
    }

    @Test
    public void shotHintShowsASuggestedShot() throws Exception {
        stakeMatch();
        GameCanvas.currentPlayer = 0;
        MenuScreen.settings = 3;
        GameTest.breakOff();
        Harness.press(Harness.FIRE);
        for (int i = 0; i < 60 && GameCanvas.gameState != 33; i++) {
            Harness.frame();
        }
        assertEquals(33, GameCanvas.gameState);
        assertTrue((Integer) field("pathPointCount") >= 2);
        Harness.press(Harness.FIRE);
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void computerPlacesAimsAndShoots() throws Exception {
        stakeMatch();
        GameCanvas.currentPlayer = 1;
        Harness.press(Harness.FIRE);
        boolean thought = false;
        for (int frame = 0; frame < 300 && GameCanvas.gameState != 12; frame++) {
            Harness.frame();
            thought |= GameCanvas.gameState == 8;
        }
        assertTrue(thought);
        assertEquals(12, GameCanvas.gameState);
        assertEquals(1, GameCanvas.stats[1]);
    }

    @Test
    public void computerAimsBesideABlockingBall() throws Exception {
        GameTest.start(1, 0);
        GameTest.place();
        // A red on a diagonal from the cue ball, the black just short of it on the line: no pot
        // is open, so the safety shot aims beside the red, past the black.
        layout(-60, -120, 0, new int[]{0, 0, -60}, new int[]{255, -8, -76});
        Harness.set(GameCanvas.class, "targetColor", -1);
        int[] config = {0, 0, 100, 100, 0, 0, 0, 1, 1};
        int red = (Integer) Harness.call(GameCanvas.class, "chooseTarget", (Object) config);
        assertTrue(red > 0);
        assertEquals(0, balls[red][17]);
        assertEquals(-1, field("bestPocket"));
    }

    @Test
    public void scratchIsPenalisedByEachRuleSet() throws Exception {
        for (int city = 0; city < 3; city++) {
            GameTest.start(1, city);
            GameTest.place();
            int shooter = GameCanvas.currentPlayer;
            balls = (int[][]) field("ballData");
            // After the break, the cue ball alone goes into the top right corner pocket.
            put(0, 80, 180);
            Harness.set(GameCanvas.class, "breakShot", false);
            Harness.set(GameCanvas.class, "baulkOnly", city == 0);
            Harness.set(GameCanvas.class, "angle", 448);
            assertEquals(13, shoot(0, 13));
            assertEquals(4, field("lastResult"));
            assertEquals(11, shoot(0, 11, 2, 3));
            assertEquals(shooter ^ 1, GameCanvas.currentPlayer);
            // London: two visits, from the D; New York and Los Angeles: ball in hand anywhere.
            assertEquals(city == 0 ? 1 : 0, field("twoVisits"));
            assertEquals(city == 0, field("baulkOnly"));
        }
    }

    @Test
    public void bothGroupsPottedLetThePlayerChoose() throws Exception {
        GameTest.start(1, 0);
        GameTest.place();
        int shooter = GameCanvas.currentPlayer;
        // A red and a yellow on the top cushion, the cue ball between them: a full hit on the
        // red with draw pots both.
        layout(0, 190, 384, new int[]{0, 60, 190}, new int[]{1, -60, 190});
        assertEquals(27, shoot(8, 27, 13, 0));
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        int[] groups = (int[]) field("groups");
        assertEquals(1, groups[shooter]);
        assertEquals(0, groups[shooter ^ 1]);
    }

    @Test
    public void nineBallPushOutIsOfferedAndAnswered() throws Exception {
        GameTest.start(1, 2);
        GameTest.place();
        // The break, straight at the rack.
        assertEquals(29, shoot(0, 29, 13, 14, 15));
        int pusher = GameCanvas.currentPlayer;
        Harness.press(Harness.FIRE);
        assertEquals(1, field("pushOut"));
        for (int i = 0; i < 60 && GameCanvas.gameState != 3; i++) {
            Harness.frame();
        }
        assertEquals(pusher, GameCanvas.currentPlayer);
        assertEquals(30, shoot(0, 30, 13, 15));
        assertEquals(pusher ^ 1, GameCanvas.currentPlayer);
        // The reply hands the shot back to the pusher.
        Harness.press(Harness.FIRE);
        assertEquals(pusher, GameCanvas.currentPlayer);
    }

    @Test
    public void statisticsCountShotsAndPots() throws Exception {
        GameTest.start(2, 0);
        GameTest.place();
        int p = GameCanvas.currentPlayer;
        layout(60, 160, 448, new int[]{0, 80, 180}, new int[]{1, -80, -150});
        assertEquals(3, shoot(0, 3, 11));
        assertEquals(1, GameCanvas.stats[p]);
        assertEquals(1, GameCanvas.stats[2 + p]);
        assertEquals(1, GameCanvas.stats[6 + p]);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(1, ((int[]) field("menuEntries"))[1]);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(25, GameCanvas.gameState);
        Harness.press(Harness.DOWN);
        assertEquals(1, GameCanvas.menuCursor);
        Harness.press(Harness.FIRE);
        assertEquals(16, GameCanvas.gameState);
    }

    @Test
    public void interruptionStopsTheSoundAndOpensTheMenu() throws Exception {
        GameTest.start(2, 0);
        GameTest.place();
        SoundManager.setEnabled(true);
        SoundManager.playMusic(0, false);
        Harness.canvas.hideNotify();
        assertFalse(SoundManager.isMusicActive());
        assertTrue(SoundManager.isMusicPlaying());
        Harness.canvas.showNotify();
        GameCanvas.thread = null;
        Thread.sleep(50);
        Harness.frame();
        assertEquals(16, GameCanvas.gameState);
        Harness.press(Harness.FIRE);
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void recordsSurviveARestart() throws Exception {
        try {
            Harness.restart(false);
            Harness.mainMenu();
            MenuScreen.settings = 4;
            MenuScreen.languageIndex = 3;
            Harness.set(MenuScreen.class, "coins", 4321);
            MenuScreen.unlocked[2][5] = 2;
            ((byte[][]) Harness.get(MenuScreen.class, "wins"))[2][5] = 7;
            GameCanvas.bestShots[20] = 2;
            // Exit saves the records.
            MenuScreen.loadScreen(2, 0);
            Harness.press(Harness.UP);
            Harness.press(Harness.FIRE);
            GameCanvas.thread = Thread.currentThread();
            Harness.canvas.run();
            MenuScreen.settings = 7;
            MenuScreen.languageIndex = -1;
            Harness.set(MenuScreen.class, "coins", 1000);
            MenuScreen.unlocked[2][5] = 0;
            ((byte[][]) Harness.get(MenuScreen.class, "wins"))[2][5] = 0;
            GameCanvas.bestShots[20] = 12;
            // The next start reads them back.
            Harness.restart(false);
            assertEquals(4, MenuScreen.settings);
            assertEquals(3, MenuScreen.languageIndex);
            assertEquals(4321, Harness.get(MenuScreen.class, "coins"));
            assertEquals(2, MenuScreen.unlocked[2][5]);
            assertEquals(7, ((byte[][]) Harness.get(MenuScreen.class, "wins"))[2][5]);
            assertEquals(2, GameCanvas.bestShots[20]);
        } finally {
            GameCanvas.bestShots[20] = 12;
            MenuScreen.unlocked[2][5] = 0;
            Harness.restart(true);
        }
    }
}
