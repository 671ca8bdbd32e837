/*
 * Plays the docked station screen through key presses on a running game, reaching its classes,
 * fields and static methods by name through Host. dock starts the game and pauses its loop before
 * changing any game state. It then resets the run, makes the chosen station the current actor,
 * lets a Prep change the run and shows the station. Later helpers move the station menu's cursor,
 * open entries and press fire until blocking popups close. Each key press is followed by a check
 * that the game thread is still running. Tests then read the screen's fields and the game's state
 * to check trading, missions, the map, statistics and leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Docked at a station, screens[1], driven by the device's keys. A new game is prepared
 * as the main menu's New game does (GameState2.resetGame) and the station is shown through the
 * screen manager while the game loop holds in its pause, so no screen is driven meanwhile.
 */
public class StationTest {
    /** Changes the prepared run before the station loads. */
    interface Prep {
        /**
         * Receives the game after the reset and the choice of station, but before the station
         * screen is set, so stock, cargo and ship changes are in place when the screen loads.
         */
        void run(MIDlet game) throws Exception;
    }

    /**
     * Returns the game with the chosen station on show and its loop running again.
     */
    static MIDlet dock(int station, Prep prep) throws Exception {
        final MIDlet game = BootTest.toMainMenu(Host.startGame());
        // Hiding the current canvas pauses the loop. The wait for state 3 makes sure no frame runs
        // while the static game state below is replaced.
        Host.call(Display.getDisplay(game).getCurrent(), "hideNotify");
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Host.field(game, "state")).intValue() == 3;
            }
        });
        Class gs = Host.type(game, "GameState2");
        Host.call(gs, "resetGame");
        // The object that Bank.getState returns for the station index becomes the current actor.
        Host.call(gs, "setCurrentActor", Host.call(Host.type(game, "Bank"), "getState", Integer.valueOf(station)));
        if (prep != null) {
            prep.run(game);
        }
        Host.call(Host.get(game, "Display2", "screenManager"), "setScreen", Host.screen(game, 1));
        // The fire press resumes the loop. The wait checks the game thread on each poll, so a
        // crashed loop fails at once instead of waiting for a screen that never comes.
        Host.key(game, Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                alive(game);
                return Host.shown(game) == Host.screen(game, 1);
            }
        });
        return game;
    }

    static void alive(MIDlet game) throws Exception {
        // Fails the test once the game thread has ended, for example after an exception in a
        // frame.
        assertTrue("game loop ended", ((Thread) Host.field(game, "gameThread")).isAlive());
    }

    static boolean is(Object owner, String flag) throws Exception {
        // Reads a boolean field by name; num below takes any Number, so byte, short and int fields
        // all work.
        return ((Boolean) Host.field(owner, flag)).booleanValue();
    }

    static int num(Object owner, String field) throws Exception {
        return ((Number) Host.field(owner, field)).intValue();
    }

    static Object call(MIDlet game, String name, Object... args) throws Exception {
        // Calls a static method of GameState2 by name, the store of the run's gold, hero and
        // stage.
        return Host.call(Host.type(game, "GameState2"), name, args);
    }

    static int gold(MIDlet game) throws Exception {
        return ((Integer) call(game, "getGold")).intValue();
    }

    /** Presses the keys in turn, each followed by time for the station to see it. */
    static void keys(MIDlet game, int... codes) throws Exception {
        for (int code : codes) {
            Host.key(game, code);
            // Soft keys get 200 ms and other keys 60 ms before the next key, and each press is
            // followed by a check that the loop is alive.
            Thread.sleep(code == Host.LEFT_SOFT || code == Host.RIGHT_SOFT ? 200 : 60);
            alive(game);
        }
    }

    /** Closes the caption, announcements and hint popups with fire. */
    static void settle(MIDlet game) throws Exception {
        // Presses fire while the screen is less than 2300 into its state or any of the five
        // blocking flags is set. There are at most 20 presses, so a popup that never closes ends
        // the loop without failing here, and a later assert reports it.
        Object st = Host.screen(game, 1);
        for (int i = 0; i < 20 && (num(st, "stateElapsed") < 2300 || is(st, "popupBlocking")
                || is(st, "messageShown") || is(st, "hintsActive") || is(st, "dialogueOpen")); i++) {
            keys(game, Host.FIRE);
        }
    }

    /** Moves the station menu's cursor to an entry. */
    static void select(MIDlet game, int entry) throws Exception {
        settle(game);
        // Steps down until the index matches. The loop has no limit, so the entry must be one the
        // menu can reach.
        while (num(Host.screen(game, 1), "selectedIndex") != entry) {
            keys(game, Host.DOWN);
        }
    }

    /** Opens a station menu entry; a one-time hint it shows is closed. */
    static Object open(MIDlet game, int entry, String view) throws Exception {
        // The station screen is fetched once. The view field is read from it after the hint is
        // settled, or null is returned when no view name is given.
        Object st = Host.screen(game, 1);
        select(game, entry);
        keys(game, Host.FIRE);
        settle(game);
        return view == null ? null : Host.field(st, view);
    }

    /** Units of the cargo catalogue: kind, count, kind, count, ... */
    static Object units(MIDlet game, int... kindCount) throws Exception {
        // Pairs are read two at a time, so an odd trailing number is ignored. For example (33, 4)
        // gives one copy of catalogue item 33 with count 4.
        Object[] items = (Object[]) Host.call(Host.type(game, "CargoCatalog"), "getItems");
        Object units = Array.newInstance(Host.type(game, "Unit"), kindCount.length / 2);
        for (int i = 0; i < kindCount.length; i += 2) {
            Array.set(units, i / 2, Host.call(items[kindCount[i]], "copyWithCount", Integer.valueOf(kindCount[i + 1])));
        }
        return units;
    }

    static int count(Object units, int kind) throws Exception {
        int n = 0;
        // A null array counts as 0, and several entries of the same kind are summed.
        for (int i = 0; units != null && i < Array.getLength(units); i++) {
            if (num(Array.get(units, i), "kind") == kind) {
                n += num(Array.get(units, i), "count");
            }
        }
        return n;
    }

    /** Waits for the screen manager to switch to flight. */
    static void flies(final MIDlet game) throws Exception {
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                alive(game);
                // Screen 2 is flight. The thread check stops the wait early if the loop dies.
                return Host.shown(game) == Host.screen(game, 2);
            }
        });
    }

    /** Leaves the station for the main menu: the system menu's last entry, confirmed. */
    static void leaveForTheMainMenu(MIDlet game) throws Exception {
        // Five downs reach the last entry. Fire opens it, up and fire pick the confirm and the
        // last fire accepts; then the test waits for screen 0.
        for (int i = 0; i < 5; i++) {
            Host.key(game, Host.DOWN);
        }
        Host.key(game, Host.FIRE);
        Host.key(game, Host.UP);
        Host.key(game, Host.FIRE);
        Host.key(game, Host.FIRE);
        Host.waitForScreen(game, 0);
    }

    /** A dialog lies within the screen's width and is centred on its height, within a line. */
    static void centred(MIDlet game, Object dialog) throws Exception {
        int line = ((Integer) Host.call(Host.type(game, "TextRenderer"), "getLineHeight")).intValue();
        // Only the right edge is checked against the width; vertically the dialog's middle may be
        // at most one line height from the screen's middle.
        assertTrue(num(dialog, "x") + num(dialog, "width") <= ((Integer) Host.get(game, "Display2", "screenWidth")).intValue());
        int middle = ((Integer) Host.get(game, "Display2", "screenHeight")).intValue() / 2;
        assertTrue(Math.abs(num(dialog, "y") + num(dialog, "height") / 2 - middle) <= line);
    }

    /** Registers the station as visited, so its stock can be set before it loads. */
    static Object visit(MIDlet game) throws Exception {
        // Moving to the current actor records the visit, and the actor is returned so a Prep can
        // set its stock fields.
        Object bank = call(game, "getCurrentActor");
        call(game, "moveTo", bank);
        return bank;
    }

    @Test
    public void arrivalMarksTheVisitAnnouncesMedalAndIncomeAndAutosaves() throws Exception {
        MIDlet game = dock(0, new Prep() {
            public void run(MIDlet game) throws Exception {
                // The hero carries 4 units of kind 33, and progress entry 2 is set to 1 before
                // arrival.
                Host.call(call(game, "getHero"), "resetItems", units(game, 33, 4));
                ((int[]) Host.call(Host.type(game, "Stats"), "getProgress"))[2] = 1;
            }
        });
        Object st = Host.screen(game, 1);
        // Arrival sets flag 0, loads the logo and writes save slot 3.
        assertTrue(((boolean[]) Host.call(Host.type(game, "Bank"), "getFlags"))[0]);
        assertNotNull(Host.field(st, "logoImage"));
        assertNotNull(((Object[]) Host.call(Host.type(game, "SaveStore"), "loadAll"))[3]);
        int income = num(st, "rewardAmount");
        // The income is 4 times kind 33's minLevel, and it is not paid while the announcements are
        // still open.
        assertEquals(4 * num(((Object[]) Host.call(Host.type(game, "CargoCatalog"), "getItems"))[33], "minLevel"), income);
        assertEquals(15000, gold(game));
        // The first fire opens the hints, the second closes them and shows the message, and the
        // third pays the income and removes the kind 33 cargo.
        keys(game, Host.FIRE);
        assertTrue(is(st, "hintsActive"));
        centred(game, Host.field(st, "hintView"));
        keys(game, Host.FIRE);
        assertFalse(is(st, "hintsActive"));
        assertTrue(is(st, "messageShown"));
        keys(game, Host.FIRE);
        assertEquals(15000 + income, gold(game));
        assertEquals(0, count(Host.field(call(game, "getHero"), "items"), 33));
    }

    @Test
    public void shipyardSellsAndBuysEquipmentWithItsChecksAndTradesInTheShip() throws Exception {
        MIDlet game = dock(0, new Prep() {
            public void run(MIDlet game) throws Exception {
                // The station stocks one copy of equipment type 5 and one copy of ship entry 1.
                Object bank = visit(game);
                Object[] catalog = (Object[]) Host.call(Host.type(game, "CargoCatalog"), "getEquipmentTypes");
                Object stock = Array.newInstance(Host.type(game, "Equipment"), 1);
                Array.set(stock, 0, Host.call(catalog[5], "copy"));
                Host.set(bank, "equipment", stock);
                Object ships = Array.newInstance(Host.type(game, "HeroStats"), 1);
                Array.set(ships, 0, Host.call(((Object[]) Host.call(Host.type(game, "CargoCatalog"), "getEntries"))[1], "copy"));
                Host.set(bank, "heroes", ships);
            }
        });
        Object yard = open(game, 0, "trainingView");
        Object hero = call(game, "getHero");
        Object bank = call(game, "getCurrentActor");
        // Own ship tab: the first equipment row, its details, sell.
        keys(game, Host.DOWN, Host.FIRE);
        Object sold = Host.field(Host.field(yard, "currentItem"), "skill");
        int worth = ((Integer) Host.call(sold, "getWorth")).intValue();
        // Selling pays the piece's worth, removes it from the hero and adds it to the station's
        // stock, so the stock grows from 1 to 2.
        keys(game, Host.LEFT_SOFT);
        assertTrue(worth > 0);
        assertEquals(15000 + worth, gold(game));
        assertFalse((Boolean) Host.call(hero, "hasEquipmentId", Integer.valueOf(num(sold, "slot"))));
        assertEquals(2, ((Object[]) Host.field(bank, "equipment")).length);
        centred(game, Host.field(yard, "messageBox"));
        // The empty slot's note stays on a press at once and closes on a later one.
        keys(game, Host.FIRE, Host.UP, Host.UP);
        final Object shipyard = yard;
        Object canvas = Display.getDisplay(game).getCurrent();
        // Press and release are sent directly so that the second press follows straight away; 100
        // ms later the note must still be pending, and the later fire closes it.
        Host.keyEvent(canvas, "keyPressed", Host.FIRE);
        Host.keyEvent(canvas, "keyReleased", Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return is(shipyard, "messagePending");
            }
        });
        Host.keyEvent(canvas, "keyPressed", Host.FIRE);
        Host.keyEvent(canvas, "keyReleased", Host.FIRE);
        Thread.sleep(100);
        assertTrue(is(yard, "messagePending"));
        centred(game, Host.field(yard, "infoBox"));
        Thread.sleep(200);
        keys(game, Host.FIRE, Host.RIGHT);
        settle(game);
        // Station tab: header, ship, header, equipment rows. Without the money the buy is refused.
        keys(game, Host.DOWN, Host.DOWN);
        // Adding minus the current gold leaves exactly 0, so the buy is refused: state 2, with the
        // stock unchanged at 2.
        call(game, "addGold", Integer.valueOf(-gold(game)));
        keys(game, Host.FIRE, Host.LEFT_SOFT);
        assertEquals(2, num(yard, "state"));
        assertEquals(2, ((Object[]) Host.field(bank, "equipment")).length);
        keys(game, Host.FIRE);
        // With 20000 gold the buy goes through: the gold drops by the price and the hero holds the
        // piece.
        call(game, "addGold", Integer.valueOf(20000));
        Object item = Host.field(Host.field(yard, "currentItem"), "skill");
        int price = ((Integer) Host.call(item, "getWorth")).intValue();
        keys(game, Host.FIRE, Host.LEFT_SOFT, Host.FIRE);
        assertEquals(20000 - price, gold(game));
        assertTrue((Boolean) Host.call(hero, "hasEquipmentId", Integer.valueOf(num(item, "slot"))));
        // With every slot filled the next piece is refused.
        keys(game, Host.FIRE, Host.LEFT_SOFT);
        // The refused piece stays on sale, so the stock is 1 after one of the 2 was bought.
        assertEquals(1, ((Object[]) Host.field(bank, "equipment")).length);
        keys(game, Host.FIRE, Host.UP);
        // The ship on offer: details, preview, buy trading in the current one.
        Object[] slots = (Object[]) Host.field(hero, "slots");
        Object offer = ((Object[]) Host.field(bank, "heroes"))[0];
        // The hero's total is credited as the trade-in: the gold after the buy is this sum minus
        // the offered ship's total.
        int before = gold(game) + ((Integer) Host.call(hero, "getTotal")).intValue();
        keys(game, Host.FIRE, Host.LEFT_SOFT, Host.LEFT_SOFT);
        Object bought = call(game, "getHero");
        assertEquals(1, num(bought, "level"));
        assertEquals(before - ((Integer) Host.call(offer, "getTotal")).intValue(), gold(game));
        // Fitted equipment moves to the new ship as the same object.
        assertSame(slots[0], ((Object[]) Host.field(bought, "slots"))[0]);
        assertEquals(0, num(((Object[]) Host.field(bank, "heroes"))[0], "level"));
    }

    @Test
    public void aShipTooSmallForTheFittedEquipmentIsRefusedNamingTheExcess() throws Exception {
        MIDlet game = dock(0, new Prep() {
            public void run(MIDlet game) throws Exception {
                // A six-slot ship with five pieces fitted; the station offers a four-slot one.
                Object[] ships = (Object[]) Host.call(Host.type(game, "CargoCatalog"), "getEntries");
                // A copy of ship entry 6 takes over the current ship's fitted pieces plus one more
                // of equipment type 5.
                Object hero = Host.call(ships[6], "copy");
                Host.call(hero, "addSlots", Host.field(call(game, "getHero"), "slots"));
                Host.call(hero, "addSlot", Host.call(((Object[]) Host.call(Host.type(game, "CargoCatalog"), "getEquipmentTypes"))[5], "copy"));
                call(game, "setHero", hero);
                Object offer = Array.newInstance(Host.type(game, "HeroStats"), 1);
                Array.set(offer, 0, Host.call(ships[0], "copy"));
                Object bank = visit(game);
                Host.set(bank, "equipment", null);
                Host.set(bank, "heroes", offer);
                ((String[]) Host.get(game, "Constants", "strings"))[86] = "86: #";
            }
        });
        Object yard = open(game, 0, "trainingView");
        keys(game, Host.RIGHT);
        settle(game);
        keys(game, Host.FIRE, Host.LEFT_SOFT, Host.LEFT_SOFT);
        // State 2 is the refusal, as in the shipyard test above.
        assertEquals(2, num(yard, "state"));
        assertEquals("86: 1", String.join(" ", (String[]) Host.field(Host.field(yard, "messageBox"), "lines")));
    }

    @Test
    public void anEmptyStationTabIsSafeAndTheTabLeftOnOpensAtTheNextVisit() throws Exception {
        MIDlet game = dock(0, new Prep() {
            public void run(MIDlet game) throws Exception {
                Object bank = visit(game);
                // Null stock on both lists gives the station tab no rows.
                Host.set(bank, "equipment", null);
                Host.set(bank, "heroes", null);
            }
        });
        Object yard = open(game, 0, "trainingView");
        keys(game, Host.RIGHT);
        settle(game);
        // Nothing for sale: the left soft key leaves the empty tab as it is.
        keys(game, Host.LEFT_SOFT);
        // State 0 is kept: the left soft key does nothing on the empty tab.
        assertEquals(0, num(yard, "state"));
        keys(game, Host.RIGHT_SOFT);
        settle(game);
        // Back at the station through the main menu's Continue.
        leaveForTheMainMenu(game);
        // Down and fire pick Continue on the main menu, which returns to screen 1; the shipyard
        // must then open on tab 1, the one left on.
        Host.key(game, Host.DOWN);
        Host.key(game, Host.FIRE);
        Host.waitForScreen(game, 1);
        yard = open(game, 0, "trainingView");
        assertEquals(1, num(Host.field(yard, "selector"), "currentTab"));
    }

    @Test
    public void missionBoardIsLockedThenAcceptsShowsOnTheMapAndAbandons() throws Exception {
        MIDlet game = dock(0, null);
        Object st = Host.screen(game, 1);
        select(game, 1);
        keys(game, Host.FIRE);
        // Before stage 9 the entry only shows a blocking popup and the board does not open.
        assertTrue(is(st, "popupBlocking"));
        assertFalse(is(st, "arenaActive"));
        call(game, "setStage", Integer.valueOf(9));
        call(game, "addGold", Integer.valueOf(100000));
        Object board = open(game, 1, "arenaView");
        assertTrue(is(st, "arenaActive"));
        Object[] offers = (Object[]) Host.field(call(game, "getCurrentActor"), "missions");
        // The station offers between 1 and 8 missions.
        assertTrue(offers.length >= 1 && offers.length <= 8);
        keys(game, Host.RIGHT);
        settle(game);
        int before = gold(game);
        keys(game, Host.FIRE);
        Object accepted = Host.field(board, "selectedShip");
        assertEquals(1, num(board, "state"));
        keys(game, Host.FIRE, Host.FIRE);
        // The confirm names the sum that accepting takes.
        final Object shown = board;
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return is(shown, "confirming");
            }
        });
        centred(game, Host.field(board, "confirm"));
        String text = String.join(" ", (String[]) Host.field(Host.field(board, "confirm"), "lines"));
        // The text must hold string 264 followed by the mission's tier and "$", the same tier that
        // accepting takes from the gold below.
        assertTrue(text, text.contains("264: " + num(accepted, "tier") + " $"));
        keys(game, Host.FIRE);
        assertSame(accepted, call(game, "otherShip"));
        assertEquals(before - num(accepted, "tier"), gold(game));
        // Accepting sets the mission as the one under way, takes its tier from the gold and
        // removes it from the station's offers.
        assertEquals(offers.length - 1, ((Object[]) Host.field(call(game, "getCurrentActor"), "missions")).length);
        settle(game);
        // A further confirm may follow the accept: fire then opens the map, which the right soft
        // key closes.
        if (is(board, "confirming")) {
            keys(game, Host.FIRE);
            settle(game);
            assertTrue((Boolean) Host.call(board, "isMapOpen"));
            keys(game, Host.RIGHT_SOFT);
        }
        // The accepted tab: the story mission, then the accepted one; abandon it.
        for (int i = 0; i < 5 && !((Boolean) Host.call(board, "isIdle")).booleanValue(); i++) {
            settle(game);
            keys(game, Host.RIGHT_SOFT);
        }
        keys(game, Host.LEFT);
        // Up to 5 downs move the cursor to the row whose npc is the accepted mission; four fires
        // then abandon it, and nothing remains under way.
        for (int i = 0; i < 5 && Host.field(Host.call(Host.field(board, "menu"), "getSelectedItem"), "npc") != accepted; i++) {
            keys(game, Host.DOWN);
        }
        keys(game, Host.FIRE, Host.FIRE, Host.FIRE, Host.FIRE);
        assertTrue((Boolean) Host.call(call(game, "otherShip"), "isEmpty"));
    }

    @Test
    public void seaMapShowsThePlacesFindsSpeciesAndTravelsIntoFlight() throws Exception {
        MIDlet game = dock(0, null);
        call(game, "setStage", Integer.valueOf(7));
        Object map = open(game, 2, "shopView");
        // The map holds 400 shorts of node positions; a positive arc radius and trail entry show
        // that it was laid out.
        assertEquals(400, ((short[]) Host.field(map, "nodePositions")).length);
        assertTrue(num(map, "arcRadius") > 0);
        assertTrue(((int[]) Host.get(game, "Display2", "trail"))[0] > 0);
        // Menu entry 2: the species finder, and back.
        keys(game, Host.DOWN, Host.FIRE);
        // State 5 is the species finder. The right soft key leaves it, and the later keys bring
        // the map into route selection, with 1500 ms given for it to settle.
        assertEquals(5, num(map, "state"));
        keys(game, Host.RIGHT_SOFT, Host.UP, Host.FIRE, Host.FIRE);
        settle(game);
        Thread.sleep(1500);
        settle(game);
        assertTrue((Boolean) Host.call(map, "isSelecting"));
        Object[] routes = (Object[]) Host.field(map, "routes");
        Object bank = call(game, "getCurrentActor");
        // Steps right past routes that lead to the current station, at most once per route.
        for (int i = 0; i < routes.length && (Boolean) Host.call(routes[num(map, "routeIndex")], "isSameAs", bank); i++) {
            keys(game, Host.RIGHT);
        }
        Object target = routes[num(map, "routeIndex")];
        // A neighbour of home lies in the starting ship's depth band.
        Object hero = call(game, "getHero");
        // The chosen route's cost must lie in the hero's minDepth..maxDepth range; the message
        // names the route on failure.
        assertTrue(Host.field(target, "name") + " " + num(target, "cost"), num(target, "cost") >= num(hero, "minDepth") && num(target, "cost") <= num(hero, "maxDepth"));
        keys(game, Host.FIRE, Host.FIRE);
        // Two fires choose the route and start the trip: Level.destination becomes that route and
        // the screen switches to flight.
        assertSame(target, Host.get(game, "Level", "destination"));
        flies(game);
    }

    @Test
    public void speciesFinderListsTheCaughtKindsAndShowsTheirRings() throws Exception {
        MIDlet game = dock(0, new Prep() {
            public void run(MIDlet game) throws Exception {
                // Kinds 5 and 14 are recorded as caught and kind 19 only as visited, so 19 must
                // not appear in the finder.
                call(game, "recordCatch", Integer.valueOf(5));
                call(game, "recordCatch", Integer.valueOf(14));
                // A crafted kind is not a caught one.
                call(game, "markVisited", Integer.valueOf(19));
            }
        });
        call(game, "setStage", Integer.valueOf(7));
        final Object map = open(game, 2, "shopView");
        keys(game, Host.DOWN, Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return num(map, "state") == 5;
            }
        });
        final Object finder = Host.field(map, "tipPanel");
        Object[] rows = ((Object[][]) Host.field(finder, "tabData"))[0];
        // The headers (the second one for the caught algae 13-17), then kind 5 alone.
        assertEquals(-3, num(rows[1], "index"));
        assertEquals(5, num(rows[2], "index"));
        assertEquals(null, rows[3]);
        for (final int wanted : new int[] {5, -3}) {
            // The finder moves while a key is held.
            Object canvas = Display.getDisplay(game).getCurrent();
            // Down is held until the selection reaches the wanted row; the wait polls the finder's
            // selection instead of counting presses.
            Host.keyEvent(canvas, "keyPressed", Host.DOWN);
            Host.waitFor(new Host.Condition() {
                public boolean holds() throws Exception {
                    return (Integer) Host.call(finder, "getSelected") == wanted;
                }
            });
            Host.keyEvent(canvas, "keyReleased", Host.DOWN);
            keys(game, Host.FIRE);
            // Fire shows the selected row on the map as its hover index, and the next fire returns
            // to the finder in state 5.
            assertEquals(wanted, num(map, "hoverIndex"));
            // The rings and the label are drawn in the next frames.
            Thread.sleep(500);
            alive(game);
            keys(game, Host.FIRE);
            assertEquals(5, num(map, "state"));
        }
    }

    @Test
    public void cargoTradesAtTheMarketPriceWithinCapacityAndCraftsFromTheHold() throws Exception {
        MIDlet game = dock(3, new Prep() {
            public void run(MIDlet game) throws Exception {
                // Station 3 sells 10 each of kinds 33 and 34; the hero starts with 2 of kind 33
                // and 3 of kind 34.
                Host.set(visit(game), "ships", units(game, 33, 10, 34, 10));
                Host.call(call(game, "getHero"), "resetItems", units(game, 33, 2, 34, 3));
            }
        });
        open(game, 3, "questView");
        Object hero = call(game, "getHero");
        int capacity = ((Integer) Host.call(hero, "getCapacity")).intValue();
        // The unit price is the level field of the first cargo row.
        int price = num(((Object[]) Host.field(Host.field(Host.field(Host.screen(game, 1), "questView"), "menu"), "cargoList"))[0], "level");
        // Row 0 is kind 33: buy until the hold is full, then close the trade.
        keys(game, Host.FIRE);
        // One down per unit of capacity asks for more than fits: the hold already has 5 units, so
        // capacity - 5 are bought. With a capacity of 10, for example, 5 are bought, leaving the
        // hero 7, the station 5, and 15000 - 5 * price gold.
        for (int i = 0; i < capacity; i++) {
            keys(game, Host.DOWN);
        }
        keys(game, Host.FIRE);
        int bought = capacity - 5;
        assertEquals(2 + bought, count(Host.field(hero, "items"), 33));
        assertEquals(10 - bought, count(Host.field(call(game, "getCurrentActor"), "ships"), 33));
        assertEquals(15000 - bought * price, gold(game));
        // Crafting tab: kind 19 takes one 33 and one 34 a batch; two batches.
        keys(game, Host.DOWN, Host.FIRE, Host.UP, Host.FIRE);
        hero = call(game, "getHero");
        assertEquals(2, count(Host.field(hero, "items"), 19));
        assertEquals(bought, count(Host.field(hero, "items"), 33));
        assertEquals(1, count(Host.field(hero, "items"), 34));
    }

    @Test
    public void aMarketOfThirtyKindsListsEveryOne() throws Exception {
        MIDlet game = dock(3, new Prep() {
            public void run(MIDlet game) throws Exception {
                int[] kindCount = new int[60];
                for (int i = 0; i < 30; i++) {
                    kindCount[2 * i] = i;
                    kindCount[2 * i + 1] = 1;
                }
                // Kinds 0 to 29 are stocked one unit each; the first tab must list all 30 rows.
                Host.set(visit(game), "ships", units(game, kindCount));
            }
        });
        Object trade = open(game, 3, "questView");
        assertEquals(30, ((int[]) Host.field(Host.field(trade, "menu"), "tabRowCounts"))[0]);
    }

    @Test
    public void statisticsListTheValuesAndMedalsAndFireShowsTheThreshold() throws Exception {
        MIDlet game = dock(0, null);
        // Cargo trade is not open in the home colony.
        select(game, 3);
        keys(game, Host.FIRE);
        // In station 0 the trade entry only shows a blocking popup and does not open.
        assertTrue(is(Host.screen(game, 1), "popupBlocking"));
        assertFalse(is(Host.screen(game, 1), "questActive"));
        Object gear = open(game, 4, "gearView");
        Object medals = Host.field(gear, "menu");
        // The values panel text has 18 lines.
        assertEquals(18, ((String) Host.field(Host.field(gear, "bottomPanel"), "text")).split("\n").length);
        // A frame at a phone's pace with the down key held scrolls the values; the loop idles.
        Host.set(game, "state", Integer.valueOf(3));
        Thread.sleep(100);
        Host.call(gear, "update", Integer.valueOf(0x40), Integer.valueOf(100));
        Host.set(game, "state", Integer.valueOf(1));
        assertTrue(num(Host.field(gear, "bottomPanel"), "scrollOffset") < 0);
        keys(game, Host.RIGHT);
        settle(game);
        // The medal tab has one row for each of the 24 threshold entries.
        assertEquals(24, ((int[]) Host.field(medals, "tabRowCounts"))[1]);
        assertEquals(24, ((int[][]) Host.get(game, "Stats", "thresholds")).length);
        // A new game holds medal 0 (tier 1) and none of the others.
        keys(game, Host.FIRE);
        // Fire opens a confirm on the medal. Fire, down and fire then close it, and the right soft
        // key leaves statistics.
        assertTrue(is(gear, "awaitingConfirm"));
        keys(game, Host.FIRE, Host.DOWN, Host.FIRE);
        assertFalse(is(gear, "awaitingConfirm"));
        keys(game, Host.RIGHT_SOFT);
        assertFalse(is(Host.screen(game, 1), "gearActive"));
    }

    @Test
    public void systemMenuOpensTheSavePageAndGoesBack() throws Exception {
        MIDlet game = dock(0, null);
        Object st = Host.screen(game, 1);
        Object menu = open(game, 5, "battleView");
        // Entry 5 opens in mode 2; fire moves to page 4, and two right soft keys return to the
        // station.
        assertTrue(is(st, "inBattle"));
        assertEquals(2, num(menu, "mode"));
        keys(game, Host.FIRE);
        assertEquals(4, num(menu, "page"));
        keys(game, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        assertFalse(is(st, "inBattle"));
    }

    @Test
    public void leavingIsRefusedInMission3AndOtherwiseAsksThenFlies() throws Exception {
        MIDlet game = dock(0, null);
        Object st = Host.screen(game, 1);
        call(game, "setStage", Integer.valueOf(3));
        select(game, 6);
        keys(game, Host.FIRE);
        // At stage 3 leaving shows only a blocking popup with no question; settle closes it before
        // the stage changes.
        assertTrue(is(st, "popupBlocking"));
        assertFalse(is(st, "messageShown"));
        settle(game);
        call(game, "setStage", Integer.valueOf(1));
        // At stage 1 the right soft key asks to leave, and fire accepts, switching to flight.
        keys(game, Host.RIGHT_SOFT);
        assertTrue(is(st, "messageShown") && is(st, "exitConfirm"));
        keys(game, Host.FIRE);
        flies(game);
    }
}
