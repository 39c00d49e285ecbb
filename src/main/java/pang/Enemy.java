/*
 * Simulates one enemy with three behaviours chosen by type 0, 1 or 2, which read the WALKER_,
 * SHOOTER_ and FLYER_ tables. Each tick, update counts down cooldown, tests bubble hits and player
 * contact, runs the movement routine for its type, and then advances the animation; render draws
 * the result. kind picks the animation row, while state, phase and the timers pick the current
 * step of each behaviour. Bubble hits and onKilled move an enemy through its hit and dying states.
 * The enemy clears alive itself when it finishes dying or leaves the screen, and it reads and
 * writes shared game state kept as statics on PangCanvas.
 */
package pang;

public class Enemy implements Constants {

    /**
     * Position in the current kind's frame row; setKind resets it and advanceFrame moves it on
     * every second tick.
     */
    public byte frameIndex;

    /**
     * Frame whose sprite is currently shown; flyer movement and render read it because frameIndex
     * may already have moved on.
     */
    public byte lastFrame;

    /**
     * savedFrame, savedPhase and savedTimer hold a flyer's animation, phase and timer while it
     * pauses after a bubble hit; nextPhase restores them.
     */
    public byte savedFrame;

    /**
     * Length of the current frame row; frameIndex wraps to 0 when it reaches this value.
     */
    public byte frameCount;

    /**
     * Animation row within the type's tables, set only through setKind; the shooter also branches
     * its movement on it.
     */
    public byte kind;

    // Four shot slots of (x, y, age); an age of 0 marks a free slot.
    public short[] shots;

    /**
     * 0 is the normal state, and hits and onKilled raise it to 1 and then 2; a walker reaches 3
     * after landing from state 2.
     */
    public byte state;

    public boolean alive;

    public int x;

    public int y;

    /**
     * 1 means heading toward negative x and 2 toward positive x, as aimAt and the walker's
     * movement show.
     */
    public byte facing;

    public byte type;

    /**
     * Step within the shooter's or flyer's action cycle; phase 3 marks a flyer that is paused or
     * dying and a shooter walking off for good.
     */
    public byte phase;

    public byte savedPhase;

    /**
     * Sprite to draw; its width and height are read from SPRITE_SIZES at 2*sprite and 2*sprite+1
     * for every hit box and draw offset.
     */
    public byte sprite;

    public byte hitCount;

    public short dx;

    public short dy;

    /**
     * Upward speed of a walker in state 2: it starts at 7 and drops by 1 every second tick, so y
     * rises and then falls in an arc.
     */
    public byte fallSpeed;

    public short timer;

    /**
     * For a walker, the span during which it bounces off the screen edges and the delay before
     * landing or removal; for a shooter, the count of extra hops after its first hit.
     */
    public short waitTimer;

    public short savedTimer;

    /**
     * Ticks during which bubble hits are ignored; update decrements it before testing hits.
     */
    public byte cooldown;

    /**
     * The sprite comes from frameIndex before it advances. Frames advance only on even ticks, so
     * each frame lasts two ticks, which is why timers elsewhere use frame counts times 2.
     */
    private void advanceFrame() {
        if (type == 0) {
            sprite = WALKER_FRAMES[kind][frameIndex];
        } else if (type == 1) {
            sprite = SHOOTER_FRAMES[kind][frameIndex];
        } else if (type == 2) {
            sprite = FLYER_FRAMES[kind][frameIndex];
        }
        lastFrame = frameIndex;
        if ((PangCanvas.frameTick % 2) == 0 && ++frameIndex == frameCount) {
            // A walker in state 3 is removed when its animation completes.
            if (type == 0 && state == 3) {
                alive = false;
            }
            frameIndex = 0;
        }
    }

    /**
     * Flyer phase machine, run when timer runs out. Phase 0 becomes the loop for (count - 1) * 2
     * ticks, which is one pass of the loop animation; the loop then becomes a 50-tick exit to the
     * right. In later phases, state 1 restores the saved values and state 2 removes the flyer;
     * phase 2 in state 0 changes nothing.
     */
    private void nextPhase() {
        if (phase == 0) {
            phase = 1;
            setKind((byte) 1);
            timer = (short) ((FLYER_FRAME_COUNTS[1] - 1) * 2);
        } else if (phase == 1) {
            facing = 2;
            phase = 2;
            setKind((byte) 0);
            timer = 50;
        } else if (state == 1) {
            phase = savedPhase;
            setKind(phase == 2 ? 0 : phase);
            frameIndex = savedFrame;
            state = 0;
            timer = savedTimer;
        } else if (state == 2) {
            alive = false;
        }
    }

    /**
     * Sets facing, timer and a per-tick step so the longer axis moves about speed pixels a tick.
     * Example: from (50,30) to (10,40) at speed 4, deltas are -40 and 10, facing becomes 1, timer
     * 10, dx -4 and dy 1.
     */
    private void aimAt(int targetX, int targetY, int speed) {
        int deltaX = targetX - x;
        int deltaY = targetY - y;
        facing = 2;
        if (deltaX < 0) {
            facing = 1;
        }
        int absDeltaX = deltaX;
        if (absDeltaX < 0) {
            absDeltaX = -absDeltaX;
        }
        int absDeltaY = deltaY;
        if (absDeltaY < 0) {
            absDeltaY = -absDeltaY;
        }

        int dominantDelta = absDeltaX;
        if (absDeltaX < absDeltaY) {
            dominantDelta = absDeltaY;
        }

        timer = (byte) (dominantDelta / speed);
        // Keeps the divisor nonzero when the target is closer than one step.
        if (timer == 0) {
            timer = 1;
        }

        dx = (short) (deltaX / timer);
        dy = (short) (deltaY / timer);
    }

    /**
     * Tests the box against each bubble and acts on the first one it overlaps, then returns.
     */
    private void checkBubbleHit() {
        // Only an enemy in state 0 with no cooldown is tested, except a state-3 walker, which is
        // tested regardless of cooldown.
        if ((state != 0 || cooldown != 0) && (type != 0 || state != 3)) {
            return;
        }

        for (int i = 0; i < PangCanvas.bubbleCount; i++) {
            int attackX = x - (SPRITE_SIZES[(sprite << 1)] >> 1);
            int attackY = y - (SPRITE_SIZES[(sprite << 1) | 0x1] >> 1);
            int attackW = SPRITE_SIZES[(sprite << 1)];
            int attackH = SPRITE_SIZES[(sprite << 1) | 0x1];

            // A state-3 walker is drawn as two copies starting at x - w, so its box starts 5
            // pixels in from that drawing's left and top, with width (w - 5) / 2 and height h - 5.
            if (type == 0 && state == 3) {
                attackX = (x - SPRITE_SIZES[(sprite << 1)] + 5);
                attackY = (attackY + 5);
                attackW = (SPRITE_SIZES[(sprite << 1)] - 5) >> 1;
                attackH = attackH - 5;
            }

            if (PangCanvas.bubbles[i].intersects(attackX, attackY, attackW, attackH)) {
                if (type == 0) {
                    // The walker only splits the bubble; in state 0 the 20-tick cooldown blocks
                    // another split.
                    cooldown = 20;
                    PangCanvas.bubbles[i].split();
                }

                if (type == 1) {
                    cooldown = 20;
                    PangCanvas.bubbles[i].split();
                    onKilled();
                    return;
                }

                // A flyer does not split the bubble. It pauses in phase 3, where flyForward does
                // not move it, for 18 ticks before nextPhase restores it. Every alive flyer in the
                // first four enemy slots, this one included, then ignores bubbles for 100 ticks.
                if (type == 2) {
                    savedFrame = frameIndex;
                    setKind((byte) 2);
                    state = 1;
                    savedPhase = phase;
                    phase = 3;
                    savedTimer = timer;
                    timer = 18;
                    for (int j = 0; j < 4; j++) {
                        if (PangCanvas.enemies[j].type == 2 && PangCanvas.enemies[j].alive) {
                            PangCanvas.enemies[j].cooldown = 100;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Walkers never hurt on contact. A collidesWith result of 3 starts damageTimer at 60, and no
     * contact counts again until it is back to 0.
     */
    private void checkContact() {
        if (state != 2 && PangCanvas.damageTimer == 0 && type != 0) {
            int sx = x - (SPRITE_SIZES[(sprite << 1)] >> 1);
            int sy = y - (SPRITE_SIZES[(sprite << 1) | 0x1] >> 1);
            int sw = SPRITE_SIZES[(sprite << 1)];
            int sh = SPRITE_SIZES[(sprite << 1) | 0x1];
            if (PangCanvas.instance.collidesWith(sx, sy, sw, sh) == 3) {
                PangCanvas.damageTimer = 60;
            }
        }
    }

    /**
     * Returns true when standing on something. The row uses sprite 0's height (SPRITE_SIZES[1])
     * whatever the current sprite, and the tile tested is in the next row down. Rows from 0x15 on
     * keep tile -1, which counts as solid.
     */
    private boolean moveAlongGround() {
        boolean grounded = true;
        short tileX = (short) (x / TILE_SIZE[0]);
        short tileY = (short) ((y + (SPRITE_SIZES[0x1] >> 1) - TILE_SIZE[1])
                / TILE_SIZE[1]);
        short tile = -0x1;
        if (tileY < 0x15) {
            // Tile below the feet; outside the map's columns counts as empty.
            tile = ((tileX >= 0) && (tileX < 0x1C))
                    ? (short) (PangCanvas.tileMap[(((tileY + 1) * 0x1D) + tileX)] & 0x1F) : 0x0;
        }
        if (tile == 0) {
            y += SPEED_Y[type];
            if (kind != 1 && state == 0) {
                setKind((byte) 1);
            }
            grounded = false;
        } else if (kind != 0 && tile != 23 && tile != 24
                && tile != 25) {
            // Places the feet on the top of the row below.
            y = ((tileY + 1) * TILE_SIZE[1]) - (SPRITE_SIZES[1] >> 1);
            if (state == 0) {
                setKind((byte) 0);
            }
        }
        return grounded;
    }

    /**
     * Slot i occupies indices 3i to 3i+2, so slot 2 uses 6, 7 and 8. When all four slots are busy,
     * no shot is added.
     */
    private void addShot() {
        for (int i = 0; i < 4; i++) {
            if (shots[((i * 3) + 2)] == 0) {
                shots[((i * 3) + 0x0)] = (short) x;
                shots[((i * 3) + 1)] = (short) y;
                shots[((i * 3) + 2)] = 1;
                break;
            }
        }
    }

    /**
     * Shooter decision, run when its timer expires outside phase 3.
     */
    private void chooseAction() {
        if (kind == 0) {
            setKind((byte) 4);
            // Kind-4 movement ignores dx and dy, so only the timer from aimAt matters: about
            // |target y - y| / SPEED_Y ticks of descent.
            aimAt(x, PangCanvas.randomInt(30) + 60, SPEED_Y[type]);
            phase = 0;
            return;
        }
        // Cycles phase 0 to a spiral for a random time, phase 1 to a straight flight at speed 4
        // toward a random point, then phase 2 to a kind-2 hover with phase back at 0.
        if (kind == 4 || phase != 0) {
            if (phase == 0) {
                setKind((byte) 1);
                timer = (byte) (PangCanvas.randomInt(40) + 20);
                phase = 1;
                return;
            }
            if (phase == 1) {
                setKind((byte) 1);
                aimAt((PangCanvas.randomInt(40) * 2) + 20, PangCanvas.randomInt(10) + 10, 4);
                phase = 2;
                return;
            }
            if (phase == 2) {
                setKind((byte) 2);
                timer = (byte) (PangCanvas.randomInt(40) + 20);
                phase = 0;
                return;
            }
            return;
        }
        if (kind == 2) {
            // When randomInt(100) is below 30 it descends again. Otherwise it walks sideways in
            // phase 3, where chooseAction never runs again, until it leaves the screen.
            if (PangCanvas.randomInt(100) < 0x1E) {
                setKind((byte) 4);
                aimAt(x, PangCanvas.randomInt(30) + 60, SPEED_Y[type]);
                phase = 0;
            } else {
                setKind((byte) 1);
                phase = 3;
            }
        } else if (state == 1) {
            // onKilled sets waitTimer to 4, so the tests see 4, 3, 2 and 1 and give four more hops
            // at speed 8; the next expiry finds 0 and the shooter recovers.
            if ((waitTimer--) != 0) {
                aimAt((PangCanvas.randomInt(40) * 2) + 20, PangCanvas.randomInt(40) + 10, 8);
                phase = 0;
                return;
            }

            setKind((byte) 2);
            timer = (byte) (PangCanvas.randomInt(40) + 20);
            phase = 0;
            state = 0;
        } else if (state == 2) {
            alive = false;
        }
    }

    /**
     * Restarts the animation and loads frameCount and the first sprite, so sprite is valid before
     * the next advanceFrame.
     */
    private void setKind(byte value) {
        kind = value;
        frameIndex = 0;
        lastFrame = 0;
        if (type == 0) {
            frameCount = WALKER_FRAME_COUNTS[kind];
            sprite = WALKER_FRAMES[kind][frameIndex];
        } else if (type == 1) {
            frameCount = SHOOTER_FRAME_COUNTS[kind];
            sprite = SHOOTER_FRAMES[kind][frameIndex];
        } else if (type == 2) {
            frameCount = FLYER_FRAME_COUNTS[kind];
            sprite = FLYER_FRAMES[kind][frameIndex];
        }
    }

    public void spawn(int x, int y, byte type, byte direction,
            byte initialTimer) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.facing = direction;
        state = 0;
        cooldown = 0;
        setKind((byte) 0);
        hitCount = 0;
        if (this.type == 0) {
            // The walker bounces between the screen edges until this countdown ends.
            waitTimer = (short) (100 + PangCanvas.randomInt(50));
        } else if (this.type == 1) {
            shots = new short[6 * 2];
            for (int i = 0; i < 6 * 2; i++) {
                shots[i] = 0;
            }
            // One pass of its first animation at two ticks a frame; cooldown is set the same, so
            // the shooter cannot be hit meanwhile.
            timer = (byte) (SHOOTER_FRAME_COUNTS[0] * 2);
            cooldown = (byte) timer;
            phase = 0;
        } else if (this.type == 2) {
            timer = initialTimer;
            phase = 0;
        }
        alive = true;
    }

    public void onKilled() {
        // Example: levelIndex 8 adds 500 + 4000 / 40 = 600. Calls in states not handled below
        // change only the score.
        PangCanvas.score += 500 + ((500 * PangCanvas.levelIndex) / 40);
        if (type == 0) {
            // The first call stuns the walker for 30 ticks in state 1. The second knocks it into
            // the state-2 arc with fallSpeed 7.
            if (state == 0) {
                PangCanvas.instance.playMusic(PangCanvas.breakBrickMusic);
                state = 1;
                timer = (30);
                setKind((byte) 2);
                return;
            }
            if (state == 1) {
                state = 2;
                fallSpeed = (7);
                waitTimer = (10);
                setKind((byte) 3);
                return;
            }
        } else if (type == 1) {
            // The first hit starts the state-1 hop sequence. The second plays kind 5 with timer
            // set to its length; chooseAction then removes the shooter because state is 2.
            if (kind != 0 && state == 0) {
                hitCount++;
                phase = 0;
                if (hitCount == 1) {
                    PangCanvas.instance.playMusic(PangCanvas.breakBrickMusic);
                    setKind((byte) 3);
                    aimAt((PangCanvas.randomInt(40) * 2) + 20, PangCanvas.randomInt(40) + 10, 6);
                    waitTimer = 4;
                    state = 1;
                    return;
                }
                PangCanvas.instance.playMusic(PangCanvas.breakBrickMusic);
                timer = (byte) ((SHOOTER_FRAME_COUNTS[5] - 1) * 2);
                setKind((byte) 5);
                state = 2;
                return;
            }
        } else if (type == 2) {
            PangCanvas.instance.playMusic(PangCanvas.breakBrickMusic);
            PangCanvas.flyersLeft--;
            // Only the last flyer gives the extra bonus, for example 2000 + 400 = 2400 at
            // levelIndex 8.
            if (PangCanvas.flyersLeft == 0) {
                PangCanvas.score += 2000 + ((2000 * PangCanvas.levelIndex) / 40);
            }
            // When the death animation's time runs out, nextPhase finds phase 3 and state 2 and
            // removes the flyer.
            timer = (byte) ((FLYER_FRAME_COUNTS[3] - 1) * 2);
            setKind((byte) 3);
            phase = 3;
            state = 2;
        }
    }

    private void flyForward() {
        // timer is tested before it is decremented, so nextPhase runs once it was already 0 or
        // below. Phase 3 has no branch below, so a paused or dying flyer stays in place.
        if ((timer--) <= 0) {
            nextPhase();
        }
        if (phase == 0) {
            x += SPEED_X[2];
            y -= SPEED_Y[2];
        } else if (phase == 1) {
            facing = 2;
            // Faces toward negative x while the loop frame is 3 to 9.
            if (lastFrame > 2 && lastFrame < 10) {
                facing = 1;
            }
            x += LOOP_PATH[(lastFrame << 1)];
            y += LOOP_PATH[((lastFrame << 1) | 0x1)];
        } else if (phase == 2) {
            x += SPEED_X[2];
            y += SPEED_Y[2];
            if (x - (SPRITE_SIZES[(sprite << 1)] >> 1) > SCREEN_SIZE[0]) {
                alive = false;
            }
        }
    }

    /**
     * addShot sets age 1 and the same tick's update raises it to 2; the slot frees when the age
     * passes 4.
     */
    private void updateShots() {
        for (int i = 0; i < 4; i++) {
            if (shots[((i * 3) + 2)] != 0) {
                shots[((i * 3) + 2)]++;
                if (shots[((i * 3) + 2)] > 4) {
                    shots[((i * 3) + 2)] = 0;
                }
            }
        }
    }

    private void updateWalker() {
        if (waitTimer != 0) {
            waitTimer--;
        }
        // State 3 is pinned to the screen bottom, using the height entry at index 0x49, until
        // waitTimer ends.
        if (state == 3) {
            y = SCREEN_SIZE[1] - (SPRITE_SIZES[0x49] >> 1);
            if (waitTimer == 0) {
                alive = false;
            }
        } else if (state == 2) {
            // It can land only after its 10-tick waitTimer runs out, so it first rises clear of
            // the ground.
            if (moveAlongGround() && waitTimer == 0) {
                PangCanvas.instance.playMusic(PangCanvas.breakBrickMusic);
                waitTimer = (10);
                state = 3;
                y = SCREEN_SIZE[1] - (SPRITE_SIZES[0x49] >> 1);
                setKind((byte) 4);
            } else {
                // While airborne in the arc it moves four times SPEED_X sideways, against twice
                // SPEED_X when walking.
                int i = (SPEED_X[type] << 2);
                if (facing == 1) {
                    i = -i;
                }
                x += i;
                if ((PangCanvas.frameTick % 2) == 0) {
                    fallSpeed--;
                }
                y -= fallSpeed;
            }
        } else if (state == 1) {
            moveAlongGround();
            if ((timer--) == 0) {
                state = 0;
                setKind((byte) 0);
            }
        } else {
            if (moveAlongGround()) {
                int i = (SPEED_X[type] << 1);
                if (facing == 1) {
                    i = -i;
                }
                x += i;
            }
        }
        // It bounces off the edges in states 1 and 3, and in state 0 while waitTimer runs.
        // Otherwise it is removed once it passes either edge.
        if (state != 2 && (state != 0 || waitTimer != 0)) {
            if (x - (SPRITE_SIZES[(sprite << 1)] >> 1) < 0 && facing == 1) {
                x = SPRITE_SIZES[(sprite << 1)] >> 1;
                facing = 2;
            } else if (x + (SPRITE_SIZES[(sprite << 1)] >> 1) > SCREEN_SIZE[0] && facing == 2) {
                x = SCREEN_SIZE[0] - (SPRITE_SIZES[(sprite << 1)] >> 1);
                facing = 1;
            }
        } else if (x + (SPRITE_SIZES[(sprite << 1)] >> 1) < 0 || x > SCREEN_SIZE[0]) {
            alive = false;
        }
    }

    /**
     * Hits and contact are checked before moving, and the animation advances last.
     */
    public void update() {
        if (!alive) {
            return;
        }
        if (cooldown != 0) {
            cooldown--;
        }
        checkBubbleHit();
        checkContact();
        if (type == 0) {
            updateWalker();
        } else if (type == 1) {
            updateShooter();
        } else if (type == 2) {
            flyForward();
        }
        advanceFrame();
    }

    private void updateShooter() {
        // phase 3 shooters never choose again, so they keep walking off.
        if ((timer--) <= 0 && phase != 3) {
            chooseAction();
        } else if (kind == 4) {
            // Zigzags: dx is positive while frameTick % 10 is at most 4 and negative after that.
            dx = (short) SPEED_X[type];
            if ((PangCanvas.frameTick % 10) > 4) {
                dx = (short) -dx;
            }
            x += dx;
            y += SPEED_Y[type];
        } else if (kind == 1) {
            if (phase == 1) {
                // timer % 8 picks one of eight SPIRAL_PATH steps; facing 2 walks the table in
                // reverse.
                if (facing == 2) {
                    x += SPIRAL_PATH[((7 - timer % 8) << 1)];
                    y += SPIRAL_PATH[(((7 - timer % 8) << 1) | 0x1)];
                } else {
                    x += SPIRAL_PATH[(((timer % 8) << 1))];
                    y += SPIRAL_PATH[((((timer % 8) << 1) | 0x1))];
                }
            } else if (phase == 2) {
                x += dx;
                y += dy;
            } else if (phase == 3) {
                dx = (short) SPEED_X[type];
                if (facing == 1) {
                    dx = (short) -dx;
                }
                x += dx;
            }
        } else {
            // During the hops after its first hit, it drops a shot each tick while a slot is free.
            if (state == 1) {
                addShot();
                x += dx;
                y += dy;
            }
        }
        updateShots();
        // Removed once its box is fully outside any screen edge.
        if (x + (SPRITE_SIZES[(sprite << 1)] >> 1) < 0 || x - (SPRITE_SIZES[(sprite << 1)] >> 1) > SCREEN_SIZE[0] || y + (SPRITE_SIZES[((sprite << 1) | 0x1)] >> 1) < 0 || y - (SPRITE_SIZES[((sprite << 1) | 0x1)] >> 1) > SCREEN_SIZE[1]) {
            alive = false;
        }
    }

    public void render() {
        if (!alive) {
            return;
        }
        // The final drawSprite argument; render passes 2 for facing 1.
        int facingFrame = 0;
        if (facing == 1) {
            facingFrame = 2;
        }
        if (type == 1) {
            for (int i = 0; i < 4; i++) {
                if (shots[((i * 3) + 2)] != 0) {
                    // Shot sprite is 23 plus its age, centered on the stored point with the same
                    // +1 and +9 offsets used for the enemy.
                    PangCanvas.instance.drawSprite(PangCanvas.screenGraphics, PangCanvas.enemySprite,
                            23 + shots[((i * 3) + 2)], shots[((i * 3) + 0x0)]
                                    - (SPRITE_SIZES[(23 + shots[((i * 3) + 2)]) << 1] >> 1) + 1,
                            shots[((i * 3) + 1)]
                            - (SPRITE_SIZES[((23 + shots[((i * 3) + 2)]) << 1) | 0x1] >> 1) + 9,
                            0x0, 0x0);
                }
            }
        }
        if (type == 2) {
            if (phase == 1) {
                facingFrame = LOOP_TRANSFORMS[lastFrame];
            } else if (phase == 2) {
                facingFrame = 1;
            }
        }
        if (type == 0 && state == 3) {
            // Drawn as two halves, the second one mirrored.
            int drawX = x - SPRITE_SIZES[(sprite << 1)] + 1;
            int drawY = y - (SPRITE_SIZES[(sprite << 1) | 0x1] >> 1) + 9;
            PangCanvas.instance.drawSprite(PangCanvas.screenGraphics, PangCanvas.enemySprite, sprite, drawX,
                    drawY, 0x0, 0x0);
            // The mirrored copy starts one sprite width to the right, so the pair spans 2w around
            // x.
            drawX += SPRITE_SIZES[(sprite << 1)];
            PangCanvas.instance.drawSprite(PangCanvas.screenGraphics, PangCanvas.enemySprite, sprite, drawX,
                    drawY, 0x0, 0x2);
        } else {
            PangCanvas.instance.drawSprite(PangCanvas.screenGraphics, PangCanvas.enemySprite, sprite, x
                    - (SPRITE_SIZES[(sprite << 1)] >> 1) + 1, y
                    - (SPRITE_SIZES[(sprite << 1) | 0x1] >> 1) + 9, 0x0, facingFrame);
        }
    }
}
