package fears.game;

import com.jme3.system.AppSettings;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.JOptionPane;

/**
 * Point d'entree : obtient les ressources du jeu, puis lance {@link FearsApp}
 * dans une fenetre redimensionnable.
 */
public final class Main {

    /** Taille initiale de la fenetre. */
    private static final int WIDTH = 960;
    private static final int HEIGHT = 768;

    private Main() {
    }

    public static void main(String[] args) {
        Path resources;
        try {
            resources = Resources.obtain();
        } catch (IOException e) {
            System.err.println("ERREUR : " + e.getMessage());
            // JOptionPane cannot open without a display, so the dialog is shown only when one
            // exists.
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Fears", JOptionPane.ERROR_MESSAGE);
            }
            System.exit(1);
            // The compiler does not know that System.exit ends the method, so without this return,
            // resources would not be definitely assigned below.
            return;
        }
        System.out.println("Ressources : " + resources);
        System.out.println("Menu : souris ou fleches pour viser, clic gauche / Entree / "
                + "Espace pour choisir, Echap pour quitter");

        AppSettings settings = new AppSettings(true);
        settings.setTitle("Fears");
        settings.setResolution(WIDTH, HEIGHT);
        settings.setResizable(true);
        settings.setVSync(true);
        // Les couleurs de la trame sont affichees telles quelles, sans
        // correction gamma.
        settings.setGammaCorrection(false);

        FearsApp app = new FearsApp(resources);
        app.setSettings(settings);
        // This skips the jMonkeyEngine settings dialog, so the settings above are used as given.
        app.setShowSettings(false);
        app.start();
    }
}
