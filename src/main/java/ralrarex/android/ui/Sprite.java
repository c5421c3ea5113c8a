/*
 * Decodes a packed sheet into a picture, a table of cell rectangles per group, and animation and
 * part cursors. Every draw path, including Anim's, ends in blit, which looks up the cell
 * rectangle, shifts the position by the anchor and copies that region at its own size. Anim is an
 * inner class, so it reads the enclosing sheet's cells and image, and it recomputes cellCount on
 * every call; the cursors therefore follow whatever load last stored. Before load, cells is empty
 * and image is null, so every draw does nothing.
 */
package ralrarex.android.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * An image sheet: one picture cut into groups of cells, with animations and parts that step
 * through the cells of one group.
 * <p>
 * Data read by load (big-endian): int pngLength, the PNG bytes; short groupCount, and per
 * group short cellCount and per cell short x, y, w, h; short animCount, and per anim short
 * group, short ticksPerFrame; short partCount, and per part short group. Cells or groups that
 * are not there draw nothing.
 */
public class Sprite {

    /** The animation array always has at least this many entries. */
    private static final int MIN_ANIMS = 32;

    public Anim[] anims = new Anim[0];
    public Anim[] parts = new Anim[0];
    /** The sheet's picture; the animations draw from the picture they are given. */
    public Bitmap2 image;
    /**
     * Each group's row holds four shorts per cell (x, y, w, h), and cell k starts at index k*4.
     */
    private short[][] cells = new short[0][];

    public void load(byte[] data) throws IOException {
        if (data == null) {
            throw new IOException("no sprite data");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The length prefix sizes the PNG buffer, and readFully throws EOFException if fewer bytes
        // remain.
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        image = Bitmap2.create(png);
        cells = new short[in.readShort()][];
        for (int i = 0; i < cells.length; i++) {
            // A group of 3 cells reads 12 shorts.
            cells[i] = new short[in.readShort() * 4];
            for (int j = 0; j < cells[i].length; j++) {
                cells[i][j] = in.readShort();
            }
        }
        int n = in.readShort();
        // With n = 5, anims gets 32 entries: the first 5 are read from the data and the rest use
        // group -1. Group -1 has no cells, so those entries never advance and draw nothing, and
        // any index below 32 is always valid.
        anims = new Anim[Math.max(n, MIN_ANIMS)];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = i < n ? new Anim(in.readShort(), in.readShort()) : new Anim(-1, 1);
        }
        // Parts always step one cell per tick and start at frame 0.
        parts = new Anim[in.readShort()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new Anim(in.readShort(), 1);
        }
    }

    public void dispose() {
        if (image != null) {
            image.recycle();
            image = null;
        }
    }

    public void draw(Canvas2 g, float x, float y, int group) {
        draw(g, x, y, group, 0);
    }

    public void draw(Canvas2 g, float x, float y, int group, int cell) {
        // Anchor 0 leaves x, y as the cell's top-left corner.
        blit(g, image, x, y, group, cell, 0);
    }

    /** Draws the first cell of a group placed by anchor (Canvas2's anchors). */
    public void drawCellCentered(Canvas2 g, float x, float y, int group, int anchor) {
        blit(g, image, x, y, group, 0, anchor);
    }

    public void drawPart(Canvas2 g, int x, int y, int part, int anchor) {
        // Out-of-range part numbers are ignored rather than thrown.
        if (part >= 0 && part < parts.length) {
            Anim a = parts[part];
            blit(g, image, x, y, a.group, a.frame, anchor);
        }
    }

    private void blit(Canvas2 g, Bitmap2 image, float x, float y, int group, int cell, int anchor) {
        // A missing picture, an unknown group or an out-of-range cell turns the draw into a no-op;
        // cell * 4 >= length catches cell == cellCount.
        if (image == null || group < 0 || group >= cells.length || cell < 0 || cell * 4 >= cells[group].length) {
            return;
        }
        short[] c = cells[group];
        int w = c[cell * 4 + 2];
        int h = c[cell * 4 + 3];
        // A 20-wide cell at x 100 draws from 90 with HCENTER and from 80 with RIGHT. HCENTER wins
        // if both bits are set, and the vertical bits work the same way.
        if ((anchor & Canvas2.HCENTER) != 0) {
            x -= w / 2f;
        } else if ((anchor & Canvas2.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Canvas2.VCENTER) != 0) {
            y -= h / 2f;
        } else if ((anchor & Canvas2.BOTTOM) != 0) {
            y -= h;
        }
        // Source and destination sizes match, so the cell is copied unscaled.
        g.drawScaledImage(image, x, y, w, h, c[cell * 4], c[cell * 4 + 1], w, h);
    }

    private int cellCount(int group) {
        // Unknown groups, including the -1 filler anims, report 0 cells.
        return group < 0 || group >= cells.length ? 0 : cells[group].length / 4;
    }

    /**
     * An animation (or a part) stepping through the cells of one group.
     */
    public class Anim {

        final int group;
        private final int ticksPerFrame;
        int frame;
        private int counter;

        Anim(int group, int ticksPerFrame) {
            this.group = group;
            // A zero or negative rate becomes 1, so tick always has a threshold it can reach.
            this.ticksPerFrame = Math.max(1, ticksPerFrame);
        }

        public void tick() {
            int n = cellCount(group);
            // With no cells, the short-circuit leaves the counter untouched. With ticksPerFrame 3
            // and 4 cells, frame advances on every third tick: 0, 1, 2, 3, 0.
            if (n > 0 && ++counter >= ticksPerFrame) {
                counter = 0;
                frame = (frame + 1) % n;
            }
        }

        public void reset() {
            frame = 0;
            counter = 0;
        }

        public void setState(int state) {
            int n = cellCount(group);
            // Wraps any state into range, negatives by absolute value; state -6 with 4 cells gives
            // frame 2.
            frame = n > 0 ? Math.abs(state) % n : 0;
            counter = 0;
        }

        public int frameCount() {
            return cellCount(group);
        }

        /** Draws the current frame from its own sheet's picture. */
        public void draw(Canvas2 g, float x, float y) {
            // Here image is the enclosing Sprite's field, not a parameter.
            blit(g, image, x, y, group, frame, 0);
        }

        public void draw(Canvas2 g, float x, float y, Bitmap2 image) {
            blit(g, image, x, y, group, frame, 0);
        }

        public void draw(Canvas2 g, float x, float y, Bitmap2 image, int frame) {
            blit(g, image, x, y, group, frame, 0);
        }

        /** dir 3 mirrors left-right, dir 2 top-bottom; 0 and 1 draw as stored. */
        public void drawFlipped(Canvas2 g, float x, float y, Bitmap2 image, int dir) {
            int n = cellCount(group);
            // Directions 0 and 1, and any group without cells, skip the canvas transform.
            if (n == 0 || dir < 2) {
                draw(g, x, y, image);
                return;
            }
            short[] c = cells[group];
            int w = c[frame * 4 + 2];
            int h = c[frame * 4 + 3];
            android.graphics.Canvas nc = g.getNativeCanvas();
            // save and restoreToCount bracket the mirror so that it cannot leak into later
            // drawing.
            int save = nc.save();
            // The pivot is the cell's centre on the native canvas, which is origin plus x plus
            // half the width (for example 10 + 50 + 10 = 70), so flipping about it keeps the cell
            // on the same rectangle.
            float cx = g.getOriginX() + x + w / 2f;
            float cy = g.getOriginY() + y + h / 2f;
            // Any dir above 3 gets scale (1, 1) and draws as stored.
            nc.scale(dir == 3 ? -1 : 1, dir == 2 ? -1 : 1, cx, cy);
            draw(g, x, y, image);
            nc.restoreToCount(save);
        }
    }
}
