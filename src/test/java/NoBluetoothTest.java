/*
 * Checks that hosting with no Bluetooth stack shows the error. Afterwards, entry 1 of screen 13
 * must read "Online Play", and a solo game must still reach screen 90 with input enabled.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NoBluetoothTest {
    @Test
    public void hostingWithoutABluetoothStackShowsTheErrorOverlayDropsVersusAndSoloPlayGoesOn() throws Exception {
        FireSpiritGame game = Phone.start();
        Phone.mainMenu();
        Phone.choose(0);
        Phone.waitScreen(13);
        Phone.choose(1);
        Phone.waitScreen(4);
        Phone.choose(1);
        Phone.waitFor(() -> FireSpiritGame.bluetoothError);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(12);
        assertFalse(FireSpiritGame.hasBluetooth);
        Phone.choose(0);
        Phone.waitScreen(13);
        assertEquals("Online Play", game.menuItems[1]);
        Phone.soloGame();
        // Four seconds give the solo game time to settle before its screen is read.
        Thread.sleep(4000);
        assertEquals(90, game.screen);
        assertTrue(game.inputEnabled);
    }
}
