/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

import java.awt.Color;

/**
 * Les planches d'aliens (une par type d'alien : mot id, palette de 256 couleurs $0RGB, 8 images
 * 64×64) et les 20 objets 32×32 (stockés par colonnes). Index 0 transparent ; ailleurs index =
 * 16·bande + nuance (bande 0 gris, bandes 1-15 une teinte tous les 24°, nuance 0 sombre à 15 claire).
 */
final class Sprites {
    static final int FRAMES = 8;

    private Sprites() {
    }

    /**
     * Planche du type d'alien id : images 0-3 marche, 4 tir, 5 douleur, 6 agonie, 7 mort
     * (enregistrements du moteur : walkLength 32, fireImage 32, painImage 40, deathImage 48).
     */
    static byte[] alienSet(int id) {
        byte[] d = new byte[514 + FRAMES * 4096];
        Bytes.put16(d, 0, id);
        for (int i = 1; i < 256; i++) {
            int band = i / 16;
            float v = 0.2f + 0.8f * (i % 16) / 15;
            int rgb = band == 0 ? Color.HSBtoRGB(0, 0, v) : Color.HSBtoRGB((band - 1) / 15f, 0.8f, v);
            Bytes.put16(d, 2 + 2 * i, (rgb >> 20 & 0xF) << 8 | (rgb >> 12 & 0xF) << 4 | rgb >> 4 & 0xF);
        }
        int band = 16 * (1 + id % 15);
        for (int f = 0; f < FRAMES; f++) {
            byte[] px = new byte[4096];
            int skin = f == 5 ? 0 : band;
            if (f == 7) {
                ellipse(px, 64, 32, 58, 24, 5, band + 3);
            } else if (f == 6) {
                ellipse(px, 64, 32, 48, 18, 12, band + 6);
                ellipse(px, 64, 32, 36, 9, 7, band + 8);
            } else {
                int step = f < 4 ? (f % 2 == 0 ? 3 : -3) : 0;
                rect(px, 64, 22 + step, 44, 7, 20, band + 5);
                rect(px, 64, 35 - step, 44, 7, 20, band + 5);
                int arm = f == 4 ? 14 : 26;
                rect(px, 64, 10, arm, 6, 16, skin + 7);
                rect(px, 64, 48, arm, 6, 16, skin + 7);
                ellipse(px, 64, 32, 34, 15, 14, skin + 10);
                ellipse(px, 64, 32, 13, 10, 9, skin + 12);
                ellipse(px, 64, 28, 12, 3, 3, 15);
                ellipse(px, 64, 36, 12, 3, 3, 15);
                ellipse(px, 64, 28, 12, 1, 1, 1);
                ellipse(px, 64, 36, 12, 1, 1, 1);
                if (f == 4) {
                    ellipse(px, 64, 32, 36, 7, 7, 16 * 4 + 15);
                }
                String label = Integer.toString(id);
                Glyphs.draw(px, 64, 32 - Glyphs.width(label, 1) / 2, 31, label, 1, 15);
            }
            System.arraycopy(px, 0, d, 514 + f * 4096, 4096);
        }
        return d;
    }

    /**
     * Les 20 objets (palette des objets du moteur), par colonnes : 0-3 armes (types 1-4),
     * 4-6 munitions, 7 vie, 8 santé, 9 bouclier, 10 or, 11 stalactite (pendue au plafond),
     * 12 roquette et 13 plasma du joueur, 14-16 tirs d'aliens, 17 tonneau, 18 colonne, 19 réserve.
     */
    static byte[] objects() {
        String[] labels = {"R", "K", "P", "S", "1", "2", "3", "L", "+", "", "G"};
        int[] bands = {0, 2, 9, 1, 4, 5, 10, 15, 1, 11, 3};
        byte[] d = new byte[20 * 1024];
        for (int k = 0; k < 20; k++) {
            byte[] px = new byte[1024];
            if (k < 4) {
                rect(px, 32, 3, 16, 26, 7, 16 * bands[k] + 9);
                rect(px, 32, 8, 23, 6, 9, 16 * bands[k] + 5);
            } else if (k < 7) {
                rect(px, 32, 7, 18, 18, 14, 16 * bands[k] + 8);
            } else if (k == 7 || k == 10) {
                ellipse(px, 32, 16, 23, 9, 8, 16 * bands[k] + 12);
            } else if (k == 8) {
                rect(px, 32, 6, 14, 20, 18, 15);
                rect(px, 32, 14, 16, 4, 14, 16 + 10);
                rect(px, 32, 9, 21, 14, 4, 16 + 10);
            } else if (k == 9) {
                for (int y = 0; y < 20; y++) {
                    int half = 10 - Math.abs(y - 10);
                    rect(px, 32, 16 - half, 12 + y, 2 * half, 1, 16 * 11 + 11);
                }
            } else if (k == 11) {
                for (int y = 0; y < 24; y++) {
                    rect(px, 32, 4 + y / 3, y, 24 - 2 * (y / 3), 1, 9);
                }
            } else if (k < 17) {
                ellipse(px, 32, 16, 16, 6, 6, 16 * (2 + 3 * (k - 12)) + 14);
                ellipse(px, 32, 16, 16, 3, 3, 16 * (2 + 3 * (k - 12)) + 8);
            } else if (k == 17) {
                rect(px, 32, 7, 6, 18, 26, 16 * 2 + 6);
                rect(px, 32, 7, 12, 18, 2, 16 * 2 + 2);
                rect(px, 32, 7, 24, 18, 2, 16 * 2 + 2);
            } else if (k == 18) {
                rect(px, 32, 10, 0, 12, 32, 10);
                rect(px, 32, 12, 0, 3, 32, 13);
            } else {
                rect(px, 32, 12, 26, 8, 6, 8);
            }
            if (k < labels.length && !labels[k].isEmpty()) {
                Glyphs.draw(px, 32, 14, k < 7 ? 17 : 19, labels[k], 1, 15);
            }
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < 32; y++) {
                    d[k * 1024 + x * 32 + y] = px[y * 32 + x];
                }
            }
        }
        return d;
    }

    static void rect(byte[] px, int w, int x0, int y0, int rw, int rh, int value) {
        for (int y = y0; y < y0 + rh; y++) {
            for (int x = x0; x < x0 + rw; x++) {
                if (x >= 0 && x < w && y >= 0 && y < px.length / w) {
                    px[y * w + x] = (byte) value;
                }
            }
        }
    }

    static void ellipse(byte[] px, int w, int cx, int cy, int rx, int ry, int value) {
        for (int y = cy - ry; y <= cy + ry; y++) {
            for (int x = cx - rx; x <= cx + rx; x++) {
                double dx = (x - cx) / (rx + 0.5);
                double dy = (y - cy) / (ry + 0.5);
                if (dx * dx + dy * dy <= 1 && x >= 0 && x < w && y >= 0 && y < px.length / w) {
                    px[y * w + x] = (byte) value;
                }
            }
        }
    }
}
