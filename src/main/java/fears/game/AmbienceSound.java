package fears.game;

import com.jme3.audio.AudioBuffer;
import com.jme3.audio.AudioKey;
import com.jme3.audio.AudioNode;
import com.jme3.util.BufferUtils;

import fears.engine.Ambience;

/**
 * <strong>Les deux canaux d'ambiance</strong>, joues comme des echantillons
 * bouclants a pitch variable : la frequence de base est l'horloge Paula
 * ({@link #PAULA_CLOCK}) divisee par la periode de base du canal, le pitch
 * suit le rapport de la periode de base a la periode courante. Pitch et
 * volume sont relus a chaque tick.
 */
final class AmbienceSound {

    private static final double PAULA_CLOCK = 3_546_895.0;

    private final Ambience ambience;
    private final AudioNode[] nodes = new AudioNode[2];

    AmbienceSound(Ambience ambience) {
        this.ambience = ambience;
        for (int i = 0; i < 2; i++) {
            var ch = ambience.channel(i);
            // A channel with no PCM gets no node, and every later loop skips its null slot.
            if (ch.pcm().length == 0) {
                continue;
            }
            var buffer = BufferUtils.createByteBuffer(ch.pcm().length);
            for (byte b : ch.pcm()) {
                buffer.put((byte) (b + 128)); // signe -> non signe
            }
            buffer.flip();
            var audio = new AudioBuffer();
            // The sample rate is the clock divided by the base period: a base period of 428 gives
            // 3546895 / 428 ≈ 8287 Hz.
            audio.setupFormat(1, 8, (int) Math.round(PAULA_CLOCK / ch.basePeriod()));
            audio.updateData(buffer);
            var node = new AudioNode(audio, new AudioKey("ambiance-" + (i + 2)));
            node.setPositional(false);
            node.setLooping(true);
            nodes[i] = node;
        }
    }

    /**
     * Demarre les canaux (en boucle) ; {@link #stop()} les arrete.
     */
    void start() {
        // Pitch and volume are applied before play, so the first samples already use the current
        // values.
        update();
        for (var node : nodes) {
            if (node != null) {
                node.play();
            }
        }
    }

    void stop() {
        for (var node : nodes) {
            if (node != null) {
                node.stop();
            }
        }
    }

    /**
     * Avance les lignes d'ambiance d'un tick.
     */
    void tick() {
        ambience.tick();
        update();
    }

    /**
     * Applique le pitch (periode courante) et le volume courants de chaque
     * canal.
     */
    private void update() {
        for (int i = 0; i < 2; i++) {
            var node = nodes[i];
            if (node == null) {
                continue;
            }
            var ch = ambience.channel(i);
            // The period is floored at 1 to avoid dividing by zero, and the pitch ratio is clamped
            // to 0.5–2. Volume 0–64 maps to 0–1, so 32 gives 0.5.
            double period = Math.max(1.0, ch.period());
            node.setPitch((float) Math.max(0.5, Math.min(2.0, ch.basePeriod() / period)));
            node.setVolume((float) (Math.max(0.0, Math.min(64.0, ch.volume())) / 64.0));
        }
    }
}
