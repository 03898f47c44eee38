package fears.game;

import com.jme3.audio.AudioBuffer;
import com.jme3.audio.AudioKey;
import com.jme3.audio.AudioNode;
import com.jme3.util.BufferUtils;

import fears.engine.Aliens;
import fears.engine.Doors;
import fears.engine.EngineData;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * <strong>Les bruitages de l'execution</strong> : les portes (un echantillon
 * selon la parite du numero), les effets ponctuels et les cris des aliens
 * (periode + duree + volume). Les echantillons viennent de
 * {@link EngineData#sound} (offset dans la zone d'effets) et de
 * {@link EngineData#alienSample}. {@link #tick} decompte la duree des cris.
 */
final class EngineSounds implements Doors.Listener, Aliens.Listener {

    private static final double PAULA_CLOCK = 3_546_895.0;

    /** Les deux echantillons de porte (numero pair / impair). */
    static final int DOOR_EVEN = 0x54;
    static final int DOOR_ODD = 0x60;

    private final EngineData data;
    /** Echantillons joues seuls (bruitages d'execution), par offset de zone. */
    private final Map<Integer, AudioNode> nodes = new HashMap<>();

    /** La voix de la porte en mouvement. */
    private AudioNode door;
    /** Les cris d'alien, par couple offset/periode. */
    private final Map<String, AudioNode> alienNodes = new HashMap<>();
    private AudioNode alienVoice;
    private int alienRemaining;

    EngineSounds(EngineData data) {
        this.data = data;
    }

    /**
     * Joue un echantillon de la zone d'effets et rend son noeud, ou
     * {@code null} s'il n'y a rien a jouer.
     */
    AudioNode play(int offset) {
        // computeIfAbsent records no mapping when create returns null, so an offset with no
        // playable sample is looked up again on every call.
        var node = nodes.computeIfAbsent(offset, this::create);
        if (node != null) {
            // Stopping first makes a sound that is already playing restart from its beginning.
            node.stop();
            node.play();
        }
        return node;
    }

    /**
     * Le noeud d'un echantillon de la zone d'effets, ou {@code null} sans
     * echantillon ou sans periode.
     */
    private AudioNode create(int offset) {
        var sound = data.sound(offset);
        if (sound == null || sound.pcm().length == 0 || sound.period() == 0) {
            return null;
        }
        ByteBuffer pcm = BufferUtils.createByteBuffer(sound.pcm().length);
        for (byte b : sound.pcm()) {
            pcm.put((byte) (b + 128)); // signe -> non signe
        }
        pcm.flip();
        var audio = new AudioBuffer();
        audio.setupFormat(1, 8, (int) Math.round(PAULA_CLOCK / sound.period()));
        audio.updateData(pcm);
        var node = new AudioNode(audio, new AudioKey("son-" + Integer.toHexString(offset)));
        node.setPositional(false);
        node.setLooping(false);
        node.setVolume(Math.min(64, sound.volume()) / 64f);
        return node;
    }

    // --- Doors.Listener ---------------------------------------------------

    @Override
    public void doorStarted(int number) {
        // Only one door voice plays: a new door movement cuts the previous one.
        doorStopped();
        // Pairs et impairs ont chacun leur echantillon.
        door = play(number % 2 == 0 ? DOOR_EVEN : DOOR_ODD);
    }

    @Override
    public void doorStopped() {
        if (door != null) {
            door.stop();
            door = null;
        }
    }

    // --- Aliens.Listener --------------------------------------------------

    @Override
    public void alienSound(int offset, int period, int duration, int volume) {
        if (period <= 0) {
            return;
        }
        // The sample rate is fixed from the period when the buffer is built, so one sample needs a
        // separate node for each period.
        String key = offset + "/" + period;
        var node = alienNodes.computeIfAbsent(key, k -> {
            byte[] pcm = data.alienSample(offset);
            return pcm.length == 0 ? null : node(pcm, period, "alien-" + k);
        });
        // Only one cry plays at a time. A new cry stops the previous one even when it has nothing
        // to play itself.
        if (alienVoice != null) {
            alienVoice.stop();
        }
        alienVoice = node;
        if (node != null) {
            // Un echantillon plus court que son creneau est repete
            // jusqu'a la fin du creneau.
            double seconds = node.getAudioData().getDuration();
            // duration counts ticks, compared here at 50 per second. A 0.1 s sample lasts 5 ticks,
            // so an 8-tick slot loops it.
            node.setLooping(seconds * 50 < duration);
            node.setVolume(Math.min(64, volume) / 64f);
            node.play();
            alienRemaining = duration;
        }
    }

    @Override
    public void sound(int offset) {
        play(offset);
    }

    /**
     * Decompte le creneau du cri en cours et le coupe a son terme.
     */
    void tick() {
        if (alienVoice != null) {
            alienRemaining--;
            // A duration of 1 stops the cry at the first tick, and zero or a negative duration
            // also stops it at the next tick.
            if (alienRemaining <= 0) {
                alienVoice.stop();
                alienVoice = null;
            }
        }
    }

    /** Le noeud d'un echantillon signe joue a la periode donnee. */
    private static AudioNode node(byte[] signed, int period, String name) {
        ByteBuffer pcm = BufferUtils.createByteBuffer(signed.length);
        for (byte b : signed) {
            pcm.put((byte) (b + 128)); // signe -> non signe
        }
        pcm.flip();
        var audio = new AudioBuffer();
        audio.setupFormat(1, 8, (int) Math.round(PAULA_CLOCK / period));
        audio.updateData(pcm);
        var node = new AudioNode(audio, new AudioKey(name));
        node.setPositional(false);
        return node;
    }

    /** Coupe le cri en cours et tous les bruitages. */
    void stopAll() {
        if (alienVoice != null) {
            alienVoice.stop();
            alienVoice = null;
        }
        nodes.values().forEach(n -> {
            if (n != null) {
                n.stop();
            }
        });
        // Door nodes live in nodes and were stopped above, so only the reference is cleared here.
        door = null;
    }
}
