/*
 * MIDlet entry point that starts the game once, loads and saves the "HiScore" record, and releases
 * the game's shared resources on exit. startApp allocates the score array and the PNG decode
 * buffers on PangCanvas, then calls loadScore. loadScore reads the record, or seeds and writes it
 * on first run, then loads the MIDI players and the intro and font sprite sheets. Only then is the
 * PangCanvas built, shown and given its thread. saveScore and loadScore share one nine-int record
 * format. buildFrameTable is a static helper that SpriteSheet calls to cut a sheet image into
 * frame rectangles.
 */
package pang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass
extends MIDlet
implements Constants {
    /**
     * Canvas created in startApp after loadScore has run, then made current and started.
     */
    private PangCanvas game;
    /**
     * Five table scores, stored first in the persisted record.
     */
    public int[] scores;
    /**
     * Static handle set by the constructor and cleared by shutdown, which calls through it.
     */
    public static MainClass instance = null;
    public byte unusedByte;
    public int levelReached;
    /**
     * Shared store handle, opened and closed again inside each save or load.
     */
    public static RecordStore scoreStore;
    public int bestScore;
    public int sound;
    /**
     * Static guard that makes every startApp after the first return at once, so a resume after a
     * pause does not rebuild the game.
     */
    private static volatile boolean started = false;
    public int stage;

    /**
     * Drops PangCanvas's static references to buffers, sprites, players and tables so they can be
     * collected. Nothing is saved here.
     */
    public void destroyApp(boolean bl) {
        PangCanvas.rng = null;
        PangCanvas.screenGraphics = null;
        PangCanvas.protaSprite = null;
        PangCanvas.bubbleSprite = null;
        PangCanvas.bubbles = null;
        PangCanvas.enemySprite = null;
        PangCanvas.enemies = null;
        PangCanvas.shotSprite = null;
        PangCanvas.shots = null;
        PangCanvas.blockSprite = null;
        PangCanvas.tileImages = null;
        PangCanvas.fxArray = null;
        PangCanvas.iconSprite = null;
        PangCanvas.items = null;
        PangCanvas.digitSprite = null;
        PangCanvas.hudSprite = null;
        PangCanvas.levelData = null;
        PangCanvas.tileMap = null;
        PangCanvas.levelRaw = null;
        PangCanvas.tuneMusic = null;
        PangCanvas.introMusic = null;
        PangCanvas.breakBallMusic = null;
        PangCanvas.breakBrickMusic = null;
        PangCanvas.clearMusic = null;
        PangCanvas.deadEnemyMusic = null;
        PangCanvas.deathMusic = null;
        PangCanvas.explosionMusic = null;
        PangCanvas.gameOverMusic = null;
        PangCanvas.iconFruitMusic = null;
        PangCanvas.beepMusic = null;
        PangCanvas.fontBright = null;
        PangCanvas.screensSprite = null;
        PangCanvas.menuBackgroundSprite = null;
    }

    static {
        System.gc();
    }

    /**
     * Builds a flat table of four shorts per frame: width, height, then x and y of the frame's
     * top-left corner in the sheet. A null layout with count frames splits the image into equal
     * horizontal strips, e.g. a 16x64 image with count 4 gives frames 16x16 at y=0,16,32,48.
     */
    static short[] buildFrameTable(short[] layout, int count, Image image) {
        // If reading the image size throws, for example on a null image, the size stays 1x1.
        int height = 1;
        int width = 1;
        try {
            height = image.getHeight();
            width = image.getWidth();
        }
        catch (Exception exception) {
            // empty catch block
        }
        if (layout == null) {
            // A count of zero is treated as one frame, which avoids dividing the height by zero
            // below.
            if (count == 0) {
                count = 1;
            }
            short frameWidth = (short)width;
            short frameHeight = (short)(height / count);
            short[] table = new short[count * 4];
            short y = 0;
            for (int i = 0; i < count; ++i) {
                table[i * 4 + 2] = 0;
                table[i * 4 + 3] = y;
                table[i * 4 + 0] = frameWidth;
                table[i * 4 + 1] = frameHeight;
                y = (short)(y + frameHeight);
            }
            return table;
        }
        // A first layout value of -1 returns a two-element {width, height} of the whole image
        // instead of a four-per-frame table.
        if (layout[0] == -1) {
            short[] size = new short[2];
            size[0] = (short)width;
            size[1] = (short)height;
            return size;
        }
        // With a single frame, the first layout pair is returned as a two-element size, and the
        // image is not consulted.
        if (count == 1) {
            short[] size = new short[2];
            size[0] = layout[0];
            size[1] = layout[1];
            return size;
        }
        // Frames stack down a column, and columnWidth holds the widest frame seen in the current
        // column so the next column starts past it.
        short columnWidth = 0;
        short[] table = new short[count * 4];
        short x = 0;
        short y = 0;
        int pair = 0;
        int frame = 0;
        while (frame < count) {
            // When the next frame would pass the image bottom, placement moves to the top of the
            // next column. For example, with layout {8,16}, count 3 and a 32-pixel-high image, the
            // frames land at (0,0), (0,16) and then (8,0).
            if (y + layout[pair * 2 + 1] > image.getHeight()) {
                y = 0;
                x = (short)(x + columnWidth);
                columnWidth = 0;
            }
            table[frame * 4 + 2] = x;
            table[frame * 4 + 3] = y;
            table[frame * 4 + 0] = layout[pair * 2];
            table[frame * 4 + 1] = layout[pair * 2 + 1];
            y = (short)(y + layout[pair * 2 + 1]);
            if (columnWidth < table[frame * 4 + 0]) {
                columnWidth = table[frame * 4 + 0];
            }
            // Layout pairs are reused cyclically when count exceeds the number of pairs given.
            if (++pair * 2 >= layout.length) {
                pair = 0;
            }
            ++frame;
        }
        return table;
    }

    public void pauseApp() {
    }

    /**
     * Needs instance to be set. It frees the PangCanvas statics, tells the platform the MIDlet is
     * destroyed, then clears the handle.
     */
    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public MainClass() {
        instance = this;
    }

    /**
     * Record layout is nine ints: five table scores, then levelReached, sound, stage and
     * bestScore. loadScore reads them back in the same order. A mode of 1 appends the first record
     * and any other value overwrites record 1. Any failure drops the save silently.
     */
    public void saveScore(byte mode) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeInt(this.scores[i]);
            }
            dataOutputStream.writeInt(this.levelReached);
            dataOutputStream.writeInt(this.sound);
            dataOutputStream.writeInt(this.stage);
            dataOutputStream.writeInt(this.bestScore);
            dataOutputStream.close();
            byte[] byArray = byteArrayOutputStream.toByteArray();
            // Opens the store and creates it if absent, so the first save also creates it.
            scoreStore = RecordStore.openRecordStore("HiScore", true);
            if (mode == 1) {
                scoreStore.addRecord(byArray, 0, byArray.length);
            } else {
                // Record IDs start at 1, so this overwrites the record that the first mode-1 save
                // added.
                scoreStore.setRecord(1, byArray, 0, byArray.length);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        finally {
            // The store is closed even when writing fails, and any close error is ignored.
            try { scoreStore.closeRecordStore(); } catch (Exception exception) {}
        }
    }

    public void startApp() {
        if (started) {
            return;
        }
        started = true;
        // Allocated before loadScore, which fills it from the record or from defaultScores.
        this.scores = new int[5];
        System.gc();
        // Decode buffers are in place before any sprite sheet or the canvas is created.
        PangCanvas.pngBuf = new byte[8192];
        PangCanvas.pngHeaderBuf = new byte[8192];
        PangCanvas.ihdrBuf = new byte[64];
        PangCanvas.idatBuf = new byte[8192];
        // Runs before the canvas is constructed, so the stored settings, the MIDI players and the
        // sheets are already set.
        this.loadScore();
        this.game = new PangCanvas();
        Display.getDisplay(this).setCurrent(this.game);
        // The game thread starts only after the canvas is the current display.
        this.game.startThread();
    }

    private void loadScore() {
        try {
            scoreStore = RecordStore.openRecordStore("HiScore", true);
            // On first run, defaults fill every field and the store is closed. saveScore then
            // appends record 1.
            if (scoreStore.getNumRecords() == 0) {
                for (int i = 0; i < 5; ++i) {
                    this.scores[i] = defaultScores[i];
                }
                this.levelReached = 0;
                this.sound = 1;
                this.stage = 1;
                this.bestScore = defaultScores[4];
                // Closed before saveScore, which reopens and closes the store itself.
                scoreStore.closeRecordStore();
                this.saveScore((byte)1);
            } else {
                // Reads record 1 field by field in the order saveScore writes it.
                byte[] byArray = scoreStore.getRecord(1);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byArray));
                for (int i = 0; i < 5; ++i) {
                    this.scores[i] = dataInputStream.readInt();
                }
                this.levelReached = dataInputStream.readInt();
                this.sound = dataInputStream.readInt();
                this.stage = dataInputStream.readInt();
                this.bestScore = dataInputStream.readInt();
                dataInputStream.close();
                scoreStore.closeRecordStore();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // The players are created on every start, whatever happened with the store.
        PangCanvas.tuneMusic = PangCanvas.createMidiPlayer("/pang/Resources/present.mid");
        PangCanvas.introMusic = PangCanvas.createMidiPlayer("/pang/Resources/intro.mid");
        PangCanvas.iconFruitMusic = PangCanvas.createMidiPlayer("/pang/Resources/iconfruit.mid");
        PangCanvas.deadEnemyMusic = PangCanvas.createMidiPlayer("/pang/Resources/deadenemy.mid");
        PangCanvas.clearMusic = PangCanvas.createMidiPlayer("/pang/Resources/clearphase.mid");
        PangCanvas.deathMusic = PangCanvas.createMidiPlayer("/pang/Resources/deadmain.mid");
        PangCanvas.breakBallMusic = PangCanvas.createMidiPlayer("/pang/Resources/breakball.mid");
        PangCanvas.breakBrickMusic = PangCanvas.createMidiPlayer("/pang/Resources/breakbrick.mid");
        PangCanvas.explosionMusic = PangCanvas.createMidiPlayer("/pang/Resources/explosion.mid");
        PangCanvas.gameOverMusic = PangCanvas.createMidiPlayer("/pang/Resources/gameover.mid");
        PangCanvas.beepMusic = PangCanvas.createMidiPlayer("/pang/Resources/beep.mid");
        PangCanvas.logoSprite = new SpriteSheet(null, "/pang/Resources/topgam.png", 0, 0, frameFlagsData, frameFlagBits, (byte)0, null);
        PangCanvas.presentsSprite = new SpriteSheet(null, "/pang/Resources/presents.png", 0, 0, frameFlagsData, frameFlagBits, (byte)0, null);
        // A count of 4 with no layout gives four equal horizontal strips through buildFrameTable.
        PangCanvas.noiseSprite = new SpriteSheet(null, "/pang/Resources/ruido.png", 4, 0, frameFlagsData, frameFlagBits, (byte)0, null);
        // typoRects is non-null and bit 7 of 91 is clear, so SpriteSheet builds one frame per
        // typoRects pair. The dark font uses the same layout.
        PangCanvas.fontBright = new SpriteSheet(null, "/pang/Resources/typo.png", 91, 0, typoFrameFlags, typoFlags, (byte)0, typoRects, true);
        PangCanvas.fontDark = new SpriteSheet(null, "/pang/Resources/typo_dark.png", 91, 0, typoFrameFlags, typoFlags, (byte)0, typoRects, true);
    }
}
