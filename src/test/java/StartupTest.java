/*
 * Drives the MIDlet from launch through the logo, the sound question, the press-key screen and the
 * menu, with sound both on and off. It then checks that the menu reads record 1 of the save store
 * and that saving rewrites that record or, on an empty store, adds it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Start-up, and the save it reads. */
@RunWith(phone.PhoneRunner.class)
public class StartupTest {
    @Test
    public void logosSoundQuestionTitleAndMenu() {
        Play.start();
        Play.frames(3);
        assertEquals(0, Play.state());
        // The first frames show state 0 with a white pixel near the corner.
        assertEquals(0xFFFFFF, Play.pixel(2, 2));
        Play.until(21, 60);
        Play.until(19, 100);
        assertTrue(Play.text(1).contains("Enable sound?"));
        // The left soft key answers the question with yes: the game moves to state 20 and
        // soundEnabled becomes true.
        Play.press(Play.LEFT_SOFT);
        assertEquals(20, Play.state());
        assertEquals(Boolean.TRUE, Play.get("soundEnabled"));
        assertTrue(Play.text(5).contains("Press 5"));
        Play.press(Play.FIRE);
        Play.until(2, 30);
        Play.frames(1);
        // the title music starts with the menu
        assertEquals(0, ((Integer) Play.get("currentSound")).intValue());
        assertTrue(Play.text(1).contains("New game"));
    }

    @Test
    public void noSoundAtTheQuestion() {
        Play.toMenu(false);
        assertEquals(Boolean.FALSE, Play.get("soundEnabled"));
        // Sound refused at the question leaves currentSound at -1, where the test above reads 0.
        assertEquals(-1, ((Integer) Play.get("currentSound")).intValue());
    }

    @Test
    public void theTitleReadsRecordOneOfTheSave() throws Exception {
        byte[] save = new byte[200];
        // Byte 13 holding 3 comes back below as levelCount 4.
        save[13] = 3;
        save[8] = 0;
        RecordStore store = RecordStore.openRecordStore("/assassin.sav", true);
        // The runner deletes every store before each test, so the add branch normally runs;
        // otherwise the setRecord branch keeps the data at index 1.
        if (store.getNumRecords() == 0) {
            store.addRecord(save, 0, 200);
        } else {
            store.setRecord(1, save, 0, 200);
        }
        store.closeRecordStore();
        Play.toMenu(false);
        assertEquals(4, ((Integer) Play.get("levelCount")).intValue());
        // the menu with levels unlocked offers continue
        assertEquals(0, ((Integer) Play.get("menuGroup")).intValue());
        assertTrue(Play.text(1).contains("Select level"));

        GameCanvas.saveData[13] = 5;
        GameCanvas.saveProgress(true);
        store = RecordStore.openRecordStore("/assassin.sav", false);
        // Saving rewrites record 1 instead of adding a second record.
        assertEquals(1, store.getNumRecords());
        assertEquals(5, store.getRecord(1)[13]);
        store.closeRecordStore();
    }

    @Test
    public void aFirstSaveAddsTheRecord() throws Exception {
        try {
            } catch (Exception e) {
            // there was none
        }
        // The store starts empty, so this first save creates record 1 and the next save writes
        // byte 20 into it.
        GameCanvas.saveProgress(false);
        GameCanvas.saveData[20] = 7;
        GameCanvas.saveProgress(true);
        RecordStore store = RecordStore.openRecordStore("/assassin.sav", false);
        assertEquals(7, store.getRecord(1)[20]);
        store.closeRecordStore();
    }
}
