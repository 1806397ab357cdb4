/*
 * Runs one side-scrolling fighting stage, from its title card through play to the results, the
 * ending or game-over screen, and high-score initials entry. The game controller drives it through
 * the show, pause, update, key and paint callbacks. onUpdate steps an integer state machine (0
 * intro, 1 play, 2 results wipe, 3 wait for a key, 4 high-score check, 5 initials entry, 6
 * scripted camera pan), and paint draws whatever state is current. Several phases are advanced
 * from inside the paint code, so updates and paints must keep alternating. During play,
 * updateObjects runs the countdown, spawns enemies from per-stage tables, resolves hits among
 * player, enemies and hazards, and widens the camera bounds, while nextStage and loadStage reset
 * per-stage fields and save progress.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class StageScreen implements Screen {
    public GameController game;
    /**
     * Saved lives, stage, hp and scores: read when a saved game is resumed, and written by
     * nextStage and by initials entry.
     */
    private GameData progress;
    private boolean inputLocked;
    private int cameraX;
    private int cameraY;
    /**
     * When true, the play state eases cameraX toward the player each frame; updateObjects clears
     * it during player subState 7 and sets it again on every stage except 3.
     */
    private boolean followPlayer = true;
    /**
     * Enabled by loadStage only for stage 3; it makes cameraY creep one pixel per frame toward a
     * point 35 pixels below the player's feet.
     */
    private boolean autoScroll = false;
    /**
     * While set, cameraY alternates by one pixel every frame; while clear, cameraY is forced back
     * to cameraTarget each play frame.
     */
    private boolean bobbing = false;
    private boolean bobDirection = false;
    /**
     * Left and right limits for the 128-pixel-wide view; maxCameraX grows and minCameraX shrinks
     * in 200-pixel steps once each wave of enemies is cleared.
     */
    private int minCameraX = 0;
    private int maxCameraX = 2000;
    /**
     * One row per HUD glyph: columns 0 and 1 are the source position in image 4 (used negated as
     * offsets), column 2 the width and column 3 the height.
     */
    private int[][] glyphTable;
    /**
     * Current step of the state machine listed in onUpdate; paint and key handling both branch on
     * it.
     */
    private int state;
    /**
     * Sub-step inside states 0, 2 and 6; pushing phase above phaseLimit is how a sub-step (often
     * from paint code) tells onUpdate to leave the state.
     */
    private int phase = 0;
    private int phaseLimit = 0;
    private int stage;
    /**
     * True when the stage is cleared left to right; it chooses the spawn test, which bound grows,
     * and where the HUD glyphs for an empty screen appear.
     */
    private boolean scrollsRight = true;
    /**
     * Static, so the ground line set by the latest loadStage is shared by every instance; bodies
     * are snapped to it.
     */
    private static int groundY = 110;
    /**
     * Outer bound for the growing camera range: the most maxCameraX may reach when scrolling
     * right, or the value minCameraX must stay above when scrolling left.
     */
    private int stageLimit;
    private int stageScore;
    /**
     * Countdown shown on the HUD, lowered once per 27 updateObjects calls and added to the score
     * at the end of a stage.
     */
    private int timeBonus;
    /**
     * Shared counter: the intro uses it to time its 75-frame wait, and updateObjects uses it to
     * pace the countdown.
     */
    private int frameCounter = 0;
    /**
     * enemiesLeft falls as enemies are removed, and play ends when it reaches zero; enemyCount
     * keeps the table length for spawning and for the kill count on the results panel.
     */
    private int enemiesLeft = 0;
    private int enemyCount = 0;
    /**
     * One row per enemy as {x, second and third constructor arguments, type}; after spawning,
     * column 3 is overwritten with 8 so the row is never spawned again.
     */
    private int[][] enemySpawns;
    public Vector hazards;
    private StageMap background;
    private PlayerSprite player;
    /**
     * Three upper-case letters edited in state 5, starting as 'A' (character code 65).
     */
    private char[] initials;
    private int initialIndex;
    /**
     * Upper limit for cameraY while auto-scrolling; it is also the value cameraY returns to when
     * bobbing is off.
     */
    private int cameraTarget = 0;
    /**
     * Play-time camera position, kept while the intro recentres the view on the player and
     * restored when the intro ends.
     */
    private int savedCameraX = 0;
    /**
     * Set by any key press and cleared on release; "press any key" steps read it and clear it once
     * they have acted on it.
     */
    boolean inputPressed = false;
    /**
     * Height in pixels of each black bar in the results wipe, grown by paintWipe and checked by
     * onUpdate.
     */
    int wipeProgress = 0;
    /**
     * Index of the first wrapped text line shown on the current page; nextTextLine is the first
     * line that did not fit, which a key press turns into the next page.
     */
    int textLine = 0;
    int nextTextLine = 0;
    /**
     * Set by the paint code each frame: true when the rest of the text fit on the page, so a key
     * press ends the text instead of turning the page.
     */
    boolean textFits;
    /**
     * Vertical offset, 0 or 2, toggled on every paint to make the "more text" dots bounce.
     */
    int blinkPhase = 0;
    /**
     * Live Enemy instances, drawn, updated and culled each frame.
     */
    Vector objects = new Vector();
    /**
     * True while maxCameraX is inside one of stage 6's image-unload ranges, so each range unloads
     * its image once on entry.
     */
    boolean zoneEntered = false;

    public StageScreen(GameController game, GameData progress) {
        this.game = game;
        this.progress = progress;
        // Frees every image the renderer holds before this screen starts loading its own.
        game.getRenderer().unloadAll();
        this.player = new PlayerSprite(80, 10, 100, 3, false, this);
        this.hazards = new Vector();
        this.initials = new char[3];
        // Initials start as "AAA"; 65 is the character code of 'A'.
        this.initials[0] = 65;
        this.initials[1] = 65;
        this.initials[2] = 65;
        this.initialIndex = 0;

        try {
            DataInputStream stream;
            // The resource starts with a glyph count, followed by four ints per glyph in the
            // column order glyphTable expects.
            int glyphCount = (stream = RecordStoreHelper.openResource("/gfont.dat")).readInt();
            this.glyphTable = new int[glyphCount][4];

            for(int glyph = 0; glyph < glyphCount; ++glyph) {
                for(int column = 0; column < 4; ++column) {
                    this.glyphTable[glyph][column] = stream.readInt();
                }
            }
            // Any exception while reading is swallowed, so glyphTable stays as the reading left
            // it.
            stream.close();
        } catch (Exception ignored) {
        }

        this.inputLocked = false;
        this.cameraTarget = 0;
        this.cameraY = this.cameraTarget;
    }

    /**
     * The controller's lock value picks how the screen starts: 2 resumes after a pause, 3 reloads
     * a saved game, and 4 starts a new game at stage 1.
     */
    public final void onShow() {
        switch(this.game.getLock()) {
        case 2:
            this.game.setLock((byte)0);
            this.onResume();
            break;
        case 3:
            // The stored stage is read minus one because nextStage increments it before loading,
            // so a save at stage 3 reloads stage 3.
            this.progress.loadStage();
            this.stageScore = 0;
            this.player.lives = this.progress.getLives();
            this.player.hp = this.progress.getHp();
            // Negative stored lives are raised to 0 so the reloaded game does not open already
            // lost.
            if (this.player.lives < 0) {
                this.player.lives = 0;
            }

            this.stage = this.progress.getStage() - 1;
            if (this.stage < 0) {
                this.stage = 0;
            }

            this.nextStage();
            // The lock is cleared only after nextStage runs, because nextStage skips saving while
            // the lock is 3 and so does not write back the progress that was just loaded.
            this.game.setLock((byte)0);
            break;
        case 4:
            // New game: the score is reset and the progress record gets 3 lives, stage 1 and full
            // hp before stage 0 is advanced to stage 1.
            GameData.setScore(0);
            this.progress.setLives((byte)3);
            this.progress.setStage((byte)1);
            this.progress.setHp(100);
            this.stage = 0;
            if (this.stage < 0) {
                this.stage = 0;
            }

            this.nextStage();
        default:
        }
    }

    public final void onHide() {
        this.game.getRenderer().unloadAll();
    }

    /**
     * Drops any held keys, frees images, stops all effects, and hands control to controller state
     * 7 with lock 1.
     */
    public final void onPause() {
        this.player.clearInputs(false);
        this.game.getRenderer().unloadAll();
        EffectManager.stopAll();
        this.game.setLock((byte)1);
        this.game.setState((byte)7);
    }

    public final void onResume() {
        this.player.clearInputs(false);
    }

    /**
     * One frame of the state machine; the default branch is the play state 1, and states 4 and 5
     * hand control back to the controller or wait for key input.
     */
    public final void onUpdate() {
        switch(this.state) {
        case 0:
            // While the intro card is shown, the player keeps updating for its pose animation but
            // is muted.
            this.player.muted = true;
            this.phaseLimit = 300;
            this.player.update();
            // Leaving the intro: the saved camera comes back, the player is put on the ground with
            // no vertical speed, and effects are stopped and released before play (state 1)
            // begins.
            if (this.phase > this.phaseLimit) {
                this.cameraX = this.savedCameraX;
                this.game.getRenderer().unloadAll();
                this.state = 1;
                this.player.muted = false;
                this.player.setBottom(groundY);
                this.player.riseSpeed = 0;
                EffectManager.stopAll();
                EffectManager.releaseAll();
                this.phase = 0;
            } else if (this.phase == 0) {
                this.game.getRenderer().unloadAll();
                this.textLine = 0;
                this.nextTextLine = 0;
                this.player.setBottom(groundY);
                this.player.state = 0;
                // Picks one of three entrance poses at random (player subState 3, 6 or 4).
                switch(GameController.randomInt(3)) {
                case 0:
                    this.player.subState = 3;
                    break;
                case 1:
                    this.player.subState = 6;
                    break;
                case 2:
                    this.player.subState = 4;
                }

                this.savedCameraX = this.cameraX;
                // Centres the view on the player and shifts it 25 pixels toward the facing side;
                // for example, player.x 300, hitbox width 20, facing 1 gives 300 - 54 + 25 = 271.
                this.cameraX = this.player.x - (128 - this.player.hitBox[2]) / 2 + (this.player.facing == 1 ? 25 : -25);
                ++this.phase;
            } else if (this.phase == 1) {
                // Waits until the player's pose returns to subState 0 before starting the timed
                // wait.
                if (this.player.subState == 0) {
                    this.player.setBottom(groundY);
                    this.cameraY -= 128;
                    // The title card stays for up to 75 frames, or less if a key is pressed,
                    // before the hint page (phase 2) appears.
                    if (this.frameCounter < 75 && !this.inputPressed) {
                        ++this.frameCounter;
                    } else {
                        this.phase = 2;
                        this.frameCounter = 0;
                    }

                    // Clears the key flag every frame so a key held during the title card does not
                    // also skip the hint page.
                    this.inputPressed = false;
                }
            } else if (this.phase >= 2) {
                // A key shows the next page of the hint while it does not fit; once the last page
                // is up, a key ends the intro by pushing phase past phaseLimit.
                if (!this.textFits && this.inputPressed) {
                    this.textLine = this.nextTextLine;
                    this.inputPressed = false;
                } else if (this.inputPressed) {
                    this.phase = this.phaseLimit + 1;
                }
            }
            break;
        // Results: phase 0 starts the wipe, phase 1 waits for the bars to meet and banks the
        // score, phase 2 chooses between the results panel (3) and the ending or game-over text
        // (4).
        case 2:
            this.phaseLimit = 300;
            if (this.phase > this.phaseLimit) {
                this.inputPressed = false;
                this.state = 3;
                this.phase = 0;
            } else if (this.phase == 0) {
                this.textLine = 0;
                this.nextTextLine = 0;
                EffectManager.play(0, false);
                ++this.phase;
            } else if (this.phase == 1) {
                // paintWipe grows each bar by 12 per paint, so 64 (half the 128-pixel screen) is
                // passed on the sixth paint, when the two bars have met.
                if (this.wipeProgress >= 64) {
                    // A countdown that ran below zero adds nothing rather than taking points away.
                    if (this.timeBonus < 0) {
                        this.timeBonus = 0;
                    }

                    // A lost game banks only the points from defeated enemies; a cleared stage
                    // also banks the remaining countdown and the player's hp.
                    if (this.player.lives < 0) {
                        GameData.setScore(GameData.getScore() + this.stageScore);
                    } else {
                        GameData.setScore(GameData.getScore() + this.stageScore + this.timeBonus + this.player.hp);
                    }

                    ++this.phase;
                }
            } else if (this.phase == 2) {
                // After the last stage (6) or when lives are gone, the ending or game-over text is
                // shown with its own effect instead of the per-stage results.
                if (this.stage == 6 || this.player.lives < 0) {
                    this.phase = 4;
                    if (this.player.lives < 0) {
                        EffectManager.play(15, false);
                    } else {
                        EffectManager.play(14, false);
                    }

                    this.game.getRenderer().unloadAll();
                    return;
                }

                this.phase = 3;
            } else if (this.phase == 3) {
                // Phase 3 only swallows key presses; paintResults pushes phase past the limit
                // after drawing, which moves on to state 3.
                this.inputPressed = false;
            } else if (this.phase == 4 && !this.textFits && this.inputPressed) {
                this.textLine = this.nextTextLine;
                this.inputPressed = false;
            }
            break;
        case 3:
            if (this.inputPressed) {
                // After the last stage or a loss, go to the high-score check; otherwise load the
                // next stage, and its intro starts from phase 0.
                if (this.stage >= 6 || this.player.lives < 0) {
                    this.state = 4;
                    break;
                }

                this.nextStage();
                this.phase = 0;
            }
            break;
        case 4:
            this.game.getRenderer().unloadAll();
            // Only a score above the progress entry at index 2 leads to initials entry (state 5);
            // otherwise control returns to controller state 2.
            if (GameData.getScore() > this.progress.getScore(2)) {
                this.state = 5;
                break;
            }

            this.game.setState((byte)2);
        case 5:
            break;
        // Scripted pan: enemies keep updating (their AI is skipped while state is 6) as the view
        // slides right, then back to the player, and play resumes.
        case 6:
            this.updateObjects();
            switch(this.phase) {
            case 0:
                // Moves 2 pixels a frame until the middle of the 128-pixel view reaches x 1320,
                // the x of the last row in stage 6's spawn table.
                if (this.cameraX + 64 < 1320) {
                    this.cameraX += 2;
                    break;
                }

                ++this.phase;
                break;
            case 1:
                if (this.cameraX > this.player.x) {
                    this.cameraX -= 2;
                    break;
                }

                // Held keys are dropped so the player does not resume moving from input given
                // during the pan.
                this.player.clearInputs(false);
                this.phase = 0;
                this.state = 1;
            }
            break;
        default:
            // Losing every life clears the spawn table, enemies and hazards so nothing acts behind
            // the results wipe.
            if (this.player.lives < 0) {
                this.enemySpawns = null;
                this.objects.removeAllElements();
                this.hazards.removeAllElements();
                this.state = 2;
                break;
            }

            if (this.enemiesLeft <= 0) {
                this.state = 2;
                break;
            }

            // When the countdown runs out the player's hp drops to 0, and the countdown restarts
            // at 99 so this fires only once per run-out.
            if (this.timeBonus <= 0) {
                this.timeBonus = 99;
                this.player.hp = 0;
                this.player.hit = true;
            }

            this.player.update();
            // Stage 3 keeps the player short of the right camera bound.
            if (this.stage == 3 && this.player.x > this.maxCameraX) {
                this.player.x = this.maxCameraX - 1;
            }

            // Camera follow is paused while the player is in state 6 or 8.
            if (this.followPlayer && this.player.state != 6 && this.player.state != 8) {
                if (this.player.facing == 0) {
                    // Facing left, the target is player.x - 74 and the camera moves at most 5
                    // pixels per frame, snapping once it is within reach. Facing right, the target
                    // is player.x - 20: with cameraX 100 and player.x 150 the camera moves to 105
                    // this frame and reaches 130 a few frames later.
                    if (this.cameraX - 5 <= this.player.x - 64 - 10) {
                        this.cameraX = this.player.x - 64 - 10;
                    } else {
                        this.cameraX -= 5;
                    }
                } else if (this.cameraX + 5 >= this.player.x - 20) {
                    this.cameraX = this.player.x - 20;
                } else {
                    this.cameraX += 5;
                }

                // Clamps the view to 0, then to minCameraX when that is positive, then so its
                // right edge stays within maxCameraX; with maxCameraX 200, cameraX is capped at
                // 72.
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                } else if (this.cameraX < this.minCameraX && this.minCameraX > 0) {
                    this.cameraX = this.minCameraX;
                } else if (this.cameraX + 128 > this.maxCameraX) {
                    this.cameraX = this.maxCameraX - 128;
                }
            }

            // Keeps the player's hitbox inside both the world's left edge and the visible
            // 128-pixel view.
            if (this.player.x < 0) {
                this.player.x = 0;
            } else if (this.player.x < this.cameraX) {
                this.player.x = this.cameraX;
            } else if (this.player.x + this.player.hitBox[2] > this.cameraX + 128) {
                this.player.x = this.cameraX + 128 - this.player.hitBox[2];
            }

            // Moves cameraY one pixel per frame toward the player's feet + 35 - 128, but never
            // past cameraTarget.
            if (this.autoScroll) {
                if (this.cameraY == this.player.getBottom() + 35 - 128) {
                    this.cameraY = this.player.getBottom() + 35 - 128;
                } else if (this.cameraY > this.player.getBottom() + 35 - 128) {
                    --this.cameraY;
                } else {
                    ++this.cameraY;
                }

                if (this.cameraY > this.cameraTarget) {
                    this.cameraY = this.cameraTarget;
                }
            }

            if (this.bobbing) {
                if (this.bobDirection) {
                    ++this.cameraY;
                    this.bobDirection = false;
                } else {
                    --this.cameraY;
                    this.bobDirection = true;
                }
            } else {
                // With bobbing off, this overwrites any auto-scroll change made above; stage 3
                // keeps bobbing on from updateObjects, so its adjustments hold.
                this.cameraY = this.cameraTarget;
            }

            // Runs after the player and camera update, so spawning and culling use this frame's
            // camera.
            this.updateObjects();
        }

    }

    /**
     * Releasing any key clears the press flag; the key itself reaches the player only during play.
     */
    public final void onKeyReleased(int keyCode) {
        this.inputPressed = false;
        if (!this.inputLocked) {
            if (this.state == 1) {
                this.player.onKeyReleased(keyCode);
            }

        }
    }

    /**
     * The flag is set on any key, before the state checks, so the "press any key" steps in
     * onUpdate see it in every state.
     */
    public final void onKeyPressed(int keyCode) {
        this.inputPressed = true;
        // Initials entry: codes 50 and 56 (the '2' and '8' keys) and their negative partners step
        // the selected letter between 'A' and 'Z', codes 52 and 54 ('4' and '6') move the cursor
        // with wrap-around, and -1 confirms.
        if (this.state == 5) {
            switch(keyCode) {
            case -59:
            case 50:
                // Stops at 'Z' (code 90) instead of wrapping.
                if (this.initials[this.initialIndex] < 90) {
                    ++this.initials[this.initialIndex];
                }
                return;
            default:
                return;
            case -61:
            case 52:
                // Moving left from the first letter wraps to the third.
                if (this.initialIndex > 0) {
                    --this.initialIndex;
                    return;
                }

                this.initialIndex = 2;
                return;
            case -60:
            case 56:
                if (this.initials[this.initialIndex] > 65) {
                    --this.initials[this.initialIndex];
                    return;
                }
                break;
            case -62:
            case 54:
                if (this.initialIndex < 2) {
                    ++this.initialIndex;
                    return;
                }

                this.initialIndex = 0;
                return;
            // Saves the three letters as a name with the current score data and returns control to
            // controller state 2.
            case -1:
                String name = "" + this.initials[0] + this.initials[1] + this.initials[2];
                this.progress.addHighScore(name);
                this.game.setState((byte)2);
            }

        } else if (this.state == 1) {
            if (!this.inputLocked) {
                switch(keyCode) {
                // Frees images, plays effect 8, and hands control to controller state 7 with lock
                // 1, as onPause does, without stopping effects.
                case -4:
                    this.game.getRenderer().unloadAll();
                    EffectManager.play(8, false);
                    this.game.setLock((byte)1);
                    this.game.setState((byte)7);
                    break;
                case -1:
                    this.game.getRenderer().unloadAll();
                    this.game.setLock((byte)1);
                    // onPause sets controller state 7, so setState(2) has to come after it for
                    // state 2 to be the result.
                    this.onPause();
                    this.game.setState((byte)2);
                    break;
                default:
                    this.player.onKeyPressed(keyCode);
                }
            }

        }
    }

    /**
     * Draws the current state: initials entry (5), the intro (0), the results wipe (2 and 3), or
     * the playfield (1 and 6); state 4 draws nothing.
     */
    public final void paint(GameGraphics graphics) {
        if (this.state == 5) {
            BitmapFont font = new BitmapFont((short)2, GameData.charWidths, (byte)11, GameData.charSet);
            graphics.setRgbColor(255, 255, 255);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setRgbColor(255, 255, 255);
            String title = "HIGH SCORES: " + GameData.getScore();
            // Centres the text horizontally in the 128-pixel screen.
            int textX = (128 - font.textWidth(title)) / 2;
            int cursorX = 0;
            font.drawText(graphics, textX, 20, title);
            String name = "" + this.initials[0] + this.initials[1] + this.initials[2];
            textX = (128 - font.textWidth(name)) / 2;
            int nameY = (128 - font.getHeight()) / 2;
            font.drawText(graphics, textX, nameY, name);
            graphics.setRgbColor(255, 0, 0);
            // The cursor sits under the middle of the selected letter: the widths of the letters
            // before it plus half its own width; with 7-pixel letters and index 1 that is 7 + 3 =
            // 10 pixels from the name's left edge.
            cursorX = font.charWidth(this.initials[0]) / 2;
            if (this.initialIndex == 1) {
                cursorX = font.charWidth(this.initials[0]) + font.charWidth(this.initials[1]) / 2;
            } else if (this.initialIndex == 2) {
                cursorX = font.charWidth(this.initials[0]) + font.charWidth(this.initials[1]) + font.charWidth(this.initials[2]) / 2;
            }

            cursorX = textX + cursorX;
            int arrowY = nameY - 10;
            // An upward red triangle 10 pixels above the name, outlined in black; a matching
            // downward one is drawn below the name.
            graphics.fillTriangle(cursorX, arrowY, cursorX - 3, arrowY + 5, cursorX + 3, arrowY + 5);
            // The x array is shared by both outlines; only the y array is rewritten for the lower
            // arrow.
            int[] arrowXs = new int[]{cursorX, cursorX - 3, cursorX + 3};
            int[] arrowYs = new int[]{arrowY, arrowY + 5, arrowY + 5};
            graphics.setRgbColor(0, 0, 0);
            graphics.drawPolygon(arrowXs, arrowYs);
            graphics.setRgbColor(255, 0, 0);
            arrowY = nameY + font.getHeight() + 10;
            graphics.fillTriangle(cursorX, arrowY, cursorX - 3, arrowY - 5, cursorX + 3, arrowY - 5);
            arrowYs[0] = arrowY;
            arrowYs[1] = arrowY - 5;
            arrowYs[2] = arrowY - 5;
            graphics.setRgbColor(0, 0, 0);
            graphics.drawPolygon(arrowXs, arrowYs);
            // Label in the bottom-left corner for the confirm key.
            font.drawText(graphics, 2, 128 - font.getHeight() - 1, "OK");
        } else if (this.state == 0) {
            this.paintStageTitle(graphics);
        } else if (this.state == 2 || this.state == 3) {
            this.paintWipe(graphics);
        } else if (this.state == 1 || this.state == 6) {
            // Drawing order is background, enemies, hazards, player, HUD, then the fade overlay,
            // so the fade covers everything else.
            this.background.drawScene(graphics, this.cameraX, this.cameraY);

            int index;
            Enemy enemy;
            for(index = 0; index < this.objects.size(); ++index) {
                // Enemies whose extent lies wholly outside the view are skipped; hazards below are
                // drawn without that check.
                if ((enemy = (Enemy)this.objects.elementAt(index)).hitBox[0] + enemy.hitBox[2] > this.cameraX && enemy.x < this.cameraX + 128) {
                    enemy.draw(graphics, this.cameraX, this.cameraY);
                }
            }

            Ship ship;
            for(index = 0; index < this.hazards.size(); ++index) {
                (ship = (Ship)this.hazards.elementAt(index)).draw(graphics, this.cameraX, this.cameraY);
            }

            this.player.draw(graphics, this.cameraX, this.cameraY);
            this.paintHud(graphics);
            this.background.drawFade(graphics);
        }
    }

    /**
     * Phase 1 shows the stage number and title over the player; phase 2 shows the stage hint in a
     * rounded blue panel, paged to fit.
     */
    public final void paintStageTitle(GameGraphics graphics) {
        BitmapFont font = new BitmapFont((short)2, GameData.charWidths, (byte)11, GameData.charSet);
        String[] lines;
        switch(this.phase) {
        case 0:
        default:
            break;
        case 1:
            graphics.setRgbColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setRgbColor(255, 255, 255);
            String text = "STAGE " + this.stage;
            int textX = (128 - font.textWidth(text)) / 2;
            int textY = 64 - font.getHeight() - 2;
            font.drawTextAligned(this.game.getRenderer(), textX, textY, text, (byte)0);
            // Stage numbers past the end of the title table fall back to the first title.
            if (this.stage > idData.StageTexts.titles.length - 1) {
                text = idData.StageTexts.titles[0];
            } else {
                text = idData.StageTexts.titles[this.stage];
            }

            textX = (128 - font.textWidth(text)) / 2;
            int titleY = textY + font.getHeight() + 2;
            font.drawTextAligned(this.game.getRenderer(), textX, titleY, text, (byte)0);
            this.player.draw(graphics, this.cameraX, this.cameraY);
            break;
        case 2:
            // Hints are indexed from stage 1, and lines are wrapped to 113 pixels to fit inside
            // the panel.
            lines = font.wrapText(idData.StageTexts.hints[this.stage - 1].toCharArray(), 113);
            graphics.setClip(0, 0, 128, 128);
            graphics.setRgbColor(0, 0, 200);
            graphics.fillRoundedRect(5, 5, 118, 118, 15, 15);
            graphics.setRgbColor(255, 255, 255);
            graphics.drawRoundedRect(5, 5, 118, 118, 15, 15);
            graphics.setRgbColor(255, 255, 255);
            textX = 0;
            textY = 20;
            // Assumed to fit until a line is found that would cross the bottom margin.
            this.textFits = true;
            int lineIndex = this.textLine;

            while(true) {
                // Once the lines run out, or the loop has been forced past them, the prompt is
                // drawn at the bottom and drawing stops.
                if (lineIndex >= lines.length) {
                    text = "PRESS ANY KEY";
                    textX = (128 - font.textWidth(text)) / 2;
                    font.drawText(graphics, textX, 128 - font.getHeight() - 5, text);
                    break;
                }

                // The test runs before drawing, so nextTextLine is the first line left undrawn,
                // which becomes the top of the next page.
                if (textY > 128 - 2 * font.getHeight() - 10) {
                    this.nextTextLine = lineIndex;
                    lineIndex = lines.length + 1;
                    this.textFits = false;
                } else {
                    font.drawTextAligned(graphics, 10, textY, lines[lineIndex], (byte)0);
                    textY += font.getHeight() + 2;
                    ++lineIndex;
                }
            }
        }

    }

    /**
     * Draws the results sequence for the phase onUpdate is in; phases 3 and 4 also finish their
     * phase by pushing it past phaseLimit.
     */
    public final void paintWipe(GameGraphics graphics) {
        switch (phase) {
            case 0:
                // Resets the bars before each wipe.
                wipeProgress = 0;
                break;
            case 1:
                // Each paint makes both bars 12 pixels taller, one from the top edge and one from
                // the bottom.
                wipeProgress += 12;
                graphics.setRgbColor(0, 0, 0);
                graphics.setClip(0, 0, 128, 128);
                graphics.fillRect(0, 0, 128, wipeProgress);
                graphics.setClip(0, 0, 128, 128);
                graphics.fillRect(0, 128 - wipeProgress, 128, 128 - wipeProgress);
                break;
            case 2:
                graphics.setRgbColor(0, 0, 0);
                graphics.setClip(0, 0, 128, 128);
                graphics.fillRect(0, 0, 128, 128);
                break;
            case 3:
                paintResults(graphics);
                // The results are drawn for a single paint; leaving the phase here makes onUpdate
                // move on to state 3, which keeps the frame on screen until a key is pressed.
                phase = phaseLimit + 1;
                break;
            case 4:
                BitmapFont font = new BitmapFont((short)2, GameData.charWidths, (byte)11, GameData.charSet);
                int fontHeight = font.getHeight();
                
                // Background
                graphics.setRgbColor(100, 100, 100);
                graphics.fillRect(0, 0, 128, 128);
                
                String[] storyColumns = null;
                int startY;
                String displayText;
                
                // A game with no lives left shows the loss message and score; otherwise the ending
                // story is paged.
                if (player.lives < 0) {
                    // GAME OVER
                    displayText = "YOU LOSE!";
                    int xPos = (128 - font.textWidth(displayText)) / 2;
                    startY = 0;
                    
                   
                    graphics.setRgbColor(255, 0, 0);
                    font.drawTextAligned(game.getRenderer(), xPos, startY + 20, displayText, (byte)0);
                    
                    
                    displayText = "SCORE: " + GameData.getScore();
                    xPos = (128 - font.textWidth(displayText)) / 2;
                    font.drawTextAligned(game.getRenderer(), xPos, startY + 20 + fontHeight + 10, displayText, (byte)0);
                    
                    // The loss screen is a single page, so it always counts as fitting.
                    textFits = true;
                } else {
                    // WIN
                    displayText = "THE HEAD OF DARKNESS SOCIETY IS DEFEATED. CHAN IS PRAISED AS THE HERO OF THE MIA CITY. THE POLICE FORCE INVITES HIM TO JOIN THE SDU BUT CHAN REJECTS THE OFFER. CHAN THINKS HE IS INADEQUATE TO BE AN ELITE FIGHTER OF KUNG-FU DRAGON AND PLANS TO GET TRAINED AGAIN...";
                    // Wrapped to 118 pixels, slightly wider than the hint panel text.
                    storyColumns = font.wrapText(displayText.toCharArray(), 118);
                    
                    int remainingSpace = 128 - 2 * fontHeight - 10;
                    startY = 0;
                    int yPos = startY + 10;
                    graphics.setRgbColor(255, 0, 0);
                    textFits = true;
                    
                    // The current line is drawn first and the bottom margin checked after, so the
                    // overflowing line is already shown and the next page starts at i + 1; setting
                    // i past the end stops the loop.
                    for (int i = this.textLine; i < storyColumns.length; i++) {
                        font.drawTextAligned(game.getRenderer(), 5, yPos, storyColumns[i], (byte)0);
                        yPos += fontHeight + 2;
                        
                        if (yPos > remainingSpace) {
                            nextTextLine = i + 1;
                            i = storyColumns.length + 1;
                            textFits = false;
                        }
                    }
                }
                
                // "Press any key"
                displayText = "PRESS ANY KEY";
                font.drawText(graphics, (128 - font.textWidth(displayText)) / 2, 128 - fontHeight - 5, displayText);
                
                // Scroll indicator
                if (textFits) {
                    textLine = 0;
                    nextTextLine = 0;
                    this.phase = phaseLimit + 1;
                } else {
                    // Flips between 0 and 2 on each paint, so the two red dots hop while there is
                    // more text.
                    if (this.blinkPhase == 0) {
                        this.blinkPhase = 2;
                    } else {
                        this.blinkPhase = 0;
                    }
                    
                    graphics.setRgbColor(255, 0, 0);
                    graphics.fillRoundedRect(113, 118 - this.blinkPhase, 5, 5, 2, 2);
                    graphics.fillRoundedRect(10, 118 - this.blinkPhase, 5, 5, 2, 2);
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Draws the white results panel with a black border: the kill count with the enemy score, the
     * countdown bonus, the hp bonus and the running total, followed by a key prompt.
     */
    public final void paintResults(GameGraphics graphics) {
        graphics.unloadAll();
        graphics.setRgbColor(255, 255, 255);
        
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        
        width = 110;
        x = 9;
        y = 14;
        height = 100;
        graphics.fillRect(x, y, width, height);
        
        graphics.setRgbColor(0, 0, 0);
        graphics.drawRect(x, y, width, height);
        graphics.setRgbColor(255, 0, 0);
        
        BitmapFont font = new BitmapFont((short)2, GameData.charWidths, (byte)11, GameData.charSet);
        
        String text = "SCORE";
        int textX = x + (width - font.textWidth(text)) / 2;
        int textY = y + 10;
        font.drawText(graphics, textX, textY, text);
        
        // Statistics
        int enemiesKilled = this.enemyCount - this.enemiesLeft;
        // The total is read after onUpdate has already added this stage's points, so it includes
        // them.
        String statsText = new StringBuffer().append("\nENEMY X ").append(enemiesKilled).append(": ").append(this.stageScore).append("\n")
            .append("TIME BONUS: ").append(this.timeBonus).append("\n")
            .append("HP BONUS: ").append(this.player.hp).append("\n\n")
            .append("TOTAL: ").append(GameData.getScore()).toString();
        
        // The text is wrapped to the panel width, and each resulting line is centred inside the
        // panel.
        String[] lines = font.wrapText(statsText.toCharArray(), width);
        
        // Lines
        for (int i = 0; i < lines.length; i++) {
            // Lines are spaced 10 pixels apart, starting 10 pixels below the heading.
            textY += 10;
            textX = x + (width - font.textWidth(lines[i])) / 2;
            font.drawText(graphics, textX, textY, lines[i]);
        }
        
        String prompt = "PRESS ANY KEY";
        font.drawText(graphics, (128 - font.textWidth(prompt)) / 2, 128 - font.getHeight() - 5, prompt);
    }
    
    /**
     * Draws the top bar (glyph 0, hp bar, lives, countdown), health bars for on-screen enemies,
     * and glyphs 3 and 14 when no enemies are alive.
     */
    public final void paintHud(GameGraphics graphics) {
        graphics.setRgbColor(195, 102, 11);
        int x = 0;
        int y = 0;
        graphics.fillRect(x, y, 128, 20);
        drawGlyph(graphics, (byte)0, x + 1, y + 1);
        // The hp bar starts one pixel after the end of glyph 0.
        x += 1 + (this.glyphTable[0][2] + 1);
        graphics.setClip(0, 0, 128, 128);
        int rowY = 0;
        int barY = 0;
        graphics.setRgbColor(255, 255, 255);
        graphics.fillRect(x, rowY + 1, 80, 10);
        // hp maps onto 80 pixels; for example, hp 50 gives 40.
        int hpWidth = this.player.hp * 80 / 100;
        // Any non-negative hp shows at least 3 pixels, so even hp 0 leaves a sliver of bar.
        if (this.player.hp >= 0 && hpWidth < 3) {
            hpWidth = 3;
        }

        graphics.setRgbColor(238, 202, 0);
        graphics.fillRect(x, rowY + 1, hpWidth, 10);
        graphics.setRgbColor(226, 128, 0);
        graphics.fillRect(x, rowY + 7, hpWidth, 3);
        graphics.setRgbColor(0, 0, 0);
        graphics.drawRect(x + 1, rowY + 2, 80, 8);
        graphics.setRgbColor(255, 255, 255);
        graphics.drawRoundedRect(x, rowY + 1, 82, 10, 2, 2);
        rowY += 10;
        drawGlyph(graphics, (byte)1, x, rowY + 1);
        x += this.glyphTable[1][2] + 5;
        drawNumber(this.player.lives, graphics, x, rowY + 1);
        rowY += 12;
        // Glyph 2 is centred horizontally, and the countdown is centred at x 64 just below it.
        drawGlyph(graphics, (byte)2, (128 - this.glyphTable[2][2]) / 2, rowY + 1);
        int timerY = rowY + 1 + (this.glyphTable[2][3] + 1);
        drawNumber(this.timeBonus, graphics, 64, timerY);
        graphics.setClip(0, 0, 128, 128);
        int healthWidth = 0;
        barY = 25;

        Enemy enemy;
        int index;
        for(index = 0; index < this.objects.size(); ++index) {
            // Each enemy within the view gets a 30-pixel bar scaled by hp / maxHp, with its icon
            // at x 114; bars stack downward 12 pixels apart from y 25.
            if ((enemy = (Enemy)this.objects.elementAt(index)).x + 30 > this.cameraX && enemy.x < this.cameraX + 128) {
                healthWidth = enemy.hp * 30 / enemy.maxHp;
                // A living enemy always shows at least one pixel of bar.
                if (enemy.hp > 0 && healthWidth < 1) {
                    healthWidth = 1;
                }

                graphics.setRgbColor(255, 0, 0);
                graphics.fillRoundedRect(83, barY + 1, healthWidth, 8, 2, 2);
                graphics.setRgbColor(255, 255, 255);
                graphics.drawRoundedRect(82, barY, 30, 8, 2, 2);
                enemy.drawIcon(graphics, 114, barY);
                barY += 12;
            }
        }

        // With no enemies alive, glyph 3 and glyph 14 below it appear on the side the stage
        // scrolls toward: mirrored at the left edge for leftward stages, at x 100 otherwise.
        if (this.objects.isEmpty()) {
            if (!this.scrollsRight) {
                drawGlyph(graphics, (byte)3, 0, 30);
                drawGlyphFlipped(graphics, (byte)14, 0, 30 + this.glyphTable[3][3]);
                return;
            }

            drawGlyph(graphics, (byte)3, 100, 30);
            drawGlyph(graphics, (byte)14, 100, 30 + this.glyphTable[3][3]);
        }

    }

    // Draws a value of up to three digits centred on centerX; glyph 13 is the zero digit
    private void drawNumber(int value, GameGraphics graphics, int centerX, int y) {
        // Values outside 0..999 are shown as 0.
        if (value > 999 || value < 0) {
            value = 0;
        }

        int hundreds = value / 100;
        int tens = (value - hundreds * 100) / 10;
        int ones = value - value / 10 * 10;
        // Digits 1 to 9 map to glyphs 4 to 12.
        int hundredsGlyph = hundreds + 4 - 1;
        int tensGlyph = tens + 4 - 1;
        int onesGlyph = ones + 4 - 1;
        if (hundreds == 0) {
            hundredsGlyph = 13;
        }

        if (tens == 0) {
            tensGlyph = 13;
        }

        if (ones == 0) {
            onesGlyph = 13;
        }

        int drawX;
        // Leading zero digits are dropped and only the digits drawn count toward the centring
        // width; 105 draws glyphs 4, 13 and 8, while 7 draws just glyph 10 centred.
        if (hundreds != 0) {
            drawX = centerX - (this.glyphTable[hundredsGlyph][2] + this.glyphTable[tensGlyph][2] + this.glyphTable[onesGlyph][2]) / 2;
            drawGlyph(graphics, (byte)hundredsGlyph, drawX, y);
            drawX += this.glyphTable[hundredsGlyph][2];
            drawGlyph(graphics, (byte)tensGlyph, drawX, y);
            drawX += this.glyphTable[tensGlyph][2];
        } else if (tens != 0) {
            drawX = centerX - (this.glyphTable[tensGlyph][2] + this.glyphTable[onesGlyph][2]) / 2;
            drawGlyph(graphics, (byte)tensGlyph, drawX, y);
            drawX += this.glyphTable[tensGlyph][2];
        } else {
            drawX = centerX - this.glyphTable[onesGlyph][2] / 2;
        }

        drawGlyph(graphics, (byte)onesGlyph, drawX, y);
    }

    /**
     * Copies one glyph's rectangle from image 4 to (x, y), using glyphTable for its source
     * position and size.
     */
    private void drawGlyph(GameGraphics graphics, byte glyph, int x, int y) {
        int offsetX = this.glyphTable[glyph][0] * -1;
        int offsetY = this.glyphTable[glyph][1] * -1;
        graphics.drawImageClipped(4, x, y, this.glyphTable[glyph][2], this.glyphTable[glyph][3], offsetX, offsetY);
    }

    /**
     * Same as drawGlyph, but the glyph is drawn mirrored.
     */
    private void drawGlyphFlipped(GameGraphics graphics, byte glyph, int x, int y) {
        int offsetX = this.glyphTable[glyph][0] * -1;
        int offsetY = this.glyphTable[glyph][1] * -1;
        graphics.drawImageClippedFlipped(4, x, y, this.glyphTable[glyph][2], this.glyphTable[glyph][3], offsetX, offsetY, 0);
    }

    public final void setBobbing(boolean bobbing) {
        this.bobbing = bobbing;
    }

    public final int getGroundY() {
        return groundY;
    }

    public final int getStage() {
        return this.stage;
    }

    /**
     * Sets the stage's ground line, bounds, countdown, camera and player start, then loads the map
     * and spawn table and restarts the intro (state 0).
     */
    public final void loadStage(int stage) {
        this.stage = stage;
        this.stageScore = 0;
        this.player.clearInputs(false);
        int mapIndex = 0;
        // Stages 1, 4, 5 and 6 all start at the left edge facing right, with a 200-pixel first
        // camera range; stage 4 has its own ground line and a shorter limit.
        switch(this.stage) {
        case 1:
        case 4:
        case 5:
        case 6:
            if (this.stage == 4) {
                groundY = 123;
                this.stageLimit = 1300;
            } else {
                groundY = 115;
                this.stageLimit = 2000;
            }

            if (this.stage == 4) {
                mapIndex = 2;
            } else if (this.stage == 5) {
                mapIndex = 3;
            } else if (this.stage == 6) {
                mapIndex = 4;
            }

            this.timeBonus = 199;
            this.player.facing = 1;
            this.player.x = 0;
            this.followPlayer = true;
            this.autoScroll = false;
            this.cameraX = 0;
            this.minCameraX = 0;
            this.maxCameraX = 200;
            this.scrollsRight = true;
            break;
        // Stage 2 runs right to left: the player starts at x 1450, and minCameraX steps down from
        // 1100 while it stays above the limit of 10.
        case 2:
            this.timeBonus = 199;
            groundY = 115;
            this.stageLimit = 10;
            mapIndex = 0;
            this.player.facing = 0;
            this.player.x = 1450;
            this.followPlayer = true;
            this.autoScroll = false;
            this.cameraX = 1372;
            this.minCameraX = 1100;
            this.maxCameraX = 1500;
            this.scrollsRight = false;
            break;
        // Stage 3 is a fixed-camera stage with a shorter countdown, a raised ground line and
        // auto-scroll, so the camera does not follow the player.
        case 3:
            this.timeBonus = 99;
            groundY = 95;
            mapIndex = 1;
            this.player.facing = 1;
            this.player.x = 2;
            this.cameraX = 0;
            this.followPlayer = false;
            this.autoScroll = true;
            this.minCameraX = 0;
            this.maxCameraX = 25;
            this.scrollsRight = true;
            break;
        case 7:
            this.state = 4;
            break;
        default:
            mapIndex = 0;
        }

        // The player is reset to a standing pose and placed on the new ground line before the map
        // loads.
        this.player.state = 0;
        this.player.subState = 0;
        this.player.updateHitBox();
        this.player.setBottom(this.getGroundY());
        // The background map is created once and reloaded for each later stage.
        if (this.background == null) {
            this.background = new StageMap(mapIndex);
        } else {
            this.background.loadStage(mapIndex);
        }

        // Loading the spawn table also resets the enemy counts that decide when play ends.
        this.loadEnemies();
        this.state = 0;
    }

    /**
     * Builds the spawn table for the current stage; any stage without a table gets an empty one,
     * which makes enemiesLeft 0.
     */
    public final void loadEnemies() {
        this.enemySpawns = null;
        switch(this.stage) {
        case 1:
            // In rightward stages the x values (column 0) rise, so rows spawn in order as the
            // camera range grows.
            this.enemySpawns = new int[][]{{200, 30, 100, 0}, {400, 30, 100, 0}, {600, 30, 150, 2}, {700, 30, 100, 0}, {900, 30, 100, 0}, {1150, 30, 150, 2}, {1250, 30, 150, 2}};
            break;
        case 2:
            this.enemySpawns = new int[][]{{0, 30, 150, 1}, {200, 30, 150, 1}, {400, 30, 150, 2}, {600, 30, 150, 2}, {800, 30, 150, 2}, {1000, 30, 150, 2}, {1200, 30, 150, 2}};
            break;
        case 3:
            this.enemySpawns = new int[][]{{100, 30, 100, 1}};
            break;
        case 4:
            this.enemySpawns = new int[][]{{320, 30, 150, 3}, {330, 30, 150, 3}, {340, 30, 150, 4}, {620, 30, 150, 3}, {630, 30, 150, 3}, {820, 30, 150, 4}, {920, 30, 150, 4}, {1020, 30, 150, 4}};
            break;
        case 5:
            this.enemySpawns = new int[][]{{210, 30, 200, 2}, {420, 30, 200, 2}, {640, 30, 200, 2}, {860, 30, 200, 2}, {1080, 30, 200, 2}};
            break;
        case 6:
            this.enemySpawns = new int[][]{{150, 30, 100, 6}, {200, 30, 100, 6}, {620, 30, 200, 3}, {650, 30, 200, 4}, {750, 30, 200, 4}, {1020, 30, 100, 2}, {1120, 30, 100, 0}, {1320, 30, 600, 7}};
            break;
        default:
            this.enemySpawns = new int[0][];
            break;
        }

        // Each row counts as one enemy that must be removed before the stage can end.
        this.enemiesLeft = this.enemySpawns.length;
        this.enemyCount = this.enemiesLeft;
    }

    /**
     * Moves to the next stage: clears effects, images, enemies and hazards, loads the stage and
     * saves progress, then starts the stage's music effect.
     */
    public final void nextStage() {
        EffectManager.releaseAll();
        this.setBobbing(false);
        this.game.getRenderer().unloadAll();
        // Advancing past 6 leaves stage at 6 with no enemies left, so play falls straight through
        // to the results.
        ++this.stage;
        this.objects.removeAllElements();
        this.hazards.removeAllElements();
        if (this.stage <= 6) {
            this.loadStage(this.stage);
            this.phase = 0;
            this.state = 0;
            // Saving is skipped while a saved game is being loaded (lock 3), so the stored stage
            // is not rewritten.
            if (this.game.getLock() != 3) {
                this.progress.setLives((byte)this.player.lives);
                this.progress.setStage((byte)this.stage);
                this.progress.setHp(this.player.hp);
                this.progress.saveStage();
            }
        } else {
            this.stage = 6;
            this.enemiesLeft = 0;
        }

        // Stages share effects in pairs: 16 for stages 1 and 2, 17 for 3, 18 for 4 and 5, 19 for
        // 6.
        switch(this.stage) {
            case 1:
            case 2:
                EffectManager.play(16, false);
                break;
            case 3:
                EffectManager.play(17, false);
                break;
            case 4:
            case 5:
                EffectManager.play(18, false);
                break;
            case 6:
                EffectManager.play(19, false);
        }

    }

    /**
     * One frame of world logic, in order: countdown, hazards, player vertical motion, spawning,
     * enemy updates and collisions, camera range growth, and the stage 6 zones.
     */
    public final void updateObjects() {
        // The counter climbs from 0 to 26, so the countdown drops by one every 27 calls.
        if (this.frameCounter > 25) {
            --this.timeBonus;
            this.frameCounter = 0;
        } else {
            ++this.frameCounter;
        }

        Ship ship;
        int index;
        for(index = 0; index < this.hazards.size(); ++index) {
            // A hazard keeps updating only while it is unfinished and overlaps either the camera
            // bounds or the view; otherwise it is removed, and the index steps back so the next
            // element is not skipped.
            if (!(ship = (Ship)this.hazards.elementAt(index)).finished && (ship.x + ship.hitBox[2] >= this.minCameraX && ship.x <= this.maxCameraX || ship.x + ship.hitBox[2] >= this.cameraX && ship.x <= this.cameraX + 128)) {
                ship.update();
            } else {
                this.hazards.removeElementAt(index--);
            }
        }

        for(index = 0; index < this.hazards.size(); ++index) {
            ship = (Ship)this.hazards.elementAt(index);
            // The player's attack hits only hazards of type 1, adding the player's damage to the
            // hazard's damage field.
            if (ship.type == 1 && this.player.attacking && this.player.overlaps(this.player.attackBox, ship.attackBox)) {
                ship.hit = true;
                ship.damage += this.player.damage;
            } else if (ship.attacking && ship.overlaps(ship.attackBox, this.player.hitBox)) {
                if (this.player.state != 7) {
                    this.player.riseSpeed = 0;
                    this.player.hp -= ship.damage;
                    EffectManager.vibrate();
                    this.player.hit = true;
                } else {
                    --this.player.hp;
                    EffectManager.play(9, false);
                }

                this.hazards.removeElementAt(index--);
                if (this.player.x < ship.x) {
                    this.player.facing = 1;
                    this.player.moveX(-8);
                } else {
                    this.player.facing = 0;
                    this.player.moveX(8);
                }
            }
        }

        // Camera follow stops during player subState 7; stage 3 never follows.
        if (this.player.subState == 7) {
            this.followPlayer = false;
        } else if (this.stage != 3) {
            this.followPlayer = true;
        }

        // Vertical speed is kept in ninths of a pixel: riseSpeed 50 lifts the player 5, 4, 3, 2
        // and 1 pixels over five frames, then, once it goes negative in the air, the player sinks.
        if (this.player.riseSpeed >= 9) {
            this.player.moveY(-this.player.riseSpeed / 9);
            this.player.riseSpeed -= 9;
        } else if (this.player.getBottom() < this.getGroundY()) {
            if (this.player.moveY(-this.player.riseSpeed / 9)) {
                this.player.riseSpeed -= 9;
            }
        } else if (this.player.getBottom() >= this.getGroundY()) {
            if (this.player.state == 8 && this.stage == 3) {
                this.player.moveY(-this.player.riseSpeed / 9);
                this.player.riseSpeed -= 9;
            } else {
                this.player.setBottom(this.getGroundY());
            }
        }

        this.player.updateHitBox();
        if (this.stage == 3) {
            this.setBobbing(true);
            // Stage 3 spawns only its first row, once, pinned to the ground and not movable.
            if (this.enemyCount > 0 && this.enemySpawns[0][3] != 8) {
                Enemy spawned;
                (spawned = new Enemy(this.enemySpawns[0][0], this.enemySpawns[0][1], this.enemySpawns[0][2], this.enemySpawns[0][3], this)).setBottom(groundY);
                this.objects.addElement(spawned);
                spawned.movable = false;
                this.enemySpawns[0][3] = 8;
            }
        } else {
            for(index = 0; index < this.enemyCount; ++index) {
                // A row spawns when its x is under maxCameraX + 100 on rightward stages, or above
                // cameraX - 100 on leftward ones; with cameraX 1250 on stage 2, the row at x 1200
                // qualifies because 1200 > 1150.
                if ((this.scrollsRight && this.enemySpawns[index][0] < this.maxCameraX + 100 || !this.scrollsRight && this.enemySpawns[index][0] > this.cameraX - 100) && this.enemySpawns[index][3] != 8) {
                    Enemy spawned = new Enemy(this.enemySpawns[index][0], this.enemySpawns[index][1], this.enemySpawns[index][2], this.enemySpawns[index][3], this);
                    this.objects.addElement(spawned);
                    this.enemySpawns[index][3] = 8;
                }
            }
        }

        if (!this.objects.isEmpty()) {
            // While any enemy is alive the player is made movable before collisions are resolved.
            this.player.movable = true;

            for(index = 0; index < this.objects.size(); ++index) {
                Enemy enemy;
                (enemy = (Enemy)this.objects.elementAt(index)).update();
                // AI is skipped during the scripted pan, so enemies keep animating but do not act.
                if (this.state != 6) {
                    enemy.updateAi(this.player);
                }

                // In stage 3 a defeated enemy is first launched upward, then drifts left and
                // falls; it is scored and removed once it drops below the screen.
                if (this.stage == 3 && enemy.hp <= 0) {
                    if (!enemy.movable) {
                        enemy.riseSpeed = 50;
                        enemy.movable = true;
                    } else {
                        enemy.moveX(-1);
                        enemy.moveY(-enemy.riseSpeed / 9);
                        enemy.riseSpeed -= 9;
                    }

                    if (enemy.y > 128) {
                        this.stageScore += enemy.points;
                        this.objects.removeElement(enemy);
                        --this.enemiesLeft;
                    }
                    // Returning here ends the whole frame's update, so any enemies after this one
                    // wait until the next call.
                    return;
                }

                // Finished enemies, and off-screen enemies with negative hp, add their points and
                // are removed; the index steps back so the next enemy is not skipped.
                if (enemy.finished) {
                    this.stageScore += enemy.points;
                    this.objects.removeElement(enemy);
                    --this.enemiesLeft;
                    --index;
                    continue;
                } else if (enemy.x + 30 <= this.cameraX || enemy.x >= this.cameraX + 128) {
                    if (enemy.hp < 0) {
                        this.stageScore += enemy.points;
                        this.objects.removeElement(enemy);
                        --this.enemiesLeft;
                        --index;
                        continue;
                    }
                }

                // A player attack damages an enemy only when it is not in state 5 or 2, but the
                // 5-pixel push in the player's facing direction applies either way.
                if (this.player.attacking && this.player.overlaps(this.player.attackBox, enemy.hitBox)) {
                    if (enemy.state != 5 && enemy.state != 2) {
                        enemy.hp -= this.player.damage;
                        enemy.hit = true;
                    }

                    // Defeated enemies pop up with riseSpeed 20; heavy hits (damage 10 or more)
                    // put a living enemy in state 3, and player subStates 4 and 5 launch it higher
                    // (50).
                    if (enemy.hp <= 0) {
                        enemy.riseSpeed = 20;
                    } else if (this.player.damage >= 10) {
                        enemy.state = 3;
                        if (this.player.subState == 4 || this.player.subState == 5) {
                            enemy.riseSpeed = 50;
                        } else {
                            enemy.riseSpeed = 20;
                        }
                    }

                    if (this.player.facing == 1) {
                        enemy.moveX(5);
                    } else {
                        enemy.moveX(-5);
                    }
                } else if (enemy.attacking && enemy.overlaps(enemy.attackBox, this.player.hitBox) || enemy.type == 7 && enemy.attacking && enemy.phase == 3 && enemy.overlaps(enemy.hitBox, this.player.hitBox)) {
                    // Player states 6, 7 and 8 and subState 7 avoid full damage; only state 7
                    // still costs 1 hp, plays effect 9 and ends the enemy's attack.
                    if (this.player.state == 7 || this.player.state == 8 || this.player.state == 6 || this.player.subState == 7) {
                        if (this.player.state == 7) {
                            --this.player.hp;
                            enemy.attacking = false;
                            EffectManager.play(9, false);
                        }
                    } else {
                        this.player.riseSpeed = 0;
                        this.player.hp -= enemy.damage;
                        EffectManager.vibrate();
                        this.player.hit = true;
                        enemy.attacking = false;
                    }

                    byte knockback;
                    // Knockback is 5 pixels in player state 7 or 5; otherwise 20 in the air and 8
                    // on the ground.
                    if (this.player.state != 7 && this.player.state != 5) {
                        knockback = (byte)(this.player.getBottom() < groundY ? 20 : 8);
                    } else {
                        knockback = 5;
                    }

                    // The player is pushed away from the enemy; if the push pins the player at the
                    // left edge or the right of the view, the enemy is pushed back 10 pixels
                    // instead.
                    if (this.player.x < enemy.x) {
                        this.player.facing = 1;
                        this.player.moveX(-knockback);
                        if (this.player.x <= 0) {
                            enemy.moveX(10);
                        }
                    } else {
                        this.player.facing = 0;
                        this.player.moveX(knockback);
                        if (this.player.hitBox[0] + this.player.hitBox[2] >= this.cameraX + 128) {
                            enemy.moveX(-10);
                        }
                    }
                }

                // Hazards of any type except 0 also damage enemies, and each such hazard is spent
                // after one hit.
                for(int hazardIndex = 0; hazardIndex < this.hazards.size(); ++hazardIndex) {
                    Ship hazard;
                    if ((hazard = (Ship)this.hazards.elementAt(hazardIndex)).attacking && hazard.overlaps(hazard.attackBox, enemy.hitBox) && hazard.type != 0) {
                        enemy.hp -= hazard.damage;
                        hazard.attacking = false;
                        hazard.finished = true;
                        enemy.hit = true;
                        if (enemy.hp <= 0) {
                            enemy.riseSpeed = 20;
                        }
                    }
                }

                // Same ninths-of-a-pixel vertical motion as the player, clamped so an enemy never
                // ends below the ground line.
                if (enemy.riseSpeed >= 9) {
                    enemy.moveY(-enemy.riseSpeed / 9);
                    enemy.riseSpeed -= 9;
                } else if (enemy.getBottom() < this.getGroundY()) {
                    if (enemy.moveY(-enemy.riseSpeed / 9)) {
                        enemy.riseSpeed -= 9;
                    }

                    if (enemy.getBottom() > this.getGroundY()) {
                        enemy.setBottom(this.getGroundY());
                    }
                } else {
                    enemy.setBottom(this.getGroundY());
                }
            }
        } else if (this.scrollsRight && this.player.hitBox[0] + this.player.hitBox[2] >= this.maxCameraX && this.maxCameraX < this.stageLimit) {
            this.maxCameraX += 200;
        } else if (!this.scrollsRight && this.player.x <= this.minCameraX && this.minCameraX > this.stageLimit) {
            this.minCameraX -= 200;
        }

        if (this.stage == 6) {
            // Ratchets the left bound behind the camera in 200-pixel steps from x 170; for
            // example, cameraX 500 gives 170 + 200 * 1 = 370, so the view cannot go back.
            if (this.cameraX > 170) {
                this.minCameraX = 170 + 200 * ((this.cameraX - 170) / 200);
            }

            // Because maxCameraX grows 200 at a time from 200, these ranges are met at 400, 1000
            // and 1400; each unloads one image (7, 6, 5) once, and the gaps between them reset
            // zoneEntered.
            if (this.maxCameraX < 300) {
                this.zoneEntered = false;
            } else if (this.maxCameraX >= 300 && this.maxCameraX < 500) {
                if (!this.zoneEntered) {
                    this.game.getRenderer().unloadImage(7);
                }

                this.zoneEntered = true;
            } else if (this.maxCameraX < 900) {
                this.zoneEntered = false;
            } else if (this.maxCameraX >= 900 && this.maxCameraX < 1200) {
                if (!this.zoneEntered) {
                    this.game.getRenderer().unloadImage(6);
                }

                this.zoneEntered = true;
            } else if (this.maxCameraX < 1300) {
                this.zoneEntered = false;
            } else if (this.maxCameraX >= 1300 && this.maxCameraX < 1600) {
                // Entering the last range also sets the left bound to 1100 and starts the scripted
                // pan (state 6 from phase 0).
                if (!this.zoneEntered) {
                    this.game.getRenderer().unloadImage(5);
                    this.minCameraX = 1100;
                    this.phase = 0;
                    this.state = 6;
                }

                this.zoneEntered = true;
            }
        }

    }
}
