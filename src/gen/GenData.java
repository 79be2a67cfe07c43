/*
 * GenData: writes the game's placeholder data set into src/main/resources/.
 *
 * Run from the project root with a plain JDK 17:   java src/gen/GenData.java
 *
 * Inputs (plain UTF-8 text, beside this file):
 *   src/gen/strings.txt  one string per line, line N (0-based) = string id N  -> /font.bin
 *   src/gen/dialogs.txt  a line "#N ..." starts dialog N (N must be the next id); every other
 *                        non-blank line not starting with '#' is one dialog line: a 2-char talker
 *                        id ("30", "06", "-1", ...) + text + [tag=value] tags  -> /dialog.bin
 * Everything else is generated here: blank placeholder PNGs (a dim fill per id with a lighter
 * 1-px border per cell), a short MIDI tune, the sprite/scene/map tables. All formats are the
 * ones the game's readers expect (big-endian; containers = u16 N, N x u32 end offsets, payloads).
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Builds the game's resource files under src/main/resources from two text inputs and from content
 * made here, in the order main calls the writers. Most binary files are assembled in memory by
 * bytes(), which runs a lambda against a DataOutputStream. Many are then wrapped by container() as
 * a count, cumulative end offsets and the payloads back to back. Each scene(s) call fills a set of
 * the actor kinds it places, and addi() turns those sets into per-scene image and animation
 * bitmasks, so scn.bin has to be built before addi.bin. Every animation kind shares one 15-frame
 * table, and actions() picks a per-kind action list.
 */
public class GenData {
    static final File OUT = new File("src/main/resources");
    static final Path SRC = Paths.get("src/gen");

    // ---- scene-side constants ----
    static final int SCENES = 60, ANIMS = 72, IMAGES = 256, TILE = 16, TILESET = 1;
    /**
     * Kinds double as animation indexes, and kind k draws image group animImage(k), so the 72
     * kinds use groups 160..231, inside the 256 groups of img.bin.
     */
    static final int PLAYER = 1, ITEM = 38, BOSS_ACTOR = 35, BOSS_OBJ = 53, RUNNER = 54, PROP = 63, START = 15;
    /**
     * A scene listed here gets no enemies and no item even when stateType gives it type 1. A kind
     * in the second array gets the pose-only action list in actions().
     */
    static final int[] CUTSCENE_SCENES = {1, 3, 24, 31, 35, 40, 42, 50, 51, 59};
    static final int[] CUTSCENE_KINDS = {43, 44, 45, 46, 47, 48, 49, 50, 68, 69, 70, 71};
    /**
     * addi() marks the images of these kinds in every scene of a given type: GROUP_A for type 0,
     * GROUP_B for type 2, GROUP_C for type 4, and OTHER for all other types.
     */
    static final int[] GROUP_A = {18, 19, 20, 21, 22, 23, 24, 25, 26}, GROUP_B = {35, 40, 41, 55, 53},
            GROUP_C = {54, 40, 41, 63, 53}, OTHER = {31, 54, 57};                   // SceneManager forced anims
    /**
     * These are raw image group numbers, not kinds: FORCED_NORMAL goes into type-0 scenes and
     * FORCED_OTHER into every other type.
     */
    static final int[] FORCED_NORMAL = {9, 16, 18, 19, 20, 21, 22, 79, 147}, FORCED_OTHER = {95, 106, 117};
    /**
     * Example: kind 14 uses group 174, and kind 54 uses group 214.
     */
    static int animImage(int kind) { return 160 + kind; }                          // SceneManager image of kind

    public static void main(String[] args) throws IOException {
        // Set before the first AWT or ImageIO call so that BufferedImage and Color work without a
        // display.
        System.setProperty("java.awt.headless", "true");
        OUT.mkdirs();
        writeImageLoaderImages();
        writeFont();
        writeSound();
        writeSceneImages();
        write("mod.bin", container(List.of(modTable())));
        byte[] anims = animBin();
        write("anim.bin", container(List.of(anims)));
        write("map.bin", container(List.of(fightMap(), bossMap(), runnerMap(), bonusMap())));
        List<byte[]> scn = new ArrayList<>();
        List<Set<Integer>> kinds = new ArrayList<>();
        // A TreeSet keeps each scene's kinds sorted; the list index is the scene number that
        // addi() reads back.
        for (int s = 0; s < SCENES; s++) { Set<Integer> k = new TreeSet<>(); scn.add(scene(s, k)); kinds.add(k); }
        write("scn.bin", container(scn));
        write("addi.bin", container(List.of(addi(kinds))));
        writeDialogs();
        // The rain strips are one 8x4 cell each, while zh is split into six 8x8 cells.
        png("rain0", 8, 4, 200, 8, 4); png("rain1", 8, 4, 201, 8, 4); png("rain2", 8, 4, 202, 8, 4);
        png("zh", 48, 8, 203, 8, 8);
        // The count covers every entry in the folder, including files left there by earlier runs.
        System.out.println("wrote " + OUT.list().length + " files to " + OUT);
    }

    // ================= binary helpers =================
    interface Body { void write(DataOutputStream d) throws IOException; }

    /**
     * The lambda writes into a memory buffer, so the only IOException that can come through is one
     * raised by the lambda's own file reads.
     */
    static byte[] bytes(Body b) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        b.write(d);
        d.flush();
        return bo.toByteArray();
    }

    /** SceneManager.openResource container: u16 N, N x u32 END offsets, payloads back to back. */
    static byte[] container(List<byte[]> parts) throws IOException {
        return bytes(d -> {
            d.writeShort(parts.size());
            int end = 0;
            // Offsets are cumulative ends measured from the start of the payloads. Example: parts
            // of 3 and 5 bytes give header 2, 3, 8, then 8 payload bytes, 18 bytes in all.
            for (byte[] p : parts) { end += p.length; d.writeInt(end); }
            for (byte[] p : parts) d.write(p);
        });
    }

    static void write(String name, byte[] data) throws IOException {
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(new File(OUT, name).toPath(), data);
    }

    // ================= PNG placeholders =================
    static int dim(int id) { return Color.HSBtoRGB((id * 0.618034f) % 1f, 0.55f, 0.38f); }
    /**
     * Both colours take hue id * 0.618034 mod 1, so id 1 gives 0.618 and id 2 gives 0.236, and
     * nearby ids land far apart. The border shares the fill's hue but has less saturation and more
     * brightness.
     */
    static int light(int id) { return Color.HSBtoRGB((id * 0.618034f) % 1f, 0.40f, 0.80f); }

    /** Plain fill in colour `id`, with a lighter 1-px border around each cellW x cellH cell. */
    static void png(String name, int w, int h, int id, int cellW, int cellH) throws IOException {
        // A columnStep of 0 gives every cell the same colour.
        png(name, w, h, id, cellW, cellH, 0);
    }

    /** The same with colour id + columnStep * (cell column), so the cells of a column share one colour. */
    static void png(String name, int w, int h, int id, int cellW, int cellH, int columnStep) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Example for t7 (360x200, 40-px cells, step 100): column 0 uses colour 7, column
                // 1 uses 107 and column 8 uses 807, and all five rows of a column match.
                int cx = x % cellW, cy = y % cellH, c = id + columnStep * (x / cellW);
                // A pixel is border when it lies on the first or last row or column of its cell;
                // with a 1-px cell every pixel is border.
                boolean edge = cx == 0 || cy == 0 || cx == cellW - 1 || cy == cellH - 1;
                img.setRGB(x, y, edge ? light(c) : dim(c));
            }
        ImageIO.write(img, "png", new File(OUT, name + ".png"));
    }

    /** ImageLoader ids 0..127: /imageText.bin names "t<id>" and /t<id>.png at the layout sizes. */
    static void writeImageLoaderImages() throws IOException {
        write("imageText.bin", bytes(d -> {
            // The count must equal the loop's 128 entries; writeUTF writes each name as a u16
            // length plus modified UTF-8.
            d.writeShort(128);
            for (int i = 0; i < 128; i++) d.writeUTF("t" + i);
        }));
        for (int i = 0; i < 128; i++) {
            // Any id not listed below is a single 60x24 cell.
            int w = 60, h = 24, cw = 0, ch = 0;                    // cw/ch: frame cell size (0 = whole)
            switch (i) {
                case 0: w = 8; h = 8; break;                        // GameScene panel corner
                case 6: w = 104; h = 12; cw = 8; break;             // 13 digit frames: 0-9 + - x
                // continue skips the shared png call at the end of the loop, because this id needs
                // the overload that varies colour by column.
                case 7: png("t7", 360, 200, 7, 40, 40, 100); continue;  // portraits: 9 icons (one colour each) x 5 expressions
                case 73: w = 48; h = 12; cw = 12; break;            // 4 arrows: left right up down
                case 1: w = 200; h = 40; cw = 20; break;            // 10 columns
                case 2: case 3: w = 120; h = 120; break;            // same size (pixel blend 2 -> 3)
                case 4: case 12: w = 100; h = 100; break;           // 40 + h12 + h71 + 10 < 180
                case 13: w = 200; h = 40; break;
                case 14: w = 100; h = 90; ch = 30; break;           // 3 rows
                case 16: w = 216; h = 16; cw = 36; break;           // 6 softkey frames
                case 18: case 28: w = 120; h = 24; break;
                case 25: w = 200; h = 20; break;
                case 26: w = 120; h = 60; break;
                case 31: case 32: w = 160; h = 80; break;
                case 52: w = 48; h = 16; cw = 16; break;            // GameScene.frameCount = 3
                case 71: w = 160; h = 12; break;
                case 72: w = 80; h = 20; cw = 20; break;            // 4 frames
                case 75: w = 32; h = 32; break;
                // A fresh TYPE_INT_RGB image is all zeros, which is why this one needs no drawing.
                case 5: ImageIO.write(new BufferedImage(24, 8, BufferedImage.TYPE_INT_RGB), "png", new File(OUT, "t5.png")); continue;  // shadow: plain black
                // None of the explicit cases falls in 59..70, so these twelve ids reach this
                // branch.
                default: if (i >= 59 && i <= 70) { w = 200; h = 120; }
            }
            // A cell size of 0 stands for the whole image. Example: id 2 becomes one bordered
            // 120x120 rectangle.
            png("t" + i, w, h, i, cw == 0 ? w : cw, ch == 0 ? h : ch);
        }
    }

    // ================= strings, sound, dialogs =================
    static List<String> lines(String file) throws IOException {
        // The whole file is read at once with line terminators removed; a missing file throws.
        return Files.readAllLines(SRC.resolve(file), StandardCharsets.UTF_8);
    }

    static void writeFont() throws IOException {
        List<String> s = lines("strings.txt");
        // String ids up to 220 must exist, so the file needs at least 221 lines.
        if (s.size() < 221) throw new IllegalStateException("strings.txt needs >= 221 lines, has " + s.size());
        // Lengths here are counted in UTF-16 chars. writeUTF throws anything longer than 65535
        // encoded bytes.
        for (int i = 95; i <= 117; i++) if (s.get(i).length() > 255) throw new IllegalStateException("tip " + i + " > 255");
        // The string id is the line index, written as a u16 count followed by writeUTF strings.
        write("font.bin", bytes(d -> { d.writeShort(s.size()); for (String t : s) d.writeUTF(t); }));
    }

    static void writeDialogs() throws IOException {
        List<List<String>> dialogs = new ArrayList<>();
        for (String l : lines("dialogs.txt")) {
            if (l.isBlank()) continue;
            if (l.startsWith("#")) {
                // "#12 intro" yields "12". "# note" yields "note", and a bare "#" yields an empty
                // string; both fail the digit test and are skipped.
                String num = l.substring(1).trim().split("\\s+")[0];
                if (!num.matches("\\d+")) continue;                    // a plain comment
                // Ids must start at 0 and rise by one, so "#0" followed by "#2" stops the run.
                if (Integer.parseInt(num) != dialogs.size()) throw new IllegalStateException("dialog marker " + l + " out of order");
                dialogs.add(new ArrayList<>());
                continue;
            }
            // The parsed value is discarded; the call only rejects the line. "30" and "-1" pass,
            // "ab" throws NumberFormatException, and a line shorter than 2 chars throws
            // StringIndexOutOfBoundsException.
            Byte.parseByte(l.substring(0, 2));                         // the reader's talker-id check
            // A dialog line before the first "#N" marker makes get(-1) throw.
            dialogs.get(dialogs.size() - 1).add(l);
        }
        int total = dialogs.stream().mapToInt(List::size).sum();
        if (dialogs.size() < 90 || total < 76 || dialogs.stream().anyMatch(List::isEmpty))
            throw new IllegalStateException("need >= 90 non-empty dialogs and >= 76 lines");
        // Each line is stored whole, talker id and tags included, under a u16 dialog count and a
        // u16 line count per dialog.
        write("dialog.bin", bytes(d -> {
            d.writeShort(dialogs.size());
            for (List<String> dl : dialogs) { d.writeShort(dl.size()); for (String t : dl) d.writeUTF(t); }
        }));
    }

    /** One sound: a short format-0 MIDI tune, type 2, name "bgm". */
    static void writeSound() throws IOException {
        // 16 notes, each written as a note-on and a note-off event.
        int[] notes = {64, 67, 69, 67, 64, 62, 60, 62, 64, 64, 67, 72, 69, 67, 64, 60};
        // Every event begins with a one-byte delta time, which is valid because all the deltas
        // used are below 0x80.
        byte[] track = bytes(d -> {
            d.write(new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});   // tempo 500000 us
            d.write(new byte[]{0, (byte) 0xC0, 0x49});                               // program: flute
            for (int n : notes) {
                d.write(new byte[]{0, (byte) 0x90, (byte) n, 0x60});                 // note on
                d.write(new byte[]{0x60, (byte) 0x80, (byte) n, 0x40});              // 96 ticks later: off
            }
            d.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});                            // end of track
        });
        byte[] midi = bytes(d -> {
            // The header is 6 bytes long: format 0, one track, and 96 ticks per quarter, so each
            // 96-tick note lasts one quarter and the tune has no rests.
            d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
            d.writeBytes("MTrk"); d.writeInt(track.length); d.write(track);
        });
        byte[] name = "bgm".getBytes(StandardCharsets.US_ASCII);
        write("sound.bin", bytes(d -> {
            d.writeByte(1); d.writeShort(name.length); d.write(name);
            // The entry size counts the length int, the type byte and the MIDI data. Example: a
            // midi of L bytes gives L + 5.
            d.writeInt(4 + 1 + midi.length);
            d.writeInt(midi.length); d.writeByte(2); d.write(midi);
        }));
    }

    // ================= SceneManager images: img.bin, /i<group>.png, the tileset =================
    // Tile colours by type: 0 floor, 1 wall, 2/3 boss triggers, 4 exit, 5 ladder, 6 spike, 7 hazard.
    static final int[] TILE_RGB = {0x6B5A45, 0x34405A, 0x7A3A9A, 0xA03A7A, 0x2F8A3A, 0x9A7A2A, 0xB02828, 0xD0701A};

    static void writeSceneImages() throws IOException {
        write("img.bin", container(List.of(bytes(d -> {
            d.writeShort(IMAGES);
            // Example: group 3 is written as 0x0300; group 255 gives 0xFF00, which still fits in
            // the 16 bits writeShort keeps.
            for (int k = 0; k < IMAGES; k++) d.writeShort(k << 8);   // group k, variant 0 (no palette)
            d.writeShort(0);                                          // no palettes
        }))));
        // Each 64x64 image with 16x32 cells holds exactly the eight rectangles that modTable
        // describes.
        for (int g = 0; g < IMAGES; g++) if (g != TILESET) png("i" + g, 64, 64, g, 16, 32);  // mod rects are 16x32
        // The tileset is 8 tile types across and 4 variants down, 16 px each.
        BufferedImage ts = new BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB);      // 8x4 tiles
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 128; x++) {
                // Example: pixel (40, 20) lies in tile type 2, variant row 1.
                int type = x / TILE, row = y / TILE, cx = x % TILE, cy = y % TILE;
                Color c = new Color(TILE_RGB[type]);
                // Variant r is darkened r times, so row 3 is the darkest.
                for (int r = 0; r < row; r++) c = c.darker();         // rows 1..3: darker variants
                boolean edge = cx == 0 || cy == 0 || cx == TILE - 1 || cy == TILE - 1;
                ts.setRGB(x, y, (edge ? c.brighter() : c).getRGB());
            }
        ImageIO.write(ts, "png", new File(OUT, "i" + TILESET + ".png"));
    }

    // ================= mod.bin =================
    /** One table: 8 rects of 16x32 covering a 64x64 image (4 across, 2 down); rect f = frame f % 8. */
    static byte[] modTable() throws IOException {
        return bytes(d -> {
            d.writeShort(1);
            d.writeShort(8);
            // Rect r sits at (r % 4 * 16, r / 4 * 32). Example: r = 5 gives (16, 32), the second
            // cell of the lower half.
            for (int r = 0; r < 8; r++) { d.writeShort(r % 4 * 16); d.writeShort(r / 4 * 32); d.writeShort(16); d.writeShort(32); }
        });
    }

    // ================= anim.bin =================
    // The same 15 frames in every kind (rect = frame % 8). Per frame, relative to the feet, facing right
    // boxA hitBox, boxB attackBox (body / pick-up range), boxC strikeBox, attackOffset.
    static final byte[] HIT = {-10, -60, 10, 0}, BODY = {-12, -50, 12, 0}, STRIKE = {8, -50, 36, -30},
            PROP_BOX = {-12, -40, 12, 0}, NONE = {0, 0, 0, 0};
    /**
     * These are indexes into FRAMES, so the two lists must stay in the same order.
     */
    static final int F_STAND = 0, F_WALK1 = 1, F_WALK2 = 2, F_WIND = 3, F_STRIKE = 4, F_HURT = 5, F_DOWN = 6, F_DEAD = 7,
            F_LIFT = 8, F_OVER = 9, F_HOLD = 10, F_GRAB = 11, F_GRABUP = 12, F_THROW = 13, F_PROP = 14;
    static final byte[][] FRAMES = {fr(HIT, NONE, 0, 0), fr(HIT, NONE, 0, 0), fr(HIT, NONE, 0, 0), fr(HIT, NONE, 0, 0),
            fr(HIT, STRIKE, 0, 0), fr(HIT, NONE, 0, 0), fr(HIT, NONE, 0, 0), fr(NONE, NONE, 0, 0),
            fr(HIT, NONE, 10, -40), fr(HIT, NONE, 0, -50), fr(HIT, NONE, 16, 0), fr(HIT, STRIKE, 20, 0),
            fr(HIT, STRIKE, 20, -10), fr(HIT, STRIKE, 20, -30), fr(NONE, PROP_BOX, 0, 0)};
    /**
     * In action param 0, values below 254 name the next action, and these two mean hold on the
     * last step or loop; Actor reads them as END_HOLD and END_LOOP.
     */
    static final int LOOP = 255, HOLD = 254;
    static final byte[] REST = {20, 40, 15, 30};                     // action 0 [3..6]: getRestState(3..6)
    /** {kind, action, param index, value}: [3] jump launch speed, [4] depth acceleration. */
    static final int[][] PARAM_EXTRA = {{1, 47, 3, 7}, {1, 70, 3, 7}, {1, 74, 3, 7}, {1, 131, 3, 7}, {54, 6, 4, 1}};

    /**
     * Each frame is a 14-byte record: hit box, body box, strike box, then dx and dy for the hand,
     * which must fit in a signed byte. Actor.readBox treats a box whose right edge is not past its
     * left as empty, so NONE clears it.
     */
    static byte[] fr(byte[] hit, byte[] strike, int dx, int dy) {
        byte[] b = new byte[14];
        System.arraycopy(hit, 0, b, 0, 4);
        // This is a reference test. Passing NONE as the hit box also empties the body box, so
        // F_DEAD has no boxes and F_PROP has only its strike box.
        System.arraycopy(hit == NONE ? NONE : BODY, 0, b, 4, 4);
        System.arraycopy(strike, 0, b, 8, 4);
        b[12] = (byte) dx; b[13] = (byte) dy;
        return b;
    }

    /** One action: params [0..2] + steps (frame, ticks) pairs. */
    record Action(int next, int damage, int speed, int... steps) {}

    /**
     * The result is not a container. Each of the 72 kinds, in order, gets a u32 body length
     * followed by the body.
     */
    static byte[] animBin() throws IOException {
        return bytes(d -> {
            for (int k = 0; k < ANIMS; k++) {
                byte[] body = animBody(k);
                d.writeInt(body.length);                              // exact body size (no padding)
                d.write(body);
            }
        });
    }

    static byte[] animBody(int kind) throws IOException {
        List<Action> acts = actions(kind);
        int slots = 12;
        return bytes(d -> {
            d.writeByte(slots);
            // All 12 layer slots point at the kind's own image group.
            for (int s = 0; s < slots; s++) { d.writeShort(animImage(kind)); d.writeShort(0); }
            d.writeShort(FRAMES.length);
            for (int f = 0; f < FRAMES.length; f++) {
                d.writeByte(1);                                                  // one part
                // The rect index f % 8 selects one of modTable's eight rectangles, so frames 8..14
                // reuse rects 0..6.
                d.writeShort(0); d.writeShort(f % 8); d.writeShort(0); d.writeShort(-8); d.writeShort(-32);
                d.write(FRAMES[f]);
            }
            d.writeShort(acts.size());
            for (int a = 0; a < acts.size(); a++) {
                Action ac = acts.get(a);
                // The steps hold (frame, ticks) pairs, so their length must be even; each value is
                // written as a u16.
                d.writeByte(ac.steps.length / 2);
                for (int v : ac.steps) d.writeShort(v);
                // Actor.param reads 7 bytes per action: next or end mode, damage, speed, then
                // params 3..6, which stay zero unless set below.
                byte[] p = {(byte) ac.next, (byte) ac.damage, (byte) ac.speed, 0, 0, 0, 0};
                if (a == 0) System.arraycopy(REST, 0, p, 3, 4);
                // Example: {1, 47, 3, 7} gives player action 47 a param 3 of 7, which
                // Actor.setAction turns into jumpVelY -7 from the ground. {54, 6, 4, 1} gives the
                // runner's action 6 an accelY of 1.
                for (int[] e : PARAM_EXTRA) if (e[0] == kind && e[1] == a) p[e[2]] = (byte) e[3];
                d.write(p);
            }
        });
    }

    static Set<Integer> set(int... v) { Set<Integer> s = new HashSet<>(); for (int x : v) s.add(x); return s; }

    /**
     * These objects are shared by many lists, and animBody only reads them. Example: ATTACK plays
     * 2 + 3 + 2 = 7 ticks at damage 10 and then returns to action 0. SHOT holds at speed 6, so
     * Actor.updateProp marks it done once it finishes.
     */
    static final Action IDLE = new Action(LOOP, 0, 0, F_STAND, 4), WALK = new Action(LOOP, 0, 2, F_WALK1, 3, F_WALK2, 3),
            RUN = new Action(LOOP, 0, 4, F_WALK1, 2, F_WALK2, 2), ATTACK = new Action(0, 10, 0, F_WIND, 2, F_STRIKE, 3, F_WIND, 2),
            HURT = new Action(0, 0, 0, F_HURT, 3, F_HURT, 3), PLAIN = new Action(0, 0, 0, F_STAND, 3),
            PROP_HIT = new Action(LOOP, 10, 0, F_PROP, 4), SHOT = new Action(HOLD, 20, 6, F_PROP, 4, F_PROP, 4, F_PROP, 4, F_PROP, 4),
            AIR = new Action(0, 10, 0, F_WIND, 2, F_STRIKE, 4, F_STRIKE, 4, F_STRIKE, 4, F_WIND, 4);   // ends on landing

    /** Enemy action table (also the base for the other non-player kinds). */
    static List<Action> enemyActions(int count) {
        // Indexes 0..9 follow Actor's A_ constants, and any extra slots are filled with PLAIN.
        List<Action> l = new ArrayList<>(List.of(IDLE, WALK,
                new Action(0, 8, 0, F_WIND, 3, F_STRIKE, 3, F_WIND, 2),      // 2 attack (strike step only)
                HURT,                                                          // 3 hurt
                new Action(5, 0, 0, F_DOWN, 4, F_DOWN, 4),                     // 4 knocked down
                new Action(0, 0, 0, F_DOWN, 3, F_STAND, 3),                    // 5 get up
                new Action(HOLD, 0, 0, F_DEAD, 4),                             // 6 dead (no boxes)
                new Action(LOOP, 0, 0, F_HURT, 4),                             // 7 held
                new Action(4, 0, 0, F_DOWN, 3, F_DOWN, 3),                     // 8 thrown
                new Action(LOOP, 5, 0, F_STAND, 4)));                          // 9 grab player
        while (l.size() < count) l.add(PLAIN);
        return l;
    }

    /**
     * The checks run in order: player, hit spark, enemy kinds 2..8, pose kinds, then the 12-action
     * base list with per-kind overrides applied one after another.
     */
    static List<Action> actions(int kind) {
        if (kind == PLAYER) return playerActions();
        if (kind == 14) return List.of(new Action(HOLD, 0, 0, F_WIND, 2, F_HURT, 2));   // hit spark: one short action
        if (kind >= 2 && kind <= 8) return enemyActions(10);
        if (Arrays.stream(CUTSCENE_KINDS).anyMatch(c -> c == kind) || kind == ITEM) {
            List<Action> l = new ArrayList<>();                                // poses: action n shows frame n
            // ITEM needs 10 poses because scene() gives it action s % 10.
            for (int a = 0; a < (kind == ITEM ? 10 : 8); a++) l.add(new Action(LOOP, 0, 0, a, 4));
            return l;
        }
        List<Action> l = enemyActions(12);
        if (kind == RUNNER) {                                                  // [2] > 0 in 0/1/4; 6 falls; 7/8 strike
            l.set(0, new Action(LOOP, 0, 4, F_STAND, 4)); l.set(1, RUN); l.set(3, RUN); l.set(4, RUN);
            l.set(6, new Action(LOOP, 0, 0, F_HURT, 4)); l.set(7, ATTACK); l.set(8, ATTACK);
        }
        // Actions 0..3 get speeds 0, 4, 8 and 12 and frames 0, 1, 2 and 0. Actor.updateClimb uses
        // the speed as climb pixels per tick and the action number as horizontal speed.
        if (kind == BOSS_ACTOR || kind == 55) for (int a = 0; a < 4; a++) l.set(a, new Action(LOOP, 0, a * 4, a % 3, 2, a % 3, 2, a % 3, 2));
        // The overrides stack: kind 51 gets PROP_HIT at action 0 and SHOT at actions 5, 6 and 9.
        if (kind == 30 || kind == 51 || kind == BOSS_OBJ || kind == PROP) l.set(0, PROP_HIT);   // damaging boxC
        if (kind == 51) for (int a : new int[]{5, 6, 9}) l.set(a, SHOT);      // player projectiles (dropItem)
        if (kind == PROP) { l.set(7, new Action(LOOP, 10, 5, F_PROP, 4)); l.set(8, new Action(LOOP, 10, 6, F_PROP, 4)); }
        if (kind == 29) l.set(0, new Action(HOLD, 0, 0, F_STAND, 4, F_WALK1, 4, F_WALK2, 4, F_WIND, 4));  // intro: ends
        return l;
    }

    static List<Action> playerActions() {
        // An id in both a special entry and this set gets the special action, because the lookup
        // below checks special first.
        Set<Integer> attack = set(38, 39, 40, 41, 42, 43, 46, 49, 50, 45, 56, 57, 58, 59, 60,   // PlayerSprite.attackFrames
                61, 62, 63, 64, 65, 69, 72, 73, 75, 80, 81, 82, 83, 84,
                86, 87, 88, 89, 90, 91, 92, 93, 100, 101, 102, 104, 105, 108, 109,
                115, 116, 117, 120, 121, 126, 127, 128, 129, 130, 133, 134, 33, 34, 35, 136, 137,
                113, 112, 13, 30, 31, 138);                             // + the other strike actions
        Set<Integer> hurt = set(4, 7, 14, 36, 37, 77, 95, 123, 78, 96, 124);
        Map<Integer, Action> special = new HashMap<>();
        // Entries alternate an int[] of action ids with the Action they share; breaking that order
        // makes the casts below throw.
        Object[] table = {                                              // actions, then the action they all use
                new int[]{0}, IDLE, new int[]{1}, WALK, new int[]{2}, new Action(0, 0, 4, F_WALK1, 2),
                new int[]{3}, new Action(2, 0, 4, F_WALK2, 2, F_WALK1, 2),                  // run start; a stride while held
                new int[]{31, 78, 96, 124}, new Action(LOOP, 0, 0, F_HURT, 1),               // duel block: waits for 5 / Back
                new int[]{12}, new Action(LOOP, 0, 0, F_HURT, 4),
                new int[]{18}, new Action(19, 0, 0, F_WIND, 2, F_LIFT, 3, F_LIFT, 3),        // lift from the middle step
                new int[]{19}, new Action(LOOP, 0, 0, F_OVER, 4), new int[]{20}, new Action(LOOP, 0, 2, F_OVER, 3, F_OVER, 3),
                new int[]{21}, new Action(0, 0, 0, F_OVER, 3, F_STAND, 2),                   // put down on the last step
                new int[]{24}, new Action(0, 0, 0, F_HOLD, 12, F_HOLD, 12, F_HOLD, 12, F_HOLD, 12),  // > hold window 20..40
                new int[]{26}, new Action(LOOP, 0, 0, F_HOLD, 4), new int[]{27}, new Action(LOOP, 0, 2, F_HOLD, 3, F_HOLD, 3),
                new int[]{28}, new Action(0, 10, 0, F_OVER, 3, F_OVER, 3, F_OVER, 2),
                new int[]{85, 110, 114}, new Action(0, 10, 0, F_HOLD, 3, F_HOLD, 3, F_HOLD, 3, F_STAND, 2),  // last = release
                new int[]{103, 146}, new Action(0, 10, 0, F_WIND, 2, F_THROW, 3, F_WIND, 2),  // projectile / drop step
                new int[]{118}, new Action(0, 10, 0, F_WIND, 2, F_GRAB, 3, F_GRAB, 3),
                new int[]{119}, new Action(0, 10, 0, F_GRAB, 3, F_GRAB, 3, F_GRAB, 3, F_GRAB, 3),
                new int[]{132}, new Action(0, 10, 0, F_WIND, 2, F_GRABUP, 3, F_GRABUP, 3, F_GRAB, 2),  // dy 0 = release
                new int[]{47}, new Action(48, 10, 0, F_WIND, 2, F_STRIKE, 3, F_WIND, 2),     // jump up, 48 from the apex
                new int[]{70}, new Action(71, 10, 0, F_WIND, 2, F_STRIKE, 3, F_WIND, 2),
                new int[]{48, 71, 74, 131}, AIR, new int[]{142, 144}, new Action(0, 0, 3, F_WALK1, 2, F_WALK2, 2)};
        // A later entry replaces an earlier one for the same id.
        for (int i = 0; i < table.length; i += 2) for (int a : (int[]) table[i]) special.put(a, (Action) table[i + 1]);
        // This builds chains such as 46 -> 47 -> 48 (AIR) -> 0 and 130 -> 131 (AIR).
        for (int a : new int[]{46, 69, 73, 130}) special.put(a, new Action(a + 1, 10, 0, F_WIND, 2, F_STRIKE, 3, F_WIND, 2));  // into the jumps
        List<Action> l = new ArrayList<>();
        // The player has actions 0..148; an id not in any table becomes PLAIN.
        for (int a = 0; a < 149; a++)
            l.add(special.containsKey(a) ? special.get(a) : attack.contains(a) ? ATTACK : hurt.contains(a) ? HURT : PLAIN);
        return l;
    }

    // ================= map.bin =================
    static int tile(int type, int variant) { return (type << 9) | (type + 8 * variant); }

    static byte[] map(int cols, int rows, int[][] types) throws IOException {
        return bytes(d -> {
            d.writeByte(0);
            // Width and height are in tiles, followed by the tile size, so the fight map is
            // 640x320 px.
            d.writeShort(cols); d.writeShort(rows); d.writeShort(TILE); d.writeShort(TILE);
            // Each tile is tile(type, variant) = type << 9 | (type + 8 * variant), which keeps the
            // type in the high bits and the tileset cell in the low bits. Example: a wall on row 7
            // gives 512 | 9 = 521. Floor tiles alternate variants 0 and 1 in a checkerboard.
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++) d.writeShort(tile(types[r][c], types[r][c] == 0 ? (r + c) & 1 : r == 7 ? 1 : 0));
        });
    }

    /** rows 0..7 wall, 8..rows-1 floor; the last two floor columns exit when `exit`. */
    static int[][] street(int cols, int rows, boolean exit) {
        int[][] t = new int[rows][cols];
        // Exit tiles only replace floor rows, so for street(40, 20, true) columns 38 and 39 on
        // rows 8..19 become type 4.
        for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) t[r][c] = r < 8 ? 1 : exit && c >= cols - 2 ? 4 : 0;
        return t;
    }

    static byte[] fightMap() throws IOException { return map(40, 20, street(40, 20, true)); }

    static byte[] bossMap() throws IOException {                        // 15x40, wraps vertically
        // Outside the two side walls and the two trigger rows, every tile stays floor (type 0).
        int[][] t = new int[40][15];
        for (int r = 0; r < 40; r++) { t[r][0] = 1; t[r][14] = 1; }
        for (int c = 1; c < 14; c++) { t[10][c] = 2; t[25][c] = 3; }
        return map(15, 40, t);
    }

    static byte[] runnerMap() throws IOException {                      // 60x20, wraps horizontally
        int[][] t = street(60, 20, false);
        // Pairs are {column, row}, and every row is at least 8, so each hazard lands on floor.
        int[][] hazards = {{15, 12}, {28, 10}, {41, 15}, {52, 13}, {34, 18}};
        for (int[] h : hazards) t[h[1]][h[0]] = 7;
        return map(60, 20, t);
    }

    static byte[] bonusMap() throws IOException {                       // 40x20 with solid, exit, ladder, spike
        int[][] t = street(40, 20, true);
        // The ladders cross the whole floor area, and the spike and solid blocks are drawn after
        // them in the middle rows.
        for (int r = 8; r < 20; r++) { t[r][12] = 5; t[r][26] = 5; }
        for (int r = 12; r < 16; r++) { t[r][19] = 6; t[r][33] = 6; }
        for (int c = 6; c < 9; c++) t[16][c] = 1;
        return map(40, 20, t);
    }

    // ================= scn.bin and addi.bin =================
    static int stateType(int s) {
        // Type 2 scenes use map 1, type 4 map 2, type 3 map 3, and the rest map 0 (see addi).
        if (s == 0) return 0;
        if (s == 16 || s == 58) return 2;
        if (s == 45 || s == 47) return 4;
        if ((s >= 17 && s <= 22) || s == 32 || s == 33) return 3;
        return 1;
    }

    /** One 22-byte object record (bodySize 20). */
    static void object(DataOutputStream d, int kind, int action, int flags, int x, int y, int tag, int lap, int p0, int p1, int p2)
            throws IOException {
        // Body offsets after the length: 2 kind, 3 action, 4 flags, 5 x, 7 y, 9 tag, 10..17
        // activation rect, 18 lap, 19..21 p0..p2. Actor.loadState, saveState and readValue (19 +
        // i) read these. Actor.saveState clears flag 0x10 for finished actors, and bit 0 unset
        // means facing right.
        d.writeShort(20);
        d.writeByte(kind); d.writeByte(action); d.writeByte(flags);
        d.writeShort(x); d.writeShort(y); d.writeByte(tag);
        // Example: x 220 and y 200 give the rect (196, 144) to (244, 208).
        d.writeShort(x - 24); d.writeShort(y - 56); d.writeShort(x + 24); d.writeShort(y + 8);  // activation rect
        d.writeByte(lap); d.writeByte(p0); d.writeByte(p1); d.writeByte(p2);
    }

    static byte[] scene(int s, Set<Integer> kinds) throws IOException {
        int type = stateType(s);
        boolean cutscene = Arrays.stream(CUTSCENE_SCENES).anyMatch(c -> c == s);
        int enemies = type == 1 && !cutscene ? 2 + s % 3 : 0;
        boolean item = type == 3 || enemies > 0;
        // Example: scene 4 has type 1 and 2 + 4 % 3 = 3 enemies plus an item, so 5 objects; scene
        // 17 is type 3, with the player and an item; scene 1 is a cutscene, with the player only.
        int count = type == 0 ? 1 : type == 2 || type == 4 ? 2 : 1 + enemies + (item ? 1 : 0);
        return bytes(d -> {
            d.writeShort(count);
            // return only leaves the lambda, so bytes() still completes.
            if (type == 0) { object(d, START, 0, 0x18, 320, 240, 0, 0, 0, 0, 0); kinds.add(START); return; }
            if (type == 2) {
                object(d, BOSS_ACTOR, 0, 0x18, 120, 600, 0, 0, 0, 0, 0);
                object(d, BOSS_OBJ, 0, 0x10, 120, 300, 1, 0xFF, 0, 0, 0);
                kinds.addAll(set(BOSS_ACTOR, BOSS_OBJ)); return;
            }
            if (type == 4) {
                object(d, RUNNER, 0, 0x18, 40, 240, 0, 0, 0, 0, 0);
                object(d, PROP, 0, 0x10, 400, 240, 1, 0, 0, 0, 0);
                kinds.addAll(set(RUNNER, PROP)); return;
            }
            object(d, PLAYER, 0, 0x18, 32, 240, 0, 0, 0, 0, 0);
            kinds.add(PLAYER);
            for (int j = 0; j < enemies; j++) {
                // Example for scene 4: kinds 6, 7 and 8 at x 220, 330 and 440 and y 200, 240 and
                // 280.
                int kind = 2 + (s + j) % 7, x = 220 + 110 * j, y = 200 + 40 * (j % 3);
                // Actor.loadState reads p0 as heroType (0..3 here), p1 as team (2 for the third
                // enemy after scene 30), and p2 times 10 as health, with 0 falling back to 100.
                object(d, kind, 0, 0x10, x, y, 1 + j, 0, (s + j) % 4, j == 2 && s > 30 ? 2 : 0, 0);
                kinds.add(kind);
            }
            if (item) { object(d, ITEM, s % 10, 0x10, 150, 260, 9, 0, 0, 0, 0); kinds.add(ITEM); }
        });
    }

    /**
     * Example: b = 70 sets bit 6 of m[1].
     */
    static void bit(long[] m, int b) { m[b / 64] |= 1L << (b % 64); }

    static byte[] addi(List<Set<Integer>> sceneKinds) throws IOException {
        return bytes(d -> {
            d.writeByte(SCENES); d.writeByte(4); d.writeByte(2);     // S, I (image longs), C (anim longs)
            for (int s = 0; s < SCENES; s++) {
                int type = stateType(s);
                Set<Integer> anims = new TreeSet<>(sceneKinds.get(s));
                // A type-1 scene with enemies holds the player, the item and at least two distinct
                // enemy kinds, while cutscenes hold only the player, so sparks go only where there
                // are enemies.
                if (sceneKinds.get(s).size() > 2 && type == 1) anims.add(14);                  // hit sparks
                // Example: scene 16 (type 2) marks the images of kinds 35, 40, 41, 55 and 53.
                int[] forced = type == 0 ? GROUP_A : type == 2 ? GROUP_B : type == 4 ? GROUP_C : OTHER;
                long[] img = new long[4], anim = new long[2];
                bit(img, TILESET);
                for (int k : anims) { bit(anim, k); bit(img, animImage(k)); }
                for (int k : forced) bit(img, animImage(k));
                if (type == 0) bit(img, animImage(0));
                if (type == 2) bit(img, animImage(30));
                if (s == 47) bit(img, animImage(51));
                for (int b : type == 0 ? FORCED_NORMAL : FORCED_OTHER) bit(img, b);
                for (long v : img) d.writeLong(v);
                for (long v : anim) d.writeLong(v);
                // These ids match the order of map.bin in main: fight, boss, runner, bonus.
                d.writeShort(type == 2 ? 1 : type == 4 ? 2 : type == 3 ? 3 : 0);   // map id
                d.writeShort(TILESET);
                d.writeByte(type);
                d.writeByte(0);                                                        // K = 0
            }
        });
    }
}
