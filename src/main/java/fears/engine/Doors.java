package fears.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The doors of the level. A door starts moving when the player activates a
 * trigger cell or when it is forced, and moves every second tick until none of
 * its cells can move further; the next start moves it back the other way.
 */
public final class Doors
{
    /** The door number that marks the level exit. */
    public static final int EXIT = 64;

    /**
     * Both tables are indexed by quadrant: the neighbour cell offset and the trigger side bit for
     * each facing.
     */
    private static final int[] AIM_OFFSET = { -1, -64, 1, 64 };
    private static final int[] AIM_MASK = { 4, 8, 1, 2 };
    private static final int ALL_SIDES = 15;
    /** Switch wall textures above this number toggle between pairs. */
    private static final int SWITCH_ABOVE = 13;

    private final World world;
    private final Player player;
    private final Map<Integer, List<Integer>> cells;
    private final Map<Integer, Integer> counts = new HashMap<>();
    private final boolean switchesToggle;

    private Listener listener;
    private int triggerCell = -1;
    private boolean firstStep, exitReached, stepThisTick;

    public Doors(World world, Player player, boolean switchesToggle)
    {
        this.world = world;
        this.player = player;
        this.cells = world.level().doors;
        this.switchesToggle = switchesToggle;
        for (Integer door : cells.keySet()) counts.put(door, cells.get(door).size());
    }

    public void setListener(Listener listener) { this.listener = listener; }

    public boolean exitReached() { return exitReached; }
    public int activeDoor() { return world.activeDoor(); }

    /**
     * @param activate {@code true} if the player pressed activate this tick
     */
    public void tick(boolean activate)
    {
        // A new door starts only when no door is moving.
        if (activate && world.activeDoor() == 0) tryActivate();

        /* Doors move only every second tick. */
        stepThisTick = !stepThisTick;
        if (stepThisTick) step();
    }

    /**
     * Start a door movement without player input, as when the boss is hurt or
     * dies.
     */
    public void force(int door)
    {
        world.setActiveDoor(door);
        // With no trigger cell, the switch texture is left alone on the first step.
        triggerCell = -1;
        firstStep = false;
        if (listener != null) listener.doorStarted(door);
    }

    private void tryActivate()
    {
        int here = player.cell();
        // A turn is 4320 units, so a quadrant is 1080. Shifting by 540 centres each quadrant on an
        // axis. The result must lie in 0..3.
        int quadrant = Trig.wrap(player.angle() - 540) / Trig.QUARTER;
        int aimed = here + AIM_OFFSET[quadrant];

        /* The player cell, then the cell in front, checked against the
           direction which the trigger value selects. */
        if (world.triggerDoor(here) != 0)
        {
            // A trigger in the player's own cell fires only when it opens from all sides.
            // Otherwise the cell in front is tried.
            int sides = sides(world.triggerDirection(here));
            if (sides == ALL_SIDES)
            {
                start(here);
                return;
            }
        }

        int door = world.triggerDoor(aimed);
        if (door == 0) return;
        int sides = sides(world.triggerDirection(aimed));
        // For the cell in front, 0 sides means any facing and all sides never fires. Otherwise the
        // side bit of the player's quadrant must be set.
        boolean facing = sides != ALL_SIDES && (sides == 0 || (sides & AIM_MASK[quadrant]) != 0);
        if (facing) start(aimed);
    }

    private static int sides(int direction) { return (direction >> 3) & 0x0F; }

    private void start(int trigger)
    {
        // The door number is the low seven bits of the trigger value.
        int door = world.triggerDoor(trigger) & 0x7F;
        world.setActiveDoor(door);
        world.markTriggerUsed(trigger);
        triggerCell = trigger;
        firstStep = true;
        if (listener != null) listener.doorStarted(door);
    }

    private void step()
    {
        int door = world.activeDoor();
        if (door == 0) return;
        // The exit door never moves and stays active, so exitReached stays true.
        if (door == EXIT) { exitReached = true; return; }

        List<Integer> list = cells.get(door);
        int count = counts.getOrDefault(door, 0);
        // The sign of the count holds the direction. It flips each time the door stops, so the
        // next start reverses the door. A door with no cells gets 0, stops at once and keeps
        // moving towards B.
        boolean toB = count >= 0;

        if (firstStep)
        {
            firstStep = false;
            int texture = world.wallDown(triggerCell);
            // Textures above 13 come in pairs: +1 on the way to B and -1 on the way back.
            if (switchesToggle && texture > SWITCH_ABOVE) world.setWallDown(triggerCell, texture + (toB ? 1 : -1));
        }

        boolean moved = false;
        if (list != null) for (int cell : list)
        {
            int before = world.floor(cell);
            if (world.stepTowards(cell, toB))
            {
                moved = true;
                int after = world.floor(cell);
                /* When the floor value of the player's cell grows, lower the
                   player with it. */
                if (after > before && cell == player.cell()) player.lower(Player.ONE);
            }
        }

        // The door stops on the first step in which no cell moves.
        if (!moved)
        {
            counts.put(door, -count);
            world.setActiveDoor(0);
            if (listener != null) listener.doorStopped();
        }
    }

    public interface Listener
    {
        void doorStarted(int door);
        void doorStopped();
    }
}
