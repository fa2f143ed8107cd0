/*
 * Parses the whole GIF byte array once, recording each frame's position, offset, colour table,
 * transparency, disposal, delay and where its LZW data starts, without decoding pixels. advance()
 * then decodes one frame at a time into the screen array, first undoing the previous frame as its
 * disposal asks, and copies the result into the bitmap. draw() and run() queue the next advance()
 * through scheduleSelf after the shown frame's delay. The running and scheduled flags keep at most
 * one run pending. The constructor composes frame 0 before any draw.
 */
package com.obvetro.widget.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Animated GIF read from a file or a resource. The frames are decoded one after the other (LZW,
 * interlace, transparency, disposal) into one bitmap as the animation runs, and the animation
 * loops. It plays from the first draw; stop() and start() pause and resume it.
 */
public class GifDrawable extends Drawable implements Animatable, Runnable {
    /** One image of the file: where its data is and how it is drawn. */
    private static final class Frame {
        int x, y, width, height;
        boolean interlaced;
        int[] colors;
        /**
         * -1 means no transparent colour; a decoded index (0..255) never equals it.
         */
        int transparent = -1;
        /**
         * 2 clears this frame's rectangle to 0 before the next frame; 3 restores the screen as it
         * was before this frame was drawn.
         */
        int disposal;
        int delay;
        /**
         * The LZW minimum code size byte; dataOffset points at the length byte of the first data
         * sub-block.
         */
        int codeSize;
        int dataOffset;
    }

    private final byte[] data;
    private final List<Frame> frames = new ArrayList<Frame>();
    private int screenWidth, screenHeight;
    /**
     * Composed picture, row-major ARGB; it persists between frames, so each frame draws over the
     * ones before it.
     */
    private final int[] screen;
    private int[] saved;
    private final Bitmap bitmap;
    /**
     * -1 before the first advance, so that advance picks index 0.
     */
    private int current = -1;
    private boolean running = true;
    /**
     * Set while a run is queued, so scheduleNext never queues a second one.
     */
    private boolean scheduled;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GifDrawable(File file) throws IOException {
        this(readAll(new FileInputStream(file)));
    }

    public GifDrawable(Resources res, int id) throws IOException {
        this(readAll(res.openRawResource(id)));
    }

    private GifDrawable(byte[] data) throws IOException {
        this.data = data;
        parse();
        if (frames.isEmpty() || screenWidth <= 0 || screenHeight <= 0) {
            throw new IOException("not a GIF image");
        }
        screen = new int[screenWidth * screenHeight];
        bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        // Gives the bitmap a picture before the first draw.
        advance();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private int u8(int pos) {
        // Reads past the end yield 0, so a truncated file parses as zeros instead of throwing.
        return pos < data.length ? data[pos] & 0xFF : 0;
    }

    private int u16(int pos) {
        // Little-endian: bytes 0x40 0x01 give 0x40 | 0x100 = 320.
        return u8(pos) | (u8(pos + 1) << 8);
    }

    private int[] readColors(int pos, int count) {
        int[] colors = new int[count];
        for (int i = 0; i < count; i++, pos += 3) {
            // Opaque ARGB from three bytes: 0xFF, 0x00, 0x80 give 0xFFFF0080.
            colors[i] = 0xFF000000 | (u8(pos) << 16) | (u8(pos + 1) << 8) | u8(pos + 2);
        }
        return colors;
    }

    /** Position after the data sub-blocks that start at pos. */
    private int skipBlocks(int pos) {
        // Each sub-block is a length byte and that many bytes, and a zero length ends the chain.
        // For bytes 3 a b c 0 at p, this returns p + 5.
        while (pos < data.length) {
            int size = u8(pos);
            pos += size + 1;
            if (size == 0) {
                break;
            }
        }
        return pos;
    }

    private void parse() throws IOException {
        // 13 bytes are the signature, the version and the logical screen descriptor.
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("not a GIF image");
        }
        screenWidth = u16(6);
        screenHeight = u16(8);
        int packed = u8(10);
        int pos = 13;
        int[] globalColors = null;
        if ((packed & 0x80) != 0) {
            // The field n gives 2 << n entries: 0 gives 2, 7 gives 256.
            int count = 2 << (packed & 7);
            globalColors = readColors(pos, count);
            pos += 3 * count;
        }
        int transparent = -1, disposal = 0, delay = 0;
        while (pos < data.length) {
            int block = u8(pos++);
            if (block == 0x21) {
                int label = u8(pos++);
                if (label == 0xF9) {
                    // Graphic control extension: disposal, delay (1/100 s), transparent index.
                    int flags = u8(pos + 1);
                    disposal = (flags >> 2) & 7;
                    delay = u16(pos + 2) * 10;
                    transparent = (flags & 1) != 0 ? u8(pos + 4) : -1;
                }
                // pos is at the extension's first sub-block, so the control extension's own fields
                // are skipped here too.
                pos = skipBlocks(pos);
            } else if (block == 0x2C) {
                Frame frame = new Frame();
                frame.x = u16(pos);
                frame.y = u16(pos + 2);
                frame.width = u16(pos + 4);
                frame.height = u16(pos + 6);
                int flags = u8(pos + 8);
                pos += 9;
                frame.interlaced = (flags & 0x40) != 0;
                // A local table, when present, replaces the global one for this frame only.
                frame.colors = globalColors;
                if ((flags & 0x80) != 0) {
                    int count = 2 << (flags & 7);
                    frame.colors = readColors(pos, count);
                    pos += 3 * count;
                }
                frame.transparent = transparent;
                frame.disposal = disposal;
                // Very short delays are shown at 100 ms, as browsers do.
                frame.delay = delay < 20 ? 100 : delay;
                frame.codeSize = u8(pos++);
                frame.dataOffset = pos;
                pos = skipBlocks(pos);
                // Frames with no colour table or zero size are dropped, but their data was skipped
                // above, so parsing goes on.
                if (frame.colors != null && frame.width > 0 && frame.height > 0) {
                    frames.add(frame);
                }
                // A control extension applies only to the next image.
                transparent = -1;
                disposal = 0;
                delay = 0;
            } else {
                // 0x3B trailer or unknown data
                break;
            }
        }
    }

    /** The colour indexes of a frame, in stored row order. */
    private byte[] decodeIndexes(Frame frame) {
        int count = frame.width * frame.height;
        byte[] out = new byte[count];
        // Clamped to 2..11 so the clear and end codes and the first new entry fit in the
        // 4096-entry table.
        int minSize = Math.max(2, Math.min(frame.codeSize, 11));
        // With minSize 8: clear 256, end 257, first new code 258, codes start at 9 bits.
        int clear = 1 << minSize, end = clear + 1;
        int codeSize = minSize + 1, next = clear + 2;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        // A chain of up to 4096 entries plus the extra first byte pushed for a code not yet in the
        // table.
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int old = -1;
        byte first = 0;
        int pos = frame.dataOffset, blockLeft = 0, bits = 0, datum = 0, n = 0;
        while (n < count) {
            // Codes are packed least significant bit first and may span sub-blocks; blockLeft
            // counts the bytes left in the current one.
            while (bits < codeSize) {
                if (blockLeft == 0) {
                    blockLeft = u8(pos++);
                    // At the end of the data the indexes decoded so far are returned; the rest
                    // stay 0.
                    if (blockLeft == 0 || pos >= data.length) {
                        return out;
                    }
                }
                datum |= u8(pos++) << bits;
                bits += 8;
                blockLeft--;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            // The first code after a clear is a single root value with no entry to add.
            if (old == -1) {
                first = suffix[code];
                out[n++] = first;
                old = code;
                continue;
            }
            int in = code, sp = 0;
            // The code is the one about to be added: its string is old's string plus old's first
            // byte, so first is pushed and old is expanded.
            if (code >= next) {
                stack[sp++] = first;
                code = old;
            }
            // The sp bound stops a looping chain from overrunning the stack.
            while (code >= clear && sp < 4096) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[sp++] = first;
            // Once the table holds 4096 entries, no more are added and the code size stays 12.
            if (next < 4096) {
                prefix[next] = old;
                suffix[next] = first;
                next++;
                // The width grows when next reaches the current limit: at 512, from 9 to 10 bits.
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = in;
            // The stack holds the string last byte first, so popping outputs it in order.
            while (sp > 0 && n < count) {
                out[n++] = stack[--sp];
            }
        }
        return out;
    }

    /** Composes the next frame (the first after the last) into the bitmap. */
    private void advance() {
        int index = current + 1 >= frames.size() ? 0 : current + 1;
        if (index == 0) {
            // When the loop restarts, the picture starts again from a blank screen.
            Arrays.fill(screen, 0);
        } else {
            // 处理上一帧的disposal
            Frame previous = frames.get(current);
            // The previous frame's disposal is carried out before the new frame is drawn.
            if (previous.disposal == 2) {
                fill(previous, 0);
            } else if (previous.disposal == 3 && saved != null) {
                System.arraycopy(saved, 0, screen, 0, screen.length);
            }
        }
        Frame frame = frames.get(index);
        if (frame.disposal == 3) {
            if (saved == null) {
                saved = new int[screen.length];
            }
            // Saved before drawing, so a restore gives the screen as it was without this frame.
            System.arraycopy(screen, 0, saved, 0, screen.length);
        }
        byte[] indexes = decodeIndexes(frame);
        for (int row = 0; row < frame.height; row++) {
            int y = frame.y + (frame.interlaced ? interlacedRow(row, frame.height) : row);
            if (y >= screenHeight) {
                continue;
            }
            for (int col = 0; col < frame.width; col++) {
                int x = frame.x + col;
                int colorIndex = indexes[row * frame.width + col] & 0xFF;
                // Pixels outside the screen, transparent indexes and indexes beyond the table
                // leave the screen as it was.
                if (x < screenWidth && colorIndex != frame.transparent && colorIndex < frame.colors.length) {
                    screen[y * screenWidth + x] = frame.colors[colorIndex];
                }
            }
        }
        // The whole screen is copied, because disposal may have changed pixels outside this frame.
        bitmap.setPixels(screen, 0, screenWidth, 0, 0, screenWidth, screenHeight);
        current = index;
    }

    /** Picture row of the n-th stored row of an interlaced image (passes of 8, 8, 4, 2). */
    private static int interlacedRow(int n, int height) {
        // Each pass is {first row, step}.
        int[][] passes = {{0, 8}, {4, 8}, {2, 4}, {1, 2}};
        for (int[] pass : passes) {
            // Rows in a pass = ceil((height - first) / step). With height 10 the passes hold 2, 1,
            // 2 and 5 rows, so stored row 3 is picture row 2.
            int rows = (height - pass[0] + pass[1] - 1) / pass[1];
            if (n < rows) {
                return pass[0] + n * pass[1];
            }
            n -= Math.max(0, rows);
        }
        return n;
    }

    private void fill(Frame frame, int color) {
        // The rectangle is clipped to the screen on the right and bottom.
        for (int y = frame.y; y < Math.min(screenHeight, frame.y + frame.height); y++) {
            for (int x = frame.x; x < Math.min(screenWidth, frame.x + frame.width); x++) {
                screen[y * screenWidth + x] = color;
            }
        }
    }

    private void scheduleNext() {
        // A single-frame image never schedules, so it stays on its only frame.
        if (running && !scheduled && frames.size() > 1) {
            scheduled = true;
            // Waits for the delay of the frame now shown.
            scheduleSelf(this, SystemClock.uptimeMillis() + frames.get(current).delay);
        }
    }

    @Override
    public void run() {
        // Cleared first so that scheduleNext below can queue the next run.
        scheduled = false;
        advance();
        invalidateSelf();
        scheduleNext();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
        // Drawing is what starts the cycle, so playback begins on the first draw while running is
        // true.
        scheduleNext();
    }

    @Override
    public void start() {
        running = true;
        scheduleNext();
    }

    @Override
    public void stop() {
        running = false;
        scheduled = false;
        // The current frame stays in the bitmap, and start() resumes from it.
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // Hiding cancels the queued run but leaves running unchanged, so showing the drawable
        // again resumes playback.
        if (!visible) {
            scheduled = false;
            unscheduleSelf(this);
        } else {
            scheduleNext();
        }
        return changed;
    }

    @Override
    public int getIntrinsicWidth() {
        return screenWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return screenHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Transparent indexes and disposal to 0 can leave see-through pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
