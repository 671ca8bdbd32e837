/*
 * Drives a running game through Host's reflective calls and simulated keys to check that save
 * slots and options survive being written and read. Each slot's record store is named after its
 * index (slot 0 in Deep_0) and options go to Deep_Options; all of them are deleted after each test
 * because other tests back up every store. play builds a distinctive state, saves reaches
 * SaveStore and diff compares two loaded saves field by field. Screens are reached with the keys a
 * player would press, and the first test runs inside paused so the game loop stays idle meanwhile.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Saving, loading, options and help and a save kept through RMSBackup. */
public class SaveTest {
    /**
     * Each setter gets its own value, 1001 plus its index, so a counter stored in or read from the
     * wrong field shows as a wrong number. For example, setGold gets 1001 and setStage, at index
     * 7, gets 1008: these are the credits and level checked later.
     */
    private static final String[] COUNTERS = {"setGold", "setMultiplier", "setKills", "setWave", "setShots",
        "setLives", "setRounds", "setStage", "setLastWorth", "setSteps", "setMoves", "setBonus", "setCombo",
        "setPoints", "setTurns", "setRetries", "setScore", "setMaxScore", "setTargetScore"};

    /**
     * Errors are swallowed so that a store that is already gone does not fail the cleanup.
     */
    private static void delete(String... stores) {
        for (String name : stores) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
                // absent already
            }
        }
    }

    /** Other tests back up every store of the suite: none of these is left behind. */
    @After
    public void deleteTheStores() {
        delete("Deep_0", "Deep_1", "Deep_2", "Deep_3", "Deep_Options");
    }

    private static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // getNextRecordID() - 1 is the id of the record added last, the one put in by write or a
        // save. getRecord throws if that id was deleted.
        byte[] data = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return data;
    }

    private static void write(String name, byte[] data) throws Exception {
        // The store is created if absent and the bytes are appended as a new record, which
        // record() then returns.
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    private static Object saves(MIDlet game, String method, int slot) throws Exception {
        // SaveStore's methods are called on the class itself with the slot number; Host.type looks
        // the class up by name in the game.
        return Host.call(Host.type(game, "SaveStore"), method, Integer.valueOf(slot));
    }

    private static Object state(MIDlet game, String method, Object... args) throws Exception {
        return Host.call(Host.type(game, "GameState2"), method, args);
    }

    /** A game at its first station with every saved counter set apart from the others. */
    private static void play(MIDlet game) throws Exception {
        // resetGame runs first so that nothing from an earlier test leaks in, then moveTo places
        // the game at the current actor, its first station.
        state(game, "resetGame");
        state(game, "moveTo", state(game, "getCurrentActor"));
        for (int i = 0; i < COUNTERS.length; i++) {
            state(game, COUNTERS[i], Integer.valueOf(1001 + i));
        }
        state(game, "setElapsedTime", Long.valueOf(123456L));
        state(game, "setPlayerName", "Tester");
    }

    /** Runs the game loop's work on the test thread safely: the loop idles while it runs. */
    private static void paused(MIDlet game, Runnable work) throws Exception {
        // The 100 ms sleep gives the loop time to see the changed state before the work starts;
        // afterwards the state is set back to 1.
        Host.set(game, "state", Integer.valueOf(3));
        Thread.sleep(100);
        work.run();
        Host.set(game, "state", Integer.valueOf(1));
    }

    /** Main menu, Continue, the given slot of the load list: the station shows the loaded game. */
    private static Object loadFromMainMenu(final MIDlet game, int slot) throws Exception {
        // From the top of the main menu, DOWN and FIRE open Continue, which the page check
        // confirms as page 5. Each further DOWN moves one slot down the list.
        Object menu = BootTest.mainMenu(game);
        Host.key(game, Host.DOWN);
        Host.key(game, Host.FIRE);
        assertEquals(Integer.valueOf(5), Host.field(menu, "page"));
        for (int i = 0; i < slot; i++) {
            Host.key(game, Host.DOWN);
        }
        Host.key(game, Host.FIRE);
        // The load ends on screen 1, the station. dismiss clears what the station shows on
        // arrival, so the returned station is ready for keys.
        Host.waitForScreen(game, 1);
        dismiss(game, Host.screen(game, 1));
        return Host.screen(game, 1);
    }

    /** Confirms what the station shows on arrival (caption, messages, hints) as a player does. */
    private static void dismiss(MIDlet game, Object station) throws Exception {
        // The 300 ms wait lets the arrival popups come up before the first FIRE. The loop gives up
        // after 10 more presses, so a flag that never clears cannot hang the test.
        Thread.sleep(300);
        Host.key(game, Host.FIRE);
        for (int n = 0; n < 10 && (Boolean.TRUE.equals(Host.field(station, "popupBlocking"))
                || Boolean.TRUE.equals(Host.field(station, "messageShown"))
                || Boolean.TRUE.equals(Host.field(station, "hintsActive"))
                || Boolean.TRUE.equals(Host.field(station, "dialogueOpen"))); n++) {
            Host.key(game, Host.FIRE);
        }
    }

    /** Fields that differ between two objects of the game, followed into arrays and objects. */
    private static String diff(Object a, Object b, String path, IdentityHashMap<Object, Object> seen) throws Exception {
        // Returns the paths of differing values, each followed by a space, or an empty string when
        // both graphs match. For example, saves that differ only in credits give "save.credits ".
        if (a == b) {
            return "";
        }
        if (a == null || b == null || a.getClass() != b.getClass()) {
            return path + " ";
        }
        if (a instanceof String || a instanceof Number || a instanceof Boolean) {
            return a.equals(b) ? "" : path + " ";
        }
        if (a.getClass().isArray()) {
            // A length mismatch is reported alone. Otherwise elements are compared only until the
            // first difference, so at most one element path is reported per array.
            String d = Array.getLength(a) == Array.getLength(b) ? "" : path + ".length ";
            for (int i = 0; d.length() == 0 && i < Array.getLength(a); i++) {
                d += diff(Array.get(a, i), Array.get(b, i), path + "[" + i + "]", seen);
            }
            return d;
        }
        // Images are compared pixel by pixel rather than by their fields.
        if (a instanceof Image) {
            Image x = (Image) a, y = (Image) b;
            int[] p = new int[x.getWidth() * x.getHeight()], q = new int[y.getWidth() * y.getHeight()];
            x.getRGB(p, 0, x.getWidth(), 0, 0, x.getWidth(), x.getHeight());
            y.getRGB(q, 0, y.getWidth(), 0, 0, y.getWidth(), y.getHeight());
            return java.util.Arrays.equals(p, q) ? "" : path + " ";
        }
        // This records a as visited, so a cycle or an object reached twice is compared only once;
        // later visits count as equal.
        if (seen.put(a, b) != null) {
            return "";
        }
        String d = "";
        // Instance fields of every class up to Object are compared. Static fields are skipped
        // because both objects share them.
        for (Class c = a.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    d += diff(f.get(a), f.get(b), path + "." + f.getName(), seen);
                }
            }
        }
        return d;
    }

    @Test
    public void aSlotLoadedAndSavedAgainHoldsTheSameGame() throws Exception {
        final MIDlet game = BootTest.toMainMenu(Host.startGame());
        paused(game, new Runnable() {
            public void run() {
                try {
                    play(game);
                    Object hero = state(game, "getHero");
                    // The hero gets a single item copied from the catalog, so cargo goes through
                    // the save as well.
                    Object[] goods = (Object[]) Host.call(Host.type(game, "CargoCatalog"), "getItems");
                    Object cargo = Array.newInstance(goods.getClass().getComponentType(), 1);
                    Array.set(cargo, 0, Host.call(goods[4], "copyWith", Integer.valueOf(3), Integer.valueOf(2)));
                    Host.call(hero, "setItems", cargo);
                    Object[] offers = (Object[]) Host.field(state(game, "getCurrentActor"), "missions");
                    state(game, "setOther", offers[0]);
                    ((boolean[]) Host.call(Host.type(game, "Bank"), "getFlags"))[150] = true;
                    ((boolean[]) state(game, "getVisited"))[3] = true;
                    ((boolean[]) state(game, "getMarkedCells"))[7] = true;
                    ((boolean[]) state(game, "getAchieved"))[1] = true;
                    ((int[]) Host.call(Host.type(game, "Stats"), "getStates"))[2] = 5;
                    Class globals = Host.type(game, "Display2");
                    globals.getField("scores").set(null, new int[] {7, 8});
                    globals.getField("timer").set(null, Integer.valueOf(77));
                    globals.getField("vsync").set(null, Boolean.TRUE);
                    saves(game, "saveSlot", 0);
                    // loadSlot returns a save object, and apply puts it into the running game,
                    // from which slot 1 is then saved.
                    Object first = saves(game, "loadSlot", 0);
                    assertEquals(Integer.valueOf(1001), Host.field(first, "credits"));
                    assertEquals(Integer.valueOf(1008), Host.field(first, "level"));
                    assertEquals("Tester", Host.field(first, "playerName"));
                    Host.call(first, "apply");
                    saves(game, "saveSlot", 1);
                    // Saving, loading, applying and saving again must lose nothing: the two loaded
                    // saves match field by field and the raw records match byte for byte, so no
                    // record content depends on its slot.
                    assertEquals("", diff(saves(game, "loadSlot", 0), saves(game, "loadSlot", 1), "save",
                            new IdentityHashMap<Object, Object>()));
                    assertArrayEquals(record("Deep_0"), record("Deep_1"));
                } catch (Exception e) {
                    // Runnable.run cannot throw checked exceptions, so failures are wrapped and
                    // rethrown.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void anEmptyOrDamagedSlotReadsAsNoneAndMissingOptionsKeepTheDefaults() throws Exception {
        MIDlet game = BootTest.toMainMenu(Host.startGame());
        delete("Deep_2", "Deep_Options");
        // A slot with no store reads as null, both on its own and in the array from loadAll.
        assertNull(saves(game, "loadSlot", 2));
        assertNull(((Object[]) Host.call(Host.type(game, "SaveStore"), "loadAll"))[2]);
        // A cut record reads as none too, and the stores read are closed, so they can be deleted.
        write("Deep_2", new byte[] {1, 0, 1});
        assertNull(saves(game, "loadSlot", 2));
        RecordStore.deleteRecordStore("Deep_2");
        // loadOptions must get through this short options record without an exception reaching the
        // test.
        write("Deep_Options", new byte[] {1, 1});
        Host.call(Host.type(game, "SaveStore"), "loadOptions");
        RecordStore.deleteRecordStore("Deep_Options");
        Class globals = Host.type(game, "Display2");
        // With no options store, loadOptions leaves the current settings as they are, here music
        // off and brightness 30.
        globals.getField("musicEnabled").set(null, Boolean.FALSE);
        globals.getField("brightness").set(null, Integer.valueOf(30));
        Host.call(Host.type(game, "SaveStore"), "loadOptions");
        assertEquals(Boolean.FALSE, globals.getField("musicEnabled").get(null));
        assertEquals(Integer.valueOf(30), globals.getField("brightness").get(null));
    }

    @Test
    public void continueListsTheSlotsAndLoadsOneDockedAtItsStation() throws Exception {
        final MIDlet game = BootTest.toMainMenu(Host.startGame());
        delete("Deep_0", "Deep_1", "Deep_2", "Deep_3");
        play(game);
        saves(game, "saveSlot", 1);
        // The station id is kept to check that the load brings the game back to the same station.
        int station = ((Integer) Host.field(state(game, "getCurrentActor"), "id")).intValue();
        state(game, "resetGame");
        Object menu = BootTest.mainMenu(game);
        Host.key(game, Host.DOWN);
        Host.key(game, Host.FIRE);
        Object[] slots = (Object[]) Host.field(menu, "slots");
        // The list shows slot 0 empty and slot 1 with the saved name, read from the menu's slots
        // array.
        assertNull(slots[0]);
        assertEquals("Tester", Host.field(slots[1], "playerName"));
        // The entry two UP presses away is chosen, and the message check shows that it sets a menu
        // message.
        Host.key(game, Host.UP);
        Host.key(game, Host.UP);
        Host.key(game, Host.FIRE);
        assertNotNull(Host.field(menu, "message"));
        // The soft key twice and UP return to the main menu at the position loadFromMainMenu
        // starts from.
        Host.key(game, Host.LEFT_SOFT);
        Host.key(game, Host.LEFT_SOFT);
        Host.key(game, Host.UP);
        loadFromMainMenu(game, 1);
        assertEquals(Integer.valueOf(1001), state(game, "getGold"));
        assertEquals(Integer.valueOf(1008), state(game, "getStage"));
        assertEquals(Integer.valueOf(station), Host.field(state(game, "getCurrentActor"), "id"));
        // Elapsed time is at least the saved 123456, since it may have grown after the load.
        assertTrue(((Long) state(game, "getElapsedTime")).longValue() >= 123456L);
        // The system menu leaves for the main menu, whose Continue comes back.
        StationTest.leaveForTheMainMenu(game);
        Host.key(game, Host.DOWN);
        Host.key(game, Host.FIRE);
        Host.waitForScreen(game, 1);
        assertEquals(Integer.valueOf(1001), state(game, "getGold"));
        assertTrue(((Long) state(game, "getElapsedTime")).longValue() >= 123456L);
    }

    @Test
    public void theStationSavesOnArrivalAndInItsSystemMenu() throws Exception {
        final MIDlet game = BootTest.toMainMenu(Host.startGame());
        delete("Deep_0", "Deep_3");
        // From the main menu, FIRE and then the left soft key lead to screen 2.
        Host.key(game, Host.FIRE);
        Host.key(game, Host.LEFT_SOFT);
        Host.waitForScreen(game, 2);
        // A new game's flight: the sub, steering for the station, is put at its dock.
        state(game, "setCurrentMission", Host.get(game, "ShipInfo", "EMPTY"));
        Object ride = Host.field(Host.screen(game, 2), "rideController");
        Host.call(ride, "setZone", ((Object[]) Host.field(Host.field(Host.screen(game, 2), "gameState"), "baseUnits"))[0]);
        Host.call(Host.field(ride, "vehicle"), "setPosition", 0, 0, 0);
        Host.waitForScreen(game, 1);
        // Slot 3 was deleted at the start, so this record was written on arrival; it holds the
        // 15000 credits that a new game starts with.
        assertEquals(Integer.valueOf(15000), Host.field(saves(game, "loadSlot", 3), "credits"));
        Object station = Host.screen(game, 1);
        dismiss(game, station);
        // The entry five DOWN presses below the first one sets inBattle.
        for (int i = 0; i < 5; i++) {
            Host.key(game, Host.DOWN);
        }
        Host.key(game, Host.FIRE);
        assertEquals(Boolean.TRUE, Host.field(station, "inBattle"));
        state(game, "setGold", Integer.valueOf(777));
        Host.key(game, Host.FIRE);
        Host.key(game, Host.FIRE);
        // The two FIRE presses save slot 0, which holds the changed gold of 777 and has the
        // current station as its selected item.
        Object saved = saves(game, "loadSlot", 0);
        assertEquals(Integer.valueOf(777), Host.field(saved, "credits"));
        assertEquals(Host.field(state(game, "getCurrentActor"), "id"), Host.field(Host.field(saved, "selectedItem"), "id"));
        // Gold drops to 5 before slot 0 is loaded back through the system menu, so 777 can only
        // come from the load. The check polls because the game runs on its own thread.
        state(game, "setGold", Integer.valueOf(5));
        Host.key(game, Host.LEFT_SOFT);
        Host.key(game, Host.LEFT_SOFT);
        Host.key(game, Host.DOWN);
        Host.key(game, Host.FIRE);
        Host.key(game, Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.shown(game) == Host.screen(game, 1) && state(game, "getGold").equals(Integer.valueOf(777));
            }
        });
    }

    @Test
    public void theResearchBonusIsPaidOncePerKindAcrossASaveAndARestart() throws Exception {
        MIDlet game = StationTest.dock(0, new StationTest.Prep() {
            public void run(MIDlet game) throws Exception {
                state(game, "recordCatch", Integer.valueOf(5));
                // No cargo, so arriving pays the bonus alone.
                Host.call(state(game, "getHero"), "resetItems", StationTest.units(game));
            }
        });
        StationTest.settle(game);
        int price = StationTest.num(Host.screen(game, 1), "unitPrice");
        // Arrival pays the research bonus for kind 5 alone: gold is 15000 plus one unitPrice.
        assertEquals(Integer.valueOf(15000 + price), state(game, "getGold"));
        // Kind 6 is recorded after arrival, so it is unpaid in the save. Paying kind 5 again on
        // load would give 15000 plus three prices.
        state(game, "recordCatch", Integer.valueOf(6));
        saves(game, "saveSlot", 0);
        // This is a fresh start of the game, so only the save carries which kinds were paid.
        game = BootTest.toMainMenu(Host.startGame());
        loadFromMainMenu(game, 0);
        // Kind 5 was paid before the save: only kind 6 pays now.
        assertEquals(Integer.valueOf(15000 + 2 * price), state(game, "getGold"));
    }

    @Test
    public void optionsAreStoredAndReadAtTheNextStart() throws Exception {
        MIDlet game = Host.startGame();
        // The options store is deleted after the game starts, so the record checked below can only
        // come from the options menu.
        delete("Deep_Options");
        BootTest.toMainMenu(game);
        Host.key(game, Host.DOWN);
        Host.key(game, Host.DOWN);
        Host.key(game, Host.FIRE);
        Host.key(game, Host.DOWN);
        Host.key(game, Host.FIRE);
        Host.key(game, Host.DOWN);
        Host.key(game, Host.FIRE);
        Host.key(game, Host.DOWN);
        Host.key(game, Host.LEFT);
        Host.key(game, Host.LEFT);
        // Leaving with the soft key stores the options; the 200 ms wait gives the write time to
        // finish before the record is read.
        Host.key(game, Host.LEFT_SOFT);
        Thread.sleep(200);
        // The whole record is compared byte for byte, so any change in its layout fails here. The
        // restart below must read it back as music off, vibration off and brightness 80.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 80}, record("Deep_Options"));
        game = Host.startGame();
        assertEquals(Boolean.FALSE, Host.get(game, "Display2", "musicEnabled"));
        assertEquals(Boolean.FALSE, Host.get(game, "Display2", "vibrateEnabled"));
        assertEquals(Integer.valueOf(80), Host.get(game, "Display2", "brightness"));
    }

    @Test
    public void helpOpensForTheStationAndTheMainMenu() throws Exception {
        final MIDlet game = BootTest.toMainMenu(Host.startGame());
        Object menu = BootTest.mainMenu(game);
        for (int i = 0; i < 3; i++) {
            Host.key(game, Host.DOWN);
        }
        Host.key(game, Host.FIRE);
        Host.key(game, Host.FIRE);
        assertEquals(Integer.valueOf(3), Host.field(menu, "page"));
        assertTrue(((String[]) Host.field(menu, "helpLines")).length > 0);
        Host.key(game, Host.LEFT_SOFT);
        Host.key(game, Host.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            Host.key(game, Host.UP);
        }
        play(game);
        saves(game, "saveSlot", 0);
        Object station = loadFromMainMenu(game, 0);
        // Key 0 opens the station's help. Strings load as their own index in these tests, so the
        // text "365" identifies which help entry is shown.
        Host.key(game, '0');
        assertEquals(Boolean.TRUE, Host.field(station, "helpOpen"));
        assertEquals("365", Host.field(Host.field(Host.field(station, "helpView"), "log"), "text"));
        Host.key(game, '0');
        assertEquals(Boolean.FALSE, Host.field(station, "helpOpen"));
        Host.key(game, Host.FIRE);
        dismiss(game, station);
        assertEquals(Boolean.TRUE, Host.field(station, "trainingActive"));
        // With training active the same key shows a different entry, and the right soft key closes
        // the help as well.
        Host.key(game, '0');
        assertEquals("353", Host.field(Host.field(Host.field(station, "helpView"), "log"), "text"));
        Host.key(game, Host.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Host.field(station, "helpOpen"));
    }

    /** Runs one of RMSBackup's commands on the archive path. */
    private static void backup(String command, String path) throws Exception {
        // These are the same steps as RMSBackupTest's run, but no MIDlet is returned.
        MIDlet midlet = Host.start("RMSBackup");
        Form form = (Form) Display.getDisplay(midlet).getCurrent();
        ((TextField) form.get(0)).setString(path);
        ((CommandListener) midlet).commandAction((Command) Host.field(midlet, command), form);
    }

    @Test
    public void aSaveRestoredByRMSBackupContinues() throws Exception {
        MIDlet game = BootTest.toMainMenu(Host.startGame());
        delete("Deep_0", "Deep_1", "Deep_2", "Deep_3");
        play(game);
        saves(game, "saveSlot", 0);
        new java.io.File(Host.fileSystem(), "c:/other").mkdirs();
        // The saved slot is backed up to a file, its stores are deleted and the file is restored,
        // so the slot loaded next exists only through the archive.
        backup("commandBackup", "/c:/other/save.rms");
        delete("Deep_0", "Deep_Options");
        backup("commandRepair", "/c:/other/save.rms");
        game = BootTest.toMainMenu(Host.startGame());
        loadFromMainMenu(game, 0);
        assertEquals(Integer.valueOf(1001), state(game, "getGold"));
        assertEquals("Tester", state(game, "getPlayerName"));
        // The restored game must show the station and must not be quitting.
        assertSame(Host.screen(game, 1), Host.shown(game));
        assertFalse(Boolean.TRUE.equals(Host.get(game, "Display2", "quitting")));
    }
}
