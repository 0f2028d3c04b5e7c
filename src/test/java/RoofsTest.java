/*
 * Checks camera rules on level index 4: limit zones that clamp cameraX and the vertical range, an
 * anchor that holds the view until its guard is gone, a zone that holds focus and one that pans
 * it, a shaft where the view locks horizontally and climbs, and a roof where it runs on with
 * lockY. In the shaft and on the roof a player left behind reaches player state 26. The last test
 * plays the level to the results state 15 with keys only. FLOOR is the ground y used with put.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Level 5: camera zones, the climbing shaft, the running roof and messages at the bottom. */
@RunWith(phone.PhoneRunner.class)
public class RoofsTest {
    private static final int FLOOR = 287;

    @Test
    public void messagesShowAtTheBottomHere() {
        Play.level(4);
        Play.put(76, 191);
        // Put at 76, 191 starts a message timer; painting into a Recorder captures its text and
        // the y it was drawn at.
        assertTrue(GameCanvas.messageTimer > 0);
        Play.Recorder r = new Play.Recorder();
        Play.canvas.paint(r);
        assertTrue(r.text.toString().contains("Up on the roofs"));
        // The screen is 160 high, so y above 100 is in its lower part.
        assertTrue("the box is low on the screen", r.lastY > 100);
    }

    @Test
    public void limitZonesKeepTheViewInside() {
        GameActor p = Play.level(4);
        // With 80 and 20 removed, 40 frames walking left from x 200 press the view against the
        // left limit.
        GameCanvas.removeObject(GameCanvas.findObjectById(80));
        GameCanvas.removeObject(GameCanvas.findObjectById(20));
        Play.put(200, 191);
        Play.hold(Play.LEFT, 40);
        assertEquals("left limit", 16, GameCanvas.cameraX);
        // 8 * 8 + 23 * 8 is 248; the view's bottom edge, cameraY plus the 160-pixel height, stays
        // at or above it.
        assertEquals("bottom limit", 8 * 8 + 23 * 8, GameCanvas.clampMaxY);
        assertTrue(GameCanvas.cameraY + 160 <= 8 * 8 + 23 * 8);
        // The cheat keeps harm off for the rest of the test.
        GameActor.cheatEnabled = true;
        Play.put(340, FLOOR);
        Play.frames(3);
        assertEquals("top limit", 18 * 8, GameCanvas.clampMinY);
        Play.put(1236, 63);
        Play.hold(Play.RIGHT, 9);
        assertTrue(GameCanvas.player.x > 1270);
        // 168 * 8 - 128 is 1216, so the 128-wide view stops with its right edge at 1344.
        assertEquals("right limit", 168 * 8 - 128, GameCanvas.cameraX);
    }

    @Test
    public void anAnchorHoldsTheViewUntilItsGuardIsGone() {
        GameActor p = Play.level(4);
        GameActor.cheatEnabled = true;
        Play.put(300, FLOOR);
        Play.frames(4);
        // At x 300 the camera is anchored to object 83 with focus 64 left of the player, half of
        // the 128-pixel width.
        assertEquals(GameCanvas.findObjectById(83), GameCanvas.cameraAnchor);
        assertEquals(p.x - 64, GameCanvas.focusX);
        // Energy 0 kills guard 20; within 12 frames it, the anchor and object 83 are all gone.
        GameCanvas.findObjectById(20).energy = 0;
        Play.frames(12);
        assertNull(GameCanvas.findObjectById(20));
        assertNull(GameCanvas.cameraAnchor);
        assertNull(GameCanvas.findObjectById(83));
    }

    @Test
    public void aHoldingZoneKeepsTheViewAndAnOffsetZonePansIt() {
        GameActor p = Play.level(4);
        GameCanvas.removeObject(GameCanvas.findObjectById(20));
        Play.put(470, FLOOR);
        Play.frames(10);
        // Object 85 holds the view: moving to 500 keeps focusX, while at 516 object 86 is used up
        // and focus pans to 40 left of the player.
        assertEquals(GameCanvas.findObjectById(85), GameCanvas.cameraAnchor);
        int focus = GameCanvas.focusX;
        p.x = 500;
        Play.frames(3);
        assertEquals("held", focus, GameCanvas.focusX);
        p.x = 516;
        Play.frames(2);
        assertNull(GameCanvas.findObjectById(86));
        assertEquals("panned", 516 - 40, GameCanvas.focusX);
    }

    @Test
    public void theShaftsViewClimbsAndKillsAPlayerLeftBelow() {
        GameActor p = Play.level(4);
        Play.put(640, FLOOR);
        Play.frames(2);
        // At x 640 the shaft locks cameraX at 624 and cameraY rises; standing still, the player is
        // left below, reaches state 26, and the lock is off.
        assertTrue(GameCanvas.lockX);
        assertEquals(624, GameCanvas.cameraX);
        int y = GameCanvas.cameraY;
        Play.frames(10);
        assertTrue(GameCanvas.cameraY < y);
        assertTrue(Play.reach(26, 200));
        assertTrue(!GameCanvas.lockX);
    }

    @Test
    public void theShaftIsClimbedToTheRoof() {
        GameActor p = Play.level(4);
        Play.put(646, FLOOR);
        // UP at the foot enters state 19, and 70 frames of UP climb above y 80.
        Play.press(Play.UP);
        Play.frames(8);
        assertEquals(19, p.state);
        Play.hold(Play.UP, 70);
        assertTrue(p.y < 80);
        // Stepping right at the top lands on the roof at y 63 and clears lockX.
        Play.hold(Play.RIGHT, 25);
        Play.frames(10);
        assertEquals("on the roof", 63, p.y);
        assertTrue(!GameCanvas.lockX);
    }

    @Test
    public void theRoofsViewRunsAndLeavesNoOneBehind() {
        GameActor p = Play.level(4);
        // On the roof lockY is set and cameraX moves on unaided, over 5 in 6 frames; a player
        // standing still is left behind.
        Play.put(696, 63);
        Play.frames(2);
        assertTrue(GameCanvas.lockY);
        int x = GameCanvas.cameraX;
        Play.frames(6);
        assertTrue(GameCanvas.cameraX > x + 5);
        assertTrue(Play.reach(26, 200));
    }

    @Test
    public void theLevelIsPlayedToItsExitByKeysOnly() {
        GameActor p = Play.level(4);
        Play.walk(Play.RIGHT, 300, 40);
        Play.frames(3);
        Play.press(Play.FIRE);
        Play.walk(Play.RIGHT, 300, 60);
        // moveBounds[1] less cameraY is the player's y on screen; below 160 means it is in view.
        assertTrue("the player is in view in the arena", p.moveBounds[1] - GameCanvas.cameraY < 160);
        assertEquals("the top limit holds there", 18 * 8, GameCanvas.clampMinY);
        // Each guard is fought, up to 150 strikes, before walking on.
        Play.fight(20, 150);
        Play.walk(Play.RIGHT, 480, 60);
        Play.fight(21, 150);
        Play.walk(Play.RIGHT, 660, 60);
        assertTrue("the shaft locks the view", GameCanvas.lockX);
        Play.hold(Play.UP, 100);
        Play.hold(Play.RIGHT, 25);
        assertEquals("on the roof", 63, p.y);
        // Up to 600 frames along the roof; walk stops early once the exit takes the state off 8,
        // and 15 is the results screen.
        Play.walk(Play.RIGHT, 1320, 600);
        assertEquals(15, Play.state());
    }
}
