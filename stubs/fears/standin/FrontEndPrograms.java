/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

/** Les programmes du menu, de l'intro, de la fin de partie et de la fin du jeu (un hunk chacun). */
final class FrontEndPrograms {
    private FrontEndPrograms() {
    }

    /** Menu, d1 0x000400 ; null tant qu'il n'est pas écrit. */
    static byte[] menu() {
        return null;
    }

    /** Intro de démarrage, d1 0x0D140C. */
    static byte[] boot() {
        return null;
    }

    /** Fin de partie, d1 0x0AE87E. */
    static byte[] gameOver() {
        return null;
    }

    /** Fin du jeu, d2 0x0A9A00. */
    static byte[] ending() {
        return null;
    }
}
