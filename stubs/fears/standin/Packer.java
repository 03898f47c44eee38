/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Compresseur inverse de fears.extract.Decruncher : LZ77 (copies de 3 à 258 octets, distances
 * jusqu'à 65 536) et codes de Huffman canoniques, par blocs d'au plus 65 536 symboles. Le
 * décompresseur produit les octets de la fin vers le début et lit le flux à reculons : on compresse
 * donc les données retournées, et les mots de 16 bits sont posés dans l'ordre inverse de lecture.
 */
final class Packer {
    private static final int WINDOW = 1 << 16;
    private static final int MAX_LEN = 258;
    private static final int CHAIN = 96;
    private static final int BLOCK = 1 << 16;

    private final byte[] r;
    private final int[] head = new int[1 << 16];
    private final int[] prev;
    private int inserted;
    private int matchLen;
    private int matchDist;

    private Packer(byte[] data) {
        int n = data.length;
        r = new byte[n];
        for (int i = 0; i < n; i++) {
            r[i] = data[n - 1 - i];
        }
        prev = new int[n];
        Arrays.fill(head, -1);
    }

    /** Le flux compressé (sans l'en-tête de 14 octets). */
    static byte[] pack(byte[] data) {
        return new Packer(data).run();
    }

    private byte[] run() {
        int n = r.length;
        // Symbole : 0x100 | octet pour un littéral, longueur − 3 pour une copie (distance à part).
        int[] syms = new int[n];
        int[] dists = new int[n];
        int count = 0;
        int i = 0;
        while (i < n) {
            find(i);
            int len = matchLen;
            int dist = matchDist;
            if (len >= 3 && i + 1 < n) {
                find(i + 1);
                if (matchLen > len) {
                    syms[count++] = 0x100 | r[i] & 0xFF;
                    i++;
                    continue;
                }
            }
            if (len >= 3) {
                syms[count] = len - 3;
                dists[count++] = dist;
                i += len;
            } else {
                syms[count++] = 0x100 | r[i] & 0xFF;
                i++;
            }
        }
        Bits out = new Bits();
        for (int from = 0; from < count; from += BLOCK) {
            int to = Math.min(count, from + BLOCK);
            block(out, syms, dists, from, to, to < count);
        }
        return out.layout();
    }

    private int hash(int i) {
        return ((r[i] & 0xFF) << 8 ^ (r[i + 1] & 0xFF) << 4 ^ (r[i + 2] & 0xFF) * 0x9E5) & 0xFFFF;
    }

    /** Plus longue copie pour la position i parmi les positions déjà vues (matchLen, matchDist). */
    private void find(int i) {
        matchLen = 0;
        int n = r.length;
        if (i + 3 > n) {
            return;
        }
        for (; inserted < i; inserted++) {
            if (inserted + 3 <= n) {
                int h = hash(inserted);
                prev[inserted] = head[h];
                head[h] = inserted;
            }
        }
        int max = Math.min(MAX_LEN, n - i);
        int best = 2;
        for (int c = head[hash(i)], depth = 0; c >= 0 && i - c <= WINDOW && depth < CHAIN;
                c = prev[c], depth++) {
            if (r[c + best] != r[i + best] || r[c] != r[i]) {
                continue;
            }
            int len = 0;
            while (len < max && r[c + len] == r[i + len]) {
                len++;
            }
            // Une copie de 3 octets lointaine coûte plus que trois littéraux.
            if (len > best && (len > 3 || i - c <= 4096)) {
                best = len;
                matchLen = len;
                matchDist = i - c;
                if (len == max) {
                    break;
                }
            }
        }
    }

    /** Classe de distance d : décalage d − 1 dans [2^d, 2^(d+1)[ (classe 0 : 0 ou 1). */
    private static int distClass(int dist) {
        int off = dist - 1;
        return off < 2 ? 0 : 31 - Integer.numberOfLeadingZeros(off);
    }

    private static void block(Bits out, int[] syms, int[] dists, int from, int to, boolean more) {
        int[] litFreq = new int[512];
        int[] distFreq = new int[16];
        for (int k = from; k < to; k++) {
            litFreq[syms[k]]++;
            if (syms[k] < 0x100) {
                distFreq[distClass(dists[k])]++;
            }
        }
        int[] litLen = lengths(litFreq, 9);
        int[] distLen = lengths(distFreq, 4);
        int[] litCode = table(out, litLen, 9);
        int[] distCode = table(out, distLen, 4);
        out.put(to - from - 1, 16);
        for (int k = from; k < to; k++) {
            int s = syms[k];
            out.code(litCode[s], litLen[s]);
            if (s < 0x100) {
                int d = distClass(dists[k]);
                out.code(distCode[d], distLen[d]);
                int off = dists[k] - 1;
                out.put(d == 0 ? off : off & (1 << d) - 1, Math.max(d, 1));
            }
        }
        out.put(more ? 1 : 0, 1);
    }

    /**
     * Longueurs de code de Huffman (au plus 15) ; chaque nombre de codes d'une longueur L doit
     * tenir dans min(L, symBits) bits, sinon un code est allongé (le code reste préfixe).
     */
    private static int[] lengths(int[] freq, int symBits) {
        int[] f = freq.clone();
        int[] len;
        do {
            len = huffman(f);
            for (int s = 0; s < f.length; s++) {
                f[s] = f[s] == 0 ? 0 : f[s] / 2 + 1;
            }
        } while (Arrays.stream(len).max().getAsInt() > 15);
        int[] counts = new int[17];
        for (int l : len) {
            counts[l]++;
        }
        for (int l = 1; l <= 15; l++) {
            for (int s = 0; counts[l] >= 1 << Math.min(l, symBits); s++) {
                if (len[s] == l) {
                    len[s]++;
                    counts[l]--;
                    counts[l + 1]++;
                }
            }
        }
        return len;
    }

    private static int[] huffman(int[] freq) {
        int n = freq.length;
        int[] len = new int[n];
        long[] weight = new long[2 * n];
        int[] parent = new int[2 * n];
        PriorityQueue<Integer> queue = new PriorityQueue<>((a, b) -> weight[a] != weight[b]
                ? Long.compare(weight[a], weight[b]) : Integer.compare(a, b));
        for (int s = 0; s < n; s++) {
            if (freq[s] > 0) {
                weight[s] = freq[s];
                queue.add(s);
            }
        }
        if (queue.size() == 1) {
            len[queue.peek()] = 1;
            return len;
        }
        int next = n;
        while (queue.size() > 1) {
            int a = queue.poll();
            int b = queue.poll();
            weight[next] = weight[a] + weight[b];
            parent[a] = next;
            parent[b] = next;
            queue.add(next++);
        }
        int root = next - 1;
        for (int s = 0; s < n; s++) {
            if (freq[s] > 0) {
                for (int p = s; p != root; p = parent[p]) {
                    len[s]++;
                }
            }
        }
        return len;
    }

    /** Écrit la table (Decruncher.readTable) et renvoie les codes canoniques. */
    private static int[] table(Bits out, int[] len, int symBits) {
        int max = Math.max(1, Arrays.stream(len).max().getAsInt());
        out.put(max, 4);
        for (int l = 1; l <= max; l++) {
            int c = 0;
            for (int x : len) {
                c += x == l ? 1 : 0;
            }
            out.put(c, Math.min(l, symBits));
        }
        int[] code = new int[len.length];
        int next = 0;
        for (int l = 1; l <= max; l++) {
            for (int s = 0; s < len.length; s++) {
                if (len[s] == l) {
                    out.put(s, symBits);
                    code[s] = next++;
                }
            }
            next <<= 1;
        }
        return code;
    }

    /** Bits dans l'ordre de lecture, rangés par mots de 16 bits (bit de poids faible en premier). */
    private static final class Bits {
        private int[] words = new int[1024];
        private int count;
        private long acc;
        private int held;

        void put(int v, int n) {
            acc |= (v & (1L << n) - 1) << held;
            held += n;
            while (held >= 16) {
                if (count == words.length) {
                    words = Arrays.copyOf(words, count * 2);
                }
                words[count++] = (int) acc & 0xFFFF;
                acc >>>= 16;
                held -= 16;
            }
        }

        /** Code de Huffman, bit de poids fort en premier. */
        void code(int code, int n) {
            put(Integer.reverse(code) >>> 32 - n, n);
        }

        /** Mots à rebours, puis 16 : le long mot final (mots 1 et 0) est lu en entier. */
        byte[] layout() {
            while (held > 0 || count < 2) {
                put(0, 1);
            }
            byte[] b = new byte[2 * count + 2];
            for (int k = 0; k < count; k++) {
                Bytes.put16(b, 2 * (count - 1 - k), words[k]);
            }
            Bytes.put16(b, 2 * count, 16);
            return b;
        }
    }
}
