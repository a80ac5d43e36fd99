/*
 * Drives the game through its own menus to check that a save made mid-game loads back into a fresh
 * hero. A new hero is put on the goal so the game reaches level 1, and its money, attack, an extra
 * weapon and the shared coin count are then set. The test saves twice from the star menu, checks
 * the date stamp on slot 0, and leaves through the main menu's resume list. It then loads the
 * first listed save and compares the new Hero with the first save's values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** Saves go to LOF_PLAYER0..4 in turn and load back from the new game choice. */
public class SaveLoadTest {
    @Test
    public void saveThenLoadRestoresTheHero() throws Exception {
        Driver.start();
        Driver.startNewHero();
        GameThread game = GameCanvas.gameState;
        Hero hero = GameThread.player;
        // The goal cell times 25 places the hero on the goal, which is what the wait on level 1
        // below relies on.
        hero.posX = GameThread.goalX * 25;
        hero.posY = GameThread.goalY * 25;
        Driver.waitPlaying("level 2", () -> GameThread.level == 1);
        Driver.playing();
        hero.money = 1234;
        hero.attack = 77;
        hero.inventory.addWeapon(new Weapon(5));
        Weapon.coins = 150;

        Driver.press(Driver.STAR);
        Driver.chooseInList("Сохранить");
        Driver.dialog(4);
        Calendar now = Calendar.getInstance();
        String stamp = game.loadPlayerName(0);
        // Calendar.MONTH counts from zero, hence the +1: on the 7th of March 2024 the name must
        // end with " 7/3/2024".
        assertTrue(stamp, stamp.endsWith(" " + now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR)));
        // Money changes before the second save, so reading 1234 after the load shows the first
        // save was the one loaded.
        hero.money = 999;
        Driver.chooseInList("Сохранить");
        Driver.dialog(4);
        assertEquals(2, game.countSaves());

        Driver.chooseInList("Меню");
        Driver.waitFor("resume menu", () -> GameCanvas.inMenu && GameCanvas.screenState == 5);
        Driver.choose(LandOnFire.MenuMainResume[1]);
        Driver.chooseInList("Загрузить игру");
        // Waits until the load list has two entries with the first save's name at index 0, which
        // FIRE then picks.
        Driver.waitFor("saves by time", () -> GameCanvas.overlay != null && GameCanvas.overlay.mode == 4
                && stamp.equals(GameCanvas.overlay.items[0]) && GameCanvas.overlay.items.length == 2);
        Driver.press(Driver.FIRE);
        Driver.playing();

        Hero loaded = GameThread.player;
        // Loading builds a new Hero rather than refilling the old one.
        assertNotSame(hero, loaded);
        assertEquals(1, GameThread.level);
        assertEquals(hero.heroType, loaded.heroType);
        assertEquals(hero.heroName, loaded.heroName);
        assertEquals(1234, loaded.money);
        assertEquals(77, loaded.attack);
        assertEquals(hero.maxHealth, loaded.maxHealth);
        assertEquals(hero.evadeChance, loaded.evadeChance);
        assertEquals(150, Weapon.coins);
        // The starting weapon plus the one added above gives two, so type 5 sits at index 1.
        assertEquals(2, loaded.inventory.weaponCount);
        assertEquals(5, loaded.inventory.weapons[1].weaponType);
    }
}
