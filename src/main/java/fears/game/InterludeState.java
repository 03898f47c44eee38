/*
 * Plays a queue of menu scenes one after another, each ticked at 50 Hz by a time accumulator in
 * update until its finished supplier returns true. The head step is then polled and the next scene
 * takes over; after the last one, onDone is enqueued and updates stop. As the raw input listener,
 * the state records arrows, fire keys and the left mouse button in flags that vbl passes to the
 * current scene on each tick. showScene creates the view in initialize, and onEnable attaches it,
 * so the state needs at least one step: both methods peek the head.
 */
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

import fears.menu.Scene;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/**
 * Joue une suite d'ecrans du menu dans la fenetre du jeu.
 *
 * <p>Chaque ecran tourne au rythme de la VBL (50 Hz, le meme accumulateur
 * que {@link FrontEndState}) jusqu'a ce que sa condition de fin soit remplie,
 * apres quoi l'etape suivante prend la suite. A la derniere, {@code onDone}
 * est appele.
 */
final class InterludeState extends BaseAppState implements RawInputListener {

    /**
     * One engine tick lasts 1/50 s, that is 0.02 s.
     */
    private static final float VBL = 1f / 50f;
    /** Limite de rattrapage : au-dela, les VBL en retard sont sautees. */
    private static final int MAX_CATCH_UP = 5;

    /**
     * Une etape : un ecran et la condition de son achevement, interrogee a
     * chaque VBL. Le joystick et le bouton de feu sont transmis a l'ecran.
     */
    record Step(Scene scene, BooleanSupplier finished) {
    }

    private final Deque<Step> steps = new ArrayDeque<>();
    private final Runnable onDone;

    private ScreenView view;
    private float accumulated;

    /**
     * Mouse and key fire are held apart, so releasing one while the other is still down keeps fire
     * active.
     */
    private boolean keyUp, keyDown, keyLeft, keyRight, mouseFire, keyFire;
    /**
     * Set once the last step finishes; after that the queue is empty and update no longer touches
     * it.
     */
    private boolean done;

    InterludeState(Runnable onDone, Step... steps) {
        this.onDone = onDone;
        for (Step step : steps) {
            this.steps.add(step);
        }
    }

    @Override
    protected void initialize(Application app) {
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
    }

    @Override
    protected void onDisable() {
        SimpleApplication app = (SimpleApplication) getApplication();
        if (view != null) {
            view.detach();
        }
        app.getInputManager().removeRawInputListener(this);
    }

    @Override
    public void update(float tpf) {
        if (done) {
            return;
        }
        // With tpf 0.05 and nothing accumulated, two ticks run and 0.01 s carries over; after a
        // 0.2 s stall, ten ticks are owed but only five run and the rest are drained without
        // running.
        accumulated += tpf;
        int vbls = 0;
        while (accumulated >= VBL) {
            accumulated -= VBL;
            if (vbls++ < MAX_CATCH_UP && !done) {
                vbl();
            }
        }
        // Once done, the queue is empty and peek would return null, so no frame is shown.
        if (!done) {
            showScene();
        }
        // Layout runs each frame with the camera size, so the view follows the current window
        // size.
        view.layout(getApplication().getCamera().getWidth(),
                getApplication().getCamera().getHeight());
    }

    /** Une trame du moteur : l'etape courante, et son achevement. */
    private void vbl() {
        // The step stays at the head until its condition is met, and only then is it polled.
        Step step = steps.peek();
        step.scene().setJoystick(keyUp, keyDown, keyLeft, keyRight);
        step.scene().setFire(mouseFire || keyFire);
        step.scene().tick();
        if (step.finished().getAsBoolean()) {
            steps.poll();
            if (steps.isEmpty()) {
                done = true;
                // onDone runs later on the application thread, after this update has returned.
                getApplication().enqueue(onDone);
            } else {
                // Un feu deja presse ne saute pas l'etape suivante.
                mouseFire = false;
                keyFire = false;
            }
        }
    }

    private void showScene() {
        Scene scene = steps.peek().scene();
        // The view is rebuilt when the next scene differs in width, height or pixel aspect; before
        // enabling, onEnable does the attaching.
        if (view == null || !view.fits(scene.width(), scene.height(), scene.pixelAspect())) {
            if (view != null) {
                view.detach();
            }
            view = new ScreenView(scene.width(), scene.height(), scene.pixelAspect());
            if (isEnabled() && isInitialized()) {
                SimpleApplication app = (SimpleApplication) getApplication();
                view.attach(app.getGuiNode(), app.getAssetManager());
            }
        }
        view.upload(scene.frame());
    }

    // ---------------------------------------------------------------- entree

    @Override
    public void onMouseMotionEvent(MouseMotionEvent event) {
        Step step = steps.peek();
        // Once the last step has been polled, the queue is empty, so motion arriving before the
        // state is disabled is ignored.
        if (step != null && view != null) {
            step.scene().movePointer(event.getDX() / view.scaleX(),
                    -event.getDY() / view.scaleY());
        }
    }

    @Override
    public void onMouseButtonEvent(MouseButtonEvent event) {
        if (event.getButtonIndex() == MouseInput.BUTTON_LEFT) {
            mouseFire = event.isPressed();
        }
    }

    @Override
    public void onKeyEvent(KeyInputEvent event) {
        // Only real presses and releases change the flags; auto-repeat events would not change a
        // held state.
        if (event.isRepeating()) {
            return;
        }
        boolean pressed = event.isPressed();
        switch (event.getKeyCode()) {
            case KeyInput.KEY_UP -> keyUp = pressed;
            case KeyInput.KEY_DOWN -> keyDown = pressed;
            case KeyInput.KEY_LEFT -> keyLeft = pressed;
            case KeyInput.KEY_RIGHT -> keyRight = pressed;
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
