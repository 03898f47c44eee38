/*
 * Shows a fixed 320×256 picture that fades in over 32 frames. It stays lit until fire is pressed,
 * then fades out over 32 frames. Each `tick` picks a brightness from 0 to 32 from the two counters
 * and scales every channel by that level over 32. `setFire` must come before `tick` for a press to
 * count on that frame.
 */
package fears.menu;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * L'écran de fin de partie : une image fixe qui apparaît en fondu, puis
 * s'éteint en fondu au premier appui sur le bouton de tir.
 */
public final class GameOverScreen implements Scene {

    public static final int WIDTH = 320;
    public static final int HEIGHT = 256;

    static final int STEPS = 32;

    private final int[] image;
    private final int[] frame = new int[WIDTH * HEIGHT];
    private int fadeIn;
    /**
     * -1 means the fade-out has not started.
     */
    private int fadeOut = -1;
    private boolean fire;

    public GameOverScreen(Path resources) throws IOException {
        BufferedImage picture = ImageIO
            .read(resources.resolve("gameover").resolve("game_over_320x256.png").toFile());
        if (picture == null) {
            throw new IOException("image de game over illisible");
        }
        image = picture.getRGB(0, 0, WIDTH, HEIGHT, null, 0, WIDTH);
    }

    public boolean finished() {
        return fadeOut >= STEPS;
    }

    @Override
    public int width() {
        return WIDTH;
    }

    @Override
    public int height() {
        return HEIGHT;
    }

    @Override
    public float pixelAspect() {
        return 1;
    }

    @Override
    public int[] frame() {
        return frame;
    }

    @Override
    public void setFire(boolean pressed) {
        fire = pressed;
    }

    @Override
    public void tick() {
        int level;
        if (fadeOut >= 0) {
            fadeOut++;
            // fadeOut 1 gives level 31, and 32 gives level 0, at which point `finished` is true.
            level = Math.max(0, STEPS - fadeOut);
        } else if (fadeIn < STEPS) {
            fadeIn++;
            level = fadeIn;
        } else {
            level = STEPS;
            // Le fondu de sortie attend un appui sur le tir.
            if (fire) {
                // A press is only checked once the picture is fully lit, so presses during the
                // fade-in are ignored.
                fadeOut = 0;
            }
        }
        for (int i = 0; i < frame.length; i++) {
            int c = image[i];
            // A channel of 200 at level 16 becomes 200*16/32 = 100.
            int r = ((c >> 16) & 0xff) * level / STEPS;
            int g = ((c >> 8) & 0xff) * level / STEPS;
            int b = (c & 0xff) * level / STEPS;
            frame[i] = r << 16 | g << 8 | b;
        }
    }
}
