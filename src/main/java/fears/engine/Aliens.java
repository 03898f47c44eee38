/*
 * Holds a level's aliens and every shot in flight, and runs them one engine step at a time. The
 * constructor turns map items into aliens and writes each alien's number into the world's actor
 * grid. It keeps the list index equal to number − 1, which the player's shot relies on. Each tick
 * saves previous positions for interpolated drawing, rouses and moves aliens, lets them fire,
 * advances dying aliens, then moves alien shots and the single player shot. playerFired picks a
 * target by depth, lateral offset and line of sight, or launches a missile. Alien shots are capped
 * at MAX_SHOTS, and a new one is refused if another shot already occupies its cell.
 */
package fears.engine;

import java.util.ArrayList;
import java.util.List;

/** The aliens of a level and the shots in flight, the aliens' as well as the
 *  player's. Sound is reported through {@link Listener} (silent without one). */
public final class Aliens {
    /**
     * Upper bound on aliens created by the constructor; any further alien items are left on the
     * map.
     */
    public static final int MAX = 64;
    /**
     * Caps the alien shot list, and is also the cell-crossing life given to each shot an alien
     * fires.
     */
    static final int MAX_SHOTS = 15;
    /**
     * Checked per axis in step, so an alien is idle when either |dx| or |dy| reaches this, six
     * cells.
     */
    static final double FAR = 384;                 // no fire at this distance or beyond
    /**
     * Subtracted from player.feet() when fire computes the height an alien shot aims for.
     */
    static final double SPRITE_EYE = 0.91552734375;
    /** scale from a sprite's display width to world units */
    public static final double UNITS_PER_W = 11.906976744186046;
    /** alien shot damage per shot type at difficulty 0 */
    static final int[] EASY_DAMAGE = {10, 20, 30};
    public static final int SOUND_HIT = 108;

    /**
     * Receives plain sound ids, such as the boss hit in movePlayerShot, and alien cries that carry
     * the type's sound, period, duration and a volume.
     */
    public interface Listener {
        void sound(int id);
        void alienSound(int sound, int period, int duration, int volume);
    }

    /**
     * ALIVE becomes DYING through kill, and DYING becomes DEAD after deathLength + 8 ticks; the
     * ordinal also indexes the type's display table.
     */
    public enum State { ALIVE, DYING, DEAD }

    public static final class Alien {
        public final int number;               // 1.. (matches actor-grid cells)
        public final int set;                  // 0..2
        public final EngineData.AlienType type;
        /**
         * Index column + row × 64 on the 64×64 grid; moveAxis keeps it and the world's actor grid
         * in step.
         */
        int cell;
        double x, y, previousX, previousY;     // worldmap units, interpolated draw
        State state = State.ALIVE;
        boolean active;                        // roused by hurt or sight
        int health;
        int walkClock;                         // walk-animation phase
        int painClock;
        int fireClock;
        int reload;                            // steps until the next shot
        int dyingClock;

        Alien(int number, int set, EngineData.AlienType type, int cell, int health) {
            this.number = number;
            this.set = set;
            this.type = type;
            this.cell = cell;
            // Starts at the cell centre, e.g. cell 130 is column 2, row 2, giving x = y = 160.
            x = (cell % 64) * 64 + 32;
            y = (cell / 64) * 64 + 32;
            this.previousX = x;
            this.previousY = y;
            this.health = health;
            this.reload = 0;
        }

        public double x() { return x; }
        public double y() { return y; }

        /**
         * Blends the previous tick's position with the current one for t between 0 and 1.
         */
        public double x(double t) { return previousX + (x - previousX) * t; }

        public double y(double t) { return previousY + (y - previousY) * t; }
        public int cell() { return cell; }
        public State state() { return state; }

        /** the current frame index within this alien's own type */
        public int image() {
            // Frame indices are stored ×8 in the type, so they are divided by 8, and the walk
            // frame changes every eight steps. Pain takes precedence over firing, and firing over
            // walking.
            return switch (state) {
                case ALIVE -> painClock > 0 ? type.painImage() / 8
                              : fireClock > 0 ? type.fireImage() / 8
                              : walkClock / 8;
                // Shows the first death frame until dyingClock reaches deathLength, then the next
                // frame, which DEAD keeps.
                case DYING -> type.deathImage() / 8 + (dyingClock >= type.deathLength() ? 1 : 0);
                case DEAD -> type.deathImage() / 8 + 1;
            };
        }

        /** draw dimensions for the alien's current state */
        public double[] display() { return type.display()[state.ordinal()]; }
    }

    public static final class Shot {
        public final boolean fromPlayer;
        public final int image;
        public final double width, height;
        double x, y, h;                        // worldmap units and height
        /**
         * NaN marks a shot no tick has moved yet, so the interpolators return its current position
         * rather than blending from zero.
         */
        double previousX = Double.NaN, previousY, previousH;
        double vx, vy, vh;                     // units per tick
        int cell;
        int damage;
        int loss;                              // damage lost per cell (alien shots)
        int life;                              // steps left in flight

        Shot(boolean fromPlayer, int image, double width, double height) {
            this.fromPlayer = fromPlayer;
            this.image = image;
            this.width = width;
            this.height = height;
        }

        public double x() { return x; }
        public double y() { return y; }

        public double x(double t) { return Double.isNaN(previousX) ? x : previousX + (x - previousX) * t; }

        public double y(double t) { return Double.isNaN(previousX) ? y : previousY + (y - previousY) * t; }

        public double h(double t) { return Double.isNaN(previousX) ? h : previousH + (h - previousH) * t; }

        /**
         * Called at the start of each tick, before any movement, so x(t), y(t) and h(t) span
         * exactly that step.
         */
        void remember() {
            previousX = x;
            previousY = y;
            previousH = h;
        }
        public double h() { return h; }
    }

    private final World world;
    private final Player player;
    private final EngineData data;
    private final int difficulty;
    private final List<Alien> aliens = new ArrayList<>();
    private final List<Shot> shots = new ArrayList<>();
    /**
     * At most one player shot exists; launch overwrites any shot still flying.
     */
    private Shot playerShot;
    private Listener listener;
    private Boss boss;

    public void setBoss(Boss boss) { this.boss = boss; }

    /** one of the boss's shots joins the alien shots */
    void spawnBossShot(int cell, double h, double vx, double vy) {
        // Same cap and one-shot-per-cell rule as alien fire. Speed is ×8 like fire, vh stays 0 so
        // the shot flies level, and life is 15 cell crossings.
        if (shots.size() >= MAX_SHOTS || shots.stream().anyMatch(s -> s.cell == cell)) return;
        EngineData.AlienShot st = data.alienShot(0);
        Shot s = new Shot(false, st.image(), st.width(), st.height());
        s.x = (cell % 64) * 64 + 32;
        s.y = (cell / 64) * 64 + 32;
        s.cell = cell;
        s.h = h;
        s.vx = vx * 8;
        s.vy = vy * 8;
        s.damage = difficulty == 0 ? EASY_DAMAGE[0] : st.damage();
        s.loss = st.loss();
        s.life = 15;
        shots.add(s);
    }

    /** places an alien on every alien-forming item and strips the item from the map */
    public Aliens(World world, Player player, EngineData data, int[] areaSets, int difficulty) {
        // Scans cells 1–4095, so cell 0 is never read. Items 15–17 become sets 0–2, whose type
        // comes from areaSets. Numbers count from 1 in list order.
        this.world = world;
        this.player = player;
        this.data = data;
        this.difficulty = difficulty;
        for (int cell = 1; cell < 4096 && aliens.size() < MAX; cell++) {
            int graphic = world.item(cell);
            if (graphic < 15 || graphic > 17) continue;
            int set = graphic - 15;
            EngineData.AlienType type = data.alienType(areaSets[set]);
            // difficulty 2 starts every alien at 3 more health
            int health = type.health() + (difficulty == 2 ? 3 : 0);
            Alien alien = new Alien(aliens.size() + 1, set, type, cell, health);
            aliens.add(alien);
            world.removeItem(cell);
            world.setAlien(cell, alien.number);
        }
    }

    /**
     * Dying aliens are not counted, although they still occupy their grid cells.
     */
    public int alive() {
        return (int) aliens.stream().filter(a -> a.state == State.ALIVE).count();
    }

    /** drops every shot in flight */
    public void clearShots() {
        // Unlike clearAlienShots, this also drops the player's shot.
        shots.clear();
        playerShot = null;
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public List<Alien> aliens() { return aliens; }

    int alienShots() { return shots.size(); }

    void clearAlienShots() { shots.clear(); }

    /** both shot lists together, as a copy */
    public List<Shot> shots() {
        // Alien shots come first and the player's shot last.
        List<Shot> all = new ArrayList<>(shots);
        if (playerShot != null) all.add(playerShot);
        return all;
    }

    public boolean playerShotFlying() { return playerShot != null; }

    /** one engine step; returns the damage the alien shots dealt to the player */
    public int tick() {
        int damageTaken = 0;
        // Positions of every alien, dead ones included, are saved before any moves, so
        // interpolation covers this step only.
        for (Alien a : aliens) {
            a.previousX = a.x;
            a.previousY = a.y;
        }
        for (Shot s : shots) s.remember();
        if (playerShot != null) playerShot.remember();
        for (Alien alien : aliens) {
            switch (alien.state) {
                case ALIVE -> {
                    // Once roused, by sight here or by hurt, an alien stays active.
                    if (!alien.active && visible(alien)) alien.active = true;
                    if (alien.active) step(alien);
                }
                case DYING -> {
                    // The grid cell is only freed on DEAD, so a dying alien still blocks other
                    // aliens while it falls.
                    if (++alien.dyingClock >= alien.type.deathLength() + 8) {
                        alien.state = State.DEAD;
                        world.setAlien(alien.cell, 0);
                    }
                }
                default -> { }
            }
        }
        // Walking backwards lets shots be removed by index without skipping the next one. A result
        // of −1 only removes the shot, while a positive result is also added to the damage.
        for (int i = shots.size() - 1; i >= 0; i--) {
            Shot s = shots.get(i);
            int hit = moveAlienShot(s);
            if (hit != 0 || s.life <= 0) {
                shots.remove(i);
                if (hit > 0) damageTaken += hit;
            }
        }
        if (playerShot != null && !movePlayerShot(playerShot)) playerShot = null;
        return damageTaken;
    }

    private boolean visible(Alien alien) {
        // Works on grid cells only and ignores walls. A quadrant is taken from the player's angle,
        // then ahead and aside are measured in cells.
        int pc = player.cell() % 64;
        int pr = player.cell() / 64;
        int ac = alien.cell % 64;
        int ar = alien.cell / 64;
        // ahead and how far to either side, for each of the four facings
        int facing = Trig.wrap(player.angle() - 540) / Trig.QUARTER;
        int ahead, aside;
        switch (facing) {
            case 0 -> { ahead = pc - ac; aside = ar - pr; }
            case 1 -> { ahead = pr - ar; aside = ac - pc; }
            case 2 -> { ahead = ac - pc; aside = ar - pr; }
            default -> { ahead = ar - pr; aside = ac - pc; }
        }
        // Visible when the alien is in the player's own rank and at most one cell to the side, or
        // 1–6 cells ahead and at most 6 aside. Example: facing 2, player column 10, alien column
        // 14 in the same row gives ahead 4, aside 0, so it is visible.
        if (ahead == 0 && Math.abs(aside) <= 1) return true;
        return ahead >= 1 && ahead <= 6 && Math.abs(aside) <= 6;
    }

    private void step(Alien alien) {
        // Pain and fire clocks count down one step each; walkClock wraps at walkLength, and max(1,
        // …) guards a zero length.
        if (alien.painClock > 0) alien.painClock--;
        if (alien.fireClock > 0) alien.fireClock--;
        alien.walkClock = (alien.walkClock + 1) % Math.max(1, alien.type.walkLength());
        // one unit towards the player along the dominant axis, in proportion on the other
        double dx = player.worldX() - alien.x;
        double dy = player.worldY() - alien.y;
        boolean idle = Math.abs(dx) >= FAR || Math.abs(dy) >= FAR;
        double sx, sy;
        // The step is normalised on the larger axis, e.g. dx = 100, dy = −50 gives sx = 1, sy =
        // −0.5. Neither component exceeds 1, so an axis crosses at most one cell per step.
        if (dx == 0 && dy == 0) {
            sx = 0;
            sy = 0;
        } else if (Math.abs(dx) >= Math.abs(dy)) {
            sx = Math.signum(dx);
            sy = dy / Math.abs(dx);
        } else {
            sy = Math.signum(dy);
            sx = dx / Math.abs(dy);
        }
        moveAxis(alien, sx, true);
        moveAxis(alien, sy, false);
        // An alien is killed if its cell is solid once it has moved.
        if (world.solid(alien.cell)) {               // its cell has turned solid
            kill(alien);
            return;
        }
        // reload is decremented on every active step, even when the alien is idle. With reload 0,
        // the first step reaches −1 and may fire, and after a shot the next comes fireDelay + 1
        // steps later at the earliest.
        if (--alien.reload >= 0 || idle || (sx == 0 && sy == 0) || shots.size() >= MAX_SHOTS
                || shots.stream().anyMatch(s -> s.cell == alien.cell)) return;
        fire(alien, sx, sy, Math.hypot(dx, dy));
        alien.reload = alien.type.fireDelay();
    }

    private void moveAxis(Alien alien, double delta, boolean xAxis) {
        // Moves along one axis only. When the move crosses into a neighbouring cell, that cell is
        // tested; if blocked, the coordinate snaps to the current cell's centre on that axis,
        // otherwise the actor-grid mark moves with the alien. Example: x = 127 plus 1 is 128,
        // column 2, so the cell one to the right is tested.
        if (delta == 0) return;
        double position = (xAxis ? alien.x : alien.y) + delta;
        int column = alien.cell % 64;
        int row = alien.cell / 64;
        int current = xAxis ? column : row;
        int next = (int) Math.floor(position / 64.0);
        if (next != current) {
            int target = alien.cell + (xAxis ? next - current : (next - current) * 64);
            if (blockedForAlien(alien.cell, target)) {
                position = current * 64 + 32;         // back to the cell centre
            } else {
                world.setAlien(alien.cell, 0);
                alien.cell = target;
                world.setAlien(target, alien.number);
            }
        }
        if (xAxis) alien.x = position; else alien.y = position;
    }

    /** an alien may not enter a moving door, a floor more than one step off,
     *  a ceiling too low, another alien's cell or the player's cell */
    private boolean blockedForAlien(int current, int target) {
        // Both height tests measure from the floor of the alien's current cell: the target floor
        // may differ by at most 1, and the target ceiling must differ by more than 4.
        int floor = world.floor(current);
        return world.blockedByMovingDoor(target)
                || Math.abs(world.floor(target) - floor) > 1
                || Math.abs(world.ceiling(target) - floor) <= 4
                || world.alien(target) != 0
                || target == player.cell();
    }

    private void fire(Alien alien, double sx, double sy, double distance) {
        // The shot starts at the alien at its cell's floor height, moving 8 units per tick along
        // the step direction. vh is chosen to reach the aim height after distance / 8 steps, e.g.
        // distance 200 gives 25 steps, with at least 1. fireClock 4 keeps the firing frame for
        // four steps.
        EngineData.AlienShot st = data.alienShot(alien.type.shot());
        Shot shot = new Shot(false, st.image(), st.width(), st.height());
        shot.x = alien.x;
        shot.y = alien.y;
        shot.cell = alien.cell;
        shot.h = world.floor(alien.cell);
        shot.vx = sx * 8;
        shot.vy = sy * 8;
        double steps = Math.max(1, distance / 8);    // aimed to arrive at the player's height
        shot.vh = (player.feet() - SPRITE_EYE - shot.h) / steps;
        shot.damage = difficulty == 0 ? EASY_DAMAGE[alien.type.shot()] : st.damage();
        shot.loss = st.loss();
        shot.life = MAX_SHOTS;
        shots.add(shot);
        alien.fireClock = 4;
    }

    /** moves the shot in two half steps. Returns damage to deal (>0), -1 when
     *  the shot ends, or 0 while in flight. */
    private int moveAlienShot(Shot shot) {
        // Two half steps of 4 units each. Each new cell costs loss damage and one life, and the
        // shot ends in a solid cell or when either runs out. It also ends when h leaves the band
        // from the ceiling − 2.5 to the floor + 2.5. It hits the player's cell within 3 of its
        // floor and deals half the damage with a minimum of 1, e.g. 20 gives 10 and 1 gives 1.
        for (int leg = 0; leg < 2; leg++) {
            shot.x += shot.vx / 2;
            shot.y += shot.vy / 2;
            shot.h += shot.vh / 2;
            int cell = cellAt(shot.x, shot.y);
            if (cell != shot.cell) {                // damage and life drop per cell crossed
                shot.cell = cell;
                shot.damage -= shot.loss;
                shot.life--;
                if (world.solid(cell) || shot.damage <= 0 || shot.life <= 0) return -1;
            }
            if (shot.h > world.floor(cell) + 2.5 || shot.h < world.ceiling(cell) - 2.5) return -1;
            if (cell == player.cell() && Math.abs(world.floor(cell) - shot.h) < 3) {
                return Math.max(1, shot.damage / 2);
            }
        }
        return 0;
    }

    private static int cellAt(double x, double y) {
        // Floors each coordinate over 64 to get a column and row before indexing.
        return World.index((int) Math.floor(x / 64.0), (int) Math.floor(y / 64.0));
    }

    /** the player has fired: melee and hitscan weapons hurt the nearest alien
     *  in line, missile weapons launch a shot */
    public void playerFired(int weapon) {
        // Weapons 0 and 5 need melee reach and hit at volume 30, weapons 3 and 4 launch a missile,
        // and every other weapon hits the boss face if it is centred, else the nearest alien in
        // sight.
        switch (weapon) {
            case 0, 5 -> {
                Alien target = target(true);
                if (target != null) hurt(target, 1, 30);
            }
            case 3, 4 -> launch(weapon);
            default -> {
                if (boss != null && Boss.centerTexture(world, player) == Boss.FACE) {
                    boss.hurt(1, listener);
                } else {
                    Alien target = target(false);
                    if (target != null) {
                        // the victim's cry fades with distance
                        double range = 32.0 * depth(target) + 1500.0;
                        // Clamped to 20–50. Example: depth 100 gives range 4700 and volume 41,
                        // while depth 500 gives 17500, a negative value, raised to 20.
                        int volume = (int) Math.max(20, Math.min(50, (15000 - range) / 250));
                        hurt(target, 1, volume);
                    }
                }
            }
        }
    }

    /** nearest alive alien in front of the player and within its drawn width;
     *  in reach of a melee weapon, or else in clear line of sight */
    private Alien target(boolean reach) {
        // Depth > 0 keeps aliens in front, and the lateral offset must fit within half the sprite
        // width scaled by UNITS_PER_W. Melee reach also needs an adjacent cell, floors less than 4
        // apart and depth below 78.125, from 32 × depth + 1500 < 4000. Of all that pass, the
        // smallest depth wins.
        Alien best = null;
        double bestDepth = Double.MAX_VALUE;
        for (Alien alien : aliens) {
            if (alien.state != State.ALIVE) continue;
            double depth = depth(alien);
            if (depth <= 0) continue;
            double half = alien.display()[0] * UNITS_PER_W / 2;   // half the drawn width
            if (Math.abs(lateral(alien)) > half) continue;
            if (reach) {
                int cc = Math.abs(alien.cell % 64 - player.cell() % 64);
                int cr = Math.abs(alien.cell / 64 - player.cell() / 64);
                if (cc > 1 || cr > 1
                        || Math.abs(world.floor(alien.cell) - world.floor(player.cell())) >= 4
                        || 32.0 * depth + 1500.0 >= 4000.0) continue;
            } else if (!clearLine(alien)) continue;
            if (depth < bestDepth) {
                bestDepth = depth;
                best = alien;
            }
        }
        return best;
    }

    private double depth(Alien alien) {
        // Angles run Trig.FULL_TURN to a circle. Depth projects the offset onto (−sin, cos), the
        // same direction launch gives the missile.
        double angle = Math.toRadians(player.angle() * 360.0 / Trig.FULL_TURN);
        return -(alien.x - player.worldX()) * Math.sin(angle) + (alien.y - player.worldY()) * Math.cos(angle);
    }

    private double lateral(Alien alien) {
        // Offset along the perpendicular (cos, sin); its sign tells the side.
        double angle = Math.toRadians(player.angle() * 360.0 / Trig.FULL_TURN);
        return (alien.x - player.worldX()) * Math.cos(angle) + (alien.y - player.worldY()) * Math.sin(angle);
    }

    /** line of sight from the player to the alien's cell, walked through the
     *  grid: solid cells and floors or ceilings across the eye height block */
    private boolean clearLine(Alien alien) {
        // Walks the grid cell by cell in cell units, with the ray scaled so that t = 1 is the
        // alien. farX and farY are the t of the next vertical and horizontal boundaries, and
        // deltaX and deltaY the t per cell crossed. A zero direction gets MAX_VALUE, so that axis
        // is never stepped.
        double eye = player.eyeHeight();
        double startX = player.worldX() / 64.0;
        double startY = player.worldY() / 64.0;
        double directionX = alien.x / 64.0 - startX;
        double directionY = alien.y / 64.0 - startY;
        int cellX = (int) Math.floor(startX);
        int cellY = (int) Math.floor(startY);
        int stepX = directionX > 0 ? 1 : -1;
        int stepY = directionY > 0 ? 1 : -1;
        double deltaX = directionX == 0 ? Double.MAX_VALUE : Math.abs(1 / directionX);
        double deltaY = directionY == 0 ? Double.MAX_VALUE : Math.abs(1 / directionY);
        double farX = directionX == 0 ? Double.MAX_VALUE : (directionX > 0 ? cellX + 1 - startX : startX - cellX) * deltaX;
        double farY = directionY == 0 ? Double.MAX_VALUE : (directionY > 0 ? cellY + 1 - startY : startY - cellY) * deltaY;
        int target = alien.cell;
        for (int step = 0; step < 256; step++) {
            if (farX < farY) {
                cellX += stepX;
                farX += deltaX;
            } else {
                cellY += stepY;
                farY += deltaY;
            }
            // the walk has gone past the alien's position
            if (Math.min(farX, farY) > 1 + 1e-9) return true;
            int cell = World.index(cellX, cellY);
            if (cell == target) return true;
            // Fails when it leaves the map, meets a solid cell, or meets a cell whose floor or
            // ceiling crosses the eye height.
            if (!World.inside(cellX, cellY) || world.solid(cell)
                    || world.floor(cell) < eye || world.ceiling(cell) > eye) return false;
        }
        return true;
    }

    private void launch(int weapon) {
        // Flies 16 units per tick from the player, starting at the floor height − 1. With a target
        // in sight, vh makes it arrive at the target floor − 1 after depth / 16 steps; otherwise
        // it flies level. Life 50 counts half steps, so 25 ticks.
        Shot shot = new Shot(true, weapon == 3 ? 12 : 13, 75.0 / 64.0, 100.0 / 64.0);
        double angle = Math.toRadians(player.angle() * 360.0 / Trig.FULL_TURN);
        shot.x = player.worldX();
        shot.y = player.worldY();
        shot.cell = player.cell();
        shot.h = world.floor(player.cell()) - 1;
        shot.vx = -Math.sin(angle) * 16;
        shot.vy = Math.cos(angle) * 16;
        Alien target = target(false);
        if (target != null) {
            double steps = Math.max(1, depth(target) / 16);
            double landing = world.floor(target.cell) - 1;
            shot.vh = (landing - shot.h) / steps;
        }
        shot.damage = 8;
        shot.life = 50;
        playerShot = shot;
    }

    /** moves the player's shot in two half steps; returns true while flying */
    private boolean movePlayerShot(Shot shot) {
        // Unlike alien shots, life drops every half step and damage does not fade. Reaching the
        // boss cell hurts the boss by 10 and plays sound 12 before any wall test. The height band
        // is ±2, and an alien is hit only while ALIVE and within 2 of its cell floor.
        for (int leg = 0; leg < 2; leg++) {
            shot.x += shot.vx / 2;
            shot.y += shot.vy / 2;
            shot.h += shot.vh / 2;
            shot.life--;
            int cell = cellAt(shot.x, shot.y);
            shot.cell = cell;
            if (boss != null && cell == Boss.CELL) {
                boss.hurt(10, listener);
                if (listener != null) listener.sound(12);
                return false;
            }
            if (world.solid(cell) || shot.life <= 0
                    || shot.h > world.floor(cell) + 2 || shot.h < world.ceiling(cell) - 2) return false;
            int number = world.alien(cell);
            // The list index is the alien number - 1. A dying alien still marks its cell but is
            // not hit again.
            if (number != 0 && aliens.get(number - 1).state == State.ALIVE
                    && Math.abs(world.floor(cell) - shot.h) < 2) {
                hurt(aliens.get(number - 1), shot.damage, 30);
                return false;
            }
        }
        return true;
    }

    private void hurt(Alien alien, int shotDamage, int volume) {
        // Being hurt always rouses the alien. Only health below zero kills, so an alien at health
        // 1 hit for 1 survives at 0 and dies on the next hit. A dying alien plays the death cry,
        // and otherwise the pain cry.
        alien.active = true;
        alien.health -= shotDamage;
        alien.painClock = 4;
        if (alien.health < 0) {
            kill(alien);
            if (listener != null) listener.alienSound(alien.type.deathSound(),
                    alien.type.deathPeriod(), alien.type.deathDuration(), volume);
        } else if (listener != null) {
            listener.alienSound(alien.type.painSound(),
                    alien.type.painPeriod(), alien.type.painDuration(), volume);
        }
    }

    /**
     * Restarts dyingClock so the death animation and tick's deathLength + 8 countdown begin at
     * zero.
     */
    private void kill(Alien alien) {
        alien.state = State.DYING;
        alien.dyingClock = 0;
        alien.painClock = 0;
    }
}
