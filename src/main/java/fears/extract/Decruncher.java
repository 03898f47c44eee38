package fears.extract;

/**
 * Décompresseur des blocs de FEARS : tables de Huffman canoniques, octets
 * littéraux et références arrière.
 *
 * <p>Le flux se lit de la fin vers le début : l'en-tête de 8 octets se trouve
 * juste avant les données comprimées.
 */
public final class Decruncher {
    private final byte[] src;
    private int srcPos;
    private long buf;
    private int valid;

    private Decruncher(byte[] src, int end) {
        this.src = src;
        this.srcPos = end;
    }

    /**
     * @param headerOffset position de l'en-tête (taille décompressée, taille compressée)
     * @return données décompressées (taille d'après l'en-tête)
     */
    public static byte[] decrunch(byte[] data, int headerOffset) {
        int unpacked = Be.u32(data, headerOffset);
        int packed = Be.u32(data, headerOffset + 4);
        int start = headerOffset + 8;
        if (unpacked <= 0 || packed <= 0 || start + packed > data.length) {
            throw new IllegalArgumentException("En-tête de compression invalide à 0x"
                    + Integer.toHexString(headerOffset));
        }
        return new Decruncher(data, start + packed).run(unpacked, start);
    }

    /** Mot suivant du flux (lu de la fin vers le début) ; 0 au-delà du fichier. */
    private int readWord() {
        srcPos -= 2;
        if (srcPos < 0) {
            return 0;
        }
        return ((src[srcPos] & 0xFF) << 8) | (src[srcPos + 1] & 0xFF);
    }

    /** Recharge un mot de 16 bits si 16 bits ou moins restent dans le registre. */
    private void refillIfNeeded() {
        if (valid <= 16) {
            // The new word goes above the bits still held, so bits keep leaving in stream order.
            buf |= (long) readWord() << valid;
            valid += 16;
        }
    }

    /** Consomme n bits par la droite (LSB en premier), recharge le mot suivant si requis. */
    private int getBits(int n) {
        int v = (int) (buf & ((1L << n) - 1));
        buf >>>= n;
        valid -= n;
        refillIfNeeded();
        return v;
    }

    private int getBit() {
        return getBits(1);
    }

    private byte[] run(int unpacked, int start) {
        int first = readWord();
        int lowWord = readWord();
        int highWord = readWord();
        long longWord = (((long) highWord << 16) | lowWord) & 0xFFFFFFFFL;
        // The first word gives how many bits of the last long word are used. For example, first =
        // 10 gives shift 6 and 26 valid bits.
        int shift = 16 - first;
        buf = (longWord >>> shift);
        valid = 32 - shift;
        refillIfNeeded();

        byte[] out = new byte[unpacked];
        // Output is written from the end towards the start. dst reaches 0 only when every byte has
        // been produced.
        int dst = unpacked;

        do {
            int[] distCounts = new int[16];
            int[] litCounts = new int[16];
            int[] litSyms = readTable(litCounts, 9);   // bit 0x100 = octet littéral ; sinon longueur - 3
            int[] distSyms = readTable(distCounts, 4); // classe de distance (nombre de bits)

            int[] litLimits = new int[16];
            int[] litOffsets = new int[16];
            int[] distLimits = new int[16];
            int[] distOffsets = new int[16];
            buildCanonical(litCounts, litLimits, litOffsets);
            buildCanonical(distCounts, distLimits, distOffsets);

            // The block holds count + 1 symbols because the loop bound is inclusive.
            int count = getBits(16);
            for (int i = 0; i <= count; i++) {
                int sym = decodeSymbol(litLimits, litOffsets, litSyms);
                if ((sym & 0x100) != 0) {
                    // Octet littéral.
                    dst--;
                    out[dst] = (byte) sym;
                } else {
                    int len = sym;          // longueur réelle - 3
                    int dv = decodeSymbol(distLimits, distOffsets, distSyms);
                    int nbits = dv, setBit = dv;
                    if (dv == 0) {
                        nbits = 1;
                        setBit = 16;        // bit 16 éliminé par le masque : un seul bit, sans bit de tête
                    }
                    // A leading 1 is placed at bit dv. For example, dv = 4 with read bits 0101
                    // gives 10101 = 21, so the copy starts 22 bytes above dst.
                    int off = (getBits(nbits) | (1 << setBit)) & 0xFFFF;
                    int ref = dst + off + 1; // source pour copie descendante
                    // The copy runs byte by byte, downward, so an overlapping reference repeats a
                    // short pattern.
                    for (int k = 0; k < len + 3; k++) {
                        dst--; ref--;
                        out[dst] = out[ref];
                    }
                }
            }
        } while (getBit() != 0);

        if (dst != 0) {
            // Flux plus court que la taille annoncée : le début du tampon reste à zéro.
            System.err.println("Avertissement : décompression incomplète, " + dst
                    + " octets non écrits");
        }
        return out;
    }

    private int[] readTable(int[] counts, int symBits) {
        int n = getBits(4);
        if (n == 0) {
            n = 0x10000; // 0 : toutes les longueurs 1..15
        }
        int total = 0;
        for (int len = 1; len <= n && len <= 15; len++) {
            // The width of each count is capped at symBits. A length-1 count takes 1 bit; a
            // literal length-12 count takes 9 bits.
            int c = getBits(Math.min(len, symBits));
            counts[len - 1] = c;
            total += c;
        }
        // The array is never empty. With no symbols, decodeSymbol falls back to 0 without indexing
        // out of range.
        int[] syms = new int[Math.max(total, 1)];
        for (int i = 0; i < total; i++) {
            syms[i] = getBits(symBits);
        }
        return syms;
    }

    /** Table de codes canoniques : limites cumulées et décalages dans la table de symboles. */
    private static void buildCanonical(int[] counts, int[] limits, int[] offsets) {
        int code = 0;
        int before = 0;
        int prevLimit = 0;
        for (int i = 0; i < 15; i++) {
            // Codes of length i+1 start at 2 × prevLimit, so code + offset is the symbol index:
            // before + (code − 2 × prevLimit).
            offsets[i] = (before - 2 * prevLimit) & 0xFFFF;
            before += counts[i];
            code += counts[i];
            limits[i] = code & 0xFFFF;
            prevLimit = limits[i];
            code = (code << 1) & 0xFFFF;
        }
        limits[15] = 0; // sentinelle : aucun code de 16 bits
    }

    private int decodeSymbol(int[] limits, int[] offsets, int[] syms) {
        int code = 0;
        for (int i = 0; i < 16; i++) {
            code = ((code << 1) | getBit()) & 0xFFFF;
            // A code below this limit is a complete code of length i + 1.
            if (code < limits[i]) {
                int idx = (code + offsets[i]) & 0xFFFF;
                return idx < syms.length ? syms[idx] : 0;
            }
        }
        throw new IllegalStateException("Code de Huffman invalide");
    }
}
