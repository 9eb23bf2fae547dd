import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and effects through MMAPI, one player per index, from /Sound<index>.mid. Nothing plays
 * while enabled is false; a phone without an audio device plays nothing and carries on.
 */
public final class Sound {
    public boolean enabled = true;
    private final Player[] players = new Player[8];

    public void play(int index, int loops) {
        if (!enabled) {
            return;
        }
        try {
            if (players[index] == null) {
                players[index] = Manager.createPlayer(getClass().getResourceAsStream("/Sound" + index + ".mid"), "audio/midi");
                players[index].realize();
            }
            players[index].stop();
            players[index].setMediaTime(0);
            players[index].setLoopCount(loops);
            players[index].start();
        } catch (Exception e) {
        }
    }

    public void stop(int index) {
        try {
            if (players[index] != null) {
                players[index].stop();
            }
        } catch (Exception e) {
        }
    }
}
