package fears.game;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.control.BillboardControl;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture2D;

import fears.engine.EngineData;
import fears.engine.LevelMesh;
import fears.engine.World;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Les objets de la carte, en sprites toujours tournes vers la camera
 * (billboard sur l'axe vertical). Les sprites viennent du
 * {@link EngineData#object catalogue d'objets} ; un objet sort de la scene
 * quand il est retire de sa case.
 */
final class ObjectView {

    private final Node node = new Node("objets");
    private final Map<Integer, Node> byCell = new HashMap<>();

    ObjectView(AssetManager assets, World world, EngineData data, Path images) throws IOException {
        // Un materiau par image de sprite, partage entre les objets qui l'utilisent.
        Map<Integer, Material> materials = new HashMap<>();
        // La carte fait 64 x 64 cases.
        for (int cell = 0; cell < 4096; cell++) {
            int type = world.item(cell);
            EngineData.ObjectSprite sprite = data.object(type);
            // Cells whose item type has no sprite in the catalogue get no node.
            if (sprite == null) {
                continue;
            }
            Material material = materials.get(sprite.image());
            if (material == null) {
                Texture2D texture = Textures.load(
                        images.resolve(String.format("%02d.png", sprite.image())));
                material = new Material(assets, "Fears/Shaders/Sprite.j3md");
                material.setTexture("ColorMap", texture);
                materials.put(sprite.image(), material);
            }
            // The scale is 24/129 world units per catalogue pixel, so a sprite 129 pixels wide is
            // 24 units wide.
            float width = (float) (sprite.width() * WIDTH_PER_W);
            // Hauteur : 0,16 unite du monde par pixel du catalogue.
            float height = (float) (sprite.height() * LevelMesh.HEIGHT_UNIT);
            // Stalactites are placed from the ceiling height of their cell; all other objects are
            // placed from the floor height.
            int reference = type == STALACTITE
                    ? world.ceiling(cell) : world.floor(cell);
            // With a reference of 10 and dy of 0: (10 - 2.746582) x -0.16 gives about -1.16.
            float center = (float) ((reference - CENTER_OFFSET + sprite.dy() / 16.0)
                    * -LevelMesh.HEIGHT_UNIT);
            Geometry quad = new Geometry("objet " + type, new Quad(width, height));
            quad.setMaterial(material);
            // Le quad est centre sur son noeud.
            quad.setLocalTranslation(-width / 2f, -height / 2f, 0f);
            Node holder = new Node("case " + cell);
            holder.attachChild(quad);
            // Each cell is one world unit, and the object sits at its centre: cell 130 lies at x
            // 2.5, z 2.5.
            holder.setLocalTranslation(cell % World.SIZE + 0.5f, center,
                    cell / World.SIZE + 0.5f);
            BillboardControl billboard = new BillboardControl();
            // AxialY turns the sprite only around the vertical axis, so it stays upright.
            billboard.setAlignment(BillboardControl.Alignment.AxialY);
            holder.addControl(billboard);
            node.attachChild(holder);
            byCell.put(cell, holder);
        }
    }

    Node node() {
        return node;
    }

    /** L'objet de la case a disparu (pris ou detruit). */
    void remove(int cell) {
        // Removing an empty cell, or the same cell twice, does nothing.
        Node holder = byCell.remove(cell);
        if (holder != null) {
            holder.removeFromParent();
        }
    }

    /** Largeur d'un pixel du catalogue, en unites du monde. */
    static final float WIDTH_PER_W = 24f / 129f;
    /** Position verticale de reference d'un objet. */
    static final float CENTER_OFFSET = 2.746582F;
    /** Type de l'objet suspendu au plafond (stalactite). */
    static final int STALACTITE = 12;
}
