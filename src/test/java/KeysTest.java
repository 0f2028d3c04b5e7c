/*
 * Feeds key codes straight to the canvas and checks the bit each code maps to, and for how many
 * frames a press, a hold and a release are reported.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Key codes to key bits, and how long the game sees a press. */
@RunWith(phone.PhoneRunner.class)
public class KeysTest {
    @Test
    public void keyCodesMapToTheirBitsForOneFrame() {
        Play.start();
        Play.canvas.keyPressed(Play.RIGHT_SOFT);
        Play.canvas.keyPressed('#');
        Play.frames(1);
        // RIGHT_SOFT sets bit 18 (262144) and '#' bit 10 (1024); bit 17 (131072) stays clear.
        assertTrue(GameCanvas.isKeyPressed(262144));
        assertTrue(GameCanvas.isKeyPressed(1024));
        assertFalse(GameCanvas.isKeyPressed(131072));
        // A press is seen on one frame only, a hold until keyReleased, and the release on the
        // frame after it.
        Play.frames(1);
        assertFalse(GameCanvas.isKeyPressed(262144));
        assertTrue("still held", GameCanvas.isKeyHeld(262144));
        Play.canvas.keyReleased(Play.RIGHT_SOFT);
        Play.frames(1);
        assertTrue(GameCanvas.wasKeyReleased(262144));
        assertFalse(GameCanvas.isKeyHeld(262144));
        assertTrue(GameCanvas.isKeyHeld(1024));
    }

    @Test
    public void otherCodesAreIgnoredAndClearKeysDropsUnseenPresses() {
        Play.start();
        // Neither -10 nor 'a' maps to a bit.
        Play.canvas.keyPressed(-10);
        Play.canvas.keyPressed('a');
        Play.frames(1);
        assertFalse(GameCanvas.anyKeyPressed());
        Play.canvas.keyPressed('5');
        // clearKeys before the next frame drops the '5' press, so no key is seen.
        GameCanvas.clearKeys();
        Play.frames(1);
        assertFalse(GameCanvas.anyKeyPressed());
    }
}
