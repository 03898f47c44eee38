package fears;

import fears.extract.ExtractAll;
import fears.standin.StandinDisks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Les disquettes de remplacement (stubs/), écrites puis extraites une fois par JVM de test. */
public final class Standins {
    private static Path disks;
    private static Path resources;

    private Standins() {
    }

    /** Le dossier des deux images « fears disk N.adf ». */
    public static synchronized Path disks() {
        if (disks == null) {
            try {
                Path dir = Files.createTempDirectory("fears-adf");
                StandinDisks.main(new String[] {dir.toString()});
                disks = dir;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return disks;
    }

    /** Le dossier de ressources qu'ExtractAll écrit à partir d'elles. */
    public static synchronized Path resources() {
        if (resources == null) {
            try {
                Path out = Files.createTempDirectory("fears-res");
                ExtractAll.main(new String[] {out.toString(),
                        disks().resolve("fears disk 1.adf").toString(),
                        disks().resolve("fears disk 2.adf").toString()});
                resources = out;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return resources;
    }
}
