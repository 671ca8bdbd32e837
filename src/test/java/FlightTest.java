import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

/** A new game in flight: piloting, the autopilot, mission progress, docking and game over. */
public class FlightTest {
    private MIDlet game;
    private Class state;

    /** Starts a new game from the main menu and waits for the flight, with its first hints closed. */
    private Object newGame() throws Exception {
        game = BootTest.toMainMenu(Host.startGame());
        state = Host.type(game, "GameState2");
        // Fire on the main menu opens the name entry, and the left soft key starts the game there.
        Host.key(game, Host.FIRE);
        // the name entry keeps the name it is filled with
        Host.key(game, Host.LEFT_SOFT);
        Host.waitForScreen(game, 2);
        Object flight = Host.screen(game, 2);
        closeHints(flight);
        return flight;
    }

    /** The autosave that docking or a test writes would show up in the other tests' stores. */
    @After
    public void dropTheAutosave() throws Exception {
        try {
            // Slot 3's store is the autosave that saveSlot 3 and docking write.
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
        // A new game starts with 15000 gold in stage 1, with these four starting slot kinds.
        assertEquals(15000, ((Integer) Host.call(state, "getGold")).intValue());
        assertEquals(1, ((Integer) Host.call(state, "getStage")).intValue());
        assertEquals("Player", Host.call(state, "getPlayerName"));
        Object hero = Host.call(state, "getHero");
        assertEquals(0, integer(hero, "level"));
        Object[] slots = (Object[]) Host.field(hero, "slots");
        int[] kinds = { 15, 18, 22, 35 };
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], integer(slots[i], "slot"));
        }
        assertEquals(0, integer(Host.call(state, "getCurrentActor"), "id"));
        assertTrue(flag(flight, "running"));
    }

    @Test
    public void keysSwitchTheCameraToggleTheAutofireAndPause() throws Exception {
        Object flight = newGame();
        // '#' and '*' step the camera's toggle mode, and '7' turns on autorun.
        Host.key(game, '#');
        assertEquals(2, integer(flight, "toggleMode"));
        Host.key(game, '*');
        assertEquals(3, integer(flight, "toggleMode"));
        Host.key(game, '7');
        assertTrue(flag(flight, "autoRun"));
        // The left soft key opens the pause menu as a modal, and fire closes it.
        Host.key(game, Host.LEFT_SOFT);
        Thread.sleep(200);
        assertTrue(flag(flight, "modalOpen"));
        assertNotNull(Host.field(flight, "pauseMenu"));
        // paused, the HUD's frames take no time; a cargo line goes once frames add up to 5 s
        Class hud = Host.type(game, "HudBar");
        Host.call(hud, "showCargo", 0, 5, false, false);
        Host.call(hud, "draw", 5000L, 0L, ride(flight), false);
        assertEquals("", Host.get(game, "HudBar", "cargoLine"));
        Host.key(game, Host.FIRE);
        assertFalse(flag(flight, "modalOpen"));
    }

    @Test
    public void theStartingShipHoldsItsHullAtHome() throws Exception {
        Object flight = newGame();
        // Seven seconds at home leave the hull at 100 percent.
        Thread.sleep(7000);
        assertEquals(100, integer(vehicle(flight), "hullPercent"));
        assertFalse(flag(flight, "gameOver"));
        // the sub cruises, it does not jump away from the scene
        Object matrix = Host.field(Host.field(ride(flight), "vehicle"), "matrix");
        assertTrue(Math.abs(integer(matrix, "transZ")) < 500000);
    }

    @Test
    public void aLostHullEndsTheGameAndConfirmReloadsTheAutosave() throws Exception {
        Object flight = newGame();
        // The autosave is written before gold becomes 777, so the reload shows 15000 again.
        Host.call(Host.type(game, "SaveStore"), "saveSlot", 3);
        Host.call(state, "setGold", 777);
        Host.call(vehicle(flight), "setHull", 0);
        // 3.5 seconds cover the three seconds before the game-over confirm takes keys.
        Thread.sleep(3500);
        assertTrue(flag(flight, "gameOver"));
        Host.key(game, Host.FIRE);
        // The reload lands on screens[1].
        Host.waitForScreen(game, 1);
        assertEquals(15000, ((Integer) Host.call(state, "getGold")).intValue());
    }

    // Steering

    /** One of the sub's own axes in the world ("getAxisX" right, "getAxisY" up, "getAxisZ" nose). */
    private int[] axis(Object flight, String name) throws Exception {
        Object v = Host.type(game, "Vector3D").newInstance();
        Host.call(Host.field(Host.field(ride(flight), "vehicle"), "matrix"), name, v);
        return new int[] {integer(v, "xComponent"), integer(v, "yComponent"), integer(v, "zComponent")};
    }

    /** The nose's heading in degrees, 0 along +z. */
    private static double heading(int[] nose) {
        // Degrees from +z toward +x: a nose along +x gives 90.
        return Math.toDegrees(Math.atan2(nose[0], nose[2]));
    }

    /**
     * Holds a key until the sub's nose (its z axis) turns so; a hint that opens meanwhile (the
     * depth warnings) is closed with fire.
     */
    private int[] steer(final Object flight, int code, final Nose turned) throws Exception {
        final int[] from = axis(flight, "getAxisZ");
        Object canvas = javax.microedition.lcdui.Display.getDisplay(game).getCurrent();
        // A key pressed without a release stays held until the condition holds.
        Host.keyEvent(canvas, "keyPressed", code);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                // Hints that open while the key is held are closed, or the turn would stall.
                if (flag(flight, "pendingAlert")) {
                    Host.key(game, Host.FIRE);
                }
                return turned.holds(from, axis(flight, "getAxisZ"));
            }
        });
        Host.keyEvent(canvas, "keyReleased", code);
        return from;
    }

    interface Nose {
        boolean holds(int[] from, int[] to);
    }

    @Test
    public void eightAndTwoPitchAndSixTurnsTheSubAboutItsOwnAxesAtEveryHeading() throws Exception {
        Object flight = newGame();
        // The same checks run at two headings.
        for (int h : new int[] {0, 1024}) {
            Host.call(Host.field(ride(flight), "vehicle"), "setRotation", 0, h, 0);
            int[] nose = steer(flight, '8', new Nose() {
                public boolean holds(int[] from, int[] to) {
                    // '8' lowers the nose by more than 600 in y.
                    return to[1] < from[1] - 600;
                }
            });
            // Pitching keeps the heading within 2 degrees and the right axis level within 100, so
            // the sub does not roll.
            assertEquals(heading(nose), heading(axis(flight, "getAxisZ")), 2);
            assertEquals(0, axis(flight, "getAxisX")[1], 100);
            steer(flight, '2', new Nose() {
                public boolean holds(int[] from, int[] to) {
                    // '2' raises the nose until its y passes 800.
                    return to[1] > 800;
                }
            });
            assertEquals(heading(nose), heading(axis(flight, "getAxisZ")), 2);
            assertEquals(0, axis(flight, "getAxisX")[1], 100);
            // Turning right with the nose up keeps the sub upright.
            steer(flight, '6', new Nose() {
                public boolean holds(int[] from, int[] to) {
                    // '6' turns the heading by more than 10 degrees.
                    return heading(to) > heading(from) + 10;
                }
            });
            assertEquals(0, axis(flight, "getAxisX")[1], 400);
        }
    }

    @Test
    public void withNoKeyHeldTheSubKeepsItsHeadingAndLevelsItsNose() throws Exception {
        Object flight = newGame();
        Host.call(Host.field(ride(flight), "vehicle"), "setRotation", 0, 0, 0);
        steer(flight, '2', new Nose() {
            public boolean holds(int[] from, int[] to) {
                // The nose is raised until its y passes 1200.
                return to[1] > 1200;
            }
        });
        int[] raised = axis(flight, "getAxisZ");
        Thread.sleep(2000);
        int[] nose = axis(flight, "getAxisZ");
        assertEquals(heading(raised), heading(nose), 2);
        // Two seconds with no key held at least halve the nose's y.
        assertTrue(nose[1] + " from " + raised[1], nose[1] < raised[1] / 2);
        assertEquals(0, axis(flight, "getAxisX")[1], 100);
        // After the climb the autopilot steers for the station it is sent to, down below.
        Object station = ((Object[]) Host.field(Host.field(flight, "gameState"), "baseUnits"))[0];
        Object at = Host.field(Host.field(ride(flight), "vehicle"), "matrix");
        // The sub is put 3000 above where it was before it is sent to the station.
        Host.call(Host.field(ride(flight), "vehicle"), "setPosition", integer(at, "transX"), integer(at, "transY") + 3000, integer(at, "transZ"));
        Host.call(ride(flight), "setZone", station);
        Thread.sleep(3000);
        // After three seconds the nose points at the station within 20 degrees.
        assertEquals(0, offCourse(flight, station), 20);
    }

    /** Degrees between the sub's nose and the way to a unit. */
    private double offCourse(Object flight, Object unit) throws Exception {
        // getBounds fills the vector with the unit's position.
        Object to = Host.call(unit, "getBounds", Host.type(game, "Vector3D").newInstance());
        Object at = Host.field(Host.field(ride(flight), "vehicle"), "matrix");
        double[] way = {integer(to, "xComponent") - integer(at, "transX"), integer(to, "yComponent") - integer(at, "transY"), integer(to, "zComponent") - integer(at, "transZ")};
        int[] nose = axis(flight, "getAxisZ");
        // The nose axis has length 4096, so this divide turns the dot into plain length units.
        // Dividing by the way's length then gives the cosine.
        double dot = (way[0] * nose[0] + way[1] * nose[1] + way[2] * nose[2]) / 4096.0;
        return Math.toDegrees(Math.acos(dot / Math.sqrt(way[0] * way[0] + way[1] * way[1] + way[2] * way[2])));
    }

    @Test
    public void aFittedBoosterBoostsForItsWindowAndThenCoolsDown() throws Exception {
        Object flight = newGame();
        Object hero = Host.call(state, "getHero");
        Object[] slots = (Object[]) Host.field(hero, "slots");
        // Equipment type 20 is the booster. Its copy takes the last slot.
        Object booster = Host.call(((Object[]) Host.call(Host.type(game, "CargoCatalog"), "getEquipmentTypes"))[20], "copy");
        slots[slots.length - 1] = booster;
        Host.call(hero, "setSlots", (Object) slots);
        // The flight is restarted so the new slots take effect.
        flight = restartFlight(Host.field(flight, "gameState"));
        closeHints(flight);
        Object ride = ride(flight);
        // thirdValue is the boost window and firstValue the cooldown, both in milliseconds.
        int window = integer(booster, "thirdValue");
        int cooldown = integer(booster, "firstValue");
        Host.key(game, '3');
        assertTrue(flag(ride, "launched"));
        Thread.sleep(window / 2);
        assertTrue("boosting half way through its window", flag(ride, "launched"));
        // 500 ms of slack past the window's end.
        Thread.sleep(window / 2 + 500);
        assertFalse(flag(ride, "launched"));
        int elapsed = integer(ride, "elapsed");
        // elapsed is below minus half the cooldown, so more than half of the cooldown is still to
        // run.
        assertTrue(elapsed + " of " + cooldown, elapsed < -cooldown / 2);
        // The next boost waits for the cooldown.
        Host.key(game, '3');
        assertFalse(flag(ride, "launched"));
    }

    // Travel through the gate

    /** Puts the sub into the gate's zone, where the shut gate opens; the level's second base unit. */
    private Object toTheGate(Object flight) throws Exception {
        // The gate is the level's second base unit. Putting the sub on its position opens it,
        // which retreating shows.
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
        // The wait lets the last frames open their hints first.
        Thread.sleep(300);
        while (flag(flight, "pendingAlert")) {
            Host.key(game, Host.FIRE);
            Thread.sleep(300);
        }
        Host.key(game, code);
    }

    private int place() throws Exception {
        return integer(Host.call(state, "getCurrentActor"), "id");
    }

    /** A new game in story stage 8, which sends the sub away from home with no mission to fly. */
    private Object awayFromHome() throws Exception {
        Object flight = newGame();
        // Seven calls to next take stage 1 to stage 8.
        for (int i = 0; i < 7; i++) {
            Host.call(state, "next");
        }
        // Moving to the current place again makes the arrival there take effect.
        Host.call(state, "moveTo", Host.call(state, "getCurrentActor"));
        return flight;
    }

    /** Waits until the flight is shown again with a scene other than level. */
    private void flightAfter(final Object flight, final Object level) throws Exception {
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                Object now = Host.field(flight, "gameState");
                // Done once the flight is shown with a scene other than the old one.
                return Host.shown(game) == flight && now != null && now != level;
            }
        });
    }

    @Test
    public void theOpenGateLeadsToTheSeaMapAndTheChosenPlaceStartsANewFlight() throws Exception {
        final Object flight = awayFromHome();
        final Object level = Host.field(flight, "gameState");
        toTheGate(flight);
        // '0' at the open gate opens the sea map as the text entry.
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
        // If the selector starts on the current place, right moves it to another one.
        if (integer(routes[integer(map, "routeIndex")], "id") == place()) {
            keyAfterHints(flight, Host.RIGHT);
        }
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return integer(routes[integer(map, "routeIndex")], "id") != place();
            }
        });
        int chosen = integer(routes[integer(map, "routeIndex")], "id");
        // Two fires confirm the chosen place and start the travel.
        keyAfterHints(flight, Host.FIRE);
        keyAfterHints(flight, Host.FIRE);
        flightAfter(flight, level);
        assertEquals(chosen, place());
    }

    @Test
    public void inTheSecondStoryStageTheOpenGateRefusesTravel() throws Exception {
        final Object flight = newGame();
        // Stage 2 with its first mission current.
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
        // Text 291 is the refusal the popup shows.
        assertEquals(Host.call(Host.get(game, "Display2", "texts"), "getString", 291),
                Host.field(Host.field(flight, "pendingPopup"), "message"));
    }

    // ---- Combat and catching ----

    /** A point distance units ahead of the sub, along its heading. */
    private int[] ahead(Object flight, int distance) throws Exception {
        Object matrix = Host.field(vehicle(flight), "transform");
        Object axis = Host.type(game, "Vector3D").newInstance();
        Host.call(matrix, "getAxisZ", axis);
        Host.call(axis, "normalize");
        // axis times distance / 4096 gives the offset: a z axis of 4096 and a distance of 2500 put
        // the point 2500 ahead.
        return new int[] {integer(matrix, "transX") + integer(axis, "xComponent") * distance / 4096,
                integer(matrix, "transY") + integer(axis, "yComponent") * distance / 4096,
                integer(matrix, "transZ") + integer(axis, "zComponent") * distance / 4096};
    }

    /**
     * Holds the fire key (main action) in bursts until done holds, with the target put back ahead
     * of the sub before each while the beam does not hold it; fire also skips the camera's look at
     * a newly met enemy.
     */
    private void fireAt(Object flight, Object target, Host.Condition done) throws Exception {
        Object canvas = javax.microedition.lcdui.Display.getDisplay(game).getCurrent();
        // At most 60 bursts of about 330 ms each.
        for (int i = 0; i < 60 && !done.holds(); i++) {
            if (!locked(flight, target)) {
                // An enemy the beam does not hold is put 2500 ahead again before each burst.
                int[] p = ahead(flight, 2500);
                Host.call(Host.field(target, "node"), "setPosition", p[0], p[1], p[2]);
            }
            Host.keyEvent(canvas, "keyPressed", Host.FIRE);
            Thread.sleep(300);
            Host.keyEvent(canvas, "keyReleased", Host.FIRE);
            Thread.sleep(30);
        }
        assertTrue(done.holds());
    }

    /** Whether the catching beam holds the target, which it then pulls in. */
    private boolean locked(Object flight, Object target) throws Exception {
        Object[][] layers = (Object[][]) Host.field(vehicle(flight), "layers");
        for (int i = 0; i < layers.length; i++) {
            // Each layer's first entry names its target.
            if (layers[i] != null && Host.field(layers[i][0], "target") == target) {
                return true;
            }
        }
        return false;
    }

    private Object hero() throws Exception {
        return Host.call(state, "getHero");
    }

    @Test
    public void aLaserShotHitsAnEnemyAheadTheKillCountsAndTheBeamSalvagesTheWreck() throws Exception {
        final Object flight = newGame();
        // a laser from the shop in place of the second starting item, then story stage 5's flight
        Object[] catalog = (Object[]) Host.call(Host.type(game, "CargoCatalog"), "getEquipmentTypes");
        // Slot 1 gives way to the laser, catalogue equipment type 0.
        Host.call(hero(), "removeSlot", ((Object[]) Host.field(hero(), "slots"))[1]);
        Host.call(hero(), "addSlot", Host.call(catalog[0], "copyWithUnitMultiplier"));
        stageFiveFlight(flight);
        final Object enemy = ((Object[]) Host.field(Host.field(flight, "gameState"), "primaryUnits"))[0];
        // the creatures around the sub are taken out of the line of fire: a shot that kills one
        // counts a kill too
        Object[] creatures = (Object[]) Host.field(Host.field(flight, "gameState"), "playerUnits");
        for (int i = 0; i < creatures.length; i++) {
            // Disabled stages take the creatures out of the fight.
            Host.set(Host.field(creatures[i], "stage"), "enabled", Boolean.FALSE);
        }
        final Object hull = Host.field(enemy, "stage");
        final int full = integer(hull, "hull");
        // the craft's body has its type's health from the catalogue, raised by rank and stage
        short[] health = (short[]) Host.get(game, "CargoCatalog", "spawnLimits");
        // The catalogue value plus 15 per rank, plus 4 * 5 as stage 5's share.
        assertEquals(health[integer(enemy, "layer")] + 15 * ((Integer) Host.call(state, "getRank")).intValue() + 4 * 5, full);
        fireAt(flight, enemy, new Host.Condition() {
            public boolean holds() throws Exception {
                return integer(hull, "hull") < full;
            }
        });
        // The damage comes in whole multiples of 10.
        assertEquals(0, (full - integer(hull, "hull")) % 10);
        // A hit that does not destroy the enemy counts no kill; state 3 or more does.
        assertEquals(0, ((Integer) Host.call(state, "getKills")).intValue());
        fireAt(flight, enemy, new Host.Condition() {
            public boolean holds() throws Exception {
                return ((Short) Host.field(enemy, "state")).shortValue() >= 3;
            }
        });
        assertEquals(1, ((Integer) Host.call(state, "getKills")).intValue());
        // The mission's result popup closes with fire before '1' switches from the laser to the
        // beam.
        waitForResult(flight, Host.call(state, "getFirstMission"));
        Host.key(game, Host.FIRE);
        // '1' switches from the laser to the catching beam, which pulls the wreck in: its cargo
        // goes to the hold
        assertEquals(0, integer(ride(flight), "segmentIndex"));
        Host.key(game, '1');
        assertEquals(1, integer(ride(flight), "segmentIndex"));
        final Object cargo = Host.field(enemy, "collision");
        fireAt(flight, enemy, new Host.Condition() {
            public boolean holds() throws Exception {
                return !flag(enemy, "destroyed");
            }
        });
        // The hold's weight equals the wreck's cargo count.
        assertEquals(integer(cargo, "count"), integer(hero(), "itemWeight"));
        assertEquals(Boolean.FALSE, Host.get(game, "HudBar", "salvageMode"));
    }

    /** Moves a new game on to story stage 5 and starts its flight, where its mission is. */
    private void stageFiveFlight(Object flight) throws Exception {
        // Four calls to next take stage 1 to stage 5.
        for (int i = 0; i < 4; i++) {
            Host.call(state, "next");
        }
        Host.call(state, "setCurrentMission", Host.call(state, "getFirstMission"));
        restartFlight(Host.field(flight, "gameState"));
    }

    @Test
    public void stageFivesScriptShowsItsMessagesInOrderAsTheirConditionsCome() throws Exception {
        Object flight = newGame();
        stageFiveFlight(flight);
        Object script = Host.field(flight, "achievements");
        Object craft = ((Object[]) Host.field(Host.field(flight, "gameState"), "primaryUnits"))[0];
        java.util.List<Integer> shown = new java.util.ArrayList<Integer>();
        // At most 60 seconds, and the loop stops after five messages.
        for (int i = 0; i < 600 && shown.size() < 5; i++) {
            Object entry = Host.field(script, "activeEntry");
            // The Integer from the list unboxes here, so the indexes compare by value. Only a
            // change of index is recorded.
            if (entry != null && (shown.isEmpty() || shown.get(shown.size() - 1) != integer(entry, "index"))) {
                shown.add(integer(entry, "index"));
            }
            // once the time-led messages are out, the craft loses half its hull, then it is salvaged
            if (shown.size() == 3 && entry == null) {
                // Just under half the hull.
                Host.call(Host.field(craft, "stage"), "setHull", integer(Host.field(craft, "stage"), "maxHull") / 2 - 1);
            } else if (shown.size() == 4 && entry == null) {
                Host.call(craft, "transitionOut");
            }
            Thread.sleep(100);
        }
        // Messages 644 to 648, each once and in order.
        assertEquals(java.util.Arrays.asList(644, 645, 646, 647, 648), shown);
    }

    @Test
    public void theBeamCatchesACreatureIntoTheHoldAndMarksItsSpeciesButAFullHoldRefuses() throws Exception {
        final Object flight = newGame();
        Object[] creatures = (Object[]) Host.field(Host.field(flight, "gameState"), "playerUnits");
        final Object creature = creatures[0];
        int kind = integer(Host.field(creature, "species"), "index");
        // targetId is the creature's weight in the hold.
        final int weight = integer(creature, "targetId");
        fireAt(flight, creature, new Host.Condition() {
            public boolean holds() throws Exception {
                return integer(hero(), "itemWeight") > 0;
            }
        });
        assertEquals(weight, integer(hero(), "itemWeight"));
        assertEquals(kind, integer(((Object[]) Host.field(hero(), "items"))[0], "kind"));
        // The catch marks its species as achieved.
        assertTrue(((boolean[]) Host.call(state, "getAchieved"))[kind]);
        assertEquals(Boolean.FALSE, Host.get(game, "HudBar", "salvageMode"));
        // fill the hold to its capacity: the next creature is refused and swims on
        int room = ((Integer) Host.call(hero(), "getCapacity")).intValue() - weight;
        Object[] goods = (Object[]) Host.call(Host.type(game, "CargoCatalog"), "getItems");
        Host.call(hero(), "addItem", Host.call(goods[20], "copyWithCount", room));
        final Object next = creatures[1];
        fireAt(flight, next, new Host.Condition() {
            public boolean holds() throws Exception {
                // The wait ends on salvageMode, which the refusal turns on.
                return ((Boolean) Host.get(game, "HudBar", "salvageMode")).booleanValue();
            }
        });
        assertEquals(weight + room, integer(hero(), "itemWeight"));
        // The refused creature's stage stays enabled, so it swims on.
        assertTrue(flag(Host.field(next, "stage"), "enabled"));
    }

    @Test
    public void aHitSpillsFromShieldToArmorToHullAndAShotFliesOnAfterAFrameOfNoTime() {
        Projector part = new Projector(1000.0f, 50, 1);
        part.setMaxShield(10);
        part.setMaxArmor(20);
        // 45 takes the 10 of shield, the 20 of armor and 15 of the hull's 50: 35 is left, which is
        // 70 percent.
        part.damage(45);
        assertEquals(0, part.shield);
        assertEquals(0, part.armor);
        assertEquals(35, part.hull);
        assertEquals(70, part.hullPercent);
        // 40 is more than the 35 left, and the hull stops at 0.
        part.damage(40);
        assertEquals(0, part.hull);
        assertTrue(part.isDestroyed());

        Projector sub = new Projector(1200.0f, 11, 1);
        Layer2 laser = new Layer2(1, 10, -1, 100, 1000, 16.0f, null, null);
        sub.setSegment(laser, 0);
        Projector enemy = new Projector(20.0f, 30, 1);
        // The enemy is 3000 ahead of the sub.
        enemy.transform.setTranslation(0, 0, 3000);
        sub.attachTargets(new Projector[] {enemy});
        laser.update(150);
        // A frame of no time fires the shot. The 20 frames of 16 ms after it fly it into the
        // enemy, taking its hull from 30 to 20.
        sub.advance(0, 0L, false);
        laser.update(0);
        for (int i = 0; i < 20; i++) {
            laser.update(16);
        }
        assertEquals(20, enemy.hull);
    }

    @Test
    public void theModelPreviewAndTheSideViewLoadAndRun() throws Exception {
        newGame();
        java.lang.reflect.Constructor scene = Host.type(game, "StageScene").getConstructor(int.class);
        // mode 1 shows the models of the station's ships: it loads no level and has no track camera
        Object ship = Host.call(((Object[]) Host.call(Host.type(game, "CargoCatalog"), "getEntries"))[0], "copy");
        Object ships = java.lang.reflect.Array.newInstance(ship.getClass(), 1);
        java.lang.reflect.Array.set(ships, 0, ship);
        // Mode 1 previews the ships the current actor holds, here one copy of entry 0.
        Host.set(Host.call(state, "getCurrentActor"), "heroes", ships);
        Object preview = scene.newInstance(Integer.valueOf(1));
        Host.call(preview, "load");
        Host.call(preview, "update");
        assertNotNull(Host.field(preview, "actorGroup"));
        // mode 2 views its level through a camera of its own
        Object side = scene.newInstance(Integer.valueOf(2));
        // Mode 2 loads over several calls until it is ready.
        while (!flag(side, "ready")) {
            Host.call(side, "load");
        }
        assertSame(Host.field(side, "camera"), Host.field(Host.get(game, "Display2", "renderer"), "scene"));
    }

    @Test
    public void aSlotWithoutLayersShowsNoCharge() {
        Projector sub = new Projector(1200.0f, 11, 2);
        sub.setSegment(new Layer2(1, 10, -1, 100, 1000, 16.0f, null, null), 0);
        // Slot 1 has no layers, so its fraction is 0.
        assertEquals(0.0f, sub.getFraction(1), 0.0f);
    }

    @Test
    public void aRouteTakesWholeTriplesOfCoordinates() {
        // The trailing 7 does not make a whole triple and is dropped.
        Model route = new Model(new int[] {0, 0, 5000, 7});
        assertEquals(1, route.size());
    }

    @Test
    public void aShotKeepsTheHeadingAndSpeedItWasFiredWith() {
        Projector sub = new Projector(1200.0f, 11, 1);
        Layer2 laser = new Layer2(1, 10, -1, 100, 2000, 4.0f, null, null);
        sub.setSegment(laser, 0);
        // the nose off every axis, and frames of 3 ms as a fast host runs them
        sub.transform.setEulerAngles(-60, 120, 0);
        laser.update(150);
        sub.advance(0, 0L, false);
        // A copy, so the start point does not move along with the shot.
        Vector3D start = new Vector3D(laser.positions[0]);
        Vector3D nose = sub.transform.getAxisZ(new Vector3D());
        for (int i = 0; i < 300; i++) {
            laser.update(3);
        }
        Vector3D moved = new Vector3D(laser.positions[0]);
        moved.subtractAssign(start);
        // 300 frames of 3 ms at speed 4.0 per ms cover 3600, within 40.
        assertEquals(3600, moved.length(), 40);
        moved.normalize();
        // Both vectors have length 4096, so a dot of 4096 means the shot flies along the nose.
        assertEquals(4096, moved.dot(nose), 3);
    }
    // --- game over, name entry and mission progress ---

    /** Loses the hull and waits the three seconds before the confirm takes keys. */
    private Object loseTheHull(Object flight) throws Exception {
        Host.call(vehicle(flight), "setHull", 0);
        Thread.sleep(3500);
        assertTrue(flag(flight, "gameOver"));
        return flight;
    }

    @Test
    public void refusingTheReloadAfterALostHullReturnsToTheMainMenu() throws Exception {
        Object flight = newGame();
        Host.call(Host.type(game, "SaveStore"), "saveSlot", 3);
        Host.call(state, "setGold", 777);
        loseTheHull(flight);
        // Right picks the refusal, so gold keeps its 777.
        Host.key(game, Host.RIGHT);
        Host.key(game, Host.FIRE);
        Host.waitForScreen(game, 0);
        assertEquals(777, ((Integer) Host.call(state, "getGold")).intValue());
    }

    @Test
    public void withoutAnAutosaveALostHullReturnsToTheMainMenu() throws Exception {
        Object flight = newGame();
        // Without the autosave, fire leads straight to the main menu.
        dropTheAutosave();
        loseTheHull(flight);
        Host.key(game, Host.FIRE);
        Host.waitForScreen(game, 0);
    }

    @Test
    public void newGameTakesTheNameTypedByMultiTap() throws Exception {
        game = BootTest.toMainMenu(Host.startGame());
        state = Host.type(game, "GameState2");
        Host.key(game, Host.FIRE);
        Object menu = BootTest.mainMenu(game);
        Object input = Host.field(menu, "nameInput");
        assertEquals("Player", Host.field(input, "text"));
        // the right soft key deletes the name it is filled with
        for (int i = 0; i < 6; i++) {
            Host.key(game, Host.RIGHT_SOFT);
        }
        assertEquals("", Host.field(input, "text"));
        // 2 2 gives B, a new key takes the letter and starts its own: 6 6 6 gives o after a letter
        Host.key(game, '2');
        Host.key(game, '2');
        Host.key(game, '6');
        Host.key(game, '6');
        Host.key(game, '6');
        assertEquals("B", Host.field(input, "text"));
        Host.key(game, Host.LEFT_SOFT);
        Host.waitForScreen(game, 2);
        assertEquals("Bo", Host.call(state, "getPlayerName"));
        assertEquals(1, ((Integer) Host.call(state, "getStage")).intValue());
    }

    @Test
    public void theFirstStoryStageEndsWithItsFirstCatchAndTheAutopilotDocksAtHome() throws Exception {
        Object flight = newGame();
        // the hold gains a crate, as a catch adds it
        Object crate = Host.call(((Object[]) Host.call(Host.type(game, "CargoCatalog"), "getItems"))[0], "copyWithCount", 1);
        Object hold = java.lang.reflect.Array.newInstance(crate.getClass(), 1);
        java.lang.reflect.Array.set(hold, 0, crate);
        Host.call(Host.call(state, "getHero"), "resetItems", hold);
        waitForDialog(flight);
        Host.key(game, Host.FIRE);
        assertFalse(flag(flight, "modalOpen"));
        // Closing the dialog moves the game on to stage 2, whose mission is type 8 at place 0.
        assertEquals(2, ((Integer) Host.call(state, "getStage")).intValue());
        Object mission = Host.call(state, "getFirstMission");
        assertEquals(8, integer(mission, "typeId"));
        assertEquals(0, integer(mission, "locationId"));
        // the run goes on: the hold and the gold are kept
        assertEquals(1, integer(Host.call(state, "getHero"), "itemWeight"));
        assertEquals(15000, ((Integer) Host.call(state, "getGold")).intValue());
        // the autopilot, pointed at the station ('9', its second entry), flies there and docks
        // The station opens, marks the visit and autosaves; '9' again clears it
        Host.key(game, '9');
        Host.key(game, Host.FIRE);
        assertTrue(flag(ride(flight), "hasZone"));
        Host.key(game, '9');
        assertFalse(flag(ride(flight), "hasZone"));
        autopilotDocks(flight);
        // Bank flag 0 records the visit, and slot 3 now holds the autosave.
        assertTrue(((boolean[]) Host.call(Host.type(game, "Bank"), "getFlags"))[0]);
        assertNotNull(Host.call(Host.type(game, "SaveStore"), "loadSlot", 3));
    }

    /** Sends the autopilot to the station ('9', its second entry, fire) and waits until it docks. */
    private void autopilotDocks(Object flight) throws Exception {
        keyAfterHints(flight, '9');
        // Down moves to the station, the second entry.
        Host.key(game, Host.DOWN);
        Host.key(game, Host.FIRE);
        assertSame(((Object[]) Host.field(Host.field(flight, "gameState"), "baseUnits"))[0], Host.field(ride(flight), "activeZone"));
        // Up to two minutes for the docking.
        for (int i = 0; i < 120 && Host.shown(game) != Host.screen(game, 1); i++) {
            Thread.sleep(1000);
        }
        assertSame(Host.screen(game, 1), Host.shown(game));
    }

    @Test
    public void theAutopilotBringsTheSubToAColonysStationAndDocks() throws Exception {
        // At S60, a colony, the sub starts 3000 above its station and 50000 short of it, facing it:
        // it comes down to the station's height on the way and docks.
        Object flight = nearTheStation(9, 60, 3000, 50000);
        autopilotDocks(flight);
        assertEquals(60, place());
    }

    /**
     * Starts the flight of a story stage at a place, as leaving the station does, with the sub put
     * at that place's station, raised by up and moved back by back along z.
     */
    private Object nearTheStation(int stage, int place, int up, int back) throws Exception {
        Object flight = restartFlight(Host.field(storyStage(stage, place), "gameState"));
        closeHints(flight);
        Object station = ((Object[]) Host.field(Host.field(flight, "gameState"), "baseUnits"))[0];
        Host.call(Host.field(ride(flight), "vehicle"), "setPosition", Host.field(station, "posX2"),
                Integer.valueOf(integer(station, "posY2") + up), Integer.valueOf(integer(station, "posZ2") - back));
        return flight;
    }

    /** The flight of a story stage at home, with the sub at the station, asking to dock with '0'. */
    private Object dockingAtHome(int stage) throws Exception {
        Object flight = nearTheStation(stage, 0, 0, 0);
        keyAfterHints(flight, '0');
        Thread.sleep(300);
        return flight;
    }

    @Test
    public void stageFiveRefusesDockingAtHomeAndStageSixDocksThere() throws Exception {
        // Stage 5 refuses docking at home with text 292.
        Object flight = dockingAtHome(5);
        Host.key(game, Host.FIRE);
        Thread.sleep(300);
        assertSame(flight, Host.shown(game));
        assertEquals(Host.call(Host.get(game, "Display2", "texts"), "getString", 292),
                Host.field(Host.field(flight, "pendingPopup"), "message"));
        // the refusal is shown once, though the sub stays in the zone
        Host.key(game, Host.FIRE);
        Thread.sleep(500);
        assertFalse(flag(flight, "pendingAlert"));
        // Stage 6 lets the sub dock.
        Host.call(state, "next");
        keyAfterHints(flight, '0');
        Thread.sleep(300);
        Host.key(game, Host.FIRE);
        Host.waitForScreen(game, 1);
    }

    @Test
    public void afterDockingAtHomeInStageSixTheMainMenuStartsANewGame() throws Exception {
        dockingAtHome(6);
        Host.key(game, Host.FIRE);
        Host.waitForScreen(game, 1);
        // the arrival dialogue closes, then the system menu leaves for the main menu
        StationTest.settle(game);
        StationTest.leaveForTheMainMenu(game);
        Host.key(game, Host.FIRE);
        Host.key(game, Host.LEFT_SOFT);
        Host.waitForScreen(game, 2);
        // The new game starts again in stage 1.
        assertEquals(1, ((Integer) Host.call(state, "getStage")).intValue());
    }

    /** Starts the flight again, as travel does, and waits for its new scene. */
    private Object restartFlight(final Object oldLevel) throws Exception {
        // Asking for the screen already shown makes ScreenManager release it and load it again.
        Host.call(Host.get(game, "Display2", "screenManager"), "setScreen", Host.screen(game, 2));
        return newScene(oldLevel);
    }

    private Object newScene(final Object oldLevel) throws Exception {
        final Object flight = Host.screen(game, 2);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                Object level = Host.field(flight, "gameState");
                // A new scene that is running.
                return level != null && level != oldLevel && flag(flight, "running");
            }
        });
        return flight;
    }

    /**
     * A new game's flight started again with a board mission current: a hunt (type 9) with a time
     * limit. The game is in stage 2, whose own mission ends only on arrival, so no story popup
     * comes between.
     */
    private Object huntInFlight() throws Exception {
        Object flight = storyStage(2, 0);
        Object hunt = boardMission(9, "Hunt", 0, 0);
        Host.call(state, "setCurrentMission", hunt);
        return restartFlight(Host.field(flight, "gameState"));
    }

    /** A board mission of this type at the place being flown, paying 500. */
    private Object boardMission(int type, String name, int baseValue, int goal) throws Exception {
        return Host.type(game, "ShipInfo").getConstructor(int.class, String.class, byte[].class, int.class,
                int.class, int.class, int.class, int.class).newInstance(type, name, null, 0, 500, 0, baseValue, goal);
    }

    /** Waits for the flight's mission dialog. */
    private void waitForDialog(final Object flight) throws Exception {
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return flag(flight, "dialogActive");
            }
        });
    }

    /** Waits for the flight's popup with the result of mission, which it marks done. */
    private void waitForResult(final Object flight, final Object mission) throws Exception {
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                // locked marks the mission done.
                return flag(flight, "dialogActive") && flag(mission, "locked");
            }
        });
    }

    /** A new game moved on to the given story stage and arrived at the given place. */
    private Object storyStage(int stage, int place) throws Exception {
        Object flight = newGame();
        // Setting one stage short and calling next enters the stage as play does.
        Host.call(state, "setStage", stage - 1);
        Host.call(state, "next");
        Object here = Host.call(state, "getCurrentActor");
        Host.call(state, "moveTo", integer(here, "id") == place ? here
                : Host.call(Host.type(game, "Bank"), "getState", place));
        return flight;
    }

    /** Closes the one-time hints that the flight opens; each closes with fire. */
    private void closeHints(Object flight) throws Exception {
        // Eight checks over two seconds.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            if (flag(flight, "pendingAlert")) {
                Host.key(game, Host.FIRE);
            }
        }
    }

    @Test
    public void theTimeLimitEndsAHuntWithItsPopup() throws Exception {
        Object flight = huntInFlight();
        // The hunt's limit is 151000. Setting activeTime to 152000 passes it.
        assertEquals(151000, integer(flight, "maxTime"));
        closeHints(flight);
        Host.set(flight, "activeTime", Long.valueOf(152000));
        final Object shown = flight;
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return flag(shown, "dialogActive") && flag(Host.call(state, "currentShip"), "selected");
            }
        });
        Host.key(game, Host.FIRE);
        assertFalse(flag(flight, "modalOpen"));
        assertTrue(((Boolean) Host.call(Host.call(state, "currentShip"), "isEmpty")).booleanValue());
        // The limit is cleared once the hunt ends.
        assertEquals(0, integer(flight, "maxTime"));
        // the hunt is over: no popup comes back
        Thread.sleep(3500);
        assertFalse(flag(flight, "dialogActive"));
    }

    @Test
    public void aBoardMissionsTaskShowsOnceAndDoesNotComeBackAfterItIsClosed() throws Exception {
        Object flight = huntInFlight();
        Object hunt = Host.call(state, "currentShip");
        closeHints(flight);
        waitForDialog(flight);
        // every unit of the hunt counts as met, so no later engagement arms the task again
        Object engaged = Host.field(Host.field(flight, "progress"), "engaged");
        Object[] units = (Object[]) Host.field(Host.field(flight, "gameState"), "primaryUnits");
        for (int i = 0; i < units.length; i++) {
            // Every unit is recorded as already engaged.
            Host.call(engaged, "addElement", units[i]);
        }
        Host.key(game, Host.FIRE);
        assertFalse(flag(flight, "modalOpen"));
        Thread.sleep(4000);
        assertFalse(flag(flight, "dialogActive"));
        assertSame(hunt, Host.call(state, "currentShip"));
    }

    @Test
    public void aBoardMissionsGoalReachedInFlightPaysItsRewardOnceAndEndsIt() throws Exception {
        // stage 2, as for the hunt
        Object flight = storyStage(2, 0);
        // a taken board mission (type 3: the level's units are its goal) at the place being flown
        Object mission = boardMission(3, "Clear", 0, -1);
        // The mission is both the taken one and the current one; both are empty once its result is
        // closed.
        Host.call(state, "setOther", mission);
        Host.call(state, "setCurrentMission", mission);
        final Object shown = restartFlight(Host.field(flight, "gameState"));
        // its route leads on along z, each point 60000 to 99999 past the one before
        Object route = Host.field(Host.field(shown, "gameState"), "route");
        for (int i = 1; i < ((Integer) Host.call(route, "pointCount")).intValue(); i++) {
            int step = integer(Host.call(route, "pointAt", i), "fixedZ") - integer(Host.call(route, "pointAt", i - 1), "fixedZ");
            // Each step along z is from 60000 to 99999.
            assertTrue("step " + step, step >= 60000 && step < 100000);
        }
        closeHints(shown);
        int gold = ((Integer) Host.call(state, "getGold")).intValue();
        // A pendingCount of 0 reaches the goal.
        Host.set(Host.field(shown, "gameState"), "pendingCount", Integer.valueOf(0));
        waitForResult(shown, mission);
        Host.key(game, Host.FIRE);
        assertTrue(((Boolean) Host.call(Host.call(state, "otherShip"), "isEmpty")).booleanValue());
        assertTrue(((Boolean) Host.call(Host.call(state, "currentShip"), "isEmpty")).booleanValue());
        // After 3.5 seconds no second popup has come and the 500 was paid once.
        Thread.sleep(3500);
        assertFalse(flag(shown, "dialogActive"));
        assertEquals(gold + 500, ((Integer) Host.call(state, "getGold")).intValue());
    }

    @Test
    public void aBoardMissionOfTypeTwelveTooShortForSecondaryUnitsStillFlies() throws Exception {
        Object flight = storyStage(2, 0);
        Object mission = boardMission(12, "Short", 1, -1);
        Host.call(state, "setCurrentMission", mission);
        Object shown = restartFlight(Host.field(flight, "gameState"));
        // The flight starts with no secondary units.
        assertEquals(0, ((Object[]) Host.field(Host.field(shown, "gameState"), "secondaryUnits")).length);
    }

    @Test
    public void stageTwentyThreesFieldHoldsEighteenDriftersWhoseBlastSparesAFarSub() throws Exception {
        Object flight = storyStage(23, 9);
        flight = restartFlight(Host.field(flight, "gameState"));
        closeHints(flight);
        Object[] units = (Object[]) Host.field(Host.field(flight, "gameState"), "primaryUnits");
        // 20 units; the first 18 are layer 13.
        assertEquals(20, units.length);
        for (int i = 0; i < units.length; i++) {
            assertEquals("slot " + i, i < 18, integer(units[i], "layer") == 13);
        }
        // a drifter that goes off with the sub 5000 away along x does not reach it
        Object at = Host.field(Host.field(units[0], "node"), "matrix");
        Host.call(Host.field(ride(flight), "vehicle"), "setPosition", integer(at, "transX") + 5000,
                integer(at, "transY"), integer(at, "transZ"));
        // The wait lets the new position take effect before the blast.
        Thread.sleep(150);
        Object sub = vehicle(flight);
        int health = integer(sub, "hull") + integer(sub, "armor") + integer(sub, "shield");
        Host.call(units[0], "explode");
        // Hull, armor and shield together are unchanged.
        assertEquals(health, integer(sub, "hull") + integer(sub, "armor") + integer(sub, "shield"));
    }

    @Test
    public void aStoryStagesGoalReachedInFlightShowsItsResultAndTheNextStageStarts() throws Exception {
        // stage 5's mission waits at the first place the sub travels to
        Object flight = storyStage(5, 1);
        assertTrue(flag(Host.call(state, "currentShip"), "valid"));
        flight = restartFlight(Host.field(flight, "gameState"));
        closeHints(flight);
        // its goal: the level's primary unit is gone
        Host.set(Host.field(flight, "gameState"), "pendingCount", Integer.valueOf(0));
        waitForDialog(flight);
        Host.key(game, Host.FIRE);
        assertEquals(6, ((Integer) Host.call(state, "getStage")).intValue());
        assertTrue(((Boolean) Host.call(Host.call(state, "currentShip"), "isEmpty")).booleanValue());
        assertFalse(flag(flight, "modalOpen"));
    }

    @Test
    public void aStoryCountReachedInFlightShowsItsResultAndTheNextStageStarts() throws Exception {
        final Object flight = storyStage(26, 0);
        // stage 26 counts ten kills, wherever the sub is, and is never the mission flown
        final Object mission = Host.call(state, "getFirstMission");
        // bonus is the kill count the stage needs.
        Host.call(state, "setKills", integer(mission, "bonus"));
        waitForResult(flight, mission);
        Host.key(game, Host.FIRE);
        assertEquals(27, ((Integer) Host.call(state, "getStage")).intValue());
        assertFalse(flag(flight, "modalOpen"));
    }

    @Test
    public void stageTensMissionFailsOnlyOnceTheHitsReachItsLimit() throws Exception {
        Object flight = storyStage(10, 2);
        final Object mission = Host.call(state, "currentShip");
        final Object shown = restartFlight(Host.field(flight, "gameState"));
        closeHints(shown);
        Thread.sleep(1500);
        assertFalse(flag(mission, "selected"));
        // Hits equal to the mission's current value reach its limit.
        Host.set(Host.field(shown, "gameState"), "hitCount", Integer.valueOf(integer(mission, "current")));
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return flag(mission, "selected");
            }
        });
    }

    @Test
    public void thePlaceChosenOnTheStationsMapIsConfirmedAtTheGateAndReached() throws Exception {
        final Object flight = awayFromHome();
        Object there = Host.call(Host.type(game, "Bank"), "getState", 3);
        // A destination set ahead makes the gate ask to confirm it, and errorShown is that popup.
        Host.type(game, "Level").getField("destination").set(null, there);
        int steps = ((Integer) Host.call(state, "getSteps")).intValue();
        final Object level = Host.field(flight, "gameState");
        toTheGate(flight);
        keyAfterHints(flight, '0');
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return flag(flight, "errorShown");
            }
        });
        assertFalse(flag(flight, "textEntryOpen"));
        Host.key(game, Host.FIRE);
        flightAfter(flight, level);
        assertEquals(3, place());
        // The travel adds one step and clears the destination.
        assertEquals(steps + 1, ((Integer) Host.call(state, "getSteps")).intValue());
        assertNull(Host.get(game, "Level", "destination"));
    }

}
