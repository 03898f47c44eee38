/*
 * Parses an Amiga hunk executable from raw bytes into one Hunk record per hunk, holding its memory
 * flags, allocated size, contents, relocations and symbols. parse reads the header sizes first,
 * then walks the content blocks and fills the records in order. layout gives each record a base
 * address, and imageEnd and linkedImage read those bases, so they need layout to run first; until
 * then every base is 0. export runs layout itself, then writes per-hunk binaries, the linked
 * image, a relocation table and a text report.
 */
package fears.extract;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Chargeur Amiga hunk (format d'exécutables OS) : extrait les hunks et applique
 *  les RELOC32 pour produire une image « liée » à une adresse de base choisie. */
public final class HunkFile {

    /**
     * Block type ids are compared only after parse masks off the top two bits of each block's id
     * longword.
     */
    public static final int HUNK_HEADER = 1011, HUNK_CODE = 1001, HUNK_DATA = 1002,
            HUNK_BSS = 1003, HUNK_RELOC32 = 1004, HUNK_SYMBOL = 1008, HUNK_DEBUG = 1009,
            HUNK_END = 1010, HUNK_NAME = 1000, HUNK_RELOC32SHORT = 1020, HUNK_DREL32 = 1015;

    /**
     * In relocs, each key is a target hunk index, and each value lists offsets into this hunk of
     * longwords that must have that target's base added; the TreeMap keeps targets in ascending
     * order.
     */
    public static final class Hunk {
        public int index;
        public int type, memFlags;            // type = CODE/DATA/BSS
        public int allocSize;                 // octets alloués (mémoire)
        public byte[] data = new byte[0];     // contenu (vide pour BSS)
        public final Map<Integer, List<Integer>> relocs = new TreeMap<>();  // targetHunk → offsets
        public final List<String> symbols = new ArrayList<>();              // "addr nom"
        public int base;                                                    // adresse liée

        public String typeName() {
            return switch (type) {
                case HUNK_CODE -> "CODE"; case HUNK_DATA -> "DATA"; case HUNK_BSS -> "BSS";
                default -> "0x" + Integer.toHexString(type);
            };
        }
        /**
         * memFlags comes from the top two bits of the header size word, so value 3 (extended
         * flags) also shows as ANY.
         */
        public String memName() {
            return switch (memFlags) { case 1 -> "CHIP"; case 2 -> "FAST"; default -> "ANY"; };
        }
    }

    public final List<Hunk> hunks = new ArrayList<>();

    /**
     * Requires more than 24 bytes and the header id in the first big-endian longword.
     */
    public static boolean isHunkFile(byte[] b) {
        return b.length > 24 && Be.u32(b, 0) == HUNK_HEADER;
    }

    public static HunkFile parse(byte[] b) {
        HunkFile h = new HunkFile();
        // Skips the list of name strings after the id; each length counts longwords, and a zero
        // length ends the list.
        int p = 4;
        while (true) {
            int nameLen = Be.u32(b, p); p += 4;
            if (nameLen == 0) break;
            p += nameLen * 4;                       // saute la chaîne
        }
        Be.u32(b, p); p += 4;                         // taille de table (ignorée)
        // The header holds one size longword for each hunk number from first to last inclusive;
        // first=0 and last=2 gives three records.
        int first = Be.u32(b, p), last = Be.u32(b, p + 4); p += 8;
        for (int i = first; i <= last; i++) {
            int s = Be.u32(b, p); p += 4;
            Hunk hk = new Hunk();
            hk.index = i;
            // The top two bits are memory flags and the low 30 bits are a longword count;
            // 0x40000010 gives flags 1 (CHIP) and 64 bytes.
            hk.memFlags = (s >>> 30) & 3;
            hk.allocSize = (s & 0x3FFFFFFF) * 4;
            if (hk.memFlags == 3) p += 4;           // bits mémoire étendus : 1 long de plus
            h.hunks.add(hk);
        }
        Hunk cur = null;
        int curIdx = -1;
        // The nth CODE, DATA or BSS block fills the nth record, and relocation and symbol blocks
        // attach to the most recent one.
        while (p + 4 <= b.length) {
            int id = Be.u32(b, p) & 0x3FFFFFFF; p += 4;
            switch (id) {
                case HUNK_CODE, HUNK_DATA -> {
                    curIdx++; cur = h.hunks.get(curIdx);
                    cur.type = id;
                    int n = Be.u32(b, p) * 4; p += 4;
                    // The stored data may be shorter than allocSize; linkedImage leaves the rest
                    // zero.
                    cur.data = Arrays.copyOfRange(b, p, p + n); p += n;
                }
                case HUNK_BSS -> {
                    curIdx++; cur = h.hunks.get(curIdx);
                    // BSS carries only a size longword, which is skipped; the data stays empty.
                    cur.type = id; p += 4;
                }
                case HUNK_RELOC32 -> {
                    while (true) {
                        // Each group is a count, a target hunk and then count offsets; a zero
                        // count ends the block.
                        int count = Be.u32(b, p); p += 4;
                        if (count == 0) break;
                        int target = Be.u32(b, p); p += 4;
                        List<Integer> offs = cur.relocs.computeIfAbsent(target, k -> new ArrayList<>());
                        for (int i = 0; i < count; i++) { offs.add(Be.u32(b, p)); p += 4; }
                    }
                }
                case HUNK_RELOC32SHORT, HUNK_DREL32 -> {       // 16-bit entries, padded to long
                    int start = p;
                    while (true) {
                        int count = Be.u16(b, p); p += 2;
                        if (count == 0) break;
                        int target = Be.u16(b, p); p += 2;
                        List<Integer> offs = cur.relocs.computeIfAbsent(target, k -> new ArrayList<>());
                        for (int i = 0; i < count; i++) { offs.add(Be.u16(b, p)); p += 2; }
                    }
                    // Realigns on a longword after the 16-bit fields: one group with two offsets
                    // plus the terminator uses 10 bytes, so 2 bytes of padding are skipped.
                    if (((p - start) & 3) != 0) p += 2;        // re-align on longword
                }
                case HUNK_SYMBOL -> {
                    while (true) {
                        int n = Be.u32(b, p); p += 4;
                        if (n == 0) break;
                        // The name is NUL-padded to whole longwords, so NULs are stripped; the
                        // entry is stored as its hex value followed by the name.
                        String name = new String(b, p, n * 4, StandardCharsets.ISO_8859_1).trim();
                        p += n * 4;
                        int val = Be.u32(b, p); p += 4;
                        cur.symbols.add(String.format("%08x %s", val, name.replace("\0", "")));
                    }
                }
                case HUNK_DEBUG -> {
                    // Skips a length longword plus that many longwords.
                    int n = Be.u32(b, p) * 4; p += 4 + n;
                }
                case HUNK_END -> { /* fin du hunk */ }
                case HUNK_NAME -> {
                    int n = Be.u32(b, p) * 4; p += 4 + n;
                }
                // An unknown id is an error while hunk records remain unfilled; after the last one
                // it counts as trailing data, and the records are returned.
                default -> {
                    // données après le dernier hunk : image des hunks finie.
                    if (curIdx < h.hunks.size() - 1) throw new IllegalStateException(
                            String.format("Hunk inconnu 0x%x à 0x%x", id, p - 4));
                    return h;
                }
            }
            if (curIdx == h.hunks.size() - 1 && id == HUNK_END && p + 4 > b.length) break;
        }
        return h;
    }

    /** Place les hunks séquentiellement (tailles arrondies à 8) à partir de baseAddr. */
    public void layout(int baseAddr) {
        int a = baseAddr;
        for (Hunk hk : hunks) {
            hk.base = a;
            // Each hunk's slot is rounded up to a multiple of 8; allocSize 100 takes 104 bytes.
            a += (hk.allocSize + 7) & ~7;
        }
    }

    /**
     * Uses the last hunk's unrounded allocSize and needs layout and at least one hunk.
     */
    public int imageEnd() {
        Hunk last = hunks.get(hunks.size() - 1);
        return last.base + last.allocSize;
    }

    /** Image contiguë des hunks depuis baseAddr, après patch des RELOC32. */
    public byte[] linkedImage() {
        int start = hunks.get(0).base;
        // The image spans from the first base to imageEnd; alignment gaps and BSS stay zero.
        byte[] img = new byte[imageEnd() - start];
        for (Hunk hk : hunks) {
            // Copies no more than allocSize, even when the stored data is longer.
            System.arraycopy(hk.data, 0, img, hk.base - start,
                    Math.min(hk.data.length, hk.allocSize));
        }
        for (Hunk hk : hunks) {
            for (var rel : hk.relocs.entrySet()) {
                // Runs after every hunk is copied; it adds the target's base to each big-endian
                // longword, so 0x10 pointing into a hunk at 0x20000 becomes 0x20010.
                int targetBase = hunks.get(rel.getKey()).base;
                for (int off : rel.getValue()) {
                    int at = hk.base - start + off;
                    int v = Be.u32(img, at) + targetBase;
                    img[at] = (byte) (v >>> 24); img[at + 1] = (byte) (v >>> 16);
                    img[at + 2] = (byte) (v >>> 8); img[at + 3] = (byte) v;
                }
            }
        }
        return img;
    }

    /** Exporte : bins par hunk, image liée, table des relocs, rapport. */
    public void export(Path dir, String name, int baseAddr) throws IOException {
        Files.createDirectories(dir);
        // The baseAddr argument drives every address in the exported files.
        layout(baseAddr);
        var sb = new StringBuilder();
        sb.append(String.format("Exécutable %s : %d hunks, image liée à 0x%x-0x%x%n",
                name, hunks.size(), baseAddr, imageEnd()));
        for (Hunk hk : hunks) {
            int nrel = hk.relocs.values().stream().mapToInt(List::size).sum();
            sb.append(String.format("  hunk %d %-4s %-4s taille %7d (données %7d) base 0x%06x relocs %d%n",
                    hk.index, hk.typeName(), hk.memName(), hk.allocSize, hk.data.length, hk.base, nrel));
            if (hk.data.length > 0)
                Files.write(dir.resolve(String.format("%s_hunk%d_%s.bin", name, hk.index, hk.typeName().toLowerCase())), hk.data);
            for (String s : hk.symbols) sb.append("    sym ").append(s).append('\n');
        }
        Files.write(dir.resolve(name + "_linked.bin"), linkedImage());
        // table des mots qui doivent contenir une adresse (à patcher si l'EXE
        // est relié à une autre base) :
        var rel = new StringBuilder();
        // Lists the absolute address of each patched longword, one per line, in 6 hex digits.
        for (Hunk hk : hunks) for (var e : hk.relocs.entrySet())
            for (int off : e.getValue())
                rel.append(String.format("%06x\n", hk.base + off));
        Files.writeString(dir.resolve(name + "_relocs.txt"), rel);
        // The summary line gives each hunk as type@base+data length in hex.
        sb.append(String.format("hunks:%s%n", String.join(",",
                hunks.stream().map(hk -> String.format("%s@%x+%x", hk.typeName(), hk.base, hk.data.length)).toList())));
        Files.writeString(dir.resolve(name + "_hunks.txt"), sb);
    }
}
