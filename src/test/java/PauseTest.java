/*
 * Pauses a running game four ways: '#', the right soft key, the list's menu entry and the host's
 * pauseApp. Each time the resume menu (state 5) must continue the game at the same position on
 * level 0. A last pause then starts over, which must build a new hero object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** Pause by '#', a soft key, the game menu or the host, then resume or start over. */
public class PauseTest {
    static void resumeMenuThenContinue(int x, int y) throws Exception {
        // The game stops on its own thread, so this polls until the menu shows and running is
        // false.
        Driver.waitFor("resume menu", () -> GameCanvas.inMenu && GameCanvas.screenState == 5 && !GameThread.running);
        assertEquals(LandOnFire.MenuMainResume[0], Driver.menuItem());
        Driver.press(Driver.FIRE);
        Driver.waitFor("game", () -> GameThread.running && !GameCanvas.inMenu);
        assertEquals(x, GameThread.player.posX);
        assertEquals(y, GameThread.player.posY);
        assertEquals(0, GameThread.level);
    }

    @Test
    public void pauseResumeAndStartOver() throws Exception {
        Driver.start();
        Driver.startNewHero();
        Hero hero = GameThread.player;
        int x = hero.posX;
        int y = hero.posY;
        Driver.press(Driver.POUND);
        resumeMenuThenContinue(x, y);
        Driver.press(GameCanvas.rightSoftKey);
        resumeMenuThenContinue(x, y);
        Driver.press(Driver.STAR);
        Driver.chooseInList("Меню");
        resumeMenuThenContinue(x, y);
        LandOnFire.Instance.pauseApp();
        resumeMenuThenContinue(x, y);

        LandOnFire.Instance.pauseApp();
        // In the resume menu the second line is the main menu's new game text, which startNewHero
        // chooses.
        assertEquals(LandOnFire.MenuMain[0], LandOnFire.MenuMainResume[1]);
        Driver.startNewHero();
        assertNotSame(hero, GameThread.player);
        assertEquals(0, GameThread.level);
    }
}
