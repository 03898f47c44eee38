package fears.menu;

import fears.engine.SaveGame;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The save/load slot chooser: eleven game slots, then REREAD and CANCEL rows, picked with the
 * pointer.
 */
public final class SlotScreen implements Scene {
    public static final int WIDTH = 640, HEIGHT = 256;
    static final int TOP = 48, LINE = 8, FIRST_SLOT_LINE = 2;
    /** The lines of the REREAD and CANCEL rows, counted as {@link #pointedLine()} counts them. */
    public static final int REREAD = 14, CANCEL = 15;
    static final int WHITE = 0x00FFFFFF, GREY = 0x00CCCCCC;
    private static final int SLOTS = 11;

    private final MenuAssets assets;
    private final Path directory;
    private final boolean saving;
    private final Pointer pointer = new Pointer();
    private final int[] frame = new int[WIDTH * HEIGHT];
    private final SaveGame[] slots = new SaveGame[SLOTS];
    /**
     * released starts false, so fire already held when the screen opens picks nothing until it is
     * let go.
     */
    private boolean fire, released;
    private int chosen = -1;

    /** @param saving whether a slot to save to is chosen; otherwise only slots holding a game can be picked */
    public SlotScreen(MenuAssets assets, Path directory, boolean saving) {
        this.assets = assets;
        this.directory = directory;
        this.saving = saving;
        reread();
    }

    /** Reads every slot from the directory again. */
    private void reread() {
        // A null entry counts as an empty slot: it is drawn grey and cannot be loaded.
        for (int i = 0; i < slots.length; i++) slots[i] = SaveGame.read(directory, i);
    }

    /** The picked slot's index, or {@link #CANCEL}; -1 until something is picked. */
    public int chosen() { return chosen; }
    public boolean finished() { return chosen >= 0; }
    public SaveGame slot(int slotNumber) { return slots[slotNumber]; }

    /** The line under the pointer, counted from the first slot's line; -1 above it. */
    int pointedLine() {
        return pointer.y() < TOP + FIRST_SLOT_LINE * LINE ? -1 : (pointer.y() - TOP - FIRST_SLOT_LINE * LINE) >> 3;
    }

    void pointTo(int x, int y) { pointer.set(x, y); }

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
        pointer.tick();
        // A press counts only after the button has been released since the last one.
        if (!fire) released = true;
        else if (released) {
            released = false;
            int line = pointedLine();
            if (line == REREAD) reread();
            else if (line == CANCEL) chosen = CANCEL;
            else if (line >= 0 && line < SLOTS
                    && (saving || slots[line] != null)) chosen = line;
        }
        compose();
    }

    private List<String> lines() {
        List<String> out = new ArrayList<>();
        out.add(saving ? "       SELECT A GAME TO SAVE" : "          SELECT A GAME TO LOAD");
        out.add("");
        for (int i = 0; i < SLOTS; i++) {
            SaveGame s = slots[i];
            // Levels are stored from 0 and shown from 1; an empty slot shows level 00 and score 0.
            var level = s == null ? 0 : s.level() + 1;
            var score = s == null ? 0L : s.score();
            // The literal 0 after the ten digits shows the score ten times larger. For example,
            // 1234 prints as 00000012340. The modulo keeps the number to ten digits.
            out.add(String.format("   GAME %02d: LEVEL %02d SCORE %010d0  ", i + 1, level, score % 10_000_000_000L));
        }
        out.add(""); out.add(""); out.add("");
        out.add("                 REREAD");
        out.add("                 CANCEL");
        return out;
    }

    /** Empty slots are drawn grey, everything else white. */
    private void compose() {
        Arrays.fill(frame, 0);
        List<String> lines = lines();
        for (int l = 0; l < lines.size(); l++) {
            int slot = l - FIRST_SLOT_LINE;
            int colour = slot < 0 || slot >= SLOTS ? WHITE
                    : slots[slot] != null ? WHITE : GREY;
            drawText(lines.get(l), TOP + l * LINE, colour);
        }
        // Drawn last so the pointer sits above the text.
        pointer.draw(frame, WIDTH, HEIGHT, assets);
    }

    /** One line of the small font, 8 pixels a character and 7 rows high, starting at x 176. */
    private void drawText(String s, int top, int colour) {
        int[][] font = assets.smallFont;
        for (int i = 0; i < s.length(); i++) {
            // Glyph ch is stored at columns (ch − 32) × 8. Spaces, control characters and codes
            // past the font's width are skipped.
            int c = s.charAt(i) - 32;
            if (c <= 0 || c * 8 >= font[0].length) continue;
            for (int row = 0; row < 7; row++)
                for (int bit = 0; bit < 8; bit++)
                    if (font[row][c * 8 + bit] != 0 && 176 + i * 8 + bit < WIDTH)
                        frame[(top + row) * WIDTH + 176 + i * 8 + bit] = colour;
        }
    }

}
