/*
 * Decodes two looping ambient sounds from the walls data and plays their envelopes over time. The
 * constructor reads big-endian 16-bit words at OFFSET and runs a cumulative sum over the sound
 * bytes. It then reads two 0xFFFF-terminated envelopes and gives each Channel its sound from SKIP
 * bytes past its loop start. Ambience.tick advances both channels together, and volume() and
 * period() interpolate the current envelope segment.
 */
package fears.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The two looping ambient sound channels stored in the walls data: four
 *  header words (two lengths, two loop starts), the delta-encoded PCM of both
 *  sounds, then one {time, volume, period} envelope per channel, each ended
 *  by 0xFFFF. Envelope values are interpolated linearly between entries. */
public final class Ambience {
    /**
     * Byte position within the walls data where the ambient header begins.
     */
    static final int OFFSET = 65536;
    /**
     * Extra bytes past each loop start that are left out of the channel's sound.
     */
    static final int SKIP = 200;

    public static final class Channel {
        private final byte[] pcm;
        private final int[][] envelope;              // {time, volume, period}
        /**
         * entry is the current envelope row; clock counts ticks since the envelope started.
         */
        private int entry;
        private int clock;

        Channel(byte[] pcm, int[][] envelope) {
            this.pcm = pcm;
            this.envelope = envelope;
        }

        public byte[] pcm() { return pcm; }
        /** the first envelope period, or 400 when there is none */
        public int basePeriod() {
            return envelope.length > 0 && envelope[0][2] > 0 ? envelope[0][2] : 400;
        }

        void tick() {
            if (envelope.length == 0) return;
            clock++;
            // Moves on at most one row per tick. Reaching the last row restarts at row 0, so the
            // last row only serves as the final interpolation target. Example: times {0, 10, 20}
            // reach row 1 at clock 10 and reset at clock 20.
            if (entry + 1 < envelope.length && clock >= envelope[entry + 1][0]) entry++;
            if (entry == envelope.length - 1) {      // the last entry restarts the envelope
                entry = 0;
                clock = 0;
            }
        }

        /**
         * Blends linearly between the current row and the next by clock. Example: times 0 and 10
         * with volumes 0 and 40 give 20 at clock 5. max(1, …) guards rows with equal times.
         */
        private double interpolate(int field) {
            if (envelope.length == 0) return 0;
            int[] current = envelope[entry];
            if (entry + 1 >= envelope.length) return current[field];
            int[] next = envelope[entry + 1];
            double f = (double) (clock - current[0]) / Math.max(1, next[0] - current[0]);
            return current[field] + (next[field] - current[field]) * f;
        }

        public double volume() { return interpolate(1); }
        public double period() { return interpolate(2); }
    }

    private final Channel[] channels = new Channel[2];

    public Ambience(byte[] walls) {
        int lengthOne = word(walls, OFFSET);
        int lengthTwo = word(walls, OFFSET + 2);
        int loopStartOne = word(walls, OFFSET + 4);
        int loopStartTwo = word(walls, OFFSET + 6);
        int pcmAt = OFFSET + 8;
        // the PCM of both sounds, cumulatively delta-encoded
        byte[] pcm = new byte[lengthOne + lengthTwo];
        int carry = 0;
        // Stops at the end of the data, leaving any missing samples at zero; the byte cast wraps
        // the running sum.
        for (int i = 0; i < pcm.length && pcmAt + i < walls.length; i++) {
            carry += walls[pcmAt + i];
            pcm[i] = (byte) carry;
        }
        int envelopesAt = pcmAt + lengthOne + lengthTwo;
        List<int[]> envelopeOne = new ArrayList<>();
        int end = envelope(walls, envelopesAt, envelopeOne);
        List<int[]> envelopeTwo = new ArrayList<>();
        envelope(walls, end, envelopeTwo);
        // min keeps the start from passing the end. Example: lengthOne 1000 and loop start 300
        // give bytes 500–999 of the decoded sound.
        channels[0] = new Channel(Arrays.copyOfRange(pcm, Math.min(lengthOne, loopStartOne + SKIP), lengthOne),
                envelopeOne.toArray(int[][]::new));
        channels[1] = new Channel(Arrays.copyOfRange(pcm, Math.min(pcm.length, lengthOne + loopStartTwo + SKIP), pcm.length),
                envelopeTwo.toArray(int[][]::new));
    }

    /**
     * Reads 6-byte rows until a 0xFFFF time word or the end of the data. It returns the offset
     * just past the terminator, which is where the second envelope starts.
     */
    private static int envelope(byte[] data, int offset, List<int[]> out) {
        int at = offset;
        while (at + 2 <= data.length && word(data, at) != 0xFFFF) {
            out.add(new int[] {word(data, at), word(data, at + 2), word(data, at + 4)});
            at += 6;
        }
        return at + 2;
    }

    /**
     * Unsigned big-endian 16-bit word, or 0 when it would run past the end.
     */
    private static int word(byte[] data, int at) {
        return at + 1 < data.length ? ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF) : 0;
    }

    public Channel channel(int index) { return channels[index]; }

    public void tick() {
        channels[0].tick();
        channels[1].tick();
    }
}
