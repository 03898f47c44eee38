/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

/**
 * Dessins du moteur : armes en main, sprites du HUD, chiffres, noms d'armes, bouclier, messages
 * et carreau de la carte, écrits dans l'image liée m (m[0] = adresse 0x10000).
 */
final class EngineArt {
    private static final int BASE = 0x10000;

    private EngineArt() {
    }

    /**
     * 17 images 128×87 à 0x21850, 5696 octets chacune : 4 sprites de 1424 octets (sprites 0 et 1 =
     * 64 px de gauche, bits 0-1 puis 2-3 ; sprites 2 et 3 = 64 px de droite). Couleurs de chaque
     * banque : 1-5 métal, 6-8 peau, 9-11 teinte de l'arme, 12-15 flamme ; 0 transparent. Les 15
     * premières lignes prennent la palette du HUD quand l'arme est levée : seules les flammes et
     * la boule de plasma y montent.
     */
    static void weapons(byte[] m) {
        for (int f = 0; f < 17; f++) {
            byte[] c = weapon(f);
            int base = 0x21850 - BASE + 5696 * f;
            for (int s = 0; s < 4; s++) {
                sprite(m, base + 1424 * s + 16, c, 128, 64 * (s / 2), 87, 2 * (s % 2));
            }
        }
    }

    /** Image f : poing 0, pistolet 1-3, mitrailleuse 4-7, roquettes 8, plasma 9-12, tronçonneuse 13-16. */
    private static byte[] weapon(int f) {
        byte[] c = new byte[128 * 87];
        if (f == 0) {
            rect(c, 128, 46, 56, 82, 87, 7);
            rect(c, 128, 36, 24, 92, 62, 8);
            rect(c, 128, 36, 44, 52, 62, 7);
            for (int x = 50; x <= 78; x += 14) {
                rect(c, 128, x, 26, x + 2, 42, 6);
            }
        } else if (f <= 3) {
            rect(c, 128, 54, 26, 74, 70, 3);
            rect(c, 128, 60, 26, 64, 70, 5);
            rect(c, 128, 58, 20, 70, 28, 2);
            rect(c, 128, 62, 16, 66, 20, 4);
            rect(c, 128, 50, 62, 78, 87, 7);
            flash(c, 64, 10, f == 2 ? 3 : f == 3 ? 1 : 0);
        } else if (f <= 7) {
            int k = f - 4;
            for (int b = 0; b < 3; b++) {
                rect(c, 128, 46 + 13 * b, 18, 56 + 13 * b, 60, (b + k) % 3 == 0 ? 5 : 3);
            }
            rect(c, 128, 40, 50, 88, 80, 2);
            rect(c, 128, 40, 58, 88, 62, 10);
            rect(c, 128, 28, 66, 44, 87, 7);
            rect(c, 128, 84, 66, 100, 87, 7);
            if (k > 0) {
                flash(c, 51 + 13 * (k - 1), 12, k == 2 ? 3 : 2);
            }
        } else if (f == 8) {
            rect(c, 128, 40, 18, 88, 87, 3);
            rect(c, 128, 46, 18, 52, 87, 4);
            FrontEndPrograms.disc(c, 128, 64, 20, 22, 5, 1);
            rect(c, 128, 40, 34, 88, 40, 10);
            rect(c, 128, 40, 64, 88, 70, 10);
            rect(c, 128, 30, 72, 42, 87, 7);
        } else if (f <= 12) {
            int k = f - 9;
            rect(c, 128, 36, 36, 92, 87, 9);
            rect(c, 128, 48, 18, 80, 38, 4);
            for (int y = 20; y < 36; y += 4) {
                rect(c, 128, 48, y, 80, y + 1, 2);
            }
            FrontEndPrograms.disc(c, 128, 64, 56, 12, 12, k % 2 == 0 ? 10 : 11);
            FrontEndPrograms.disc(c, 128, 64, 56, 5, 5, 15);
            if (k > 0) {
                FrontEndPrograms.disc(c, 128, 64, 10, 12 - 2 * k, 8 - k, 11);
                FrontEndPrograms.disc(c, 128, 64, 10, 6 - k, 4 - k / 2, 15);
            }
        } else {
            int k = f - 13;
            rect(c, 128, 52, 44, 76, 87, 3);
            FrontEndPrograms.disc(c, 128, 64, 30, 34, 22, 5);
            for (int y = 0; y < 87; y++) {
                for (int x = 0; x < 128; x++) {
                    double a = Math.atan2((y - 30) / 22.0, (x - 64) / 34.0);
                    double r = Math.hypot((x - 64) / 34.0, (y - 30) / 22.0);
                    int tooth = (int) Math.floor((a / Math.PI + 1) * 8 + k / 2.0);
                    if (r > 0.8 && r <= 1.15 && tooth % 2 == 0) {
                        c[y * 128 + x] = 10;
                    }
                }
            }
            FrontEndPrograms.disc(c, 128, 64, 30, 6, 5, 1);
            rect(c, 128, 40, 70, 88, 87, 7);
        }
        return c;
    }

    /** Flamme de bouche à (x, y), de taille 1 (petite) à 3 (pleine). */
    private static void flash(byte[] c, int x, int y, int size) {
        if (size > 0) {
            FrontEndPrograms.disc(c, 128, x, y, 6 * size, 3 * size, 12 + (size == 3 ? 1 : 0));
            FrontEndPrograms.disc(c, 128, x, y, 4 * size, 2 * size, 14);
            FrontEndPrograms.disc(c, 128, x, y, 2 * size, size, 15);
        }
    }

    /**
     * Les trois sprites de barre (64×106 après 16 octets d'en-tête) : munitions à 0x20410
     * (couleurs 13-15), cadre à 0x20AD0 (bits 0-1) et santé à 0x21190 (bits 2-3). Les cases des
     * chiffres, des noms d'armes et du bouclier restent vides (Hud les remplit).
     */
    static void bars(byte[] m) {
        byte[] ammo = new byte[64 * 106];
        box(ammo, 0, 51, 2);
        box(ammo, 92, 106, 2);
        Glyphs.draw(ammo, 64, 4, 2, "AMMO", 1, 3);
        Glyphs.draw(ammo, 64, 57, 16, "B", 1, 3);
        Glyphs.draw(ammo, 64, 57, 25, "R", 1, 3);
        Glyphs.draw(ammo, 64, 57, 34, "C", 1, 3);
        Glyphs.draw(ammo, 64, 8, 95, "STAND-IN", 1, 3);
        clear(ammo, 8, 12, 40, 44);
        clear(ammo, 48, 2, 56, 9);
        clear(ammo, 40, 16, 56, 41);
        sprite(m, 0x20410 - BASE + 16, ammo, 64, 0, 106, 0);

        byte[] frame = new byte[64 * 106];
        box(frame, 0, 65, 1);
        box(frame, 92, 106, 1);
        Glyphs.draw(frame, 64, 4, 2, "HEALTH", 1, 3);
        Glyphs.draw(frame, 64, 4, 54, "LIVES", 1, 2);
        Glyphs.draw(frame, 64, 8, 95, "STAND-IN", 1, 2);
        clear(frame, 16, 12, 48, 44);
        clear(frame, 48, 54, 56, 61);
        sprite(m, 0x20AD0 - BASE + 16, frame, 64, 0, 106, 0);

        byte[] health = new byte[64 * 106];
        Glyphs.draw(health, 64, 50, 2, "+", 1, 1);
        rect(health, 64, 16, 46, 48, 48, 2);
        sprite(m, 0x21190 - BASE + 16, health, 64, 0, 106, 0);
    }

    /**
     * Noms d'armes (0x1C8E8, actif puis inactif, 112 octets chacun), blocs du bouclier (0x1CD48,
     * 0x1CDB8) : 7 lignes de sprite.
     */
    static void labels(byte[] m) {
        String[] names = {"PISTOL", "ROLLING", "ROCKETS", "PLASMA", "SAW"};
        for (int i = 0; i < names.length; i++) {
            for (int active = 0; active < 2; active++) {
                byte[] c = new byte[64 * 7];
                Glyphs.draw(c, 64, 4, 0, names[i], 1, active == 0 ? 3 : 2);
                sprite(m, 0x1C8E8 - BASE + 224 * i + 112 * active, c, 64, 0, 7, 0);
            }
        }
        for (int on = 0; on < 2; on++) {
            byte[] c = new byte[64 * 7];
            Glyphs.draw(c, 64, 4, 0, "SHIELD", 1, on == 0 ? 3 : 2);
            rect(c, 64, 44, 1, on == 0 ? 60 : 50, 6, on == 0 ? 2 : 1);
            sprite(m, (on == 0 ? 0x1CD48 : 0x1CDB8) - BASE, c, 64, 0, 7, 0);
        }
    }

    /**
     * Grands chiffres 16×32 à 0x1C668 (un mot par ligne, bit 15 à gauche), petits chiffres 8×7 à
     * 0x1CF08 (20 octets par ligne : plan A des chiffres 0-9 puis plan B), messages hires 320×7 à
     * 0x20018/0x201B0/0x202C8 (l'octet 24 du premier reçoit le chiffre des vies), carreau 32×32 de
     * la carte à 0x1CF94 (3 plans en mots longs).
     */
    static void fonts(byte[] m) {
        for (int d = 0; d < 10; d++) {
            char ch = (char) ('0' + d);
            for (int y = 0; y < 28; y++) {
                int w = 0;
                for (int x = 0; x < 15; x++) {
                    w |= Glyphs.bit(ch, x / 3, y / 4) ? 0x8000 >> x : 0;
                }
                Bytes.put16(m, 0x1C668 - BASE + 64 * d + 2 * (y + 2), w);
            }
            for (int y = 0; y < 7; y++) {
                int b = 0;
                for (int x = 0; x < 5; x++) {
                    b |= Glyphs.bit(ch, x, y) ? 0x40 >> x : 0;
                }
                m[0x1CF08 - BASE + 20 * y + d] = (byte) b;
                m[0x1CF08 - BASE + 20 * y + 10 + d] = (byte) b;
            }
        }
        String[][] messages = {{"STAND-IN   LIVES LEFT:", "PRESS FIRE"}, {"STAND-IN   WAITING", ""},
                {"STAND-IN   LINK ERROR", ""}};
        int[] at = {0x20018, 0x201B0, 0x202C8};
        for (int k = 0; k < 3; k++) {
            byte[] c = new byte[320 * 7];
            Glyphs.draw(c, 320, 188 - Glyphs.width(messages[k][0], 1), 0, messages[k][0], 1, 1);
            Glyphs.draw(c, 320, 206, 0, messages[k][1], 1, 1);
            for (int i = 0; i < c.length; i++) {
                m[at[k] - BASE + i / 8] |= (byte) (c[i] << 7 - i % 8);
            }
        }
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                int v = y % 16 == 15 || x == (y < 16 ? 31 : 15) ? 2 : 5;
                for (int p = 0; p < 3; p++) {
                    m[0x1CF94 - BASE + 12 * y + 4 * p + x / 8] |= (byte) ((v >> p & 1) << 7 - x % 8);
                }
            }
        }
    }

    /**
     * Écrit rows lignes de sprite de 64 px à l'offset at (16 octets par ligne : plan A puis plan
     * B) : les bits shift et shift+1 des pixels c[y·w + x0 + x].
     */
    private static void sprite(byte[] m, int at, byte[] c, int w, int x0, int rows, int shift) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < 64; x++) {
                int v = c[y * w + x0 + x] >> shift;
                int o = at + 16 * y + x / 8;
                m[o] |= (byte) ((v & 1) << 7 - x % 8);
                m[o + 8] |= (byte) ((v >> 1 & 1) << 7 - x % 8);
            }
        }
    }

    /** Cadre d'un pixel sur toute la largeur, des lignes y0 à y1 exclue. */
    private static void box(byte[] c, int y0, int y1, int v) {
        rect(c, 64, 0, y0, 64, y1, v);
        rect(c, 64, 1, y0 + 1, 63, y1 - 1, 0);
    }

    private static void clear(byte[] c, int x0, int y0, int x1, int y1) {
        rect(c, 64, x0, y0, x1, y1, 0);
    }

    /** Rectangle plein [x0, x1) × [y0, y1) dans une image de largeur w. */
    private static void rect(byte[] c, int w, int x0, int y0, int x1, int y1, int v) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                c[y * w + x] = (byte) v;
            }
        }
    }
}
