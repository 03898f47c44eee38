package fears.menu;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * Toutes les images et données du menu : palette, police 16×21,
 * pointeur, logos et images liées des programmes.
 */
public final class MenuAssets {

  /** Palette du menu (256 couleurs RGB de {@code palette_menu.png}). */
  final int[] palette;

  /** Police 16×21 en trois plans. */
  final int[][] font;

  /** Police minuscule 8×7. */
  int[][] smallFont;

  /** Logo de la bombe : vrai là où le pixel n'est pas de couleur 0. */
  final boolean[][] bomb;

  /** Patron du pointeur 16×17, en index de couleur. */
  final int[][] pointer;

  /** Couleurs RGB du pointeur (les quatre premières de sa palette). */
  final int[] pointerColors;

  /** Image liée du programme (messages, routines, variables). */
  final LinkedImage program;

  /** Logo Fears 320×191. */
  final int[][] logo;

  /** Images de l'introduction : {@code manyk_presents}, « a game », « Bomb Software ». */
  final int[][][] bootImages;

  /** Image liée du programme de l'introduction. */
  final LinkedImage bootProgram;

  private MenuAssets(
      int[] palette,
      int[][] font,
      boolean[][] bomb,
      int[][] pointer,
      int[] pointerColors,
      LinkedImage program,
      int[][] logo,
      int[][][] bootImages,
      LinkedImage bootProgram) {
    this.palette = palette;
    this.font = font;
    this.bomb = bomb;
    this.pointer = pointer;
    this.pointerColors = pointerColors;
    this.program = program;
    this.logo = logo;
    this.bootImages = bootImages;
    this.bootProgram = bootProgram;
  }

  /** Charge les données depuis le dossier de ressources. */
  public static MenuAssets load(Path resources) throws IOException {
    Path menu = resources.resolve("menu");
    int[] palette = readPaletteSheet(read(menu.resolve("palette_menu.png")));
    int[][] font = indices(read(menu.resolve("police_16x21.png")));

    int[][] bombIndex = indices(read(menu.resolve("logo_bomb_208x197.png")));
    // Colour index 0 is background, any other index is bomb; an image with no rows would throw
    // here.
    boolean[][] bomb = new boolean[bombIndex.length][bombIndex[0].length];
    for (int y = 0; y < bomb.length; y++) {
      for (int x = 0; x < bomb[y].length; x++) {
        bomb[y][x] = bombIndex[y][x] != 0;
      }
    }

    BufferedImage pointerImage = read(menu.resolve("pointeur_16x17.png"));
    int[][] pointer = indices(pointerImage);
    int[] pointerColors = new int[4];
    // This cast cannot fail, because indices() above already threw for a non-indexed pointer
    // image.
    IndexColorModel model = (IndexColorModel) pointerImage.getColorModel();
    for (int i = 0; i < 4; i++) {
      // Alpha is dropped; Pointer.draw treats index 0 as transparent whatever its colour.
      pointerColors[i] = model.getRGB(i) & 0xFFFFFF;
    }

    // Linked at LinkedImage.BASE, so MenuScreen and MenuText address this image with absolute
    // addresses.
    LinkedImage program = LinkedImage.load(resources.resolve("raw").resolve("d1_000400.bin"));
    int[][] logo = indices(read(menu.resolve("logo_fears_320x191.png")));

    Path intro = resources.resolve("intro");
    int[][][] boot = {
      indices(read(intro.resolve("manyk_presents_400x100.png"))),
      indices(read(intro.resolve("a_game_developed_by_176x131.png"))),
      indices(read(intro.resolve("bomb_software_416x512.png")))
    };
    LinkedImage bootProgram = LinkedImage.load(resources.resolve("raw").resolve("d1_0d140c.bin"));
    MenuAssets assets =
        new MenuAssets(
            palette, font, bomb, pointer, pointerColors, program, logo, boot, bootProgram);
    assets.smallFont = indices(read(menu.resolve("police_8x7.png")));
    return assets;
  }

  private static BufferedImage read(Path file) throws IOException {
    // Checked first so a missing file is reported with its path; ImageIO.read returns null for
    // formats it cannot decode.
    if (!Files.isRegularFile(file)) {
      throw new IOException("ressource manquante : " + file);
    }
    BufferedImage image = ImageIO.read(file.toFile());
    if (image == null) {
      throw new IOException("image illisible : " + file);
    }
    return image;
  }

  private static int[][] indices(BufferedImage image) throws IOException {
    if (!(image.getColorModel() instanceof IndexColorModel)) {
      throw new IOException("image non indexée");
    }
    Raster raster = image.getRaster();
    int[][] out = new int[image.getHeight()][image.getWidth()];
    for (int y = 0; y < out.length; y++) {
      // An indexed raster has one band, so each row fills exactly width ints with palette indices.
      raster.getPixels(0, y, image.getWidth(), 1, out[y]);
    }
    return out;
  }

  /** Couleurs RGB de la planche de palette : centre de chaque case de 8 pixels. */
  private static int[] readPaletteSheet(BufferedImage sheet) {
    int[] palette = new int[256];
    for (int i = 0; i < 256; i++) {
      // The sheet holds 16 swatches of 8×8 per row and must be at least 128×128; index 17 is
      // sampled at (12, 12).
      palette[i] = sheet.getRGB((i % 16) * 8 + 4, (i / 16) * 8 + 4) & 0xFFFFFF;
    }
    return palette;
  }
}
