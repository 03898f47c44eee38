package fears.engine;

import fears.extract.Level;

/**
 * État dynamique du niveau : sols/plafonds courants (entre les hauteurs
 * extrêmes A et B), items au sol, aliens. Lecture seule pour l'extérieur ; les
 * aliens modifient les cellules occupées via {@link #setAlien}.
 *
 * <p>Les tableaux d'état sont aplatis (index = y*64+x, cf. {@link #index}).
 */
public final class World {

    public static final int SIZE = 64;
    private static final int CELLS = SIZE * SIZE;

    private final Level level;                            // cellules originales, intactes

    private final int[] floor = new int[CELLS];           // état courant, mutable
    private final int[] ceiling = new int[CELLS];
    private final int[] floorA = new int[CELLS];          // positions extrêmes
    private final int[] ceilingA = new int[CELLS];
    private final int[] floorB = new int[CELLS];
    private final int[] ceilingB = new int[CELLS];
    private final int[] wallDown = new int[CELLS];        // texture du bas de mur
    private final int[] item = new int[CELLS];            // type d'objet, 0 = vide
    private final int[] alien = new int[CELLS];           // numéro d'alien
    private final int[] triggerDirection = new int[CELLS];
    private final int[] triggerDoor = new int[CELLS];     // bit 0x80 = déjà déclenché

    private int activeDoor;                               // porte en mouvement, 0 = aucune
    private int revision;
    private int itemRevision;

    public World(Level level) {
        this.level = level;
        for (int i = 0; i < CELLS; i++) {
            Level.Cell a = level.gridA[i];
            floor[i] = a.floor();
            // The ceiling is clamped to the floor. Since a cell is solid when floor <= ceiling, a
            // ceiling at or past its floor makes the cell solid.
            ceiling[i] = Math.min(a.ceiling(), a.floor());
            // The A heights are the starting position of each cell.
            floorA[i] = floor[i];
            ceilingA[i] = ceiling[i];
            Level.Cell b = level.gridB[i];
            floorB[i] = b.floor();
            ceilingB[i] = Math.min(b.ceiling(), b.floor());
            wallDown[i] = a.texWallDown();
        }
        for (Level.Item it : level.items) {
            // A later item or trigger on the same cell overwrites an earlier one.
            item[index(it.x(), it.y())] = it.type();
        }
        for (Level.Trigger t : level.triggers) {
            int i = index(t.x(), t.y());
            triggerDirection[i] = t.direction();
            triggerDoor[i] = t.door();
        }
    }

    public Level level() {
        return level;
    }

    /** Index aplati de la cellule de grille (x,y) : ligne y * 64 + colonne x. */
    public static int index(int x, int y) {
        // There is no bounds check here; x = 64 lands on the next row. For example, (3,2) gives
        // 131, so test inside() first.
        return y * SIZE + x;
    }

    /** Coordonnées de grille (x,y) dans [0,{@link #SIZE}). */
    public static boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < SIZE && y < SIZE;
    }

    /** Index dans {@code [0, CELLS)} (voir {@link #index}). */
    private static boolean valid(int i) {
        return i >= 0 && i < CELLS;
    }

    /** @param idx index dans {@code [0, CELLS)} (voir {@link #index}). */
    public int floor(int idx) {
        // Out-of-range indices read as 0, so solid() gives 0 <= 0 and outside the grid counts as
        // solid.
        return valid(idx) ? floor[idx] : 0;
    }

    /** @param idx index dans {@code [0, CELLS)} (voir {@link #index}). */
    public int ceiling(int idx) {
        return valid(idx) ? ceiling[idx] : 0;
    }

    /** @param idx index dans {@code [0, CELLS)} (voir {@link #index}). */
    public boolean solid(int idx) {
        return floor(idx) <= ceiling(idx);
    }

    /** @param idx index dans {@code [0, CELLS)} (voir {@link #index}). */
    public int item(int idx) {
        return valid(idx) ? item[idx] : 0;
    }

    /** @param idx index dans {@code [0, CELLS)} (voir {@link #index}). */
    public int alien(int idx) {
        return valid(idx) ? alien[idx] : 0;
    }

    void setAlien(int idx, int number) {
        if (valid(idx)) alien[idx] = number;
    }

    /** Triggers pas encore déclenchés, avec une porte et un bas de mur de texture < 11 : secrets restants. */
    public int secretsLeft() {
        int n = 0;
        for (int i = 0; i < CELLS; i++) {
            int door = triggerDoor[i];
            // Bit 0x80 is the used flag, and the low 6 bits hold the door number.
            if ((door & 0x80) == 0 && (door & 0x3f) != 0 && wallDown[i] < 11) n++;
        }
        return n;
    }

    /** Items or encore au sol (type 11). */
    public int goldLeft() {
        int n = 0;
        for (int i = 0; i < CELLS; i++) {
            if (item[i] == 11) n++;
        }
        return n;
    }

    /** Un objet ramassé disparaît du sol. */
    public void removeItem(int idx) {
        // itemRevision changes only when an item is actually removed, so repeated removal signals
        // nothing.
        if (valid(idx) && item[idx] != 0) {
            item[idx] = 0;
            itemRevision++;
        }
    }

    public int itemRevision() {
        return itemRevision;
    }

    /** Sol d'acide : texture de sol 0, lue dans les cellules A. */
    public boolean acid(int idx) {
        return valid(idx) && level.gridA[idx].texFloor() == 0;
    }

    /** @param idx index dans {@code [0, CELLS)} (voir {@link #index}). */
    public int wallDown(int idx) {
        return valid(idx) ? wallDown[idx] : 0;
    }

    /** Cellule originale du niveau. */
    public Level.Cell cell(int idx) {
        // Unlike the other accessors this has no range check, so an out-of-range index throws.
        return level.gridA[idx];
    }

    /** Génération de grille, incrémentée à chaque changement de sol, plafond ou bas de mur. */
    public int revision() {
        return revision;
    }

    // --- triggers ------------------------------------------------------------
    /** @param idx index dans {@code [0, CELLS)} (voir {@link #index}). */
    int triggerDirection(int idx) {
        return valid(idx) ? triggerDirection[idx] : 0;
    }

    /** @param idx index dans {@code [0, CELLS)} (voir {@link #index}). */
    int triggerDoor(int idx) {
        return valid(idx) ? triggerDoor[idx] : 0;
    }

    void markTriggerUsed(int idx) {
        // Sets the used flag and leaves the door number bits unchanged. There is no range check.
        triggerDoor[idx] |= 0x80;
    }

    /** Porte en cours d'ouverture/fermeture, ou 0 si aucune : une seule à la fois. */
    int activeDoor() {
        return activeDoor;
    }

    void setActiveDoor(int door) {
        activeDoor = door;
    }

    /** Une porte animée bloque ses cases de trigger pendant l'animation. */
    boolean blockedByMovingDoor(int idx) {
        // Only used triggers match, and only when their stored value is exactly the flag plus the
        // active door.
        return activeDoor != 0 && valid(idx) && triggerDoor[idx] == (0x80 | activeDoor);
    }

    /**
     * Avance sol et plafond de la cellule d'un cran vers les hauteurs B
     * (toB=true) ou A (toB=false).
     * @return true si la cellule a bougé
     */
    boolean stepTowards(int idx, boolean toB) {
        int wantedFloor = toB ? floorB[idx] : floorA[idx];
        int wantedCeiling = toB ? ceilingB[idx] : ceilingA[idx];
        boolean moved = false;
        if (floor[idx] != wantedFloor) {
            // Floor and ceiling each move one unit per call, independently. revision is bumped
            // once per call that moves anything.
            floor[idx] += Integer.signum(wantedFloor - floor[idx]);
            moved = true;
        }
        if (ceiling[idx] != wantedCeiling) {
            ceiling[idx] += Integer.signum(wantedCeiling - ceiling[idx]);
            moved = true;
        }
        if (moved) revision++;
        return moved;
    }

    void setWallDown(int idx, int texture) {
        wallDown[idx] = texture;
        // revision is bumped even when the texture is unchanged.
        revision++;
    }
}
