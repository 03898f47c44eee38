package fears.menu;

import java.util.Arrays;

/**
 * L'écran du menu : fondu d'entrée du logo, pages de lignes tirées de
 * l'image liée du programme, pointeur, puis fondu de sortie.
 */
public final class MenuScreen implements Scene {

  public static final int WIDTH = 640;
  public static final int HEIGHT = 256;

  /** Table des pages : pour chacune, l'adresse des routines puis celle du texte. */
  static final int PAGES = 0x0109DC;

  /** Première page (le menu principal) dans {@link #PAGES}. */
  static final int PAGE_MAIN = 0;

  /** Seconde page (les réglages du jeu) dans {@link #PAGES}. */
  static final int PAGE_OPTIONS = 1;

  /** Dernière ligne sélectionnable. */
  static final int LAST_LINE = 10;

  /** Hauteur en raies de la bande de surlignage. */
  static final int HIGHLIGHT_ROWS = 0x15;

  /** Images de chaque fondu. */
  static final int FADE_FRAMES = 0x47;
  /** Nombre de pas où la couleur du fondu change. */
  static final int FADE_STEPS = 0x40;
  /** Accroissement de la couleur à chaque pas du fondu (R, V, B). */
  static final int[] FADE_INCREMENT = {0x4E, 0x40, 0x40};
  /** Images d'attente après un clic ; le fondu de sortie part à sa fin. */
  static final int CLICK_DELAY = 10;

  /** Adresses des routines d'action des lignes. */
  static final int GO_START_GAME = 0x10C9C;
  static final int GO_LOAD_GAME = 0x10BE4;
  static final int GO_OPTIONS = 0x10CAE;
  static final int GO_EDIT_MAZE = 0x10C68;
  static final int GO_NULL_MODEM = 0x10BF6;
  static final int GO_CREDITS = 0x10C8A;
  static final int TOGGLE_WALLS = 0x10CF8;
  static final int TOGGLE_CEILING = 0x10D24;
  static final int TOGGLE_DITHERING = 0x10D50;
  static final int CYCLE_SCREEN_SIZE = 0x10CBE;
  static final int TOGGLE_WALK = 0x10D74;
  static final int CYCLE_DIFFICULTY = 0x10D98;
  static final int CYCLE_MODEM_MAZE = 0x10C08;
  static final int TOGGLE_HERO = 0x10C36;
  static final int BACK_TO_MENU = 0x10C7A;

  /** Variables des réglages dans le programme. */
  static final int VAR_WALLS_CEILING = 0x011CB8;
  static final int VAR_DITHERING = 0x011CBA;
  static final int VAR_WALK = 0x011CBC;
  static final int VAR_SCREEN_SIZE = 0x011CBE;
  static final int VAR_DIFFICULTY = 0x011CC0;
  static final int VAR_MODEM_MAZE = 0x011CC4;
  static final int VAR_HERO = 0x011CC6;

  /** Emplacements des valeurs affichées sur les lignes d'options. */
  static final int TEXT_WALLS = 0x10A6C;
  static final int TEXT_CEILING = 0x10A78;
  static final int TEXT_DITHERING = 0x10A86;
  static final int TEXT_SCREEN_SIZE = 0x10A96;
  static final int TEXT_WALK = 0x10AA6;
  static final int TEXT_DIFFICULTY = 0x10AB5;
  static final int TEXT_MODEM_MAZE = 0x10AC9;
  static final int TEXT_HERO = 0x10AD1;

  /** Tables des libellés copiés par les cycleurs d'options. */
  static final int SCREEN_SIZE_NAMES = 0x10CE8;
  static final int DIFFICULTY_NAMES = 0x10DD2;
  static final int HERO_NAMES = 0x10C5C;

  /** {@code "  ON"} et {@code " OFF"} en ASCII sur quatre octets. */
  static final int ON = 0x20204F4E;
  static final int OFF = 0x204F4646;

  private final MenuAssets assets;
  private final LinkedImage program;
  private final MenuText text;
  private final BombBackground background;

  /** Les trois phases que vit ce menu. */
  private enum Phase {
    FADE_IN,
    MENU,
    FADE_OUT
  }

  private final int[] frame = new int[WIDTH * HEIGHT];
  private Phase phase = Phase.FADE_IN;
  private int phaseFrame;
  private final int[] fadeColor = new int[3];
  private int page = PAGE_MAIN;
  private final Pointer pointer = new Pointer();
  private boolean fire;
  private int clickDelay;
  private MenuAction leaving;
  private MenuAction pendingAction;
  private boolean musicStopping;

  public MenuScreen(MenuAssets assets) {
    this.assets = assets;
    this.program = assets.program;
    this.text = new MenuText(assets);
    this.background = new BombBackground(assets);
    restart();
  }

  /** Revient au fondu d'entrée. */
  public void restart() {
    phase = Phase.FADE_IN;
    phaseFrame = 0;
    Arrays.fill(fadeColor, 0);
    leaving = null;
    musicStopping = false;
    clickDelay = 0;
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
    return 2f;
  }

  @Override
  public void movePointer(double dx, double dy) {
    pointer.move(dx, dy);
  }

  @Override
  public void setJoystick(boolean up, boolean down, boolean left, boolean right) {
    pointer.joystick(up, down, left, right);
  }

  @Override
  public void setFire(boolean pressed) {
    this.fire = pressed;
  }

  /** Action choisie depuis la dernière lecture, s'il y en a une. */
  public MenuAction takeAction() {
    MenuAction action = pendingAction;
    pendingAction = null;
    return action;
  }

  /** Vrai pendant le fondu de sortie quand la musique doit s'arrêter. */
  public boolean musicStopping() {
    return musicStopping;
  }

  /** Avancement du fondu de sortie : 0 au début, 1 à la fin. */
  public double fadeOutProgress() {
    // Zero outside the fade-out; restart() ends it before phaseFrame reaches FADE_FRAMES, so
    // callers see at most 70/71.
    return phase == Phase.FADE_OUT ? Math.min(1, phaseFrame / (double) FADE_FRAMES) : 0;
  }

  /** Réglages courants, tels qu'ils figurent dans la mémoire du menu. */
  public MenuOptions options() {
    // Bit 1 is the walls, bit 0 the ceiling; a set bit means that feature is off.
    int wallsCeiling = program.u16(VAR_WALLS_CEILING);
    return new MenuOptions(
        (wallsCeiling & 2) != 0,
        (wallsCeiling & 1) != 0,
        program.u16(VAR_DITHERING) != 0,
        program.u16(VAR_SCREEN_SIZE),
        program.u16(VAR_WALK) != 0,
        program.u16(VAR_DIFFICULTY),
        program.u16(VAR_MODEM_MAZE),
        program.u16(VAR_HERO) != 0);
  }

  /** Dépose les réglages et les libellés comme les cycleurs du menu. */
  public void applyOptions(MenuOptions options) {
    program.put16(VAR_WALLS_CEILING, (options.wallsOff() ? 2 : 0) | (options.ceilingOff() ? 1 : 0));
    // put32 writes big-endian, so ON and OFF land as their four ASCII characters in reading order.
    program.put32(TEXT_WALLS, options.wallsOff() ? OFF : ON);
    program.put32(TEXT_CEILING, options.ceilingOff() ? OFF : ON);

    program.put16(VAR_DITHERING, options.dithering() ? 1 : 0);
    program.put32(TEXT_DITHERING, options.dithering() ? ON : OFF);

    // Clamped to the 0..3 the cycler keeps; names are 4 bytes, so size 2 copies from
    // SCREEN_SIZE_NAMES + 8.
    int size = Math.max(0, Math.min(3, options.screenSize()));
    program.put16(VAR_SCREEN_SIZE, size);
    program.copy(SCREEN_SIZE_NAMES + 4 * size, TEXT_SCREEN_SIZE, 4);

    program.put16(VAR_WALK, options.walkEffect() ? 1 : 0);
    program.put32(TEXT_WALK, options.walkEffect() ? ON : OFF);

    // 0..2 like the cycler; names are 8 bytes each.
    int level = Math.max(0, Math.min(2, options.difficulty()));
    program.put16(VAR_DIFFICULTY, level);
    program.copy(DIFFICULTY_NAMES + 8 * level, TEXT_DIFFICULTY, 8);

    // Outside the menu, enterMenu() later draws the page from memory. Modem maze and hero are not
    // written here and keep their values.
    if (phase == Phase.MENU) {
      redraw();
    }
  }

  @Override
  public int[] frame() {
    return frame;
  }

  /** Page affichée ({@link #PAGE_MAIN} ou {@link #PAGE_OPTIONS}). */
  public int page() {
    return page;
  }

  /** Ligne surlignée et cliquée (0..10), d'après la position du pointeur. */
  public int selectedLine() {
    return Math.min(pointer.y() / MenuText.LINE_HEIGHT, LAST_LINE);
  }

  public int pointerX() {
    return pointer.x();
  }

  public int pointerY() {
    return pointer.y();
  }

  /** Place le pointeur. */
  void pointTo(int x, int y) {
    pointer.set(x, y);
  }

  /** Une image : le logo défile, le menu attend le clic, le fondu avance. */
  @Override
  public void tick() {
    background.tick();
    switch (phase) {
      case FADE_IN -> {
        fadeStep(+1);
        // phaseFrame runs 0..70, so each fade lasts 71 frames.
        if (++phaseFrame >= FADE_FRAMES) {
          enterMenu();
        }
      }
      case MENU -> menuTick();
      case FADE_OUT -> {
        fadeStep(-1);
        if (++phaseFrame >= FADE_FRAMES) {
          // The action is published only once the fade-out ends; restart() leaves pendingAction
          // for takeAction().
          pendingAction = leaving;
          restart();
        }
      }
    }
    compose();
  }

  /** Un pas du fondu : {@code +1} pendant celui d'entrée, {@code -1} pendant celui de sortie. */
  private void fadeStep(int direction) {
    // Only the first 64 of 71 frames change the colour. After a fade-in red is 64 × $4E = $1380,
    // green and blue 64 × $40 = $1000.
    if (phaseFrame + 1 > FADE_STEPS) {
      return;
    }
    for (int i = 0; i < 3; i++) {
      fadeColor[i] += direction * FADE_INCREMENT[i];
    }
  }

  private void enterMenu() {
    phase = Phase.MENU;
    phaseFrame = 0;
    showPage(PAGE_MAIN);
  }

  /** Affiche une page complète : chaque ligne se pose {@link MenuText#LINE_HEIGHT} px plus bas. */
  private void showPage(int number) {
    page = number;
    // Second long of the 8-byte page entry is the text address; page 1 reads PAGES + 12.
    text.drawPage(program.u32(PAGES + 8 * page + 4));
  }

  private void menuTick() {
    pointer.tick();
    // Après un clic, on attend la fin du délai avant de partir en fondu.
    if (clickDelay > 0) {
      // Fire is ignored during the delay, so a held button clicks again every 11 frames.
      clickDelay--;
      // Only the routines that quit the menu set leaving; page changes and toggles just wait out
      // the delay.
      if (clickDelay == 0 && leaving != null) {
        startFadeOut();
      }
      return;
    }
    if (fire) {
      click();
    }
  }

  /** Lance la routine d'action de la ligne surlignée. */
  private void click() {
    // First long of the page entry is the routine table.
    int routines = program.u32(PAGES + 8 * page);
    // One 4-byte routine address per line; 0 marks a dead line and sets no delay.
    int routine = program.u32(routines + 4 * selectedLine());
    if (routine == 0) {
      return;
    }
    run(routine);
    clickDelay = CLICK_DELAY;
  }

  /** Exécute la routine d'action d'une ligne. */
  private void run(int routine) {
    switch (routine) {
      case GO_START_GAME -> leave(MenuAction.START_GAME);
      case GO_LOAD_GAME -> leave(MenuAction.LOAD_GAME);
      case GO_NULL_MODEM -> leave(MenuAction.NULL_MODEM);
      case GO_CREDITS -> leave(MenuAction.CREDITS);
      case GO_EDIT_MAZE -> leave(MenuAction.EDIT_MAZE);
      case GO_OPTIONS -> showPage(PAGE_OPTIONS);
      case BACK_TO_MENU -> showPage(PAGE_MAIN);
      case TOGGLE_WALLS -> {
        // Label goes to ON first, then becomes OFF when the flipped bit is set, since a set bit
        // disables walls.
        program.put32(TEXT_WALLS, ON);
        program.put16(VAR_WALLS_CEILING, program.u16(VAR_WALLS_CEILING) ^ 2);
        if ((program.u16(VAR_WALLS_CEILING) & 2) != 0) {
          program.put32(TEXT_WALLS, OFF);
        }
        redraw();
      }
      case TOGGLE_CEILING -> {
        program.put32(TEXT_CEILING, ON);
        program.put16(VAR_WALLS_CEILING, program.u16(VAR_WALLS_CEILING) ^ 1);
        if ((program.u16(VAR_WALLS_CEILING) & 1) != 0) {
          program.put32(TEXT_CEILING, OFF);
        }
        redraw();
      }
      case TOGGLE_DITHERING -> {
        // Unlike walls and ceiling, a nonzero dithering value means ON.
        program.put32(TEXT_DITHERING, OFF);
        program.put16(VAR_DITHERING, program.u16(VAR_DITHERING) ^ 1);
        if (program.u16(VAR_DITHERING) != 0) {
          program.put32(TEXT_DITHERING, ON);
        }
        redraw();
      }
      case TOGGLE_WALK -> {
        program.put32(TEXT_WALK, ON);
        program.put16(VAR_WALK, program.u16(VAR_WALK) ^ 1);
        if (program.u16(VAR_WALK) == 0) {
          program.put32(TEXT_WALK, OFF);
        }
        redraw();
      }
      case CYCLE_SCREEN_SIZE -> {
        int size = (program.u16(VAR_SCREEN_SIZE) + 1) & 3;
        program.put16(VAR_SCREEN_SIZE, size);
        program.copy(SCREEN_SIZE_NAMES + 4 * size, TEXT_SCREEN_SIZE, 4);
        redraw();
      }
      case CYCLE_DIFFICULTY -> {
        int level = (program.u16(VAR_DIFFICULTY) + 1) % 3;
        program.put16(VAR_DIFFICULTY, level);
        program.copy(DIFFICULTY_NAMES + 8 * level, TEXT_DIFFICULTY, 8);
        redraw();
      }
      case CYCLE_MODEM_MAZE -> {
        int maze = (program.u16(VAR_MODEM_MAZE) + 1) % 3;
        program.put16(VAR_MODEM_MAZE, maze);
        // $31 is ASCII '1', so mazes 0..2 show as 1..3.
        program.put8(TEXT_MODEM_MAZE, 0x31 + maze);
        redraw();
      }
      case TOGGLE_HERO -> {
        int hero = program.u16(VAR_HERO) ^ 1;
        program.put16(VAR_HERO, hero);
        // Two 6-byte names; the one at +6 is for a nonzero hero value.
        program.copy(HERO_NAMES + (hero != 0 ? 6 : 0), TEXT_HERO, 6);
        redraw();
      }
      default ->
          System.err.println(
              String.format(
                  "Menu : routine $%06x inconnue sur la ligne %d", routine, selectedLine()));
    }
  }

  private void redraw() {
    showPage(page);
  }

  private void leave(MenuAction action) {
    leaving = action;
  }

  /** Passe au fondu de sortie, la couleur du logo partant de sa valeur pleine. */
  private void startFadeOut() {
    phase = Phase.FADE_OUT;
    phaseFrame = 0;
    for (int i = 0; i < 3; i++) {
      // Full colour after a fade-in, so 64 decrements bring every channel back to zero.
      fadeColor[i] = FADE_STEPS * FADE_INCREMENT[i];
    }
    // Credits keep the music playing; every other exit stops it.
    musicStopping = leaving != MenuAction.CREDITS;
  }

  /** Compose l'image affichée : le logo pendant le fondu, le menu ensuite. */
  private void compose() {
    int[] palette = assets.palette;

    if (phase != Phase.MENU) {
      int logo = fadedLogoColor();
      for (int y = 0; y < HEIGHT; y++) {
        int row = y * WIDTH;
        for (int x = 0; x < WIDTH; x++) {
          // During fades only the logo shape and palette colour 0 are drawn, without text or
          // pointer.
          frame[row + x] = background.at(x, y) ? logo : palette[0];
        }
      }
      return;
    }

    int bandTop = selectedLine() * MenuText.LINE_HEIGHT;
    int bandBottom = bandTop + HIGHLIGHT_ROWS;
    for (int y = 0; y < HEIGHT; y++) {
      int row = y * WIDTH;
      // The band is 21 rows high, one less than the line pitch.
      int highlight = (y >= bandTop && y < bandBottom) ? 16 : 0;
      for (int x = 0; x < WIDTH; x++) {
        // Palette index: bit 0 the logo, bits 1–3 the text colour 0..7, bit 4 the highlight; at
        // most 31.
        int index = (background.at(x, y) ? 1 : 0) | (text.at(x, y) << 1) | highlight;
        frame[row + x] = palette[index];
      }
    }
    pointer.draw(frame, WIDTH, HEIGHT, assets);
  }

  /** Couleur RGB du logo pendant les fondus. */
  private int fadedLogoColor() {
    // >> 6 divides by 64: red $1380 gives $4E, green and blue $1000 give $40.
    int r = (fadeColor[0] >> 6) & 0xFF;
    int g = (fadeColor[1] >> 6) & 0xFF;
    int b = (fadeColor[2] >> 6) & 0xFF;
    return (r << 16) | (g << 8) | b;
  }
}
