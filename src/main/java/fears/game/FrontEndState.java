package fears.game;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;

import fears.menu.FrontEnd;
import fears.menu.MenuAction;
import fears.menu.Scene;

import java.util.function.Consumer;

/**
 * Joue le menu de Fears.
 *
 * <p>Le moteur du menu est pilote a 50 Hz (une VBL) depuis {@code update}
 * par un accumulateur. Apres chaque passage du moteur, l'image de la scene
 * est envoyee a la {@link ScreenView}. La musique est jouee via
 * {@link MusicPlayer} quand le menu la demande.
 *
 * <p>Entree : fleches pour le joystick, clic gauche, Entree, Espace ou Ctrl
 * pour le feu, Echap pour quitter.
 */
final class FrontEndState extends BaseAppState implements RawInputListener {

    /** Duree d'une VBL (50 Hz), en secondes. */
    private static final float VBL = 1f / 50f;
    /** Limite de rattrapage : au-dela, les VBL en retard sont sautees. */
    private static final int MAX_CATCH_UP = 5;

    private final FrontEnd frontEnd;
    private final MusicPlayer music;
    private final Consumer<MenuAction> onAction;

    private ScreenView view;
    private float accumulated;

    private boolean keyUp, keyDown, keyLeft, keyRight;
    private boolean mouseFire, keyFire;

    FrontEndState(FrontEnd frontEnd, MusicPlayer music, Consumer<MenuAction> onAction) {
        this.frontEnd = frontEnd;
        this.music = music;
        this.onAction = onAction;
    }

    @Override
    protected void initialize(Application app) {
        // Une premiere trame, pour que la vue existe deja a l'activation.
        frontEnd.tick();
        // This runs before onEnable, which dereferences the view. isInitialized() is still false
        // at this point, so showScene leaves the attach to onEnable.
        showScene();
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        SimpleApplication app = (SimpleApplication) getApplication();
        view.attach(app.getGuiNode(), app.getAssetManager());
        app.getInputManager().addRawInputListener(this);
        app.getInputManager().setCursorVisible(false);
    }

    @Override
    protected void onDisable() {
        SimpleApplication app = (SimpleApplication) getApplication();
        view.detach();
        app.getInputManager().removeRawInputListener(this);
        music.stop();
        // Fire and the arrows are cleared so a key held while leaving does not count as pressed
        // on return: its release goes to no listener.
        mouseFire = false;
        keyFire = false;
        keyUp = keyDown = keyLeft = keyRight = false;
    }

    @Override
    public void update(float tpf) {
        accumulated += tpf;
        int steps = 0;
        // The accumulator is always drained, but at most MAX_CATCH_UP VBLs run per frame and the
        // rest are dropped. With a 0.2 s frame, 10 VBLs are due: 5 run, 5 are skipped, and less
        // than 0.02 s carries over.
        while (accumulated >= VBL) {
            accumulated -= VBL;
            if (steps++ < MAX_CATCH_UP) {
                vbl();
            }
        }
        // The frame is uploaded again only when the engine advanced. Layout runs every frame, so a
        // window resize applies at once.
        if (steps > 0) {
            showScene();
        }
        view.layout(getApplication().getCamera().getWidth(),
                getApplication().getCamera().getHeight());
    }

    /** Affiche l'ecran courant, en reconstruisant la vue si ses formats different. */
    private void showScene() {
        Scene scene = frontEnd.scene();
        boolean rebuild = view == null
                || !view.fits(scene.width(), scene.height(), scene.pixelAspect());
        if (rebuild) {
            SimpleApplication app = (SimpleApplication) getApplication();
            if (view != null) {
                view.detach();
            }
            view = new ScreenView(scene.width(), scene.height(), scene.pixelAspect());
            // A view rebuilt while the state is active is attached at once; otherwise onEnable
            // attaches it later.
            if (isEnabled() && isInitialized()) {
                view.attach(app.getGuiNode(), app.getAssetManager());
            }
        }
        view.upload(scene.frame());
    }

    /** Une VBL du moteur : entree, trame de scene, musique, action. */
    private void vbl() {
        Scene scene = frontEnd.scene();
        // Input is latched before the tick so the tick sees this VBL's state.
        scene.setJoystick(keyUp, keyDown, keyLeft, keyRight);
        scene.setFire(mouseFire || keyFire);

        frontEnd.tick();

        // La musique ne demarre que lorsque le menu la demande.
        if (frontEnd.musicPlaying()) {
            // This call is made on every VBL while the menu wants music. MusicPlayer does not
            // restart a node that is already playing.
            music.play();
        }
        // Volume is set on every VBL, so changes from the menu follow even before playback starts.
        music.setVolume(frontEnd.musicVolume());

        MenuAction action = frontEnd.takeAction();
        if (action != null) {
            chosen(action);
        }
    }

    private void chosen(MenuAction action) {
        switch (action) {
            case CREDITS -> {
                // geres par le menu : rien a notifier ici
            }
            case START_GAME, LOAD_GAME ->
                    getApplication().enqueue(() -> onAction.accept(action));
            default -> {
                System.out.println(action + " : pas encore porte, retour a la presentation.");
            }
        }
    }

    // ---------------------------------------------------------------- entree

    @Override
    public void onMouseMotionEvent(MouseMotionEvent event) {
        // Deplacement converti en pixels de la scene ; l'axe vertical est inverse.
        frontEnd.scene().movePointer(event.getDX() / view.scaleX(),
                -event.getDY() / view.scaleY());
    }

    @Override
    public void onMouseButtonEvent(MouseButtonEvent event) {
        // Index 0 is the left button; other buttons are ignored.
        if (event.getButtonIndex() == MouseInput.BUTTON_LEFT) {
            mouseFire = event.isPressed();
        }
    }

    @Override
    public void onKeyEvent(KeyInputEvent event) {
        // Auto-repeat events are ignored, so each flag changes only on a real press or release.
        if (event.isRepeating()) {
            return;
        }
        boolean pressed = event.isPressed();
        switch (event.getKeyCode()) {
            case KeyInput.KEY_ESCAPE -> {
                if (pressed) {
                    getApplication().stop();
                }
            }
            case KeyInput.KEY_UP -> keyUp = pressed;
            case KeyInput.KEY_DOWN -> keyDown = pressed;
            case KeyInput.KEY_LEFT -> keyLeft = pressed;
            case KeyInput.KEY_RIGHT -> keyRight = pressed;
            // All fire keys share one flag, so releasing any of them clears fire even if another
            // is still held.
            case KeyInput.KEY_RETURN, KeyInput.KEY_NUMPADENTER, KeyInput.KEY_SPACE,
                    KeyInput.KEY_LCONTROL, KeyInput.KEY_RCONTROL -> keyFire = pressed;
            default -> {
            }
        }
    }

    @Override
    public void beginInput() {
    }

    @Override
    public void endInput() {
    }

    @Override
    public void onJoyAxisEvent(JoyAxisEvent event) {
    }

    @Override
    public void onJoyButtonEvent(JoyButtonEvent event) {
    }

    @Override
    public void onTouchEvent(TouchEvent event) {
    }
}
