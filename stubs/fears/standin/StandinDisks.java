/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Écrit « fears disk 1.adf » et « fears disk 2.adf » dans le dossier donné : chaque bloc est
 * compressé (Packer) derrière un en-tête {0x18051973, drapeaux 0, taille, taille compressée}, aux
 * places fixes que le code nomme ; les niveaux, les planches d'aliens, l'écran de liaison et la
 * musique du menu vont au début du disque 2. Les intervalles restent à zéro.
 */
public final class StandinDisks {
    static final int DISK = 901120;
    static final int MAGIC = 0x18051973;
    /** Types d'aliens du catalogue des niveaux (12 n'est jamais employé). */
    private static final int[] ALIEN_IDS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17};
    private static final int[] WALLS_D1 = {0x06C5C0, 0x075F28, 0x07E6EE, 0x087CB6, 0x091954, 0x09ADAA};
    private static final int[] WALLS_D2 = {0x063980, 0x06C6BE, 0x07590A, 0x080D88, 0x0874C2};

    private StandinDisks() {
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        Files.createDirectories(dir);

        byte[] d1 = disk(1);
        put(d1, 0x000400, 0x00BF00, FrontEndPrograms.menu());
        put(d1, 0x00BF00, 0x00D7EC, Sprites.objects());
        put(d1, 0x00D7EC, 0x0282DA, Pictures.castle());
        put(d1, 0x0282DA, WALLS_D1[0], EngineProgram.build());
        for (int s = 0; s < 6; s++) {
            put(d1, WALLS_D1[s], s < 5 ? WALLS_D1[s + 1] : 0x0AE87E, Walls.set(s));
        }
        put(d1, 0x0AE87E, 0x0D140C, FrontEndPrograms.gameOver());
        put(d1, 0x0D140C, DISK, FrontEndPrograms.boot());

        byte[] d2 = disk(2);
        int at = 0x400;
        for (int n = 1; n <= 30; n++) {
            at = put(d2, at, WALLS_D2[0], Levels.level(n));
        }
        for (int id : ALIEN_IDS) {
            at = put(d2, at, WALLS_D2[0], Sprites.alienSet(id));
        }
        at = put(d2, at, WALLS_D2[0], Pictures.link());
        put(d2, at, WALLS_D2[0], Modules.delta(Modules.module("STAND-IN MENU", 74746, 428, 381, 339, 320, 285)));
        for (int s = 0; s < 5; s++) {
            put(d2, WALLS_D2[s], s < 4 ? WALLS_D2[s + 1] : 0x0A9A00, Walls.set(6 + s));
        }
        put(d2, 0x0A9A00, DISK, FrontEndPrograms.ending());

        Files.write(dir.resolve("fears disk 1.adf"), d1);
        Files.write(dir.resolve("fears disk 2.adf"), d2);
    }

    /** Image vide ; fin du bootblock : identifiant sur 4 caractères et numéro du disque. */
    private static byte[] disk(int number) {
        byte[] d = new byte[DISK];
        d[0x3F8] = 'S';
        d[0x3F9] = 'T';
        d[0x3FA] = 'N';
        d[0x3FB] = 'D';
        Bytes.put32(d, 0x3FC, number);
        return d;
    }

    /**
     * Compresse data en un bloc à l'offset at, qui doit finir avant limit (le bloc fixe suivant) ;
     * rien pour null (place laissée vide). Renvoie l'offset pair qui suit le bloc.
     */
    private static int put(byte[] disk, int at, int limit, byte[] data) {
        if (data == null) {
            return at;
        }
        byte[] packed = Packer.pack(data);
        if (packed.length > limit - at - 14) {
            throw new IllegalStateException(String.format(
                    "bloc à 0x%06x : %d octets compressés pour %d de place (avant 0x%06x)",
                    at, packed.length, limit - at - 14, limit));
        }
        Bytes.put32(disk, at, MAGIC);
        Bytes.put32(disk, at + 6, data.length);
        Bytes.put32(disk, at + 10, packed.length);
        System.arraycopy(packed, 0, disk, at + 14, packed.length);
        return at + 14 + packed.length + 1 & ~1;
    }
}
