/*
 * Plays the last level by simulated keys. A shared helper walks through the tunnel and up the net
 * to the arena and dismisses the opening messages. The tests then check the camera move, the
 * tyrant's shots, his strike at a player who tries to leave, and a full fight where charged
 * attacks drain his energy. Defeating him opens the way out, the ending text and the return to the
 * menu with six levels counted. State numbers are read from the actors and from Play.state().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Level 6: the way round to the tyrant, the fight with him, and the end of the game, by keys. */
@RunWith(phone.PhoneRunner.class)
public class TowerTest {
    private static final int FLOOR = 159;

    /**
     * From the start, down through the tunnel and up the net into the arena, where the opening
     * messages are read; the fight and its view begin after them.
     */
    private static GameActor toTheFight() {
        // Index 5 is the sixth level; no actor of kind 2 is present there.
        GameActor p = Play.level(5);
        assertNull("no guards, whose sprites the last level does not load", Play.find(2));
        Play.walk(Play.RIGHT, 2000, 500);
        assertEquals("through the tunnel", 223, p.y);
        Play.press(Play.UP);
        Play.frames(8);
        Play.hold(Play.UP, 40);
        Play.hold(Play.LEFT, 12);
        Play.walk(Play.LEFT, 1900, 20);
        assertTrue(GameCanvas.messageTimer > 0);
        assertTrue("the tyrant speaks", Play.text(1).contains("Tyrant"));
        // Presses FIRE two frames apart; five presses run through every opening message, leaving
        // messageTimer at 0 with both boss flags set.
        for (int i = 0; i < 5; i++) {
            Play.frames(2);
            Play.press(Play.FIRE);
        }
        assertEquals(0, GameCanvas.messageTimer);
        assertTrue(GameActor.bossFight);
        assertTrue(GameActor.bossCamera);
        Play.frames(4);
        // The player stands to the right of moveBounds[2], the tyrant's right limit.
        assertTrue("facing the tyrant", p.x > GameCanvas.findObjectById(50).moveBounds[2]);
        return p;
    }

    @Test
    public void theOpeningMessagesStartTheFightAndItsView() {
        toTheFight();
        Play.frames(30);
        // Thirty frames after the flags are set, the camera has settled within one pixel of 1848.
        assertTrue("the view moved to the arena", Math.abs(GameCanvas.cameraX - 1848) <= 1);
    }

    @Test
    public void theTyrantsShotsHurt() {
        toTheFight();
        GameActor shot = null;
        // Health starts at 6. The loop ends at the first damage or after 200 frames, and shot
        // keeps the first actor found by find(9, 7) or find(9, 13).
        for (int i = 0; i < 200 && Play.health() == 6; i++) {
            Play.frames(1);
            shot = shot != null ? shot : Play.find(9, 7) != null ? Play.find(9, 7) : Play.find(9, 13);
        }
        assertNotNull("the tyrant shoots", shot);
        assertTrue(Play.health() < 6);
    }

    @Test
    public void aLivingTyrantBlocksTheWayOutAndStrikes() {
        GameActor p = toTheFight();
        GameActor tyrant = GameCanvas.findObjectById(50);
        boolean struck = false;
        // Walks left three frames at a time until the tyrant enters state 5, his strike, or twenty
        // tries pass.
        for (int i = 0; i < 20 && !struck; i++) {
            Play.hold(Play.LEFT, 3);
            struck = tyrant.state == 5;
        }
        assertTrue(struck);
        Play.hold(Play.LEFT, 20);
        assertTrue("held back", p.x > tyrant.x);
        assertTrue(Play.health() < 6);
        // State 8 is the one the fight loop below runs in, so the player is still in play after
        // being hit.
        assertEquals(8, Play.state());
    }

    @Test
    public void chargingThePadDropsHisTrapOnHimUntilHeFallsAndTheWayOutEndsTheGame() {
        GameActor p = toTheFight();
        GameActor tyrant = GameCanvas.findObjectById(50);
        assertEquals(EnemyConstants.MAX_ENERGY[0], tyrant.energy);
        boolean charged = false;
        boolean hit = false;
        // Ends when the tyrant reaches state 12, the game leaves state 8, or 1500 rounds pass.
        for (int i = 0; i < 1500 && tyrant.state != 12 && Play.state() == 8; i++) {
            // In player states 51, 0 and 1, the player is steered into x 1938..1950 one frame at a
            // time and FIRE is pressed only inside that window. In any other state a frame passes
            // so the current action can finish.
            if (p.state == 51 || p.state == 0 || p.state == 1) {
                if (p.x > 1950) {
                    Play.hold(Play.LEFT, 1);
                } else if (p.x < 1938) {
                    Play.hold(Play.RIGHT, 1);
                } else {
                    Play.press(Play.FIRE);
                }
            } else {
                Play.frames(1);
            }
            // The |= keeps both flags once they are seen, even though the charge level and energy
            // change later.
            charged |= GameActor.chargeLevel == 10;
            hit |= tyrant.energy < EnemyConstants.MAX_ENERGY[0];
        }
        assertTrue(charged);
        assertTrue(hit);
        assertEquals(12, tyrant.state);
        assertEquals(0, tyrant.energy);
        assertFalse(GameActor.bossFight);
        assertFalse(GameActor.bossCamera);
        // scores[2] records the one defeated tyrant.
        assertEquals(1, GameCanvas.scores[2]);
        Play.walk(Play.LEFT, 1800, 100);
        // State 15 is reached by walking past the fallen tyrant; WallsTest ends at the same state
        // on its exit.
        assertEquals("past him to the way out", 15, Play.state());
        Play.frames(22);
        Play.press(Play.FIRE);
        assertEquals(100, Play.state());
        assertTrue(Play.text(1).contains("The tyrant has fallen"));
        // FIRE two frames apart steps through the ending text until state 100 ends, at most twelve
        // times.
        for (int i = 0; i < 12 && Play.state() == 100; i++) {
            Play.frames(2);
            Play.press(Play.FIRE);
        }
        assertEquals(2, Play.state());
        assertEquals(6, ((Integer) Play.get("levelCount")).intValue());
    }
}
