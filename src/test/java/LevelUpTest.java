import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A kill that passes a threshold gives a new level and two skill points. */
public class LevelUpTest {
    @Test
    public void killPastThresholdLevelsUp() throws Exception {
        Driver.start();
        Driver.startNewHero();
        Hero hero = GameThread.player;
        int points = hero.skillPoints;
        hero.experience = 190;
        GameCanvas.gameState.enemies[0].takeDamage(1000);
        Driver.waitPlaying("level up message", () -> Driver.lastMessage.startsWith("Поздравляем вы получили новый уровень"));
        assertEquals(points + 2, hero.skillPoints);
        assertEquals(1, hero.level);
    }
}
