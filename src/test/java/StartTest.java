/*
 * Starts a fresh phone, checks that the splash is released once the canvas is current and hero
 * images are loaded, then opens the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLoadsTheTitleAndAnyKeyOpensTheMainMenu() throws Exception {
        FireSpiritGame game = Phone.start();
        Phone.waitFor(() -> Phone.midlet.display.getCurrent() == game);
        assertNull(Phone.midlet.splash);
        assertNotNull(FireSpiritGame.heroImages[5]);
        Phone.mainMenu();
        assertEquals("Play Game", game.menuItems[0]);
    }
}
