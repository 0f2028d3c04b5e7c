/*
 * Reads the game's shipped resource packs and text tables through the canvas's private methods,
 * called by reflection through Play.call. The first test opens pack /3, which spans more than one
 * segment, reads the last entry and then earlier ones, and rereads them, so reads forward across
 * segments and seeks backwards must return identical bytes; reopening the pack must give them
 * again. The second loads text tables 0 and 1 and checks strings known to be in them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The pack reader and the text tables, on the packs the game ships. */
@RunWith(phone.PhoneRunner.class)
public class PackTest {
    private static void open(String pack) {
        Play.call("openResource", new Class[] {String.class}, new Object[] {pack});
    }

    private static byte[] read(int entry) {
        return (byte[]) Play.call("readResource", new Class[] {int.class}, new Object[] {new Integer(entry)});
    }

    private static void close() {
        Play.call("closeStream", new Class[0], new Object[0]);
    }

    /** A map layer: width, height and a byte a cell. */
    private static void assertLayer(byte[] layer) {
        // The first byte is the width: at least 18, or negative when read signed, meaning 128 or
        // more.
        assertTrue(layer[0] >= 18 || layer[0] < 0);
        // Sizes are read unsigned, so a width byte of -56 counts as 200; the entry is two size
        // bytes plus one byte per cell.
        assertEquals(2 + (layer[0] & 0xFF) * (layer[1] & 0xFF), layer.length);
    }

    @Test
    public void entriesReadTheSameAcrossSegmentsAndBackwardSeeks() {
        open("/3");
        short[] starts = (short[]) Play.get("segmentStarts");
        assertTrue("the level pack spans several segments", starts.length > 1);
        // tableEnd is one past the last entry number.
        int last = ((Short) Play.get("tableEnd")).intValue() - 1;
        byte[] lastLayer = read(last);
        assertLayer(lastLayer);
        byte[] backdrop = read(0);
        assertLayer(backdrop);
        byte[] collision = read(7);
        assertLayer(collision);
        assertEquals(backdrop[0], collision[0]);
        byte[] secondBackdrop = read(1);
        // backward within segment 0
        assertArrayEquals(backdrop, read(0));
        assertArrayEquals(secondBackdrop, read(1));
        assertArrayEquals(lastLayer, read(last));
        close();
        // A fresh open must give entry 7 exactly as it came when read after later entries.
        open("/3");
        assertArrayEquals(collision, read(7));
        close();
    }

    @Test
    public void textTablesReadTheirEntries() {
        Play.call("loadTextTable", new Class[] {int.class}, new Object[] {new Integer(0)});
        String[][] tables = (String[][]) Play.get("textTables");
        assertEquals("Main menu", tables[0][11]);
        assertEquals("Select", tables[0][50]);
        assertTrue(tables[0][41].indexOf('\n') > 0);
        assertEquals("", Play.call("getText", new Class[] {int.class, int.class}, new Object[] {new Integer(3), new Integer(0)}));
        Play.call("loadTextTable", new Class[] {int.class}, new Object[] {new Integer(1)});
        // loadTextTable fills the same array object read above, so tables[1] is seen without
        // reading the field again.
        assertTrue(tables[1][0].startsWith("Level 1"));
    }
}
