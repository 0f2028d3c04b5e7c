/*
 * Plays level 1 to its checkpoint and its exit and checks what is kept: the checkpoint fields in
 * saveData and in the record store, which objects return on a retry, the results screen and its
 * total, the best kept per level, the unlocked count and the continue item. saved reads a 16-bit
 * little-endian value from saveData, the layout that writeShort fills, as the 400 written and read
 * back at offset 32 shows. The record store is opened directly to show that saveData reaches
 * record 1 and does not only stay in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Checkpoints, the exit and its results, the best scores and the unlocked levels. */
@RunWith(phone.PhoneRunner.class)
public class ProgressTest {
    private static short saved(int at) {
        // The low byte is masked to 0..255 and the high byte shifted; bytes 0x61, 0x01 give 97 +
        // 256 = 353.
        return (short) (GameCanvas.saveData[at] & 0xFF | GameCanvas.saveData[at + 1] << 8);
    }

    @Test
    public void aCheckpointIsWhereARetryStarts() throws Exception {
        GameActor p = Play.level(0);
        GameActor flag = GameCanvas.findObjectById(51);
        // a pickup taken before the checkpoint stays taken
        Play.put(304, 239);
        p.x = 280;
        Play.frames(12);
        assertNull(GameCanvas.findObjectById(32));
        int items = GameCanvas.scores[0];
        // Reaching x 516 takes checkpoint 50: saveData then holds its id at 14, the x at 16 and
        // the item count at 26, and flag 51 is in state 30.
        Play.put(516, 239);
        assertNull(GameCanvas.findObjectById(50));
        assertEquals(50, saved(14));
        assertEquals(516, saved(16));
        assertEquals(items, saved(26));
        assertEquals(30, flag.state);
        RecordStore store = RecordStore.openRecordStore("/assassin.sav", false);
        assertEquals(50, store.getRecord(1)[14]);
        store.closeRecordStore();
        // taken after the checkpoint: back on a retry
        GameCanvas.removeObject(GameCanvas.findObjectById(21));
        GameActor.playerStats[3] = 0;
        Play.until(12, 40);
        Play.press(Play.FIRE);
        assertEquals(8, Play.state());
        p = GameCanvas.player;
        // The retry starts at the checkpoint's x with its saved item count and one retry counted;
        // 32 and 50, gone before the checkpoint, stay gone, while 21 and 30 come back.
        assertEquals(516, p.x);
        assertEquals(items, GameCanvas.scores[0]);
        assertEquals(1, GameCanvas.scores[1]);
        assertNull(GameCanvas.findObjectById(32));
        assertNull(GameCanvas.findObjectById(50));
        assertNotNull(GameCanvas.findObjectById(21));
        assertNotNull(GameCanvas.findObjectById(30));
        Play.frames(3);
        assertEquals(30, GameCanvas.findObjectById(51).state);
    }

    @Test
    public void theExitShowsResultsSavesTheBestAndLoadsTheNextLevel() throws Exception {
        Play.level(0);
        // With three items, x 692 reaches the exit and state 15, the results screen.
        GameCanvas.scores[0] = 3;
        Play.put(692, 239);
        assertEquals(15, Play.state());
        // Frames run until tickCount reaches 19 before the text is recorded, as RulesTest does
        // too.
        while (GameCanvas.tickCount < 19) {
            Play.frames(1);
        }
        String shown = Play.text(1);
        assertTrue(shown, shown.contains("Level complete") && shown.contains("Items\n3\n") && shown.contains("Retries\n0\n"));
        // 3 items and the quickest time bonus of the first difficulty
        assertEquals(3 + 200 + 150, GameCanvas.scores[4]);
        // 353 is the new best for level 1; levelCount rises to 2 and record 1 has byte 13 set to
        // 1.
        assertEquals(353, saved(32));
        assertEquals(2, ((Integer) Play.get("levelCount")).intValue());
        RecordStore store = RecordStore.openRecordStore("/assassin.sav", false);
        assertEquals(1, store.getRecord(1)[13]);
        store.closeRecordStore();
        // FIRE leaves the results for state 9, which shows the next level's name, then play at
        // levelIndex 1.
        Play.press(Play.FIRE);
        assertEquals(9, Play.state());
        assertTrue(Play.text(3).contains("The market"));
        Play.until(8, 40);
        assertEquals(1, ((Integer) Play.get("levelIndex")).intValue());
    }

    @Test
    public void aLowerTotalKeepsTheBestAndContinueStartsTheHighestLevel() throws Exception {
        Play.level(0);
        // A best of 400 is written first, so this level's lower total must not replace it.
        GameCanvas.writeShort(GameCanvas.saveData, 32, (short) 400);
        GameCanvas.scores[1] = 2;
        GameCanvas.scores[2] = 1;
        GameCanvas.scores[3] = 500 * 1000;
        Play.put(692, 239);
        while (GameCanvas.tickCount < 19) {
            Play.frames(1);
        }
        String shown = Play.text(1);
        // 0 items, 2 retries, 1 kill, 8'20" and the slowest bonus
        assertTrue(shown, shown.contains("8'20\""));
        // 500 seconds shows as 8'20"; 2 retries cost 100 and 1 kill 10, so 200 + 50 bonus gives
        // 140, below 400.
        assertEquals(-100 - 10 + 200 + 50, GameCanvas.scores[4]);
        assertEquals(400, saved(32));
        Play.set("levelCount", new Integer(3));
        // Back on the main menu with three levels counted, the menu is group 3; the item below the
        // top continues at levelIndex 2.
        GameCanvas.setScreen(2);
        Play.set("menuCursor", new Integer(0));
        Play.frames(1);
        assertEquals("a game begun with one level offers continue", 3, ((Integer) Play.get("menuGroup")).intValue());
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(9, Play.state());
        assertEquals(2, ((Integer) Play.get("levelIndex")).intValue());
    }
}
