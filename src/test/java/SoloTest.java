/*
 * Starts a fresh phone, clears board one through the solver, and checks that level, lives and a
 * score of 770 minus the freezeTime left at the pass all reach both the statics and gameData.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoloTest {
    @Test
    public void storyThenBoardOneClearedScoresAndOpensBoardTwo() throws Exception {
        FireSpiritGame game = Phone.start();
        Phone.soloGame();
        assertEquals(0, FireSpiritGame.level);
        Phone.play(false);
        Phone.waitFor(() -> Phone.next() && FireSpiritGame.passStarted);
        int frames = FireSpiritGame.freezeTime;
        Phone.waitPlay();
        assertEquals(1, FireSpiritGame.level);
        assertEquals(770 - frames, FireSpiritGame.score);
        assertEquals(4, FireSpiritGame.lives);
        assertEquals(1, game.gameData.level);
        assertEquals(770 - frames, game.gameData.score);
    }
}
