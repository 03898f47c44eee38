package fears.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fears.Standins;
import fears.engine.LevelResult;
import fears.engine.SaveGame;
import fears.engine.Stats;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Les écrans entre les niveaux sur les disquettes de remplacement, joués jusqu'à leur fin. */
class InterludesTest {
    private static final LevelResult RESULT = new LevelResult(4, 6000, 20, 12, 3, 1, 8, 5);
    private static Path resources;
    private static MenuAssets assets;

    @BeforeAll
    static void load() throws IOException {
        resources = Standins.resources();
        assets = MenuAssets.load(resources);
    }

    /** Fait tourner l'écran, le feu appuyé une image sur deux ; vrai si une image a montré quelque chose. */
    private static boolean play(Scene scene, BooleanSupplier finished) {
        boolean shown = false;
        // The 3000-tick cap makes a screen that never finishes fail the assertion below instead of
        // hanging the test.
        for (int t = 0; t < 3000 && !finished.getAsBoolean(); t++) {
            // Fire is released on even ticks and pressed on odd ones, so every press follows a
            // release.
            scene.setFire(t % 2 == 1);
            scene.tick();
            shown = shown || Arrays.stream(scene.frame()).anyMatch(p -> p != 0);
        }
        assertTrue(finished.getAsBoolean());
        return shown;
    }

    @Test
    void statsScreenSavesOnlyWhenThePointerIsOnSaveGame() {
        StatsScreen save = new StatsScreen(assets, RESULT, 9000, 1234);
        // A y of 205 puts the pointer on the save-game choice; the second screen uses 227, which
        // is off it.
        save.movePointer(0, 205);
        assertTrue(play(save, save::finished));
        assertTrue(save.saveRequested());
        StatsScreen next = new StatsScreen(assets, RESULT, 9000, 1234);
        next.movePointer(0, 227);
        play(next, next::finished);
        assertFalse(next.saveRequested());
    }

    @Test
    void slotChosenToSaveIsTheOneThatLoadsBack(@TempDir Path saves) throws IOException {
        // Targets the fifth slot line (index 4); the extra 2 pixels land inside the line rather
        // than on its edge.
        int y = SlotScreen.TOP + (SlotScreen.FIRST_SLOT_LINE + 4) * SlotScreen.LINE + 2;
        SlotScreen saving = new SlotScreen(assets, saves, true);
        saving.pointTo(300, y);
        assertTrue(play(saving, saving::finished));
        Stats stats = new Stats();
        stats.endLevel(RESULT);
        SaveGame.of(stats, 4, 6000, 1, false, true, false, 2).write(saves, saving.chosen());

        SlotScreen loading = new SlotScreen(assets, saves, false);
        // un emplacement vide ne se charge pas
        loading.pointTo(300, y - 4 * SlotScreen.LINE);
        for (int t = 0; t < 6; t++) {
            loading.setFire(t % 2 == 1);
            loading.tick();
        }
        assertFalse(loading.finished());
        loading.pointTo(300, y);
        play(loading, loading::finished);
        assertEquals(4, loading.chosen());
        // Level 4 and the score come back as SaveGame.of wrote them from the same stats.
        assertEquals(4, loading.slot(4).level());
        assertEquals(stats.score(), loading.slot(4).score());
    }

    @Test
    void castleGameOverAndEndSequenceRunToTheirEnd() throws IOException {
        CastleScreen castle = new CastleScreen(assets, resources, 5);
        assertTrue(play(castle, castle::finished));
        GameOverScreen over = new GameOverScreen(resources);
        assertTrue(play(over, over::finished));
        EndSequence end = new EndSequence(assets, resources);
        assertTrue(play(end, end::finished));
    }
}
