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
    private PangCanvas game;
    public int[] scores;
    public static MainClass instance = null;
    public byte unusedByte;
    public int levelReached;
    public static RecordStore scoreStore;
    public int bestScore;
    public int sound;
    private static volatile boolean started = false;
    public int stage;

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
     * top-left corner in the sheet. A null layout with n frames splits the image into equal
     * horizontal strips, e.g. a 16x64 image with n=4 gives frames 16x16 at y=0,16,32,48.
     */
    static short[] buildFrameTable(short[] sArray, int n, Image image) {
        int n2 = 1;
        int n3 = 1;
        try {
            // If the image is null or the call throws, width and height stay at 1 so the strip
            // arithmetic still yields a table.
            n2 = image.getHeight();
            n3 = image.getWidth();
        }
        catch (Exception exception) {
            // empty catch block
        }
        if (sArray == null) {
            // Zero frames is treated as one so the height division and array size stay valid.
            if (n == 0) {
                n = 1;
            }
            short s = (short)n3;
            short s2 = (short)(n2 / n);
            short[] sArray2 = new short[n * 4];
            int n4 = 0;
            short s3 = 0;
            for (int i = 0; i < n; ++i) {
                sArray2[i * 4 + 2] = (short)n4;
                sArray2[i * 4 + 3] = s3;
                sArray2[i * 4 + 0] = s;
                sArray2[i * 4 + 1] = s2;
                s3 = (short)(s3 + s2);
            }
            return sArray2;
        }
        // A layout whose first entry is -1 means the whole image, returned as a two-short {width,
        // height} pair rather than the four-per-frame table.
        if (sArray[0] == -1) {
            short[] sArray3 = new short[2];
            sArray3[0] = (short)n3;
            sArray3[1] = (short)n2;
            return sArray3;
        }
        // A single frame returns only the first {width, height} pair from the layout, without any
        // position.
        if (n == 1) {
            short[] sArray4 = new short[2];
            sArray4[0] = sArray[0];
            sArray4[1] = sArray[1];
            return sArray4;
        }
        // Packs frames into columns. Each frame goes below the previous one until the next would
        // pass the image bottom. Then a new column starts, shifted right by the widest frame in
        // the column just finished.
        short s = 0;
        short[] sArray5 = new short[n * 4];
        short s4 = 0;
        short s5 = 0;
        int n5 = 0;
        int s6 = 0;
        while (s6 < n) {
            if (s5 + sArray[n5 * 2 + 1] > image.getHeight()) {
                s5 = 0;
                s4 = (short)(s4 + s);
                s = 0;
            }
            sArray5[s6 * 4 + 2] = s4;
            sArray5[s6 * 4 + 3] = s5;
            sArray5[s6 * 4 + 0] = sArray[n5 * 2];
            sArray5[s6 * 4 + 1] = sArray[n5 * 2 + 1];
            s5 = (short)(s5 + sArray[n5 * 2 + 1]);
            if (s < sArray5[s6 * 4 + 0]) {
                s = sArray5[s6 * 4 + 0];
            }
            // Layout pairs are reused cyclically when n exceeds the number of pairs given.
            if (++n5 * 2 >= sArray.length) {
                n5 = 0;
            }
            ++s6;
        }
        return sArray5;
    }

    public void pauseApp() {
    }

    /**
     * Needs a prior constructor call to have set instance, and it clears instance afterwards, so a
     * second call throws a NullPointerException.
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
    public void saveScore(byte by) {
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
            scoreStore = RecordStore.openRecordStore("HiScore", true);
            if (by == 1) {
                scoreStore.addRecord(byArray, 0, byArray.length);
            } else {
                scoreStore.setRecord(1, byArray, 0, byArray.length);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        finally {
            try { scoreStore.closeRecordStore(); } catch (Exception exception) {}
        }
    }

    public void startApp() {
        // Returns at once if the app was already started, so resuming after a pause does not
        // rebuild the canvas or reload state.
        if (started) {
            return;
        }
        started = true;
        this.scores = new int[5];
        System.gc();
        // The PNG work buffers must exist before loadScore, because the SpriteSheet constructors
        // it calls decode multi-frame images through them.
        PangCanvas.pngBuf = new byte[8192];
        PangCanvas.pngHeaderBuf = new byte[8192];
        PangCanvas.ihdrBuf = new byte[64];
        PangCanvas.idatBuf = new byte[8192];
        this.loadScore();
        this.game = new PangCanvas();
        Display.getDisplay(this).setCurrent(this.game);
        this.game.startThread();
    }

    private void loadScore() {
        try {
            scoreStore = RecordStore.openRecordStore("HiScore", true);
            // An empty store gets the defaults and is written at once with mode 1, so record 1
            // exists for later setRecord calls. The store is closed first because saveScore opens
            // it again.
            if (scoreStore.getNumRecords() == 0) {
                for (int i = 0; i < 5; ++i) {
                    this.scores[i] = defaultScores[i];
                }
                this.levelReached = 0;
                this.sound = 1;
                this.stage = 1;
                this.bestScore = defaultScores[4];
                scoreStore.closeRecordStore();
                this.saveScore((byte)1);
            } else {
                // A short or unreadable record throws partway through, leaving the later fields at
                // whatever was already set, and resource loading below still runs.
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
        PangCanvas.noiseSprite = new SpriteSheet(null, "/pang/Resources/ruido.png", 4, 0, frameFlagsData, frameFlagBits, (byte)0, null);
        // The 91 here has no 0x80 bit, so typoRects goes through buildFrameTable as a layout of
        // pairs.
        PangCanvas.fontBright = new SpriteSheet(null, "/pang/Resources/typo.png", 91, 0, typoFrameFlags, typoFlags, (byte)0, typoRects, true);
        PangCanvas.fontDark = new SpriteSheet(null, "/pang/Resources/typo_dark.png", 91, 0, typoFrameFlags, typoFlags, (byte)0, typoRects, true);
    }
}
