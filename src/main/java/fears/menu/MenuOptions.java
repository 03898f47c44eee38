package fears.menu;

/** Réglages de jeu du menu, lisibles et réglables en dehors de son écran. */
public record MenuOptions(
    boolean wallsOff,
    boolean ceilingOff,
    boolean dithering,
    int screenSize,
    boolean walkEffect,
    int difficulty,
    int modemMaze,
    boolean alienHero) {}
