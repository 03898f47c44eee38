package fears.game;

import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture2D;

import fears.engine.Aliens;
import fears.engine.LevelMesh;
import fears.engine.World;

import java.util.ArrayList;
import java.util.List;

/**
 * <strong>Les extraterrestres en 3D</strong> : un plan camera-aligne par
 * alien, habille de son image courante, plus un plan par projectile.
 */
final class AlienView {

    private final Node node = new Node("aliens");
    private final com.jme3.asset.AssetManager assets;
    private final World world;
    private final Aliens aliens;

    /** Images d'alien : set -> un {@link Material} par image PNG. */
    private final Material[][] alienMaterials = new Material[3][];
    /**
     * Images d'objets (projectiles) : chargees a la demande.
     */
    private final java.util.Map<Integer, Material> objectMaterials = new java.util.HashMap<>();
    private final java.nio.file.Path objectImages;

    /** Un plan camera-aligne par alien ; projectiles repeuples a chaque image. */
    private final List<Node> alienNodes = new ArrayList<>();
    private final List<Node> shotNodes = new ArrayList<>();

    /**
     * sets needs at least three entries, one sprite-set number for each set index 0 to 2. An
     * alien's set field indexes alienMaterials directly.
     */
    AlienView(com.jme3.asset.AssetManager assets, World world, Aliens aliens, int[] sets,
            java.nio.file.Path sprites, java.nio.file.Path objectImages) throws java.io.IOException {
        this.assets = assets;
        this.world = world;
        this.aliens = aliens;
        this.objectImages = objectImages;
        for (int s = 0; s < 3; s++) {
            var dir = spriteDirectory(sprites, sets[s]);
            java.util.List<Material> mats = new java.util.ArrayList<>();
            // Un jeu utilise par un type translucide est rendu en additif.
            boolean translucent = translucentSet(aliens, s);
            // Frames are read as 00.png, 01.png and so on. Loading stops at the first missing
            // number, so a gap hides every later frame. A missing directory gives an empty set.
            for (int i = 0; dir != null && java.nio.file.Files.isRegularFile(dir.resolve(
                    "%02d.png".formatted(i))); i++) {
                var m = material(fears.game.Textures.load(dir.resolve("%02d.png".formatted(i))));
                if (translucent) {
                    m.setBoolean("Translucent", true);
                    // Additive blending with depth writes off: translucent sprites only add light
                    // and do not block sprites drawn after them.
                    m.getAdditionalRenderState()
                            .setBlendMode(com.jme3.material.RenderState.BlendMode.Additive);
                    m.getAdditionalRenderState().setDepthWrite(false);
                }
                mats.add(m);
            }
            alienMaterials[s] = mats.toArray(Material[]::new);
        }
        // There is one billboard per alien, in list order. update pairs them by index, so the
        // alien list must keep the same size and order afterwards.
        for (var a : aliens.aliens()) {
            var g = billboard("alien " + a.number);
            node.attachChild(g);
            alienNodes.add(g);
        }
    }

    /** Vrai si un alien de type translucide utilise ce jeu. */
    private static boolean translucentSet(Aliens aliens, int set) {
        return aliens.aliens().stream().anyMatch(a -> a.set == set && a.type.translucent());
    }

    /**
     * Le repertoire des images d'un jeu (nom finissant par {@code _setNN}),
     * ou {@code null} s'il manque.
     */
    private static java.nio.file.Path spriteDirectory(java.nio.file.Path sprites, int set)
            throws java.io.IOException {
        // Set 3 gives the suffix _set03. If several directories match, the first one in
        // directory-stream order wins, and that order is not fixed.
        String suffix = "_set%02d".formatted(set);
        try (var dirs = java.nio.file.Files.newDirectoryStream(sprites)) {
            for (var d : dirs) {
                if (java.nio.file.Files.isDirectory(d) && d.getFileName().toString()
                                .endsWith(suffix)) {
                    return d;
                }
            }
        }
        System.err.println("AVERTISSEMENT : images du jeu d'aliens " + set + " introuvables");
        return null;
    }

    private Material material(Texture2D texture) {
        Material m = new Material(assets, "Fears/Shaders/Sprite.j3md");
        m.setTexture("ColorMap", texture);
        return m;
    }

    /**
     * Le materiau d'une image d'objet : chargee a la demande, gardee.
     */
    private Material objectMaterial(int image) {
        // An IOException becomes an unchecked IllegalStateException. computeIfAbsent records
        // nothing when its function throws, so the load is tried again on the next request.
        return objectMaterials.computeIfAbsent(image, i -> {
            try {
                return material(fears.game.Textures.load(objectImages.resolve(
                        "%02d.png".formatted(i))));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Le plan unite centre, camera-aligne sur l'axe vertical. */
    private static Node billboard(String name) {
        var node = new Node(name);
        var g = new Geometry(name, new Quad(1, 1));
        // This offset centers the unit quad on the node, which the billboard control rotates
        // about. place later replaces it with the scaled offset.
        g.setLocalTranslation(-0.5f, -0.5f, 0);
        node.attachChild(g);
        var billboard = new com.jme3.scene.control.BillboardControl();
        billboard.setAlignment(com.jme3.scene.control.BillboardControl.Alignment.AxialY);
        node.addControl(billboard);
        return node;
    }

    Node node() {
        return node;
    }

    /**
     * Met les plans aux positions interpolees de la frame, habillés de leur
     * image courante.
     */
    void update(double t) {
        var list = aliens.aliens();
        for (int i = 0; i < list.size(); i++) {
            var a = list.get(i);
            var billboard = alienNodes.get(i);
            var mats = alienMaterials[a.set];
            int image = a.image();
            if (mats.length == 0) {
                // Pas d'images pour ce jeu : masque.
                billboard.setCullHint(com.jme3.scene.Spatial.CullHint.Always);
                continue;
            }
            Geometry g = (Geometry) billboard.getChild(0);
            // An image index past the last frame is clamped to the last one. With 5 frames, image
            // 7 shows 04.png.
            var mat = mats[Math.min(image, mats.length - 1)];
            g.setMaterial(mat);
            // Translucide => bucket transparent.
            g.setQueueBucket(mat.getParam("Translucent") != null
                    ? com.jme3.renderer.queue.RenderQueue.Bucket.Transparent
                    : com.jme3.renderer.queue.RenderQueue.Bucket.Inherit);

            double[] display = a.display();
            float w = (float) (display[0] * Aliens.UNITS_PER_W / 64.0);
            float h = (float) (display[1] * LevelMesh.HEIGHT_UNIT);
            // Centre vertical : sol de la cellule, moins la hauteur de l'oeil,
            // plus le decalage propre a l'image.
            double center = world.floor(a.cell()) - ObjectView.CENTER_OFFSET + display[2];
            place(billboard, g, a.x(t), a.y(t), center, w, h);
        }

        // Projectiles : repeuples a chaque image.
        for (var s : shotNodes) {
            // Every shot node is detached, and only the first shots.size() are reattached below.
            // The pool only grows, so surplus nodes stay detached.
            s.removeFromParent();
        }
        var shots = aliens.shots();
        while (shotNodes.size() < shots.size()) {
            shotNodes.add(billboard("projectile"));
        }
        for (int i = 0; i < shots.size(); i++) {
            var shot = shots.get(i);
            var billboard = shotNodes.get(i);
            var g = (Geometry) billboard.getChild(0);
            g.setMaterial(objectMaterial(shot.image));
            float w = (float) (shot.width * Aliens.UNITS_PER_W / 64.0);
            float h = (float) (shot.height * LevelMesh.HEIGHT_UNIT);
            place(billboard, g, shot.x(t), shot.y(t), shot.h(t), w, h);
            node.attachChild(billboard);
        }
    }

    /**
     * Taille et position d'un plan : le quad est centre sur son noeud, place
     * a la hauteur de son centre.
     */
    private static void place(Node billboard, Geometry g, double x, double y, double centerHeight,
            float w, float h) {
        g.setLocalScale(w, h, 1);
        g.setLocalTranslation(-w / 2, -h / 2, 0);
        // World coordinates are divided by 64, so x = 96 gives 1.5 units. World y goes to the
        // scene's z axis, and height is negated onto the scene's y axis.
        billboard.setLocalTranslation((float) (x / 64.0),
                (float) (-centerHeight * LevelMesh.HEIGHT_UNIT), (float) (y / 64.0));
    }
}
