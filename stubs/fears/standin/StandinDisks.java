/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

/** Écrit « fears disk 1.adf » et « fears disk 2.adf » dans le dossier donné. */
public final class StandinDisks {
    private StandinDisks() {
    }

    public static void main(String[] args) throws Exception {
        throw new UnsupportedOperationException("à écrire");
    }
}
