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

    public SpriteSheet(InputStream inputStream, String path, int count, int n2, byte[] frameFlags, boolean[] flags, byte tag, short[] layout, boolean multiFrame) {
        this.load(inputStream, path, count, n2, frameFlags, flags, tag, layout, multiFrame);
    }

    public SpriteSheet(InputStream inputStream, String path, int count, int n2, byte[] frameFlags, boolean[] flags, byte tag, short[] layout) {
        this.load(inputStream, path, count, n2, frameFlags, flags, tag, layout, false);
    }

    /**
     * Bits 8..11 of count give a frame count and bit 7 marks the layout as a ready frame table.
     * The low bits are the frame or layout count.
     */
    private void load(InputStream inputStream, String path, int count, int n2, byte[] frameFlags, boolean[] flags, byte tag, short[] layout, boolean multiFrame) {
        int readyTable = 0;
        this.frameCount = 1;
        if ((count & 0xF00) != 0) {
            this.frameCount = (count & 0xF00) >> 8;
            count &= 0xFF;
        }
        if ((count & 0x80) == 128) {
            count &= 0x7F;
            readyTable = 1;
        }
        this.multiFrame = multiFrame;
        this.frameFlags = frameFlags;
        this.flags = flags;
        // A trailing '*' or '?' in the name sets repeating or singleFrame and stops loading here,
        // with the stem kept in baseName and count as the frame count. A trailing '+' only strips
        // the mark and still loads the full name.
        String mark = path.substring(path.length() - 1, path.length());
        if (mark.compareTo("*") == 0) {
            this.repeating = true;
            this.baseName = path.substring(0, path.length() - 1);
            this.frameCount = count;
        } else if (mark.compareTo("?") == 0) {
            this.singleFrame = true;
            this.baseName = path.substring(0, path.length() - 1);
            this.frameCount = count;
        } else if (mark.compareTo("+") == 0) {
            this.baseName = path.substring(0, path.length() - 1);
        }
        if (this.repeating || this.singleFrame) {
            return;
        }
        this.frames = new Image[this.frameCount];
        // Multi-frame sheets are decoded once into the shared PNG buffers, built into one image
        // per frame index, and the buffers are then cleared.
        if (this.frameCount != 1) {
            InputStream stream = PangCanvas.instance.openResource(path);
            PangCanvas.instance.readHeader(stream);
            PangCanvas.instance.readChunks(stream);
            PangCanvas.instance.closeStream(stream);
            for (int i = 0; i < this.frameCount; ++i) {
                this.frames[i] = PangCanvas.instance.createPngImageIndexed(PangCanvas.ihdrBuf, PangCanvas.idatBuf, i);
            }
            PangCanvas.instance.clearPngBuffers();
        } else {
            try {
                this.frames[0] = Image.createImage(path);
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
        // With bit 7 set, layout is used as the frame table as is. Otherwise a table is built from
        // the first frame's size, with one frame per layout pair when a layout is given.
        if (readyTable != 0) {
            this.frameRects = layout;
        } else if (layout == null) {
            this.frameRects = MainClass.buildFrameTable(layout, count, this.frames[0]);
        } else {
            int pairs = layout == null ? count : layout.length >> 1;
            this.frameRects = MainClass.buildFrameTable(layout, pairs, this.frames[0]);
        }
    }

    public void draw(byte[] byArray, short[] sArray, int n, int n2, int n3, int n4) {
    }

    public void advance(short[] sArray, byte by) {
    }

    public void setFlag(short s, boolean bl) {
    }
}
