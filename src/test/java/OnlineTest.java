/*
 * Runs online play and the invite against a local server process on port 8080, with one phone
 * shared by every test. The tests run in name order, and each starts from the screen the one
 * before left, so the invite in a_ registers the SHAO account that the later logins use. Requests
 * go in through the MIDlet's commandAction, as the form's commands would. From d_ on, the server
 * is replaced by no listener or by a socket that never answers.
 */
import static org.junit.Assert.*;

import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Online play and the invite against the stand-in server at the JAD's address, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static FireSpiritGame game;
    static Process server;

    @BeforeClass
    public static void startServerAndPhone() throws Exception {
        startServer();
        game = Phone.start();
        Phone.mainMenu();
    }

    static void startServer() throws Exception {
        // Runs the server from its source file and polls until a socket connects, so no test posts
        // before the server listens.
        server = new ProcessBuilder("java", "stubs/GameServer.java", "8080").inheritIO().start();
        Phone.waitFor(() -> {
            try (Socket socket = new Socket("localhost", 8080)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** From the main menu, opens the login form and fills it in. */
    static void loginForm(String name, String password) throws Exception {
        Phone.waitScreen(12);
        Phone.choose(0);
        Phone.waitScreen(13);
        Phone.choose(2);
        // The login form is not a game screen, so the wait is on the display rather than on a
        // screen number.
        Phone.waitFor(() -> Phone.midlet.display.getCurrent() == Phone.midlet.loginForm);
        Phone.midlet.userField.setString(name);
        Phone.midlet.passwordField.setString(password);
    }

    static void invite(String name, String password, String answer) throws Exception {
        loginForm(name, password);
        // Calls the listener directly, as pressing Invite on the form would.
        Phone.midlet.commandAction(Phone.midlet.inviteCommand, Phone.midlet.loginForm);
        Phone.waitScreen(33);
        // Field 1 of row 0 holds the shown answer; d_ expects the connection error there once the
        // server is gone.
        assertEquals(answer, game.inviteDetails[0][1]);
        Phone.key(Phone.FIRE);
    }

    static void login(String name, String password) throws Exception {
        loginForm(name, password);
        Phone.midlet.commandAction(Phone.midlet.loginCommand, Phone.midlet.loginForm);
        Phone.waitFor(() -> Phone.midlet.display.getCurrent() == game);
    }

    @Test
    public void a_inviteRegistersANameOnceOnly() throws Exception {
        invite("SHAO", "jin", "Welcome SHAO! You can now log in.");
        invite("SHAO", "other", "The name SHAO is already taken.");
    }

    @Test
    public void b_aWrongPasswordEndsOnItsMessage() throws Exception {
        login("SHAO", "wrong");
        Phone.waitScreen(76);
        assertEquals("Unknown name or wrong password.", FireSpiritGame.errorMessage);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(13);
        // After the error the menu returns with entry 2, the one that opens the login form, still
        // selected.
        assertEquals(2, game.selected);
        Phone.choose(3);
    }

    @Test
    public void c_aTimeOutOnlineLeavesTheSoloLivesAndSave() throws Exception {
        // Reads the save before logging in, so the test can show that online play changes neither
        // its level nor its lives.
        GameSave solo = new GameSave(FireSpiritGame.gameId, "");
        login("SHAO", "jin");
        Phone.waitScreen(3);
        Phone.choose(0);
        Phone.waitPlay();
        FireSpiritGame.lives = 0;
        // Forcing lives to 0 and freezeTime to 715 must bring the game back to screen 3 with lives
        // still at 0.
        FireSpiritGame.freezeTime = 715;
        Phone.waitScreen(3);
        assertEquals(0, FireSpiritGame.lives);
        GameSave reloaded = new GameSave(FireSpiritGame.gameId, "");
        assertEquals(solo.level, reloaded.level);
        assertEquals(solo.lives, reloaded.lives);
        Phone.choose(2);
        Phone.waitScreen(13);
        Phone.choose(3);
    }

    @Test
    public void c_loginPlayADownloadedMapSeeTheRankingThenLogOut() throws Exception {
        login("SHAO", "jin");
        Phone.waitScreen(3);
        assertEquals(3, game.gameMode);
        Phone.choose(0);
        Phone.waitPlay();
        assertEquals(49, game.levelMap.length());
        Phone.play(false);
        Phone.waitScreen(51);
        assertEquals(FireSpiritGame.levelScore, game.myScore);
        // With SHAO the only player who has scored, the ranking puts SHAO first with this level's
        // score.
        assertEquals(1, game.myRank);
        assertEquals("SHAO", game.rankingNames[0]);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(3);
        Phone.choose(1);
        Phone.waitScreen(51);
        assertEquals(FireSpiritGame.levelScore, game.rankingScores[0]);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(3);
        Phone.choose(2);
        Phone.waitScreen(13);
        Phone.choose(3);
    }

    @Test
    public void d_aStoppedServerEndsOnTheConnectionError() throws Exception {
        // Waiting for the process to end makes sure the port is closed, so the next post fails to
        // connect.
        stopServer();
        server.waitFor();
        invite("LING", "yi", "Connection Error. Please Try Again");
        login("SHAO", "jin");
        Phone.waitScreen(76);
        assertEquals("Connection Error. Please Try Again", FireSpiritGame.errorMessage);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(13);
    }

    @Test
    public void e_cancelWhileConnectingEndsTheWait() throws Exception {
        // d_ leaves the game on screen 13, and entry 3 there leads back to screen 12, where
        // loginForm begins.
        Phone.choose(3);
        loginForm("SHAO", "jin");
        // A socket that listens on 8080 but never replies keeps the login waiting on screen 72
        // until RIGHT_SOFT cancels it. Closing the socket at the end frees the port.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(8080)) {
            Phone.midlet.commandAction(Phone.midlet.loginCommand, Phone.midlet.loginForm);
            Phone.waitScreen(72);
            Phone.key(Phone.RIGHT_SOFT);
            Phone.waitScreen(76);
            assertEquals("Cancelled", FireSpiritGame.errorMessage);
        }
    }

    @Test
    public void f_cancelWhileASecondInviteConnectsEndsTheWait() throws Exception {
        // e_ ends on screen 76, and RIGHT_SOFT leaves it for screen 13.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(13);
        Phone.choose(3);
        loginForm("LING", "yi");
        try (java.net.ServerSocket silent = new java.net.ServerSocket(8080)) {
            Phone.midlet.commandAction(Phone.midlet.inviteCommand, Phone.midlet.loginForm);
            Phone.waitScreen(73);
            // Accepting opens the connection, so the cancel arrives while the invite's fetch is
            // under way, and the invite then shows screen 33.
            silent.accept();
            Phone.key(Phone.RIGHT_SOFT);
            Phone.waitScreen(33);
        }
    }
}
