import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the game's canvas as the MIDlet's loop and the phone's keys do: one paint a frame, and
 * key presses with the phone's key codes.
 */
final class Play {
    /**
     * The phone's key codes: negative for the soft keys and the navigation pad.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    /**
     * The 128 by 160 screen that frames() paints into and pixel() reads.
     */
    static final Image screen = Image.createImage(128, 160);
    static GameCanvas canvas;

    private Play() {
    }

    /** A new canvas, as the MIDlet makes it. */
    static GameCanvas start() {
        canvas = new GameCanvas();
        return canvas;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // The game advances one step a paint, so a paint is a frame.
            canvas.paint(screen.getGraphics());
        }
    }

    /** Presses and releases a key; the game sees the press on the frame after the first one. */
    static void press(int key) {
        canvas.keyPressed(key);
        // One frame with the key down, then a frame with it up, so the next press of the same key
        // starts from released.
        frames(1);
        canvas.keyReleased(key);
        frames(1);
    }

    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Holds LEFT or RIGHT until the player passes x, at most n frames, or the level ends. */
    static void walk(int key, int x, int n) {
        canvas.keyPressed(key);
        // Stops after n frames, once the player is past x in the walking direction, or when play
        // (state 8) ends.
        for (int i = 0; i < n && (key == RIGHT ? GameCanvas.player.x < x : GameCanvas.player.x > x) && state() == 8; i++) {
            frames(1);
        }
        canvas.keyReleased(key);
        frames(1);
    }

    /** Strikes until the actor with this id is gone, at most n times. */
    static void fight(int id, int n) {
        for (int i = 0; i < n && GameCanvas.findObjectById(id) != null; i++) {
            strike();
        }
    }

    /** Paints frames until the canvas reaches state, at most limit of them. */
    static void until(int state, int limit) {
        for (int i = 0; i < limit && state() != state; i++) {
            frames(1);
        }
        if (state() != state) {
            // Fails with the state reached, so a stuck menu shows where it stopped.
            throw new AssertionError("state " + state() + " after " + limit + " frames, not " + state);
        }
    }

    /** From a new canvas to the main menu, answering the sound question with sound. */
    static void toMenu(boolean sound) {
        start();
        // State 19 is the sound question: LEFT_SOFT answers with sound, RIGHT_SOFT without. FIRE
        // then leads on to the main menu, state 2.
        until(19, 200);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        frames(2);
        press(FIRE);
        until(2, 40);
        frames(1);
    }

    /**
     * From a new canvas through level select, at the first difficulty, to level n (0 to 5) in
     * play, with levels up to n unlocked, the bars open and the player standing.
     */
    static GameActor level(int n) {
        toMenu(false);
        set("levelCount", new Integer(n + 1));
        // Main-menu item 1 opens the difficulty menu, and the second FIRE takes its first item.
        press(DOWN);
        press(FIRE);
        press(FIRE);
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
        until(8, 40);
        // The 20 frames give the bars time to open and the player time to stand.
        frames(20);
        return GameCanvas.player;
    }

    /** Puts the player at x, y, the camera on it, and lets it settle for a few frames. */
    static GameActor put(int x, int y) {
        GameCanvas.player.x = x;
        GameCanvas.player.y = y;
        GameCanvas.updateCamera(GameCanvas.snapFlag);
        // Six frames let the player land and the game react to the new place.
        frames(6);
        return GameCanvas.player;
    }

    /** The first actor of a kind that is still in the level. */
    static GameActor find(int kind) {
        return find(kind, -1);
    }

    /** The first actor of a kind in a state (-1: any) that is still in the level. */
    static GameActor find(int kind, int state) {
        // Only the first objectCount slots are scanned; null slots are skipped.
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            GameActor a = GameCanvas.objects[i];
            if (a != null && a.kind == kind && (state < 0 || a.state == state)) {
                return a;
            }
        }
        return null;
    }

    /** Paints frames until the player is in state, at most n; tells whether it got there. */
    static boolean reach(int state, int n) {
        for (int i = 0; i < n && GameCanvas.player.state != state; i++) {
            frames(1);
        }
        return GameCanvas.player.state == state;
    }

    /** Attacks when the player stands, else lets a frame pass. */
    static void strike() {
        // The player attacks only from states 0 and 1; in any other state FIRE is not pressed and
        // one frame passes instead.
        if (GameCanvas.player.state == 0 || GameCanvas.player.state == 1) {
            press(FIRE);
        } else {
            frames(1);
        }
    }

    static int health() {
        // Slot 3 of playerStats is health.
        return GameActor.playerStats[3];
    }

    static int state() {
        return ((Integer) get("state")).intValue();
    }

    /** A private static of the canvas. */
    static Object get(String name) {
        try {
            // getDeclaredField reaches private fields; get(null) works because the field is
            // static.
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a private static method of the canvas. */
    static Object call(String name, Class[] types, Object[] args) {
        try {
            java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the reflection wrapper so the game's own exception is the cause.
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Redraws the screen and paints n frames into a Graphics that keeps the texts drawn, on screen
     * and into the canvas's back buffer; returns them one a line.
     */
    static String text(int n) {
        Recorder recorder = new Recorder();
        // The recorder stands in for the back buffer so texts drawn there are kept. needRedraw
        // makes the paint draw unchanged texts again. The old buffer is put back afterwards.
        Object buffer = get("bufferGraphics");
        set("bufferGraphics", recorder);
        set("needRedraw", Boolean.TRUE);
        for (int i = 0; i < n; i++) {
            canvas.paint(recorder);
        }
        set("bufferGraphics", buffer);
        return recorder.text.toString();
    }

    /** A Graphics that draws nothing and keeps the texts. */
    static final class Recorder extends Graphics {
        final StringBuffer text = new StringBuffer();
        int lastY;
        /**
         * Keeps the font that was set, so getFont returns it as a real Graphics would.
         */
        private Font font = Font.getDefaultFont();

        public void drawString(String s, int x, int y, int anchor) {
            // Empty strings are skipped, so no line is blank; lastY holds the y of the last text
            // kept.
            if (s.length() > 0) {
                text.append(s).append('\n');
                lastY = y;
            }
        }

        public void setFont(Font f) {
            font = f;
        }

        public Font getFont() {
            return font;
        }

        /**
         * The remaining operations draw nothing; only text matters here.
         */
        public void setClip(int x, int y, int w, int h) {
        }

        public void clipRect(int x, int y, int w, int h) {
        }

        public void setColor(int rgb) {
        }

        public void setColor(int r, int g, int b) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawLine(int x0, int y0, int x1, int y1) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
        }

        public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        }
    }

    /** The colour of a pixel of the last frame. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte and leaves 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
