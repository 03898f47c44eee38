/*
 * Tests that build tiny Amiga hunk executables from big-endian longwords and check the text that
 * DisasmListing writes for them. It reads them either from a file through main or from bytes
 * through write. Labels are L plus six hex digits of the linked address, with hunk 0 at 0x10000,
 * so subq at code offset 2 becomes L010002. The last two tests check HunkFile directly: how layout
 * places hunks and fills BSS in linkedImage, and that parse rejects an unknown block.
 */
package fears.disasm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fears.extract.HunkFile;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DisasmListingTest {

    /**
     * Each int becomes four big-endian bytes; ByteArrayOutputStream.write keeps only the low 8
     * bits, so the shifts need no mask.
     */
    private static byte[] longs(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : values) {
            out.write(v >>> 24);
            out.write(v >>> 16);
            out.write(v >>> 8);
            out.write(v);
        }
        return out.toByteArray();
    }

    /**
     * CODE : moveq #3,d0 / subq.l #1,d0 / bne.s (retour au subq) / rts ; DATA : un pointeur
     * RELOC32 vers le rts (+6 dans le hunk 0), puis "ABCD".
     */
    private static final byte[] EXE = longs(0x3F3, 0, 2, 0, 1, 2, 2,
            0x3E9, 2, 0x70035380, 0x66FC4E75, 0x3F2,
            0x3EA, 2, 6, 0x41424344, 0x3EC, 1, 0, 0, 0, 0x3F2);

    /**
     * Code is 8 bytes at 0x10000, so the DATA hunk starts at 0x10008; its pointer holds 6,
     * relocated against hunk 0 to 0x10006, the rts, hence dc.l L010006 at 010008.
     */
    @Test
    void listsInstructionsLabelsAndRelocatedPointers(@TempDir Path dir) throws Exception {
        Path exe = dir.resolve("prog");
        Path out = dir.resolve("prog.s");
        Files.write(exe, EXE);
        DisasmListing.main(new String[] {exe.toString(), out.toString()});
        String listing = Files.readString(out);
        assertTrue(listing.contains("; 4 instructions atteintes (8 octets de code)"), listing);
        assertTrue(listing.contains("\tmoveq      #$3,d0 "), listing);
        assertTrue(listing.contains("L010002:\n\tsubq.l     #1,d0 "), listing);
        assertTrue(listing.contains("\tbne.b      L010002 "), listing);
        assertTrue(listing.contains("L010006:\n\trts "), listing);
        assertTrue(listing.contains("\tdc.l\tL010006\t\t; 010008 pointeur"), listing);
        assertTrue(listing.contains("ABCD"), listing);
    }

    @Test
    void listsTheReservedSpaceAfterAHunksData(@TempDir Path dir) throws Exception {
        // CODE : rts, nop ; DATA de 16 octets dont 8 initialisés : un pointeur RELOC32 vers +12
        // dans la réserve de son propre hunk, puis "ABCD".
        Path out = dir.resolve("prog.s");
        // Header sizes are 1 and 4 longs, so DATA reserves 16 bytes but initialises 8. The 4-byte
        // code hunk is padded to 8, putting DATA at 0x10008. Its pointer 12 relocated against
        // itself gives 0x10014: "ABCD" ends at 0x10010, then 4 reserved bytes, the label, and 4
        // more.
        DisasmListing.write(longs(0x3F3, 0, 2, 0, 1, 1, 4,
                0x3E9, 1, 0x4E754E71, 0x3F2,
                0x3EA, 2, 12, 0x41424344, 0x3EC, 1, 1, 0, 0, 0x3F2), "prog", out);
        String listing = Files.readString(out);
        assertTrue(listing.contains("\tdc.l\tL010014\t\t; 010008 pointeur"), listing);
        assertTrue(listing.contains("ABCD\n\tds.b\t4\nL010014:\n\tds.b\t4\n"), listing);
    }

    @Test
    void linksHunksOnEightByteBoundariesWithZeroedBss() {
        // Un CODE de 2 octets alloué sur 12, puis un BSS de 8 octets.
        HunkFile hf = HunkFile.parse(longs(0x3F3, 0, 2, 0, 1, 3, 2,
                0x3E9, 1, 0x4E754E71, 0x3F2, 0x3EB, 2, 0x3F2));
        // CODE is allocated 3 longs, 12 bytes, so the BSS hunk is rounded up to the next 8-byte
        // boundary, 0x10010, and the image is 0x10 + 8 = 0x18 bytes.
        hf.layout(0x10000);
        assertEquals(0x10010, hf.hunks.get(1).base);
        byte[] image = hf.linkedImage();
        assertEquals(0x18, image.length);
        assertEquals(0x4E, image[0] & 0xFF);
        assertEquals(0, image[0x10]);
    }

    @Test
    void unknownBlockBeforeTheLastHunkIsAnError() {
        // The header promises hunks 0 and 1, but after hunk 0's end comes block 0x123 instead of
        // the second hunk.
        assertThrows(IllegalStateException.class, () -> HunkFile.parse(longs(0x3F3, 0, 2, 0, 1, 1, 1,
                0x3E9, 1, 0x4E754E71, 0x3F2, 0x123, 0, 0)));
    }
}
