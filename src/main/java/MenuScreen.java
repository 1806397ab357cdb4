/**
 * Runs every menu-style layer of the game in one class, switching on the controller's current
 * layer number in each callback. GameController builds a new instance on each state change unless
 * the lock is 2, then calls onShow, which fills items and the two soft-key labels. paint,
 * onKeyPressed, confirm and goBack then read those fields for the same layer. Key presses route to
 * confirm or goBack, which usually end in game.setState, so the next layer gets a fresh instance.
 * The static flags carry music and pause state across those instances, since instance fields are
 * lost with the old object.
 */
public final class MenuScreen
        implements Screen {

    private GameController game;
    private GameData scores;
    private BitmapFont text;
    private int frameCounter = 0;
    private String[] items;
    /**
     * On list layers this is the highlighted item, but on the text layers 3, 5, 6 and 9 it is the
     * index of the top visible line.
     */
    private int selected;
    private String leftLabel;
    private String rightLabel;
    /**
     * Text-box geometry for the 128-pixel screen; menuX centres the 121-wide box, (128 - 121) / 2
     * = 3 by integer division.
     */
    private int menuWidth = 121;
    private int menuHeight = 78;
    private int menuX = (128 - menuWidth) / 2;
    private int menuY = 128 - menuHeight;
    private int visibleItems;
    /**
     * Static so they outlive the per-layer instances; muted set means the title music is not
     * restarted by goBack on settings or by onResume.
     */
    public static boolean muted = false;
    /**
     * Set by onPause; makes goBack on the pause layer return to the main menu instead of the
     * stage.
     */
    public static boolean restartRequested = false;

    public MenuScreen(GameController game, GameData scores) {
        this.game = game;
        this.scores = scores;
        // Each new screen empties the renderer first, so it starts without the previous layer's
        // loaded resources.
        this.game.getRenderer().unloadAll();
    }

    public final void onShow() {
        text = new BitmapFont((short) 2, GameData.charWidths, (byte) 11, GameData.charSet);
        // Lifts the text box one font height above the bottom, leaving room for the soft-key
        // labels drawn at 128 - height - 1. With a height of 8, menuY = 128 - 78 - 8 = 42 and
        // visibleItems = 78 / 8 - 2 = 7.
        menuY = 128 - menuHeight - text.getHeight();
        visibleItems = menuHeight / text.getHeight() - 2;
        switch (game.getCurrentLayer()) {
            case 1: {
                // The title layer sets no items or labels, so they stay null and paint draws no
                // soft keys for it.
                EffectManager.play(1, true);
                return;
            }

            case 2: {
                // Lock 1 is set by BACK TO TITLE on the pause layer, so the list gains RESUME at
                // the front; in that case track 1 restarts only when arriving from layer 7,
                // otherwise only when arriving from the stage layer 8.
                if (game.getLock() == 1) {
                    if (game.previousState == 7) {
                        EffectManager.play(1, true);
                    }
                    items = new String[]{"RESUME", "NEW GAME", "CONTINUE", "HIGH SCORES", "SETTINGS", "STORY", "INSTRUCTIONS", "ABOUT"};
                } else {
                    if (game.previousState == 8) {
                        EffectManager.play(1, true);
                    }
                    items = new String[]{"NEW GAME", "CONTINUE", "HIGH SCORES", "SETTINGS", "STORY", "INSTRUCTIONS", "ABOUT"};
                }
                leftLabel = "SELECT";
                rightLabel = "EXIT";
                return;
            }
            case 3: {
                String scoreText = "HIGH SCORES\n" + "....................\n";
                // Lists exactly three entries, indices 0 to 2, then wraps the block to 111 pixels
                // so each wrapped line becomes one scrollable item.
                for (int i = 0; i < 3; i++) {
                    scoreText = scoreText + scores.getName(i) + " " + scores.getScore(i) + "\n";
                }
                scoreText = scoreText + "....................";
                items = text.wrapText(scoreText.toCharArray(), menuWidth - 10);
                leftLabel = "";
                rightLabel = "BACK";
                return;
            }
            case 4: {
                // Labels mirror the current EffectManager flags; confirm relies on these exact
                // strings to pick which setting to flip.
                items = new String[]{EffectManager.getSoundEnabled() ? "SOUND ON" : "SOUND OFF", EffectManager.getVibrationEnabled() ? "VIBRATION ON" : "VIBRATION OFF"};
                leftLabel = "SELECT";
                rightLabel = "CONFIRM";
                return;
            }
            case 5: {
	            items = text.wrapText("FIGHT AGAINST THE ENEMIES AT THE STREET,  MIA CITY, RAILWAY, THE TRUCK AND THE DARKNESS SOCIETY. YOU WILL FIND YOUR MARTIAL ART FRUITFUL TO DEFENSE THE CUNNING ATTACKS OF THE ENEMIES.\n\n2/UP : JUMP\n4/LEFT : GO LEFT\n6/RIGHT : GO RIGHT\n8/DOWN : CROUCH\n5/FIRE : DEFENSE\n9 : PUNCH\n# : KICK\n0: SPECIAL KICK\nLEFT SOFT KEY : MAIN MENU\nRIGHT SOFT KEY : PAUSE MENU\nHP: HIT POINT".toCharArray(), menuWidth - 10);
	            leftLabel = "";
	            rightLabel = "BACK";
	            return;
            }
            case 6: {
                items = text.wrapText(("ACMESOFT\n" + "KUNGFU DRAGON\n" + "V. 1.0.0\n" + "PROGRAM BY ACMESOFT.\n" + "[C] ACMESOFT 2005.\n" + "ALL RIGHTS RESERVED.").toCharArray(), menuWidth - 10);
                leftLabel = "";
                rightLabel = "BACK";
                return;
            }
            case 7: {
                // BACK TO TITLE exists only in this list, so it cannot be reached from the
                // settings layer 4.
                EffectManager.stopAll();
                items = new String[]{EffectManager.getSoundEnabled() ? "SOUND ON" : "SOUND OFF", EffectManager.getVibrationEnabled() ? "VIBRATION ON" : "VIBRATION OFF", "BACK TO TITLE"};
                leftLabel = "SELECT";
                rightLabel = "RESUME";
                return;
            }
            case 9: {
	            items = text.wrapText("WITH THE HERITAGE OF KUNGFU DRAGON, CHAN HAS DEVELOPED A STRONG ABILITY TO PERFORM MARTIAL ARTS AS AN ELITE KUNGFU FIGHTER. ON HIS WAY TO MIA CITY, HE IS DEPRIVED TO FIND THE WIDESPREAD INFLUENCE OF A SYNDICATED EVIL SOCIETY, DARKNESS SOCIETY. CHAN DECIDED TO TAKE A TURN AT THE DARKNESS SOCIETY AND BRING THE CITY BACK TO PEACE. HENCE, CHAN NEEDS TO UNLEASH HIS KUNG-FU TALENT WITH QUICK SPEED AND POWERFUL MOVES TO FIGHT AGAINST ENEMIES ON THE WAY TO DARKNESS SOCIETY.".toCharArray(), menuWidth - 10);
	            leftLabel = "";
	            rightLabel = "BACK";
	            return;
            }
            case 10: {
                // Layer 10 has no items; only the confirm and back keys act, through confirm and
                // goBack.
                leftLabel = "YES";
                rightLabel = "NO";
                return;
            }
        }
    }

    public final void onHide() {
        game.getRenderer().unloadAll();
    }

    public final void onUpdate() {
        switch (game.getCurrentLayer()) {
            case 0: {
                // The splash lasts 51 updates: the update that lifts frameCounter to 51 moves to
                // the title layer.
                frameCounter++;
                if (frameCounter > 50) {
                    game.setState((byte) 1);
                }
                break;
            }
        }
    }

    public final void onKeyReleased(int pKeyCode) {
    }

    public final void onKeyPressed(int pKeyCode) {
        // Java matches case labels regardless of their order, so layers 3, 5, 6 and 9 take their
        // own branch below even though it follows default; default serves the list layers 2, 4 and
        // 7.
        switch (game.getCurrentLayer()) {
            case 0: {
                // Any key skips the splash or leaves the title.
                game.setState((byte) 1);
                return;
            }
            case 1: {
                game.setState((byte) 2);
                return;
            }
            case 10: {
                switch (pKeyCode) {
                    // On the sound prompt only these confirm codes and -4 act; other keys fall out
                    // of the switch and do nothing.
                    case -1:
                    case -26:
                    case 53: {
                        confirm();
                        return;
                    }
                    case -4: {
                        goBack();
                        return;
                    }
                }
                break;
            }
            default: {
                switch (pKeyCode) {
                    // Code 51 calls onPause directly, which sets flags and stops effects without
                    // changing layer.
                    case 51: {
                        onPause();
                        return;
                    }
                    case 50:
                    case -59: {
                        // Selection is clamped to 0 .. items.length - 1 with no wrap-around; a
                        // blocked move breaks out and returns unchanged.
                        if (selected > 0) {
                            selected--;
                            return;
                        }
                        break;
                    }
                    case 56:
                    case -60: {
                        if (selected < items.length - 1) {
                            selected++;
                            return;
                        }
                        break;
                    }
                    case -1:
                    case -26:
                    case 53: {
                        confirm();
                        return;
                    }
                    case -4: {
                        goBack();
                        return;
                    }
                }
                return;
            }
            case 3:
            case 5:
            case 6:
            case 9: {
                switch (pKeyCode) {
                    case 50:
                    case -59: {
                        if (selected > 0) {
                            selected--;
                        }
                        break;
                    }
                    case 56:
                    case -60: {
                        if (selected + visibleItems < items.length) {
                            selected++;
                        }
                        break;
                    }
                    case -4: {
                        goBack();
                        break;
                    }
                }
                return;
            }
        }
    }

    public final void paint(GameGraphics canvas) {
        switch (game.getCurrentLayer()) {
            case 0: {
                canvas.setRgbColor(255, 255, 255);
                canvas.fillRect(0, 0, 128, 128);
                // Image 0 is centred on a white screen using its own width and height.
                canvas.drawImage(0, (128 - canvas.imageWidth(0)) / 2, (128 - canvas.imageHeight(0)) / 2);
                break;
            }
            case 1: {
                canvas.drawImage(1, 0, 0);
                text.drawText(canvas, (128 - text.textWidth("PRESS ANY KEY")) / 2, 128 - text.getHeight() - 10, "PRESS ANY KEY");
                break;
            }
            case 2:
            case 4: {
                canvas.setRgbColor(255, 255, 255);
                canvas.fillRect(0, 0, 128, 128);
                canvas.drawImage(1, 0, 0);
                // Single-line selector: a rounded white box at y 94 shows only items[selected],
                // with triangles above and below marking whether earlier or later items exist.
                canvas.fillRoundedRect(10, 95 - 1, 108, text.getHeight() + 3, 10, 10);
                canvas.setRgbColor(0, 0, 0);
                canvas.drawRoundedRect(10, 95 - 1, 108, text.getHeight() + 3 - 1, 10, 10);
                text.drawTextAligned(canvas, 128 / 2, 96, items[selected], (byte) 1);
                canvas.setRgbColor(255, 0, 0);
                // The up arrow's outline is always drawn but filled red only when an earlier item
                // exists; tx is reused for the down arrow after ty is rewritten.
                int[] tx = new int[]{(128 / 2), (128 / 2) - 3, (128 / 2) + 3};
                int[] ty = new int[]{92 - 6, 92 - 1, 92 - 1};
                if (selected != 0) {
                    canvas.fillTriangle((128 / 2), 92 - 6, (128 / 2) - 3, 92 - 1, (128 / 2) + 3, 92 - 1);
                }
                canvas.setRgbColor(0, 0, 0);
                canvas.drawPolygon(tx, ty);
                canvas.setRgbColor(255, 0, 0);
                // The down arrow tip sits at 86 + height + 20, e.g. 114 for a font height of 8,
                // with its base 5 pixels higher; it is filled only when a later item exists.
                ty[0] = 86 + (text.getHeight() + 20);
                ty[1] = 86 + (text.getHeight() + 20) - 5;
                ty[2] = 86 + (text.getHeight() + 20) - 5;
                if (selected < items.length - 1) {
                    canvas.fillTriangle((128 / 2), 86 + (text.getHeight() + 20), (128 / 2) - 3, 86 + (text.getHeight() + 20) - 5, (128 / 2) + 3, 86 + (text.getHeight() + 20) - 5);
                }
                canvas.setRgbColor(0, 0, 0);
                canvas.drawPolygon(tx, ty);
                break;
            }

            case 6:
            case 3:
            case 5:
            case 9: {
                canvas.setRgbColor(0, 0, 0);
                canvas.fillRect(0, 0, 128, 128);
                canvas.drawImage(1, 0, 0);
                // Text layers draw a bordered box, then the wrapped lines from the scroll position
                // selected.
                drawFrame(canvas, menuX, menuY, menuWidth, menuHeight);
                drawMenuItems(canvas, menuX, menuY, menuWidth, menuHeight);
                break;
            }

            case 7: {
                canvas.setRgbColor(0, 0, 0);
                // Clears only a black band from y 85 to 126, then writes PAUSED at y 42 and the
                // current item in the band, with the main menu's arrows but no outlines.
                canvas.fillRect(0, 85, 128, 42);
                text.drawTextAligned(canvas, (128 / 2), 42, "PAUSED", (byte) 1);
                text.drawTextAligned(canvas, (128 / 2), 96, items[selected], (byte) 1);
                canvas.setRgbColor(255, 0, 0);
                if (selected != 0) {
                    canvas.fillTriangle((128 / 2), 92 - 6, (128 / 2) - 3, 92 - 1, (128 / 2) + 3, 92 - 1);
                }
                if (selected < items.length - 1) {
                    canvas.fillTriangle((128 / 2), 86 + (text.getHeight() + 20), (128 / 2) - 3, 86 + (text.getHeight() + 20) - 5, (128 / 2) + 3, 86 + (text.getHeight() + 20) - 5);
                }
                break;
            }
            case 10: {
                canvas.setRgbColor(255, 255, 255);
                canvas.fillRect(0, 0, 128, 128);
                canvas.setRgbColor(0, 0, 0);
                text.drawText(canvas, (128 - text.textWidth("ENABLE SOUND?".toCharArray())) / 2, (128 - text.getHeight()) / 2, "ENABLE SOUND?");
                break;
            }
        }
        // Labels are drawn only for layers that set them: the left at x 2 and the right aligned to
        // x 126, both on the bottom text line.
        if (leftLabel != null) {
            if (game.getCurrentLayer() == 10) {
                text.drawText(canvas, 2, 128 - text.getHeight() - 1, leftLabel);
            } else {
                text.drawText(canvas, 2, 128 - text.getHeight() - 1, leftLabel);
            }
        }
        if (rightLabel != null) {
            if (game.getCurrentLayer() == 10) {
                text.drawTextAligned(canvas, 128 - 2, 128 - text.getHeight() - 1, rightLabel, (byte) 2);
            } else {
                text.drawTextAligned(canvas, 128 - 2, 128 - text.getHeight() - 1, rightLabel, (byte) 2);
            }
        }
    }

    private void drawMenuItems(GameGraphics canvas, int x, int y, int width, int height) {
        // Draws up to visibleItems lines from selected, each one font height plus 1 pixel below
        // the last, stopping early at the end of items.
        for (int i = selected; i < selected + visibleItems && i < items.length; i++) {
            text.drawText(canvas, x + 4, y + 4 + (i - selected) * (text.getHeight() + 1), items[i]);
        }
        // The marker shows at the box's lower right only while lines remain below the visible
        // window.
        if (selected + visibleItems < items.length) {
            text.drawText(canvas, x + width - 10, y + height - 10, "^");
        }
    }

    private void drawFrame(GameGraphics canvas, int x, int y, int width, int height) {
        // The three fills shrink by one pixel per side, leaving a two-colour, two-pixel border
        // around a white interior.
        canvas.setRgbColor(141, 196, 216);
        canvas.fillRect(x, y, width, height);
        canvas.setRgbColor(187, 242, 213);
        canvas.fillRect(x + 1, y + 1, width - 2, height - 2);
        canvas.setRgbColor(255, 255, 255);
        canvas.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    public final void goBack() {
        switch (game.getCurrentLayer()) {
            case 2: {
                // Back on the main menu stops the whole game instead of changing layer.
                game.stop();
                return;
            }
            case 4: {
                // Restarts track 1 only if sound is on and muted is clear: entering settings with
                // sound off sets muted false, turning sound on keeps it false, so going back plays
                // the music.
                if (EffectManager.getSoundEnabled() && !muted) {
                    EffectManager.play(1, true);
                }
                game.setState((byte) 2);
                return;
            }
            case 7: {
                // After a pause request, back goes to the main menu and clears the flag; otherwise
                // lock 2 makes setState reuse the stage screen already stored at index 8 instead
                // of building a new one.
                if (restartRequested) {
                    game.setState((byte) 2);
                    restartRequested = false;
                } else {
                    game.setLock((byte) 2);
                    game.setState((byte) 8);
                }
                return;
            }
            case 10: {
                // Declining the prompt disables sound before showing the splash; confirm on layer
                // 10 does the reverse.
                EffectManager.setSoundEnabled(false);
                game.setState((byte) 0);
                return;
            }
            case 3:
            case 6:
            case 9:
            case 5: {
                game.setState((byte) 2);
                return;
            }
        }
    }

    public final void confirm() {
        switch (game.getCurrentLayer()) {
            case 2: {
                // Items are matched by their text, so renaming a label in onShow needs the same
                // change here.
                String selectedItem = items[selected];
                if (selectedItem.equals("RESUME")) {
                    // Lock 2 resumes the stored stage screen, while the lock values 4 and 3 set
                    // below let setState build a new StageScreen.
                    game.setLock((byte) 2);
                   EffectManager.stopAll();
                   game.getRenderer().unloadAll();
                    game.setState((byte) 8);
                    return;
                } else if (selectedItem.equals("NEW GAME")) {
                    game.setLock((byte) 4);
                    EffectManager.stopAll();
                    game.setState((byte) 8);
                    return;
                } else if (selectedItem.equals("CONTINUE")) {
                    game.setLock((byte) 3);
                    EffectManager.stopAll();
                    game.setState((byte) 8);
                    return;
                } else if (selectedItem.equals("HIGH SCORES")) {
                    game.setState((byte) 3);
                    return;
                } else if (selectedItem.equals("SETTINGS")) {
                    // Records whether sound was on when settings opened, so goBack can tell
                    // whether to restart track 1.
                    if (EffectManager.getSoundEnabled()) {
                        muted = true;
                    } else {
                        muted = false;
                    }
                    System.out.println(muted);
                    game.setState((byte) 4);
                    return;
                } else if (selectedItem.equals("INSTRUCTIONS")) {
                    game.setState((byte) 5);
                    return;
                } else if (selectedItem.equals("ABOUT")) {
                    game.setState((byte) 6);
                    return;
                }else if (selectedItem.equals("STORY")) {
                    game.setState((byte) 9);
                    return;
                }
                break;
            }
            case 4:
            case 7: {
                String selectedItem = items[selected];
                // Each toggle rewrites its own item text in place, keeping the label paired with
                // the EffectManager flag without rebuilding items; turning sound on also clears
                // muted so leaving settings restarts the music.
                if (selectedItem.equals("SOUND ON")) {
                    items[0] = "SOUND OFF";
                    EffectManager.setSoundEnabled(false);
                    return;
                } else if (selectedItem.equals("SOUND OFF")) {
                    items[0] = "SOUND ON";
                    muted=false;
					EffectManager.setSoundEnabled(true);
                   return;
                } else if (selectedItem.equals("VIBRATION ON")) {
                    items[1] = "VIBRATION OFF";
                    EffectManager.setVibrationEnabled(false);
                    return;
                } else if (selectedItem.equals("VIBRATION OFF")) {
                    items[1] = "VIBRATION ON";
                    EffectManager.setVibrationEnabled(true);
                    // Turning vibration on vibrates once straight away.
                    EffectManager.vibrate();
                    return;
                } else if (selectedItem.equals("BACK TO TITLE")) {
                    // Lock 1 makes setState keep the pause layer's slot and makes the main menu
                    // list RESUME first.
                    game.setLock((byte) 1);
                    game.setState((byte) 2);
                }
                break;
            }
            case 3:
            case 5:
            case 6:
            case 9:
            
            {
                // Text layers have nothing to confirm.
                return;
            }
            case 10: {
                EffectManager.setSoundEnabled(true);
                game.setState((byte) 0);
                return;
            }
        }
    }

    public final void onPause() {
        // Flags the pause and clears muted, so the next onResume on a menu layer restarts the
        // music and back from layer 7 heads to the main menu.
        restartRequested = true;
        EffectManager.stopAll();
        muted = false;
    }

    public final void onResume() {
        // Restarts track 1 at most once: setting muted blocks later resumes until onPause or a
        // sound-on toggle clears it.
        if (!muted) {
            switch (game.getCurrentLayer()) {
                case 2:
                case 4:
                case 5:
                case 9:
                case 3:
                case 6: {
                    EffectManager.play(1, true);
                    muted = true;
                    break;
                }
            }
        }
    }
}// End of class MenuScreen
