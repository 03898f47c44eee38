package fears.game;

import static org.junit.jupiter.api.Assertions.fail;

import fears.Standins;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Le jeu lancé comme un joueur le lance ({@code java -jar target/fears.jar}) dans un processus
 * fils, sur l'affichage de l'environnement, sans son ; piloté au clavier et à la souris par
 * xdotool, lu sur sa sortie.
 */
final class Partie implements AutoCloseable {
    static final Path JAR = Path.of("target", "fears.jar").toAbsolutePath();
    /** Pixels de fenêtre par pixel de scène en hauteur : 768 / 256 (fenêtre 960×768 de Main). */
    private static final int SCALE_Y = 3;

    private final Process process;
    private final StringBuffer output = new StringBuffer();
    private String window;

    /** Lance le jeu ; {@code properties} : « clé=valeur », en plus des propriétés communes. */
    Partie(Path saves, String... properties) throws IOException {
        Path cache = Standins.resources();
        // Le cache extrait une fois par JVM, marqué de la version courante : le jeu le reprend.
        Files.writeString(cache.resolve(Resources.VERSION_FILE),
                String.valueOf(Resources.EXTRACTION_VERSION));
        List<String> command = new ArrayList<>(List.of(java(),
                "-Dfears.adf=" + Standins.disks(), "-Dfears.ressources=" + cache,
                "-Dfears.sauvegardes=" + saves, "-Dfears.intro=off"));
        for (String property : properties) {
            command.add("-D" + property);
        }
        command.addAll(List.of("-jar", JAR.toString()));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("ALSOFT_DRIVERS", "null");
        process = builder.start();
        Thread reader = new Thread(() -> {
            try (var in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                char[] chunk = new char[4096];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    output.append(chunk, 0, n);
                }
            } catch (IOException e) {
                // le processus a été tué
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** Ce que le jeu a écrit jusqu'ici (sorties standard et d'erreur). */
    String output() {
        return output.toString();
    }

    /**
     * Attend que la sortie contienne {@code count} fois l'expression (multiligne) ; échoue, avec
     * la sortie, au bout de {@code seconds} ou si le jeu s'arrête avant.
     */
    Matcher await(String regex, int count, int seconds) {
        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (true) {
            Matcher m = pattern.matcher(output);
            int found = 0;
            while (found < count && m.find()) {
                found++;
            }
            if (found == count) {
                return m;
            }
            if (System.nanoTime() > end || !process.isAlive()) {
                fail("« " + regex + " » ×" + count + " attendu, le jeu a écrit :\n" + output);
            }
            pause(100);
        }
    }

    Matcher await(String regex, int seconds) {
        return await(regex, 1, seconds);
    }

    /** Attend la fin du jeu et rend son code de sortie. */
    int exit(int seconds) throws InterruptedException {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            fail("le jeu ne s'est pas arrêté, il a écrit :\n" + output);
        }
        return process.exitValue();
    }

    /** Presse puis relâche une touche (nom X : Return, Escape…), tenue 0,15 s. */
    void key(String name) {
        xdotool("keydown", name);
        pause(150);
        xdotool("keyup", name);
        pause(150);
    }

    /**
     * Met le pointeur des écrans du menu à la ligne {@code y} de la scène (640×256), pendant que
     * l'écran le fait avancer.
     */
    void point(int y) {
        // D'abord en haut (il y est borné à 0), puis vers le bas, par petits pas que le jeu
        // lit entre deux images.
        for (int i = 0; i < 6; i++) {
            xdotool("mousemove_relative", "--", "0", "-150");
            pause(60);
        }
        for (int left = y * SCALE_Y; left > 0; left -= 150) {
            xdotool("mousemove_relative", "--", "0", String.valueOf(Math.min(150, left)));
            pause(60);
        }
    }

    /** Lance xdotool sur la fenêtre du jeu, qu'il met au premier plan la première fois. */
    private void xdotool(String... arguments) {
        if (window == null) {
            window = run("search", "--sync", "--pid", String.valueOf(process.pid()))
                    .lines().findFirst().orElseThrow();
            run("windowfocus", "--sync", window);
            run("mousemove", "--window", window, "480", "384");
        }
        run(arguments);
    }

    private String run(String... arguments) {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(arguments));
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            if (!p.waitFor(20, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                fail("xdotool " + String.join(" ", arguments) + " ne répond pas, le jeu a écrit :\n"
                        + output);
            }
            return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("xdotool introuvable ou interrompu", e);
        }
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroyForcibly();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
