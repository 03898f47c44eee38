package fears.game;

import fears.extract.ExtractAll;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;

/**
 * Prepare le repertoire de ressources que le jeu charge.
 *
 * <p>S'il n'existe pas encore, ou s'il a ete produit par une autre version de
 * l'extracteur, les ressources sont extraites des deux disquettes du jeu.
 * Les disquettes sont cherchees aux endroits connus ({@link #findDisks}) ;
 * {@link #obtain} ne demande leur dossier que si la recherche ne trouve rien.
 */
public final class Resources {

    private Resources() {
    }

    /**
     * Le repertoire de cache : {@code -Dfears.ressources} s'il est donne,
     * sinon {@code ~/.fears/ressources}.
     */
    public static Path cacheDirectory() {
        String configured = System.getProperty("fears.ressources");
        // A relative property value is resolved against the working directory.
        return configured != null
                ? Path.of(configured).toAbsolutePath()
                : Path.of(System.getProperty("user.home"), ".fears", "ressources");
    }

    /**
     * Assure la presence des ressources : extraction si absentes ou perimees,
     * retour du repertoire.
     *
     * @throws IOException si aucune disquette n'est trouvee, ou si l'extraction
     *                     echoue
     */
    public static Path obtain() throws IOException {
        Path cache = cacheDirectory();
        // A cache without the completeness marker, such as one left by an interrupted extraction,
        // is extracted again; extract deletes it first.
        if (Files.isRegularFile(cache.resolve(COMPLETE))) {
            if (upToDate(cache)) {
                return cache;
            }
            // Une version precedente de l'extracteur a fait ce cache : on
            // repart de zero.
            System.out.println("Ressources extraites par une version precedente "
                    + "de l'extracteur : nouvelle extraction.");
        }

        List<Path> disks = findDisks();
        if (disks.isEmpty()) {
            disks = askForDisks();
        }
        if (disks.isEmpty()) {
            throw new IOException("ressources absentes de " + cache
                    + " et aucune disquette de Fears trouv\u00e9e.\n"
                    + "Posez les deux ADF (ou leurs zip) dans ../adf, "
                    + "ou indiquez leur r\u00e9pertoire avec -Dfears.adf=<chemin>.");
        }

        System.out.println("Premiere utilisation : extraction des ressources depuis");
        disks.forEach(d -> System.out.println("  " + d));
        extract(disks, cache);
        return cache;
    }

    /** L'extracteur qui a fait ce cache est-il a jour ? */
    private static boolean upToDate(Path cache) {
        try {
            // Any content other than the current version number, after trimming, marks the cache
            // as stale.
            return Files.readString(cache.resolve(VERSION_FILE)).trim()
                    .equals(String.valueOf(EXTRACTION_VERSION));
        } catch (IOException e) {
            return false; // pas de fichier de version lisible
        }
    }

    /**
     * Demande le dossier des disquettes en fenetre, s'il y a un affichage ;
     * sinon, abandonne. Le dossier reconnu est memorise pour les lancements
     * suivants.
     */
    private static List<Path> askForDisks() throws IOException {
        if (GraphicsEnvironment.isHeadless()) {
            return List.of();
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Fears : dossier des deux disquettes (ADF ou zip)");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return List.of();
        }
        Path chosen = chooser.getSelectedFile().toPath();
        List<Path> disks = disksIn(chosen);
        // The folder is remembered only if it held two disks. The memo goes in the parent of the
        // cache directory, the same path findDisks reads.
        if (!disks.isEmpty()) {
            Path memo = cacheDirectory().getParent().resolve("adf.txt");
            Files.createDirectories(memo.getParent());
            Files.writeString(memo, chosen.toAbsolutePath().toString());
        }
        return disks;
    }

    /**
     * Extrait les disquettes (ADF bruts, ou zip provisoirement extraits)
     * dans un repertoire temporaire voisin, deplace le resultat au cache de
     * facon atomique, et nettoie tout ce qui etait provisoire.
     */
    private static void extract(List<Path> disks, Path cache) throws IOException {
        Path parent = cache.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The work directory is created beside the cache, on the same file store, so the atomic
        // move below can succeed.
        Path work = Files.createTempDirectory(parent, "extraction-");
        // The work directory is deleted whether the extraction succeeds or fails.
        try {
            Path adfs = Files.createDirectories(work.resolve("disquettes"));
            Path out = work.resolve("ressources");

            // Arguments d'ExtractAll : le dossier de sortie, puis les ADF.
            List<String> arguments = new ArrayList<>();
            arguments.add(out.toString());
            for (int i = 0; i < disks.size(); i++) {
                // Disks are numbered by position, so the first one becomes disk1.adf.
                arguments.add(materialize(disks.get(i), adfs.resolve("disk" + (i + 1) + ".adf")).toString());
            }

            long started = System.nanoTime();
            ExtractAll.main(arguments.toArray(String[]::new));
            if (!Files.isRegularFile(out.resolve(COMPLETE))) {
                throw new IOException("l'extraction n'a pas abouti (" + out + ")");
            }

            // The version file is written only after the completeness marker is found, so a cache
            // holding both came from a finished extraction.
            Files.writeString(out.resolve(VERSION_FILE), String.valueOf(EXTRACTION_VERSION));
            // The old cache is deleted first because a move onto an existing target fails without
            // REPLACE_EXISTING.
            if (Files.exists(cache)) {
                deleteTree(cache);
            }
            Files.move(out, cache, StandardCopyOption.ATOMIC_MOVE);
            System.out.printf("Ressources extraites en %.1f s dans %s%n",
                    (System.nanoTime() - started) / 1e9, cache);
        } finally {
            deleteTree(work);
        }
    }

    /** Rend un ADF exploitable : tel quel, ou tire de son zip. */
    private static Path materialize(Path source, Path target) throws IOException {
        // Any file not ending in .zip is passed to the extractor unchanged.
        if (!source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return source;
        }
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(source))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Only the first .adf entry of the zip is used.
                if (entry.getName().toLowerCase(Locale.ROOT).endsWith(".adf")) {
                    copy(zip, target);
                    return target;
                }
            }
        }
        throw new IOException("aucun .adf dans " + source);
    }

    private static void copy(InputStream in, Path target) throws IOException {
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Taille d'une image ADF, en octets. */
    static final int ADF_SIZE = 901_120;

    /** Ou chercher les disquettes, relativement au dossier de travail. */
    private static final String[] ADF_PLACES = {"../adf", "../extract/disks", "adf", "."};

    /**
     * Cherche les deux disquettes, dans l'ordre : le dossier de la propriete
     * {@code fears.adf}, {@link #ADF_PLACES}, {@code ~/.fears/adf}, puis le
     * dossier memorise lors d'un lancement precedent.
     */
    static List<Path> findDisks() throws IOException {
        List<Path> places = new ArrayList<>();
        String configured = System.getProperty("fears.adf");
        if (configured != null) {
            places.add(Path.of(configured));
        }
        for (String place : ADF_PLACES) {
            places.add(Path.of(place));
        }
        places.add(Path.of(System.getProperty("user.home"), ".fears", "adf"));
        // Le dossier choisi lors d'un lancement precedent.
        Path memo = cacheDirectory().getParent().resolve("adf.txt");
        if (Files.isRegularFile(memo)) {
            places.add(Path.of(Files.readString(memo).trim()));
        }
        // The first place holding two disks wins, and the remembered folder is tried last.
        for (Path place : places) {
            List<Path> found = disksIn(place);
            if (!found.isEmpty()) {
                return found;
            }
        }
        return List.of();
    }

    /**
     * Les deux disquettes du jeu dans un dossier : d'abord des ADF de taille
     * normale, a defaut leurs zip.
     */
    private static List<Path> disksIn(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        List<Path> adf = new ArrayList<>();
        List<Path> zip = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            for (Path p : entries) {
                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                // Directories, and files whose name lacks "fears", are skipped.
                if (!name.contains("fears") || !Files.isRegularFile(p)) {
                    continue;
                }
                // Only ADFs of exactly ADF_SIZE bytes count; zips are not size-checked.
                if (name.endsWith(".adf") && Files.size(p) == ADF_SIZE) {
                    adf.add(p);
                } else if (name.endsWith(".zip")) {
                    zip.add(p);
                }
            }
        }
        // At least two disks are required. Full-size ADFs take priority over zips, and the two
        // kinds are never mixed.
        List<Path> chosen = adf.size() >= 2 ? adf : zip.size() >= 2 ? zip : List.of();
        if (chosen.isEmpty()) {
            return chosen;
        }
        List<Path> sorted = new ArrayList<>(chosen);
        sorted.sort(Comparator.<Path, Integer>comparing(Resources::diskNumber)
                .thenComparing(Path::toString)); // numero de disquette, puis nom
        // With more than two candidates, the two with the lowest disk numbers are kept.
        return sorted.subList(0, 2);
    }

    /** L'ordre des disquettes, lu dans leur nom (Disk 1 …). */
    private static int diskNumber(Path p) {
        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
        int at = name.indexOf("disk ");
        // Only one digit is read: "fears disk 2.adf" gives 2, and "disk 12" gives 1. Names without
        // "disk " followed by a digit get 99 and sort after the numbered ones.
        return at >= 0 && at + 5 < name.length() && Character.isDigit(name.charAt(at + 5))
                ? name.charAt(at + 5) - '0' : 99;
    }

    // -- Version des donnees produites par l'extracteur -----------------
    // Le cache porte le numero de version de l'extraction ; un cache d'une
    // autre version est reconnu comme perime et refait.
    static final int EXTRACTION_VERSION = 2;
    static final String VERSION_FILE = "version-extraction.txt";
    /** Fichier dont la presence marque une extraction complete. */
    static final String COMPLETE = "INDEX.md";

    private static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                // Reverse order lists every entry before its parent directory, so each directory
                // is already empty when it is deleted.
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }
}
