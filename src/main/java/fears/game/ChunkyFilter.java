package fears.game;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.Vector2f;
import com.jme3.post.Filter;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;

/**
 * <strong>Les effets CHUNKY comme filtre de post-traitement</strong>,
 * branche sur le rendu de la scene 3D : rechantillonnage lores
 * ({@code lores}), trait de ligne raster ({@code line}) et dithering.
 */
final class ChunkyFilter extends Filter {

    private Material material;
    /**
     * These defaults hold until configure is called: a 320 by 256 view, a lores pixel and raster
     * line of 1, and no dithering.
     */
    private final Vector2f viewSize = new Vector2f(320, 256);
    private float lores = 1;
    private float line = 1;
    private boolean dither;

    ChunkyFilter() {
        super("chunky");
    }

    @Override
    protected void initFilter(AssetManager manager, RenderManager renderManager, ViewPort vp,
            int w, int h) {
        material = new Material(manager, "Fears/Shaders/Chunky.j3md");
        apply();
    }

    @Override
    protected Material getMaterial() {
        return material;
    }

    /**
     * Les reglages : taille de la vue, taille du pixel lores, hauteur de
     * ligne raster et dithering.
     */
    void configure(float width, float height, float loresPixel, float rasterLine, boolean dithering) {
        viewSize.set(width, height);
        lores = loresPixel;
        line = rasterLine;
        dither = dithering;
        apply();
    }

    private void apply() {
        // configure may run before initFilter creates the material. The values are kept in fields
        // and pushed by the apply call in initFilter.
        if (material == null) {
            return;
        }
        material.setVector2("ViewSize", viewSize);
        material.setFloat("Lores", lores);
        material.setFloat("Line", line);
        material.setBoolean("Dither", dither);
    }
}
