/*
 * Full-screen canvas that forwards painting and key events to the engine and runs its own repaint
 * loop on a separate thread. Content is a fixed 128 by 128 area that can be centred, with the
 * surrounding border painted in a fill colour.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	private GameEngine engine;
	private int repaintDelay;
	protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
																								Font.SIZE_SMALL);
	private int offsetX;
	private int offsetY;
	private int fillColor;

	protected GameCanvas(GameEngine ge) {
		repaintDelay = 40;
		engine = ge;
		setFullScreenMode(true); //Maximize usable screen
	}

	//When interruption occurs
	protected final void hideNotify() {
		engine.paused = true;
		engine.hideLayer();
	}

	//When interruption recedes
	protected final void showNotify() {
		// When not paused, the view is centred with a white border. After hideNotify, the engine
		// is unpaused and the layer resumed instead.
		if(!engine.paused) {
			centerView(true, 0xffffff);
		} else {
			engine.paused = false;
			engine.showLayer();
		}
	}

	protected final void paint(Graphics g) {
		GameGraphics r;
		g.setFont(font);
		r = engine.getRenderer();
		r.setGraphics(g);
		r.translate(offsetX, offsetY);
		engine.renderLayer();
		// Undoes the translation and reopens the full-screen clip before the borders are filled.
		if(offsetY > 0 || offsetX > 0) {
			r.translate(-offsetX, -offsetY);
			r.setClip(0, 0, getWidth(), getHeight());
			r.setColor(fillColor);
		}
		if(offsetY > 0) {
			// On a 176 by 208 screen offsetY is 40, so the bands cover rows 0 to 39 and rows from
			// 168 down.
			r.fillRect(0, 0, engine.getCanvas().getWidth(), offsetY);
			r.fillRect(0, 128 + offsetY, engine.getCanvas().getWidth(), 1 + offsetY);
		}
		if(offsetX > 0) {
			r.fillRect(0, offsetY, offsetX, 128);
			r.fillRect(128 + offsetX, offsetY, 1 + offsetX, 128);
		}
	}

	protected final void keyReleased(int keyCode) {engine.releaseKey(keyCode);}
	protected final void keyPressed(int keyCode) {engine.pressKey(keyCode);}

	public final void centerView(boolean b, int color) {
		if(b) { //center the 128x128 content on the screen
			offsetX = (getWidth() - 128) / 2;
			offsetY = (getHeight() - 128) / 2;
			fillColor = color;
		} else {
			offsetX = 0;
			offsetY = 0;
		}
	}

	public final void setRepaintDelay(int rd) {repaintDelay = rd;}

	public final void run() {
		while(!engine.finished) {
			if(!engine.paused) {
				repaint();
				// serviceRepaints blocks until paint finishes, so frames do not queue up ahead of
				// the sleep.
				serviceRepaints();
			}
			try {Thread.sleep(repaintDelay);} catch(Exception e) {}
		}
	}
}
