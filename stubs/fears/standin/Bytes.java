/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

/** Écriture big-endian dans un tableau d'octets. */
final class Bytes {
    private Bytes() {
    }

    static void put16(byte[] d, int o, int v) {
        d[o] = (byte) (v >> 8);
        d[o + 1] = (byte) v;
    }

    static void put32(byte[] d, int o, int v) {
        put16(d, o, v >> 16);
        put16(d, o + 2, v);
    }
}
