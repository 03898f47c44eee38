package fears.menu;

/** Choix que le joueur a fait dans le menu. */
public enum MenuAction {
  /** Commencer la partie. */
  START_GAME,
  /** Éditer le labyrinthe. */
  EDIT_MAZE,
  /** Charger une partie. */
  LOAD_GAME,
  /** Connexion null modem. */
  NULL_MODEM,
  /** Les crédits. */
  CREDITS
}
