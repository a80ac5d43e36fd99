/*
 * Checks start-up. Driver.start must leave screen state 1 with the menu image loaded and the first
 * main menu entry selected. A second test runs Menu.paint on its own thread while showMainMenu
 * switches away from the title, repeated 50 times, and requires that no paint throws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleThenMainMenu() throws Exception {
        Driver.start();
        assertEquals(1, GameCanvas.screenState);
        assertNotNull(GameCanvas.menuImage);
        assertEquals(LandOnFire.MenuMain[0], Driver.menuItem());
    }

    @Test
    public void paintsWhileTheTitleGivesWayToTheMenuDoNotFail() throws Exception {
        Driver.start();
        Image title = Image.createImage("/176/l");
        Graphics g = Image.createImage(176, 208).getGraphics();
        int[] errors = {0};
        for (int n = 0; n < 50; n++) {
            // The title state is reset each round so that every round repeats the switch from
            // title to menu.
            GameCanvas.titleImage = title;
            GameCanvas.screenState = 0;
            AtomicBoolean done = new AtomicBoolean();
            Thread painter = new Thread(() -> {
                while (!done.get()) {
                    try {
                        LandOnFire.Menu.paint(g);
                    } catch (RuntimeException e) {
                        // An exception thrown on the painter thread would not fail the test, so it
                        // is counted here and asserted at the end.
                        errors[0]++;
                    }
                }
            });
            painter.start();
            // The sleeps let the painter run both before and after the switch.
            Thread.sleep(2);
            LandOnFire.Menu.showMainMenu();
            Thread.sleep(1);
            done.set(true);
            // Joining makes sure the painter has stopped before the next round resets the shared
            // state.
            painter.join();
        }
        assertEquals(0, errors[0]);
    }
}
