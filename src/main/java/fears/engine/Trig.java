package fears.engine;

/**
 * Table sinus/cosinus entière : un tour vaut 4320 unités et la table a 1080
 * entrées (3 par degré), interpolées linéairement entre 361 valeurs par degré
 * entier, avec 0 remplacé par 1.
 */
public final class Trig {
    public static final int FULL_TURN = 4320;

    public static final int QUARTER = FULL_TURN / 4;

    public static final int ENTRIES = QUARTER;

    private final int[] table = new int[ENTRIES];

    public Trig(int[] degrees) {
        if (degrees.length < 361) {
            throw new IllegalArgumentException("361 valeurs attendues");
        }
        for (int d = 0; d < 360; d++) {
            // Three entries per degree. step uses integer division, so the thirds only approximate
            // the next degree's value.
            int step = (degrees[d + 1] - degrees[d]) / 3;
            for (int r = 0; r < 3; r++) {
                int v = degrees[d] + r * step;
                // No table entry is ever 0.
                table[3 * d + r] = v == 0 ? 1 : v;
            }
        }
    }

    /** Table calculée : sin(d°) * 32767 tronqué, pour d = 0..360. */
    public static Trig computed() {
        int[] sparse = new int[361];
        for (int x = 0; x <= 360; x++) {
            sparse[x] = (int) (32767.0 * Math.sin(Math.toRadians(x)));
        }
        return new Trig(sparse);
    }

    /** Angle ramené dans [0, 4320). */
    public static int wrap(int angle) {
        return Math.floorMod(angle, FULL_TURN);
    }

    public int sin(int angle) {
        // wrap gives 0..4319 and >> 2 gives 0..1079, one entry per third of a degree.
        return table[wrap(angle) >> 2];
    }

    public int cos(int angle) {
        // Cosine is the sine shifted by a quarter turn (1080 units).
        return table[wrap(angle + QUARTER) >> 2];
    }
}
