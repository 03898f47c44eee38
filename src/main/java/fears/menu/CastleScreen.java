package fears.menu;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * L'écran qui précède chaque niveau : le château 320×512 dont une fenêtre de
 * 256 lignes est visible, ses cinq zones animées, les sites des niveaux déjà
 * terminés, l'apparition du site du niveau courant et le drapeau qui flotte
 * sur le suivant, le tout entre un fondu d'entrée et un fondu de sortie.
 */
public final class CastleScreen implements Scene {

    public static final int WIDTH = 320;
    public static final int HEIGHT = 256;
    /** Hauteur de l'image du château, dont seule une fenêtre est visible. */
    static final int PICTURE_HEIGHT = 512;

    /** Durée de chaque fondu, en images. */
    static final int FADE = 65;
    /** Durée d'affichage entre les deux fondus, en images. */
    static final int HOLD = 150;

    /** Table des trois mots de chaque niveau : abscisse, ordonnée, haut de la fenêtre. */
    static final int TABLE = 79302;
    /** Table du balancement du drapeau. */
    static final int BOB = 79220;
    /** Sprite du drapeau. */
    static final int FLAG = 165854;
    /** Sprites de l'apparition du site. */
    static final int APPEAR = 166238;
    /** Sprite d'un site terminé. */
    static final int DONE = 168158;
    /** Taille d'un sprite en octets. */
    static final int GRAPHIC_BYTES = 384;
    static final int APPEAR_FRAMES = 9;
    /** Image à partir de laquelle les zones et le drapeau s'animent. */
    static final int ANIMATION_START = 20;

    /**
     * castle holds 5-bit indices and overlay 3-bit sprite values; compose joins them as overlay <<
     * 5 | castle, so the 256 palette entries cover every pair.
     */
    private final int[] castle = new int[WIDTH * PICTURE_HEIGHT];
    private final int[] overlay = new int[WIDTH * PICTURE_HEIGHT];
    private final int[] palette = new int[256];
    private final List<Zone> zones = new ArrayList<>();
    private final int[] zoneFrame = new int[5];
    private final int[] frame = new int[WIDTH * HEIGHT];

    private final LinkedImage program;
    private final int windowTop;
    private final int[] current;
    private final int[] next;

    private int clock;
    private int zoneTick;
    private int zoneIndex;
    private int bob;

    private record Zone(int x, int y, int[][] images, int width, int height) {
    }

    /**
     * @param level le numéro de niveau, de 1 à 30.
     */
    public CastleScreen(MenuAssets assets, Path resources, int level) throws IOException {
        this.program = assets.program;
        Path pictures = resources.resolve("pictures");

        BufferedImage picture = read(pictures.resolve("d1_00d7ec_chateau_320x512.png"));
        picture.getRaster().getPixels(0, 0, WIDTH, PICTURE_HEIGHT, castle);
        IndexColorModel model = (IndexColorModel) picture.getColorModel();
        // Entries beyond the image's own palette stay black.
        for (int i = 0; i < Math.min(256, model.getMapSize()); i++) {
            palette[i] = model.getRGB(i) & 0x00ffffff;
        }

        // Les trois images de chacune des cinq zones animées.
        Path animations = pictures.resolve("chateau_animations");
        List<String> rows = Files.readAllLines(animations.resolve("positions.csv"));
        for (int zone = 0; zone < 5; zone++) {
            int[][] images = new int[3][];
            int x = 0;
            int y = 0;
            int w = 0;
            int h = 0;
            // Skips the header row. Fields: zone;frame;x;y;w;h;file, with frame in 0..2. The
            // zone's last row sets its place and size, so all three images must share them. A zone
            // with no row gets no images and size 0.
            for (String row : rows.subList(1, rows.size())) {
                String[] f = row.split(";");
                if (Integer.parseInt(f[0]) == zone) {
                    x = Integer.parseInt(f[2]);
                    y = Integer.parseInt(f[3]);
                    w = Integer.parseInt(f[4]);
                    h = Integer.parseInt(f[5]);
                    BufferedImage image = read(animations.resolve(f[6]));
                    images[Integer.parseInt(f[1])] = image.getRaster().getPixels(0, 0, w, h, (int[]) null);
                }
            }
            zones.add(new Zone(x, y, images, w, h));
        }

        // Levels outside 1..30 clamp to the nearest end.
        int k = Math.max(0, Math.min(29, level - 1));
        // Level k owns words 3k+1..3k+3: x, y, window top. The top is clamped to 0..256 so the
        // 256-line window stays inside the picture.
        windowTop = Math.max(0, Math.min(PICTURE_HEIGHT - HEIGHT, word(3 * k + 3)));
        this.current = position(k);
        this.next = position(k + 1);

        // Les sites des niveaux déjà terminés.
        for (int i = 0; i < k; i++) {
            int[] p = position(i);
            if (p != null) {
                blit(DONE, p[0], p[1]);
            }
        }
    }

    private static BufferedImage read(Path file) throws IOException {
        BufferedImage image = ImageIO.read(file.toFile());
        if (image == null || !(image.getColorModel() instanceof IndexColorModel)) {
            throw new IOException("image indexée attendue : " + file);
        }
        return image;
    }

    private int word(int index) {
        return program.u16(TABLE + 2 * index);
    }

    /** La position en pixels du site d'un niveau, ou null s'il n'en a pas. */
    private int[] position(int i) {
        int x = word(3 * i + 1);
        int y = word(3 * i + 2);
        // (0, 0) means the level has no site.
        if (x == 0 && y == 0) {
            return null;
        }
        // x is in 16-pixel units and y in 8-line units: (5, 20) gives (80, 160).
        return new int[] {x * 16, y * 8};
    }

    /** Pose un sprite 3 bits 32×32 en 320×512, sur la surimpression. */
    private void blit(int graphic, int x0, int y0) {
        for (int y = 0; y < 32; y++) {
            int line = y0 + y;
            if (line < 0 || line >= PICTURE_HEIGHT) {
                continue;
            }
            for (int x = 0; x < 32; x++) {
                int value = 0;
                for (int plane = 0; plane < 3; plane++) {
                    // Each sprite row is 12 bytes, three 4-byte planes; plane p gives bit p, high
                    // bit first. 32 rows × 12 = GRAPHIC_BYTES.
                    int bits = program.u8(graphic + y * 12 + plane * 4 + (x >> 3));
                    value |= ((bits >> (7 - (x & 7))) & 1) << plane;
                }
                int px = x0 + x;
                // Only the right and vertical edges are clipped.
                if (px < WIDTH) {
                    // Zero values are written too, so the whole 32×32 square replaces what the
                    // overlay held there.
                    overlay[line * WIDTH + px] = value;
                }
            }
        }
    }

    public boolean finished() {
        // 2 × 65 + 150 = 280 frames in all.
        return clock >= 2 * FADE + HOLD;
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
        clock++;

        // Le site du niveau apparaît sur les premières images.
        if (clock <= APPEAR_FRAMES && current != null) {
            // Clocks 1..9 give frameIndex 8..0, hence sprites 4, 3, 3, 2, 2, 1, 1, 0, 0: played in
            // reverse, ending on sprite 0.
            int frameIndex = APPEAR_FRAMES - clock;
            blit(APPEAR + (frameIndex >> 1) * GRAPHIC_BYTES, current[0], current[1]);
        }

        if (clock > ANIMATION_START) {
            animateZones();
            if (next != null) {
                // The flag sits 8 lines above the next site, shifted by the signed 36-entry bob
                // table.
                blit(FLAG, next[0], next[1] - 8 + program.s16(BOB + 2 * bob));
                bob = (bob + 1) % 36;
            }
        }

        compose();
    }

    private void animateZones() {
        // One zone advances every second frame in turn, so each of the five steps once every 10
        // frames.
        if (++zoneTick < 2) {
            return;
        }
        zoneTick = 0;
        zoneIndex = (zoneIndex + 1) % zones.size();
        zoneFrame[zoneIndex] = (zoneFrame[zoneIndex] + 1) % 3;
        Zone zone = zones.get(zoneIndex);
        int[] pixels = zone.images()[zoneFrame[zoneIndex]];
        // A missing image leaves the zone as it was.
        if (pixels == null) {
            return;
        }
        for (int y = 0; y < zone.height(); y++) {
            for (int x = 0; x < zone.width(); x++) {
                int px = zone.x() + x;
                int py = zone.y() + y;
                if (px < WIDTH && py < PICTURE_HEIGHT) {
                    // Masked to 5 bits so a zone image cannot reach the overlay bits.
                    castle[py * WIDTH + px] = pixels[y * zone.width() + x] & 0x1f;
                }
            }
        }
    }

    private void compose() {
        // Brightness rises 0..64 over clocks 0..64, holds, then falls from 64 at clock 216 to 0 at
        // 280. Clock 65 would give 65, hence the clamp.
        int level = clock < FADE ? clock : clock > FADE + HOLD ? Math.max(0, 2 * FADE + HOLD - clock) : FADE;
        level = Math.min(64, level);
        for (int y = 0; y < HEIGHT; y++) {
            int source = (windowTop + y) * WIDTH;
            for (int x = 0; x < WIDTH; x++) {
                int index = (castle[source + x] & 0x1f) | (overlay[source + x] << 5);
                int c = palette[index];
                int r = ((c >> 16) & 0xff) * level / 64;
                int g = ((c >> 8) & 0xff) * level / 64;
                int b = (c & 0xff) * level / 64;
                frame[y * WIDTH + x] = r << 16 | g << 8 | b;
            }
        }
    }
}
