/*
 * Parses an in-memory ProTracker M.K. module into an immutable model. read() checks the tag, takes
 * the title, the order list and the pattern count from the fixed header, and decodes every pattern
 * cell into three ints. It then slices the 31 sample bodies that follow the patterns, in header
 * order. ModPlayer only reads the result, through sequence(), sample() and cell().
 */
package fears.audio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** ProTracker M.K. modülündeki bütün müzik verisini taşıyan küçük değişmez model. */
public final class ModModule {
  public static final int SAMPLES = 31;
  public static final int ROWS = 64;
  public static final int CHANNELS = 4;
  /**
   * Bir ProTracker örneği.
   *
   * <p>
   * {@code data} baytları imzalı 8 bit PCM değerleridir.
   * Döngü uzunluğu 0 ya da 2 ise örnek döngüye girmez.
   * </p>
   */
  public record Sample(String name, int length, int fineTune, int volume, int loopStart,
      int loopLength, byte[] data) {
    public boolean loops() {
      return loopLength > 2;
    }

    public int loopEnd() {
      // Capped at the bytes actually present, so a loop declared past a truncated sample body
      // stays inside the array.
      return Math.min(data.length, loopStart + loopLength);
    }
  }

  private final String title;
  private final Sample[] samples;
  private final int[] sequence; // yalnızca okunan song-length uzunluğu kadar sıra öğesi
  private final int[][][][] patterns; // {pattern, row, channel}= {period, sampleNo, effect}

  private ModModule(String title, Sample[] samples, int[] sequence, int[][][][] patterns) {
    this.title = title;
    this.samples = samples;
    this.sequence = sequence;
    this.patterns = patterns;
  }

  /** Bellekteki ProTracker M.K. modülünü okur. */
  public static ModModule read(byte[] data) throws IOException {
    // 1084 bytes reach the end of the four-byte tag at offset 1080, so shorter input or any other
    // tag is rejected before a fixed offset is read.
    if (data.length < 1084 || !"M.K.".equals(new String(data, 1080, 4, StandardCharsets.ISO_8859_1)))
      throw new IOException("module ProTracker M.K. attendu");
    String title = text(data, 0, 20);
    int songLength = data[950] & 0xff;
    int[] sequence = new int[songLength];
    int patternCount = 0;
    // All 128 order entries are scanned, not just songLength, so every pattern stored in the file
    // is decoded. For example, a highest entry of 5 gives 6 patterns.
    for (int i = 0; i < 128; i++) {
      int pattern = data[952 + i] & 0x7f;
      patternCount = Math.max(patternCount, pattern + 1);
      if (i < songLength) sequence[i] = pattern;
    }
    // PT saklama biçimi: her hücre 4 bayt; 12 bit period, 8 bit örnek numarası ve 12 bit efekt.
    int[][][][] patterns = new int[patternCount][ROWS][CHANNELS][];
    int at = 1084;
    // Checked once before decoding. For example, 6 patterns need 6*64*4*4 = 6144 bytes after
    // offset 1084.
    if (data.length < at + patternCount * ROWS * CHANNELS * 4)
      throw new IOException("module ProTracker tronqué dans les motifs");
    for (int p = 0; p < patternCount; p++)
      for (int row = 0; row < ROWS; row++)
        for (int ch = 0; ch < CHANNELS; ch++) {
          int b0 = data[at] & 0xff, b1 = data[at + 1] & 0xff, b2 = data[at + 2] & 0xff,
              b3 = data[at + 3] & 0xff;
          // Example: bytes 11 AC 3C 05 give period 0x1AC = 428, sample 0x10|3 = 19, and effect
          // word 0xC05.
          patterns[p][row][ch] = new int[] {((b0 & 0x0f) << 8) | b1, (b0 & 0xf0) | (b2 >> 4),
              ((b2 & 0x0f) << 8) | b3};
          at += 4;
        }
    Sample[] entries = new Sample[SAMPLES];
    for (int i = 0; i < SAMPLES; i++) {
      int header = 20 + i * 30;
      int length = 2 * word(data, header + 22);
      int fineTune = data[header + 24] & 0x0f;
      int sampleVolume = Math.min(64, data[header + 25] & 0xff);
      int loopStart = 2 * word(data, header + 26);
      int loopLength = 2 * word(data, header + 28);
      // A truncated sample keeps only the bytes that remain, and zero when none remain.
      int available = Math.max(0, Math.min(length, data.length - at));
      byte[] pcm = new byte[available];
      // Clamping the source index keeps arraycopy valid when at has run past the end and available
      // is 0.
      System.arraycopy(data, Math.min(at, data.length), pcm, 0, available);
      // Advances by the declared length even when fewer bytes were copied, so every later sample
      // also comes out empty.
      at += length;
      entries[i] = new Sample(text(data, header, 22), length, fineTune, sampleVolume, loopStart,
          loopLength, pcm);
    }
    return new ModModule(title, entries, sequence, patterns);
  }

  private static int word(byte[] data, int at) {
    return ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
  }

  private static String text(byte[] data, int at, int length) {
    // The name ends at the first NUL inside the field, or at its full length, and is then trimmed.
    int end = at;
    while (end < at + length && data[end] != 0) end++;
    return new String(data, at, end - at, StandardCharsets.ISO_8859_1).trim();
  }

  public String title() {
    return title;
  }

  public int[] sequence() {
    return sequence.clone();
  }

  /** 1..31 arası PT örnek numarası. */
  public Sample sample(int number) {
    // Number must be 1..31; 0 would index -1.
    return samples[number - 1];
  }

  /** @return period, örnek numarası ve efekt. */
  public int[] cell(int pattern, int row, int channel) {
    return patterns[pattern][row][channel];
  }
}
