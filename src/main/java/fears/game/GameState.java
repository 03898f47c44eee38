package fears.game;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.post.FilterPostProcessor;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.texture.Texture2D;
import com.jme3.util.BufferUtils;

import fears.engine.Aliens;
import fears.engine.Ambience;
import fears.engine.AutoMap;
import fears.engine.Boss;
import fears.engine.Doors;
import fears.engine.EngineData;
import fears.engine.Hud;
import fears.engine.LevelMesh;
import fears.engine.LevelResult;
import fears.engine.Player;
import fears.engine.Stats;
import fears.engine.Trig;
import fears.engine.Weapons;
import fears.engine.World;
import fears.extract.Level;
import fears.extract.LevelCatalog;
import fears.menu.LinkedImage;
import fears.menu.MenuOptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Le niveau en cours : géométrie, joueur, portes, aliens, objets,
 * ambiance, son, armes et HUD du moteur, sur la même ligne de temps.
 */
final class GameState extends BaseAppState implements RawInputListener {

    /** Durée d'une VBL du moteur (50 Hz). */
    private static final float VBL = 0.02f;

    /**
     * VBL rattrapées au maximum en une image. Au-delà, l'écart est perdu
     * plutôt que de déclencher une avalanche de ticks qui bloquerait le
     * jeu entier.
     */
    private static final int MAX_CATCH_UP = 5;

    /** Champ de vision vertical par défaut, degrés (réglable : fears.fov). */
    private static final float DEFAULT_FOV = 50f;

    /** Dossier des ressources décodées. */
    private final Path resources;
    /** Niveau joué. */
    private final int levelNumber;
    /** Options issues du menu principal. */
    private final MenuOptions options;
    /** Murs unis (option du moteur). */
    private boolean wallsOff;
    /** Sols et plafonds unis (option du moteur). */
    private boolean ceilingOff;
    /** Dithering (option du moteur). */
    private boolean dithering;
    /** Taille de l'écran (option du moteur). */
    private int screenSize;
    /**
     * Touche d'option reçue : son numéro 1-7 (F1-F7), ou -1 si aucune.
     */
    private int pendingKey = -1;
    /**
     * Texture unie de la couleur dominante de chaque texture de murs :
     * c'est elle qui repeint les murs « désactivés » (option du moteur).
     */
    private Texture2D[] flatWalls;
    private Texture2D floorFlat1;
    private Texture2D floorFlatOther;
    private final ChunkyFilter chunky = new ChunkyFilter();
    private FilterPostProcessor postProcessor;
    private static final boolean CHUNKY_ALWAYS = "on".equals(System.getProperty("fears.chunky"));
    /** Appelé quand le joueur quitte pour le menu (Échap) ou si le niveau est illisible. */
    private final Runnable onQuit;
    /** Appelé à la mort définitive. */
    private Runnable onGameOver = () -> {};

    /** Reçoit le bilan à la fin du niveau. */
    private final Consumer<LevelResult> onFinished;
    /** Objectifs du niveau pour l'écran de fin. */
    private int aliensTotal;
    private int secretsTotal;
    private int goldTotal;
    /** Temps écoulé, en VBL. */
    private int levelTime;

    /** Définit l'action à la mort définitive. */
    void setOnGameOver(Runnable action) {
        this.onGameOver = action;
    }

    private final Node scene = new Node("niveau");
    private final Map<String, Geometry> geometries = new HashMap<>();
    private Texture2D[] textures;
    private World world;
    private Player player;
    private Doors doors;
    private EngineData data;
    private EngineSounds sounds;
    private AmbienceSound ambience;
    private ObjectView objects;
    private Aliens aliens;
    private Boss boss;
    private AutoMap automap;
    private ScreenView mapView;
    private boolean mapOpen;
    private boolean tab;
    private boolean mapReleased;
    private boolean closingWait;
    private AlienView alienView;
    private final Stats stats;
    private final Weapons weapons;
    /** HUD du moteur. */
    private Hud hud;
    private ScreenView hudView;
    /** Tir au clavier (Ctrl). */
    private boolean fire;
    /** Bouton gauche de la souris : tire comme Ctrl. */
    private boolean mouseFire;
    /** Le panneau est à renvoyer à l'écran. */
    private boolean hudChanged;
    /** Sortie de {@code Stats.pickUp} : l'objet a-t-il été pris ? */
    private final boolean[] taken = new boolean[1];
    /** Dernière case visitée : le ramassage se décide à l'entrée dans une case. */
    private int lastCell = -1;
    /** Niveau chargé, et révision du monde que reflète la géométrie. */
    private Level level;
    private int builtRevision = -1;
    /** Barre d'espace : action (portes). */
    private boolean activate;
    /** Séquence d'entrées scriptée (propriété fears.script). */
    private final ArrayDeque<String[]> script =
            parseScript(System.getProperty("fears.script"));
    private int scriptFrames;
    /** Fin déclenchée : la boucle ne rejoue pas l'arrivée en boucle. */
    private boolean finished;
    /** VBL écoulées depuis la mort (-1 : vivant). */
    private int dying = -1;
    /** Le tir est relâché depuis la mort : un clic continu ne vaut pas tir. */
    private boolean fireReleased;

    GameState(Path resources, int levelNumber, MenuOptions options,
            Stats stats, Runnable onQuit, Consumer<LevelResult> onFinished) {
        this.stats = stats;
        this.weapons = new Weapons(stats);
        this.resources = resources;
        this.levelNumber = levelNumber;
        this.options = options;
        this.wallsOff = options.wallsOff();
        this.ceilingOff = options.ceilingOff();
        this.dithering = options.dithering();
        this.screenSize = options.screenSize();
        this.onQuit = onQuit;
        this.onFinished = onFinished;
    }

    @Override
    protected void initialize(Application app) {
        try {
            load(app);
        } catch (IOException e) {
            System.err.println("ERREUR : niveau " + levelNumber
                    + " illisible : " + e.getMessage());
            // Quitting is queued for a later update instead of running inside initialize.
            app.enqueue(onQuit);
        }
    }

    /**
     * Order matters: world before spawn, player before Doors and Aliens, sounds before their
     * listeners are set, the objective totals after Aliens and world exist, and textures before
     * rebuild.
     */
    private void load(Application app) throws IOException {
        level = new Level(Files.readAllBytes(levelFile(levelNumber)));
        LevelCatalog.Entry entry = LevelCatalog.forLevel(levelNumber);
        System.out.println("Niveau " + levelNumber + " : " + level.title
                + " (murs " + entry.walls() + ")");
        LinkedImage engine = LinkedImage.load(resources.resolve("raw")
                .resolve("d1_0282da.bin"));
        data = new EngineData(engine);
        world = new World(level);
        spawn();
        sounds = new EngineSounds(data);
        doors = new Doors(world, player, !entry.paletteB());
        doors.setListener(sounds);
        // images de l'arme en main
        int[][] frames = new int[17][];
        int[][] indices = new int[frames.length][];
        for (int i = 0; i < frames.length; i++) {
            Path file = resources.resolve("engine").resolve("armes")
                    .resolve(String.format("arme_%02d.png", i));
            frames[i] = Textures.argb(file);
            indices[i] = Textures.indices(file);
        }
        hud = new Hud(
                LinkedImage.load(resources.resolve("raw").resolve("d1_0282da.bin")),
                frames, indices);
        hud.update(stats, weapons);
        hudView = new ScreenView(Hud.WIDTH, Hud.HEIGHT, 2f, true);
        hudView.upload(hud.image());
        int[] sets = entry.aliens();
        aliens = new Aliens(world, player, data, sets, options.difficulty());
        aliens.setListener(sounds);
        weapons.setProjectileFlying(aliens::playerShotFlying);
        automap = new AutoMap(engine, world);
        mapView = new ScreenView(AutoMap.WIDTH, AutoMap.HEIGHT, 1f);
        if (entry.paletteB()) {
            boss = new Boss(engine, world, doors, aliens);
            aliens.setBoss(boss);
        }
        alienView = new AlienView(app.getAssetManager(), world, aliens, sets,
                resources.resolve("sprites"),
                resources.resolve("objects").resolve("d1_00bf00"));
        scene.attachChild(alienView.node());
        aliensTotal = aliens.alive();
        secretsTotal = world.secretsLeft();
        goldTotal = world.goldLeft();
        objects = new ObjectView(app.getAssetManager(), world, data,
                resources.resolve("objects").resolve("d1_00bf00"));
        scene.attachChild(objects.node());
        Path wallsFile = resources.resolve("raw").resolve(entry.walls() + ".bin");
        if (Files.isRegularFile(wallsFile)) {
            ambience = new AmbienceSound(new Ambience(Files.readAllBytes(wallsFile)));
        } else {
            System.err.println("AVERTISSEMENT : ambiances des murs introuvables : "
                    + wallsFile);
        }
        textures = new Texture2D[16];
        flatWalls = new Texture2D[16];
        Path walls = resources.resolve("walls").resolve(entry.walls());
        for (int i = 0; i < textures.length; i++) {
            Path file = walls.resolve(String.format("%02d.png", i));
            textures[i] = Textures.load(file);
            flatWalls[i] = Textures.solid(Textures.dominantColor(file));
        }
        floorFlat1 = Textures.solid(0x111122);
        floorFlatOther = Textures.solid(0x221111);
        rebuild();
    }

    /**
     * Carte automatique : Tab l'ouvre ; Tab ou le tir la referment une
     * fois relâchés. Renvoie vrai quand la carte occupe la VBL.
     */
    private boolean mapStep() {
        boolean exitKeys = tab || fire || mouseFire;
        // Without this wait, the Tab or fire press that closed the map would reopen it or fire on
        // the next VBL.
        if (closingWait) {
            // touche encore tenue après la fermeture : attendre qu'elle soit relâchée
            if (exitKeys) {
                return true;
            }
            // The VBL on which the keys are seen released runs normally.
            closingWait = false;
            return false;
        }
        if (!mapOpen) {
            // Seen areas are recorded only while the map is closed.
            automap.markSeen(player, horizontalFov());
            if (tab) {
                mapOpen = true;
                mapReleased = false;
                automap.open(player);
                SimpleApplication app = (SimpleApplication) getApplication();
                hudView.detach();
                mapView.attach(app.getGuiNode(), app.getAssetManager());
                return true;
            }
            return false;
        }
        if (!exitKeys) {
            mapReleased = true;
        } else if (mapReleased) {
            mapOpen = false;
            closingWait = true;
            SimpleApplication app = (SimpleApplication) getApplication();
            mapView.detach();
            hudView.attach(app.getGuiNode(), app.getAssetManager());
            return true;
        }
        automap.tick(player);
        mapView.upload(automap.image());
        return true;
    }

    /** Champ horizontal correspondant au champ vertical rendu dans l'image. */
    private double horizontalFov() {
        double vertical = Math.toRadians(Float.parseFloat(
                System.getProperty("fears.fov", String.valueOf(DEFAULT_FOV))));
        // The default 50° vertical gives 2·atan(tan 25° × 1.25) ≈ 60.2° horizontal. A fears.fov
        // that is not a number throws NumberFormatException, here and in frame.
        return Math.toDegrees(2 * Math.atan(Math.tan(vertical / 2)
                * 640.0 / 512.0));
    }

    private void spawn() {
        if (player == null) {
            player = new Player(world, data.trig(), level.p1x, level.p1y,
                    level.p1angle);
            player.setBobbing(options.walkEffect());
        } else {
            player.respawn(level.p1x, level.p1y, level.p1angle);
        }
        // Makes the next VBL or camera placement reset both views to the spawn point.
        viewKnown = false;     // la prochaine VBL pose la vue courante
        // The spawn cell counts as visited, so an item there is not picked up until the player
        // leaves and comes back.
        lastCell = player.cell();
    }

    /**
     * Reconstruit la géométrie du niveau, un lot par texture de mur ou de
     * sol/plafond ; les lots disparus sont détachés de la scène.
     */
    private void rebuild() {
        Set<String> seen = new HashSet<>();
        for (LevelMesh.Batch batch : new LevelMesh(world).batches()) {
            // The key is "f" or "w" plus the texture number. applyDetail parses it back, so both
            // must keep the same format.
            String key = (batch.flat ? "f" : "w") + batch.texture;
            seen.add(key);
            Geometry geometry = geometries.get(key);
            if (geometry == null) {
                geometry = geometry(getApplication(), batch,
                        textures[batch.texture]);
                geometries.put(key, geometry);
                scene.attachChild(geometry);
            } else {
                // lot existant : seul le maillage change
                geometry.setMesh(mesh(batch));
                // rattachement : un lot rendu vide puis rempli revient ainsi
                if (geometry.getParent() == null) {
                    scene.attachChild(geometry);
                }
            }
        }
        // Detached geometries stay in the map, so a batch that returns reuses its geometry and
        // applyDetail still updates its material.
        for (Map.Entry<String, Geometry> entry : geometries.entrySet()) {
            if (!seen.contains(entry.getKey())) {
                entry.getValue().removeFromParent();
            }
        }
        // Must match world.revision(), or vblLogic rebuilds again on the next VBL.
        builtRevision = world.revision();
        applyRemap();
        applyDetail();
    }

    /**
     * Applique les options de détail : murs 0-11 repeints de leur couleur
     * dominante, sols et plafonds unis ; réversible à chaud.
     */
    private void applyDetail() {
        for (Map.Entry<String, Geometry> entry : geometries.entrySet()) {
            boolean flat = entry.getKey().startsWith("f");
            int texture = Integer.parseInt(entry.getKey().substring(1));
            Material material = entry.getValue().getMaterial();
            // Only walls follow the boss remap; floor and ceiling batches keep their own texture
            // index.
            int shown = boss != null && !flat ? boss.remap(texture) : texture;
            // Tested on the original number, while the flat colour comes from the remapped one.
            if (!flat && wallsOff && texture < 12) {
                // couleur unie du mur d'origine ; les murs 12-15 gardent leur texture
                material.setTexture("ColorMap", flatWalls[shown]);
                material.setFloat("ShadeStart", 7000);
                material.setFloat("ShadeStep", 1024);
                material.setFloat("ShadeAmount", 0.066666667f);
            } else if (flat && ceilingOff && texture != 0) {
                // sols et plafonds unis, sauf la texture 0
                material.setTexture("ColorMap", texture == 1
                        ? floorFlat1 : floorFlatOther);
            } else {
                material.setTexture("ColorMap", textures[shown]);
                material.setFloat("ShadeStart", flat ? 9000 : 7500);
                material.setFloat("ShadeStep", 2048);
                material.setFloat("ShadeAmount", 0.133333333f);
            }
        }
    }

    /** Options d'affichage courantes, pour le menu. */
    MenuOptions displayOptions() {
        return new MenuOptions(wallsOff, ceilingOff, dithering, screenSize,
                options.walkEffect(), options.difficulty(), options.modemMaze(),
                options.alienHero());
    }

    /**
     * Touches F1-F7 : F1 dithering, F2 murs, F3 sols et plafonds,
     * F4-F7 taille de la vue ; un délai sépare deux changements.
     */
    private void displayKeys() {
        if (keyDelay > 0) {
            keyDelay--;
            return;
        }
        int key = pendingKey;
        if (key < 0) {
            return;
        }
        switch (key) {
            case 1 -> dithering = !dithering;
            case 2 -> wallsOff = !wallsOff;
            case 3 -> ceilingOff = !ceilingOff;
            // F4-F7 give sizes 0-3.
            default -> screenSize = key - 4;
        }
        // The key stays pending while held, so holding it repeats the change every 10 VBL (0.2 s)
        // for toggles and every 20 VBL (0.4 s) for sizes.
        keyDelay = key <= 3 ? 10 : 20;
        applyDetail();
    }

    private int keyDelay;

    /** Réapplique les textures quand le boss remappe les murs. */
    private void applyRemap() {
        if (boss != null) {
            applyDetail();
        }
    }

    private static com.jme3.scene.Mesh mesh(LevelMesh.Batch batch) {
        com.jme3.scene.Mesh mesh = new com.jme3.scene.Mesh();
        mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(batch.positions()));
        mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(batch.texCoords()));
        mesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(batch.indices()));
        mesh.updateBound();
        return mesh;
    }

    private Path levelFile(int number) throws IOException {
        String prefix = String.format("niveau%02d_", number);
        try (Stream<Path> files = Files.list(resources.resolve("levels"))) {
            // Level 5 matches "niveau05_…lvl". If several files match, which one is used depends
            // on the Files.list order, which is unspecified.
            return files.filter(p -> p.getFileName().toString().startsWith(prefix)
                    && p.getFileName().toString().endsWith(".lvl"))
                    .findFirst()
                    .orElseThrow(() -> new IOException(
                            "niveau " + number + " introuvable"));
        }
    }

    private static Geometry geometry(Application app, LevelMesh.Batch batch,
            Texture2D texture) {
        com.jme3.scene.Mesh mesh = mesh(batch);

        Material material = new Material(app.getAssetManager(),
                "Fears/Shaders/Level.j3md");
        material.setTexture("ColorMap", texture);
        // l'ombrage des sols et plafonds commence plus loin que celui des murs
        material.setFloat("ShadeStart", batch.flat ? 9000 : 7500);
        if (batch.texture == 0) {
            // texture 0 : défilement, de sens opposé entre sols/plafonds et murs
            float speed = 0.390625f;
            material.setVector2("Scroll", batch.flat
                    ? new Vector2f(0, -speed) : new Vector2f(0, speed));
        }
        Geometry geometry = new Geometry((batch.flat ? "sol-plafond " : "murs ")
                + batch.texture, mesh);
        geometry.setMaterial(material);
        return geometry;
    }

    @Override protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        SimpleApplication app = (SimpleApplication) getApplication();
        app.getRootNode().attachChild(scene);
        app.getViewPort().setBackgroundColor(ColorRGBA.Black);
        app.getInputManager().addRawInputListener(this);
        app.getInputManager().setCursorVisible(false);
        if (ambience != null) {
            ambience.start();
        }
        postProcessor = new FilterPostProcessor(app.getAssetManager());
        postProcessor.addFilter(chunky);
        app.getViewPort().addProcessor(postProcessor);
        // hudView is null when loading failed.
        if (hudView != null) {
            hudView.attach(app.getGuiNode(), app.getAssetManager());
            frame(app.getCamera());
        }
        placeCamera();
    }

    @Override
    protected void onDisable() {
        SimpleApplication app = (SimpleApplication) getApplication();
        scene.removeFromParent();
        if (hudView != null) {
            hudView.detach();
        }
        if (mapView != null) {
            mapView.detach();
            mapOpen = false;
        }
        // Restores the full-screen viewport that frame narrowed, for whatever is shown next.
        app.getCamera().setViewPort(0, 1, 0, 1);
        app.getInputManager().removeRawInputListener(this);
        if (sounds != null) {
            sounds.stopAll();
        }
        if (ambience != null) {
            ambience.stop();
        }
        if (postProcessor != null) {
            app.getViewPort().removeProcessor(postProcessor);
            postProcessor = null;
        }
    }

    /** Horloge fixe avec interpolation entre deux VBL. */
    @Override
    public void update(float tpf) {
        // Covers a level that failed to load before spawn: nothing is updated then.
        if (player == null) {
            return;
        }
        Camera cam = getApplication().getCamera();
        accumulated += tpf;
        int steps = 0;
        // Every whole VBL is always drained from accumulated, but at most MAX_CATCH_UP of them are
        // played. After a 0.5 s stall, 25 VBL are consumed and only 5 run, so the excess time is
        // dropped.
        while (accumulated >= VBL) {
            accumulated -= VBL;
            if (steps++ < MAX_CATCH_UP) {
               vbl();
            }
        }
        // Framed on every image, so window resizes and size changes apply at once.
        frame(cam);
        if (mapOpen) {
            mapView.layout(cam.getWidth(), cam.getHeight());
        }
        // Fraction of the next VBL already elapsed, capped at 1. It blends the previous and
        // current views, here and in alienView.
        double t = Math.min(1, accumulated / VBL);
        placeCamera(t);
        if (alienView != null) {
            alienView.update(t);
        }
        if (hudChanged) {
            hudView.upload(hud.image());
            hudChanged = false;
        }
    }

    /** Temps accumulé non encore consommé par les VBL (secondes). */
    private float accumulated;
    /** Vue interpolée : position X/Y, hauteur des yeux, orientation en degrés. */
    private final double[] previousView = new double[4];
    private final double[] currentView = new double[4];
    private boolean viewKnown;

    private void snapshotView(double[] view) {
        view[0] = player.worldX();
        view[1] = player.worldY();
        view[2] = player.eyeHeight();
        // 4320 angle units make a full turn, so 1080 gives 90°.
        view[3] = player.angle() * 360.0 / Trig.FULL_TURN;
    }

    /** Des deux côtés : la première image montre l'état courant. */
    private void resetView() {
        snapshotView(currentView);
        System.arraycopy(currentView, 0, previousView, 0, previousView.length);
        viewKnown = true;
    }

    /**
     * Keeps previousView and currentView one VBL apart around the logic. If the logic respawns the
     * player, spawn clears viewKnown and both views are set to the new spot, so the camera jumps
     * there instead of sliding across the level.
     */
    private void vbl() {
        if (player != null) {
            if (!viewKnown) {
                resetView();
            }
            System.arraycopy(currentView, 0, previousView, 0, previousView.length);
        }
        vblLogic();
        if (player != null) {
            if (viewKnown) {
                snapshotView(currentView);
            } else {
                resetView();
            }
        }
    }

    private void vblLogic() {
        if (ambience != null) {
            ambience.tick();
        }
        // Runs before the finished, map and death checks, so F1-F7 still apply on the map, while
        // dying and after the level ends.
        displayKeys();
        if (finished) {
            return;
        }
        playScript();
        // While the map is open, or while the key that closed it is still held, the rest of the
        // VBL is skipped: no movement, no level timer, no aliens, no doors.
        if (mapStep()) {
            return;
        }
        if (dying >= 0) {
            deathStep();
            return;
        }
        levelTime++;
        int move = forward || mouseForward ? 1 : back ? -1 : 0;
        int strafe = strafeRight ? 1 : strafeLeft ? -1 : 0;
        // 24 angle units per VBL is 2° per VBL, 100° per second.
        int turn = (right ? Player.TURN : 0) - (left ? Player.TURN : 0);
        // souris : un pas de virage pour deux pixels, quatre unités d'angle par pas ;
        // le reste est gardé pour la VBL suivante
        int mouse = (int) (mouseTurn / 2);
        mouseTurn -= mouse * 2;
        turn += mouse * 4;
        player.tick(move, strafe, run, turn);

        // Pick-up is decided on entering a cell. An item that was not taken is tried again only
        // after leaving and re-entering its cell.
        if (player.cell() != lastCell) {
            lastCell = player.cell();
            pickUp(lastCell);
        }
        if (stats.tick(world.acid(player.cell()))) {
            died();
        }

        int sound = weapons.tick(fire || mouseFire);
        if (sound != 0) {
            sounds.play(sound);
        }
        int fired = weapons.takeFired();
        if (fired >= 0) {
            aliens.playerFired(fired);
        }

        if (boss != null) {
            boss.tick();
            if (boss.takeRemapChanged()) {
                applyRemap();
            }
        }
        int damage = aliens.tick();
        sounds.tick();
        if (damage > 0) {
            sounds.play(Aliens.SOUND_HIT);
            hud.flash();
            if (stats.damage(damage)) {
                died();
            }
        }
        hud.update(stats, weapons);
        hudChanged = true;
        doors.tick(activate);
        if (world.revision() != builtRevision) {
            rebuild();                 // le monde a changé : la géométrie suit
        }
        // The weapon in hand is stored in stats before the result is reported.
        if (doors.exitReached()) {
            stats.setWeaponInHand(weapons.weapon());
            sounds.doorStopped();
            LevelResult result = new LevelResult(levelNumber, levelTime,
                    aliensTotal, aliensTotal - aliens.alive(),
                    secretsTotal, secretsTotal - world.secretsLeft(),
                    goldTotal, goldTotal - world.goldLeft());
            // Reported through the queue, after this update; finished keeps vblLogic from
            // reporting again.
            getApplication().enqueue(() -> onFinished.accept(result));
            finished = true;
        }
    }

    /** Mouvement horizontal de la souris non encore consommé (en pixels). */
    private double mouseTurn;

    /** Découpe « action:durée,action:durée… » ; durée par défaut : une VBL. */
    private static ArrayDeque<String[]> parseScript(String text) {
        ArrayDeque<String[]> steps = new ArrayDeque<>();
        if (text != null) {
            for (String step : text.split(",")) {
                String[] parts = step.trim().split(":");
                steps.add(new String[] {parts[0], parts.length > 1 ? parts[1] : "1"});
            }
        }
        return steps;
    }

    private void playScript() {
        if (script.isEmpty()) {
            return;
        }
        // Every VBL the step rewrites the movement flags, so keyboard input is overridden while a
        // script runs.
        String[] step = script.peek();
        forward = "avancer".equals(step[0]);
        back = "reculer".equals(step[0]);
        left = "gauche".equals(step[0]);
        right = "droite".equals(step[0]);
        activate = "espace".equals(step[0]);
        fire = "tirer".equals(step[0]);
        tab = "carte".equals(step[0]);
        pendingKey = step[0].matches("f[1-7]") ? step[0].charAt(1) - '0' : -1;
        // Only on the first VBL of the step, and only while alive.
        if ("mourir".equals(step[0]) && dying < 0 && scriptFrames == 0
                && stats.damage(999)) {
            died();
        }
        if (step[0].startsWith("arme")) {
            // "arme3" selects weapon index 2.
            weapons.select(Integer.parseInt(step[0].substring(4)) - 1);
        }
        run = "courir".equals(step[0]);
        // Running always moves forward.
        forward |= run;

        if (++scriptFrames >= Integer.parseInt(step[1])) {
            script.poll();
            scriptFrames = 0;
            // Once the script ends the flags are cleared, so no action stays held.
            if (script.isEmpty()) {
                tab = false;
                fire = false;
                run = false;
                activate = false;
                right = false;
                left = false;
                back = false;
                forward = false;
            }
        }
    }

    /**
     * Le joueur meurt : début de l'animation de mort, que
     * {@link #deathStep()} fait avancer à chaque VBL.
     */
    private void died() {
        dying = 0;
        fireReleased = false;
        sounds.stopAll();
    }

    private void deathStep() {
        dying++;
        // The red ramps up over 64 VBL (1.28 s). From then on the lives count is shown, unless the
        // game is over.
        int red = Math.min(64, dying);
        boolean over = stats.gameOver();
        hud.death(red, dying >= 64 && !over ? stats.get(Stats.LIVES) : -1);
        hud.update(stats, weapons);
        hudChanged = true;
        if (dying < 64) {
            return;
        }
        // plus de vie : fin de partie
        if (over) {
            System.out.println("Plus de vie : fin de partie.");
            finished = true;
            getApplication().enqueue(onGameOver);
            return;
        }
        // il faut relâcher puis presser le tir pour repartir
        boolean pressed = fire || mouseFire;
        if (!pressed) {
            fireReleased = true;
            return;
        }
        if (!fireReleased) {
            return;
        }
        dying = -1;
        hud.death(0, -1);
        stats.revive();
        aliens.clearShots();
        // On revival, weapons 0 and 5 are replaced: by 2 if stats value 4 is nonzero, else by 1.
        if (weapons.weapon() == Weapons.FIST || weapons.weapon() == Weapons.CHAINSAW) {
            weapons.select(stats.get(Stats.ROLLING) != 0 ? Weapons.ROLLING : Weapons.PISTOL);
        }
        spawn();
    }

    private void pickUp(int cell) {
        int type = world.item(cell);
        if (type == 0) {
            return;
        }
        int sound = stats.pickUp(type, taken);
        if (sound != 0) {
            sounds.play(sound);
        }
        // Only a taken item leaves the world and the scene; otherwise it stays in place.
        if (taken[0]) {
            // l'arme éventuellement ramassée passe en main
            weapons.select(stats.takePickedWeapon());
            world.removeItem(cell);
            objects.remove(cell);
            // trace de diagnostic
            System.out.printf("Ramasse %s : sante %d, vies %d, munitions %d/%d/%d, bouclier %d%n",
                    Level.OBJECT_NAMES[type], stats.get(Stats.HEALTH), stats.get(Stats.LIVES),
                    stats.get(Stats.AMMO_1), stats.get(Stats.AMMO_2), stats.get(Stats.AMMO_3),
                    stats.get(Stats.SHIELD));
        }
    }

    private boolean forward;
    private boolean back;
    private boolean left;
    private boolean right;
    private boolean strafeLeft;
    private boolean strafeRight;
    private boolean run;
    private boolean mouseForward;

    /**
     * Cadre la vue 3D dans le rectangle du HUD selon la taille d'écran
     * (0-3) et règle le frustum : l'horizon reste au centre vertical du
     * rectangle.
     */
    private void frame(Camera cam) {
        int w = cam.getWidth();
        int h = cam.getHeight();
        float[] r = hudView.rectangle(w, h);
        // largeur en colonnes et lignes haute/basse de la vue, par taille
        int[] columns = { 92, 76, 60, 40 };
        int[][] rows = { { -64, 63 }, { -54, 63 }, { -50, 55 }, { -45, 50 } };
        // Out-of-range sizes are clamped to 0-3.
        int size = Math.max(0, Math.min(3, screenSize));
        float widthFraction = columns[size] / 92f;
        // Rows run from -64 to 63 around the horizon, and (64 + row) / 128 turns them into
        // fractions from the top. Size 3 gives top 19/128, bottom 115/128 and a width of 40/92 of
        // the rectangle; size 0 fills it.
        float top = (64 + rows[size][0]) / 128f;
        float bottom = (64 + rows[size][1] + 1) / 128f;
        float vx = r[0] + r[2] * (1 - widthFraction) / 2;
        float vw = r[2] * widthFraction;
        // jME viewports count from the bottom, hence 1 − fraction.
        float vyTop = r[1] + r[3] * (1 - top);
        float vyBottom = r[1] + r[3] * (1 - bottom);
        // FilterPostProcessor reads the viewport only in initialize, and its reshape and render put
        // that one back on the camera: a new rectangle initializes it again.
        boolean moved = cam.getViewPortLeft() != vx / w || cam.getViewPortRight() != (vx + vw) / w
                || cam.getViewPortBottom() != vyBottom / h || cam.getViewPortTop() != vyTop / h;
        cam.setViewPort(vx / w, (vx + vw) / w,
                vyBottom / h, vyTop / h);
        if (moved && postProcessor.isInitialized()) {
            Application app = getApplication();
            postProcessor.initialize(app.getRenderManager(), app.getViewPort());
        }
        // Le frustum est découpé dans celui du rectangle entier : réduire
        // la vue ne change pas l'échelle de l'image.
        float fov = Float.parseFloat(System.getProperty("fears.fov",
                String.valueOf(DEFAULT_FOV)));
        float halfHeight = (float) Math.tan(Math.toRadians(fov / 2));
        float near = 0.02f;
        // Pixels to near-plane units, taken from the full rectangle height. The field of view
        // always spans the full rectangle, and smaller sizes only crop it.
        float scale = near * halfHeight / (r[3] / 2);
        float horizon = r[1] + r[3] / 2;
        float centerX = r[0] + r[2] / 2;
        cam.setFrustum(near, 12f,
                (vx - centerX) * scale, (vx + vw - centerX) * scale,
                (vyTop - horizon) * scale, (vyBottom - horizon) * scale);
        // The dithering filter can also be forced on by the fears.chunky property.
        chunky.setEnabled(dithering || CHUNKY_ALWAYS);
        chunky.configure(vw, vyTop - vyBottom, r[2] / Hud.WIDTH * 2,
                r[3] / Hud.HEIGHT, dithering);
        hudView.layout(w, h);
    }

    private void placeCamera() {
        placeCamera(1);
    }

    private void placeCamera(double t) {
        if (player == null) {
            return;
        }
        if (!viewKnown) {
            resetView();
        }
        Camera cam = getApplication().getCamera();
        double[] p = previousView;
        double[] c = currentView;
        // World units are divided by 64 for the scene; eye height is scaled by 0.16 and negated.
        float x = (float) ((p[0] + (c[0] - p[0]) * t) / 64.0);
        float z = (float) ((p[1] + (c[1] - p[1]) * t) / 64.0);
        // hauteur des yeux, à l'échelle de la scène
        float y = (float) -((p[2] + (c[2] - p[2]) * t) * LevelMesh.HEIGHT_UNIT);
        cam.setLocation(new Vector3f(x, y, z));
        // Shortest signed turn between the two snapshots, in [-180, 180), so the camera never
        // spins the long way round. From 350° to 10° it gives (10 − 350 + 540) % 360 − 180 = 20.
        // The +540 keeps the left operand positive for angles within one turn, because Java's %
        // takes the sign of the dividend.
        double turn = ((c[3] - p[3] + 540) % 360) - 180;
        double a = Math.toRadians(p[3] + turn * t);
        cam.lookAtDirection(new Vector3f((float) -Math.sin(a), 0, (float) Math.cos(a)),
                Vector3f.UNIT_Y);
    }

    @Override
    public void onKeyEvent(KeyInputEvent event) {
        if (event.isRepeating()) {
            // la répétition automatique est ignorée
            return;
        }
        boolean pressed = event.isPressed();
        switch (event.getKeyCode()) {
            case KeyInput.KEY_UP, KeyInput.KEY_W, KeyInput.KEY_Z -> forward = pressed;
            case KeyInput.KEY_DOWN, KeyInput.KEY_S -> back = pressed;
            case KeyInput.KEY_LEFT -> left = pressed;
            case KeyInput.KEY_RIGHT -> right = pressed;
            case KeyInput.KEY_LSHIFT, KeyInput.KEY_RSHIFT -> run = pressed;
            case KeyInput.KEY_SPACE -> activate = pressed;
            case KeyInput.KEY_LCONTROL, KeyInput.KEY_RCONTROL -> fire = pressed;
            case KeyInput.KEY_Q, KeyInput.KEY_A -> strafeLeft = pressed;
            case KeyInput.KEY_D -> strafeRight = pressed;
            case KeyInput.KEY_TAB -> tab = pressed;
            // KEY_1 to KEY_6 are consecutive codes, giving weapon indices 0-5.
            case KeyInput.KEY_1, KeyInput.KEY_2, KeyInput.KEY_3, KeyInput.KEY_4,
                    KeyInput.KEY_5, KeyInput.KEY_6 -> {
                if (pressed) {
                    weapons.select(event.getKeyCode() - KeyInput.KEY_1);
                }
            }
            case KeyInput.KEY_F1, KeyInput.KEY_F2, KeyInput.KEY_F3, KeyInput.KEY_F4,
                    KeyInput.KEY_F5, KeyInput.KEY_F6, KeyInput.KEY_F7 -> {
                // F1 to F7 are consecutive codes, giving 1-7.
                int number = event.getKeyCode() - KeyInput.KEY_F1 + 1;
                if (pressed) {
                    pendingKey = number;
                } else if (pendingKey == number) {
                    pendingKey = -1;
                }
            }
            case KeyInput.KEY_ESCAPE -> {
                if (pressed) {
                    getApplication().enqueue(onQuit);
                }
            }
            default -> {
            }
        }
    }

    /** Mouvement horizontal de la souris : accumulé, consommé à chaque VBL. */
    @Override
    public void onMouseMotionEvent(MouseMotionEvent event) {
        mouseTurn += event.getDX();
    }

    @Override
    public void onMouseButtonEvent(MouseButtonEvent event) {
        if (event.getButtonIndex() == MouseInput.BUTTON_RIGHT) {
            mouseForward = event.isPressed();
        } else if (event.getButtonIndex() == MouseInput.BUTTON_LEFT) {
            mouseFire = event.isPressed();
        }
    }

    @Override public void beginInput() {
    }

    @Override
    public void endInput() {
    }

    @Override
    public void onJoyAxisEvent(JoyAxisEvent event) {
    }

    @Override
    public void onJoyButtonEvent(JoyButtonEvent event) {
    }

    @Override public void onTouchEvent(TouchEvent event) {
    }
}
