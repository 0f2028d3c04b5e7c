/*
 * Plays level index 2 by simulated keys, with a test for each mechanism. These cover ladders, the
 * net, the bounce pad, the hook, crumbling blocks, the one-way wall and a low-ledge bump. A final
 * run reaches the exit by keys alone. Positions are pixels, and collision cells are read at x / 8,
 * y / 8, so a cell covers eight pixels each way. Several tests use Play.put to start next to the
 * feature under test instead of walking there from the level start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Level 3: ladders, the net, the bounce pad, the hook, crumbling blocks, the one-way wall, the wall jump. */
@RunWith(phone.PhoneRunner.class)
public class WallsTest {
    /**
     * The player's y when standing on the ground floor, which is collision row 29 (y 232 to 239).
     */
    private static final int FLOOR = 239;

    @Test
    public void aHopThatBumpsUnderTheLowLedgeLandsUnhurt() {
        GameActor p = Play.level(2);
        Play.hold(Play.RIGHT, 4);
        Play.press(Play.UP);
        assertTrue(Play.reach(9, 4));
        assertTrue(Play.reach(1, 20));
        assertEquals(FLOOR, p.y);
        // The bump under the ledge costs no health; 6 is the starting value.
        assertEquals(6, Play.health());
    }

    /** Walks from the start to the edge of the pit under ladder A and jumps onto the ladder. */
    private static GameActor onLadderA() {
        GameActor p = Play.level(2);
        Play.hold(Play.RIGHT, 6);
        Play.frames(3);
        Play.press('3');
        // The '3' key jumps; state 19 is the climbing state, also reached on the net below, and
        // the ladder becomes the player's host.
        assertTrue("mounted from a jump", Play.reach(19, 10));
        assertEquals(GameCanvas.findObjectById(70), p.host);
        return p;
    }

    @Test
    public void aLadderIsClimbedAndLeftAtTheTop() {
        GameActor p = onLadderA();
        Play.hold(Play.UP, 30);
        // moveBounds[1] at 166 or less shows the climb reached the top of the ladder.
        assertTrue(p.moveBounds[1] <= 166);
        Play.press('3');
        Play.frames(12);
        assertNull(p.host);
        // 191 is two tiles above the floor at 239.
        assertEquals("jumped off onto the low ledge", 191, p.y);
        assertTrue(p.x > 88);
    }

    @Test
    public void lettingGoOfALadderNeverSinksIntoTheGround() {
        GameActor p = onLadderA();
        // keyPressed with no matching release keeps DOWN held for all 30 frames.
        Play.canvas.keyPressed(Play.DOWN);
        for (int i = 0; i < 30; i++) {
            Play.frames(1);
            // The cell at the feet must stay below 10 on every frame; values 0, 2, 7 and 8 are the
            // only map values under 10.
            assertTrue("feet at " + p.x + "," + p.y, GameCanvas.getCollision(p.x / 8, p.y / 8) < 10);
        }
        assertNull(p.host);
        // After letting go, the player ends in state 28 or 30, caught at the pit's ledge.
        assertTrue("caught by the ledge of the pit below", p.state == 28 || p.state == 30);
    }

    @Test
    public void aLadderIsMountedFromAboveAndLeftAtTheBottom() {
        GameActor p = Play.level(2);
        // y 159 is the high ledge, the height the bounce-pad test lands on.
        Play.put(335, 159);
        Play.hold(Play.DOWN, 2);
        assertEquals(GameCanvas.findObjectById(71), p.host);
        Play.hold(Play.DOWN, 30);
        assertNull(p.host);
        Play.frames(10);
        // 239 + 32 = 271, four tiles below the floor.
        assertEquals("down in the pit", FLOOR + 32, p.y);
    }

    @Test
    public void theNetIsClimbedInFourDirections() {
        GameActor p = Play.level(2);
        Play.put(414, FLOOR);
        Play.press(Play.UP);
        assertTrue(Play.reach(19, 20));
        int y = p.y;
        Play.hold(Play.UP, 4);
        assertTrue(p.y < y);
        y = p.y;
        Play.hold(Play.DOWN, 4);
        assertTrue(p.y > y);
        int x = p.x;
        Play.hold(Play.LEFT, 4);
        assertTrue(p.x < x);
        x = p.x;
        Play.hold(Play.RIGHT, 4);
        assertTrue(p.x > x);
        Play.hold(Play.RIGHT, 20);
        assertTrue("jumped off the side", p.x > 424);
    }

    @Test
    public void theBouncePadThrowsAFallingPlayerHigh() {
        GameActor p = Play.level(2);
        Play.put(236, FLOOR);
        Play.press(Play.UP);
        assertTrue(Play.reach(10, 20));
        // Landing on it sets the pad, object 72, to state 1.
        assertEquals(1, GameCanvas.findObjectById(72).state);
        Play.hold(Play.RIGHT, 14);
        Play.reach(1, 40);
        assertEquals("on the high ledge", 159, p.y);
    }

    @Test
    public void theHookCatchesAJumpAndADirectionLeavesIt() {
        GameActor p = Play.level(2);
        Play.put(600, FLOOR);
        Play.press('3');
        assertTrue(Play.reach(48, 20));
        // The hook holds the player at x 656 wherever along the jump it catches.
        assertEquals(656, p.x);
        Play.press(Play.RIGHT);
        assertTrue(Play.reach(7, 10));
        Play.reach(1, 30);
        assertTrue(p.x > 680);
        assertEquals(FLOOR, p.y);
    }

    @Test
    public void crumblingBlocksGiveWayAfterATouch() {
        GameActor p = Play.level(2);
        Play.put(720, FLOOR);
        // Cell 92,29 covers x 736 to 743 on the floor row; 18 blocks the player, who stays left of
        // 736.
        assertEquals(18, GameCanvas.getCollision(92, 29));
        Play.hold(Play.RIGHT, 4);
        assertEquals(3, GameCanvas.findObjectById(77).state);
        assertTrue(p.x < 736);
        Play.frames(14);
        // Fourteen frames after the touch, object 77 is gone and its cell reads 0, so the way
        // right opens.
        assertNull(GameCanvas.findObjectById(77));
        assertEquals(0, GameCanvas.getCollision(92, 29));
        Play.hold(Play.RIGHT, 8);
        assertTrue(p.x > 752);
    }

    @Test
    public void theOneWayWallClosesBehindThePlayer() {
        GameActor p = Play.level(2);
        Play.put(780, FLOOR);
        // Cell 100,28 covers x 800 to 807 and is open before the player passes.
        assertEquals(0, GameCanvas.getCollision(100, 28));
        Play.hold(Play.RIGHT, 10);
        assertTrue(p.x > 820);
        Play.frames(2);
        // Two frames after the player is past x 820, the cell turns to 18.
        assertEquals(18, GameCanvas.getCollision(100, 28));
        Play.hold(Play.LEFT, 10);
        // Walking back, the player stops right of 808, the first pixel past the closed cell.
        assertTrue("the wall stops the way back", p.x > 808);
    }

    @Test
    public void theExitIsReachedByKeysOnlyWithAKickOffTheLastWall() {
        GameActor p = onLadderA();
        Play.hold(Play.UP, 12);
        Play.press('3');
        Play.frames(12);
        Play.walk(Play.RIGHT, 361, 100);
        Play.press(Play.UP);
        Play.frames(20);
        assertEquals("out of the pit", FLOOR, p.y);
        Play.walk(Play.RIGHT, 470, 40);
        Play.fight(20, 150);
        Play.walk(Play.RIGHT, 600, 60);
        Play.frames(10);
        Play.press('3');
        assertTrue("on the hook", Play.reach(48, 20));
        Play.press(Play.RIGHT);
        Play.frames(20);
        Play.walk(Play.RIGHT, 912, 150);
        // After walking right to 912 the game is still in state 8, so the floor alone does not end
        // the level.
        assertEquals("the floor ends at the wall, not at the exit", 8, Play.state());
        Play.press(Play.UP);
        Play.frames(2);
        Play.press(Play.LEFT);
        // UP then LEFT against the wall gives state 36, the kick off it, and state 15 follows
        // within 20 frames.
        assertTrue(Play.reach(36, 10));
        Play.until(15, 20);
    }
}
