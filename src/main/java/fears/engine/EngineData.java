package fears.engine;

import fears.menu.LinkedImage;

/**
 * Fixed tables read from the engine image: the sine table, the object sprites,
 * the sound effects, the alien type records, the alien sound samples and the
 * alien shot sprites.
 */
public final class EngineData
{
    /** An object sprite: its image and size. */
    public record ObjectSprite(int image, double width, double height, double dy) {}

    /** A sampled sound effect. */
    public record Sound(byte[] pcm, int period, int volume, int duration) {}

    /** Everything the engine keeps about an alien type. */
    public record AlienType(int frames, int health, int fireDelay, int shot, int walkLength,
                            int fireImage, int painImage, int deathImage, int deathLength,
                            boolean translucent, int painSound, int painPeriod, int painDuration,
                            int deathSound, int deathPeriod, int deathDuration, double[][] display) {}

    /** An alien shot: its damage, loss, sprite image and sprite size. */
    public record AlienShot(int damage, int loss, int image, double width, double height) {}

    static final int SINE = 99_028, OBJECTS = 73_722, OBJECT_IMAGES = 894_224;
    static final int SOUNDS = 129_184, ALIEN_SOUNDS = 129_352, ALIEN_TYPES = 87_936;
    static final int ALIEN_SHOTS = 75_502;
    public static final int SOUND_COUNT = 15;

    private final Trig trig;
    private final LinkedImage engine;
    private final ObjectSprite[] objects = new ObjectSprite[15];
    private final Sound[] sounds = new Sound[SOUND_COUNT];

    public EngineData(LinkedImage engine)
    {
        this.engine = engine;

        int[] degrees = new int[361];
        // The table has 361 entries, so both 0 and 360 degrees are present.
        for (int d = 0; d <= 360; d++) degrees[d] = engine.s16(SINE + 2 * d);
        trig = new Trig(degrees);

        // Objects are numbered 1..14, and slot 0 stays null. Each 16-byte record holds an image
        // pointer, then width, height and dy in 16.16 fixed point.
        for (int n = 1; n <= 14; n++)
        {
            int at = OBJECTS + 16 * (n - 1);
            // Images lie 4096 bytes apart. A pointer 0x3000 past OBJECT_IMAGES gives image 3.
            int image = (engine.u32(at) - OBJECT_IMAGES) >> 12;
            objects[n] = new ObjectSprite(image, engine.u32(at + 4) / 65536.0,
                    engine.u32(at + 8) / 65536.0, engine.u32(at + 12) / 65536.0);
        }

        // Records are 12 bytes. Entry 0 is skipped and stays null.
        for (int i = 1; i < SOUND_COUNT; i++)
        {
            int at = SOUNDS + 12 * i;
            int pointer = engine.u32(at);
            // The length is stored in 16-bit words, so 100 gives 200 bytes.
            int length = engine.u16(at + 6) * 2;
            byte[] pcm = new byte[length];
            for (int k = 0; k < length; k++) pcm[k] = (byte) engine.u8(pointer + k);
            sounds[i] = new Sound(pcm, engine.u16(at + 4), engine.u16(at + 8), engine.u16(at + 10));
        }
    }

    public AlienType alienType(int id)
    {
        // Records are 88 bytes. From byte 52, display holds three states of three 16.16 values
        // each.
        int at = ALIEN_TYPES + id * 88;
        double[][] display = new double[3][3];
        for (int state = 0; state < 3; state++)
            for (int k = 0; k < 3; k++)
                display[state][k] = engine.u32(at + 52 + 12 * state + 4 * k) / 65536.0;
        // Each value packs a period in the high half and a duration in the low half.
        int pain = engine.u32(at + 42), death = engine.u32(at + 48);
        return new AlienType(engine.u32(at), engine.u16(at + 20), engine.u16(at + 24),
                engine.u16(at + 26), engine.u16(at + 28), engine.u16(at + 30), engine.u16(at + 32),
                engine.u16(at + 34), engine.u16(at + 36), engine.u16(at + 38) != 0,
                engine.u16(at + 40), pain >>> 16, pain & 0xFFFF,
                engine.u16(at + 46), death >>> 16, death & 0xFFFF, display);
    }

    public AlienShot alienShot(int type)
    {
        int at = ALIEN_SHOTS + 16 * type;
        return new AlienShot(engine.u16(at), engine.u16(at + 2),
                (engine.u32(at + 4) - OBJECT_IMAGES) >> 12,
                engine.u32(at + 8) / 65536.0, engine.u32(at + 12) / 65536.0);
    }

    /** The raw sample for a sound offset in the alien sound table. */
    public byte[] alienSample(int offset)
    {
        // offset is a byte offset into the table, not a record number.
        int at = ALIEN_SOUNDS + offset;
        int pointer = engine.u32(at), length = engine.u16(at + 6) * 2;
        byte[] pcm = new byte[length];
        for (int k = 0; k < length; k++) pcm[k] = (byte) engine.u8(pointer + k);
        return pcm;
    }

    public Trig trig() { return trig; }
    public ObjectSprite object(int number) { return number >= 1 && number <= 14 ? objects[number] : null; }

    /** The sound a special object value refers to: the value is 12 times the
        index into the sound table. */
    public Sound sound(int offset)
    {
        // Offset 12 gives entry 1, while 0 and anything from 180 up give null. An offset between
        // multiples of 12 rounds down.
        int index = offset / 12;
        return index > 0 && index < SOUND_COUNT ? sounds[index] : null;
    }
}
