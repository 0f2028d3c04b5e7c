import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Level 6: the opening messages, the fight with the tyrant, and the end of the game. */
@RunWith(phone.PhoneRunner.class)
public class TowerTest {
    private static final int FLOOR = 159;

    /** Reads the opening messages; the fight and its view begin after them. */
    private static GameActor toTheFight() {
        GameActor p = Play.level(5);
        Play.put(1780, FLOOR);
        assertTrue(GameCanvas.messageTimer > 0);
        assertTrue("the tyrant speaks", Play.text(1).contains("Tyrant"));
        for (int i = 0; i < 5; i++) {
            Play.frames(2);
            Play.press(Play.FIRE);
        }
        assertEquals(0, GameCanvas.messageTimer);
        assertTrue(GameActor.keyMode);
        assertTrue(GameActor.bossFlag);
        return p;
    }

    @Test
    public void theOpeningMessagesStartTheFightAndItsView() {
        toTheFight();
        Play.frames(30);
        assertTrue("the view moved to the arena", Math.abs(GameCanvas.cameraX - 1848) <= 1);
    }

    @Test
    public void theTyrantsShotsHurt() {
        GameActor p = toTheFight();
        p.x = 1940;
        GameActor shot = null;
        for (int i = 0; i < 200 && Play.health() == 6; i++) {
            Play.frames(1);
            shot = shot != null ? shot : Play.find(9, 7) != null ? Play.find(9, 7) : Play.find(9, 13);
        }
        assertNotNull("the tyrant shoots", shot);
        assertTrue(Play.health() < 6);
    }

    @Test
    public void chargingThePadTurnsTheTrapOnTheTyrantUntilHeFalls() {
        GameActor p = toTheFight();
        GameActor.paused = true;
        GameActor tyrant = GameCanvas.findObjectById(50);
        assertEquals(EnemyConstants.MAX_ENERGY[0], tyrant.energy);
        p.x = 1948;
        Play.frames(3);
        boolean charged = false;
        boolean hit = false;
        for (int i = 0; i < 600 && tyrant.state != 12; i++) {
            if (p.state != 51 && p.state != 4 && GameActor.chargeLevel == 0) {
                p.x = 1948;
                p.state = 1;
            }
            Play.press(Play.FIRE);
            charged |= GameActor.chargeLevel == 10;
            hit |= tyrant.energy < EnemyConstants.MAX_ENERGY[0];
        }
        assertTrue(charged);
        assertTrue(hit);
        assertEquals(12, tyrant.state);
        assertEquals(0, tyrant.energy);
        assertFalse(GameActor.keyMode);
        assertFalse(GameActor.bossFlag);
        assertEquals(1, GameCanvas.scores[2]);
    }

    @Test
    public void theLastExitEndsTheGameWithTheEnding() {
        Play.level(5);
        Play.put(1972, FLOOR);
        assertEquals(15, Play.state());
        Play.frames(22);
        Play.press(Play.FIRE);
        assertEquals(100, Play.state());
        assertTrue(Play.text(1).contains("The tyrant has fallen"));
        for (int i = 0; i < 12 && Play.state() == 100; i++) {
            Play.frames(2);
            Play.press(Play.FIRE);
        }
        assertEquals(2, Play.state());
        assertEquals(6, ((Integer) Play.get("levelCount")).intValue());
    }
}
