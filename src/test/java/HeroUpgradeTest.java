/*
 * Opens the hero screen from the in-game '*' list and spends two skill points, one on the first
 * stat and one on the sixth, checking the dialog's values and the hero's fields for each.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Skill points raise the hero's stats. */
public class HeroUpgradeTest {
    @Test
    public void firePointsIntoStatsThenBack() throws Exception {
        Driver.start();
        Driver.startNewHero();
        Hero hero = GameThread.player;
        Driver.press(Driver.STAR);
        Driver.chooseInList("Мой герой");
        MenuDialog upgrade = Driver.dialog(5);
        // The dialog's values are filled on the game's own thread, so this waits until they mirror
        // the hero.
        Driver.waitFor("stats", () -> upgrade.values != null && upgrade.values[0] == hero.maxHealth);
        int maxHealth = hero.maxHealth;
        int evade = hero.evadeChance;

        Driver.press(Driver.right());
        Driver.press(Driver.FIRE);
        Driver.waitFor("strength", () -> hero.skillPoints == 1);
        assertEquals(maxHealth + 2, hero.maxHealth);
        assertEquals(hero.maxHealth, upgrade.values[0]);
        Driver.press(Driver.right());
        Driver.press(Driver.FIRE);
        Driver.waitFor("agility", () -> hero.skillPoints == 0);
        assertEquals(evade + 1, upgrade.values[5]);
        // The evade change shows in the dialog first and reaches the hero only after this further
        // FIRE.
        Driver.press(Driver.FIRE);
        assertEquals(evade + 1, hero.evadeChance);

        Driver.press(Driver.left());
        Driver.press(Driver.left());
        Driver.press(Driver.left());
        // Three steps left lead to the back entry; FIRE closes the dialog, and the list's back
        // entry then returns to play.
        assertEquals("НАЗАД", upgrade.items[upgrade.selected]);
        Driver.press(Driver.FIRE);
        Driver.chooseInList("Назад");
        Driver.waitFor("game", () -> GameCanvas.overlay == null && GameThread.running);
    }
}
