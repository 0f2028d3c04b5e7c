/*
 * Puts the player on level 1's spikes and pickups and checks health and its cap, the death screen
 * and its two soft-key answers, and a pickup that moves once the player is near and is then
 * removed and counted in scores[0].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Spikes, health, death and the death screen, and the pickups of level 1. */
@RunWith(phone.PhoneRunner.class)
public class HurtTest {
    @Test
    public void spikesTakeHealthAndTheHealthPickupGivesTwoBack() {
        GameActor p = Play.level(0);
        Play.put(204, 239);
        // One spike hit takes the six starting health to 5; a second comes only after the 20
        // frames.
        assertEquals(5, Play.health());
        Play.frames(20);
        assertEquals("once more after the cooldown", 4, Play.health());
        // With playerStats[3] set to 3, the pickup with id 40 must show 5, two more, and be
        // removed.
        GameActor.playerStats[3] = 3;
        Play.put(172, 239);
        assertEquals(5, Play.health());
        assertNull(GameCanvas.findObjectById(40));
    }

    @Test
    public void healthIsCappedAtTheDifficultysMaximum() {
        Play.level(0);
        // 5 plus the pickup's two would be 7; the result must stop at MAX_HEALTH[0], which is 6.
        GameActor.playerStats[3] = 5;
        Play.put(172, 239);
        assertEquals(PlayerConstants.MAX_HEALTH[0], Play.health());
    }

    private static void die() {
        // From 1 health the spike leaves 0, and state 12 must come with a Game over text offering
        // Yes and No.
        GameActor.playerStats[3] = 1;
        Play.put(204, 239);
        assertEquals(0, Play.health());
        Play.until(12, 40);
        String shown = Play.text(1);
        assertTrue(shown, shown.contains("Game over") && shown.contains("Yes") && shown.contains("No"));
    }

    @Test
    public void deathOffersRetry() {
        Play.level(0);
        die();
        // The left soft key retries: state 8 with health 6, scores[1] at 1 and the player at y
        // 151, the values a freshly loaded level 1 shows.
        Play.press(Play.LEFT_SOFT);
        assertEquals(8, Play.state());
        assertEquals(6, Play.health());
        assertEquals(1, GameCanvas.scores[1]);
        assertEquals(151, GameCanvas.player.y);
    }

    @Test
    public void deathOffersTheMenu() {
        Play.level(0);
        die();
        Play.press(Play.RIGHT_SOFT);
        assertEquals(2, Play.state());
        assertNull(GameCanvas.player);
    }

    @Test
    public void pickupsFlyToThePlayerAndCount() {
        GameActor p = Play.level(0);
        GameActor pickup = GameCanvas.findObjectById(32);
        Play.put(304, 239);
        assertEquals(7, pickup.state);
        // The pickup is in state 7 after the put at 304; with the player at 292 it must reach
        // state 8 within 2 frames and then move right each frame.
        p.x = 292;
        Play.frames(2);
        assertEquals(8, pickup.state);
        int x = pickup.x;
        Play.frames(1);
        assertTrue(pickup.x > x);
        Play.frames(10);
        assertNull(GameCanvas.findObjectById(32));
        assertEquals(1, GameCanvas.scores[0]);
        assertTrue(Play.text(1).contains(" 1"));
    }
}
