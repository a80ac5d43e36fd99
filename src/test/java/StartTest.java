import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleThenMainMenu() throws Exception {
        Driver.start();
        assertEquals(1, GameCanvas.screenState);
        assertNotNull(GameCanvas.smallImage);
        assertEquals(LandOnFire.MenuMain[0], Driver.menuItem());
    }
}
