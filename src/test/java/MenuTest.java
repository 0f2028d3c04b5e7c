/*
 * Drives the main menu with keys and checks the cursor, the sound toggle, the high score, help and
 * about screens, the exit confirmation and the digit code that unlocks every level. Menu fields
 * such as menuCursor, levelCount and soundEnabled are read through Play.get, and each screen must
 * lead back to state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The main menu and the screens it opens. */
@RunWith(phone.PhoneRunner.class)
public class MenuTest {
    private static int cursor() {
        return ((Integer) Play.get("menuCursor")).intValue();
    }

    @Test
    public void theCursorMovesAndWraps() {
        Play.toMenu(false);
        // UP from entry 0 wraps to 6, so the menu has seven entries; '8' steps down as DOWN does.
        Play.press(Play.UP);
        assertEquals(6, cursor());
        Play.press(Play.DOWN);
        assertEquals(0, cursor());
        Play.press('8');
        Play.press('8');
        assertEquals(2, cursor());
        assertTrue(Play.text(1).contains("Sound:Off"));
    }

    @Test
    public void soundOnAndOffTogglesTheLabelAndTheMusic() {
        Play.toMenu(false);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        // Turning sound on sets currentSound to 3; turning it off sets it to -1.
        assertEquals(Boolean.TRUE, Play.get("soundEnabled"));
        assertEquals(3, ((Integer) Play.get("currentSound")).intValue());
        assertTrue(Play.text(1).contains("Sound:On"));
        Play.press(Play.FIRE);
        assertEquals(Boolean.FALSE, Play.get("soundEnabled"));
        assertEquals(-1, ((Integer) Play.get("currentSound")).intValue());
        assertTrue(Play.text(1).contains("Sound:Off"));
    }

    @Test
    public void highScoresShowEachDifficultysBestAndTotal() {
        Play.toMenu(false);
        // Scores sit two bytes each at 32 + difficulty * 12 + level * 2, six levels per
        // difficulty: 120 for level 3 at difficulty 0, 300 and 45 for levels 1 and 6 at difficulty
        // 1, and 77 for level 4 at difficulty 2.
        GameCanvas.writeShort(GameCanvas.saveData, 32 + 0 * 12 + 2 * 2, (short) 120);
        GameCanvas.writeShort(GameCanvas.saveData, 32 + 1 * 12 + 0 * 2, (short) 300);
        GameCanvas.writeShort(GameCanvas.saveData, 32 + 1 * 12 + 5 * 2, (short) 45);
        GameCanvas.writeShort(GameCanvas.saveData, 32 + 2 * 12 + 3 * 2, (short) 77);
        for (int i = 0; i < 3; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        assertEquals(4, Play.state());
        String shown = Play.text(1);
        // The screen opens at difficulty 0: level 6 shows 0 and the total is 120.
        assertTrue(shown, shown.contains("Level  6\n0\n"));
        assertTrue(shown, shown.contains("Total\n120\n"));
        Play.press(Play.RIGHT);
        // RIGHT shows difficulty 1, where 300 + 45 makes 345; two LEFT presses go to 0 and then
        // wrap to 2, whose total is 77.
        assertTrue(Play.text(1).contains("Level  6\n45\nTotal\n345\n"));
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        assertTrue(Play.text(1).contains("Total\n77\n"));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(2, Play.state());
    }

    @Test
    public void helpTurnsItsPages() {
        Play.toMenu(false);
        for (int i = 0; i < 4; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        assertEquals(5, Play.state());
        // FIRE turns help's two pages and wraps from 2 / 2 back to 1 / 2.
        assertTrue(Play.text(1).contains("1 / 2"));
        Play.press(Play.FIRE);
        assertTrue(Play.text(1).contains("2 / 2"));
        Play.press(Play.FIRE);
        assertTrue(Play.text(1).contains("1 / 2"));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(2, Play.state());
    }

    @Test
    public void aboutShowsTheMidletVersion() {
        Play.toMenu(false);
        // Two UP presses from entry 0 reach entry 5; its single page must carry Version 1.0.0 and
        // not the letters X.X.X.
        Play.press(Play.UP);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        assertEquals(6, Play.state());
        String shown = Play.text(1);
        assertTrue(shown, shown.contains("Version 1.0.0"));
        assertFalse(shown.contains("X.X.X"));
        assertTrue(shown.contains("1 / 1"));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(2, Play.state());
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        Play.toMenu(false);
        // Entry 6 asks first: the right soft key goes back to the menu, the left one sets state
        // 11, after which run returns and the MIDlet is destroyed.
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        assertTrue(Play.text(1).contains("Are you sure?"));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(2, Play.state());
        Play.press(Play.FIRE);
        Play.press(Play.LEFT_SOFT);
        assertEquals(11, Play.state());
        Play.canvas.run();
        assertTrue(phone.PhoneRunner.destroyed);
    }

    @Test
    public void oneZeroTwoSixUnlocksEveryLevel() {
        Play.toMenu(false);
        assertEquals(1, ((Integer) Play.get("levelCount")).intValue());
        // 1 0 2 9 6 leaves levelCount at 1; 1 0 2 6 then raises it to 6.
        Play.press('1');
        Play.press('0');
        Play.press('2');
        Play.press('9');
        Play.press('6');
        assertEquals(1, ((Integer) Play.get("levelCount")).intValue());
        Play.press('1');
        Play.press('0');
        Play.press('2');
        Play.press('6');
        assertEquals(6, ((Integer) Play.get("levelCount")).intValue());
    }
}
