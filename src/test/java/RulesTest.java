/*
 * Tests level 1's ground rules: the collision map and its edges, fall damage by height, the one
 * frame that holds an attack box, the binary actor records, and the total computed on the results
 * screen. drop and total are helpers: total sets the score fields, opens the results with
 * setScreen(15), records the text into shown and presses FIRE, leaving the computed total in
 * scores[4].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules that play on level 1 rests on. */
@RunWith(phone.PhoneRunner.class)
public class RulesTest {
    @Test
    public void outsideTheMapIsSolidAndCannotBeWritten() {
        Play.level(0);
        // Column -1 and row 34 both lie outside and read 18; cells inside give the map's own
        // values.
        assertEquals(18, GameCanvas.getCollision(-1, 5));
        assertEquals(18, GameCanvas.getCollision(5, 34));
        assertEquals(20, GameCanvas.getCollision(25, 30));
        assertEquals(10, GameCanvas.getCollision(53, 26));
        // A write at column 92, outside, must run without error, while one inside reads back.
        GameCanvas.setCollision(92, 0, 7);
        GameCanvas.setCollision(5, 5, 7);
        assertEquals(7, GameCanvas.getCollision(5, 5));
    }

    /**
     * Drops the player from rows above the ground and returns the health it lost. A fall from
     * standing is measured from 4 pixels below the feet.
     */
    private static int drop(int rows, int expectedState) {
        GameActor p = GameCanvas.player;
        // Health is reset to 6 so each call measures only its own fall.
        GameActor.playerStats[3] = 6;
        // Feet go 8 pixels a row above 235; 8 rows gives y 171, above the ground at 239.
        Play.put(150, 235 - rows * 8);
        boolean seen = false;
        for (int i = 0; i < 30 && !seen; i++) {
            Play.frames(1);
            // Up to 30 frames for the expected state with the feet on the ground.
            seen = p.state == expectedState && p.y == 239;
        }
        assertTrue("state " + p.state + " at " + p.y, seen);
        return 6 - Play.health();
    }

    @Test
    public void fallsOfNineRowsRollAndOnlyLongerOnesHurt() {
        Play.level(0);
        // 8 rows lands in state 1, 9 rolls in state 11 unharmed, and 10 rolls too but costs 1
        // health.
        assertEquals(0, drop(8, 1));
        assertEquals(0, drop(9, 11));
        assertEquals(1, drop(10, 11));
    }

    @Test
    public void onlyTheBlowOfASwingHasAnAttackBox() {
        GameActor p = Play.level(0);
        Play.press(Play.FIRE);
        int blows = 0;
        // A box is empty when hitBounds[0] equals hitBounds[2]; of six frames only one has a box,
        // starting at or right of moveBounds[2].
        for (int i = 0; i < 6; i++) {
            if (p.hitBounds[0] != p.hitBounds[2]) {
                blows++;
                assertTrue(p.hitBounds[0] >= p.moveBounds[2]);
            }
            Play.frames(1);
        }
        assertEquals(1, blows);
    }

    @Test
    public void actorRecordsAreLittleEndianSignedAndNumberedInOrder() {
        Play.level(0);
        // Records of 15, 25 and 15 bytes; in the second, 0xF8, 0xFF read little-endian and signed
        // give x -8 and 0x00, 0x01 give y 256.
        byte[] records = {
            7, 0, 0, 1, 0, 40, 0, 100, 0, 0, 0, 1, 0, 0, 0,
            12, 1, 0, 77, 0, (byte) 0xF8, (byte) 0xFF, 0, 1, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24, 0, 24, 0,
            7, 8, 0, 78, 0, 0, 1, 60, 0, 0, 0, 0, 0, 0, 0};
        Play.set("levelData", records);
        Play.call("clearObjects", new Class[0], new Object[0]);
        Play.call("loadObjects", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        assertEquals(40, GameCanvas.player.x);
        // The first record sets the player's x to 40, and only the other two become counted
        // objects.
        assertEquals(2, GameCanvas.objectCount);
        GameActor pickup = GameCanvas.findObjectById(77);
        assertEquals(-8, pickup.x);
        assertEquals(256, pickup.y);
        assertEquals(7, pickup.state);
        // Record indexes follow the order of the other records; objectState gives each 14 slots,
        // so record 1's 60 lands at 14 + 4.
        assertEquals(0, pickup.recordIndex);
        assertEquals(1, GameCanvas.findObjectById(78).recordIndex);
        assertEquals(7, GameCanvas.objectState[0]);
        assertEquals(0, GameCanvas.objectState[14]);
        assertEquals(60, GameCanvas.objectState[14 + 4]);
    }

    /** The total of a level's results with these retries and seconds, and the best kept. */
    private static int total(int retries, int seconds) {
        // Waits for play first, since the previous call's FIRE leaves the results and loads the
        // next level.
        Play.until(8, 40);
        Play.frames(20);
        GameCanvas.scores[0] = 4;
        GameCanvas.scores[1] = retries;
        GameCanvas.scores[3] = seconds * 1000;
        // setScreen(15) opens the results directly, without reaching the exit.
        GameCanvas.setScreen(15);
        while (GameCanvas.tickCount < 19) {
            Play.frames(1);
        }
        shown = Play.text(1);
        Play.frames(2);
        Play.press(Play.FIRE);
        // scores[4] keeps the computed total, even when negative and shown as 0.
        return GameCanvas.scores[4];
    }

    private static String shown;

    @Test
    public void theTimeBonusFallsWithTheMinutesAndANegativeTotalShowsZero() {
        Play.level(0);
        // A best of 10 for level 3, at 32 + 2 * 2, must be untouched by level 1's results.
        GameCanvas.writeShort(GameCanvas.saveData, 32 + 2 * 2, (short) 10);
        // With 4 items: 479 seconds adds 200 and 100, 600 adds neither, and 5 retries at 700
        // subtract 250, giving -246.
        assertEquals(4 + 200 + 100, total(0, 479));
        assertEquals(4, total(0, 600));
        assertEquals(4 - 250, total(5, 700));
        assertTrue(shown, shown.contains("Total\n0\n"));
        assertEquals("the best of level 3 stays", 10, GameCanvas.saveData[32 + 2 * 2]);
    }
}
