/*
 * Chooses the sixth main menu item, then polls MIDlet's private destroyed flag, read by
 * reflection, until the host has ended the MIDlet.
 */
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Exit asks the host to end the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Driver.start();
        final Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Driver.choose(LandOnFire.MenuMain[5]);
        Driver.waitFor("notifyDestroyed", () -> destroyed.getBoolean(LandOnFire.Instance));
    }
}
