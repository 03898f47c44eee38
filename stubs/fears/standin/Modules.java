/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

import java.nio.charset.StandardCharsets;

/** Modules ProTracker M.K. courts et leur codage delta (ExeAssets.deltaDecode). */
final class Modules {
    private Modules() {
    }

    /**
     * Un module d'un motif : l'échantillon 1 est une onde carrée en boucle, jouée sur la voie 0
     * toutes les 4 lignes aux périodes données tour à tour ; complété de zéros jusqu'à size.
     */
    static byte[] module(String title, int size, int... periods) {
        byte[] m = new byte[size];
        byte[] t = title.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(t, 0, m, 0, Math.min(20, t.length));
        int words = 16;
        int sample = 20;
        Bytes.put16(m, sample + 22, words);
        m[sample + 25] = 48;
        Bytes.put16(m, sample + 26, 0);
        Bytes.put16(m, sample + 28, words);
        m[950] = 1;
        System.arraycopy("M.K.".getBytes(StandardCharsets.ISO_8859_1), 0, m, 1080, 4);
        for (int row = 0, n = 0; row < 64; row += 4, n++) {
            int cell = 1084 + row * 16;
            int period = periods[n % periods.length];
            m[cell] = (byte) (period >> 8);
            m[cell + 1] = (byte) period;
            m[cell + 2] = 0x10;
        }
        for (int i = 0; i < 2 * words; i++) {
            m[1084 + 1024 + i] = (byte) (i < words ? 60 : -60);
        }
        return m;
    }

    /** Codage delta : enc[0] = m[0], enc[i] = m[i] - m[i-1]. */
    static byte[] delta(byte[] m) {
        byte[] enc = new byte[m.length];
        for (int i = 0; i < m.length; i++) {
            enc[i] = (byte) (i == 0 ? m[0] : m[i] - m[i - 1]);
        }
        return enc;
    }
}
