import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	private static boolean started = false;

	public final void startApp() {
		// startApp runs again on every resume, so the flag keeps one game.
		if(!started) {
			/* Create and start the game only on the first call */
			new GameController(this, (byte)10, (short)39, (short)20).start();
			started = true;
		}
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional) {}
}
