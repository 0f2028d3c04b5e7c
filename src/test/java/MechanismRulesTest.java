/*
 * Checks single rules behind the mechanisms of levels 2 to 6: where a platform turns, a door whose
 * linked object is gone, a lever used off the ground, and how chargeLevel and chargeTarget behave
 * around one 50-point hit on object 50 in level 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules under the mechanisms of levels 2 to 6. */
@RunWith(phone.PhoneRunner.class)
public class MechanismRulesTest {
    @Test
    public void aPlatformTurnsAtItsStartAndAtItsExtent() {
        Play.level(3);
        GameActor platform = GameCanvas.findObjectById(60);
        Play.put(150, 191);
        int least = 9999;
        int most = -1;
        // Over 200 frames moveBounds[0] must swing between about 159 and 249, turning near its
        // start and 90 further on.
        for (int i = 0; i < 200; i++) {
            Play.frames(1);
            least = Math.min(least, platform.moveBounds[0]);
            most = Math.max(most, platform.moveBounds[0]);
        }
        assertTrue("turns near its start, " + least, least >= 158 && least <= 160);
        assertTrue("turns at start plus extent, " + most, most >= 248 && most <= 250);
    }

    @Test
    public void aDoorWithoutItsLinkDoesNothing() {
        GameActor p = Play.level(1);
        GameActor door = GameCanvas.findObjectById(60);
        // With object 61 removed, UP at door 60 must leave the player at 116 and the door in state
        // 9.
        GameCanvas.removeObject(GameCanvas.findObjectById(61));
        Play.put(116, 159);
        Play.press(Play.UP);
        Play.frames(12);
        assertEquals(116, p.x);
        assertEquals(9, door.state);
    }

    @Test
    public void aPullSwitchIgnoresAPlayerOffTheGround() {
        GameActor p = Play.level(1);
        GameActor lever = GameCanvas.findObjectById(66);
        Play.put(676, 159);
        // UP comes first, so the held FIRE finds the player off the ground and the lever stays at
        // 14.
        Play.press(Play.UP);
        Play.hold(Play.FIRE, 2);
        assertEquals(14, lever.state);
    }

    @Test
    public void theChargeDrainsAfterEachTrapAndEachTrapTakesFifty() {
        GameActor p = Play.level(5);
        Play.put(1920, 159);
        for (int i = 0; i < 5; i++) {
            Play.frames(2);
            Play.press(Play.FIRE);
        }
        GameActor.cheatEnabled = true;
        GameActor tyrant = GameCanvas.findObjectById(50);
        p.x = 1944;
        Play.frames(3);
        int energy = tyrant.energy;
        boolean drained = false;
        // Up to 300 presses until object 50 loses energy; whenever the player is in neither state
        // 51 nor 4 and chargeLevel is 0, he is put back at 1944 in state 1.
        for (int i = 0; i < 300 && tyrant.energy == energy; i++) {
            if (p.state != 51 && p.state != 4 && GameActor.chargeLevel == 0) {
                p.x = 1944;
                p.state = 1;
            }
            Play.press(Play.FIRE);
        }
        // Exactly one hit of 50 must land, and within 40 frames chargeLevel must fall to 0 with
        // chargeTarget at 10.
        assertEquals(energy - 50, tyrant.energy);
        for (int i = 0; i < 40 && !drained; i++) {
            Play.frames(1);
            drained = GameActor.chargeLevel == 0 && GameActor.chargeTarget == 10;
        }
        assertTrue(drained);
    }
}
