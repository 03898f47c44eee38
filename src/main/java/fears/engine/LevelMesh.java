/*
 * Builds a renderable mesh of the 64x64 level grid: for each non-solid cell it adds a floor and a
 * ceiling quad and, along each of the four cell edges, the step faces where the neighbour's floor
 * or ceiling height differs. Quads are gathered into batches keyed by flat-or-wall and texture,
 * kept in first-use order, and each batch flattens its quads into position, texture-coordinate and
 * index arrays laid out for GL buffers.
 */
package fears.engine;

import fears.extract.Level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The level as textured quads: a floor and a ceiling per open cell and the
 * side faces where neighbouring heights differ, grouped by texture.
 */
public final class LevelMesh {

    /** World height of one map height unit. */
    public static final float HEIGHT_UNIT = 0.16F;

    /** One texture's quads, baked into arrays for the GL buffers. */
    public static final class Batch {
        public final boolean flat;   // floor or ceiling, else wall
        public final int texture;
        /**
         * Each entry is one quad: four xyz corners (12 floats), matched by four uv pairs (8
         * floats) at the same index in uvs.
         */
        private final List<float[]> positions = new ArrayList<>();
        private final List<float[]> uvs = new ArrayList<>();

        Batch(boolean flat, int texture) {
            this.flat = flat;
            this.texture = texture;
        }

        void quad(float[] p, float[] uv) {
            positions.add(p);
            uvs.add(uv);
        }

        public int quads() {
            return positions.size();
        }

        public float[] positions() {
            float[] out = new float[positions.size() * 12];
            for (int i = 0; i < positions.size(); i++) {
                System.arraycopy(positions.get(i), 0, out, i * 12, 12);
            }
            return out;
        }

        public float[] texCoords() {
            float[] out = new float[uvs.size() * 8];
            for (int i = 0; i < uvs.size(); i++) {
                System.arraycopy(uvs.get(i), 0, out, i * 8, 8);
            }
            return out;
        }

        /**
         * Each quad's four vertices, starting at 4*i, become two triangles, 0-1-2 and 0-2-3; quad
         * 2 gives 8, 9, 10, 8, 10, 11.
         */
        public int[] indices() {
            int[] out = new int[positions.size() * 6];
            for (int i = 0; i < positions.size(); i++) {
                int b = i * 4;
                int at = i * 6;
                out[at] = b;
                out[at + 1] = b + 1;
                out[at + 2] = b + 2;
                out[at + 3] = b;
                out[at + 4] = b + 2;
                out[at + 5] = b + 3;
            }
            return out;
        }
    }

    private final Map<String, Batch> batches = new LinkedHashMap<>();

    public LevelMesh(World world) {
        for (int row = 0; row < 64; row++) {
            for (int column = 0; column < 64; column++) {
                int here = World.index(column, row);
                if (world.solid(here)) {
                    continue;
                }
                flats(world, column, row);
                walls(world, column, row);
            }
        }
    }

    /** The batches in the order they were first created. */
    public List<Batch> batches() {
        return new ArrayList<>(batches.values());
    }

    private Batch batch(boolean flat, int texture) {
        // The key keeps the full texture value while the batch stores only its low four bits, so
        // keys that differ above bit 3 give separate batches with the same stored texture.
        return batches.computeIfAbsent((flat ? "f" : "w") + texture, k -> new Batch(flat, texture & 0xF));
    }

    /**
     * Map heights grow downward: height 10 gives y = -1.6, so a larger floor value sits lower in
     * the world.
     */
    private static float y(int height) {
        return -height * HEIGHT_UNIT;
    }

    private void flats(World world, int c, int r) {
        int here = World.index(c, r);
        Level.Cell cell = world.cell(here);
        float floorY = y(world.floor(here));
        float ceilY = y(world.ceiling(here));

        float[] uv = {1, 0, 0, 0, 0, 1, 1, 1};
        batch(true, cell.texFloor())
                .quad(new float[]{c, floorY, r, c, floorY, r + 1, c + 1, floorY, r + 1, c + 1, floorY, r}, uv);

        // The ceiling lists its corners in the reverse order of the floor, flipping its winding so
        // it faces the opposite way, with the uvs reordered to match.
        float[] uvCeil = {1, 1, 0, 1, 0, 0, 1, 0};
        batch(true, cell.texCeiling())
                .quad(new float[]{c + 1, ceilY, r, c + 1, ceilY, r + 1, c, ceilY, r + 1, c, ceilY, r}, uvCeil);
    }

    private void walls(World world, int c, int r) {
        // Each call gives the neighbour cell, then the edge's two endpoints a and b; alongX says
        // whether the edge runs along x, which picks the coordinate used for u.
        edge(world, c, r, c, r - 1, c, r, c + 1, r, true);           // north
        edge(world, c, r, c, r + 1, c + 1, r + 1, c, r + 1, true);   // south
        edge(world, c, r, c - 1, r, c, r + 1, c, r, false);          // west
        edge(world, c, r, c + 1, r, c + 1, r, c + 1, r + 1, false);  // east
    }

    /**
     * The faces of one cell edge towards its neighbour; a neighbour outside
     * the map counts as floor and ceiling 0.
     */
    private void edge(World world, int c, int r, int ac, int ar, float ax, float az, float bx, float bz,
            boolean alongX) {
        int here = World.index(c, r);
        // A neighbour outside the map gets index -1 and then floor and ceiling 0, so any positive
        // floor here yields a face toward the map edge.
        int there = World.inside(ac, ar) ? World.index(ac, ar) : -1;
        int floorHere = world.floor(here);
        int ceilHere = world.ceiling(here);
        int floorThere = there >= 0 ? world.floor(there) : 0;
        int ceilThere = there >= 0 ? world.ceiling(there) : 0;
        Level.Cell seen = there >= 0 ? world.cell(there) : world.cell(here);

        // u is one minus the endpoint's offset inside the cell: on the north edge a = c gives ua 1
        // and b = c + 1 gives ub 0.
        float ua = 1f - (alongX ? ax - c : az - r);
        float ub = 1f - (alongX ? bx - c : bz - r);

        // Face between this floor and the neighbour's, clipped at this ceiling.
        if (floorThere < floorHere) {
            // A smaller neighbour floor value is higher in the world, so the face rises from this
            // floor to it. Example: floorHere 20, ceilHere 4, floorThere 10 give top 10, a face
            // from y -3.2 to -1.6, and v from -0.6 to 1.
            int top = Math.max(floorThere, ceilHere);
            float vTop = 1f - (top - floorThere) * HEIGHT_UNIT;
            float vBottom = 1f - (floorHere - floorThere) * HEIGHT_UNIT;
            // Inside the map the texture comes from the neighbour through world.wallDown; outside,
            // seen is this cell and its own down texture is used.
            int texture = there >= 0 ? world.wallDown(there) : seen.texWallDown();
            wall(batch(false, texture), ax, az, bx, bz, y(floorHere), y(top), ua, ub, vBottom, vTop);
        }

        // Face between this ceiling and the neighbour's, clipped at this floor.
        if (ceilThere > ceilHere) {
            // Example: ceilHere 4, ceilThere 8, floorHere 20 give bottom 8, a face from y -1.28 up
            // to -0.64, and v from 1 down to 0.36.
            int bottom = Math.min(ceilThere, floorHere);
            float vBottom = 1f - (ceilThere - bottom) * HEIGHT_UNIT;
            float vTop = 1f - (ceilThere - ceilHere) * HEIGHT_UNIT;
            wall(batch(false, seen.texWallUp()), ax, az, bx, bz, y(bottom), y(ceilHere), ua, ub, vBottom, vTop);
        }
    }

    private static void wall(Batch batch, float ax, float az, float bx, float bz, float yLow, float yHigh, float ua,
            float ub, float vLow, float vHigh) {
        // Drops a face with zero or negative height, which the clipping above produces when this
        // cell's ceiling and floor leave no gap.
        if (yHigh <= yLow) {
            return;
        }
        batch.quad(
                new float[]{ax, yLow, az, bx, yLow, bz, bx, yHigh, bz, ax, yHigh, az},
                new float[]{ua, vLow, ub, vLow, ub, vHigh, ua, vHigh});
    }
}
