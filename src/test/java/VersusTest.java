/*
 * Plays versus mode against a rival simulated inside the test, with messages written by writeUTF
 * as code-and-field strings separated by "|". startBluetoothAndPhone starts BlueCove's emulator
 * server, makes the first emulated stack the default that the game uses, and brings the phone to
 * versus screen 4. Each rival action runs through rival() on its own stack, and the connection it
 * opens is kept in the static link, in and out. Tests run in name order and share that link: b's
 * connection carries c and d, e closes it, and f builds a new one.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.emu.EmuServer;

/**
 * Versus against a second phone in the test: BlueCove's emulator server runs here, the game uses
 * the default emulated stack and the rival speaks the game's protocol on a stack of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VersusTest {
    /**
     * The rival searches for the game under this id in challenge and registers its own host under
     * it in b.
     */
    static final String SERVICE = "F15E5B1A1EC0FFEE0000000000000001";
    static FireSpiritGame game;
    /**
     * in, out and link belong to the current rival connection. open sets them, and the tests that
     * follow read and write through them.
     */
    static DataInputStream in;
    static DataOutputStream out;
    static StreamConnection link;

    @BeforeClass
    public static void startBluetoothAndPhone() throws Exception {
        // The daemon flag keeps the server thread from holding the JVM open after the tests
        // finish.
        Thread server = new Thread(() -> {
            try {
                EmuServer.main(new String[]{"--port", "8095"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.setDaemon(true);
        server.start();
        // These properties are set before the first LocalDevice call, so the stack created there
        // uses the emulator on the server's port.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", "8095");
        BlueCoveImpl.useThreadLocalBluetoothStack();
        // The server starts on another thread, so getLocalDevice may fail until it is listening;
        // failures count as not ready yet.
        Phone.waitFor(() -> {
            try {
                return LocalDevice.getLocalDevice() != null;
            } catch (Exception e) {
                return false;
            }
        });
        // Making this stack the default lets the game's threads, which pick no stack, share it.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        game = Phone.start();
        Phone.mainMenu();
        Phone.choose(0);
        Phone.waitScreen(13);
        Phone.choose(1);
        Phone.waitScreen(4);
    }

    /** Runs the rival's part on a thread with a Bluetooth stack of its own. */
    static Thread rival(Phone.Condition part) throws Exception {
        // Clearing the id and then asking for it gives this thread a stack separate from the
        // game's default, so the rival appears as a second device.
        Thread thread = new Thread(() -> {
            try {
                BlueCoveImpl.setThreadBluetoothStackID(null);
                BlueCoveImpl.getThreadBluetoothStackID();
                part.holds();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        return thread;
    }

    static void open(StreamConnection connection) throws Exception {
        link = connection;
        in = connection.openDataInputStream();
        out = connection.openDataOutputStream();
    }

    /**
     * Flushing sends each message at once, since the game waits for it before answering.
     */
    static void send(String message) throws Exception {
        out.writeUTF(message);
        out.flush();
    }

    /** Hosts from the versus screen; the rival finds the game and challenges it. */
    static void challenge() throws Exception {
        // Entry 1 hosts; a non-null joinList shows the game is ready to be found. The rival polls
        // selectService until the game's service appears, and join waits until the connection is
        // open.
        Phone.choose(1);
        Phone.waitFor(() -> game.bluetoothLink.joinList != null);
        rival(() -> {
            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            String[] url = new String[1];
            Phone.waitFor(() -> (url[0] = agent.selectService(new UUID(SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)) != null);
            open((StreamConnection) Connector.open(url[0]));
            return true;
        }).join();
        // The game speaks first. The rival answers with its name and then the second string
        // exactly as given, after which the game raises challengeReceived.
        assertEquals("2||", in.readUTF());
        send("2|RIVAL|");
        send("xx%DreaMMasd");
        Phone.waitFor(() -> game.challengeReceived);
    }

    @Test
    public void a_hostingTheGameAChallengeCanBeRejected() throws Exception {
        // RIGHT_SOFT rejects the challenge, which the game reports as "3|". Closing the link after
        // a rejection must not mark the link as failed.
        challenge();
        assertEquals("RIVAL", game.opponent);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("3|", in.readUTF());
        in.close();
        out.close();
        link.close();
        assertFalse(game.bluetoothLink.failed);
    }

    @Test
    public void b_joiningAHostPlaysMirroredBoardsUntilTheLinkIsLost() throws Exception {
        // Here the rival hosts: it becomes discoverable and offers the service under the name
        // RIVAL, which entry 2's host search must list first. FIRE joins it.
        Thread host = rival(() -> {
            LocalDevice local = LocalDevice.getLocalDevice();
            local.setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE + ";name=RIVAL");
            open(notifier.acceptAndOpen());
            notifier.close();
            return true;
        });
        Phone.choose(2);
        Phone.waitFor(() -> game.hostListShown);
        assertEquals("RIVAL", game.hostNames[0]);
        Phone.key(Phone.FIRE);
        host.join();
        // As the joining side the game sends both handshake strings. The rival replies with its
        // name and a "4|" message with ten values as given, and the "1|" exchange starts play.
        assertEquals("2||", in.readUTF());
        assertEquals("xx%DreaMMasd", in.readUTF());
        send("2|RIVAL|");
        send("4|100|103|106|109|112|115|118|121|124|127|");
        assertEquals("1|", in.readUTF());
        send("1|");
        Phone.waitPlay();
        assertEquals(2, game.gameMode);
        // The game reports a left or right move as "5|" with the new column and an up or down move
        // as "6|" with the new row, both taken after the move.
        String own = Phone.solve(Phone.copy(FireSpiritGame.fireBoard), FireSpiritGame.playerRow, FireSpiritGame.playerCol, "", false);
        Phone.key(new int[]{Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN}[own.charAt(0) - '0']);
        String move = in.readUTF();
        assertTrue(move, move.startsWith(own.charAt(0) < '2' ? "5|" + FireSpiritGame.playerCol + "|" : "6|" + FireSpiritGame.playerRow + "|"));
        // "6|5|0|" moves the rival's hero to row 5 on versusBoard and leaves 0 there; "7|1|"
        // reports the rival at level 1.
        send("6|5|0|");
        Phone.waitFor(() -> FireSpiritGame.versusPlayerRow == 5 && FireSpiritGame.versusBoard[5][FireSpiritGame.versusPlayerCol] == 0);
        send("7|1|");
        Phone.waitFor(() -> FireSpiritGame.opponentLevel == 1 && FireSpiritGame.showNextLevelB);
    }

    /**
     * Skips any other messages until an exact match; it blocks if the match never arrives.
     */
    static void readUntil(String message) throws Exception {
        while (!in.readUTF().equals(message)) {
        }
    }

    @Test
    public void c_clearingBoardTenWinsAndBothAgreeingStartsANewRound() throws Exception {
        // Boards 0 to 9 are cleared on b's link. After the tenth the game sends "8|" and offers to
        // continue, with versusLost false. LEFT_SOFT agrees, and the "0|" and "1|" exchanges start
        // a new round at level 0.
        for (int level = 0; level < 10; level++) {
            Phone.waitPlay();
            assertEquals(level, FireSpiritGame.level);
            Phone.play(false);
        }
        readUntil("8|");
        Phone.waitFor(() -> FireSpiritGame.continueDialog && game.inputEnabled);
        assertFalse(FireSpiritGame.versusLost);
        Phone.key(Phone.LEFT_SOFT);
        readUntil("0|");
        send("0|");
        assertEquals("1|", in.readUTF());
        send("1|");
        Phone.waitPlay();
        assertEquals(0, FireSpiritGame.level);
    }

    @Test
    public void d_surrenderGivesTheRivalTheWin() throws Exception {
        // The first LEFT_SOFT opens the pause menu and the second surrenders, which the game sends
        // as "9|".
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.menuState == 1 && game.inputEnabled);
        Phone.key(Phone.LEFT_SOFT);
        readUntil("9|");
        assertTrue(FireSpiritGame.versusLost);
        Phone.waitFor(() -> FireSpiritGame.continueDialog && game.inputEnabled);
    }

    @Test
    public void e_aLostLinkShowsItsStatusAndReturnsToTheMenu() throws Exception {
        // Closing the rival's side must make the game set failed with its status text, return to
        // screen 13 and clear failed again.
        in.close();
        out.close();
        link.close();
        Phone.waitFor(() -> game.bluetoothLink.failed);
        assertEquals("Connection lost.", game.bluetoothLink.statusText);
        Phone.waitScreen(13);
        assertFalse(game.bluetoothLink.failed);
    }

    @Test
    public void f_aSecondGameAfterTheFirstEndsCountsDownAndPlays() throws Exception {
        // From screen 13, entry 1 returns to the versus screen for a new challenge. FIRE accepts
        // it, in contrast to RIGHT_SOFT in a, and play begins after "1|".
        Phone.choose(1);
        Phone.waitScreen(4);
        challenge();
        Phone.key(Phone.FIRE);
        readUntil("1|");
        send("1|");
        Phone.waitPlay();
    }
}
