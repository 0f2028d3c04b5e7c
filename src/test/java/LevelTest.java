/*
 * Reaches level 1 from the menu and checks the level list, the loading screen and the panel that
 * slides away, then moves the player with Play.put and keys to check walking, turning, crouching,
 * jumps, a high fall, a ledge climb and the slope.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Level select, loading, and moving about level 1 (levelIndex 0). */
@RunWith(phone.PhoneRunner.class)
public class LevelTest {
    @Test
    public void levelSelectListsTheUnlockedLevelsAndLoadsOne() {
        Play.toMenu(false);
        // With levelCount at 2, the list opened by DOWN and two FIRE presses must show Level 1 and
        // Level 2 and no Level 3.
        Play.set("levelCount", new Integer(2));
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        String list = Play.text(1);
        assertTrue(list, list.contains("Level 1\n") && list.contains("Level 2\n"));
        assertFalse(list.contains("Level 3"));
        // Choosing a level gives state 9 with its title and a percentage, then state 8, where
        // panelOffset falls frame by frame to 0 within 20 frames.
        Play.press(Play.FIRE);
        assertEquals(9, Play.state());
        String loading = Play.text(3);
        assertTrue(loading, loading.contains("The harbour") && loading.contains("%"));
        Play.until(8, 40);
        int bars = ((Integer) Play.get("panelOffset")).intValue();
        Play.frames(1);
        assertTrue(((Integer) Play.get("panelOffset")).intValue() < bars);
        Play.frames(20);
        assertEquals(0, ((Integer) Play.get("panelOffset")).intValue());
        assertEquals(6, Play.health());
        assertEquals(151, GameCanvas.player.y);
    }

    @Test
    public void walkTurnCrouchAndJump() {
        GameActor p = Play.level(0);
        int x = p.x;
        Play.hold(Play.RIGHT, 4);
        assertTrue(p.x > x);
        assertFalse(p.facingLeft);
        Play.frames(2);
        assertEquals(1, p.state);
        Play.press(Play.LEFT);
        assertTrue(p.facingLeft);
        // Crouching, state 35, lasts after DOWN is let go; the first UP stands the player up and
        // the second jumps, state 8.
        Play.hold(Play.DOWN, 3);
        assertEquals("crouched until up", 35, p.state);
        Play.press(Play.UP);
        assertEquals(1, p.state);
        Play.press(Play.UP);
        assertEquals(8, p.state);
        int top = p.y;
        for (int i = 0; i < 8; i++) {
            Play.frames(1);
            top = Math.min(top, p.y);
        }
        // The jump must rise more than 16 pixels above the floor at y 151 and land back on it
        // within 10 more frames.
        assertTrue("rose " + (151 - top), top < 151 - 16);
        Play.frames(10);
        assertEquals(1, p.state);
        assertEquals(151, p.y);
        x = p.x;
        // '3' jumps right, more than 20 pixels in 12 frames, and turns the player, who faced left,
        // to the right.
        Play.press('3');
        Play.frames(12);
        assertTrue("jumped sideways", p.x > x + 20);
        assertFalse(p.facingLeft);
    }

    @Test
    public void aHighFallRollsAndCostsHealth() {
        GameActor p = Play.level(0);
        Play.put(126, 151);
        Play.canvas.keyPressed(Play.RIGHT);
        boolean rolled = false;
        for (int i = 0; i < 40 && !rolled; i++) {
            Play.frames(1);
            rolled = p.state == 11;
        }
        Play.canvas.keyReleased(Play.RIGHT);
        assertTrue(rolled);
        // The fall from y 151 to 239, 88 pixels, must roll, state 11, and cost two health, 6 to 4.
        assertEquals(239, p.y);
        assertEquals(4, Play.health());
    }

    @Test
    public void aLedgeIsClimbed() {
        GameActor p = Play.level(0);
        Play.put(288, 239);
        Play.hold(Play.RIGHT, 2);
        Play.press(Play.UP);
        boolean climbing = false;
        for (int i = 0; i < 20; i++) {
            Play.frames(1);
            climbing |= p.state == 29;
        }
        assertTrue(climbing);
        // The climb, state 29, must lift the player from y 239 onto the ledge at 207, 32 higher,
        // at x 296 or more.
        assertEquals(207, p.y);
        assertTrue(p.x >= 296);
    }

    @Test
    public void theSlopeSlidesThePlayerDown() {
        GameActor p = Play.level(0);
        GameCanvas.removeObject(Play.find(2));
        Play.put(418, 207);
        Play.canvas.keyPressed(Play.RIGHT);
        boolean slid = false;
        for (int i = 0; i < 20 && !slid; i++) {
            Play.frames(1);
            // Sliding is state 37; it must end on the lower floor at y 239, past x 456.
            slid = p.state == 37;
        }
        Play.canvas.keyReleased(Play.RIGHT);
        assertTrue(slid);
        Play.frames(10);
        assertEquals(239, p.y);
        assertTrue(p.x > 456);
    }
}
