/*
 * Keeps one RGBA8 texture the size of a source screen and shows it on a GUI picture scaled to fit
 * the window. `fits` tells whether an existing view can be reused for a screen geometry. The
 * caller attaches the view to a GUI node, calls `layout` when the window may have changed, and
 * pushes each frame with `upload`. `layout` caches the window size it last handled and stores the
 * scales that `scaleX` and `scaleY` report. `attach` clears that cache, so the next `layout`
 * always recomputes.
 */
package fears.game;

import com.jme3.asset.AssetManager;
import com.jme3.scene.Node;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.ui.Picture;
import com.jme3.util.BufferUtils;

import java.nio.ByteBuffer;

/**
 * Un écran d'origine vu comme une image plaquée : une image RGBA d'une texture
 * 2D, étalée sur un Picture du GUI, avec un filtrage au plus proche (le pixel
 * d'origine reste un pixel net).
 */
final class ScreenView {

    private final int width;
    private final int height;
    private final float pixelAspect;
    private final boolean transparent;
    private final ByteBuffer pixels;
    private final Image image;
    private final Texture2D texture;

    private Picture picture;

    private float scaleX = 1f;
    private float scaleY = 1f;

    /**
     * Packed window size of the last `layout`; -1 forces the next call to run.
     */
    private int laidOutFor = -1;

    ScreenView(int width, int height, float pixelAspect) {
        this(width, height, pixelAspect, false);
    }

    ScreenView(int width, int height, float pixelAspect, boolean transparent) {
        this.transparent = transparent;
        this.width = width;
        this.height = height;
        this.pixelAspect = pixelAspect;
        // Four bytes per pixel, in the order `upload` writes them.
        pixels = BufferUtils.createByteBuffer(width * height * 4);
        image = new Image(Image.Format.RGBA8, width, height, pixels, ColorSpace.sRGB);
        texture = new Texture2D(image);
        texture.setMagFilter(Texture.MagFilter.Nearest);
        texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
    }

    boolean fits(int w, int h, float pixelAspect) {
        return width == w && height == h && this.pixelAspect == pixelAspect;
    }

    void attach(Node gui, AssetManager assets) {
        if (picture == null) {
            picture = new Picture("ecran");
            // The transparent flag decides whether the picture is drawn with alpha blending.
            picture.setTexture(assets, texture, transparent);
        }
        gui.attachChild(picture);
        // The window may have changed while the view was detached, so the cached size is cleared.
        laidOutFor = -1;
    }

    void detach() {
        if (picture != null) {
            picture.removeFromParent();
        }
    }

    /** Cale l'image entière dans la fenêtre, au ratio des pixels, sans déformer. */
    void layout(int windowWidth, int windowHeight) {
        // Packs both sizes into one int: 1280×720 gives 1280*65536+720 = 83886800, distinct for
        // heights below 65536.
        int key = windowWidth * 65536 + windowHeight;
        if (picture == null || key == laidOutFor) {
            return;
        }
        laidOutFor = key;
        float displayHeight = height * pixelAspect;
        // The screen is fitted at its displayed height. For 640×256 with pixelAspect 2 in
        // 1280×720, displayHeight is 512 and scale = min(2, 1.40625) = 1.40625, so w = 900 and h =
        // 720 at (190, 0).
        float scale = Math.min((float) windowWidth / width, (float) windowHeight / displayHeight);
        float w = width * scale;
        float h = displayHeight * scale;
        picture.setWidth(w);
        picture.setHeight(h);
        picture.setPosition((windowWidth - w) / 2f, (windowHeight - h) / 2f);
        scaleX = scale;
        // A source row covers scale times pixelAspect window pixels (2.8125 in the example above).
        scaleY = scale * pixelAspect;
    }

    /** Le rectangle de l'écran dans la fenêtre, pour placer en surimpression. */
    float[] rectangle(int windowWidth, int windowHeight) {
        // Same arithmetic as `layout`, but it needs no attached picture and changes no state.
        float displayHeight = height * pixelAspect;
        float scale = Math.min((float) windowWidth / width, (float) windowHeight / displayHeight);
        float w = width * scale;
        float h = displayHeight * scale;
        return new float[] {(windowWidth - w) / 2f, (windowHeight - h) / 2f, w, h};
    }

    /** Pixels d'écran par pixel d'origine, en largeur. */
    float scaleX() {
        return scaleX;
    }

    /** Pixels d'écran par pixel d'origine, en hauteur. */
    float scaleY() {
        return scaleY;
    }

    void upload(int[] rgb) {
        pixels.clear();
        // Rows are written last to first so that row 0 of rgb appears at the top of the picture,
        // since jME images start at the bottom row. rgb must hold width*height pixels.
        for (int y = height - 1; y >= 0; y--) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int c = rgb[row + x];
                // Takes R, G, B from a packed 0xAARRGGBB value, with alpha from the top byte only
                // for transparent views. For example, 0x80FF0000 gives FF 00 00 80.
                pixels.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put(transparent ? (byte) (c >>> 24) : (byte) 0xff);
            }
        }
        // flip limits the buffer to the bytes written, and setUpdateNeeded makes the renderer
        // upload them again.
        pixels.flip();
        image.setData(pixels);
        image.setUpdateNeeded();
    }
}
