/*
 * Checks each of the five language files against the limits that the MenuScreen code depends on
 * when it reads them. The midlet is started once, and the test then swaps each file into
 * MenuScreen.menuData in turn. It measures entries through the offsets that getEntryItem and
 * getSubItem return, and it finishes by loading and drawing screens 0 to 18 on every file.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the menus rest on, for every language file as MenuScreen reads it.
public class MenuFilesTest {

    private static final String[] FILES = {"menu_en.bin", "menu_fr.bin", "menu_de.bin", "menu_it.bin", "menu_es.bin"};
    /**
     * Each file's length must not exceed the buffer size at the same index, since that size is
     * what readResourceBytes is given.
     */
    private static final int[] SIZES = {10356, 10896, 10864, 10472, 10276};

    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
        Harness.mainMenu();
    }

    /**
     * Returns to the main menu after the test, which leaves the midlet on a known screen.
     */
    @After
    public void english() throws Exception {
        Harness.mainMenu();
    }

    /**
     * Reads the little-endian 16-bit length stored at the offset, so bytes 0x10, 0x01 give 16 +
     * 256 = 272.
     */
    private static int length(int offset) {
        assertTrue(offset > 0);
        return (MenuScreen.menuData[offset] & 255) | (MenuScreen.menuData[offset + 1] & 255) << 8;
    }

    private static int text(int index) throws Exception {
        return length((Integer) Harness.call(MenuScreen.class, "getEntryItem", index, 0));
    }

    private static int item(int list, int index) throws Exception {
        return length((Integer) Harness.call(MenuScreen.class, "getSubItem", list, index));
    }

    @Test
    public void everyFileHoldsWhatTheCodeReads() throws Exception {
        for (int language = 0; language < 5; language++) {
            // The resource must fit the buffer size that the next line passes to
            // readResourceBytes.
            assertTrue(Pool2.class.getResourceAsStream(FILES[language]).readAllBytes().length <= SIZES[language]);
            MenuScreen.menuData = GameCanvas.readResourceBytes(FILES[language], SIZES[language]);
            for (int i = 35; i <= 37; i++) {
                assertTrue(text(i) <= 24);
            }
            // The stake screen overwrites entry 38 with entry 36's text followed by the prize, so
            // entry 38 must hold at least seven characters more than entry 36.
            assertTrue(text(38) >= text(36) + 7 && text(38) < 256);
            for (int i = 44; i <= 84; i++) {
                assertTrue(text(i) > 0);
            }
            for (int i = 50; i <= 70; i++) {
                int offset = (Integer) Harness.call(MenuScreen.class, "getEntryItem", i, 0);
                for (int c = 0; c < text(i); c++) {
                    // The characters start two bytes past the offset, after the length, and none
                    // of them may be a line break.
                    assertTrue(MenuScreen.menuData[offset + 2 + c] != '\n');
                }
            }
            int[] counts = {2, 2, 3, 9, 21, 52, 3};
            for (int list = 0; list < counts.length; list++) {
                int count = (Integer) Harness.call(MenuScreen.class, "getItemCount", list);
                // List 5 may hold more than 52 items, but only the first 52 are checked to be
                // non-empty.
                assertTrue(list == 5 ? count >= 52 : count == counts[list]);
                for (int i = 0; i < counts[list]; i++) {
                    assertTrue(item(list, i) > 0);
                }
            }
            assertTrue(item(5, 40) <= 30);
            for (int i = 0; i < 3; i++) {
                // In every file the three stake items must be between 8 and 255 bytes long.
                assertTrue(item(6, i) >= 8 && item(6, i) < 256);
            }
            // Screen 8 is reached from the pyramid, which sets the level's difficulty first.
            Harness.set(MenuScreen.class, "difficulty", 1);
            // The test passes if every screen loads and draws a frame without an exception.
            for (int screen = 0; screen <= 18; screen++) {
                MenuScreen.loadScreen(screen, 0);
                Harness.frame();
            }
        }
    }
}
