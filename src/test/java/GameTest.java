import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GameTest {

    private static int[][] balls;

    @Before
    public void practiceInLondon() throws Exception {
        startPractice(0);
    }

    static void startPractice(int city) throws Exception {
        start(2, city);
    }

    // Main menu item (1 two players, 2 practice), the city: frames run until the game is loaded.
    static void start(int item, int city) throws Exception {
        menuStart(item, city);
        breakOff();
    }

    static void menuStart(int item, int city) throws Exception {
        Harness.start();
        Harness.mainMenu();
        MenuScreen.settings = 7;
        for (int i = 0; i < item; i++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        for (int i = 0; i < city; i++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        loaded();
    }

    // Frames run until the game is loaded; the breaker is announced, then places the cue ball.
    static void loaded() throws Exception {
        for (int i = 0; i < 100 && GameCanvas.appMode != 4; i++) {
            Harness.frame();
        }
        assertEquals(4, GameCanvas.appMode);
        assertEquals(26, GameCanvas.gameState);
        // The break is shown from behind the cue ball, with the cloth below the banner.
        Harness.frame();
        assertEquals(((int[]) Harness.get(GameCanvas.class, "clothColors"))[GameCanvas.colorIndex], Harness.pixel(176, 380));
        balls = (int[][]) Harness.get(GameCanvas.class, "ballData");
    }

    // The breaker's banner is confirmed: the cue ball is in hand.
    static void breakOff() {
        Harness.press(Harness.FIRE);
        Harness.frames(30);
        assertEquals(11, GameCanvas.gameState);
    }

    // From ball in hand to aiming.
    static void place() {
        Harness.press(Harness.FIRE);
        for (int i = 0; i < 60 && GameCanvas.gameState != 3; i++) {
            Harness.frame();
        }
        assertEquals(3, GameCanvas.gameState);
    }

    // Spin panel, power, then full power fires by itself; frames run until the turn has ended.
    static int shoot() {
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        int frames = 0;
        for (int state = 12; frames < 2000 && (state >= 4 && state <= 12 && state != 11 || state < 3); frames++) {
            Harness.frame();
            state = GameCanvas.gameState;
        }
        return frames;
    }

    private static int centre(int ball) {
        return Harness.pixel(balls[ball][18] + balls[ball][20] / 2, balls[ball][19] + balls[ball][20] / 2);
    }

    @Test
    public void practiceDrawsTheTableAndTheRackOfEachCity() throws Exception {
        // The London game of @Before was the first; New York and Los Angeles follow it.
        int[] cloth = {0x00a080, 0xc00000, 0x3070a0};
        for (int city = 0; city < 3; city++) {
            if (city > 0) {
                // The game before ends in the view behind the cue, the view a new game opens in.
                place();
                Harness.frame();
                startPractice(city);
            }
            Harness.frame();
            // Top view: the cloth at the table's centre, the white cue ball and the coloured rack
            // where they are projected; 9-ball racks nine balls.
            assertEquals(cloth[city], Harness.pixel(176, 208));
            assertEquals(0xffffff, centre(0) | 0x0f0f0f);
            for (int ball = 1; ball < 16; ball++) {
                assertEquals(city < 2 || ball < 10, balls[ball][21] != 0);
                if (balls[ball][21] != 0) {
                    assertTrue(centre(ball) != cloth[city]);
                }
            }
        }
    }

    @Test
    public void fullPowerShotMovesTheBallsAndEndsTheTurn() throws Exception {
        place();
        int[] rack = balls[5].clone();
        int frames = shoot();
        assertTrue(frames > 10);
        assertTrue(GameCanvas.gameState == 3 || GameCanvas.gameState == 11 || GameCanvas.gameState == 15);
        assertEquals(1, GameCanvas.stats[GameCanvas.currentPlayer]);
        assertTrue(balls[5][0] != rack[0] || balls[5][1] != rack[1] || balls[5][21] == 0);
    }

    @Test
    public void potQueuesTheBallAndPlaysThePocketEffect() throws Exception {
        place();
        // Only ball 1 is left, between the cue ball and the top right corner pocket.
        for (int ball = 2; ball < 16; ball++) {
            balls[ball][21] = 0;
        }
        balls[0][0] = 60 << 16;
        balls[0][1] = 160 << 16;
        balls[1][0] = 80 << 16;
        balls[1][1] = 180 << 16;
        Harness.set(GameCanvas.class, "angle", 448);
        SoundManager.setEnabled(true);
        try {
            Harness.press(Harness.FIRE);
            Harness.press(Harness.FIRE);
            Harness.press(Harness.FIRE);
            for (int i = 0; i < 200 && GameCanvas.gameState != 12; i++) {
                Harness.frame();
            }
            // The shot's own sound is over; the music stands for what sounds until an effect
            // takes its place.
            SoundManager.playMusic(0, false);
            for (int i = 0; i < 2000 && GameCanvas.gameState == 12; i++) {
                Harness.frame();
            }
            assertEquals(0, balls[1][21]);
            assertEquals(1, Harness.get(GameCanvas.class, "potCount"));
            assertEquals(balls[1][17], ((int[]) Harness.get(GameCanvas.class, "pottedBalls"))[0]);
            assertFalse(SoundManager.isMusicPlaying());
        } finally {
            SoundManager.setEnabled(false);
        }
    }

    @Test
    public void starTogglesTheAimLine() throws Exception {
        place();
        Harness.press(Harness.STAR);
        assertEquals(0, MenuScreen.settings & 2);
        Harness.frame();
        assertTrue((Integer) Harness.get(GameCanvas.class, "pathPointCount") >= 2);
        assertEquals(0, (Integer) Harness.get(GameCanvas.class, "flags") & 2);
        int[] shown = whitePixels();
        Harness.press(Harness.STAR);
        Harness.frame();
        assertEquals(2, MenuScreen.settings & 2);
        assertTrue(whitePixels()[0] < shown[0]);
    }

    private static int[] whitePixels() {
        int[] rgb = new int[352 * 416];
        Harness.screen.getRGB(rgb, 0, 352, 0, 0, 352, 416);
        int[] count = {0};
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == 0xffffff) {
                count[0]++;
            }
        }
        return count;
    }

    @Test
    public void ballInHandStaysInTheD() throws Exception {
        for (int i = 0; i < 20; i++) {
            Harness.press(Harness.LEFT);
            Harness.press(Harness.UP);
        }
        int x = balls[0][0] >> 16;
        int y = balls[0][1] >> 16;
        assertTrue(y <= -100 && x * x + (y + 100) * (y + 100) <= 42 * 42);
        assertTrue(x < -30);
        // The outline arrowheads are drawn 3 px outside the ball's square.
        assertEquals(0xffffff, Harness.pixel(balls[0][18] - 3, balls[0][19] + balls[0][20] / 2));
    }

    @Test
    public void nearBallSitsOnItsShadowInTheLowView() throws Exception {
        place();
        Harness.press(Harness.DOWN);
        assertEquals(2, Harness.get(GameCanvas.class, "cameraView"));
        // Ball 1 between the low camera and the cue ball projects wider than the largest frame.
        short[] row = ((short[][]) Harness.get(GameCanvas.class, "ballPositions"))[(Integer) Harness.get(GameCanvas.class, "shownFrame")];
        row[3] = (short) (row[0] + 15);
        row[4] = (short) (row[1] - 60);
        Harness.frames(5);
        assertEquals(32, balls[1][20]);
        // Just below the drawn ball lies its shadow: neither the cloth nor the ball's own colour.
        int x = balls[1][18] + 16;
        int shadow = Harness.pixel(x, balls[1][19] + 33);
        assertTrue(shadow != ((int[]) Harness.get(GameCanvas.class, "clothColors"))[GameCanvas.colorIndex]);
        assertTrue(shadow != Harness.pixel(x, balls[1][19] + 31));
    }

    @Test
    public void replayShowsTheRecordedShot() throws Exception {
        place();
        String first = recorded();
        int frames = shoot();
        String last = recorded();
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(16, GameCanvas.gameState);
        int[] order = (int[]) Harness.get(GameCanvas.class, "menuEntries");
        for (int i = 0; i < 8 && order[GameCanvas.menuCursor] != 4; i++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        assertEquals(32, GameCanvas.gameState);
        short[][] rows = (short[][]) Harness.get(GameCanvas.class, "ballPositions");
        java.util.HashSet<String> seen = new java.util.HashSet<String>();
        for (int i = 0; i < frames + 40; i++) {
            Harness.frame();
            short[] row = rows[(Integer) Harness.get(GameCanvas.class, "shownFrame")];
            StringBuffer text = new StringBuffer();
            for (int ball = 0; ball < 16; ball++) {
                text.append(row[ball * 3]).append(',').append(row[ball * 3] == -32768 ? 0 : row[ball * 3 + 1]).append(' ');
            }
            seen.add(text.toString());
        }
        assertTrue(seen.contains(first));
        assertTrue(seen.contains(last));
    }

    // The positions as the recording keeps them: whole units, absent balls at -32768.
    private static String recorded() {
        StringBuffer text = new StringBuffer();
        for (int ball = 0; ball < 16; ball++) {
            boolean on = balls[ball][21] != 0;
            text.append(on ? balls[ball][0] >> 16 : -32768).append(',').append(on ? balls[ball][1] >> 16 : 0).append(' ');
        }
        return text.toString();
    }

    @Test
    public void inGameMenuResumesAndQuits() throws Exception {
        place();
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(16, GameCanvas.gameState);
        Harness.press(Harness.FIRE);
        assertEquals(3, GameCanvas.gameState);
        Harness.press(Harness.RIGHT_SOFT);
        int[] order = (int[]) Harness.get(GameCanvas.class, "menuEntries");
        for (int i = 0; i < 8 && order[GameCanvas.menuCursor] != 5; i++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        assertEquals(17, GameCanvas.gameState);
        Harness.press(Harness.FIRE);
        for (int i = 0; i < 100 && GameCanvas.appMode != 2; i++) {
            Harness.frame();
        }
        assertEquals(2, GameCanvas.appMode);
        assertEquals(2, Harness.get(MenuScreen.class, "screenId"));
    }

    @Test
    public void anglesAndSinesAgreeWithTheMathLibrary() throws Exception {
        int[] sin = (int[]) Harness.get(GameCanvas.class, "sinTable");
        for (int k = 0; k < 512; k++) {
            assertEquals(65536 * Math.sin(k * Math.PI / 256), sin[k], 2);
        }
        for (int dx = -300; dx <= 300; dx += 7) {
            for (int dy = -300; dy <= 300; dy += 11) {
                int angle = (Integer) Harness.call(GameCanvas.class, "atan2Angle", dx, dy);
                double expected = Math.atan2(dx, dy) * 256 / Math.PI;
                double diff = Math.abs((angle - expected + 768) % 512 - 256);
                assertTrue(diff <= 1);
            }
        }
    }

    @Test
    public void meshDrawsTheClothUnderTheTopView() throws Exception {
        Image image = Image.createImage(352, 416);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 352, 416);
        Harness.call(GameCanvas.class, "drawMesh", g, Harness.get(GameCanvas.class, "tableMesh"), 0, 0, 0, 0, 0);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 176, 208, 1, 1);
        assertEquals(0x00a080, rgb[0] & 0xffffff);
        image.getRGB(rgb, 0, 1, 2, 2, 1, 1);
        assertEquals(0, rgb[0] & 0xffffff);
    }
}
