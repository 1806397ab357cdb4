/*
 * Plays stages through the Phone harness and checks layer 8, the stage, by reading the stage's and
 * the player's fields and the Stage record store. Where reaching a state by play would be slow, a
 * test writes a field directly (enemiesLeft, hp, cameraX) and waits for the game to react.
 * continueAt writes the Stage records and then restarts, so the game loads them through CONTINUE.
 * tearDown stops each test's Phone and with it reports any paint fault.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Jobs 6-12: a new game, play, stage clear and the six stages, pause, continue, game over, effects. */
public class StageTest {
	private Phone phone;

	@After
	public void tearDown() throws Exception {
		phone.stop();
	}

	private Object stage() throws Exception {
		return phone.stage();
	}

	private Object player() throws Exception {
		return phone.player();
	}

	private int value(Object o, String field) throws Exception {
		return Phone.value(o, field);
	}

	private Vector<?> enemies() throws Exception {
		return (Vector<?>) Phone.get(stage(), "objects");
	}

	private int score() throws Exception {
		// The score is a static value of GameData in the MIDlet class loader, so it is read by
		// reflection.
		return (Integer) phone.game.getClass().getClassLoader().loadClass("GameData").getMethod("getScore").invoke(null);
	}

	private void newGame() throws Exception {
		phone = new Phone();
		phone.newGame();
	}

	/** Starts at the given stage through CONTINUE, with these lives, HP and score stored. */
	private void continueAt(int stageNumber, int lives, int hp, int score) throws Exception {
		phone = new Phone();
		// The store is opened without being created, and setRecord only replaces existing records,
		// so this relies on the fresh start having already made the Stage store with records 1 to
		// 4. Stage and lives are single bytes, and score and HP are decimal text.
		RecordStore rs = RecordStore.openRecordStore("Stage", false);
		rs.setRecord(1, new byte[] { (byte) stageNumber }, 0, 1);
		rs.setRecord(2, new byte[] { (byte) lives }, 0, 1);
		rs.setRecord(3, ("" + score).getBytes(), 0, ("" + score).length());
		rs.setRecord(4, ("" + hp).getBytes(), 0, ("" + hp).length());
		rs.closeRecordStore();
		// Restarting keeps the store, so CONTINUE reads the values written above.
		phone.restart();
		phone.menu();
		phone.choose("CONTINUE");
		phone.throughIntro(stageNumber);
	}

	@Test
	public void newGameShowsTheStageOneIntroThenPlays() throws Exception {
		phone = new Phone();
		phone.menu();
		phone.choose("NEW GAME");
		phone.waitForState(8);
		assertEquals(0, value(stage(), "state"));
		// During intro phase 1 the player performs a demo move, so subState is non-zero.
		Phone.waitFor(() -> value(stage(), "phase") == 1);
		assertNotEquals(0, value(player(), "subState"));
		phone.throughIntro(1);
		assertEquals(3, value(player(), "lives"));
		assertEquals(100, value(player(), "hp"));
		// Starting a new game writes stage 1 to record 1.
		assertEquals(1, phone.record("Stage", 1)[0]);
	}

	@Test
	public void inPlayPunchesAndEnemyHitsCostHpAndTheCameraFollows() throws Exception {
		newGame();
		Object player = player();
		int x = value(player, "x");
		// RIGHT is held until an enemy has spawned and the player has moved more than 40 pixels,
		// far enough for the camera to have scrolled.
		phone.display().keyPressed(Phone.RIGHT);
		Phone.waitFor(() -> !enemies().isEmpty() && value(player, "x") > x + 40);
		phone.display().keyReleased(Phone.RIGHT);
		assertTrue(value(stage(), "cameraX") > 0);
		Object enemy = enemies().elementAt(0);
		int enemyHp = value(enemy, "hp");
		// Each check presses '9' once more, so punches repeat until the enemy's HP drops or ten
		// seconds pass.
		Phone.waitFor(() -> {
			phone.press('9');
			return value(enemy, "hp") < enemyHp;
		});
		Phone.waitFor(() -> value(player, "hp") < 100);
		Phone.waitFor(() -> {
			phone.press(Phone.UP);
			return value(player, "state") == 4;
		});
	}

	@Test
	public void aClearedStageShowsResultsSavesAndEveryStageLoadsItsMapAndEnemies() throws Exception {
		newGame();
		// Indexed by stage number, with index 0 unused: stages 1 to 3 share map 0, and each
		// stage's expected first enemy type and top-left map image are listed.
		int[] maps = { 0, 0, 0, 1, 2, 3, 4 };
		int[] firstEnemy = { 0, 0, 2, 1, 3, 2, 6 };
		int[] firstImage = { 0, 11, 11, 27, 29, 33, 37 };
		for (int number = 1; number <= 6; number++) {
			if (number > 1) {
				phone.throughIntro(number);
			}
			Object map = Phone.get(stage(), "background");
			assertEquals(maps[number], value(map, "stage"));
			assertEquals(firstImage[number], ((int[][]) Phone.get(map, "map"))[0][0]);
			// enemies spawn as the player walks on (stage 2 runs leftwards)
			int walk = number == 2 ? Phone.LEFT : Phone.RIGHT;
			phone.display().keyPressed(walk);
			Phone.waitFor(() -> !enemies().isEmpty());
			phone.display().keyReleased(walk);
			assertEquals(firstEnemy[number], value(enemies().elementAt(0), "type"));
			// Lets the fresh stage and its enemy run and paint for a while before the next step.
			Thread.sleep(500);
			if (number == 6) {
				// having walked far enough right opens the boss's area: the camera pans to the boss and back
				Phone.set(player(), "x", 1250);
				Phone.set(stage(), "cameraX", 1150);
				Phone.set(stage(), "maxCameraX", 1300);
				// The stage's state goes to 6 for the pan and back to 1, and the boss (type 7)
				// appears among the enemies.
				Phone.waitFor(() -> value(stage(), "state") == 6);
				Phone.waitFor(() -> value(stage(), "state") == 1);
				Phone.waitFor(() -> {
					for (Object e : enemies()) {
						if (value(e, "type") == 7) {
							return e;
						}
					}
					return null;
				});
				Thread.sleep(500);
				return;
			}
			// Clearing the enemy count finishes the stage and opens the results (state 3), which
			// already hold a positive score.
			Phone.set(stage(), "enemiesLeft", 0);
			Phone.waitFor(() -> value(stage(), "state") == 3);
			assertTrue(score() > 0);
			// Keys are pressed until the results close; by then the stage number has advanced and
			// has been saved to record 1, with the score saved as text in record 3.
			Phone.waitFor(() -> {
				phone.press('1');
				return value(stage(), "state") != 3;
			});
			assertEquals(number + 1, value(stage(), "stage"));
			assertEquals(number + 1, phone.record("Stage", 1)[0]);
			assertEquals("" + score(), new String(phone.record("Stage", 3)));
		}
	}

	@Test
	public void pauseAndResumeComeBackToTheSameMoment() throws Exception {
		newGame();
		Object stage = stage();
		// Right soft pauses into layer 7; the unchanged x after 200 ms shows play is frozen, and
		// right soft returns to the very same stage object.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(7, phone.state());
		int x = value(player(), "x");
		Thread.sleep(200);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(8, phone.state());
		assertSame(stage, stage());
		assertEquals(x, value(player(), "x"));

		// Left soft from play opens the main menu with RESUME in place of its first item, and FIRE
		// on it goes back to the same stage.
		phone.press(Phone.LEFT_SOFT);
		assertEquals(2, phone.state());
		assertEquals("RESUME", ((String[]) Phone.get(phone.screen(), "items"))[0]);
		phone.press(Phone.FIRE);
		assertEquals(8, phone.state());
		assertSame(stage, stage());

		Object canvas = phone.display().getCurrent();
		// Showing another Displayable hides the canvas, as an incoming call would; the game then
		// switches to layer 7 with paused set, and restoring the canvas clears paused.
		phone.display().setCurrent(new Form("CALL"));
		Phone.waitFor(() -> phone.state() == 7 && (Boolean) Phone.get(phone.game, "paused"));
		phone.display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
		Phone.waitFor(() -> !(Boolean) Phone.get(phone.game, "paused"));
		phone.press(Phone.RIGHT_SOFT);
		assertSame(stage, stage());
	}

	@Test
	public void continueRestoresTheStoredStageLivesHpAndScore() throws Exception {
		// Stage 4 with 2 lives, 60 HP and 250 points.
		continueAt(4, 2, 60, 250);
		assertEquals(2, value(player(), "lives"));
		assertEquals(60, value(player(), "hp"));
		assertEquals(250, score());
	}

	@Test
	public void losingTheLastLifeShowsYouLoseAndAHighScoreTakesInitials() throws Exception {
		// With 0 lives left, setting HP to 0 and the hit flag kills the player, and lives drop
		// below 0.
		continueAt(2, 0, 100, 500);
		Phone.set(player(), "hp", 0);
		Phone.set(player(), "hit", true);
		// the game-over page (phase 4) is painted once, then the results wait for a key
		Phone.waitFor(() -> value(stage(), "state") == 3);
		assertTrue(value(player(), "lives") < 0);
		// Keys are pressed until the results give way to state 5, the initials entry.
		Phone.waitFor(() -> {
			phone.press('1');
			return value(stage(), "state") == 5;
		});
		// letter up, next place, up twice and down once, right past the end wraps to the first, left wraps to the last
		phone.press(Phone.UP, Phone.RIGHT, '2', '2', Phone.DOWN, '6', '6', '4', '2', Phone.LEFT_SOFT);
		assertEquals(2, phone.state());
		// 500 beats the default entries, so it takes rank 0, records 1 and 4.
		assertEquals("500", new String(phone.record("HighScore", 1)));
		assertEquals("BBB", new String(phone.record("HighScore", 4)));
	}

	@Test
	public void beatingStageSixShowsTheEndingStory() throws Exception {
		continueAt(6, 3, 100, 0);
		// Clearing stage 6 leads to phase 4 with lives still at 0 or more.
		Phone.set(stage(), "enemiesLeft", 0);
		Phone.waitFor(() -> value(stage(), "phase") == 4);
		assertTrue(value(player(), "lives") >= 0);
		// the story pages on with each key
		int line = value(stage(), "textLine");
		// The first check waits for the story's line to advance; the second keeps pressing until
		// the story ends in state 5.
		Phone.waitFor(() -> {
			phone.press('1');
			return value(stage(), "textLine") > line;
		});
		Phone.waitFor(() -> {
			phone.press('1');
			return value(stage(), "state") == 5;
		});
	}

	@Test
	public void effectsPlayThroughTheMediaPlayerOnlyWhenSoundIsOn() throws Exception {
		newGame();
		Class<?> effects = phone.game.getClass().getClassLoader().loadClass("EffectManager");
		// The static sounds array holds the media Players; slot 5 is started by punching with '9'.
		Object[] sounds = (Object[]) Phone.get(effects, "sounds");
		Phone.waitFor(() -> {
			phone.press('9');
			return sounds[5] != null && ((javax.microedition.media.Player) sounds[5]).getState() == javax.microedition.media.Player.STARTED;
		});
		// Right soft pauses, FIRE on the pause screen switches sound off, and right soft resumes
		// play.
		phone.press(Phone.RIGHT_SOFT, Phone.FIRE, Phone.RIGHT_SOFT);
		assertFalse((Boolean) effects.getMethod("getSoundEnabled").invoke(null));
		// After the array is cleared, a moves held with sound off must leave every slot null, so
		// no Player was created or stored.
		java.util.Arrays.fill(sounds, null);
		phone.hold('9', 300);
		phone.hold('#', 300);
		for (Object sound : sounds) {
			assertNull(sound);
		}
	}
}
