/*
 * Runs the end of the game in two phases on a 640×256 frame whose pixels are twice as tall as
 * wide. For 390 frames a script in a separately loaded program image places 64×64 tiles into a
 * 320-wide head buffer, which is shown with every pixel doubled horizontally. After that, a taller
 * strip scrolls up one line every second frame. New text rows and photos are drawn just below the
 * visible part, so they rise into view. `finished` turns true once fire is seen released and then
 * pressed in that second phase.
 */
package fears.menu;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * La fin de jeu : d'abord une tête qui se compose tuile par tuile selon le
 * script du programme, puis un défilement de texte et de photos, jusqu'à un
 * nouvel appui sur le bouton de tir.
 */
public final class EndSequence implements Scene {

    public static final int WIDTH = 640;
    public static final int HEIGHT = 256;

    static final int PHASE_ONE = 390;

    static final int SCRIPT = 66090;
    static final int TILES = 65948;
    static final int TILE_IMAGES = 77098;
    static final int TEXT = 67630;

    /** Lignes de défilement par chaîne de texte. */
    static final int ROWS_PER_STRING = 23;
    /** Lignes d'un caractère. */
    static final int GLYPH_ROWS = 21;

    /** Ligne de la bande où naissent le texte et les photos. */
    static final int BIRTH_LINE = 256;
    /**
     * The 130 lines past the visible 256 are where `showPhoto` draws a whole photo at once,
     * clipped to that height.
     */
    static final int STRIP_LINES = 386;

    /**
     * Indexed by font pixel value; `drawRow` never draws value 0.
     */
    static final int[] GREYS = {
        0x000000, 0xf0f0f0, 0xd0d0d0, 0xb0b0b0, 0x909090, 0x707070, 0x505050, 0x303030,
    };

    private final LinkedImage program;
    private final MenuText font;
    private final int[] tiles;
    private final int tilesWidth;
    private final int[][] photos = new int[4][];
    /**
     * Shared by all four photos; the last one read sets it.
     */
    private final int[] photoSize = new int[2];

    /** L'image affichée : 256 lignes de 640. */
    private final int[] frame = new int[WIDTH * HEIGHT];
    /** La tête qui se compose, en 320 de large. */
    private final int[] head = new int[320 * HEIGHT];
    /** La bande qui défile, 386 lignes. */
    private final int[] strip = new int[WIDTH * STRIP_LINES];

    private int clock;
    private int script = SCRIPT;
    private boolean longFrame;
    private int text = TEXT;
    private int row;
    private boolean fire;
    /**
     * Set once fire is seen up, so a press held from before the scrolling cannot end the sequence.
     */
    private boolean released;
    private boolean finished;

    public EndSequence(MenuAssets assets, Path resources) throws IOException {
        this.program = LinkedImage.load(resources.resolve("raw").resolve("d2_0a9a00.bin"));
        this.font = new MenuText(assets);

        BufferedImage sheet = read(resources.resolve("fin").resolve("boss_tuiles_64x64.png"));
        this.tilesWidth = sheet.getWidth();
        this.tiles = sheet.getRGB(0, 0, sheet.getWidth(), sheet.getHeight(), null, 0, sheet.getWidth());
        for (int i = 0; i < 4; i++) {
            BufferedImage photo = read(resources.resolve("fin")
                .resolve(String.format("photo_auteur%d_128x118_affichee.png", i + 1)));
            photoSize[0] = photo.getWidth();
            photoSize[1] = photo.getHeight();
            photos[i] = photo.getRGB(0, 0, photo.getWidth(), photo.getHeight(), null, 0, photo.getWidth());
        }

        // Les tuiles de départ de la tête.
        for (int t = 5; t >= 0; t--) {
            placeTile(t);
        }
        // Later tiles overwrite earlier ones where they overlap, so the order matters.
        placeTile(6);
        placeTile(9);
        placeTile(11);
    }

    private static BufferedImage read(Path file) throws IOException {
        BufferedImage image = ImageIO.read(file.toFile());
        if (image == null) {
            throw new IOException("image illisible : " + file);
        }
        return image;
    }

    public boolean finished() {
        return finished;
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
        return 2;
    }

    @Override
    public int[] frame() {
        return frame;
    }

    @Override
    public void setFire(boolean pressed) {
        fire = pressed;
    }

    private void placeTile(int n) {
        // Each 8-byte tile record holds an image address, then an offset. An offset of 1616 gives
        // x0 = 16*8 = 128 and y0 = 8.
        int offset = program.u32(TILES + 8 * n + 4);
        int x0 = offset % 200 * 8;
        int y0 = offset / 200;
        // An address 5120 bytes past TILE_IMAGES is image 2, which in a 256-wide sheet of four
        // tiles per row sits at (128, 0).
        int image = (program.u32(TILES + 8 * n) - TILE_IMAGES) / 2560;
        int sx = image % (tilesWidth / 64) * 64;
        int sy = image / (tilesWidth / 64) * 64;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int c = tiles[(sy + y) * tilesWidth + sx + x];
                // Pixels outside the 320×256 head are dropped.
                if (y0 + y < HEIGHT && x0 + x < 320) {
                    head[(y0 + y) * 320 + x0 + x] = c & 0xffffff;
                }
            }
        }
    }

    @Override
    public void tick() {
        clock++;

        if (clock <= PHASE_ONE) {
            // A record holds a frame word, a count-minus-one word and the tile words. It runs only
            // when its frame equals clock, and at most one record runs per frame. A count word of
            // 2 places three tiles and moves script on by 10 bytes.
            if (program.u16(script) == clock) {
                int count = program.u16(script + 2) + 1;
                for (int i = 0; i < count; i++) {
                    placeTile(program.u16(script + 4 + 2 * i));
                }
                script += 4 + 2 * count;
            }
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    // x/2 shows each head pixel twice across the 640 columns.
                    frame[y * WIDTH + x] = head[y * 320 + x / 2];
                }
            }
            return;
        }

        if (!fire) {
            released = true;
        } else if (released) {
            finished = true;
        }

        // La bande défile d'une ligne toutes les deux images.
        longFrame = !longFrame;
        if (longFrame) {
            scroll();
        }
        System.arraycopy(strip, 0, frame, 0, frame.length);
    }

    private void scroll() {
        System.arraycopy(strip, WIDTH, strip, 0, WIDTH * (STRIP_LINES - 1));
        Arrays.fill(strip, WIDTH * (STRIP_LINES - 1), strip.length, 0);

        String line = program.string(text);
        // A two-character string starting with char 1 is a photo whose number is 1-based, drawn
        // once at row 0. Other strings draw one glyph row per scroll for rows 0 to 20, and rows 21
        // and 22 stay blank.
        if (row == 0 && line.length() == 2 && line.charAt(0) == 1) {
            showPhoto(line.charAt(1) - 1);
        } else if (row < GLYPH_ROWS && (line.isEmpty() || line.charAt(0) != 1)) {
            drawRow(line, row);
        }

        row++;
        boolean photo = line.length() == 2 && line.charAt(0) == 1;
        // A photo string lasts its height plus 6 lines (118 gives 124); a text string lasts 23.
        if (row >= (photo ? photoSize[1] + 6 : ROWS_PER_STRING)) {
            row = 0;
            // Skips the string plus one byte. A 0xff byte there restarts the text from the start.
            text += line.length() + 1;
            if (program.u8(text) == 0xff) {
                text = TEXT;
            }
        }
    }

    private void showPhoto(int index) {
        if (index < 0 || index >= photos.length) {
            return;
        }
        int w = photoSize[0];
        int h = Math.min(photoSize[1], STRIP_LINES - BIRTH_LINE);
        int left = (WIDTH - w) / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                strip[(BIRTH_LINE + y) * WIDTH + left + x] = photos[index][y * w + x] & 0xffffff;
            }
        }
    }

    private void drawRow(String line, int glyphRow) {
        int x = (WIDTH - font.width(line) & 0xffff) >> 1;
        int at = BIRTH_LINE * WIDTH;
        for (int i = 0; i < line.length(); i++) {
            int c = line.charAt(i);
            // Characters below 0x20 draw nothing and do not advance; a space advances without
            // drawing.
            if (c != 0x20 && c >= 0x20) {
                for (int px = 0; px < 16; px++) {
                    int sx = x + px;
                    int value = font.glyphPixel(c, glyphRow, px);
                    if (value != 0 && sx >= 0 && sx < WIDTH) {
                        strip[at + sx] = GREYS[value];
                    }
                }
            }
            if (c >= 0x20) {
                x += font.charWidth(c);
            }
        }
    }
}
