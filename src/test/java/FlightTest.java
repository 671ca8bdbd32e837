import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

/** A new game in flight: piloting, the autopilot, mission progress, docking and game over. */
public class FlightTest {
    private MIDlet game;
    private Class state;

    /** Starts a new game from the main menu and waits for the flight, with its first hint closed. */
    private Object newGame() throws Exception {
        game = BootTest.toMainMenu(Host.startGame());
        state = Host.type(game, "GameState2");
        Host.key(game, Host.FIRE);
        Host.waitForScreen(game, 2);
        Object flight = Host.screen(game, 2);
        // the first flight opens with hints; each closes with fire
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            if (flag(flight, "pendingAlert")) {
                Host.key(game, Host.FIRE);
            }
        }
        return flight;
    }

    /** The autosave that docking or a test writes would show up in the other tests' stores. */
    @After
    public void dropTheAutosave() throws Exception {
        try {
            Host.call(Host.type(game, "javax.microedition.rms.RecordStore"), "deleteRecordStore", "Deep_3");
        } catch (Exception e) {
            // none was written
        }
    }

    private Object ride(Object flight) throws Exception {
        return Host.field(flight, "rideController");
    }

    private Object vehicle(Object flight) throws Exception {
        return Host.field(ride(flight), "attachVehicle");
    }

    private int integer(Object owner, String field) throws Exception {
        return ((Integer) Host.field(owner, field)).intValue();
    }

    private static boolean flag(Object owner, String field) throws Exception {
        return ((Boolean) Host.field(owner, field)).booleanValue();
    }

    @Test
    public void newGameStartsTheFirstStoryStageInFlightWithTheStartingShip() throws Exception {
        Object flight = newGame();
        assertEquals(15000, ((Integer) Host.call(state, "getGold")).intValue());
        assertEquals(1, ((Integer) Host.call(state, "getMode")).intValue());
        assertEquals("Player", Host.call(state, "getPlayerName"));
        Object hero = Host.call(state, "getHero");
        assertEquals(0, integer(hero, "level"));
        Object[] slots = (Object[]) Host.field(hero, "slots");
        int[] kinds = { 15, 18, 22, 35 };
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], integer(slots[i], "slot"));
        }
        assertEquals(0, integer(Host.call(state, "getBank"), "id"));
        assertTrue(flag(flight, "running"));
    }

    @Test
    public void keysSwitchTheWeaponAndTheCameraToggleTheAutofireAndPause() throws Exception {
        Object flight = newGame();
        int segment = integer(ride(flight), "segmentIndex");
        Host.key(game, '1');
        assertTrue(segment != integer(ride(flight), "segmentIndex"));
        Host.key(game, '#');
        assertEquals(2, integer(flight, "toggleMode"));
        Host.key(game, '*');
        assertEquals(3, integer(flight, "toggleMode"));
        Host.key(game, '7');
        assertTrue(flag(flight, "autoRun"));
        Host.key(game, Host.LEFT_SOFT);
        Thread.sleep(200);
        assertTrue(flag(flight, "modalOpen"));
        assertNotNull(Host.field(flight, "pauseMenu"));
        Host.key(game, Host.FIRE);
        assertFalse(flag(flight, "modalOpen"));
    }

    @Test
    public void theStartingShipHoldsItsHullAtHome() throws Exception {
        Object flight = newGame();
        Thread.sleep(7000);
        assertEquals(100, integer(vehicle(flight), "hullPercent"));
        assertFalse(flag(flight, "gameOver"));
        // the sub cruises, it does not jump away from the scene
        Object matrix = Host.field(Host.field(ride(flight), "vehicle"), "matrix");
        assertTrue(Math.abs(integer(matrix, "transZ")) < 500000);
    }

    @Test
    public void enteringTheStationsZoneDocks() throws Exception {
        Object flight = newGame();
        Host.call(state, "setCurrentMission", Host.get(game, "ShipInfo", "EMPTY"));
        Host.call(Host.field(ride(flight), "vehicle"), "setPosition", 0, 0, 0);
        Host.waitForScreen(game, 1);
    }

    @Test
    public void aLostHullEndsTheGameAndConfirmReloadsTheAutosave() throws Exception {
        Object flight = newGame();
        Host.call(Host.type(game, "SaveStore"), "saveSlot", 3);
        Host.call(state, "setGold", 777);
        Host.call(vehicle(flight), "setHull", 0);
        Thread.sleep(3500);
        assertTrue(flag(flight, "gameOver"));
        Host.key(game, Host.FIRE);
        Host.waitForScreen(game, 1);
        assertEquals(15000, ((Integer) Host.call(state, "getGold")).intValue());
    }

    // J25: travel through the gate

    /** Puts the sub into the gate's zone, where the shut gate opens; the level's second base unit. */
    private Object toTheGate(Object flight) throws Exception {
        final Object gate = ((Object[]) Host.field(Host.field(flight, "gameState"), "baseUnits"))[1];
        assertFalse(flag(gate, "retreating"));
        Host.call(Host.field(ride(flight), "vehicle"), "setPosition", Host.field(gate, "posX2"),
                Host.field(gate, "posY2"), Host.field(gate, "posZ2"));
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return flag(gate, "retreating");
            }
        });
        return gate;
    }

    /** Closes the hints the last frames opened, then presses the key. */
    private void keyAfterHints(Object flight, int code) throws Exception {
        Thread.sleep(300);
        while (flag(flight, "pendingAlert")) {
            Host.key(game, Host.FIRE);
            Thread.sleep(300);
        }
        Host.key(game, code);
    }

    private int place() throws Exception {
        return integer(Host.call(state, "getBank"), "id");
    }

    @Test
    public void theOpenGateLeadsToTheSeaMapAndTheChosenPlaceStartsANewFlight() throws Exception {
        final Object flight = newGame();
        // story stage 8 sends the sub away from home, where it then has no mission to fly
        for (int i = 0; i < 7; i++) {
            Host.call(state, "next");
        }
        Host.call(state, "moveTo", Host.call(state, "getBank"));
        final Object level = Host.field(flight, "gameState");
        toTheGate(flight);
        keyAfterHints(flight, '0');
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return flag(flight, "textEntryOpen");
            }
        });
        final Object map = Host.field(flight, "textInput");
        // the menu's first entry takes up the selector, fire again takes the places under it
        keyAfterHints(flight, Host.FIRE);
        keyAfterHints(flight, Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) Host.call(map, "isSelecting")).booleanValue();
            }
        });
        final Object[] routes = (Object[]) Host.field(map, "routes");
        if (integer(routes[integer(map, "routeIndex")], "id") == place()) {
            keyAfterHints(flight, Host.RIGHT);
        }
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return integer(routes[integer(map, "routeIndex")], "id") != place();
            }
        });
        int chosen = integer(routes[integer(map, "routeIndex")], "id");
        keyAfterHints(flight, Host.FIRE);
        keyAfterHints(flight, Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                Object now = Host.field(flight, "gameState");
                return Host.shown(game) == flight && now != null && now != level;
            }
        });
        assertEquals(chosen, place());
    }

    @Test
    public void inTheSecondStoryStageTheOpenGateRefusesTravel() throws Exception {
        final Object flight = newGame();
        Host.call(state, "next");
        Host.call(state, "setCurrentMission", Host.call(state, "getFirstMission"));
        toTheGate(flight);
        Host.key(game, '0');
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return flag(flight, "pendingAlert");
            }
        });
        assertFalse(flag(flight, "textEntryOpen"));
        assertEquals(Host.call(Host.get(game, "Display2", "texts"), "getString", 291),
                Host.field(Host.field(flight, "pendingPopup"), "message"));
    }

}
