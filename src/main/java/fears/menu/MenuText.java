package fears.menu;

import java.util.Arrays;
import java.util.List;

/**
 * Composition des lignes du menu avec la police 16×21 : largeurs par
 * caractère lues dans le programme, pas de 22 pixels entre les lignes.
 */
public final class MenuText {

  public static final int WIDTH = 640;
  public static final int HEIGHT = 256;

  /** Pas entre deux lignes, en pixels. */
  public static final int LINE_HEIGHT = 22;

  /** Hauteur d'un glyphe en raies. */
  static final int GLYPH_ROWS = 21;

  /** Table des largeurs des caractères, à partir du caractère 32. */
  static final int WIDTHS = 0x011122;

  /** Octets par raie de la police. */
  private static final int FONT_ROW_BYTES = 120;

  private static final int FONT_PLANES = 3;

  private final MenuAssets assets;
  /** Un index de couleur (0..7) par pixel. */
  private final byte[] pixels = new byte[WIDTH * HEIGHT];

  public MenuText(MenuAssets assets) {
    this.assets = assets;
  }

  /** Index de couleur (0..7) au pixel demandé. */
  public int at(int x, int y) {
    return pixels[y * WIDTH + x];
  }

  /** Dessine la page dont le texte commence à l'adresse donnée. */
  public void drawPage(int address) {
    Arrays.fill(pixels, (byte) 0);
    LinkedImage program = this.assets.program;
    int line = 0;
    int at = address;
    do {
      String text = program.string(at);
      drawLine(text, line);
      // +1 skips the terminator; one char per byte keeps this in step with memory.
      at += text.length() + 1;
      line++;
    } while (program.u8(at) != LinkedImage.END_OF_PAGE && line * LINE_HEIGHT < HEIGHT);
  }

  /** Page à partir de lignes déjà rédigées. */
  public void drawLines(List<String> lines) {
    Arrays.fill(pixels, (byte) 0);
    for (int line = 0; line < lines.size() && line * LINE_HEIGHT < HEIGHT; line++) {
      drawLine(lines.get(line), line);
    }
  }

  /** Largeur en pixels d'une ligne, telle que la mesure le programme. */
  public int width(String text) {
    int total = 0;
    for (int i = 0; i < text.length(); i++) {
      total += charWidth(text.charAt(i));
    }
    return total;
  }

  int charWidth(int c) {
    // Indexed from character 32, one byte per width.
    return assets.program.u8(WIDTHS + c - 0x20);
  }

  private void drawLine(String text, int line) {
    // Ligne centrée sur la largeur de l'écran.
    int x = ((WIDTH - width(text)) & 0xFFFF) >> 1;
    int top = line * LINE_HEIGHT;
    for (int i = 0; i < text.length(); i++) {
      int c = text.charAt(i);
      if (c != 0x20) {
        // Codes from $5C up draw glyph $20 but still advance by their own width.
        drawGlyph(c >= 0x5C ? 0x20 : c, x, top);
      }
      x += charWidth(c);
    }
  }

  /** Dessine un glyphe de 16×21 pixels en ajoutant ses plans à ceux déjà posés. */
  private void drawGlyph(int c, int x, int top) {
    for (int row = 0; row < GLYPH_ROWS; row++) {
      int y = top + row;
      if (y >= HEIGHT) {
        return;
      }
      for (int px = 0; px < 16; px++) {
        int sx = x + px;
        if (sx < 0 || sx >= WIDTH) {
          continue;
        }
        int value = glyphPixel(c, row, px);
        if (value != 0) {
          pixels[y * WIDTH + sx] |= (byte) value;
        }
      }
    }
  }

  /** Index du glyphe {@code c} à la raie {@code row}, colonne {@code px}, plan par plan. */
  int glyphPixel(int c, int row, int px) {
    int value = 0;
    for (int plane = 0; plane < FONT_PLANES; plane++) {
      // Glyph c starts 2c bytes into a 120-byte row: 16 pixels, 8 per byte.
      if (fontBit(plane, 2 * c + FONT_ROW_BYTES * row, px)) {
        value |= 1 << plane;
      }
    }
    return value;
  }

  private boolean fontBit(int plane, int offset, int px) {
    int[][] font = assets.font;
    int planeRows = font.length;
    int rowInPlanes = offset / FONT_ROW_BYTES;
    // The offset runs linearly over planes laid end to end, each font.length rows of 120 bytes;
    // past the third plane the bit reads clear.
    plane += rowInPlanes / planeRows;
    int row = rowInPlanes % planeRows;
    if (plane >= FONT_PLANES) {
      return false;
    }
    int x = (offset % FONT_ROW_BYTES) * 8 + px;
    return ((font[row][x] >> plane) & 1) != 0;
  }
}
