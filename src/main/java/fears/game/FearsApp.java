package fears.game;

import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.jme3.math.ColorRGBA;

import fears.engine.LevelResult;
import fears.menu.EndSequence;
import fears.menu.FrontEnd;
import fears.menu.MenuAssets;

import java.nio.file.Path;

/**
 * La fenetre de jeu : enchaine le menu, les niveaux et les ecrans
 * intermediaires (statistiques, sauvegarde, chateau, game over, fin).
 */
final class FearsApp extends SimpleApplication {

    private final java.nio.file.Path resources;

    private FrontEndState frontEndState;
    private FrontEnd frontEnd;
    private GameState gameState;
    private MenuAssets assets;
    /** L'ecran intermediaire en cours, s'il y en a un. */
    private InterludeState interlude;

    /** Difficulte et reglages d'affichage de la partie. */
    private int difficulty = 1;
    private fears.menu.MenuOptions display;
    // Les cumuls de la partie en cours, portes d'un niveau a l'autre
    // (et par une sauvegarde) ; null hors partie.
    private fears.engine.Stats session;

    /**
     * Capture d'ecran (propriete {@code fears.capture}) : ecrit un PNG de
     * l'ecran apres {@code fears.capture.delay} secondes (4 par defaut) ;
     * {@code fears.capture.quit=true} quitte une fois la capture faite.
     */
    private final String capture = System.getProperty("fears.capture");
    private float captureDelay = Float.parseFloat(System.getProperty("fears.capture.delay", "4"));

    FearsApp(java.nio.file.Path resources) {
        // An empty state array means none of SimpleApplication's default states (fly camera,
        // statistics display, debug keys) are attached.
        super(new AppState[0]);
        this.resources = resources;
    }

    @Override
    public void simpleInitApp() {
        try {
            assets = MenuAssets.load(resources);
        } catch (java.io.IOException e) {
            System.err.println("ERREUR : ressources du menu illisibles : " + e.getMessage());
            System.err.println("Supprimez " + resources + " pour forcer une nouvelle extraction.");
            // Without menu assets nothing else can run, so the application stops and skips the
            // rest of initialization.
            stop();
            return;
        }
        // La musique du menu (MOD).
        var music = new MusicPlayer(this);
        Path module = menuModule();
        if (module != null) {
            music.load(module);
        } else {
            System.err.println("AVERTISSEMENT : musique du menu introuvable dans "
                    + resources.resolve("music"));
        }

        // Un pre-viewport plein ecran efface l'image en noir.
        var full = cam.clone();
        full.setViewPort(0, 1, 0, 1);
        var background = renderManager.createPreView("fond", full);
        // A pre-view renders before the main viewports, so color, depth and stencil of the whole
        // window are cleared every frame.
        background.setClearFlags(true, true, true);
        background.setBackgroundColor(ColorRGBA.Black);

        // Echap ne quitte pas l'application.
        inputManager.deleteMapping("SIMPLEAPP_Exit");

        // The intro is skipped only when fears.intro is exactly off.
        frontEnd = new FrontEnd(assets, !"off".equals(System.getProperty("fears.intro")));
        frontEndState = new FrontEndState(frontEnd, music, action -> {
            switch (action) {
                case START_GAME -> newGame();
                case LOAD_GAME -> {
                    var slots = new fears.menu.SlotScreen(
                            assets, savesDirectory(), false);
                    play(() -> {
                        int slot = slots.chosen();
                        // Slots 0 to 10 are valid. Any other value, such as a cancelled choice,
                        // returns to the menu.
                        if (slot >= 0 && slot < fears.engine.SaveGame.SLOTS) {
                            var save = slots.slot(slot);
                            session = save.toStats();
                            difficulty = save.difficulty();
                            var cur = frontEnd.menu().options();
                            // Display settings and difficulty come from the save. Walk effect,
                            // modem maze and alien hero keep the current menu values.
                            display = new fears.menu.MenuOptions(save.wallsOff(),
                                    save.ceilingOff(), save.dithering(),
                                    save.screenSize(), cur.walkEffect(),
                                    save.difficulty(), cur.modemMaze(),
                                    cur.alienHero());
                            frontEnd.menu().applyOptions(display);
                            System.out.printf("Partie %d chargee : niveau %d, score %d%n",
                                    slot + 1, save.level() + 1, save.score());
                            // A save holds the last finished level, so play resumes one level
                            // later: a save made after level 4 starts level 5.
                            startGame(save.level() + 1);
                        } else {
                            backToFrontEnd();
                        }
                    }, new InterludeState.Step(slots, slots::finished));
                }
            }
        });
        var fast = System.getProperty("fears.niveau");
        if (fast != null) {
            // Demarrage direct a un niveau (propriete fears.niveau).
            session = new fears.engine.Stats();
            // fears.niveau must be an integer, or parseInt throws. display stays null, so
            // startGame takes the menu options.
            startGame(Integer.parseInt(fast));
        } else {
            stateManager.attach(frontEndState);
        }
    }

    /**
     * Le repertoire des sauvegardes : {@code fears.sauvegardes}, sinon
     * {@code sauvegardes} a cote du cache des ressources.
     */
    private java.nio.file.Path savesDirectory() {
        String dir = System.getProperty("fears.sauvegardes");
        return dir != null ? java.nio.file.Path.of(dir)
                : Resources.cacheDirectory().getParent().resolve("sauvegardes");
    }

    /**
     * Enchaine des ecrans intermediaires a la place du menu, puis lance
     * {@code then}.
     */
    private void play(Runnable then, InterludeState.Step... steps) {
        // The menu and any running interlude are detached first. The callback detaches itself and
        // clears interlude before running then, so then can start another interlude or a level
        // without touching a finished one.
        stateManager.detach(frontEndState);
        if (interlude != null) {
            stateManager.detach(interlude);
        }
        interlude = new InterludeState(() -> {
            stateManager.detach(interlude);
            interlude = null;
            then.run();
        }, steps);
        stateManager.attach(interlude);
    }

    /**
     * Nouvelle partie : difficulte et reglages du menu, statistiques
     * neuves, niveau 1.
     */
    private void newGame() {
        session = new fears.engine.Stats();
        difficulty = frontEnd.menu().options().difficulty();
        display = frontEnd.menu().options();
        startGame(1);
    }

    /** Lance un niveau avec les reglages de la partie. */
    private void startGame(int level) {
        stateManager.detach(frontEndState);
        if (interlude != null) {
            stateManager.detach(interlude);
            interlude = null;
        }
        if (gameState != null) {
            stateManager.detach(gameState);
        }
        // display is null on a direct start, so the menu options apply. The difficulty field
        // always overrides the one in the options.
        var menu = display != null ? display : frontEnd.menu().options();
        var options = new fears.menu.MenuOptions(menu.wallsOff(), menu.ceilingOff(),
                menu.dithering(), menu.screenSize(), menu.walkEffect(), difficulty,
                menu.modemMaze(), menu.alienHero());
        gameState = new GameState(resources, level, options, session, this::backToFrontEnd,
                this::levelFinished);
        gameState.setOnGameOver(this::gameOver);
        stateManager.attach(gameState);
    }

    /**
     * Retour au menu, en lui reportant les reglages de la partie.
     */
    private void backToFrontEnd() {
        // Settings are read from the level before it is detached, then carried back to the menu.
        if (gameState != null) {
            display = gameState.displayOptions();
        }
        if (display != null) {
            frontEnd.menu().applyOptions(display);
        }
        if (gameState != null) {
            stateManager.detach(gameState);
            gameState = null;
        }
        stateManager.attach(frontEndState);
    }

    /**
     * Game over : fin de partie, ecran et musique de game over, puis retour
     * au menu.
     */
    private void gameOver() {
        // This requires a running level. session is cleared, so the next game needs a new start or
        // a loaded save.
        display = gameState.displayOptions();
        frontEnd.menu().applyOptions(display);
        stateManager.detach(gameState);
        gameState = null;
        session = null;
        // If the screen or its music cannot be read, the game goes straight back to the menu.
        try {
            var screen = new fears.menu.GameOverScreen(resources);
            var deadEnd = new MusicPlayer(this);
            deadEnd.load(resources.resolve("gameover").resolve("dead_end.mod"));
            deadEnd.play();
            play(() -> {
                deadEnd.stop();
                backToFrontEnd();
            }, new InterludeState.Step(screen, screen::finished));
        } catch (java.io.IOException e) {
            System.err.println("AVERTISSEMENT : ecran de game over illisible : "
                    + e.getMessage());
            backToFrontEnd();
        }
    }

    /** Le dernier niveau : le terminer lance la sequence de fin. */
    private static final int LAST_LEVEL = 30;

    /**
     * Fin de niveau : ecran de statistiques, puis sequence de fin, ou
     * sauvegarde eventuelle, chateau et niveau suivant.
     */
    private void levelFinished(LevelResult result) {
        int level = result.level();
        // endLevel comes first, so the printed and displayed score already include this level.
        session.endLevel(result);
        System.out.printf(
                "Niveau %d termine : aliens %d/%d, secrets %d/%d, tresors %d/%d, score %d%n",
                level, result.aliensKilled(), result.aliensTotal(),
                result.secretsFound(), result.secretsTotal(),
                result.goldTaken(), result.goldTotal(), session.score());
        display = gameState.displayOptions();
        stateManager.detach(gameState);
        gameState = null;
        var stats = new fears.menu.StatsScreen(assets, result,
                                               session.totalTime(), session.score());
        play(() -> {
            // Finishing level 30 or above runs the end sequence. This takes precedence over a save
            // request, so no save is made after it.
            if (level >= LAST_LEVEL) {
                theEnd();
            } else if (stats.saveRequested()) {
                saveThenContinue(level, result);
            } else {
                castleThenLevel(level + 1);
            }
        }, new InterludeState.Step(stats, stats::finished));
    }

    /**
     * La <strong>sequence de fin</strong>, avec sa musique, puis retour au
     * menu.
     */
    private void theEnd() {
        session = null;
        try {
            var end = new EndSequence(assets, resources);
            var music = new MusicPlayer(this);
            music.load(resources.resolve("fin").resolve("fin.mod"));
            music.play();
            play(() -> {
                music.stop();
                backToFrontEnd();
            }, new InterludeState.Step(end, end::finished));
        } catch (java.io.IOException e) {
            System.err.println("AVERTISSEMENT : sequence de fin illisible : "
                    + e.getMessage());
            backToFrontEnd();
        }
    }

    /**
     * Choix d'un emplacement et sauvegarde de la partie, puis l'ecran du
     * chateau et le niveau suivant.
     */
    private void saveThenContinue(int level, LevelResult result) {
        var slots = new fears.menu.SlotScreen(assets, savesDirectory(), true);
        play(() -> {
            int slot = slots.chosen();
            // A cancelled choice or a failed write still goes on to the next level.
            if (slot >= 0 && slot < fears.engine.SaveGame.SLOTS) {
                try {
                    fears.engine.SaveGame.of(session, level, result.time(),
                            difficulty, display.wallsOff(),
                            display.ceilingOff(), display.dithering(),
                            display.screenSize())
                            .write(savesDirectory(), slot);
                    System.out.println("Partie sauvegardee dans l'emplacement "
                            + (slot + 1));
                } catch (java.io.IOException e) {
                    System.err.println("AVERTISSEMENT : sauvegarde impossible : "
                            + e.getMessage());
                }
            }
            castleThenLevel(level + 1);
        }, new InterludeState.Step(slots, slots::finished));
    }

    /** L'ecran du chateau, puis le niveau suivant. */
    private void castleThenLevel(int next) {
        try {
            var castle = new fears.menu.CastleScreen(assets, resources, next);
            play(() -> startGame(next), new InterludeState.Step(castle, castle::finished));
        } catch (java.io.IOException e) {
            System.err.println("AVERTISSEMENT : ecran du chateau illisible : "
                    + e.getMessage());
            // Without the castle screen, the next level starts directly.
            startGame(next);
        }
    }

    /**
     * Le module de musique du menu : le premier {@code *_menu.mod} du
     * repertoire {@code music}, ou {@code null}.
     */
    private java.nio.file.Path menuModule() {
        // A missing music directory makes Files.list throw, which gives null. With several
        // matches, the first in listing order is taken, and that order is not sorted.
        try (var modules = java.nio.file.Files.list(resources.resolve("music"))) {
            return modules
                    .filter(p -> p.getFileName().toString().endsWith("_menu.mod"))
                    .findFirst().orElse(null);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Override
    public void simpleUpdate(float tpf) {
        // The capture fires once, because after the countdown crosses zero the condition stays
        // false. A delay of 0 or less never captures.
        if (capture != null && captureDelay > 0) {
            captureDelay -= tpf;
            if (captureDelay <= 0) {
                captureFrame(java.nio.file.Path.of(capture));
            }
        }
    }

    /** Ecrit l'image de la fenetre au fichier-cible (options de capture). */
    private void captureFrame(java.nio.file.Path target) {
        int w = cam.getWidth(), h = cam.getHeight();
        // Each RGBA8 pixel takes four bytes, so a 1280 by 720 window needs 3,686,400 bytes.
        java.nio.ByteBuffer rgba = com.jme3.util.BufferUtils.createByteBuffer(w * h * 4);
        renderer.readFrameBufferWithFormat(null, rgba, com.jme3.texture.Image.Format.RGBA8);
        var image = new java.awt.image.BufferedImage(
                w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = ((h - 1 - y) * w + x) * 4; // le framebuffer est lu de bas en haut
                // Alpha, the fourth byte, is dropped for the RGB image.
                int rgb = (rgba.get(i) & 0xFF) << 16 | (rgba.get(i + 1) & 0xFF) << 8
                        | (rgba.get(i + 2) & 0xFF);
                image.setRGB(x, y, rgb);
            }
        }
        try {
            javax.imageio.ImageIO.write(image, "png", target.toFile());
            System.out.println("Capture : " + target.toAbsolutePath());
        } catch (java.io.IOException e) {
            System.err.println("Capture impossible : " + e.getMessage());
        }
        // The application quits only when fears.capture.quit is true, in any letter case.
        if (Boolean.getBoolean("fears.capture.quit")) {
            stop();
        }
    }
}
