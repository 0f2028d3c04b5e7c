/*
 * Builds a two-frame sprite set in memory in the byte layout tools/Pack writes for sprites, and
 * loads it without an image. The first test checks frame boxes and their mirroring, the union box
 * of an animation, and step delays. The second uses the same set as a font to check word wrapping,
 * paging through the static fields, and that braced text takes no width.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Frames, boxes and animations of a set, and the wrapping and paging of text. */
@RunWith(phone.PhoneRunner.class)
public class SpriteSetTest {
    /**
     * Writes the low 16 bits little-endian. write(int) keeps only the low byte, so -6 goes out as
     * 0xFA 0xFF.
     */
    private static void le(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    /** Two frames with body and attack boxes, one animation of both; no image. */
    private static SpriteSet set() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 2);
        // Each frame is 14 shorts: two zeros, w h dx dy, the body box, then the attack box. Frame
        // 0's attack box is all zero.
        int[][] frames = {{0, 0, 12, 30, -6, -29, -6, -29, 6, 0, 0, 0, 0, 0}, {0, 0, 20, 30, -6, -29, -4, -20, 8, 0, 6, -24, 26, -8}};
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 14; j++) {
                le(out, frames[i][j]);
            }
        }
        le(out, 1);
        out.write(2);
        // Step pairs are frame then delay: frame 0 for 3, then frame 1 for 0, as frameDelay
        // asserts below.
        out.write(new byte[] {0, 3, 1, 0}, 0, 4);
        SpriteSet set = new SpriteSet();
        set.load(out.toByteArray(), 0, (byte) 1);
        return set;
    }

    @Test
    public void boxesFollowTheFrameAndMirror() {
        SpriteSet set = set();
        int[] box = new int[4];
        // Frame 1's attack box 6,-24,26,-8 shifted by 100,50 gives 106,26,126,42. Mirrored, x
        // spans 100-26 to 100-6, so 74 to 94.
        set.getBounds(box, 0, 1, 1, 0, 100, 50);
        assertArrayEquals(new int[] {106, 26, 126, 42}, box);
        set.getBounds(box, 0, 1, 1, 1, 100, 50);
        assertArrayEquals("mirrored", new int[] {74, 26, 94, 42}, box);
        set.getBounds(box, 0, 0, 0, 0, 0, 0);
        // The result equals frame 0's body box, and that frame's attack box is all zero.
        assertArrayEquals("no attack on the first step", new int[] {-6, -29, 6, 0}, box);
        set.getBounds(box, 0);
        // Union of both body boxes: x0 is min(-6,-4) = -6 and x1 is max(6,8) = 8.
        assertArrayEquals("the whole animation", new int[] {-6, -29, 8, 0}, box);
        assertEquals(2, set.frameCount(0));
        assertEquals(3, set.frameDelay(0, 0));
        assertEquals(0, set.frameDelay(0, 1));
    }

    @Test
    public void textWrapsToTheScreenAndPages() {
        SpriteSet font = set();
        String text = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen twenty";
        int all = font.drawWrapped(null, text, 64, 0, 17);
        int lines = SpriteSet.lineCount;
        assertEquals(true, lines > 2);
        // Every line adds the same height, so the total divides evenly by lineCount and all /
        // lines is one line's height.
        assertEquals(0, all % lines);
        int line = all / lines;
        // These paging fields are static; the runner's fresh class loader per test keeps them from
        // reaching other tests.
        SpriteSet.linesPerPage = 2;
        SpriteSet.firstLine = 2;
        assertEquals(2 * line, font.drawWrapped(null, text, 64, 0, 17));
        SpriteSet.firstLine = lines - 1;
        assertEquals("the last page holds what is left", line, font.drawWrapped(null, text, 64, 0, 17));
        SpriteSet.linesPerPage = 0;
        SpriteSet.firstLine = 0;
        assertEquals(3 * line, font.drawWrapped(null, "a\nb\n{c}", 64, 0, 3));
        font.drawWrapped(null, "{" + text + "}", 64, 0, 17);
        assertEquals("braces take no room", lines, SpriteSet.lineCount);
    }
}
