package fears.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fears.Standins;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ExtractAll sur les disquettes de remplacement, puis ses règles de classement et de doublons. */
class ExtractAllTest {

    @Test
    void extractsLevelsWallsSpritesObjectsPicturesAndMusic() throws IOException {
        Path res = Standins.resources();
        // For each catalog level there must be exactly one file per ending with the niveauNN_
        // prefix, its 16 wall tiles, and an ambience sound of over 2000 bytes in its wall set.
        for (LevelCatalog.Entry e : LevelCatalog.all().values()) {
            String prefix = String.format("niveau%02d_", e.number());
            for (String end : List.of(".lvl", ".json", "_carte.png")) {
                assertEquals(1, count(res.resolve("levels"), f -> f.startsWith(prefix) && f.endsWith(end)), prefix + end);
            }
            Path walls = res.resolve("walls").resolve(e.walls());
            for (int t = 0; t < 16; t++) {
                assertTrue(Files.exists(walls.resolve(String.format("%02d.png", t))), walls + " " + t);
            }
            assertTrue(Files.size(walls.resolve("ambiance_canal2.wav")) > 2000, walls.toString());
            for (int id : e.aliens()) {
                String set = String.format("_set%02d", id);
                // une planche par type d'alien, avec l'image de mort (deathImage 48 → image 7)
                assertEquals(1, count(res.resolve("sprites"), f -> f.endsWith(set)
                        && Files.exists(res.resolve("sprites").resolve(f).resolve("07.png"))), set);
            }
        }
        // The object sheet of chunk d1_00bf00 must be cut into images 00 to 19.
        for (int k = 0; k < 20; k++) {
            assertTrue(Files.exists(res.resolve(String.format("objects/d1_00bf00/%02d.png", k))));
        }
        assertTrue(Files.exists(res.resolve("pictures/d1_00d7ec_chateau_320x512.png")));
        // le programme moteur : armes en main, palettes, murs et objets en couleur (pas en gris)
        for (int k = 0; k < 17; k++) {
            BufferedImage frame = ImageIO.read(res.resolve(String.format("engine/armes/arme_%02d.png", k)).toFile());
            assertEquals(128, frame.getWidth());
            assertEquals(87, frame.getHeight());
        }
        assertEquals(3, count(res.resolve("engine"), f -> f.startsWith("palette_") && f.endsWith(".png")));
        assertTrue(coloured(res.resolve("walls/d1_06c5c0/00.png")));
        assertTrue(coloured(res.resolve("walls/d2_0874c2/00.png")));
        assertTrue(coloured(res.resolve("objects/d1_00bf00_objets_32x32.png")));
        assertEquals(1, count(res.resolve("music"), f -> f.endsWith("_menu.mod")));
        assertTrue(Files.exists(res.resolve("manifest.csv")));
        assertTrue(Files.exists(res.resolve("INDEX.md")));
    }

    @Test
    void classifiesBySizeAndShapeInOrder() {
        // A zero chunk of level size is a level only with the bytes 'L','E','V' at offsets 8 to
        // 10.
        byte[] level = new byte[ExtractAll.LEVEL_SIZE];
        level[8] = 'L';
        level[9] = 'E';
        level[10] = 'V';
        assertEquals("level", type(level, true));
        // Zero bytes of 514 + 4096 pass the sprite check; a single 0xF0 at offset 2 makes the same
        // size unknown, so the shape matters as well as the length.
        assertEquals("sprites", type(new byte[514 + 4096], true));
        byte[] notSprites = new byte[514 + 4096];
        notSprites[2] = (byte) 0xF0;
        assertEquals("unknown", type(notSprites, true));
        assertEquals("picture", type(new byte[163840], true));
        assertEquals("objects", type(new byte[20480], true));
        assertEquals("linkpic", type(new byte[10200], true));
        assertEquals("deltasamples", type(new byte[74746], true));
        byte[] vertical = new byte[70000];
        byte[] horizontal = new byte[70000];
        // In vertical, each 64-byte run is the ramp 0, 3, ..., 189; in horizontal, each run is a
        // constant ((i / 64) mod 64) * 3. Only the first is taken as walls.
        for (int i = 0; i < vertical.length; i++) {
            vertical[i] = (byte) (i % 64 * 3);
            horizontal[i] = (byte) (i / 64 % 64 * 3);
        }
        assertEquals("walls", type(vertical, true));
        assertEquals("unknown", type(horizontal, true));
        // These bytes start a packed header; with packed false they give corrupt, while the
        // level-shaped data gives raw. Shape rules apply only to decrunched chunks.
        byte[] header = new byte[100];
        header[0] = 0x18;
        header[1] = 0x05;
        header[2] = 0x19;
        header[3] = 0x73;
        assertEquals("corrupt", type(header, false));
        assertEquals("raw", type(level, false));
    }

    @Test
    void exportsIdenticalChunksOnce(@TempDir Path tmp) throws IOException {
        byte[] d2 = Files.readAllBytes(Standins.disks().resolve("fears disk 2.adf"));
        // The chunk length is its 14 header bytes plus the longword at offset 10; 901120 bytes is
        // a full double-density ADF image.
        int length = 14 + Be.u32(d2, 0x400 + 10);
        byte[] adf = new byte[901120];
        System.arraycopy(d2, 0x400, adf, 0x400, length);
        System.arraycopy(d2, 0x400, adf, 0x8000, length);
        Path disk = tmp.resolve("d.adf");
        Files.write(disk, adf);
        ExtractAll.main(new String[] {tmp.resolve("out").toString(), disk.toString()});

        assertEquals(1, count(tmp.resolve("out/levels"), f -> f.endsWith(".lvl")));
        List<String> manifest = Files.readAllLines(tmp.resolve("out/manifest.csv"));
        // The third manifest line is the copy at 0x8000. Its last field names the first copy,
        // d1_000400, instead of a file of its own.
        assertTrue(manifest.get(2).startsWith("1;008000;") && manifest.get(2).endsWith(";d1_000400"), manifest.get(2));
    }

    private static String type(byte[] data, boolean packed) {
        // A disk-1 chunk from 0x400 whose end offset is 0x400 plus the data length, as the scanner
        // records it.
        return ExtractAll.classify(new DiskExtractor.Chunk(1, 0x400, 0x400 + data.length, packed, 0, data));
    }

    private static boolean coloured(Path png) throws IOException {
        BufferedImage img = ImageIO.read(png.toFile());
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y);
                // Grey pixels have equal red, green and blue, so the first pixel where the
                // channels differ proves colour.
                if ((p >> 16 & 255) != (p >> 8 & 255) || (p >> 8 & 255) != (p & 255)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static long count(Path dir, Predicate<String> name) throws IOException {
        // Files.list is not recursive and must be closed, hence the try block; only the bare file
        // name is tested.
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).filter(name).count();
        }
    }
}
