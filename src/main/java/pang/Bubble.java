/*
 * Moves, bounces, splits and draws one ball. Positions are 16.16 fixed point, and the level's
 * speed, gravity and drop tables are looked up through PangCanvas.levelIndex. launch resets a slot
 * in PangCanvas.bubbles. move integrates velocity and gravity, and collideWithTiles and
 * clampToBounds reflect the ball off solid cells of PangCanvas.tileMap and the screen edges. split
 * shrinks the ball, reuses the first inactive slot for its twin and may call spawnItem; tick then
 * runs the pop timer that split starts. A bounce leaves a random bounceBoost that the next move
 * adds once and clears.
 */
package pang;

import javax.microedition.lcdui.Graphics;

public class Bubble implements Constants {

    public byte type;
    public byte phase;
    /**
     * Position in 16.16 fixed point; tileX and tileY hold its whole-pixel part (value >> 16) and
     * must be refreshed whenever these change, because the tile lookup and intersects read only
     * the pixel copies.
     */
    public int xFixed;
    public int yFixed;
    /**
     * Added to yFixed on each move; positive values move the ball down the screen, so a bounce off
     * the floor sets it negative.
     */
    public int velocityY;
    /**
     * Half of the width entry of bubbleSizes for the current phase, in pixels; it shrinks each
     * time split raises the phase.
     */
    public byte radius;
    public int tileX;
    public int tileY;
    /**
     * Animation frame cycled 0, 1, 2 by tick, and only for type 1 balls that are still in play.
     */
    public byte frame;
    public boolean active;
    /**
     * 0 while the ball is in play; 1 once the smallest phase has been popped, after which the pop
     * timer deactivates the slot.
     */
    public byte state;
    public int velocityX;
    /**
     * Pixel position saved at the moment of a split, where drawEffect draws the pop sprite and any
     * dropped item appears.
     */
    public int lastTileX;
    public int lastTileY;
    /**
     * One-shot horizontal nudge from the last tile bounce, applied and cleared by the next move.
     */
    public int bounceBoost;
    /**
     * 0 when no pop effect is running; split sets it to 1 and tick counts it up.
     */
    public byte timer;
    /**
     * Written by updateShadow from the current position; nothing in this class reads it back.
     */
    public int shadowX;
    public int shadowY;
    public int squaredDistance;
    /**
     * Sprite frame column per level, picked with levelIndex % 4; level 7 gives 7 % 4 = 3, so
     * frameCycle[3] = 1.
     */
    private static final int frameCycle[] = {0, 1, 2, 1};

    public Bubble() {
    }

    /**
     * The timer runs 1, 2, 3, 4, 5 and resets to 0 on the tick where it passes 4, so a pop effect
     * lasts four ticks after split. A ball in state 1 goes inactive at that reset.
     */
    public void tick() {
        if (active) {
            if (state == 0 && type == 1) {
                frame++;
                if (frame == 3)
                    frame = 0;
            }
            if (timer != 0) {
                timer++;
                if (timer > 4) {
                    timer = 0;
                    if (state == 1)
                        active = false;
                }
            }
        }
    }

    /**
     * Starts the pop effect and halves the ball: the twin goes into a free slot moving right, and
     * this ball shrinks in place and moves left.
     */
    public void split() {
        timer = 1;
        lastTileX = tileX;
        lastTileY = tileY;
        // Phase 3 is the last size; splitting it only marks the ball popped, and the timer set
        // above then removes it.
        if (phase != 3) {
            int divisor = 4;
            // Radius of the next phase, worked out before the twin is placed so the twin can sit
            // one radius to the right of the old centre.
            radius = (byte) (bubbleSizes[(phase + 1) * 2] >> 1);
            int j = 0;
            // Only the first inactive slot is used; with no free slot there is no twin, but this
            // ball still shrinks and keeps the default divisor of 4.
            for (; j < PangCanvas.bubbleCount; j++)
                if (!PangCanvas.bubbles[j].active) {
                    PangCanvas.bubbles[j].launch(xFixed + (radius << 16), yFixed, (byte) 1, type, (byte) (phase + 1));
                    if (type == 0) {
                        // Vertical gap in pixels from the twin's centre down to the player's y
                        // plus half a tile step.
                        int distance = (PangCanvas.playerY >> 16) + (tileSteps[1] >> 1) - PangCanvas.bubbles[j].tileY;
                        // With T = 1.5 * tileSteps[1], a gap d in (0, T] gives divisor 2*d/T + 2,
                        // rising from 2 to 4; d = T/2 gives 3. Any other gap keeps 4, and a larger
                        // divisor means a weaker upward jump.
                        if (distance > 0 && distance <= tileSteps[1] + (tileSteps[1] >> 1))
                            divisor = (distance * 2) / (tileSteps[1] + (tileSteps[1] >> 1)) + 2;
                        // Negative, so the twin starts upward; the same divisor is reused for this
                        // ball on the way out.
                        PangCanvas.bubbles[j].velocityY = -(jumpHeights[levelParams[PangCanvas.levelIndex * 4 + 1]][phase + 1] / divisor);
                    } else {
                        PangCanvas.bubbles[j].velocityY = -98000;
                    }
                    break;
                }

            // The phase is raised only after the twin's launch, which was passed phase + 1
            // explicitly.
            phase++;
            // Moves this ball one new radius left while the twin sits one radius right of the old
            // centre. xFixed is rebuilt from whole pixels, so its fractional bits are dropped;
            // yFixed keeps its fraction.
            tileX -= radius;
            xFixed = tileX << 16;
            bounceBoost = 0;
            if (type == 0) {
                // Leftward speed: the level's base velocity plus phase times the level's step, so
                // smaller balls move faster.
                velocityX = -(baseVelocities[levelParams[PangCanvas.levelIndex * 4]] + phase * velocityStep[levelParams[PangCanvas.levelIndex * 4 + 2]]);
                velocityY = -(jumpHeights[levelParams[PangCanvas.levelIndex * 4 + 1]][phase] / divisor);
            } else {
                velocityX = -67500;
                velocityY = -98000;
            }
            frame = 0;
            byte drop = rollDrop();
            // 127 means nothing is dropped
            if (drop != 127)
                PangCanvas.instance.spawnItem(drop, lastTileX, lastTileY);
        } else {
            state = 1;
        }
    }

    /**
     * Returns an item index 0 to 6, or 127 for no drop, using this level's seven entries in
     * dropChances.
     */
    private byte rollDrop() {
        byte drop = 127;
        // An entry of exactly 100 sets drop to 0, and that value switches off the early no-drop
        // exit below.
        for (int i = 0; i < 7; i++)
            if (dropChances[PangCanvas.levelIndex * 7 + i] == 100) {
                drop = 0;
                break;
            }

        // When this roll passes and no entry is 100, the drop stays 127 and nothing is spawned.
        if (PangCanvas.randomInt(100) <= 30 && drop != 0)
            return drop;
        // Cumulative pick: with chances 10, 20, ... a roll of 25 passes total 10, then falls under
        // total 30 and selects item 1. If the roll reaches the sum of all seven entries, drop
        // keeps its earlier value.
        byte roll = (byte) PangCanvas.randomInt(100);
        int total = 0;
        for (int j = 0; j < 7; j++) {
            total += dropChances[PangCanvas.levelIndex * 7 + j];
            if (roll < total) {
                drop = (byte) j;
                break;
            }
        }

        // Items 0 to 2 are cancelled when iconIndex already holds 1 to 3; items 3 to 6 are
        // cancelled while the shield, dynamite, stun or slow state is non-zero.
        if (drop == 0 && PangCanvas.iconIndex == 1)
            drop = 127;
        else if (drop == 1 && PangCanvas.iconIndex == 2)
            drop = 127;
        else if (drop == 2 && PangCanvas.iconIndex == 3)
            drop = 127;
        else if (drop == 3 && PangCanvas.shieldFrame != 0)
            drop = 127;
        else if (drop == 4 && PangCanvas.dynamitePhase != 0)
            drop = 127;
        else if (drop == 5 && PangCanvas.stunTimer != 0)
            drop = 127;
        else if (drop == 6 && PangCanvas.slowTimer != 0)
            drop = 127;
        return drop;
    }

    /**
     * Checks the square of cells around the centre against solid tiles and reflects velocity off
     * faces or corners. hitAxes bit 1 records a vertical bounce and bit 2 a horizontal one; once
     * both are set, the scan ends.
     */
    public void collideWithTiles() {
        if (!active || state != 0)
            return;
        // The grid is 29 columns by 22 rows, stored row-major in tileMap, so a cell's index is row
        // * 29 + col.
        short centerCol = (short) (tileX / tileSize[0]);
        short centerRow = (short) (tileY / tileSize[1]);
        // Only cells flagged with bit 15 need a collision pass
        if (centerCol >= 0 && centerCol < 29 && centerRow >= 0 && centerRow < 22 && (PangCanvas.tileMap[centerRow * 29 + centerCol] & 0x8000) == 0)
            return;
        byte hitAxes = 0;
        int span = 3;
        int reach = 1;
        // Bigger balls (phase 0 to 2) scan 5x5 cells, two on each side of the centre; the smallest
        // scans 3x3.
        if (phase != 3) {
            span = 5;
            reach = 2;
        }
        short startCol = (short) (centerCol - reach);
        short startRow = (short) (centerRow - reach);
        int rowIndex = startRow * 29 + startCol;
        int row = startRow;
        int rowStep;
        int colStep;
        for (rowStep = 0; rowStep < span; rowStep++) {
            int col = startCol;
            int index = rowIndex;
            if (row >= 0 && row < 22) {
                for (colStep = 0; colStep < span; colStep++) {
                    // Columns outside the grid are skipped but still advance col and index, so
                    // index stays in step with row and column.
                    if (col < 0 || col >= 29) {
                        col++;
                        index++;
                    } else {
                        short tile = (short) (PangCanvas.tileMap[index] & 0x1f);
                        // Tiles 0, 23, 24 and 25 do not block bubbles
                        if (tile != 0 && tile != 23 && tile != 24 && tile != 25) {
                            byte edges = 0;
                            // Cell edges in 16.16 fixed point, so they compare directly with
                            // xFixed and yFixed.
                            int left = col * (tileSize[0] << 16);
                            int top = row * (tileSize[1] << 16);
                            int right = left + (tileSize[0] << 16);
                            int bottom = top + (tileSize[1] << 16);
                            byte hitAxis = 0;
                            // Each distance is the absolute gap from the centre to one edge line;
                            // the nearer of a pair picks the face that is tested.
                            int distTop = yFixed - top;
                            if (distTop < 0)
                                distTop = -distTop;
                            int distBottom = yFixed - bottom;
                            if (distBottom < 0)
                                distBottom = -distBottom;
                            int distLeft = xFixed - left;
                            if (distLeft < 0)
                                distLeft = -distLeft;
                            int distRight = xFixed - right;
                            if (distRight < 0)
                                distRight = -distRight;
                            // Widens the cell's span by radius/6 whole pixels, so a radius of 12
                            // allows 2 pixels beyond either end before a hit counts as a corner
                            // case.
                            int tolerance = (radius / 6) << 16;
                            int radiusFixed = radius << 16;
                            // Once a vertical bounce has happened in this pass, vertical faces of
                            // later cells are ignored.
                            if (hitAxes != 1)
                                if (distTop < distBottom && distTop < radiusFixed) {
                                    boolean blockedAbove = false;
                                    // A face shared with a solid cell above, or lying on the
                                    // grid's top row, is internal and never bounces the ball.
                                    if (row - 1 < 0) {
                                        blockedAbove = true;
                                    } else {
                                        short neighbor = (short) (PangCanvas.tileMap[index - 29] & 0x1f);
                                        if (neighbor != 0 && neighbor != 23 && neighbor != 24 && neighbor != 25)
                                            blockedAbove = true;
                                    }
                                    if (!blockedAbove)
                                        if (xFixed >= left - tolerance && xFixed <= right + tolerance) {
                                            // The reflection happens only while the ball moves
                                            // into the face (downward here), so a ball already
                                            // leaving is not turned back.
                                            if (velocityY >= 0) {
                                                yFixed = top - radiusFixed;
                                                // Subtracting twice gravity before negation lowers
                                                // the rebound speed: v = 50000 with g = 3000 leaves
                                                // as -44000. Level 6 and type 1 balls reflect
                                                // without loss.
                                                if (PangCanvas.levelIndex != 6 && type != 1)
                                                    velocityY -= gravity[levelParams[PangCanvas.levelIndex * 4 + 3]][phase] << 1;
                                                velocityY = -velocityY;
                                                // Edges value 3 marks a face hit; it skips the
                                                // horizontal tests, fails the corner test and
                                                // triggers the random nudge below.
                                                edges = 3;
                                                hitAxis = 1;
                                            }
                                        } else {
                                            // The centre is past the cell's end: this flags the
                                            // top edge as half of a possible corner.
                                            edges = 1;
                                        }
                                } else if (distBottom < radiusFixed) {
                                    boolean blockedBelow = false;
                                    if (row + 1 >= 22) {
                                        blockedBelow = true;
                                    } else {
                                        short neighbor = (short) (PangCanvas.tileMap[index + 29] & 0x1f);
                                        if (neighbor != 0 && neighbor != 23 && neighbor != 24 && neighbor != 25)
                                            blockedBelow = true;
                                    }
                                    if (!blockedBelow)
                                        if (xFixed >= left - tolerance && xFixed <= right + tolerance) {
                                            if (velocityY < 0) {
                                                yFixed = bottom + radiusFixed;
                                                velocityY = -velocityY;
                                                edges = 3;
                                                hitAxis = 1;
                                            }
                                        } else {
                                            edges = 2;
                                        }
                                }
                            // Horizontal faces are tested only if no vertical face hit this cell
                            // and no horizontal bounce happened earlier in the pass.
                            if (edges != 3 && hitAxes != 2)
                                if (distLeft < distRight && distLeft < radiusFixed) {
                                    boolean blockedLeft = false;
                                    if (col - 1 < 0) {
                                        blockedLeft = true;
                                    } else {
                                        short neighbor = (short) (PangCanvas.tileMap[index - 1] & 0x1f);
                                        if (neighbor != 0 && neighbor != 23 && neighbor != 24 && neighbor != 25)
                                            blockedLeft = true;
                                    }
                                    if (!blockedLeft)
                                        if (yFixed >= top - tolerance && yFixed <= bottom + tolerance) {
                                            if (velocityX >= 0) {
                                                xFixed = left - radiusFixed;
                                                velocityX = -velocityX;
                                                edges = 3;
                                                hitAxis = 2;
                                            }
                                        } else {
                                            // Bits 4 (left) and 8 (right) combine with 1 (top) and
                                            // 2 (bottom) into the corner codes 5, 6, 9 and 10.
                                            edges |= 4;
                                        }
                                } else if (distRight < radiusFixed) {
                                    boolean blockedRight = false;
                                    if (col + 1 >= 29) {
                                        blockedRight = true;
                                    } else {
                                        short neighbor = (short) (PangCanvas.tileMap[index + 1] & 0x1f);
                                        if (neighbor != 0 && neighbor != 23 && neighbor != 24 && neighbor != 25)
                                            blockedRight = true;
                                    }
                                    if (!blockedRight)
                                        if (yFixed >= top - tolerance && yFixed <= bottom + tolerance) {
                                            if (velocityX < 0) {
                                                xFixed = right + radiusFixed;
                                                velocityX = -velocityX;
                                                edges = 3;
                                                hitAxis = 2;
                                            }
                                        } else {
                                            edges |= 8;
                                        }
                                }
                            // Corner hits: one vertical and one horizontal edge flag together
                            if (hitAxes == 0 && edges > 4) {
                                // The test runs in whole pixels against half the radius: with
                                // radius 12 the limit is 36, and gaps of 3 and 4 give 9 + 16 = 25,
                                // a hit.
                                int cornerRadius = radius >> 1;
                                int topPx = distTop >> 16;
                                int bottomPx = distBottom >> 16;
                                int leftPx = distLeft >> 16;
                                int rightPx = distRight >> 16;
                                if (edges == 5) {
                                    if (topPx * topPx + leftPx * leftPx < cornerRadius * cornerRadius) {
                                        // Only the components that point into the corner are
                                        // flipped, so a ball already moving away on one axis keeps
                                        // that direction.
                                        if (velocityX > 0)
                                            velocityX = -velocityX;
                                        if (velocityY > 0)
                                            velocityY = -velocityY;
                                        edges = 3;
                                        hitAxis = 3;
                                    }
                                } else if (edges == 6) {
                                    if (bottomPx * bottomPx + leftPx * leftPx < cornerRadius * cornerRadius) {
                                        if (velocityX > 0)
                                            velocityX = -velocityX;
                                        if (velocityY < 0)
                                            velocityY = -velocityY;
                                        edges = 3;
                                        hitAxis = 3;
                                    }
                                } else if (edges == 9) {
                                    if (topPx * topPx + rightPx * rightPx < cornerRadius * cornerRadius) {
                                        if (velocityX < 0)
                                            velocityX = -velocityX;
                                        if (velocityY > 0)
                                            velocityY = -velocityY;
                                        edges = 3;
                                        hitAxis = 3;
                                    }
                                } else if (edges == 10 && bottomPx * bottomPx + rightPx * rightPx < cornerRadius * cornerRadius) {
                                    if (velocityX < 0)
                                        velocityX = -velocityX;
                                    if (velocityY < 0)
                                        velocityY = -velocityY;
                                    edges = 3;
                                    hitAxis = 3;
                                }
                            }
                            // Every hit gives a random nudge, scaled by 200 for type 0 and 100 for
                            // type 1, except on level 6.
                            if (PangCanvas.levelIndex != 6 && edges == 3) {
                                if (type == 0)
                                    bounceBoost = PangCanvas.randomInt(100) * 200;
                                else
                                    bounceBoost = PangCanvas.randomInt(100) * 100;
                            }
                            // A corner sets hitAxis 3, filling both bits at once and ending the
                            // scan right away.
                            if (hitAxis != 0) {
                                hitAxes |= hitAxis;
                                if (hitAxes == 3) {
                                    // Setting rowStep to span and breaking ends both loops; the
                                    // row++ after the inner loop still runs but nothing uses it.
                                    rowStep = span;
                                    break;
                                }
                            }
                            col++;
                            index++;
                        } else {
                            col++;
                            index++;
                        }
                    }
                }

            }
            row++;
            rowIndex += 29;
        }

    }

    /**
     * Tests whether the rectangle overlaps a square of side radius centred on the pixel position,
     * so the box covers half the diameter. With tileX 50 and radius 20 it spans 40 to 60, and x =
     * 55 overlaps.
     */
    public boolean intersects(int x, int y, int width, int height) {
        boolean flag = false;
        if (active && state == 0) {
            byte overlap = 0;
            int left = tileX - (radius >> 1);
            int top = tileY - (radius >> 1);
            byte size = radius;
            // For each axis, either the rectangle starts inside the box, or the box starts inside
            // the rectangle. Bit 1 covers x, bit 2 covers y, and both are needed.
            if (x > left) {
                if (x < left + size)
                    overlap |= 1;
            } else if (left < x + width)
                overlap |= 1;
            if (y > top) {
                if (y < top + size)
                    overlap |= 2;
            } else if (top < y + height)
                overlap |= 2;
            if (overlap == 3)
                flag = true;
        }
        return flag;
    }

    public void clampToBounds() {
        if (active && state == 0) {
            // The shift binds last, so this is (screenSize[1] - radius) << 16. A type 0 ball
            // always rebounds at 4/7 of the phase's jump height, whatever its incoming speed.
            if (yFixed + (radius << 16) > screenSize[1] << 16) {
                yFixed = screenSize[1] - radius << 16;
                if (type == 0)
                    velocityY = -((jumpHeights[levelParams[PangCanvas.levelIndex * 4 + 1]][phase] * 4) / 7);
                else
                    velocityY = -velocityY;
            } else if (yFixed - (radius << 16) < 0) {
                yFixed = radius << 16;
                int speed = velocityY;
                if (speed < 0)
                    speed = -speed;
                // A slow type 0 ball at the ceiling is sent down at 3000, so it leaves with at
                // least that speed rather than a near-zero reflection.
                if (speed < 3000 && type == 0)
                    velocityY = 3000;
                else
                    velocityY = -velocityY;
            }
            if (xFixed - (radius << 16) < 0) {
                xFixed = radius << 16;
                velocityX = -velocityX;
            } else if (xFixed + (radius << 16) > screenSize[0] << 16) {
                xFixed = screenSize[0] - radius << 16;
                velocityX = -velocityX;
            }
            // Resyncs the pixel copies; they are left stale when the ball is inactive or popped.
            tileX = xFixed >> 16;
            tileY = yFixed >> 16;
        }
    }

    public void updateShadow() {
        // xFixed >> 11 is the pixel value times 32, so the shadow offset is -32 times the position
        // on each axis.
        shadowX = -(xFixed >> 11);
        shadowY = -(yFixed >> 11);
        // Equals 256 * (x*x + y*y - r*r) in pixels; x = 3, y = 4 and r = 5 give 0.
        squaredDistance = (xFixed >> 12) * (xFixed >> 12) + (yFixed >> 12) * (yFixed >> 12) - ((radius * radius) << 8);
    }

    /**
     * Resets a slot into play. direction is multiplied into the horizontal speed, so 1 moves right
     * and -1 moves left. Clearing state and timer keeps a recycled slot from reviving an old pop
     * effect.
     */
    public void launch(int x, int y, byte direction, byte bubbleType, byte bubblePhase) {
        active = true;
        state = 0;
        timer = 0;
        xFixed = x;
        yFixed = y;
        tileX = xFixed >> 16;
        tileY = yFixed >> 16;
        type = bubbleType;
        phase = bubblePhase;
        bounceBoost = 0;
        // Even entries of bubbleSizes are widths, read per phase; odd entries are heights.
        radius = (byte) (bubbleSizes[phase * 2] >> 1);
        if (type == 0) {
            int speed = baseVelocities[levelParams[PangCanvas.levelIndex * 4]] + phase * velocityStep[levelParams[PangCanvas.levelIndex * 4 + 2]];
            velocityX = speed * direction;
            velocityY = 0;
        } else {
            // Type 1 balls get fixed speeds of 67500 and 98000, about 1.03 and 1.5 pixels per
            // move, and no gravity.
            velocityX = 67500 * direction;
            velocityY = 98000;
        }
        frame = 0;
    }

    public void move() {
        if (!active || state != 0)
            return;
        // The bounce nudge is applied once, then cleared.
        xFixed += velocityX + bounceBoost;
        yFixed += velocityY;
        bounceBoost = 0;
        tileX = xFixed >> 16;
        tileY = yFixed >> 16;
        if (type == 0) {
            velocityY += gravity[levelParams[PangCanvas.levelIndex * 4 + 3]][phase];
            int speed = velocityY;
            if (speed < 0)
                speed = -speed;
            // If adding gravity pushes |velocityY| past the phase's jump height, the gravity step
            // is undone, so the speed stops growing there.
            if (speed > jumpHeights[levelParams[PangCanvas.levelIndex * 4 + 1]][phase])
                velocityY -= gravity[levelParams[PangCanvas.levelIndex * 4 + 3]][phase];
        }
    }

    public void draw() {
        if (active && state == 0) {
            // Sprites are drawn from the top-left, so half the width is subtracted; the +1 and +9
            // offsets are applied to every ball sprite in this class.
            int half = bubbleSizes[phase * 2] >> 1;
            // Type 0 uses sprite index phase; type 1 uses 4 + phase*3 + frame, three frames per
            // size, so phase 1 frame 2 picks 9.
            if (type == 0)
                PangCanvas.instance.drawSpriteFrameAt(PangCanvas.screenGraphics, PangCanvas.bubbleSprite, phase, frameCycle[PangCanvas.levelIndex % 4], (xFixed >> 16) - half + 1, (yFixed >> 16) - half + 9, 0, 0);
            else
                PangCanvas.instance.drawSpriteFrameAt(PangCanvas.screenGraphics, PangCanvas.bubbleSprite, 4 + (phase * 3 + frame), frameCycle[PangCanvas.levelIndex % 4], (xFixed >> 16) - half + 1, (yFixed >> 16) - half + 9, 0, 0);
        }
    }

    public void drawEffect() {
        // Runs while the timer is counting, even after the ball has popped, and draws at the saved
        // split position rather than the current one.
        if (active && timer != 0) {
            int step = 0;
            if (timer > 2)
                step = 1;
            // Timer 1 to 2 shows the first sprite and 3 to 4 the second: phase 1 uses 16 and 17,
            // phase 3 uses 20 and 21.
            short sprite = (short) (16 + ((phase - 1) * 2 + step));
            short halfWidth = (short) (bubbleSizes[sprite * 2] >> 1);
            short halfHeight = (short) (bubbleSizes[sprite * 2 + 1] >> 1);
            PangCanvas.instance.drawSpriteFrameAt(PangCanvas.screenGraphics, PangCanvas.bubbleSprite, sprite, frameCycle[PangCanvas.levelIndex % 4], (lastTileX - halfWidth) + 1, (lastTileY - halfHeight) + 9, 0, 0);
        }
    }
}
