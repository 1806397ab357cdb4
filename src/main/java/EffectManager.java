/*
 * Plays MIDI sounds from numbered resources, vibrates the phone and flashes the backlight, with
 * the sound and vibration switches saved in a two-record store. The constructor must run first: it
 * sizes the player table, keeps the Display, reads or creates the settings and stores itself as
 * the Runnable that play hands to a new thread. play writes the index and loop flag into shared
 * static fields, and run reads them on that thread, loading the player the first time it is
 * needed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class EffectManager implements Runnable {
	/**
	 * These defaults hold until loadSetting reads the store; the backlight switch has no setter
	 * and no stored record.
	 */
	private static boolean soundEnabled = true;
	private static boolean vibrationEnabled = true;
	private static boolean backlightEnabled = true;
	private static Player[] sounds;
	private static int index;
	private static boolean loop;
	private static EffectManager sound;
	private static Display display;
	protected EffectManager(short totalSounds, Display d) {
		display = d;
		sounds = new Player[totalSounds];
		loadSetting();
		sound = this;
	}
	private static void loadSound(int i) {
		try {
			// Sound 3 is read from /3.mid; on any failure the slot stays null and run plays
			// nothing.
			sounds[i] = Manager.createPlayer(RecordStoreHelper.openResource("/" + i + ".mid"), "audio/midi");
		} catch (Exception e) {
		}
	}
	public static final void play(int i, boolean loop) {
		if (soundEnabled == false) { 
			return;
		}
		try {
			// stop only acts on the index last given to play, so this closes at most that one
			// player before the shared fields are overwritten.
			stopAll();
			EffectManager.loop = loop;
			index = i;
			(new Thread(sound)).start();
		} catch (Exception e) {
		}
	}
	public static final void stop(int i) {
		try {
			if (index == i) {
				if (sounds[i] != null) {
					sounds[i].close();
					sounds[i] = null;
				}
			}
		} catch (Exception e) {
		}
	}
	public static final void stopAll() {
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] != null) {
				stop(i);
			}
		}
	}
	public static final void releaseSound(int i) {
		if (sounds[i] != null) {
			sounds[i].deallocate();
			stop(i);
			sounds[i] = null;
		}
	}
	public static final void releaseAll() {
		for (int i = 0; i < sounds.length; i++) {
			releaseSound(i);
		}
	}
	public static final void vibrate() {
		if (vibrationEnabled == false) {
			return;
		}
		try {
			display.vibrate(500);
		} catch (Exception e) {
		}
	}
	public static final void flashBacklight() {
		if (backlightEnabled == false) {
			return;
		}
		display.flashBacklight(10000);
	}
    private static void loadSetting() {
		if (RecordStoreHelper.storeExists("GameEffect")) {
			// Record 1 holds the sound switch and record 2 the vibration switch; the setters write
			// each value back, so the store and the fields agree.
			byte b[] = RecordStoreHelper.getRecord("GameEffect", 1);
			byte bb[] = RecordStoreHelper.getRecord("GameEffect", 2);
			setSoundEnabled(b[0] != 0);
			setVibrationEnabled(bb[0] != 0);
		} else {
			// On first run both records start as 1, which matches the enabled defaults.
			RecordStoreHelper.createStore("GameEffect");
			byte b[] = new byte[1];
			b[0] = 1;
			RecordStoreHelper.addRecord("GameEffect", b);
			RecordStoreHelper.addRecord("GameEffect", b);
		}
	}
	public static final boolean getSoundEnabled() {
		return soundEnabled;
	}
	public static final void setSoundEnabled(boolean b) {
		byte []data = new byte[]{(byte) (b ? 1 : 0)};
		RecordStoreHelper.setRecord("GameEffect", 1, data);
		soundEnabled = b;
		if (b == false) {
			stop(index);
		}
	}
	public static final boolean getVibrationEnabled() {
		return vibrationEnabled;
	}
	public static final void setVibrationEnabled(boolean b) {
		byte []data = new byte[]{(byte) (b ? 1 : 0)};
		RecordStoreHelper.setRecord("GameEffect", 2, data);
		vibrationEnabled = b;
	}
	
	public final void run() {
		try {
			if (sounds[index] == null) {
				loadSound(index);
			}
			if (sounds[index] != null) {
				if (loop == true) {
					// -1 makes the player loop until it is stopped; 1 plays the sound once.
					sounds[index].setLoopCount(-1);
				} else {
					sounds[index].setLoopCount(1);
				}
				sounds[index].start();
			}
		} catch (Exception e) {
		}
	}
}
