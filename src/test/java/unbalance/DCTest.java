/*
 * Checks DC, the static text renderer the engine draws through. begin allocates m_bitmap at a
 * given size, drawString and drawText render into it, getBytes copies its pixels, and end recycles
 * and clears it. Text measurement is checked with getTextHeight, getTextWidth and setTextBounds,
 * some of them without begin. ink() scans the bitmap for one exact colour to find where text
 * landed.
 */
package unbalance;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;
import org.junit.Test;

public class DCTest extends TestBase {
    static final int RED = 0xffff0000, PLAIN = DC.Font.STYLE_PLAIN;

    /** Columns [min, max] and rows [min, max] of pixels in colour c, or null. */
    static int[] ink(int c) {
        Bitmap b = DC.m_bitmap;
        // The minimums start at MAX_VALUE and the maximums at -1, so the first matching pixel
        // overwrites all four.
        int[] r = {Integer.MAX_VALUE, -1, Integer.MAX_VALUE, -1};
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) == c) {
                    r[0] = Math.min(r[0], x); r[1] = Math.max(r[1], x);
                    r[2] = Math.min(r[2], y); r[3] = Math.max(r[3], y);
                }
        // A maximum column still at -1 means no pixel matched.
        return r[1] < 0 ? null : r;
    }

    @Test
    public void engineDrawsAStringAndCopiesItsPixels() {
        DC.init();
        DC.begin(64, 32);
        DC.drawString("HI", 0, 0, RED, PLAIN, 24);
        ByteBuffer buf = ByteBuffer.allocate(64 * 32 * 4);
        DC.getBytes(buf);
        // getBytes advances the buffer position by the bytes it writes, so a full copy of 64×32×4
        // bytes leaves the position at capacity.
        assertEquals(64 * 32 * 4, buf.position());
        boolean red = false; // opaque red, as RGBA or BGRA bytes
        // Bytes are signed, so 0xff reads as -1. Red and blue sum to -1 with a product of 0 only
        // when one is 0xff and the other 0, so opaque red matches whether red is the first or the
        // third byte.
        for (int i = 0; i < buf.capacity(); i += 4)
            red |= buf.get(i) + buf.get(i + 2) == -1 && buf.get(i) * buf.get(i + 2) == 0 && buf.get(i + 1) == 0 && buf.get(i + 3) == -1;
        assertTrue(red);
        Bitmap old = DC.m_bitmap;
        DC.end();
        assertNull(DC.m_bitmap);
        assertTrue(old.isRecycled());
    }

    @Test
    public void boundsWrapToTheWidth() {
        int lineH = DC.getTextHeight("x", 20);
        DC.setTextBounds("one two three four five six seven eight nine ten", 100, 0, PLAIN, 20);
        assertTrue(DC.getBoundsHeight() >= 3 * lineH);
        // Wrapped text is a whole number of lines tall.
        assertEquals(0, DC.getBoundsHeight() % lineH);
        // The lines fit inside 100 pixels but fill more than half of that width.
        assertTrue(DC.getBoundsWidth() <= 100 && DC.getBoundsWidth() > 50);
        DC.setTextBounds("one", 100, 0, PLAIN, 20);
        assertEquals(lineH, DC.getBoundsHeight());
        assertEquals(DC.getTextWidth("one", 20), DC.getBoundsWidth());
        assertTrue(DC.getTextWidth("one one", 20) > DC.getTextWidth("one", 20));
        assertTrue(DC.getTextHeight("x", 40) > lineH);
    }

    @Test
    public void drawStringPutsItsTopAtY() {
        DC.begin(100, 60);
        DC.drawString("Hg", 10, 20, RED, PLAIN, 20);
        int[] r = ink(RED);
        // The ink must start at or below y, so y marks the top of the text rather than its
        // baseline.
        assertTrue(r[0] >= 10 && r[2] >= 20 && r[3] < 20 + DC.getTextHeight("Hg", 20));
        DC.end();
    }

    @Test
    public void drawTextWrapsAndAligns() {
        int lineH = DC.getTextHeight("x", 16);
        DC.begin(200, 120);
        DC.drawText("one two three four five six seven", 0, 0, 200, 120, RED, PLAIN, 16, DC.ALIGN_LEFT);
        assertTrue(ink(RED)[3] > lineH);
        DC.end();
        int[][] sides = {{DC.ALIGN_LEFT, 0}, {DC.ALIGN_RIGHT, 1}};
        for (int[] s : sides) {
            DC.begin(200, 40);
            DC.drawText("ab", 0, 0, 200, 40, 0xff00ff00, PLAIN, 16, s[0]);
            int[] r = ink(0xff00ff00);
            // Left-aligned ink stays in the left half of the 200-pixel box and right-aligned ink
            // in the right half.
            assertTrue(s[1] == 0 ? r[1] < 100 : r[0] > 100);
            assertNull(ink(RED));
            DC.end();
        }
        DC.begin(200, 40);
        DC.drawText("ab", 0, 0, 200, 40, RED, PLAIN, 16, DC.ALIGN_CENTER);
        int[] r = ink(RED);
        // Centred ink stays between 60 and 140 in the 200-pixel box.
        assertTrue(r[0] > 60 && r[1] < 140);
        DC.end();
    }
}
