package fears.engine;

/**
 * The player's body: which cell it is on, the offset inside it and the
 * height, all in 16.16 fixed point.
 */
public final class Player {

    public static final int ONE = 1 << 16;
    /**
     * A cell spans 64 world units, and the in-cell offsets stay between 0 and CELL.
     */
    static final int CELL = 64 << 16;
    // Collision margins inside a cell.
    static final int NEAR = ONE * 23;
    /**
     * The margins are symmetric: 64 − 41 = 23, the same distance from either side.
     */
    static final int FAR = ONE * 41;
    public static final int EYE = 240000;

    static final int WALK = 7;
    public static final int TURN = 24;
    static final int BOB_STEP = 120;
    static final int FALL_START = 64;
    static final int GRAVITY = 1536;

    private final World world;
    private final Trig trig;

    private int cell;
    /**
     * x counts westward from the cell's east edge, as worldX shows; y counts southward from the
     * north edge.
     */
    private int x = ONE * 32;   // offset inside the cell
    private int y = ONE * 32;
    private int angle;
    private int height;
    private int fallSpeed = FALL_START;
    private int bobPhase; // advanced every forward move
    private boolean bobbing;

    public Player(World world, Trig trig, int column, int row, int angle) {
        this.world = world;
        this.trig = trig;
        this.cell = World.index(column, row);
        this.angle = Trig.wrap(angle);
        this.height = 56 * ONE;
    }

    /** Puts the body back at a spawn point. */
    public void respawn(int column, int row, int angle) {
        this.cell = World.index(column, row);
        this.x = ONE * 32;
        this.y = ONE * 32;
        this.angle = Trig.wrap(angle);
        this.height = 56 * ONE;
        this.fallSpeed = FALL_START;
    }

    public void setBobbing(boolean bobbing) {
        this.bobbing = bobbing;
    }

    public int cell() {
        return cell;
    }

    public int angle() {
        return angle;
    }

    /** Feet height in world units. */
    public double feet() {
        return height / (double) ONE;
    }

    /** World position from the cell and the in-cell offset. */
    public double worldX() {
        // For example, cell 130 with x at 32 is column 2, giving 3 × 64 − 32 = 160.
        return (cell % 64 + 1) * 64.0 - x / (double) ONE;
    }

    public double worldY() {
        return (cell / 64) * 64.0 + y / (double) ONE;
    }

    public double eyeHeight() {
        double bob = bobbing ? trig.sin(bobPhase) / (double) ONE : 0;
        return (height - EYE) / (double) ONE - bob;
    }

    void lower(int amount) {
        // Heights grow downward, so adding lowers the body.
        height += amount;
    }

    /** One game tick: turn, walk, then settle the height on the cell's floor. */
    public void tick(int forward, int strafe, boolean run, int turn) {
        angle = Trig.wrap(angle + turn);

        if (forward != 0) {
            // Running doubles only forward steps.
            int steps = forward > 0 && run ? 2 : 1;
            // Adding 2160 reverses the heading, and 1080 in the strafe below turns it sideways.
            int direction = forward > 0 ? angle : angle + 2160;
            for (int i = 0; i < steps; i++) {
                step(direction);
            }
            // The bob advances once per tick with forward input, whether or not the player runs.
            bobPhase = Trig.wrap(bobPhase + BOB_STEP);
        }
        if (strafe != 0) {
            step(angle + strafe * Trig.QUARTER);
        }
        settle();
    }

    private void step(int direction) {
        move(trig.sin(direction) * WALK, trig.cos(direction) * WALK);
    }

    /** Moves along each axis in turn, changing cell or stopping at a margin
     *  against a blocked neighbour. */
    void move(int dx, int dy) {
        boolean[][] blocked = blockMatrix();
        // Each band covers 16 units of the offset; for example, y at 40 units is band 2.
        int row = (y >> 16) >> 4;      // the body's band in the matrix

        x += dx;
        // x is resolved first, and the y move then uses the cell that results.
        if (!blocked[row][3] && x < 0) {
            x += CELL;
            cell++;
        } else if (blocked[row][3] && x <= NEAR) {
            x = NEAR;
        } else if (!blocked[row][0] && x >= CELL) {
            x -= CELL;
            cell--;
        } else if (blocked[row][0] && x >= FAR) {
            x = FAR;
        }

        // Re-read the matrix: the cell may have changed.
        blocked = blockMatrix();
        // This groups as (63 − units) >> 4 because x grows westward; for example, 10 units gives
        // column 3, the east side. The clamp keeps offsets outside 0–63 inside the matrix.
        int column = 63 - (x >> 16) >> 4;
        column = Math.max(0, Math.min(3, column));
        y += dy;
        if (!blocked[0][column] && y < 0) {        // going north
            y += CELL;
            cell -= 64;
        } else if (blocked[0][column] && y <= NEAR) {
            y = NEAR;
        } else if (!blocked[3][column] && y >= CELL) {
            y -= CELL;
            cell += 64;
        } else if (blocked[3][column] && y >= FAR) {
            y = FAR;
        }
    }

    /** A 4x4 blockage matrix: the sides are the neighbouring cells, the
     *  corners the diagonals. */
    private boolean[][] blockMatrix() {
        boolean[][] m = new boolean[4][4];
        int floorHere = world.floor(cell);
        boolean nw = blocks(cell - 64 - 1, floorHere);
        boolean n = blocks(cell - 64, floorHere);
        boolean ne = blocks(cell - 64 + 1, floorHere);
        boolean w = blocks(cell - 1, floorHere);
        boolean e = blocks(cell + 1, floorHere);
        boolean sw = blocks(cell + 64 - 1, floorHere);
        boolean s = blocks(cell + 64, floorHere);
        boolean se = blocks(cell + 64 + 1, floorHere);

        for (int i = 0; i < 4; i++) {
            m[i][0] |= w;   // left column
            m[i][3] |= e;   // right column
            m[0][i] |= n;   // top row
            m[3][i] |= s;   // bottom row
        }
        m[0][0] |= nw;
        m[0][3] |= ne;
        m[3][0] |= sw;
        m[3][3] |= se;
        return m;
    }

    /**
     * A neighbour blocks when it holds an item above 12, an alien or a moving
     * door, or when its floor, ceiling or height difference to this floor
     * leave no room.
     */
    private boolean blocks(int neighbour, int floorHere) {
        if (world.item(neighbour) > 12) {
            return true;
        }
        if (world.alien(neighbour) != 0) {
            return true;
        }
        if (world.blockedByMovingDoor(neighbour)) {
            return true;
        }
        int floor = world.floor(neighbour);
        int ceiling = world.ceiling(neighbour);
        // With this floor at 20, a neighbour floor of 18 blocks but 19 does not; a ceiling of 15
        // blocks but 14 does not. A gap under 6 between floor and ceiling always blocks.
        return floor - ceiling < 6 || floor - floorHere < -1
                || ceiling - floorHere >= -5;
    }

    /**
     * Brings the height to the cell's floor: an accelerating fall one way, a
     * jump to within one unit and then a tenth of the rest per tick the other.
     */
    private void settle() {
        int target = world.floor(cell) << 16;
        if (height == target) {
            // The fall speed resets only on an exact match with the floor.
            fallSpeed = FALL_START;
        } else if (target > height) {
            // The first falling tick moves 1600 raw units, and each later tick moves 1536 more
            // than the one before.
            fallSpeed += GRAVITY;
            height = Math.min(target, height + fallSpeed);
        } else {
            // For example, 3 units above the floor first snaps to 1 unit, then closes 6553 raw
            // units. Once the gap is under 10 raw units, the division gives 0 and the height stops
            // moving.
            if (target - height < -(ONE)) {
                height = target + ONE;
            }
            height += (target - height) / 10;
        }
    }
}
