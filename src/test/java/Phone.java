import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: runs GameMidlet inside MicroEmulator without a window (as Headless does, with the
 * in-memory record stores), sends keys through DisplayAccess and reads the game's own state.
 * The game's classes live in MicroEmulator's MIDlet class loader, so they are reached by reflection.
 */
public class Phone {
	/**
	 * Raw key codes handed to DisplayAccess. Digit and '#' keys are sent as their char values,
	 * which are positive, so they cannot clash with these.
	 */
	public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

	private final Common common;
	public Object game;
	private volatile boolean painting;
	private volatile Throwable paintFault;

	/** Starts the MIDlet with a fresh, empty set of record stores. */
	public Phone() throws Exception {
		// Headless keeps its Common in a private field. Reading it gives the emulator setup
		// without opening a window.
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		common = (Common) f.get(new Headless());
		List<String> args = new ArrayList<String>();
		args.add("--rms");
		args.add("memory");
		args.add("GameMidlet");
		// "--rms memory" keeps record stores in memory, so each new Phone starts with none stored.
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		start();
	}

	/** Ends the running MIDlet and starts it again over the same record stores. */
	public void restart() throws Exception {
		// The manager is taken before stop() and put back before start(), so the next run sees
		// what the last one wrote.
		RecordStoreManager stores = common.getRecordStoreManager();
		stop();
		common.setRecordStoreManager(stores);
		start();
	}

	private void start() throws Exception {
		common.initMIDlet(true);
		// Returns only once the current displayable has a non-null "engine". Until then game is
		// unset and state() cannot be read.
		game = waitFor(() -> {
			Object canvas = display().getCurrent();
			return canvas == null ? null : get(canvas, "engine");
		});
		// the windowless display never paints: paint as the phone's screen would, and keep the first fault
		painting = true;
		Thread painter = new Thread(() -> {
			while (painting) {
				try {
					// A fault does not end the loop; only the first one is kept, so the report
					// shows the earliest failure.
					paint();
					Thread.sleep(40);
				} catch (Throwable t) {
					if (paintFault == null) {
						paintFault = t;
					}
				}
			}
		});
		// Daemon, so a painter still running cannot keep the JVM alive.
		painter.setDaemon(true);
		painter.start();
	}

	/** Ends the MIDlet; fails if painting any screen threw. */
	public void stop() throws Exception {
		// The flag is cleared before the game stops. The sleep below lets a paint in progress
		// finish and record its fault before the check.
		painting = false;
		call(game, "stop");
		Thread.sleep(100);
		if (paintFault != null) {
			throw new AssertionError("paint failed", paintFault);
		}
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public void press(int... keys) throws Exception {
		for (int key : keys) {
			// Each key is released before the next is pressed, with a 40 ms gap after each event.
			display().keyPressed(key);
			Thread.sleep(40);
			display().keyReleased(key);
			Thread.sleep(40);
		}
	}

	/** Holds a key down for a while, as a player does, then lets it go. */
	public void hold(int key, int millis) throws Exception {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
	}

	/** Answers the sound prompt if it is up, then presses on through splash and title to the main menu. */
	public void menu() throws Exception {
		// State 10 is the sound prompt, answered here with left soft. '1' then steps through
		// splash and title until state 2.
		if (state() == 10) {
			press(LEFT_SOFT);
		}
		while (state() != 2) {
			press('1');
		}
	}

	/** From the main menu, moves down to the given item and chooses it with fire. */
	public void choose(String item) throws Exception {
		// Only DOWN is pressed, so the item must be at or below the current selection.
		while (!((String[]) get(screen(), "items"))[(Integer) get(screen(), "selected")].equals(item)) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Starts a new game from the main menu and plays into stage 1. */
	public void newGame() throws Exception {
		menu();
		choose("NEW GAME");
		throughIntro(1);
	}

	/** Waits through a stage's intro (title, demo move, hint page) and presses on into play. */
	public void throughIntro(int number) throws Exception {
		waitForState(8);
		// Phase 2 or later of state 0 is the point where a key leads into play. The stage number
		// is checked before pressing.
		waitFor(() -> value(stage(), "state") == 0 && value(stage(), "phase") >= 2);
		if (value(stage(), "stage") != number) {
			throw new AssertionError("stage " + value(stage(), "stage"));
		}
		while (value(stage(), "state") == 0) {
			press('1');
		}
	}

	public Object stage() throws Exception {
		// Layer 8 is the stage screen, the same index as state 8. It is read directly, so it stays
		// reachable while another screen, such as pause, is shown.
		return ((Object[]) get(game, "layers"))[8];
	}

	public Object player() throws Exception {
		return get(stage(), "player");
	}

	public static int value(Object o, String field) throws Exception {
		return (Integer) get(o, field);
	}

	public int state() throws Exception {
		return (Integer) call(game, "getCurrentLayer");
	}

	public Object screen() throws Exception {
		return ((Object[]) get(game, "layers"))[state()];
	}

	/** Paints the current screen into an image as the canvas does; a fault in paint fails the test. */
	public void paint() throws Exception {
		// 176 by 220 off-screen image; a fault thrown by the game's paint comes out of this call.
		display().paint(Image.createImage(176, 220).getGraphics());
	}

	public byte[] record(String store, int id) throws Exception {
		// false: the store must already exist. It is closed again even when the read throws.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	public interface Check { Object get() throws Exception; }

	/** Waits up to ten seconds for a non-null, non-false value. */
	public static Object waitFor(Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Object v = check.get();
			// Only null and Boolean.FALSE mean "not yet"; any other value, including 0, ends the
			// wait and is returned.
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			// The check runs at least once more after the ten seconds before timing out, polling
			// every 20 ms until then.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	public void waitForState(int s) throws Exception {
		waitFor(() -> state() == s);
	}

	/** The named field of an object, or of a class for a static field. */
	private static Field field(Object o, String name) throws Exception {
		// Given a Class, its static fields are searched, and get/set then ignore the target.
		// Superclasses are searched too, so inherited fields are found.
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	public static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	public static Object call(Object o, String name, Object... args) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Matches on name and argument count only; the first such method found wins.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
