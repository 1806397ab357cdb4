/*
 * Runs one enemy as a small state machine. updateAi turns the enemy's position relative to the
 * player, or on stage 3 a timer, into movement and action flags. update consumes those flags to
 * pick state and phase, advances the step and tick counters, adds projectiles to the level's
 * hazard list, then rebuilds the hitbox and attack box. draw renders the sprite that matches
 * state, phase and step. Every size and offset comes from frameTable rows loaded once in the
 * constructor, and the draw helpers also set stepLimit, so update finishes an animation against
 * the limit chosen by the most recent draw.
 */
import java.io.DataInputStream;

/**
 * Enemy actor that tracks state, animation, and AI behavior.
 * <p>
 * Animation uses a step counter with a tick delay.
 * Each state has a frameLimit: the max step before returning to idle.
 * tickStep is the ticks per step (higher = slower animation).
 * </p>
 */
public final class Enemy extends Actor {
    // Frame data read from the enemy data file, four values per frame.
    private int[][] frameTable;

    // Tick counter for animation timing.
    private int tick = 0;
    // Current animation step within a state.
    private int step = 0;
    // Max step before the state finishes and returns to idle.
    private int stepLimit = 0;

    // Ticks per animation step (higher = slower).
    private int walkFrames = 6;
    /**
     * Ticks per step in state 2, the hit reaction. Because tick counts 0, 1, 2, 3 before the step
     * advances, a value of 3 makes each step last 4 update calls.
     */
    private int attackFrames = 3;
    /**
     * Ticks spent at step 1 of states 3 and 4 before the step advances. With 25, the enemy stays
     * down for 26 update calls after reaching the ground.
     */
    private int rechargeFrames = 25;
    /**
     * Ticks per step for the action phases 1 to 3 of state 0. With 3, each step lasts 4 calls, so
     * a shooting action with stepLimit 3 runs 16 calls.
     */
    private int stepFrames = 3;
    // Pixels per tick movement speed.
    public int speed = 1;
    /**
     * Score value set by type in the constructor: 10 for types 0 to 2, 20 for 3 and 4, 30 for 6
     * and 100 for 7. Any other type keeps 0.
     */
    public int points = 0;
    // Reference to the active level.
    private StageScreen level;
    // Hit points at construction.
    public int maxHp;

    // AI decision state (cycles 0-4 for different actions).
    private int aiState = 0;
    // Timer for the current AI action duration.
    private int aiTimer = 0;

    // Movement input flags consumed by update().
    public boolean movingLeft = false;
    /**
     * In idle phase 0, left is tested before right, but while walking right is tested first. If
     * both are set, an idle enemy turns left, while a walking enemy keeps going right.
     */
    public boolean movingRight = false;
    // Action flags that trigger state transitions when processed.
    public boolean shooting = false;
    /**
     * shooting selects phase 1, fireRequested phase 2 and charging phase 3. In idle phase 0 they
     * are checked in that order, after movement and the boss wait, so the first flag that is set
     * wins.
     */
    public boolean fireRequested = false;
    /**
     * update clears these three flags itself when an action's steps run out, so an action is not
     * restarted from a flag that nobody set again.
     */
    public boolean charging = false;
    /**
     * Only type 7 reacts to this flag, entering state 5 from idle and leaving it once the flag is
     * false. updateAi raises it while the player is attacking.
     */
    public boolean playerNearby = false;

    // Current animation state (0=idle, 1=walking, 2=hit, 3=knocked down, 4=dying, 5=boss waiting).
    public int state;
    // Current phase within the active state (0=idle, 1-3=action steps).
    public int phase;
    // Facing direction (0=left, 1=right).
    public int facing;
    // Enemy type index (determines sprite, stats, and behavior).
    public int type;

    /**
     * Loads enemy stats and frame data for the given type.
     */
    public Enemy(int startX, int startY, int hp, int type, StageScreen level) {
        // x, y, hp, hitBox, attackBox, damage, hit, attacking and finished are inherited from
        // Actor, and every method here reads or writes them directly.
        super(startX, startY, hp);

        this.maxHp = hp;
        this.level = level;
        attacking = false;
        this.type = type;
        state = 0;
        phase = 0;

        facing = 0;

        // Contact damage depends only on type: 9 for type 7, 5 for types 1 and 4, 4 for type 2,
        // and 3 for every other type, including 6.
        if (type == 7) {
            damage = 9;
        } else if (type == 6) {
            damage = 3;
        } else if (type == 4) {
            damage = 5;
        } else if (type == 2) {
            damage = 4;
        } else if (type == 1) {
            damage = 5;
        } else {
            damage = 3;
        }

        // All frame reads happen inside this try. Any later method that indexes frameTable depends
        // on the read having produced enough rows.
        try {
            DataInputStream dis;

            // Picks the frame data file and score by type. Types 0 to 2 share one file, 3 and 4
            // share another, 6 and 7 each have their own. Any other type reads the same file as
            // type 0 but scores nothing.
            switch (type) {
                case 0:
                case 1:
                case 2:
                    // Only types 0 to 2 request renderer image 5 here, and drawSprite draws those
                    // types from sheet 5. The sheets for the other types are not requested in this
                    // constructor.
                    level.game.getRenderer().loadImage(5);

                    dis = RecordStoreHelper.openResource("/enemyB.dat");
                    points = 10;
                    break;
                case 3:
                case 4:
                    dis = RecordStoreHelper.openResource("/enemyR.dat");
                    points = 20;
                    break;
                case 6:
                    dis = RecordStoreHelper.openResource("/enemyF.dat");
                    points = 30;
                    break;
                case 7:
                    dis = RecordStoreHelper.openResource("/enemyBoss.dat");
                    points = 100;
                    break;
                default:
                    dis = RecordStoreHelper.openResource("/enemyB.dat");
                    break;
            }

            // The file starts with one int, the frame count, followed by four ints per frame.
            // drawSprite negates columns 0 and 1 to get source offsets and uses columns 2 and 3 as
            // width and height.
            int frameCount = dis.readInt();
            // Row indices are fixed per type in the code below, as high as 13 for type 1's weapon.
            // A file with fewer rows makes those lookups throw ArrayIndexOutOfBoundsException.
            frameTable = new int[frameCount][4];

            /** Reads frame offset and dimension data from the stream. */
            for (int i = 0; i < frameCount; i++) {
                for (int j = 0; j < 4; j++) {
                    frameTable[i][j] = dis.readInt();
                }
            }
            dis.close();
        } catch (Exception e) {
            // A failed read leaves the frame table as far as it was loaded.
        }
    }

    /**
     * Clears all movement and action input flags.
     */
    public final void clearActions() {
        // Called at each step of updateAi after the approach, so only the one flag that step sets
        // survives into update. Also called when a hit is taken.
        movingLeft = false;
        movingRight = false;

        shooting = false;
        fireRequested = false;
        charging = false;
        playerNearby = false;
    }

    /**
     * Processes input flags, advances animation steps,
     * keeps the enemy on the ground, and updates hitbox.
     */
    public final void update() {

        // A pending hit overrides whatever the enemy was doing. Action flags, phase and attacking
        // are dropped, and the counters restart so the new state plays from its first frame.
        if (hit) {
            clearActions();

            // With hp left, an enemy that is already knocked down (state 3) stays in state 3, and
            // any other enemy enters hit state 2. At zero or below, the enemy enters dying state
            // 4.
            if (hp > 0) {
                if (state == 3) {
                    step = 1;
                } else {
                    state = 2;
                }

            } else {
                state = 4;
            }

            clearActions();

            // stepLimit 1 is set here so the hit or fall states are correct on their first update,
            // before any draw call has set it.
            step = tick = 0;
            stepLimit = 1;
            hit = false;

            phase = 0;
            attacking = false;
        }

        // Each case moves the enemy and advances step and tick for one frame. draw later reads the
        // same state, phase and step to choose the sprite.
        switch (state) {
            case 0:
                // Phase 0 decides what to start, and phases 1 to 3 play an action out. An action's
                // side effects, such as the sound and the projectile, happen only in phase 0, so
                // they occur once per action.
                switch (phase) {
                    case 0:
                        // Starting to walk moves the enemy by speed on this same call. Walking
                        // then continues in state 1 on later calls.
                        if (movingLeft) {
                            facing = 0;
                            state = 1;
                            moveX(-speed);
                        } else if (movingRight) {
                            facing = 1;

                            state = 1;
                            moveX(speed);
                        } else if (playerNearby && type == 7) {
                            // State 5 is the boss wait pose. It is left in case 5 below once
                            // playerNearby is false.
                            state = 5;
                        } else if (shooting) {
                            // The sound plays only when the counters are both zero, which is the
                            // case after an earlier action or walk ended with its reset.
                            if (step == 0 && tick == 0) {
                                EffectManager
                                        .play(5, false);// play sound effect
                            }

                            phase = 1;

                            // Only type 6 fires in phase 1. The shot starts 4 pixels below y, at x
                            // when facing left or at the hitbox's right edge when facing right,
                            // using the width from the previous updateBounds.
                            Ship shot = null;
                            if (type == 6) {
                                if (facing == 0) {
                                    shot = new Ship(x, y + 4, 0, facing);
                                } else {
                                    shot = new Ship(x + hitBox[2], y + 4, 0, facing);
                                }
                                level.hazards.addElement(shot);
                            }

                            attacking = true;
                        } else if (fireRequested) {
                            // At this point phase is still 0, so for type 6 the sound plays each
                            // time phase 2 starts.
                            if (type == 6 && phase != 2) {
                                EffectManager.play(11, false);// play sound effect
                            }

                            phase = 2;

                            Ship shot = null;
                            // Type 1 passes 1 as the third Ship argument. Facing right, the shot
                            // starts past the widths of rows 7 and 8; for example, widths 12 and
                            // 10 place it at x + 22.
                            if (type == 1) {
                                if (facing == 0) {
                                    shot = new Ship(x, y + 4, 1, facing);
                                } else {
                                    shot = new Ship(x + frameTable[7][2]
                                            + frameTable[8][2], y + 4, 1,
                                            facing);
                                }
                                level.hazards.addElement(shot);
                            } else if (type == 7) {
                                // The boss passes 2 as the third argument, starts 6 pixels below
                                // y, and overrides the Ship's speed to 3.
                                if (facing == 0) {
                                    shot = new Ship(x, y + 6, 2, facing);
                                } else {
                                    shot = new Ship(x + hitBox[2], y + 6, 2,
                                            facing);
                                }
                                shot.speed = 3;
                                level.hazards.addElement(shot);
                            }

                            attacking = true;
                        } else if (charging) {
                            // Phase 3 spawns nothing here. For the boss it is a dash that the next
                            // case moves, and for other types it only enables the attack box.
                            phase = 3;
                            attacking = true;
                        } else {
                            // No movement and no action flag: the enemy stays idle, and phase is
                            // reset explicitly.
                            phase = 0;
                        }
                        break;
                    // Plays out an action. stepLimit comes from the draw helper for this phase: 7
                    // for type 6 in phase 2, and 3 for every other action.
                    case 1:
                    case 2:
                    case 3:

                        // Type 6 keeps attacking set for steps 0 to 5 of phase 2. The boss in
                        // phase 3 moves at twice speed each call, 2 pixels per call at the default
                        // speed of 1.
                        if (type == 6 && phase == 2 && step < 6) {
                            attacking = true;
                        } else if (type == 7 && phase == 3) // boss move
                        {
                            if (facing == 0) {
                                moveX(-speed * 2);
                            } else {
                                moveX(speed * 2);
                            }
                        }

                        // The step advances only once tick has reached stepFrames. With 3, that is
                        // every 4th call.
                        if (tick >= stepFrames) {
                            step++;
                            tick = 0;
                        } else {
                            tick++;
                        }

                        // Reached on the call that moves step past the limit. With limit 3 this
                        // happens when step becomes 4, so a 4-step action lasts 16 calls.
                        if (step > stepLimit) {
                            state = 0;
                            phase = 0;

                            // Clearing the flags stops phase 0 from restarting the action on the
                            // next call unless updateAi sets the flag again.
                            shooting = false;
                            fireRequested = false;
                            charging = false;

                            // Dropping attacking together with phase means updateAttackBox, which
                            // checks the phase, and any reader of attacking agree that the action
                            // is over.
                            attacking = false;

                            step = tick = 0;
                        }

                        break;
                }
                break;
            case 1:
                /** Moves right and cycles walk animation frames. */
                if (movingRight) {
                    // While walking, right is tested before left. With neither flag set, state
                    // returns to 0, but this call still advances the walk counters below.
                    facing = 1;
                    moveX(speed);
                } else if (movingLeft) {
                    facing = 0;
                    moveX(-speed);
                } else {
                    state = 0;
                }

                /** Cycles through left/right walk animation frames. */
                if (tick >= walkFrames) {
                    // With walkFrames 6, a step lasts 7 calls. drawMoving sets stepLimit to 3, so
                    // a full four-frame walk cycle takes 28 calls.
                    step++;
                    tick = 0;
                } else
                    tick++;

                // After a full cycle the enemy drops back to idle with its counters reset. If a
                // movement flag is still set, the next idle call restarts walking and moves at
                // once.
                if (step > stepLimit) {
                    state = 0;
                    step = tick = 0;
                }
                break;
            case 2:
                // The hit reaction uses attackFrames for its pacing. With limit 1 and 4 calls per
                // step, it returns to idle on the 8th call.
                if (tick >= attackFrames) {
                    step++;
                    tick = 0;
                } else
                    tick++;

                if (step > stepLimit) {
                    state = 0;
                    hit = false;
                    step = tick = 0;
                }
                break;
            // States 3 and 4 share one sequence. At step 0 the enemy waits to land, at step 1 it
            // lies for rechargeFrames, and once step is 2 it either gets up (state 3) or is marked
            // finished (state 4).
            case 3:
            case 4:
                // Forced here each call because draw shows a single frame in these states and no
                // draw helper sets the limit.
                stepLimit = 1;
                // The limit is checked before step 1 advances, so the finish happens on the call
                // after step reaches 2.
                if (step > stepLimit) {
                    step = tick = 0;

                    if (state == 4) {
                        finished = true;
                    } else {
                        state = 0;
                        phase = 0;
                    }
                } else if (step == 0) // IF FALLING TO BOTTOM
                {
                    // This code does not move y at step 0; the enemy lands once its bottom edge is
                    // at or below the ground line. The ground snap at the end of update is skipped
                    // in these states, so this check sees the real position.
                    if (getBottom() >= level.getGroundY()) {
                        step = 1;
                    }
                } else if (step == 1) {
                    if (tick >= rechargeFrames) {
                        step++;
                        tick = 0;
                    } else
                        tick++;
                }
                break;
            case 5:
                // The boss holds the wait pose for as long as updateAi keeps playerNearby set.
                if (!playerNearby) {
                    state = 0;
                }
                break;
            default:
                break;
        }

        // The hitbox must be rebuilt first, because the boss attack box is placed from hitBox[0]
        // and hitBox[2].
        updateBounds();
        updateAttackBox();

        // Keep the enemy on the ground line unless it is hit or falling.
        if (state != 2 && state != 3 && state != 4) {
            // setBottom uses the hitbox height just recomputed, so the enemy stands on the ground
            // with the height of its current pose.
            setBottom(level.getGroundY());
        }
    }

    /**
     * Recalculates the enemy hitbox from current state and facing direction. 
     */
    public final void updateBounds() {
        // The hitbox's width and height come from frameTable row s plus per-type offsets. x1 is
        // the left edge used when facing left and x2 the left edge when facing right. hard2XOffset
        // stays 0, so x1 starts at x.
        int hard2XOffset = 0;
        int hardYOffset = 0;
        int hardXOffset = 0;
        int x1 = x - hard2XOffset;
        int x2 = x;
        int s = 0;

        // Types 0 to 2 standing or walking use row 6's width minus 10. Facing left, the box is
        // shifted so its right edge sits at the right edge of body row 7. For example, with row 7
        // width 20 and row 6 width 16, the width is 6, x1 is x + 14 and the right edge is x + 20.
        if (type == 0 || type == 1 || type == 2) {
            if (state == 0 || state == 1) {
                hardXOffset = -10;
                s = 6;
                x1 = x + frameTable[7][2] - (frameTable[6][2] - 10);
            } else if (state == 3 || state == 4) {
                // Knocked down and dying poses use row 0 with no adjustment, for every type.
                s = 0;
            } else {
                hardXOffset = -10;
                s = 6;
            }
        } else if (type == 3 || type == 4) {
            if (state == 0) {
                s = 6;
                // Types 3 and 4 in an action phase move the right-facing box 13 pixels right of x.
                if (phase != 0) {
                    x2 = x + 13;
                }
            } else if (state == 3 || state == 4) {
                s = 0;
            } else {
                s = 6;
            }
        } else if (type == 6) {
            if (state == 2) {
                hardXOffset = -5;
                // For type 6, the height is row 6's height plus row 1's height minus 9, combining
                // two rows into one box. The width is row 6's width minus 5. Both branches apply
                // the same values.
                hardYOffset = frameTable[1][3] - 9;
                s = 6;
            } else if (state == 3 || state == 4) {
                s = 0;
            } else {
                hardXOffset = -5;
                hardYOffset = frameTable[1][3] - 9;
                s = 6;
            }
        } else if (type == 7) {
            if (state == 3 || state == 4) {
                s = 0;
            } else {
                // The boss uses row 5 with 30 pixels taken off the width, starting at x. In phases
                // 0 and 2 the box is 9 pixels taller.
                s = 5;
                x1 = x;
                if (phase == 0 || phase == 2) {
                    hardYOffset = 9;
                }
                hardXOffset = -30;
            }
        } else {
            // Any other type uses row 6 unchanged, starting at x.
            x1 = x;
            s = 6;
        }

        // Facing only changes the left edge. Size and top are the same for both directions.
        if (facing == 0) {
            hitBox[0] = x1; // X
            hitBox[1] = y; // Y

            hitBox[2] = frameTable[s][2] + hardXOffset; // WIDTH
            hitBox[3] = frameTable[s][3] + hardYOffset; // HEIGHT
        } else {
            hitBox[0] = x2; // X
            hitBox[1] = y; // Y

            hitBox[2] = frameTable[s][2] + hardXOffset; // WIDTH
            hitBox[3] = frameTable[s][3] + hardYOffset; // HEIGHT
        }
    }

    /**
     * Recalculates the attack range box based on enemy type, state, and facing.
     */
    public final void updateAttackBox() {
        // Outside an attacking pose, the attack box stays at x -1 with zero width and height.
        int x2 = -1;
        int y2 = 0;
        int w2 = 0;
        int h2 = 0;

        if (type == 0 || type == 1 || type == 2) {
            // For types 0 to 2 the box is active only during an action phase of idle, sized from
            // the arm row drawn for that type: 8, 10 or 11.
            if (state == 0 && (phase == 1 || phase == 2 || phase == 3)) {
                int s = 0;
                if (type == 0) {
                    s = 8;
                } else if (type == 1) {
                    s = 10;
                } else {
                    s = 11;
                }

                // Facing right, the box starts 6 pixels inside the right edge of row 5. Facing
                // left, it ends 6 pixels inside x. The top is 8 pixels below y, the same height at
                // which drawSprite places the arm.
                x2 = x + frameTable[5][2] - 6;
                y2 = y + 8;
                w2 = frameTable[s][2]; // WIDTH
                h2 = frameTable[s][3]; // HEIGHT

                if (facing == 0) {
                    x2 = x - w2 + 6;
                }
            }
        } else if (type == 3 || type == 4) {
            if (state == 0
                    && (phase == 1 || phase == 2 || phase == 3)) {

                int s = 0;
                if (type == 3) {
                    s = 10;
                    // Type 3 starts 20 pixels inside row 5's right edge, type 4 starts 6 pixels
                    // inside. Both are 6 pixels wider than row 10.
                    x2 = x + frameTable[5][2] - 20;
                    y2 = y + 12;
                    w2 = frameTable[s][2] + 6; // WIDTH
                    h2 = frameTable[s][3]; // HEIGHT
                } else if (type == 4) {
                    s = 10;
                    x2 = x + frameTable[5][2] - 6;
                    y2 = y + 12;
                    w2 = frameTable[s][2] + 6; // WIDTH
                    h2 = frameTable[s][3]; // HEIGHT
                }

                if (facing == 0) {
                    // Mirrors the box for left facing. For type 4 this gives x - w2 - 21, and for
                    // type 3 it gives x - w2 - 7.
                    x2 = x + frameTable[5][2] - (x2 - x) - w2 - 27;
                }

            }
        } else if (type == 6) {
            // Java groups this condition as (state 0 and phase 2) or phase 3.
            if (state == 0 && (phase == 2)
                    || phase == 3) {
                if (facing == 0) {
                    // Both type 6 boxes use row 9's size and start 4 pixels above y. Facing left,
                    // the box starts row 7's width left of x; facing right, it starts row 9's
                    // width right of x.
                    x2 = x - frameTable[7][2];
                    y2 = y - 4;

                    w2 = frameTable[9][2]; // WIDTH
                    h2 = frameTable[9][3]; // HEIGHT
                } else {
                    x2 = x + frameTable[9][2];
                    y2 = y - 4;

                    w2 = frameTable[9][2]; // WIDTH
                    h2 = frameTable[9][3]; // HEIGHT
                }
            }
        } else if (type == 7) {
            // The boss's attack area is a 30 by 10 strip touching the hitbox: past its right edge
            // when facing right, and 30 pixels before its left edge when facing left.
            if ((phase == 1 || phase == 3)) {
                w2 = 30;
                h2 = 10;
                x2 = hitBox[0] + hitBox[2];
                y2 = y + 2;
                if (facing == 0) {
                    x2 = hitBox[0] - 30;
                }
            }
        }

        attackBox[0] = x2; // X
        attackBox[1] = y2; // Y

        attackBox[2] = w2; // WIDTH
        attackBox[3] = h2; // HEIGHT
    }

    /**
     * Renders the enemy sprite at the correct animation state and camera offset.
      */
    public final void draw(GameGraphics g, int camX, int camY) {
        // Maps state and phase to a drawSprite section. The sections are 0 standing, 1 to 3 walk,
        // 4 hit, 5 down, 6 shooting, 7 attacking, 8 charging and 9 boss wait. The helpers for
        // walking, hit and the three actions also set stepLimit, which update relies on.
        switch (state) {
            case 0:
                if (phase == 0) {
                    drawSprite(g, 0, camX, camY);
                } else if (phase == 1) {
                    drawShooting(g, camX, camY);
                } else if (phase == 2) {
                    drawAttacking(g, camX, camY);
                } else if (phase == 3) {
                    drawCharging(g, camX, camY);
                }
                break;
            case 1:
                drawMoving(g, camX, camY);
                break;
            case 2:
                drawHit(g, camX, camY);
                break;
            case 3:
                // States 3 and 4 both show section 5. Their step limit is set in update instead.
                drawSprite(g, 5, camX, camY);
                break;
            case 4:
                drawSprite(g, 5, camX, camY);
                break;
            case 5:
                drawSprite(g, 9, camX, camY);
                break;
        }

        // Resets the clip to 128 by 128, the same area drawSprite and drawIcon restore after
        // drawing.
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Draws the enemy sprite for the walk animation (facing-independent).
     */
    private void drawMoving(GameGraphics g, int camX, int camY) {

        // Four walk steps are shown: sections 1, 2 and 3, then the standing pose 0, so the limit
        // is 3.
        stepLimit = 3;

        switch (step) {
            case 0:
                drawSprite(g, 1, camX, camY);
                break;
            case 1:
                drawSprite(g, 2, camX, camY);
                break;
            case 2:
                drawSprite(g, 3, camX, camY);
                break;
            case 3:
                drawSprite(g, 0, camX, camY);
                break;
        }
    }

    /**
     * Draws the enemy sprite for the hit animation (facing-independent).
     */
    private void drawHit(GameGraphics g, int camX, int camY) {

        // Both steps show the same frame. The limit only sets the length of the hit reaction,
        // which is two steps.
        stepLimit = 1;

        switch (step) {
            case 0:
                drawSprite(g, 4, camX, camY);
                break;
            case 1:
                drawSprite(g, 4, camX, camY);
                break;
        }
    }

    /**
     * Draws the enemy sprite for the shooting animation (facing-independent).
     */
    private void drawShooting(GameGraphics g, int camX, int camY) {
        // A single frame is held for four steps. The duration comes from stepLimit and stepFrames,
        // not from frame changes.
        stepLimit = 3;

        drawSprite(g, 6, camX, camY);
    }

    /**
     * Draws the enemy sprite for the attacking animation (facing-independent).
     */
    private void drawAttacking(GameGraphics g, int camX, int camY) {
        if (type == 6) {
            // Type 6 phase 2 runs eight steps. It opens and closes on section 6 and alternates
            // sections 7 and 8 in between, the same span during which update keeps attacking set
            // for steps 0 to 5.
            stepLimit = 7;

            switch (step) {
                case 0:
                    drawSprite(g, 6, camX, camY);
                    break;
                case 1:
                case 3:
                case 5:
                    drawSprite(g, 7, camX, camY);
                    break;
                case 2:
                case 4:
                case 6:
                    drawSprite(g, 8, camX, camY);
                    break;
                case 7:
                    drawSprite(g, 6, camX, camY);
                    break;
            }
        } else {
            // Every other type holds section 7 for four steps.
            stepLimit = 3;

            drawSprite(g, 7, camX, camY);
        }
    }

    /**
     * Draws the enemy sprite for the charging animation (facing-independent).
     */
    private void drawCharging(GameGraphics g, int camX, int camY) {
        stepLimit = 3;

        drawSprite(g, 8, camX, camY);
    }

    /**
     *  Draws a sprite layer for each rig part, positioned and flipped by facing.
      */
    public final void drawSprite(GameGraphics g, int sec, int camX, int camY) {
        // Each section is drawn as several parts. Each part's source rectangle is a frameTable
        // row, with negated columns 0 and 1 as the offset and columns 2 and 3 as the size. Facing
        // 0 uses drawImageClippedFlipped and facing 1 uses drawImageClipped, and each part's x is
        // mirrored by hand so the parts line up either way.
        int sheet = 0;
        switch (type) {
            case 0:
            case 1:
            case 2: {
                switch (sec) {
                    case 0: // walking
                    case 1:
                    case 2:
                    case 3: {
                        // sheet is the image index handed to the graphics calls: 5 for types 0 to
                        // 2, 6 for 3 and 4, 7 for type 6 and 8 for type 7.
                        sheet = 5;

                        int bodyXDefault = frameTable[7][0] * -1;
                        int bodyYDefault = frameTable[7][1] * -1;
                        int bodyW = frameTable[7][2]; // WIDTH
                        int bodyH = frameTable[7][3]; // HEIGHT

                        // Types 0 to 2 walk with the body from row 7 at (x, y) and legs from rows
                        // 4, 1, 2 or 3 for sections 0 to 3. The legs are drawn one pixel up into
                        // the body's bottom.
                        int legIndex = 7;
                        int legW = 0;
                        int legAtXLeft = 0;
                        int legAtXRight = 0;
                        if (sec == 0) {
                            legIndex = 4;
                            legW = frameTable[4][2];
                            // Facing right, the legs start at x. Facing left, they are aligned to
                            // the body's right edge, and sections 1 and 3 shift by 7 and 3 pixels
                            // in opposite directions. For example, with body 20 and legs 14 wide,
                            // section 1 puts the legs at x + 13 facing left or x - 7 facing right.
                            legAtXLeft = x + bodyW - legW;
                            legAtXRight = x;
                        } else if (sec == 1) {
                            legIndex = 1;
                            legW = frameTable[1][2];
                            legAtXLeft = x + bodyW - legW + 7;
                            legAtXRight = x - 7;
                        } else if (sec == 2) {
                            legIndex = 2;
                            legW = frameTable[2][2];
                            legAtXLeft = x + bodyW - legW;
                            legAtXRight = x;
                        } else if (sec == 3) {
                            legIndex = 3;
                            legW = frameTable[3][2];
                            legAtXLeft = x + bodyW - legW + 3;
                            legAtXRight = x - 3;
                        }

                        int legXDefault = frameTable[legIndex][0] * -1;
                        int legYDefault = frameTable[legIndex][1] * -1;
                        int legH = frameTable[legIndex][3]; // HEIGHT

                        // The weapon is drawn before the body and legs, so they cover it where
                        // they overlap. Type 1 uses row 13 at y + 10, and type 2 uses row 12 at y
                        // - 8.
                        if (facing == 0) {
                            if (type == 1) {
                                int weaponXDefault = frameTable[13][0] * -1;
                                int weaponYDefault = frameTable[13][1] * -1;
                                int weaponW = frameTable[13][2]; // WIDTH
                                int weaponH = frameTable[13][3]; // HEIGHT

                                g.drawImageClippedFlipped(sheet, x - weaponW + 2 - camX,
                                        y + 10 - camY, weaponW, weaponH,
                                        weaponXDefault, weaponYDefault, 0);
                            } else if (type == 2) {
                                int weaponXDefault = frameTable[12][0] * -1;
                                int weaponYDefault = frameTable[12][1] * -1;
                                int weaponW = frameTable[12][2]; // WIDTH
                                int weaponH = frameTable[12][3]; // HEIGHT

                                // For type 2 the weapon uses the plain call when facing left and
                                // the flipped call when facing right, the reverse of the body and
                                // legs.
                                g.drawImageClipped(sheet, x - camX,
                                        y - 8 - camY, weaponW, weaponH,
                                        weaponXDefault, weaponYDefault);
                            }
                            g.drawImageClippedFlipped(sheet, x - camX, y - camY,
                                    bodyW, bodyH, bodyXDefault, bodyYDefault, 0);
                            g.drawImageClippedFlipped(sheet, legAtXLeft - camX,
                                    y + bodyH - 1 - camY, legW, legH, legXDefault,
                                    legYDefault, 0);
                        } else {
                            if (type == 1) {
                                int weaponXDefault = frameTable[13][0] * -1;
                                int weaponYDefault = frameTable[13][1] * -1;
                                int weaponW = frameTable[13][2]; // WIDTH
                                int weaponH = frameTable[13][3]; // HEIGHT

                                g.drawImageClipped(sheet, x + bodyW - 2 - camX,
                                        y + 10 - camY, weaponW, weaponH,
                                        weaponXDefault, weaponYDefault);
                            } else if (type == 2) {
                                int weaponXDefault = frameTable[12][0] * -1;
                                int weaponYDefault = frameTable[12][1] * -1;
                                int weaponW = frameTable[12][2]; // WIDTH
                                int weaponH = frameTable[12][3]; // HEIGHT

                                g.drawImageClippedFlipped(sheet, x - camX,
                                        y - 8 - camY, weaponW, weaponH,
                                        weaponXDefault, weaponYDefault, 0);
                            }
                            g.drawImageClipped(sheet, x - camX, y - camY,
                                    bodyW, bodyH, bodyXDefault, bodyYDefault);
                            g.drawImageClipped(sheet, legAtXRight - camX,
                                    y + bodyH - 1 - camY, legW, legH, legXDefault,
                                    legYDefault);
                        }
                        break;
                    }
                    case 4: // hit
                        sheet = 5;

                        int headXDefault = frameTable[6][0] * -1;
                        int headYDefault = frameTable[6][1] * -1;
                        int headW = frameTable[6][2]; // WIDTH
                        int headH = frameTable[6][3]; // HEIGHT

                        if (facing == 0) {
                            g.drawImageClippedFlipped(sheet, x - camX, y - camY, headW,
                                    headH, headXDefault, headYDefault, 0);
                        } else {
                            g.drawImageClipped(sheet, x - camX, y - camY, headW,
                                    headH, headXDefault, headYDefault);
                        }
                        break;
                    case 5: // knocked down
                        sheet = 5;

                        int candXDefault = frameTable[0][0] * -1;
                        int candYDefault = frameTable[0][1] * -1;
                        int candW = frameTable[0][2]; // WIDTH
                        int candH = frameTable[0][3]; // HEIGHT

                        if (facing == 0) {
                            g.drawImageClippedFlipped(sheet, x - camX, y - camY, candW,
                                    candH, candXDefault, candYDefault, 0);
                        } else {
                            g.drawImageClipped(sheet, x - camX, y - camY, candW,
                                    candH, candXDefault, candYDefault);
                        }
                        break;
                    case 7: // gun
                    case 8:
                    case 6:
                        sheet = 5;

                        // Sections 6 to 8 draw the row 5 pose with an arm at y + 8. The arm row is
                        // 8 for type 0, 11 for type 2, and for type 1 row 8 in section 7 and row
                        // 10 otherwise.
                        int gunXDefault = frameTable[5][0] * -1;
                        int gunYDefault = frameTable[5][1] * -1;
                        int gunW = frameTable[5][2]; // WIDTH
                        int gunH = frameTable[5][3]; // HEIGHT

                        int handIndex = 5;
                        if (type == 0) {
                            handIndex = 8;
                        } else if (type == 1) {
                            if (sec == 7) {
                                handIndex = 8;
                            } else {
                                handIndex = 10;
                            }
                        } else if (type == 2) {
                            handIndex = 11;
                        }

                        int handX = frameTable[handIndex][0] * -1;
                        int handY = frameTable[handIndex][1] * -1;
                        int handW = frameTable[handIndex][2]; // WIDTH
                        int handH = frameTable[handIndex][3]; // HEIGHT

                        // The arm sits at the pose's right edge minus 2 facing right, or hangs off
                        // x by its width minus 2 facing left.
                        int atX = x + gunW - 6 + 4;
                        int atXNeg = x - handW + 6 - 4;

                        int atY = y + 8;

                        if (facing == 0) {
                            g.drawImageClippedFlipped(sheet, x - camX, y - camY, gunW,
                                    gunH, gunXDefault, gunYDefault, 0);
                            g.drawImageClippedFlipped(sheet, atXNeg - camX, atY - camY,
                                    handW, handH, handX, handY, 0);
                        } else {
                            g.drawImageClipped(sheet, x - camX, y - camY, gunW,
                                    gunH, gunXDefault, gunYDefault);

                            g.drawImageClipped(sheet, atX - camX, atY - camY,
                                    handW, handH, handX, handY);
                        }
                        break;

                }
                break;
            }
            case 3:
            case 4: {

                switch (sec) {
                    case 0: // walking
                    case 1:
                    case 2:
                    case 3: {
                        // Types 3 and 4 walk like types 0 to 2, but on sheet 6, with the legs
                        // pulled 5 pixels inward on both sides. For example, section 0 facing
                        // right starts the legs at x + 5.
                        sheet = 6;

                        int bodyXDefault = frameTable[7][0] * -1;
                        int bodyYDefault = frameTable[7][1] * -1;
                        int bodyW = frameTable[7][2]; // WIDTH
                        int bodyH = frameTable[7][3]; // HEIGHT

                        int legIndex = 7;
                        int legW = 0;
                        int legAtXLeft = 0;
                        int legAtXRight = 0;
                        if (sec == 0) {
                            legIndex = 4;
                            legW = frameTable[4][2];
                            legAtXLeft = x + bodyW - legW - 5;
                            legAtXRight = x + 5;
                        } else if (sec == 1) {
                            legIndex = 1;
                            legW = frameTable[1][2];
                            legAtXLeft = x + bodyW - legW + 7 - 5;
                            legAtXRight = x - 7 + 5;
                        } else if (sec == 2) {
                            legIndex = 2;
                            legW = frameTable[2][2];
                            legAtXLeft = x + bodyW - legW - 5;
                            legAtXRight = x + 5;
                        } else if (sec == 3) {
                            legIndex = 3;
                            legW = frameTable[3][2];
                            legAtXLeft = x + bodyW - legW + 3 - 5;
                            legAtXRight = x - 3 + 5;
                        }

                        int legXDefault = frameTable[legIndex][0] * -1;
                        int legYDefault = frameTable[legIndex][1] * -1;
                        int legH = frameTable[legIndex][3]; // HEIGHT

                        if (facing == 0) {
                            g.drawImageClippedFlipped(sheet, x - camX, y - camY,
                                    bodyW, bodyH, bodyXDefault, bodyYDefault, 0);
                            g.drawImageClippedFlipped(sheet, legAtXLeft - camX,
                                    y + bodyH - 1 - camY, legW, legH, legXDefault,
                                    legYDefault, 0);
                            // Type 4 adds row 8 at y + 11, drawn after the body and legs so it
                            // lies on top. It sits 3 pixels inside the body's right edge facing
                            // left, or at x + 3 facing right.
                            if (type == 4) { // add the arm if stronger
                                int armXDefault = frameTable[8][0] * -1;
                                int armYDefault = frameTable[8][1] * -1;
                                int armW = frameTable[8][2]; // WIDTH
                                int armH = frameTable[8][3]; // HEIGHT

                                g.drawImageClippedFlipped(sheet, x + bodyW - armW - 3 - camX,
                                        y + 11 - camY, armW, armH, armXDefault,
                                        armYDefault, 0);
                            }
                        } else {
                            g.drawImageClipped(sheet, x - camX, y - camY,
                                    bodyW, bodyH, bodyXDefault, bodyYDefault);
                            g.drawImageClipped(sheet, legAtXRight - camX,
                                    y + bodyH - 1 - camY, legW, legH, legXDefault,
                                    legYDefault);
                            if (type == 4) { // add the arm if stronger
                                int armXDefault = frameTable[8][0] * -1;
                                int armYDefault = frameTable[8][1] * -1;
                                int armW = frameTable[8][2]; // WIDTH
                                int armH = frameTable[8][3]; // HEIGHT

                                g.drawImageClipped(sheet, x + 3 - camX,
                                        y + 11 - camY, armW, armH, armXDefault,
                                        armYDefault);
                            }
                        }
                        break;
                    }
                    case 4: // hit
                        sheet = 6;

                        int headXDefault = frameTable[6][0] * -1;
                        int headYDefault = frameTable[6][1] * -1;
                        int headW = frameTable[6][2]; // WIDTH
                        int headH = frameTable[6][3]; // HEIGHT

                        if (facing == 0) {
                            g.drawImageClippedFlipped(sheet, x - camX, y - camY, headW,
                                    headH, headXDefault, headYDefault, 0);
                        } else {
                            g.drawImageClipped(sheet, x - camX, y - camY, headW,
                                    headH, headXDefault, headYDefault);
                        }
                        break;

                    case 5: // knocked down
                        sheet = 6;

                        int candXDefault = frameTable[0][0] * -1;
                        int candYDefault = frameTable[0][1] * -1;
                        int candW = frameTable[0][2]; // WIDTH
                        int candH = frameTable[0][3]; // HEIGHT

                        if (facing == 0) {
                            g.drawImageClippedFlipped(sheet, x - camX, y - camY, candW,
                                    candH, candXDefault, candYDefault, 0);
                        } else {
                            g.drawImageClipped(sheet, x - camX, y - camY, candW,
                                    candH, candXDefault, candYDefault);
                        }
                        break;

                    // These locals are the ones declared under case 5. They are in scope because
                    // the cases share one switch block without braces, so adding braces around
                    // case 5 would break this section.
                    case 7: // gun
                    case 8:
                    case 6:
                        sheet = 6;

                        candXDefault = frameTable[5][0] * -1;
                        candYDefault = frameTable[5][1] * -1;
                        candW = frameTable[5][2]; // WIDTH
                        candH = frameTable[5][3]; // HEIGHT

                        if (facing == 0) {
                            // Facing left, the row 5 pose is drawn one row 7 width left of x, and
                            // type 4's two extra parts are offset by the same amount. Facing
                            // right, the pose is drawn at x.
                            g.drawImageClippedFlipped(sheet, x - frameTable[7][2] - camX,
                                    y - camY, candW, candH, candXDefault,
                                    candYDefault, 0);

                            if (type == 4) { // add the arm/gun if stronger
                                int atX = 10;// this will be the gun arm

                                int handX = frameTable[atX][0] * -1;
                                int handY = frameTable[atX][1] * -1;
                                int handW = frameTable[atX][2]; // WIDTH
                                int handH = frameTable[atX][3]; // HEIGHT

                                // Type 4 adds row 10 at y + 18 and row 9 at y + 16. Facing right,
                                // they are placed at x + 28 and at the right edge of the pose.
                                g.drawImageClippedFlipped(sheet, x + candW - handW - 28
                                        - frameTable[7][2] - camX, y + 18 - camY,
                                        handW, handH, handX, handY, 0);

                                atX = 9;// this will be the head/gun
                                handX = frameTable[atX][0] * -1;
                                handY = frameTable[atX][1] * -1;
                                handW = frameTable[atX][2]; // WIDTH
                                handH = frameTable[atX][3]; // HEIGHT

                                g.drawImageClippedFlipped(sheet, x - handW - frameTable[7][2]
                                        - camX, y + 16 - camY, handW, handH,
                                        handX, handY, 0);
                            }
                        } else {
                            g.drawImageClipped(sheet, x - camX, y - camY, candW,
                                    candH, candXDefault, candYDefault);

                            if (type == 4) { // add the arm/gun if stronger
                                int atX = 10;// this will be the gun arm
                                int handX = frameTable[atX][0] * -1;
                                int handY = frameTable[atX][1] * -1;
                                int handW = frameTable[atX][2]; // WIDTH
                                int handH = frameTable[atX][3]; // HEIGHT

                                g.drawImageClipped(sheet, x + 28 - camX,
                                        y + 18 - camY, handW, handH, handX,
                                        handY);

                                atX = 9;// this will be the head/gun
                                handX = frameTable[atX][0] * -1;
                                handY = frameTable[atX][1] * -1;
                                handW = frameTable[atX][2]; // WIDTH
                                handH = frameTable[atX][3]; // HEIGHT

                                g.drawImageClipped(sheet, x + candW - camX,
                                        y + 16 - camY, handW, handH, handX,
                                        handY);

                            }
                        }
                        break;
                }
                break;
            }
            case 6: {

                switch (sec) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                    case 8: {
                        sheet = 7;

                        // Type 6 uses body row 6 for the hit section and row 7 otherwise. Legs use
                        // rows 1 or 2 for sections 1 and 2, and row 3 for all others, including 0,
                        // 4 and 6 to 8.
                        int bodyIndex;
                        if (sec == 4) {
                            bodyIndex = 6;
                        } else {
                            bodyIndex = 7;
                        }

                        int bodyXDefault = frameTable[bodyIndex][0] * -1;
                        int bodyYDefault = frameTable[bodyIndex][1] * -1;
                        int bodyW = frameTable[bodyIndex][2]; // WIDTH
                        int bodyH = frameTable[bodyIndex][3]; // HEIGHT

                        int legIndex;
                        int legW;
                        int legAtXLeft;
                        int legAtXRight;
                        if (sec == 1) {
                            legIndex = 1;
                            legW = frameTable[1][2];
                            legAtXLeft = x + bodyW - legW;
                            legAtXRight = x + 3;
                        } else if (sec == 2) {
                            legIndex = 2;
                            legW = frameTable[2][2];
                            legAtXLeft = x + bodyW - legW + 2;
                            legAtXRight = x - 3;
                        } else {
                            legIndex = 3;
                            legW = frameTable[3][2];
                            legAtXLeft = x + bodyW - legW - 1;
                            legAtXRight = x + 1;
                        }

                        int legXDefault = frameTable[legIndex][0] * -1;
                        int legYDefault = frameTable[legIndex][1] * -1;
                        int legH = frameTable[legIndex][3]; // HEIGHT

                        // Legs are drawn first and overlap the body by 8 pixels, so the body
                        // covers their top.
                        if (facing == 0) {
                            g.drawImageClippedFlipped(sheet, legAtXLeft - camX,
                                    y + bodyH - 8 - camY, legW, legH, legXDefault,
                                    legYDefault, 0);
                            g.drawImageClippedFlipped(sheet, x - camX, y - camY, bodyW,
                                    bodyH, bodyXDefault, bodyYDefault, 0);

                            // Except in the hit section, a front part is added beside the body:
                            // row 4 for walking, and row 5 for sections 6 to 8. Section 7 also
                            // adds row 9 at y - 4, and section 8 adds row 10 at y - 8.
                            if (sec != 4) {
                                if (sec == 6 || sec == 7 || sec == 8) {
                                    int bodyExtraXDefault = frameTable[5][0] * -1;
                                    int bodyExtraYDefault = frameTable[5][1] * -1;
                                    int bodyExtraW = frameTable[5][2]; // WIDTH
                                    int bodyExtraH = frameTable[5][3]; // HEIGHT

                                    // Facing left, these front parts are placed left of x by their
                                    // own width. Facing right, they start at the body's right
                                    // edge, x plus the body width.
                                    g.drawImageClippedFlipped(sheet, x - bodyExtraW
                                            - camX, y - camY, bodyExtraW,
                                            bodyExtraH, bodyExtraXDefault,
                                            bodyExtraYDefault, 0);

                                    if (sec == 7) {
                                        int mouthExtraXDefault = frameTable[9][0] * -1;
                                        int mouthExtraYDefault = frameTable[9][1] * -1;
                                        int mouthExtraW = frameTable[9][2]; // WIDTH
                                        int mouthExtraH = frameTable[9][3]; // HEIGHT

                                        g.drawImageClippedFlipped(sheet, x - mouthExtraW
                                                - camX, y - 4 - camY, mouthExtraW,
                                                mouthExtraH, mouthExtraXDefault,
                                                mouthExtraYDefault, 0);
                                    } else if (sec == 8) {
                                        int mouthExtraXDefault = frameTable[10][0] * -1;
                                        int mouthExtraYDefault = frameTable[10][1] * -1;
                                        int mouthExtraW = frameTable[10][2]; // WIDTH
                                        int mouthExtraH = frameTable[10][3]; // HEIGHT

                                        g.drawImageClippedFlipped(sheet, x - frameTable[9][2]
                                                - camX, y - 8 - camY, mouthExtraW,
                                                mouthExtraH, mouthExtraXDefault,
                                                mouthExtraYDefault, 0);
                                    }
                                } else {
                                    int mouthExtraXDefault = frameTable[4][0] * -1;
                                    int mouthExtraYDefault = frameTable[4][1] * -1;
                                    int mouthExtraW = frameTable[4][2]; // WIDTH
                                    int mouthExtraH = frameTable[4][3]; // HEIGHT

                                    g.drawImageClippedFlipped(sheet, x - mouthExtraW
                                            - camX, y - camY, mouthExtraW, mouthExtraH,
                                            mouthExtraXDefault, mouthExtraYDefault, 0);
                                }
                            }
                        } else {
                            g.drawImageClipped(sheet, legAtXRight - camX,
                                    y + bodyH - 8 - camY, legW, legH, legXDefault,
                                    legYDefault);
                            g.drawImageClipped(sheet, x - camX, y - camY, bodyW,
                                    bodyH, bodyXDefault, bodyYDefault);

                            if (sec != 4) {
                                if (sec == 6 || sec == 7 || sec == 8) {
                                    int bodyExtraXDefault = frameTable[5][0] * -1;
                                    int bodyExtraYDefault = frameTable[5][1] * -1;
                                    int bodyExtraW = frameTable[5][2]; // WIDTH
                                    int bodyExtraH = frameTable[5][3]; // HEIGHT

                                    g.drawImageClipped(sheet, x + bodyW
                                            - camX, y - camY, bodyExtraW,
                                            bodyExtraH, bodyExtraXDefault,
                                            bodyExtraYDefault);

                                    if (sec == 7) {
                                        int mouthExtraXDefault = frameTable[9][0] * -1;
                                        int mouthExtraYDefault = frameTable[9][1] * -1;
                                        int mouthExtraW = frameTable[9][2]; // WIDTH
                                        int mouthExtraH = frameTable[9][3]; // HEIGHT

                                        g.drawImageClipped(sheet, x + bodyW
                                                - camX, y - 4 - camY, mouthExtraW,
                                                mouthExtraH, mouthExtraXDefault,
                                                mouthExtraYDefault);

                                    } else if (sec == 8) {
                                        int mouthExtraXDefault = frameTable[10][0] * -1;
                                        int mouthExtraYDefault = frameTable[10][1] * -1;
                                        int mouthExtraW = frameTable[10][2]; // WIDTH
                                        int mouthExtraH = frameTable[10][3]; // HEIGHT

                                        g.drawImageClipped(sheet, x + bodyW
                                                - camX, y - 8 - camY, mouthExtraW,
                                                mouthExtraH, mouthExtraXDefault,
                                                mouthExtraYDefault);

                                    }
                                } else {
                                    int mouthExtraXDefault = frameTable[4][0] * -1;
                                    int mouthExtraYDefault = frameTable[4][1] * -1;
                                    int mouthExtraW = frameTable[4][2]; // WIDTH
                                    int mouthExtraH = frameTable[4][3]; // HEIGHT

                                    g.drawImageClipped(sheet, x + bodyW
                                            - camX, y - camY, mouthExtraW, mouthExtraH,
                                            mouthExtraXDefault, mouthExtraYDefault);
                                }
                            }
                        }

                        break;
                    }
                    case 5: { // knocked down
                        sheet = 7;

                        int candXDefault = frameTable[0][0] * -1;
                        int candYDefault = frameTable[0][1] * -1;
                        int candW = frameTable[0][2]; // WIDTH
                        int candH = frameTable[0][3]; // HEIGHT

                        if (facing == 0) {
                            g.drawImageClippedFlipped(sheet, x - camX, y - camY, candW,
                                    candH, candXDefault, candYDefault, 0);
                        } else {
                            g.drawImageClipped(sheet, x - camX, y - camY, candW,
                                    candH, candXDefault, candYDefault);
                        }
                        break;
                    }
                }
                break;
            }
            // The boss walk uses row 7 at the top, with rows 1 to 4 for sections 0 to 3 drawn one
            // pixel up into its bottom.
            case 7: {
                switch (sec) {
                    case 0: // walking
                    case 1:
                    case 2:
                    case 3: {
                        sheet = 8;

                        int legXDefault = frameTable[7][0] * -1;
                        int legYDefault = frameTable[7][1] * -1;
                        int legW = frameTable[7][2]; // WIDTH
                        int legH = frameTable[7][3]; // HEIGHT

                        int atX = 0;
                        int headW = 0;
                        int headX = 0;
                        int offset2 = 0;
                        // Facing left, the lower part is right-aligned under row 7 and shifted by
                        // minus offset2. Facing right, it starts at x + offset2. Section 0
                        // therefore shifts 3 pixels right facing left and 3 pixels left facing
                        // right.
                        if (sec == 0) {
                            atX = 1;
                            headW = frameTable[1][2];
                            headX = x + 3 + legW - headW;
                            offset2 = -3;
                        } else if (sec == 1) {
                            atX = 2;
                            headW = frameTable[2][2];
                            headX = x + legW - headW;
                            offset2 = 0;
                        } else if (sec == 2) {
                            atX = 3;
                            headW = frameTable[3][2];
                            headX = x + 1 + legW - headW;
                            offset2 = -1;
                        } else if (sec == 3) {
                            atX = 4;
                            headW = frameTable[4][2];
                            headX = x - 1 + legW - headW;
                            offset2 = 1;
                        }

                        int head2XDefault = frameTable[atX][0] * -1;
                        int head2YDefault = frameTable[atX][1] * -1;
                        int atH = frameTable[atX][3]; // HEIGHT

                        if (facing == 0) {
                            g.drawImageClippedFlipped(sheet, x - camX, y - camY, legW,
                                    legH, legXDefault, legYDefault, 0);
                            g.drawImageClippedFlipped(sheet, headX - camX, y + legH - 1
                                    - camY, headW, atH, head2XDefault,
                                    head2YDefault, 0);
                        } else {
                            g.drawImageClipped(sheet, x - camX, y - camY, legW,
                                    legH, legXDefault, legYDefault);
                            g.drawImageClipped(sheet, x + offset2 - camX, y
                                    + legH - 1 - camY, headW, atH, head2XDefault,
                                    head2YDefault);

                        }
                        break;
                    }
                    case 4: { // hit
                        sheet = 8;

                        // The boss hit pose is row 9 with row 1 drawn 3 pixels up into its bottom.
                        // It is right-aligned less 1 pixel when facing left, and placed at x + 1
                        // when facing right.
                        int bodyXDefault = frameTable[9][0] * -1;
                        int bodyYDefault = frameTable[9][1] * -1;
                        int bodyW = frameTable[9][2]; // WIDTH
                        int bodyH = frameTable[9][3]; // HEIGHT

                        int shoulderXDefault = frameTable[1][0] * -1;
                        int shoulderYDefault = frameTable[1][1] * -1;
                        int shoulderW = frameTable[1][2]; // WIDTH
                        int shoulderH = frameTable[1][3]; // HEIGHT

                        int headX = x - 1 + bodyW - shoulderW;
                        int offset2 = 1;
                        if (facing == 0) {
                            g.drawImageClippedFlipped(sheet, x - camX, y - camY, bodyW,
                                    bodyH, bodyXDefault, bodyYDefault, 0);
                            g.drawImageClippedFlipped(sheet, headX - camX, y + bodyH - 3
                                    - camY, shoulderW, shoulderH, shoulderXDefault,
                                    shoulderYDefault, 0);
                        } else {
                            g.drawImageClipped(sheet, x - camX, y - camY, bodyW,
                                    bodyH, bodyXDefault, bodyYDefault);

                            g.drawImageClipped(sheet, x + offset2 - camX, y
                                    + bodyH - 3 - camY, shoulderW, shoulderH,
                                    shoulderXDefault, shoulderYDefault);
                        }
                        break;
                    }
                    case 5: { // knocked down
                        sheet = 8;

                        int candXDefault = frameTable[0][0] * -1;
                        int candYDefault = frameTable[0][1] * -1;
                        int candW = frameTable[0][2]; // WIDTH
                        int candH = frameTable[0][3]; // HEIGHT

                        if (facing == 0) {
                            g.drawImageClippedFlipped(sheet, x - camX, y - camY, candW,
                                    candH, candXDefault, candYDefault, 0);
                        } else {
                            g.drawImageClipped(sheet, x - camX, y - camY, candW,
                                    candH, candXDefault, candYDefault);
                        }
                        break;
                    }
                    case 7: // shooting mode
                    case 9: { // waiting mode
                        sheet = 8;

                        // Section 9 (wait) uses row 8 on top and section 7 uses row 6, both with
                        // row 1 below.
                        int s = 0;
                        if (sec == 9) {
                            s = 8;
                        } else {
                            s = 6;
                        }

                        int mouthXDefault = frameTable[s][0] * -1;
                        int mouthYDefault = frameTable[s][1] * -1;
                        int mouthW = frameTable[s][2]; // WIDTH
                        int mouthH = frameTable[s][3]; // HEIGHT

                        int clawsXDefault = frameTable[1][0] * -1;
                        int clawsYDefault = frameTable[1][1] * -1;
                        int clawsW = frameTable[1][2]; // WIDTH
                        int clawsH = frameTable[1][3]; // HEIGHT

                        int mouthAtX;
                        int clawsAtX;
                        int offset2;
                        // Facing right, the lower part starts at x - 3 for wait or x - 5
                        // otherwise. Facing left, both parts shift by offset2, so the lower part
                        // lands at x + 6 + mouthW - clawsW for wait, or at x + mouthW - clawsW
                        // otherwise.
                        if (sec == 9) {
                            mouthAtX = x + 3 + mouthW - clawsW;
                            clawsAtX = x - 3;
                            offset2 = 3;
                        } else {
                            mouthAtX = x + 5 + mouthW - clawsW;
                            clawsAtX = x - 5;
                            offset2 = -5;
                        }

                        if (facing == 0) {
                            g.drawImageClippedFlipped(sheet, x + offset2 - camX, y - camY,
                                    mouthW, mouthH, mouthXDefault, mouthYDefault, 0);
                            g.drawImageClippedFlipped(sheet, mouthAtX + offset2 - camX,
                                    y + mouthH - 1 - camY, clawsW, clawsH, clawsXDefault,
                                    clawsYDefault, 0);

                        } else {
                            g.drawImageClipped(sheet, x - camX, y - camY, mouthW,
                                    mouthH, mouthXDefault, mouthYDefault);

                            g.drawImageClipped(sheet, clawsAtX - camX, y + mouthH
                                    - 1 - camY, clawsW, clawsH, clawsXDefault,
                                    clawsYDefault);
                        }
                        break;
                    }

                    case 6: // shooting mode
                    case 8: { // charging mode
                        sheet = 8;

                        // Shooting and charging draw only row 5. updateBounds gives the boss a
                        // hitbox of row 5's width minus 30 starting at x.
                        int mouthXDefault0 = frameTable[5][0] * -1;
                        int mouthYDefault0 = frameTable[5][1] * -1;
                        int mouthW0 = frameTable[5][2]; // WIDTH
                        int mouthH0 = frameTable[5][3]; // HEIGHT

                        // Facing left, the image starts 30 pixels left of x, so its extra 30
                        // pixels lie ahead of the hitbox on that side. Facing right, those pixels
                        // fall past the hitbox's right edge. Either way, that is where the 30-wide
                        // attack box of phases 1 and 3 sits.
                        int mouthXOffset = x - 30;
                        if (facing == 0) {
                            g.drawImageClippedFlipped(sheet, mouthXOffset - camX, y
                                            - camY, mouthW0, mouthH0,
                                    mouthXDefault0, mouthYDefault0, 0);
                        } else {
                            g.drawImageClipped(sheet, x - camX, y - camY, mouthW0,
                                    mouthH0, mouthXDefault0, mouthYDefault0);
                        }
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Draws the enemy's small icon framed by a white 12x12 rectangle.
      */
    public final void drawIcon(GameGraphics g, int camX, int camY) {
        // Here camX and camY are used as the screen position, not subtracted. The icon is drawn
        // one pixel inside a 12 by 12 outline.
        switch (type) {
            case 0:
            case 1:
            case 2: {
                // Types 0 to 6 draw a whole image (18, 19 or 20 by type group), using the image's
                // own size. A type without a case draws only the outline.
                g.drawImageClippedFlipped(18, camX + 1, camY + 1, g.imageWidth(18),
                        g.imageHeight(18), 0, 0, 0);

                break;
            }
            case 3:
            case 4: {
                g.drawImageClippedFlipped(19, camX + 1, camY + 1, g.imageWidth(19),
                        g.imageHeight(19), 0, 0, 0);

                break;
            }
            case 6: {
                g.drawImageClippedFlipped(20, camX + 1, camY + 1, g.imageWidth(20),
                        g.imageHeight(20), 0, 0, 0);

                break;
            }
            case 7: {

                // The boss icon is a 10 by 10 cut from sheet 8. Its x offset is row 6's column 0
                // minus 5 without negation, while its y offset is negated as elsewhere.
                int head3XDefault = frameTable[6][0] - 5;
                int head3YDefault = frameTable[6][1] * -1;

                g.drawImageClippedFlipped(8, camX + 1, camY + 1, 10, 10,
                        head3XDefault + 1, head3YDefault + 1, 0);

                break;
            }
            default:
                break;
        }
        g.setClip(0, 0, 128, 128);
        g.setRgbColor(255, 255, 255);
        g.drawRect(camX, camY, 12, 12);
    }

    /**
     * Runs AI patterns for enemies.
      */
    public final void updateAi(PlayerSprite player) {
        // Nothing changes while hp is zero or less, or while the enemy is knocked down. The flags
        // keep whatever values the hit handling in update left.
        if (hp > 0 && state != 3) {

                // On stage 3 the enemy only waits and fires.
                if( level.getStage() == 3 ) {
                        // On stage 3, aiState 0 waits 21 calls and then advances when
                        // GameEngine.randomInt(4) returns less than 3; otherwise it waits another
                        // 21 calls. aiState 1 then requests fire.
                        switch (aiState) {
                        case 0:
                        	aiTimer++;
                        	if ( aiTimer > 20 ) {
                        	 	aiTimer = 0;
                            	int random = GameEngine.randomInt(4);
                            	if ( random < 3 || aiTimer >= 20 ) {
                        			aiState++;
                            	}
							}
                            break;
                        case 1:
                        	// fireRequested is set on each of 11 calls and is not cleared when the
                        	// timer runs out. update clears it when the phase 2 action ends.
                        	fireRequested = true;
                        	aiTimer++;
                            if (aiTimer > 10) {
                                aiTimer = 0;
                                aiState++;
                            }
                        	break;
                    }
                    // The stage 3 loop has two states, so any value past 1 wraps back to waiting.
                    if(aiState > 1) {
                        aiState = 0;
                    }
                } else {

            // On other stages the cycle is approach, then react to the player's attack, shoot,
            // fire and charge. aiState above 4 wraps to 0 after the switch.
            switch (aiState) {
                case 0:
                    // The enemy walks toward the player by comparing the left edges of the two
                    // hitboxes, and sets facing directly so it turns at once.
                    if (hitBox[0] < player.hitBox[0]) {
                        movingRight = true;
                        facing = 1;
                        movingLeft = false;

                        /** Close enough to the player: end the approach. */
                        if (hitBox[0] + hitBox[2] > player.hitBox[0] - 10) {
                            // Within a 10 pixel gap of the player's box, the timer is forced past
                            // 50 so the check below ends the approach on this same call. For
                            // example, an enemy box from 40 to 60 against a player at 65
                            // qualifies, because 60 > 55.
                            aiTimer = 51;
                        }
                    } else {
                        movingLeft = true;
                        facing = 0;
                        movingRight = false;

                        if (hitBox[0] < player.hitBox[0] + player.hitBox[2] + 10) {
                            aiTimer = 51;
                        }
                    }

                    // If the player is never reached, the approach ends after about 51 calls. The
                    // movement flags are dropped so update stops walking.
                    if (aiTimer > 50) {
                        aiTimer = 0;
                        aiState++;

                        movingLeft = movingRight = false;
                    } else {
                        aiTimer++;
                    }
                    break;
                case 1:
                    clearActions();

                    // While the player is attacking, playerNearby is held for 11 calls, which puts
                    // the boss in its wait pose, and the cycle then moves on to shooting.
                    if (player.attacking) {
                        playerNearby = true;
                    } else {
                        aiTimer = 0;
                        // If the player is not attacking, the next step is chosen at random as
                        // randomInt(5) + 1. The timer restarts and is incremented to 1 before the
                        // chosen step begins.
                        int random = GameEngine.randomInt(5);
                        aiState = random + 1;
                        playerNearby = false;
                    }

                    if (aiTimer > 10) {
                        aiTimer = 0;
                        aiState++;

                        playerNearby = false;
                    } else {
                        aiTimer++;
                    }
                    break;
                case 2:
                    clearActions();

                    // Each action step raises one flag for 11 calls and clears it on the 12th as
                    // it advances. clearActions above keeps the movement flags off, so the enemy
                    // stands still while acting.
                    shooting = true;

                    if (aiTimer > 10) {
                        aiTimer = 0;
                        aiState++;

                        shooting = false;
                    } else {
                        aiTimer++;
                    }

                    break;
                case 3:
                    clearActions();

                    fireRequested = true;

                    if (aiTimer > 10) {
                        aiTimer = 0;
                        aiState++;

                        fireRequested = false;
                    } else {
                        aiTimer++;
                    }
                    break;
                case 4:
                    clearActions();

                    charging = true;

                    if (aiTimer > 10) {
                        aiTimer = 0;
                        aiState++;

                        charging = false;
                    } else {
                        aiTimer++;
                    }
                    break;
                case 5:
                    clearActions();
                    if (aiTimer > 10) {
                        aiTimer = 0;
                        aiState++;
                    } else {
                        aiTimer++;
                    }
                    break;
            }

            // Wraps the cycle back to the approach after charging, or whenever the random choice
            // above goes past 4.
            if (aiState > 4)
            {
                aiState = 0;
            }
        }
        }
    }

    /**
     * Returns the pixel bottom edge of the enemy.
      */
    public final int getBottom() {
        // Uses the hitbox height, so the result matches the pose set by the latest updateBounds.
        return y + hitBox[3];
    }

    /**
     * Moves the enemy so its bottom edge is at the given Y.
      */
    public final void setBottom(int b) {
        // Places y so that y + hitBox[3] equals b. The result follows the current pose height,
        // which updateBounds sets just before update calls this.
        y = b - hitBox[3];
    }
}
