package fears.game;

import static fears.game.Partie.pause;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fears.Standins;
import fears.engine.SaveGame;
import fears.engine.Stats;
import fears.menu.MenuText;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Les métiers du jeu joués comme un joueur les joue : le jar lancé dans un processus fils
 * ({@link Partie}), sur les disquettes de remplacement et les plans de leurs niveaux
 * (stubs/fears/standin/Levels.java).
 */
class JeuIT {

    /**
     * Niveau 1 : du départ à la porte, l'alien abattu au rolling ramassé en route, la sortie ;
     * « attendre » final, car la dernière étape relâche ses touches dans sa VBL même.
     */
    static final String LEVEL_1 =
            "avancer:160,espace:1,attendre:40,tirer:120,avancer:240,espace:1,attendre:50";

    @Test
    void firstStartExtractsFromTheDisksOrTheirZipsOncePerExtractionVersion(@TempDir Path dir)
            throws Exception {
        Path cache = dir.resolve("ressources");
        Path zips = Files.createDirectories(dir.resolve("zips"));
        for (int n = 1; n <= 2; n++) {
            String adf = "fears disk " + n + ".adf";
            Path file = zips.resolve("fears disk " + n + ".zip");
            try (var zip = new ZipOutputStream(Files.newOutputStream(file))) {
                zip.putNextEntry(new ZipEntry(adf));
                Files.copy(Standins.disks().resolve(adf), zip);
            }
        }
        System.setProperty("fears.ressources", cache.toString());
        System.setProperty("fears.adf", Standins.disks().toString());
        try {
            assertEquals(cache, Resources.obtain());
            assertTrue(Files.isRegularFile(cache.resolve("INDEX.md")));
            assertEquals("2", Files.readString(cache.resolve(Resources.VERSION_FILE)));
            Path witness = Files.writeString(cache.resolve("temoin"), "");
            Resources.obtain();
            assertTrue(Files.exists(witness), "le cache à jour est repris tel quel");

            // Un cache d'une autre version est refait, ici depuis les zip.
            Files.writeString(cache.resolve(Resources.VERSION_FILE), "1");
            System.setProperty("fears.adf", zips.toString());
            Resources.obtain();
            assertFalse(Files.exists(witness));
            assertEquals("2", Files.readString(cache.resolve(Resources.VERSION_FILE)));
            try (var levels = Files.list(cache.resolve("levels"))) {
                assertEquals(30, levels.filter(f -> f.toString().endsWith(".lvl")).count());
            }
        } finally {
            System.clearProperty("fears.ressources");
            System.clearProperty("fears.adf");
        }

        // Sans disquettes, le jeu s'arrête sur l'erreur.
        Path empty = Files.createDirectories(dir.resolve("vide"));
        Path log = dir.resolve("sortie.txt");
        Process game = new ProcessBuilder(Partie.java(), "-Djava.awt.headless=true",
                "-Dfears.adf=" + empty, "-Dfears.ressources=" + empty.resolve("cache"),
                "-Duser.home=" + empty, "-jar", Partie.JAR.toString())
                .directory(empty.toFile()).redirectErrorStream(true).redirectOutput(log.toFile())
                .start();
        if (!game.waitFor(60, TimeUnit.SECONDS)) {
            game.destroyForcibly();
        }
        String output = Files.readString(log);
        assertEquals(1, game.exitValue(), output);
        assertTrue(output.contains("ERREUR : ressources absentes de ")
                && output.contains("aucune disquette de Fears"), output);
    }

    @Test
    void levelOneIsWalkedLootedFoughtAndLeft(@TempDir Path saves) throws Exception {
        try (Partie game = new Partie(saves, "fears.niveau=1", "fears.script=" + LEVEL_1)) {
            game.await("^Niveau 1 : LEVEL 1 \\(murs d1_06c5c0\\)$", 30);
            game.await("^Ramasse AMMO 2 : sante 99, vies 3, munitions 99/2/0, bouclier 0$", 30);
            game.await("^Ramasse ROLLING : ", 30);
            game.await("^Ramasse GOLD : ", 30);
            game.await("^Ramasse SHIELD : .*bouclier 900$", 30);
            game.await("^Niveau 1 termine : aliens 1/3, secrets 0/1, tresors 1/2, score 7$", 60);
        }
    }

    @Test
    void automapDisplayKeysAndWeaponChoiceChangeTheScreen(@TempDir Path dir) throws Exception {
        // Le rolling ramassé en chemin, puis le pistolet en main.
        String walk = "avancer:60,arme2,attendre:60";
        BufferedImage base = capture(dir, "base", walk);
        BufferedImage small = null;
        for (String step : List.of("carte", "f1", "f2", "f3", "f7", "arme3")) {
            BufferedImage shot = capture(dir, step, walk + "," + step + ",attendre:60");
            small = step.equals("f7") ? shot : small;
            int changed = 0;
            for (int y = 0; y < base.getHeight(); y++) {
                for (int x = 0; x < base.getWidth(); x++) {
                    changed += base.getRGB(x, y) != shot.getRGB(x, y) ? 1 : 0;
                }
            }
            assertTrue(changed > 2000, step + " : " + changed + " pixels changés");
        }
        // F7 pendant le dithering : la colonne au quart de la largeur, sous le HUD, reste hors de
        // la petite vue, noire comme avec F7 seul.
        BufferedImage dithered = capture(dir, "f1f7", walk + ",f1,attendre:30,f7,attendre:60");
        int x = small.getWidth() / 4;
        for (int y = small.getHeight() / 2; y < small.getHeight(); y++) {
            assertEquals(small.getRGB(x, y), dithered.getRGB(x, y), "f1 puis f7, ligne " + y);
        }
    }

    /** Niveau 1, le script joué, capture au bout de 8 s : l'image, le jeu sorti sans erreur. */
    private static BufferedImage capture(Path dir, String name, String script) throws Exception {
        Path png = dir.resolve(name + ".png");
        try (Partie game = new Partie(dir, "fears.niveau=1", "fears.script=" + script,
                "fears.capture=" + png, "fears.capture.delay=8", "fears.capture.quit=true")) {
            assertEquals(0, game.exit(60), game.output());
            assertFalse(game.output().contains("Exception"), game.output());
        }
        return ImageIO.read(png.toFile());
    }

    @Test
    void deathsRespawnUntilGameOverThenTheMenu(@TempDir Path saves) throws Exception {
        String death = "mourir,attendre:70,tirer:2,";
        try (Partie game = new Partie(saves, "fears.niveau=1",
                "fears.script=" + death + "avancer:60," + death + death + "mourir")) {
            // Reparti du départ, une vie de moins : il ramasse le rolling en (8,7).
            game.await("^Ramasse ROLLING : sante 99, vies 2,", 40);
            game.await("^Plus de vie : fin de partie\\.$", 40);
            game.await("^Musique \"STAND-IN DEAD END\"", 20);
            pause(1500);
            game.key("Return");
            pause(1500);
            menu(game, 1);
            game.await("^Niveau 1 : ", 2, 30);
        }
    }

    @Test
    void levelOneSavedThenLoadedFromTheMenu(@TempDir Path saves) throws Exception {
        try (Partie game = new Partie(saves, "fears.niveau=1", "fears.script=" + LEVEL_1)) {
            String score = game.await("^Niveau 1 termine : .*score (\\d+)$", 60).group(1);
            pause(500);
            game.point(208);             // SAVE GAME, pendant le fondu d'entrée
            pause(1000);
            game.key("Return");
            pause(2000);                 // fondu de sortie, puis les emplacements
            game.point(68);              // GAME 01
            game.key("Return");
            game.await("^Partie sauvegardee dans l'emplacement 1$", 10);
            SaveGame save = SaveGame.read(saves, 0);
            assertEquals(1, save.level());
            assertEquals(Long.parseLong(score), save.score());
            game.await("^Niveau 2 : LEVEL 2 ", 20);   // après le château

            game.key("Escape");
            pause(1000);
            menu(game, 2);
            pause(2000);
            game.point(68);
            game.key("Return");
            game.await("^Partie 1 chargee : niveau 2, score " + score + "$", 10);
            game.await("^Niveau 2 : LEVEL 2 ", 2, 20);
        }
    }

    /** Niveau 30 : de la porte 1, 51 roquettes sur le boss, puis par (16, y) à la porte 10. */
    static final String LEVEL_30 = "arme4,avancer:70,espace:1,attendre:30,avancer:40,tirer:1700,"
            + "attendre:50,droite:45,avancer:18,gauche:45,avancer:250,gauche:45,avancer:18,"
            + "droite:45,avancer:150,espace:1,attendre:50";

    @Test
    void theBossFallsDoorTenOpensAndTheEndLeadsBackToTheMenu(@TempDir Path saves) throws Exception {
        // Une partie sauvée après le niveau 29, lance-roquettes et 99 roquettes ramassés.
        Stats stats = new Stats();
        boolean[] taken = new boolean[1];
        stats.pickUp(2, taken);
        for (int i = 0; i < 50; i++) {
            stats.pickUp(6, taken);
        }
        SaveGame.of(stats, 29, 0, 0, false, false, false, 0).write(saves, 0);
        try (Partie game = new Partie(saves, "fears.script=" + LEVEL_30)) {
            game.await("^Musique \"STAND-IN MENU\"", 30);   // rendue pendant que le jeu démarre
            pause(1000);
            menu(game, 2);
            pause(2000);
            game.point(68);
            game.key("Return");
            game.await("^Niveau 30 : LEVEL 30 \\(murs d2_0874c2\\)$", 20);
            game.await("^Niveau 30 termine : ", 120);
            pause(1500);
            game.key("Return");
            game.await("^Musique \"STAND-IN FIN\"", 20);
            // La tête se compose (390 images) ; un second appui, s'il y a lieu, quitte la
            // présentation, comme celui de menu().
            pause(8500);
            game.key("Return");
            pause(1500);
            game.key("Return");
            pause(1000);
            menu(game, 1);
            game.await("^Niveau 1 : ", 30);
        }
    }

    /** De la présentation au menu, puis sa ligne {@code line} (1 START GAME, 2 LOAD GAME). */
    private static void menu(Partie game, int line) {
        game.key("Return");
        // La présentation s'efface (70 images), le menu entre en fondu (71) : son pointeur
        // n'avance qu'ensuite.
        pause(3500);
        game.point(MenuText.LINE_HEIGHT * line + 11);
        pause(500);
        game.key("Return");
    }
}
