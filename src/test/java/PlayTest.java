/*
 * Plays one solo game on a single phone through tests that JUnit runs in name order, each starting
 * where the previous one left the game. Tests speed things up by writing FireSpiritGame's static
 * fields directly (lives, score, freezeTime, level) and by swapping in SMALL_BOARD through
 * levelMap and loadLevelMap. Moves are sent with Phone.key or Phone.play, and each step first
 * waits on Phone.waitPlay or waitFor, so keys only arrive when the game takes them. Because state
 * carries over, the expected lives chain from test to test: c leaves nine, d eight and e seven,
 * and g and h rely on seven.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Solo play on one phone, in order: each test goes on from where the last left the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * The phone's canvas, set once in startSolo and shared by every test.
     */
    static FireSpiritGame game;
    /** Hero at row 3 col 2, a green spirit right of him, a yellow one above that, the villager further right. */
    static final String SMALL_BOARD = "9999999" + "9999999" + "9991999" + "9972899" + "9990999" + "9999999" + "9999999";

    /**
     * Runs once before the first test, so all tests share this single phone and game.
     */
    @BeforeClass
    public static void startSolo() throws Exception {
        game = Phone.start();
        Phone.soloGame();
    }

    /**
     * Waits for a playable moment first, so the swap does not land mid-move, mid-transition or
     * during dialogue; fireBoard is then rebuilt from the new levelMap.
     */
    static void board(String map) throws Exception {
        Phone.waitPlay();
        game.levelMap = map;
        FireSpiritGame.fireBoard = game.loadLevelMap(300);
    }

    /**
     * Waiting first means each key arrives only once the previous move has finished.
     */
    static void move(int key) throws Exception {
        Phone.waitPlay();
        Phone.key(key);
    }

    /**
     * Waiting for gameOver to rise and then fall makes this return only after the board has
     * actually restarted, not before the loss is registered.
     */
    static void waitRestart() throws Exception {
        Phone.waitFor(() -> FireSpiritGame.gameOver);
        Phone.waitFor(() -> !FireSpiritGame.gameOver);
        Phone.waitPlay();
    }

    /**
     * Trace on SMALL_BOARD with the hero at (3,2): LEFT, UP and DOWN hit walls, so he stays put.
     * RIGHT enters (3,3), lowering it from 2 to 1. RIGHT is then refused because spirits remain,
     * and DOWN is refused because the 0 at (4,3) is not a spirit. UP clears (2,3) and DOWN clears
     * (3,3). The last RIGHT reaches the villager.
     */
    @Test
    public void a_movesGoOnlyOntoSpiritsEachHitLowersOneAndTheVillagerWaitsForTheLast() throws Exception {
        board(SMALL_BOARD);
        int lives = FireSpiritGame.lives;
        move(Phone.LEFT);
        move(Phone.UP);
        move(Phone.DOWN);
        assertEquals(3, FireSpiritGame.playerRow);
        assertEquals(2, FireSpiritGame.playerCol);
        move(Phone.RIGHT);
        assertEquals(3, FireSpiritGame.playerCol);
        assertEquals(1, FireSpiritGame.fireBoard[3][3]);
        move(Phone.RIGHT);
        move(Phone.DOWN);
        assertEquals(3, FireSpiritGame.playerCol);
        assertEquals(3, FireSpiritGame.playerRow);
        move(Phone.UP);
        move(Phone.DOWN);
        assertEquals(0, FireSpiritGame.fireBoard[3][3]);
        assertFalse(FireSpiritGame.gameOver);
        move(Phone.RIGHT);
        // Phone.next() comes first, so any dialogue is clicked through while waiting. freezeTime
        // is read when the pass starts because the expected score is 770 minus that value.
        Phone.waitFor(() -> Phone.next() && FireSpiritGame.passStarted);
        int frames = FireSpiritGame.freezeTime;
        Phone.waitPlay();
        assertEquals(1, FireSpiritGame.level);
        assertEquals(770 - frames, FireSpiritGame.score);
        assertEquals(lives + 1, FireSpiritGame.lives);
    }

    /**
     * At ten lives, clearing a board must neither set lifeBonus nor add a life.
     */
    @Test
    public void b_theLifeBonusStopsAtTenLives() throws Exception {
        FireSpiritGame.lives = 10;
        board(SMALL_BOARD);
        Phone.play(false);
        Phone.waitFor(() -> Phone.next() && FireSpiritGame.passStarted);
        assertFalse(FireSpiritGame.lifeBonus);
        Phone.waitPlay();
        assertEquals(10, FireSpiritGame.lives);
    }

    /**
     * play(true) follows a solve path that ends with spirits left and no legal move. From ten
     * lives this costs one life, both in the static field and in the saved gameData, and the
     * restart keeps the level.
     */
    @Test
    public void c_aMoveThatLeavesNoMoveCostsALifeAndRestartsTheBoard() throws Exception {
        int level = FireSpiritGame.level;
        Phone.play(true);
        assertTrue(FireSpiritGame.gameOver);
        assertEquals(9, FireSpiritGame.lives);
        assertEquals(9, game.gameData.lives);
        waitRestart();
        assertEquals(level, FireSpiritGame.level);
    }

    /**
     * Setting freezeTime to 715 makes the timer run out. Losing then takes lives from 9 to 8, and
     * the restarted board starts its timer below 715.
     */
    @Test
    public void d_runningOutOfTimeFreezeCostsALife() throws Exception {
        FireSpiritGame.freezeTime = 715;
        waitRestart();
        assertEquals(8, FireSpiritGame.lives);
        assertTrue(FireSpiritGame.freezeTime < 715);
    }

    /**
     * First the pause menu is opened and closed, leaving menuState at 0. Then DOWN, DOWN, FIRE
     * toggles entry 2, turning sound off and relabelling the entry.
     */
    @Test
    public void e_pauseMenuRestartsForALifeTogglesSoundAndIsRefusedAtNoLives() throws Exception {
        Phone.waitPlay();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.menuState == 1 && game.inputEnabled);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, game.menuState);
        Phone.waitPlay();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.menuState == 1 && game.inputEnabled);
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("Sound On", game.gameMenuItems[2]);
        assertFalse(FireSpiritGame.sound.enabled);
        // FIRE toggles entry 2 again, then UP, UP, FIRE picks entry 0, which asks for
        // confirmation. LEFT_SOFT confirms, and the restart costs a life (8 to 7).
        Phone.key(Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
        assertTrue(FireSpiritGame.confirmRestart);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitPlay();
        assertEquals(7, FireSpiritGame.lives);
        assertEquals(7, game.gameData.lives);

        // With no lives left the confirmed restart must be refused: confirmRestart stays set and
        // lives stay at 0. The two RIGHT_SOFT presses back out, and lives go back to 7 because g
        // and h expect seven.
        FireSpiritGame.lives = 0;
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.menuState == 1 && game.inputEnabled);
        Phone.key(Phone.FIRE, Phone.LEFT_SOFT);
        assertTrue(FireSpiritGame.confirmRestart);
        assertEquals(0, FireSpiritGame.lives);
        Phone.key(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        FireSpiritGame.lives = 7;
    }

    /**
     * Making another Displayable current, as an incoming call does, hides the canvas; the game
     * must pause with its menu open. After the canvas is shown again, RIGHT_SOFT resumes play.
     */
    @Test
    public void f_aCallMidPlayOpensThePauseMenu() throws Exception {
        Phone.waitPlay();
        Phone.midlet.display.setCurrent(new Form("Call"));
        Phone.waitFor(() -> game.paused && game.menuState == 1);
        Phone.midlet.display.setCurrent(game);
        Phone.waitFor(() -> game.isShown() && game.inputEnabled);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitPlay();
    }

    /**
     * Pause-menu entry 1 leads to screen 13 and saves the game. A fresh GameSave read shows level,
     * lives and deviceId were stored. Entry 0 on screens 13 and 14 then continues the saved board,
     * whereas soloGame picks entry 1 on screen 14 for a new game.
     */
    @Test
    public void g_mainMenuThenContinueResumesTheSavedBoard() throws Exception {
        int level = FireSpiritGame.level;
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.menuState == 1 && game.inputEnabled);
        Phone.key(Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(13);
        GameSave reloaded = new GameSave(FireSpiritGame.gameId, "");
        assertEquals(level, reloaded.level);
        assertEquals(7, reloaded.lives);
        assertEquals(FireSpiritGame.deviceId, reloaded.deviceId);
        Phone.choose(0);
        Phone.waitScreen(14);
        Phone.choose(0);
        Phone.waitPlay();
        assertEquals(level, FireSpiritGame.level);
        assertEquals(7, FireSpiritGame.lives);
    }

    /**
     * The seeded table puts a score of 350 in third place. With lives at 0, the dead-end move ends
     * the run: the story screen 61 appears and the save resets to level 0 with 3 lives.
     */
    @Test
    public void h_losingTheLastLifeEndsTheRunAndAPlacingScoreTakesAName() throws Exception {
        game.highScores = new int[]{500, 400, 300, 200, 100};
        game.highScoreNames = new String[]{"A", "B", "C", "D", "E"};
        FireSpiritGame.score = 350;
        FireSpiritGame.lives = 0;
        Phone.play(true);
        Phone.waitScreen(61);
        assertEquals("The village of Lin", game.dialogLines[0]);
        assertEquals(0, game.gameData.level);
        assertEquals(3, game.gameData.lives);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(50);
        assertTrue(FireSpiritGame.highScoreEntry);
        // Keypad characters and RIGHT presses build the name asserted below, and LEFT_SOFT
        // confirms it. The entry goes in at index 2, shifting 300 and 200 down and dropping 100,
        // and is saved as well.
        Phone.key('2', '2', Phone.RIGHT, '7', '7', '7', '7', Phone.RIGHT, '0', Phone.RIGHT, '9', '9', '9', '9', '9');
        Phone.key(Phone.LEFT_SOFT);
        assertArrayEquals(new int[]{500, 400, 350, 300, 200}, game.highScores);
        assertArrayEquals(new String[]{"A", "B", "BS ZER", "C", "D"}, game.highScoreNames);
        assertEquals("BS ZER", new GameSave(FireSpiritGame.gameId, "").highNames[2]);
    }

    /**
     * RIGHT_SOFT leaves the score screen for the main menu. Setting level 24 before clearing
     * SMALL_BOARD makes this the final board, so the ending story shows and the save resets to
     * level 0.
     */
    @Test
    public void i_clearingTheLastBoardWinsTheRun() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(12);
        Phone.soloGame();
        FireSpiritGame.level = 24;
        board(SMALL_BOARD);
        Phone.play(false);
        Phone.waitFor(() -> Phone.next() && game.screen == 61 && game.inputEnabled);
        assertEquals("And so Shao Jin", game.dialogLines[0]);
        assertEquals(0, game.gameData.level);
    }
}
