import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The net that closes over the screen before a screen is loaded and opens again after. The timer
 * asks state() once a frame: it moves the net's edge and answers 1 exactly once, when the net has
 * finished moving, and 0 otherwise. A closed net stays drawn until the next start.
 */
public final class Transition {
    public int target;
    public boolean active;
    private int x, y, width, height, step, edge;
    private boolean opening;

    /**
     * Starts closing (opening 0) or opening (1) the net over the rectangle, its edge moving
     * direction * step px a frame down the screen. target is the screen to load once it is closed.
     * Starting the transition that is already running lets it run on.
     */
    public void start(int x, int y, int width, int height, int target, int opening, int direction, int step) {
        if (active && target == this.target && (opening == 1) == this.opening) {
            return;
        }
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.target = target;
        this.opening = opening == 1;
        this.step = direction * step;
        edge = 0;
        active = true;
    }

    public int state() {
        if (!active) {
            return 0;
        }
        edge += step;
        if (edge >= height) {
            edge = height;
            active = false;
            return 1;
        }
        return 0;
    }

    /** Tiles the net image over the covered part; dx, dy shift the tiles, anchor places them. */
    public void draw(Graphics g, Image net, int dx, int dy, int anchor) {
        int top = opening ? y + edge : y;
        int covered = opening ? height - edge : edge;
        if (net == null || covered <= 0) {
            return;
        }
        g.setClip(x, top, width, covered);
        for (int ty = y; ty < y + height; ty += net.getHeight() / 2) {
            for (int tx = x; tx < x + width; tx += net.getWidth()) {
                g.drawImage(net, tx + dx, ty + dy, anchor);
            }
        }
        g.setClip(0, 0, 240, 320);
    }
}
