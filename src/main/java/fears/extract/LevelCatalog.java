/*
 * Maps story levels 1 to 30 to a wall-set label, a palette flag and three alien set numbers. The
 * static block fills WALLS_BY_LEVEL in runs of consecutive levels before any lookup can happen.
 * forLevel pairs that label with the ALIENS row of the same index, and all() collects every entry
 * in level order. numberFromTitle gives a number that can be passed to forLevel.
 */
package fears.extract;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Which wall set and which alien sets each of the 30 story levels uses.
 */
public final class LevelCatalog {

    /**
     * aliens is the ALIENS row itself, not a copy, so writing to it changes later lookups.
     */
    public record Entry(int number, String walls, boolean paletteB, int[] aliens) {
    }

    /**
     * Sized 31 so a level number is used directly as the index; slot 0 stays null.
     */
    private static final String[] WALLS_BY_LEVEL = new String[31];
    /**
     * Row n holds level n's three alien sets; row 0 is null for the same reason.
     */
    private static final int[][] ALIENS = {
        null,
        {0, 5, 5}, {0, 5, 4}, {0, 5, 4}, {0, 5, 1},
        {5, 7, 1}, {7, 3, 1}, {15, 3, 2}, {7, 3, 1}, {16, 3, 1}, {7, 10, 1},
        {7, 3, 2}, {3, 10, 11}, {14, 10, 8}, {7, 4, 8}, {3, 10, 6},
        {4, 10, 2}, {7, 1, 2}, {0, 10, 17}, {0, 3, 9},
        {5, 11, 8}, {3, 1, 2}, {7, 4, 9}, {5, 2, 8}, {3, 10, 9},
        {5, 9, 6}, {10, 8, 2}, {7, 4, 17}, {3, 2, 9}, {0, 2, 13}, {6, 9, 13},
    };

    static {
        fill(1, 3, "d1_06c5c0");
        fill(4, 6, "d1_075f28");
        fill(7, 9, "d1_07e6ee");
        fill(10, 11, "d1_087cb6");
        fill(12, 14, "d1_091954");
        fill(15, 17, "d1_09adaa");
        fill(18, 20, "d2_063980");
        fill(21, 23, "d2_06c6be");
        fill(24, 26, "d2_07590a");
        fill(27, 29, "d2_080d88");
        fill(30, 30, "d2_0874c2");
    }

    private static void fill(int from, int to, String walls) {
        for (int i = from; i <= to; i++) {
            WALLS_BY_LEVEL[i] = walls;
        }
    }

    public static Entry forLevel(int n) {
        if (n < 1 || n > 30) {
            // Callers must handle null, for example the -1 from numberFromTitle.
            return null;
        }
        // The B palette applies to level 30 only.
        return new Entry(n, WALLS_BY_LEVEL[n], n == 30, ALIENS[n]);
    }

    /** Returns the level number read from a title starting with "LEV", or -1. */
    public static int numberFromTitle(String title) {
        // The title must begin with "LEV", then word chars, whitespace and digits: "LEVEL 12"
        // gives 12 and "NIVEAU 3" gives -1; the number is not range-checked.
        Matcher m = Pattern.compile("^LEV\\w*\\s+(\\d+)").matcher(title);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    public static Map<Integer, Entry> all() {
        Map<Integer, Entry> m = new TreeMap<>();
        for (int i = 1; i <= 30; i++) {
            // No entry is null, since every number from 1 to 30 is in range.
            m.put(i, forLevel(i));
        }
        return m;
    }
}
