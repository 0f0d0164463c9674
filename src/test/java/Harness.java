import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real Pool2 MIDlet once per test JVM in MicroEmulator's Headless mode, then stops the
 * canvas's loop thread so that the tests alone advance frames: each frame() is one paint, as the
 * loop would do it, into an off-screen 352x416 image.
 */
class Harness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

    static GameCanvas canvas;
    static Image screen;
    static Graphics graphics;

    // Starts the MIDlet unless it is running.
    static synchronized void start() throws Exception {
        if (canvas == null || (Boolean) get(Pool2.class, "destroyed", GameCanvas.pool)) {
            restart(true);
        }
    }

    /**
     * Starts a new MIDlet, with its records in memory or in files (under the test JVM's
     * user.home), and with the JAD properties of the given options ("--propertiesjad FILE").
     */
    static synchronized void restart(boolean memory, String... jad) throws Exception {
        java.util.ArrayList<String> list = new java.util.ArrayList<String>();
        list.add("--rms");
        list.add(memory ? "memory" : "file");
        list.addAll(java.util.Arrays.asList("--appclassloader", "system"));
        list.addAll(java.util.Arrays.asList(jad));
        list.addAll(java.util.Arrays.asList("--resizableDevice", "352", "416", "Pool2"));
        final String[] args = list.toArray(new String[list.size()]);
        Pool2 old = GameCanvas.pool;
        GameCanvas.thread = null;
        Thread host = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && (GameCanvas.pool == old || GameCanvas.thread == null); i++) {
            Thread.sleep(50);
        }
        canvas = (GameCanvas) get(Pool2.class, "canvas", GameCanvas.pool);
        GameCanvas.thread = null;
        Thread.sleep(100);
        screen = Image.createImage(352, 416);
        graphics = screen.getGraphics();
    }

    static void frame() {
        graphics.setClip(0, 0, 352, 416);
        canvas.paint(graphics);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    // One key press, seen by the next frame, as the loop delivers it.
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
    }

    // Runs the splash to its end, or leaves a game, and opens the main menu in English.
    static void mainMenu() throws Exception {
        while (GameCanvas.appMode == 0) {
            GameCanvas.splashTime -= 2600;
            frame();
        }
        if (GameCanvas.appMode != 2) {
            GameCanvas.nextMode = 2;
            GameCanvas.setMode(1);
            for (int i = 0; i < 100 && GameCanvas.appMode != 2; i++) {
                frame();
            }
        }
        if (MenuScreen.languageIndex != 0) {
            MenuScreen.languageIndex = 0;
            MenuScreen.menuData = GameCanvas.readResourceBytes("menu_en.bin", 10356);
        }
        MenuScreen.loadScreen(2, 0);
        frame();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object get(Class type, String name) throws Exception {
        return get(type, name, null);
    }

    static Object get(Class type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // Calls the static method of that name (names are not overloaded in these classes).
    static Object call(Class type, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void set(Class type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
