/*
 * Scans a byte array for IFF 8SVX forms and writes sample data as 8-bit mono WAV files. find8svx
 * tests even offsets, walks the chunks inside each form to collect the VHDR rate, the NAME and the
 * BODY, and keeps a Sample only when a BODY was found. writeWav builds the whole RIFF file in
 * memory and then writes it in one call.
 */
package fears.extract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extraction des échantillons IFF 8SVX et écriture en WAV.
 */
final class Audio {
    private Audio() {
    }

    /** Échantillon 8SVX trouvé. */
    record Sample(int offset, String name, int rate, byte[] pcmSigned, byte[] iff) {
    }

    /** Recherche tout "FORM....8SVX" ; données brutes du BODY. */
    static List<Sample> find8svx(byte[] d) {
        List<Sample> out = new ArrayList<>();
        // The loop bound keeps the 12-byte FORM header readable.
        for (int o = 0; o + 12 <= d.length; o += 2) {
            if (d[o] != 'F' || d[o + 1] != 'O' || d[o + 2] != 'R' || d[o + 3] != 'M'
                    || !"8SVX".equals(new String(d, o + 8, 4, StandardCharsets.ISO_8859_1))) {
                continue;
            }
            int formLen = Be.u32(d, o + 4);
            // Clamping to the array length stops a truncated form from running past the data.
            int end = Math.min(d.length, o + 8 + formLen);
            // This rate is kept when no VHDR chunk appears.
            int rate = 8363;
            String name = null;
            byte[] body = null;
            int p = o + 12;
            while (p + 8 <= end) {
                String id = new String(d, p, 4, StandardCharsets.ISO_8859_1);
                int len = Be.u32(d, p + 4);
                int data = p + 8;
                // Clips the chunk to the bytes that remain: a length of 100 with 40 bytes left
                // gives 40.
                int avail = Math.max(0, Math.min(len, d.length - data));
                switch (id) {
                    case "VHDR" -> rate = Be.u16(d, data + 12);
                    case "NAME" -> name = new String(d, data, avail, StandardCharsets.ISO_8859_1)
                            .replace("\0", "").trim();
                    case "BODY" -> body = Arrays.copyOfRange(d, data, data + avail);
                    default -> { }
                }
                // Odd chunk lengths are padded, so a 5-byte chunk is followed by the next one 6
                // bytes later.
                p = data + len + (len & 1);
            }
            if (body != null) {
                out.add(new Sample(o, name, rate, body,
                        Arrays.copyOfRange(d, o, end)));
            }
        }
        return out;
    }

    /** WAV mono PCM 8 bits : échantillons signés convertis en non signés. */
    static void writeWav(Path p, byte[] signed, int rate) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int n = signed.length;
        buf.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        // 36 covers "WAVE", the 24-byte fmt chunk and the 8-byte data header, so 1000 samples give
        // 1036.
        le32(buf, 36 + n);
        buf.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le32(buf, 16);
        le16(buf, 1);
        le16(buf, 1);
        le32(buf, rate);
        // The byte rate equals the sample rate because there is one channel of one byte.
        le32(buf, rate);
        le16(buf, 1);
        le16(buf, 8);
        buf.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le32(buf, n);
        for (byte s : signed) {
            // Converts signed to unsigned: -1 becomes 127 and 0 becomes 128.
            buf.write((s + 128) & 0xFF);
        }
        if ((n & 1) != 0) {
            buf.write(0);
        }
        Files.write(p, buf.toByteArray());
    }

    /**
     * Little-endian; write keeps only the low 8 bits of each shifted value.
     */
    private static void le32(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
        b.write(v >> 16);
        b.write(v >> 24);
    }

    private static void le16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }
}
