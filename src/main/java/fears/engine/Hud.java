package fears.engine;

import fears.menu.LinkedImage;

import java.util.Arrays;

/**
 * The status bar and the weapon, composed from the engine's own linked sprites
 * and the extracted weapon frames into a 640x256 ARGB image where every pixel
 * is drawn twice as wide.
 */
public final class Hud {

    public static final int WIDTH = 640;
    public static final int HEIGHT = 256;

    // Sprite RAM image.
    static final int SPRITE_AMMO = 132112;
    static final int SPRITE_FRAME = 133840;
    static final int SPRITE_HEALTH = 135568;
    static final int SPRITE_LINES = 106;
    /**
     * 1712 bytes is a 16-byte header plus SPRITE_LINES lines of 16 bytes each (16 + 106 × 16).
     */
    static final int SPRITE_BYTES = 1712;
    static final int PALETTE_HI = 86046;
    static final int PALETTE_LO = 86114;
    static final int LOW_HEALTH_COLORS = 84262;
    /**
     * Each digit takes 64 bytes, so digit d starts at BIG_DIGITS + 64 × d.
     */
    static final int BIG_DIGITS = 116328;     // big number: 10 digits x 32 rows x 2 bytes
    static final int SMALL_DIGITS = 118536;
    static final int[] WEAPON_NAMES = {116968, 117192, 117416, 117640, 117864};
    static final int[] WEAPON_NAME_DEST = {132960, 133088, 133216, 133344, 133472};
    static final int SHIELD_ON = 118088;
    static final int SHIELD_ENDING = 118200;
    static final int SHIELD_DEST = 134912;

    private final LinkedImage engine;
    private final byte[] ammo = new byte[SPRITE_BYTES];
    private final byte[] frameSprite = new byte[SPRITE_BYTES];
    private final byte[] health = new byte[SPRITE_BYTES];
    private final int[] colors = new int[16];
    private final int[][] weaponFrames;
    private final int[][] weaponIndices;

    // Row count read from the firing tables; it keeps its last value between
    // shots. Weapon rows above twice this count use the HUD palette.
    static final int PISTOL_FLASH = 79152;
    static final int ROLLING_FLASH = 79160;
    private int flashRows = 91;

    /**
     * Every composed pixel is written twice, so a 320-wide layout fills the 640 columns.
     */
    private final int[] image = new int[WIDTH * HEIGHT];

    private int flash;      // flash steps left
    private int flashClock; // the fade moves every third tick

    private int deathRed;   // red tint strength, 0 for none

    // Number of lives shown in the message box, or -1 for no box.
    private int livesMessage = -1;
    static final int LIVES_MESSAGE = 131096;
    static final int MESSAGE_LINE = 124;

    public Hud(LinkedImage engine, int[][] weaponFrames, int[][] weaponIndices) {
        this.engine = engine;
        this.weaponFrames = weaponFrames;
        this.weaponIndices = weaponIndices;
        // The three sprites are copied once; update then overwrites only the digit, name and
        // shield areas inside them.
        copy(SPRITE_AMMO, ammo);
        copy(SPRITE_FRAME, frameSprite);
        copy(SPRITE_HEALTH, health);
        for (int i = 0; i < 16; i++) {
            // Palette entries are 4 bytes apart and only the word at +2 is read, so the low
            // nibbles come from the PALETTE_LO table.
            colors[i] = rgb24(engine.u16(PALETTE_HI + 4 * i + 2), engine.u16(PALETTE_LO + 4 * i + 2));
        }
    }

    private void copy(int address, byte[] target) {
        for (int i = 0; i < target.length; i++) {
            target[i] = (byte) engine.u8(address + i);
        }
    }

    /**
     * A 24-bit colour from two palette words: each channel takes its high
     * nibble from {@code hi} and its low nibble from {@code lo}.
     */
    static int rgb24(int hi, int lo) {
        // Only the low 12 bits of each word count; for example, hi 0x0A53 and lo 0x0C21 give
        // 0xAC5231.
        int r = (hi >> 8 & 0xF) << 4 | lo >> 8 & 0xF;
        int g = (hi >> 4 & 0xF) << 4 | lo >> 4 & 0xF;
        int b = (hi & 0xF) << 4 | lo & 0xF;
        return r << 16 | g << 8 | b;
    }

    /** ARGB composite of the status bar and weapon. */
    public int[] image() {
        // The same array is returned every time, and each update overwrites it.
        return image;
    }

    /** Sets the red tint and, when {@code lives} is not negative, the lives
     *  message with that number. */
    public void death(int red, int lives) {
        // Neither value resets on its own: the tint and box stay until a later call passes 0 and a
        // negative count.
        deathRed = red;
        livesMessage = lives;
    }

    /** Starts a 16-step screen flash. */
    public void flash() {
        flash = 16;
        flashClock = 0;
    }

    public void update(Stats stats, Weapons weapons) {
        // bigNumber caps the tens at 9, so 123 is shown as 93.
        bigNumber(health, SPRITE_HEALTH, 135778, stats.get(Stats.HEALTH));
        // Clamped at 0 because a negative count would give negative offsets into the digit table.
        bigNumber(ammo, SPRITE_AMMO, 132321, Math.max(0, weapons.ammo()));
        smallDigit(ammo, SPRITE_AMMO, 132166, weapons.ammoType());
        smallNumber(ammo, SPRITE_AMMO, 132389, stats.get(Stats.AMMO_1));
        smallNumber(ammo, SPRITE_AMMO, 132533, stats.get(Stats.AMMO_2));
        smallNumber(ammo, SPRITE_AMMO, 132677, stats.get(Stats.AMMO_3));

        // Weapon names: the active weapon uses the first sprite, the other
        // owned ones the sprite 112 bytes later; unowned ones are cleared.
        for (int i = 0; i < WEAPON_NAMES.length; i++) {
            int w = 1 + i;
            // Weapon numbers start at 1, so name slot i belongs to weapon i + 1; a name area is
            // 112 bytes, which is 7 lines of 16.
            int at = WEAPON_NAME_DEST[i] - SPRITE_AMMO;
            if (weapons.owned(w)) {
                int source = WEAPON_NAMES[i] + (weapons.weapon() == w ? 0 : 112);
                for (int k = 0; k < 112; k++) {
                    ammo[at + k] = (byte) engine.u8(source + k);
                }
            } else {
                Arrays.fill(ammo, at, at + 112, (byte) 0);
            }
        }

        // Sprite 1: the digit, then the shield block.
        smallDigit(frameSprite, SPRITE_FRAME, 134726, stats.get(Stats.LIVES));
        int shield = stats.get(Stats.SHIELD);
        int at = SHIELD_DEST - SPRITE_FRAME;
        // Above 890 the shield shows as on, from 1 to 100 as ending, and at 101 to 890 or at 0 and
        // below the block is cleared.
        if (shield > 890) {
            copyLines(SHIELD_ON, frameSprite, at);
        } else if (shield > 0 && shield <= 100) {
            copyLines(SHIELD_ENDING, frameSprite, at);
        } else {
            Arrays.fill(frameSprite, at, at + 112, (byte) 0);
        }

        // Compose runs last, so it reads the sprite bytes written above.
        compose(stats.get(Stats.HEALTH), weapons);
    }

    private void copyLines(int source, byte[] sprite, int at) {
        for (int k = 0; k < 112; k++) {
            sprite[at + k] = (byte) engine.u8(source + k);
        }
    }

    /**
     * A digit row is 2 bytes at 64 bytes per digit, and sprite lines are 16 bytes apart. The tens
     * go to bytes 0–1 and the units to bytes 2–3, all in the first plane.
     */
    private void bigNumber(byte[] sprite, int spriteAddress, int address, int value) {
        int at = address - spriteAddress;
        int tens = Math.min(9, value / 10);
        int units = value % 10;
        for (int row = 0; row < 32; row++) {
            int line = at + row * 16;
            for (int b = 0; b < 2; b++) {   // 16 px = 2 bytes per digit row
                sprite[line + b] = (byte) engine.u8(BIG_DIGITS + tens * 64 + row * 2 + b);
                sprite[line + 2 + b] = (byte) engine.u8(BIG_DIGITS + units * 64 + row * 2 + b);
            }
        }
    }

    /**
     * Each small-digit row is 20 bytes: first-plane bytes for digits 0–9, then second-plane bytes
     * for digits 0–9, written 8 bytes apart as bits expects.
     */
    private void smallDigit(byte[] sprite, int spriteAddress, int address, int digit) {
        int at = address - spriteAddress;
        for (int row = 0; row < 7; row++) {
            sprite[at + row * 16] = (byte) engine.u8(SMALL_DIGITS + row * 20 + digit);
            sprite[at + row * 16 + 8] = (byte) engine.u8(SMALL_DIGITS + row * 20 + 10 + digit);
        }
    }

    private void smallNumber(byte[] sprite, int spriteAddress, int address, int value) {
        smallDigit(sprite, spriteAddress, address, Math.min(9, value / 10));
        // The units go in the next byte, which is the next 8 pixels.
        smallDigit(sprite, spriteAddress, address + 1, value % 10);
    }

    /** Two-plane pixel value of a sprite line, skipping the 16-byte header. */
    private static int bits(byte[] sprite, int line, int x) {
        int at = 16 + line * 16 + (x >> 3);
        int bit = 7 - (x & 7);
        return (sprite[at] >> bit & 1) | ((sprite[at + 8] >> bit & 1) << 1);
    }

    private void compose(int healthValue, Weapons weapons) {
        // Alpha 0 marks an undrawn pixel, which the tint and the flash below rely on.
        java.util.Arrays.fill(image, 0);   // transparent

        // Below 32 the health colour comes from the low-health table, one
        // entry per 4 points.
        int healthColor = colors[4];
        if (healthValue < 32) {
            // For example, health 17 reads entry 4. Passing the same word twice repeats each
            // nibble, so 0xA becomes 0xAA.
            int word = engine.u16(LOW_HEALTH_COLORS + 2 * (healthValue / 4));
            healthColor = rgb24(word, word);
        }

        for (int y = 0; y < SPRITE_LINES; y++) {
            for (int x = 0; x < 64; x++) {
                // The ammo sprite uses palette entries 12 to 15.
                int a = bits(ammo, y, x);
                if (a != 0) {
                    // a is 1 to 3 here, so only entries 13 to 15 are drawn.
                    put(x, y, colors[12 + a]);
                }
                // The frame sprite gives the low two bits, the health sprite
                // the next two.
                int b = bits(frameSprite, y, x) | bits(health, y, x) << 2;
                if (b != 0) {
                    // A value of exactly 4 means only the health plane is set, and it takes the
                    // health colour instead of entry 4. Column 256 lands at image column 512.
                    put(256 + x, y, b == 4 ? healthColor : colors[b]);
                }
            }
        }

        // The weapon is drawn after the bars, so it covers them where they overlap.
        drawWeapon(weapons);

        if (deathRed > 0) {
            // For example, red 10 gives alpha 40, and any red of 64 or more gives full alpha.
            int alpha = Math.min(255, deathRed * 4);
            for (int i = 0; i < image.length; i++) {
                if (image[i] >>> 24 == 0) {
                    image[i] = (alpha << 24) | 0xFF0000;
                }
            }
        }
        if (livesMessage >= 0) {
            // The box is drawn after the tint and writes opaque pixels, so it covers the tinted
            // ones.
            drawLivesMessage(livesMessage);
        }
        // The flash fades by one step every third tick.
        if (flash > 0) {
            // Step 16 gives alpha 128 and step 1 gives 8. Only pixels still transparent are
            // filled, so the flash never shows over the death tint.
            int alpha = flash * 8;
            for (int i = 0; i < image.length; i++) {
                if (image[i] >>> 24 == 0) {
                    image[i] = (alpha << 24) | 0xFF0000;
                }
            }
            // The clock advances once per update, so a full flash lasts 48 updates.
            if (++flashClock >= 3) {
                flashClock = 0;
                flash--;
            }
        }
    }

    /** The active weapon frame, 128x87, placed from its vertical start. */
    private void drawWeapon(Weapons weapons) {
        // Only weapons 1 and 2 read a table; other weapons keep the row count from the last read.
        // Frames past 3 reuse entry 3.
        int table = weapons.weapon() == Weapons.PISTOL ? PISTOL_FLASH
                : weapons.weapon() == Weapons.ROLLING ? ROLLING_FLASH : 0;
        if (table != 0) {
            flashRows = engine.u16(table + 2 * Math.min(3, weapons.fireFrame()));
        }
        // For example, 91 rows give a limit of 184, and screen rows above that use the HUD
        // palette.
        int bankLimit = 2 * (flashRows + 1);
        int[] frame = weaponFrames[weapons.image()];
        int[] indices = weaponIndices[weapons.image()];
        int top = weapons.vstart() - 42;
        for (int y = 0; y < 87; y++) {
            boolean hudBank = top + y < bankLimit;
            for (int x = 0; x < 128; x++) {
                int argb = frame[y * 128 + x];
                if (argb >>> 24 == 0) {
                    continue;   // transparent
                }
                // Rows above the limit take the HUD palette through the
                // frame's colour indices.
                int rgb = hudBank ? colors[indices[y * 128 + x]] : argb & 0xFFFFFF;
                // At offset 96 the 128-pixel frame covers columns 96 to 223 of the 320-wide
                // layout.
                put(96 + x, top + y, rgb);
            }
        }
    }

    /** Draws a 320-wide pixel as two image columns. */
    private void put(int x, int y, int rgb) {
        // Pixels outside 320 × 256 are dropped, so frames can start above the top or run off the
        // bottom.
        if (x >= 0 && y >= 0 && x < 320 && y < HEIGHT) {
            image[y * WIDTH + 2 * x] = 0xFF000000 | rgb;
            image[y * WIDTH + 2 * x + 1] = 0xFF000000 | rgb;
        }
    }

    /**
     * The lives message box: 7 rows of 40 bytes, with byte 24 replaced by the
     * small digit of the lives count.
     */
    private void drawLivesMessage(int lives) {
        // This writes image columns directly, without doubling: 40 bytes × 8 bits span columns 160
        // to 479, on rows 124 to 130.
        int left = 160;
        for (int row = 0; row < 7; row++) {
            int y = MESSAGE_LINE + row;
            for (int byteIndex = 0; byteIndex < 40; byteIndex++) {
                // The count is clamped to 0–9, so 12 lives shows as 9.
                int bits = byteIndex == 24 ? engine.u8(SMALL_DIGITS + row * 20 + Math.max(0, Math.min(9, lives)))
                        : engine.u8(LIVES_MESSAGE + row * 40 + byteIndex);
                for (int b = 0; b < 8; b++) {
                    int x = left + byteIndex * 8 + b;
                    image[y * WIDTH + x] = (bits >> (7 - b) & 1) != 0 ? 0xFFCCCCDD : 0xFF000000;
                }
            }
        }
    }
}
