/*
 * Checks single rules. The font wrap and the box overlap use freshly built BitmapFont and Actor
 * objects directly. The high-score table, the combos, the special kick and the time limit need a
 * running game through Phone, and those tests stop it in a finally block even when an assertion
 * fails.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The rules the jobs rest on: font wrapping, the high-score table, combos, the special kick, time and hit boxes. */
public class RulesTest {

	/**
	 * Builds a font over GameData's character widths and character set; wrapText returns one
	 * string per line.
	 */
	private static String[] wrap(String text, int width) {
		return new BitmapFont((short) 2, GameData.charWidths, (byte) 11, GameData.charSet).wrapText(text.toCharArray(), width);
	}

	@Test
	public void wrapBreaksAtTheLastSpaceThatFitsAtForcedNewlinesAndInsideLongWords() {
		// The break falls after the last space that still fits, and that space stays at the end of
		// the line.
		assertEquals(Arrays.asList("AAA ", "BBB CCC"), Arrays.asList(wrap("AAA BBB CCC", 50)));
		// Each newline forces a break and becomes a trailing space, so two newlines in a row leave
		// a line holding a single space.
		assertEquals(Arrays.asList("AB ", " ", "CD"), Arrays.asList(wrap("AB\n\nCD", 100)));
		// With no space to break at, a word is cut where the width runs out: four letters fit in
		// 30 here.
		assertEquals(Arrays.asList("ABCD", "EFGH", "IJ"), Arrays.asList(wrap("ABCDEFGHIJ", 30)));
	}

	@Test
	public void aHigherScoreEntersTheTableSortedAndStoredALowerOneDoesNot() throws Exception {
		Phone phone = new Phone();
		try {
			Object data = Phone.get(phone.game, "dataStore");
			int[] scores = { 500, 300, 400 };
			String[] names = { "AAA", "BBB", "CCC" };
			for (int i = 0; i < 3; i++) {
				Phone.call(data, "setScore", scores[i]);
				assertEquals(true, Phone.call(data, "addHighScore", names[i]));
			}
			Phone.call(data, "setScore", 300);
			assertEquals(false, Phone.call(data, "addHighScore", "DDD"));
			for (int rank = 0; rank < 3; rank++) {
				assertEquals(new int[] { 500, 400, 300 }[rank], Phone.call(data, "getScore", rank));
				assertEquals(new String[] { "AAA", "CCC", "BBB" }[rank], Phone.call(data, "getName", rank));
			}
			// Rank r is stored with its score in record r+1 and its name in record r+4, so CCC at
			// rank 1 sits in records 2 and 5.
			assertEquals("400", new String(phone.record("HighScore", 2)));
			assertEquals("CCC", new String(phone.record("HighScore", 5)));
		} finally {
			phone.stop();
		}
	}

	/** Presses the keys of a move within the combo time, holding the last until the move starts, then waits for its end. */
	private static void move(Phone phone, int subState, int... keys) throws Exception {
		// Waits 600 ms before the first key, presses all but the last key with press's 40 ms gaps,
		// then holds the last key until the player's subState shows the move. It returns only once
		// subState and state are both back to 0, so the next move starts from rest.
		Object player = phone.player();
		Thread.sleep(600);
		phone.press(Arrays.copyOf(keys, keys.length - 1));
		phone.display().keyPressed(keys[keys.length - 1]);
		Phone.waitFor(() -> Phone.value(player, "subState") == subState);
		phone.display().keyReleased(keys[keys.length - 1]);
		Phone.waitFor(() -> Phone.value(player, "subState") == 0 && Phone.value(player, "state") == 0);
	}

	@Test
	public void combosSpecialKickAndTimeRunningOut() throws Exception {
		Phone phone = new Phone();
		try {
			phone.newGame();
			// no enemies, so that no hit breaks a combo
			for (int[] spawn : (int[][]) Phone.get(phone.stage(), "enemySpawns")) {
				// Together with the emptied objects vector below, this leaves the player alone on
				// the stage.
				spawn[3] = 8;
			}
			((java.util.Vector<?>) Phone.get(phone.stage(), "objects")).removeAllElements();
			Object player = phone.player();
			// Three '9' give move 3, three '#' give 6, DOWN RIGHT '9' gives 5 and DOWN RIGHT '#'
			// gives 4.
			move(phone, 3, '9', '9', '9');
			move(phone, 6, '#', '#', '#');
			move(phone, 5, Phone.DOWN, Phone.RIGHT, '9');
			move(phone, 4, Phone.DOWN, Phone.RIGHT, '#');

			// The special kick on '0' costs 15 HP, 50 to 35; at 14 HP it does not start at all,
			// and HP stays at 14.
			Phone.set(player, "hp", 50);
			move(phone, 7, '0');
			assertEquals(35, Phone.value(player, "hp"));
			Phone.set(player, "hp", 14);
			phone.hold('0', 300);
			assertEquals(0, Phone.value(player, "subState"));
			assertEquals(14, Phone.value(player, "hp"));

			// Setting the time bonus to 1 runs the clock out: the player loses a life (3 to 2), HP
			// is reset to 100 and the time bonus is refilled above 90.
			Phone.set(phone.stage(), "timeBonus", 1);
			Phone.waitFor(() -> Phone.value(player, "lives") == 2);
			assertEquals(100, Phone.value(player, "hp"));
			assertTrue(Phone.value(phone.stage(), "timeBonus") > 90);
		} finally {
			phone.stop();
		}
	}

	@Test
	public void boxesOverlapWhenTheyTouchAndNotWhenAPixelApart() {
		// Boxes are x, y, width, height, so this box spans 10 to 20 on both axes.
		Actor actor = new Actor(0, 0, 0) {};
		int[] box = { 10, 10, 10, 10 };
		// Touching counts: a corner at 20,20 and an edge at 10 both overlap, so box edges are
		// inclusive.
		assertTrue(actor.overlaps(box, new int[] { 20, 20, 5, 5 }));
		assertTrue(actor.overlaps(box, new int[] { 0, 0, 10, 10 }));
		// One pixel of gap, from 21 on the right or ending at 9 on the left, is enough to separate
		// boxes on either axis.
		assertFalse(actor.overlaps(box, new int[] { 21, 10, 5, 5 }));
		assertFalse(actor.overlaps(box, new int[] { 10, 21, 5, 5 }));
		assertFalse(actor.overlaps(box, new int[] { 0, 10, 9, 5 }));
		assertFalse(actor.overlaps(box, new int[] { 10, 0, 5, 9 }));
	}
}
