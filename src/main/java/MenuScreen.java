/*
 * Runs a phone game's menus. Screen layouts, panel sets, option lists and all text come from one
 * per-language binary blob, menuData, found by key through findEntry and getEntryItem, and are
 * drawn with bitmap fonts held as images plus glyph tables. The canvas loads images and buffers
 * through loadAssets and then calls updateFrame once per frame. Each frame repaints while
 * redrawCount is positive and then handles keys; screen changes go through loadScreen, and
 * per-screen and per-action logic runs from runPhaseAction and runAction by numeric id. Settings,
 * coins, language and per-level unlock, attempt and win counts live in static fields and are saved
 * as one 1024-byte record. The remaining public draw methods render boxes, bars, dialogs and
 * soft-key labels on the same 352x416 area with the same fonts and text tables.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class MenuScreen {

    /**
     * Set once by the constructor. Resource bytes, localized images, sound, random numbers and
     * mode changes are all reached through it, so no other method works before the constructor has
     * run.
     */
    private static GameCanvas canvas;
    private static Image background;
    private static Image[] cityIcons;
    private static Image pointerImage;
    /**
     * Holds the little-endian text and layout tables of the current language. loadScreen,
     * runPhaseAction and runAction also write into it: saved selections, parent screens, stake
     * texts and the text key of one entry on screen 17.
     */
    public static byte[] menuData;

    /**
     * Has two uses that overlap. Slots 0 and up hold the chosen option of each list item, and
     * wrapText writes wrapped line lengths from slot 2 up. loadScreen clears all 150 slots before
     * each screen opens.
     */
    private static int[] lineLengths;
    /**
     * A 32-byte scratch buffer. formatNumber and copyPString build texts in it, and drawChars
     * copies characters into it, so drawChars can draw at most 32 characters at a time.
     */
    private static byte[] textBuffer;
    /**
     * Holds the digits that formatNumber works on, most significant first. It is allocated by
     * loadAssets part 5 and released by releaseAssets.
     */
    private static byte[] digitBuffer;
    /**
     * Builds the short lines that drawResultDialog and drawStatsScreen pass to drawChars.
     */
    private static char[] charBuffer;

    private static Image[] fontImages;
    /**
     * In each font's byte table, the first 256 bytes map a character code to a glyph number, with
     * 255 meaning no glyph. From byte 256 on come 6-byte glyph records: width, height, x and y in
     * the font image, and at offset 5 the distance from the baseline up to the glyph's top.
     */
    private static byte[][] fontData;
    private static int fontIndex;
    /**
     * Extra advance added after every character. A negative value makes the glyphs of font 2
     * overlap by one pixel.
     */
    private static int[] fontSpacing;
    /**
     * Line height of each font, derived in initFonts. Text layout, wrapping, list rows and dialog
     * boxes all step by lineHeights[font] + 1.
     */
    public static int[] lineHeights;

    /**
     * The screen key of the open screen. getEntryItem(screenId, 2) finds its record again whenever
     * the record is needed.
     */
    private static int screenId;
    /**
     * Horizontal shift of the scroll panel. handleKeys moves it in steps of 176 between 0 and
     * maxScroll.
     */
    private static int scrollOffset;
    private static int maxScroll;
    private static int parentScreen;
    /**
     * Index of the first list item drawn. handleKeys moves it so that the selected item stays
     * inside the list panel.
     */
    private static int firstVisible;
    private static int selectedIndex;
    /**
     * Number of entries of the scroll panel that drawScreen skips. handleKeys keeps it between 0
     * and the number of entries that do not fit.
     */
    private static int listScroll;
    /**
     * Set to 1 once any text, entry or list is taller than its panel. When it is set, drawScreen
     * shows the scroll pointer.
     */
    private static int overflow;
    /**
     * The screen that activateItem opens next. The action and the leaving phase may change it
     * before loadScreen uses it.
     */
    private static int nextScreen;
    /**
     * When true, stepping before the first item goes to the last and past the last goes to the
     * first. When false, the selection stops at either end.
     */
    private static boolean wrapSelection;
    private static boolean showSelection;
    /**
     * Set by start actions during key handling. updateFrame checks it after keys and reloads are
     * done and then calls startGame, which clears it.
     */
    private static boolean startPending;
    private static boolean keepParent;
    private static int itemCount;
    /**
     * Start of the current screen's item records, 4 bytes each: text key, type, option-list key
     * and action.
     */
    private static int itemTableOffset;
    private static int listPanel;
    /**
     * Offset of the 22-byte layout record of the panel that holds the item list.
     */
    private static int listPanelOffset;
    private static int maxWidth;
    /**
     * Top offset of each list item within the list, with the total list height stored at index
     * itemCount. computeItemPositions fills it and handleKeys scrolls with it.
     */
    private static short[] itemPositions;
    private static int entryCount;
    /**
     * Start of the current screen's 4-byte entry records, read in order across the panels: text
     * key, type, parameter and draw kind.
     */
    private static int entryTableOffset;
    /**
     * Index of the first wrapped line shown for a text entry. handleKeys moves it one page at a
     * time.
     */
    private static int itemScroll;
    public static int lineCount;
    /**
     * Number of frames still to repaint. loadScreen sets it to 4 and each key that changes
     * something sets it to 1.
     */
    public static int redrawCount;

    /**
     * Indexed [city][level]. On the level screen, zero makes a level a stake match and non-zero
     * makes it a challenge using stageIds. Quick match only picks levels where it is non-zero.
     */
    private static byte[][] lockFlags = {
        {1, 0, 1, 1, 1, 1, 0, 0, 1, 1},
        {1, 1, 0, 1, 0, 1, 1, 1, 0, 1},
        {1, 1, 1, 0, 1, 0, 1, 0, 1, 1}
    };

    /**
     * Indexed [city][level]. Gives the opponentPage, which picks the opponent's name text,
     * portrait frame and AI configuration row.
     */
    private static byte[][] pageIndex = {
        {0, 0, 0, 0, 1, 1, 1, 2, 2, 2},
        {3, 3, 3, 3, 4, 4, 4, 5, 5, 5},
        {6, 6, 6, 6, 7, 7, 7, 8, 8, 8}
    };

    /**
     * Indexed [city][level]. The stage number handed to the canvas for challenge levels and quick
     * matches.
     */
    private static byte[][] stageIds = {
        {4, 99, 3, 0, 9, 5, 99, 99, 11, 18},
        {16, 8, 99, 1, 99, 15, 14, 12, 99, 19},
        {2, 7, 20, 99, 10, 99, 6, 99, 17, 13}
    };

    /**
     * Bit 0 set turns sound off. Bits 0 to 2 are shown as the first three options of screen 18 and
     * are packed back when that screen is left.
     */
    public static int settings = 7;
    /**
     * Starts at 1000 when no record exists. completeStage caps it at 9999999, the largest value
     * that fits in the seven digits formatNumber is given.
     */
    private static int coins = 1000;
    /**
     * 0 is locked, 1 is open and 2 is completed. Levels 0 to 3 of each city start open, and
     * unlockGroup opens later groups.
     */
    public static byte[][] unlocked = {
        {1, 1, 1, 1, 0, 0, 0, 0, 0, 0},
        {1, 1, 1, 1, 0, 0, 0, 0, 0, 0},
        {1, 1, 1, 1, 0, 0, 0, 0, 0, 0}
    };
    /**
     * Per-level play counts kept within a byte by startGame. wins is capped at 100 in
     * completeStage. Both feed the match difficulty and the choice of intro text.
     */
    private static byte[][] attempts = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };
    private static byte[][] wins = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };
    /**
     * -1 means no language has been chosen yet. In that case the English text is loaded and the
     * first screen opened is screen 0.
     */
    public static int languageIndex = -1;
    /**
     * Set by actions 1 to 5. updateFrame then reloads menuData at the end of the frame, once
     * drawing and key handling no longer use the old table.
     */
    private static boolean reloadPending;
    private static boolean languageForced;
    /**
     * Parallel to languageFileSizes, by languageIndex. Each size is passed as the expected byte
     * count to readResourceBytes.
     */
    private static String[] languageFiles = {"menu_en.bin", "menu_fr.bin", "menu_de.bin", "menu_it.bin", "menu_es.bin"};
    private static int[] languageFileSizes = {10356, 10896, 10864, 10472, 10276};

    private static Image[] ripImages;
    private static Image progressImage;
    /**
     * 4-byte frames (width, height, x and y in progressImage). Frames 0 to 2 are the locked, open
     * and match cell states, and bytes 12 to 15 are the completed tick.
     */
    private static byte[] progressData;
    private static Image progressSelImage;

    /**
     * The selected level, 0 to 9, on the level pyramid of screen 5.
     */
    public static int levelIndex;
    /**
     * Set to 0 by screen 4, 1 by screen 13, 3 by screen 14 and 2 by quick match. Only mode 0
     * counts attempts, takes stakes and pays rewards.
     */
    private static int mode;
    public static int city;
    /**
     * 0 for a stake match and 1 for a challenge. A challenge pays a fixed 250 and uses colour
     * index 2.
     */
    private static int challengeMode;
    private static int opponentPage;
    private static int stageId;

    private static Image popupImage;
    /**
     * 4-byte portrait frames per opponentPage (width, height, x, y). The width and height of frame
     * 0 also serve as the minimum name column width and the name's y offset.
     */
    private static byte[] popupData;

    private static int messageId;
    private static int defaultMessage;
    private static int stake;
    /**
     * Between 1 and 9. It divides the stake, so a lower difficulty pays more.
     */
    private static int difficulty;
    private static int reward;
    /**
     * Three stake choices on screen 8: a quarter, a half and all of half the coins, each rounded
     * down to a multiple of 25.
     */
    private static int[] stakeOptions = {0, 0, 0};

    private static Image horizontalRipImage;
    /**
     * Width of the opponent column on screens 6 to 10: the opponent name's width, but at least
     * popupData[0]. Message text is wrapped to the space to its right.
     */
    private static int rightTextWidth;
    /**
     * Set by completeStage when a win finishes the last uncompleted level of a city. Action 19
     * then redirects to screen 12 and clears it.
     */
    private static boolean allCompleted;
    // pairs of (base letter, accent glyph) for the accented capitals from 192 upwards
    private static byte[] accentMap = {65, 1, 65, 0, 65, 2, 65, 3, 65, 4, 0, 0, 0, 0, 0, 0, 69, 1, 69, 0, 69, 2, 69, 4, 73, 1, 73, 0, 73, 2, 73, 4, 0, 0, 0, 0, 79, 1, 79, 0, 79, 2, 79, 3, 79, 4, 0, 0, 0, 0, 85, 1, 85, 0, 85, 2, 85, 4};

    /**
     * Sets up fonts, buffers and saved progress, then picks and loads the language text. The steps
     * depend on each other in order: fonts and loadRecords need canvas set, and the language
     * choice needs languageIndex from the record.
     */
    public MenuScreen(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        initFonts();
        charBuffer = new char[128];
        lineLengths = new int[150];
        textBuffer = new byte[32];
        System.gc();
        // The saved languageIndex is read here, and the forced language below may override it.
        loadRecords();

        try {
            // An application property, when present, fixes the language and sets languageForced,
            // which later hides one item of screen 18. Codes other than the five listed leave the
            // saved choice in place.
            String forcedLanguage = GameCanvas.pool.getAppProperty("UNITYFORCELANGUAGE");
            if (forcedLanguage != null) {
                languageForced = true;
                if (forcedLanguage.equals("en") || forcedLanguage.equals("EN")) {
                    languageIndex = 0;
                }

                if (forcedLanguage.equals("fr") || forcedLanguage.equals("FR")) {
                    languageIndex = 1;
                }

                if (forcedLanguage.equals("de") || forcedLanguage.equals("DE")) {
                    languageIndex = 2;
                }

                if (forcedLanguage.equals("it") || forcedLanguage.equals("IT")) {
                    languageIndex = 3;
                }

                if (forcedLanguage.equals("es") || forcedLanguage.equals("ES")) {
                    languageIndex = 4;
                }
            }

            // Without a language, English text is loaded and no localized images are loaded.
            // Screen 0 is then opened by loadAssets part 8.
            if (languageIndex < 0) {
                menuData = canvas.readResourceBytes(languageFiles[0], languageFileSizes[0]);
            } else {
                menuData = canvas.readResourceBytes(languageFiles[languageIndex], languageFileSizes[languageIndex]);
                // Loads the localized images of the chosen language with both flag values.
                canvas.loadLocalizedImages(languageIndex, false);
                canvas.loadLocalizedImages(languageIndex, true);
            }

            // Any exception above is swallowed, so a failed read leaves menuData as it was.
            reloadPending = false;
            horizontalRipImage = Image.createImage("/rip_horiz.png");
        } catch (Exception e) {
        }

        // Applies the saved sound setting: bit 0 clear means sound on.
        canvas.sound.setEnabled((settings & 1) == 0);
    }

    /**
     * Loads one group of menu assets per call, selected by part, and swallows load failures. Part
     * 5 must run before part 8, because loadScreen calls computeItemPositions, which writes into
     * itemPositions. Part 1 must run before screens 6 to 10 open, because their entering phase
     * reads popupData.
     */
    public static void loadAssets(int part, int screen) {
        try {
            switch (part) {
                case 0:
                    System.gc();
                    background = Image.createImage("/mbg.png");
                    pointerImage = Image.createImage("/mys.png");
                    break;
                case 1:
                    popupImage = Image.createImage("/popups.png");
                    popupData = canvas.readResourceBytes("/popups.bin", 36);
                    break;
                case 2:
                    ripImages = new Image[2];
                    ripImages[0] = Image.createImage("/riphi.png");
                    ripImages[1] = Image.createImage("/riplo.png");
                    break;
                case 3:
                    progressImage = Image.createImage("/mprog.png");
                    progressData = canvas.readResourceBytes("/mprog.bin", 20);
                    progressSelImage = Image.createImage("/mprogsel.png");
                    break;
                case 4:
                    cityIcons = new Image[3];
                    cityIcons[0] = Image.createImage("/lon.png");
                    cityIcons[1] = Image.createImage("/ny.png");
                    cityIcons[2] = Image.createImage("/la.png");
                    break;
                case 5:
                    // 150 slots are enough for 149 items plus the total height stored after the
                    // last item.
                    itemPositions = new short[150];
                    digitBuffer = new byte[16];
                    break;
                case 6:
                    // Opens any level group earned since the last save and writes the result to
                    // the record store at once.
                    refreshUnlocks();
                    saveRecords();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

        // Part 8 opens the first menu screen: screen 0 when no language has been chosen, otherwise
        // the screen passed in.
        if (part == 8) {
            canvas.sound.playMusic(0, false);
            if (languageIndex < 0) {
                loadScreen(0, 0);
            } else {
                loadScreen(screen, 0);
            }

            System.gc();
        }
    }

    /**
     * Drops the images and buffers loaded by parts 0 to 5 so that the game can reuse the memory.
     * Fonts and menuData stay. Those parts must be loaded again before drawScreen or loadScreen
     * run.
     */
    public static void releaseAssets() {
        try {
            background = null;
            pointerImage = null;
            if (ripImages != null) {
                ripImages[0] = null;
                ripImages[1] = null;
            }

            ripImages = null;
            progressImage = null;
            progressData = null;
            progressSelImage = null;
            if (cityIcons != null) {
                cityIcons[0] = null;
                cityIcons[1] = null;
                cityIcons[2] = null;
            }

            cityIcons = null;
            popupImage = null;
            popupData = null;
            itemPositions = null;
            digitBuffer = null;
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * Returns the pixel width of length bytes of text in font, including the spacing after each
     * character. Accented letters are folded to their base letter first, and characters without a
     * glyph advance by the width of glyph 0.
     */
    public static int measureText(int font, byte[] text, int offset, int length) {
        int width = 0;

        for (int i = 0; i < length; ++i) {
            int ch = text[i + offset] & 255;
            // lower-case accented letters share the upper-case glyphs
            if (ch >= 224 && ch <= 252 && ch != 223) {
                ch -= 32;
            }

            // accented capitals are measured as their base letter
            if (ch >= 192 && ch <= 220 && ch != 199 && ch != 209) {
                // Example: 233 becomes 201 after the step above, and 201 - 192 = 9, so
                // accentMap[18] = 69, 'E'. Codes 199 and 209 are left as they are.
                ch = accentMap[ch - 192 << 1];
            }

            int glyph = fontData[font][ch] & 255;
            // Glyph number 255 means the font has no glyph for this code, so only an advance is
            // added.
            if (glyph != 255) {
                width += (fontData[font][256 + glyph * 6 + 0] & 255) + fontSpacing[font];
            } else {
                int advance = fontData[font][256] & 255;
                if (ch == 32) {
                    // A space is two thirds as wide as glyph 0. For example, a glyph 0 width of 9
                    // gives an advance of 6.
                    advance = advance * 2 / 3;
                }

                width += advance + fontSpacing[font];
            }
        }

        return width;
    }

    /**
     * Draws length bytes of text in font so that anchor, made of the usual Graphics bits, places
     * the text at x and y. Each glyph is drawn by clipping to its rectangle and drawing the whole
     * font image shifted by the glyph's source position. The caller's clip is restored after each
     * glyph and at the end.
     */
    public static void drawText(int font, Graphics g, byte[] text, int offset, int length, int x, int y, int anchor) {
        int accentX = 0;
        byte accentWidth = 0;
        int accentGlyph = 0;
        int accentY = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Anchor 20 (TOP|LEFT) needs no width, so the text is only measured for right (8) or
        // centre (1) alignment. Bottom (32) moves the text up by one line.
        if (anchor != 20) {
            int width = measureText(font, text, offset, length);
            if ((anchor & 8) != 0) {
                x -= width;
            } else if ((anchor & 1) != 0) {
                x -= width >> 1;
            }

            if ((anchor & 32) != 0) {
                y -= lineHeights[font];
            }
        }

        // From here on, y is the baseline, and each glyph is placed by how far its top lies above
        // it.
        y += lineHeights[font];
        int dataLength = fontData[font].length;

        for (int i = 0; i < length; ++i) {
            int ch = text[i + offset] & 255;
            if (ch >= 224 && ch <= 252 && ch != 223) {
                ch -= 32;
            }

            boolean accented = false;
            if (ch >= 192 && ch <= 220 && ch != 199 && ch != 209) {
                // accent glyphs are stored as the last five glyphs of the font
                accentY = y - fontData[font][256 + ((dataLength - 256) / 6 - 5 + accentMap[(ch - 192 << 1) + 1]) * 6 + 5];
                accentWidth = fontData[font][256 + ((dataLength - 256) / 6 - 5 + accentMap[(ch - 192 << 1) + 1]) * 6 + 0];
                accentGlyph = 256 + ((dataLength - 256) / 6 - 5 + accentMap[(ch - 192 << 1) + 1]) * 6;
                accented = true;
                ch = accentMap[ch - 192 << 1];
                // The accent record is the last five glyphs plus the accent number from accentMap.
                // The accent is drawn two pixels higher than its own baseline offset, so it sits
                // above the capital.
                accentY -= 2;
            }

            int glyph = fontData[font][ch] & 255;
            if (glyph != 255) {
                glyph = 256 + glyph * 6;
                int glyphY = y - (fontData[font][glyph + 5] & 255);
                // clipRect only narrows the clip, so the caller's clip is restored before clipping
                // to each glyph.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(x, glyphY, fontData[font][glyph + 0] & 255, fontData[font][glyph + 1] & 255);
                g.drawImage(fontImages[font], x - (fontData[font][glyph + 2] & 255), glyphY - (fontData[font][glyph + 3] & 255), 20);
                if (accented) {
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    // Centres the accent over the base glyph. Font 2 moves it a further 2 pixels
                    // right and 1 pixel up.
                    accentX = x + (fontData[font][glyph + 0] & 255) / 2 - accentWidth / 2;
                    if (font == 2) {
                        accentX += 2;
                        accentY -= 1;
                    }

                    g.clipRect(accentX, accentY, accentWidth, fontData[font][accentGlyph + 1]);
                    g.drawImage(fontImages[font], accentX - (fontData[font][accentGlyph + 2] & 255), accentY - (fontData[font][accentGlyph + 3] & 255), 20);
                }

                x += (fontData[font][glyph + 0] & 255) + fontSpacing[font];
            } else {
                int advance = fontData[font][256] & 255;
                if (ch == 32) {
                    advance = advance * 2 / 3;
                }

                x += advance + fontSpacing[font];
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Copies the low byte of each character into textBuffer and draws it in the current font.
     * length must not exceed 32.
     */
    private static void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        for (int i = 0; i < length; ++i) {
            textBuffer[i] = (byte) (chars[offset + i] & 255);
        }

        drawText(fontIndex, g, textBuffer, 0, length, x, y, anchor);
    }

    /**
     * Font 1 shares image and data with font 0 and differs only in line height. This must run
     * after canvas is set, since it reads resources through it.
     */
    private static void initFonts() {
        lineHeights = new int[3];
        fontImages = new Image[3];
        fontData = new byte[3][];
        fontSpacing = new int[3];

        try {
            fontImages[0] = Image.createImage("/smallfont.png");
            fontData[0] = canvas.readResourceBytes("/smallfont.bin", 634);
            // Font 1 uses the same glyph table object as font 0, so the two fonts always measure
            // text identically.
            fontImages[1] = fontImages[0];
            fontData[1] = fontData[0];
            fontImages[2] = Image.createImage("/bigfont.png");
            fontData[2] = canvas.readResourceBytes("/bigfont.bin", 586);
        } catch (Exception e) {
        }

        for (int font = 0; font < 3; ++font) {
            // line height is taken from the height of the glyph 'A'
            lineHeights[font] = fontData[font][256 + fontData[font][65] * 6 + 1];
            // Example: if 'A' is 10 pixels high, the line heights are 16 for font 0, 17 for font 1
            // and 18 for font 2.
            lineHeights[font] += font + 6;
        }

        fontSpacing[0] = 1;
        fontSpacing[1] = 1;
        fontSpacing[2] = -1;
        fontIndex = 0;
    }

    /**
     * Only records the font that drawBytes and drawChars use next; g is not touched.
     */
    public static void setFont(Graphics g, int font) {
        fontIndex = font;
    }

    /**
     * Draws in the font last chosen with setFont.
     */
    private static void drawBytes(Graphics g, byte[] text, int offset, int length, int x, int y, int anchor) {
        drawText(fontIndex, g, text, offset, length, x, y, anchor);
    }

    private static int measureTextInFont(int font, byte[] text, int offset, int length) {
        return measureText(font, text, offset, length);
    }

    /**
     * Splits the length-prefixed text at entry into lines narrower than width - 2 pixels. Each
     * line's byte count goes into lineLengths[2], lineLengths[3], and so on, and lineCount gets the
     * number of lines. Bit 65536 marks a line ended by '\n' whose last byte is the newline:
     * drawing shows one byte less but advances by the full count. The low slots of lineLengths also
     * hold per-item option choices, and wrapping overwrites those from index 2 up.
     */
    private static void wrapText(int font, int entry, int width) {
        width -= 2;
        int length = menuData[entry + 0] & 255 | (menuData[entry + 1] & 255) << 8;
        entry += 2;
        int lineStart = 0;
        int breakAt = -1;
        int line = 2;
        boolean breakLine = false;

        // At each space, newline or last byte, the text since lineStart is measured. If it still
        // fits, the space becomes the latest break point; if not, the line is broken at the
        // previous break point.
        for (int pos = 0; pos < length; ++pos) {
            char ch = (char) (menuData[entry + pos] & 255);
            if (pos == length - 1 || ch == ' ' || ch == '\n') {
                if (pos == length - 1) {
                    // The last byte is measured with itself included, because no space follows it.
                    if (measureText(font, menuData, entry + lineStart, pos - lineStart + 1) >= width) {
                        breakLine = true;
                    }
                } else if (measureText(font, menuData, entry + lineStart, pos - lineStart) < width) {
                    breakAt = pos;
                } else {
                    breakLine = true;
                }
            }

            if (ch == '\n') {
                breakLine = true;
            }

            if (breakLine) {
                if (breakAt == -1) {
                    // no space to break at: cut the word where it still fits
                    while (measureText(font, menuData, entry + lineStart, pos - lineStart + 1) >= width) {
                        --pos;
                    }

                    breakAt = pos;
                }

                // The stored count includes the break byte. A line "ab cd " broken at the second
                // space stores 6, and the next line starts right after it.
                lineLengths[line] = breakAt - lineStart + 1;
                if (ch == '\n') {
                    lineLengths[line] |= 65536;
                }

                lineStart = breakAt + 1;
                // Restarts the scan right after the break, so the words after an earlier break
                // point are measured again for the next line.
                pos = breakAt;
                ++line;
                breakAt = -1;
                breakLine = false;
            }
        }

        // Whatever remains after the last break becomes the final line without a flag.
        if (length - lineStart > 0) {
            lineLengths[line] = length - lineStart;
            ++line;
        }

        lineCount = line - 2;
    }

    /**
     * Reads a 32-bit little-endian integer from menuData. Every table and offset in menuData is
     * stored this way.
     */
    private static int readInt(int offset) {
        return (menuData[offset] & 255) | ((menuData[offset + 1] & 255) << 8) | ((menuData[offset + 2] & 255) << 16) | ((menuData[offset + 3] & 255) << 24);
    }

    /**
     * menuData starts with a count followed by that many 8-byte pairs of key and offset. The scan
     * is linear and returns the offset for key, or -1 if the key is absent.
     */
    private static int findEntry(int key) {
        int count = readInt(0);
        int offset = 4;

        for (int i = 0; i < count; offset += 8) {
            if (readInt(offset) == key) {
                return readInt(offset + 4);
            }

            ++i;
        }

        return -1;
    }

    /**
     * Table table points to a count followed by that many 4-byte offsets. From their use here,
     * table 0 holds texts, 1 option lists, 2 screen records and 4 panel sets. Indexes at or beyond
     * the count give -1.
     */
    private static int getEntryItem(int index, int table) {
        int entry = findEntry(table);
        return index < readInt(entry + 0) ? readInt(entry + (index << 2) + 4) : -1;
    }

    /**
     * Second level of lookup: item index of option list list. Each option list has the same
     * count-then-offsets layout as a table.
     */
    private static int getSubItem(int list, int index) {
        int entry = getEntryItem(list, 1);
        return index < readInt(entry + 0) ? readInt(entry + (index << 2) + 4) : -1;
    }

    private static int getItemCount(int list) {
        return readInt(getEntryItem(list, 1) + 0);
    }

    /**
     * Returns the last entry of type 1 on the current screen, encoded as (entry index << 16) |
     * panel record offset, or -1 if there is none. Example: entry 3 in panel 1 gives (3 << 16) |
     * (panel set + 8 + 22). The entry table used is always entryTableOffset, so screen must be the
     * current screen's record.
     */
    private static int findActiveItem(int screen) {
        int result = -1;
        int entry = 0;

        for (int panel = 0; panel < 4; ++panel) {
            int entries = menuData[screen + 6 + panel] & 255;

            // The entry counter is not reset per panel, matching the order in which drawScreen
            // reads entries across panels.
            for (int i = 0; i < entries; ++entry) {
                if ((menuData[entryTableOffset + (entry << 2) + 1] & 255) == 1) {
                    // panel offset in the low 16 bits, entry index in the high bits
                    result = (entry << 16) | (getEntryItem(menuData[screen + 2] & 255, 4) + 8) + panel * 22;
                }

                ++i;
            }
        }

        return result;
    }

    /**
     * Switches to screen and remembers parent. The current selection is saved into byte 5 of
     * parent's record before selectedIndex is reset, so this step must come first. Byte 4 of the
     * new screen gets parent unless keepParent is set, in which case the stored value is kept.
     */
    public static void loadScreen(int screen, int parent) {
        // The parent's record is looked up by parent screen number, so each screen keeps its own
        // saved selection byte.
        int offset = getEntryItem(parent, 2);
        menuData[offset + 5] = (byte) selectedIndex;
        offset = getEntryItem(screen, 2);
        if (!keepParent) {
            menuData[offset + 4] = (byte) parent;
        }

        parentScreen = menuData[offset + 4];
        screenId = screen;
        selectedIndex = 0;
        itemScroll = 0;
        firstVisible = 0;
        listScroll = 0;
        scrollOffset = 0;
        maxScroll = 0;
        overflow = 0;
        lineCount = 0;
        offset = getEntryItem(screen, 2);
        // Screen record layout: byte 0 is the entry count, 1 the item count, 2 the panel set key,
        // 3 the list panel, 6 to 9 the entries per panel, 10 and 14 the two soft-key records, and
        // from 18 on the entry records, followed by the item records.
        entryCount = menuData[offset + 0] & 255;
        entryTableOffset = offset + 18;
        itemCount = menuData[offset + 1] & 255;
        itemTableOffset = offset + 18 + entryCount * 4;
        listPanel = menuData[offset + 3] & 255;
        // The panel set starts with its panel count. Byte 4 holds the flags tested below, byte 5
        // the list scroll step and byte 6 the scroll panel; the 22-byte panel records start at
        // byte 8.
        offset = (getEntryItem(menuData[offset + 2] & 255, 4)) + 8;
        wrapSelection = true;
        showSelection = true;
        if ((menuData[offset - 4] & 1) != 0) {
            wrapSelection = false;
        }

        if ((menuData[offset - 4] & 2) != 0) {
            showSelection = false;
        }

        // Panel record layout: fill colour (negative for none), text colour, selected colour, then
        // anchor, font, x, y, width and height, with the last four as 16-bit values.
        listPanelOffset = offset + listPanel * 22;
        // Four frames of repainting rather than one.
        redrawCount = 4;

        // Clears option choices and wrapped lines from the previous screen before the entering
        // phase sets defaults.
        for (int i = 0; i < 150; ++i) {
            lineLengths[i] = 0;
        }

        // Runs the entering phase before layout, because it may shrink itemCount and wrap message
        // text. computeItemPositions then wraps the screen's text entry, if it has one, over
        // lineLengths from slot 2.
        runPhaseAction(screen, 2);
        computeItemPositions();
        keepParent = false;
    }

    /**
     * Wraps the screen's text entry, if any, to its panel width, and records the top of every list
     * item in itemPositions. overflow is set when either is taller than its panel.
     */
    private static void computeItemPositions() {
        int active = findActiveItem(getEntryItem(screenId, 2));
        if (active >= 0) {
            int entryIndex = active >> 16;
            int panel = active & '\uffff';
            wrapText(menuData[panel + 13], getEntryItem(menuData[entryTableOffset + (entryIndex << 2) + 0] & 255, 0), (menuData[panel + 18] & 255) + ((menuData[panel + 18 + 1] & 255) << 8));
            // Lines per page: panel height / (line height + 1). For example, 120 / 17 gives 7, and
            // more lines than that turn overflow on.
            int visibleLines = ((menuData[panel + 20] & 255) + ((menuData[panel + 20 + 1] & 255) << 8)) / (lineHeights[menuData[panel + 13]] + 1);
            if (lineCount > visibleLines) {
                overflow = 1;
            }
        }

        int y = 0;
        int widest = 0;
        byte font = menuData[listPanelOffset + 13];
        int slot = 0;

        // Each row is one line plus a gap of 1 plus 23 pixels for the separator image, and type 4
        // items get an extra line for their option. With a line height of 16, item 0 starts at 0
        // and item 1 at 40.
        for (int item = 0; item < itemCount; ++item) {
            int width = measureEntry(font, getEntryItem(menuData[itemTableOffset + (item << 2) + 0] & 255, 0));
            if (width > widest) {
                widest = width;
            }

            itemPositions[slot++] = (short) y;
            if ((menuData[itemTableOffset + (item << 2) + 1] & 255) == 4) {
                y += lineHeights[font];
            }

            y += lineHeights[font] + 1;
            y += 23;
        }

        // The one spare pixel matches the bound that handleKeys uses when it scrolls the list.
        if (y > (menuData[listPanelOffset + 20] & 255) + ((menuData[listPanelOffset + 20 + 1] & 255) << 8) + 1) {
            overflow = 1;
        }

        maxWidth = widest;
        // The slot after the last item holds the total height, which handleKeys reads as the
        // bottom of the last item.
        itemPositions[itemCount] = (short) y;
    }

    /**
     * Draws text index of table 0 in the current font.
     */
    public static void drawEntry(Graphics g, int index, int x, int y, int anchor) {
        drawEntryData(g, getEntryItem(index, 0), x, y, anchor);
    }

    /**
     * offset points at a 16-bit little-endian byte count followed by the text bytes.
     */
    private static void drawEntryData(Graphics g, int offset, int x, int y, int anchor) {
        int length = (menuData[offset + 0] & 255) + (menuData[offset + 1] & 255) * 256;
        drawBytes(g, menuData, offset + 2, length, x, y, anchor);
    }

    private static int measureEntry(int font, int offset) {
        int length = (menuData[offset + 0] & 255) + (menuData[offset + 1] & 255) * 256;
        return measureTextInFont(font, menuData, offset + 2, length);
    }

    /**
     * Draws a filled triangle as columns that are two pixels shorter and one pixel lower at each
     * step. Example: height 7 and step 1 give columns of 7, 5, 3 and 1 pixels, narrowing to the
     * right; a negative step narrows it to the left.
     */
    public static void drawHorizontalArrowhead(Graphics g, int x, int y, int height, int step) {
        while (height > 0) {
            g.fillRect(x, y, 1, height);
            x += step;
            ++y;
            height -= 2;
        }
    }

    /**
     * Paints the whole 352x416 screen only while redrawCount is positive, counting it down once
     * per frame. Entries are taken from the screen's entry table in sequence across all panels,
     * and the item list is drawn into panel listPanel.
     */
    private static void drawScreen(Graphics g) {
        if (redrawCount > 0) {
            --redrawCount;
            boolean atTop = false;
            boolean atBottom = false;
            int screen = getEntryItem(screenId, 2);
            g.setClip(0, 0, 352, 416);
            g.setColor(0);
            g.fillRect(0, 0, 352, 416);
            g.drawImage(background, 0, 0, 20);
            drawPlaceholder(g, screenId);
            int panel = getEntryItem(menuData[screen + 2] & 255, 4);
            int panelCount = readInt(panel);
            panel += 8;
            // Only the panel at this index scrolls: its entries start at listScroll and its x is
            // shifted by scrollOffset.
            byte scrollPanel = menuData[panel - 2];
            int entry = entryTableOffset;

            for (int p = 0; p < panelCount; ++p) {
                int anchor = menuData[panel + 12] & 255;
                int font = menuData[panel + 13] & 255;
                // The high byte is read signed, so panel positions may be negative.
                int panelX = (menuData[panel + 14] & 255) + (menuData[panel + 14 + 1] << 8);
                int panelY = (menuData[panel + 16] & 255) + (menuData[panel + 16 + 1] << 8);
                int panelWidth = (menuData[panel + 18] & 255) + (menuData[panel + 18 + 1] << 8);
                int panelHeight = (menuData[panel + 20] & 255) + (menuData[panel + 20 + 1] << 8);
                g.setClip(panelX, panelY, panelWidth, panelHeight);
                // A negative fill colour leaves the background showing through the panel.
                int fill = readInt(panel + 0);
                if (fill >= 0) {
                    g.setColor(fill);
                    g.fillRect(panelX, panelY, panelWidth, panelHeight);
                }

                g.setColor(readInt(panel + 4));
                setFont(g, font);
                int x = panelX;
                // Anchor 17 (TOP|HCENTER) starts text at the panel centre, 24 (TOP|RIGHT) at its
                // right edge, and anything else one pixel in from the left.
                if (anchor == 17) {
                    x += panelWidth >> 1;
                } else if (anchor == 24) {
                    x += panelWidth;
                } else {
                    ++x;
                }

                int y = panelY + 1;
                int entries = menuData[screen + 6 + p] & 255;
                if (p == scrollPanel) {
                    x -= scrollOffset;
                }

                // entry moves on for every entry, whether it is drawn or not, so the next panel
                // starts at its own records.
                for (int e = 0; e < entries; entry += 4) {
                    if (y + lineHeights[font] > panelY + panelHeight) {
                        overflow = 1;
                    }

                    // Entries scrolled off the top, and entries that would cross the panel's
                    // bottom, are skipped but still counted.
                    if ((p != scrollPanel || e >= listScroll) && y + lineHeights[font] <= panelY + panelHeight) {
                        int type = menuData[entry + 1] & 255;
                        int param = menuData[entry + 2] & 255;
                        int text = getEntryItem(menuData[entry + 0] & 255, 0);
                        // drawMenuItem draws special kinds itself and returns 1 when the default
                        // drawing should be left out.
                        int handled = drawMenuItem(g, screenId, menuData[entry + 3] & 255, text, x, y, false);
                        if (type == 1) {
                            if (handled == 0) {
                                // Skips the bytes of the wrapped lines above itemScroll. The low
                                // 16 bits hold a line's full count including any newline.
                                for (int line = 0; line < itemScroll; ++line) {
                                    text += lineLengths[2 + line] & '\uffff';
                                }

                                // atTop and atBottom decide which half of the scroll pointer is
                                // shown.
                                int visible = panelHeight / (lineHeights[font] + 1);
                                if (itemScroll == 0) {
                                    atTop = true;
                                }

                                if (lineCount - itemScroll <= visible) {
                                    atBottom = true;
                                }

                                // A line that ends in a newline is drawn one byte shorter, without
                                // its newline, but the text still advances past it.
                                for (int line = itemScroll; line < lineCount && visible != 0; --visible) {
                                    int length = lineLengths[2 + line];
                                    if ((length & 65536) != 0) {
                                        length = (length & '\uffff') - 1;
                                    }

                                    drawBytes(g, menuData, text + 2, length, x, y, anchor);
                                    text += lineLengths[2 + line] & '\uffff';
                                    y += lineHeights[font] + 1;
                                    ++line;
                                }
                            }
                        } else if (type == 2) {
                            if (handled == 0) {
                                // Type 2 draws the city icon chosen by the entry's parameter.
                                g.drawImage(cityIcons[param], x, y, anchor);
                            }
                        } else {
                            // Any other type is one line of text, drawn one pixel lower, and moves
                            // y down by one line.
                            if (handled == 0) {
                                g.setColor(readInt(panel + 4));
                                drawEntryData(g, text, x, y + 1, anchor);
                            }

                            y += lineHeights[font] + 1;
                        }

                        g.setClip(panelX, panelY, panelWidth, panelHeight);
                    }

                    ++e;
                }

                if (p == listPanel) {
                    // Starts at firstVisible, so items scrolled off the top are neither drawn nor
                    // counted.
                    int item = itemTableOffset + (firstVisible << 2);

                    for (int index = firstVisible; index < itemCount; ++index) {
                        if (index == 0) {
                            atTop = true;
                        }

                        if (index == itemCount - 1) {
                            atBottom = true;
                        }

                        int type = menuData[item + 1] & 255;
                        int text = menuData[item + 0] & 255;
                        int list = menuData[item + 2] & 255;
                        int colorOffset;
                        // The selected item uses the panel's colour at offset 8 and the others the
                        // colour at offset 4, unless showSelection is off.
                        if (index == selectedIndex && showSelection) {
                            colorOffset = 8;
                        } else {
                            colorOffset = 4;
                        }

                        int rowHeight = type == 4 ? lineHeights[font] * 2 : lineHeights[font];
                        // Types 9 and 10 draw no label of their own.
                        if (drawMenuItem(g, screenId, menuData[item + 3] & 255, text, x, y, index == selectedIndex) == 0 && type != 9 && type != 10) {
                            g.setColor(readInt(panel + colorOffset));
                            drawEntry(g, text, x + 1, y + 1, anchor);
                        }

                        if (type == 4 || type == 9) {
                            if (type == 4) {
                                y += lineHeights[font];
                            }

                            g.setColor(readInt(panel + colorOffset));
                            // lineLengths[index] holds the chosen option of item index.
                            int option = getSubItem(list, lineLengths[index]);
                            // The option text plus 8 pixels, leaving room for the arrowheads on
                            // both sides.
                            int width = measureEntry(font, option) + 8;
                            int optionX;
                            // For a centred panel the option sits under the label; otherwise it is
                            // centred at x + 4 + half its width, so its left arrowhead lines up
                            // with x + 3.
                            if (anchor == 17) {
                                optionX = x;
                            } else {
                                optionX = x + 4 + width / 2;
                            }

                            drawEntryData(g, option, optionX, y + 1, 17);
                            g.setClip(panelX, panelY, panelWidth, panelHeight);
                            g.setGrayScale(255);
                            // Two white arrowheads, 7 pixels high and centred on the option line,
                            // point outward on either side of the option.
                            drawHorizontalArrowhead(g, optionX - width / 2 - 1, y + (lineHeights[font] - 7) / 2 + 1, 7, -1);
                            drawHorizontalArrowhead(g, optionX + width / 2, y + (lineHeights[font] - 7) / 2 + 1, 7, 1);
                        }

                        g.setClip(panelX, panelY, panelWidth, panelHeight);
                        y += lineHeights[font] + 1;
                        if (index == selectedIndex && showSelection) {
                            // A separator image is drawn centred below every item, in its selected
                            // form under the selected item.
                            g.drawImage(ripImages[0], 176, y, 17);
                        } else {
                            g.drawImage(ripImages[1], 176, y, 17);
                        }

                        y += 23;
                        // The first item that ends below the panel stops the list, and atBottom is
                        // cleared because more items follow.
                        if (y > panelY + panelHeight) {
                            atBottom = false;
                            break;
                        }

                        item += 4;
                    }
                }

                panel += 22;
            }

            g.setClip(0, 0, 352, 416);
            // Clipping to rows 411 to 415 or 405 to 410 shows only one half of the pointer image.
            if (overflow != 0) {
                // show only the half of the scroll pointer that applies
                if (atTop) {
                    g.setClip(0, 411, 352, 5);
                } else if (atBottom) {
                    g.setClip(0, 405, 352, 6);
                }

                if (!canvas.hideScrollPointer) {
                    g.drawImage(pointerImage, 176, 405, 17);
                }

                g.setClip(0, 0, 352, 416);
            }

            g.setColor(255, 255, 255);
            setFont(g, 0);

            // Soft-key labels are text keys at bytes 10 and 14 of the screen record, and a
            // negative byte hides the label. On screen 18 the left label appears only with item 3
            // selected, matching the key check in handleKeys.
            for (int key = 0; key < 2; ++key) {
                byte label = menuData[screen + 10 + (key << 2)];
                if (label >= 0) {
                    if (key == 0) {
                        if (screenId == 18) {
                            if (selectedIndex == 3) {
                                drawEntry(g, label, 1, 415, 36);
                            }
                        } else {
                            drawEntry(g, label, 1, 415, 36);
                        }
                    } else {
                        drawEntry(g, label, 351, 415, 40);
                    }
                }
            }

        }
    }

    /**
     * entry points at a 4-byte record (text, type, param, action), and a negative type does
     * nothing. Type 3 moves to the screen in param. The action and the leaving phase run first
     * because both may replace nextScreen, and loadScreen then opens whatever it ends up as.
     * Other types only run the action and repaint.
     */
    private static void activateItem(int screen, int entry) {
        byte type = menuData[entry + 1];
        if (type >= 0) {
            // type 8 forwards to the currently selected item
            if (type == 8) {
                entry = itemTableOffset + (selectedIndex << 2);
                type = menuData[entry + 1];
            }

            int action = menuData[entry + 3] & 255;
            if (type == 3) {
                // The target screen must be set before the action and leaving phase run, since
                // they may redirect it.
                nextScreen = menuData[entry + 2];
                runAction(screen, action, 0, 0);
                runPhaseAction(screen, 3);
                if (!canvas.sound.isMusicActive()) {
                    canvas.sound.playEffect(2, false);
                }

                loadScreen(nextScreen, screen);
            } else {
                runAction(screen, action, 0, 0);
                if (!canvas.sound.isMusicActive()) {
                    canvas.sound.playEffect(2, false);
                }

                redrawCount = 1;
            }
        }
    }

    /**
     * Reacts to one frame's key bits. Bits 16 and 64 activate the left soft key, bit 32 the right
     * one, bits 1 and 2 step horizontally, and bits 4 and 8 step through lines or items. Screen 5
     * takes the direction keys itself in moveSelection.
     */
    private static void handleKeys(int keys) {
        // cheat key sequences on the main menu
        if (screenId == 2 && keys != 0) {
            // On screen 2, each key that matches the next step of a sequence moves that sequence
            // on, and any other key resets it. A -1 ends a sequence; reaching it plays a sound and
            // sets that sequence's flag, and sequence 0 also opens every level.
            for (int code = 0; code < 3; ++code) {
                if (keys == canvas.cheatSequences[code][canvas.cheatProgress[code]]) {
                    ++canvas.cheatProgress[code];
                    if (canvas.cheatSequences[code][canvas.cheatProgress[code]] == -1) {
                        canvas.sound.playEffect(1, false);
                        canvas.cheatProgress[code] = 0;
                        canvas.cheats[code] = true;
                        if (code == 0) {
                            for (int city = 0; city < 3; ++city) {
                                for (int level = 0; level < 10; ++level) {
                                    unlocked[city][level] = 1;
                                }
                            }
                        }
                    }
                } else {
                    canvas.cheatProgress[code] = 0;
                }
            }
        }

        runPhaseAction(screenId, 5);
        int screen = getEntryItem(screenId, 2);
        // When moveSelection reports a direction key on screen 5, the rest of this frame's key
        // handling is skipped.
        if (!moveSelection(screenId, keys)) {
            if ((keys & 80) != 0) {
                if (screenId == 18) {
                    if (selectedIndex == 3) {
                        activateItem(screenId, screen + 10);
                    }
                } else {
                    activateItem(screenId, screen + 10);
                }
            }

            if ((keys & 32) != 0) {
                activateItem(screenId, screen + 14);
            }

            // The record is looked up again because activating a soft key may have opened another
            // screen.
            screen = getEntryItem(screenId, 2);
            if (maxScroll > 0) {
                if ((keys & 1) != 0) {
                    scrollOffset -= 176;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }

                    redrawCount = 1;
                }

                if ((keys & 2) != 0) {
                    scrollOffset += 176;
                    if (scrollOffset > maxScroll) {
                        scrollOffset = maxScroll;
                    }

                    redrawCount = 1;
                }
            }

            // A screen without list items scrolls either its text entry a page at a time or the
            // entries of its scroll panel.
            if (itemCount == 0) {
                int active = findActiveItem(screen);
                if (active >= 0) {
                    active &= '\uffff';
                    // Page size in lines. Example: a 120-pixel panel with line height 16 gives 120
                    // / 17 = 7.
                    int page = ((menuData[active + 20] & 255) + ((menuData[active + 20 + 1] & 255) << 8)) / (lineHeights[menuData[active + 13]] + 1);
                    if ((keys & 4) != 0 && itemScroll > 0) {
                        itemScroll -= page;
                        redrawCount = 1;
                    }

                    if ((keys & 8) != 0 && itemScroll < lineCount - page) {
                        itemScroll += page;
                        redrawCount = 1;
                    }
                } else {
                    // Only the scroll panel's limit is kept: its entry count minus the rows that
                    // fit. Example: 10 entries in a 100-pixel panel with line height 16 gives 10 -
                    // 5 = 5.
                    int maxListScroll = 0;
                    int panel = getEntryItem(menuData[screen + 2] & 255, 4);
                    int panelCount = readInt(panel);
                    panel += 8;
                    byte step = menuData[panel - 3];
                    byte scrollPanel = menuData[panel - 2];

                    for (int p = 0; p < panelCount; ++p) {
                        int font = menuData[panel + 13] & 255;
                        int height = (menuData[panel + 20] & 255) + ((menuData[panel + 20 + 1] & 255) << 8);
                        int entries = menuData[screen + 6 + p] & 255;
                        int entriesHeight = entries * (lineHeights[font] + 1);
                        if (p == scrollPanel) {
                            maxListScroll = entries - height / (lineHeights[font] + 1);
                            if (maxListScroll < 0) {
                                maxListScroll = 0;
                            }
                        }

                        panel += 22;
                    }

                    // The step comes from the panel set, and the result is clamped to 0 to
                    // maxListScroll below.
                    if ((keys & 4) != 0) {
                        listScroll -= step;
                        redrawCount = 1;
                    }

                    if ((keys & 8) != 0) {
                        listScroll += step;
                        redrawCount = 1;
                    }

                    if (listScroll < 0) {
                        listScroll = 0;
                    }

                    if (listScroll > maxListScroll) {
                        listScroll = maxListScroll;
                    }
                }
            } else {
                int item = itemTableOffset + (selectedIndex << 2);
                // Types 4 and 9 carry an option list in param, with the chosen index in
                // lineLengths[selectedIndex]. Left and right cycle through it with wrap-around and
                // report the new index as event 1 or 4.
                if ((menuData[item + 1] & 255) == 4 || (menuData[item + 1] & 255) == 9) {
                    // Example with three options: moving down from 0 wraps to 2 and is reported as
                    // event 1. Moving up from 2 wraps to 0 and is reported as event 4.
                    int optionCount = getItemCount(menuData[item + 2] & 255);
                    int action = menuData[item + 3] & 255;
                    if ((keys & 1) != 0) {
                        --lineLengths[selectedIndex];
                        if (lineLengths[selectedIndex] < 0) {
                            lineLengths[selectedIndex] = optionCount - 1;
                        }

                        runAction(screenId, action, 1, lineLengths[selectedIndex]);
                        redrawCount = 1;
                    }

                    if ((keys & 2) != 0) {
                        ++lineLengths[selectedIndex];
                        if (lineLengths[selectedIndex] >= optionCount) {
                            lineLengths[selectedIndex] = 0;
                        }

                        runAction(screenId, action, 4, lineLengths[selectedIndex]);
                        redrawCount = 1;
                    }
                }

                // With wrapSelection off, the bound for each direction is its own end, so the
                // selection stops there instead of wrapping.
                int wrapUp;
                int wrapDown;
                if (wrapSelection) {
                    wrapUp = itemCount - 1;
                    wrapDown = 0;
                } else {
                    wrapUp = 0;
                    wrapDown = itemCount - 1;
                }

                // Screen 4 is left out, so there the keys only change the option of its item.
                if ((keys & 12) != 0 && screenId != 4) {
                    if ((keys & 4) != 0) {
                        --selectedIndex;
                        if (selectedIndex < 0) {
                            selectedIndex = wrapUp;
                        }
                    } else {
                        ++selectedIndex;
                        if (selectedIndex > itemCount - 1) {
                            selectedIndex = wrapDown;
                        }
                    }

                    // Scrolls up directly to a selection above the window, and scrolls down item
                    // by item until the selected item's bottom, itemPositions[selectedIndex + 1],
                    // fits into the panel height plus one.
                    if (selectedIndex < firstVisible) {
                        firstVisible = selectedIndex;
                    }

                    // scroll until the selected item fits into the list panel
                    while (itemPositions[selectedIndex + 1] - itemPositions[firstVisible] > (menuData[listPanelOffset + 20] & 255) + ((menuData[listPanelOffset + 20 + 1] & 255) << 8) + 1) {
                        ++firstVisible;
                    }

                    redrawCount = 1;
                }

            }
        }
    }

    /**
     * Called once per frame. The screen is drawn with the state of the previous frame before keys
     * are handled, so a key's effect shows on the next frame through redrawCount.
     */
    public static void updateFrame(Graphics g, int keys) {
        drawScreen(g);
        handleKeys(keys);
        // The language table is swapped only after drawing and key handling are done with the old
        // one, then screen 2 is opened in the new table.
        if (reloadPending) {
            menuData = null;

            try {
                menuData = canvas.readResourceBytes(languageFiles[languageIndex], languageFileSizes[languageIndex]);
                reloadPending = false;
                loadScreen(2, 0);
            } catch (Exception e) {
            }
        }

        // A game start requested by an action during key handling happens at the end of the same
        // frame.
        if (startPending) {
            startGame(true);
        }

    }

    /**
     * Writes value into textBuffer from pos, with a leading minus sign if negative and the lowest
     * digits digits, without leading zeros unless leadingZeros is set. Returns the end position
     * and puts a 0 byte there. Example: value 1250 with pos 6 and digits 7 writes "1250" at 6 to 9
     * and returns 10.
     */
    private static int formatNumber(int value, int pos, int digits, boolean trailingSpace, boolean leadingZeros) {
        if (value < 0) {
            textBuffer[pos++] = 45;
            value = -value;
        }

        // Fills digitBuffer from the right with the lowest digits. Higher digits are dropped:
        // 12345678 with 7 digits gives 2345678.
        for (int i = 0; i < digits; value /= 10) {
            digitBuffer[digits - 1 - i] = (byte) (value % 10);
            ++i;
        }

        for (int i = 0; i < digits; ++i) {
            // The last digit is always written, so 0 shows as "0". Once one digit has been
            // written, the zeros after it are kept.
            if (leadingZeros || digitBuffer[i] > 0 || i == digits - 1) {
                textBuffer[pos++] = (byte) (digitBuffer[i] + 48);
                leadingZeros = true;
            }
        }

        if (trailingSpace) {
            textBuffer[pos++] = 32;
        }

        textBuffer[pos] = 0;
        return pos;
    }

    /**
     * Appends a length-prefixed text from source at pos in textBuffer and returns the new end,
     * with a 0 byte stored there.
     */
    private static int copyPString(byte[] source, int offset, int pos, boolean trailingSpace) {
        int length = (source[offset + 0] & 255) + (source[offset + 1] & 255) * 256;
        offset += 2;

        for (int i = 0; i < length; ++offset) {
            textBuffer[pos] = source[offset];
            ++i;
            ++pos;
        }

        if (trailingSpace) {
            textBuffer[pos++] = 32;
        }

        textBuffer[pos] = 0;
        return pos;
    }

    /**
     * The saved record is big-endian, unlike the little-endian integers of menuData.
     */
    private static int readIntBigEndian(byte[] data, int offset) {
        return ((data[offset + 0] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | ((data[offset + 3] << 0) & 255);
    }

    private static void writeIntBigEndian(byte[] data, int offset, int value) {
        data[offset + 0] = (byte) ((value >> 24) & 255);
        data[offset + 1] = (byte) ((value >> 16) & 255);
        data[offset + 2] = (byte) ((value >> 8) & 255);
        data[offset + 3] = (byte) ((value >> 0) & 255);
    }

    /**
     * Hands the chosen mode, challenge mode, stage and city to the canvas and starts the game. In
     * mode 0 it counts an attempt, capped at 100 to fit a byte. A match (challengeMode 0) takes the
     * stake from coins up front; completeStage pays it back with the reward. reward is stake * 10 /
     * difficulty, so 250 at difficulty 4 gives 625; a challenge pays a fixed 250.
     */
    private static void startGame(boolean start) {
        // Copies the chosen game settings to the canvas before the canvas changes mode.
        canvas.challengeMode = challengeMode;
        canvas.gameMode = mode;
        canvas.stageId = stageId;
        canvas.city = city;
        canvas.stageId = stageId;
        if (mode == 0 && attempts[city][levelIndex] < 100) {
            ++attempts[city][levelIndex];
        }

        if (mode == 0) {
            if (challengeMode == 0) {
                coins -= stake;
                reward = stake * 10 / difficulty;

                // Copies the nine AI values of the opponent's row into the canvas.
                for (int i = 0; i < 9; ++i) {
                    canvas.aiConfig[i] = canvas.enemyConfig[opponentPage][i];
                }
            } else {
                reward = 250;
            }
        }

        // Colour index 2 for any challenge; otherwise 0, 3 or 1 for cities 0, 1 and 2.
        if (challengeMode == 1) {
            canvas.colorIndex = 2;
        } else {
            switch (city) {
                case 0:
                    canvas.colorIndex = 0;
                    break;
                case 1:
                    canvas.colorIndex = 3;
                    break;
                case 2:
                    canvas.colorIndex = 1;
                    break;
                default:
                    break;
            }
        }

        // Stops menu sound and asks the canvas for mode 3, with mode 4 to follow.
        canvas.sound.stop();
        canvas.nextMode = 4;
        canvas.setMode(3);
        startPending = false;
    }

    /**
     * Per-screen hooks: phase 2 runs from loadScreen when a screen opens, and phase 3 runs from
     * activateItem when a screen is left through a type 3 item. Phase 3 may set nextScreen to
     * redirect.
     */
    private static void runPhaseAction(int screen, int phase) {
        // phase 2: screen entered
        if (phase == 2) {
            // With a forced language, screen 18 shows one item fewer: the last one.
            if (screen == 18 && languageForced) {
                --itemCount;
            }

            // Seeds the first three option choices from settings bits 0, 1 and 2, so the options
            // show the current values.
            if (screen == 18) {
                lineLengths[0] = settings & 1;
                lineLengths[1] = (settings >> 1) & 1;
                lineLengths[2] = (settings >> 2) & 1;
            }

            if (screen == 4) {
                mode = 0;
            }

            if (screen == 13) {
                mode = 1;
                challengeMode = 0;
                city = 0;
                opponentPage = 0;
                stageId = 0;
            }

            if (screen == 14) {
                mode = 3;
                challengeMode = 0;
                city = 0;
                opponentPage = 0;
                stageId = 0;
            }

            // The name column width is set before the messages below are wrapped, since their
            // width is 352 minus that column and 4 pixels.
            if (screen == 6 || screen == 7 || screen == 9 || screen == 10 || screen == 8) {
                rightTextWidth = measureEntry(0, getSubItem(3, opponentPage));
                if (rightTextWidth < popupData[0]) {
                    rightTextWidth = popupData[0];
                }
            }

            if (screen == 6 || screen == 7) {
                messageId = defaultMessage;
                wrapText(0, getEntryItem(messageId, 0), 352 - rightTextWidth - 4);
            }

            if (screen == 9) {
                messageId = 71;
                wrapText(0, getEntryItem(messageId, 0), 352 - rightTextWidth - 4);
            }

            if (screen == 10) {
                messageId = 72;
                wrapText(0, getEntryItem(messageId, 0), 352 - rightTextWidth - 4);
            }

            if (screen == 8) {
                // Builds text 38 in place: the prefix of text 36 plus the winnings for the first
                // stake. Example: a stake of 125 at difficulty 4 gives 125 * 10 / 4 = 312.
                int pos = copyPString(menuData, getEntryItem(36, 0), 0, false);
                int length = formatNumber(stakeOptions[0] * 10 / difficulty, pos, 7, false, false);
                int target = getEntryItem(38, 0);
                // Only the low byte of the length is written, which is enough for the at most 32
                // bytes that textBuffer can hold.
                menuData[target + 0] = (byte) length;
                System.arraycopy(textBuffer, 0, menuData, target + 2, length);
                messageId = 38;
                wrapText(0, getEntryItem(messageId, 0), 352 - rightTextWidth - 4);
            }
        }

        // phase 3: screen left
        if (phase == 3) {
            if (screen == 17) {
                canvas.hideScrollPointer = false;
            }

            // Packs the three option choices back into settings bits 0 to 2.
            if (screen == 18) {
                settings = (lineLengths[0] & 1) | ((lineLengths[1] & 1) << 1) | ((lineLengths[2] & 1) << 2);
            }

            if (screen == 4) {
                city = lineLengths[0];
            }

            // Leaving the level screen toward any screen but 4: a locked level leads to screen 9.
            // An open stake match needs at least 200 coins, otherwise it leads to screen 10. A
            // challenge level keeps the chosen screen with its stage set.
            if (screen == 5 && nextScreen != 4) {
                if (unlocked[city][levelIndex] == 0) {
                    opponentPage = pageIndex[city][levelIndex];
                    nextScreen = 9;
                } else {
                    opponentPage = pageIndex[city][levelIndex];
                    if (lockFlags[city][levelIndex] == 0) {
                        challengeMode = 0;
                        if (coins < 200) {
                            nextScreen = 10;
                        } else {
                            nextScreen = 7;
                            // Difficulty drops by one for every two attempts and rises by one per
                            // win, within 1 to 9. Example: 4 attempts and 1 win give 5 - 2 + 1 =
                            // 4.
                            int level = 5 - attempts[city][levelIndex] / 2 + wins[city][levelIndex];
                            if (level < 1) {
                                level = 1;
                            }

                            if (level > 9) {
                                level = 9;
                            }

                            difficulty = level;
                            // Example: 1000 coins give maxStake 500 and stakes of 125, 250 and
                            // 500.
                            int maxStake = coins / 2;
                            if (maxStake > 9999999) {
                                maxStake = 9999999;
                            }

                            stakeOptions[0] = (maxStake >> 2) / 25 * 25;
                            stakeOptions[1] = (maxStake >> 1) / 25 * 25;
                            stakeOptions[2] = maxStake / 25 * 25;

                            for (int i = 0; i < 3; ++i) {
                                // Each stake text is byte 36 (a dollar sign in ASCII) followed by
                                // the amount. It is written into items 0 to 2 of option list 6,
                                // which screen 8 offers.
                                textBuffer[0] = 36;
                                int length = formatNumber(stakeOptions[i], 1, 7, false, false);
                                int target = getSubItem(6, i);
                                menuData[target + 0] = (byte) length;
                                System.arraycopy(textBuffer, 0, menuData, target + 2, length);
                            }
                        }
                    } else {
                        challengeMode = 1;
                        stageId = stageIds[city][levelIndex];
                    }

                    // The intro text is chosen once here, and screens 6 and 7 show it through
                    // defaultMessage.
                    defaultMessage = messageId = pickIntroText();
                }
            }

            if (screen == 8) {
                // The chosen stake option becomes the stake that startGame takes from the coins.
                stake = stakeOptions[lineLengths[0]];
            }

        }
    }

    /**
     * Runs a screen action for an event: 0 when an item is activated, and 1 or 4 when an option
     * changes to value. Actions may set startPending, nextScreen or reloadPending, which other
     * code acts on later.
     */
    private static void runAction(int screen, int action, int event, int value) {
        if (event == 0) {
            // Saves progress before the canvas changes mode.
            if (action == 27) {
                canvas.sound.stop();
                saveRecords();
                canvas.setMode(7);
            }

            if (action == 11) {
                startPending = true;
            }

            if (action == 6) {
                // quick match: pick a random open level
                int skip = canvas.random.nextInt() & 15;
                int randomCity = (canvas.random.nextInt() & 65535) % 3;
                int level = -1;
                int slot = 0;

                // Counts skip + 1 levels of randomCity that are open and have non-zero lockFlags,
                // wrapping from level 9 to 0, and keeps the last one. Example: with skip 2 and
                // such levels at 0, 2 and 3, level 3 is picked.
                while (skip >= 0) {
                    if (unlocked[randomCity][slot] != 0 && lockFlags[randomCity][slot] != 0) {
                        level = slot;
                        --skip;
                    }

                    if (++slot > 9) {
                        slot = 0;
                    }
                }

                mode = 2;
                challengeMode = 1;
                city = randomCity;
                opponentPage = 0;
                stageId = stageIds[randomCity][level];
                startPending = true;
            }

            // Actions 21 to 26 set a city and start with whatever mode the current screen set.
            if (action == 21) {
                city = 0;
                startPending = true;
            }

            if (action == 22) {
                city = 1;
                startPending = true;
            }

            if (action == 23) {
                city = 2;
                startPending = true;
            }

            if (action == 24) {
                city = 0;
                startPending = true;
            }

            if (action == 25) {
                city = 1;
                startPending = true;
            }

            if (action == 26) {
                city = 2;
                startPending = true;
            }

            if (action == 19 && allCompleted) {
                nextScreen = 12;
                allCompleted = false;
            }

            // Actions 1 to 5 choose languages 0 to 4. The table is swapped at the end of the frame
            // in updateFrame.
            if (action >= 1 && action <= 5) {
                languageIndex = action - 1;
                reloadPending = true;
            }

            // Action 28 shows text 44, up to action 33 showing text 49; actions 28 and 30 also set
            // hideScrollPointer.
            if (action >= 28 && action <= 33) {
                int target = getEntryItem(17, 2);
                // replaces the text of the second entry of screen 17
                menuData[target + 18 + 0 + 4] = (byte) (44 + (action - 28));
                if (action == 28 || action == 30) {
                    canvas.hideScrollPointer = true;
                }
            }
        }

        if (event == 1 || event == 4) {
            // Rewrites the winnings text for the stake just chosen, using the same formula as
            // entering screen 8, then wraps it again.
            if (action == 17) {
                int pos = copyPString(menuData, getEntryItem(36, 0), 0, false);
                int length = formatNumber(stakeOptions[lineLengths[0]] * 10 / difficulty, pos, 7, false, false);
                int target = getEntryItem(38, 0);
                menuData[target + 0] = (byte) length;
                System.arraycopy(textBuffer, 0, menuData, target + 2, length);
                messageId = 38;
                wrapText(0, getEntryItem(messageId, 0), 352 - rightTextWidth - 4);
            }

            // Option 0 means sound on. While music is active, the change starts or stops the menu
            // music; otherwise turning sound on plays a confirmation effect.
            if (action == 34) {
                canvas.sound.setEnabled(lineLengths[0] == 0);
                if (!canvas.sound.isMusicActive()) {
                    if (lineLengths[0] == 0) {
                        canvas.sound.playEffect(2, false);
                    }
                } else if (lineLengths[0] == 0) {
                    canvas.sound.playMusic(0, false);
                } else {
                    canvas.sound.stop();
                }
            }

        }
    }

    /**
     * Moves the level cursor on screen 5 and returns true when a direction bit was handled. Every
     * other screen returns false, leaving the keys to handleKeys.
     */
    private static boolean moveSelection(int screen, int keys) {
        switch (screen) {
            case 5:
                // the level pyramid has rows of 4, 3, 2 and 1 levels
                int rowStart;
                int rowLength;
                if (levelIndex < 4) {
                    rowStart = 0;
                    rowLength = 4;
                } else if (levelIndex < 7) {
                    rowStart = 4;
                    rowLength = 3;
                } else if (levelIndex < 9) {
                    rowStart = 7;
                    rowLength = 2;
                } else {
                    rowStart = 9;
                    rowLength = 1;
                }

                if ((keys & 1) != 0) {
                    if (levelIndex < 9) {
                        ++levelIndex;
                    }

                    redrawCount = 1;
                }

                if ((keys & 2) != 0) {
                    if (levelIndex > 0) {
                        --levelIndex;
                    }

                    redrawCount = 1;
                }

                if ((keys & 4) != 0) {
                    // Bit 4 moves to the matching place in the next, shorter row. Example: level 2
                    // in the row 0 to 3 gives 4 + 2 * 3 / 4 = 5; the result is kept at or below 9.
                    levelIndex = rowStart + rowLength + (levelIndex - rowStart) * (rowLength - 1) / rowLength;
                    if (levelIndex > 9) {
                        levelIndex = 9;
                    }

                    redrawCount = 1;
                }

                if ((keys & 8) != 0) {
                    // Bit 8 moves to the matching place in the previous, longer row. Example:
                    // level 5 gives 4 - 4 + 1 * 4 / 3 = 1; from the first row the result drops
                    // below 0 and is clamped to 0.
                    levelIndex = rowStart - (rowLength + 1) + (levelIndex - rowStart) * (rowLength + 1) / rowLength;
                    if (levelIndex < 0) {
                        levelIndex = 0;
                    }

                    redrawCount = 1;
                }

                return (keys & 15) != 0;
            default:
                return false;
        }
    }

    private static void drawPlaceholder(Graphics g, int screen) {
    }

    /**
     * Draws the special item kinds. It returns 1 when the caller should skip its own text; kinds
     * 15, 16 and 18 return 0, so their default text is drawn as well.
     */
    private static int drawMenuItem(Graphics g, int screen, int kind, int text, int x, int y, boolean selected) {
        int handled = 0;
        switch (kind) {
            case 7:
                // Shows the icon of the city currently chosen in option 0.
                g.drawImage(cityIcons[lineLengths[0]], 176, y, 17);
                handled = 1;
                break;
            case 9: {
                int rowY = y;
                int level = 9;

                // Draws the level pyramid with 1, 2, 3 and 4 cells per row, numbered from level 9
                // at the top down to level 0 at the bottom right.
                for (int row = 0; row < 4; ++row) {
                    byte size = progressData[1];
                    // Centres each row on x: with cells of size 32, row 1 starts at x - 18 - 16 =
                    // x - 34 and ends at x + 34.
                    int cellX = x - row * ((size + 4) / 2) - size / 2;

                    for (int col = 0; col < row + 1; ++col) {
                        int state;
                        // Frame 0 is locked; of the open levels, frame 2 is a stake match and
                        // frame 1 a challenge.
                        if (unlocked[city][level] != 0) {
                            if (lockFlags[city][level] == 0) {
                                state = 2;
                            } else {
                                state = 1;
                            }
                        } else {
                            state = 0;
                        }

                        int frame = state << 2;
                        g.setClip(cellX, rowY, progressData[frame + 0], progressData[frame + 1]);
                        g.drawImage(progressImage, cellX - (progressData[frame + 2] & 255), rowY - (progressData[frame + 3] & 255), 20);
                        // A completed level also gets the tick frame, centred in its cell.
                        if (unlocked[city][level] == 2) {
                            int tick = 12;
                            int tickX = cellX + (progressData[0] - progressData[tick + 0] >> 1);
                            int tickY = rowY + (progressData[1] - progressData[tick + 1] >> 1);
                            g.setClip(tickX, tickY, progressData[tick + 0], progressData[tick + 1]);
                            g.drawImage(progressImage, tickX - (progressData[tick + 2] & 255), tickY - (progressData[tick + 3] & 255), 20);
                        }

                        // The 47x47 selection frame is centred over the cell of the selected
                        // level.
                        if (level == levelIndex) {
                            g.setClip(cellX - (47 - size) / 2, rowY - (47 - size) / 2, 47, 47);
                            g.drawImage(progressSelImage, cellX - (47 - size) / 2, rowY - (47 - size) / 2, 20);
                        }

                        cellX += size + 4;
                        --level;
                    }

                    rowY += size + 4;
                }

                handled = 1;
                break;
            }
            // Kind 10 shows the name of the current stage from option list 4.
            case 10:
                drawEntryData(g, getSubItem(4, stageId), x, y, 17);
                handled = 1;
                break;
            // Kind 12 shows the prefix of text 35 followed by the coin count.
            case 12: {
                int pos = copyPString(menuData, getEntryItem(35, 0), 0, false);
                int length = formatNumber(coins, pos, 7, false, false);
                drawBytes(g, textBuffer, 0, length, x, y, 17);
                handled = 1;
                break;
            }
            // A match shows the city name from option list 2; a challenge shows the prefix of text
            // 36 and the fixed 250.
            case 13:
                if (challengeMode != 1) {
                    drawEntryData(g, getSubItem(2, city), x, y, 17);
                } else {
                    int length = formatNumber(250, copyPString(menuData, getEntryItem(36, 0), 0, false), 7, false, false);
                    drawBytes(g, textBuffer, 0, length, x, y, 17);
                }

                handled = 1;
                break;
            // Draws a one-pixel line at the top of the clip, the opponent's name centred over the
            // name column at popupData[1] below y, and the portrait frame for opponentPage.
            case 15: {
                g.fillRect(0, g.getClipY(), 352, 1);
                int centerX = x + rightTextWidth / 2;
                drawEntryData(g, getSubItem(3, opponentPage), centerX, y + popupData[1], 17);
                int frame = opponentPage << 2;
                int iconX = centerX - popupData[frame + 0] / 2;
                g.setClip(iconX + 1, y, popupData[frame + 0], popupData[frame + 1]);
                g.drawImage(popupImage, iconX + 1 - (popupData[frame + 2] & 255), y - (popupData[frame + 3] & 255), 20);
                break;
            }
            case 16:
            case 18: {
                // Draws the lines last wrapped by wrapText for messageId, to the right of the name
                // column, starting one line height minus 1 above y.
                int line = getEntryItem(messageId, 0);
                int textX = x + (rightTextWidth + 2);
                int textY = y - (lineHeights[0] - 1);

                for (int i = 0; i < lineCount; ++i) {
                    int length = lineLengths[2 + i];
                    if ((length & 65536) != 0) {
                        length = (length & '\uffff') - 1;
                    }

                    drawBytes(g, menuData, line + 2, length, textX, textY, 20);
                    line += lineLengths[2 + i] & '\uffff';
                    textY += lineHeights[0] + 1;
                }
                break;
            }
            // Kind 20 shows the prefix of text 37 followed by the reward set by startGame.
            case 20: {
                int pos = copyPString(menuData, getEntryItem(37, 0), 0, false);
                int length = formatNumber(reward, pos, 7, false, false);
                drawBytes(g, textBuffer, 0, length, x, y, 17);
                handled = 1;
                break;
            }
            default:
                break;
        }

        return handled;
    }

    /**
     * Called after a finished game. In mode 0 it pays out, counts a win and marks the level
     * completed. Example: a stake of 250 at difficulty 4 was taken at the start, and now 250 + 625
     * is added back, a net gain of 625.
     */
    public static void completeStage() {
        allCompleted = false;
        if (mode == 0) {
            if (challengeMode == 0) {
                coins += stake;
            }

            coins += reward;
            if (coins > 9999999) {
                coins = 9999999;
            }

            // The win count stays within 100, like the attempts.
            if (wins[city][levelIndex] < 100) {
                ++wins[city][levelIndex];
            }

            int completed = 0;

            // allCompleted is only set by the win that finishes the last of the city's 10 levels,
            // not by wins on levels already done.
            for (int level = 0; level < 10; ++level) {
                if (level != levelIndex && unlocked[city][level] == 2) {
                    ++completed;
                }
            }

            if (completed == 9 && unlocked[city][levelIndex] != 2) {
                allCompleted = true;
            }

            unlocked[city][levelIndex] = 2;
        }

    }

    /**
     * Returns a text key: 73 to 75 for a challenge, and for a match 76 to 78, 79 to 81 or 82 to 84
     * by win ratio. The last digit is chosen at random among three.
     */
    private static int pickIntroText() {
        int variant = (canvas.random.nextInt() & 255) % 3;
        int icon;
        if (challengeMode == 0) {
            // Wins per attempt in percent, with one added to attempts so a level with no attempts
            // does not divide by zero. Example: 3 wins in 4 attempts give 300 / 5 = 60, so 79 plus
            // the variant.
            int ratio = wins[city][levelIndex] * 100 / (attempts[city][levelIndex] + 1);
            if (ratio < 40) {
                icon = 76 + variant;
            } else if (ratio < 70) {
                icon = 79 + variant;
            } else {
                icon = 82 + variant;
            }
        } else {
            icon = 73 + variant;
        }

        return icon;
    }

    /**
     * Returns 1 when group of city is completed and the coins exceed its threshold, otherwise 0.
     * Groups 0 to 3 are levels 0 to 3, 4 to 6, 7 and 8, and 9, needing more than 3000, 7000, 12000
     * and 18000 coins.
     */
    private static int canUnlock(int city, int group) {
        int result = 0;
        if (group < 4) {
            int first;
            int count;
            int requiredCoins;
            switch (group) {
                case 1:
                    first = 4;
                    count = 3;
                    requiredCoins = 7000;
                    break;
                case 2:
                    first = 7;
                    count = 2;
                    requiredCoins = 12000;
                    break;
                case 3:
                    first = 9;
                    count = 1;
                    requiredCoins = 18000;
                    break;
                default:
                    first = 0;
                    count = 4;
                    requiredCoins = 3000;
                    break;
            }

            // The threshold is strict: exactly 3000 coins do not open the next group after group
            // 0.
            if (coins > requiredCoins) {
                result = 1;

                for (int level = first; level < first + count; ++level) {
                    if (unlocked[city][level] != 2) {
                        result = 0;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Opens the locked levels of a group, using the same level ranges as canUnlock. Completed
     * levels keep state 2, and group numbers of 4 or more do nothing.
     */
    private static void unlockGroup(int city, int group) {
        if (group < 4) {
            int first;
            int count;
            switch (group) {
                case 1:
                    first = 4;
                    count = 3;
                    break;
                case 2:
                    first = 7;
                    count = 2;
                    break;
                case 3:
                    first = 9;
                    count = 1;
                    break;
                default:
                    first = 0;
                    count = 4;
                    break;
            }

            for (int level = first; level < first + count; ++level) {
                if (unlocked[city][level] == 0) {
                    unlocked[city][level] = 1;
                }
            }

        }
    }

    /**
     * For every city, each group that canUnlock accepts opens the next group. Group 3 asks for
     * group 4, which unlockGroup ignores.
     */
    private static void refreshUnlocks() {
        boolean changed = false;

        for (int city = 0; city < 3; ++city) {
            for (int group = 0; group < 4; ++group) {
                // a finished group opens the next one
                if (canUnlock(city, group) != 0) {
                    unlockGroup(city, group + 1);
                    changed = true;
                }
            }
        }

    }

    /**
     * Reads progress from the first record of the store. It returns 0 on success, 1 when the store
     * or record cannot be read, which keeps the current values, and 2 when closing fails.
     */
    public static int loadRecords() {
        RecordStore store = null;
        int status = 0;

        try {
            // The store is not created here, so before the first save this fails and the defaults
            // stay.
            store = RecordStore.openRecordStore("pooluh", false);
            byte[] data = new byte[1024];
            // Record layout: settings, coins and languageIndex as big-endian integers, then 30
            // bytes each of unlocked, attempts and wins by city and level, then 21 best-shot
            // bytes. That is 123 bytes used of 1024.
            store.getRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0);
            int pos = 0;
            settings = readIntBigEndian(data, pos);
            pos += 4;
            coins = readIntBigEndian(data, pos);
            pos += 4;
            languageIndex = readIntBigEndian(data, pos);
            pos += 4;

            for (int city = 0; city < 3; ++city) {
                for (int level = 0; level < 10; ++level) {
                    unlocked[city][level] = data[pos++];
                }
            }

            for (int city = 0; city < 3; ++city) {
                for (int level = 0; level < 10; ++level) {
                    attempts[city][level] = data[pos++];
                }
            }

            for (int city = 0; city < 3; ++city) {
                for (int level = 0; level < 10; ++level) {
                    wins[city][level] = data[pos++];
                }
            }

            for (int i = 0; i < 21; ++pos) {
                canvas.bestShots[i] = data[pos];
                ++i;
            }
        } catch (Exception e) {
            // status 1 also covers a record that is cut short partway through the fields.
            status = 1;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                status = 2;
            }
        }

        return status;
    }

    /**
     * Rewrites the whole store as a single 1024-byte record in loadRecords' layout. It returns 0,
     * 1 when no old store could be deleted (as on the first save, which still goes on to write), 2
     * when writing fails and 3 when closing fails.
     */
    public static int saveRecords() {
        RecordStore store = null;
        int status = 0;
        System.gc();
        byte[] data = new byte[1024];

        try {
            // Deleting first leaves only one record in the store, so the first record that
            // loadRecords enumerates is this one.
            RecordStore.deleteRecordStore("pooluh");
        } catch (Exception e) {
            status = 1;
        }

        int pos = 0;
        writeIntBigEndian(data, pos, settings);
        pos += 4;
        writeIntBigEndian(data, pos, coins);
        pos += 4;
        writeIntBigEndian(data, pos, languageIndex);
        pos += 4;

        for (int city = 0; city < 3; ++city) {
            for (int level = 0; level < 10; ++level) {
                data[pos++] = unlocked[city][level];
            }
        }

        for (int city = 0; city < 3; ++city) {
            for (int level = 0; level < 10; ++level) {
                data[pos++] = attempts[city][level];
            }
        }

        for (int city = 0; city < 3; ++city) {
            for (int level = 0; level < 10; ++level) {
                data[pos++] = wins[city][level];
            }
        }

        // Best shots are stored as single bytes, so values must fit in a byte.
        for (int i = 0; i < 21; ++pos) {
            data[pos] = (byte) canvas.bestShots[i];
            ++i;
        }

        try {
            store = RecordStore.openRecordStore("pooluh", true);
            store.addRecord(data, 0, 1024);
        } catch (Exception e) {
            status = 2;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                status = 3;
            }
        }

        return status;
    }

    /**
     * Fills a black full-width bar and edges its top and bottom with 11 copies of the 32-pixel
     * strip image, 11 * 32 = 352, each set 4 pixels above the edge.
     */
    private static void drawTiledBar(Graphics g, int y, int height) {
        g.setGrayScale(0);
        g.fillRect(0, y, 352, height);

        for (int i = 0; i < 11; ++i) {
            g.drawImage(horizontalRipImage, i * 32, y - 4, 20);
            g.drawImage(horizontalRipImage, i * 32, y + height - 4, 20);
        }

    }

    /**
     * Draws a centred dialog bar sized for lines lines of font 1 and an optional title in font 2,
     * plus soft-key labels from option list 5 (a negative key hides its label). It returns the y
     * where body text starts, with the clip set to the box and font 1 selected.
     */
    private static int drawDialogBox(Graphics g, int title, int lines, int leftKey, int rightKey) {
        g.setClip(0, 0, 352, 416);
        // Example: with lineHeights 16, 17 and 18 and 3 lines plus a title, the height is 4 + 54 +
        // 20 = 78 and y = (416 - 78) / 2 = 169.
        int height = 4 + (lineHeights[1] + 1) * lines;
        if (title >= 0) {
            height += lineHeights[2] + 2;
        }

        int y = (416 - height) / 2;
        // A box taller than the screen minus one soft-key row is pinned to the top and cut short,
        // and a scroll pointer is drawn at the bottom centre.
        if (height > 416 - lineHeights[0]) {
            y = 1;
            height = 416 - lineHeights[0];
        }

        drawTiledBar(g, y, height);
        if (y == 1) {
            g.drawImage(canvas.scrollPointerImage, 176, 416, 1 | 32);
        }

        g.setGrayScale(255);
        setFont(g, 0);
        if (leftKey >= 0) {
            drawEntryData(g, getSubItem(5, leftKey), 2, 415, 32 | 4);
        }

        if (rightKey >= 0) {
            drawEntryData(g, getSubItem(5, rightKey), 350, 415, 32 | 8);
        }

        // The clip keeps body text 2 pixels inside the bar.
        y += 2;
        g.setClip(0, y, 352, height - 2);
        if (title >= 0) {
            setFont(g, 2);
            drawEntryData(g, title, 176, y, 17);
            y += lineHeights[2] + 2;
        }

        setFont(g, 1);
        return y;
    }

    /**
     * Draws a centred loading bar with text 47 above it. progress runs from 0 to 8 and higher
     * values are treated as 8.
     */
    public static void drawProgressBar(Graphics g, int progress) {
        g.setClip(0, 0, 352, 416);
        int height = lineHeights[2] + 8;
        int y = (416 - height) / 2;
        drawTiledBar(g, y, height);
        g.setGrayScale(255);
        g.drawRect(86, y + 2 + lineHeights[2], 179, 5);
        if (progress > 0) {
            if (progress > 8) {
                progress = 8;
            }

            // Example: progress 4 fills 176 * 4 / 8 = 88 of the 176 inner pixels.
            int width = 176 * progress / 8;
            g.fillRect(88, y + 4 + lineHeights[2], width, 2);
        }

        setFont(g, 2);
        drawEntryData(g, getSubItem(5, 47), 176, y - 4, 17);
    }

    /**
     * Wraps text 50 + index in font 1 to width minus 8, leaving the lines for drawResultDialog.
     */
    public static void showMessage(int index, int width) {
        wrapText(1, getEntryItem(50 + index, 0), width - 8);
    }

    /**
     * Uses lineCount and lineLengths from the last wrap, which showMessage(index, ...) produces for
     * the same text. The best time is shown as one or two digits, so it must be 0 to 99.
     */
    public static void drawResultDialog(Graphics g, int index, int firstLine, int x, int y, int count, boolean confirm) {
        int title = getSubItem(4, index);
        int leftKey;
        if (confirm) {
            leftKey = 44;
        } else {
            leftKey = 46;
        }

        // One extra body line makes room for the best-shot line below the message.
        int textY = drawDialogBox(g, title, lineCount + 1, leftKey, -1);
        // A positive firstLine starts one line earlier.
        if (firstLine > 0) {
            --firstLine;
        }

        int text = getEntryItem(50 + index, 0);
        int offset = 0;

        // Adds up the full byte counts of the skipped lines to find where the first drawn line
        // starts.
        for (int line = 0; line < firstLine; ++line) {
            offset += lineLengths[2 + line] & '\uffff';
        }

        for (int line = firstLine; line < lineCount; ++line) {
            int length = lineLengths[2 + line];
            if ((length & 65536) != 0) {
                length = (length & '\uffff') - 1;
            }

            drawBytes(g, menuData, text + offset + 2, length, 176, textY, 17);
            offset += lineLengths[2 + line] & '\uffff';
            textY += lineHeights[1] + 1;
        }

        // The last line is the prefix of option 40 followed by the best shot for index.
        int prefix = getSubItem(5, 40);
        int length = (menuData[prefix + 0] & 255) + ((menuData[prefix + 1] & 255) << 8);

        int pos;
        for (pos = 0; pos < length; ++pos) {
            charBuffer[pos] = (char) menuData[prefix + 2 + pos];
        }

        int value = canvas.bestShots[index];
        if (value > 9) {
            charBuffer[pos++] = (char) (value / 10 + 48);
        }

        charBuffer[pos++] = (char) (value % 10 + 48);
        drawChars(g, charBuffer, 0, pos, 177, textY, 17);
    }

    /**
     * Draws a two-line box: title index of option list 4, and options 42 and 43 of list 5, with
     * soft-key label 45.
     */
    public static void drawRewardDialog(Graphics g, int index, int x, int y, int count) {
        int title = getSubItem(4, index);
        int textY = drawDialogBox(g, title, 2, 45, -1);
        drawEntryData(g, getSubItem(5, 42), 176, textY, 17);
        textY += lineHeights[1] + 1;
        drawEntryData(g, getSubItem(5, 43), 176, textY, 17);
    }

    /**
     * Draws a box titled by option 25, listing options 26 + options[i] of list 5 for the first
     * count entries, with arrowheads around the selected one.
     */
    public static void drawOptionMenu(Graphics g, int menu, int selected, int[] options, int count) {
        int text = getSubItem(5, 25);
        int y = drawDialogBox(g, text, count, 46, -1);

        for (int i = 0; i < count; ++i) {
            text = getSubItem(5, 26 + options[i]);
            if (i == selected) {
                // The arrowheads sit one half line plus one pixel beyond each side of the text and
                // point inward toward it.
                int halfWidth = (measureEntry(1, text) + lineHeights[1] + 2) / 2;
                drawHorizontalArrowhead(g, 176 - halfWidth, y + 1, lineHeights[1] - 2, 1);
                drawHorizontalArrowhead(g, 176 + halfWidth, y + 1, lineHeights[1] - 2, -1);
            }

            drawEntryData(g, text, 176, y, 17);
            y += lineHeights[1] + 1;
        }

    }

    /**
     * The three soft-key helpers draw white labels in font 0 at the bottom corners, anchored
     * BOTTOM|LEFT (36) and BOTTOM|RIGHT (40).
     */
    public static void drawLeftSoftKey(Graphics g) {
        g.setGrayScale(255);
        setFont(g, 0);
        drawEntryData(g, getSubItem(5, 46), 2, 415, 32 | 4);
    }

    public static void drawRightSoftKey(Graphics g) {
        g.setGrayScale(255);
        setFont(g, 0);
        drawEntryData(g, getSubItem(5, 50), 350, 415, 32 | 8);
    }

    public static void drawBothSoftKeys(Graphics g) {
        g.setGrayScale(255);
        setFont(g, 0);
        drawEntryData(g, getSubItem(5, 18), 2, 415, 32 | 4);
        drawEntryData(g, getSubItem(5, 19), 350, 415, 32 | 8);
    }

    /**
     * Draws a bar one line of font 1 high (15 pixels taller for text 22) with option text centred
     * at x.
     */
    public static void drawTitleDialog(Graphics g, int text, int x, int y) {
        if (text == 22) {
            drawTiledBar(g, y, lineHeights[1] + 15);
        } else {
            drawTiledBar(g, y, lineHeights[1] + 2);
        }

        g.setGrayScale(255);
        setFont(g, 1);
        drawEntryData(g, getSubItem(5, text), x, y + 1, 17);
    }

    /**
     * Draws a six-line stats box and shows rows firstRow to 11 of 12. Even rows are headings from
     * list 5 (options 34 to 39), and odd rows hold the two scores of that pair from canvas.stats.
     */
    public static void drawStatsScreen(Graphics g, int firstRow, int column, int rowCount) {
        g.setClip(0, 0, 352, 416);
        int y = drawDialogBox(g, getSubItem(5, 27), 6, 46, -1);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, 352, 416);
        // Shows only one half of the scroll pointer at the first and last scroll positions, 0 and
        // 6.
        if (firstRow == 0) {
            g.setClip(0, 411, 352, 5);
        } else if (firstRow == 6) {
            g.setClip(0, 405, 352, 6);
        }

        g.drawImage(canvas.scrollPointerImage, 176, 405, 17);
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        for (int row = 0; row < 12; ++row) {
            if (row >= firstRow) {
                if ((row & 1) == 0) {
                    drawEntryData(g, getSubItem(5, 34 + (row >> 1)), 176, y, 17);
                    y += lineHeights[1] + 1;
                } else {
                    // Each score line starts with the first byte of option 51, then '1:' or '2:',
                    // then up to three digits. Scores must stay within 0 to 999.
                    int prefix = getSubItem(5, 51);
                    int score = canvas.stats[(row >> 1) * 2 + 0];
                    charBuffer[0] = (char) menuData[prefix + 2];
                    charBuffer[1] = '1';
                    charBuffer[2] = ':';
                    int length = 3;
                    if (score > 99) {
                        charBuffer[length++] = (char) (score / 100 + 48);
                    }

                    if (score > 9) {
                        charBuffer[length++] = (char) (score % 100 / 10 + 48);
                    }

                    charBuffer[length++] = (char) (score % 10 + 48);
                    drawChars(g, charBuffer, 0, length, 88, y, 17);
                    score = canvas.stats[(row >> 1) * 2 + 1];
                    charBuffer[1] = '2';
                    length = 3;
                    if (score > 99) {
                        charBuffer[length++] = (char) (score / 100 + 48);
                    }

                    if (score > 9) {
                        charBuffer[length++] = (char) (score % 100 / 10 + 48);
                    }

                    charBuffer[length++] = (char) (score % 10 + 48);
                    drawChars(g, charBuffer, 0, length, 264, y, 17);
                    y += lineHeights[1] + 3;
                }
            }
        }

    }

    /**
     * Draws a box titled by option title of list 5 listing options first to first + count - 1,
     * with arrowheads around the selected one. Rows are spaced by font 0's height, while the text
     * is measured with font 1.
     */
    public static void drawIndexedList(Graphics g, int title, int first, int count, int selected) {
        int text = getSubItem(5, title);
        int y = drawDialogBox(g, text, count, 46, -1);

        for (int i = 0; i < count; ++i) {
            text = getSubItem(5, first + i);
            if (i == selected) {
                int halfWidth = (measureEntry(1, text) + lineHeights[1] + 2) / 2;
                drawHorizontalArrowhead(g, 176 - halfWidth, y + 1, lineHeights[0] - 2, 1);
                drawHorizontalArrowhead(g, 176 + halfWidth, y + 1, lineHeights[0] - 2, -1);
            }

            drawEntryData(g, text, 176, y, 17);
            y += lineHeights[0] + 1;
        }

    }
}
