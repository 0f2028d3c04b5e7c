import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the game's resources from the plain text sources in data/ into src/main/resources:
 * the placeholder images and the packs /1 (font, HUD, player), /2 (actor sprites), /3 (levels),
 * /5 (text tables), /6 (tilesets) and /7 (sounds). Run from the project root:
 * java tools/Pack.java
 *
 * A pack starts with the index one past its last entry, the segment count and each segment's
 * first entry index (little-endian shorts). Segment 0 follows in the same file, and segment N in
 * the file pack.N: a table of absolute offsets (little-endian ints), one per entry and one for
 * the end, then the entries, each behind one prefix byte.
 */
public class Pack {
    static final Path DATA = Paths.get("data");
    static final Path OUT = Paths.get("src/main/resources");
    /** A segment holds entries up to this many bytes, and always at least one entry. */
    static final int SEGMENT_BYTES = 4096;
    /** Map characters and the collision values they stand for. */
    static final String MAP_CHARS = ".2n=\\/abcd_L#W^rABCD";
    /**
     * Read by position with MAP_CHARS: '#' at index 12 maps to 18. Both must stay the same length;
     * "\\" in the string is one backslash.
     */
    static final int[] MAP_VALUES = {0, 2, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 24, 25, 26, 27};

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        // Each line: file name, width, height and a hex colour.
        for (String line : lines(DATA.resolve("images.txt"))) {
            String[] f = line.split("\\s+");
            Files.write(OUT.resolve(f[0]), png(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3], 16)));
        }
        writePack("1", sprites("font", "hud", "player"));
        // An entry's index is its place in the list, so kind9 is entry 7.
        writePack("2", sprites("kind1", "kind2", "kind3", "kind4", "kind5", "kind6", "kind7", "kind9"));
        writePack("3", levels());
        List<byte[]> texts = new ArrayList<>();
        for (int i = 0; i <= 6; i++) {
            texts.add(textTable(DATA.resolve("text/" + i + ".txt")));
        }
        writePack("5", texts);
        writePack("6", sprites("tiles0", "tiles1", "tiles2"));
        writePack("7", sounds(DATA.resolve("sounds.txt")));
    }

    /** The lines of a source file without blank lines and comments ("# " and on). */
    static List<String> lines(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // Only "# " with a space marks a comment, so a map row that begins with the solid tile
            // '#' is kept.
            if (!line.trim().isEmpty() && !line.startsWith("# ")) {
                out.add(line);
            }
        }
        return out;
    }

    static byte[] png(int width, int height, int colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void writePack(String name, List<byte[]> entries) throws IOException {
        // Old segment files go first, so a pack that now needs fewer segments leaves none behind;
        // segment 0 is simply overwritten.
        try (DirectoryStream<Path> old = Files.newDirectoryStream(OUT, name + ".*")) {
            for (Path p : old) {
                Files.delete(p);
            }
        }
        List<Integer> starts = new ArrayList<>();
        int size = 0;
        for (int i = 0; i < entries.size(); i++) {
            // Each entry takes its length plus the prefix byte; the offset table is not counted.
            // Entries of 3000, 1000 and 500 bytes take 3001+1001=4002, and 4503 would pass 4096,
            // so segments start at 0 and 2. An entry over 4096 still gets a segment to itself.
            if (i == 0 || size + entries.get(i).length + 1 > SEGMENT_BYTES) {
                starts.add(i);
                size = 0;
            }
            size += entries.get(i).length + 1;
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // The entry count is the index one past the last entry.
        le(header, entries.size(), 2);
        le(header, starts.size(), 2);
        for (int s : starts) {
            le(header, s, 2);
        }
        for (int s = 0; s < starts.size(); s++) {
            int end = s + 1 < starts.size() ? starts.get(s + 1) : entries.size();
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            if (s == 0) {
                file.write(header.toByteArray());
            }
            // Offsets are absolute in the file, so segment 0 counts its header. Two entries in one
            // segment: 6 header bytes and 3 table ints put the first entry at 18.
            int offset = file.size() + (end - starts.get(s) + 1) * 4;
            for (int i = starts.get(s); i <= end; i++) {
                le(file, offset, 4);
                if (i < end) {
                    offset += entries.get(i).length + 1;
                }
            }
            for (int i = starts.get(s); i < end; i++) {
                // The prefix byte is always 0.
                file.write(0);
                file.write(entries.get(i));
            }
            Files.write(OUT.resolve(s == 0 ? name : name + "." + s), file.toByteArray());
        }
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Little-endian; write keeps the low byte, so a negative short such as -6 comes out as
            // 0xFA 0xFF.
            out.write(value >> 8 * i);
        }
    }

    static List<byte[]> sprites(String... names) throws IOException {
        List<byte[]> out = new ArrayList<>();
        for (String name : names) {
            out.add(sprite(DATA.resolve("sprites/" + name + ".txt")));
        }
        return out;
    }

    /**
     * A sprite source: "colour RRGGBB"; "frame w h dx dy" and the body and attack boxes (x0 y0 x1
     * y1 each), one line a frame; "anim N frame:delay ..." or "anim N-M ..." for several
     * animations alike. Every animation up to the last one must be given.
     */
    static byte[] sprite(Path file) throws IOException {
        int colour = 0;
        List<short[]> frames = new ArrayList<>();
        List<String[]> animations = new ArrayList<>();
        for (String line : lines(file)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("colour")) {
                colour = Integer.parseInt(f[1], 16);
            } else if (f[0].equals("frame")) {
                // Values 0 and 1 stay zero; the twelve given values fill 2 to 13.
                short[] frame = new short[14];
                for (int i = 0; i < 12; i++) {
                    frame[i + 2] = Short.parseShort(f[i + 1]);
                }
                frames.add(frame);
            } else if (f[0].equals("anim")) {
                String[] range = f[1].split("-");
                int last = Integer.parseInt(range[range.length - 1]);
                for (int n = Integer.parseInt(range[0]); n <= last; n++) {
                    // Animations must be numbered from 0 without gaps or repeats; a range adds the
                    // same steps under each number.
                    if (n != animations.size()) {
                        throw new IOException(file + ": animation " + n + " out of order");
                    }
                    animations.add(f);
                }
            } else {
                throw new IOException(file + ": " + line);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, frames.size(), 2);
        int width = 0;
        int height = 0;
        for (short[] frame : frames) {
            for (short v : frame) {
                le(out, v, 2);
            }
            // The image is as wide and high as the largest frame.
            width = Math.max(width, frame[2]);
            height = Math.max(height, frame[3]);
        }
        le(out, animations.size(), 2);
        for (String[] f : animations) {
            // Step count: the words after "anim" and the number or range.
            out.write(f.length - 2);
            for (int i = 2; i < f.length; i++) {
                String[] step = f[i].split(":");
                if (Integer.parseInt(step[0]) >= frames.size()) {
                    throw new IOException(file + ": no frame " + step[0]);
                }
                out.write(Integer.parseInt(step[0]));
                out.write(Integer.parseInt(step[1]));
            }
        }
        // No image when every frame has zero width or height.
        if (width > 0 && height > 0) {
            out.write(png(width, height, colour));
        }
        return out.toByteArray();
    }

    /** A text source: "index text" a line, with \n for a line break. Missing entries are empty. */
    static byte[] textTable(Path file) throws IOException {
        List<String> entries = new ArrayList<>();
        for (String line : lines(file)) {
            int space = line.indexOf(' ');
            // A line with only an index gives an empty entry; a later line with the same index
            // replaces an earlier one.
            int index = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            while (entries.size() <= index) {
                entries.add("");
            }
            entries.set(index, space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Six zero bytes lead the table.
        out.write(new byte[6]);
        out.writeShort(entries.size());
        for (String s : entries) {
            // writeUTF puts a two-byte length before the modified UTF-8 bytes and throws past
            // 65535 bytes.
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    /**
     * Levels 0 to 5 from data/levels/N.txt: a "map" line and the rows of the map, one character
     * a tile (MAP_CHARS), then an "actors" line and one actor a line: kind, id, x, y, state,
     * flags and the kind's own values from record index 7 on. Entry N is the level's backdrop
     * layer, entries 6+3N its actors, 7+3N its collision map and 8+3N its drawn tiles.
     */
    static List<byte[]> levels() throws IOException {
        List<byte[]> backdrops = new ArrayList<>();
        List<byte[]> rest = new ArrayList<>();
        for (int n = 0; n < 6; n++) {
            List<String> rows = new ArrayList<>();
            ByteArrayOutputStream actors = new ByteArrayOutputStream();
            boolean inMap = false;
            for (String line : lines(DATA.resolve("levels/" + n + ".txt"))) {
                if (line.equals("map") || line.equals("actors")) {
                    inMap = line.equals("map");
                } else if (inMap) {
                    rows.add(line);
                } else {
                    String[] f = line.trim().split("\\s+");
                    // The count of shorts in the record: the fields plus the zero inserted at
                    // index 4. "1 70 100 200 0 0" gives 7: kind, id, x, y, 0, state, flags.
                    actors.write(f.length + 1);
                    for (int i = 0; i < f.length; i++) {
                        if (i == 4) {
                            le(actors, 0, 2);
                        }
                        le(actors, Integer.parseInt(f[i]), 2);
                    }
                }
            }
            int width = rows.get(0).length();
            int height = rows.size();
            // The backdrop stays blank after its two size bytes.
            byte[] backdrop = new byte[2 + width * height];
            byte[] collision = new byte[2 + width * height];
            byte[] tiles = new byte[2 + width * height];
            // Width and height take one byte each.
            backdrop[0] = collision[0] = tiles[0] = (byte) width;
            backdrop[1] = collision[1] = tiles[1] = (byte) height;
            for (int y = 0; y < height; y++) {
                if (rows.get(y).length() != width) {
                    throw new IOException("level " + n + ": row " + y + " is not " + width + " wide");
                }
                for (int x = 0; x < width; x++) {
                    int c = MAP_CHARS.indexOf(rows.get(y).charAt(x));
                    if (c < 0) {
                        throw new IOException("level " + n + ": unknown tile at " + x + "," + y);
                    }
                    collision[2 + x + y * width] = (byte) MAP_VALUES[c];
                    tiles[2 + x + y * width] = (byte) tile(MAP_VALUES[c]);
                }
            }
            backdrops.add(backdrop);
            rest.add(actors.toByteArray());
            rest.add(collision);
            rest.add(tiles);
        }
        // Backdrops 0 to 5 first, then each level's three entries, giving the 6+3N order.
        backdrops.addAll(rest);
        return backdrops;
    }

    /** The tileset tile drawn for a collision value: 0 solid, 1 spikes, 2 net, 3 slope, 4 thin floor; 0xFF none. */
    static int tile(int collision) {
        switch (collision) {
        case 0:
        case 2:
            return 0xFF;
        case 7:
            return 2;
        case 16:
            return 4;
        case 20:
            return 1;
        default:
            // Slopes 10 to 15 and values from 24 up draw tile 3; the rest, such as 18 for '#',
            // draw solid 0.
            return collision >= 10 && collision <= 15 || collision >= 24 ? 3 : 0;
        }
    }

    /**
     * Sounds from "index program ticks note ..." lines: a standard MIDI file of one track, each
     * note (a MIDI number, or - for a rest) lasting ticks at 96 a beat.
     */
    static List<byte[]> sounds(Path file) throws IOException {
        List<byte[]> out = new ArrayList<>();
        for (String line : lines(file)) {
            String[] f = line.trim().split("\\s+");
            int length = Integer.parseInt(f[2]);
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // Program change on channel 0 at delta 0.
            track.write(new byte[] {0, (byte) 0xC0, (byte) Integer.parseInt(f[1])});
            int wait = 0;
            for (int i = 3; i < f.length; i++) {
                if (f[i].equals("-")) {
                    // A rest adds its ticks to the delay before the next note; rests at the end
                    // delay the end of the track.
                    wait += length;
                    continue;
                }
                int note = Integer.parseInt(f[i]);
                varLength(track, wait);
                // Note on at velocity 100, and note off length ticks later.
                track.write(new byte[] {(byte) 0x90, (byte) note, 100});
                varLength(track, length);
                track.write(new byte[] {(byte) 0x80, (byte) note, 0});
                wait = 0;
            }
            varLength(track, wait);
            track.write(new byte[] {(byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream midi = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(midi);
            d.writeBytes("MThd");
            d.writeInt(6);
            // Format 0, one track, 96 ticks a beat.
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            d.writeInt(track.size());
            d.write(track.toByteArray());
            out.add(midi.toByteArray());
        }
        return out;
    }

    static void varLength(ByteArrayOutputStream out, int value) {
        // MIDI variable-length number: seven bits a byte, high bit set on all but the last, at
        // most four bytes. 200 gives 0x81 0x48.
        int shift = 21;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | value >> shift & 0x7F);
        }
        out.write(value & 0x7F);
    }
}
