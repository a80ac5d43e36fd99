/*
 * Plays one shared game in steps run in name order, each relying on what the previous step left.
 * The steps cover the first level's contents, moving and dashing, shooting, enemy contact, items
 * and traps, the goal, the gold of level index 1, and the turn of levels back to 0. Evade chance
 * is zeroed so the hurt checks do not depend on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level plays, and the levels follow one another. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameThread game;
    static Hero hero;

    @BeforeClass
    public static void newGame() throws Exception {
        Driver.start();
        Driver.chooseHero();
        // A new hero first gets a message starting with the bonus points text; it is confirmed
        // here before playing() waits for the level hint.
        Driver.waitPlaying("bonus points message",
                () -> Driver.lastMessage != null && Driver.lastMessage.startsWith("У вас есть бонусные баллы"));
        Driver.playing();
        game = GameCanvas.gameState;
        hero = GameThread.player;
        hero.evadeChance = 0;
    }

    /**
     * Returns the first item of that type in the level's list and fails if there is none.
     */
    static Bonus item(int type) {
        for (int i = 0; i < GameThread.itemCount; i++) {
            if (GameThread.items[i].type == type) {
                return GameThread.items[i];
            }
        }
        throw new AssertionError("no item of type " + type);
    }

    /**
     * Puts the item at the hero's centre, cast to short for Bonus, so the game picks it up.
     */
    static void onHero(Bonus b) {
        b.posX = (short) hero.getCenterX();
        b.posY = (short) hero.getCenterY();
    }

    @Test
    public void step1LevelShowsMapItemsEnemiesAndHud() throws Exception {
        assertEquals(16, GameThread.mapWidth);
        assertTrue(GameThread.itemCount > 0);
        assertTrue(game.enemyCount > 0);
        assertNotNull(game.tileImages[3]);
        assertEquals("Пистолет", hero.getCurrentWeaponName());
        // Draws one frame onto an off-screen 176 × 208 image; the step passes as long as render
        // does not throw.
        game.render(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void step2KeysMoveAndDash() throws Exception {
        int x = hero.posX;
        int y = hero.posY;
        Driver.holdUntil(Driver.right(), "right", () -> hero.posX > x);
        Driver.holdUntil(Canvas.KEY_NUM8, "down", () -> hero.posY > y);
        int x2 = hero.posX;
        int y2 = hero.posY;
        // Key 3 moves up and right at once, so x must grow while y shrinks.
        Driver.holdUntil(Canvas.KEY_NUM3, "up-right", () -> hero.posX > x2 && hero.posY < y2);
        Driver.holdUntil(Canvas.KEY_NUM0, "dash", () -> hero.isDashing);
    }

    @Test
    public void step3ShotsCostCoinsAndKill() throws Exception {
        Driver.waitFor("dash over", () -> !hero.isDashing);
        int x = hero.posX;
        // Moving right also turns the hero to facing 8, so the shot flies toward the enemy placed
        // 40 pixels to the right on the same row.
        Driver.holdUntil(Canvas.KEY_NUM6, "face right", () -> hero.posX > x && hero.facing == 8);
        Enemy e = game.enemies[0];
        e.posX = hero.posX + 40;
        e.posY = hero.posY;
        e.health = 1;
        int coins = Weapon.coins;
        int enemies = game.enemyCount;
        int experience = hero.experience;
        // One shot costs one coin; an enemy with 1 health dies from it and yields at least 25
        // experience.
        Driver.holdUntil(Driver.FIRE, "shot", () -> Weapon.coins < coins);
        assertEquals(coins - 1, Weapon.coins);
        Driver.waitFor("kill", () -> game.enemyCount == enemies - 1);
        assertTrue(hero.experience >= experience + 25);
    }

    @Test
    public void step4EnemiesChaseAndHurt() throws Exception {
        Enemy e = game.enemies[0];
        e.posX = hero.posX - 30;
        e.posY = hero.posY;
        e.active = true;
        // An active enemy 30 pixels left, in state 2, must move right toward the hero and then
        // hurt it.
        e.state = 2;
        e.health = 100;
        int x = e.posX;
        int health = hero.health;
        Driver.waitFor("chase", () -> e.posX > x);
        Driver.waitFor("hurt", () -> hero.health < health);
        // Kills it so it cannot hurt the hero in the later steps.
        e.takeDamage(1000);
    }

    @Test
    public void step5ItemsHealPayAndTrapsHurt() throws Exception {
        hero.health = 10;
        onHero(item(1));
        // Type 1 heals 25, from 10 to 35; type 4 then adds 25 coins, type 6 adds 25 money, and
        // type 13 hurts.
        Driver.waitFor("heal", () -> hero.health == 35);
        int coins = Weapon.coins;
        onHero(item(4));
        Driver.waitFor("coins", () -> Weapon.coins == coins + 25);
        int money = hero.money;
        onHero(item(6));
        Driver.waitFor("money", () -> hero.money == money + 25);
        int health = hero.health;
        Bonus mine = item(13);
        // The mine sits 3 pixels right of and below the hero's corner rather than on its centre.
        mine.posX = (short) (hero.posX + 3);
        mine.posY = (short) (hero.posY + 3);
        Driver.waitFor("trap", () -> hero.health < health);
    }

    @Test
    public void step6GoalLoadsTheNextLevelWithItsHint() throws Exception {
        // Tiles are 25 pixels, so the hero starts two tiles left of the goal on its row, and
        // walking right reaches it.
        hero.posX = (GameThread.goalX - 2) * 25;
        hero.posY = GameThread.goalY * 25;
        Driver.holdUntil(Driver.right(), "next level", () -> GameThread.level == 1);
        Driver.playing();
    }

    @Test
    public void step7AllTheGoldFinishesLevelOne() throws Exception {
        // Level index 1 holds four gold pieces; the four together add 400 money, and taking the
        // last one loads level index 2.
        assertEquals(4, GameThread.goldRemaining);
        int money = hero.money;
        for (int gold = 4; gold > 0; gold--) {
            int left = gold - 1;
            onHero(item(60));
            Driver.waitPlaying("gold", () -> GameThread.goldRemaining == left);
        }
        Driver.waitPlaying("level 3", () -> GameThread.level == 2);
        assertEquals(money + 400, hero.money);
        Driver.playing();
    }

    @Test
    public void step8LevelsFollowInTurnAndWrap() throws Exception {
        for (int level = 2; level < 6; level++) {
            // Levels wrap after index 5, so the last goal loads level (5 + 1) % 6 = 0.
            int next = (level + 1) % 6;
            // From level 2 on, the hero is placed directly on the goal tile.
            hero.posX = GameThread.goalX * 25;
            hero.posY = GameThread.goalY * 25;
            Driver.waitPlaying("level " + next, () -> GameThread.level == next);
            Driver.playing();
        }
    }
}
