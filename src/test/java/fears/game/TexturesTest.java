/*
 * Checks two Textures helpers against small PNGs written to a JUnit temporary directory:
 * dominantColor must pick the colour that covers the most pixels, and load must flip rows, keep
 * alpha, or throw IOException for a missing file.
 */
package fears.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TexturesTest {

    @Test
    void dominantColorIsTheMostCoveringOneAndTiesGoToTheFirstMet(@TempDir Path dir) throws IOException {
        BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        // Read row by row, 0x102030 and green cover three pixels each and red covers two, so the
        // tie is settled by which colour appears first.
        int[] pixels = {0x102030, 0xFF0000, 0xFF0000, 0x00FF00, 0x00FF00, 0x00FF00, 0x102030, 0x102030};
        img.setRGB(0, 0, 4, 2, pixels, 0, 4);
        Path file = dir.resolve("mur.png");
        ImageIO.write(img, "png", file.toFile());
        // Trois gris foncés, trois verts : le premier rencontré ligne à ligne l'emporte.
        assertEquals(0x102030, Textures.dominantColor(file));
        // Turning a red pixel green gives green four pixels against three.
        img.setRGB(1, 0, 0x00FF00);
        ImageIO.write(img, "png", file.toFile());
        assertEquals(0x00FF00, Textures.dominantColor(file));
    }

    @Test
    void loadPutsThePictureUprightAndRefusesAMissingFile(@TempDir Path dir) throws IOException {
        BufferedImage img = new BufferedImage(1, 2, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0xFFFF0000);
        img.setRGB(0, 1, 0x000000FF);
        Path file = dir.resolve("sprite.png");
        ImageIO.write(img, "png", file.toFile());
        // Bytes 0-3 hold the bottom pixel and bytes 4-7 the top one, read here as red, green,
        // blue, alpha.
        var data = Textures.load(file).getImage().getData(0);
        // La première ligne de la texture est le bas de l'image (v = 0), transparence gardée.
        assertEquals(0, data.get(0) & 0xFF);
        assertEquals(0xFF, data.get(2) & 0xFF);
        assertEquals(0, data.get(3) & 0xFF);
        assertEquals(0xFF, data.get(4) & 0xFF);
        assertEquals(0xFF, data.get(7) & 0xFF);
        assertThrows(IOException.class, () -> Textures.load(dir.resolve("absent.png")));
    }
}
