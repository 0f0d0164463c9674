import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It stays in the default package: resources are read through
 * getClass(), and the menu files are named without a leading slash.
 */
public class Pool2 extends MIDlet {

    private GameCanvas canvas;
    private boolean destroyed;

    /**
     * The canvas is created once; showing it makes its showNotify start the loop thread.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        GameCanvas.sound.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopThread();
        }
        GameCanvas.sound.stop();
    }

    /**
     * Called by the loop on every tick once the exit action has set mode 7, so only the first call
     * ends the MIDlet.
     */
    public void quit() {
        if (!destroyed) {
            destroyed = true;
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
