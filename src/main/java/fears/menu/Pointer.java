package fears.menu;

import java.util.Arrays;

/** Pointeur du menu : déplacement à la souris et accélération au joystick. */
public final class Pointer {

  /** Limites de la position du pointeur. */
  static final int MAX_X = 632;

  static final int MAX_Y = 247;

  private int x;
  private int y;

  /** Déplacement de la souris pas encore appliqué. */
  private double pendingDx;

  private double pendingDy;
  /** Vitesses du joystick : haut, bas, droite, gauche. */
  private final int[] speed = new int[4];
  private boolean up;
  private boolean down;
  private boolean left;
  private boolean right;

  public int x() {
    return x;
  }

  public int y() {
    return y;
  }

  /** Place le pointeur, bornes comprises. */
  void set(int x, int y) {
    this.x = clamp(x, MAX_X);
    this.y = clamp(y, MAX_Y);
  }

  /** Accumule le déplacement de la souris, appliqué à la prochaine image. */
  public void move(double dx, double dy) {
    pendingDx += dx;
    pendingDy += dy;
  }

  /** État du joystick. */
  public void joystick(boolean up, boolean down, boolean left, boolean right) {
    this.up = up;
    this.down = down;
    this.left = left;
    this.right = right;
  }

  /** Une image du menu : la souris d'abord, l'accélération du joystick ensuite. */
  public void tick() {
    // The cast truncates toward zero and the remainder waits for the next frame: 2.7 moves 2 and
    // keeps 0.7.
    int dx = (int) pendingDx;
    int dy = (int) pendingDy;
    pendingDx -= dx;
    pendingDy -= dy;
    x = clamp(x + dx, MAX_X);
    y = clamp(y + dy, MAX_Y);
    joystickStep();
  }

  /** Accélération du joystick ; seules les directions tenues gardent leur vitesse. */
  private void joystickStep() {
    int primary;
    int secondary = -1;
    // Only a single direction or a diagonal counts; no input, opposite directions or three held
    // reset every speed.
    if (up && !down && !left && !right) {
      primary = 0;
    } else if (down && !up && !left && !right) {
      primary = 1;
    } else if (right && !left && !up && !down) {
      primary = 2;
    } else if (left && !right && !up && !down) {
      primary = 3;
    } else if (down && right && !up && !left) {
      primary = 1;
      secondary = 2;
    } else if (down && left && !up && !right) {
      primary = 1;
      secondary = 3;
    } else if (up && right && !down && !left) {
      primary = 0;
      secondary = 2;
    } else if (up && left && !down && !right) {
      primary = 0;
      secondary = 3;
    } else {
      Arrays.fill(speed, 0);
      return;
    }
    // Speeds are read before the reset, so a held direction keeps accelerating while the others
    // restart at 0.
    int first = speed[primary];
    int second = secondary >= 0 ? speed[secondary] : 0;
    Arrays.fill(speed, 0);
    // Primary grows by 1 per frame and stays once it equals 10; the secondary grows by 2 and stays
    // at 20.
    speed[primary] = first == 10 ? first : first + 1;
    if (secondary >= 0) {
      speed[secondary] = second == 20 ? second : second + 2;
    }
    y = clamp(y - speed[0] + speed[1], MAX_Y);
    x = clamp(x + speed[2] - speed[3], MAX_X);
  }

  /**
   * Dessine le sprite {@link MenuAssets#pointer} avec les couleurs
   * {@link MenuAssets#pointerColors}, doublé horizontalement ; l'index 0
   * est transparent.
   */
  void draw(int[] frame, int width, int height, MenuAssets assets) {
    int[][] sprite = assets.pointer;
    // Even column, since each sprite pixel covers two frame columns: x = 7 starts at 6.
    int left0 = x & ~1;
    for (int sy = 0; sy < sprite.length; sy++) {
      int py = y + sy;
      // Only bottom and right need clipping, because x and y are never negative.
      if (py >= height) {
        break;
      }
      for (int sx = 0; sx < sprite[sy].length; sx++) {
        int index = sprite[sy][sx];
        if (index == 0) {
          continue;
        }
        for (int dup = 0; dup < 2; dup++) {
          int px = left0 + 2 * sx + dup;
          if (px < width) {
            frame[py * width + px] = assets.pointerColors[index];
          }
        }
      }
    }
  }

  private static int clamp(int value, int max) {
    return Math.max(0, Math.min(max, value));
  }
}
