package fears.extract;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Ressources du moteur en mémoire : palettes des textures de murs (niveau 30
 * a sa propre palette), 17 images d'armes en main, chiffres et noms d'armes
 * du HUD, sprites du HUD, messages hires. Toutes les coordonnées sont des
 * adresses AMIGA ; la mémoire du moteur commence en 0x10000.
 */
final class EngineAssets {
    static final int BASE = 0x10000;

    /** Palettes des textures RGB 4 bits (standard et niveau 30 = B). */
    static final int PAL_WALLS_A = 0x17CD4;
    static final int PAL_WALLS_B = 0x17ED4;

    /** Palette des objets, 256 entrées RGB 4 bits. */
    static final int PAL_OBJECTS = 0x180D4;

    /** 17 images d'armes en main, chacune faite de 4 sprites de 64 px (2 par moitié). */
    static final int WEAPON_FRAMES = 0x21850;
    static final int WEAPON_FRAME_SIZE = 5696;
    static final int WEAPON_SPRITE_SIZE = 1424; // un sprite : 16 octets d'en-tête puis 16 octets par ligne
    static final int WEAPON_LINES = 87;

    /**
     * Palettes des armes : 6 × 60 octets, 15 mots hauts puis 15 mots bas
     * (COLOR01-15). {@link #WEAPON_PAL_FIRST_FRAME} donne la première image
     * utilisant chaque palette.
     */
    static final int[] WEAPON_PALS = {0x13560, 0x1359C, 0x135D8, 0x13614, 0x13650, 0x1368C};
    static final int[] WEAPON_PAL_FIRST_FRAME = {0, 1, 4, 8, 9, 13};

    /** 3 cadres du HUD (AMMO / HEALTH / LIVES…) : adresse et numéro de sprite ; palette par paires de sprites. */
    static final int[][] HUD_SPRITES = {{0x20410, 6}, {0x20AD0, 4}, {0x21190, 5}};
    static final int HUD_PAL_HI = 0x1501E;
    static final int HUD_PAL_LO = 0x15062;

    final byte[] img;

    EngineAssets(byte[] linkedImage) {
        this.img = linkedImage;
    }

    int at(int addr) {
        // Converts an engine address to an index in img. Addresses below BASE give negative
        // indices.
        return addr - BASE;
    }

    /** 256 couleurs RGB 4 bits d'une palette de textures. */
    int[] wallPalette(boolean levelThirty) {
        // Level 30 takes palette B; every other level takes palette A.
        return Images.rgb4Palette(img, at(levelThirty ? PAL_WALLS_B : PAL_WALLS_A), 256);
    }

    int[] objectPalette() {
        return Images.rgb4Palette(img, at(PAL_OBJECTS), 256);
    }

    static int rgb24(int hi, int lo) {
        // hi supplies the upper nibble of each 8-bit channel and lo the lower one. For example, hi
        // 0xF80 with lo 0x0A3 gives 0xF08A03.
        int r = ((hi >> 8) & 0xF) << 4 | ((lo >> 8) & 0xF);
        int g = ((hi >> 4) & 0xF) << 4 | ((lo >> 4) & 0xF);
        int b = (hi & 0xF) << 4 | (lo & 0xF);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Décode une ligne de sprite de 64 px à 2 plans (plan 0 puis plan 1,
     * 8 octets chacun) et l'ajoute aux pixels décalée de {@code shift} bits.
     */
    private void spriteLine(int off, int[] px, int x0, int shift) {
        for (int x = 0; x < 64; x++) {
            int byteI = x >> 3, bit = 7 - (x & 7);
            // Bit 7 of each byte is the leftmost pixel.
            int planeA = (img[off + byteI] >> bit) & 1;
            int planeB = (img[off + 8 + byteI] >> bit) & 1;
            // Pixels are OR-ed in, so a second sprite at shift 2 adds bits 2-3 and an attached
            // pair reaches 16 colours.
            px[x0 + x] |= (planeA | (planeB << 1)) << shift;
        }
    }

    /** Exporte toutes les ressources moteur dans {@code engine/} sous la sortie. */
    void exportAll(Path out, StringBuilder index) throws IOException {
        Path dir = out.resolve("engine");
        Files.createDirectories(dir);
        exportWeapons(dir, index);
        exportHud(dir, index);
        exportFonts(dir, index);
        exportMessages(dir, index);

        Images.write(paletteSheet(wallPalette(false)), dir.resolve("palette_murs_A.png"));
        Images.write(paletteSheet(wallPalette(true)), dir.resolve("palette_murs_B_niveau30.png"));
        Images.write(paletteSheet(objectPalette()), dir.resolve("palette_objets.png"));
        index.append("- moteur : palettes des murs A/B et des objets → engine/palette_*.png\n");
    }

    private void exportWeapons(Path dir, StringBuilder index) throws IOException {
        Path wd = dir.resolve("armes");
        Files.createDirectories(wd);
        for (int f = 0; f < 17; f++) {
            // Palette de l'arme : 15 mots hauts puis 15 mots bas, COLOR01-15.
            int p = 0;
            // The last palette whose first frame is ≤ f wins. For example, frame 5 takes palette 2
            // and frames 9-12 take palette 4.
            for (int k = 0; k < WEAPON_PAL_FIRST_FRAME.length; k++) {
                if (f >= WEAPON_PAL_FIRST_FRAME[k]) {
                    p = k;
                }
            }
            // Index 0 keeps colour 0; only indices 1-15 get weapon colours.
            int[] pal = new int[256];
            int po = at(WEAPON_PALS[p]);
            for (int c = 0; c < 15; c++) {
                // The low words start 30 bytes after the high words, past the 15 high words.
                pal[c + 1] = rgb24(Be.u16(img, po + 2 * c), Be.u16(img, po + 30 + 2 * c));
            }
            BufferedImage im = Images.indexed(128, WEAPON_LINES, pal, true);
            // Each frame is 4 sprites: 4 × 1424 = 5696 bytes.
            int base = at(WEAPON_FRAMES) + f * WEAPON_FRAME_SIZE;
            for (int y = 0; y < WEAPON_LINES; y++) {
                int[] px = new int[128];
                for (int half = 0; half < 2; half++) {
                    // Sprites 0-1 form the left 64 px and sprites 2-3 the right. The even sprite
                    // gives index bits 0-1 and the odd sprite bits 2-3.
                    int even = base + half * 2 * WEAPON_SPRITE_SIZE + 16 + y * 16;
                    int odd = base + (half * 2 + 1) * WEAPON_SPRITE_SIZE + 16 + y * 16;
                    spriteLine(even, px, half * 64, 0);
                    spriteLine(odd, px, half * 64, 2);
                }
                im.getRaster().setPixels(0, y, 128, 1, px);
            }
            Images.write(im, wd.resolve(String.format("arme_%02d.png", f)));
        }
        index.append("- moteur : 17 images d'armes en main 128×87, 16 couleurs 24 bits → engine/armes/\n");
    }

    private void exportHud(Path dir, StringBuilder index) throws IOException {
        int[] cols = new int[16];
        for (int i = 0; i < 16; i++) {
            // Entries are 4 bytes apart and the colour is their second word. High and low halves
            // come from separate tables.
            cols[i] = rgb24(Be.u16(img, at(HUD_PAL_HI) + 4 * i + 2),
                    Be.u16(img, at(HUD_PAL_LO) + 4 * i + 2));
        }
        for (int[] s : HUD_SPRITES) {
            int num = s[1];
            // Two sprites share a 4-colour group. For example, sprite 6 uses colours 13-15, and
            // sprites 4 and 5 both use 9-11.
            int pairBase = (num / 2) * 4;
            int[] pal = new int[256]; // indices 1-3 : couleurs du sprite
            for (int c = 1; c < 4; c++) {
                pal[c] = cols[pairBase + c];
            }
            BufferedImage im = Images.indexed(64, 106, pal, true);
            for (int y = 0; y < 106; y++) {
                int[] px = new int[64];
                spriteLine(at(s[0]) + 16 + y * 16, px, 0, 0);
                im.getRaster().setPixels(0, y, 64, 1, px);
            }
            Images.write(im, dir.resolve(String.format("hud_sprite%d_%05x.png", num, s[0])));
        }
        index.append("- moteur : 3 cadres du HUD (AMMO, HEALTH/LIVES…) 64×106 → engine/hud_*.png\n");
    }

    private void exportFonts(Path dir, StringBuilder index) throws IOException {
        // Chiffres agrandis du HUD : 10 × 32 lignes × 16 px 1 plan.
        int[] mono = {0x000000, 0xFFFFFF};
        int[] four = {0x000000, 0x555555, 0xAAAAAA, 0xFFFFFF};
        int[] p2 = new int[256], p4 = new int[256];
        System.arraycopy(mono, 0, p2, 0, 2);
        System.arraycopy(four, 0, p4, 0, 4);

        BufferedImage big = Images.indexed(160, 32, p2, true);
        for (int d = 0; d < 10; d++) {
            for (int y = 0; y < 32; y++) {
                // Each digit is 64 bytes: 32 rows of one 16-bit word, leftmost pixel in bit 15.
                int w = Be.u16(img, at(0x1C668) + d * 64 + y * 2);
                for (int x = 0; x < 16; x++) {
                    big.getRaster().setSample(d * 16 + x, y, 0, (w >> (15 - x)) & 1);
                }
            }
        }
        Images.write(big, dir.resolve("chiffres_16x32.png"));

        // Petits chiffres : 80×7, 2 plans de 10 octets par ligne (20 octets par ligne).
        BufferedImage small = Images.indexed(80, 7, p4, true);
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 80; x++) {
                int o = at(0x1CF08) + y * 20 + (x >> 3);
                int bit = 7 - (x & 7);
                // On each row, plane 1 lies 10 bytes after plane 0.
                int v = ((img[o] >> bit) & 1) | (((img[o + 10] >> bit) & 1) << 1);
                small.getRaster().setSample(x, y, 0, v);
            }
        }
        Images.write(small, dir.resolve("chiffres_8x7.png"));

        // Noms d'armes : 10 blocs de 64 px × 7 lignes au format sprite, 2 par rangée.
        BufferedImage names = Images.indexed(128, 35, p4, true);
        for (int n = 0; n < 10; n++) {
            for (int y = 0; y < 7; y++) {
                int[] px = new int[64];
                // Each name block is 112 bytes: 7 lines of 16 bytes.
                spriteLine(at(0x1C8E8) + n * 112 + y * 16, px, 0, 0);
                names.getRaster().setPixels((n % 2) * 64, (n / 2) * 7 + y, 64, 1, px);
            }
        }
        Images.write(names, dir.resolve("noms_armes.png"));
        index.append("- moteur : chiffres du HUD (16×32, 8×7) et noms d'armes → engine/\n");
    }

    private void exportMessages(Path dir, StringBuilder index) throws IOException {
        // 320×7 × 3 messages hires (PRESS MOUSE…, WAITING…, LINK ERROR), 1 plan, 40 o/ligne.
        int[] p2 = new int[256];
        p2[1] = 0xCCCCDD;
        int[] addrs = {0x20018, 0x201B0, 0x202C8};
        // Two blank rows separate the messages, so message m starts at row 9m. The height is 3×7 +
        // 2×2 = 25.
        BufferedImage im = Images.indexed(320, 7 * addrs.length + 2 * (addrs.length - 1), p2, false);
        for (int m = 0; m < addrs.length; m++) {
            for (int y = 0; y < 7; y++) {
                for (int x = 0; x < 320; x++) {
                    int o = at(addrs[m]) + y * 40 + (x >> 3);
                    im.getRaster().setSample(x, m * 9 + y, 0, (img[o] >> (7 - (x & 7))) & 1);
                }
            }
        }
        Images.write(im, dir.resolve("messages_hires.png"));
        index.append("- moteur : messages hires (PRESS MOUSE…, WAITING…, LINK ERROR) → engine/messages_hires.png\n");
    }

    /** Planche de 16×16 cases de 8×8 px, une par index de la palette. */
    static BufferedImage paletteSheet(int[] pal) {
        BufferedImage img = Images.indexed(128, 128, pal, false);
        for (int i = 0; i < 256; i++) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    // Index i sits in cell (i % 16, i / 16). For example, index 37 covers x 40-47
                    // and y 16-23.
                    img.getRaster().setSample((i % 16) * 8 + x, (i / 16) * 8 + y, 0, i);
                }
            }
        }
        return img;
    }
}
