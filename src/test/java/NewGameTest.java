/*
 * Follows a new game from the loading line through the four-hero choice dialog (mode 1) and its
 * confirmation (mode 2). Browsing changes the stats array and description shown, cancelling the
 * confirmation returns to the choice, and confirming the fourth hero starts level 0 with hero type
 * 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** The loading line, then the hero choice with its confirmation. */
public class NewGameTest {
    @Test
    public void browseHeroesThenConfirm() throws Exception {
        Driver.start();
        Driver.choose(LandOnFire.MenuMain[0]);
        // Right after FIRE the menu line shows the localized loading text before the choice dialog
        // opens.
        assertEquals(LandOnFire.Localization.getText(32), Driver.menuItem());
        MenuDialog choice = Driver.dialog(1);
        assertEquals(4, choice.items.length);
        // The values array is compared by identity with Hero's stats arrays, which is how the test
        // tells which hero shows.
        Driver.waitFor("first hero", () -> choice.values == Hero.defaultStats && choice.heroFrames[0] != null);
        String first = choice.description;

        Driver.press(Driver.right());
        Driver.waitFor("second hero", () -> choice.values == Hero.statsHero2);
        assertNotSame(first, choice.description);
        Driver.press(Driver.left());
        // Two lefts from the second hero go past the first and wrap to the fourth, index 3.
        Driver.press(Driver.left());
        Driver.waitFor("fourth hero", () -> choice.selected == 3 && choice.values == Hero.statsHero4);
        Driver.waitFor("portrait", () -> choice.heroFrames[0] != null && choice.heroFrames[1] != null);

        // Cancel goes on choosing.
        Driver.press(Driver.FIRE);
        Driver.dialog(2);
        Driver.press(Driver.right());
        Driver.press(Driver.FIRE);
        Driver.dialog(1);
        Driver.press(Driver.FIRE);
        Driver.dialog(2);
        Driver.press(Driver.FIRE);
        Driver.playing();
        assertEquals(4, GameThread.player.heroType);
        assertEquals(0, GameThread.level);
    }
}
