/*
 * Saves and restores a game snapshot as one Java property file per slot. A snapshot is built from
 * the live Stats plus the level and display settings, written under fixed keys with a marker key,
 * and read back by checking the file and the marker and then parsing each key. Any read failure
 * gives null instead of an exception. toStats turns a loaded record back into a fresh Stats.
 */
package fears.engine;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * A saved game, stored as a property file per slot: the level, the play
 * times, score, lives, weapons, ammunition and the display settings.
 */
public record SaveGame(int level, long levelTime, long totalTime, long score, int lives,
                       boolean rolling, boolean rocket, boolean plasma, boolean chainsaw,
                       int bullets, int rockets, int cells,
                       int difficulty, boolean wallsOff, boolean ceilingOff, boolean dithering,
                       int screenSize) {

    public static final int SLOTS = 11;

    /**
     * Weapon ownership is taken as any nonzero count in stats, and nextLevel is stored as the
     * level to resume.
     */
    public static SaveGame of(Stats stats, int nextLevel, long levelTime, int difficulty,
                              boolean wallsOff, boolean ceilingOff, boolean dithering, int screenSize) {
        return new SaveGame(nextLevel, levelTime, stats.totalTime(), stats.score(),
                stats.get(Stats.LIVES), stats.get(Stats.ROLLING) != 0, stats.get(Stats.ROCKET) != 0,
                stats.get(Stats.PLASMA) != 0, stats.get(Stats.CHAINSAW) != 0,
                stats.get(Stats.AMMO_1), stats.get(Stats.AMMO_2), stats.get(Stats.AMMO_3),
                difficulty, wallsOff, ceilingOff, dithering, screenSize);
    }

    /**
     * Rebuilds a new Stats from this record through its restore method.
     */
    public Stats toStats() {
        Stats stats = new Stats();
        stats.restore(this);
        return stats;
    }

    static Path file(Path directory, int slot) {
        // Slots are zero-based but file names one-based: slot 0 gives partie01.sav and slot 10
        // gives partie11.sav.
        return directory.resolve(String.format("partie%02d.sav", slot + 1));
    }

    public static SaveGame read(Path directory, int slot) {
        Path file = file(directory, slot);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
            // The marque key must hold exactly the value that write stores; a file without it, or
            // with another value, is treated as no save.
            if (!"Paul".equals(p.getProperty("marque"))) {
                return null;   // not one of ours
            }
            // Keys without a fallback must be present: a missing one makes trim throw, and a
            // non-number makes parsing throw, both caught below and reported as null.
            return new SaveGame(i(p, "niveau"), l(p, "tempsNiveau"), l(p, "tempsTotal"),
                    l(p, "score"), i(p, "vies"),
                    b(p, "rolling"), b(p, "roquettes"), b(p, "plasma"), b(p, "tronconneuse"),
                    i(p, "balles"), i(p, "munitionsRoquettes"), i(p, "cellules"),
                    i(p, "difficulte"), b(p, "mursUnis", false), b(p, "solsUnis", false),
                    b(p, "tramage", false), i(p, "tailleVue", 0));
        } catch (IOException | RuntimeException e) {
            return null;   // unreadable or incomplete save
        }
    }

    public void write(Path directory, int slot) throws IOException {
        // The directory is created first so that saving to a new location does not fail; the
        // writer then replaces any earlier file in that slot.
        Files.createDirectories(directory);
        Properties p = new Properties();
        p.setProperty("marque", "Paul");
        p.setProperty("niveau", String.valueOf(level));
        p.setProperty("tempsNiveau", String.valueOf(levelTime));
        p.setProperty("tempsTotal", String.valueOf(totalTime));
        p.setProperty("score", String.valueOf(score));
        p.setProperty("vies", String.valueOf(lives));
        p.setProperty("rolling", String.valueOf(rolling));
        p.setProperty("roquettes", String.valueOf(rocket));
        p.setProperty("plasma", String.valueOf(plasma));
        p.setProperty("tronconneuse", String.valueOf(chainsaw));
        p.setProperty("balles", String.valueOf(bullets));
        p.setProperty("munitionsRoquettes", String.valueOf(rockets));
        p.setProperty("cellules", String.valueOf(cells));
        p.setProperty("difficulte", String.valueOf(difficulty));
        p.setProperty("mursUnis", String.valueOf(wallsOff));
        p.setProperty("solsUnis", String.valueOf(ceilingOff));
        p.setProperty("tramage", String.valueOf(dithering));
        p.setProperty("tailleVue", String.valueOf(screenSize));
        try (Writer out = Files.newBufferedWriter(file(directory, slot), StandardCharsets.UTF_8)) {
            p.store(out, "Fears - partie sauvegardee (emplacement " + (slot + 1) + ")");
        }
    }

    private static int i(Properties p, String key) {
        return Integer.parseInt(p.getProperty(key).trim());
    }

    private static long l(Properties p, String key) {
        return Long.parseLong(p.getProperty(key).trim());
    }

    private static boolean b(Properties p, String key) {
        // Boolean.parseBoolean never throws: any text other than true, ignoring case, reads as
        // false.
        return Boolean.parseBoolean(p.getProperty(key).trim());
    }

    /** Reglages absents des sauvegardes ecrites avant leur existence. */
    private static boolean b(Properties p, String key, boolean fallback) {
        String value = p.getProperty(key);
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * Used for tailleVue, which falls back to 0 when the key is absent; a present but non-numeric
     * value still throws.
     */
    private static int i(Properties p, String key, int fallback) {
        String value = p.getProperty(key);
        return value == null ? fallback : Integer.parseInt(value.trim());
    }
}
