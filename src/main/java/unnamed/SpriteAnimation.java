/*
 * Loads a sprite animation from a binary resource into per-sequence frame tables and draws the
 * current frame as clipped slices of shared images. loadAnimation reads the sequence count, then
 * for each sequence its frame count and two sequence values, and for each frame a part count, six
 * frame values and five shorts per part. drawFrame looks up each part's image and slice in
 * partInfo, places it at posX/posY plus an offset from computeAnchor, and draws it plain or
 * mirrored. nextFrame steps through the current sequence and holds the last frame for
 * frameDelayLimit calls. partInfo is not filled here; until it is set, drawFrame fails internally
 * and draws nothing.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

    /**
     * Indexed by the first short of each part in a frame.
     */
    public Image[] images; // image chunks
    public byte variant;

    /**
     * Indexed [sequence][frame]; each inner array holds five shorts per part: image index, slice
     * index, two values drawFrame skips, and a draw mode (0 plain, 2 mirrored).
     */
    public short[][][] frames; // animation frames
    /**
     * Indexed by sequence, with frame m's values at m*6 through m*6+5, filled by loadAnimation.
     */
    public short[][] frameBoxes; // six values per frame
    /**
     * Each row belongs to one image; slice p takes five shorts from p*5, and drawFrame reads the
     * last four as source x, source y, width and height.
     */
    public short[][] partInfo; // image chunk attributes
    public static short[][] defaultTable;
    public static short[][] sharedTable; // shared table
    /**
     * Two ints per sequence, at n*2 and n*2+1, in file order.
     */
    public int[] sequenceInfo; // sequence attributes
    public int posX; // sprite offset x
    public int posY; // sprite offset y
    public byte currentSeq;
    public byte currentFrame;
    public boolean visible = true;
    /**
     * Added to posX/posY and recomputed per part by computeAnchor; left unchanged when anchorMode
     * matches none of its cases.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Starts at 0, which matches no case in computeAnchor, so the anchor offset stays at its
     * initial zero until a MIDP anchor sum is set.
     */
    public int anchorMode;
    /**
     * Keeps the last value given to setSequence, including -1 from stop, while currentSeq only
     * follows non-negative values.
     */
    public byte requestedSeq;
    public byte gridColumn;
    public byte gridRow;
    /**
     * Number of extra nextFrame calls during which the last frame of a sequence is held.
     */
    public byte frameDelayLimit;
    public byte frameDelayCount;
    public boolean running;
    public int stepCount;
    /**
     * Size of the slice drawn last; drawFrame overwrites it for each part.
     */
    public int clipW;
    public int clipH;

    /**
     * Reads the frame data at once; a read error is swallowed in loadAnimation, so frames may stay
     * null or be partly filled.
     */
    public SpriteAnimation(Image[] images, byte variant, String animPath) {
        this.posX = 0;
        this.posY = 0;
        this.currentSeq = 0;
        this.currentFrame = 0;
        this.running = true;
        this.anchorX = 0;
        this.anchorY = 0;
        this.anchorMode = 0;
        this.requestedSeq = 0;
        this.frameDelayLimit = 0;
        this.frameDelayCount = 0;
        this.stepCount = 0;
        this.clipW = 0;
        this.clipH = 0;
        this.images = images;
        this.variant = variant;
        this.loadAnimation(animPath);
    }

    /**
     * Leaves frames and images null, so nextFrame does nothing and drawFrame draws nothing until
     * they are assigned.
     */
    public SpriteAnimation() {
        this.posX = 0;
        this.posY = 0;
        this.currentSeq = 0;
        this.currentFrame = 0;
        this.running = true;
        this.anchorX = 0;
        this.anchorY = 0;
        this.anchorMode = 0;
        this.requestedSeq = 0;
        this.frameDelayLimit = 0;
        this.frameDelayCount = 0;
        this.stepCount = 0;
        this.clipW = 0;
        this.clipH = 0;
    }

    /**
     * The value is cut to a byte, so 200 becomes -56, and nextFrame then leaves the last frame
     * without holding it.
     */
    public final void setFrameDelayLimit(int value) {
        this.frameDelayLimit = (byte) value;
    }

    public final void setFrameDelayCount(int value) {
        this.frameDelayCount = (byte) value;
    }

    /**
     * Throws if frames is null or currentSeq is outside the table.
     */
    public final int getFrameCount() {
        return this.frames[this.currentSeq].length;
    }

    public final void setCurrentFrame(int value) {
        this.currentFrame = (byte) value;
    }

    public final void setGridCell(byte row, byte column) {
        this.gridColumn = column;
        this.gridRow = row;
    }

    /**
     * A negative value only records requestedSeq and keeps the current sequence and frame;
     * otherwise playback restarts at frame 0.
     */
    public final void setSequence(byte seq) {
        this.requestedSeq = seq;
        if (seq >= 0) {
            this.currentSeq = seq;
            this.stepCount = 0;
            this.currentFrame = 0;
        }
    }

    /**
     * currentSeq keeps its last value; only visible and running mark the sprite as stopped.
     */
    public final void stop() {
        this.running = false;
        this.visible = false;
        this.setSequence((byte) -1);
    }

    public final void drawFrame(Graphics g) {
        if (!this.visible) return;

        int srcImageX = 0; // source image clip x
        int srcImageY = 0; // source image clip y

        try {

            // Each part takes five shorts, so n advances by 5.
            for (int n = 0; n < this.frames[this.currentSeq][this.currentFrame].length; n += 5) {

                final short imageIndex = this.frames[this.currentSeq][this.currentFrame][n + 0]; // image index
                final short partIndex = this.frames[this.currentSeq][this.currentFrame][n + 1]; // slice index
                srcImageX = this.partInfo[imageIndex][partIndex * 5 + 1]; // source image clip x
                srcImageY = this.partInfo[imageIndex][partIndex * 5 + 2]; // source image clip y
                this.clipW = this.partInfo[imageIndex][partIndex * 5 + 3]; // clip width
                this.clipH = this.partInfo[imageIndex][partIndex * 5 + 4]; // clip height

                // The offset uses each part's own size, so parts of different sizes are aligned
                // separately around posX/posY.
                this.computeAnchor(this.anchorMode, this.clipW, this.clipH);
                final int x = this.posX + this.anchorX;
                final int y = this.posY + this.anchorY;

                // Modes other than 0 and 2 draw nothing, but the clip is still reset below.
                switch (this.frames[this.currentSeq][this.currentFrame][n + 4]) {

                    case 0: // direct draw
                        g.setClip(x, y, this.clipW, this.clipH);
                        // The last argument 0 means no manipulation. Shifting by the source
                        // offset places the wanted slice exactly inside the clip.
                        DirectUtils.getDirectGraphics(g).
                                drawImage(this.images[imageIndex], x - srcImageX, y - srcImageY,
                                Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 2: // flipped draw h
                        g.setClip(x, y, this.clipW, this.clipH);
                        // The mirrored slice starts at image width minus srcX minus clipW: a
                        // 100-wide image with srcX 10 and clipW 20 gives 70, so the image is
                        // drawn at x - 70.
                        DirectUtils.getDirectGraphics(g).
                                drawImage(this.images[imageIndex],
                                (x - (this.images[imageIndex].getWidth() - srcImageX - this.clipW)),
                                (y - srcImageY), Graphics.TOP | Graphics.LEFT,
                                DirectGraphics.FLIP_HORIZONTAL);
                        break;
                }

                // Sets a fixed 176 by 208 clip after each part, whatever clip the caller had set
                // before.
                g.setClip(0, 0, 176, 208); // reset clip
            }

        } catch (final Exception e) {
            // a broken frame is skipped
        }
    }

    /**
     * Modes are MIDP anchor sums. Any other mode keeps the previous anchor.
     */
    private void computeAnchor(int mode, int width, int height) {

        // Negative offsets move the slice up or left; -width >> 1 is an arithmetic shift that
        // rounds toward negative, so width 21 gives -11.
        if (mode == (Graphics.HCENTER | Graphics.VCENTER)) { // center
            this.anchorX = -width >> 1;
            this.anchorY = -height >> 1;
        } else if (mode == (Graphics.HCENTER | Graphics.BOTTOM)) { // bottom center
            this.anchorX = -width >> 1;
            this.anchorY = -height;
        } else if (mode == (Graphics.TOP | Graphics.LEFT)) { // left top
            this.anchorX = 0;
            this.anchorY = 0;
        } else if (mode == (Graphics.HCENTER | Graphics.TOP)) { // center top
            this.anchorX = -width >> 1;
            this.anchorY = 0;
        } else if (mode == (Graphics.LEFT | Graphics.VCENTER)) { // left center
            this.anchorX = 0;
            this.anchorY = -height >> 1;
        }
    }

    public final void nextFrame() {
        if (this.frames != null) {
            // On the last frame, with limit 2, the next two calls only raise frameDelayCount, and
            // the third resets it and wraps to frame 0.
            if (this.currentFrame == this.frames[this.currentSeq].length - 1) {
                if (this.frameDelayCount < this.frameDelayLimit) {
                    ++this.frameDelayCount;
                    return;
                }

                this.frameDelayCount = 0;
            }

            // A one-frame sequence never moves; otherwise the modulo wraps, so frame 3 of 4
            // becomes 0.
            if (this.frames[this.currentSeq].length > 1) {
                this.currentFrame = (byte) (++this.currentFrame % this.frames[this.currentSeq].length);
            }

        }
    }

    /**
     * Reads one byte for the row count, then for each row a byte giving how many five-short groups
     * follow, each short from one byte in 0..255. Any exception, such as a missing resource making
     * the stream null, returns null. The table is returned to the caller, not stored in a field.
     */
    public final short[][] loadFrameTable(String path) {
        InputStream in = null;
        try {

            in = this.getClass().getResourceAsStream(path);
            short[][] table = new short[in.read()][];

            for (int n = 0; n < table.length; ++n) {

                // The group count times five, so a count of 3 gives a 15-short row.
                table[n] = new short[in.read() * 5];

                for (int m = 0; m < table[n].length / 5; ++m) {
                    for (int k = 0; k < 5; ++k) {
                        table[n][m * 5 + k] = (short) in.read();
                    }
                }

            }

            return table;

        } catch (final Exception e) {
            return null;
        } finally {
            try {
                // in is null when the resource is missing; the resulting exception is caught here.
                in.close();
            } catch (final Exception e) {
            }
        }

    }

    /**
     * Every value is one byte from read(), so counts and values lie in 0..255. Errors are ignored,
     * leaving the fields filled up to the point where reading stopped.
     */
    private void loadAnimation(String animPath) {

        int n;
        int m;
        DataInputStream in = null;

        try {

            in = Resources.openStream(animPath);
            // frames, frameBoxes and sequenceInfo are sized together from the sequence count, so
            // index n matches across all three.
            this.frames = new short[in.read()][][];
            this.frameBoxes = new short[this.frames.length][];
            this.sequenceInfo = new int[this.frames.length * 2];

            for (n = 0; n < this.frames.length; ++n) {

                final int frameCount = in.read();
                this.sequenceInfo[n * 2 + 0] = in.read();
                this.sequenceInfo[n * 2 + 1] = in.read();
                this.frames[n] = new short[frameCount][];
                this.frameBoxes[n] = new short[frameCount * 6];

                for (m = 0; m < this.frames[n].length; ++m) {

                    // The part count comes before the six frame values in the file but sizes the
                    // part array that follows them.
                    final int boxCount = in.read();
                    for (int k = 0; k < 6; ++k) {
                        this.frameBoxes[n][m * 6 + k] = (short) in.read();
                    }

                    this.frames[n][m] = new short[boxCount * 5];

                    for (int k = 0; k < boxCount * 5; k += 5) {
                        // Five bytes per part, in the order drawFrame reads them.
                        this.frames[n][m][k + 0] = (short) in.read();
                        this.frames[n][m][k + 1] = (short) in.read();
                        this.frames[n][m][k + 2] = (short) in.read();
                        this.frames[n][m][k + 3] = (short) in.read();
                        this.frames[n][m][k + 4] = (short) in.read();
                    }
                }
            }

        } catch (final Exception e) {
        } finally {
            // in may be null if opening failed; the exception from close is caught.
            try {
                in.close();
            } catch (final Exception e) {
            }
        }

    }

}
