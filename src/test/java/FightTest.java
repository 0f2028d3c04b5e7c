/*
 * Drives level 1 through the Play helpers and checks the player's attack combo and the guard with
 * id 20: it notices the player, walks up, takes hits until it is removed and counted, and grabs
 * the player. The two grab tests share grabbed(), which puts the player by the guard and expects
 * state 49 within 20 frames, then read GameActor's private escapeKey to press the right key or a
 * wrong one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The combo, and the guards of level 1: sight, hits, death and the grab. */
@RunWith(phone.PhoneRunner.class)
public class FightTest {
    /**
     * Reads the private static escapeKey by reflection; the tests use it as an index, 0 to 4, into
     * the keys '2', '4', '5', '6' and '8'.
     */
    private static int escapeKey() throws Exception {
        Field f = GameActor.class.getDeclaredField("escapeKey");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void attackRunsTheThreeSwingCombo() {
        GameActor p = Play.level(0);
        Play.press(Play.FIRE);
        assertEquals(32, p.state);
        boolean second = false;
        boolean third = false;
        // Over 12 steps FIRE is pressed again only while the state is 32 or 33, so the combo can
        // go on to 33 and then 34; in any other state one frame passes.
        for (int i = 0; i < 12; i++) {
            if (p.state == 32 || p.state == 33) {
                Play.press(Play.FIRE);
            } else {
                Play.frames(1);
            }
            second |= p.state == 33;
            third |= p.state == 34;
        }
        assertTrue(second && third);
        assertEquals(1, p.state);
        // A single press with no follow-up must be back in state 1 within 8 frames instead of
        // chaining.
        Play.press(Play.FIRE);
        Play.frames(8);
        assertEquals("one swing without a second press", 1, p.state);
    }

    @Test
    public void aGuardSeesWalksUpIsHitAndDies() {
        GameActor p = Play.level(0);
        GameActor guard = GameCanvas.findObjectById(20);
        assertEquals(0, guard.state);
        Play.put(326, 207);
        assertEquals("walks up", 4, guard.state);
        assertTrue(guard.facingLeft);
        // With MAX_ENERGY[0] at 150 the guard starts on 100, the 50 less that guards get.
        assertEquals(EnemyConstants.MAX_ENERGY[0] - 50, guard.energy);
        boolean knockedBack = false;
        // Strikes up to 60 times and stops once id 20 is no longer found; scores[2] must then
        // count the one guard.
        for (int i = 0; i < 60 && GameCanvas.findObjectById(20) != null; i++) {
            Play.strike();
            knockedBack |= guard.state == 1;
        }
        assertTrue(knockedBack);
        assertNull(GameCanvas.findObjectById(20));
        assertEquals(1, GameCanvas.scores[2]);
    }

    private static GameActor grabbed() {
        GameActor p = Play.level(0);
        Play.put(330, 207);
        assertTrue(Play.reach(49, 20));
        return p;
    }

    @Test
    public void theRightKeyBreaksAGuardsHold() throws Exception {
        GameActor p = grabbed();
        GameActor hint = Play.find(6);
        assertNotNull(hint);
        // The hint's state is 15 plus the key index: index 2, for example, shows state 17 and is
        // broken by '5'.
        assertEquals(15 + escapeKey(), hint.state);
        Play.press(new int[] {'2', '4', '5', '6', '8'}[escapeKey()]);
        assertEquals(50, p.state);
        assertEquals(6, Play.health());
        assertNull(Play.find(6));
        int guard = GameCanvas.findObjectById(20).state;
        assertTrue("the guard lets go and stumbles back", guard == 7 || guard == 8);
    }

    @Test
    public void aWrongKeyCostsHealth() throws Exception {
        GameActor p = grabbed();
        // Always a key other than the right one: index 4 needs '8', so '2' is pressed, and every
        // other index needs a key other than '8'.
        Play.press(escapeKey() == 4 ? '2' : '8');
        assertEquals(5, Play.health());
        assertEquals(4, p.state);
        assertNull(Play.find(6));
    }
}
