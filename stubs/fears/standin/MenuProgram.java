/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

import static fears.standin.FrontEndPrograms.centred;
import static fears.standin.FrontEndPrograms.colours;
import static fears.standin.FrontEndPrograms.disc;
import static fears.standin.FrontEndPrograms.longs;
import static fears.standin.FrontEndPrograms.planar;
import static fears.standin.FrontEndPrograms.strings;
import static fears.standin.FrontEndPrograms.words;
import static fears.standin.Sprites.rect;

/** L'image liée du programme du menu (d1 0x000400). */
final class MenuProgram {
    /** Fin de la liste copper : 0x2A4D4. */
    static final int SIZE = 0x1A4D4;

    /** Flèche du pointeur, 17 lignes : 1 = plan 0 (contour), 2 = plan 1 (intérieur). */
    private static final String[] POINTER = {
        "1", "11", "121", "1221", "12221", "122221", "1222221", "12222221", "122222221",
        "1222222221", "12222211111", "1221221", "121 1221", "11  1221", "1    1221", "     1221", "      11"};

    private MenuProgram() {
    }

    static byte[] image() {
        byte[] m = new byte[SIZE];
        // pages : table des pages, textes, tables de routines (constantes de MenuScreen)
        longs(m, 0x109DC, 0x10B00, 0x109EC, 0x10B2C, 0x10A58);
        strings(m, 0x109EC, "", "START GAME", "LOAD GAME", "GAME SETTINGS", "EDIT MAZE", "NULL MODEM", "CREDITS");
        // chaque valeur finit sa ligne, aux adresses fixes des libellés (0x10A6C … 0x10AD1)
        strings(m, 0x10A58, "", "GAME SETTINGS", "WALLS  ON", "CEILING  ON", "DITHERING OFF", "VIEW SIZE  FULL",
                "WALK EFFECT  ON", "DIFFICULTY  NORMAL", "MODEM MAZE 1", "HERO   HUMAN", "BACK");
        longs(m, 0x10B00, 0, 0x10C9C, 0x10BE4, 0x10CAE, 0x10C68, 0x10BF6, 0x10C8A);
        longs(m, 0x10B2C, 0, 0, 0x10CF8, 0x10D24, 0x10D50, 0x10CBE, 0x10D74, 0x10D98, 0x10C08, 0x10C36, 0x10C7A);
        ascii(m, 0x10C5C, " HUMAN ALIEN");
        ascii(m, 0x10CE8, "FULL 3/4 1/2 1/4");
        ascii(m, 0x10DD2, "    EASY  NORMAL    HARD");
        // largeurs des caractères 0x20..0xFF
        for (int c = 0x20; c < 0x100; c++) {
            m[0x11122 - 0x10000 + c - 0x20] = (byte) (c == 0x20 ? 12 : 15);
        }
        // fondu de la présentation : 0 noir, 1 cadre, 2 ombre, 8..15 dégradé du titre, 17..23 texte
        int[] present = new int[24];
        present[1] = 0x4060C0;
        present[2] = 0x401818;
        for (int i = 8; i < 16; i++) {
            present[i] = 0xFF0000 | (0xF0 - 24 * (i - 8)) << 8;
        }
        for (int i = 17; i < 24; i++) {
            present[i] = 0xF0F0F0;
        }
        colours(m, 0x112E2, present);
        strings(m, 0x11424, "STAND-IN DATA", "", "MENU OF THE", "STAND-IN DISKS", "", "PRESS FIRE", "", "");
        // réglages : murs et plafond visibles, tramage coupé, marche ON, difficulté NORMAL
        words(m, 0x11CB8, 0, 0, 1, 0, 1);
        // statistiques : fond bleu nuit puis texte blanc ; FADE_IN = (B ? 0xF0 : 0) − final
        int[] out = new int[24];
        int[] in = new int[24];
        for (int i = 0; i < 24; i++) {
            out[i] = i < 3 ? (i == 2 ? 0x30 : 0) : 0xF0;
            in[i] = (i % 3 == 2 ? 0xF0 : 0) - out[i];
        }
        words(m, 0x12F56, out);
        words(m, 0x12F86, in);
        castle(m);
        // sinus du balancement de la bombe : environ une ligne source par ligne
        for (int i = 0; i < 360; i++) {
            words(m, 0x17B10 + 2 * i, 0x4000 + (int) Math.round(0x600 * Math.sin(Math.toRadians(i))));
        }
        logo(m);
        byte[] bomb = new byte[208 * 197];
        disc(bomb, 208, 104, 112, 78, 78, 1);
        rect(bomb, 208, 96, 22, 16, 16, 1);
        rect(bomb, 208, 102, 4, 4, 18, 1);
        planar(m, 0x24E20, bomb, 208, 1);
        fonts(m);
        for (int y = 0; y < POINTER.length; y++) {
            int p0 = 0;
            int p1 = 0;
            for (int x = 0; x < POINTER[y].length(); x++) {
                int v = Math.max(0, Character.digit(POINTER[y].charAt(x), 10));
                p0 |= (v & 1) << (15 - x);
                p1 |= (v >> 1 & 1) << (15 - x);
            }
            words(m, 0x29268 + 4 * y, p0, p1);
        }
        // copper : bit 0 bombe, bits 1-3 valeur du texte, bit 4 bande de surlignage
        int[] copper = new int[65];
        int[] blank = {0x002, 0x520, 0x035, 0x345};
        for (int n = 0; n < 32; n++) {
            copper[2 * n] = 0x180 + 2 * n;
            copper[2 * n + 1] = (n & 14) != 0 ? (n >= 16 ? 0xFF0 : 0xFFF) : blank[n >> 3 & 2 | n & 1];
        }
        copper[64] = 0xFFFF;
        words(m, 0x2A450, copper);
        words(m, 0x2A4D2, 0xFFFE);
        return m;
    }

    /** Château : balancement du drapeau, sites des niveaux, zones animées, palette, sprites. */
    private static void castle(byte[] m) {
        for (int i = 0; i < 36; i++) {
            words(m, 0x13574 + 2 * i, (int) Math.round(3 * Math.sin(Math.PI * i / 18)));
        }
        // niveau k : x en 16 px, y en 8 lignes (de bas en haut), haut de fenêtre ; les mots 91/92 restent nuls
        for (int k = 0; k < 30; k++) {
            int y = 58 - 2 * k;
            words(m, 0x135C6 + 2 * (3 * k + 1), 1 + 5 * k % 18, y, Math.max(0, Math.min(256, 8 * y - 160)));
        }
        // cinq zones de 32×16 px, trois images chacune à la suite depuis 0x13800
        for (int z = 0; z < 5; z++) {
            int e = 0x13714 + 32 * z;
            for (int f = 0; f < 3; f++) {
                int at = 0x13800 + 320 * (3 * z + f);
                longs(m, e + 4 + 4 * f, at);
                byte[] window = new byte[32 * 16];
                rect(window, 32, 0, 0, 32, 16, 5);
                rect(window, 32, 4, 3, 24, 10, 17 + 5 * f + z);
                planar(m, at, window, 32, 5);
            }
            longs(m, e + 16, (60 + 96 * z) * 320 + 2 + 7 * z, 15, 1);
        }
        // palette : 0..15 pierre bleutée, 16..31 lumières chaudes, puis 32·v + c = couleur v du sprite
        int[] sprites = {0, 0xFFFFFF, 0xE02020, 0xF0D020, 0x30C040, 0x3050E0, 0xF08020, 0xB0B0B0};
        int[] pal = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i & 31;
            pal[i] = i >= 32 ? sprites[i >> 5]
                    : c < 16 ? (16 + 8 * c) << 16 | (20 + 9 * c) << 8 | 40 + 11 * c
                    : 0xFF0000 | (96 + 9 * (c - 16)) << 8 | 8 * (c - 16);
        }
        colours(m, 0x1660E, pal);
        colours(m, 0x1780E, 0, 0x404040, 0x808080, 0xC0C0C0, 0xFFFFFF, 0xC04040, 0x40C040, 0x4040C0);
        // drapeau : hampe blanche et bannière rouge rayée de jaune
        byte[] flag = new byte[32 * 32];
        rect(flag, 32, 4, 0, 2, 32, 1);
        rect(flag, 32, 6, 2, 20, 12, 2);
        rect(flag, 32, 6, 7, 20, 2, 3);
        planar(m, 0x287DE, flag, 32, 3);
        // apparition : un disque qui grandit (l'image 0 est la dernière montrée)
        for (int n = 0; n < 5; n++) {
            byte[] s = new byte[32 * 32];
            disc(s, 32, 16, 16, 14 - 3 * n, 14 - 3 * n, 3);
            planar(m, 0x2895E + 384 * n, s, 32, 3);
        }
        byte[] done = new byte[32 * 32];
        disc(done, 32, 16, 16, 12, 12, 4);
        disc(done, 32, 16, 16, 6, 6, 1);
        planar(m, 0x290DE, done, 32, 3);
    }

    /** Logo 320×191 : cadre, « STAND-IN » en dégradé (couleurs 8..15) sur son ombre, « TITLE » dessous. */
    private static void logo(byte[] m) {
        byte[] logo = new byte[320 * 191];
        rect(logo, 320, 0, 0, 320, 191, 1);
        rect(logo, 320, 6, 6, 308, 179, 0);
        int x0 = (320 - Glyphs.width("STAND-IN", 6)) / 2;
        Glyphs.draw(logo, 320, x0 + 4, 48, "STAND-IN", 6, 2);
        Glyphs.draw(logo, 320, x0, 44, "STAND-IN", 6, 9);
        for (int i = 0; i < logo.length; i++) {
            if (logo[i] == 9) {
                logo[i] = (byte) (8 + (i / 320 - 44) / 6);
            }
        }
        centred(logo, 320, 120, "TITLE", 5, 15);
        planar(m, 0x1D6C0, logo, 320, 4);
    }

    /**
     * Police 16×21 (3 plans séparés ; valeur 1, seul le plan 0, que la fin du jeu montre en blanc)
     * et police 8×7, tirées de la police 5×7 du générateur.
     */
    private static void fonts(byte[] m) {
        for (int c = 0x21; c <= 0x5B; c++) {
            for (int r = 0; r < 14; r++) {
                int bits = 0;
                for (int px = 0; px < 11; px++) {
                    // échelle 2, épaissie d'un pixel vers la droite
                    if (Glyphs.bit((char) c, px / 2, r / 2) || Glyphs.bit((char) c, (px - 1) / 2, r / 2) && px > 0) {
                        bits |= 0x8000 >> (px + 2);
                    }
                }
                words(m, 0x261E2 + 120 * (r + 3) + 2 * c, bits);
            }
            for (int r = 0; r < 7; r++) {
                int bits = 0;
                for (int px = 0; px < 5; px++) {
                    bits |= Glyphs.bit((char) c, px, r) ? 0x80 >> px : 0;
                }
                m[0x27FAA - 0x10000 + 60 * r + c - 0x20] = (byte) bits;
            }
        }
    }

    private static void ascii(byte[] m, int addr, String s) {
        for (int i = 0; i < s.length(); i++) {
            m[addr - 0x10000 + i] = (byte) s.charAt(i);
        }
    }
}
