package fears.engine;

import java.util.function.BooleanSupplier;

/**
 * Les armes du joueur : sélection, animation de changement, tir, recul et
 * consommation des munitions.
 */
public final class Weapons {

    public static final int FIST = 0;
    public static final int PISTOL = 1;
    public static final int ROLLING = 2;
    public static final int ROCKETS = 3;
    public static final int PLASMA = 4;
    public static final int CHAINSAW = 5;

    // Image de base de chaque arme et nombre d'images de tir
    static final int[] BASE_FRAME = {0, 1, 4, 8, 9, 13};
    /**
     * A value of 0 (fist, rocket launcher) means the shot is shown through a recoil table instead
     * of fire frames.
     */
    static final int[] FIRE_FRAMES = {0, 2, 3, 0, 3, 3};
    static final int[] FRAME_TIME = {0, 3, 2, 0, 5, 2};      // tics entre images
    // Délai avant le prochain tir (tics)
    static final int[] DELAY = {10, 15, 4, 32, 30, 3};
    // Munitions de l'arme (champ des Stats, -1 = aucune)
    static final int[] AMMO = {-1, Stats.AMMO_1, Stats.AMMO_1, Stats.AMMO_2,
            Stats.AMMO_3, -1};
    // Possession de l'arme (champ des Stats, -1 = toujours)
    static final int[] OWNED = {-1, -1, Stats.ROLLING, Stats.ROCKET,
            Stats.PLASMA, Stats.CHAINSAW};
    // Son au tir
    static final int[] SOUND = {0, 72, 144, 120, 156, 168};
    // Recul du poing et du lance-roquettes : décalage vertical tic par tic
    static final int[] FIST_RECOIL = {3, 2, 2, 1, 1, 1, 0, -3, -7};
    /**
     * Both recoil tables sum to 0, so a full recoil brings vstart back to where it started.
     */
    static final int[] ROCKET_RECOIL = {5, 3, 0, -1, -1, -1, -1, -2, -2};

    public static final int RAISED = 211;   // position verticale arme levée
    static final int LOWER_FROM = RAISED;
    public static final int LOWERED = 289;  // position verticale arme baissée

    private final Stats stats;

    private int weapon = PISTOL;
    private int pending = -1;           // arme à passer en main
    private int vstart = RAISED;
    private boolean lowering;
    private boolean raising;
    private int cooldown;
    private int frame;                  // image d'anim
    private int frameClock;
    private int recoilStep = -1;
    private boolean sawPlaying;         // son de la tronçonneuse déjà lancé
    private int fired = -1;             // dernière arme ayant tiré, -1 sinon

    /** Projectile en vol : bloque un nouveau tir de roquette ou de plasma. */
    private BooleanSupplier projectileFlying = () -> false;

    public void setProjectileFlying(BooleanSupplier flying) {
        projectileFlying = flying;
    }

    /** Dernière arme ayant tiré, consommée ; -1 sinon. */
    public int takeFired() {
        int w = fired;
        fired = -1;
        return w;
    }

    public Weapons(Stats stats) {
        this.stats = stats;
        // Arme en main reprise des Stats, le pistolet si elle n'est pas possédée.
        int start = stats.weaponInHand();
        weapon = owned(start) ? start : PISTOL;
    }

    public int weapon() {
        return weapon;
    }

    // --- arsenal -------------------------------------------------------------
    public boolean owned(int w) {
        return OWNED[w] < 0 || stats.get(OWNED[w]) != 0;
    }

    /** Munitions de l'arme en main ; -1 s'il n'y en a pas (poing, chainsaw). */
    public int ammo() {
        return AMMO[weapon] < 0 ? -1 : stats.get(AMMO[weapon]);
    }

    /** Type de munitions de l'arme en main : 0 rien, 1 bullets, 2 rockets, 3 cells. */
    public int ammoType() {
        return switch (AMMO[weapon]) {
            case Stats.AMMO_1 -> 1;
            case Stats.AMMO_2 -> 2;
            case Stats.AMMO_3 -> 3;
            default -> 0;
        };
    }

    // --- rendu ---------------------------------------------------------------
    public int fireFrame() {
        return frame;
    }

    /** Index d'image : image de base de l'arme plus image d'animation. */
    public int image() {
        return BASE_FRAME[weapon] + frame;
    }

    public int vstart() {
        return vstart;
    }

    // --- commandes -----------------------------------------------------------
    /** Demande le passage à l'arme w, si elle est possédée. */
    public void select(int w) {
        // Reselecting the current weapon is accepted only while a switch is pending. It overrides
        // that switch, but the weapon is still lowered and raised again.
        if (w >= FIST && w <= CHAINSAW && owned(w) && (w != weapon || pending >= 0)) {
            pending = w;
        }
    }

    // --- simulation ----------------------------------------------------------
    /**
     * Un tic : décompte, animation, changement d'arme puis tir.
     * @return son à jouer, 0 sinon
     */
    public int tick(boolean fire) {
        // Cooldown and animation advance even during a switch, so the delay can run out while the
        // weapon is lowered.
        if (cooldown > 0) cooldown--;
        animate();
        if (switching()) return 0;
        if (fire && cooldown == 0) {
            return shoot();
        }
        // The chainsaw sound can play again only after the trigger is released outside a switch.
        if (!fire) sawPlaying = false;
        return 0;
    }

    private boolean switching() {
        if (pending >= 0) {
            if (!lowering) {
                lowering = true;
                // Recoil is cancelled here and can leave vstart off RAISED. Lowering never starts
                // above RAISED.
                vstart = Math.max(vstart, LOWER_FROM);
                frame = 0;
                recoilStep = -1;
            }
            // From 211, 5 per tic reaches 289 in 16 tics; raising by 4 takes 20 tics to come back.
            vstart += 5;
            if (vstart >= LOWERED) {
                vstart = LOWERED;
                weapon = pending;
                pending = -1;
                lowering = false;
                raising = true;
            }
            return true;            // pas de tir pendant le changement
        }
        if (raising) {
            vstart -= 4;
            if (vstart <= RAISED) {
                vstart = RAISED;
                raising = false;
            }
            return true;            // on ne tire pas en montée d'arme
        }
        return false;
    }

    private int shoot() {
        if ((weapon == ROCKETS || weapon == PLASMA) && projectileFlying.getAsBoolean()) {
            return 0;               // rocket/plasma : un projectile en vol à la fois
        }
        int ammo = AMMO[weapon];
        // An empty weapon neither fires nor starts a cooldown. It requests another weapon instead,
        // and a held trigger retries every tic.
        if (ammo >= 0 && stats.get(ammo) == 0) {
            autoSwitch();
            return 0;
        }
        if (ammo >= 0) {
            stats.add(ammo, -1);
        }
        cooldown = DELAY[weapon];
        fired = weapon;
        if (FIRE_FRAMES[weapon] > 0) {
            frame = 1;
            frameClock = 0;
        } else {
            recoilStep = 0;
        }
        if (weapon == CHAINSAW) {
            // The chainsaw still fires every 3 tics; only its sound is limited to once per held
            // trigger.
            if (sawPlaying) return 0;
            sawPlaying = true;
        }
        return SOUND[weapon];
    }

    private void autoSwitch() {
        // Priority: rocket launcher with rockets, rolling or pistol with bullets, chainsaw, then
        // fist. select ignores weapons not owned.
        if (stats.get(Stats.ROCKET) != 0 && stats.get(Stats.AMMO_2) != 0 && weapon != ROCKETS) {
            select(ROCKETS);
        } else if (stats.get(Stats.ROLLING) != 0 && stats.get(Stats.AMMO_1) != 0 && weapon != ROLLING) {
            select(ROLLING);
        } else if (stats.get(Stats.AMMO_1) != 0 && weapon != PISTOL) {
            select(PISTOL);
        } else if (stats.get(Stats.CHAINSAW) != 0) {
            select(CHAINSAW);
        } else {
            select(FIST);
        }
    }

    private void animate() {
        // For the pistol, frames 1 and 2 are each shown for 3 tics, then the frame returns to 0.
        if (frame > 0 && ++frameClock >= FRAME_TIME[weapon]) {
            frameClock = 0;
            frame++;
            if (frame > FIRE_FRAMES[weapon]) {
                frame = 0;
            }
        }
        if (recoilStep >= 0) {
            int[] table = weapon == FIST ? FIST_RECOIL : ROCKET_RECOIL;
            vstart += table[recoilStep];
            if (++recoilStep >= table.length) {
                recoilStep = -1;
            }
        }
    }
}
