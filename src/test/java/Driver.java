import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and presses its keys as the
 * host does. The game runs on its own threads, so every check polls with a time-out.
 */
public final class Driver {
    public static final int FIRE = Canvas.KEY_NUM5;
    public static final int STAR = Canvas.KEY_STAR;
    public static final int POUND = Canvas.KEY_POUND;

    public static int left() {
        return LandOnFire.Menu.getKeyCode(Canvas.LEFT);
    }

    public static int right() {
        return LandOnFire.Menu.getKeyCode(Canvas.RIGHT);
    }

    public static int down() {
        return LandOnFire.Menu.getKeyCode(Canvas.DOWN);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the host once per JVM and waits for the main menu. */
    public static synchronized void start() throws Exception {
        if (LandOnFire.Menu == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "LandOnFire"});
        }
        waitFor("main menu", () -> LandOnFire.Menu != null && !GameCanvas.splashRunning && GameCanvas.screenState != 0, 30000);
    }

    public static void waitFor(String what, Condition c) throws Exception {
        waitFor(what, c, 10000);
    }

    public static void waitFor(String what, Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    System.err.println(t.getKey() + " " + java.util.Arrays.toString(t.getValue()));
                }
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /**
     * Presses and releases a key. While a game or dialog runs, the key is held until a dialog
     * takes it or a few game ticks have read it.
     */
    public static void press(int key) throws Exception {
        LandOnFire.Menu.keyPressed(key);
        if (!GameCanvas.inMenu) {
            long end = System.currentTimeMillis() + 200;
            while (GameCanvas.keyState != 0 && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
        }
        LandOnFire.Menu.keyReleased(key);
    }

    /** Holds a game key until the condition holds. */
    public static void holdUntil(int key, String what, Condition c) throws Exception {
        LandOnFire.Menu.keyPressed(key);
        try {
            waitFor(what, c);
        } finally {
            LandOnFire.Menu.keyReleased(key);
        }
    }

    /** The menu line now shown under the picture. */
    public static String menuItem() throws Exception {
        return ((String[]) field("menuItems").get(null))[field("menuIndex").getInt(null)];
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Steps the menu right until the given text shows, then chooses it. */
    public static void choose(String text) throws Exception {
        for (int i = 0; i < 8 && !text.equals(menuItem()); i++) {
            press(Canvas.KEY_NUM6);
        }
        if (!text.equals(menuItem())) {
            throw new AssertionError("no menu item " + text);
        }
        press(FIRE);
    }

    /** Waits for an open dialog of the given mode. */
    public static MenuDialog dialog(int mode) throws Exception {
        waitFor("dialog mode " + mode, () -> GameCanvas.overlay != null && GameCanvas.overlay.mode == mode);
        return GameCanvas.overlay;
    }

    /** Chooses a new game from the menu shown and confirms the first hero. */
    public static void chooseHero() throws Exception {
        choose(LandOnFire.MenuMain[0]);
        dialog(1);
        press(FIRE);
        dialog(2);
        press(FIRE);
    }

    /** Starts a new game with the first hero and waits until it plays. */
    public static void startNewHero() throws Exception {
        chooseHero();
        playing();
    }

    /** Chooses the entry of the list dialog that shows (the game menu after '*'). */
    public static void chooseInList(String entry) throws Exception {
        MenuDialog list = dialog(4);
        while (!entry.equals(list.items[list.selected])) {
            press(down());
        }
        press(FIRE);
    }

    /** The text of the message confirmed last. */
    public static String lastMessage;

    /** Confirms an open message, if one shows. */
    public static void confirmMessage() throws Exception {
        MenuDialog d = GameCanvas.overlay;
        if (d != null && d.mode == 3 && GameCanvas.keyState == 0) {
            press(FIRE);
            lastMessage = d.items[0];
        }
    }

    /** Waits for the game, confirming the messages that show meanwhile. */
    public static void waitPlaying(String what, Condition c) throws Exception {
        waitFor(what, () -> {
            confirmMessage();
            return c.holds();
        });
    }

    /** Waits until the level is on screen and confirms the messages shown over it. */
    public static void playing() throws Exception {
        lastMessage = null;
        waitPlaying("level hint", () -> GameThread.running && GameCanvas.overlay == null
                && GameCanvas.gameState.hints[GameThread.level].equals(lastMessage));
    }
}
