import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes smallfont.png/.bin and bigfont.png/.bin into src/main/resources from DejaVu.
 * Run from the project root: java -Djava.awt.headless=true tools/MakeFonts.java
 *
 * .bin: 256-byte map (char code -> glyph, 255 = none), then 6 bytes per glyph:
 * width, height, srcX, srcY, unused, ascent (glyph top to baseline). The last five glyphs are
 * the accents acute, grave, circumflex, tilde, diaeresis. Glyphs are white on transparent.
 */
public class MakeFonts {
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";
    static final String OUT = "src/main/resources/";
    // Glyph 0 is E: characters without a glyph advance by its width, and a space by 2/3 of it.
    static final String BASE = "EABCDFGHIJKLMNOPQRSTUVWXYZ0123456789";
    // capitals whose marks above the cap height are taken as the accents, in accent order:
    // acute, grave, circumflex, tilde, diaeresis
    static final String ACCENTS = "\u00c9\u00c8\u00ca\u00c3\u00cb";
    // At the small size DejaVu's accents blur into bars, so the small font's are drawn by hand.
    static final String[][] SMALL_ACCENTS = {
        {"..##", ".##.", "##.."},
        {"##..", ".##.", "..##"},
        {"..##..", ".####.", "##..##"},
        {".##..#", "#.##.#", "#..##."},
        {"##.##", "##.##"},
    };

    public static void main(String[] args) throws Exception {
        // name, font file, capital height, max accent height, glyph count, big, characters
        // (the accents come after them)
        make("smallfont", "DejaVuSansCondensed-Bold.ttf", 10, 4, 63, false,
                BASE + ".,:;!?'-+/$%()\"*#\u00c7\u00d1\u00df\u00a1\u00bf");
        make("bigfont", "DejaVuSansCondensed-Bold.ttf", 16, 5, 55, true,
                BASE + ".,:!?'-/$()\"\u00c7\u00d1");
    }

    static void make(String name, String file, int capHeight, int accentMax, int count, boolean big,
            String chars) throws Exception {
        // The small font is drawn with spacing +1, which leaves 1 px between its tight
        // glyphs. The big font is drawn with spacing -1 and its accents 2 px right and 1 px up:
        // pad its glyphs by 1 px on each side, and put 4 empty columns right of each accent.
        int side = big ? 1 : 0;
        if (chars.length() + 5 > count) {
            throw new IllegalArgumentException(name + ": too many glyphs");
        }

        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU + file));
        // the size whose 'H' is capHeight tall with the crispest top row
        float size = 0;
        int best = -1;
        for (float s = 8; s < 40; s += 0.25f) {
            int[] box = new int[5];
            render(font.deriveFont(s), 'H', box, 96, 1);
            if (box[3] == capHeight && box[4] > best) {
                best = box[4];
                size = s;
            }
        }

        Font f = font.deriveFont(size);
        BufferedImage[] glyphs = new BufferedImage[count];
        int[] ascent = new int[count];
        for (int i = 0; i < chars.length(); ++i) {
            int[] box = new int[5];
            BufferedImage img = render(f, chars.charAt(i), box, 96, 1);
            glyphs[i] = pad(img, box, side, side);
            ascent[i] = box[0];
        }

        for (int k = 0; k < 5; ++k) {
            int[] box = new int[5];
            BufferedImage img;
            if (big) {
                // the ink of the accented capital above its cap height, without the faintest
                // antialiasing, with its alpha doubled since the thin marks look faint
                img = render(f, ACCENTS.charAt(k), box, 64 - capHeight, 48);
                for (int y = 0; y < img.getHeight(); ++y) {
                    for (int x = 0; x < img.getWidth(); ++x) {
                        int alpha = Math.min(255, (img.getRGB(x, y) >>> 24) * 2);
                        img.setRGB(x, y, alpha << 24 | 0xffffff);
                    }
                }
            } else {
                String[] rows = SMALL_ACCENTS[k];
                box[2] = rows[0].length();
                box[3] = rows.length;
                img = new BufferedImage(box[2], box[3], BufferedImage.TYPE_INT_ARGB);
                for (int y = 0; y < box[3]; ++y) {
                    for (int x = 0; x < box[2]; ++x) {
                        img.setRGB(x, y, rows[y].charAt(x) == '#' ? 0xffffffff : 0);
                    }
                }
            }

            if (box[3] > accentMax) {
                throw new IllegalStateException(name + ": accent " + k + " is " + box[3] + " rows");
            }

            int g = count - 5 + k;
            glyphs[g] = pad(img, box, 0, big ? 4 : 0);
            // top of the accent = baseline - ascent - 2 (- 1 more for the big font), which leaves
            // a 2-row gap above the capital
            ascent[g] = capHeight + box[3] - (big ? 1 : 0);
        }

        // pack the glyphs into rows of a 256-pixel-wide sheet, 1 px apart
        int[][] pos = new int[count][2];
        int x = 0, y = 0, rowHeight = 0;
        for (int g = 0; g < count; ++g) {
            if (glyphs[g] == null) {
                continue;
            }
            if (x + glyphs[g].getWidth() > 256) {
                x = 0;
                y += rowHeight + 1;
                rowHeight = 0;
            }
            pos[g][0] = x;
            pos[g][1] = y;
            x += glyphs[g].getWidth() + 1;
            rowHeight = Math.max(rowHeight, glyphs[g].getHeight());
        }

        BufferedImage sheet = new BufferedImage(256, y + rowHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = sheet.createGraphics();
        byte[] bin = new byte[256 + 6 * count];
        java.util.Arrays.fill(bin, 0, 256, (byte) 255);
        for (int g = 0; g < count; ++g) {
            if (glyphs[g] == null) {
                continue;
            }
            sg.drawImage(glyphs[g], pos[g][0], pos[g][1], null);
            int r = 256 + 6 * g;
            bin[r] = (byte) glyphs[g].getWidth();
            bin[r + 1] = (byte) glyphs[g].getHeight();
            bin[r + 2] = (byte) pos[g][0];
            bin[r + 3] = (byte) pos[g][1];
            bin[r + 5] = (byte) ascent[g];
        }

        for (int i = 0; i < chars.length(); ++i) {
            char c = chars.charAt(i);
            bin[c] = (byte) i;
            // lower case shares the capitals
            if (c >= 'A' && c <= 'Z') {
                bin[c + 32] = (byte) i;
            }
        }

        ImageIO.write(sheet, "png", new File(OUT + name + ".png"));
        try (FileOutputStream out = new FileOutputStream(OUT + name + ".bin")) {
            out.write(bin);
        }
        System.out.println(name + ": size " + size + ", sheet 256x" + sheet.getHeight() + ", "
                + bin.length + " bytes");
    }

    /**
     * Draws c white at baseline 64 and crops it to its ink (alpha at least minAlpha) in the rows
     * above maxY. box gets [ascent, left, width, height, strongest alpha in the top row].
     */
    static BufferedImage render(Font f, char c, int[] box, int maxY, int minAlpha) {
        BufferedImage img = new BufferedImage(128, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.setFont(f);
        g.drawString(String.valueOf(c), 32, 64);
        int x0 = 128, y0 = 96, x1 = -1, y1 = -1;
        for (int y = 0; y < maxY; ++y) {
            for (int x = 0; x < 128; ++x) {
                if ((img.getRGB(x, y) >>> 24) >= minAlpha) {
                    x0 = Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                }
            }
        }
        int top = 0;
        for (int x = x0; x <= x1; ++x) {
            top = Math.max(top, img.getRGB(x, y0) >>> 24);
        }
        box[0] = 64 - y0;
        box[1] = x0;
        box[2] = x1 - x0 + 1;
        box[3] = y1 - y0 + 1;
        box[4] = top;
        return img.getSubimage(x0, y0, box[2], box[3]);
    }

    static BufferedImage pad(BufferedImage img, int[] box, int left, int right) {
        BufferedImage out = new BufferedImage(box[2] + left + right, box[3], BufferedImage.TYPE_INT_ARGB);
        out.createGraphics().drawImage(img, left, 0, null);
        return out;
    }
}
