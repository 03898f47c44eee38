package fears.engine;

/**
 * Possessions du joueur et règles de ramassage : santé, vies, armes,
 * munitions, bouclier, score et temps cumulés.
 */
public final class Stats {

    // Champs des Stats
    public static final int HEALTH = 0;
    /**
     * Flags and amounts for the player's gear are stored at these indices in stat.
     */
    public static final int ROLLING = 4;
    public static final int ROCKET = 5;
    public static final int PLASMA = 6;
    public static final int AMMO_1 = 7;
    public static final int AMMO_2 = 8;
    public static final int LIVES = 9;
    public static final int SHIELD = 10;
    public static final int AMMO_3 = 13;
    public static final int CHAINSAW = 14;

    // Sons de ramassage
    public static final int SOUND_WEAPON = 12;
    public static final int SOUND_HEALTH = 24;
    public static final int SOUND_GOLD = 36;
    public static final int SOUND_FULL = 48;
    public static final int SOUND_AMMO = 132;

    static final int SHIELD_TIME = 900;        // durée du bouclier en tics
    static final int ACID_PERIOD = 10;         // 1 dégât tous les 10 tics

    /**
     * Règles de ramassage, indexées par Level.Item.type() :
     * champ augmenté, incrément, maximum, son.
     */
    private static final int[][] PICKUP = {
            null,
            {ROLLING, 1, 1, SOUND_WEAPON},
            {ROCKET, 1, 1, SOUND_WEAPON},
            {PLASMA, 1, 1, SOUND_WEAPON},
            {CHAINSAW, 1, 1, SOUND_WEAPON},
            {AMMO_1, 8, 99, SOUND_AMMO},
            {AMMO_2, 2, 99, SOUND_AMMO},
            {AMMO_3, 1, 99, SOUND_AMMO},
            {LIVES, 1, 9, SOUND_HEALTH},         // 9 vies max
            {HEALTH, 8, 99, SOUND_HEALTH},
            // 10 = shield (cas spécial) · 11 = or, à part
    };

    /**
     * Indexed by the field constants; size 15 covers the highest one, CHAINSAW = 14.
     */
    private final int[] stat = new int[15];
    private int pickedWeapon = -1;    // arme auto-prise au dernier ramassage
    private int acidClock;
    private long score;               // cumulé sur les niveaux par endLevel()
    private long totalTime;           // temps cumulé

    public Stats() {
        stat[HEALTH] = 99;
        stat[LIVES] = 3;
        // 99 balles de départ
        stat[AMMO_1] = 99;
    }

    public int get(int field) {
        return stat[field];
    }

    /** Arme à sélectionner automatiquement (dernier ramassage d'arme), consommée. */
    public int takePickedWeapon() {
        int w = pickedWeapon;
        pickedWeapon = -1;
        return w;
    }

    /**
     * The result never goes below 0, so removing from an empty field leaves it at 0.
     */
    void add(int field, int delta) {
        stat[field] = Math.max(0, stat[field] + delta);
    }

    /**
     * Le joueur passe sur un objet : applique le bonus s'il y a de la place.
     * @return son à jouer ({@link #SOUND_FULL} si l'objet reste au sol), 0 si le type n'est pas ramassable
     */
    public int pickUp(int type, boolean[] taken) {
        // taken[0] tells the caller whether the item leaves the floor. It is cleared first, so
        // every early return leaves it false.
        taken[0] = false;
        // Only types 1..11 are handled. Types 1..9 use PICKUP, and 10 and 11 are handled
        // separately.
        if (type >= 12 || type <= 0) return 0;            // types non ramassables
        // Gold changes no field here and is always taken.
        if (type == 11) {                                 // argent
            taken[0] = true;
            return SOUND_GOLD;
        }
        if (type == 10) {                                 // bouclier
            // A shield cannot be stacked or refreshed while any of its time remains.
            if (stat[SHIELD] != 0) return SOUND_FULL;
            stat[SHIELD] = SHIELD_TIME;
            taken[0] = true;
            return SOUND_HEALTH;
        }
        int[] rule = PICKUP[type];
        int field = rule[0];
        // The full test is equality with the maximum. At 99 bullets an ammo item stays on the
        // floor, while 95 + 8 is capped to 99.
        if (stat[field] == rule[2]) return SOUND_FULL;    // déjà au max : reste au sol
        if (type <= 4) {
            // This is reached only for a weapon not yet owned, because an owned weapon already
            // sits at its maximum of 1.
            pickedWeapon = type + 1;                      // types 1..4 -> armes 2..5
        }
        stat[field] = Math.min(rule[2], stat[field] + rule[1]);
        taken[0] = true;
        return rule[3];
    }

    /**
     * Décompte du bouclier ; sans bouclier, 1 dégât tous les
     * {@link #ACID_PERIOD} tics sur l'acide.
     * @return true si une vie vient d'être perdue
     */
    public boolean tick(boolean onAcid) {
        // While the shield lasts (900 tics from pickup), acid does no damage.
        if (stat[SHIELD] > 0) {
            stat[SHIELD]--;
            return false;
        }
        if (!onAcid) return false;
        if (++acidClock >= ACID_PERIOD) {
            acidClock = 0;
            stat[HEALTH]--;
            // Health reaching 0 on acid costs no life; the life goes on the next point, when
            // health would drop to -1.
            if (stat[HEALTH] < 0) {
                stat[HEALTH] = 0;
                stat[LIVES]--;
                return true;
            }
        }
        return false;
    }

    /**
     * Dégâts reçus.
     *
     * @return true si une vie vient d'être perdue
     */
    public boolean damage(int amount) {
        stat[HEALTH] -= amount;
        // Unlike acid, reaching exactly 0 loses a life. Health is left at 0, not refilled.
        if (stat[HEALTH] <= 0) {
            stat[HEALTH] = 0;
            stat[LIVES]--;
            return true;
        }
        return false;
    }

    public long score() {
        return score;
    }

    public long totalTime() {
        return totalTime;
    }

    /** Fin de niveau : cumule le score et le temps. */
    public void endLevel(LevelResult result) {
        // For example, 10 aliens, 2 secrets and 3 gold give 20 + 2 + 15 = 37.
        score += 2L * result.aliensKilled()
                + result.secretsFound()
                + 5L * result.goldTaken();
        totalTime += result.time();
    }

    /**
     * Restaure l'état depuis une sauvegarde : santé pleine, vies, armes,
     * munitions, score et temps.
     */
    void restore(SaveGame save) {
        // Health is always refilled, and the shield is left as it was.
        stat[HEALTH] = 99;
        stat[LIVES] = save.lives();
        stat[ROLLING] = save.rolling() ? 1 : 0;
        stat[ROCKET] = save.rocket() ? 1 : 0;
        stat[PLASMA] = save.plasma() ? 1 : 0;
        stat[CHAINSAW] = save.chainsaw() ? 1 : 0;
        stat[AMMO_1] = save.bullets();
        stat[AMMO_2] = save.rockets();
        stat[AMMO_3] = save.cells();
        score = save.score();
        totalTime = save.totalTime();
    }

    public boolean gameOver() {
        // The test is below 0, not at 0: starting with 3 lives, the fourth lost life ends the
        // game.
        return stat[LIVES] < 0;
    }

    // --- arme en main --------------------------------------------------------
    private int weaponInHand = 1;

    public int weaponInHand() {
        return weaponInHand;
    }

    public void setWeaponInHand(int weapon) {
        weaponInHand = weapon;
    }

    /** Remet santé et balles à 99. */
    public void revive() {
        stat[HEALTH] = 99;
        stat[AMMO_1] = 99;
    }
}
