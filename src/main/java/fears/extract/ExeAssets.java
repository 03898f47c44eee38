/*
 * Turns byte arrays into PNG pictures, ProTracker module files and one index line per resource.
 * Absolute addresses become array offsets by subtracting BASE. The decoders rgb8Palette,
 * interleaved and separate read palettes and bitplane graphics at those offsets, while deltaDecode
 * and writeModule unpack music. export picks a routine by resource name; each routine creates its
 * folder, writes its files, then appends one summary line to the shared StringBuilder.
 * castleAnimations is called on its own: it combines menu bitmaps with a chunky castle background
 * and also writes positions.csv.
 */
package fears.extract;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Extraction des assets portés par l'exécutable. */
final class ExeAssets {

    /**
     * Absolute addresses, including those read from the castle table, become array offsets by
     * subtracting this value, so 0x112E2 becomes offset 0x12E2.
     */
    static final int BASE = 0x10000;

    // adresses des palettes
    static final int CASTLE_PALETTE = 0x1660E;
    static final int LINK_PALETTE = 0x1780E;

    // palettes copper et table des animations du château
    static final int MENU_COPPER = 0x2A450;
    static final int END_COPPER = 0x4FE56;
    /**
     * Start of five 32-byte entries read by castleAnimations.
     */
    static final int CASTLE_ANIMS = 0x13714;

    /** palette 256 couleurs : `count` entrées de 6 octets, composantes R, G, B aux octets impairs. */
    static int[] rgb8Palette(byte[] img, int addr, int count) {
        // The array always has 256 entries so it fits an 8-bit indexed image; entries from count
        // upward stay 0 (black). Entry i starts 6*i bytes after addr and only its odd bytes are
        // read, so entry 2 takes R, G and B from bytes 13, 15 and 17.
        int[] p = new int[256];
        int o = addr - BASE;
        for (int i = 0; i < count; i++) {
            int r = img[o + 6 * i + 1] & 0xFF;
            int g = img[o + 6 * i + 3] & 0xFF;
            int b = img[o + 6 * i + 5] & 0xFF;
            p[i] = (r << 16) | (g << 8) | b;
        }
        return p;
    }

    /** bitmap entrelacé (`planes` bitplanes × hauteur lignes × largeur/8). */
    static BufferedImage interleaved(byte[] img, int addr, int w, int h, int planes, int[] pal) {
        BufferedImage im = Images.indexed(w, h, pal, false);
        int bpr = w / 8;
        int o = addr - BASE;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = 0;
                for (int p = 0; p < planes; p++) {
                    int k = o + (y * planes + p) * bpr + (x >> 3);
                    // Bytes past the end of the array count as zero bits instead of throwing, so a
                    // bitmap cut short at the end decodes as color 0 there.
                    if (k < img.length) v |= ((img[k] >> (7 - (x & 7))) & 1) << p;
                }
                im.getRaster().setSample(x, y, 0, v);
            }
        }
        return im;
    }

    /** bitmap « séparé » (plans contigus, stride en octets). */
    static BufferedImage separate(byte[] img, int addr, int w, int h, int planes, int planeStride, int[] pal) {
        BufferedImage im = Images.indexed(w, h, pal, false);
        int bpr = w / 8;
        int o = addr - BASE;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = 0;
                for (int p = 0; p < planes; p++) {
                    // Each plane is a whole w×h bitmap, planeStride bytes after the previous one.
                    // For the 960×21 menu font one plane is 120×21 = 2520 bytes, so a stride of
                    // 2520 packs the planes back to back. There is no bounds check here, so an
                    // offset past the end throws ArrayIndexOutOfBoundsException.
                    int k = o + p * planeStride + y * bpr + (x >> 3);
                    v |= ((img[k] >> (7 - (x & 7))) & 1) << p;
                }
                im.getRaster().setSample(x, y, 0, v);
            }
        }
        return im;
    }

    /** accumulation d'octets signés (codage delta) de `from` à `to`. */
    static byte[] deltaDecode(byte[] d, int from, int to) {
        byte[] r = new byte[to - from];
        int acc = 0;
        for (int i = 0; i < r.length; i++) {
            // The first byte is kept as is and each later output is the running sum, cut to 8 bits
            // by the cast: inputs 5, -2, 3 give 5, 3, 6. from == to returns an empty array, and to
            // < from throws NegativeArraySizeException.
            acc = (i == 0) ? d[from] : (acc + d[from + i]);
            r[i] = (byte) acc;
        }
        return r;
    }

    /** décode un module ProTracker delta et l'écrit ; retourne son titre. */
    static String writeModule(byte[] src, int from, int to, Path out) throws IOException {
        byte[] mod = deltaDecode(src, from, to);
        // The four-byte tag sits at offset 1080; shorter data yields an empty tag and so the
        // warning. The title needs at least 20 decoded bytes, otherwise building it throws.
        String sig = mod.length > 1084 ? new String(mod, 1080, 4, StandardCharsets.ISO_8859_1) : "";
        String title = new String(mod, 0, 20, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
        // A missing tag only warns; the decoded bytes are written regardless.
        if (!sig.equals("M.K.") && !sig.equals("SNT.")) {
            System.err.println("AVERTISSEMENT : module " + out.getFileName() + " sans signature M.K. (trouvé '" + sig + "')");
        }
        Files.write(out, mod);
        return title;
    }

    /** palette de gris à n niveaux. */
    static int[] gray(int n) {
        return Images.grayPalette(n);
    }

    /**
     * Index 1 gets c1 while index 0 and all others stay black, which suits 1-plane bitmaps.
     */
    private static int[] mono(int c1) {
        int[] p = new int[256];
        p[1] = c1;
        return p;
    }

    /** dispatcheur ResShow -> dossier pictures/ correspondant. */
    static void export(String name, byte[] img, Path out, StringBuilder index) throws IOException {
        // Names not listed reach the empty default, so they produce no files and no index line.
        switch (name) {
            case "d1_000400" -> {
                menu(img, out.resolve("menu"), index);
            }
            case "d1_0ae87e" -> {
                gameOver(img, out.resolve("gameover"), index);
            }
            case "d1_0d140c" -> {
                boot(img, out.resolve("intro"), index);
            }
            case "d2_0a9a00" -> {
                ending(img, out.resolve("fin"), index);
            }
            default -> {
            }
        }
    }

    // ------------------------------------------------------------------ menu

    private static void menu(byte[] img, Path dir, StringBuilder index) throws IOException {
        Files.createDirectories(dir);

        // logo FEARS : image entrelacée 320×191, 4 bitplanes, palette = littéraux RGB.
        int[] logoPal = rgb8Palette(img, 0x112E2, 24);
        // The same bitmap is written twice: once with the 24 literal colors, once with 16 gray
        // levels.
        Images.write(interleaved(img, 0x1D6C0, 320, 191, 4, logoPal), dir.resolve("logo_fears_320x191.png"));
        Images.write(interleaved(img, 0x1D6C0, 320, 191, 4, gray(16)), dir.resolve("logo_fears_320x191_gris.png"));

        // palette copper du menu (couleurs du logo bomb et des polices)
        int[] menuPal = Copper.palette(img, MENU_COPPER, BASE, 400);
        // logo bomb : bitmap 208×197, 1 plan.
        Images.write(interleaved(img, 0x24E20, 208, 197, 1, mono(menuPal[1])), dir.resolve("logo_bomb_208x197.png"));

        // police 16×21 séparée 3 plans, couleurs normales et surbrillance
        int[] fontPal = new int[256]; for (int v = 1; v < 8; v++) fontPal[v] = menuPal[2 * v];
        // Font value v (1..7) takes every second copper color: menuPal[2v] normally and
        // menuPal[16+2v] highlighted, so v=3 uses entries 6 and 22. Value 0 is left at 0 and
        // becomes transparent through withTransparent0.
        int[] fontHi = new int[256]; for (int v = 1; v < 8; v++) fontHi[v] = menuPal[16 + 2 * v];
        Images.write(withTransparent0(separate(img, 0x261E2, 960, 21, 3, 2520, fontPal)), dir.resolve("police_16x21.png"));
        Images.write(withTransparent0(separate(img, 0x261E2, 960, 21, 3, 2520, fontHi)), dir.resolve("police_16x21_surbrillance.png"));

        Images.write(EngineAssets.paletteSheet(menuPal), dir.resolve("palette_menu.png"));

        // pointeur de souris 16×17, 2 bitplanes
        int[] ptrPal = new int[256]; ptrPal[1] = 0x00FF0000; ptrPal[2] = 0x00880000; ptrPal[3] = 0x00440000;
        BufferedImage ptr = Images.indexed(16, 17, ptrPal, true);
        int po = 0x19268;
        for (int y = 0; y < 17; y++) {
            // Each row is 4 bytes, so 17 rows span 68 bytes from 0x19268. The first 16-bit value
            // is plane 0 and the second is plane 1, with the leftmost pixel in bit 15. Their two
            // bits give index 0..3, and indices 1..3 are the three red shades.
            int a = Be.u16(img, po + y * 4), b = Be.u16(img, po + y * 4 + 2);
            for (int x = 0; x < 16; x++) ptr.getRaster().setSample(x, y, 0, ((a >> (15 - x)) & 1) | (((b >> (15 - x)) & 1) << 1));
        }
        Images.write(ptr, dir.resolve("pointeur_16x17.png"));

        // police 8×7, 1 bitplan
        Images.write(interleaved(img, 0x27FAA, 480, 7, 1, mono(0x00FFFFFF)), dir.resolve("police_8x7.png"));

        // messages d'erreur (320×7 1 bitplan, pas de 280)
        String[] msgs = {"load_error", "decrunching_error", "insert_disk1", "insert_disk2",
                "insert_save_disk", "insert_data_disk"};
        for (int i = 0; i < msgs.length; i++) {
            // A 320×7 one-plane bitmap is 40×7 = 280 bytes, so the step of 280 reads the six
            // messages stored back to back in the order of msgs.
            Images.write(interleaved(img, 0x2814E + i * 280, 320, 7, 1, mono(0x00FFDDFF)),
                    dir.resolve("message_" + msgs[i] + ".png"));
        }
        index.append("- menu (d1_000400) : logo FEARS, logo bomb, polices 16×21 et 8×7, messages disque → menu/\n");
    }

    // ------------------------------------------------------------- game over

    private static void gameOver(byte[] img, Path dir, StringBuilder index) throws IOException {
        Files.createDirectories(dir);
        // image 320×256 chunky, 128 couleurs
        int[] pal = rgb8Palette(img, 0x122A8, 128);
        BufferedImage im = Images.indexed(320, 256, pal, false);
        // Offset 0x28B8 and the module bounds below are used directly as array indices, without
        // subtracting BASE.
        Images.blit(im, img, 0x28B8, 320, 256, 0, 0);
        Images.write(im, dir.resolve("game_over_320x256.png"));

        String t = writeModule(img, 0x168B8, 0x22518, dir.resolve("dead_end.mod"));
        index.append("- game over (d1_0ae87e) : image 320×256 (128 couleurs) + module « " + t + " » → gameover/\n");
    }

    // ----------------------------------------------------------------- intro

    private static void boot(byte[] img, Path dir, StringBuilder index) throws IOException {
        Files.createDirectories(dir);
        // p4 holds 4 colors for the two 2-plane pictures; lp below holds 32 for the 5-plane
        // mascot.
        int[] p4 = rgb8Palette(img, 0x10388, 4);
        Images.write(interleaved(img, 0x106A8, 400, 100, 2, p4), dir.resolve("manyk_presents_400x100.png"));
        Images.write(interleaved(img, 0x12DB8, 176, 131, 2, p4), dir.resolve("a_game_developed_by_176x131.png"));
        int[] lp = rgb8Palette(img, 0x10478, 32);
        Images.write(interleaved(img, 0x1443C, 416, 512, 5, lp), dir.resolve("bomb_software_416x512.png"));
        index.append("- intro de démarrage (d1_0d140c) : MANYK presents, « A game developed by », mascotte BOMB software → intro/\n");
    }

    // ------------------------------------------------------------------- fin

    private static void ending(byte[] img, Path dir, StringBuilder index) throws IOException {
        Files.createDirectories(dir);
        // 17 tuiles de la tête du boss : 64×64, 5 plans entrelacés, planche de 6 tuiles par ligne
        int[] pal = rgb8Palette(img, 0x103A6, 32);
        // The sheet has 6×3 = 18 slots for 17 tiles, so the last slot stays color 0.
        BufferedImage sheet = Images.indexed(6 * 64, 3 * 64, pal, false);
        for (int t = 0; t < 17; t++) {
            // One 64×64 tile with 5 planes is 8×5×64 = 2560 bytes, hence the step. Tile 13 lands
            // at x = (13%6)*64 = 64, y = (13/6)*64 = 128.
            BufferedImage tile = interleaved(img, 0x12D2A + t * 2560, 64, 64, 5, pal);
            sheet.getRaster().setRect((t % 6) * 64, (t / 6) * 64, tile.getRaster());
        }
        Images.write(sheet, dir.resolve("boss_tuiles_64x64.png"));

        // photos des auteurs : 4 images 64×118 entrelacées 4 plans, couleurs tirées de la
        // palette copper. On exporte aussi une version étirée 128×118 où chaque pixel est
        // répété horizontalement.
        int[] cop = Copper.palette(img, END_COPPER, BASE, 400);
        // Each photo is 8×4×118 = 3776 (0xEC0) bytes, which is exactly the spacing between these
        // addresses.
        int[] addrs = {0x1F750, 0x20610, 0x214D0, 0x22390};
        for (int i = 0; i < addrs.length; i++) {
            int[] ppal = new int[256];
            // Photo i+1 takes 16 copper colors starting at entry (i+1)*32, so the first photo uses
            // entries 32..47; the other 240 indices stay black.
            System.arraycopy(cop, (i + 1) * 32, ppal, 0, 16);
            BufferedImage src = interleaved(img, addrs[i], 64, 118, 4, ppal);
            BufferedImage wide = Images.indexed(128, 118, ppal, false);
            // Output column x reads source column x/2, so columns 126 and 127 both copy column 63.
            for (int y = 0; y < 118; y++) {
                for (int x = 0; x < 128; x++) wide.getRaster().setSample(x, y, 0, src.getRaster().getSample(x / 2, y, 0));
            }
            Images.write(src, dir.resolve(String.format("photo_auteur%d_64x118.png", i + 1)));
            Images.write(wide, dir.resolve(String.format("photo_auteur%d_128x118_affichee.png", i + 1)));
        }

        // Raw array offsets again, here into the second resource's bytes.
        String t = writeModule(img, 0x13250, 0x3FC9E, dir.resolve("fin.mod"));
        index.append("- fin (d2_0a9a00) : 17 tuiles de la tête du boss, 4 photos des auteurs (gris), module « " + t + " » → fin/\n");
    }

    /** copie l'image avec une palette dont la couleur 0 est transparente. */
    private static BufferedImage withTransparent0(BufferedImage src) {
        // The cast requires src to carry an IndexColorModel, otherwise it throws
        // ClassCastException. Alpha is masked off so only RGB goes into the new palette.
        IndexColorModel cm = (IndexColorModel) src.getColorModel();
        int[] pal = new int[256];
        for (int i = 0; i < 256; i++) pal[i] = cm.getRGB(i) & 0xFFFFFF;
        BufferedImage dst = Images.indexed(src.getWidth(), src.getHeight(), pal, true);
        // setData copies the pixel indices unchanged, so only the palette and its transparency
        // differ from src.
        dst.setData(src.getRaster());
        return dst;
    }

    // ---------------------------------------- animations du château

    /**
     * Les 5 zones animées du château, 3 images chacune. Chaque entrée de table (32 octets) donne
     * les adresses des 3 bitmaps, la position écran, le nombre de lignes et de mots. Les bitmaps
     * sont entrelacés 5 plans.
     */
    static void castleAnimations(byte[] menu, byte[] castleChunky, int[] pal, Path dir, StringBuilder index)
            throws IOException {
        Files.createDirectories(dir);
        StringBuilder sb = new StringBuilder("zone;image;x;y;largeur;hauteur;fichier\n");
        // image de fond du château
        BufferedImage full = Images.indexed(320, 512, pal, false);
        // The background is read only to supply the top 3 bits of each animation pixel.
        Images.blit(full, castleChunky, 0, 320, 512, 0, 0);
        for (int z = 0; z < 5; z++) {
            int e = CASTLE_ANIMS - BASE + z * 32;
            // At e+16 is a byte offset giving the screen position. The words at e+20 and e+24
            // store counts one less than the real ones, hence the +1.
            int dest = Be.u32(menu, e + 16);
            int lines = Be.u32(menu, e + 20) + 1;
            int words = Be.u32(menu, e + 24) + 1;
            // With dest = 650, x0 = (650 % 320)*8 = 80 and y0 = 2; each word is 16 pixels wide.
            int x0 = (dest % 320) * 8, y0 = dest / 320, w = words * 16;
            for (int f = 0; f < 3; f++) {
                // Bytes 4, 8 and 12 of the entry hold the absolute addresses of the three frames.
                int src = Be.u32(menu, e + 4 + 4 * f) - BASE;
                BufferedImage im = Images.indexed(w, lines, pal, false);
                for (int y = 0; y < lines; y++) {
                    for (int x = 0; x < w; x++) {
                        int v = 0;
                        for (int p = 0; p < 5; p++) {
                            // The layout matches interleaved with 5 planes, but a plane row is
                            // words*2 bytes and there is no bounds check.
                            int k = src + (y * 5 + p) * words * 2 + (x >> 3);
                            v |= ((menu[k] >> (7 - (x & 7))) & 1) << p;
                        }
                        // les bits hauts (0xE0) sont repris de l'image de fond
                        int under = full.getRaster().getSample(Math.min(319, x0 + x), y0 + y, 0) & 0xE0;
                        // The bitmap gives only the low 5 bits (0..31). For example, v = 0x0A over
                        // a background index of 0x47 keeps 0x40 and stores 0x4A. The background x
                        // is clamped to 319; y is not clamped.
                        im.getRaster().setSample(x, y, 0, v | under);
                    }
                }
                String name = String.format("zone%d_image%d.png", z, f);
                Images.write(im, dir.resolve(name));
                // One CSV row per frame: zone, frame, screen position, size and file name,
                // separated by semicolons.
                sb.append(String.format("%d;%d;%d;%d;%d;%d;%s%n", z, f, x0, y0, w, lines, name));
            }
        }
        // Written only after all 15 frames succeed, so a failure leaves no positions.csv and adds
        // no index line.
        Files.writeString(dir.resolve("positions.csv"), sb);
        index.append("- château : 5 zones animées × 3 images (positions dans positions.csv) → pictures/chateau_animations/\n");
    }
}
