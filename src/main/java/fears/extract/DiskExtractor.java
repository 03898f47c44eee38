package fears.extract;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * Extracteur des disques (ADF) de FEARS.
 *
 * <p>Après le bootblock (1024 octets), le disque est parcouru mot par mot à la
 * recherche de blocs compressés au format big-endian :
 *
 * <pre>+0  ULONG  signature {@link #MAGIC}
 * +4  UWORD  drapeaux
 * +6  ULONG  taille décompressée
 * +10 ULONG  taille compressée
 * +14 …      données compressées (cf. {@link Decruncher})</pre>
 *
 * <p>Les zones non nulles entre les blocs sont exportées brutes.
 */
public final class DiskExtractor {

    /** Signature de bloc compressé. */
    public static final int MAGIC = 0x18051973;

    /**
     * Bloc d'archive extrait.
     *
     * @param disk     numéro de disque (1..n)
     * @param offset   offset dans le disque (0x000400 = après le bootblock)
     * @param end      fin exclusive
     * @param packed   décompression réussie
     * @param flags    drapeaux de l'en-tête
     * @param data     données décompressées (ou brutes si packed == false)
     */
    public record Chunk(int disk, int offset, int end, boolean packed, int flags, byte[] data) {
        /** Nom de base de fichier, commun aux formats bruts et décompressés. */
        public String name() {
            // For example, disk 1 at 0x400 whose decompression failed is named "d1_000400_raw".
            return String.format("d%d_%06x%s", disk, offset, packed ? "" : "_raw");
        }
    }

    /** Découpe une image de disque en blocs compressés et zones brutes non vides. */
    public static List<Chunk> scan(int disk, byte[] adf) {
        List<Chunk> out = new ArrayList<>();
        // Scanning and raw regions both start after the 1024-byte bootblock.
        int rawStart = 0x400;
        int o = 0x400;
        while (o + 14 <= adf.length) {
            if (Be.u32(adf, o) == MAGIC) {
                int flags = Be.u16(adf, o + 4);
                int unpacked = Be.u32(adf, o + 6);
                int packed = Be.u32(adf, o + 10);
                // The magic counts only with a plausible size under 2 MiB and compressed data
                // inside the image. Otherwise the scan moves on by 2 bytes, as for ordinary data.
                if (unpacked > 0 && unpacked < (1 << 21) && packed > 0 && o + 14 + packed <= adf.length) {
                    // Non-zero bytes between the previous block and this one are exported as a raw
                    // region.
                    if (o > rawStart) {
                        addRaw(out, disk, adf, rawStart, o);
                    }
                    boolean ok = true;
                    byte[] data;
                    try {
                        // The Decruncher header is the two size fields at +6, so the flags word
                        // lies outside it.
                        data = Decruncher.decrunch(adf, o + 6);
                    } catch (RuntimeException e) {
                        // On exporte tout de même le bloc compressé pour l'analyse.
                        System.err.printf("AVERTISSEMENT : disque %d, bloc %06x indécompressable (%s) — exporté compressé%n", disk, o, e);
                        // On failure the data is the whole block, 14-byte header included, and the
                        // chunk is marked unpacked.
                        data = Arrays.copyOfRange(adf, o, o + 14 + packed);
                        ok = false;
                    }
                    out.add(new Chunk(disk, o, o + 14 + packed, ok, flags, data));
                    // Both the scan and the next raw region resume right after the compressed
                    // data.
                    rawStart = o = o + 14 + packed;
                    continue;
                }
            }
            // Blocks are searched for on 16-bit word boundaries only.
            o += 2;
        }
        if (rawStart < adf.length) {
            addRaw(out, disk, adf, rawStart, adf.length);
        }
        return out;
    }

    private static void addRaw(List<Chunk> out, int disk, byte[] adf, int from, int to) {
        byte[] d = Arrays.copyOfRange(adf, from, to);
        boolean empty = true;
        // Regions that are entirely zero are skipped and never reach the manifest.
        for (byte b : d) {
            if (b != 0) {
                empty = false;
                break;
            }
        }
        if (!empty) {
            out.add(new Chunk(disk, from, to, false, 0, d));
        }
    }

    static String sha1(byte[] d) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest(d);
            // Only the first 6 bytes of the digest are kept, giving 12 hex characters.
            return HexFormat.of().formatHex(h, 0, 6);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage : DiskExtractor <sortie> <disk1.adf> [disk2.adf]");
            System.exit(1);
        }
        Path out = Path.of(args[0]);
        Path raw = out.resolve("raw");
        Files.createDirectories(raw);

        StringBuilder manifest = new StringBuilder("disk;offset;end;packed;flags;size;sha1;file\n");
        // Disks are numbered from 1 in argument order, and this number appears in file names.
        for (int i = 1; i < args.length; i++) {
            byte[] adf = Files.readAllBytes(Path.of(args[i]));
            // 901120 = 80 cylinders × 2 heads × 11 sectors × 512 bytes, a standard double-density
            // ADF. Other sizes are still processed.
            if (adf.length != 901120) {
                System.err.println("AVERTISSEMENT : " + args[i] + " ne fait pas 901120 octets");
            }
            // These are the last 8 bytes of the bootblock: 4 characters, then a big-endian number.
            String id = new String(adf, 0x3F8, 4, StandardCharsets.ISO_8859_1);
            System.out.printf("Disque %d : identifiant '%s' n°%d%n", i, id, Be.u32(adf, 0x3FC));
            // Bootblock (1024 premiers octets), exporté tel quel.
            Files.write(raw.resolve("d" + i + "_bootblock.bin"), Arrays.copyOf(adf, 0x400));

            for (Chunk c : scan(i, adf)) {
                String file = c.name() + ".bin";
                Files.write(raw.resolve(file), c.data());
                manifest.append(String.format("%d;%06x;%06x;%s;%d;%d;%s;%s%n",
                        c.disk(), c.offset(), c.end(), c.packed(), c.flags(),
                        c.data().length, sha1(c.data()), file));
                System.out.printf("  %06x-%06x %-6s flags=%d -> %7d octets  %s%n",
                        c.offset(), c.end(), c.packed() ? "packed" : "brut",
                        c.flags(), c.data().length, file);
            }
        }
        Files.writeString(out.resolve("manifest.csv"), manifest);
    }
}
