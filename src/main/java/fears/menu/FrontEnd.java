package fears.menu;

/**
 * Le déroulement des écrans d'avant-jeu : la présentation de démarrage, puis la
 * présentation, puis le menu, et de nouveau la présentation après chaque choix
 * du menu. Il avance d'une image à la fois.
 */
public final class FrontEnd {

    private final MenuAssets assets;
    private final MenuScreen menu;

    private Scene current;
    private BootIntro boot;
    private Presentation presentation;

    /** Le choix en attente d'être consommé par l'application. */
    private MenuAction action;

    public FrontEnd(MenuAssets assets, boolean withBootIntro) {
        this.assets = assets;
        this.menu = new MenuScreen(assets);
        if (withBootIntro) {
            this.boot = new BootIntro(assets);
            this.current = boot;
        } else {
            startPresentation();
        }
    }

    /** La scène à afficher. */
    public Scene scene() {
        return current;
    }

    public MenuScreen menu() {
        return menu;
    }

    /** Vrai si la musique de fond joue : partout sauf pendant la présentation de démarrage. */
    public boolean musicPlaying() {
        // Once the boot intro ends, boot is null and current never is, so music plays from then
        // on.
        return current != boot;
    }

    /** Le volume de la musique de fond, baissé pendant le fondu de sortie du menu. */
    public float musicVolume() {
        // Goes from 1 to 0 as the menu's fade-out progresses.
        return current == menu && menu.musicStopping() ? (float) (1.0 - menu.fadeOutProgress()) : 1f;
    }

    /** Le choix du menu en attente, ou null. */
    public MenuAction takeAction() {
        MenuAction taken = action;
        action = null;
        return taken;
    }

    public void tick() {
        // The scene ticks before the switch, so a scene's last frame is still its own.
        current.tick();
        if (current == boot && boot.finished()) {
            boot = null;
            startPresentation();
        } else if (current == presentation && presentation.finished()) {
            presentation = null;
            // The menu object is reused and restarted, while every presentation is new.
            menu.restart();
            current = menu;
        } else if (current == menu) {
            MenuAction chosen = menu.takeAction();
            if (chosen != null) {
                // A newer choice replaces one the application has not taken yet.
                action = chosen;
                startPresentation();
            }
        }
    }

    private void startPresentation() {
        presentation = new Presentation(assets);
        current = presentation;
    }
}
