/*
 * Drives the game's start-up and menu screens through the Phone harness, as key presses, and
 * checks the results. It reads the current layer's items and selected fields by reflection, and
 * reads the GameEffect and HighScore record stores. Each test builds its own Phone, and tearDown
 * stops it, which also fails the test if any background paint threw. Phone.restart keeps the
 * record stores, so a test can check that a stored answer or setting is read back at the next
 * start.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1-5: the sound prompt, main menu, high scores, settings and text screens. */
public class MenuTest {
	private Phone phone;

	@After
	public void tearDown() throws Exception {
		phone.stop();
	}

	/**
	 * The game's classes live in MicroEmulator's MIDlet class loader, so EffectManager is loaded
	 * through that loader rather than named directly, and its static methods are reached by
	 * reflection.
	 */
	private Object effects() throws Exception {
		return phone.game.getClass().getClassLoader().loadClass("EffectManager");
	}

	/**
	 * Invokes a static no-argument getter on EffectManager (hence the null target) and unboxes its
	 * Boolean result.
	 */
	private boolean effect(String getter) throws Exception {
		return (Boolean) ((Class<?>) effects()).getMethod(getter).invoke(null);
	}

	/**
	 * Both readers look at whichever layer is current at the moment of the call, so they change
	 * meaning as the screen changes.
	 */
	private String[] items() throws Exception {
		return (String[]) Phone.get(phone.screen(), "items");
	}

	private int selected() throws Exception {
		return (Integer) Phone.get(phone.screen(), "selected");
	}

	@Test
	public void soundPromptStoresTheAnswerThenSplashTitleAndMenu() throws Exception {
		phone = new Phone();
		// A fresh start with empty record stores opens on layer 10, the sound prompt.
		assertEquals(10, phone.state());
		phone.paint();
		// Right soft answers no: record 1 of GameEffect becomes 0, sound is off at once, and the
		// game moves on to layer 0.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, phone.record("GameEffect", 1)[0]);
		assertFalse(effect("getSoundEnabled"));
		assertEquals(0, phone.state());
		phone.paint();
		// No key is pressed here, so layer 0 must move on to layer 1 by itself.
		phone.waitForState(1);
		phone.paint();
		phone.press('7');
		assertEquals(2, phone.state());
		phone.paint();

		// The prompt is shown again after a restart even though an answer is stored; this time '5'
		// answers yes and stores 1.
		phone.restart();
		assertEquals(10, phone.state());
		phone.press('5');
		assertEquals(1, phone.record("GameEffect", 1)[0]);
		assertTrue(effect("getSoundEnabled"));
	}

	@Test
	public void mainMenuMovesChoosesAndExits() throws Exception {
		phone = new Phone();
		phone.menu();
		assertEquals(Arrays.asList("NEW GAME", "CONTINUE", "HIGH SCORES", "SETTINGS", "STORY", "INSTRUCTIONS", "ABOUT"),
				Arrays.asList(items()));
		// UP on the first item leaves the selection at 0 rather than wrapping to the last item.
		phone.press(Phone.UP);
		assertEquals(0, selected());
		// DOWN, '8', DOWN takes three steps from 0 to 3 (SETTINGS), so '8' moves down like DOWN
		// does, and '2' below moves up.
		phone.press(Phone.DOWN, '8', Phone.DOWN);
		assertEquals("SETTINGS", items()[selected()]);
		phone.press('2');
		assertEquals("HIGH SCORES", items()[selected()]);
		// Left soft chooses the selected HIGH SCORES item (layer 3) without FIRE, and right soft
		// there returns to layer 2.
		phone.press(Phone.LEFT_SOFT);
		assertEquals(3, phone.state());
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, phone.state());
		// Ten downs are more than the seven items, and the selection ends on the last one, so DOWN
		// stops at ABOUT instead of wrapping.
		for (int i = 0; i < 10; i++) {
			phone.press(Phone.DOWN);
		}
		assertEquals("ABOUT", items()[selected()]);
		phone.paint();
		// Right soft on the main menu ends the game: the engine's finished flag is set and
		// MicroEmulator's current MIDlet stops being GameMidlet.
		phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.get(phone.game, "finished"));
		Phone.waitFor(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));
	}

	@Test
	public void highScoresShowTheStoredBestThree() throws Exception {
		phone = new Phone();
		phone.menu();
		phone.choose("HIGH SCORES");
		// With an empty store, table rows 2 to 4 hold three default entries, each formatted as
		// name, space, score, space.
		assertEquals(Arrays.asList("COM 0 ", "COM 0 ", "COM 0 "), Arrays.asList(items()).subList(2, 5));
		phone.paint();
		// The store holds scores in records 1 to 3 and names in records 4 to 6, as decimal text;
		// record 1 with record 4 is the top entry.
		RecordStore rs = RecordStore.openRecordStore("HighScore", false);
		rs.setRecord(1, "900".getBytes(), 0, 3);
		rs.setRecord(4, "BOB".getBytes(), 0, 3);
		rs.closeRecordStore();
		// The table is read back only after a restart, which shows the screen loads it from the
		// store.
		phone.restart();
		phone.menu();
		phone.choose("HIGH SCORES");
		assertEquals("BOB 900 ", items()[2]);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, phone.state());
	}

	@Test
	public void settingsToggleAreStoredAndReadBackAtTheNextStart() throws Exception {
		phone = new Phone();
		phone.menu();
		phone.choose("SETTINGS");
		assertEquals(4, phone.state());
		// Both options start on when no settings are stored.
		assertEquals(Arrays.asList("SOUND ON", "VIBRATION ON"), Arrays.asList(items()));
		// FIRE toggles sound, DOWN moves to vibration and '5' toggles that, and each change is
		// written at once to GameEffect records 1 and 2.
		phone.press(Phone.FIRE, Phone.DOWN, '5');
		assertEquals(Arrays.asList("SOUND OFF", "VIBRATION OFF"), Arrays.asList(items()));
		assertEquals(0, phone.record("GameEffect", 1)[0]);
		assertEquals(0, phone.record("GameEffect", 2)[0]);
		phone.paint();
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, phone.state());

		phone.restart();
		// The stored settings are already in force at start, before the sound prompt is answered.
		assertFalse(effect("getSoundEnabled"));
		assertFalse(effect("getVibrationEnabled"));
		phone.press(Phone.RIGHT_SOFT);
		phone.menu();
		phone.choose("SETTINGS");
		assertEquals(Arrays.asList("SOUND OFF", "VIBRATION OFF"), Arrays.asList(items()));
		// Toggling vibration back on stores 1 in record 2.
		phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue(effect("getVibrationEnabled"));
		assertEquals(1, phone.record("GameEffect", 2)[0]);
	}

	@Test
	public void textScreensShowWrappedTextScrollAndGoBack() throws Exception {
		phone = new Phone();
		phone.menu();
		phone.choose("INSTRUCTIONS");
		assertEquals(5, phone.state());
		// The text has more lines than fit at once, so scrolling has somewhere to go; here
		// selected is the scroll position.
		assertTrue(items().length > (Integer) Phone.get(phone.screen(), "visibleItems"));
		assertTrue(items()[0].startsWith("FIGHT AGAINST"));
		phone.paint();
		// DOWN, '8' and UP from 0 go 1, 2, 1.
		phone.press(Phone.DOWN, '8', Phone.UP);
		assertEquals(1, selected());
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, phone.state());
		phone.choose("STORY");
		// Each text screen is its own layer: INSTRUCTIONS 5, STORY 9, ABOUT 6.
		assertEquals(9, phone.state());
		assertTrue(items()[0].startsWith("WITH THE"));
		phone.paint();
		phone.press(Phone.RIGHT_SOFT);
		phone.choose("ABOUT");
		assertEquals(6, phone.state());
		// Wrapped lines keep the space they broke at.
		assertEquals("ACMESOFT ", items()[0]);
		phone.paint();
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, phone.state());
	}
}
