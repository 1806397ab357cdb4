import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The rules the menus rest on: the bitmap font's wrapping and the high-score table. */
public class RulesTest {

	private static String[] wrap(String text, int width) {
		return new BitmapFont((short) 2, GameData.charWidths, (byte) 11, GameData.charSet).wrapText(text.toCharArray(), width);
	}

	@Test
	public void wrapBreaksAtTheLastSpaceThatFitsAtForcedNewlinesAndInsideLongWords() {
		assertEquals(Arrays.asList("AAA ", "BBB CCC"), Arrays.asList(wrap("AAA BBB CCC", 50)));
		assertEquals(Arrays.asList("AB ", " ", "CD"), Arrays.asList(wrap("AB\n\nCD", 100)));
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
			assertEquals("400", new String(phone.record("HighScore", 2)));
			assertEquals("CCC", new String(phone.record("HighScore", 5)));
		} finally {
			phone.stop();
		}
	}
}
