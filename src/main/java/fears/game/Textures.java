package fears.game;

import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Les PNG extraits vus par le jeu : textures RGBA à filtrage au plus proche,
 * pixels ARGB ou indices de palette ligne à ligne, couleur dominante.
 */
final class Textures {

    private Textures() {
    }

    /** Le PNG en texture RGBA (transparence gardée), filtrée au plus proche et répétée. */
    static Texture2D load(Path file) throws IOException {
        BufferedImage img = read(file);
        int w = img.getWidth();
        int h = img.getHeight();
        int[] argb = argb(img);
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        // Texture rows start at the bottom: the last PNG row goes first, so v = 1 is the top of
        // the picture, as LevelMesh and the sprite quads expect.
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                pixels.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
            }
        }
        pixels.flip();
        Texture2D texture = texture(new Image(Image.Format.RGBA8, w, h, pixels, ColorSpace.sRGB));
        // Les faces de LevelMesh et le défilement ont des v hors de 0..1 : la texture se répète.
        texture.setWrap(Texture.WrapMode.Repeat);
        return texture;
    }

    /** Pixels 0xAARRGGBB ligne à ligne (l'index 0 des images d'armes est transparent). */
    static int[] argb(Path file) throws IOException {
        return argb(read(file));
    }

    /** Indices de palette ligne à ligne. */
    static int[] indices(Path file) throws IOException {
        BufferedImage img = read(file);
        return img.getRaster().getSamples(0, 0, img.getWidth(), img.getHeight(), 0,
                new int[img.getWidth() * img.getHeight()]);
    }

    /** Texture d'une seule couleur 0xRRGGBB. */
    static Texture2D solid(int rgb) {
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        pixel.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 0xFF).flip();
        return texture(new Image(Image.Format.RGBA8, 1, 1, pixel, ColorSpace.sRGB));
    }

    /**
     * La couleur 0xRRGGBB qui couvre le plus de pixels ; à égalité, celle
     * que la lecture ligne à ligne rencontre la première.
     */
    static int dominantColor(Path file) throws IOException {
        int[] argb = argb(read(file));
        Map<Integer, Integer> counts = new HashMap<>();
        for (int c : argb) {
            counts.merge(c & 0xFFFFFF, 1, Integer::sum);
        }
        int best = argb[0] & 0xFFFFFF;
        for (int c : argb) {
            if (counts.get(c & 0xFFFFFF) > counts.get(best)) {
                best = c & 0xFFFFFF;
            }
        }
        return best;
    }

    private static BufferedImage read(Path file) throws IOException {
        BufferedImage img;
        try {
            img = ImageIO.read(file.toFile());
        } catch (IOException e) {
            throw new IOException("image illisible : " + file, e);
        }
        if (img == null) {
            throw new IOException("image illisible : " + file);
        }
        return img;
    }

    private static int[] argb(BufferedImage img) {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    private static Texture2D texture(Image image) {
        Texture2D texture = new Texture2D(image);
        texture.setMagFilter(Texture.MagFilter.Nearest);
        texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        return texture;
    }
}
