/*
 * Checks level 2's mechanisms by putting the player at given x on its floor and pressing keys:
 * doors that move the player to another door, with or without the panel bars, pressure plates and
 * a lever that open doors, a pot that shows a hidden pickup, a hazard that hurts and breaks, and
 * messages that hold the world still and page between speakers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Level 2: doors, switches, messages, the pot and the hazard. */
@RunWith(phone.PhoneRunner.class)
public class MarketTest {
    /**
     * The y at which the player stands on level 2's floor at every x these tests use.
     */
    private static final int FLOOR = 159;

    /** Presses up in front of a door and waits until the player stands at another. */
    private static void enter(GameActor p, int frames) {
        // UP must give state 2 at once; state 0 is then expected within the given frames.
        Play.press(Play.UP);
        assertEquals(2, p.state);
        assertTrue(Play.reach(0, frames));
    }

    @Test
    public void aDoorTakesThePlayerToItsOtherAtOnce() {
        GameActor p = Play.level(1);
        Play.put(116, FLOOR);
        enter(p, 20);
        // The door at 116 puts the player at 212 and panelOffset stays 0, so no bars are shown.
        assertEquals(212, p.x);
        assertEquals(0, ((Integer) Play.get("panelOffset")).intValue());
    }

    @Test
    public void aDoorWithRangeOneGoesThroughTheBars() {
        GameActor p = Play.level(1);
        Play.put(516, FLOOR);
        // Door 64 shows 12 right after the put at 516 and 11 four frames later.
        assertEquals(12, GameCanvas.findObjectById(64).state);
        Play.frames(4);
        assertEquals("the plate opened the door", 11, GameCanvas.findObjectById(64).state);
        Play.press(Play.UP);
        boolean closed = false;
        // Steps until the player is back in state 0, noting whether panelOffset reached 80 on the
        // way; after arriving at 612 it must be 0 again within 10 frames.
        for (int i = 0; i < 40 && p.state != 0; i++) {
            Play.frames(1);
            closed |= ((Integer) Play.get("panelOffset")).intValue() == 80;
        }
        assertTrue(closed);
        assertEquals(612, p.x);
        Play.frames(10);
        assertEquals(0, ((Integer) Play.get("panelOffset")).intValue());
    }

    @Test
    public void aPressurePlateOpensItsDoorOnlyWhileHeld() {
        Play.level(1);
        GameActor door = GameCanvas.findObjectById(64);
        Play.put(540, FLOOR);
        // The door shows 11 only while the player is at 516; at 540 and after moving on to 490 it
        // shows 10.
        assertEquals(10, door.state);
        Play.put(516, FLOOR);
        Play.frames(4);
        assertEquals(11, door.state);
        Play.put(490, FLOOR);
        Play.frames(4);
        assertEquals(10, door.state);
    }

    @Test
    public void aBlockHoldsAPlateDown() {
        GameActor p = Play.level(1);
        Play.put(340, FLOOR);
        Play.frames(4);
        GameActor door = GameCanvas.findObjectById(62);
        assertEquals(11, door.state);
        // Door 62, at 11 after the player stood at 340, must still take him from 356 to 452.
        Play.put(356, FLOOR);
        enter(p, 20);
        assertEquals(452, p.x);
    }

    @Test
    public void aPullSwitchOpensItsDoorForItsTimeThenClosesIt() {
        GameActor p = Play.level(1);
        GameActor lever = GameCanvas.findObjectById(66);
        GameActor door = GameCanvas.findObjectById(67);
        Play.put(676, FLOOR);
        // Play.find(6, 14) must give the hint over the lever, with flag 0x80 clear.
        GameActor hint = Play.find(6, 14);
        assertNotNull("the hint over the switch", hint);
        assertEquals(0, hint.flags & 0x80);
        Play.hold(Play.FIRE, 4);
        // Holding FIRE must bring the lever to state 19 within 20 frames and the door to 12 or 11;
        // 70 frames on, the lever is at 14 and the door at 13 or 10.
        boolean timing = false;
        for (int i = 0; i < 20 && !timing; i++) {
            Play.frames(1);
            timing = lever.state == 19;
        }
        assertTrue("the lever runs its timer", timing);
        assertTrue("the door opens", door.state == 12 || door.state == 11);
        Play.frames(70);
        assertEquals(14, lever.state);
        assertTrue(door.state == 13 || door.state == 10);
    }

    @Test
    public void aPotShowsWhatItHidesAndAHazardHurtsAndBreaks() {
        GameActor p = Play.level(1);
        GameActor health = GameCanvas.findObjectById(74);
        // Pickup 74 starts with flag 0x80; after FIRE at 834, pot 73 must be gone and both 0x80
        // and 0x20 clear on the pickup.
        assertTrue((health.flags & 0x80) != 0);
        Play.put(834, FLOOR);
        Play.press(Play.FIRE);
        Play.frames(8);
        assertNull(GameCanvas.findObjectById(73));
        assertEquals(0, health.flags & 0xA0);
        Play.put(904, FLOOR);
        assertTrue(Play.health() < 6);
        GameActor hazard = GameCanvas.findObjectById(75);
        Play.put(886, FLOOR);
        p.facingLeft = false;
        // Each round puts the player back in state 1 facing right so FIRE starts a new attack; at
        // most six rounds, until the hazard leaves state 1.
        for (int i = 0; i < 6 && hazard.state == 1; i++) {
            p.state = 1;
            Play.press(Play.FIRE);
            Play.frames(3);
        }
        assertTrue(hazard.state >= 2);
    }

    @Test
    public void messagesHoldTheWorldAndPageWithSpeakers() {
        GameActor p = Play.level(1);
        Play.put(68, FLOOR);
        assertTrue(GameCanvas.messageTimer > 0);
        assertTrue(Play.text(1).contains("The doors of the market"));
        Play.hold(Play.RIGHT, 5);
        // While messageTimer runs, holding RIGHT for five frames leaves the player at 68.
        assertEquals("the world holds still", 68, p.x);
        Play.press(Play.FIRE);
        assertEquals(0, GameCanvas.messageTimer);
        Play.put(244, FLOOR);
        String first = Play.text(1);
        assertTrue(first, first.contains("Scout") && first.contains("The gates ahead"));
        Play.frames(2);
        // FIRE turns to a page naming Captain; the right soft key then closes the rest, leaving
        // messageTimer 0 and messageRemaining -1.
        Play.press(Play.FIRE);
        assertTrue(Play.text(1).contains("Captain"));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, GameCanvas.messageTimer);
        assertEquals(-1, GameCanvas.messageRemaining);
    }
}
