/*
 * Starts new games from the main menu and checks the difficulty menu, the opening text and level 1
 * at the chosen difficulty, using Play to press keys and paint frames and reflection to read the
 * canvas's private fields. newGame is the shared path: it answers the confirmation that appears
 * when more than one level is counted, picks a difficulty by its row, steps through the opening
 * text and waits for play. The tests check the difficulty's effects on health and enemy energy,
 * backing out of the level list with the right soft key, and that ten games in a row leave
 * stackTop at -1 and the menu cursor working.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** New game and level select through the difficulty menu. */
@RunWith(phone.PhoneRunner.class)
public class NewGameTest {
    private static int stackTop() {
        // Every test expects -1 here once its menu path is done.
        return ((Integer) Play.get("stackTop")).intValue();
    }

    /** From the main menu through the difficulty menu and the opening text into level 1. */
    private static void newGame(int difficulty) {
        Play.set("menuCursor", new Integer(0));
        Play.press(Play.FIRE);
        // With more than one level counted, the first FIRE opens a "Start a new game?" question
        // before the difficulty menu; with one level it goes straight there.
        if (((Integer) Play.get("levelCount")).intValue() > 1) {
            assertTrue(Play.text(1).contains("Start a new game?"));
            Play.press(Play.FIRE);
        }
        assertEquals(4, ((Integer) Play.get("menuGroup")).intValue());
        String menu = Play.text(1);
        assertTrue(menu, menu.contains("Easy") && menu.contains("Normal") && menu.contains("Hard"));
        // Each DOWN moves one row from the top, so n presses pick difficulty n, as the first two
        // tests confirm with 2 and 1.
        for (int i = 0; i < difficulty; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        assertEquals(22, Play.state());
        assertTrue(Play.text(1).contains("Night falls over the city."));
        // FIRE steps through the opening text, at most five presses, stopping as soon as state 22
        // is left.
        for (int i = 0; i < 5 && Play.state() == 22; i++) {
            Play.press(Play.FIRE);
        }
        // Up to 40 frames for play (state 8), then 20 more so the level has settled before
        // levelIndex is read.
        Play.until(8, 40);
        Play.frames(20);
        assertEquals(0, ((Integer) Play.get("levelIndex")).intValue());
    }

    @Test
    public void newGamePlaysTheFirstLevelAtTheChosenDifficulty() {
        Play.toMenu(false);
        // Three levels counted forces the confirmation branch, and starting a new game must bring
        // the count back to 1.
        Play.set("levelCount", new Integer(3));
        newGame(2);
        // Difficulty 2 selects both the player's health and the enemy energy row, here read on
        // actor 20 right after the level starts.
        assertEquals(2, GameCanvas.difficulty);
        assertEquals(PlayerConstants.MAX_HEALTH[2], Play.health());
        assertEquals(EnemyConstants.MAX_ENERGY[2] - 50, GameCanvas.findObjectById(20).energy);
        assertEquals(1, ((Integer) Play.get("levelCount")).intValue());
        assertEquals(-1, stackTop());
    }

    @Test
    public void selectLevelAsksTheDifficultyFirstAndBackReturns() {
        Play.toMenu(false);
        Play.set("levelCount", new Integer(2));
        // Item 1 of the main menu is level select; it opens the difficulty menu (group 4) before
        // the level list (group 2).
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(4, ((Integer) Play.get("menuGroup")).intValue());
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(1, GameCanvas.difficulty);
        assertEquals(2, ((Integer) Play.get("menuGroup")).intValue());
        // The right soft key leaves the level list for the main menu with the cursor on level
        // select, not on the first item.
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, ((Integer) Play.get("menuGroup")).intValue());
        assertEquals(2, Play.state());
        assertEquals(-1, stackTop());
        assertTrue(Play.text(1).contains("New game"));
        assertEquals("back on select level", 1, ((Integer) Play.get("menuCursor")).intValue());
        // Level select again: FIRE, DOWN to difficulty 1, FIRE, then FIRE on the first level.
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(-1, stackTop());
        Play.until(8, 40);
        Play.frames(20);
        assertEquals(1, GameCanvas.difficulty);
        // At x 692 level 1 reaches its exit; 22 frames let the results and the best be written.
        Play.put(692, 239);
        Play.frames(22);
        // The best of level 1 at the first difficulty sits at 32 and stays 0, while 32 + 12 holds
        // it for difficulty 1.
        assertTrue("the best is kept under difficulty 1", GameCanvas.saveData[32 + 12] != 0);
        assertEquals(0, GameCanvas.saveData[32]);
    }

    @Test
    public void tenNewGamesInARowKeepTheMenusWorking() {
        Play.toMenu(false);
        for (int game = 0; game < 10; game++) {
            // Cycles difficulties 0, 1, 2; after the first game levelCount is 1, so newGame takes
            // the branch without the question.
            newGame(game % 3);
            assertEquals(-1, stackTop());
            // Left soft pauses; item 4 and a second FIRE to confirm lead back to the main menu,
            // state 2.
            Play.press(Play.LEFT_SOFT);
            Play.set("menuCursor", new Integer(4));
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            assertEquals(2, Play.state());
        }
        // After ten rounds one DOWN still moves the cursor from 0 to 1.
        Play.press(Play.DOWN);
        assertEquals(1, ((Integer) Play.get("menuCursor")).intValue());
    }
}
