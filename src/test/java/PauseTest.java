/*
 * Checks the pause menu, reached from play by the left soft key or by hideNotify, and the cheat
 * typed on the number keys. choose presses DOWN until menuCursor equals the wanted index, then
 * FIRE, so items are picked by index: 0 resume, 1 restart, 2 sound, 3 a screen the right soft key
 * leaves, 4 main menu and 5 exit, as the tests show. The cheat test enters the key sequence on the
 * ground, then checks that health holds and that star toggles flight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The pause menu during play, and the play cheat. */
@RunWith(phone.PhoneRunner.class)
public class PauseTest {
    private static int cursor() {
        return ((Integer) Play.get("menuCursor")).intValue();
    }

    private static void choose(int item) {
        while (cursor() != item) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
    }

    @Test
    public void pauseResumesAndRestarts() {
        GameActor p = Play.level(0);
        // Three frames walking right, so a later restart can be seen to put the player back to the
        // left.
        Play.hold(Play.RIGHT, 3);
        Play.press(Play.LEFT_SOFT);
        assertEquals(14, Play.state());
        int x = p.x;
        String menu = Play.text(1);
        assertTrue(menu, menu.contains("Resume") && menu.contains("Restart level") && menu.contains("Main menu"));
        // Five paused frames leave x unchanged: play is frozen.
        Play.frames(5);
        assertEquals(x, p.x);
        choose(0);
        assertEquals(8, Play.state());
        Play.press(Play.LEFT_SOFT);
        // Restart asks "Are you sure?"; the left soft key accepts and play resumes from the
        // level's start.
        choose(1);
        assertTrue(Play.text(1).contains("Are you sure?"));
        Play.press(Play.LEFT_SOFT);
        assertEquals(8, Play.state());
        assertTrue(GameCanvas.player.x < x);
    }

    @Test
    public void pauseOffersSoundHelpAndTheMainMenu() {
        Play.level(0);
        // Hiding the canvas, as when the phone interrupts the game, also pauses it.
        Play.canvas.hideNotify();
        assertEquals(14, Play.state());
        choose(2);
        // The level was started with sound off, so this item turns it on.
        assertEquals(Boolean.TRUE, Play.get("soundEnabled"));
        choose(3);
        assertEquals(5, Play.state());
        Play.press(Play.RIGHT_SOFT);
        assertEquals(14, Play.state());
        // The main menu item asks first: the right soft key declines and stays paused, FIRE goes
        // to the main menu.
        choose(4);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(14, Play.state());
        choose(4);
        Play.press(Play.FIRE);
        assertEquals(2, Play.state());
    }

    @Test
    public void pauseOffersExit() {
        Play.level(0);
        Play.press(Play.LEFT_SOFT);
        choose(5);
        Play.press(Play.FIRE);
        assertEquals(11, Play.state());
    }

    @Test
    public void theCheatStopsHarmAndStarToggleFlight() {
        GameActor p = Play.level(0);
        // 1 and 2 jump: each key is pressed on the ground
        Play.press('1');
        // Each jump key waits 20 frames so the next key is pressed on the ground; 1, 0, 2, 6 turns
        // the cheat on.
        Play.frames(20);
        Play.press('0');
        Play.press('2');
        Play.frames(20);
        Play.press('6');
        assertTrue(GameActor.cheatEnabled);
        // Ten frames after being put at x 204, health is still 6.
        Play.put(204, 239);
        Play.frames(10);
        assertEquals(6, Play.health());
        Play.press('*');
        assertTrue(GameActor.flyMode);
        int y = p.y;
        // Flying, one UP press lifts the player by 20 pixels or more.
        Play.press(Play.UP);
        assertTrue(p.y <= y - 20);
        // The second star ends flight, and the player falls back to the ground at y 239.
        Play.press('*');
        Play.frames(10);
        assertEquals(239, p.y);
    }
}
