/*
 * Moves and draws the player's shot and resolves its hits against tiles, bubbles and enemies,
 * updating PangCanvas's score, items and sounds. launch copies PangCanvas.iconIndex into kind and
 * sets the start position from the player. update and paint then do nothing until launch has set
 * active, and nothing after deactivate. Kinds 0 and 1 are a wire rising from the player's feet.
 * Kind 3 is a wire that sticks where it stops, then expires after two countdowns. Any other kind,
 * 2 in launch, fires four separate projectiles whose x is 16.16 fixed point. update passes
 * positions to checkWall through shotX and shotY, and checkWall writes the stop position back
 * through them.
 */
package pang;

import javax.microedition.lcdui.Graphics;

public class Shooter
implements Constants {
    /**
     * Scratch stop position shared between update and checkWall. shotY is set to -1 after a brick
     * breaks so kind 3 ends instead of sticking.
     */
    private int shotX;
    private int shotY;
    /**
     * Per-projectile state for kind 2: 0 gone, 1 flying, 2 stopped at a wall until its timer runs
     * out.
     */
    public byte[] states;
    /**
     * Countdown per projectile. On reaching zero, update sets its state to 0.
     */
    public byte[] timers;
    public boolean active = false;
    /**
     * Wire bottom at the player's feet, used for the draw clip and the wire-body hit tests.
     */
    public int floorY;
    /**
     * For kind 2, xs hold 16.16 fixed-point values. For the wire kinds, xs[0] is whole pixels. ys
     * are always pixels.
     */
    public int[] xs = new int[4];
    public int[] ys = new int[4];
    public byte animFrame;
    /**
     * Kind 3 stage: 0 rising, 1 stuck for 30 updates, 2 a final 15 updates.
     */
    public byte phase;
    public byte kind;
    public byte waitTicks;

    public Shooter() {
        this.states = new byte[4];
        this.timers = new byte[4];
    }

    /**
     * Returns true when the shot must stop at a side, a solid tile or the top, leaving the stop
     * point in shotX and shotY.
     */
    private boolean checkWall(byte index) {
        boolean hit = false;
        int posX = this.xs[index];
        int posY = this.ys[index];
        // Kind 2 side walls clamp x to half a sprite width inside the play area, kept in 16.16.
        if (posX < 0 && this.kind == 2) {
            this.shotY = posY;
            this.shotX = spriteSizes[20] / 2 << 16;
            hit = true;
        } else if ((posX >> 16) + spriteSizes[20] / 2 >= playArea[0] && this.kind == 2) {
            this.shotY = posY;
            this.shotX = playArea[0] - spriteSizes[20] / 2 << 16;
            hit = true;
        } else {
            // A y of zero or less means the top was reached, so the stop point becomes y 0 at the
            // current x.
            if (posY > 0) {
                if (this.kind == 2) {
                    int x = this.shotX;
                    int y = this.shotY;
                    // Kind 2 probes 8 rows from its tip. For the outer projectiles, x shifts by
                    // 5000/65536, about 0.08 pixel, per probe to follow their slant.
                    for (int i = 0; i < 8; ++i) {
                        if (index == 0) {
                            x -= 5000;
                        } else if (index == 3) {
                            x += 5000;
                        }
                        // Tile column comes from the integer part of x. The tile map is 29 columns
                        // wide.
                        short col = (short)((x >> 16) / tileSize[0]);
                        short row = (short)((y + i) / tileSize[1]);
                        short tile = PangCanvas.tileMap[row * 29 + col];
                        // tile codes 23..25 do not stop a shot
                        if ((tile & 0x1F) != 0 && ((tile & 0x1F) < 23 || (tile & 0x1F) > 25)) {
                            // The projectile stops just under the tile, raised by half its sprite
                            // height.
                            this.shotY = (row + 1) * tileSize[1] - spriteSizes[21] / 2;
                            this.shotX = x;
                            return true;
                        }
                    }
                    return hit;
                }
                // Wire kinds probe 5 rows from the tip in a single column.
                int y = this.shotY;
                short col = (short)(posX / tileSize[0]);
                for (int i = 0; i < 5; ++i) {
                    short row = (short)((y + i) / tileSize[1]);
                    short tile = PangCanvas.tileMap[row * 29 + col];
                    if ((tile & 0x1F) != 0 && ((tile & 0x1F) < 23 || (tile & 0x1F) > 25)) {
                        this.shotY = (row + 1) * tileSize[1];
                        // tile codes below 10 break when hit
                        if ((tile & 0x1F) < 10) {
                            // The brick bonus grows with the level by integer division. For
                            // example, levelIndex 20 gives 500 + 500*20/40 = 750.
                            PangCanvas.score += 500 + 500 * PangCanvas.levelIndex / 40;
                            // Cleared so that a nonzero value after fillTiles means an item should
                            // drop. The value minus one is the item code.
                            PangCanvas.itemFlags = 0;
                            PangCanvas.instance.fillTiles(col, row);
                            PangCanvas.instance.playMusic(PangCanvas.breakBrickMusic);
                            if (PangCanvas.itemFlags != 0) {
                                // Codes 6, and 5 when nextStateFlag is 0, become 8 plus
                                // randomInt(13). Code 4 becomes 5, and 5 otherwise becomes 7.
                                byte item = (byte)(PangCanvas.itemFlags - 1);
                                if (item == 6) {
                                    item = (byte)(8 + PangCanvas.randomInt(13));
                                } else if (item == 4) {
                                    item = 5;
                                } else if (item == 5) {
                                    item = 7;
                                    if (PangCanvas.nextStateFlag == 0) {
                                        item = (byte)(8 + PangCanvas.randomInt(13));
                                    }
                                }
                                PangCanvas.instance.spawnItem(item, posX, y);
                            }
                            // Sentinel read by the kind 3 branch of update to deactivate rather
                            // than stick.
                            this.shotY = -1;
                        }
                        return true;
                    }
                }
                return hit;
            }
            this.shotY = 0;
            this.shotX = posX;
            hit = true;
        }
        return hit;
    }

    /**
     * Skips bubbles that are inactive or whose timer is still running. The first bubble hit is
     * split and scores.
     */
    private boolean checkBubbleHit(byte index) {
        int posX = this.xs[index];
        int posY = this.ys[index];
        for (int i = 0; i < PangCanvas.bubbleCount; ++i) {
            if (!PangCanvas.bubbles[i].active || PangCanvas.bubbles[i].timer != 0) continue;
            if (this.kind == 2) {
                posX = this.shotX;
                posY = this.shotY;
                for (int j = 0; j < 8; ++j) {
                    if (index == 0) {
                        posX -= 5000;
                    } else if (index == 3) {
                        posX += 5000;
                    }
                    // Scales both axes to 1/16 pixel (y shifted left 4, 16.16 x shifted right 12).
                    // A negative result of the bubble's circle equation, using its coefficient
                    // fields, means the point is inside.
                    int dy = posY + j << 4;
                    int dx = posX >> 12;
                    // point lies inside the bubble's circle
                    if (dx * dx + dy * dy + PangCanvas.bubbles[i].shadowX * dx + PangCanvas.bubbles[i].shadowY * dy + PangCanvas.bubbles[i].squaredDistance < 0) {
                        // Kind 2 scores half a bubble's value, and only the hitting projectile
                        // ends. No sound is played here.
                        int points = scoreValues[PangCanvas.bubbles[i].phase] >> 1;
                        PangCanvas.score += points + points * PangCanvas.levelIndex / 40;
                        PangCanvas.bubbles[i].split();
                        this.states[index] = 0;
                        return true;
                    }
                }
                continue;
            }
            // A wire hits when its tip is inside the circle, or when the bubble lies within
            // radius+2 pixels horizontally and its bottom (tileY + radius) is between the tip and
            // floorY.
            int scaledY = posY << 4;
            int scaledX = posX << 4;
            int distanceX = posX - PangCanvas.bubbles[i].tileX;
            if (distanceX < 0) {
                distanceX = -distanceX;
            }
            if (scaledX * scaledX + scaledY * scaledY + PangCanvas.bubbles[i].shadowX * scaledX + PangCanvas.bubbles[i].shadowY * scaledY + PangCanvas.bubbles[i].squaredDistance < 0
                    || distanceX <= PangCanvas.bubbles[i].radius + 2 && posY <= (PangCanvas.bubbles[i].tileY + PangCanvas.bubbles[i].radius) && this.floorY > (PangCanvas.bubbles[i].tileY + PangCanvas.bubbles[i].radius)) {
                short points = scoreValues[PangCanvas.bubbles[i].phase];
                PangCanvas.score += points + points * PangCanvas.levelIndex / 40;
                PangCanvas.bubbles[i].split();
                PangCanvas.instance.playMusic(PangCanvas.breakBrickMusic);
                this.deactivate();
                return true;
            }
        }
        return false;
    }

    private boolean checkEnemyHit(byte index) {
        int posX = this.xs[index];
        if (this.kind == 2) {
            // Kind 2 x is brought from 16.16 to pixels to match the enemy box.
            posX >>= 16;
        }
        int posY = this.ys[index];
        for (int i = 0; i < PangCanvas.enemyCount; ++i) {
            // Only live enemies in state 0 or 1 can be hit.
            if (!PangCanvas.enemies[i].alive || PangCanvas.enemies[i].state > 1) continue;
            int left = PangCanvas.enemies[i].x - (enemySize[0] >> 1);
            int top = PangCanvas.enemies[i].y - (enemySize[1] >> 1);
            // An enemy is hit when the shot x lies within its box and the shot's top has reached
            // the box bottom. Kind 2 must also not be above the box top.
            if (posX < left || posX > left + enemySize[0] || posY > top + enemySize[1]) continue;
            if (this.kind == 2) {
                if (posY < top) continue;
                this.states[index] = 0;
            } else {
                // A wire also needs its bottom at or below the enemy's top edge.
                if (this.floorY < top) continue;
                // The kind 3 shot survives hitting enemies of type 2. Every other case ends the
                // shot.
                if (this.kind == 3) {
                    if (PangCanvas.enemies[i].type != 2) {
                        this.deactivate();
                    }
                } else {
                    this.deactivate();
                }
            }
            // The enemy is killed whenever the hit counts, even when the shot itself continues.
            PangCanvas.enemies[i].onKilled();
            return true;
        }
        return false;
    }

    public void deactivate() {
        this.active = false;
    }

    public void launch() {
        this.kind = PangCanvas.iconIndex;
        this.active = true;
        this.phase = 0;
        this.waitTicks = 0;
        if (this.kind == 2) {
            for (int i = 0; i < 4; ++i) {
                // All four projectiles start 8 pixels above the player's feet, using the integer
                // part of the 16.16 player position.
                this.ys[i] = (PangCanvas.playerY >> 16) + (playerSize[1] >> 1) - 8;
            }
            // The left pair starts spriteSizes[20] - 3 pixels left of the player's x, and the
            // right pair 3 pixels right. Both are stored back in 16.16.
            this.xs[0] = (PangCanvas.playerX >> 16) - spriteSizes[20] + 3 << 16;
            this.xs[1] = (PangCanvas.playerX >> 16) - spriteSizes[20] + 3 << 16;
            this.states[0] = 1;
            this.timers[0] = 0;
            this.states[1] = 1;
            this.timers[1] = 0;
            this.xs[2] = (PangCanvas.playerX >> 16) + 3 << 16;
            this.states[2] = 1;
            this.timers[2] = 0;
            this.xs[3] = (PangCanvas.playerX >> 16) + 3 << 16;
            this.states[3] = 1;
            this.timers[3] = 0;
        } else {
            this.animFrame = 0;
            // The tip starts one sprite height above the player's centre, with the wire running
            // down to the feet.
            this.floorY = (PangCanvas.playerY >> 16) + (playerSize[1] >> 1);
            this.ys[0] = this.floorY - (playerSize[1] >> 1) - spriteSizes[1];
            this.xs[0] = PangCanvas.playerX >> 16;
        }
    }

    public void update() {
        if (!this.active) {
            return;
        }
        if (this.kind == 0 || this.kind == 1) {
            this.shotY = this.ys[0];
            if (!this.checkWall((byte)0) && !this.checkEnemyHit((byte)0)) {
                // The enemy check runs both before and after the bubble check, so an enemy reached in
                // either order still stops the shot.
                if (!this.checkBubbleHit((byte)0) && !this.checkEnemyHit((byte)0)) {
                    this.ys[0] = this.ys[0] - 5;
                }
            } else {
                this.deactivate();
            }
        } else if (this.kind == 3) {
            this.shotY = this.ys[0];
            if (!this.checkBubbleHit((byte)0) && !this.checkEnemyHit((byte)0)) {
                // The countdown is active only while nonzero. Its end moves phase 1 to phase 2
                // with 15 more ticks, and ends the shot in phase 2.
                if (this.waitTicks != 0 && --this.waitTicks == 0) {
                    if (this.phase == 1) {
                        this.phase = 2;
                        this.waitTicks = 15;
                    } else {
                        this.deactivate();
                    }
                }
                if (this.phase == 0) {
                    // While rising, a brick break ends the shot, and any other stop sticks the tip
                    // at the stop y.
                    if (this.checkWall((byte)0)) {
                        if (this.shotY == -1) {
                            this.deactivate();
                        } else {
                            this.ys[0] = this.shotY;
                            this.phase = 1;
                            this.waitTicks = 30;
                        }
                    } else {
                        this.ys[0] = this.ys[0] - 5;
                    }
                }
            }
        } else {
            byte live = 0;
            for (int i = 0; i < 4; ++i) {
                // Each timer counts down before movement, so a wall-stopped projectile vanishes 3
                // updates later.
                if (this.timers[i] != 0 && --this.timers[i] == 0) {
                    this.states[i] = 0;
                }
                if (this.states[i] == 1) {
                    this.shotX = this.xs[i];
                    this.shotY = this.ys[i];
                    if (this.checkWall((byte)i)) {
                        this.ys[i] = this.shotY;
                        this.xs[i] = this.shotX;
                        this.states[i] = 2;
                        this.timers[i] = 3;
                    } else if (!this.checkBubbleHit((byte)i) && !this.checkEnemyHit((byte)i)) {
                        // Climbs 8 pixels per update. The outer projectiles also drift
                        // 40000/65536, about 0.61 pixel, outward.
                        this.ys[i] = this.ys[i] - 8;
                        if (i == 0) {
                            this.xs[0] = this.xs[0] - 40000;
                        } else if (i == 3) {
                            this.xs[3] = this.xs[3] + 40000;
                        }
                    }
                }
                if (this.states[i] == 0) continue;
                ++live;
            }
            // The whole shot ends once all four projectiles are gone.
            if (live == 0) {
                this.deactivate();
            }
        }
    }

    public void paint(Graphics graphics) {
        if (!this.active) {
            return;
        }
        if (this.kind == 2) {
            // Clip and draw positions are offset by (1, 9) to match the play area's place on
            // screen.
            graphics.setClip(1, 9, Shooter.playArea[0], Shooter.playArea[1]);
            for (int i = 0; i < 4; ++i) {
                int transform = 0;
                // The right pair, indexes 2 and 3, is drawn with transform 2.
                if (i > 1) {
                    transform = 2;
                }
                if (this.states[i] == 0) continue;
                // State 1 draws frame 10 and state 2 draws frame 11.
                PangCanvas.instance.drawSprite(PangCanvas.screenGraphics, PangCanvas.shotSprite, 10 + (this.states[i] >> 1), (this.xs[i] >> 16) + 1 - spriteSizes[20] / 2, this.ys[i] + 9, 0, transform);
            }
        } else {
            int n;
            // The clip stops at floorY so the wire body is not drawn past the feet.
            graphics.setClip(1, 9, Shooter.playArea[0], this.floorY);
            if (this.kind == 3) {
                n = 0;
                if (this.phase != 0) {
                    // The head frame is 0 while rising, 6 in phase 1 and 8 in phase 2. The body
                    // frame (3 + phase/2)*2 | 1 gives 7, then 9 in phase 2.
                    n = 4 + this.phase * 2;
                }
                PangCanvas.instance.drawSprite(PangCanvas.screenGraphics, PangCanvas.shotSprite, n, this.xs[0] + 1 - spriteSizes[0] / 2, this.ys[0] + 9, 0, 0);
                n = this.ys[0] + spriteSizes[1] + 9;
                // The body is tiled downward from under the head to the floor, one sprite height
                // per step.
                while (n < this.floorY + 9) {
                    PangCanvas.instance.drawSprite(PangCanvas.screenGraphics, PangCanvas.shotSprite, 3 + this.phase / 2 << 1 | 1, this.xs[0] + 1 - spriteSizes[0] / 2, n, 20, 0);
                    n += spriteSizes[1];
                }
            } else {
                // The head uses frame animFrame*2 and the body frame animFrame*2+1, cycling 0, 2,
                // 4.
                PangCanvas.instance.drawSprite(PangCanvas.screenGraphics, PangCanvas.shotSprite, this.animFrame << 1, this.xs[0] + 1 - spriteSizes[0] / 2, this.ys[0] + 9, 0, 0);
                n = this.ys[0] + spriteSizes[1] + 9;
                while (n < this.floorY + 9) {
                    PangCanvas.instance.drawSprite(PangCanvas.screenGraphics, PangCanvas.shotSprite, (this.animFrame << 1) + 1, this.xs[0] + 1 - spriteSizes[0] / 2, n, 20, 0);
                    n += spriteSizes[1];
                }
                // The animation advances once per paint only while menuOpen is 0, wrapping after
                // frame 2.
                if (PangCanvas.menuOpen == 0) {
                    ++this.animFrame;
                    if (this.animFrame > 2) {
                        this.animFrame = 0;
                    }
                }
            }
        }
    }
}
