/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

import java.awt.Color;
import java.util.Arrays;
import java.util.Random;

/**
 * Le programme moteur (4 hunks) à d1 0x0282DA : CODE de 8 octets (RTS), DATA de 0x10008 à la fin
 * des échantillons avec toutes les tables, puis deux BSS de 8 octets.
 */
final class EngineProgram {
    private static final int BASE = 0x10000;
    /** Échantillons PCM, après les images d'armes. */
    private static final int PCM = 0x39290;

    private EngineProgram() {
    }

    /** Le fichier hunk. */
    static byte[] build() {
        byte[] m = new byte[0x40000];
        boss(m);
        objects(m);
        for (int i = 0; i < 4; i++) {
            Bytes.put16(m, 0x13530 - BASE + 2 * i, 91);
            Bytes.put16(m, 0x13538 - BASE + 2 * i, 91);
        }
        weaponPalettes(m);
        hud(m);
        aliens(m);
        palette(m, 0x17CD4, 0);
        palette(m, 0x17ED4, 180);
        palette(m, 0x180D4, 0);
        for (int d = 0; d <= 360; d++) {
            Bytes.put16(m, 0x182D4 - BASE + 2 * d, (int) Math.round(32767 * Math.sin(Math.toRadians(d))));
        }
        EngineArt.fonts(m);
        EngineArt.labels(m);
        EngineArt.bars(m);
        EngineArt.weapons(m);
        int end = sounds(m);
        int alloc = ((end + 7) & ~7) - BASE - 8;
        byte[] data = Arrays.copyOfRange(m, 8, end - BASE);
        return Hunks.file(new Hunks.Hunk(Hunks.CODE, new byte[] {0x4E, 0x75}, 8),
                new Hunks.Hunk(Hunks.DATA, data, alloc),
                new Hunks.Hunk(Hunks.BSS, new byte[0], 8),
                new Hunks.Hunk(Hunks.BSS, new byte[0], 8));
    }

    /** Boss : textures sans remplacement ni cycle, 7 directions de tir en éventail sur un tour. */
    private static void boss(byte[] m) {
        for (int t = 0; t < 16; t++) {
            m[0x1147A - BASE + t] = (byte) t;
        }
        for (int i = 0; i < 15; i++) {
            m[0x1148A - BASE + 4 * i + 2] = (byte) (i + 1);
            m[0x1148A - BASE + 4 * i + 3] = (byte) (i + 1);
        }
        for (int i = 0; i < 7; i++) {
            double a = 2 * Math.PI * i / 7;
            Bytes.put32(m, 0x11582 - BASE + 8 * i, fixed(Math.cos(a)));
            Bytes.put32(m, 0x11582 - BASE + 8 * i + 4, fixed(Math.sin(a)));
        }
    }

    /**
     * Objets 1-14 : images 0-11 pour les types 1-12, 17 (tonneau) et 18 (colonne) ; 3×3 posés au
     * sol, la stalactite (12) pend du plafond. Tirs d'aliens 0-2 : images 14-16, 2×2.
     */
    private static void objects(byte[] m) {
        for (int n = 1; n <= 14; n++) {
            int at = 0x11FFA - BASE + 16 * (n - 1);
            int image = n <= 12 ? n - 1 : n + 4;
            Bytes.put32(m, at, 0xDA510 + 0x1000 * image);
            Bytes.put32(m, at + 4, 3 << 16);
            Bytes.put32(m, at + 8, 3 << 16);
            // Centre à 2.746582 − h/2 sous le sol (ou 2.746582 + h/2 sous le plafond), en seizièmes.
            Bytes.put32(m, at + 12, 16 * (180_000 + (n == 12 ? 1 : -1) * 3 * 32_768));
        }
        for (int t = 0; t < 3; t++) {
            int at = 0x126EE - BASE + 16 * t;
            Bytes.put16(m, at, 10 * (t + 1));
            Bytes.put16(m, at + 2, 1);
            Bytes.put32(m, at + 4, 0xDA510 + 0x1000 * (14 + t));
            Bytes.put32(m, at + 8, 2 << 16);
            Bytes.put32(m, at + 12, 2 << 16);
        }
    }

    /**
     * 6 banques de 15 couleurs (mots hauts puis bas identiques) : 1-5 métal teinté, 6-8 peau,
     * 9-11 couleur propre de l'arme, 12-15 flamme.
     */
    private static void weaponPalettes(byte[] m) {
        int[] metal = {30, 220, 200, 100, 240, 210};
        int[] accent = {0, 50, 30, 0, 190, 25};
        int[] skin = {0x743, 0xA75, 0xDA8};
        int[] flame = {0xA20, 0xF60, 0xFC2, 0xFFE};
        for (int p = 0; p < 6; p++) {
            int[] c = new int[15];
            for (int i = 0; i < 5; i++) {
                c[i] = rgb4(metal[p], 0.3f, 0.3f + 0.17f * i);
            }
            System.arraycopy(skin, 0, c, 5, 3);
            for (int i = 0; i < 3; i++) {
                c[8 + i] = rgb4(accent[p], 0.9f, 0.5f + 0.25f * i);
            }
            System.arraycopy(flame, 0, c, 11, 4);
            for (int i = 0; i < 15; i++) {
                Bytes.put16(m, 0x13560 - BASE + 60 * p + 2 * i, c[i]);
                Bytes.put16(m, 0x13560 - BASE + 60 * p + 30 + 2 * i, c[i]);
            }
        }
    }

    /**
     * Palette du HUD (registre puis couleur, quartets hauts et bas identiques) : 1-3 cadre et
     * textes de la barre droite, 4 santé, 8 trait sous la santé, 13 grands chiffres des
     * munitions, 14 cadre, 15 textes de la barre gauche. 5-7 et 9-11 ne servent qu'au haut de
     * l'arme levée (métal, peau, plasma), 12-15 y colorent les flammes. Santé basse : rouges.
     */
    private static void hud(byte[] m) {
        int[] c = {0x000, 0x58A, 0x8AC, 0xFFF, 0x2D2, 0xAAB, 0xA75, 0xDA8,
                0xC33, 0x088, 0x0CC, 0x8FF, 0xA20, 0xFD2, 0xF80, 0xFFF};
        for (int i = 0; i < 16; i++) {
            Bytes.put16(m, 0x1501E - BASE + 4 * i, 0x180 + 2 * i);
            Bytes.put16(m, 0x1501E - BASE + 4 * i + 2, c[i]);
            Bytes.put16(m, 0x15062 - BASE + 4 * i, 0x180 + 2 * i);
            Bytes.put16(m, 0x15062 - BASE + 4 * i + 2, c[i]);
        }
        int[] low = {0x600, 0x800, 0xA00, 0xC00, 0xE10, 0xF20, 0xF40, 0xF60};
        for (int i = 0; i < 8; i++) {
            Bytes.put16(m, 0x14926 - BASE + 2 * i, low[i]);
        }
    }

    /**
     * Types d'aliens 0-17 : 8 images (marche 0-3, tir 4, douleur 5, mort 6, mort au sol 7),
     * 4×4 posés au sol, 2 de haut une fois morts ; les types 4 et 13 sont translucides.
     */
    private static void aliens(byte[] m) {
        for (int id = 0; id < 18; id++) {
            int at = 0x15780 - BASE + 88 * id;
            Bytes.put32(m, at, 8);
            Bytes.put16(m, at + 20, 3 + 2 * (id % 4));
            Bytes.put16(m, at + 24, 30 + 10 * (id % 5));
            Bytes.put16(m, at + 26, id % 3);
            Bytes.put16(m, at + 28, 32);
            Bytes.put16(m, at + 30, 32);
            Bytes.put16(m, at + 32, 40);
            Bytes.put16(m, at + 34, 48);
            Bytes.put16(m, at + 36, 16);
            Bytes.put16(m, at + 38, id == 4 || id == 13 ? 1 : 0);
            Bytes.put16(m, at + 40, 24);
            Bytes.put16(m, at + 42, 428);
            Bytes.put16(m, at + 44, 10);
            Bytes.put16(m, at + 46, id % 2 == 0 ? 12 : 36);
            Bytes.put16(m, at + 48, 428);
            Bytes.put16(m, at + 50, 25);
            for (int s = 0; s < 3; s++) {
                int h = s == 2 ? 2 : 4;
                Bytes.put32(m, at + 52 + 12 * s, 4 << 16);
                Bytes.put32(m, at + 56 + 12 * s, h << 16);
                Bytes.put32(m, at + 60 + 12 * s, 180_000 - h * 32_768);
            }
        }
    }

    /**
     * Palette de 256 couleurs $0RGB, index = 16·bande + nuance. Bande 0 : gris, du noir (0) au
     * blanc (15). Bandes 1-15 : une teinte tous les 24° à partir de hue (palettes A et objets :
     * 1 rouge, 2 orange, 3 or, 4 jaune-vert, 5-7 verts, 8 vert d'eau, 9 cyan, 10 ciel, 11 bleu,
     * 12 indigo, 13 violet, 14 magenta, 15 rose ; palette B décalée de 180°), nuance 0 sombre à
     * 15 claire et pâle.
     */
    private static void palette(byte[] m, int address, int hue) {
        for (int band = 0; band < 16; band++) {
            for (int shade = 0; shade < 16; shade++) {
                float v = 0.2f + 0.8f * shade / 15;
                int c = band == 0 ? shade * 0x111
                        : rgb4(hue + 24 * (band - 1), shade < 10 ? 1 : 1 - 0.12f * (shade - 9), v);
                Bytes.put16(m, address - BASE + 2 * (16 * band + shade), c);
            }
        }
    }

    /** Couleur $0RGB d'une teinte en degrés, d'une saturation et d'une luminosité. */
    private static int rgb4(int hue, float saturation, float value) {
        int rgb = Color.HSBtoRGB(hue / 360f, saturation, value);
        return ((rgb >> 20 & 0xF) << 8) | ((rgb >> 12 & 0xF) << 4) | (rgb >> 4 & 0xF);
    }

    /**
     * Sons 1-14 (0x1F8A0 + 12·i) puis sons d'aliens aux décalages 12, 24, 36 de 0x1F948 ;
     * échantillons à partir de 0x39290. Renvoie l'adresse de fin.
     */
    private static int sounds(byte[] m) {
        int[][] specs = {
            {8, 90, 600, 6, 90, 600, 4, 90, 800},          // 1 arme ramassée
            {6, 80, 500, 5, 80, 500, 4, 80, 700},          // 2 santé, vie, bouclier
            {3, 80, 400, 2, 80, 800},                      // 3 or
            {16, 70, 800},                                 // 4 objet laissé au sol
            {8, 60, 200},                                  // 5
            {0, 120, 400, 0, 80, 400, 0, 40, 400},         // 6 pistolet
            {32, 70, 1600, 0, 40, 1600},                   // 7 porte paire
            {24, 70, 1600, 0, 40, 1600},                   // 8 porte impaire
            {12, 110, 800, 16, 80, 800},                   // 9 joueur touché
            {0, 120, 1200, 0, 80, 1200, 0, 40, 1200},      // 10 roquettes
            {4, 90, 500, 0, 0, 200, 8, 90, 500},           // 11 munitions
            {0, 110, 600},                                 // 12 mitrailleuse
            {2, 90, 500, 3, 90, 500, 4, 90, 800},          // 13 plasma
            {0, 90, 300, 8, 90, 300, 0, 90, 300, 8, 90, 300, 0, 90, 300, 8, 90, 300}, // 14 tronçonneuse
            {8, 110, 1000, 16, 100, 1000, 32, 90, 1500},   // alien 12 : mort, cri du boss
            {10, 100, 1000},                               // alien 24 : douleur
            {0, 110, 800, 0, 70, 800, 0, 40, 800},         // alien 36 : mort
        };
        byte[] noise = new byte[64];
        new Random(1).nextBytes(noise);
        int pcm = PCM;
        for (int i = 0; i < specs.length; i++) {
            int at = 0x1F8A0 - BASE + 12 * (i + 1);
            int start = pcm;
            int[] s = specs[i];
            for (int k = 0; k < s.length; k += 3) {
                for (int j = 0; j < s[k + 2]; j++, pcm++) {
                    m[pcm - BASE] = (byte) (s[k] == 0 ? noise[j % 64] * s[k + 1] / 128
                            : j / s[k] % 2 == 0 ? s[k + 1] : -s[k + 1]);
                }
            }
            Bytes.put32(m, at, start);
            Bytes.put16(m, at + 4, 428);
            Bytes.put16(m, at + 6, (pcm - start) / 2);
            Bytes.put16(m, at + 8, 64);
            Bytes.put16(m, at + 10, 10);
        }
        return pcm;
    }

    private static int fixed(double v) {
        return (int) Math.round(v * 65536);
    }
}
