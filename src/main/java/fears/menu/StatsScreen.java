package fears.menu;

import fears.engine.LevelResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The end-of-level statistics screen: level and total time, aliens, secrets, treasures and score,
 * over SAVE GAME and CONTINUE GAME choices picked with the pointer. It fades in, and fades out
 * once the fire button is pressed.
 */
public final class StatsScreen implements Scene {
    public static final int WIDTH = 640, HEIGHT = 256;

    /**
     * Tables of signed 16-bit words, one per colour component, subtracted once per fade step.
     */
    static final int FADE_IN = 0x12F86, FADE_OUT = 0x12F56;
    static final int COLORS = 8, FADE_STEPS = 64;
    /** The pointer lines that count as choosing SAVE GAME. */
    static final int SAVE_FROM = 198, SAVE_TO = 218;

    private final MenuAssets assets;
    private final LinkedImage program;
    private final MenuText text;
    private final Pointer pointer = new Pointer();
    private final int[] frame = new int[WIDTH * HEIGHT];
    private final int[] color = new int[24];

    /** @param results the finished level's tally
     *  @param totalTime every level finished so far, in frames
     *  @param score the running total */
    public StatsScreen(MenuAssets assets, LevelResult results, long totalTime, long score) {
        this.assets = assets;
        this.program = assets.program;
        this.text = new MenuText(assets);
        // Only blue starts lit, at level 0xF0; red and green start at 0.
        for (int i = 0; i < COLORS; i++) color[3 * i + 2] = 0x3C00;

        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(String.format("LEVEL %02d TIME %s", results.level(), clock(results.time())));
        lines.add("TOTAL TIME " + clock(totalTime));
        lines.add("");
        lines.add(String.format("ALIENS    %03d OUT OF %03d", results.aliensKilled(), results.aliensTotal()));
        lines.add(String.format("SECRETS   %03d OUT OF ???", results.secretsFound()));
        lines.add(String.format("TREASURES %03d OUT OF %03d", results.goldTaken(), results.goldTotal()));
        lines.add(String.format("SCORE %010d", score));
        lines.add("");
        lines.add("SAVE GAME");
        lines.add("CONTINUE GAME");
        text.drawLines(lines);
    }

    /** Frames, 50 to the second, as hours:minutes:seconds, with the hours capped at 99. */
    static String clock(long vbl) {
        // 180000 frames are 3600 seconds, giving 01:00:00. Past 99 hours the hours stay 99 while
        // minutes and seconds go on.
        long seconds = vbl / 50L;
        return String.format("%02d:%02d:%02d",
                Math.min(99L, seconds / 3600), (seconds / 60) % 60, seconds % 60);
    }

    public boolean finished() { return fadeOut > FADE_STEPS; }
    /** Whether the pointer was on SAVE GAME when the screen was left. */
    public boolean saveRequested() { return saveRequested; }

    private boolean fire, saveRequested;
    private int fadeIn, fadeOut = -1;   // fade-out runs only after a choice is made

    @Override public int width() { return WIDTH; }
    @Override public int height() { return HEIGHT; }
    @Override public float pixelAspect() { return 2f; }
    @Override public int[] frame() { return frame; }

    @Override public void movePointer(double rightward, double downward) { pointer.move(rightward, downward); }
    @Override public void setJoystick(boolean up, boolean down, boolean left, boolean right) {
        pointer.joystick(up, down, left, right);
    }
    @Override public void setFire(boolean pressed) { fire = pressed; }

    @Override public void tick() {
        if (fadeOut < 0) {
            pointer.tick();
            // Fire is ignored during the 64 fade-in ticks. If it is held throughout, the choice is
            // made on the 65th tick.
            if (++fadeIn <= FADE_STEPS) fade(FADE_IN);
            else if (fire) {
                // The pointer stops moving from here, and the choice is fixed by the pointer's y
                // alone.
                fadeOut = 0;
                int y = pointer.y();
                saveRequested = y >= SAVE_FROM && y < SAVE_TO;
            }
        } else if (++fadeOut <= FADE_STEPS) fade(FADE_OUT);
        compose();
    }

    private void fade(int table) {
        for (int i = 0; i < COLORS * 3; i++) color[i] = (color[i] - program.s16(table + 2 * i)) & 0xFFFF;
    }

    private void compose() {
        int[] palette = new int[COLORS];
        for (int i = 0; i < COLORS; i++) {
            int r = color[3 * i] >> 6 & 0xFF, g = color[3 * i + 1] >> 6 & 0xFF, b = color[3 * i + 2] >> 6 & 0xFF;
            palette[i] = r << 16 | g << 8 | b;
        }
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++)
                frame[y * WIDTH + x] = palette[text.at(x, y)];
        // The pointer is hidden once the fade-out starts.
        if (fadeOut < 0) pointer.draw(frame, WIDTH, HEIGHT, assets);
    }

}
