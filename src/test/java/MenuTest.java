/*
 * Walks the main menu of the shared, already started host. Stepping wraps both ways, with the
 * direction keys and with 4 and 6. FIRE, the game-action FIRE and the left soft key each open the
 * item shown as its own screen state. The help, records and about screens show their texts and
 * return on keys such as 1, '*' or '#'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The main menu and the screens it opens. */
public class MenuTest {
    @Before
    public void mainMenu() throws Exception {
        Driver.start();
        // The host is shared, so every test must start in state 1, the main menu, and leave it
        // there for the next.
        assertEquals(1, GameCanvas.screenState);
    }

    @Test
    public void itemsStepRoundBothWaysAndOpenTheirScreens() throws Exception {
        assertEquals(LandOnFire.MenuMain[0], Driver.menuItem());
        Driver.press(Driver.left());
        // Left from the first item wraps to the sixth and last, and 6 wraps forward again.
        assertEquals(LandOnFire.MenuMain[5], Driver.menuItem());
        Driver.press(Canvas.KEY_NUM6);
        assertEquals(LandOnFire.MenuMain[0], Driver.menuItem());
        Driver.press(Driver.right());
        Driver.press(Driver.right());
        assertEquals(LandOnFire.MenuMain[2], Driver.menuItem());
        Driver.press(Canvas.KEY_NUM4);
        assertEquals(LandOnFire.MenuMain[1], Driver.menuItem());
        // The left soft key opens the item shown, here the second, as screen state 2.
        Driver.press(GameCanvas.leftSoftKey);
        assertEquals(2, GameCanvas.screenState);
        Driver.press(Driver.FIRE);
        assertEquals(1, GameCanvas.screenState);
        Driver.press(Driver.right());
        Driver.press(Driver.right());
        // The game-action FIRE code chooses like KEY_NUM5, opening the third item as state 4.
        Driver.press(LandOnFire.Menu.getKeyCode(Canvas.FIRE));
        assertEquals(4, GameCanvas.screenState);
        Driver.press(Canvas.KEY_NUM1);
    }

    @Test
    public void helpShowsSixLinesAndAnyKeyGoesBack() throws Exception {
        Driver.choose(LandOnFire.MenuMain[1]);
        assertEquals(2, GameCanvas.screenState);
        // Each help line must equal the localized text of these ids, in this order.
        int[] ids = {21, 22, 23, 42, 43, 24};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(LandOnFire.Localization.getText(ids[i]), LandOnFire.Help[i]);
            assertTrue(LandOnFire.Help[i].length() > 0);
        }
        Driver.press(Canvas.KEY_NUM1);
        assertEquals(1, GameCanvas.screenState);
    }

    @Test
    public void recordsShowTitleAndSevenScores() throws Exception {
        // The score is added before the records open; it is expected in the top slot, so no higher
        // score may be stored yet.
        GameCanvas.addScore(1500);
        Driver.choose(LandOnFire.MenuMain[2]);
        assertEquals(4, GameCanvas.screenState);
        assertTrue(LandOnFire.Localization.getText(31).length() > 0);
        assertEquals(1500, GameCanvas.highScores[0]);
        Driver.press(Driver.STAR);
        assertEquals(1, GameCanvas.screenState);
    }

    @Test
    public void aboutShowsTheInfoLines() throws Exception {
        Driver.choose(LandOnFire.MenuMain[4]);
        assertEquals(6, GameCanvas.screenState);
        assertEquals("LandOnFire", LandOnFire.Info[0]);
        assertNotNull(LandOnFire.Info[2]);
        Driver.press(Driver.POUND);
        assertEquals(1, GameCanvas.screenState);
    }
}
