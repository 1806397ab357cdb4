/*
 * Base game engine. An update thread ticks the active screen at a fixed frame delay while the
 * canvas repaints on its own thread, and canvas events go to the same screen. layers holds the
 * screens and currentLayer selects the active one. finished ends both loops, and paused suspends
 * updates and repaints.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameEngine implements Runnable {

	protected byte currentLayer;
	protected Screen[] layers;

	private GameCanvas canvas;
	private GameGraphics renderer;

	private static Random random;
	private int frameDelay;
	private MIDlet midlet;

	protected boolean finished;
	protected boolean paused;

	public GameEngine(MIDlet mid, short totalImages, short totalSounds) {
		frameDelay = 40;
		midlet = mid;
		renderer = new GameGraphics(totalImages);
		canvas = new GameCanvas(this);
		new EffectManager(totalSounds, Display.getDisplay(mid));
	}

	public final void start() {
		new Thread(this).start();
		new Thread(canvas).start();
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	/**
	 * All six dispatchers are synchronized on the engine, so ticks, paints and key events on the
	 * active layer never overlap.
	 */
	protected final synchronized void hideLayer() {layers[currentLayer].onPause();}
	protected final synchronized void showLayer() {layers[currentLayer].onResume();}
	protected final synchronized void renderLayer() {layers[currentLayer].paint(renderer);}
	protected final synchronized void releaseKey(int keyCode) {layers[currentLayer].onKeyReleased(keyCode);}
	protected final synchronized void pressKey(int keyCode) {layers[currentLayer].onKeyPressed(keyCode);}
	protected final synchronized void tickLayer() {layers[currentLayer].onUpdate();}

	public final void setFrameDelay(int fd) {frameDelay = fd;}

	public final void run() {
		long ct;
		while (!finished) {
			ct = System.currentTimeMillis();
			if(!paused) { //game loop
				tickLayer();
				EffectManager.flashBacklight();
			}
			// Sleeps only the remainder of the frame: a 15 ms tick with a 40 ms delay sleeps 25
			// ms, and a tick of 40 ms or more does not sleep.
			ct = System.currentTimeMillis() - ct;
			try{
				if(ct < frameDelay) {Thread.sleep(frameDelay - ct);}
			} catch(Exception e) {}
		}
		midlet.notifyDestroyed();
	}

	public final GameCanvas getCanvas() {return canvas;}
	public final GameGraphics getRenderer() {return renderer;}
	public final int getCurrentLayer() {return currentLayer;}

	public static final int randomInt(int max) {
		int r = 0;
		if(random == null) {
			random = new Random(System.currentTimeMillis());
		}
		do {
			// r falls in 0..max and 0 is retried, so the result lies in 0..max-1; for example, max
			// 5 gives 0 to 4.
			r = Math.abs(random.nextInt()) % (max + 1);
		} while (r == 0);
		return (r - 1);
	}

	public final void stop() {finished = true;}
}
