/*
 * Walks through the main menu's wrap-around, help paging, the credits and the sound toggle on one
 * shared game.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    static FireSpiritGame game;

    @Before
    public void atMainMenu() throws Exception {
        // The game starts once for all tests, so each test must leave it on screen 12, which the
        // next setup waits for.
        if (game == null) {
            game = Phone.start();
            Phone.mainMenu();
        }
        Phone.waitScreen(12);
    }

    @Test
    public void menusWrapAndBackReturns() throws Exception {
        // The selection starts at entry 0, so UP wraps to the last entry, 5, and DOWN wraps back.
        Phone.key(Phone.UP);
        assertEquals(5, game.selected);
        Phone.key(Phone.DOWN);
        assertEquals(0, game.selected);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(13);
        assertEquals("Back", game.menuItems[game.menuItems.length - 1]);
        Phone.choose(game.menuItems.length - 1);
        Phone.waitScreen(12);
    }

    @Test
    public void helpScrollsByPagesAndAboutShowsTheCredits() throws Exception {
        Phone.choose(3);
        Phone.waitScreen(41);
        Phone.key(Phone.DOWN);
        // One DOWN moves the help text by a page of 176 pixels, and UP brings it back to 0.
        assertEquals(-176, FireSpiritGame.scrollOffset);
        Phone.key(Phone.UP);
        assertEquals(0, FireSpiritGame.scrollOffset);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(12);
        Phone.choose(4);
        Phone.waitScreen(42);
        assertEquals("Developed by:", game.dialogLines[2]);
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void soundEntryTurnsSoundOffAndOn() throws Exception {
        Phone.choose(2);
        // The label names what the entry will do next, so "Sound On" shows while sound is off.
        assertEquals("Sound On", game.menuItems[2]);
        assertFalse(FireSpiritGame.sound.enabled);
        Phone.key(Phone.FIRE);
        assertEquals("Sound Off", game.menuItems[2]);
        assertTrue(FireSpiritGame.sound.enabled);
    }
}
