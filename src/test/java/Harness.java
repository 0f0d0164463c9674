import java.lang.reflect.Field;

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

    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "352", "416", "Pool2"});
            }
        };
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && (GameCanvas.thread == null || !(Boolean) get(GameCanvas.class, "ready")); i++) {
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

    static void set(Class type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
