/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

/** Le château (320×512, valeurs < 32 de la palette du menu) et l'écran de liaison (320×85, 3 plans). */
final class Pictures {
    private Pictures() {
    }

    /** Ciel 0-3, pierre 5-9 (0-15 pierre bleutée), fenêtres 20-28 (16-31 lumières chaudes). */
    static byte[] castle() {
        int w = 320;
        byte[] px = new byte[w * 512];
        for (int y = 0; y < 512; y++) {
            Sprites.rect(px, w, 0, y, w, 1, 3 - y * 4 / 512);
        }
        // Donjon, deux tours et créneaux, en briques.
        int[][] blocks = {{40, 120, 240, 392}, {10, 40, 60, 472}, {250, 40, 60, 472}, {120, 60, 80, 60}};
        for (int[] b : blocks) {
            for (int y = b[1]; y < 512; y++) {
                for (int x = b[0]; x < b[0] + b[2]; x++) {
                    boolean battlement = y < b[1] + 12 && (x - b[0]) % 20 >= 10;
                    boolean mortar = y % 12 == 0 || (x + (y / 12 % 2) * 12) % 24 == 0;
                    if (!battlement) {
                        px[y * w + x] = (byte) (mortar ? 5 : 8 + (x / 24 + y / 12) % 2);
                    }
                }
            }
        }
        for (int k = 0; k < 30; k++) {
            int x = 16 * (1 + 5 * k % 18);
            int y = 511 - 8 * (58 - 2 * k);
            Sprites.rect(px, w, x + 2, y - 10, 10, 14, 20 + k % 9);
        }
        Glyphs.draw(px, w, 160 - Glyphs.width("STAND-IN", 5) / 2, 16, "STAND-IN", 5, 31);
        Glyphs.draw(px, w, 160 - Glyphs.width("CASTLE", 3) / 2, 300, "CASTLE", 3, 31);
        return px;
    }

    /** 3 plans entrelacés par ligne : octet (3y + p)·40 + x/8, bit 7 à gauche. */
    static byte[] link() {
        int w = 320;
        byte[] px = new byte[w * 85];
        Sprites.rect(px, w, 0, 0, w, 85, 1);
        Sprites.rect(px, w, 4, 4, w - 8, 77, 2);
        String text = "STAND-IN LINK";
        Glyphs.draw(px, w, 160 - Glyphs.width(text, 4) / 2, 28, text, 4, 4);
        byte[] d = new byte[10200];
        for (int y = 0; y < 85; y++) {
            for (int x = 0; x < w; x++) {
                for (int p = 0; p < 3; p++) {
                    if ((px[y * w + x] >> p & 1) != 0) {
                        d[(3 * y + p) * 40 + x / 8] |= (byte) (0x80 >> (x & 7));
                    }
                }
            }
        }
        return d;
    }
}
