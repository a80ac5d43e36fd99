/*
 * Kills a freshly started hero by setting its health to 0 and follows the game to its end: the
 * dead frame, the mode 3 message, then the main menu after FIRE, with no resume and the hero's
 * money as the top score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Death shows its frame and message, enters the money into the records, opens the menu. */
public class DeathTest {
    @Test
    public void deathEndsTheGame() throws Exception {
        Driver.start();
        Driver.startNewHero();
        Hero hero = GameThread.player;
        hero.money = 4321;
        hero.health = 0;
        Driver.waitFor("dead frame", () -> hero.frameBase == 16);
        assertEquals("Вы погибли, попробуйте сначала.", Driver.dialog(3).items[0]);
        Driver.press(Driver.FIRE);
        Driver.waitFor("main menu", () -> GameCanvas.inMenu && GameCanvas.screenState == 1);
        assertEquals(LandOnFire.MenuMain[0], Driver.menuItem());
        assertFalse(GameCanvas.canResume);
        // Slot 0 holds the highest score, so 4321 lands there only while no higher score is stored
        // in this shared JVM.
        assertEquals(4321, GameCanvas.highScores[0]);
    }
}
