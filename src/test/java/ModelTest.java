/*
 * Tests the game's model in two ways. Most tests write small data files under user.home/model-data
 * and point MapLoader.classRef at a class from a fresh URLClassLoader that lists that folder
 * first, so MapLoader reads these files. The last tests start the whole MIDlet through Host and
 * reach its classes by name through the host's loader. Each test is bracketed by serveTestData and
 * serveGameData, which set and then null classRef and clear MapLoader's cache each time, so every
 * test reads only the files as they are written for it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game model's rules: the data file formats MapLoader reads, and the missions offered. */
public class ModelTest {
    /** A class whose loader serves this test's data files in place of the game's. */
    public static final class Anchor {
    }

    /**
     * Root of the served tree, set anew before each test; the files go in its data/txt folder.
     */
    private File data;

    /**
     * Overwrites the file each time, so a test may replace one of the files written in
     * serveTestData before MapLoader reads it again.
     */
    private void write(String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(data, "data/txt/" + name));
        out.write(text.getBytes("US-ASCII"));
        out.close();
    }

    @Before
    public void serveTestData() throws Exception {
        data = new File(System.getProperty("user.home"), "model-data");
        new File(data, "data/txt").mkdirs();
        write("stations.txt", "Home,0,50,50,0;\r\nS1,3,10,20,100;\r\nS2,4,30,40,55;\r\n");
        write("goods.txt", "0,1,2,3,4,10,20;\n1,0,0,0,50,5,9,0 2,3 1;\n");
        write("equipment.txt", "7,2,50,100,200,1,2,3,4;\n");
        write("ships.txt", "0,10,12,15000,4,125;\n1,20,22,25000,5,100;\n");
        // The second creature's last field is not a number;
        // skipsACreatureWhoseLastFieldIsNotANumber expects that line to be dropped.
        write("creatures.txt", "0,50,1;\n1,60,x;\n2,70,3;\n");
        write("rebels_f.txt", "Ann Lee;Bea;\n");
        // The data folder comes first so resources are looked up there before the test classes'
        // own location, which is listed second so that Anchor itself can still be loaded.
        URL[] path = {data.toURI().toURL(), Anchor.class.getProtectionDomain().getCodeSource().getLocation()};
        // With a null parent the new loader does not delegate to the test's class path, so Anchor
        // is a separate copy whose loader sees the data folder.
        MapLoader.classRef = new URLClassLoader(path, null).loadClass(Anchor.class.getName());
        MapLoader.clearCache();
    }

    @After
    public void serveGameData() {
        // Clearing the cache after nulling classRef drops any tables read from the test files.
        MapLoader.classRef = null;
        MapLoader.clearCache();
    }

    @Test
    public void readsStationsAndRemapsTheirDepth() {
        // Only ids 0 and 2 are asked for, so stations[1] is S2 (id 2) and S1 is skipped; Home's
        // depth of 0 comes back as -10 while S2 keeps its 55.
        GameState[] stations = MapLoader.loadStations(new short[] {0, 2});
        assertEquals("Home", stations[0].name);
        assertEquals(-10, stations[0].sizeFactor);
        assertEquals(2, stations[1].id);
        assertEquals(4, stations[1].techLevel);
        assertEquals(30, stations[1].posX);
        assertEquals(40, stations[1].posY);
        assertEquals(55, stations[1].sizeFactor);
        byte[] terrain = MapLoader.getTerrain();
        assertEquals(50, terrain[1]);
        assertEquals(-15, terrain[3]);
        assertEquals(10, terrain[5]);
        assertEquals(115, terrain[7]);
    }

    @Test
    public void readsGoodsWithAndWithoutARecipe() {
        Unit[] goods = MapLoader.loadGoods();
        assertEquals(2, goods.length);
        // Both levels match the mean of the two numbers before the recipe: (10+20)/2 = 15 here and
        // (5+9)/2 = 7 for the second line.
        assertEquals(15, goods[0].level);
        assertNull(goods[0].ids);
        // The space-separated fields "0 2" and "3 1" give the recipe's ids and amounts; the first
        // line has no such fields, so its ids are null.
        assertArrayEquals(new byte[] {0, 2}, goods[1].ids);
        assertArrayEquals(new byte[] {3, 1}, goods[1].amounts);
        assertEquals(7, goods[1].level);
    }

    @Test
    public void readsEquipmentShipsAndNames() {
        Equipment[] equipment = MapLoader.loadEquipment();
        assertEquals(1, equipment.length);
        assertEquals(7, equipment[0].slot);
        // 150 is the mean of the 100 and 200 in the equipment line; scale 1.25 below matches
        // 125/100.
        assertEquals(150, equipment[0].currentValue);
        HeroStats[] ships = MapLoader.loadShips();
        assertEquals(2, ships.length);
        assertEquals(1.25f, ships[0].scale, 0f);
        assertEquals(5, ships[1].slotCount);
        Display2.namePrefixes = new String[] {"/data/txt/colonists", "/data/txt/rebels"};
        assertArrayEquals(new String[] {"Ann Lee", "Bea"}, MapLoader.loadNames(3, false));
    }

    @Test
    public void skipsACreatureWhoseLastFieldIsNotANumber() {
        // With the second line skipped the array still has three entries: the two read creatures,
        // then null.
        Species[] species = MapLoader.loadSpecies();
        assertEquals(0, species[0].index);
        assertEquals(2, species[1].index);
        assertEquals(70, species[1].size);
        assertNull(species[2]);
    }

    @Test
    public void aMissionsArrowPointsDiagonallyWhateverTheSignsOfItsOffsets() throws Exception {
        // Home is at (50,50); S1 is offset (+10,-9) and S2 (+10,+9), so the two arrows differ only
        // in the sign of the vertical offset. The cache is cleared so the rewritten file is read.
        write("stations.txt", "Home,0,50,50,0;\r\nS1,3,60,41,100;\r\nS2,4,60,59,55;\r\n");
        MapLoader.clearCache();
        GameState2.setCurrentActor(Bank.getState(0));
        // The two ShipInfos differ only in the sixth argument (1, then 2), and they expect
        // direction 8 and 5.
        ShipInfo southEast = new ShipInfo(3, "", null, 0, 0, 1, 0, 0);
        southEast.computeDirection();
        assertEquals(8, southEast.direction);
        ShipInfo northEast = new ShipInfo(3, "", null, 0, 0, 2, 0, 0);
        northEast.computeDirection();
        assertEquals(5, northEast.direction);
    }

    @Test
    public void aMissionScanSkipsAnEmptySlot() {
        // before a game is started or loaded, slot 0 is empty
        ShipInfo counter = new ShipInfo(22, 0, 0);
        GameState2.setOther(counter);
        try {
            // With slot 0 empty, the scan must pass over it and return the ship set by setOther
            // instead of failing on the empty slot.
            assertSame(counter, GameState2.findShip(false, 10001L));
        } finally {
            // Reset in finally so a failed assertion does not leave the ship set for later tests.
            GameState2.setOther(null);
        }
    }

    @Test
    public void offersMissionsAStationAwayFromHomeMayGive() throws Exception {
        MIDlet game = Host.startGame();
        // Everything goes through Host because the host loads its own copies of the game classes;
        // calling GameState2 directly here would touch this test's copies, not the running game.
        Host.call(Host.type(game, "GameState2"), "resetGame");
        Object station = Host.call(Host.type(game, "Bank"), "getState", Integer.valueOf(25));
        // Thirty rounds check the bounds over many generated sets of offers.
        for (int round = 0; round < 30; round++) {
            Object[] offers = (Object[]) Host.call(Host.type(game, "EncounterGenerator"), "generateQuests", station);
            assertTrue(offers.length >= 1 && offers.length <= 8);
            for (int i = 0; i < offers.length; i++) {
                int type = ((Integer) Host.field(offers[i], "typeId")).intValue();
                int destination = ((Integer) Host.field(offers[i], "locationId")).intValue();
                // Price and reward are read from the fields posY and tier.
                int price = ((Integer) Host.field(offers[i], "posY")).intValue();
                int reward = ((Integer) Host.field(offers[i], "tier")).intValue();
                assertTrue("type " + type, type >= 0 && type < 15 && type != 4 && type != 5 && type != 7
                        && type != 11 && type != 12);
                assertTrue(destination > 20 || destination == 25);
                // Types 8 and 10 never target the station that offers them.
                assertTrue(type != 8 && type != 10 || destination != 25);
                assertEquals(0, price % 50);
                assertEquals(0, reward % 50);
                // For example, a price of 1000 allows a reward of at most 1000/5 + 50 = 250.
                assertTrue(reward <= price / 5 + 50);
            }
        }
    }

    @Test
    public void missionGoalsHoldOnTheirLevelState() throws Exception {
        MIDlet game = BootTest.toMainMenu(Host.startGame());
        // The level is reached through the menu screen of Display2.screens[0], which exists once
        // the main menu is up.
        Object level = Host.field(Host.field(Host.screen(game, 0), "menuScreen"), "stage");
        java.lang.reflect.Constructor goal = Host.type(game, "Condition").getConstructor(
                int.class, int.class, int.class, Host.type(game, "Level"));
        Object allDone = goal.newInstance(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), level);
        Host.set(level, "pendingCount", Integer.valueOf(1));
        // Goal type 0 holds only once pendingCount reaches 0.
        assertEquals(Boolean.FALSE, Host.call(allDone, "check", Integer.valueOf(0)));
        Host.set(level, "pendingCount", Integer.valueOf(0));
        assertEquals(Boolean.TRUE, Host.call(allDone, "check", Integer.valueOf(0)));
        Object time = goal.newInstance(Integer.valueOf(3), Integer.valueOf(500), Integer.valueOf(0), level);
        // Type 3 with 500 holds only strictly after 500: check(500) is false and check(501) is
        // true.
        assertEquals(Boolean.FALSE, Host.call(time, "check", Integer.valueOf(500)));
        assertEquals(Boolean.TRUE, Host.call(time, "check", Integer.valueOf(501)));
        Object hits = goal.newInstance(Integer.valueOf(14), Integer.valueOf(3), Integer.valueOf(0), level);
        Host.set(level, "hitCount", Integer.valueOf(2));
        // Type 14 with 3 holds once hitCount reaches 3.
        assertEquals(Boolean.FALSE, Host.call(hits, "check", Integer.valueOf(0)));
        Host.set(level, "hitCount", Integer.valueOf(3));
        assertEquals(Boolean.TRUE, Host.call(hits, "check", Integer.valueOf(0)));
    }

    @Test
    public void aCreaturePiecesColliderSitsAtItsOffsetTurnedWithThePiece() throws Exception {
        MIDlet game = BootTest.toMainMenu(Host.startGame());
        Object level = Host.field(Host.field(Host.screen(game, 0), "menuScreen"), "stage");
        Object creature = ((Object[]) Host.field(level, "baseUnits"))[0];
        Object[] nodes = (Object[]) Host.field(creature, "nodes");
        Object[] shapes = (Object[]) Host.field(creature, "shapes");
        // Each node's rest position takes three ints, x at i*3 and z at i*3+2.
        int[] rest = (int[]) Host.field(creature, "positions");
        java.lang.reflect.Constructor vector = Host.type(game, "Vector3D").getConstructor(int.class, int.class, int.class);
        int turned = 0;
        for (int i = 0; i < nodes.length; i++) {
            int kind = ((Integer) Host.field(nodes[i], "kind")).intValue();
            // For nodes of kinds 3304 and 3310, the collider centre must be the rest position plus
            // (0,-250,1150) rotated by the node's matrix.
            if (kind == 3304 || kind == 3310) {
                Object offset = Host.call(Host.field(nodes[i], "matrix"), "rotateVector",
                        vector.newInstance(Integer.valueOf(0), Integer.valueOf(-250), Integer.valueOf(1150)),
                        vector.newInstance(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0)));
                int x = ((Integer) Host.field(offset, "xComponent")).intValue();
                assertEquals(rest[i * 3] + x, ((Integer) Host.field(shapes[i], "centerX")).intValue());
                assertEquals(rest[i * 3 + 2] + ((Integer) Host.field(offset, "zComponent")).intValue(),
                        ((Integer) Host.field(shapes[i], "centerZ")).intValue());
                turned += x != 0 ? 1 : 0;
            }
        }
        // At least one rotation must move x, so the test cannot pass with only unturned pieces.
        assertTrue(turned > 0);
    }
}
