package fears.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fears.Standins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Les trois modules extraits des disquettes de remplacement se lisent et sonnent. */
class ModulesTest {

    @Test
    void menuDeadEndAndFinModulesRenderSound() throws IOException {
        Path resources = Standins.resources();
        Path menu;
        try (Stream<Path> music = Files.list(resources.resolve("music"))) {
            menu = music.filter(p -> p.toString().endsWith("_menu.mod")).findFirst().orElseThrow();
        }
        for (Path module : List.of(menu, resources.resolve("gameover/dead_end.mod"),
                resources.resolve("fin/fin.mod"))) {
            short[] pcm = ModPlayer.render(ModModule.read(Files.readAllBytes(module)), 22050, 20);
            // plus d'une seconde de stéréo, et pas du silence
            assertTrue(pcm.length > 2 * 22050, module.toString());
            assertTrue(IntStream.range(0, pcm.length).anyMatch(i -> Math.abs(pcm[i]) > 1000), module.toString());
        }
    }

    @Test
    void truncatedSampleDataLeavesTheLaterSamplesEmpty() throws IOException {
        byte[] fin = Files.readAllBytes(Standins.resources().resolve("fin/fin.mod"));
        // Un seul motif : les données des échantillons commencent à 1084 + 1024 = 2108 ; on en
        // garde un octet, l'échantillon 1 en déclare 32.
        ModModule module = ModModule.read(Arrays.copyOf(fin, 2109));
        assertEquals(1, module.sample(1).data().length);
        assertEquals(0, module.sample(2).data().length);
    }
}
