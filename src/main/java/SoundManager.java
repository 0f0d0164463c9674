import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the effects (/NAME.wav) and the menu music (/NAME.mid) through one Player at a time. All
 * members are static like the rest of the code. Nothing plays while disabled, and an audio failure
 * is ignored so the game goes on silently.
 */
class SoundManager {

    private static Pool2 midlet;
    private static String[] effectNames;
    private static String[] musicNames;
    private static Player player;
    private static boolean enabled = true;
    /**
     * Set when music is started and cleared when an effect takes its place. stop() leaves it, so
     * after an interruption the loop knows the music was on and restarts it.
     */
    private static boolean musicOn;

    public SoundManager(Pool2 pool) {
        midlet = pool;
    }

    public static void init(String[] effects, int effectCount, String[] music, int musicCount) {
        effectNames = new String[effectCount];
        System.arraycopy(effects, 0, effectNames, 0, effectCount);
        musicNames = new String[musicCount];
        System.arraycopy(music, 0, musicNames, 0, musicCount);
    }

    public static void playEffect(int index, boolean loop) {
        if (enabled) {
            musicOn = false;
            start("/" + effectNames[index] + ".wav", "audio/x-wav", loop);
        }
    }

    public static void playMusic(int index, boolean loop) {
        if (enabled) {
            musicOn = true;
            start("/" + musicNames[index] + ".mid", "audio/midi", loop);
        }
    }

    private static void start(String name, String type, boolean loop) {
        stop();
        try {
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream(name), type);
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception ex) {
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception ex) {
            }
            player = null;
        }
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    // Music sounding now.
    public static boolean isMusicActive() {
        return musicOn && player != null && player.getState() == Player.STARTED;
    }

    // Music was switched on, even if an interruption has stopped it since.
    public static boolean isMusicPlaying() {
        return musicOn;
    }
}
