package fears.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fears.Standins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DiskExtractor : les blocs aux places fixes, décompressés ; un bloc illisible reste brut. */
class DiskExtractorTest {

    @Test
    void manifestListsTheFixedChunksDecrunched(@TempDir Path tmp) throws IOException {
        Path disks = Standins.disks();
        DiskExtractor.main(new String[] {tmp.toString(), disks.resolve("fears disk 1.adf").toString(),
                disks.resolve("fears disk 2.adf").toString()});
        List<String> manifest = Files.readAllLines(tmp.resolve("manifest.csv"));
        // Each place is the disk number and a six-hex-digit offset, matched as the start of a
        // manifest row.
        for (String place : List.of("1;000400", "1;00bf00", "1;00d7ec", "1;0282da", "1;06c5c0", "1;075f28",
                "1;07e6ee", "1;087cb6", "1;091954", "1;09adaa", "1;0ae87e", "1;0d140c", "2;063980",
                "2;06c6be", "2;07590a", "2;080d88", "2;0874c2", "2;0a9a00")) {
            String[] row = manifest.stream().filter(l -> l.startsWith(place + ";")).findFirst()
                    .orElseThrow(() -> new AssertionError(place)).split(";");
            // Manifest columns used: 1 and 2 are start and end offsets in hex, so their difference
            // is the on-disk size; 3 is the packed flag, 5 the decimal decrunched length and 7 the
            // file name under raw/.
            int packedLength = Integer.parseInt(row[2], 16) - Integer.parseInt(row[1], 16);
            assertEquals("true", row[3], place);
            // décompressé : plus long que le bloc sur la disquette, et tel quel dans raw/
            assertTrue(Integer.parseInt(row[5]) > packedLength, place);
            assertEquals(Long.parseLong(row[5]), Files.size(tmp.resolve("raw").resolve(row[7])), place);
        }
    }

    @Test
    void undecrunchableChunkIsKeptRawAndTheScanGoesOn() throws IOException {
        byte[] d2 = Files.readAllBytes(Standins.disks().resolve("fears disk 2.adf"));
        byte[] adf = new byte[0x2000];
        // en-tête valable, données nulles : aucun code de Huffman ne se décode
        adf[0x400] = 0x18;
        adf[0x401] = 0x05;
        adf[0x402] = 0x19;
        adf[0x403] = 0x73;
        // The scan's copy length is 14 plus the longword at offset 10, bytes 0x40A..0x40D; setting
        // only 0x40D to 16 declares 16, so 14 + 16 = 30 bytes are kept raw below.
        adf[0x409] = 100;
        adf[0x40D] = 16;
        // A real packed chunk from disk 2 copied whole, 0x20 after the broken one, so the scan
        // must move past the failure to reach it.
        System.arraycopy(d2, 0x400, adf, 0x420, 14 + Be.u32(d2, 0x400 + 10));

        List<DiskExtractor.Chunk> chunks = DiskExtractor.scan(1, adf);
        assertEquals(2, chunks.size());
        assertFalse(chunks.get(0).packed());
        assertEquals("d1_000400_raw", chunks.get(0).name());
        assertEquals(30, chunks.get(0).data().length);
        assertEquals("d1_000420", chunks.get(1).name());
        // The copied chunk decrunches to exactly a level, which is what the test in ExtractAllTest
        // also relies on when it duplicates it.
        assertEquals(ExtractAll.LEVEL_SIZE, chunks.get(1).data().length);
    }
}
