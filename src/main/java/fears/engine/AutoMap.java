/*
 * Builds a 320×256 overhead map in layers: a repeating 32×32 background tile, edges between
 * explored cells, a turning pyramid needle and a player mark. Each pixel is first an index whose
 * bits pick these layers, and tick turns the indexes into RGB through the palette. markSeen
 * records explored cells; open draws tile and edges, keeps a copy and sets up the needle turn;
 * each tick restores that copy and redraws needle and mark, so open must run before the first
 * tick.
 */
package fears.engine;

import fears.menu.LinkedImage;

import java.util.Arrays;

/**
 * The automap: an overhead view of the explored part of the level, with a
 * compass needle that turns towards the player's facing after the map is
 * opened. The player's cell is marked on the map.
 */
public final class AutoMap
{
    public static final int WIDTH = 320;
    public static final int HEIGHT = 256;

    /**
     * Byte offset in the engine image of the background tile, read as 32 rows of three 32-bit bit
     * planes.
     */
    static final int TILE = 118_676;
    static final int[] BACKGROUND =
            { 0, 0x545568, 0x4A4C5D, 0x404151, 0x373846, 0x2D2E3A, 0x24242F, 0x1B1B23 };

    /* Palette indices: 0..7 the background tile, bit 8 white edges, bit 16 grey
       edges, bit 32 the player mark, and 64..127 the four needle faces. */
    static final int[][] POINTS =
            { { 0, -500, 0 }, { 200, 200, 0 }, { 0, 500, 0 }, { -200, 200, 0 }, { 0, 200, 300 } };
    static final int[][] FACES = { { 0, 1, 4 }, { 1, 2, 4 }, { 2, 3, 4 }, { 3, 0, 4 } };
    static final int[] FACE_BITS = { 0x40, 0x50, 0x60, 0x70 };

    static final int ANIMATION = 32;

    private final World world;
    private final boolean[] seen = new boolean[4096];
    private final int[] tile = new int[1024];
    private final int[] index = new int[WIDTH * HEIGHT];
    private final int[] image = new int[WIDTH * HEIGHT];
    private final int[] palette = new int[128];
    /**
     * theta is the needle angle in degrees as 16.16 fixed point; step is its change per tick and
     * steps the ticks left in the turn.
     */
    private int theta, step, steps;
    private int[] edges;

    public AutoMap(LinkedImage engine, World world)
    {
        this.world = world;

        for (int y = 0; y < 32; y++)
            for (int p = 0; p < 3; p++)
            {
                // Rows are 12 bytes apart, one word per plane; the top bit is the leftmost pixel
                // and plane p sets bit p, giving a background index 0..7.
                int bits = engine.u32(TILE + y * 12 + p * 4);
                for (int x = 0; x < 32; x++)
                    if (((bits >>> (31 - x)) & 1) != 0) tile[y * 32 + x] |= 1 << p;
            }

        for (int i = 0; i < 8; i++)
        {
            palette[i] = BACKGROUND[i];
            palette[8 + i] = 0xFFFFFF;
            palette[16 + i] = 0x888888;
            // Entries 24..31 carry both edge bits, so a side drawn both grey and white shows
            // white.
            palette[24 + i] = 0xFFFFFF;
        }
        for (int i = 32; i < 64; i++) palette[i] = 0xFF0000;
    }

    /** Mark every cell visible from the player's view as explored. */
    public void markSeen(Player player, double fieldOfViewDegrees)
    {
        // 48 rays fan evenly across the view, each moving 8 units per step for at most 72 steps
        // (576 units, nine cells), stopping outside the grid or at a solid cell, which is still
        // marked.
        int rays = 48;
        double a0 = Math.toRadians(player.angle() * 360.0 / Trig.FULL_TURN);
        double half = Math.toRadians(fieldOfViewDegrees / 2.0);
        seen[player.cell()] = true;

        for (int r = 0; r < rays; r++)
        {
            double a = a0 - half + 2 * half * r / (rays - 1);
            double dx = -Math.sin(a) * 8, dy = Math.cos(a) * 8;
            double x = player.worldX(), y = player.worldY();
            for (int i = 0; i < 72; i++)
            {
                x += dx;
                y += dy;
                int cx = (int) Math.floor(x / 64.0), cy = (int) Math.floor(y / 64.0);
                if (!World.inside(cx, cy)) break;
                int cell = World.index(cx, cy);
                seen[cell] = true;
                if (world.solid(cell)) break;
            }
        }
    }

    public boolean seen(int cell) { return seen[cell]; }

    /** Pull the map tile and start the open animation. */
    public void open(Player player)
    {
        Arrays.fill(index, 0);
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++)
                index[y * WIDTH + x] = tile[(y & 31) * 32 + (x & 31)];

        drawEdges();
        edges = index.clone();

        // delta is the shortest signed turn in −180..179: from 350 to 10, floorMod(10 − 350 + 180,
        // 360) − 180 = 20, not −340.
        int target = (player.angle() / 12 + 180) % 360;
        int current = Math.floorMod(theta >> 16, 360);
        int delta = Math.floorMod(target - current + 180, 360) - 180;
        // The turn is spread over ANIMATION ticks: delta 20 gives (20 << 16) / 32 = 40960 per
        // tick.
        step = (delta << 16) / ANIMATION;
        steps = ANIMATION;
    }

    private void drawEdges()
    {
        // Rows 1..62 keep the cell ± 64 neighbours inside the grid; each cell is a 4×4 block
        // shifted 32 pixels right.
        for (int r = 1; r <= 62; r++)
            for (int c = 0; c < 64; c++)
            {
                int cell = World.index(c, r);
                if (!seen[cell] || world.solid(cell)) continue;
                edge(cell, cell - 64, c, r, 0);
                edge(cell, cell + 64, c, r, 1);
                edge(cell, cell + 1, c, r, 2);
                edge(cell, cell - 1, c, r, 3);
            }
    }

    private void edge(int cell, int neighbour, int c, int r, int side)
    {
        if (neighbour < 0 || neighbour >= seen.length || !seen[neighbour]) return;
        int d = Math.abs(world.floor(neighbour) - world.floor(cell));
        if (d == 0) return;
        // Both cells must be explored; a floor difference of 1 draws grey, a larger one white.
        int bit = d == 1 ? 16 : 8;
        int x0 = 32 + c * 4, y0 = r * 4;
        for (int i = 0; i < 4; i++)
        {
            int x = switch (side) { case 0, 1 -> x0 + i; case 2 -> x0 + 3; default -> x0; };
            int y = switch (side) { case 0 -> y0; case 1 -> y0 + 3; default -> y0 + i; };
            if (x < 0 || x >= WIDTH || y >= HEIGHT) continue;
            index[y * WIDTH + x] |= bit;
        }
    }

    public void tick(Player player)
    {
        if (steps > 0) { steps--; theta += step; }

        // Each face is a quarter turn further round, and each background shade under it adds 12
        // degrees, so faces change colour as the needle turns.
        int degrees = Math.floorMod(theta >> 16, 360);
        int b = degrees + 270;
        for (int f = 0; f < 4; f++)
            // k 8..15 are the same shades over a white edge, which the needle box keeps.
            for (int k = 0; k < 16; k++)
                palette[64 + 16 * f + k] = shade(Math.floorMod(b + 90 * f + 12 * (k & 7), 360));

        System.arraycopy(edges, 0, index, 0, index.length);
        // In the needle box everything above the low four bits is cleared, so grey edges drop out
        // there while white edges stay.
        for (int y = 175; y < HEIGHT; y++)
            for (int x = 224; x < WIDTH; x++)
                index[y * WIDTH + x] &= 0x0F;

        drawNeedle(degrees);
        drawPlayer(player);

        for (int i = 0; i < image.length; i++)
            image[i] = palette[index[i] & 0x7F];
    }

    static int shade(int i)
    {
        // m is the distance from 0 round the circle, 0..180; colour rises linearly from black to
        // 126, 84, 91 at m = 180.
        int m = Math.min(i, 360 - i);
        return (m * 180 >> 8) << 16 | (m * 120 >> 8) << 8 | m * 130 >> 8;
    }

    private void drawNeedle(int degrees)
    {
        // Points are rotated, divided by depth p[2] + 3000 and centred at (280, 218); scaling by
        // 32767, doubling and shifting 16 is near unit. At 0 degrees, (0, −500, 0) gives −500 ×
        // 256 / 3000 = −42, screen y 176.
        double s = 32767 * Math.sin(Math.toRadians(degrees));
        double c = 32767 * Math.cos(Math.toRadians(degrees));
        int[][] screen = new int[POINTS.length][2];
        for (int i = 0; i < POINTS.length; i++)
        {
            int[] p = POINTS[i];
            double z = p[2] + 3000;
            screen[i][0] = 280 + (int) ((((long) (p[0] * c - p[1] * s) * 2) >> 16) * 256 / z);
            screen[i][1] = 218 + (int) ((((long) (p[1] * c + p[0] * s) * 2) >> 16) * 256 / z);
        }
        for (int f = 0; f < FACES.length; f++)
            fill(screen[FACES[f][0]], screen[FACES[f][1]], screen[FACES[f][2]], FACE_BITS[f]);
    }

    private void fill(int[] a, int[] b, int[] c, int bits)
    {
        // Each edge is sampled at y + 0.5 over [p.y, q.y), so flat edges add nothing and shared
        // vertices count once; pixels keep their background and white-edge bits.
        int minY = Math.max(0, Math.min(a[1], Math.min(b[1], c[1])));
        int maxY = Math.min(HEIGHT - 1, Math.max(a[1], Math.max(b[1], c[1])));
        int[][] e = { a, b, c };
        for (int y = minY; y <= maxY; y++)
        {
            double left = Double.MAX_VALUE, right = -Double.MAX_VALUE;
            for (int i = 0; i < 3; i++)
            {
                int[] p = e[i], q = e[(i + 1) % 3];
                if ((y >= p[1] && y < q[1]) || (y >= q[1] && y < p[1]))
                {
                    double x = p[0] + (y + 0.5 - p[1]) * (q[0] - p[0]) / (q[1] - p[1]);
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            for (int x = (int) Math.max(0, Math.round(left)); x < Math.min(WIDTH, Math.round(right)); x++)
                index[y * WIDTH + x] = (index[y * WIDTH + x] & 0x0F) | bits;
        }
    }

    private void drawPlayer(Player player)
    {
        int cell = player.cell();
        int c = cell % 64, r = cell / 64;
        int[] rows = { 6, 15, 15, 6 };
        // byteX rounds 32 + 4c down to a multiple of 8 and an even column uses the left nibble: c
        // = 5 gives 52, rounded to 48, shift 0, pixels 52..55.
        int byteX = (32 + c * 4) & ~7, shift = (c & 1) == 0 ? 4 : 0;
        for (int i = 0; i < 4; i++)
        {
            int y = r * 4 + i;
            if (y >= HEIGHT) break;
            int bits = rows[i] << shift;
            for (int b = 0; b < 8; b++)
            {
                int x = byteX + b;
                if (x >= WIDTH) continue;
                int on = (bits >> (7 - b)) & 1;
                index[y * WIDTH + x] = (index[y * WIDTH + x] & ~0x20) | (on << 5);
            }
        }
    }

    public int[] image() { return image; }
}
