/*
 * Drives the game through its start, main menu, interruption and exit by sending keys through Host
 * and reading its private fields by reflection. Each test boots a fresh game with Host.startGame,
 * and toMainMenu is the shared first step, so any test that needs the menu depends on the start
 * prompt being confirmed by fire. Screens are picked by index: 3 is the start prompt and 0 the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game from its start to its main menu, its interruption and its exit. */
public class BootTest {
    /** Confirms the start prompt's selected option and waits for the main menu. */
    static MIDlet toMainMenu(final MIDlet game) throws Exception {
        // Fire confirms whatever option the prompt holds, so this helper must run before any key
        // has moved the prompt's selection.
        Host.key(game, Host.FIRE);
        Host.waitForScreen(game, 0);
        return game;
    }

    /**
     * The main menu's state object, where the tests read the cursor, page and name entry.
     */
    static Object mainMenu(MIDlet game) throws Exception {
        return Host.field(Host.screen(game, 0), "menu");
    }

    @Test
    public void bootsThroughTheLoadingScreenToTheStartPrompt() throws Exception {
        MIDlet game = Host.startGame();
        assertNotNull(Host.get(game, "Display2", "loadingScreen"));
        Object texts = Host.get(game, "Display2", "texts");
        // The loaded text table is expected to answer id 229 with its own number written out.
        assertEquals("229", Host.call(texts, "getString", Integer.valueOf(229)));
        assertEquals(Boolean.TRUE, Host.get(game, "Display2", "running"));
        // The catalogue counts show that all four tables loaded: 42 items, 44 equipment types, 11
        // entries and 18 species.
        assertEquals(42, ((Object[]) Host.call(Host.type(game, "CargoCatalog"), "getItems")).length);
        assertEquals(44, ((Object[]) Host.call(Host.type(game, "CargoCatalog"), "getEquipmentTypes")).length);
        assertEquals(11, ((Object[]) Host.call(Host.type(game, "CargoCatalog"), "getEntries")).length);
        assertEquals(18, ((Object[]) Host.call(Host.type(game, "CargoCatalog"), "getSpecies")).length);
    }

    @Test
    public void startPromptChoosesSoundCyclesFacesAndShowsTheLogosThenTheMainMenu() throws Exception {
        MIDlet game = Host.startGame();
        Object prompt = Host.screen(game, 3);
        Host.key(game, Host.DOWN);
        assertEquals(Integer.valueOf(1), Host.field(prompt, "selectedOption"));
        // Key '1' picks the second face, whose data is the second packed record.
        Host.key(game, '1');
        Object[] faces = (Object[]) Host.get(game, "CargoCatalog", "packedRecords");
        assertSame(faces[1], Host.field(prompt, "previewData"));
        Host.key(game, Host.LEFT_SOFT);
        // The soft key's effect is not read at once, so the test waits before checking the sound
        // flag and the prompt's stage.
        Thread.sleep(200);
        assertEquals(Boolean.FALSE, Host.get(game, "Display2", "soundEnabled"));
        assertEquals(Integer.valueOf(1), Host.field(prompt, "stage"));
        // After the choice the prompt moves on from stage 1 to stage 2 by itself, then hands over
        // to the main menu.
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Host.field(Host.screen(game, 3), "stage")).intValue() == 2;
            }
        });
        Host.waitForScreen(game, 0);
    }

    @Test
    public void mainMenuMovesOpensAPageAndBacksOut() throws Exception {
        MIDlet game = toMainMenu(Host.startGame());
        Object menu = mainMenu(game);
        Host.key(game, Host.DOWN);
        Host.key(game, Host.DOWN);
        Host.key(game, Host.DOWN);
        // Three downs from entry 0 give cursor 3, and one up brings it back to 2 before fire opens
        // page 1.
        assertEquals(Integer.valueOf(3), Host.field(menu, "cursor"));
        Host.key(game, Host.UP);
        Host.key(game, Host.FIRE);
        assertEquals(Integer.valueOf(1), Host.field(menu, "page"));
        Host.key(game, Host.LEFT_SOFT);
        Thread.sleep(200);
        assertEquals(Integer.valueOf(0), Host.field(menu, "page"));
        // Backing out returns to page 0 and keeps the cursor where it was.
        assertEquals(Integer.valueOf(2), Host.field(menu, "cursor"));
    }

    @Test
    public void anInterruptionShowsTheSplashAndFireResumes() throws Exception {
        final MIDlet game = toMainMenu(Host.startGame());
        Displayable canvas = Display.getDisplay(game).getCurrent();
        // Calling hideNotify directly stands in for the platform hiding the canvas, which moves
        // the game to state 3.
        Host.call(canvas, "hideNotify");
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Host.field(game, "state")).intValue() == 3;
            }
        });
        // Fire resumes the game into state 1 and shows the main menu again.
        Host.key(game, Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Host.field(game, "state")).intValue() == 1;
            }
        });
        assertSame(Host.screen(game, 0), Host.shown(game));
    }

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        final MIDlet game = toMainMenu(Host.startGame());
        // Up from the top entry, then fire, picks the exit.
        Host.key(game, Host.UP);
        Host.key(game, Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                // The game has ended once the emulator no longer reports it as the current MIDlet.
                return MIDletBridge.getCurrentMIDlet() != game;
            }
        });
        assertEquals(Boolean.TRUE, Host.field(game, "destroyed"));
        assertTrue(((Boolean) Host.get(game, "Display2", "quitting")).booleanValue());
        assertFalse(((Boolean) Host.call(Host.screen(game, 0), "isActive")).booleanValue());
    }
}
