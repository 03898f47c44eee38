/*
 * Plays three boot screens in turn, each faded in and out by adding colour deltas read from the
 * program image. Each `tick` reads the current screen's 24-byte entry, advances a counter, applies
 * fade-in deltas, then later fade-out deltas, and moves to the next screen. It then redraws the
 * frame from the accumulated colours. After the third screen `finished` is true and `tick` does
 * nothing.
 */
package fears.menu;

import java.util.Arrays;

/**
 * La présentation de démarrage : trois écrans, chacun apparaissant puis
 * disparaissant par un fondu de palette lu dans la table du programme.
 */
public final class BootIntro implements Scene {

    public static final int WIDTH = 640;
    public static final int HEIGHT = 512;

    /** Adresse de la table des entrées de 24 octets de chaque écran. */
    static final int SCENES = 0x102a2;
    static final int SCENE_COUNT = 3;
    /** Durée d'un fondu, en images. */
    static final int FADE_STEPS = 64;

    /** Abscisse, ordonnée et limite basse de chaque écran. */
    private static final int[][] PLACE = {{112, 206, 304}, {224, 182, 310}, {128, 0, 512}};

    private final MenuAssets assets;
    private final LinkedImage program;
    private final int[] frame = new int[WIDTH * HEIGHT];
    /**
     * Accumulated 16-bit colour words, three per palette entry (R, G, B). They are never reset
     * between screens.
     */
    private final int[] color = new int[96];
    private int scene;
    private int counter;

    public BootIntro(MenuAssets assets) {
        this.assets = assets;
        this.program = assets.bootProgram;
    }

    public boolean finished() {
        return scene >= SCENE_COUNT;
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
    public void tick() {
        if (finished()) {
            return;
        }
        // Captured before scene can advance, so the frame that ends a screen still draws that
        // screen.
        int shown = scene;
        int entry = SCENES + 24 * scene;
        int fadeIn = program.u32(entry);
        int fadeOut = program.u32(entry + 4);
        // The table stores the word count minus one: 47 gives 48 words, which is 16 colours.
        int words = program.u32(entry + 8) + 1;
        int hold = program.u32(entry + 20) & 0xffff;
        counter++;
        // With hold = 200: frames 1 to 64 fade in, frames 65 to 199 hold, frames 200 to 263 fade
        // out, and frame 264 moves to the next screen with counter back at 0.
        if (counter <= FADE_STEPS) {
            add(fadeIn, words, 1);
        } else if (counter >= hold + FADE_STEPS) {
            scene++;
            counter = 0;
        } else if (counter >= hold) {
            add(fadeOut, words, -1);
        }
        compose(shown, words / 3);
    }

    private void add(int table, int words, int sign) {
        for (int i = 0; i < words; i++) {
            // Masking keeps 16-bit wraparound when a negative delta goes below zero.
            color[i] = (color[i] + sign * program.s16(table + 2 * i)) & 0xffff;
        }
    }

    private int rgb(int index) {
        // Bits 6 to 13 form the channel: 0x3FC0 gives 0xFF.
        int r = (color[3 * index] >> 6) & 0xff;
        int g = (color[3 * index + 1] >> 6) & 0xff;
        int b = (color[3 * index + 2] >> 6) & 0xff;
        return r << 16 | g << 8 | b;
    }

    private void compose(int shown, int colors) {
        int[] palette = new int[colors];
        for (int i = 0; i < colors; i++) {
            palette[i] = rgb(i);
        }
        Arrays.fill(frame, palette[0]);
        int[][] image = assets.bootImages[shown];
        int left = PLACE[shown][0];
        int top = PLACE[shown][1];
        int bottom = Math.min(PLACE[shown][2], HEIGHT);
        for (int y = 0; y < image.length && top + y < bottom; y++) {
            int row = (top + y) * WIDTH + left;
            for (int x = 0; x < image[y].length; x++) {
                int index = image[y][x];
                // Indices beyond this screen's colours leave the background colour.
                if (index < colors) {
                    frame[row + x] = palette[index];
                }
            }
        }
    }
}
