/*
 * Runs a tile-based bubble-shooting game on a full-screen MIDP canvas. A self-rescheduling frame
 * loop (run) paces frames to roughly 63 ms, calls tick to update the current gameState, then
 * repaints; renderFrame draws whatever that state selects. Input callbacks and timers only queue
 * requests in pendingState, pendingKey, lastKey and the held-key flags, and the tick handlers
 * consume them, so gameState itself is assigned only in changeState at the start of a tick. Almost
 * all game data lives in static fields shared with the bubble, enemy, shot and item objects and
 * with the HUD drawing: the player position in 16.16 fixed point, the 29x22 tileMap, the pools and
 * the timers. Images are loaded as plain resources or rebuilt in memory from a compact chunk
 * format whose palette is chosen per variant.
 */
package pang;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class PangCanvas extends Canvas implements Runnable, Constants {

            /**
             * Publishes itself in the static instance before initGame runs, so code reached
             * through that reference during setup already sees this canvas. Any exception from
             * initGame is swallowed, leaving whatever was allocated up to that point.
             */
            public PangCanvas() {
                currentPlayer = null;
                // Prefix bytes copied first into every image that createPngImageAt assembles.
                pngSignature = new byte[] {
                    -119, 80, 78, 71, 13, 10,
                    26, 10 };
                paletteBufs = null;
                iendBuf = null;
                transBuf = null;
                chunkBuf = null;
                // Receives the raw eight-byte chunk header that readChunk reads before reordering
                // it into pngHeaderBuf.
                headerBuf = new byte[8];
                startFlag = 0;
                instance = this;
                setFullScreenMode(true);
                try { initGame(); }
                catch (Exception e) {}
            }

            /**
             * This thread runs only the first frame of run; every later frame is queued by run
             * itself through Display.callSerially, so the thread ends after one pass.
             */
            public synchronized void startThread() {
                gameThread = new Thread(this);
                gameThread.start();
            }

            /**
             * Chooses one of three ways to draw frame frameIndex of a sheet. Repeating sheets load
             * a separate PNG per frame on every call, and singleFrame sheets rebuild a
             * chunk-format file using palette variant; both are bracketed by System.gc so only one
             * decoded image is held at a time. Other sheets cut a region from the preloaded image
             * frames[variant]. Any exception, including drawing a null image after a failed load,
             * is swallowed, so a bad frame is simply not drawn.
             */
            private void drawSpriteFrame(Graphics g, SpriteSheet sheet, int frameIndex, int variant, int x,
                    int y, int anchor, int transform) {
                try {
                    if (sheet.repeating) {
                        System.gc();
                        Image img = null;
                        try {
                            img = Image.createImage((sheet.baseName) + frameIndex + (".png"));
                        }
                        catch (Exception e) {}
                        g.drawImage(img, x, y, anchor);
                        img = null;
                        System.gc();
                    }
                    else if (sheet.singleFrame) {
                        System.gc();
                        Image img = null;
                        try {
                            // The header pass must come first: readHeader fills the palettes,
                            // transparency and end chunks, readChunks then fills ihdrBuf and
                            // idatBuf from the same stream position, and only then can the image
                            // be assembled. clearPngBuffers drops the per-file buffers afterwards.
                            InputStream r = openResource((sheet.baseName) + frameIndex + (".tpng"));
                            readHeader(r);
                            readChunks(r);
                            img = createPngImageIndexed(ihdrBuf, idatBuf, variant);
                            closeStream(r);
                            clearPngBuffers();
                        }
                        catch (Exception e) {}
                        g.drawImage(img, x, y, anchor);
                        img = null;
                        System.gc();
                    }
                    else {
                        int sx, sy, w, h;
                        // Two entries describe a uniform grid of w by h cells; a longer array
                        // holds four values per frame: width, height, source x and source y.
                        if (sheet.frameRects.length <= 2) {
                            w = sheet.frameRects[0];
                            h = sheet.frameRects[1];
                            if (!sheet.multiFrame) {
                                // Row-major grid: with an image 40 wide and w = 10 there are 4
                                // cells per row, so frame 7 sits at column 3, row 1, giving sx =
                                // 30 and sy = h.
                                int i5 = sheet.frames[variant].getWidth() / w;
                                sx = (frameIndex % i5) * w;
                                sy = (frameIndex / i5) * h;
                            } else {
                                // Column-major grid: frames run down each column first, so with 4
                                // cells per column frame 7 is at column 1, row 3.
                                int l5 = sheet.frames[variant].getHeight() / h;
                                sx = (frameIndex / l5) * w;
                                sy = (frameIndex % l5) * h;
                            }
                        } else {
                            // Frame n reads entries 4n to 4n + 3 of frameRects.
                            w = sheet.frameRects[frameIndex * 4 + 0];
                            h = sheet.frameRects[frameIndex * 4 + 1];
                            sx = sheet.frameRects[frameIndex * 4 + 2];
                            sy = sheet.frameRects[frameIndex * 4 + 3];
                        }
                        g.drawRegion(sheet.frames[variant], sx, sy, w, h, transform, x, y, anchor);
                    }
                }
                catch (Exception e) {}
            }

            /**
             * Reads the two-byte little-endian size that precedes the chunks, then reads chunks
             * until an end chunk, keeping each palette chunk in file order, the transparency
             * chunk, the header chunk and the end chunk. For example the leading bytes 0x34 0x12
             * give a size of 0x1234 = 4660. An exception during the size read is ignored and
             * leaves 0.
             */
            private short readPngHeader(InputStream r, boolean extract) {
                char[] chunkName = new char[4];
                String s;
                short pngSize = 0;
                boolean pngEnding = false;
                try {pngSize = (short) ((r.read() & 0xff) + ((r.read() & 0xff) << 8));} catch (Exception e) {};
                // Palettes from the previous file are discarded and the counter restarts at 0, so
                // the i-th palette chunk in the file becomes the palette that variant i selects in
                // createPngImageIndexed.
                paletteBufs = new byte[5][];
                for (int m5 = 0; m5 < 5; m5++) paletteBufs[m5] = null;
                transBuf = null;
                iendBuf = null;
                int pal = 0;
                while (pngEnding == false) {
                    // Chunk data is always read here, whatever the caller asked for
                    chunkBuf = readChunk(r, true);
                    // readChunk leaves the chunk type at offsets 4 to 7 of the buffer it returns.
                    chunkName[0] = (char) chunkBuf[4];
                    chunkName[1] = (char) chunkBuf[5];
                    chunkName[2] = (char) chunkBuf[6];
                    chunkName[3] = (char) chunkBuf[7];
                    s = new String(chunkName);
                    if (s.compareTo("PLTE") == 0) {
                        // copyChunk copies the whole chunk as stored, length, type, data and CRC
                        // slot, which is the declared length plus 12 bytes.
                        paletteBufs[pal] = new byte[readChunkLength(chunkBuf)];
                        copyChunk(paletteBufs[pal], chunkBuf, 0);
                        pal++;
                    }
                    if (s.compareTo("tRNS") == 0) {
                        transBuf = new byte[readChunkLength(chunkBuf)];
                        copyChunk(transBuf, chunkBuf, 0);
                    }
                    if (s.compareTo("IHDR") == 0 || s.compareTo("nhdr") == 0) {
                        // ihdrBuf is a fixed shared buffer overwritten in place, so it must hold
                        // at least the header chunk's length plus 12 bytes.
                        copyChunk(ihdrBuf, chunkBuf, 0);
                    }
                    if (s.compareTo("IEND") == 0 || s.compareTo("nend") == 0) {
                        iendBuf = new byte[readChunkLength(chunkBuf)];
                        copyChunk(iendBuf, chunkBuf, 0);
                        // Stopping here leaves the rest of the stream for readPngChunks, which
                        // continues from this position; in this format the end chunk therefore
                        // comes before the data chunk.
                        pngEnding = true;
                    }
                    chunkBuf = null;
                }
                return pngSize;
            }

            /**
             * Draws str with the bitmap fonts into screenGraphics, glyph by glyph, advancing x by
             * each glyph width plus space1. align 8 right-aligns and 1 centres on x by first
             * subtracting the full or half measured width; any other value (4 is used) draws
             * left-aligned from x. For a 30-pixel-wide string centred at x = 88, drawing starts at
             * 73.
             */
            private void drawText(String str, int x, int y, int space1, int align) {
                // The glyph index is the byte code minus 32, so characters must be single-byte and
                // at or above the space character to stay inside glyphWidths.
                byte[] chr = str.getBytes();
                int width = measureText(str, space1);
                if (align == 8) x -= width;
                else if (align == 1) x -= width / 2;
                for (int i = 0; i < str.length(); i++) {
                    if (x > -10 || x < screenWidth) {
                        // textColor 3 picks the bright font; every other value draws with the dark
                        // one.
                        if (textColor == 3)
                            drawSprite(screenGraphics, fontBright, chr[i] - 32, x, y, 20, 0);
                        else
                            drawSprite(screenGraphics, fontDark, chr[i] - 32, x, y, 20, 0);
                    }
                    x += glyphWidths[chr[i] - 32] + space1;
                }
            }

            /**
             * Advances the current player animation and handles the end of
             * one-shot and looping animations.
             */
            private void updatePlayerAnim() {
                if (mode == 12) return; // Time ran out

                // Update animation frame
                animFrame = (short) animFrames[playerAnim][frameIndex];

                // Advance every 2 ticks, or every tick while climbing
                if (frameTick % 2 == 0 ||
                        playerAnim == 2 ||
                        playerAnim == 3)
                {
                    // animFrame was read before this increment, so the frame drawn this tick is
                    // the one at the old index; holding frameIndex at frameCount - 1 therefore
                    // keeps showing the last frame on later ticks.
                    frameIndex++;

                    // Check if animation is complete
                    if (frameIndex == frameCount) {
                        // Animations 7 and above are one-shot moves set up by updatePlayerTile and
                        // handleInput: when one ends, a pending targetY becomes the player's y,
                        // the tiles are re-read at that height, and the animation is reselected
                        // from the current mode.
                        if (playerAnim >= 7) {
                            if (targetY != 0) {
                                playerY = targetY;
                                targetY = 0;
                                updatePlayerTile();
                            }
                            setPlayerAnim((byte) 127);
                        } else if (loopFlag == 1) {
                            // Hold the last frame
                            frameIndex = (byte) (frameCount - 1);
                            if (playerAnim == 4) { // Shooting animation
                                // Resume the direction key that is still held
                                pendingKey = 0;
                                if (key2Held != 0) {
                                    pendingKey = 50; // Up
                                } else if (key8Held != 0) {
                                    pendingKey = 56; // Down
                                } else if (key4Held != 0) {
                                    pendingKey = 52; // Left
                                } else if (key6Held != 0) {
                                    pendingKey = 54; // Right
                                }
                            }
                        } else {
                            // Any other animation with a zero hold flag wraps and repeats from its
                            // first frame.
                            frameIndex = 0;
                        }
                    }
                }
            }

            /**
             * Splits the bubbles of one phase after another while the dynamite
             * phase is running (every 6 ticks after the first step).
             */
            private void updateDynamite() {
                if (dynamitePhase != 0 &&
                        mode != 10 &&
                        mode != 12 &&
                        (dynamitePhase == 1 || frameTick % 6 == 0)) {

                    // Phase 1 splits phase-0 bubbles, phase 2 splits phase-1 bubbles, and so on.
                    // The first step runs as soon as dynamitePhase is 1; each later step waits for
                    // a tick that is a multiple of 6.
                    byte splitPhase = (byte) (dynamitePhase - 1);
                    byte splittableCount = 0;

                    // Count active bubbles that can still split
                    for (int i = 0; i < bubbleCount; i++) {
                        // Bubbles of phase 3 are never split here, so the sequence ends, clearing
                        // dynamitePhase, once only phase-3 bubbles remain active.
                        if (bubbles[i].active &&
                                bubbles[i].phase != 3) {
                            splittableCount++;
                        }
                    }

                    if (splittableCount == 0) {
                        dynamitePhase = 0;
                        return;
                    }

                    // Split bubbles at the current phase level
                    for (int i = 0; i < bubbleCount; i++) {
                        if (bubbles[i].active && bubbles[i].phase == splitPhase) {
                            bubbles[i].split();
                        }
                    }

                    // Advance to next phase
                    dynamitePhase++;
                }
            }

            /**
             * Drops the palette, transparency and end chunks of the last rebuilt image; ihdrBuf
             * and idatBuf are shared fixed buffers and stay allocated.
             */
            public void clearPngBuffers() {
                paletteBufs = null;
                transBuf = null;
                iendBuf = null;
            }

            /**
             * Draws with variant 0, the first preloaded image or palette of the sheet.
             */
            public void drawSprite(Graphics g, SpriteSheet sheet, int frameIndex, int x, int y, int anchor, int transform) {
                drawSpriteFrame(g, sheet, frameIndex, 0, x,
                        y, anchor, transform);
            }

            public void drawSpriteFrameAt(Graphics g, SpriteSheet s, int i, int j, int px, int py, int anchor, int flip) {
                drawSpriteFrame(g, s, i, j, px, py, anchor, flip);
            }

            /**
             * Changes the game state and runs the initialization of the new state.
             * A value of 127 moves on to the state that follows the current one.
             */
            private void changeState(byte newState) {
                // Collection runs first because several branches below release large images and
                // then allocate new ones.
                System.gc();
                // Stays 1 unless a new high score was inserted, which makes the menu state open on
                // the score table instead of the main menu.
                int updateRanks = 1;

                // An explicit state (4 to restart a level, 3 for the next one, 6 or 8 for the end
                // screens, 1 for the menu) is set directly and then gets only the matching setup
                // below; 6 and 8 have no setup block.
                if (newState != 127) {
                    gameState = newState;
                    frameTick = 0;
                } else {
                    if (gameState == 7) {
                        // Title -> Loading
                        gameState = 2;
                        frameTick = 0;

                        // prefetchPlayer also stops whichever player is current and makes the
                        // loading tune current, so it is ready when the loading screen plays it on
                        // its first tick.
                        prefetchPlayer(tuneMusic);
                    } else if (gameState == 2) {
                        // Loading -> Menu
                        gameState = 1;
                    } else if (gameState == 1) {
                        // Menu -> Level intro
                        gameState = 3;
                        // createBuffer also resets livesLeft to 3, so each path from the menu into
                        // the intro starts a new game.
                        createBuffer();
                        frameTick = 0;
                    } else if (gameState == 3) {
                        // Level intro -> Playing
                        gameState = 4;
                        frameTick = 0;
                    } else if (gameState == 8 || gameState == 6) {
                        // Game end -> Menu (check high score)
                        gameState = 1;
                        // insertScore returns true only when the score entered the table.
                        if (insertScore()) updateRanks = 0;
                    } else {
                        // Any other state, notably 4 while playing, ignores a request to advance
                        // and skips all setup.
                        return;
                    }
                }

                // The setup below runs for both explicit and advanced changes, keyed on the new
                // state.
                if (gameState == 2) {
                    // The title assets are released before the backgrounds load, so only one set
                    // of large images is held at a time.
                    stopPlayer(introMusic);
                    introMusic = null;
                    logoSprite = null;
                    presentsSprite = null;
                    noiseSprite = null;
                    System.gc();

                    backgroundSprite = new SpriteSheet(null, "/pang/Resources/fondos?",
                            5, 0, frameFlagsData, frameFlagBits, (byte) 0, null);
                    screensSprite = new SpriteSheet(null, "/pang/Resources/screens*",
                            2, 0, frameFlagsData, frameFlagBits, (byte) 0, null);
                    menuBackgroundSprite = new SpriteSheet(null, "/pang/Resources/pang_scr.png",
                            1, 0, frameFlagsData, frameFlagBits, (byte) 0, null);
                    // loadSprites counts this down one step per tick; drawLoadingBar shows the
                    // progress.
                    loadStep = 5;

                } else if (gameState == 1) {
                    if (updateRanks == 1) {
                        openMenu((byte) 0, menuStartIndex[0]);
                        // 31 puts checkCheat in its idle state, ready to match the first key of a
                        // sequence.
                        codeStep = 31;
                    } else if (updateRanks == 0) {
                        // A new high score was entered
                        showTitle();
                    }
                    frameTick = 0;

                } else if (gameState == 3) {
                    nextStateFlag = 1;
                    // The loading tune is stopped and released before the level intro starts.
                    if (tuneMusic != null) {
                        stopPlayer(tuneMusic);
                        tuneMusic = null;
                    }

                } else if (gameState == 4) {
                    startLevel();
                }
            }

            /**
             * Reads the tiles around the player and adjusts position and
             * movement mode to them.
             */
            private void updatePlayerTile() {
                // Tile coordinates from pixel positions
                short col = (short) ((playerX >> 16) / tileSize[0]);
                // row is the tile row the player occupies, one above the floor row. With 8-pixel
                // tiles and a 16-pixel-tall player standing on row 6, playerY is 40 pixels, so row
                // = (40 + 8 - 8) / 8 = 5 and tileBelow is read from row 6.
                short row = (short) (((playerY >> 16) + (playerSize[1] >> 1) - tileSize[1]) / tileSize[1]);
                short tileUp2Left = 0;
                short tileUp2Right = 0;

                // A -1 in any of these slots makes the OR test below non-zero, so positions on the
                // bottom row or in the outer columns never count as having nothing beneath.
                tileBelow = -1;
                tileBelowLeft = -1;
                tileBelowRight = -1;
                tileUpLeft = 0;
                tileUpRight = 0;
                tileLeft = 0;
                tileRight = 0;

                // Only the low five bits hold the tile type; the upper bits carry item flags, the
                // saved-background slot and the neighbourhood flag set by placeTile.
                tileHere = (short) (tileMap[row * 29 + col] & 0x1f);
                // Rows row - 1 and row - 2 are read without a lower bound check, so the player's
                // row must be at least 2 whenever this runs.
                tileAbove = (short) (tileMap[(row - 1) * 29 + col] & 0x1f);

                // Left side tiles
                if (col > 0) {
                    tileLeft = (short) (tileMap[row * 29 + col - 1] & 0x1f);
                    tileUpLeft = (short) (tileMap[(row - 1) * 29 + col - 1] & 0x1f);
                    tileUp2Left = (short) (tileMap[(row - 2) * 29 + col - 1] & 0x1f);
                }

                // Right side tiles
                if (col < 28) {
                    tileRight = (short) (tileMap[row * 29 + col + 1] & 0x1f);
                    tileUpRight = (short) (tileMap[(row - 1) * 29 + col + 1] & 0x1f);
                    tileUp2Right = (short) (tileMap[(row - 2) * 29 + col + 1] & 0x1f);
                }

                // Below tiles
                if (row < 21) {
                    tileBelow = (short) (tileMap[(row + 1) * 29 + col] & 0x1f);
                    if (col > 0) {
                        tileBelowLeft = (short) (tileMap[(row + 1) * 29 + col - 1] & 0x1f);
                    }
                    if (col < 28) {
                        tileBelowRight = (short) (tileMap[(row + 1) * 29 + col + 1] & 0x1f);
                    }
                }

                // Push right when a wall is on the left (tiles 23-25 do not block)
                if (tileUp2Left != 0 &&
                        tileUp2Left != 23 && tileUp2Left != 24 && tileUp2Left != 25 ||
                        tileUpLeft != 0 &&
                                tileUpLeft != 23 && tileUpLeft != 24 && tileUpLeft != 25 &&
                                mode != 5 && mode != 6) {
                    // Example with 8-pixel tiles, a 16-pixel-wide player and col 10: the centre x
                    // becomes 9 * 8 + 8 = 80 pixels.
                    playerX = ((col - 1) * tileSize[0] + (playerSize[0] >> 1)) << 16;
                }

                // Push left when a wall is on the right
                if (tileUp2Right != 0 &&
                        tileUp2Right != 23 && tileUp2Right != 24 && tileUp2Right != 25 ||
                        tileUpRight != 0 &&
                                tileUpRight != 23 && tileUpRight != 24 && tileUpRight != 25 &&
                                mode != 5 && mode != 6) {
                    // Mirror of the left case: with the same sizes and col 10 the centre x becomes
                    // 12 * 8 - 8 = 88 pixels.
                    playerX = ((col + 2) * tileSize[0] - (playerSize[0] >> 1)) << 16;
                }

                // playerOnGround records the result for handleInput and updateTimers: 2 nothing
                // beneath, 1 on a tile above 22 (the range the climbing modes use), 0 standing on
                // solid ground.
                if ((tileBelow | tileBelowLeft | tileBelowRight) == 0) {
                    // Nothing beneath - falling
                    playerOnGround = 2;
                    if (mode == 6) {
                        mode = 8;
                        setPlayerAnim((byte) 127);
                    }
                } else if (tileHere > 22) {
                    // Leaving the climbable range ends a climb: climbing down onto a lower tile
                    // stands the player, and climbing up with no climbable tile above starts the
                    // one-shot animation 8 towards targetY, one tile higher than standing.
                    if (tileBelow < 23 && mode == 6) {
                        mode = 8;
                        setPlayerAnim((byte) 127);
                    }
                    if (tileAbove < 23 && mode == 5 && playerAnim != 8) {
                        targetY = ((row * tileSize[1]) - (playerSize[1] >> 1)) << 16;
                        mode = 8;
                        setPlayerAnim((byte) 8);
                    }
                    playerOnGround = 1;
                } else if ((tileLeft != 0 && tileUpLeft == 0 && playerAnim != 7) ||
                        (tileRight != 0 && tileUpRight == 0 && playerAnim != 7)) {
                    // A solid tile beside the player with free space above it starts the step-up
                    // animation 7; targetY puts the feet at the top of the current row, one tile
                    // above standing height, and updatePlayerAnim applies it when the animation
                    // ends.
                    targetY = ((row * tileSize[1]) - (playerSize[1] >> 1)) << 16;
                    setPlayerAnim((byte) 7);
                    playerOnGround = 0;
                } else {
                    // Stand on the row below
                    playerY = (((row + 1) * tileSize[1]) - (playerSize[1] >> 1)) << 16;
                    // The line above snaps the feet to the top of the row below on every movement
                    // tick, removing any small vertical drift; this is the plain solid-ground
                    // case.
                    playerOnGround = 0;
                }
            }

            /** Keeps the player inside the play field; returns true if clamped. */
            private boolean clampPlayerX() {
                // The margin is half the player's width less 2 pixels: with a 20-pixel-wide
                // player, a centre below 8 is set to 8 and a centre above playSize[0] - 8 is set
                // to that limit.
                boolean clamped = false;
                if ((playerX >> 16) - ((playerSize[0] >> 1) - 2) < 0) {
                    playerX = (playerSize[0] >> 1) - 2 << 16;
                    clamped = true;
                } else if ((playerX >> 16) + ((playerSize[0] >> 1) - 2) > playSize[0]) {
                    playerX = playSize[0] - ((playerSize[0] >> 1) - 2) << 16;
                    clamped = true;
                }
                return clamped;
            }

            private void loadLevel() {
                // Copy level tile data
                for (int i = 0; i < 638; i++) {
                    // Level n starts at byte 638n of levelData, laid out row by row; the
                    // 12760-byte array holds 20 levels of 29 x 22 tiles.
                    levelRaw[i] = levelData[levelIndex * 29 * 22 + i];
                }

                // Clear tile map
                for (int row = 0; row < 22; row++) {
                    for (int col = 0; col < 29; col++) {
                        // The map is cleared first because placeTile sets flag bits in
                        // neighbouring cells, which must not carry over from the previous level.
                        tileMap[row * 29 + col] = 0;
                    }
                }

                // Place tiles on map
                for (int row = 0; row < 22; row++) {
                    for (int col = 0; col < 29; col++) {
                        byte tile = levelRaw[row * 29 + col];
                        // placeTile copies the background from the off-screen buffer, so
                        // resetLevelGraphics must draw the background there before this runs.
                        if (tile != 0) {
                            placeTile(col, row, tile);
                        }
                    }
                }
            }

            /**
             * Returns which axes (1 = X, 2 = Y) of the player's box overlap
             * the given rectangle.
             */
            public byte collidesWith(int boundX, int boundY, int boundWidth, int boundHeight) {
                // Each axis is tested separately: on X the player's span is [left, left + width)
                // and the box's is [boundX, boundX + boundWidth). For a player left of 10 and
                // width 16 against boundX = 20, boundWidth 5, the player is not right of the box's
                // left edge and 20 < 26, so bit 1 is set. Only the value 3 means a real overlap; a
                // dying player (mode 10) never collides.
                byte axisFlags = 0;

                if (mode != 10) {
                    int playerLeft = (playerX >> 16) - (spriteSize[0] >> 1);
                    int playerTop = (playerY >> 16) - (spriteSize[1] >> 1);

                    if (playerLeft > boundX) {
                        if (playerLeft < boundX + boundWidth) {
                            axisFlags |= 1;
                        }
                    } else if (boundX < playerLeft + spriteSize[0]) {
                        axisFlags |= 1;
                    }

                    if (playerTop > boundY) {
                        if (playerTop < boundY + boundHeight) {
                            axisFlags |= 2;
                        }
                    } else if (boundY < playerTop + spriteSize[1]) {
                        axisFlags |= 2;
                    }
                }
                return axisFlags;
            }

            /** Breaks the tile and every tile linked to it. */
            public void fillTiles(int col, int row) {
                // Bits 5 to 7 of each broken tile are ORed into itemFlags before the empty check;
                // an empty cell adds nothing since those bits are 0.
                short tile = tileMap[row * 29 + col];
                itemFlags |= (tile >> 5) & 0x7;

                if (tile == 0) return;

                // Find free FX slot
                int freeSlot = 0;
                // The first slot with a zero countdown is taken; when all tileAnimCount slots are
                // busy the tile is still removed but gets no break animation or background
                // restore.
                while (freeSlot < tileAnimCount && fxArray[freeSlot * 4] != 0)
                    freeSlot++;

                if (freeSlot < tileAnimCount) {
                    // The countdown starts at 3. drawTileEffects restores the background each
                    // frame and shows break frames until the countdown reaches 1.
                    fxArray[freeSlot * 4] = 3;
                    // Bits 8 to 14 hold the saved-background slot that placeTile assigned.
                    fxArray[freeSlot * 4 + 1] = (short) ((tile >> 8) & 0x7f);
                    fxArray[freeSlot * 4 + 2] = (short) col;
                    fxArray[freeSlot * 4 + 3] = (short) row;
                }

                // The cell is cleared before its links are followed, so the recursion never
                // returns to a tile it has broken. Type 1 reaches right, 4 left, 2 and 3 both
                // ways; 5 reaches down, 8 up, 6 and 7 both ways. In a run 1, 2, 4 from left to
                // right, breaking the 4 reaches the 2 and then the 1, so the whole run breaks.
                tileMap[row * 29 + col] = 0;

                // Horizontal links
                if ((tile & 0x1f) == 1) {
                    fillTiles(col + 1, row);
                } else if ((tile & 0x1f) == 4) {
                    fillTiles(col - 1, row);
                } else if ((tile & 0x1f) == 2 || (tile & 0x1f) == 3) {
                    fillTiles(col + 1, row);
                    fillTiles(col - 1, row);
                }

                // Vertical links
                if ((tile & 0x1f) == 5) {
                    fillTiles(col, row + 1);
                } else if ((tile & 0x1f) == 8) {
                    fillTiles(col, row - 1);
                } else if ((tile & 0x1f) == 6 || (tile & 0x1f) == 7) {
                    fillTiles(col, row + 1);
                    fillTiles(col, row - 1);
                }
            }

            private void maybeSpawnEnemy() {
                // randomInt(100) returns 0 to 99 here, so an attempt goes ahead on 69 of its 100
                // values, and only once enemySpawnTimer has run out.
                if (enemySpawnTimer != 0 || randomInt(100) <= 30) return;

                // Elapsed time is the level's limit minus the displayed remaining time; enemies
                // appear only after more than 40 of those units, and never while dying, out of
                // time or after a clear.
                if (mode != 10 && mode != 12 && mode != 11 &&
                        (timeLimits[levelIndex] - (timeLeft / 10)) > 40) {

                    // Pick the enemy type from the level's chance table
                    byte enemyType = (byte) randomInt(100);
                    byte i;
                    for (i = 0; i < 3; i++) {
                        enemyType -= spawnChance[levelIndex * 3 + i];
                        if (enemyType < 0) {
                            enemyType = i;
                            i = 100;
                            break;
                        }
                    }
                    if (i != 100) return;

                    // 127 marks that no free slot was found; the loop counts alive enemies and
                    // keeps the first dead slot.
                    byte availableSlot = 127;
                    byte activeEnemies = 0;
                    for (i = 0; i < enemyCount; i++) {
                        if (enemies[i].alive) activeEnemies++;
                        else if (availableSlot == 127) availableSlot = i;
                    }
                    if (availableSlot == 127) return;

                    // The timer restarts even when the chosen type's cap below refuses the spawn,
                    // so a refused attempt still waits 100 ticks.
                    enemySpawnTimer = 100;

                    if (enemyType == 0 && activeEnemies < 3) {
                        int moveDir = 2;
                        // spawnCoords holds two values per level; a second value of 0 moves the
                        // spawn to y = 16 instead of half an enemy height above the bottom of the
                        // play field.
                        int newX = spawnCoords[levelIndex << 1];
                        int newY = playSize[1] - (enemySizes[1] >> 1);

                        if (spawnCoords[(levelIndex << 1) + 1] == 0) newY = 16;
                        // Half of the rolls mirror the spawn to the other side of the play field
                        // and use direction 1 instead of 2.
                        if (randomInt(100) < 50) {
                            moveDir = 1;
                            newX = playSize[0] - newX;
                        }

                        enemies[availableSlot].spawn(newX, newY, (byte) 0, (byte) moveDir, (byte) 0);
                    }
                    else if (enemyType == 1 && activeEnemies < 2) {
                        // randomInt(65) gives 0 to 65, so x is an even value from 20 to 150 and y
                        // runs from 16 to 81.
                        int newX = (randomInt(65) * 2) + 20;
                        int newY = randomInt(65) + 16;

                        enemies[availableSlot].spawn(newX, newY, (byte) 1, (byte) 2, (byte) 0);
                    }
                    // A chain of four, only when no other enemy is on screen
                    else if (enemyType == 2 && activeEnemies == 0) {
                        // randomInt(40) gives 0 to 40, so the chain's y runs from 80 to 120.
                        int newY = 80 + randomInt(40);
                        flyersLeft = 4;
                        // Slots 0 to 3 are used directly, which works because no enemy is alive
                        // here; each member starts further left by four times SPEED_X[2] and lower
                        // by four times SPEED_Y[2] than the one before.
                        for (i = 0; i < flyersLeft; i++) {
                            enemies[i].spawn(
                                    -(i * (SPEED_X[2] * 4)),
                                    newY + (i * (SPEED_Y[2] * 4)),
                                    (byte) 2,
                                    (byte) 2,
                                    (byte)(17 + i*4)
                            );
                        }
                    }
                }
            }

            /**
             * Occasionally drops a bonus item on levels that allow it, once
             * per level and only while no other bonus item is active.
             */
            private void maybeSpawnFruit() {
                // The roll passes on 20 of 100 values; spawnEnabled allows one drop per level
                // (startLevel sets it), bonusFlags must allow drops on this level, and more than
                // 10 time units must have passed.
                if (randomInt(100) >= 20 ||
                        spawnEnabled == 0 ||
                        bonusFlags[levelIndex] != 1 ||
                        (timeLimits[levelIndex] - (timeLeft / 10)) <= 10) {
                    return;
                }

                for (int i = 0; i < itemCount; i++) {
                    // Kinds above 7 are the range this method spawns; any such item still active
                    // blocks a new one.
                    if (items[i].kind > 7 && items[i].active) {
                        return;
                    }
                }

                // Only the last item slot is checked here. spawnItem itself takes the first free
                // slot.
                if (items[itemCount - 1].active == false) {
                    // The drop starts at the horizontal centre of the play field, at half the HUD
                    // icon height.
                    spawnItem(
                            (byte) (8 + randomInt(13)),  // Random item type (8-20)
                            playSize[0] >> 1,
                            hudSize[1] >> 1
                    );
                    // Cleared only after a drop actually spawned, so failed attempts keep trying
                    // on later ticks.
                    spawnEnabled = 0;
                }
            }

            /**
             * Reports a fixed 220-pixel height regardless of the display, and initGame copies it
             * into screenHeight, so all layout works in a 220-pixel-tall space.
             */
            public int getHeight() {
                return 220;
            }

            private boolean scoreAboveBest() {
                boolean result = false;
                if (MainClass.instance.bestScore < score) result = true;
                return result;
            }

            /**
             * Keeps the five-entry table in descending order: the score goes in front of the first
             * entry it beats and the lower entries shift down, dropping the last. With [500, 400,
             * 300, 200, 100] and 350, i = 2, the shift gives [500, 400, 300, 300, 200] and slot 2
             * then becomes 350. Equal scores do not enter, and saveScore runs only when the table
             * changed.
             */
            private boolean insertScore() {
                boolean needsUpdate = false;

                // Check if score qualifies for high score list
                for (int i = 0; i < 5; i++) {
                    if (MainClass.instance.scores[i] < score) {
                        needsUpdate = true;
                        break;
                    }
                }

                if (needsUpdate) {
                    for (int i = 0; i < 5; i++) {
                        if (MainClass.instance.scores[i] < score) {
                            // Shift lower scores down
                            for (int j = 0; j < 4 - i; j++) {
                                MainClass.instance.scores[4 - j] = MainClass.instance.scores[3 - j];
                            }
                            MainClass.instance.scores[i] = score;
                            break;
                        }
                    }
                    MainClass.instance.saveScore((byte) 0);
                    return needsUpdate;
                }
                return needsUpdate;
            }

            /**
             * Called when the canvas is hidden: outside the menu and loading states it opens the
             * pause menu on its first entry. hideTicks = 2 makes the next two paints redraw the
             * whole screen, because paint counts it down.
             */
            protected void hideNotify() {
                if (gameState != 1 && gameState != 2)
                {
                    menuOpen = 255;
                    menuSelection = (byte)0;
                }
                hideTicks = 2;
            }

            /**
             * Starts a player animation; 127 picks the animation that fits
             * the current mode.
             */
            private void setPlayerAnim(byte animationId) {
                playerAnim = animationId;

                // Modes outside 5 to 11 leave 127 as the animation number, so 127 must only be
                // passed while the mode is one of those.
                if (animationId == 127) {
                    if (mode == 8) {
                        playerAnim = 0;         // Standing
                    } else if (mode == 7) {
                        playerAnim = 1;         // Walking
                    } else if (mode == 5) {
                        playerAnim = 2;         // Climbing up
                    } else if (mode == 6) {
                        playerAnim = 3;         // Climbing down
                    } else if (mode == 9) {
                        playerAnim = 4;         // Shooting
                    } else if (mode == 10) {
                        playerAnim = 5;         // Dying
                    } else if (mode == 11) {
                        playerAnim = 6;         // Level complete
                    }
                }

                // frameCounts holds two bytes per animation: its frame count and the hold flag
                // that updatePlayerAnim reads when the last frame is reached.
                frameCount = frameCounts[playerAnim * 2];
                loopFlag = frameCounts[playerAnim * 2 + 1];

                // Every call restarts at frame 0, even for the animation already running; callers
                // such as handleInput check the mode first to avoid restarting it each tick.
                frameIndex = 0;
                animFrame = (short) animFrames[playerAnim][frameIndex];
            }

            private void resetLevelGraphics() {
                // Four levels share each background
                int bgIndex = levelIndex / 4;

                System.gc();

                // The level background goes straight into the off-screen buffer; placeTile later
                // copies parts of it as saved backgrounds, so it must be drawn before loadLevel.
                // animCycle maps level % 4 to variants 0, 1, 2, 1, and every four levels share one
                // background frame.
                drawSpriteFrameAt(bufferGraphics, backgroundSprite,
                        bgIndex,
                        animCycle[levelIndex % 4],
                        0, 0,
                        20,
                        0
                );

                // The clip stays on bufferGraphics for all later tile and effect drawing into the
                // buffer.
                bufferGraphics.setClip(0, 0, playSize[0], playSize[1]);

                System.gc();

                // Reset tile effects
                tileAnimIndex = 0;
                // All effect slots are cleared and tileAnimIndex restarts, so placeTile hands out
                // saved-background slots from 0 again.
                for (int i = 0; i < tileAnimCount; i++) {
                    fxArray[i * 4] = 0;
                    fxArray[i * 4 + 1] = 0;
                    fxArray[i * 4 + 2] = 0;
                    fxArray[i * 4 + 3] = 0;
                }

                loadLevel();
            }

            /**
             * levelBubbles[level] holds three values per bubble: x and y in pixels, shifted here
             * into 16.16 fixed point, and an index into bubbleTypes whose first three entries go
             * to launch. When that type's second entry is 1, the horizontal speed is also
             * multiplied by its fourth entry.
             */
            private void spawnBubbles() {
                // Every slot is deactivated first, so bubbles from the previous attempt or level
                // are gone.
                for (int i = 0; i < bubbleCount; i++) {
                    bubbles[i].active = false;
                }
                // Each bubble of the level is given as x, y and type
                for (int i = 0; i < levelBubbles[levelIndex].length / 3; i++) {
                    bubbles[i].launch(levelBubbles[levelIndex][i * 3] << 16, levelBubbles[levelIndex][i * 3 + 1] << 16,
                            bubbleTypes[levelBubbles[levelIndex][i * 3 + 2]][0],
                            bubbleTypes[levelBubbles[levelIndex][i * 3 + 2]][1],
                            bubbleTypes[levelBubbles[levelIndex][i * 3 + 2]][2]);
                    if (bubbleTypes[levelBubbles[levelIndex][i * 3 + 2]][1] == 1) {
                        bubbles[i].velocityX *= bubbleTypes[levelBubbles[levelIndex][i * 3 + 2]][3];
                    }
                }
            }

            /**
             * screenState 2 is the help pages, starting at page 0; frameTick 0 makes
             * drawHelpScreen redraw on the next tick, when it reaches 1.
             */
            private void showOptions() {
                screenState = 2;
                frameTick = 0;
                helpPage = 0;
            }

            private void clearEnemies() {
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i].alive = false;
                }
            }

            /**
             * Starts a new game: three lives, a play-field-sized off-screen buffer that will hold
             * the background and tiles, cleared input, and menuOpen 0 so no pause menu is open.
             */
            private void createBuffer() {
                livesLeft = 3;
                System.gc();
                buffer = Image.createImage(playSize[0], playSize[1]);
                bufferGraphics = buffer.getGraphics();
                pendingKey = 0;
                lastKey = 0;
                frameTick = 0;
                menuOpen = 0;
            }

            /**
             * screenState 0 is the high-score table in drawCurrentScreen; frameTick 0 makes it
             * redraw on the next tick.
             */
            private void showTitle() {
                screenState = 0;
                frameTick = 0;
            }

            /**
             * Uses the first inactive item slot; when all itemCount slots are active the item is
             * dropped without notice.
             */
            public void spawnItem(byte kind, int x, int y) {
                for (int i = 0; i < itemCount; i++) {
                    if (!items[i].active) {
                        items[i].spawn(x, y, kind);
                        break;
                    }
                }
            }

            private void clearItems() {
                for (int i = 0; i < itemCount; i++) {
                    items[i].active = false;
                }
            }

            /**
             * Builds one scrolling line for menu kind: the concatenated entry texts and each
             * entry's pixel width, which drawMenuScreen uses to centre the selected entry. Passing
             * 127 keeps the current selection, which the sound toggle uses so the cursor stays on
             * that entry.
             */
            private void openMenu(byte kind, byte selection) {
                if (selection != 127) {
                    this.menuSelectionIndex = selection;
                }
                this.menuKind = kind;
                screenState = 1;
                menuText = "";
                menuWidths = new byte[menuTexts[this.menuKind].length];
                for (int i = 0; i < menuTexts[this.menuKind].length; i++) {
                    String s = menuTexts[this.menuKind][i];
                    // The first options entry shows the current sound setting, so the menu is
                    // rebuilt whenever that setting changes.
                    if (this.menuKind == 1 && i == 0) {
                        s = s + soundLabels[MainClass.instance.sound];
                    }
                    menuText = menuText + s;
                    menuWidths[i] = (byte) measureText(s, 0);
                }
                // Repeated three times so the scrolling line never runs out
                menuText = menuText + menuText + menuText;
            }

            private void resetPlayer() {
                mode = 8;
                direction = 0;
                playerOnGround = 0;
                // Start positions are tile coordinates; the player is centred in the tile (2
                // pixels lower on y) and converted to 16.16 fixed point, since + binds before <<
                // 16.
                playerX = startPositions[levelIndex * 2] * tileSize[0] + tileSize[0] / 2 << 16;
                playerY = startPositions[levelIndex * 2 + 1] * tileSize[1] + tileSize[1] / 2 + 2 << 16;
                targetY = 0;
                setPlayerAnim((byte) 127);
                iconIndex = 0;
                damageTimer = 0;
                shieldFrame = 0;
                blinkCooldown = 0;
                deathPhase = 0;
                // Countdown that holds the death sequence (one per tick) and the time-out sequence
                // (one per two ticks) before they proceed; it also times the border flash.
                transitionTimer = 16;
                levelEndTimer = 0;
            }

            /**
             * Starts the current level.
             */
            private void startLevel() {
                redrawFlag = 1;
                // timeLeft counts ticks in tenths of a limit unit: a limit of 100 gives 1000
                // ticks, shown on the HUD as 100.
                timeLeft = timeLimits[levelIndex] * 10;
                // Level 0 gives 100 and level 19 gives 100 + 1900 / 40 = 147 points per remaining
                // unit.
                scoreStep = 100 + (100 * levelIndex / 40); // Time bonus multiplier
                stunTimer = 0;
                dynamitePhase = 0;
                slowTimer = 0;
                bonusFlag = 0;
                enemySpawnTimer = 0;
                bonusTextTimer = 0;
                spawnEnabled = 1;

                // Clear input state
                pendingKey = 0;
                key2Held = 0;
                key8Held = 0;
                key6Held = 0;
                key4Held = 0;

                spawnBubbles();
                clearShots();
                clearItems();
                resetPlayer();
                resetLevelGraphics();
                clearEnemies();

                // Besides readying the break sound, prefetchPlayer stops whatever player was
                // current.
                prefetchPlayer(breakBrickMusic);
            }

            /**
             * Clears the buffer and draws screensSprite frame bgIndex - 5 shifted so the point
             * (posX, posY) lands at the buffer's top-left; the level intro uses this to copy one
             * map spot into markerBackground.
             */
            private void drawLevelBackground(int bgIndex, int posX, int posY) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

                drawSprite(bufferGraphics,
                        screensSprite,
                        bgIndex - 5,
                        -posX,
                        -posY,
                        20,
                        0
                );
            }

            /**
             * Fires a shot if the current weapon allows another one:
             * weapon 2 always, weapon 1 up to two shots, weapons 0 and 3
             * only when no shot is active.
             */
            private boolean tryFireShot() {
                boolean result = false;
                short activeShots = 0;

                for (int i = 0; i < shotCount; i++) {
                    if (shots[i].active) activeShots++;
                }

                if (iconIndex == 2 ||
                        (iconIndex == 3 && activeShots == 0) ||
                        (iconIndex == 0 && activeShots == 0) ||
                        (iconIndex == 1 && activeShots < 2)) {

                    // Launches in the first free slot; with all shotCount slots busy nothing fires
                    // and false is returned even when the weapon would allow it.
                    for (int i = 0; i < shotCount; i++) {
                        if (shots[i].active == false) {
                            shots[i].launch();
                            return true;
                        }
                    }
                    return result;
                }
                return result;
            }

            private void clearShots() {
                int i = 0;
                while(i < shotCount) {
                    shots[i].active = false;
                    i++;
                }
            }

            private void showLevelSelect() {
                // Re-entering while already on the level select keeps the shown level; otherwise
                // browsing starts at index 0.
                if(screenState != 5) {
                    screenState = (byte)5;
                    frameTick = 0;
                    levelIndex = 0;
                }
            }

            /**
             * Allocates every fixed pool once: level data for 20 levels, the 29x22 tile map, 20
             * bubbles, 4 enemies, 8 shots, 6 items and 66 saved tile backgrounds; later code
             * reuses these objects by clearing their active flags.
             */
            private void initGame() throws Exception {
                System.gc();

                // startTime is the reference from which run measures the frame period.
                startTime = System.currentTimeMillis();
                lastFrameTime = startTime;

                rng = new Random();

                // Level data
                levelData = new byte[12760];
                tileMap = new short[638];   // 29x22 tile map
                levelRaw = new byte[638];

                // Bubbles
                bubbleCount = 20;
                bubbles = new Bubble[bubbleCount];
                for (int i = 0; i < bubbleCount; i++) {
                    bubbles[i] = new Bubble();
                }

                // Enemies
                enemyCount = 4;
                enemies = new Enemy[enemyCount];
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i] = new Enemy();
                }

                // Player shots
                shotCount = 8;
                shots = new Shooter[shotCount];
                for (int i = 0; i < shotCount; i++) {
                    shots[i] = new Shooter();
                }

                // Bonus items
                itemCount = 6;
                items = new Item[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    items[i] = new Item();
                }

                // Saved backgrounds of breakable tiles
                tileAnimCount = 66;
                tilesPerRow = 11;
                // 66 slots in 6 images of 11 frames each: slot s lives in image s / 11 at x = (s %
                // 11) * frameSize[0], so slot 23 is the second frame of image 2.
                tileImages = new Image[tileAnimCount / tilesPerRow];
                for (int i = 0; i < tileAnimCount / tilesPerRow; i++) {
                    tileImages[i] = Image.createImage(
                            frameSize[0] * tilesPerRow,
                            frameSize[1]
                    );
                }
                // tileTemp holds the single background copy shared by breakable tiles in the upper
                // 11 rows of level index 6.
                tileTemp = Image.createImage(frameSize[0], frameSize[1]);

                // markerBackground keeps the unmarked map spot under the current level marker so
                // the intro screen can blink it.
                markerBackground = Image.createImage(sizes[12], sizes[13]);
                // Four shorts per effect: countdown, saved-background slot, column and row.
                fxArray = new short[tileAnimCount * 4]; // 4 values per effect

                screenWidth = getWidth();
                screenHeight = getHeight();

                smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

                // Start with title screen
                changeState((byte) 7);

                // Cleared after changeState so no state change is pending when the first tick
                // runs.
                pendingState = 0;
                cheatActive = 0;
            }

            /**
             * Handles key presses: soft keys, directions, fire and cheat input.
             */
            protected synchronized void keyPressed(int key) {
                // Cheat input is checked on every press before normal handling; checkCheat only
                // acts on the main menu.
                checkCheat(key);

                // -6 and -7 always go to lastKey; -5 does too, except during play with no menu
                // open, where it falls through and fires.
                if (key == -6 || key == -7 ||
                        (key == -5 && (gameState != 4 || menuOpen != 0))) {

                    if (gameState == 2) {
                        // Ignore key presses during loading screen
                    } else if (gameState == 3 || gameState == 8 ||
                            gameState == 6 || gameState == 7) {

                        // On the intro and end screens these keys only drive the pause menu while
                        // it is open; with it closed they advance to the next state.
                        if (menuOpen != 0) {
                            lastKey = (byte) key;
                            repaint();
                        } else {
                            pendingState = 127;
                        }
                    } else {
                        // In the menu and during play the key waits in lastKey for handleMenu or
                        // handlePause, and repaint lets drawMenuScreen highlight the pressed side
                        // at once.
                        lastKey = (byte) key;
                        repaint();
                    }
                } else {
                    // Direction keys store the character code of the matching digit in pendingKey
                    // ('2' is 50, '8' 56, '4' 52, '6' 54) and mark only that direction as held, so
                    // later code can fall back to the last held direction.
                    if (key == getKeyCode(Canvas.UP) || key == '2') {
                        pendingKey = 50;         // Up
                        key2Held = 1;
                        key8Held = 0;
                        key4Held = 0;
                        key6Held = 0;
                    } else if (key == getKeyCode(Canvas.DOWN) || key == '8') {
                        pendingKey = 56;         // Down
                        key2Held = 0;
                        key8Held = 1;
                        key4Held = 0;
                        key6Held = 0;
                    } else if (key == getKeyCode(Canvas.LEFT) || key == '4') {
                        pendingKey = 52;         // Left
                        key2Held = 0;
                        key8Held = 0;
                        key4Held = 1;
                        key6Held = 0;
                    } else if (key == getKeyCode(Canvas.RIGHT) || key == '6') {
                        pendingKey = 54;         // Right
                        key2Held = 0;
                        key8Held = 0;
                        key4Held = 0;
                        key6Held = 1;
                    } else if ((gameState == 4 && key == '1') || key == '3' || key == '5' ||
                            key == -5) {
                        // 53 is the code of '5', the fire or select action in the tick handlers.
                        pendingKey = 53;         // Fire/Select
                    }

                    // Any key skips the non-interactive screens
                    if (menuOpen == 0 && gameState != 4 && gameState != 1 &&
                            gameState != 2 && (gameState != 3 || frameTick >= 2)) {
                        // Applies in states 3 (after its first two ticks), 6, 7 and 8 with no menu
                        // open; the key is dropped so it does not also act on the next screen.
                        pendingKey = 0;
                        pendingState = 127;
                    }
                }
            }

            protected synchronized void keyReleased(int key) {
                // Releasing any direction clears pendingKey, not only when it was the latest
                // pressed, so the player stops until the next press; outside play and while dying
                // releases are ignored.
                if (gameState == 4 && mode != 10) {

                    if (key == getKeyCode(Canvas.UP) || key == '2') {
                        key2Held = 0;
                        pendingKey = 0;
                    } else if (key == getKeyCode(Canvas.DOWN) || key == '8') {
                        key8Held = 0;
                        pendingKey = 0;
                    } else if (key == getKeyCode(Canvas.LEFT) || key == '4') {
                        key4Held = 0;
                        pendingKey = 0;
                    } else if (key == getKeyCode(Canvas.RIGHT) || key == '6') {
                        key6Held = 0;
                        pendingKey = 0;
                    }
                }
            }

            private void loadSprites() {
                // Resources are loaded in steps, one step per tick

                if (loadStep == 5) {
                    // loadStep runs 5, 4, 3, 2, 1 across five ticks; step 4 loads nothing but
                    // still moves the loading bar by one fifth.
                    enemySprite = new SpriteSheet(null,
                            "/pang/Resources/enemigos.png",
                            41, 0, frameFlagsData, frameFlagBits, (byte) 0, enemySizes);

                } else if (loadStep == 3) {
                    bubbleSprite = new SpriteSheet(null,
                            "/pang/Resources/bolas.tpng",
                            802, 0, frameFlagsData, frameFlagBits, (byte) 0, bubbleSizes);

                    // Load level data from binary file
                    try {
                        // The whole file is read in one call into levelData; any exception is
                        // ignored, leaving levelData as it was.
                        DataInputStream levelStream = new DataInputStream(getClass().getResourceAsStream("/pang/Resources/fases.bin"));
                        levelStream.read(levelData);
                        closeStream(levelStream);
                    } catch (Exception e) {}

                    digitSprite = new SpriteSheet(null,
                            "/pang/Resources/varios1.png",
                            22, 0, frameFlagsData, frameFlagBits, (byte) 0, digitSteps);

                    hudSprite = new SpriteSheet(null,
                            "/pang/Resources/varios2.png",
                            132, 0, frameFlagsData, frameFlagBits, (byte) 0, sizes);

                } else if (loadStep == 2) {
                    blockSprite = new SpriteSheet(null,
                            "/pang/Resources/bloques.tpng",
                            808, 0, frameFlagsData, frameFlagBits, (byte) 0, tileSize, true);

                    borderSprite = new SpriteSheet(null,
                            "/pang/Resources/borde.tpng",
                            520, 0, frameFlagsData, frameFlagBits, (byte) 0, tileSize, true);

                    iconSprite = new SpriteSheet(null,
                            "/pang/Resources/iconos.png",
                            29, 0, frameFlagsData, frameFlagBits, (byte) 0, hudSize);

                } else if (loadStep == 1) {
                    protaSprite = new SpriteSheet(null,
                            "/pang/Resources/prota_t.png",
                            13, 0, frameFlagsData, frameFlagBits, (byte) 0, playerSize, true);

                    shieldSprite = new SpriteSheet(null,
                            "/pang/Resources/escudo_t.png",
                            3, 0, frameFlagsData, frameFlagBits, (byte) 0, shieldSize);

                    shotSprite = new SpriteSheet(null,
                            "/pang/Resources/disparos.png",
                            12, 0, frameFlagsData, frameFlagBits, (byte) 0, spriteSizes);
                }

                // Decrements on every call, so tick sees 0 after the fifth call and advances to
                // the menu.
                loadStep--;
            }

            /**
             * Movement runs twice per tick normally and once while slowTimer runs. Stun, death,
             * time-out and level clear freeze it, but the shadow and tick updates always run.
             */
            private void updateBubbles() {
                for (int i = 0; i < bubbleCount; i++) {
                    if (stunTimer == 0 &&
                            mode != 10 &&
                            mode != 12 &&
                            mode != 11)
                    {
                        // Move twice unless slowed down
                        int pass = 1;
                        if (slowTimer == 0) pass++;

                        int ii = 0;
                        // Each pass moves and then resolves tile collisions, so a bubble never
                        // moves twice without a collision check in between.
                        while (ii < pass) {
                            bubbles[i].move();
                            bubbles[i].collideWithTiles();
                            ++ii;
                        }
                        // Bounds are clamped once, after all passes of this tick.
                        bubbles[i].clampToBounds();
                    }

                    // These two calls run even while movement is frozen, so whatever they advance
                    // keeps going during a stun, a death or a clear.
                    bubbles[i].updateShadow();
                    bubbles[i].tick();
                }
            }

            private void updateShots() {
                for (int i = 0; i < shotCount; i++) {
                    shots[i].update();
                }
            }

            /**
             * Updates enemies, except while dying, out of time or after the level is cleared.
             */
            private void updateEnemies() {
                if (mode != 10 &&
                        mode != 12 &&
                        mode != 11) {
                    for (int i = 0; i < enemyCount; i++) {
                        enemies[i].update();
                    }
                }
            }

            /**
             * Updates bonus items, except while dying, out of time or after the level is cleared.
             */
            private void updateItems() {
                if (mode != 10 &&
                        mode != 12 &&
                        mode != 11) {
                    for (int i = 0; i < itemCount; i++) {
                        items[i].update();
                    }
                }
            }

            /**
             * Runs the time-out, death and level-complete sequences, and
             * moves the player in normal play.
             */
            private void updateTimers() {
                if (mode == 12) {
                    // Time ran out
                    if (transitionTimer != 0) {
                        // Counting down once per two ticks, the time-out pause from 16 lasts 32
                        // ticks before a life is lost.
                        if (frameTick % 2 == 0) transitionTimer--;
                    } else {
                        // Runs once per time-out: the queued state is applied at the start of the
                        // next tick, before updateGame can run again.
                        livesLeft--;
                        if (livesLeft == 0) {
                            pendingState = 6; // Game over
                        } else {
                            pendingState = 4; // Restart level
                        }
                    }
                } else if (mode == 10) {
                    // Player death sequence
                    if (transitionTimer != 0) {
                        // When the countdown reaches 0 the dying animation is chosen from the mode
                        // (animation 5) and the death tune starts; later ticks take the else
                        // branch, so both happen once.
                        transitionTimer--;
                        if (transitionTimer == 0) {
                            setPlayerAnim((byte) 127);
                            playMusic(deathMusic);
                        }
                    } else {
                        // Player flies off
                        int deltaX = 700000;
                        int deltaY = -280000;

                        if (deathPhase > 0) {
                            // After bouncing off the edge
                            deltaX = 220000;
                            // An arc: phase 1 gives -360000, phase 10 gives 0 at the top, and
                            // phase 40 gives 1200000, falling faster each tick.
                            deltaY = -400000 + deathPhase * 40000;
                            deathPhase++;

                            // After 40 arc ticks a life is lost; as with the time-out, the queued
                            // state stops further updates on the next tick.
                            if (deathPhase > 40) {
                                livesLeft--;
                                if (livesLeft == 0) {
                                    pendingState = 6; // Game over
                                } else {
                                    pendingState = 4; // Restart level
                                }
                            }
                        }

                        // direction 2 (facing right, as set by handleInput) negates deltaX, so the
                        // player is thrown away from the way they face.
                        if (direction == 2) {
                            deltaX = -deltaX;
                        }
                        playerX += deltaX;
                        playerY += deltaY;

                        // Bounce off the screen edge
                        if (deathPhase == 0 && clampPlayerX()) {
                            if (direction == 2) {
                                direction = 1;
                            } else {
                                direction = 2;
                            }
                            deathPhase = 1;
                        }
                    }
                } else if (mode == 11) {
                    // Level complete countdown
                    if (levelEndTimer != 0) {
                        // Set to 30 by checkLevelClear, the timer reaches 1 after 29 ticks, when
                        // the level advances once.
                        levelEndTimer--;

                        if (levelEndTimer == 1) {
                            levelIndex++;
                            // Index 20 is past the last level, 0 to 19, so finishing level 19
                            // leads to state 8 without the time bonus.
                            if (levelIndex == 20) {
                                pendingState = 8; // Final level completed
                            } else {
                                // Time bonus
                                score += (timeLeft / 10) * scoreStep;
                                pendingState = 3; // Next level

                                // Remember the furthest level reached
                                if (levelIndex > MainClass.instance.levelReached) {
                                    MainClass.instance.levelReached = levelIndex;
                                    MainClass.instance.saveScore((byte) 0);
                                }
                            }
                        }
                    }
                } else {
                    // A standing player with nothing beneath drops 280000, about 4.3 pixels, per
                    // tick.
                    if (mode == 8 && playerOnGround == 2) {
                        // Falling
                        playerY += 280000;
                    }

                    // Walking moves 240000, about 3.7 pixels, per tick; climbing moves half a tile
                    // per tick (tileSize[1] << 15 is half a tile in 16.16), and climbing down adds
                    // nothing while a one-shot animation 7 or 8 is carrying the player to targetY.
                    if (mode == 7) {
                        int moveSpeed = 240000;
                        if (playerOnGround == 2) {
                            moveSpeed >>= 1; // Slower while falling
                            playerY += 280000;
                        }

                        if (direction == 2) {
                            playerX += moveSpeed;   // Right
                        } else if (direction == 1) {
                            playerX -= moveSpeed;   // Left
                        }
                    } else if (mode == 5) {
                        // Climbing up
                        playerY -= tileSize[1] << 15;
                    } else if (mode == 6 && playerAnim < 7) {
                        // Climbing down
                        playerY += tileSize[1] << 15;
                    }

                    // Tile checks after each move may snap the position, start a step or ladder
                    // transition, or mark the player as falling for the next tick.
                    updatePlayerTile();
                    clampPlayerX();
                }
            }

            private void drawBubbleEffects() {
                for (int i = 0; i < bubbleCount; i++) {
                    bubbles[i].drawEffect();
                }
            }

            /**
             * Returns the resource stream advanced by skipBytes, or null when the resource is
             * missing; the skip on a null stream throws and that exception is swallowed too.
             */
            public InputStream openResourceSkip(String resourcePath, int skipBytes) {
                InputStream stream;
                stream = null;
                try {
                    stream = getClass().getResourceAsStream(resourcePath);
                    if (skipBytes != 0) {
                        stream.skip(skipBytes);
                    }
                } catch (Exception e) {}
                return stream;
            }

            public InputStream openResource(String resourcePath) {
                InputStream stream;
                try {
                    stream = getClass().getResourceAsStream(resourcePath);
                } catch (Exception e) {
                    stream = null;
                }
                return stream;
            }

            protected void paint(Graphics g) {
                renderFrame(g);
                // Counted per paint, so the two frames after the canvas returns are drawn in full.
                if(hideTicks != 0)
                    hideTicks--;
            }

            /**
             * Draws the game over screen.
             */
            private void drawGameOver(Graphics g) {
                // The game-over tune starts on tick 5 of this screen.
                if(frameTick == 5)
                    playMusic(gameOverMusic);

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                if (menuOpen == 0) {
                    // Scatter bubbles at random
                    for (int i = 0; i < 30; i++) {
                        // Positions are multiples of 4 inside the screen; with the menu closed, 30
                        // bubbles are scattered anew every frame.
                        int x = randomInt(screenWidth >> 2) << 2;
                        int y = randomInt(screenHeight >> 2) << 2;
                        instance.drawSprite(screenGraphics, bubbleSprite,
                                0,
                                x - bubbleSizes[0] + 1,
                                y - bubbleSizes[1] + 9,
                                0, 0
                                );
                    }
                }

                textColor = 3;
                drawText(messages[17], (screenWidth/2), 40, 0, 1);
                drawText(messages[22], (screenWidth/2), 60, 0, 1);
                drawText(Integer.toString(score), (screenWidth/2), 80, 0, 1);
                drawText("" + messages[3] + Integer.toString(levelIndex + 1), (screenWidth/2), 100, 0, 1);

                drawFooter(g);
                if (menuOpen != 0)
                    drawPauseMenu(g);
            }

            private void drawBubbles(){
                // Bubbles blink near the end of a stun
                if (stunTimer == 0 ||
                        stunTimer > 20 ||
                        frameTick % 4 < 2) {

                    // In the last 20 ticks of a stun the bubbles are drawn on two ticks out of
                    // four, which makes them blink.
                    for (int i = 0; i < bubbleCount; i++) {
                        bubbles[i].draw();
                    }
                }
            }

            /**
             * Draws a tile into the level buffer and records it in the tile
             * map; breakable tiles keep a copy of the background under them.
             */
            private void placeTile(int x, int y, byte tileId) {
                // The low byte of tileId goes straight into the map: five type bits and the three
                // item bits that fillTiles collects.
                short tileIndex = (short) ((short) tileId & 0xFF);

                int pixelX = x * tileSize[0];
                int pixelY = y * tileSize[1];

                // Types below 10 get a saved background so drawTileEffects can restore the spot
                // when the tile breaks; other types are drawn with no copy.
                if ((tileId & 0x1F) < 10) {
                    // On level index 6, the upper 11 rows share one saved background in tileTemp
                    // instead of using slots. drawTileEffects restores them the same way.
                    if (levelIndex == 6 && y < 11) {
                        tileTemp.getGraphics().drawRegion(
                                buffer, pixelX, pixelY,
                                frameSize[0], frameSize[1],
                                0, 0, 0,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Save background behind tile
                        tileImages[tileAnimIndex / tilesPerRow].getGraphics().drawRegion(
                                buffer, pixelX, pixelY,
                                frameSize[0], frameSize[1],
                                0,
                                (tileAnimIndex % tilesPerRow) * frameSize[0], 0,
                                Graphics.TOP | Graphics.LEFT);

                        // Store the saved background's slot in the upper byte
                        tileIndex |= tileAnimIndex << 8;
                        // The map value above stores the slot shifted by 8: slot 5 adds 1280, read
                        // back by fillTiles as (tile >> 8) & 0x7f. At most tileAnimCount (66)
                        // tiles per level can take a slot this way.
                        tileAnimIndex++;
                    }
                }

                // Block frames are numbered from type 1 as frame 0, drawn in the same colour
                // variant as the level's background.
                drawSpriteFrameAt(
                        bufferGraphics,
                        blockSprite,
                        (byte) ((tileId & 0x1F) - 1),
                        animCycle[levelIndex % 4],
                        pixelX, pixelY,
                        Graphics.TOP | Graphics.LEFT,
                        0
                );

                tileMap[y * 29 + x] = tileIndex;

                // Flag the 5x5 area around the tile (except for tiles 23-25)
                if (tileId != 23 && tileId != 24 && tileId != 25) {
                    // Bit 15 marks every in-map cell within two tiles of the placed tile, the tile
                    // itself included; setting it makes the stored short negative.
                    for (int j = y - 2; j <= y + 2; j++) {
                        if (j >= 0 && j < 22) {
                            for (int k = x - 2; k <= x + 2; k++) {
                                if (k >= 0 && k < 29) {
                                    tileMap[j * 29 + k] |= 0x8000;
                                }
                            }
                        }
                    }
                }
            }

            private void drawWalls(Graphics g){

                // Alternate border variant while the death or time-out timer runs
                boolean drawRedFrame = false;
                // During death or time-out, each fourth tick of the countdown draws variant 1 of
                // the border, flashing it while transitionTimer runs.
                if ((mode == 10 || mode == 12) &&
                        transitionTimer != 0 &&
                        transitionTimer % 4 == 0) {
                    drawRedFrame = true;
                }

                int x = -2;
                int y = 1;
                // The top row is at y = 1 and the bottom row just below the play field, which is
                // drawn 9 pixels down.
                int bottomY = playSize[1] + 9;

                // Draw top and bottom borders
                for (int i = 0; i < 30; i++) {
                    // Thirty border pieces alternate between frames 3 and 2, each frameSize[0]
                    // wide.
                    drawSpriteFrameAt(
                            screenGraphics,
                            borderSprite,
                            (byte) (3 - (i % 2)),
                            drawRedFrame ? 1 : 0,
                            x, y,
                            Graphics.TOP | Graphics.LEFT,
                            0
                    );

                    drawSpriteFrameAt(
                            screenGraphics,
                            borderSprite,
                            (byte) (3 - (i % 2)),
                            drawRedFrame ? 1 : 0,
                            x, bottomY,
                            Graphics.TOP | Graphics.LEFT,
                            0
                    );

                    x += frameSize[0];
                }
            }

            private void drawItems(){
                for (int i = 0; i < itemCount; i++) {
                    items[i].render();
                }
            }

            private void drawGame(Graphics g) {
                // Full redraw
                if (frameTick == 1 || redrawFlag == 1 || hideTicks != 0) {
                    // frameTick 1 is the first frame after a level starts, redrawFlag is set by
                    // startLevel, and hideTicks follows the canvas returning; otherwise only the
                    // play field and changed HUD values are repainted.
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    drawWalls(g);

                    drawHudFrame(g);

                    redrawFlag = 0;
                }

                // The border is redrawn every frame while it flashes.
                if ((mode == 10 || mode == 12) && transitionTimer != 0)
                    drawWalls(g);

                // Effects update the off-screen buffer before it is copied to the screen, so
                // restored tiles show this frame.
                drawTileEffects();

                // The play field is placed at (1, 9); sprites add the same offset to their
                // play-field positions.
                g.drawImage(buffer, 1, 9, 0);
                drawHud(g);
                drawShots(g);

                // Items, player, bubbles and enemies are clipped to the play field.
                g.setClip(1, 9, playSize[0], playSize[1]);

                drawItems();

                drawPlayer();
                drawBubbles();
                drawBubbleEffects();
                drawEnemies();

                // Floating bonus score
                if (bonusTextTimer != 0) {
                    // floatY starts at bonusTextY when the timer is 8 and rises one pixel per tick
                    // as the timer counts down.
                    int floatY = bonusTextY - (8 - bonusTextTimer);

                    g.setFont(smallFont);
                    // Shadow
                    g.setColor(0);
                    // 2000 on level 0 and 2000 + 38000 / 40 = 2950 on level 19.
                    g.drawString(Integer.toString(2000 + (2000 * levelIndex / 40)),
                            bonusTextX + 1, floatY + 1,
                            Graphics.TOP | Graphics.HCENTER);
                    // Text
                    g.setColor(0xffffff);
                    g.drawString(Integer.toString(2000 + (2000 * levelIndex / 40)),
                            bonusTextX, floatY,
                            Graphics.TOP | Graphics.HCENTER);
                }

                g.setClip(1, 9, playSize[0] - 1, playSize[1]);

                // The pause menu wins, then the level banner for the first 20 ticks (while tick
                // holds back updates), then the time-out or clear message.
                if (menuOpen != 0) {
                    drawPauseMenu(g);
                } else if (frameTick < 20) {
                    // Level banner at the start
                    if (levelIndex + 1 == 20) {
                        drawBanner(messages[18], g, 263127034,
                                (short) 80,
                                (short) ((playSize[1] >> 1) - 18));
                    } else {
                        drawBanner("" + messages[3] + Integer.toString(levelIndex + 1), g, 263127034,
                                (short) 80,
                                (short) ((playSize[1] >> 1) - 18));
                    }
                } else if (mode == 12) {
                    // Time out message
                    drawText(messages[15], (screenWidth / 2), 80, endSeq[deathScrollIndex], 1);
                    // deathScrollIndex starts at the last endSeq entry and counts down to 0,
                    // feeding drawText's letter spacing, so the message animates and then stays at
                    // endSeq[0].
                    if (deathScrollIndex != 0) deathScrollIndex--;
                } else if (mode == 11) {
                    // Level complete message
                    drawText(messages[16], (screenWidth / 2), 80, endSeq[deathScrollIndex], 1);
                    if (deathScrollIndex != 0) deathScrollIndex--;
                }

                g.setClip(0, 0, screenWidth, screenHeight);
            }

            private void drawHudFrame(Graphics g){
                // Draws the static HUD graphics and level label below the play field, then sets
                // every cached HUD value to one that cannot match, so drawHud repaints all of them
                // this frame.
                drawSprite(screenGraphics, hudSprite, 1, 2, 182 + 3, 20, 0);
                drawSprite(screenGraphics, hudSprite, 0, 40, 182, 20, 0);
                screenGraphics.setColor(251701484);
                screenGraphics.setFont(boldFont);
                screenGraphics.drawString(messages[3] + Integer.toString(levelIndex + 1), 41, 216, 20 | 16);

                // Force the HUD values to be redrawn
                lastIconIndex = 127;
                hundredsDigit = 127;
                tensDigit = 127;
                onesDigit = 127;
                lastLives = 127;
                lastScore = -1;
            }

            private void drawTitle(Graphics g) {
                // step rotates the four noise frames each tick; phase is 0 or 1 because frameTick
                // % seedRnd is below seedRnd.
                int step = frameTick % 4;
                // randomInt(15) + 1 gives 1 to 16.
                int seedRnd = randomInt(15) + 1;
                int phase = (frameTick % seedRnd) * 2 / seedRnd;

                int rowCount = 0;

                // Animated tile grid
                for (int y = 0; y < 220; y += 32) {
                    // Odd rows start two frames further on, and each column advances one frame,
                    // wrapping at 4.
                    int starType = step + 2 * (rowCount % 2);
                    if (starType >= 4) starType = 0;

                    int colCount = 0;
                    for (int x = 0; x < 176; x += 32) {
                        drawSprite(screenGraphics,
                                noiseSprite,
                                0 + starType,
                                x, y, 0, 0);

                        starType++;
                        if (starType >= 4) {
                            starType = 0;
                        }
                        colCount++;
                    }
                    rowCount++;
                }

                // Horizontal scanlines
                g.setColor(153, 170, 0);
                for (int y = 0; y < screenHeight / 2; y++) {
                    g.fillRect(0, y * 2, screenWidth, 1);
                }

                // The logo is left out on ticks that are multiples of a value from 30 to 35 and
                // the subtitle on multiples of 20 to 26, which makes them flicker; jitter offsets
                // apply only when phase is 1.
                if (frameTick % (30 + randomInt(5)) != 0)
                    drawSprite(
                            screenGraphics, logoSprite, 0,
                            0 + randomInt(4) * phase,
                            88 + randomInt(3) * phase,
                            0, 0);

                if (frameTick % (20 + randomInt(6)) != 0)
                    drawSprite(
                            screenGraphics, presentsSprite, 0,
                            70 + randomInt(2) * phase,
                            138 + randomInt(1) * phase,
                            0, 0);
            }

            private void drawShots(Graphics g){
                for (int i = 0; i < shotCount; i++)
                    shots[i].paint(g);
            }

            /**
             * Each time digit is redrawn only when it changes from the cached static value.
             * drawHudFrame sets the caches to 127 to force a full redraw.
             */
            private void drawHud(Graphics g){

                // The local digit variables shadow the static caches of the same names, so the
                // caches are written through the class name.
                int y = 183;
                int currentX = 88;

                int timeInSeconds = timeLeft / 10;
                byte unitsDigit = (byte) (timeInSeconds % 10);
                byte tensDigit = (byte) ((timeInSeconds % 100) / 10);
                // timeLeft 1234 shows 123: hundreds 1, tens 2, units 3.
                byte hundredsDigit = (byte) (timeInSeconds / 100);

                // Hundreds
                if (hundredsDigit != PangCanvas.hundredsDigit) {
                    PangCanvas.hundredsDigit = hundredsDigit;
                    drawSprite(screenGraphics, digitSprite, PangCanvas.hundredsDigit, currentX, y, 20, 0);
                }
                currentX += digitSteps[0];

                // Tens
                if (tensDigit != PangCanvas.tensDigit) {
                    PangCanvas.tensDigit = tensDigit;
                    drawSprite(screenGraphics, digitSprite, PangCanvas.tensDigit, currentX, y, 20, 0);
                }
                currentX += digitSteps[0];

                // Units
                if (unitsDigit != PangCanvas.onesDigit) {
                    PangCanvas.onesDigit = unitsDigit;
                    drawSprite(screenGraphics, digitSprite, PangCanvas.onesDigit, currentX, y, 20, 0);
                }

                if (score != lastScore) {

                    // The score is drawn right to left from x = 162, stepping left by digitSteps[2
                    // * digit] after each digit; 1234 draws 4, 3, 2, 1 and three zeros, using
                    // sprite frames digit + 10.
                    y = 220 - digitSteps[21] - 6;
                    currentX = 162;

                    int powerOfTen = 10;
                    int divisor = 1;

                    // Seven digits, drawn right to left
                    int jj = 0;
                    while (jj < 7) {
                        int digitValue = (score / divisor) % powerOfTen;

                        drawSprite(screenGraphics, digitSprite, digitValue+10, currentX, y, 20, 0);
                        currentX -= digitSteps[digitValue << 1];

                        divisor *= 10;
                        ++jj;
                    }

                    lastScore = score;
                }

                // Current weapon icon
                if (lastIconIndex != iconIndex) {
                    drawSprite(screenGraphics, iconSprite, iconIndex - 1, 9, 192, 0, 0);
                    lastIconIndex = iconIndex;
                }

                // Remaining lives
                if(livesLeft != lastLives && mode != 10 && mode != 12) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(128, 182, hudSize[0] * 3, hudSize[1]);
                    lastLives = livesLeft;
                    // One icon fewer than livesLeft is drawn.
                    for (int i = 0; i < livesLeft - 1; i++)
                        drawSprite(screenGraphics, iconSprite, 10, 128 + hudSize[0] * i, 182, 0, 0);
                }

                // While dying, the icons step through frames 10 to 13 with matching y offsets;
                // once lifeIconStep passes 3 this block is skipped and the icons stay as last
                // drawn.
                if (mode == 10 && transitionTimer == 0) {
                    if (lifeIconStep <= 3) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(128, 182, hudSize[0] * 3, hudSize[1]);

                        // Life icons animate while the player dies
                        for (int i = 0; i < livesLeft - 1; i++)
                            drawSprite(screenGraphics, iconSprite,
                                    10 + lifeIconStep,
                                    128 + hudSize[0] * i,
                                    182 + lifeIconOffsets[lifeIconStep],
                                    0, 0);

                        // The life icon animation moves on every fourth tick and stops updating
                        // once lifeIconStep passes 3.
                        if (frameTick % 4 == 0) lifeIconStep++;
                        return;
                    }
                } else if (mode == 11) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(128, 182, hudSize[0] * 3, hudSize[1]);

                    int graphicOffset = 0;
                    int flipMode = 0;
                    if (lifeIconStep == 1) {
                        graphicOffset = 4;
                    }
                    if (lifeIconStep == 3) {
                        graphicOffset = 4;
                        flipMode = 2;      // Mirrored
                    }

                    for (int i = 0; i < livesLeft - 1; i++) {
                        drawSprite(screenGraphics, iconSprite,
                                10 + graphicOffset,
                                128 + hudSize[0] * i, 182,
                                0, flipMode);
                    }

                    if (frameTick % 3 == 0) {
                        // Post-increment makes the step run 0, 1, 2, 3, 4 and wrap to 0, every
                        // third tick; steps 1 and 3 show frame 14, step 3 mirrored.
                        if(lifeIconStep++ == 4) {
                            lifeIconStep = 0;
                        }
                    }
                    return;
                }
            }

            private void drawPlayer(){

                // Shield
                if (shieldFrame > 0) {
                    // Sprite positions convert the 16.16 centre to pixels and add the play-field
                    // offset (1, 9).
                    int shieldX = (playerX >> 16) - shieldOffset[0] + 1;
                    int shieldY = (playerY >> 16) - shieldOffset[1] + 9;

                    drawSprite(screenGraphics, shieldSprite, shieldFrame - 1, shieldX, shieldY, 0, 0);

                    // The shield steps through frames 1-3 every second tick. shieldFrame 0 means no
                    // shield.
                    if (frameTick % 2 == 0) shieldFrame++;

                    // Loop shield animation (frames 1-3)
                    if (shieldFrame == 4) shieldFrame = 1;
                }
                // Player blinks while damaged
                if (damageTimer == 0 || frameTick % 4 > 1) {

                    // anchorOffsets holds each frame's x and y offset from the player's centre;
                    // while damageTimer runs, the player is drawn on two ticks out of four.
                    int drawX = (playerX >> 16) - anchorOffsets[animFrame * 2] + 1;
                    int drawY = (playerY >> 16) - anchorOffsets[animFrame * 2 + 1] + 9;

                    int transform = 0;
                    if (direction == 1) transform = 2; // Mirror horizontally

                    drawSprite(
                            screenGraphics,
                            protaSprite,
                            animFrame,
                            drawX, drawY,
                            0,
                            transform
                    );
                }
            }

            /**
             * Draws the footer bar.
             */
            private void drawFooter(Graphics g) {
                g.setColor(-11184811);
                g.fillRect(0, 188, screenWidth, screenHeight - 188);
                g.setColor(0);
                g.fillRect(0, 188, screenWidth, 1);

                drawText(messages[10], (screenWidth / 2), 196, 0, 1);
            }

            private void drawResultPanel(Graphics g, byte titleIndex, byte leftIndex, byte rightIndex) {
                // Shared frame for the score, help and level-select screens: menu background, a
                // panel inset 20 pixels, a title bar, and the footer labels messages[leftIndex]
                // left-aligned and messages[rightIndex] right-aligned.
                drawMenuBackground((byte) 0);
                int[] panelY = {20, 20, screenHeight - 20, screenHeight - 20};
                int[] panelX = {20, screenWidth - 20 + 1, screenWidth - 20 + 1, 20};
                screenGraphics.setColor(-816491179);
                screenGraphics.fillRect(panelX[0], panelY[0], panelX[1] - panelX[0], panelY[2] - panelY[0]);
                textColor = 3;
                // Title bar
                g.setColor(-33024);
                g.fillRect(panelX[0], panelX[0], screenWidth - panelX[0] * 2, 17);
                drawText(messages[titleIndex], screenWidth / 2, panelX[0] + 2 + 0, 0, 1);
                // Footer with the soft key labels
                g.setColor(-11184811);
                g.fillRect(0, 188, screenWidth, screenHeight - 188);
                g.setColor(0);
                g.fillRect(0, 188, screenWidth, 1);
                drawText(messages[leftIndex], 2, 196, 0, 4);
                drawText(messages[rightIndex], screenWidth - 2, 196, 0, 8);
            }

            private void drawPauseMenu(Graphics g){

                int menuY = (playSize[1] >> 1) - 18;

                if (menuOpen != 0) {
                    // Menu border and background
                    g.setColor(0);
                    g.fillRect(27, ((playSize[1] >> 1) - 18) - 1, 122, 38);
                    g.setColor(-11184811);
                    g.fillRect(28, ((playSize[1] >> 1) - 18), 120, 36);

                    // Highlight selected menu item
                    g.setColor(-33024);
                    // Each entry is 18 pixels tall, so menuSelection 0 or 1 moves the highlight by
                    // one row.
                    g.fillRect(28,
                            ((playSize[1] >> 1) - 18)
                            + (menuSelection * 18),
                            120, 18);

                    // Menu options
                    g.setFont(boldFont);
                    g.setColor(0xffffff);
                    // In handlePause, entry 0 closes the menu and entry 1 returns to the main
                    // menu.
                    g.drawString(messages[0],
                            screenWidth / 2,
                            ((playSize[1] >> 1) - 18) + 3 + 12 + 2,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString(messages[1],
                            screenWidth / 2,
                            ((playSize[1] >> 1) - 18) + 3 + 12 + 18 + 2,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            private void drawMenuBackground(byte menuIndex) {
                drawSprite(screenGraphics,
                        menuBackgroundSprite,
                        menuIndex,
                        0, 0, Graphics.TOP | Graphics.LEFT, 0);
            }

            private synchronized void renderFrame(Graphics g){
                // Every drawing helper draws through the static screenGraphics, so it is set to
                // this paint's Graphics before anything else.
                screenGraphics = g;

                if (gameState == 7) drawTitle(g);
                else if (gameState == 2) drawLoadingBar(g);
                else if (gameState == 1) drawCurrentScreen(g);
                else if (gameState == 8) {
                    // Game completed
                    if(cheatActive != 0) {
                        // With the cheat on the score is zeroed here, so insertScore, run when
                        // this screen is left, sees 0.
                        score = 0;
                    }
                    drawMenuBg((byte) 6);
                    drawFooter(g);

                    if (menuOpen != 0)
                        drawPauseMenu(g);

                } else if (gameState == 6) {
                    // Game over
                    if(cheatActive != 0) {
                        score = 0;
                    }
                    drawGameOver(g);
                } else if (gameState == 3) {
                    // Level intro screen (map)
                    if (frameTick < 1) {
                        // Draws the map region for this group of four levels into the buffer, then
                        // copies its corner into markerBackground so the marker can blink by
                        // switching between the copy and the marker.
                        drawLevelBackground(
                                5,
                                positions[(levelIndex / 4) * 2] + 0,
                                positions[(levelIndex / 4) * 2 + 1] + 0);

                        // Keep a copy of the current map spot for blinking
                        markerBackground.getGraphics().drawRegion(
                                buffer,
                                0, 0,
                                sizes[12], sizes[13],
                                0, 0, 0,
                                Graphics.TOP | Graphics.LEFT);

                        // The map is drawn over the screen after the marker spot was copied from
                        // the buffer, so the copy holds the unmarked spot.
                        drawMenuBg((byte) 5);

                        // Map markers
                        int pos = 0;
                        while(pos < 5) {
                            drawSprite(screenGraphics, hudSprite, 2,
                                    0 + positions[pos * 2],
                                    0 + positions[pos * 2 + 1],
                                    Graphics.TOP | Graphics.LEFT, 0);
                            // Groups already passed (index below levelIndex / 4) get the second
                            // marker drawn over the first.
                            if(pos < levelIndex / 4) {
                                drawSprite(screenGraphics, hudSprite, 3,
                                        0 - 1 + positions[pos * 2],
                                        0 - 1 + positions[pos * 2 + 1],
                                        Graphics.TOP | Graphics.LEFT, 0);
                            }
                            ++pos;
                        }
                    }

                    if (frameTick < 1) {
                        g.setColor(251701484);
                        g.setFont(boldFont);

                        // Text is drawn only on frameTick 0, the paint right after entering the
                        // intro or resuming from the menu. A non-zero score means a level was
                        // finished; the bonus shown is the one updateTimers already added.
                        if (cheatActive != 0) {
                            score = 0;
                            g.drawString(messages[48],
                                    screenWidth / 2, 154,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        } else if (score != 0) {
                            // Time bonus
                            g.drawString(messages[23] + Integer.toString(timeLeft / 10) +
                                    "x" + Integer.toString(scoreStep) +
                                    " : " + Integer.toString((timeLeft / 10) * scoreStep),
                                    screenWidth / 2, 144,
                                    Graphics.BOTTOM | Graphics.HCENTER);

                            // Total score
                            g.drawString(messages[13] + Integer.toString(score),
                                    screenWidth / 2, 178,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        } else {
                            g.drawString(messages[24],
                                    screenWidth / 2, 154,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }

                    // From tick 2 the marker alternates every four ticks between the saved spot
                    // and the marker sprite.
                    if (frameTick >= 2) {
                        // Blink the current map marker
                        if (frameTick % 8 > 3) {
                            screenGraphics.drawImage(markerBackground,
                                    0 + positions[(levelIndex / 4) * 2],
                                    0 + positions[(levelIndex / 4) * 2 + 1],
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawSprite(screenGraphics, hudSprite, 2, 0 + positions[(levelIndex / 4) * 2], 0 + positions[(levelIndex / 4) * 2 + 1], Graphics.TOP | Graphics.LEFT, 0);
                        }

                        drawFooter(g);
                    }
                    if (menuOpen != 0) drawPauseMenu(g);

                } else if (gameState == 4) {
                    drawGame(g);
                }
            }

            private void drawCurrentScreen(Graphics g){
                // Main menu
                if (screenState == 1)
                    drawMenuScreen(g);

                // High scores
                else if (screenState == 0)
                    drawScores(g);

                // Help
                else if (screenState == 2)
                    drawHelpScreen(g);

                // Level select
                else if (screenState == 5)
                    drawLevelSelect(g);
            }

            private void drawHelpScreen(Graphics g){
                int y = 67;

                // Redrawn only on frameTick 1 or after the canvas returns; handleHelp resets
                // frameTick to 0 on a page change, so the new page draws on the next tick.
                if (frameTick == 1 || hideTicks != 0) {
                    drawResultPanel(g, (byte) 7, (byte) 8, (byte) 4);

                    if (helpPage < 2) {
                        // Centered first line
                        drawText(helpPages[helpPage][0], (screenWidth /2), y + 0, 0, 1);
                        y += 15;

                        int lineIndex = 2;
                        while(lineIndex < helpPages[helpPage].length){
                            drawText(helpPages[helpPage][lineIndex], 30, y + (15*(lineIndex-1)) + 0, 0, 4);
                            lineIndex++;
                        }
                    } else if (helpPage < 10) {
                        // Frame and icon
                        int top = 67;
                        drawSprite(screenGraphics, hudSprite, 1, (screenWidth / 2) - (sizes[4] / 2), top, 20, 0);
                        // Pages 2 to 9 show icon helpIndexes[page - 2] centred in the frame
                        // sprite, with their text lines below it.
                        drawSprite(screenGraphics, iconSprite, helpIndexes[helpPage - 2], (screenWidth / 2) - (hudSize[0] / 2), top + ((sizes[5] - hudSize[0]) / 2), 0, 0);
                        int lineIndex = 0;
                        while(lineIndex < helpPages[helpPage].length){
                            drawText(helpPages[helpPage][lineIndex], 30, top + (10 + (hudSize[1] << 1)) + (15*lineIndex) + 0, 0, 4);
                            lineIndex++;
                        }
                    }
                }

                if (helpPage > 0) {
                    // Up arrow
                    drawText("^", (screenWidth / 2), 188, 0, 1);
                }

                if (helpPage < helpPages.length - 1) {
                    // Down arrow
                    drawText("_", (screenWidth / 2), 193, 0, 1);
                }
            }

            /**
             * Draws the high scores screen.
             */
            private void drawScores(Graphics g){
                int startingY = 76;

                if (frameTick == 1 || hideTicks != 0) {
                    drawResultPanel(g, (byte) 6, (byte) 5, (byte) 4);
                    int rowIndex = 0;
                    while(rowIndex < 5){
                        drawText("" + Integer.toString(rowIndex + 1) + ".  ",
                                40, startingY + (rowIndex*15) + 0, 0, 4);

                        drawText(Integer.toString(MainClass.instance.scores[rowIndex]),
                                80, startingY + (rowIndex*15) + 0, 0, 4);
                        rowIndex++;
                    }
                }
            }

            private void drawMenuScreen(Graphics g){
                if (frameTick == 1 || hideTicks != 0) drawMenuBackground((byte) 0);

                if (frameTick >= 1) {
                    // While a key waits in lastKey the line is not redrawn, leaving the pressed
                    // state visible until handleMenu acts on the next tick.
                    if (lastKey == 0) {
                        // Scrolling line of menu entries, centered on the selection
                        menuTextX = (short) (screenWidth / 2);

                        int itemIndex = 0;
                        while(itemIndex < menuTexts[menuKind].length){
                            // The start x is the centre minus one full copy and the widths before
                            // the selection, so the selected entry of the middle copy starts at
                            // the centre. With widths 30, 40, 20, selection 1 and centre 88: 88 -
                            // 90 - 30 = -32, and entry 1 of the middle copy starts at -32 + 90 +
                            // 30 = 88.
                            menuTextX -= menuWidths[itemIndex];
                            itemIndex++;
                        }

                        itemIndex = 0;
                        while(itemIndex < menuSelectionIndex){
                            menuTextX -= menuWidths[itemIndex];
                            itemIndex++;
                        }

                        // Shifts left by half the entry's width, less half the marker's width, so
                        // the entry is centred under the marker.
                        menuTextX -= (menuWidths[menuSelectionIndex] / 2) - (measureText(">", 0) / 2);

                        g.setColor(-11184811);
                        g.fillRect(0, 188, screenWidth, screenHeight - 188);

                        textColor = 4;
                        drawText(menuText, menuTextX, 196, 0, 4);

                        // Selected entry
                        textColor = 3;
                        // The selected entry is drawn again in the bright font over the dim line,
                        // prefixed with "<".
                        String selectedText = "<" + menuTexts[menuKind][menuSelectionIndex];

                        if (menuKind == 1 && menuSelectionIndex == 0) {
                            selectedText += soundLabels[MainClass.instance.sound];
                        }

                        drawText(selectedText,
                                (screenWidth / 2) - (menuWidths[menuSelectionIndex] / 2)
                                - (measureText(">", 0) / 2) - 1,
                                196, 0, 4);
                    }

                    g.setColor(0);
                    g.fillRect(0, 188, screenWidth, 1);
                    g.fillRect(0, 188, 20, screenHeight - 188); // Left bar

                    // Highlights the side whose key is waiting in lastKey; -5 lights both.
                    if (lastKey == -6 || lastKey == -5) {
                        g.setColor(-33024);
                        g.fillRect(1, 189, 18, screenHeight - 188 - 2);
                    }

                    g.setColor(0);
                    g.fillRect(screenWidth - 20, 188, 20, screenHeight - 188); // Right bar

                    if (lastKey == -7 || lastKey == -5) {
                        g.setColor(-33024);
                        g.fillRect(screenWidth - 19, 189, 18, screenHeight - 188 - 2);
                    }

                    drawText(messages[9], 3, 196, 0, 4);
                    drawText(messages[9], screenWidth - 17, 196, 0, 4);
                }
            }

            private void drawLevelSelect(Graphics g){

                if (frameTick == 1 || hideTicks != 0) {
                    drawResultPanel(g, (byte) 20, (byte) 9, (byte) 4);
                    drawText(messages[19], (screenWidth/2), 79, 0, 1);
                    drawText("<", 59, 129, 0, 1);
                    drawText(">", 117, 129, 0, 1);
                }
                if (frameTick >= 1) {

                    g.setColor(-33024);
                    g.fillRect(70, 127, 36, 18);
                    g.setColor(-11184811);
                    g.fillRect(71, 128, 34, 16);

                    g.setColor(-11184811);
                    g.fillRect(0, 188, screenWidth, screenHeight - 188);
                    g.setColor(0);
                    g.fillRect(0, 188, screenWidth, 1);
                    textColor = 3;
                    // Levels above levelReached can be browsed; they show messages[21] instead of
                    // the action labels, and their number in the dark font.
                    if (levelIndex > MainClass.instance.levelReached) {
                        // Level still locked
                        drawText(messages[21], (screenWidth/2), 196, 0, 1);
                        textColor = 4;
                    } else {
                        drawText(messages[9], 2, 196, 0, 4);
                        drawText(messages[4], screenWidth - 2, 196, 0, 8);
                    }

                    drawText(Integer.toString(levelIndex + 1), (screenWidth/2), 129, 0, 1);
                }
            }

            private void drawLoadingBar(Graphics g) {
                if (frameTick == 0) {
                    drawMenuBackground((byte) 0);
                    g.setColor(-11184811);
                    g.fillRect(0, 188, screenWidth, screenHeight - 188);
                    g.setColor(0);
                    g.fillRect(0, 188, screenWidth, 1);
                    textColor = 3;
                    drawText(messages[2], 30, 196, 0, 4);
                }

                int barX = 30 + measureText(messages[2], 0) + 2;
                int barWidth = 144 - barX;
                int barHeight = 16;
                int barY = 188 + (barHeight >> 1);
                g.setColor(0);
                g.fillRect(barX, barY, barWidth + 2, barHeight);
                g.setColor(0xff0000);
                // One fifth of the bar fills per finished step: with barWidth 100 and loadStep 3,
                // two steps are done and 40 pixels are filled.
                g.fillRect(barX + 1, barY + 1, (barWidth / 5) * (5 - loadStep), barHeight - 2);
            }

            private void drawMenuBg(byte bgIndex){
                // Indexes here start at 5, so bgIndex 5 draws frame 0 and 6 draws frame 1.
                drawSprite(screenGraphics, screensSprite, bgIndex - 5, 0, 0, 20, 0);
            }

            private void drawEnemies() {
                int i = 0;
                while (i < enemyCount) {
                    enemies[i].render();
                    i++;
                }
            }

            private void drawTileEffects(){
                // The countdown drives each effect: 3 draws break frame 9 and 2 draws frame 10,
                // each dropping on even ticks, and 1 only restores the background and frees the
                // slot. The background under the tile is restored first every frame, so break
                // frames never pile up.
                for (int i = 0; i < tileAnimCount; i++) {
                    if (fxArray[i * 4] != 0) {
                        int pixelX = fxArray[i * 4 + 2] * tileSize[0];
                        int pixelY = fxArray[i * 4 + 3] * tileSize[1];
                        short tileType = (short) fxArray[i * 4 + 1];

                        // Restore the background under the broken tile
                        if (levelIndex == 6 && fxArray[i * 4 + 3] < 11) {
                            bufferGraphics.drawRegion(
                                    tileTemp,
                                    0,
                                    0,
                                    tileSize[0],
                                    tileSize[1],
                                    0,
                                    pixelX,
                                    pixelY,
                                    Graphics.TOP | Graphics.LEFT
                            );
                        } else {
                            bufferGraphics.drawRegion(
                                    tileImages[tileType / tilesPerRow],
                                    (tileType % tilesPerRow) * frameSize[0],
                                    0,
                                    tileSize[0],
                                    tileSize[1],
                                    0,
                                    pixelX,
                                    pixelY,
                                    Graphics.TOP | Graphics.LEFT
                            );
                        }

                        // Example: a countdown of 3 gives frame 10 - 1 = 9, and 2 gives frame 10.
                        if (fxArray[i * 4] != 1) {
                            // Tile break animation
                            drawSpriteFrameAt(
                                    bufferGraphics,
                                    blockSprite,
                                    10 - (fxArray[i * 4] - 2),
                                    animCycle[levelIndex % 4],
                                    pixelX, pixelY,
                                    20,
                                    0);

                            if (frameTick % 2 == 0) {
                                fxArray[i * 4]--;
                            }
                        } else
                            fxArray[i * 4] = 0;
                    }
                }
            }

            public void playMusic(Player player) {
                // Plays only when the option flag is set and the game is not paused
                if (MainClass.instance.sound == 1 && menuOpen == 0)
                    playMusicPlayer(player);
            }

            private void handleHelp(){
                // -7 returns to the main menu; up and down page through helpPages, stopping at the
                // first and last page.
                if (lastKey == -7) {
                    // Back to main menu
                    openMenu((byte) 0, menuStartIndex[0]);
                    lastKey = 0;
                    frameTick = 0;
                } else if (pendingKey == 50 && helpPage != 0) {
                    helpPage--;
                    pendingKey = 0;
                    frameTick = 0;
                } else if (pendingKey == 56 && helpPage < helpPages.length - 1) {
                    helpPage++;
                    pendingKey = 0;
                    frameTick = 0;
                }
            }

            private void updateGame(){
                if (gameState == 4) {
                    // Runs before the timers, so a cleared level enters mode 11 before
                    // tickTimeLeft could end time in the same tick; handleInput runs last, so a
                    // key acts on the next tick's movement.
                    checkLevelClear();

                    // Each timer counts down to 0 and stays there.
                    if (stunTimer != 0) stunTimer--;
                    if (slowTimer != 0) slowTimer--;
                    if (blinkCooldown != 0) blinkCooldown--;
                    if (enemySpawnTimer != 0) enemySpawnTimer--;
                    if (damageTimer != 0) damageTimer--;
                    if (bonusTextTimer != 0) bonusTextTimer--;

                    tickTimeLeft();
                    checkEnemyCollisions();
                    updateDynamite();
                    updateBubbles();
                    updateShots();
                    updateItems();
                    updateEnemies();
                    updatePlayerAnim();
                    maybeSpawnEnemy();
                    maybeSpawnFruit();
                    updateTimers();
                    handleInput();
                }
            }

            /**
             * Only live bubbles (state 0) count toward clearing the level. Once cleared,
             * levelEndTimer is non-zero, which stops the sequence from restarting each tick.
             */
            private void checkLevelClear() {
                int allCleared = 1;
                for (int i = 0; i < bubbleCount; i++) {
                    if (bubbles[i].active && bubbles[i].state == 0) {
                        allCleared = 0;
                        break;
                    }
                }
                if (allCleared != 0 && levelEndTimer == 0) {
                    // Entering mode 11 also removes shots and the shield and starts the clear
                    // message from its last endSeq entry.
                    mode = 11;
                    setPlayerAnim((byte) 127);
                    lifeIconStep = 0;
                    levelEndTimer = 30;
                    clearShots();
                    shieldFrame = 0;
                    playMusic(clearMusic);
                    deathScrollIndex = (byte) (endSeq.length - 1);
                }
            }

            private void handleScoresInput(){
                if (lastKey == -7 || lastKey == -5) {
                    openMenu((byte) 0, menuStartIndex[0]);
                } else {
                    if (lastKey == -6) {
                        // Reset high scores
                        for (int i = 0; i < 5; i++)
                            MainClass.instance.scores[i] = defaultScores[i];
                        MainClass.instance.saveScore((byte) 0);
                    }
                }
                // frameTick 0 makes the score screen, or the menu just opened, redraw on the next
                // tick, so a reset table is shown at once.
                frameTick = 0;
            }

            private void handleInput(){
                // Ignored while dying, out of time, after a clear, and during one-shot animations
                // 7 and above. One action per tick, tried in order: left, right, climb up (needs a
                // climbable tile here, playerOnGround 1), climb down, fire, stand.
                if (mode != 10 && mode != 12 && mode != 11 && playerAnim < 7) {
                    // The second test avoids restarting the walk animation every tick while the
                    // same direction stays pending.
                    if (pendingKey == 52 && (direction != 1 || mode != 7)) {
                        // Walk left
                        direction = 1;
                        mode = 7;
                        setPlayerAnim((byte) 127);
                    } else if (pendingKey == 54 && (direction != 2 || mode != 7)) {
                        // Walk right
                        direction = 2;
                        mode = 7;
                        setPlayerAnim((byte) 127);
                    } else if (pendingKey == 50 && mode != 5 && playerOnGround == 1) {
                        // Climb up
                        mode = 5;
                        setPlayerAnim((byte) 127);
                        alignPlayerX(tileHere);
                    } else if (pendingKey == 56 && mode != 6 && tileBelow >= 23) {
                        // Climb down
                        if (playerOnGround == 1) {
                            mode = 6;
                            setPlayerAnim((byte) 127);
                            alignPlayerX(tileHere);
                        } else {
                            // From above a ladder the player moves one tile down at once, and
                            // animation 8 ends with playerY set to targetY, one tile further down.
                            mode = 6;
                            playerY += tileSize[1] << 16;
                            targetY = playerY + (tileSize[1] << 16);
                            setPlayerAnim((byte) 8);
                            alignPlayerX(tileBelow);
                        }
                    } else if (pendingKey == 53 && mode != 9) {
                        boolean canFire = false;

                        // Firing is refused while damageTimer runs or when tryFireShot allows no
                        // further shot.
                        if (damageTimer == 0 && tryFireShot()) {
                            mode = 9;
                            setPlayerAnim((byte) 127);
                            canFire = true;
                        }

                        if (canFire == false) {
                            // Fall back to the direction key still held
                            pendingKey = 0;

                            if (key2Held != 0) {
                                pendingKey = 50;
                            } else if (key8Held != 0) {
                                pendingKey = 56;
                            } else if (key4Held != 0) {
                                pendingKey = 52;
                            } else if (key6Held != 0) {
                                pendingKey = 54;
                            }
                        }
                    } else if (pendingKey == 0 && mode != 8) {
                        // No input - stand
                        mode = 8;
                        // The mode test keeps this from restarting the standing animation every
                        // tick.
                        setPlayerAnim((byte) 127);
                    }
                }
            }

            private void executeMenuAction(){
                if (menuKind == 0) {
                    // Main menu entries 0 to 4 open the score table, the help pages, play, the
                    // options submenu and exit.
                    if (menuSelectionIndex == 0) {
                        showTitle();
                    } else if (menuSelectionIndex == 1) {
                        showOptions();
                    } else if (menuSelectionIndex == 2) {
                        // Level select once a level has been reached, else start at once
                        if (MainClass.instance.levelReached != 0)
                            showLevelSelect();
                        else {
                            pendingState = 127;
                            levelIndex = 0;
                        }
                        // score is reset whichever way play starts.
                        score = 0;
                    } else if (menuSelectionIndex == 3) {
                        openMenu((byte) 1, menuStartIndex[1]);
                    } else if (menuSelectionIndex == 4) {
                        MainClass.shutdown();
                    }
                } else if (menuKind == 1) {
                    if (menuSelectionIndex == 0) {
                        // ~sound & 1 turns 0 into 1 and 1 into 0.
                        MainClass.instance.sound = (byte)(~MainClass.instance.sound & 1);
                        openMenu((byte) 1, (byte) 127);
                    } else {
                        // Return to main menu
                        openMenu((byte) 0, menuStartIndex[0]);
                        // Leaving the options submenu calls saveScore.
                        MainClass.instance.saveScore((byte) 0);
                    }
                }
            }

            private void handleMenu(){
                if (screenState == 1) {
                    // A waiting key in lastKey runs the selected action; direction keys move the
                    // selection, wrapping at both ends.
                    if (lastKey != 0) {
                        executeMenuAction();
                        lastKey = 0;
                    } else if (pendingKey == 52 || pendingKey == 50) {
                        // Previous entry
                        menuSelectionIndex--;
                        if (menuSelectionIndex < 0) {
                            // menuSelectionIndex is a byte, so stepping back from 0 gives -1,
                            // which wraps to the last entry.
                            menuSelectionIndex = (byte) (menuTexts[menuKind].length - 1);
                        }
                        menuTextX += menuWidths[menuSelectionIndex];
                        // Reaching the menu's start entry rebuilds the line through openMenu.
                        if (menuStartIndex[menuKind] == menuSelectionIndex) {
                            openMenu(menuKind, menuStartIndex[menuKind]);
                        }
                        pendingKey = 0;
                    } else if (pendingKey == 54 || pendingKey == 56) {
                        // Next entry
                        menuTextX -= menuWidths[menuSelectionIndex];
                        menuSelectionIndex++;
                        if (menuSelectionIndex > menuTexts[menuKind].length - 1) {
                            menuSelectionIndex = 0;
                        }
                        if (menuStartIndex[menuKind] == menuSelectionIndex) {
                            openMenu(menuKind, menuStartIndex[menuKind]);
                        }
                        pendingKey = 0;
                    }
                } else if (screenState == 0 && lastKey != 0) {
                    handleScoresInput();
                    lastKey = 0;
                } else if (screenState == 2) {
                    handleHelp();
                } else if (screenState == 5) {
                    handleLevelSelect();
                }
            }

            private void checkEnemyCollisions(){
                // Only bubbles are tested. No hit counts during the first 20 ticks, in the death,
                // time-out and clear modes, while bubbles are stunned, during the 40-tick cooldown
                // after a shield hit, or with the cheat on.
                if (frameTick >= 20 && mode != 10 && mode != 12 && mode != 11 &&
                        stunTimer == 0 && blinkCooldown == 0 && cheatActive == 0) {
                    for (int i = 0; i < bubbleCount; i++) {
                        if (bubbles[i].intersects(
                                (playerX >> 16) - (spriteSize[0] >> 1),
                                (playerY >> 16) - (spriteSize[1] >> 1),
                                spriteSize[0], spriteSize[1])) {

                            // A shield absorbs one hit: the bubble splits, the shield goes, and
                            // the return skips the remaining bubbles this tick.
                            if (shieldFrame != 0) {
                                // Shield takes the hit
                                bubbles[i].split();
                                shieldFrame = 0;
                                blinkCooldown = 40;
                                return;
                            } else {
                                // Player dies
                                mode = 10;
                                // Death takes effect at once: animation 0 holds while
                                // transitionTimer counts down in updateTimers, which then starts
                                // the dying animation and the fall.
                                lifeIconStep = 0;
                                setPlayerAnim((byte) 0);
                                clearShots();
                            }
                        }
                    }
                }
            }

            private void handlePause(){
                byte bb = (byte)0;
                // menuOpen 255 means open. A waiting key opens the menu on entry 0; the next one
                // acts on the selection: entry 1 queues the main menu, entry 0 closes it and on
                // the intro screen also resets frameTick so that screen is drawn again.
                if (lastKey != 0) {
                    if (menuOpen == 0) {
                        menuOpen = 255;
                        menuSelection = (byte)0;
                    } else {
                        if (menuSelection != 0) {
                            // Back to the menu
                            pendingState = 1;
                        } else if (gameState == 3) {
                            frameTick = 0;
                        }
                        menuOpen = 0;
                    }
                    lastKey = bb;
                } else if (pendingKey == 50) {
                    if (menuOpen != 0 && menuSelection != 0) {
                        menuSelection = 0;
                        pendingKey = bb;
                    }
                } else if (pendingKey == 56) {
                    if (menuOpen != 0 && menuSelection != 1) {
                        menuSelection = 1;
                        pendingKey = bb;
                    }
                }
            }

            private synchronized void tick() {
                // A queued state change uses the whole tick: nothing else updates until the next
                // one, so the new state's first tick starts with its setup done.
                if (pendingState != 0) {
                    changeState(pendingState);
                    pendingState = 0;
                    return;
                }

                // frameTick stops while the pause menu is open, which freezes every
                // frameTick-based animation and the 20-tick start delay.
                if (menuOpen == 0) {
                    frameTick++;

                    // Skip zero on overflow
                    if (frameTick == 0) {
                        frameTick = 5000;
                    }
                }

                // Title screen
                if (gameState == 7) {
                    if (frameTick == 4) {
                        playMusic(introMusic);
                    }
                    // The title advances on its own after 90 ticks.
                    if (frameTick > 90) {
                        pendingState = 0x7f;
                    }
                }
                // Loading screen
                else if (gameState == 2) {
                    if (frameTick == 1) {
                        playMusic(tuneMusic);
                    }
                    if (loadStep != 0) {
                        loadSprites();
                    } else {
                        pendingState = 0x7f;
                    }
                }
                // Level intro, game completed or game over
                else if (gameState == 3 || gameState == 8 || gameState == 6) {
                    handlePause();
                } else if (gameState == 1) {
                    handleMenu();
                } else if (gameState == 4) {
                    handlePause();

                    // Updates wait through the first 20 ticks of a level, while the level banner
                    // is shown.
                    if (frameTick > 20 && menuOpen == 0)
                        updateGame();
                }
            }

            /**
             * Levels wrap from 0 to 19. A level above the highest reached can be browsed but not
             * started, and the back key also does nothing until an unlocked level is shown.
             */
            private void handleLevelSelect(){
                if (lastKey == -7) {
                    // Back to main menu
                    if (levelIndex <= MainClass.instance.levelReached) {
                        openMenu((byte) 0, menuStartIndex[0]);
                        lastKey = 0;
                        frameTick = 0;
                    }
                } else if (lastKey == -6 || lastKey == -5) {
                    // Start selected level if unlocked
                    if (levelIndex <= MainClass.instance.levelReached) {
                        pendingState = 127;
                        score = 0;
                        lastKey = 0;
                        frameTick = 0;
                    }
                }
                // A key refused on a locked level is dropped, not kept for the next level shown.
                lastKey = 0;

                if (pendingKey == 54 || pendingKey == 56) {
                    levelIndex++;
                    if (levelIndex >= 20) {
                        levelIndex = 0;
                    }
                    pendingKey = 0;
                }
                else if (pendingKey == 52 || pendingKey == 50) {
                    levelIndex--;
                    if (levelIndex < 0) {
                        levelIndex = 19;
                    }
                    pendingKey = 0;
                }
            }

            private void tickTimeLeft(){
                if (mode != 10 && mode != 12 && mode != 11) {
                    // One tick of time per update; reaching 0 enters mode 12, which updateTimers
                    // turns into the loss of a life.
                    timeLeft--;
                    if (timeLeft == 0) {
                        // Time out
                        mode = 12;
                        deathScrollIndex = (byte) (endSeq.length - 1);
                        clearShots();
                    }
                }
            }

            protected void checkCheat(int b) {
                // Only on the main menu. codeStep 31 means idle; a key that starts neither
                // sequence, or breaks the one in progress, leaves or returns it to idle without
                // being tested as a new start.
                if (gameState == 1 && screenState == 1 && menuKind == 0) {
                    if (codeStep == 31) {
                        // Start of a sequence
                        if (b == cheatCodes[0][0]) {
                            cheatIndex = 0;
                            codeStep = 1;
                        } else if (b == cheatCodes[1][0]) {
                            cheatIndex = 1;
                            codeStep = 1;
                        }
                    } else if (b == cheatCodes[cheatIndex][codeStep]) {
                        codeStep++;

                        if (codeStep == cheatCodes[cheatIndex].length) {
                            // ~ turns 0 into -1 and -1 back into 0, so the first sequence toggles
                            // cheatActive; the second sets levelReached to 20, unlocking every
                            // level.
                            if (cheatIndex == 0) {
                                // Toggle invincibility
                                cheatActive = (byte) ~cheatActive;
                            } else if (cheatIndex == 1) {
                                // Unlock all levels
                                MainClass.instance.levelReached = 20;
                            }

                            playMusic(breakBrickMusic);
                            codeStep = 31;
                        }
                    } else {
                        // Wrong key - reset sequence
                        codeStep = 31;
                    }
                }
            }

            public void readChunks(InputStream in){
                readPngChunks(in, true);
            }

            public short readHeader(InputStream in){
                return readPngHeader(in, true);
            }

            public short readHeaderNoSkip(InputStream in){
                return readPngHeader(in, false);
            }

            /**
             * Reads one chunk header (length stored little-endian) into the shared
             * buffer in PNG byte order; the data is read when extracting, else skipped.
             */
            public byte[] readChunk(InputStream in, boolean extract){
                // For header bytes 0D 00 00 00 followed by the type, size is 13 and pngHeaderBuf
                // starts 00 00 00 0D, the big-endian layout readChunkLength expects.
                try {
                    in.read(headerBuf);
                    int size = (headerBuf[0] & 0xff) + ((headerBuf[1] & 0xff) << 8) + ((headerBuf[2] & 0xff) << 16) + ((headerBuf[3] & 0xff) << 24);
                    // Chunks starting with 'n' carry no CRC
                    if(headerBuf[4] == 110){
                        if(!extract){
                            pngHeaderBuf[0] = headerBuf[3];
                            pngHeaderBuf[1] = headerBuf[2];
                            pngHeaderBuf[2] = headerBuf[1];
                            pngHeaderBuf[3] = headerBuf[0];
                            pngHeaderBuf[4] = headerBuf[4];
                            pngHeaderBuf[5] = headerBuf[5];
                            pngHeaderBuf[6] = headerBuf[6];
                            pngHeaderBuf[7] = headerBuf[7];
                            in.skip(size);
                        } else {
                            pngHeaderBuf[0] = headerBuf[3];
                            pngHeaderBuf[1] = headerBuf[2];
                            pngHeaderBuf[2] = headerBuf[1];
                            pngHeaderBuf[3] = headerBuf[0];
                            pngHeaderBuf[4] = headerBuf[4];
                            pngHeaderBuf[5] = headerBuf[5];
                            pngHeaderBuf[6] = headerBuf[6];
                            pngHeaderBuf[7] = headerBuf[7];
                            if(size != 0) {
                                in.read(pngHeaderBuf, 8, size);
                            }
                        }
                    }
                    else if(!extract){
                        pngHeaderBuf[0] = headerBuf[3];
                        pngHeaderBuf[1] = headerBuf[2];
                        pngHeaderBuf[2] = headerBuf[1];
                        pngHeaderBuf[3] = headerBuf[0];
                        pngHeaderBuf[4] = headerBuf[4];
                        pngHeaderBuf[5] = headerBuf[5];
                        pngHeaderBuf[6] = headerBuf[6];
                        pngHeaderBuf[7] = headerBuf[7];
                        in.skip(size + 4);
                    }
                    else {
                        // Other chunk types read the data plus the 4 CRC bytes, from offset 8.
                        pngHeaderBuf[0] = headerBuf[3];
                        pngHeaderBuf[1] = headerBuf[2];
                        pngHeaderBuf[2] = headerBuf[1];
                        pngHeaderBuf[3] = headerBuf[0];
                        pngHeaderBuf[4] = headerBuf[4];
                        pngHeaderBuf[5] = headerBuf[5];
                        pngHeaderBuf[6] = headerBuf[6];
                        pngHeaderBuf[7] = headerBuf[7];
                        in.read(pngHeaderBuf, 8, size + 4);
                    }
                }
                catch(Exception e) {}
                // The array returned is the shared static pngHeaderBuf, overwritten by the next
                // call, so callers copy out what they need first.
                return pngHeaderBuf;
            }

            public short readShort(InputStream in){
                try {
                    // Little-endian: bytes 0x10 0x27 give 10000; an exception gives -1.
                    return (short) ((in.read() & 0xff) + ((in.read() & 0xff) << 8));
                } catch(Exception e) {
                    return -1;
                }
            }

            public static int randomInt(int seed)
            {
                // Returns 0 to seed inclusive: the magnitude of nextInt modulo 100 is divided by
                // 101 / (seed + 1) and capped at seed. For seed 15 the divisor is 6, giving 0 to
                // 16 before the cap, so 0 to 15; for seed 100 the divisor is 1, giving 0 to 99.
                // rng is created in initGame, which must run first.
                int inst = rng.nextInt();
                if(inst < 0) {
                    inst = -inst;
                }
                int seedB = 101 / (seed + 1);
                int dividendB = (inst % 100) / (seedB);
                if(dividendB > seed)
                    dividendB = seed;

                return dividendB;
            }

            /**
             * One frame per call: yield briefly, sleep until 63 ms after the previous frame's
             * start, update with tick, request a paint, then queue itself with callSerially so the
             * next frame runs on the display's event thread after the repaint.
             */
            public void run() {
                try {
                    Thread.yield();
                    Thread.sleep(1L);
                }
                catch(Exception exception) {}
                try {
                    Thread.yield();
                    Thread.sleep(1L);
                }catch(InterruptedException _ex) {}
                // Keep about 63 ms per frame
                lastFrameTime = System.currentTimeMillis();
                // If the frame so far took 20 ms this sleeps 43 ms; at 63 ms or more there is no
                // sleep.
                if(lastFrameTime < startTime + (long)63)
                    try {
                        Thread.sleep((startTime + (long)63) - lastFrameTime);
                    }
                catch(InterruptedException _ex) { }
                startTime = System.currentTimeMillis();
                tick();
                repaint();
                // The loop stops scheduling further frames once MainClass.instance is null.
                if(MainClass.instance != null) {
                    Display.getDisplay(MainClass.instance).callSerially(this);
                }
            }

            private void drawBanner(String text, Graphics g, int textColor,
                    short width, short top) {
                // The corner arrays hold left, right, right, left x and top, top, bottom, bottom
                // y; the first and third corners give a width by 20 rectangle centred on the
                // screen.
                int[] xx = {screenWidth / 2 - width / 2,// Left
                            screenWidth / 2 + width / 2,// Right
                            screenWidth / 2 + width / 2,// Right
                            screenWidth / 2 - width / 2};// Left
                int[] xy = {top,// Top
                            top,// Top
                            top + 20,// Bottom
                            top + 20};// Bottom

                // Banner background
                screenGraphics.setColor(-1269476011);
                screenGraphics.fillRect(xx[0], xy[0], xx[1] - xx[0], xy[2] - xy[0]);

                g.setColor(textColor);
                g.setFont(smallFont);

                g.drawString(text,
                        screenWidth / 2,
                        top + 4 + 12 + 2,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }

            protected void showNotify() {
                // On return to the title, the pause menu that hideNotify opened is closed again; a
                // stale pending key is dropped in every state.
                if ((gameState == 7) && ((menuOpen) != 0))
                {
                    menuOpen = 0;
                }
                pendingKey = 0;
            }

            public void readChunksRaw(InputStream r){
                readPngChunks(r, false);
            }

            boolean isCurrentPlayer(Player p) {
                if (currentPlayer == null) return false;
                if (currentPlayer != p) return false;
                return true;
            }

            /**
             * Loads a MIDI resource and realizes it; a missing resource gives null, and if realize
             * fails the unrealized player is still returned.
             */
            static Player createMidiPlayer(String str) {
                Player p = null;
                try {
                    p = Manager.createPlayer(new Object().getClass().getResourceAsStream(str), "audio/midi");
                    p.realize();
                } catch (Exception e) {}
                return p;
            }

            /**
             * Switching stops and releases the current player, resets the new one if it was
             * started or prefetched, prefetches it and makes it current; start is then called
             * either way.
             */
            void playMusicPlayer(Player p) {
                try {
                    if (p != currentPlayer) {
                        if (currentPlayer != null) {
                            currentPlayer.stop();
                            currentPlayer.deallocate();
                        }
                        stopPlayer(p);
                        p.prefetch();
                        currentPlayer = p;
                    }
                    p.start();
                } catch (Exception e) {}
            }

            boolean isPlayerStarted(Player p) {
                if (currentPlayer == null) return false;
                if (currentPlayer.getState() == Player.STARTED) return true;
                return false;
            }

            /**
             * Makes p current and prefetches it ahead of play; stopPlayer copes with a null
             * current player because it swallows the resulting exception.
             */
            void prefetchPlayer(Player p) {
                try {
                    if (currentPlayer != p) {
                        stopPlayer(currentPlayer);
                        currentPlayer = p;
                        currentPlayer.prefetch();
                    }
                } catch (Exception e) {}
            }

            void clearPlayer(){
                try
                {
                    currentPlayer = null;
                }
                catch(Exception exception)
                {
                    System.out.println(exception);
                }
            }

            /**
             * 400 and 300 are Player.STARTED and Player.PREFETCHED: a started player is stopped,
             * which leaves it prefetched, and is then deallocated back to the realized state.
             */
            void stopPlayer(Player p) {
                try
                {
                    if(p.getState() == 400)
                        p.stop();
                    if(p.getState() == 300)
                        p.deallocate();
                }
                catch (Exception e) {}
            }

            /**
             * True unless p is the current player and has gone past the realized state.
             */
            boolean isPlayerStopped(Player p) {
                if (currentPlayer == null) return true;
                if (currentPlayer != p) return true;
                if (currentPlayer.getState() == Player.REALIZED) return true;
                return false;
            }

            /** Centers the player on its tile column, shifted for ladder edge tiles. */
            private void alignPlayerX(short tip)
            {
                // With 8-pixel tiles, x = 21 snaps to column 2's centre, 20; tiles 23 and 26 then
                // add a tile (28) and 25 and 28 subtract one (12).
                playerX = (((playerX >> 16) / tileSize[0]) * tileSize[0] + (tileSize[0] >> 1)) << 16;
                if(tip == 23 || tip == 26)
                    playerX = playerX + (tileSize[0] << 16);
                else
                if(tip == 25 || tip == 28)
                    playerX = playerX - (tileSize[0] << 16);
            }

            /**
             * Both copy helpers write at pos and return the position just after what they wrote,
             * so calls chain into one buffer.
             */
            private int copyBytes(byte[] b, byte[] s, int pos) {
                int l = s.length;
                System.arraycopy(s, 0, b, pos, l);
                return pos + l;
            }

            /**
             * Copies the chunk's stored length plus 12 bytes, so the source must be in the
             * big-endian layout that readChunk produces.
             */
            private int copyChunk(byte[] b, byte[] c, int pos) {
                int l = readChunkLength(c);
                System.arraycopy(c, 0, b, pos, l);
                return pos + l;
            }

            public Image createPngImage(byte[] ihdr, byte[] idat) { return createPngImageAt(ihdr, idat, 0); }

            public Image createPngImageIndexed(byte[] ihdr, byte[] idat, int i) { return createPngImageAt(ihdr, idat, i); }

            /** Assembles a PNG in memory from the stored chunks, using palette i. */
            private Image createPngImageAt(byte[] ihdr, byte[] idat, int i) {
                // pngBuf is shared, so each image is created before the next assembly. Chunk order
                // is signature, header, palette i, optional transparency, data, end; a missing
                // palette i throws inside copyChunk and the exception reaches the caller.
                int pos = 0;
                pos = copyBytes(pngBuf, pngSignature, pos);
                pos = copyChunk(pngBuf, ihdr, pos);
                pos = copyChunk(pngBuf, paletteBufs[i], pos);
                if(transBuf != null){
                    pos = copyChunk(pngBuf, transBuf, pos);
                }
                pos = copyChunk(pngBuf, idat, pos);
                pos = copyChunk(pngBuf, iendBuf, pos);
                Image img = null;
                try{img = Image.createImage(pngBuf, 0, pos);}catch(Exception e){}
                return img;
            }

            /** Chunk length plus 12 bytes for length, type and CRC. */
            private int readChunkLength(byte[] chunk) {
                // Example: the first four bytes 00 00 03 00 give 768 data bytes, so the chunk
                // occupies 780.
                return (
                        ((chunk[0] & 0xff) << 24) +
                        ((chunk[1] & 0xff) << 16) +
                        ((chunk[2] & 0xff) << 8) +
                        (chunk[3] & 0xff)) + 12;
            }

            /**
             * Reads chunks until the first data chunk, keeping the header and that one data chunk
             * in ihdrBuf and idatBuf; any later data chunks stay unread. It must follow readHeader
             * on the same stream.
             */
            public void readPngChunks(InputStream r, boolean extract) {
                char[] chunkName = new char[4];
                String s;
                boolean end = false;
                while (end == false) {
                    chunkBuf = readChunk(r, extract);
                    chunkName[0] = (char) chunkBuf[4];
                    chunkName[1] = (char) chunkBuf[5];
                    chunkName[2] = (char) chunkBuf[6];
                    chunkName[3] = (char) chunkBuf[7];
                    s = new String(chunkName);

                    if (s.compareTo("IHDR") == 0 || s.compareTo("nhdr") == 0) copyChunk(ihdrBuf, chunkBuf, 0);
                    if (s.compareTo("IDAT") == 0 || s.compareTo("nda6") == 0 || s.compareTo("nda4") == 0 || s.compareTo("nda3") == 0) {copyChunk(idatBuf, chunkBuf, 0); end = true;}
                }
                chunkBuf = null;
            }

            /**
             * Same per-glyph advance as drawText: two glyphs of widths 5 and 6 with space 1
             * measure 13.
             */
            private int measureText(String str, int space) {
                byte[] chr = str.getBytes();
                int l = str.length();
                int width = 0;
                for (int i = 0; i < l; i++) width += glyphWidths[chr[i] - 32] + space;
                return width;
            }

            /**
             * Close failures, and a null stream, are ignored.
             */
            public void closeStream(InputStream r) {
                try {
                    r.close();
                } catch (Exception e) {}
            }


    /**
     * Last player made current by playMusicPlayer or prefetchPlayer; the query methods compare
     * against it.
     */
    Player currentPlayer;
    /**
     * 0 closed, 255 open; while open, frameTick stops, game updates pause and playMusic plays
     * nothing.
     */
    public static int menuOpen;
    /**
     * Ticks left in which bubbles do not move and the player cannot be hit.
     */
    public static byte stunTimer;
    /**
     * While non-zero, bubbles make one movement pass per tick instead of two.
     */
    public static byte slowTimer;
    /**
     * Shield animation frame 1 to 3; any non-zero value also absorbs the next bubble hit.
     */
    public static byte shieldFrame;
    /**
     * 0 when idle; otherwise one more than the bubble phase the next step splits.
     */
    public static byte dynamitePhase;
    public static SpriteSheet fontBright;
    public static SpriteSheet fontDark;
    /**
     * Selects drawText's font: 3 bright, any other value dark.
     */
    private static int textColor;
    public static byte bubbleCount;
    /**
     * Count of saved-background and effect slots, 66.
     */
    public static short tileAnimCount;
    public static byte enemyCount;
    /**
     * Remaining loading steps, 5 down to 0.
     */
    private byte loadStep;
    public static byte itemCount;
    public static byte shotCount;
    public static byte frameIndex;
    public static byte frameCount;
    /**
     * Step of the life icon animation in the HUD during death and level clear.
     */
    public static byte lifeIconStep;
    public static byte playerAnim;
    /**
     * 1 holds the last frame when the animation ends, 0 restarts it.
     */
    public static byte loopFlag;
    byte[] headerBuf;
    /**
     * Start of the current frame, used by run to pace frames.
     */
    private long startTime;
    public static Image markerBackground;
    /**
     * Off-screen play-field image holding the background and tiles, copied to the screen at (1, 9)
     * every frame.
     */
    private Image buffer;
    public static SpriteSheet bubbleSprite;
    public static Bubble[] bubbles;
    public static byte flyersLeft;
    public static SpriteSheet blockSprite;
    /**
     * Points per remaining time unit on this level.
     */
    private int scoreStep;
    public static SpriteSheet borderSprite;
    /**
     * Shared buffer that readChunk fills with one chunk in big-endian form.
     */
    static byte[] pngHeaderBuf;
    /**
     * Shared buffers receiving the data and header chunks of the file being rebuilt.
     */
    public static byte[] idatBuf;
    byte[] iendBuf;
    public static byte[] ihdrBuf;
    /**
     * Palette chunks of the current file in file order; index i is variant i.
     */
    byte[][] paletteBufs;
    /**
     * Scratch space in which createPngImageAt assembles a whole image.
     */
    static byte[] pngBuf;
    byte[] chunkBuf;
    byte[] pngSignature;
    byte[] transBuf;
    /**
     * Held-direction flags: 1 while held, and only the latest pressed direction is set.
     */
    private byte key8Held;
    private byte key4Held;
    private byte key6Held;
    private byte key2Held;
    /**
     * Pause menu entry, 0 or 1.
     */
    public static byte menuSelection;
    /**
     * Item bits collected from broken tiles by fillTiles.
     */
    public static byte itemFlags;
    private byte helpPage;
    private long lastFrameTime;

    // Tile map (29x22) and the tiles around the player
    public static short[] tileMap;
    /**
     * Refreshed by updatePlayerTile after each movement; -1 below means outside the map.
     */
    public static short tileHere;
    public static short tileBelow;
    public static short tileAbove;
    public static short tileLeft;
    public static short tileBelowLeft;
    public static short tileUpLeft;
    public static short tileRight;
    public static short tileBelowRight;
    public static short tileUpRight;

    public static Image tileTemp;
    public static Image[] tileImages;
    /**
     * Countdown that holds the death and time-out sequences and times the border flash.
     */
    public static byte transitionTimer;
    /**
     * Four shorts per tile effect: countdown, saved-background slot, column, row.
     */
    public static short[] fxArray;
    /**
     * Last drawn time digits; 127 forces a redraw.
     */
    public static byte hundredsDigit;
    public static byte tensDigit;
    public static byte onesDigit;
    public static byte tilesPerRow;
    public static SpriteSheet enemySprite;
    public static Enemy[] enemies;
    public static byte bonusFlag;
    public static byte nextStateFlag;
    public static SpriteSheet backgroundSprite;
    private Font smallFont;
    private Font boldFont;
    /**
     * Ticks left for the floating bonus number drawn at bonusTextX and bonusTextY.
     */
    public static short bonusTextTimer;
    public static short bonusTextX;
    public static short bonusTextY;
    /**
     * Graphics of the paint in progress, used by all drawing helpers.
     */
    public static Graphics screenGraphics;
    /**
     * 7 title, 2 loading, 1 menu, 3 level intro, 4 playing, 6 game over, 8 game completed; only
     * changeState assigns it.
     */
    public static byte gameState;
    /**
     * 0 off, -1 on; toggled by checkCheat.
     */
    public static byte cheatActive;
    public static Item[] items;
    public static SpriteSheet iconSprite;
    /**
     * Ticks after a shield hit during which bubble collisions are skipped.
     */
    public static byte blinkCooldown;
    /**
     * Next free saved-background slot, reset per level.
     */
    public static short tileAnimIndex;
    public static PangCanvas instance;
    byte startFlag;
    /**
     * Character code of the latest action ('2', '4', '5', '6', '8' as 50 to 56), 0 for none;
     * consumed by the tick handlers.
     */
    private int pendingKey;
    private byte[] menuWidths;
    public static byte livesLeft;
    /**
     * Lives count last drawn in the HUD; 127 forces a redraw.
     */
    public static byte lastLives;
    public static int reserved;
    /**
     * 1 left, 2 right, 0 after a reset.
     */
    public static byte direction;
    /**
     * protaSprite frame drawn for the player; also indexes anchorOffsets.
     */
    public static short animFrame;
    /**
     * 5 climbing up, 6 climbing down, 7 walking, 8 standing, 9 shooting, 10 dying, 11 level clear,
     * 12 out of time.
     */
    public static byte mode;
    public static SpriteSheet protaSprite;
    /**
     * Player centre in 16.16 fixed point; >> 16 gives play-field pixels.
     */
    public static int playerX;
    public static int playerY;
    public static SpriteSheet shieldSprite;

    // Music
    public static Player breakBallMusic;
    public static Player deadEnemyMusic;
    public static Player breakBrickMusic;
    public static Player clearMusic;
    public static Player explosionMusic;
    public static Player deathMusic;
    public static Player gameOverMusic;
    public static Player iconFruitMusic;
    public static Player beepMusic;
    public static Player introMusic;
    public static Player tuneMusic;

    /**
     * State requested for the next tick: 0 none, 127 the state that follows, any other value that
     * state.
     */
    private byte pendingState;
    public static byte lastIconIndex;
    /**
     * Fixed-point y applied when a one-shot animation ends; 0 means none pending.
     */
    public static int targetY;
    public static byte damageTimer;
    /**
     * Colour variant per level % 4.
     */
    int[] animCycle = {0, 1, 2, 1};
    /**
     * Position within the cheat sequence; 31 means idle.
     */
    public static byte codeStep;
    public static SpriteSheet presentsSprite;
    public static byte spawnEnabled;
    /**
     * The current level's 638 tile bytes copied from levelData.
     */
    public static byte[] levelRaw;
    /**
     * 0 before the edge bounce of the death fall, then counts arc ticks up to 41.
     */
    public static byte deathPhase;
    /**
     * Paints left that must redraw fully after the canvas returns.
     */
    private int hideTicks;
    public static byte redrawFlag;
    public static Random rng;
    public static SpriteSheet noiseSprite;
    public static int score;
    /**
     * Score last drawn in the HUD; -1 forces a redraw.
     */
    public static int lastScore;
    public static SpriteSheet digitSprite;
    public static SpriteSheet hudSprite;
    private Graphics bufferGraphics;
    public static int screenHeight;
    public static int screenWidth;
    public static SpriteSheet screensSprite;
    public static SpriteSheet menuBackgroundSprite;
    /**
     * Selected entry of the current menu line.
     */
    private byte menuSelectionIndex;
    /**
     * Current weapon, which limits active shots in tryFireShot and picks the HUD icon.
     */
    public static byte iconIndex;
    public static Shooter[] shots;
    public static SpriteSheet shotSprite;
    public static Player standbyTrack;
    /**
     * Screen within the menu state: 0 score table, 1 menu line, 2 help pages, 5 level select.
     */
    private byte screenState;
    private Thread gameThread;
    /**
     * Index into endSeq for the end-of-level messages, counting down to 0.
     */
    public static byte deathScrollIndex;
    /**
     * Ticks since the current state or screen began; handlers reset it to force redraws, it stops
     * while paused, and it skips 0 on overflow.
     */
    public static int frameTick;
    public static SpriteSheet logoSprite;
    public static byte[] levelData;
    private String menuText;
    private short menuTextX;
    /**
     * Remaining time in ticks; displayed divided by 10.
     */
    public static int timeLeft;
    /**
     * Level-clear countdown; non-zero also keeps checkLevelClear from starting again.
     */
    public static byte levelEndTimer;
    public static byte enemySpawnTimer;
    /**
     * 0 main menu, 1 options.
     */
    private byte menuKind;
    /**
     * 0 to 19; reaches 20 only briefly after the last level.
     */
    public static int levelIndex;
    /**
     * Key code -5, -6 or -7 waiting for the menu or pause handler; 0 when none.
     */
    private int lastKey;
    public static byte cheatIndex;
    /**
     * 0 solid ground, 1 climbable tile, 2 nothing beneath.
     */
    public static byte playerOnGround;
}
