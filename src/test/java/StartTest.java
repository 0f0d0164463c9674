import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Image;

public class StartTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.restart(true);
    }

    // The MIDlet starts, the fonts load and the three splash images follow each other.
    @Test
    public void startsWithFontsAndSplash() throws Exception {
        int[] lineHeights = MenuScreen.lineHeights;
        byte[][] fontData = (byte[][]) Harness.get(MenuScreen.class, "fontData");
        assertEquals(fontData[0][256 + fontData[0]['A'] * 6 + 1] + 6, lineHeights[0]);
        assertEquals(fontData[2][256 + fontData[2]['A'] * 6 + 1] + 8, lineHeights[2]);
        assertEquals(0, GameCanvas.appMode);
        Image[] splash = (Image[]) Harness.get(GameCanvas.class, "splashImages");
        for (int i = 0; i < 3; i++) {
            assertNotNull(splash[i]);
        }
        Harness.frame();
        assertEquals(0xffffff, Harness.pixel(2, 2));
        assertTrue(Harness.pixel(176, 208) != 0xffffff);
        // Each image stays 2.5 s: move the clock back to see the next one.
        GameCanvas.splashTime -= 2600;
        Harness.frame();
        assertEquals(1, Harness.get(GameCanvas.class, "splashIndex"));
    }
}
