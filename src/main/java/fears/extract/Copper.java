package fears.extract;

/**
 * Évaluation statique d'une copper list : rejoue les écritures registre
 * (registre:valeur), en retient celles vers BPLCON3 et les registres de
 * couleur et synthétise une palette 256 × RGB24 (COLOR00-31 par banque
 * BPLCON3, quartets hauts/bas). Les instructions à premier mot impair
 * (WAIT/SKIP) sont ignorées.
 */
final class Copper {
    private Copper() {
    }

    static int[] palette(byte[] img, int addr, int base, int maxInsns) {
        int[] hi = new int[256];
        int[] lo = new int[256];
        int bplcon3 = 0;
        int o = addr - base;
        for (int i = 0; i < maxInsns && o + 4 <= img.length; i++, o += 4) {
            int reg = Be.u16(img, o);
            int value = Be.u16(img, o + 2);
            // The word pair 0xFFFF/0xFFFE ends the copper list.
            if (reg == 0xFFFF && value == 0xFFFE) {
                break;
            }
            if ((reg & 1) != 0) {
                continue;
            }
            if (reg == 0x106) {
                bplcon3 = value;
            } else if (reg >= 0x180 && reg <= 0x1BE) {
                // BPLCON3 bits 13-15 pick a bank of 32 colours. For example, bank 2 and COLOR05
                // (0x18A) give index 2×32 + 5 = 69.
                int idx = (((bplcon3 >> 13) & 7) * 32) + (reg - 0x180) / 2;
                // With bit 9 clear the value fills both nibble halves. With it set, only the low
                // halves change.
                if ((bplcon3 & 0x200) == 0) {
                    hi[idx] = lo[idx] = value & 0xFFF;
                } else {
                    lo[idx] = value & 0xFFF;
                }
            }
        }
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) {
            p[i] = EngineAssets.rgb24(hi[i], lo[i]);
        }
        return p;
    }
}
