/*
 * Drives the weapon shop and the weapon choice from the star menu with a new hero holding 2500.
 * Buying the weapon already owned only shows a message. The second weapon costs 1350, leaving
 * 1150, which is too little for the third. The choice dialog must then list both owned weapons,
 * show each one's stats as the selection moves, and keep the one confirmed. Holding FIRE back in
 * the game must spend coins on a shot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The weapon shop and the weapon choice. */
public class WeaponTest {
    @Test
    public void buyRefuseThenChooseAndFire() throws Exception {
        Driver.start();
        Driver.startNewHero();
        Hero hero = GameThread.player;
        Driver.press(Driver.STAR);
        Driver.chooseInList("Покупка оружия");
        MenuDialog shop = Driver.dialog(7);
        assertEquals(10, shop.items.length);

        // The pistol is owned already: a message, and the money stays.
        Driver.press(Driver.FIRE);
        assertEquals("Это оружие уже есть в арсенале.", Driver.dialog(3).items[0]);
        Driver.press(Driver.FIRE);
        assertEquals(2500, hero.money);

        Driver.dialog(7);
        Driver.press(Driver.right());
        Driver.press(Driver.FIRE);
        Driver.dialog(4);
        // 2500 - 1350 leaves 1150, the value checked again after the refused purchase.
        assertEquals(2500 - 1350, hero.money);
        assertEquals(2, hero.inventory.weaponCount);
        assertEquals("АК 74", hero.getCurrentWeaponName());

        // Too little money for the minigun.
        Driver.chooseInList("Покупка оружия");
        MenuDialog shop2 = Driver.dialog(7);
        Driver.press(Driver.right());
        Driver.press(Driver.right());
        Driver.press(Driver.FIRE);
        assertEquals("У вас недостаточно денег.", Driver.dialog(3).items[0]);
        Driver.press(Driver.FIRE);
        Driver.dialog(7);
        assertEquals(1150, hero.money);
        assertEquals(2, hero.inventory.weaponCount);
        Driver.press(Driver.left());
        Driver.press(Driver.left());
        Driver.press(Driver.left());
        // Three presses left from the refused weapon must end on the back entry, which FIRE then
        // confirms.
        assertEquals("НАЗАД", shop2.items[shop2.selected]);
        Driver.press(Driver.FIRE);

        Driver.chooseInList("Выбор оружия");
        MenuDialog choice = Driver.dialog(6);
        assertEquals(2, choice.items.length);
        Driver.press(Driver.left());
        // The stats and image update after the key press, so they are polled rather than asserted
        // at once: "3" for the pistol, "6" for the AK.
        Driver.waitFor("pistol shown", () -> "3".equals(choice.weaponStatValues[0]) && choice.weaponImage != null);
        Driver.press(Driver.right());
        Driver.waitFor("AK shown", () -> "6".equals(choice.weaponStatValues[0]));
        Driver.press(Driver.FIRE);
        Driver.chooseInList("Назад");
        Driver.waitFor("game", () -> GameCanvas.overlay == null && GameThread.running);
        assertEquals("АК 74", hero.getCurrentWeaponName());

        int coins = Weapon.coins;
        // FIRE is held until a shot takes coins. One AK shot costs 2 coins and creates a shot of
        // kind 4 at index 0.
        Driver.holdUntil(Driver.FIRE, "shot", () -> Weapon.coins < coins);
        assertEquals(coins - 2, Weapon.coins);
        assertEquals(4, hero.inventory.shots[0].kind);
    }
}
