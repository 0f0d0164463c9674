/*
 * Drives the menus with simulated key presses and checks the results through screenId, settings,
 * the language fields, the cheat flags and the saved records. Before each test the midlet is
 * restarted and returned to the main menu, so every test starts from the same state. Some tests
 * change static fields directly and restore them in finally blocks or later lines, so that the
 * tests that follow are not affected.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void mainMenu() throws Exception {
        Harness.start();
        Harness.mainMenu();
    }

    private static int screen() throws Exception {
        return (Integer) Harness.get(MenuScreen.class, "screenId");
    }

    // Text or list item as a String, read from the loaded language file.
    private static String text(int list, int index) throws Exception {
        // A negative list selects a top-level entry from getEntryItem, and any other value selects
        // an item from getSubItem.
        int offset = list < 0 ? (Integer) Harness.call(MenuScreen.class, "getEntryItem", index, 0)
                : (Integer) Harness.call(MenuScreen.class, "getSubItem", list, index);
        byte[] data = MenuScreen.menuData;
        // The text begins two bytes after the offset, past its little-endian length, and
        // ISO-8859-1 turns each byte into exactly one character.
        return new String(data, offset + 2, (data[offset] & 255) | (data[offset + 1] & 255) << 8, "ISO-8859-1");
    }

    @Test
    public void languageChoiceReloadsTheMenus() throws Exception {
        MenuScreen.loadScreen(0, 0);
        // From screen 0, one DOWN and then FIRE picks the second language, index 1, which loads
        // the French file and opens screen 2.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(1, MenuScreen.languageIndex);
        assertEquals(2, screen());
        assertEquals(new String(GameCanvas.readResourceBytes("menu_fr.bin", 10896), 0, 64, "ISO-8859-1"),
                new String(MenuScreen.menuData, 0, 64, "ISO-8859-1"));
    }

    @Test
    public void forcedLanguageHidesTheLanguageItem() throws Exception {
        File jad = File.createTempFile("forced", ".jad");
        FileWriter writer = new FileWriter(jad);
        writer.write("UNITYFORCELANGUAGE: DE\n");
        writer.close();
        try {
            // The restart reads the forced language from the temporary properties file, so the
            // German file is loaded without any menu choice.
            Harness.restart(true, "--propertiesjad", jad.getPath());
            assertEquals(2, MenuScreen.languageIndex);
            assertEquals(new String(GameCanvas.readResourceBytes("menu_de.bin", 10864), 0, 64, "ISO-8859-1"),
                new String(MenuScreen.menuData, 0, 64, "ISO-8859-1"));
            MenuScreen.loadScreen(18, 0);
            // When the language is forced, the options screen shows three items.
            assertEquals(3, Harness.get(MenuScreen.class, "itemCount"));
        } finally {
            // The forced flag is cleared and the midlet restarted, so later tests see the normal
            // language menu again.
            Harness.set(MenuScreen.class, "languageForced", false);
            Harness.restart(true);
        }
    }

    @Test
    public void optionsChangeTheSettings() throws Exception {
        MenuScreen.settings = 7;
        MenuScreen.loadScreen(18, 0);
        // RIGHT on the first option turns sound on; two DOWNs and a RIGHT change the third option,
        // and RIGHT_SOFT leaves to screen 2 with settings changed from 7 to 2.
        Harness.press(Harness.RIGHT);
        assertTrue(SoundManager.isEnabled());
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(2, screen());
        assertEquals(2, MenuScreen.settings);
        MenuScreen.loadScreen(18, 0);
        // LEFT on the first option turns sound off again, and after leaving, settings is 3.
        Harness.press(Harness.LEFT);
        Harness.press(Harness.RIGHT_SOFT);
        assertFalse(SoundManager.isEnabled());
        assertEquals(3, MenuScreen.settings);
    }

    @Test
    public void helpTopicOpensItsPage() throws Exception {
        // Four DOWN presses from the main menu reach the help item, and FIRE opens the topic list
        // on screen 16.
        for (int i = 0; i < 4; i++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        assertEquals(16, screen());
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(17, screen());
        int record = (Integer) Harness.call(MenuScreen.class, "getEntryItem", 17, 2);
        // Byte 22 of item 2 of entry 17 must hold 45.
        assertEquals(45, MenuScreen.menuData[record + 22]);
        assertTrue(MenuScreen.lineCount > 0);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(16, screen());
    }

    @Test
    public void careerLeadsToTheLevelDialogs() throws Exception {
        Harness.press(Harness.FIRE);
        assertEquals(4, screen());
        // RIGHT then FIRE selects city 1 and opens the level screen 5.
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        assertEquals(5, screen());
        assertEquals(1, MenuScreen.city);
        // A locked level.
        MenuScreen.unlocked[1][9] = 0;
        MenuScreen.levelIndex = 9;
        Harness.press(Harness.FIRE);
        assertEquals(9, screen());
        Harness.press(Harness.FIRE);
        assertEquals(5, screen());
        // An open stake level: the opponent, then the stake choice.
        MenuScreen.levelIndex = 2;
        Harness.press(Harness.FIRE);
        assertEquals(7, screen());
        Harness.press(Harness.FIRE);
        assertEquals(8, screen());
        for (int i = 0; i < 3; i++) {
            assertTrue(text(6, i).matches("\\$[0-9]+"));
        }
        // The prize text follows the chosen stake: ten times the stake over the level's difficulty.
        int prize = Integer.parseInt(text(6, 1).substring(1)) * 10 / (Integer) Harness.get(MenuScreen.class, "difficulty");
        Harness.press(Harness.RIGHT);
        assertEquals(text(-1, 36) + prize, text(-1, 38));
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(5, screen());
        // Not enough coins for a stake level.
        Harness.set(MenuScreen.class, "coins", 100);
        try {
            Harness.press(Harness.FIRE);
            assertEquals(10, screen());
        } finally {
            Harness.set(MenuScreen.class, "coins", 1000);
        }
    }

    @Test
    public void firstKeySequenceOpensEveryLevel() throws Exception {
        // Entering this sequence on the main menu sets cheats[0] and unlocks all ten levels in
        // each of the three cities.
        int[] keys = {Harness.LEFT, Harness.LEFT, Harness.UP, Harness.DOWN, Harness.UP, Harness.DOWN};
        for (int key : keys) {
            Harness.press(key);
        }
        assertTrue(GameCanvas.cheats[0]);
        for (int city = 0; city < 3; city++) {
            for (int level = 0; level < 10; level++) {
                assertEquals(1, MenuScreen.unlocked[city][level]);
            }
        }
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        MenuScreen.settings = 5;
        // UP from the first item moves to exit, and FIRE sets appMode to 7.
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        assertEquals(7, GameCanvas.appMode);
        // One turn of the loop ends the MIDlet and the loop.
        GameCanvas.thread = Thread.currentThread();
        Harness.canvas.run();
        assertTrue((Boolean) Harness.get(Pool2.class, "destroyed", GameCanvas.pool));
        assertNull(GameCanvas.thread);
        // Settings is cleared first, so the value 5 that loadRecords brings back can only have
        // come from the saved record.
        MenuScreen.settings = 0;
        assertEquals(0, MenuScreen.loadRecords());
        assertEquals(5, MenuScreen.settings);
        assertEquals(0, MenuScreen.languageIndex);
    }
}
