/**
 * Runs a player-controlled fighter as a per-tick state machine. Key events set held-input flags
 * and fill a four-slot key history that detects timed combos. update, called once per tick, uses
 * state and subState to move the sprite, advance the frameIndex/frameTick counters, and set
 * attacking and damage, then rebuilds the hit and attack boxes. draw reads the same state to pick
 * sprite frames, and several draw helpers write frameLimit, which update uses to end an animation,
 * so draw and update are expected to alternate. Hits arrive through the inherited hit flag and
 * switch to a hurt or dying state; running out of hp spends one of lives.
 */
public final class PlayerSprite extends Actor {
    /**
     * Held flags are set by onKeyPressed and cleared by onKeyReleased or clearInputs; update reads
     * them on every tick.
     */
    private boolean upHeld = false;
    private boolean downHeld = false;
    private boolean leftHeld = false;
    private boolean rightHeld = false;
    private boolean punchHeld = false;
    private boolean kickHeld = false;
    private boolean defendHeld = false;
    /**
     * Combo flags are set by onKeyPressed when a recorded key sequence matches, and update clears
     * each one when that move's animation ends.
     */
    private boolean dragonPunch = false;
    private boolean superDragonKick = false;
    private boolean superDragonPunch = false;
    private boolean dragonKick = false;
    private boolean specialKickHeld = false;
    /**
     * Set when a plain punch or kick starts, and it blocks another plain punch or kick until both
     * keys are released, so holding a key does not repeat the attack.
     */
    private boolean attackLatched = false;

    public int lives;
    /**
     * Main phase selector for update, draw and updateHitBox, with values 0 to 8 handled; subState
     * picks the attack within state 0 and marks an air kick in state 4.
     */
    public int state;
    public int subState;
    /**
     * 1 faces right (positive moveX) and 0 faces left; drawFrame draws nothing for any other
     * value.
     */
    public int facing;
    public int speed = 2;

    /**
     * One slot per recorded press, indexed by historyIndex, holding the key codes defined below.
     */
    private int[] keyHistory;
    private int historyIndex = 0;
    private boolean comboFailed = false;

    /**
     * Codes stored in keyHistory; keyNone (0) marks a slot that is empty or holds a key the combos
     * ignore.
     */
    private int keyNone = 0;
    private int keyPunch = 1;
    private int keyKick = 2;
    private int keyDown = 3;
    private int keyLeft = 4;
    private int keyRight = 5;
    /**
     * Hp spent to start the special kick, which also needs at least this much hp before it can
     * begin.
     */
    private int specialKickCost = 15;

    /**
     * Tick thresholds: a frame advances once frameTick reaches the value, so each frame lasts
     * value + 1 update calls, e.g. walkTicks 2 gives 3 ticks per walk frame.
     */
    private int walkTicks = 2;
    private int idleFrames = 5;
    private int hurtFrames = 3;
    private int deathFrames = 8;
    private int punchFrames = 1;
    private int kickFrames = 1;
    private int dragonPunchFrames = 4;
    private int superDragonFrames = 4;
    private int dragonKickFrames = 4;
    private int specialKickFrames = 1;

    /**
     * frameTick counts ticks within the current frame and frameIndex is the frame within the
     * current animation; frameLimit is the last valid frameIndex and is written mostly by the draw
     * helpers.
     */
    private int frameTick = 0;
    private int frameIndex = 0;
    private int frameLimit = 0;
    /**
     * Set while the hurt state finds the sprite above the ground line; once the sprite lands, it
     * sends the hurt state on to state 6.
     */
    boolean knockedDown = false;
    /**
     * Facing at the start of the special kick, restored when the kick lands because
     * drawSpecialKick keeps flipping facing during the move.
     */
    int savedFacing;

    private StageScreen stage;
    public boolean muted = false;
    /**
     * Time of the last recorded combo key in milliseconds, with -1 meaning no key has been pressed
     * yet.
     */
    long lastKeyTime = -1L;

    /**
     * Starts idle and facing right, with base damage 5 and an empty key history.
     */
    public PlayerSprite(int originX, int originY, int hp, int stockCount, boolean active, StageScreen stageRef) {
        super(originX, originY, hp);
        stage = stageRef;
        lives = stockCount;
        state = 0;
        subState = 0;
        facing = 1;
        movable = true;
        damage = 5;
        // A new int array is already zero; the loop sets each slot to 0 explicitly, which equals
        // keyNone.
        keyHistory = new int[4];
        for (int i = 0; i < 4; i++) {
            keyHistory[i] = 0;
        }
    }

    /**
     * Drops all held and combo flags. With keepHorizontal set, the left/right flags survive, so a
     * direction key still held down keeps working after a hit, since no new press event would set
     * it again.
     */
    public final void clearInputs(boolean keepHorizontal) {
        if (!keepHorizontal) {
            leftHeld = false;
            rightHeld = false;
        }
        upHeld = false;
        downHeld = false;
        punchHeld = false;
        kickHeld = false;
        defendHeld = false;
        dragonPunch = false;
        superDragonKick = false;
        superDragonPunch = false;
        dragonKick = false;
        specialKickHeld = false;
        attackLatched = false;
    }

    /**
     * Advances one tick. The order matters: first the latch and damage are settled, then a pending
     * hit overrides whatever was running, then the state switch moves and animates, and finally
     * the boxes are rebuilt from the new state, position and facing.
     */
    public final void update() {
        // The latch is released only once both attack keys are up, so pressing kick while punch is
        // still held cannot chain another plain attack.
        if (attackLatched && !punchHeld && !kickHeld) {
            attackLatched = false;
        }
        // Damage is recomputed on every tick from the move flags, so values assigned later in the
        // tick last only until the next call; a dragon punch, for example, deals 5 in frames 0 and
        // 1 and 10 from frame 2 on.
        if (superDragonKick || superDragonPunch) {
            damage = 15;
        } else if (specialKickHeld || (dragonPunch && frameIndex >= 2) || (dragonKick && frameIndex >= 2)) {
            damage = 10;
        } else {
            damage = 5;
        }

        // A hit interrupts any state: hp at or below zero goes to state 8, and any other hp goes
        // to state 5. Bobbing is stopped and the counters are reset so the new state starts at
        // frame 0. frameLimit 1 is only a starting value, which state 5 and drawDying overwrite.
        if (hit) {
            stage.setBobbing(false);
            if (hp <= 0) {
                state = 8;
            } else {
                state = 5;
            }
            clearInputs(true);
            frameIndex = 0;
            frameTick = 0;
            frameLimit = 1;
            hit = false;
            subState = 0;
            attacking = false;
        }

        // force becomes 1 only when no input was taken, which selects the idle animation below;
        // taking any input resets the counters so the next action starts at frame 0.
        int force;
        switch (state) {
            case 0:
                force = 0;
                // Inputs are taken in the order of this chain: plain punch, plain kick, the four
                // combo moves, special kick, then left, right, up, down and defend. Combo
                // detection clears punchHeld or kickHeld so that the combo flag is reached here
                // instead of a plain attack.
                if (subState == 0) {
                    if (punchHeld && !attackLatched) {
                        attackLatched = true;
                        subState = 1;
                    } else if (kickHeld && !attackLatched) {
                        attackLatched = true;
                        subState = 2;
                    } else if (dragonPunch) {
                        subState = 3;
                    } else if (superDragonKick) {
                        subState = 4;
                    } else if (superDragonPunch) {
                        subState = 5;
                    } else if (dragonKick) {
                        subState = 6;
                    } else if (specialKickHeld) {
                        // Without enough hp the request is dropped rather than left pending, so it
                        // is not retried on every tick.
                        if (hp >= specialKickCost) {
                            subState = 7;
                        } else {
                            specialKickHeld = false;
                        }
                    } else if (leftHeld) {
                        facing = 0;
                        state = 1;
                        moveX(-speed);
                    } else if (rightHeld) {
                        facing = 1;
                        state = 2;
                        moveX(speed);
                    } else if (upHeld) {
                        state = 4;
                        upHeld = false;
                    } else if (downHeld) {
                        state = 3;
                    } else if (defendHeld) {
                        state = 7;
                    } else {
                        force = 1;
                    }

                    // Idle alternates between frames 0 and 1; with idleFrames 5, each frame lasts
                    // 6 ticks.
                    if (force != 0) {
                        if (frameTick >= idleFrames) {
                            frameIndex++;
                            if (frameIndex > 1) {
                                frameIndex = 0;
                            }
                            frameTick = 0;
                        } else {
                            frameTick++;
                        }
                    } else {
                        frameIndex = 0;
                        frameTick = 0;
                    }
                } else if (subState == 1) {
                    // The sound check runs before the counters move, so the sound plays only on
                    // the first tick of the punch.
                    if (frameIndex == 0 && frameTick == 0) {
                        if (!muted) {
                            EffectManager.play(5, false);
                        }
                    }
                    if (frameTick >= punchFrames) {
                        frameIndex++;
                        frameTick = 0;
                    } else {
                        frameTick++;
                    }
                    if (frameIndex > frameLimit) {
                        frameIndex = 0;
                        frameTick = 0;
                        state = 0;
                        subState = 0;
                        attacking = false;
                    } else if (frameIndex == 1) {
                        attacking = true;
                    } else {
                        attacking = false;
                    }
                } else if (subState == 2) {
                    if (frameIndex == 0 && frameTick == 0) {
                        if (!muted) {
                            EffectManager.play(7, false);
                        }
                    }
                    if (frameTick >= kickFrames) {
                        frameIndex++;
                        frameTick = 0;
                    } else {
                        frameTick++;
                    }
                    if (frameIndex > frameLimit) {
                        frameIndex = 0;
                        frameTick = 0;
                        state = 0;
                        subState = 0;
                    } else if (frameIndex == 1) {
                        attacking = true;
                    } else {
                        attacking = false;
                    }
                } else if (subState == 3) {
                    if (frameIndex == 0 && frameTick == 0) {
                        if (!muted) {
                            EffectManager.play(5, false);
                        }
                    }
                    // frameTick is 0 only on the tick that frame 3 is entered, so this second
                    // sound plays once.
                    if (frameIndex == 3 && frameTick == 0) {
                        if (!muted) {
                            EffectManager.play(8, false);
                        }
                    }
                    if (frameTick >= dragonPunchFrames) {
                        frameIndex++;
                        frameTick = 0;
                    } else {
                        frameTick++;
                    }
                    if (frameIndex == 0) {
                        attacking = true;
                    } else if (frameIndex == 1) {
                        attacking = false;
                        if (facing == 0) {
                            moveX(speed);
                        } else {
                            moveX(-speed);
                        }
                    }
                    if (frameIndex >= 2 && frameIndex < 3) {
                        attacking = true;
                        stage.setBobbing(true);
                        if (facing == 0) {
                            moveX(-speed);
                        } else {
                            moveX(speed);
                        }
                    }
                    // Clearing dragonPunch here lets the idle chain take a new input on the next
                    // tick.
                    if (frameIndex > frameLimit) {
                        attacking = false;
                        stage.setBobbing(false);
                        frameIndex = 0;
                        frameTick = 0;
                        state = 0;
                        subState = 0;
                        dragonPunch = false;
                    }
                } else if (subState == 4 || subState == 5) {
                    if (frameIndex == 0 && frameTick == 0) {
                        if (!muted) {
                            EffectManager.play(7, false);
                        }
                    } else if (frameIndex == 3 && frameTick == 0) {
                        if (!muted) {
                            if (subState == 4) {
                                EffectManager.play(8, false);
                            } else {
                                EffectManager.play(6, false);
                            }
                        }
                    }
                    if (frameIndex == 0) {
                        attacking = true;
                        if (frameTick >= superDragonFrames) {
                            frameIndex++;
                            attacking = false;
                            frameTick = 0;
                        } else {
                            frameTick++;
                        }
                    } else if (frameIndex == 1) {
                        attacking = false;
                        riseSpeed = 30;
                        frameIndex++;
                    } else if (frameIndex == 2) {
                        if (facing == 0) {
                            moveX(1);
                        } else {
                            moveX(-1);
                        }
                        // The test uses >=, so a bottom already at or below the ground line
                        // advances to frame 3 at once.
                        if (getBottom() >= stage.getGroundY()) {
                            frameIndex++;
                        }
                    } else if (frameIndex == 3) {
                        attacking = true;
                        stage.setBobbing(true);
                        if (facing == 0) {
                            moveX(-speed);
                        } else {
                            moveX(speed);
                        }
                        if (frameTick >= superDragonFrames * 2) {
                            frameIndex++;
                            frameTick = 0;
                        } else {
                            frameTick++;
                        }
                    } else if (frameIndex > frameLimit) {
                        attacking = false;
                        stage.setBobbing(false);
                        frameIndex = 0;
                        frameTick = 0;
                        state = 0;
                        subState = 0;
                        superDragonKick = false;
                        superDragonPunch = false;
                    }
                } else if (subState == 6) {
                    if (frameIndex == 0 && frameTick == 0) {
                        if (!muted) {
                            EffectManager.play(7, false);
                        }
                    } else if (frameIndex == 2 && frameTick == 0) {
                        if (!muted) {
                            EffectManager.play(7, false);
                        }
                    }
                    if (frameTick >= dragonKickFrames) {
                        frameIndex++;
                        frameTick = 0;
                    } else {
                        frameTick++;
                    }
                    if (frameIndex > frameLimit) {
                        attacking = false;
                        stage.setBobbing(false);
                        frameIndex = 0;
                        frameTick = 0;
                        state = 0;
                        subState = 0;
                        dragonKick = false;
                    } else if (frameIndex == 0) {
                        attacking = true;
                    } else if (frameIndex == 1) {
                        riseSpeed = 10;
                        if (facing == 1) {
                            moveX(speed / 2);
                        } else {
                            moveX(-speed / 2);
                        }
                        attacking = false;
                    } else if (frameIndex == 2) {
                        if (facing == 1) {
                            moveX(speed);
                        } else {
                            moveX(-speed);
                        }
                        riseSpeed = 5;
                        attacking = true;
                    }
                } else if (subState == 7) {
                    if (frameIndex == 0 && frameTick == 0) {
                        if (!muted) {
                            EffectManager.play(7, false);
                        }
                    }
                    attacking = true;
                    if (frameIndex > frameLimit && getBottom() >= stage.getGroundY()) {
                        attacking = false;
                        frameIndex = 0;
                        frameTick = 0;
                        state = 0;
                        subState = 0;
                        specialKickHeld = false;
                        damage = 5;
                        // Undoes the flipping done in drawSpecialKick, so the sprite lands facing
                        // the way it took off.
                        facing = savedFacing;
                    } else if (frameIndex == 0 && frameTick == 0) {
                        riseSpeed = 50;
                        hp -= specialKickCost;
                        damage = 10;
                        savedFacing = facing;
                    }
                    if (frameTick >= specialKickFrames) {
                        frameIndex++;
                        frameTick = 0;
                        // Once the index reaches 5 it is set to 6, and each later increment from 6
                        // lands back on 6, so the kick waits there for the landing.
                        if (frameIndex >= 5) {
                            frameIndex = 6;
                        }
                    } else {
                        frameTick++;
                    }
                }
                break;
            // Walking moves speed pixels per tick, with right winning if both keys are held, and
            // cycles frames 0 to 3 every walkTicks + 1 = 3 ticks; states 1 and 2 behave the same
            // here, and facing follows the key being applied.
            case 1:
            case 2:
                if (rightHeld) {
                    facing = 1;
                    moveX(speed);
                } else if (leftHeld) {
                    facing = 0;
                    moveX(-speed);
                }
                if (frameTick >= walkTicks) {
                    frameIndex++;
                    if (frameIndex > 3) {
                        frameIndex = 0;
                    }
                    frameTick = 0;
                } else {
                    frameTick++;
                }
                // Releasing both keys returns to idle on the same tick, with the counters reset
                // for the idle animation.
                if (!rightHeld && !leftHeld) {
                    state = 0;
                    frameIndex = 0;
                    frameTick = 0;
                }
                break;
            // The sprite stays crouched while down is held; the end of update keeps the shorter
            // crouch hit box standing on the ground line.
            case 3:
                if (!downHeld) {
                    state = 0;
                }
                break;
            // Jump: the first tick sets riseSpeed 75. After that the frame is chosen from
            // riseSpeed as it reads on each tick: frame 1 above 50, frame 2 from 9 to 50, then
            // frame 3 in the air. Frame 4 is chosen once the bottom equals the ground line, and
            // since it exceeds drawJump's frameLimit of 3 it ends the jump. Left and right steer
            // in the air.
            case 4:
                if (leftHeld) {
                    facing = 0;
                    moveX(-speed);
                }
                if (rightHeld) {
                    facing = 1;
                    moveX(speed);
                }
                // A kick in the air marks subState 2 for the rest of the jump. The sound plays
                // only when subState changes, and the sprite keeps drifting forward by speed on
                // each tick, on top of any steering.
                if (kickHeld) {
                    attacking = true;
                    if (subState != 2 && !muted) {
                        EffectManager.play(7, false);
                    }
                    subState = 2;
                }
                if (subState == 2) {
                    if (facing == 1) {
                        moveX(speed);
                    } else {
                        moveX(-speed);
                    }
                } else {
                    attacking = false;
                }
                if (frameIndex == 0) {
                    riseSpeed = 75;
                    frameIndex++;
                } else if (riseSpeed >= 9) {
                    frameIndex = 1;
                    if (riseSpeed <= 50) {
                        frameIndex = 2;
                    }
                } else if (getBottom() == stage.getGroundY()) {
                    frameIndex = 4;
                } else {
                    frameIndex = 3;
                }
                if (frameIndex > frameLimit) {
                    frameIndex = 0;
                    frameTick = 0;
                    state = 0;
                    subState = 0;
                    attacking = false;
                }
                break;
            // Hurt: frame 0 clears knockedDown. While the bottom is above the ground line, the
            // sprite is pushed 5 pixels per tick against its facing and marked as knocked down,
            // and landing then jumps past frameLimit into state 6. On the ground without a
            // knockdown, frames 1 to 3 each last hurtFrames + 1 = 4 ticks before the sprite
            // returns to idle.
            case 5:
                frameLimit = 3;
                // Holding the special kick key cuts the hurt state short: frameIndex is pushed
                // past frameLimit so the end branch runs on this same tick, where knockedDown
                // still chooses between state 6 and idle.
                if (specialKickHeld) {
                    state = 0;
                    frameIndex = frameLimit + 1;
                }
                if (frameIndex > frameLimit) {
                    frameIndex = 0;
                    frameTick = 0;
                    if (knockedDown) {
                        state = 6;
                    } else {
                        state = 0;
                    }
                    subState = 0;
                } else if (frameIndex == 0) {
                    knockedDown = false;
                    frameIndex++;
                } else if (getBottom() < stage.getGroundY()) {
                    knockedDown = true;
                    if (facing == 1) {
                        moveX(-5);
                    } else {
                        moveX(5);
                    }
                } else if (knockedDown) {
                    frameIndex = frameLimit + 1;
                } else if (frameTick >= hurtFrames) {
                    frameIndex++;
                    frameTick = 0;
                } else {
                    frameTick++;
                }
                break;
            // Knocked down: while in the air the sprite keeps sliding 5 pixels per tick away from
            // its facing. Once it is on the ground, frameIndex counts grounded ticks, and the
            // sprite returns to idle after the count passes 10.
            case 6:
                if (frameIndex > 10) {
                    frameIndex = 0;
                    state = 0;
                    subState = 0;
                } else if (getBottom() >= stage.getGroundY()) {
                    frameIndex++;
                } else if (facing == 1) {
                    moveX(-5);
                } else {
                    moveX(5);
                }
                break;
            case 7:
                if (!defendHeld) {
                    state = 0;
                }
                break;
            // Dying: the counters wait until the bottom reaches the ground line, then frames
            // advance every deathFrames + 1 = 9 ticks; once drawDying has run, frameLimit is 3
            // rather than the 1 set by the hit. At the end hp refills to 100 and one life is
            // spent. While lives stays at 0 or above the sprite returns to idle; otherwise state
            // stays 8 and the sequence repeats from frame 0.
            case 8:
                if (frameIndex > frameLimit) {
                    frameIndex = 0;
                    frameTick = 0;
                    hp = 100;
                    lives--;
                    if (lives >= 0) {
                        state = 0;
                        subState = 0;
                    }
                } else if (getBottom() >= stage.getGroundY()) {
                    if (frameTick >= deathFrames) {
                        frameIndex++;
                        frameTick = 0;
                    } else {
                        frameTick++;
                    }
                }
                break;
        }

        // Boxes are rebuilt after movement, so collisions use this tick's position, state and
        // facing. Crouching then re-anchors y from the new, shorter box height (37 instead of 55),
        // so the feet stay on the ground line.
        updateHitBox();
        updateAttackBox();
        if (state == 3) {
            setBottom(stage.getGroundY());
        }
    }

    /**
     * Builds the body box from a frame's size. States 0, 4 and 7 use frame 0, and walking uses
     * frame 1, at 80% width in integer math, e.g. 33 * 8 / 10 = 26. States 3, 5, 6 and 8 use
     * frames 8, 14 and 15 at full size. Any other state leaves the box unchanged.
     */
    public final void updateHitBox() {
        int idx = 0;
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 7:
                idx = (state == 1 || state == 2) ? 1 : 0;
                hitBox[0] = x;
                hitBox[1] = y;
                hitBox[2] = getFrameData(idx)[0] * 8 / 10;
                hitBox[3] = getFrameData(idx)[1];
                break;
            case 3:
            case 5:
            case 6:
            case 8:
                if (state == 3) {
                    idx = 8;
                } else if (state == 5) {
                    idx = 14;
                } else {
                    idx = 15;
                }
                hitBox[0] = x;
                hitBox[1] = y;
                hitBox[2] = getFrameData(idx)[0];
                hitBox[3] = getFrameData(idx)[1];
                break;
        }

        // Facing left mirrors the box within the frame's width; with hitBox[0] equal to x, this
        // gives x + frameWidth - boxWidth, e.g. idle at x + 33 - 26 = x + 7, while full-width
        // boxes stay at x.
        if (facing == 0) {
            hitBox[0] = x + getFrameData(idx)[0] - (hitBox[0] + hitBox[2] - x);
        }
    }

    /**
     * Zeroes the box when not attacking. Otherwise it sets a facing-right offset and size,
     * relative to x and y, for the current subState.
     */
    public final void updateAttackBox() {
        if (!attacking) {
            attackBox[0] = 0;
            attackBox[1] = 0;
            attackBox[2] = 0;
            attackBox[3] = 0;
        } else {
            int bx = 0;
            int by = 0;
            int bw = 0;
            int bh = 0;
            switch (subState) {
                case 1:
                    bx = x + 25;
                    by = y + 10;
                    bw = 22;
                    bh = 10;
                    break;
                case 2:
                    // An air kick (state 4) reuses subState 2 but gets a higher and wider box than
                    // the ground kick.
                    if (state == 4) {
                        bx = x + 25;
                        by = y + 15;
                        bw = 26;
                        bh = 12;
                    } else {
                        bx = x + 20;
                        by = y + 25;
                        bw = 13;
                        bh = 22;
                    }
                    break;
                case 3:
                    if (frameIndex == 0) {
                        bx = x + 25;
                        by = y + 10;
                        bw = 22;
                        bh = 10;
                    } else {
                        bx = x + 25;
                        by = y + 10;
                        bw = 26;
                        bh = 10;
                    }
                    break;
                case 4:
                case 5:
                case 6:
                    if (frameIndex == 0) {
                        bx = x + 20;
                        by = y + 25;
                        bw = 13;
                        bh = 22;
                    } else {
                        bx = x + 25;
                        by = y + 10;
                        bw = 26;
                        bh = 12;
                    }
                    break;
                case 7:
                    bx = x;
                    by = y;
                    // This box starts at x and y with no forward offset; over a standing box
                    // height of 55 it is 35 tall.
                    bw = 57;
                    bh = hitBox[3] - 20;
                    break;
            }
            attackBox[0] = bx;
            attackBox[1] = by;
            attackBox[2] = bw;
            attackBox[3] = bh;
            // Mirroring always uses frame 0's width (33), whatever frame is shown: a punch box at
            // x + 25 and 22 wide becomes x + 33 - 25 - 22 = x - 14 when facing left.
            int frameIdx = 0;
            if (facing == 0) {
                // Mirror the attack box around the sprite when facing left
                attackBox[0] = x + getFrameData(frameIdx)[0] - (attackBox[0] - x) - attackBox[2];
            }
        }
    }

    /**
     * Chooses the drawing helper from state and subState in the same layout as the switch in
     * update.
     */
    public final void draw(GameGraphics g, int camX, int camY) {
        switch (state) {
            case 0:
                if (subState == 0) {
                    drawIdle(g, camX, camY);
                } else if (subState == 1) {
                    drawPunch(g, camX, camY);
                } else if (subState == 2) {
                    drawKick(g, camX, camY);
                } else if (subState == 3) {
                    drawDragonPunch(g, camX, camY);
                } else if (subState == 4) {
                    drawSuperDragon(g, camX, camY, 0);
                } else if (subState == 5) {
                    drawSuperDragon(g, camX, camY, 1);
                } else if (subState == 6) {
                    drawDragonKick(g, camX, camY);
                } else if (subState == 7) {
                    drawSpecialKick(g, camX, camY);
                }
                break;
            case 1:
            case 2:
                drawWalk(g, camX, camY);
                break;
            case 3:
                drawCrouch(g, camX, camY);
                break;
            case 4:
                drawJump(g, camX, camY);
                break;
            case 5:
                drawHurt(g, camX, camY);
                break;
            case 6:
                drawKnockedDown(g, camX, camY);
                break;
            case 7:
                drawDefend(g, camX, camY);
                break;
            case 8:
                drawDying(g, camX, camY);
                break;
        }
    }

    /**
     * Sets the held flag for the key, and for combo keys records the press in keyHistory and
     * checks the sequence so far. A completed sequence sets a combo flag and clears punchHeld or
     * kickHeld.
     */
    public final void onKeyPressed(int keyCode) {
        // The hurt, knocked-down and dying states restart the sequence, as does an index past the
        // last slot.
        if (state == 5 || state == 6 || state == 8 || historyIndex > 3) {
            historyIndex = 0;
        }
        long now = System.currentTimeMillis();
        // The first press seeds lastKeyTime, so its gap is 0 rather than the full clock value.
        if (lastKeyTime == -1) {
            lastKeyTime = now;
        }
        // The slot starts as keyNone; keys that are never recorded (up, defend, special kick)
        // leave it that way, which skips the combo check and leaves lastKeyTime untouched.
        keyHistory[historyIndex] = keyNone;
        // While a combo move is running, direction and attack keys still set held flags but are
        // not recorded.
        boolean inAction = dragonPunch || superDragonKick || superDragonPunch || dragonKick;
        switch (keyCode) {
            case 54:
            case -62:
                if (!inAction) {
                    keyHistory[historyIndex] = keyRight;
                }
                rightHeld = true;
                break;
            case 52:
            case -61:
                if (!inAction) {
                    keyHistory[historyIndex] = keyLeft;
                }
                leftHeld = true;
                break;
            case 56:
            case -60:
                if (!inAction) {
                    keyHistory[historyIndex] = keyDown;
                }
                downHeld = true;
                break;
            case 50:
            case -59:
                upHeld = true;
                break;
            case 53:
            case -26:
                defendHeld = true;
                break;
            case 35:
                if (!inAction) {
                    keyHistory[historyIndex] = keyKick;
                }
                kickHeld = true;
                break;
            case 48:
                specialKickHeld = true;
                break;
            case 57:
                if (!inAction) {
                    keyHistory[historyIndex] = keyPunch;
                }
                punchHeld = true;
                break;
        }
        // Match the recent key presses against the combo sequences
        if (keyHistory[historyIndex] != keyNone && !inAction) {
            // Each gap between recorded presses must be at most 500 ms; a slower press breaks the
            // sequence.
            if (now - lastKeyTime > 500) {
                comboFailed = true;
            } else {
                // Only the second and third slots are checked: the second press needs a first key
                // of punch, kick or down, and the third completes a move. For example, facing
                // right, down, right, punch with each gap within 500 ms sets superDragonPunch;
                // three punches set dragonPunch and three kicks set dragonKick.
                switch (historyIndex) {
                    case 1:
                        if (keyHistory[0] != keyPunch && keyHistory[0] != keyKick && keyHistory[0] != keyDown) {
                            comboFailed = true;
                        }
                        break;
                    case 2:
                        if (keyHistory[0] == keyPunch && keyHistory[1] == keyPunch && keyHistory[2] == keyPunch) {
                            punchHeld = false;
                            dragonPunch = true;
                        } else if (keyHistory[0] == keyDown) {
                            // The middle key must point the way the sprite faces: right when
                            // facing is 1 and left when it is 0.
                            if ((facing == 1 && keyHistory[1] == keyRight) || (facing == 0 && keyHistory[1] == keyLeft)) {
                                if (keyHistory[2] == keyPunch) {
                                    punchHeld = false;
                                    superDragonPunch = true;
                                } else if (keyHistory[2] == keyKick) {
                                    kickHeld = false;
                                    superDragonKick = true;
                                } else {
                                    comboFailed = true;
                                }
                            } else {
                                comboFailed = true;
                            }
                        } else if (keyHistory[0] == keyKick && keyHistory[1] == keyKick) {
                            if (keyHistory[2] == keyKick) {
                                kickHeld = false;
                                dragonKick = true;
                            } else {
                                comboFailed = true;
                            }
                        } else {
                            comboFailed = true;
                        }
                        break;
                }
            }
            // A broken sequence keeps the current press as the first key of a new one, so the key
            // that broke it can still start a combo, and the index then points at slot 1.
            if (comboFailed) {
                keyHistory[0] = keyHistory[historyIndex];
                for (int i = 1; i < 4; i++) {
                    keyHistory[i] = 0;
                }
                historyIndex = 1;
                comboFailed = false;
            } else if (keyHistory[historyIndex] != keyNone && !inAction) {
                if (historyIndex < 4) {
                    historyIndex++;
                } else {
                    historyIndex = 0;
                }
            }
            lastKeyTime = now;
        }
    }

    /**
     * Clears the held flag for the released key; the key history is not touched, so releasing a
     * key does not break a sequence.
     */
    public final void onKeyReleased(int keyCode) {
        switch (keyCode) {
            case 54:
            case -62:
                rightHeld = false;
                break;
            case 52:
            case -61:
                leftHeld = false;
                break;
            case 56:
            case -60:
                downHeld = false;
                break;
            case 50:
            case -59:
                upHeld = false;
                break;
            case 53:
            case -26:
                defendHeld = false;
                break;
            case 35:
                kickHeld = false;
                break;
            case 48:
                specialKickHeld = false;
                break;
            case 57:
                punchHeld = false;
                break;
        }
    }

    /**
     * Idle frames 0 and 1 show sheet frame 0 and composite frame 16.
     */
    private void drawIdle(GameGraphics g, int camX, int camY) {
        switch (frameIndex) {
            case 0:
                drawFrame(g, 0, camX, camY);
                break;
            case 1:
                drawFrame(g, 16, camX, camY);
                break;
        }
    }

    /**
     * Maps walk frames 0 to 3 onto sheet frames 1 to 4.
     */
    private void drawWalk(GameGraphics g, int camX, int camY) {
        switch (frameIndex) {
            case 0:
                drawFrame(g, 1, camX, camY);
                break;
            case 1:
                drawFrame(g, 2, camX, camY);
                break;
            case 2:
                drawFrame(g, 3, camX, camY);
                break;
            case 3:
                drawFrame(g, 4, camX, camY);
                break;
        }
    }

    /**
     * Sets frameLimit 3, so landing at frameIndex 4 ends the jump; an air kick shows frame 13 in
     * frames 2 and 3.
     */
    public final void drawJump(GameGraphics g, int camX, int camY) {
        frameLimit = 3;
        switch (frameIndex) {
            case 0:
            case 1:
                drawFrame(g, 5, camX, camY);
                break;
            case 2:
                if (subState == 2) {
                    drawFrame(g, 13, camX, camY);
                } else {
                    drawFrame(g, 6, camX, camY);
                }
                break;
            case 3:
                if (subState == 2) {
                    drawFrame(g, 13, camX, camY);
                } else {
                    drawFrame(g, 7, camX, camY);
                }
                break;
        }
    }

    public final void drawCrouch(GameGraphics g, int camX, int camY) {
        drawFrame(g, 8, camX, camY);
    }

    public final void drawDefend(GameGraphics g, int camX, int camY) {
        drawFrame(g, 18, camX, camY);
    }

    public final void drawHurt(GameGraphics g, int camX, int camY) {
        drawFrame(g, 14, camX, camY);
    }

    public final void drawKnockedDown(GameGraphics g, int camX, int camY) {
        drawFrame(g, 15, camX, camY);
    }

    /**
     * Frames 1 and 3 draw nothing, so the fallen frame 15 blinks during the death sequence.
     */
    public final void drawDying(GameGraphics g, int camX, int camY) {
        frameLimit = 3;
        switch (frameIndex) {
            case 0:
                drawFrame(g, 15, camX, camY);
                break;
            case 1:
                break;
            case 2:
                drawFrame(g, 15, camX, camY);
                break;
        }
    }

    /**
     * Frames 0 and 3 use composite frame 17 around the extended frame 9 in frames 1 and 2;
     * frameLimit 3 ends the punch at frameIndex 4.
     */
    public final void drawPunch(GameGraphics g, int camX, int camY) {
        frameLimit = 3;
        switch (frameIndex) {
            case 0:
                drawFrame(g, 17, camX, camY);
                break;
            case 1:
            case 2:
                drawFrame(g, 9, camX, camY);
                break;
            case 3:
                drawFrame(g, 17, camX, camY);
                break;
        }
    }

    public final void drawKick(GameGraphics g, int camX, int camY) {
        frameLimit = 3;
        switch (frameIndex) {
            case 0:
                drawFrame(g, 17, camX, camY);
                break;
            case 1:
            case 2:
                drawFrame(g, 11, camX, camY);
                break;
            case 3:
                drawFrame(g, 17, camX, camY);
                break;
        }
    }

    /**
     * frameLimit 4 gives this move one more frame than the plain attacks, and frame 1 reuses walk
     * frame 2 for the step back.
     */
    public final void drawDragonPunch(GameGraphics g, int camX, int camY) {
        frameLimit = 4;
        switch (frameIndex) {
            case 0:
                drawFrame(g, 9, camX, camY);
                break;
            case 1:
                drawFrame(g, 2, camX, camY);
                break;
            case 2:
            case 3:
                drawFrame(g, 10, camX, camY);
                break;
            case 4:
                drawFrame(g, 17, camX, camY);
                break;
        }
    }

    /**
     * Variant 0 (subState 4) finishes on frame 13 and variant 1 (subState 5) on frame 10;
     * frameIndex 4 is drawn for the one tick before update ends the move.
     */
    public final void drawSuperDragon(GameGraphics g, int camX, int camY, int variant) {
        frameLimit = 3;
        switch (frameIndex) {
            case 0:
            case 1:
                drawFrame(g, 11, camX, camY);
                break;
            case 2:
                drawFrame(g, 12, camX, camY);
                break;
            case 3:
            case 4:
                if (variant == 0) {
                    drawFrame(g, 13, camX, camY);
                } else {
                    drawFrame(g, 10, camX, camY);
                }
                break;
        }
    }

    /**
     * In frame 2 the kick frame is drawn twice; because drawFrame subtracts the offset, the extra
     * copy sits 10 pixels behind the facing direction.
     */
    public final void drawDragonKick(GameGraphics g, int camX, int camY) {
        frameLimit = 3;
        switch (frameIndex) {
            case 0:
                drawFrame(g, 11, camX, camY);
                break;
            case 1:
                drawFrame(g, 12, camX, camY);
                break;
            case 2:
                if (facing == 1) {
                    drawFrame(g, 13, camX + 10, camY);
                } else {
                    drawFrame(g, 13, camX - 10, camY);
                }
                // falls through: frame 13 is drawn again at the normal position
            case 3:
                drawFrame(g, 13, camX, camY);
                break;
        }
    }

    /**
     * Flips facing on every call except the first tick, so the spin rate follows how often draw is
     * called, and the flip also mirrors the boxes on the next update. update restores savedFacing
     * on landing, and the clamped frame 6 shows frame 7.
     */
    public final void drawSpecialKick(GameGraphics g, int camX, int camY) {
        frameLimit = 5;
        switch (frameIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                drawFrame(g, 13, camX, camY);
                if (frameIndex != 0 || frameTick != 0) {
                    if (facing == 1) {
                        facing = 0;
                    } else {
                        facing = 1;
                    }
                }
                break;
            case 6:
                drawFrame(g, 7, camX, camY);
                break;
        }
    }

    // Width, height and sprite sheet offsets of each frame
    public final int[] getFrameData(int idx) {
        // The table is rebuilt on every call and has rows 0 to 16; drawFrame reads row 0 for any
        // index above 15, so its composites 17 and 18 never index past the table.
        int[][] data = {
                {33, 55, 0, 0},
                {26, 55, -33, 0},
                {16, 55, -59, 0},
                {25, 55, -75, 0},
                {18, 55, -101, 0},
                {30, 55, -119, 0},
                {42, 55, -149, 0},
                {25, 55, -191, 0},
                {28, 37, -216, -18},
                {49, 55, -244, 0},
                {53, 55, -293, 0},
                {35, 55, -346, 0},
                {31, 55, -381, 0},
                {51, 55, -412, 0},
                {27, 55, -463, 0},
                {55, 17, -491, -38},
                {22, 23, -491, -15},
        };
        return data[idx];
    }

    /**
     * Draws one frame at the sprite position minus the camera offset. Indices 16 to 18 are
     * composites drawn as two clipped pieces, each using row 0's size of 33 by 55, and index 18
     * places row 16's piece 6 pixels in; all other indices draw their own row.
     */
    private void drawFrame(GameGraphics g, int idx, int offsetX, int offsetY) {
        int left = x - offsetX;
        int top = y - offsetY;
        int w;
        int h;
        int sx;
        int sy;
        if (idx <= 15) {
            w = getFrameData(idx)[0];
            h = getFrameData(idx)[1];
            sx = getFrameData(idx)[2];
            sy = getFrameData(idx)[3];
        } else {
            w = getFrameData(0)[0];
            h = getFrameData(0)[1];
            sx = getFrameData(0)[2];
            sy = getFrameData(0)[3];
        }
        if (facing == 1) {
            if (idx == 16) {
                g.drawImageClipped(3, left, top + 30, w, h - 30, 0, -30);
                g.drawImageClipped(3, left, top + 1, w, 30, 0, 0);
            } else if (idx == 17) {
                g.drawImageClipped(3, left, top + 30, w, h - 30, 0, -30);
                g.drawImageClipped(3, left + 4, top + 3, w - 3, 27, -119, 0);
            } else if (idx == 18) {
                g.drawImageClipped(3, left, top + 29, w, h - 29, 0, -29);
                g.drawImageClipped(3, left + 6, top + 6, getFrameData(16)[0], getFrameData(16)[1], getFrameData(16)[2], getFrameData(16)[3]);
            } else {
                g.drawImageClipped(3, left, top, w, h, sx, sy);
            }
        } else if (facing == 0) {
            if (idx == 16) {
                g.drawImageClippedFlipped(3, left, top + 30, w, h - 30, 0, -30, 0);
                g.drawImageClippedFlipped(3, left, top + 1, w, 30, 0, 0, 0);
            } else if (idx == 17) {
                g.drawImageClippedFlipped(3, left, top + 30, w, h - 30, 0, -30, 0);
                g.drawImageClippedFlipped(3, left, top + 3, w - 3, 27, -119, 0, 0);
            } else if (idx == 18) {
                g.drawImageClippedFlipped(3, left, top + 29, w, h - 29, 0, -29, 0);
                g.drawImageClippedFlipped(3, left + 6, top + 6, getFrameData(16)[0], getFrameData(16)[1], getFrameData(16)[2], getFrameData(16)[3], 0);
            } else {
                // In the flipped branch only, frames 9, 10 and 13 (49, 53 and 51 wide) are shifted
                // left, by 15 for frame 9 and by 20 for the other two.
                if (idx == 9) {
                    left -= 15;
                } else if (idx == 10 || idx == 13) {
                    left -= 20;
                }
                g.drawImageClippedFlipped(3, left, top, w, h, sx, sy, 0);
            }
        }
        // Every call ends by resetting the clip, whichever branch ran, including when facing is
        // neither 0 nor 1 and nothing was drawn.
        g.setClip(0, 0, 128, 128);
    }

    /**
     * The bottom edge uses the current box height, so it moves from y + 55 to y + 37 when
     * updateHitBox switches to the crouch frame.
     */
    public final int getBottom() {
        return y + hitBox[3];
    }

    /**
     * The inverse of getBottom; it must run after updateHitBox so that y is computed from the
     * height of the current state's box.
     */
    public final void setBottom(int bottomY) {
        y = bottomY - hitBox[3];
    }
}
