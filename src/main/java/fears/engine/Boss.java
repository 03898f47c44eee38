/*
 * Runs the boss from per-tick calls: every 40th tick it fires and advances fifteen texture
 * animations in remap, flagging changes for takeRemapChanged. hurt lowers health and forces doors
 * 6, 7 and 8 as it falls below 400, 300 and 200; once health is below zero the next tick runs die,
 * which sets the marker wall that dead() reads and forces door 10.
 */
package fears.engine;

import fears.menu.LinkedImage;

/**
 * The boss: a set of animated wall textures that fires shots at the player and
 * forces doors open as its health falls. When it dies its marker wall shows
 * the dead face and the final door opens.
 */
public final class Boss
{
    public static final int HEALTH = 500;
    public static final int CELL = World.index(15, 25);

    static final int MARK = World.index(14, 25), FACE = 11, DEAD_FACE = 12;
    static final int TICK_VBL = 40;
    static final int ANIMATION = 70778, CYCLES = 70794, DIRECTIONS = 71042;
    static final int SOUND = 12, SOUND_PERIOD = 270, SOUND_DURATION = 40;

    private final World world;
    private final Doors doors;
    private final Aliens aliens;
    private final int[] remap = new int[16];
    /**
     * Entry i drives remap entry i + 1: [0] a hold countdown, [1] its reload, [2] the last
     * texture, [3] the texture to wrap to.
     */
    private final int[][] cycles = new int[15][4];
    private final double[][] directions = new double[7][2];

    private int health = HEALTH, clock, shotCounter, deadCountdown = 256;
    private final boolean[] doorOpened = new boolean[3];
    private boolean remapChanged = true;

    public Boss(LinkedImage engine, World world, Doors doors, Aliens aliens)
    {
        this.world = world;
        this.doors = doors;
        this.aliens = aliens;

        for (int t = 0; t < 16; t++) remap[t] = engine.u8(ANIMATION + t);
        for (int i = 0; i < 15; i++)
            for (int k = 0; k < 4; k++) cycles[i][k] = engine.u8(CYCLES + 4 * i + k);
        for (int i = 0; i < 7; i++)
        {
            directions[i][0] = engine.u32(DIRECTIONS + 8 * i) / 65536.0;
            directions[i][1] = engine.u32(DIRECTIONS + 8 * i + 4) / 65536.0;
        }
    }

    public int health() { return health; }
    public boolean dead() { return world.wallDown(MARK) == DEAD_FACE; }
    public int remap(int t) { return remap[t & 15]; }

    /** @return {@code true} if the texture remap table changed since the last call; clears the flag. */
    public boolean takeRemapChanged()
    {
        boolean changed = remapChanged;
        remapChanged = false;
        return changed;
    }

    public void tick()
    {
        if (dead())
        {
            // From 256, the dead face advances on the 257th dead tick; the count then stays at −1.
            if (deadCountdown >= 0 && --deadCountdown < 0)
            {
                remap[DEAD_FACE] = DEAD_FACE + 1;
                remapChanged = true;
            }
            return;
        }
        if (health < 0) { die(); return; }
        if (++clock < TICK_VBL) return;
        clock = 0;

        fire();

        for (int i = 0; i < 15; i++)
        {
            int[] c = cycles[i];
            int texture = remap[i + 1];
            // With c = {0, 3, 5, 2} and texture 5, it steps to 6, passes c[2], wraps to 2 and
            // holds three periods.
            if (c[0] > 0) c[0]--;
            else
            {
                texture++;
                if (texture > c[2]) { texture = c[3]; c[0] = c[1]; }
            }
            if (remap[i + 1] != texture)
            {
                remap[i + 1] = texture;
                remapChanged = true;
            }
        }
    }

    private void fire()
    {
        shotCounter++;
        // Counts 1..15: 8..14 fire along directions 0..6, 15 resets without firing, so seven shots
        // per fifteen periods.
        if (shotCounter >= 15) { shotCounter = 0; return; }
        if (shotCounter < 8) return;
        double[] d = directions[shotCounter - 8];
        aliens.spawnBossShot(CELL, 46, -d[0], d[1]);
    }

    /** Hurt the boss. */
    public void hurt(int damage, Aliens.Listener listener)
    {
        if (dead() || health < 0) return;
        health -= damage;

        // Health of exactly 0 still plays the pain sound; only below zero counts as dying.
        if (health >= 0 && listener != null)
            listener.alienSound(SOUND, SOUND_PERIOD, SOUND_DURATION, 10);

        int[] limits = { 400, 300, 200 };
        // One hit can cross several limits: 450 hit by 260 falls to 190 and forces doors 6, 7 and
        // 8 together.
        for (int i = 0; i < 3; i++)
            if (health < limits[i] && !doorOpened[i])
            {
                doorOpened[i] = true;
                doors.force(6 + i);
            }

        if (health < 0 && listener != null)
            listener.alienSound(SOUND, SOUND_PERIOD, SOUND_DURATION, 50);
    }

    private void die()
    {
        world.setWallDown(MARK, DEAD_FACE);
        cycles[DEAD_FACE][0] = 10;
        remap[DEAD_FACE] = DEAD_FACE;
        cycles[4][3] = 6;
        cycles[5][3] = 6;
        cycles[6][3] = 8;
        cycles[7][3] = 8;
        remapChanged = true;

        doors.force(10);
    }

    /**
     * The texture seen at screen centre, or -1 if none is hit.
     */
    public static int centerTexture(World world, Player player)
    {
        double a = Math.toRadians(player.angle() * 360.0 / Trig.FULL_TURN);
        double dx = -Math.sin(a), dy = Math.cos(a);
        double eye = player.eyeHeight();
        double x = player.worldX(), y = player.worldY();
        int cell = player.cell();

        // Steps one unit at a time, testing each cell once when entered: floor below eye or a
        // solid cell returns the lower wall, ceiling above eye the upper one.
        for (int step = 0; step < 600; step++)
        {
            x += dx;
            y += dy;
            int next = World.index((int) Math.floor(x / 64.0), (int) Math.floor(y / 64.0));
            if (next == cell) continue;
            cell = next;

            if (world.floor(cell) < eye || world.solid(cell)) return world.wallDown(cell);
            if (world.ceiling(cell) > eye) return world.cell(cell).texWallUp();
        }
        return -1;
    }
}
