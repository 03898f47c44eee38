/*
 * Decodes a fixed-size level byte array into public fields: a header holding the title, two player
 * starts with angles and editor bytes, two 64×64 cell grids, items and triggers from a third grid,
 * and per-door cell lists from a table of 63 records. The constructor does all of the parsing
 * once. toJson and renderMap only read the fields it filled. toJson writes gridA in full but only
 * the gridB cells that some door lists. renderMap draws gridA, door cells, triggers, items, the
 * first player's start and a legend. Cell indices throughout are y * W + x.
 */
package fears.extract;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

/** Structural decoding of a FEARS level blob. */
public final class Level {
    /**
     * The constructor rejects any other length; DOORS plus 63 records of 128 bytes ends 128 bytes
     * short of this size.
     */
    public static final int SIZE = 106536;
    public static final int W = 64;
    public static final int H = 64;
    /**
     * Each grid is W * H cells of 8 bytes (0x8000 bytes), so the three grids sit back to back
     * after a 0x28-byte header, and the door table follows GRID_C.
     */
    public static final int GRID_A = 0x28;
    public static final int GRID_B = 0x8028;
    public static final int GRID_C = 0x10028;
    public static final int DOORS = 0x18028;
    public static final int FULL_TURN = 4320; // angle units per full turn: 1080 = -x, 2160 = -y

    /**
     * Indexed by item type; slot 0 is empty because type 0 means no item and is never added.
     */
    public static final String[] OBJECT_NAMES = {
        "", "ROLLING", "ROCKET", "PLASMA", "C. SAW", "AMMO 1", "AMMO 2", "AMMO 3",
        "LIFE", "HEALTH", "SHIELD", "GOLD", "STALAGT.", "BARREL", "COLUMN",
        "ALIEN 1", "ALIEN 2", "ALIEN 3"
    };

    public record Cell(int floor, int ceiling, int texCeiling, int texFloor,
                       int texWallDown, int texWallUp) {
        /**
         * A cell whose floor value is at or below its ceiling value counts as solid, e.g. floor 0
         * and ceiling 0; renderMap gives such cells the dark fill.
         */
        public boolean solid() { return floor <= ceiling; }
    }

    /**
     * door holds the low 7 bits of the trigger word and direction holds bits 0x78 of its high
     * byte.
     */
    public record Trigger(int x, int y, int door, int direction) {
        /**
         * Door number 64 marks an exit, and toJson and renderMap report it as one; doors only has
         * keys 1 to 63, so no cell list ever matches it.
         */
        public boolean exit() { return door == 64; }

        /**
         * 0x08, 0x10, 0x20 and 0x40 are single directions; 0x28 and 0x50 join opposite pairs and
         * 0x78 joins all four; any other mix falls back to hex, e.g. 0x18 becomes "0x18".
         */
        public String directionName() {
            return switch (direction) {
                case 0x08 -> "+x";
                case 0x10 -> "+y";
                case 0x20 -> "-x";
                case 0x40 -> "-y";
                case 0x28 -> "axe x";
                case 0x50 -> "axe y";
                case 0x00 -> "tous côtés";
                case 0x78 -> "sur la case";
                default -> String.format("0x%02x", direction);
            };
        }
    }

    public record Item(int x, int y, int type) {
        public String name() {
            return type < OBJECT_NAMES.length ? OBJECT_NAMES[type] : "?" + type;
        }
    }

    public final String title;
    public final int p1x, p1y, p1angle, p2x, p2y, p2angle;
    /**
     * Three bytes at 0x1e to 0x20, just after the 22 title bytes.
     */
    public final int[] editorAliens = new int[3];
    public final int editorTexturePage;
    public final Cell[] gridA = new Cell[W * H];
    public final Cell[] gridB = new Cell[W * H];
    public final List<Item> items = new ArrayList<>();
    public final List<Trigger> triggers = new ArrayList<>();
    /**
     * Sorted by door number, so both outputs list doors in ascending order; only doors with a
     * count from 1 to 63 get an entry.
     */
    public final Map<Integer, List<Integer>> doors = new TreeMap<>();

    public Level(byte[] b) {
        if (b.length != SIZE) {
            throw new IllegalArgumentException("taille de niveau inattendue : " + b.length);
        }
        // The word at offset 0, divided by 8, is a cell index split into x and y, e.g. 8200 / 8 =
        // 1025 gives x 1 and y 16.
        int p1 = Be.u32(b, 0) / 8;
        int p2 = Be.u32(b, 0x22) / 8;
        p1x = p1 % W; p1y = p1 / W; p1angle = Be.u32(b, 4);
        // ISO-8859-1 turns each of the 22 bytes into one char, and trim then drops leading and
        // trailing chars up to space, NULs included.
        title = new String(b, 8, 22, StandardCharsets.ISO_8859_1).trim();
        for (int i = 0; i < 3; i++) editorAliens[i] = b[0x1e + i] & 0xff;
        editorTexturePage = b[0x21] & 0xff;
        // Unlike p1angle, which is a 32-bit read at offset 4, the second angle is a 16-bit read at
        // 0x26, the last header bytes before GRID_A.
        p2x = p2 % W; p2y = p2 / W; p2angle = Be.u16(b, 0x26);
        for (int i = 0; i < W * H; i++) {
            gridA[i] = cell(b, GRID_A + i * 8);
            gridB[i] = cell(b, GRID_B + i * 8);
            // Only grid C skips cell 0; grids A and B still fill index 0.
            if (i == 0) continue;
            int o = GRID_C + i * 8;
            int type = b[o + 4] & 0xff;
            if (type != 0) items.add(new Item(i % W, i / W, type));
            int trig = Be.u16(b, o + 6);
            // For example, trig 0x2805 gives door 5 and direction 0x28; bit 7 of the low byte and
            // bits 0 to 2 and 7 of the high byte are dropped.
            if ((trig & 0x7f) != 0) {
                triggers.add(new Trigger(i % W, i / W, trig & 0x7f, trig >> 8 & 0x78));
            }
        }
        for (int n = 1; n <= 63; n++) {
            int o = DOORS + (n - 1) * 128;
            // The count is read as a signed 16-bit value and made positive, so 0xFFFD counts as 3;
            // 63 is the limit because 2 + 63 * 2 fills the 128-byte record.
            int count = Math.abs((short) Be.u16(b, o));
            if (count == 0 || count > 63) continue;
            List<Integer> cells = new ArrayList<>();
            for (int k = 0; k < count; k++) {
                int idx = Be.u16(b, o + 2 + 2 * k);
                // Indices of 4096 and up are dropped, so a door's list can be shorter than its
                // count, even empty, and it is still stored.
                if (idx < W * H) cells.add(idx);
            }
            doors.put(n, cells);
        }
    }

    private static Cell cell(byte[] b, int o) {
        return new Cell(Be.u16(b, o), Be.u16(b, o + 2), b[o + 4] & 0xff,
                b[o + 5] & 0xff, b[o + 6] & 0xff, b[o + 7] & 0xff);
    }

    /**
     * For example, 2160 gives 180.0 and 4320 gives 360.0.
     */
    public static double angleDegrees(int angle) { return angle * 360.0 / FULL_TURN; }

    /**
     * Builds the JSON by hand in a fixed key order; with a null cat the level, walls, wallPalette
     * and alienSets keys are left out.
     */
    public String toJson(String file, LevelCatalog.Entry cat) {
        StringBuilder s = new StringBuilder("{\n");
        s.append("  \"file\": \"").append(json(file)).append("\",\n");
        s.append("  \"title\": \"").append(json(title)).append("\",\n");
        if (cat != null) {
            s.append(String.format(
                "  \"level\": %d,%n  \"walls\": \"%s\",%n  \"wallPalette\": \"%s\",%n" +
                "  \"alienSets\": [%d, %d, %d],%n",
                cat.number(), cat.walls(), cat.paletteB() ? "B" : "A",
                cat.aliens()[0], cat.aliens()[1], cat.aliens()[2]));
        }
        // Locale.ROOT keeps a dot as the decimal separator of degrees, whatever the default
        // locale.
        s.append(String.format(Locale.ROOT, "  \"player1\": {\"x\": %d, \"y\": %d, " +
                        "\"angle\": %d, \"degrees\": %.1f},%n",
                p1x, p1y, p1angle, angleDegrees(p1angle)));
        s.append(String.format("  \"player2\": {\"x\": %d, \"y\": %d, \"angle\": %d},%n",
                p2x, p2y, p2angle));
        s.append(String.format("  \"editor\": {\"aliens\": [%d, %d, %d], \"texturePage\": %d},%n",
                editorAliens[0], editorAliens[1], editorAliens[2], editorTexturePage));
        // Matches drawStart's vector (-sin, cos): angle 0 gives (0, 1), which is +y, and 1080
        // (90°) gives (-1, 0), which is -x.
        s.append("  \"angleConvention\": \"tour = 4320 ; 0 = +y, " +
                 "1080 = -x, 2160 = -y, 3240 = +x\",\n");
        s.append("  \"cellFields\": [\"floor\", \"ceiling\", \"texCeiling\", " +
                 "\"texFloor\", \"texWallDown\", \"texWallUp\"],\n");
        grid(s, "gridA", gridA);
        s.append(",\n");
        s.append("  \"movingCells\": [");
        StringJoiner mj = new StringJoiner(", ");
        // The TreeSet joins all door lists, so a cell shared by several doors appears once, in
        // ascending index order; its heights come from gridB.
        for (int i : new TreeSet<>(doors.values().stream().flatMap(List::stream).toList())) {
            Cell c = gridB[i];
            mj.add(String.format("{\"x\": %d, \"y\": %d, \"floor\": %d, \"ceiling\": %d}",
                    i % W, i / W, c.floor(), c.ceiling()));
        }
        s.append(mj).append("],\n");
        s.append("  \"doors\": {");
        StringJoiner dj = new StringJoiner(", ");
        // List.toString of the unquoted strings yields valid JSON, e.g. "5": [[3, 10], [4, 10]].
        doors.forEach((n, cells) -> dj.add("\"" + n + "\": " + cells.stream()
                .map(i -> "[" + i % W + ", " + i / W + "]").toList()));
        s.append(dj).append("},\n");
        s.append("  \"triggers\": [");
        StringJoiner tj = new StringJoiner(", ");
        for (Trigger t : triggers) {
            tj.add(String.format("{\"x\": %d, \"y\": %d, \"door\": %d, " +
                    "\"exit\": %b, \"direction\": %d}",
                    t.x(), t.y(), t.door(), t.exit(), t.direction()));
        }
        s.append(tj).append("],\n");
        s.append("  \"items\": [");
        StringJoiner ij = new StringJoiner(", ");
        for (Item it : items) {
            // The name goes in unescaped; the table names and the "?n" fallback contain no quote
            // or backslash.
            ij.add(String.format("{\"x\": %d, \"y\": %d, \"type\": %d, \"name\": \"%s\"}",
                    it.x(), it.y(), it.type(), it.name()));
        }
        s.append(ij).append("]\n}\n");
        return s.toString();
    }

    /** The string escaped for a JSON string: quote, backslash and control characters. */
    private static String json(String v) {
        StringBuilder s = new StringBuilder();
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') s.append('\\').append(c);
            else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
            else s.append(c);
        }
        return s.toString();
    }

    /**
     * Writes H rows of W six-number arrays in the cellFields order, row y holding g[y * W + x];
     * the caller appends the separator after the closing bracket.
     */
    private static void grid(StringBuilder s, String name, Cell[] g) {
        s.append("  \"").append(name).append("\": [\n");
        for (int y = 0; y < H; y++) {
            s.append("    [");
            for (int x = 0; x < W; x++) {
                Cell c = g[y * W + x];
                s.append(String.format("[%d,%d,%d,%d,%d,%d]", c.floor(), c.ceiling(),
                        c.texCeiling(), c.texFloor(), c.texWallDown(), c.texWallUp()));
                if (x < W - 1) s.append(',');
            }
            s.append(y < H - 1 ? "],\n" : "]\n");
        }
        s.append("  ]");
    }

    /** Top-down map: open cells get lighter with their floor height, solid cells are dark. */
    public BufferedImage renderMap(int scale) {
        // The legend is a 170-pixel strip to the right of the W * scale wide map.
        int legend = 170;
        BufferedImage img = new BufferedImage(W * scale + legend, H * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < W * H; i++) {
            Cell c = gridA[i];
            int x = (i % W) * scale, y = (i / W) * scale;
            if (c.solid()) {
                g.setColor(new Color(0x2a2a5a));
            } else {
                // Grey level is 70 + 3 * floor, capped at 230: floor 20 gives 130, and any floor
                // from 54 up gives 230.
                int v = 70 + c.floor() * 3;
                g.setColor(new Color(Math.min(v, 230), Math.min(v, 230), Math.min(v, 230)));
            }
            g.fillRect(x, y, scale, scale);
            // Solid cells with texWallDown of 14 or more get an orange frame inset by one pixel.
            if (c.texWallDown() >= 14 && c.solid()) {
                g.setColor(new Color(0xffaa00));
                g.drawRect(x + 1, y + 1, scale - 3, scale - 3);
            }
        }
        g.setStroke(new BasicStroke(1));
        Map<Integer, Trigger> byDoor = new HashMap<>();
        // putIfAbsent keeps the first trigger found in row-major order for each door, so only that
        // trigger's links are drawn.
        for (Trigger t : triggers) byDoor.putIfAbsent(t.door(), t);
        for (var e : doors.entrySet()) {
            Trigger t = byDoor.get(e.getKey());
            for (int i : e.getValue()) {
                int x = (i % W) * scale, y = (i / W) * scale;
                g.setColor(new Color(0x2f8fff));
                g.drawRect(x, y, scale - 1, scale - 1);
                // A translucent line (alpha 0x60) links trigger and door cell only when they are
                // more than one step apart in Manhattan distance.
                if (t != null && Math.abs(t.x() - i % W) + Math.abs(t.y() - i / W) > 1) {
                    g.setColor(new Color(0x602f8fff, true));
                    g.drawLine(t.x() * scale + scale / 2, t.y() * scale + scale / 2,
                            x + scale / 2, y + scale / 2);
                }
            }
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, scale - 2)));
        for (Trigger t : triggers) {
            g.setColor(t.exit() ? Color.RED : Color.WHITE);
            g.drawString(t.exit() ? "X" : String.valueOf(t.door()),
                    t.x() * scale + 1, t.y() * scale + scale - 2);
        }
        for (Item it : items) {
            g.setColor(itemColor(it.type()));
            // Types 15 and up get a disc nearly a cell wide and the rest half a cell; (scale - r)
            // / 2 centres it, e.g. scale 10 gives r 5 and an offset of 2.
            int r = it.type() >= 15 ? scale - 2 : scale / 2;
            g.fillOval(it.x() * scale + (scale - r) / 2,
                    it.y() * scale + (scale - r) / 2, r, r);
        }
        // Only player 1's start is drawn.
        drawStart(g, p1x, p1y, p1angle, scale, Color.RED);

        int lx = W * scale + 8, ly = 16;
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        g.setColor(Color.WHITE);
        g.drawString(title, lx, ly);
        ly += 16;
        g.drawString(String.format("départ (%d,%d) %.0f°",
                p1x, p1y, angleDegrees(p1angle)), lx, ly);
        ly += 20;
        // One swatch per named type, 1 to 17, 13 pixels apart.
        for (int t = 1; t < OBJECT_NAMES.length; t++) {
            g.setColor(itemColor(t));
            g.fillOval(lx, ly - 8, 8, 8);
            g.setColor(Color.LIGHT_GRAY);
            g.drawString(t + " " + OBJECT_NAMES[t], lx + 12, ly);
            ly += 13;
        }
        ly += 6;
        g.setColor(new Color(0x2f8fff));
        g.drawString("cadre bleu : case mobile", lx, ly);
        ly += 13;
        g.setColor(Color.WHITE);
        g.drawString("n : déclencheur de porte", lx, ly);
        ly += 13;
        g.setColor(Color.RED);
        g.drawString("X : sortie", lx, ly);
        ly += 13;
        g.setColor(new Color(0xffaa00));
        g.drawString("cadre orange : interrupteur", lx, ly);
        g.dispose();
        return img;
    }

    private static void drawStart(Graphics2D g, int x, int y, int angle, int scale, Color c) {
        double rad = Math.toRadians(angleDegrees(angle));
        // Angle 0 points to +y, downward in the image, and 90° points to -x; the line is 1.5 cells
        // long and the 2-pixel stroke stays set afterwards.
        double dx = -Math.sin(rad), dy = Math.cos(rad);
        int cx = x * scale + scale / 2, cy = y * scale + scale / 2;
        g.setColor(c);
        g.setStroke(new BasicStroke(2));
        g.drawOval(cx - scale / 2, cy - scale / 2, scale, scale);
        g.drawLine(cx, cy, (int) (cx + dx * scale * 1.5), (int) (cy + dy * scale * 1.5));
    }

    private static Color itemColor(int t) {
        // Type 0 and negative values also fall into this first band.
        if (t <= 4) return new Color(0xff8c1a);
        if (t <= 7) return new Color(0xffd21a);
        if (t <= 10) return new Color(0x3cdc3c);
        if (t == 11) return new Color(0xfff07a);
        if (t <= 14) return new Color(0x9a6a3a);
        // Types past the table are drawn grey.
        if (t >= OBJECT_NAMES.length) return Color.GRAY;
        // Only types 15, 16 and 17 reach this point, so t - 15 indexes the three colours.
        return new Color[] {
            new Color(0xff2a2a), new Color(0xff2aff), new Color(0xc070ff)
        }[t - 15];
    }
}
