package fears.extract;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Rendu commun des données graphiques en PNG (palettes couleur 4 bits Amiga
 *  $0RGB, planches de tuiles). */
final class Images {
    private Images() {}

    /** Palette Amiga 12 bits ($0RGB) dans un tableau de 256 entrées. */
    static int[] rgb4Palette(byte[] d, int off, int count) {
        int[] p = new int[256];
        for (int i = 0; i < count; i++) {
            int c = Be.u16(d, off + 2 * i);
            // Multiplying by 17 spreads 0–15 over 0–255: $0F80 gives r 255, g 136, b 0.
            int r = ((c >> 8) & 15) * 17, g = ((c >> 4) & 15) * 17, b = (c & 15) * 17;
            // Entries from count to 255 stay black.
            p[i] = (r << 16) | (g << 8) | b;
        }
        return p;
    }

    /** Palette niveaux de gris. */
    static int[] grayPalette(int levels) {
        int[] p = new int[256];
        // Math.max keeps levels of 0 or 1 from dividing by zero. Indices at or above levels are
        // clamped to white: with 16 levels, index 15 is 255.
        for (int i = 0; i < 256; i++) { int v = Math.min(255, i * 255 / Math.max(1, levels - 1)); p[i] = (v << 16) | (v << 8) | v; }
        return p;
    }

    /** Image indexée 8 bits ; transparent0=true rend l'index 0 transparent. */
    static BufferedImage indexed(int w, int h, int[] pal, boolean transparent0) {
        byte[] r = new byte[256], g = new byte[256], b = new byte[256], a = new byte[256];
        for (int i = 0; i < 256; i++) {
            r[i] = (byte) (pal[i] >> 16); g[i] = (byte) (pal[i] >> 8); b[i] = (byte) pal[i];
            // Index 0 gets alpha 0 only when transparent0 is set; every other entry is opaque.
            a[i] = (byte) (transparent0 && i == 0 ? 0 : 255);
        }
        var cm = new IndexColorModel(8, 256, r, g, b, a);
        return new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
    }

    /** Copie un bloc w*h d'indices octet à partir de off dans src (ligne à ligne). */
    static void blit(BufferedImage img, byte[] src, int off, int w, int h, int x, int y) {
        var raster = img.getRaster();
        int[] row = new int[w];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int k = off + j * w + i;
                // Bytes past the end of src read as index 0, so a short buffer still fills the
                // whole block.
                row[i] = k < src.length ? src[k] & 0xFF : 0;
            }
            raster.setPixels(x, y + j, w, 1, row);
        }
    }

    /** Blit en colonnes (colonne par colonne, w pixels de large, h pixels de haut). */
    static void blitColumns(BufferedImage img, byte[] src, int off, int w, int h, int x, int y) {
        var raster = img.getRaster();
        for (int i = 0; i < w; i++)
            for (int j = 0; j < h; j++) {
                // Source is column-major, and each column holds h consecutive bytes.
                int k = off + i * h + j;
                raster.setSample(x + i, y + j, 0, k < src.length ? src[k] & 0xFF : 0);
            }
    }

    static void write(BufferedImage img, Path p) throws IOException {
        ImageIO.write(img, "png", p.toFile());
    }

    /** Planche de tuiles : count tuiles de tile×tile en grille de cols. */
    static BufferedImage tileSheet(byte[] src, int off, int count, int tile, int cols, int[] pal, boolean transparent0) {
        // Rows round up: 10 tiles in 4 columns take 3 rows, and the unused cells stay index 0.
        int rows = (count + cols - 1) / cols;
        var img = indexed(cols * tile, rows * tile, pal, transparent0);
        for (int t = 0; t < count; t++) {
            // Each tile is tile×tile consecutive bytes, laid out left to right, then top to
            // bottom.
            blit(img, src, off + t * tile * tile, tile, tile, (t % cols) * tile, (t / cols) * tile);
        }
        return img;
    }
}
