/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

/**
 * Les 11 jeux de murs : 16 textures 64×64 (un octet par pixel, par lignes, index = 16·bande +
 * nuance dans les palettes A/B du moteur), puis le bloc d'ambiance. Structure verticale (planches,
 * briques, tuyaux, panneaux) pour looksLikeWallSet. Textures à rôle fixe dans les niveaux : 0 acide,
 * 2 plafond, 3 sol, 4 murs des salles, 5 secret, 12 porte, 13 sortie, 14/15 interrupteur ;
 * au jeu du niveau 30 (set 10), 11 et 12 sont le visage du boss, vivant et mort.
 */
final class Walls {
    private Walls() {
    }

    /** Le jeu de murs set (0..10). */
    static byte[] set(int set) {
        byte[] d = new byte[65536 + 8 + 4000 + 34];
        for (int t = 0; t < 16; t++) {
            byte[] px = texture(set, t);
            System.arraycopy(px, 0, d, t * 4096, 4096);
        }
        ambience(d, 65536, set);
        return d;
    }

    private static byte[] texture(int set, int t) {
        byte[] px = new byte[4096];
        int band = t == 0 ? 16 * 6 : 16 * (1 + (set * 4 + t) % 15);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int grain = (x * 37 + set * 11) % 7 / 3;
                int shade = switch (t == 0 ? -1 : (set + t) % 4) {
                    case -1 -> 6 + (int) (4 * Math.sin(x * 0.4 + y * 0.1));
                    case 0 -> x % 16 == 0 ? 2 : 8 + grain;
                    case 1 -> y % 8 == 7 || x % 16 == (y / 8 % 2) * 8 ? 3 : 9 + grain;
                    case 2 -> 3 + (int) (10 * Math.sin(Math.PI * (x % 16) / 16)) - (y % 32 < 2 ? 2 : 0);
                    default -> x % 32 < 2 || y % 32 == 0 ? 4 : (x % 32 == 5 && y % 32 == 5 ? 14 : 10 - x % 32 / 8);
                };
                px[y * 64 + x] = (byte) (band + shade);
            }
        }
        boolean boss = set == 10 && (t == 11 || t == 12);
        if (boss) {
            face(px, t == 12);
        } else if (t == 1) {
            Glyphs.draw(px, 64, 9, 28, "STAND-IN", 1, 15);
        } else if (t == 12 || t == 5) {
            frame(px, band + 2);
            Glyphs.draw(px, 64, 20, 28, t == 12 ? "DOOR" : "?", 1, band + 15);
        } else if (t == 13) {
            frame(px, 16 * 6 + 2);
            Glyphs.draw(px, 64, 14, 25, "EXIT", 2, 16 * 6 + 15);
        } else if (t >= 14) {
            frame(px, 0);
            int lamp = t == 14 ? 16 + 12 : 16 * 6 + 12;
            for (int y = 20; y < 44; y++) {
                for (int x = 24; x < 40; x++) {
                    px[y * 64 + x] = (byte) lamp;
                }
            }
            Glyphs.draw(px, 64, t == 14 ? 23 : 26, 48, t == 14 ? "OFF" : "ON", 1, 15);
        }
        return px;
    }

    /** Cadre de 3 pixels. */
    private static void frame(byte[] px, int value) {
        for (int i = 0; i < 4096; i++) {
            int x = i % 64;
            int y = i / 64;
            if (x < 3 || x > 60 || y < 3 || y > 60) {
                px[i] = (byte) value;
            }
        }
    }

    /** Visage du boss : yeux ronds, ou en croix quand il est mort, et bouche. */
    private static void face(byte[] px, boolean dead) {
        for (int i = 0; i < 4096; i++) {
            int x = i % 64;
            int y = i / 64;
            int ex = Math.abs(x - 32) - 14;
            int ey = y - 22;
            boolean eye = dead ? Math.abs(Math.abs(ex) - Math.abs(ey)) < 2 && Math.abs(ex) < 7
                    : ex * ex + ey * ey < 40;
            boolean mouth = y > 42 && y < 48 && Math.abs(x - 32) < 18;
            if (eye || mouth) {
                px[i] = (byte) (dead ? 8 : 16 * 4 + 15);
            }
        }
    }

    /**
     * Ambiance : deux sons de 2000 octets en boucle (ondes triangle codées en delta), puis deux
     * enveloppes {temps, volume, période} terminées par 0xFFFF.
     */
    private static void ambience(byte[] d, int o, int set) {
        Bytes.put16(d, o, 2000);
        Bytes.put16(d, o + 2, 2000);
        int prev = 0;
        for (int i = 0; i < 4000; i++) {
            int period = i < 2000 ? 24 + 2 * set : 40 + 3 * set;
            int phase = i % period;
            int v = (phase < period / 2 ? phase : period - phase) * 200 / period - 50;
            d[o + 8 + i] = (byte) (v - prev);
            prev = v;
        }
        int[] env = {0, 40, 428, 50, 48, 400, 100, 40, 428, 0xFFFF, 0, 30, 500 + 10 * set, 80, 36, 480, 0xFFFF};
        int at = o + 8 + 4000;
        for (int v : env) {
            Bytes.put16(d, at, v);
            at += 2;
        }
    }
}
