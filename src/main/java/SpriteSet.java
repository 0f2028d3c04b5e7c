import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite set, a tileset or the font. A set is one image cut into frames, and animations that
 * list frames with their delays in ticks (0 holds the frame). Every frame has two boxes relative
 * to the position it is drawn at: box 0 is the body and box 1 the attack; a zero-size box hits
 * nothing. Flags bit 0 mirrors a frame and its boxes. Text is drawn with the phone's own fonts;
 * '{' and '}' in a text turn its highlight on and off and are not drawn. Every draw sets the clip
 * to what it draws, and leaves it there.
 *
 * Layout, little-endian: frame count (2 bytes); per frame 14 signed shorts: image x, y, width,
 * height, draw offset x, y, body box x0, y0, x1, y1, attack box x0, y0, x1, y1; animation count
 * (2 bytes); per animation a count byte and that many frame and delay bytes; the rest of the
 * data is the image as PNG, or nothing.
 */
final class SpriteSet {
    /** Lines drawWrapped shows from firstLine on; 0 shows them all. */
    static int linesPerPage;
    static int firstLine;
    /** Lines of the last text drawWrapped wrapped. */
    static int lineCount;
    private static final int TEXT_WIDTH = 120;
    private static final int TEXT_COLOUR = 0xFFFFFF;
    private static final int HIGHLIGHT_COLOUR = 0xFFCC00;

    private Image image;
    private short[] frames;
    private byte[][] animations;
    private int font;

    /**
     * Reads a set from data at offset. mode is the set's entry in the canvas's tables of sprite
     * and tileset kinds; this layout is the same for all of them.
     */
    void load(byte[] data, int offset, byte mode) {
        int pos = offset;
        // Each frame takes 14 shorts, so field k of frame n is frames[n * 14 + k]. Three frames
        // give a table of 42.
        frames = new short[readShort(data, pos) * 14];
        pos += 2;
        for (int i = 0; i < frames.length; i++, pos += 2) {
            frames[i] = (short) readShort(data, pos);
        }
        // The animation count is read unsigned, so it can go up to 65535.
        animations = new byte[readShort(data, pos) & 0xFFFF][];
        pos += 2;
        for (int i = 0; i < animations.length; i++) {
            // Each step is a frame byte and a delay byte, so a count of 3 copies 6 bytes.
            animations[i] = new byte[(data[pos++] & 0xFF) * 2];
            System.arraycopy(data, pos, animations[i], 0, animations[i].length);
            pos += animations[i].length;
        }
        // With no bytes left the set has no image. Frames are then never drawn, but their boxes
        // still work.
        if (pos < data.length) {
            image = Image.createImage(data, pos, data.length - pos);
        }
    }

    private static int readShort(byte[] data, int pos) {
        // The low byte comes first and the high byte keeps its sign, so the bytes 0x10, 0xFF read
        // as -240.
        return (short) (data[pos] & 0xFF | data[pos + 1] << 8);
    }

    void release() {
        image = null;
        frames = null;
        animations = null;
    }

    int frameCount(int animation) {
        return animations[animation].length / 2;
    }

    int frameDelay(int animation, int frame) {
        return animations[animation][frame * 2 + 1] & 0xFF;
    }

    /** Draws frame number frame of the set at x, y less the camera. */
    void drawFrameAt(Graphics g, int frame, int x, int y, int flags, int cameraX, int cameraY) {
        int f = frame * 14;
        int width = frames[f + 2];
        int height = frames[f + 3];
        // A frame of zero or negative size is blank. Nothing is drawn and the clip is left as it
        // was.
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        int dx = frames[f + 4];
        if ((flags & 1) != 0) {
            // Mirroring flips the offset about x. With offset -4 and width 10 the image covers x-6
            // to x+4 instead of x-4 to x+6.
            dx = -dx - width;
        }
        x += dx - cameraX;
        y += frames[f + 5] - cameraY;
        g.setClip(x, y, width, height);
        g.drawRegion(image, frames[f], frames[f + 1], width, height, (flags & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draws step frame of an animation. */
    void drawFrame(Graphics g, int animation, int frame, int x, int y, int flags, int cameraX, int cameraY) {
        drawFrameAt(g, animations[animation][frame * 2] & 0xFF, x, y, flags, cameraX, cameraY);
    }

    void drawTile(Graphics g, int tile, int x, int y, int flags) {
        drawFrameAt(g, tile, x, y, flags, 0, 0);
    }

    /** Box box of frame number frame, mirrored by flags bit 0, moved by x and y. */
    void getBounds(int[] out, int frame, int box, int flags, int x, int y) {
        // Fields 6 to 9 are the body box and 10 to 13 the attack box.
        int b = frame * 14 + 6 + box * 4;
        int x0 = frames[b];
        int x1 = frames[b + 2];
        if ((flags & 1) != 0) {
            // The edges are negated and swapped so that x0 stays the left one: 2..8 becomes
            // -8..-2. y is not mirrored.
            x0 = -x1;
            x1 = -frames[b];
        }
        out[0] = x + x0;
        out[1] = y + frames[b + 1];
        out[2] = x + x1;
        out[3] = y + frames[b + 3];
    }

    void getBounds(int[] out, int animation, int frame, int box, int flags, int x, int y) {
        getBounds(out, animations[animation][frame * 2] & 0xFF, box, flags, x, y);
    }

    /** The body box that holds every frame of an animation. */
    void getBounds(int[] out, int animation) {
        int[] box = new int[4];
        for (int i = 0; i < frameCount(animation); i++) {
            getBounds(box, animation, i, 0, 0, 0, 0);
            for (int j = 0; j < 4; j++) {
                // The first frame sets the box and later frames only widen it, taking smaller x0
                // and y0 and larger x1 and y1. An animation with no frames leaves out untouched.
                if (i == 0 || (j < 2 ? box[j] < out[j] : box[j] > out[j])) {
                    out[j] = box[j];
                }
            }
        }
    }

    /** 0 is the small plain font, 1 the larger bold one. */
    void setFont(int font) {
        this.font = font;
    }

    int getFont() {
        return font;
    }

    private Font phoneFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, font == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, font == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    }

    private static int textWidth(Font f, String text) {
        int width = 0;
        int start = 0;
        // Braces are skipped, so "a{b}c" measures as "abc". Running to length itself measures the
        // last part.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '{' || text.charAt(i) == '}') {
                width += f.substringWidth(text, start, i - start);
                start = i + 1;
            }
        }
        return width;
    }

    /** One line of text at the anchor point, with MIDP's anchors, VCENTER included. */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        Font f = phoneFont();
        if ((anchor & Graphics.HCENTER) != 0) {
            // The text is centred on its drawn width, braces excluded.
            x -= textWidth(f, text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(f, text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= f.getBaselinePosition();
        }
        g.setFont(f);
        g.setColor(TEXT_COLOUR);
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            // A '}' stands in at the end. It flushes the last part and leaves the colour plain for
            // the next call.
            char c = i < text.length() ? text.charAt(i) : '}';
            if (c == '{' || c == '}') {
                String part = text.substring(start, i);
                g.setClip(x, y, f.stringWidth(part), f.getHeight());
                g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
                x += f.stringWidth(part);
                // '{' turns the next part highlighted and '}' plain. Braces do not nest.
                g.setColor(c == '{' ? HIGHLIGHT_COLOUR : TEXT_COLOUR);
                start = i + 1;
            }
        }
    }

    /**
     * Wraps text to the screen's width, breaking at spaces and at '\n', and draws the lines, or
     * only linesPerPage of them from firstLine on. The anchor places the block. Returns the height
     * of the lines drawn; with no Graphics it only measures.
     */
    int drawWrapped(Graphics g, String text, int x, int y, int anchor) {
        Font f = phoneFont();
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        boolean highlight = false;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            // The end counts as '\n' so the last line is added. A text ending in '\n' therefore
            // ends with an empty line.
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c != ' ' && c != '\n') {
                continue;
            }
            String word = text.substring(start, i);
            // A word joins the line only if the line still fits TEXT_WIDTH with it. The first word
            // of a line is always taken, so a word wider than 120 pixels gets a line of its own.
            if (line.length() > 0 && textWidth(f, line + " " + word) > TEXT_WIDTH) {
                lines.addElement(line.toString());
                line.setLength(0);
                // A highlight still open at the break is reopened, since drawString starts every
                // line plain.
                if (highlight) {
                    line.append('{');
                }
            }
            // No space goes after a lone reopened '{'.
            if (line.length() > 0 && !line.toString().equals("{")) {
                line.append(' ');
            }
            line.append(word);
            // Whichever brace comes last in the word decides whether the highlight carries into
            // the next line.
            if (word.lastIndexOf('{') > word.lastIndexOf('}')) {
                highlight = true;
            } else if (word.lastIndexOf('}') > word.lastIndexOf('{')) {
                highlight = false;
            }
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                // A hard break ends the highlight, so the next line is not reopened.
                highlight = false;
            }
            start = i + 1;
        }
        // This counts every line, not only those on the page.
        lineCount = lines.size();
        int first = linesPerPage > 0 ? firstLine : 0;
        int last = linesPerPage > 0 ? Math.min(lineCount, firstLine + linesPerPage) : lineCount;
        // Lines sit one pixel closer than the font's height.
        int lineHeight = f.getHeight() - 1;
        // If firstLine is past the end the height is 0 and nothing is drawn.
        int height = Math.max(0, last - first) * lineHeight;
        if (g == null) {
            return height;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = first; i < last; i++) {
            // The block's vertical place is already applied, so each line keeps only the
            // horizontal part of anchor and is drawn from its top.
            drawString(g, (String) lines.elementAt(i), x, y + (i - first) * lineHeight, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP);
        }
        return height;
    }
}
