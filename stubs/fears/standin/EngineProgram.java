/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

/** Le programme moteur (4 hunks) à d1 0x0282DA. */
final class EngineProgram {
    private EngineProgram() {
    }

    /** Le fichier hunk, ou null tant qu'il n'est pas écrit. */
    static byte[] build() {
        return null;
    }
}
