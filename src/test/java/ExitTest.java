/*
 * Checks that main-menu entry 5 reaches screen 20 and that the phone then runs a MIDlet other than
 * this one.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitShowsTheExitSplashThenEndsTheMidlet() throws Exception {
        FireSpiritGame game = Phone.start();
        Phone.mainMenu();
        Phone.choose(5);
        Phone.waitScreen(20);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}
