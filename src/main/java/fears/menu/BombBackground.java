package fears.menu;

/**
 * Fond animé du menu : le logo, dont chaque ligne de balayage est prise à une
 * ligne source qui dérive. La dérive de chaque ligne vient de deux phases dans
 * la table sinus du programme, et les phases avancent à chaque image.
 */
public final class BombBackground {

    static final int WIDTH = 640;
    static final int HEIGHT = 256;
    /** Ordonnée du logo dans le plan. */
    static final int LOGO_TOP = 30;
    /** Abscisse du logo dans le plan. */
    static final int LOGO_LEFT = 112;
    /** Adresse de la table sinus, 360 mots signés. */
    static final int SINE = 0x17b10;
    /** Le cercle de la table sinus, en degrés. */
    static final int DEGREES = 360;

    /**
     * Each logo pixel fills two neighbouring plane pixels, so the logo must fit within (WIDTH −
     * LOGO_LEFT) / 2 columns.
     */
    private final boolean[] plane = new boolean[HEIGHT * WIDTH];
    private final int[] sine = new int[DEGREES];
    private int phase1;
    private int phase2;
    private int start;
    private final int[] rowOfLine = new int[HEIGHT];

    public BombBackground(MenuAssets assets) {
        boolean[][] logo = assets.bomb;
        for (int y = 0; y < logo.length; y++) {
            for (int x = 0; x < logo[y].length; x++) {
                if (logo[y][x]) {
                    int at = (LOGO_TOP + y) * WIDTH + LOGO_LEFT + 2 * x;
                    plane[at] = true;
                    plane[at + 1] = true;
                }
            }
        }
        for (int i = 0; i < DEGREES; i++) {
            sine[i] = assets.program.s16(SINE + 2 * i);
        }
        for (int y = 0; y < HEIGHT; y++) {
            rowOfLine[y] = y;
        }
    }

    /** Avance la dérive d'une image. */
    public void tick() {
        // This frame uses the old phases. phase1 moves +1 and phase2 −2 per frame, both kept
        // within 0..359.
        int index1 = phase1;
        phase1++;
        if (phase1 >= DEGREES) {
            phase1 -= DEGREES;
        }
        int index2 = phase2;
        phase2 -= 2;
        if (phase2 < 0) {
            phase2 += DEGREES;
        }
        // start is 16.16 fixed point: one line per frame, wrapping at 256 lines.
        start += 0x10000;
        if (start >= 256 * 0x10000) {
            start -= 256 * 0x10000;
        }
        int position = start;
        for (int line = 0; line < HEIGHT; line++) {
            // The mask keeps the row within 0..255 even when position goes negative, so it always
            // names a plane row.
            rowOfLine[line] = position >> 16 & 0xff;
            position += 2 * sine[index1];
            position += 2 * sine[index2];
            if (++index1 >= DEGREES) {
                index1 -= DEGREES;
            }
            // One subtraction is enough: both indices stay below 360 and step by at most 2.
            index2 += 2;
            if (index2 >= DEGREES) {
                index2 -= DEGREES;
            }
        }
    }

    /** Vrai si le pixel (x, y) de l'image composée fait partie du logo. */
    public boolean at(int x, int y) {
        return plane[rowOfLine[y] * WIDTH + x];
    }
}
