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

}
