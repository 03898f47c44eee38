/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

/**
 * Les programmes du menu, de l'intro, de la fin de partie et de la fin du jeu (un hunk chacun,
 * image liée à 0x10000). Les adresses sont absolues.
 */
final class FrontEndPrograms {
    private static final int BASE = 0x10000;

    private FrontEndPrograms() {
    }

    /** Menu, d1 0x000400. */
    static byte[] menu() {
        return Hunks.program(MenuProgram.image());
    }

    /** Intro de démarrage, d1 0x0D140C : trois scènes, leurs fondus et leurs images. */
    static byte[] boot() {
        byte[] b = new byte[0x24C3C];
        longs(b, 0x102A2, 0x10388, 0x10388, 11, 0, 0, 150, 0x10388, 0x10388, 11, 0, 0, 150,
                0x10478, 0x10478, 95, 0, 0, 200);
        colours(b, 0x10388, 0, 0xFF4000, 0xFFC000, 0xFFFFFF);
        // 1..16 ciel bleu, 17..24 anneaux chauds, 25..31 clairs
        int[] pal = new int[32];
        for (int i = 1; i < 32; i++) {
            pal[i] = i <= 16 ? (4 * i) << 16 | (8 + 6 * i) << 8 | 48 + 12 * i
                    : i <= 24 ? 0xFF0000 | (48 + 24 * (i - 17)) << 8 : 0x909090 + 0x101010 * (i - 25);
        }
        colours(b, 0x10478, pal);
        byte[] presents = new byte[400 * 100];
        centred(presents, 400, 12, "STAND-IN", 5, 3);
        centred(presents, 400, 64, "PRESENTS", 3, 2);
        planar(b, 0x106A8, presents, 400, 2);
        byte[] credit = new byte[176 * 131];
        String[] lines = {"A GAME", "MADE OF", "STAND-IN", "DATA"};
        for (int i = 0; i < lines.length; i++) {
            centred(credit, 176, 8 + 32 * i, lines[i], 3, i == 2 ? 3 : 1);
        }
        planar(b, 0x12DB8, credit, 176, 2);
        byte[] picture = new byte[416 * 512];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (1 + i / 416 / 32);
        }
        for (int k = 0; k < 8; k++) {
            disc(picture, 416, 208, 250, 160 - 18 * k, 160 - 18 * k, 17 + k);
        }
        centred(picture, 416, 222, "STAND-IN", 8, 31);
        centred(picture, 416, 440, "INTRO", 6, 28);
        planar(b, 0x1443C, picture, 416, 5);
        return Hunks.program(b);
    }

    /** Fin de partie, d1 0x0AE87E : palette, image 320×256 octet par pixel, module dead_end. */
    static byte[] gameOver() {
        byte[] g = new byte[0x22518];
        int[] pal = new int[128];
        for (int i = 0; i < 128; i++) {
            pal[i] = i < 64 ? (16 + 3 * i) << 16 | 8 << 8 | 64 - i / 2 : i == 64 ? 0x200808 : 0xFFE040;
        }
        colours(g, 0x122A8, pal);
        byte[] picture = new byte[320 * 256];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i / 320 / 4);
        }
        int x = (320 - Glyphs.width("GAME OVER", 5)) / 2;
        Glyphs.draw(picture, 320, x + 4, 104, "GAME OVER", 5, 64);
        Glyphs.draw(picture, 320, x, 100, "GAME OVER", 5, 127);
        centred(picture, 320, 170, "STAND-IN", 2, 127);
        System.arraycopy(picture, 0, g, 0x28B8, picture.length);
        byte[] mod = Modules.delta(Modules.module("STAND-IN DEAD END", 48224, 428, 404, 381, 339));
        System.arraycopy(mod, 0, g, 0x168B8, mod.length);
        return Hunks.program(g);
    }

    /** Fin du jeu, d2 0x0A9A00 : tuiles de la tête et script, texte, photos, module fin, copper. */
    static byte[] ending() {
        byte[] e = new byte[0x3FF6C];
        // tuile n : image n, placée en grille de 5 colonnes de 64 px (y0·200 + x0/8)
        for (int n = 0; n < 17; n++) {
            longs(e, 0x1019C + 8 * n, 0x12D2A + 2560 * n, n / 5 * 64 * 200 + n % 5 * 8);
        }
        words(e, 0x1022A, 40, 0, 7, 80, 0, 8, 120, 0, 10, 160, 1, 12, 13, 200, 1, 14, 15, 240, 0, 16, 0, 0);
        colours(e, 0x103A6, 0x101020, 0xE0B090, 0x402010, 0xFFFFFF, 0x2040A0, 0xC02020, 0x604020, 0xA0A0A0);
        strings(e, 0x1082E, "THE END", "", "\1\1", "STAND-IN CREDITS", "\1\2", "MORE TEXT", "\1\3", "\1\4",
                "PRESS FIRE");
        // la tête entière en 320×256, découpée ensuite en tuiles numérotées
        byte[] head = new byte[320 * 256];
        disc(head, 320, 160, 128, 114, 124, 2);
        disc(head, 320, 160, 132, 108, 116, 1);
        disc(head, 320, 160, 30, 100, 36, 6);
        for (int side = -1; side <= 1; side += 2) {
            disc(head, 320, 160 + 45 * side, 110, 20, 13, 3);
            disc(head, 320, 160 + 45 * side, 110, 7, 7, 4);
        }
        Sprites.rect(head, 320, 154, 120, 12, 36, 2);
        Sprites.rect(head, 320, 118, 186, 84, 14, 5);
        for (int n = 0; n < 17; n++) {
            byte[] tile = new byte[64 * 64];
            for (int y = 0; y < 64; y++) {
                System.arraycopy(head, (n / 5 * 64 + y) * 320 + n % 5 * 64, tile, 64 * y, 64);
            }
            Glyphs.draw(tile, 64, 2, 2, Integer.toString(n), 1, 7);
            planar(e, 0x12D2A + 2560 * n, tile, 64, 5);
        }
        int[] photos = {0x1F750, 0x20610, 0x214D0, 0x22390};
        for (int i = 0; i < 4; i++) {
            byte[] photo = new byte[64 * 118];
            Sprites.rect(photo, 64, 0, 0, 64, 118, 1);
            disc(photo, 64, 32, 118, 30, 36, 3);
            disc(photo, 64, 32, 56, 16, 20, 2);
            centred(photo, 64, 4, "PHOTO " + (i + 1), 1, 15);
            planar(e, photos[i], photo, 64, 4);
        }
        byte[] mod = Modules.delta(Modules.module("STAND-IN FIN", 182862, 428, 381, 340, 320, 286));
        System.arraycopy(mod, 0, e, 0x13250, mod.length);
        // copper : banque b = 1..4 (BPLCON3), 16 couleurs de la photo b
        int[] copper = new int[4 * 34 + 2];
        int[] backgrounds = {0x335, 0x353, 0x533, 0x553};
        for (int b = 1; b <= 4; b++) {
            int o = 34 * (b - 1);
            copper[o] = 0x106;
            copper[o + 1] = b << 13;
            for (int n = 0; n < 16; n++) {
                copper[o + 2 + 2 * n] = 0x180 + 2 * n;
                copper[o + 3 + 2 * n] = n == 0 ? 0 : n == 1 ? backgrounds[b - 1]
                        : n == 2 ? 0xDB9 : n == 15 ? 0xFFF : 0x444;
            }
        }
        copper[4 * 34] = 0xFFFF;
        copper[4 * 34 + 1] = 0xFFFE;
        words(e, 0x4FE56, copper);
        return Hunks.program(e);
    }

    static void words(byte[] img, int addr, int... values) {
        for (int i = 0; i < values.length; i++) {
            Bytes.put16(img, addr - BASE + 2 * i, values[i]);
        }
    }

    static void longs(byte[] img, int addr, int... values) {
        for (int i = 0; i < values.length; i++) {
            Bytes.put32(img, addr - BASE + 4 * i, values[i]);
        }
    }

    /**
     * Couleurs 0xRRGGBB en trois mots R, G, B : c'est à la fois une palette rgb8 (octets impairs)
     * et une table de fondu qui atteint ces niveaux en 64 pas.
     */
    static void colours(byte[] img, int addr, int... rgb) {
        for (int i = 0; i < rgb.length; i++) {
            words(img, addr + 6 * i, rgb[i] >> 16 & 0xFF, rgb[i] >> 8 & 0xFF, rgb[i] & 0xFF);
        }
    }

    /** Chaînes terminées par un octet nul, puis 0xFF après la dernière. */
    static void strings(byte[] img, int addr, String... texts) {
        int o = addr - BASE;
        for (String t : texts) {
            for (int i = 0; i < t.length(); i++) {
                img[o++] = (byte) t.charAt(i);
            }
            img[o++] = 0;
        }
        img[o] = (byte) 0xFF;
    }

    /** Image octet par pixel (largeur w) en bitmap entrelacé : octet addr + (y·plans + p)·w/8 + x/8. */
    static void planar(byte[] img, int addr, byte[] chunky, int w, int planes) {
        for (int i = 0; i < chunky.length; i++) {
            for (int p = 0; p < planes; p++) {
                if ((chunky[i] >> p & 1) != 0) {
                    img[addr - BASE + (i / w * planes + p) * (w / 8) + i % w / 8] |= (byte) (0x80 >> (i % w & 7));
                }
            }
        }
    }

    /** Ellipse pleine, coupée aux bords de l'image. */
    static void disc(byte[] px, int w, int cx, int cy, int rx, int ry, int value) {
        for (int y = Math.max(0, cy - ry); y <= cy + ry && y < px.length / w; y++) {
            for (int x = Math.max(0, cx - rx); x <= cx + rx && x < w; x++) {
                double dx = (x - cx) / (double) rx;
                double dy = (y - cy) / (double) ry;
                if (dx * dx + dy * dy <= 1) {
                    px[y * w + x] = (byte) value;
                }
            }
        }
    }

    /** Texte centré dans la largeur w. */
    static void centred(byte[] px, int w, int y, String text, int scale, int value) {
        Glyphs.draw(px, w, (w - Glyphs.width(text, scale)) / 2, y, text, scale, value);
    }
}
