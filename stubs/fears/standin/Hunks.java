/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

import java.io.ByteArrayOutputStream;

/** Fichiers hunk minimaux : en-tête, puis CODE/DATA/BSS, sans relocations (base 0x10000). */
final class Hunks {
    static final int CODE = 0x3E9;
    static final int DATA = 0x3EA;
    static final int BSS = 0x3EB;

    /** Un hunk : data peut être plus court que allocBytes, le reste est à zéro. */
    record Hunk(int type, byte[] data, int allocBytes) {
    }

    private Hunks() {
    }

    static byte[] file(Hunk... hunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long32(out, 0x3F3);
        long32(out, 0);
        long32(out, hunks.length);
        long32(out, 0);
        long32(out, hunks.length - 1);
        for (Hunk h : hunks) {
            long32(out, (h.allocBytes() + 3) / 4);
        }
        for (Hunk h : hunks) {
            long32(out, h.type());
            if (h.type() == BSS) {
                long32(out, (h.allocBytes() + 3) / 4);
            } else {
                int longs = (h.data().length + 3) / 4;
                long32(out, longs);
                out.write(h.data(), 0, h.data().length);
                out.write(new byte[longs * 4 - h.data().length], 0, longs * 4 - h.data().length);
            }
            long32(out, 0x3F2);
        }
        return out.toByteArray();
    }

    /**
     * Un programme d'un seul hunk CODE dont l'image liée (à 0x10000) est image : seuls les
     * octets jusqu'au dernier non nul sont stockés, le reste tient dans la taille allouée.
     */
    static byte[] program(byte[] image) {
        int end = image.length;
        while (end > 0 && image[end - 1] == 0) {
            end--;
        }
        byte[] data = java.util.Arrays.copyOf(image, end);
        return file(new Hunk(CODE, data, image.length));
    }

    private static void long32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
