package fears.game;

import com.jme3.app.Application;
import com.jme3.audio.AudioBuffer;
import com.jme3.audio.AudioKey;
import com.jme3.audio.AudioNode;
import com.jme3.audio.AudioSource;
import com.jme3.util.BufferUtils;

import fears.audio.ModModule;
import fears.audio.ModPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Joue la musique des menus : un module rendu en PCM stereo 16 bits puis
 * diffuse en boucle par un {@code AudioNode} de jMonkeyEngine.
 *
 * <p>Le rendu est fait dans un fil en arriere-plan ; sa fin declenche
 * aussitot la lecture si la musique est deja demandee.
 */
final class MusicPlayer {

    private static final int RATE = 44100;
    /** Duree maximale du rendu, en secondes. */
    private static final int MAX_SECONDS = 600;

    private final Application app;
    private volatile short[] rendered;
    private AudioNode node;
    private boolean wanted;
    private float volume = 1f;

    MusicPlayer(Application app) {
        this.app = app;
    }

    /** Rend le module en arriere-plan, pret pour {@link #play}. */
    void load(Path module) {
        Thread worker = new Thread(() -> {
            try {
                long started = System.nanoTime();
                ModModule mod = ModModule.read(Files.readAllBytes(module));
                short[] pcm = ModPlayer.render(mod, RATE, MAX_SECONDS);
                // The samples are interleaved stereo, two shorts per frame, so 5,292,000 shorts at
                // 44100 Hz print as 60 s.
                System.out.printf("Musique \"%s\" : %.0f s, rendue en %.1f s%n",
                        mod.title(), pcm.length / 2.0 / RATE, (System.nanoTime() - started) / 1e9);
                // This is a volatile write; refresh is then enqueued, so node creation and
                // playback start on the application thread.
                rendered = pcm;
                app.enqueue(this::refresh);
            } catch (Exception e) {
                // Le jeu marche sans musique.
                System.err.println("AVERTISSEMENT : musique illisible (" + module + ") : " + e.getMessage());
            }
        }, "rendu-musique");
        // The thread is a daemon, so an unfinished render does not keep the JVM alive at exit.
        worker.setDaemon(true);
        worker.start();
    }

    /** Demande le demarrage (si le rendu est pret ; sinon, a la fin du rendu). */
    void play() {
        wanted = true;
        refresh();
    }

    /** Arrete la musique des menus. */
    void stop() {
        wanted = false;
        if (node != null) {
            node.stop();
        }
    }

    /** Regle le volume. */
    void setVolume(float value) {
        volume = value;
        if (node != null) {
            node.setVolume(volume);
        }
    }

    private void refresh() {
        if (!wanted) {
            return;
        }
        // If rendering failed, rendered stays null and play() never starts anything.
        if (node == null && rendered != null) {
            node = createNode(rendered);
        }
        // The status check keeps repeated play() calls, which FrontEndState makes on every VBL,
        // from restarting the music.
        if (node != null && node.getStatus() != AudioSource.Status.Playing) {
            node.setVolume(volume);
            node.play();
        }
    }

    private static AudioNode createNode(short[] pcm) {
        ByteBuffer bytes = BufferUtils.createByteBuffer(pcm.length * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        // The short view inherits the little-endian order, and its put does not move the byte
        // buffer's position, so updateData receives all bytes from 0.
        bytes.asShortBuffer().put(pcm);
        AudioBuffer buffer = new AudioBuffer();
        buffer.setupFormat(2, 16, RATE);
        buffer.updateData(bytes);
        AudioNode node = new AudioNode(buffer, new AudioKey("musique-menu"));
        node.setPositional(false);
        node.setLooping(true);
        return node;
    }
}
