package fears.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fears.Standins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Le menu sur les disquettes de remplacement, pas à pas comme FrontEndState le fait tourner. */
class FrontEndTest {
    private static MenuAssets assets;
    /** Le volume de musique le plus bas vu pendant le dernier clic. */
    private float quietest;

    @BeforeAll
    static void load() throws IOException {
        assets = MenuAssets.load(Standins.resources());
    }

    /** Une VBL de FrontEndState : le feu posé sur la scène, un pas, puis le choix relevé. */
    private static MenuAction vbl(FrontEnd front, boolean fire) {
        front.scene().setFire(fire);
        front.tick();
        return front.takeAction();
    }

    private static boolean lit(Scene scene) {
        return Arrays.stream(scene.frame()).anyMatch(p -> p != 0);
    }

    /** La présentation passée au feu, puis le fondu d'entrée du menu. */
    private static FrontEnd menuShown(FrontEnd front) {
        vbl(front, true);
        for (int i = 0; i < 200 && front.scene() != front.menu(); i++) {
            vbl(front, false);
        }
        assertSame(front.menu(), front.scene());
        for (int i = 0; i < MenuScreen.FADE_FRAMES; i++) {
            vbl(front, false);
        }
        return front;
    }

    /** Clique une ligne, puis attend la fin du délai et, si le menu est quitté, du fondu. */
    private MenuAction click(FrontEnd front, int line) {
        front.menu().pointTo(300, line * MenuText.LINE_HEIGHT + 5);
        MenuAction action = vbl(front, true);
        quietest = 1;
        for (int i = 0; i <= MenuScreen.CLICK_DELAY + MenuScreen.FADE_FRAMES && action == null; i++) {
            action = vbl(front, false);
            quietest = Math.min(quietest, front.musicVolume());
        }
        return action;
    }

    /** Le texte de la ligne n de la page des réglages. */
    private static String settingsLine(int n) {
        int at = assets.program.u32(MenuScreen.PAGES + 12);
        for (int i = 0; i < n; i++) {
            at += assets.program.string(at).length() + 1;
        }
        return assets.program.string(at);
    }

    @Test
    void bootIntroThenPresentationThenMenuWhereStartGameFadesTheMusicOut() {
        FrontEnd front = new FrontEnd(assets, true);
        boolean shown = false;
        for (int i = 0; i < 2000 && front.scene() instanceof BootIntro; i++) {
            assertFalse(front.musicPlaying());
            vbl(front, false);
            shown |= lit(front.scene());
        }
        assertTrue(shown);
        assertInstanceOf(Presentation.class, front.scene());
        assertTrue(front.musicPlaying());
        for (int i = 0; i < 100; i++) {
            vbl(front, false);
        }
        assertInstanceOf(Presentation.class, front.scene());
        assertTrue(lit(front.scene()));

        MenuScreen menu = menuShown(front).menu();
        menu.pointTo(300, MenuText.LINE_HEIGHT + 5);
        vbl(front, false);
        // du texte sur la ligne surlignée (index 16 + 2·valeur) et le pointeur sont à l'image
        Set<Integer> colours = Arrays.stream(menu.frame()).boxed().collect(Collectors.toSet());
        assertTrue(IntStream.rangeClosed(1, 7).anyMatch(v -> colours.contains(assets.palette[16 + 2 * v])));
        assertTrue(colours.contains(assets.pointerColors[1]));
        assertEquals(MenuAction.START_GAME, click(front, 1));
        assertTrue(quietest < 0.1f);
        assertInstanceOf(Presentation.class, front.scene());
    }

    @Test
    void settingsPageTogglesEveryOptionAndApplyOptionsPutsThemBack() {
        FrontEnd front = menuShown(new FrontEnd(assets, false));
        MenuScreen menu = front.menu();
        assertNull(click(front, 3));
        assertEquals(MenuScreen.PAGE_OPTIONS, menu.page());
        MenuOptions start = menu.options();
        List<String> labels = new ArrayList<>();
        for (int line = 2; line <= 9; line++) {
            MenuOptions before = menu.options();
            String label = settingsLine(line);
            labels.add(label);
            assertNull(click(front, line));
            assertNotEquals(before, menu.options(), label);
            assertNotEquals(label, settingsLine(line));
        }
        MenuOptions changed = menu.options();
        menu.applyOptions(start);
        // le labyrinthe du modem et le héros ne sont pas des réglages d'affichage : ils restent
        assertEquals(new MenuOptions(start.wallsOff(), start.ceilingOff(), start.dithering(), start.screenSize(),
                start.walkEffect(), start.difficulty(), changed.modemMaze(), changed.alienHero()), menu.options());
        for (int line = 2; line <= 7; line++) {
            assertEquals(labels.get(line - 2), settingsLine(line));
        }
        assertNull(click(front, 10));
        assertEquals(MenuScreen.PAGE_MAIN, menu.page());
    }

    @Test
    void creditsGoBackToThePresentationWithTheMusicKept() {
        FrontEnd front = menuShown(new FrontEnd(assets, false));
        assertEquals(MenuAction.CREDITS, click(front, 6));
        assertEquals(1f, quietest);
        assertInstanceOf(Presentation.class, front.scene());
        assertTrue(front.musicPlaying());
    }
}
