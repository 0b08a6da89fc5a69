/*
 * Checks CollisionMap's edge-based tests against small hand-built maps and against the three
 * shipped stage maps. The map helper fills edgeCounts and packEdge row by row, so each int array
 * is one 8-pixel row whose edges, taken in pairs, bound the open spans. An inner pair, as in 16,
 * 72, 104, 160, leaves an island between 72 and 104.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollisionMapTest {
    /** Rows of edges from the top, each row 8 pixels high. */
    private static CollisionMap map(int[]... rows) {
        CollisionMap map = new CollisionMap();
        for (int row = 0; row < rows.length; row++) {
            map.edgeCounts[row] = (byte) rows[row].length;
            for (int edge = 0; edge < rows[row].length; edge++) {
                // The cast turns edges above 127, such as 152 or 160, into negative bytes, and the
                // last assertion of the first test reads edges like these.
                map.packEdge((byte) rows[row][edge], edge, row);
            }
        }
        return map;
    }

    @Test
    public void isFreeSpaceIsTrueInsideASpanNarrowedByThree() {
        CollisionMap map = map(new int[] {24, 152}, new int[] {16, 72, 104, 160}, new int[] {16, 136, 144, 168});
        // A point counts as free only more than 3 pixels inside a span: with edges 24 and 152, 27
        // fails and 28 passes, and 148 passes while 149 fails.
        assertFalse(map.isFreeSpace(27, 0));
        assertTrue(map.isFreeSpace(28, 0));
        assertTrue(map.isFreeSpace(148, 0));
        assertFalse(map.isFreeSpace(149, 0));
        // y 8 reads row 1, which has the channels 16..72 and 104..160.
        assertTrue(map.isFreeSpace(60, 8));
        assertFalse("the island", map.isFreeSpace(88, 8));
        assertTrue(map.isFreeSpace(120, 8));
        assertTrue("edges past 127 keep the later edges in place", map.isFreeSpace(164, 16));
    }

    @Test
    public void isBlockedWantsTheUpperAndLowerTestsInsideASpan() {
        int[] river = {24, 152};
        // Four equal rows let the upper test at y and the lower one at y + 20 read the same span;
        // in the 24..152 river the plane may sit from x 21 to 131.
        CollisionMap map = map(river, river, river, river);
        assertTrue(map.isBlocked(20, 0));
        assertFalse(map.isBlocked(21, 0));
        assertFalse(map.isBlocked(131, 0));
        assertTrue(map.isBlocked(132, 0));
        // Row 2 (y + 20) narrows to 40..152: x + 9 must pass 40.
        map = map(river, river, new int[] {40, 152});
        assertTrue(map.isBlocked(21, 0));
        assertFalse(map.isBlocked(32, 0));
        int[] island = {16, 72, 104, 160};
        map = map(island, island, island);
        assertFalse("left channel", map.isBlocked(40, 0));
        assertTrue("on the island", map.isBlocked(60, 0));
        assertFalse("right channel", map.isBlocked(110, 0));
    }

    @Test
    public void theShippedMapsLoadWithTheStartInOpenWater() {
        CollisionMap map = new CollisionMap();
        for (int stage = 1; stage <= 3; stage++) {
            // Stages 1 to 3 load the maps named "7", "8" and "9". y 256 * 8 - 27 = 2021 lies 27
            // pixels above the bottom of the 2048-pixel map, where play starts.
            map.load("" + (6 + stage));
            assertEquals(256, map.rowCount);
            assertFalse(map.isBlocked(76, 256 * 8 - 27));
        }
    }
}
