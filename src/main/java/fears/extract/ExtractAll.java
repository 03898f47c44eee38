/*
 * Pulls every resource out of one or more Amiga disk images and writes it to typed subfolders of
 * the output directory, with a CSV manifest and a Markdown index. `run` first scans each disk,
 * saves every segment raw and records its SHA-1, and keeps only the first copy of each content. It
 * then makes a pass over the executables to capture the engine assets and the menu image. The
 * wall, object, picture and link-screen exports take their palettes from these, so this pass has
 * to finish before the per-type export loop. `classify` chooses the exporter for each segment from
 * its packed flag, its size and a few content tests. The `index` builder collects one line per
 * export and is written out at the end.
 */
package fears.extract;

import fears.disasm.DisasmListing;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Extrait toutes les ressources du jeu depuis les ADF.
 *
 *  Sorties (dans le répertoire donné) :
 *    raw/          chaque segment trouvé, tel qu'extrait, et le bootblock de chaque disque
 *    exe/          exécutables : hunks et listing 68k désassemblé
 *    sound/        sons 8SVX embarqués + WAV
 *    levels/       niveaux au format d'origine (.lvl) + version JSON + carte PNG
 *    walls/        textures murales (16×64×64) et ambiances sonores
 *    sprites/      planches de sprites 64×64
 *    objects/      objets 32×32
 *    pictures/     château et écran de liaison
 *    music/        module ProTracker du menu
 *    manifest.csv  empreintes des segments
 *    INDEX.md      ce qui a été trouvé
 */
public final class ExtractAll {

    /**
     * Root output directory. Every subfolder is resolved against it through `dir`.
     */
    private final Path out;
    /**
     * Markdown built up by every exporter, in export order, and written to INDEX.md only once all
     * segments are done.
     */
    private final StringBuilder index = new StringBuilder();
    /**
     * Filled during the scan. A hash that is already present fills the manifest's duplicate_of
     * column and keeps that segment out of `unique`, so identical content is exported only once.
     */
    private final Map<String, String> seen = new HashMap<>();   // sha1 → premier nom
    /** Ressources du moteur de jeu (exécutable à 4 hunks) : palettes des murs et des objets. */
    private EngineAssets engine;
    /**
     * Stays null until the executable pass finds that segment by name. Palette lookups test it and
     * fall back to grays when it is null.
     */
    private byte[] menuImage;   // segment d1_000400, pour l'écran de liaison et le château

    private ExtractAll(Path out) { this.out = out; }

    /**
     * The first argument is the output directory and every remaining argument is taken as a disk
     * image, so more than two images are also accepted.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage : ExtractAll <sortie> <disk1.adf> [disk2.adf]");
            System.exit(1);
        }
        new ExtractAll(Path.of(args[0])).run(Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * Resolves a subfolder under `out` and creates it with any missing parents. Calling it again
     * on an existing folder is harmless, which is why exporters call it every time they need it.
     */
    private Path dir(String name) throws IOException {
        Path p = out.resolve(name);
        Files.createDirectories(p);
        return p;
    }

    /**
     * Runs in three strictly ordered phases: scan and deduplicate, executables only, then every
     * unique segment. An IOException anywhere stops the whole run. A RuntimeException in one
     * exporter is only reported.
     */
    private void run(String[] adfs) throws IOException {
        Path raw = dir("raw");
        StringBuilder manifest = new StringBuilder("disk;offset;end;packed;flags;size;sha1;type;file;duplicate_of\n");
        index.append("# Fears — inventaire des ressources extraites\n\n");

        List<DiskExtractor.Chunk> unique = new ArrayList<>();   // un représentant par contenu

        for (int i = 0; i < adfs.length; i++) {
            int disk = i + 1;
            byte[] adf = Files.readAllBytes(Path.of(adfs[i]));
            // A wrong size is only a warning. Scanning still goes ahead on whatever bytes were
            // read.
            if (adf.length != 901120)
                System.err.println("AVERTISSEMENT : " + adfs[i] + " ne fait pas 901120 octets (ADF DD attendu)");

            // Identifiant et numéro du disque, à la fin du bootblock.
            String id = new String(adf, 0x3f8, 4, StandardCharsets.ISO_8859_1);
            System.out.printf("Disque %d : '%s' n°%d%n", disk, id, Be.u32(adf, 0x3fc));

            // The first 1024 bytes of the image, which is the bootblock area read above.
            Files.write(raw.resolve("d" + disk + "_bootblock.bin"), Arrays.copyOf(adf, 1024));

            for (DiskExtractor.Chunk c : DiskExtractor.scan(disk, adf)) {
                String file = c.name() + ".bin";
                Files.write(raw.resolve(file), c.data());
                String sha = DiskExtractor.sha1(c.data());
                String dup = seen.get(sha);
                // Offsets are written as six hex digits. The duplicate_of column is left empty for
                // the first occurrence of a hash.
                manifest.append(String.format("%d;%06x;%06x;%s;%d;%d;%s;%s;%s;%s%n",
                        disk, c.offset(), c.end(), c.packed(), c.flags(),
                        c.data().length, sha, classify(c), file, dup == null ? "" : dup));
                if (dup == null) { seen.put(sha, c.name()); unique.add(c); }
            }
        }

        // D'abord le menu et le moteur : les palettes des autres ressources en dépendent.
        for (DiskExtractor.Chunk c : unique) {
            // Only segments classified as executables get here. Raw, corrupt and data segments
            // wait for the general loop.
            if (!"exe".equals(classify(c))) continue;
            HunkFile hf = HunkFile.parse(c.data());
            // The linked image is built after laying the hunks out at 0x10000, the same base
            // `exportExe` later passes to `HunkFile.export`.
            hf.layout(0x10000);
            byte[] linked = hf.linkedImage();
            // The engine is identified only by having exactly four hunks. If several executables
            // match, the last one in `unique` order replaces `engine`.
            if (hf.hunks.size() == 4) {                       // le moteur de jeu
                engine = new EngineAssets(linked);
                engine.exportAll(out, index);
            }
            if (c.name().equals("d1_000400")) menuImage = linked;
            ExeAssets.export(c.name(), linked, out, index);
        }
        if (menuImage == null)
            System.err.println("AVERTISSEMENT : menu introuvable — image du château et écran liaison en niveaux de gris");
        if (engine == null)
            System.err.println("AVERTISSEMENT : moteur introuvable — murs et objets sortiront en niveaux de gris");

        // Executables go through `export` again here, which writes their hunks, disassembly and
        // embedded sounds, separately from the asset export above.
        for (DiskExtractor.Chunk c : unique) {
            String type = classify(c);
            try {
                // Only RuntimeException is caught, so one malformed segment cannot stop the
                // others. I/O errors still propagate out of `run`.
                export(c, type);
            } catch (RuntimeException e) {
                System.err.println("AVERTISSEMENT : export de " + c.name() + " (" + type + ") en échec : " + e);
                e.printStackTrace();
            }
        }

        Files.writeString(out.resolve("manifest.csv"), manifest);
        Files.writeString(out.resolve("INDEX.md"), index);
        System.out.println("Terminé : " + out.toAbsolutePath());
    }

    // ------------------------------------------------------------------ classification

    public static final int LEVEL_SIZE = 106536;

    /** Type d'un segment, deviné d'après sa taille et son contenu. */
    static String classify(DiskExtractor.Chunk c) {
        byte[] d = c.data();
        if (!c.packed())
            return Be.u32(d, 0) == 0x18051973 ? "corrupt" : "raw";
        if (HunkFile.isHunkFile(d)) return "exe";
        if (d.length == LEVEL_SIZE && d[8] == 'L' && d[9] == 'E' && d[10] == 'V')
            return "level";
        if (isSpriteSet(d)) return "sprites";
        if (d.length == 160 * 1024) return "picture";
        if (d.length == 20 * 1024) return "objects";
        if (d.length == 10200) return "linkpic";                   // 320×85×3 plans bruts
        if (d.length == 74746) return "deltasamples";              // module du menu
        if (d.length > 64 * 1024 && looksLikeWallSet(d)) return "walls";
        return "unknown";
    }

    /** Mot d'identifiant, 256 couleurs RGB4 (quartet haut nul), puis des images 64×64. */
    static boolean isSpriteSet(byte[] d) {
        // The data must be longer than the 2-byte id plus the 512-byte palette, and what remains
        // must be a whole number of 4096-byte frames. For example, 2 + 512 + 3 × 4096 = 12802
        // bytes passes with three frames.
        if (d.length <= 2 + 256 * 2 || (d.length - 2 - 256 * 2) % (64 * 64) != 0) return false;
        for (int i = 0; i < 256; i++)
            if ((Be.u16(d, 2 + 2 * i) & 0xf000) != 0) return false;
        return true;
    }

    /** Texture 64×64 : les pixels adjacents verticalement sont structurés, pas aléatoires. */
    static boolean looksLikeWallSet(byte[] d) {
        // Sums byte differences against the byte 64 further on, one texture row below, and against
        // the byte 37 further on. Real textures vary less vertically, so the vertical total must
        // be under half the other.
        long same64 = 0, same1 = 0;
        // 65472 + 64 = 65536, so the loop reads exactly the first 64 KiB. `classify` only calls
        // this for longer data, so both offsets stay in bounds.
        for (int i = 0; i < 65472; i++) {
            same64 += Math.abs((d[i] & 0xff) - (d[i + 64] & 0xff));
            same1 += Math.abs((d[i] & 0xff) - (d[i + 37] & 0xff));
        }
        return same64 * 2 < same1;
    }

    // ------------------------------------------------------------------ export par type

    private void export(DiskExtractor.Chunk c, String type) throws IOException {
        String n = c.name();
        byte[] d = c.data();
        // Any type without a case, such as raw, corrupt or unknown, is only listed in the index
        // with its size.
        switch (type) {
            case "exe" -> exportExe(n, d);
            case "level" -> exportLevel(n, d);
            case "sprites" -> exportSprites(n, d);
            case "picture" -> exportPicture(n, d);
            case "walls" -> exportWalls(n, d);
            case "objects" -> exportObjects(n, d);
            case "linkpic" -> exportLinkPicture(n, d);
            case "deltasamples" -> exportDeltaSamples(n, d);
            default -> index.append(String.format("- `%s` : %s, %d octets (non interprété)%n", n, type, d.length));
        }
    }

    private void exportExe(String n, byte[] d) throws IOException {
        HunkFile hf = HunkFile.parse(d);
        Path ex = dir("exe");
        hf.export(ex, n, 0x10000);
        int insns = DisasmListing.write(d, n, ex.resolve(n + ".s"));
        index.append(String.format("- `%s` : exécutable, %d hunks, %d instructions désassemblées → exe/%s.s%n",
                n, hf.hunks.size(), insns, n));
        // Sons 8SVX embarqués dans les hunks
        for (HunkFile.Hunk h : hf.hunks)
            for (Audio.Sample s : Audio.find8svx(h.data)) {
                Path snd = dir("sound");
                // The file name combines segment, hunk index, hex offset and the sample name, with
                // disallowed characters replaced by underscores. A sample without a name is called
                // "sample".
                String base = String.format("%s_h%d_%05x_%s", n, h.index, s.offset(),
                        s.name() == null ? "sample" : s.name().replaceAll("[^A-Za-z0-9._-]", "_"));
                Files.write(snd.resolve(base + ".8svx"), s.iff());
                Audio.writeWav(snd.resolve(base + ".wav"), s.pcmSigned(), s.rate());
                index.append(String.format("  - son `%s` %d Hz, %d octets → sound/%s.wav%n",
                        s.name(), s.rate(), s.pcmSigned().length, base));
            }
    }

    private void exportSprites(String n, byte[] d) throws IOException {
        int id = Be.u16(d, 0);
        // Frame count derived exactly as in `isSpriteSet`. The overview sheet uses at most six
        // columns, so for example 14 frames gives three rows.
        int count = (d.length - 2 - 256 * 2) / (64 * 64);
        int[] pal = Images.rgb4Palette(d, 2, 256);
        Path p = dir("sprites");
        String base = String.format("%s_set%02d", n, id);
        Images.write(Images.tileSheet(d, 2 + 256 * 2, count, 64, Math.min(count, 6), pal, true),
                p.resolve(base + ".png"));
        // Une image par frame
        Path frames = dir("sprites/" + base);
        for (int t = 0; t < count; t++) {
            BufferedImage img = Images.indexed(64, 64, pal, true);
            Images.blit(img, d, 2 + 256 * 2 + t * 64 * 64, 64, 64, 0, 0);
            Images.write(img, frames.resolve(String.format("%02d.png", t)));
        }
        writePalettePng(pal, p.resolve(base + "_palette.png"));
        index.append(String.format("- `%s` : planche de sprites n°%d, %d images 64×64 → sprites/%s.png%n",
                n, id, count, base));
    }

    private void exportPicture(String n, byte[] d) throws IOException {
        // With the menu image present, 256 colours are read from it at CASTLE_PALETTE. Without it,
        // a 32-level gray ramp is used.
        int[] pal = menuImage != null ? ExeAssets.rgb8Palette(menuImage, ExeAssets.CASTLE_PALETTE, 256)
                                      : Images.grayPalette(32);
        // 320 × 512 = 163840 bytes, exactly the 160 KiB size `classify` requires, so the blit
        // covers the whole segment.
        BufferedImage img = Images.indexed(320, 512, pal, false);
        Images.blit(img, d, 0, 320, 512, 0, 0);
        Images.write(img, dir("pictures").resolve(n + "_chateau_320x512.png"));

        if (menuImage != null)
            ExeAssets.castleAnimations(menuImage, d, pal, dir("pictures").resolve("chateau_animations"), index);
        index.append(String.format("- `%s` : château, écran de chargement entre niveaux, 320×512"
                + " (palette du menu 0x1660e) → pictures/%n", n));
    }

    /** Le jeu de murs d2_0874c2 utilise la seconde palette du moteur. */
    static boolean usesPaletteB(String name) { return name.equals("d2_0874c2"); }

    private void exportWalls(String n, byte[] d) throws IOException {
        Path p = dir("walls");
        int[] pal;
        String suffix;
        if (engine != null) {
            // Only one named segment uses the engine's second palette. Every other wall set uses
            // the first.
            pal = engine.wallPalette(usesPaletteB(n));
            suffix = usesPaletteB(n) ? "palB" : "palA";
        } else {
            pal = Images.grayPalette(256);
            suffix = "gris";
        }
        // The first 16 × 4096 = 65536 bytes hold the textures, shown as an 8-column sheet of two
        // rows. The sound data starts right after them.
        Images.write(Images.tileSheet(d, 0, 16, 64, 8, pal, false), p.resolve(n + "_textures_" + suffix + ".png"));
        Path td = dir("walls/" + n);
        for (int t = 0; t < 16; t++) {
            BufferedImage img = Images.indexed(64, 64, pal, false);
            Images.blit(img, d, t * 64 * 64, 64, 64, 0, 0);
            Images.write(img, td.resolve(String.format("%02d.png", t)));
        }
        Files.write(p.resolve(n + "_textures.bin"), Arrays.copyOf(d, 64 * 64 * 16));
        exportAmbience(n, d, td);
        index.append(String.format("- `%s` : 16 textures murales 64×64 (palette %s)"
                + " + 2 ambiances sonores en boucle → walls/%s/%n", n, suffix, n));
    }

    /** Canaux 2 et 3 : échantillons delta-codés puis enveloppe (trames, volume, période, $FFFF). */
    private void exportAmbience(String n, byte[] d, Path td) throws IOException {
        // The ambience block starts after the 16 textures, with four big-endian words: two lengths
        // and then two loop points.
        int o = 64 * 64 * 16;
        int len1 = Be.u16(d, o), len2 = Be.u16(d, o + 2);
        int loop1 = Be.u16(d, o + 4), loop2 = Be.u16(d, o + 6);
        int s = o + 8;
        int firstPeriod = 0;
        // Les deux échantillons sont delta-codés l'un à la suite de l'autre (graine = 0).
        byte[] pcm = deltaDecode(d, s, len1 + len2);

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Ambiance canal 2 : %d octets, boucle à %d ; canal 3 : %d octets, boucle à %d%n",
                len1, loop1, len2, loop2));
        sb.append("Le moteur joue chaque canal depuis début + boucle + 200, longueur (len − boucle)/2 − 100 mots.\n");
        int t = s + len1 + len2;
        for (int ch = 0; ch < 2; ch++) {
            sb.append(String.format("Enveloppe canal %d (trames, volume, période) :%n", ch + 2));
            // Each envelope entry is three words, or 6 bytes, and 0xFFFF ends the list. The length
            // check also stops the loop at the end of the data when there is no terminator.
            for (; t + 2 <= d.length && Be.u16(d, t) != 0xffff; t += 6) {
                int frames = Be.u16(d, t), vol = Be.u16(d, t + 2), per = Be.u16(d, t + 4);
                // Only the first non-zero period across both envelopes is kept, so both WAV files
                // share one rate.
                if (firstPeriod == 0 && per != 0) firstPeriod = per;
                sb.append(String.format("  %5d %3d %5d%n", frames, vol, per));
            }
            // Skips the 0xFFFF terminator so the second channel's envelope starts on its first
            // entry.
            t += 2;
        }
        // A period of 428, for example, gives 3546895 / 428 = 8287 Hz. When every period is zero,
        // or there are no entries, the fallback rate is used.
        int rate = firstPeriod > 0 ? 3_546_895 / firstPeriod : 8_363;   // horloge Paula PAL
        Audio.writeWav(td.resolve("ambiance_canal2.wav"), Arrays.copyOfRange(pcm, 0, len1), rate);
        Audio.writeWav(td.resolve("ambiance_canal3.wav"), Arrays.copyOfRange(pcm, len1, len1 + len2), rate);
        sb.append(String.format("WAV écrits à %d Hz (première période de l'enveloppe).%n", rate));
        Files.writeString(td.resolve("ambiance.txt"), sb);
    }

    /** Décodage delta : chaque octet signé s'ajoute à la valeur précédente. */
    static byte[] deltaDecode(byte[] d, int off, int len) {
        byte[] r = new byte[len];
        int acc = 0;
        for (int i = 0; i < len && off + i < d.length; i++) {
            acc = i == 0 ? d[off] : acc + d[off + i];
            r[i] = (byte) acc;
        }
        return r;
    }

    private void exportLinkPicture(String n, byte[] d) throws IOException {
        int[] pal = menuImage != null ? ExeAssets.rgb8Palette(menuImage, ExeAssets.LINK_PALETTE, 8)
                                      : Images.grayPalette(8);
        BufferedImage img = Images.indexed(320, 85, pal, false);
        // Each line holds three 40-byte bitplanes one after another, with the leftmost pixel in
        // the top bit of each byte. For x = 10, y = 2 and plane 1, the byte is (6 + 1) × 40 + 1 =
        // 281 and the bit is 5. In total 85 × 3 × 40 = 10200 bytes, the size `classify` expects.
        for (int y = 0; y < 85; y++)
            for (int x = 0; x < 320; x++) {
                int v = 0;
                for (int pl = 0; pl < 3; pl++) {
                    int o = (y * 3 + pl) * 40 + (x >> 3);
                    // Plane `pl` gives bit `pl` of the pixel value, so the three planes make an
                    // index from 0 to 7, matching the 8-entry palette.
                    v |= ((d[o] >> (7 - (x & 7))) & 1) << pl;
                }
                img.getRaster().setSample(x, y, 0, v);
            }
        Images.write(img, dir("pictures").resolve(n + "_liaison_320x85.png"));
        index.append(String.format("- `%s` : écran de chargement du mode null-modem 320×85, 3 plans"
                + " (palette du menu 0x1780e) → pictures/%n", n));
    }

    private void exportDeltaSamples(String n, byte[] d) throws IOException {
        // The whole segment is handed over, and the returned title goes into the index line.
        String title = ExeAssets.writeModule(d, 0, d.length, dir("music").resolve(n + "_menu.mod"));
        index.append(String.format("- `%s` : module ProTracker « %s » (musique du menu, codé en delta)"
                + " → music/%s_menu.mod%n", n, title, n));
    }

    private void exportObjects(String n, byte[] d) throws IOException {
        int[] pal = engine != null ? engine.objectPalette() : Images.grayPalette(256);
        Path p = dir("objects");
        // Planche de 10×2 objets, chacun stocké par colonnes.
        BufferedImage sheet = Images.indexed(320, 64, pal, true);
        Path od = dir("objects/" + n);
        // Each object takes 1024 bytes. Object t goes to column t % 10 and row t / 10 of the
        // sheet, so object 13 is drawn at (96, 32). The 20 objects fill exactly the 20 KiB
        // `classify` requires.
        for (int t = 0; t < 20; t++) {
            BufferedImage img = Images.indexed(32, 32, pal, true);
            Images.blitColumns(img, d, t * 32 * 32, 32, 32, 0, 0);
            Images.blitColumns(sheet, d, t * 32 * 32, 32, 32, (t % 10) * 32, (t / 10) * 32);
            Images.write(img, od.resolve(String.format("%02d.png", t)));
        }
        Images.write(sheet, p.resolve(n + "_objets_32x32.png"));
        index.append(String.format("- `%s` : 20 objets 32×32 (armes à ramasser, soins, clés,"
                + " explosions, tonneaux) → objects/%n", n));
    }

    private void exportLevel(String n, byte[] d) throws IOException {
        Path p = dir("levels");
        Level lvl = new Level(d);
        // A negative number means none could be read from the title. The base name then has no
        // number, and the catalog lookup gets that negative value.
        int num = LevelCatalog.numberFromTitle(lvl.title);
        LevelCatalog.Entry cat = LevelCatalog.forLevel(num);
        String base = num >= 0 ? String.format("niveau%02d_%s", num, n) : "niveau_" + n;
        // A title containing TEST overrides the numbered name and drops the catalog entry, so the
        // index describes it like a level without a catalog entry.
        if (lvl.title.contains("TEST")) { base = "niveau_test_" + n; cat = null; }
        Files.write(p.resolve(base + ".lvl"), d);
        Files.writeString(p.resolve(base + ".json"), lvl.toJson(n, cat));
        Images.write(lvl.renderMap(10), p.resolve(base + "_carte.png"));
        String res = cat == null ? "jeu par câble / éditeur"
                : String.format("murs %s (palette %s), aliens %d/%d/%d",
                        cat.walls(), cat.paletteB() ? "B" : "A",
                        cat.aliens()[0], cat.aliens()[1], cat.aliens()[2]);
        index.append(String.format("- `%s` : « %s » — %d objets, %d portes, %d déclencheurs ;"
                + " %s → levels/%s.*%n", n, lvl.title, lvl.items.size(), lvl.doors.size(),
            lvl.triggers.size(), res, base));
    }

    // ------------------------------------------------------------------ outils image

    private static int[] falseColors() {
        int[] p = new int[256];
        p[0] = 0;
        for (int i = 1; i < 256; i++) {
            float h = (i * 0.618034f) % 1f;
            p[i] = Color.HSBtoRGB(h, 0.7f, 0.95f) & 0xffffff;
        }
        return p;
    }

    private static BufferedImage scale(BufferedImage src, int f) {
        BufferedImage dst = new BufferedImage(src.getWidth() * f, src.getHeight() * f,
                BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel) src.getColorModel());
        for (int y = 0; y < dst.getHeight(); y++)
            for (int x = 0; x < dst.getWidth(); x++)
                dst.getRaster().setSample(x, y, 0, src.getRaster().getSample(x / f, y / f, 0));
        return dst;
    }

    /** Planche 128×128 des 256 couleurs, chaque entrée dans son indice — pour s'y repérer. */
    private static void writePalettePng(int[] pal, Path p) throws IOException {
        BufferedImage img = Images.indexed(128, 128, pal, false);
        WritableRaster r = img.getRaster();
        for (int i = 0; i < 256; i++)
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++)
                    r.setSample((i % 16) * 8 + x, (i / 16) * 8 + y, 0, i);
        Images.write(img, p);
    }
}
