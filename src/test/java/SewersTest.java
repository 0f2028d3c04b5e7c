/*
 * Checks level index 3: platform 60 carrying the player across a pit, lift 61 lifting it, the rope
 * bridge, falling rocks, archers and their arrows, and a pit that fails the level. Each test puts
 * the player with Play.put and paints frames until a platform or actor is where it needs to be,
 * every wait bounded so a wrong level fails an assertion rather than looping. FLOOR is the ground
 * y. Health starts at 6 here, so each hit shows as a drop to 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Level 4: moving platforms, the rope bridge, falling objects, archers and the fall zones. */
@RunWith(phone.PhoneRunner.class)
public class SewersTest {
    private static final int FLOOR = 191;

    /** Waits for the lift at the floor and steps onto it. */
    private static GameActor boardTheLift() {
        // Waits up to 80 frames for the lift's top, moveBounds[1], to reach 191, then walks right
        // 6 frames onto it.
        GameActor lift = GameCanvas.findObjectById(61);
        Play.put(330, FLOOR);
        for (int i = 0; i < 80 && lift.moveBounds[1] < 191; i++) {
            Play.frames(1);
        }
        Play.hold(Play.RIGHT, 6);
        return lift;
    }

    @Test
    public void aMovingPlatformCarriesThePlayerAcrossThePit() {
        GameActor p = Play.level(3);
        GameActor platform = GameCanvas.findObjectById(60);
        Play.put(150, FLOOR);
        // Waits until the platform's left edge is at or left of 162, near the player at 150,
        // before stepping on.
        for (int i = 0; i < 150 && platform.moveBounds[0] > 162; i++) {
            Play.frames(1);
        }
        Play.hold(Play.RIGHT, 3);
        Play.frames(3);
        // riding is a flag of the platform, and the player's feet match its top.
        assertTrue("riding", platform.riding);
        assertEquals("on its top", platform.moveBounds[1], p.y);
        int x = p.x;
        Play.frames(20);
        assertTrue("carried", p.x > x + 20);
        assertEquals(platform.moveBounds[1], p.y);
        // Walking on, the player steps off past x 288 onto the floor and play continues in state
        // 8.
        Play.hold(Play.RIGHT, 40);
        assertTrue(p.x > 288);
        assertEquals("on the far side, on the floor", FLOOR, p.y);
        assertEquals(8, Play.state());
    }

    @Test
    public void aRisingPlatformLiftsThePlayer() {
        GameActor p = Play.level(3);
        GameActor lift = boardTheLift();
        // Up to 60 frames for the lift's top to rise to 140, with the player's feet following it.
        for (int i = 0; i < 60 && lift.moveBounds[1] > 140; i++) {
            Play.frames(1);
        }
        assertTrue("lifted", p.y < 150);
        assertEquals(lift.moveBounds[1], p.y);
        // Key '3' jumps off, landing on the ledge at y 127 within 20 frames.
        Play.press('3');
        Play.frames(20);
        assertEquals("jumped off onto the upper ledge", 127, p.y);
    }

    @Test
    public void thePlayerJumpsOnAPlatformAndLandsBackOnIt() {
        GameActor p = Play.level(3);
        GameActor lift = boardTheLift();
        Play.frames(4);
        assertTrue(lift.riding);
        // UP jumps more than 8 above the lift in four frames; within 20 frames riding is set
        // again, feet on its top.
        Play.press(Play.UP);
        Play.frames(4);
        assertTrue("jumping", p.y < lift.moveBounds[1] - 8);
        for (int i = 0; i < 20 && !lift.riding; i++) {
            Play.frames(1);
        }
        assertEquals("back on it", lift.moveBounds[1], p.y);
    }

    @Test
    public void theRopeBridgeSagsAndLetsGoAtEitherEnd() {
        GameActor p = Play.level(3);
        Play.put(470, FLOOR);
        // 16 frames from 470 reach mid-bridge, feet over 3 below FLOOR; 16 more leave the far end,
        // 34 left the near end.
        Play.hold(Play.RIGHT, 16);
        assertTrue(p.x > 520);
        assertTrue("sagging under the feet", p.y > FLOOR + 3);
        Play.hold(Play.RIGHT, 16);
        assertTrue(p.x > 590);
        assertEquals("off the far end, on the floor", FLOOR, p.y);
        Play.hold(Play.LEFT, 34);
        assertTrue(p.x < 490);
        assertEquals("off the near end, on the floor", FLOOR, p.y);
        assertEquals(8, Play.state());
    }

    @Test
    public void fallingObjectsDropAndHurt() {
        GameActor p = Play.level(3);
        Play.put(640, FLOOR);
        // A kind 1 actor in state 24; two frames after the player arrives at 640 its y grows.
        GameActor rock = Play.find(1, 24);
        assertNotNull(rock);
        int y = rock.y;
        Play.frames(2);
        assertTrue(rock.y > y);
        // Moved under it at 676, the player loses one health within 20 frames.
        p.x = 676;
        for (int i = 0; i < 20 && Play.health() == 6; i++) {
            Play.frames(1);
        }
        assertEquals(5, Play.health());
    }

    @Test
    public void anArchersArrowsHurtAndVanish() {
        GameActor p = Play.level(3);
        Play.put(730, FLOOR);
        GameActor arrow = null;
        // Waits up to 30 frames for a kind 3 actor in state 2, the arrow, which faces left toward
        // the player at x 730.
        for (int i = 0; i < 30 && arrow == null; i++) {
            Play.frames(1);
            arrow = Play.find(3, 2);
        }
        assertNotNull("an arrow", arrow);
        assertTrue(arrow.facingLeft);
        for (int i = 0; i < 30 && Play.health() == 6; i++) {
            Play.frames(1);
        }
        assertEquals(5, Play.health());
        // After the hit the first such actor found is a different one, if any: that arrow is gone.
        assertTrue("gone once it hit", Play.find(3, 2) != arrow);
    }

    @Test
    public void anArcherStrikesCloseTakesHitsAndDies() {
        GameActor p = Play.level(3);
        GameActor archer = GameCanvas.findObjectById(20);
        // The cheat keeps health while the archer strikes at close range, which puts it in state
        // 3.
        GameActor.cheatEnabled = true;
        Play.put(790, FLOOR);
        boolean struck = false;
        for (int i = 0; i < 20 && !struck; i++) {
            Play.frames(1);
            struck = archer.state == 3;
        }
        assertTrue(struck);
        // The archer has twice the first difficulty's maximum energy.
        assertEquals(2 * EnemyConstants.MAX_ENERGY[0], archer.energy);
        for (int i = 0; i < 200 && GameCanvas.findObjectById(20) != null; i++) {
            // Each round puts the player 20 left of the archer, facing right, so strikes land; up
            // to 200 rounds, one kill in scores[2].
            p.x = archer.x - 20;
            p.facingLeft = false;
            Play.strike();
        }
        assertNull(GameCanvas.findObjectById(20));
        assertEquals(1, GameCanvas.scores[2]);
    }

    @Test
    public void anArcherOnAPostShootsAStandingPlayer() {
        Play.level(3);
        // With 20 and 90 removed, the arrow awaited is kind 3 in state 10, not state 2.
        GameCanvas.removeObject(GameCanvas.findObjectById(20));
        GameCanvas.removeObject(GameCanvas.findObjectById(90));
        Play.put(946, FLOOR);
        GameActor arrow = null;
        for (int i = 0; i < 30 && arrow == null; i++) {
            Play.frames(1);
            arrow = Play.find(3, 10);
        }
        assertNotNull(arrow);
        for (int i = 0; i < 30 && Play.health() == 6; i++) {
            Play.frames(1);
        }
        assertEquals(5, Play.health());
    }

    @Test
    public void aFallIntoAPitFailsTheLevel() {
        Play.level(3);
        // From x 228 the player falls into the pit, leading to state 12 within 60 frames.
        Play.put(228, FLOOR);
        Play.until(12, 60);
    }
}
