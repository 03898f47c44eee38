package fears.menu;

/**
 * Something that can be shown on the screen: one {@link #tick} advances it a frame, after which
 * {@link #frame} holds the picture.
 */
public interface Scene {
    /**
     * frame() returns width() times height() pixels.
     */
    int width();
    int height();
    /** Display width:height of one pixel — the ratio the pixels need stretching by when drawn. */
    float pixelAspect();
    /**
     * Called once per displayed frame; the scenes count fades and delays in ticks.
     */
    void tick();
    /** The finished frame, as 0xRRGGBB pixels row by row. */
    int[] frame();

    /** A pointer movement, for a view that puts the pointer sprite on its screen. */
    default void movePointer(double dx, double dy) {}

    /** The joystick state, for the same views as the pointer. */
    default void setJoystick(boolean up, boolean down, boolean left, boolean right) {}

    /** The fire button's state. */
    default void setFire(boolean pressed) {}
}
