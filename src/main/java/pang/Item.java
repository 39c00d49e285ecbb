/*
 * Models one falling pickup. spawn places it, and update drops it 182000/65536 pixels (about 2.78)
 * a tick, stops it on the screen bottom or a solid tile, animates it and applies its effect when
 * collidesWith reports 3 for its box. life counts down from 100 and the item deactivates at 0 or
 * on pickup. kind picks the effect and, through frameIndex, the icon and its ITEM_SIZES pair.
 */
package pang;

public class Item implements Constants {

    /**
     * Step of +1 or -1 for the kind-3 back-and-forth animation.
     */
    private byte direction;

    private byte frame;

    public boolean active;

    public int x;

    // Vertical position in 16.16 fixed point.
    public int y;

    public byte kind;

    public short life;

    /**
     * Icon frame; its size is at ITEM_SIZES 2i and 2i+1.
     */
    public byte frameIndex;

    /**
     * Kind 3 cycles frames 0,1,2,1,0 and kind 4 toggles 0,1. The offsets give kind 3 frames 3 to
     * 5, kind 4 frames 6 to 7, kind 5 frame 8, kind 7 frame 10 and kind 8 frame 15.
     */
    private void animate() {
        if (kind == 3) {
            frame += direction;
            if (frame < 0 || frame > 2) {
                direction = (byte) -direction;
                frame += direction;
            }
        } else if (kind == 4) {
            frame++;
            if (frame == 2) {
                frame = 0;
            }
        }
        frameIndex = (byte) (kind + frame);
        if (kind > 3) {
            frameIndex += 2;
        }
        if (kind > 4) {
            frameIndex++;
        }
        if (kind > 7) {
            frameIndex += 4;
        }
    }

    public void spawn(int x, int y, byte kind) {
        active = true;
        this.x = x;
        this.y = y << 16;
        this.kind = kind;
        life = 100;
        frame = 0;
        direction = 1;
        // Same frame mapping as animate, with frame 0.
        frameIndex = (byte) (this.kind + frame);
        if (this.kind > 3) {
            frameIndex += 2;
        }
        if (this.kind > 4) {
            frameIndex++;
        }
        if (this.kind > 7) {
            frameIndex += 4;
        }
    }

    public void update() {
        if (!active) {
            return;
        }
        life--;
        if (life == 0) {
            active = false;
        }
        y += 182000;
        animate();
        if ((y >> 16) + ITEM_SIZES[(frameIndex << 1) | 0x1]
                >= SCREEN_SIZE[1]) {
            // Shift binds looser than minus, so this is (screen height - item height) << 16.
            y = SCREEN_SIZE[1] - ITEM_SIZES[(frameIndex << 1) | 0x1] << 16;
        } else {
            short tileX = (short) (x / TILE_SIZE[0]);
            short tileY = (short) (((y >> 16)
                    + ITEM_SIZES[(frameIndex << 1) | 0x1]) / TILE_SIZE[1]);
            // Row holding the item's bottom edge, with 0x1D entries per row.
            int tile = PangCanvas.tileMap[((tileY * 0x1D) + tileX)] & 0x1F;
            if (tile != 0 && tile != 23 && tile != 24
                    && tile != 25) {
                y = (tileY * TILE_SIZE[1])
                        - ITEM_SIZES[(frameIndex << 1) | 0x1] << 16;
            }
        }
        // Uses a box shrunk by 2 pixels on each side.
        if (PangCanvas.instance.collidesWith(x
                - ((ITEM_SIZES[frameIndex << 1] >> 1) - 2), (y >> 16)
                - ((ITEM_SIZES[(frameIndex << 1) | 0x1] >> 1) - 2),
                ITEM_SIZES[frameIndex << 1] - 4, ITEM_SIZES[(frameIndex << 1) | 0x1]
                - 4) == 3) {
            active = false;
            PangCanvas.instance.playMusic(PangCanvas.breakBrickMusic);
            PangCanvas.score += 500 + ((500 * PangCanvas.levelIndex) / 40);
            // Kinds 0 to 2 set iconIndex to kind + 1 and keep kind in lastIconIndex.
            if (kind < 3) {
                PangCanvas.lastIconIndex = (kind);
                PangCanvas.iconIndex = (byte) (kind + 1);
            } else if (kind == 3) {
                PangCanvas.shieldFrame = 1;
            } else if (kind == 4) {
                PangCanvas.dynamitePhase = 1;
            } else if (kind == 5) {
                PangCanvas.stunTimer = (70);
            } else if (kind == 6) {
                PangCanvas.slowTimer = (70);
                PangCanvas.timeLeft += 100;
            } else if (kind == 7) {
                // A life is added only while livesLeft is below 4.
                if (PangCanvas.livesLeft < 4) {
                    PangCanvas.livesLeft++;
                    PangCanvas.bonusFlag = 1;
                    PangCanvas.nextStateFlag = 0;
                }
            } else if (kind > 7) {
                // This bonus divides by 20: at levelIndex 8 it is 2000 + 800 = 2800, added to the
                // 600 above.
                PangCanvas.score += 2000 + ((2000 * PangCanvas.levelIndex) / 20);
                PangCanvas.bonusTextTimer = (8);
                PangCanvas.bonusTextX = (short) (x
                        + (ITEM_SIZES[frameIndex << 1] >> 1));
                PangCanvas.bonusTextY = (short) (y >> 16);
            }
        }
    }

    public void render() {
        if (!active) {
            return;
        }
        // Blinks during its last 30 ticks.
        if (life > 30 || (PangCanvas.frameTick % 4) == 0) {
            PangCanvas.instance.drawSprite(PangCanvas.screenGraphics, PangCanvas.iconSprite, frameIndex, x
                    + 1 - (ITEM_SIZES[frameIndex << 1] >> 1), (y >> 16) + 9, 0x0,
                    0x0);
        }
    }
}
