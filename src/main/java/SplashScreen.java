/*
 * Shows a full-screen white splash with a centred logo and a progress bar, and when run on a
 * thread it builds the game on the midlet and requests its start; callers of advanceProgress grow
 * the bar.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends FullCn implements Runnable {
	public MainMidlet midlet;
	public Image logo;
	public int progress;
	public Thread loaderThread;

	public SplashScreen(MainMidlet midlet) {
		this.progress = 0;
		this.midlet = midlet;
		try {
			logo = Image.createImage("/CompanyLogo.i");
		} catch (Exception ex) {
			System.out.println("logo image not found\n" + ex);
		}
		setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The bottom edge sits half the logo's height below centre, which centres the logo
		// vertically.
		g.drawImage(logo, getWidth() / 2, 
			getHeight() / 2 + logo.getHeight() / 2, 
			Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0, 0, 0);
		// Black frame, white track, grey fill: at progress 100 the fill spans 100 of the track's
		// 102 pixels, leaving a 1-pixel margin.
		g.fillRect(getWidth() / 2 - 52, getHeight() - 15, 104, 9);
		g.setColor(255, 255, 255);
		g.fillRect(getWidth() / 2 - 51, getHeight() - 14, 102, 7);
		g.setColor(155, 155, 155);
		g.fillRect(getWidth() / 2 - 50, getHeight() - 13, progress, 5);
		g.setColor(0, 0, 0);
	}

	public final void run() {
		midlet.game = new FireSpiritGame(midlet);
		midlet.game.startRequest(11);
		System.gc();
	}
	
	public final void advanceProgress() {
		if (progress < 100) {
			// From 0 in steps of 10, ten calls fill the bar, and it never passes 100.
			progress += 10;
		}
		this.repaint();
		// Waits for the paint to finish so the bar updates even while loading keeps the thread
		// busy.
		this.serviceRepaints();
	}
}
