/*
 * Renders a ModModule to interleaved 16-bit stereo PCM by walking the order list row by row and
 * tick by tick. On each row's first tick, run() calls startRow() to load notes and gather speed,
 * tempo, jump, break and delay commands. On later ticks it calls applyTickEffects(); both refresh
 * each Channel's step before mix() writes one tick of frames. Channel state carries over from row
 * to row, so rows must be processed in order.
 */
package fears.audio;

/**
 * ProTracker hız ve tempo semantiği ile Amiga periyodunu kullanarak 4 kanalı enterpolasyonsuz
 * miksleyen PCM oynatıcı. Kanallar sol-sağ-sağ-sol yerleşir; her kanal karşı tarafa çeyrek
 * düzeyde sızar.
 */
public final class ModPlayer {
  private static final double PAL_CLOCK = 3546895.0;
  private static final int DEFAULT_TEMPO = 125, DEFAULT_SPEED = 6;
  /**
   * Only effect-driven changes are clamped to 113..856; periods read from cells are used
   * unclamped.
   */
  private static final int MAX_VOLUME = 64, MIN_PERIOD = 113, MAX_PERIOD = 856;
  private static final double CROSSFEED = .25;
  private static final boolean[] LEFT = {true, false, false, true};
  /**
   * Indexed 0..31 by vibrato(); each half of the vibrato cycle walks the whole table, and
   * vibratoPosition supplies the sign.
   */
  private static final int[] SINE = {
      0, 24, 49, 74, 97, 120, 141, 161, 180, 197, 212, 224, 235, 244, 250, 253,
      255, 253, 250, 244, 235, 224, 212, 197, 180, 161, 141, 120, 97, 74, 49, 24};

  /**
   * Per-channel playback state that lasts across rows: sample number (0 = none), period, volume
   * 0..64, fractional byte position, step per output frame, and effect memory.
   */
  private static final class Channel {
    int sample, period, volume;
    double position, step;
    boolean playing;
    int portamentoTarget, portamentoSpeed;
    int vibratoSpeed, vibratoDepth, vibratoPosition;
    int lastOffset, noteCutTick;
  }

  private final ModModule module;
  private final int sampleRate;

  private ModPlayer(ModModule module, int sampleRate) {
    this.module = module;
    this.sampleRate = sampleRate;
  }

  /**
   * Modülü en fazla {@code maxSeconds} saniyelik araya giren stereo PCM olarak üretir; sıra
   * tekrar ettiğinde durur.
   */
  public static short[] render(ModModule module, int sampleRate, int maxSeconds) {
    return new ModPlayer(module, sampleRate).run(maxSeconds);
  }

  private short[] run(int maxSeconds) {
    Channel[] channels = new Channel[ModModule.CHANNELS];
    for (int i = 0; i < channels.length; i++) channels[i] = new Channel();
    int[] sequence = module.sequence();
    int tempo = DEFAULT_TEMPO, speed = DEFAULT_SPEED;
    // Sized for the longest output; the trailing array copy trims it to the frames actually
    // written.
    int maxFrames = sampleRate * maxSeconds;
    short[] out = new short[maxFrames * 2];
    int written = 0;
    int order = 0, row = 0, patternDelay = 0;
    boolean[] visited = new boolean[sequence.length];

    while (order < sequence.length && written < maxFrames) {
      if (row == 0) {
        // Only row-0 entries are marked, so reaching an order a second time at its start ends the
        // song instead of looping forever.
        if (visited[order]) break; // müzik döngüye girdi
        visited[order] = true;
      }
      int pattern = sequence[order];
      int nextOrder = order, nextRow = row + 1;
      boolean flowControl = false;
      // With delay 0 the row plays once; an EEx of 2 replays all its ticks twice more.
      for (int delay = 0; delay <= patternDelay && written < maxFrames; delay++) {
        for (int tick = 0; tick < speed && written < maxFrames; tick++) {
          // Notes and row commands are read only once; delay repeats go straight to per-tick
          // effects, even on tick 0.
          if (tick == 0 && delay == 0) {
            int[] control = startRow(channels, pattern, row);
            if (control[0] >= 0) speed = control[0];
            if (control[1] >= 0) tempo = control[1];
            if (control[2] >= 0) {
              nextOrder = control[2];
              nextRow = 0;
              flowControl = true;
            }
            if (control[3] >= 0) {
              // A break alone goes to the next order; together with a jump it lands on the break
              // row of the jump target.
              nextOrder = control[2] >= 0 ? control[2] : order + 1;
              nextRow = control[3];
              flowControl = true;
            }
            // patternDelay is 0 here, so this keeps the largest EEx across channels, and the
            // enclosing loop sees it immediately.
            patternDelay = Math.max(patternDelay, control[4]);
          } else {
            applyTickEffects(channels, pattern, row, tick);
          }
          // One tick lasts 2.5/tempo seconds; at 44100 Hz and tempo 125 that is 882 frames, or
          // 5292 per row at speed 6.
          int mixFrames = (int) Math.round(sampleRate * 2.5 / tempo);
          written += mix(out, written, maxFrames, channels, mixFrames);
        }
      }
      patternDelay = 0;
      // Without a jump or break, stepping past row 63 moves to the next order; a jump past the
      // list ends the while loop.
      if (!flowControl && nextRow >= ModModule.ROWS) {
        nextRow = 0;
        nextOrder = order + 1;
      }
      // A break row of 64 or more becomes row 0.
      if (nextRow >= ModModule.ROWS) nextRow = 0;
      order = nextOrder;
      row = nextRow;
    }
    short[] trimmed = new short[written * 2];
    System.arraycopy(out, 0, trimmed, 0, trimmed.length);
    return trimmed;
  }

  private int[] startRow(Channel[] channels, int pattern, int row) {
    // -1 means "not set" for speed, tempo, order and break row, while delay collects the largest
    // EEx value.
    int speed = -1, tempo = -1, order = -1, breakRow = -1, delay = 0;
    for (int c = 0; c < channels.length; c++) {
      Channel channel = channels[c];
      int[] cell = module.cell(pattern, row, c);
      int notePeriod = cell[0], sampleNo = cell[1];
      int effect = (cell[2] >> 8) & 0xf, x = (cell[2] >> 4) & 0xf, y = cell[2] & 0xff;
      if (sampleNo > 0 && sampleNo <= ModModule.SAMPLES) {
        channel.sample = sampleNo;
        // Naming a sample always resets the channel volume to that sample's default, even without
        // a note.
        channel.volume = module.sample(sampleNo).volume();
      }
      boolean tonePortamento = effect == 3 || effect == 5;
      if (notePeriod > 0) {
        // Tone portamento only sets the slide target and leaves the current note, position and
        // vibrato phase alone.
        if (tonePortamento) {
          channel.portamentoTarget = notePeriod;
        } else {
          channel.period = notePeriod;
          channel.position = 0;
          if (effect == 9) {
            // The offset is in bytes; 904 starts at 4*256 = 1024, and 900 reuses the last offset.
            if (y != 0) channel.lastOffset = y * 256;
            channel.position = channel.lastOffset;
          }
          // A note only sounds once some sample has been assigned to the channel.
          channel.playing = channel.sample > 0;
          channel.vibratoPosition = 0;
        }
      }
      // Cleared on every row, so an ECx only affects the row that holds it.
      channel.noteCutTick = -1;
      switch (effect) {
        case 3 -> {
          if (y != 0) channel.portamentoSpeed = y;
        }
        case 4 -> {
          if (x != 0) channel.vibratoSpeed = x;
          if ((y & 0xf) != 0) channel.vibratoDepth = y & 0xf;
        }
        case 12 -> channel.volume = Math.min(MAX_VOLUME, y);
        // The parameter is read as two decimal digits: D32 breaks to row 3*10+2 = 32.
        case 13 -> breakRow = (y >> 4) * 10 + (y & 0xf);
        case 11 -> order = y;
        case 15 -> {
          // F00 becomes speed 1, values below 32 set speed, and 32 or more set tempo.
          if (y == 0) speed = 1;
          else if (y < 32) speed = y;
          else tempo = y;
        }
        case 14 -> {
          switch (y >> 4) {
            case 1 -> channel.period = clampPeriod(channel.period - (y & 0xf));
            case 2 -> channel.period = clampPeriod(channel.period + (y & 0xf));
            case 10 -> channel.volume = Math.min(MAX_VOLUME, channel.volume + (y & 0xf));
            case 11 -> channel.volume = Math.max(0, channel.volume - (y & 0xf));
            case 12 -> channel.noteCutTick = y & 0xf;
            case 14 -> delay = Math.max(delay, y & 0xf);
            default -> {
            }
          }
        }
        default -> {
        }
      }
      refreshStep(channel, channel.period);
    }
    return new int[] {speed, tempo, order, breakRow, delay};
  }

  private void applyTickEffects(Channel[] channels, int pattern, int row, int tick) {
    for (int c = 0; c < channels.length; c++) {
      Channel channel = channels[c];
      int effectWord = module.cell(pattern, row, c)[2];
      int effect = (effectWord >> 8) & 0xf, x = (effectWord >> 4) & 0xf, y = effectWord & 0xff;
      // Arpeggio and vibrato only change this local value, so channel.period keeps the base pitch
      // and the next tick starts again from it.
      int period = channel.period;
      switch (effect) {
        case 0 -> {
          if (y != 0) {
            // The offset cycles through base, +x and +low-nibble semitones on ticks whose index
            // mod 3 is 0, 1 and 2.
            int semitones = switch (tick % 3) {
              case 1 -> x;
              case 2 -> y & 0xf;
              default -> 0;
            };
            period = transpose(channel.period, semitones);
          }
        }
        case 1 -> {
          channel.period = clampPeriod(channel.period - y);
          period = channel.period;
        }
        case 2 -> {
          channel.period = clampPeriod(channel.period + y);
          period = channel.period;
        }
        case 3 -> {
          slideToNote(channel);
          period = channel.period;
        }
        case 5 -> {
          slideToNote(channel);
          period = channel.period;
          volumeSlide(channel, y);
        }
        case 4 -> period = vibrato(channel);
        case 6 -> {
          period = vibrato(channel);
          volumeSlide(channel, y);
        }
        case 10 -> volumeSlide(channel, y);
        case 14 -> {
          int sub = y >> 4, value = y & 0xf;
          // E9x restarts the sample whenever the tick index is a multiple of x.
          if (sub == 9 && value > 0 && tick % value == 0) channel.position = 0;
          if (sub == 12 && tick == channel.noteCutTick) channel.volume = 0;
        }
        default -> {
        }
      }
      refreshStep(channel, period);
    }
  }

  private void slideToNote(Channel channel) {
    // A target of 0 means no portamento note has been given yet.
    if (channel.portamentoTarget == 0) return;
    // Moves by portamentoSpeed without passing the target: 428 toward 400 at speed 8 goes 420,
    // 412, 404, 400.
    if (channel.period < channel.portamentoTarget)
      channel.period = Math.min(channel.portamentoTarget, channel.period + channel.portamentoSpeed);
    else if (channel.period > channel.portamentoTarget)
      channel.period = Math.max(channel.portamentoTarget, channel.period - channel.portamentoSpeed);
  }

  private int vibrato(Channel channel) {
    int index = (channel.vibratoPosition >> 2) & 31;
    // At depth 8 and table index 16 the offset is 255*8/128 = 15.
    int delta = SINE[index] * channel.vibratoDepth / 128;
    int period = channel.vibratoPosition < 128 ? channel.period + delta : channel.period - delta;
    // Speed 4 advances the phase by 16 of 256 per tick.
    channel.vibratoPosition = (channel.vibratoPosition + channel.vibratoSpeed * 4) & 255;
    return clampPeriod(period);
  }

  private static void volumeSlide(Channel channel, int y) {
    int up = y >> 4, down = y & 0xf;
    // Only one direction applies per tick, and a nonzero up nibble wins.
    if (up > 0) channel.volume = Math.min(MAX_VOLUME, channel.volume + up);
    else if (down > 0) channel.volume = Math.max(0, channel.volume - down);
  }

  private static int transpose(int period, int semitones) {
    if (semitones == 0 || period <= 0) return period;
    // Each octave halves the period: 428 up 12 semitones gives 214.
    return clampPeriod((int) Math.round(period / Math.pow(2.0, semitones / 12.0)));
  }

  private static int clampPeriod(int period) {
    return Math.max(MIN_PERIOD, Math.min(MAX_PERIOD, period));
  }

  private void refreshStep(Channel channel, int period) {
    // Step is sample bytes per output frame: period 428 at 44100 Hz gives 3546895/428/44100 ≈
    // 0.188.
    channel.step = period <= 0 ? 0 : PAL_CLOCK / period / sampleRate;
  }

  private int mix(short[] out, int at, int maxFrames, Channel[] channels, int count) {
    int frames = 0;
    // Writes at most count frames and stops early at maxFrames; the return value is the number of
    // frames actually written.
    for (int frame = 0; frame < count && at + frames < maxFrames; frame++, frames++) {
      double left = 0, right = 0;
      for (int c = 0; c < channels.length; c++) {
        Channel channel = channels[c];
        if (!channel.playing || channel.sample <= 0 || channel.step <= 0) continue;
        ModModule.Sample sample = module.sample(channel.sample);
        byte[] pcm = sample.data();
        int end = sample.loops() ? sample.loopEnd() : pcm.length;
        if (end <= 0) continue;
        // A looping sample wraps back into its loop, keeping the fractional overshoot: with a loop
        // from 100 to 300, position 305.5 becomes 100 + 205.5 % 200 = 105.5.
        if (channel.position >= end) {
          if (!sample.loops() || sample.loopEnd() <= sample.loopStart()) {
            channel.playing = false;
            continue;
          }
          int loopLength = sample.loopEnd() - sample.loopStart();
          channel.position = sample.loopStart()
              + ((channel.position - sample.loopStart()) % loopLength);
        }
        // Kanal sesiyle ölçeklenen 8 bit örnek değeri; çıkışta 1.5 kat kazanç uygulanır.
        double value = pcm[(int) channel.position] * channel.volume;
        if (LEFT[c]) {
          left += value;
          right += value * CROSSFEED;
        } else {
          right += value;
          left += value * CROSSFEED;
        }
        channel.position += channel.step;
      }
      // Worst case per side is 2.5*128*64 = 20480, and 30720 after the gain, so clip mostly just
      // rounds.
      out[(at + frames) * 2] = clip(left * 1.5);
      out[(at + frames) * 2 + 1] = clip(right * 1.5);
    }
    return frames;
  }

  private static short clip(double value) {
    return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
  }
}
