package fears.extract;

/** Lecture big-endian d'octets, de mots et de mots longs. */
final class Be {
    private Be() {
    }

    static int u8(byte[] d, int o) {
        return d[o] & 0xFF;
    }

    static int u16(byte[] d, int o) {
        return ((d[o] & 0xFF) << 8) | (d[o + 1] & 0xFF);
    }

    /**
     * The shift puts bit 31 in the int's sign bit, so values of 0x80000000 and above come back
     * negative.
     */
    static int u32(byte[] d, int o) {
        return (u16(d, o) << 16) | u16(d, o + 2);
    }
}
