package pang;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet
implements Constants {
    public byte[][] frameData;
    public Image[] frames;
    public boolean repeating = false;
    public String baseName;
    public int frameCount;
    public byte[] frameFlags;
    static final String resourceRoot = "/f1/Resources/";
    public short[][] frameBounds;
    public short[] frameRects;
    public boolean singleFrame = false;
    public boolean[] flags;
    public byte tag;
    public boolean multiFrame;

    public SpriteSheet(InputStream inputStream, String string, int n, int n2, byte[] byArray, boolean[] blArray, byte by, short[] sArray, boolean bl) {
        this.load(inputStream, string, n, n2, byArray, blArray, by, sArray, bl);
    }

    public SpriteSheet(InputStream inputStream, String string, int n, int n2, byte[] byArray, boolean[] blArray, byte by, short[] sArray) {
        this.load(inputStream, string, n, n2, byArray, blArray, by, sArray, false);
    }

    /**
     * Bits 8..11 of n give a frame count and bit 7 marks n as already holding a ready frame table.
     * The low bits are the frame or layout count.
     */
    private void load(InputStream inputStream, String string, int n, int n2, byte[] byArray, boolean[] blArray, byte by, short[] sArray, boolean bl) {
        int n3 = 0;
        String string2 = string;
        this.frameCount = 1;
        if ((n & 0xF00) != 0) {
            this.frameCount = (n & 0xF00) >> 8;
            n &= 0xFF;
        }
        if ((n & 0x80) == 128) {
            n &= 0x7F;
            n3 = 1;
        }
        this.multiFrame = bl;
        this.frameFlags = byArray;
        this.flags = blArray;
        // A trailing '*' or '?' in the name sets repeating or singleFrame and stops loading here,
        // with the stem kept in baseName and n as the frame count. A trailing '+' only strips the
        // mark and still loads the full name.
        String string3 = string2.substring(string2.length() - 1, string2.length());
        if (string3.compareTo("*") == 0) {
            this.repeating = true;
            this.baseName = string2.substring(0, string2.length() - 1);
            this.frameCount = n;
        } else if (string3.compareTo("?") == 0) {
            this.singleFrame = true;
            this.baseName = string2.substring(0, string2.length() - 1);
            this.frameCount = n;
        } else if (string3.compareTo("+") == 0) {
            this.baseName = string2.substring(0, string2.length() - 1);
        }
        if (this.repeating || this.singleFrame) {
            return;
        }
        this.frames = new Image[this.frameCount];
        // Multi-frame sheets are decoded once into the shared PNG buffers, built into one image
        // per frame index, and the buffers are then cleared.
        if (this.frameCount != 1) {
            InputStream inputStream2 = PangCanvas.instance.openResource(string.toString());
            PangCanvas.instance.readHeader(inputStream2);
            PangCanvas.instance.readChunks(inputStream2);
            PangCanvas.instance.closeStream(inputStream2);
            for (int i = 0; i < this.frameCount; ++i) {
                this.frames[i] = PangCanvas.instance.createPngImageIndexed(PangCanvas.ihdrBuf, PangCanvas.idatBuf, i);
            }
            PangCanvas.instance.clearPngBuffers();
        } else {
            try {
                this.frames[0] = Image.createImage(string.toString());
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
        // With bit 7 set, sArray is used as the frame table as is. Otherwise a table is built from
        // the first frame's size, with one frame per layout pair when a layout is given.
        if (n3 != 0) {
            this.frameRects = sArray;
        } else if (sArray == null) {
            this.frameRects = MainClass.buildFrameTable(sArray, n, this.frames[0]);
        } else {
            int n4 = sArray == null ? n : sArray.length >> 1;
            this.frameRects = MainClass.buildFrameTable(sArray, n4, this.frames[0]);
        }
    }

    public void draw(byte[] byArray, short[] sArray, int n, int n2, int n3, int n4) {
    }

    public void advance(short[] sArray, byte by) {
    }

    public void setFlag(short s, boolean bl) {
    }
}
