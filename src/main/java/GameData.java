/**
 * Holds the font glyph tables, the current run's stage, lives, score and hit points, and a
 * three-entry high-score table, all persisted in record stores. The constructor restores both
 * stores or creates them with defaults. saveStage writes the run back, and addHighScore rewrites
 * the table when the score qualifies. score is static, so every instance shares it.
 */
public final class GameData {

	/**
	 * One width per charSet entry, in the same order; both arrays hold 49 entries.
	 */
	public static final byte[] charWidths = { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
											  7, 7, 7, 7, 7, 7, 7, 7, 4, 3, 3, 7, 7, 7, 7, 7, 7, 7,
											  7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 7, 5};

	public static final char[] charSet = { 'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O',
										   'P','Q','R','S','T','U','V','W','X','Y','Z',',','.',':',
										   '$', '0','1','2','3','4','5','6','7','8','9',
										   '*','#','^','/','-','(',')','?',' '};

	/**
	 * Scores and names are parallel arrays, and index 0 is the highest rank.
	 */
	private int[] scores;
	private String[] names;

	private byte stage;
	private static int score;
	private byte lives;
	private int hp;

	public GameData() {
		lives = 0;
		scores = new int[3];
		names = new String[3];
		score = 0;
		hp = 100;
		// loadStage overwrites the defaults set above with the stored or initial values.
		loadStage();
		loadHighScores();
	}

	//returns highscore refering to param
	public final int getScore(int rank) {
		if(rank>2) return 0;
		return scores[rank];
	}

	public final String getName(int rank) {
		if(rank>2) return "";
		return names[rank];
	}

	public final void setStage(byte stage) {this.stage = stage;}
	public final byte getStage() {return stage;}
	public static final int getScore() {return score;}
	public static final void setScore(int value) {score = value;}

	/* Load the saved stage data, or create the store with default values */
	public final void loadStage() {
		// Records 1 and 2 hold stage and lives as single bytes. Records 3 and 4 hold score and hit
		// points as decimal text.
		if(RecordStoreHelper.storeExists("Stage")) {
			stage = RecordStoreHelper.getRecord("Stage", 1)[0];
			lives = RecordStoreHelper.getRecord("Stage", 2)[0];
			setScore(Integer.parseInt(new String(RecordStoreHelper.getRecord("Stage", 3))));
			setHp(Integer.parseInt(new String(RecordStoreHelper.getRecord("Stage", 4))));
		} else {
			RecordStoreHelper.createStore("Stage");
			stage = 1;
			lives = 3;
			score = 0;
			hp = 100;
			// Records are added in this order so they get IDs 1 to 4 in the new store, matching
			// the reads above.
			RecordStoreHelper.addRecord("Stage", new byte[] {stage});
			RecordStoreHelper.addRecord("Stage", new byte[] {lives});
			RecordStoreHelper.addRecord("Stage", "0".getBytes());
			RecordStoreHelper.addRecord("Stage", "100".getBytes());
		}
	}

	private void loadHighScores() {
		if(RecordStoreHelper.storeExists("HighScore")) {
			// Records 1 to 3 hold scores as decimal text, and records 4 to 6 hold the matching
			// names.
			for(int i = 0; i < 6; i++) {
				if(i < 3) {
					scores[i] = Integer.parseInt(new String(RecordStoreHelper.getRecord("HighScore", i + 1)));
				} else {
					names[i-3] = new String(RecordStoreHelper.getRecord("HighScore", i + 1));
				}
			}
		} else {
			RecordStoreHelper.createStore("HighScore");
			for(int i = 0; i < 6; i++) {
				if(i < 3) {
					RecordStoreHelper.addRecord("HighScore", "0".getBytes());
					scores[i] = 0;
				} else {
					RecordStoreHelper.addRecord("HighScore", "COM".getBytes());
					names[i-3] = "COM";
				}
			}
		}
	}

	public final void saveStage() {
		RecordStoreHelper.setRecord("Stage", 1, new byte[] {stage});
		RecordStoreHelper.setRecord("Stage", 2, new byte[] {lives});
		RecordStoreHelper.setRecord("Stage", 3, ("" + getScore()).getBytes());
		RecordStoreHelper.setRecord("Stage", 4, ("" + getHp()).getBytes());
	}

	public final boolean addHighScore(String n) {
		// Only a score above the lowest entry qualifies. It replaces that entry, is sorted into
		// place, and all six records are rewritten. For example, {50, 30, 10} with score 40
		// becomes {50, 40, 30}.
		if(score > scores[2]) {
			scores[2] = score;
			names[2] = n;
			sortScores();
			for(int i = 0; i < 6; i++) {
				if(i < 3) {
					RecordStoreHelper.setRecord("HighScore", i + 1, ("" + scores[i]).getBytes());
				} else {
					RecordStoreHelper.setRecord("HighScore", i + 1, names[i-3].getBytes());
				}
			}
			return true;
		}
		return false;
	}

	/* Sort the high scores in descending order, keeping names alongside */
	public final void sortScores() {
		int i;
		int j;
		int tempScore;
		String tempName;
		for (i = 0; i < 2; i++) {
			for (j = i + 1; j < 3; j++) {
				// The strict comparison means equal scores keep their order.
				if (scores[i] < scores[j]) {
					tempScore = scores[i];
					scores[i] = scores[j];
					scores[j] = tempScore;
					tempName = names[i];
					names[i] = names[j];
					names[j] = tempName;
				}
			}
		}
	}

	public final int getHp() {return hp;}
	public final void setHp(int t) {hp = t;}
	public final byte getLives() {return lives;}
	public final void setLives(byte l) {lives = l;}
}
