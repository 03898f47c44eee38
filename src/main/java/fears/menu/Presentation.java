package fears.menu;

import java.util.Arrays;

/**
 * The menu's presentation screen: a logo with lines of text scrolling up across it, faded in on
 * entry and faded out again once the fire button has been pressed.
 */
public final class Presentation implements Scene {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 256;

    /** The first of the text strip's strings in the program image; a 255 byte ends the list. */
    static final int TEXT = 0x11424;
    /** The fade steps: one signed 16-bit word for each colour component. */
    static final int FADE = 0x112E2;
    static final int COLORS = 24;
    static final int FADE_STEPS = 64;
    /** Frames after the press before {@link #finished()} reports true. */
    static final int END_AFTER_CLICK = 70;
    /** Scroll steps per string: {@link #GLYPH_ROWS} drawn, the rest left blank as spacing. */
    static final int ROWS_PER_STRING = 23;
    static final int GLYPH_ROWS = 21;
    /** The strip line new glyph rows are drawn into, just below the visible screen. */
    static final int BIRTH_LINE = 256;
    static final int STRIP_LINES = 267;
    /** The screen line the logo's first row is drawn on. */
    static final int LOGO_TOP = 32;

    private final MenuAssets assets;
    private final LinkedImage program;
    private final MenuText font;
    private final int[] buffer = new int[WIDTH * HEIGHT];
    /** The scrolling text, one palette offset per pixel, 0 where there is no text. */
    private final byte[] strip = new byte[WIDTH * STRIP_LINES];
    /** Red, green and blue of each colour, 64 units per level. */
    private final int[] color = new int[3 * COLORS];
    private int ticks;
    private boolean tock;
    private boolean fireHeld;
    private boolean leaving;
    private int sinceClick;

    public Presentation(MenuAssets assets) {
        this.assets = assets;
        program = assets.program;
        this.font = new MenuText(assets);
    }

    public boolean finished() { return sinceClick > END_AFTER_CLICK; }

    @Override public int width() { return WIDTH; }
    @Override public int height() { return HEIGHT; }
    @Override public float pixelAspect() { return 2f; }
    @Override public int[] frame() { return buffer; }

    @Override public void setFire(boolean down) { fireHeld = down; }

    /** Fades in over the first frames, scrolls the text every other frame, and fades out after the press. */
    @Override public void tick() {
        // Fades in on each of the first 64 ticks; a press during that time starts the fade-out
        // while the fade-in is still running.
        if (ticks < FADE_STEPS) fade(+1);
        ticks++;
        // The text scrolls on the 1st, 3rd, 5th… tick, so a 23-step string takes 46 ticks to pass.
        tock = !tock;
        if (tock) scroll();
        // The press is latched, so releasing fire does not stop leaving. Counting starts on the
        // tick after the press: 64 fade-out steps, then finished() turns true on the 71st tick.
        if (!leaving) leaving = fireHeld;
        else if (++sinceClick <= FADE_STEPS) fade(-1);
        compose();
    }

    private void fade(int sign) {
        // Each component wraps to 16 bits; rgb() reads the level from bits 6 to 13.
        for (int i = 0; i < 3 * COLORS; i++)
            color[i] = (color[i] + sign * program.s16(FADE + 2 * i)) & 0xFFFF;
    }

    /**
     * text is the program-image address of the current string; row is its scroll step, 0 to 22.
     */
    private int text = TEXT, row;
    /** Moves the strip up one line and draws the current string's next glyph row below the screen. */
    private void scroll() {
        System.arraycopy(strip, WIDTH, strip, 0, WIDTH * (STRIP_LINES - 1));
        Arrays.fill(strip, WIDTH * (STRIP_LINES - 1), strip.length, (byte) 0);
        String line = assets.program.string(text);
        // Steps 21 and 22 draw nothing and leave a gap between strings.
        if (row < GLYPH_ROWS) drawRow(line, row);
        if (++row >= ROWS_PER_STRING) {
            row = 0;
            // Advances by the string's length plus one byte. A 255 byte at the new address wraps
            // back to the first string.
            text += line.length() + 1;
            if (assets.program.u8(text) == 255) text = TEXT;
        }
    }

    /** Draws one glyph row of a string, centred, into the strip's birth line. */
    private void drawRow(String line, int row) {
        // Centres in 16-bit arithmetic. A 400-pixel string gives x 120. A string wider than 640
        // wraps to a large x, such as 32738 for 700, and nothing is drawn.
        int x = (Short.toUnsignedInt((short) (WIDTH - font.width(line))) >> 1);
        int at = WIDTH * BIRTH_LINE;
        for (int i = 0; i < line.length(); i++) {
            int c = line.charAt(i);
            // Spaces still advance x. Glyph pixels are ORed because a 16-pixel glyph can overlap a
            // neighbour whose advance is narrower.
            if (c != ' ')
                for (int px = 0; px < 16; px++)
                    if (x + px >= 0 && x + px < WIDTH)
                        strip[at + x + px] |= (byte) font.glyphPixel(c, row, px);
            x += font.charWidth(c);
        }
    }

    private int rgb(int index) {
        // A component of 0x3C00 gives level 0xF0.
        int r = color[3 * index] >> 6 & 0xFF, g = color[3 * index + 1] >> 6 & 0xFF, b = color[3 * index + 2] >> 6 & 0xFF;
        return r << 16 | g << 8 | b;
    }

    /** Text pixels take colours from 17 up; elsewhere the logo shows, its pixels doubled horizontally. */
    private void compose() {
        // Rebuilt every frame so the current fade step shows.
        int[] palette = new int[COLORS];
        for (int i = 0; i < COLORS; i++) palette[i] = rgb(i);
        int[][] logo = assets.logo;
        for (int y = 0; y < HEIGHT; y++) {
            int logoRow = y - LOGO_TOP;
            int[] logoLine = logoRow >= 0 && logoRow < logo.length ? logo[logoRow] : null;
            for (int x = 0; x < WIDTH; x++) {
                // Non-zero strip values must be 1 to 7 to land in colours 17 to 23 of the 24.
                int value = strip[y * WIDTH + x];
                // Each logo pixel covers two screen pixels, so logo rows are read at half the
                // screen width. Lines outside the logo use colour 0.
                int index = value != 0 ? 16 + value : logoLine != null ? logoLine[x >> 1] : 0;
                buffer[y * WIDTH + x] = palette[index];
            }
        }
    }
}
