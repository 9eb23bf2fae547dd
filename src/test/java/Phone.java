import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's headless phone, as the README does, and drives the game's
 * keys. Each test class runs in a JVM of its own, so each gets a fresh phone.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static MainMidlet midlet;
    public static FireSpiritGame game;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the phone and waits for the title screen. */
    public static FireSpiritGame start() throws Exception {
        Headless.main(new String[]{"--propertiesjad", "FireSpirit.jad", "--appclassloader", "system", "MainMidlet"});
        waitFor(new Condition() {
            public boolean holds() {
                midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
                return midlet != null && midlet.game != null && midlet.game.screen == 11;
            }
        });
        game = midlet.game;
        return game;
    }

    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + game.screen + ", tick " + FireSpiritGame.tick
                        + (game.inputEnabled ? ", keys on" : ", keys off") + ", dialogue " + FireSpiritGame.dialogRemaining);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the screen is shown and takes keys. */
    public static void waitScreen(final int screen) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return game.screen == screen && game.inputEnabled && !game.transition.active;
            }
        });
    }

    /** Presses a key as the phone does: through the canvas's keyPressed. */
    public static void key(int... codes) throws Exception {
        Method keyPressed = com.hellomoto.fullscreen.FullCn.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        for (int code : codes) {
            keyPressed.invoke(game, code);
        }
    }

    /** From the title, opens the main menu. */
    public static void mainMenu() throws Exception {
        waitScreen(11);
        key(FIRE);
        waitScreen(12);
    }

    /** Moves the menu highlight to entry index and selects it. */
    public static void choose(int index) throws Exception {
        for (int i = 0; game.selected != index; i++) {
            if (i > 20) {
                throw new AssertionError("entry " + index + " out of reach on screen " + game.screen);
            }
            key(DOWN);
        }
        key(FIRE);
    }

    /** Presses Next when dialogue is showing; always true, to lead a condition. */
    public static boolean next() throws Exception {
        if (game.screen == 90 && game.inputEnabled && FireSpiritGame.dialogRemaining > 0) {
            key(FIRE);
        }
        return true;
    }

    /** Waits until a move is taken, pressing Next through any dialogue on the way. */
    public static void waitPlay() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return next() && game.screen == 90 && game.inputEnabled && !game.transition.active && FireSpiritGame.dialogRemaining <= 0
                        && FireSpiritGame.tick > 32 && FireSpiritGame.tick < 9999 && !FireSpiritGame.heroMoving
                        && !FireSpiritGame.passStarted && !FireSpiritGame.gameOver && !game.paused;
            }
        });
    }

    /**
     * The moves, as direction digits 0 left, 1 right, 2 up, 3 down, that clear the board, or with
     * deadEnd that leave no move while spirits remain; null if there are none.
     */
    public static String solve(byte[][] board, int row, int col, String path, boolean deadEnd) {
        int[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        boolean spirits = false, moves = false;
        for (byte[] cells : board) {
            for (byte cell : cells) {
                spirits |= cell > 0 && cell < 7;
            }
        }
        for (int d = 0; d < 4; d++) {
            int r = row + steps[d][0], c = col + steps[d][1];
            if (r < 0 || r > 6 || c < 0 || c >= board[0].length) {
                continue;
            }
            if (board[r][c] == 8 && !spirits) {
                if (!deadEnd) {
                    return path + d;
                }
                moves = true;
            }
            if (board[r][c] > 0 && board[r][c] < 7) {
                moves = true;
                board[r][c]--;
                String found = solve(board, r, c, path + d, deadEnd);
                board[r][c]++;
                if (found != null) {
                    return found;
                }
            }
        }
        return deadEnd && !moves && path.length() > 0 ? path : null;
    }

    /** Plays the current board to the villager, or with deadEnd into a spot with no move. */
    public static void play(boolean deadEnd) throws Exception {
        int[] keys = {LEFT, RIGHT, UP, DOWN};
        for (char direction : solve(copy(FireSpiritGame.fireBoard), FireSpiritGame.playerRow, FireSpiritGame.playerCol, "", deadEnd).toCharArray()) {
            waitPlay();
            key(keys[direction - '0']);
        }
    }

    /** From the title, the main menu or menu 13, starts a new solo game and waits for play. */
    public static void soloGame() throws Exception {
        if (game.screen == 11) {
            mainMenu();
        }
        if (game.screen == 12) {
            choose(0);
            waitScreen(13);
        }
        choose(0);
        waitFor(() -> game.screen == 14 || game.screen == 61);
        if (game.screen == 14) {
            waitScreen(14);
            choose(1);
        }
        waitScreen(61);
        key(FIRE);
        waitPlay();
    }

    public static byte[][] copy(byte[][] board) {
        byte[][] copy = new byte[board.length][];
        for (int i = 0; i < board.length; i++) {
            copy[i] = board[i].clone();
        }
        return copy;
    }
}
