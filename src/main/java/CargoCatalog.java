/**
 * Holds the game's static catalogue: fixed id tables built once in the static initializer, the
 * asset paths that init registers with ResourceManager, and the equipment, ship, goods and species
 * arrays that the load methods fetch from MapLoader and the getters hand out. Each getter returns
 * null until its load method has run, and findShipType reads the ship array, so loadShips must
 * come before it. unload drops the ship and equipment arrays and then calls
 * ResourceManager.unloadAll. getName and pickType draw from Display2.random, which must be set
 * before either is called.
 */
public final class CargoCatalog
{
    /**
     * Prefix for every geometry path in init. Base names are appended with no separator, so it
     * must keep its trailing slash: "/data/3dlow/" plus "u0" gives "/data/3dlow/u0".
     */
    private static String modelDir = "/data/3dlow/";
    /**
     * Prefix for the three script paths in init, joined the same way: textureDir plus "skybox"
     * gives "/data/textures/skybox".
     */
    private static String textureDir = "/data/textures/";

    /**
     * Twelve ids. The nonzero ones, 6754 to 6756 and 6760 to 6765, are the same ids that init
     * registers with the laser_ models.
     */
    public static final short iconIds[] = {
        6754, 6755, 6756, 0, 0, 0, 6760, 6761, 6762, 6763, 6764, 6765
    };
    /**
     * Eighteen ids, all registered as geometry in init. They are listed out of numeric order, so
     * an index here is not the id minus a base.
     */
    public static final short fishIds[] = {
        4429, 4442, 4426, 4422, 4423, 4430, 4432, 4434, 4440, 4436, 
        4424, 4438, 4427, 4443, 4444, 4445, 4446, 4447
    };
    /**
     * Both arrays are filled in the static initializer with twenty entries each, so one index
     * reads a weight and a limit together.
     */
    public static final short spawnWeights[];
    public static final short spawnLimits[];

    public static final short tableIndices[];
    /**
     * Twelve six-byte records. packedRecords gathers them behind a null slot 0.
     */
    public static final byte packedRecord1[];
    public static final byte packedRecord2[];
    public static final byte packedRecord3[];
    public static final byte packedRecord4[];
    public static final byte packedRecord5[];
    public static final byte packedRecord6[];
    public static final byte packedRecord7[];
    public static final byte packedRecord8[];
    public static final byte packedRecord9[];
    public static final byte packedRecord10[];
    public static final byte packedRecord11[];
    public static final byte packedRecord12[];
    /**
     * Index k holds packedRecordk for k from 1 to 12 and null at 0. This matches characterNames
     * index for index, so a caller that reads slot 0 of either array gets null.
     */
    public static final byte packedRecords[][];

    /**
     * Thirteen slots with null at 0, aligned with packedRecords.
     */
    public static final String characterNames[];

    /**
     * Each of these four arrays stays null until its load method runs. unload resets only
     * shipTypes and equipmentTypes.
     */
    private static Equipment equipmentTypes[];
    private static HeroStats shipTypes[];
    private static Unit itemTemplates[];
    private static Species speciesTable[];
	
    /**
     * Runs once, on first use of the class, so every final table above is filled before any static
     * method here can read it.
     */
    static
    {
        short typeIds[] = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
            10, 11, 12, 13, 14, 15, 16, 17, 18, 19
        };
        short drawDistances[] = {
            2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 
            2000, 10000, 2000, 2000, 2000, 5000, 1000, 2000, 2000, 2000
        };
        spawnWeights = (new short[] {
            2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 
            2000, 2000, 2000, 1000, 1000, 15000, 1000, 1000, 1000, 2000
        });
        spawnLimits = (new short[] {
            20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 
            20, 100, 20, 4, 1, 32000, 32000, 5, 10, 15
        });
        short typeGroups[][] = {
            {
                11, 22, 28, 5, 7
            }, {
                4, 30
            }, {
                3, 14
            }, {
                9, 16
            }
        };
        short typeGroupsCopy[][] = {
            {
                11, 22, 28, 5, 7
            }, {
                4, 30
            }, {
                3, 14
            }, {
                9, 16
            }
        };
        // Each entry j equals j, so findShipType(i) returns shipTypes[i] for ids 0 to 10 and
        // null for any other id. Reordering this array changes that lookup and pickRandomSpecies.
        tableIndices = (new short[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
            10
        });
        packedRecord1 = (new byte[] {
            -1, 60, 76, 11, 31, 0
        });
        packedRecord2 = (new byte[] {
            85, 58, 75, 12, 93, -1
        });
        packedRecord3 = (new byte[] {
            87, 80, 68, 16, 50, -1
        });
        packedRecord4 = (new byte[] {
            85, 81, 68, 21, 44, 3
        });
        packedRecord5 = (new byte[] {
            85, 60, 76, 11, 36, -1
        });
        packedRecord6 = (new byte[] {
            84, 83, 71, 25, 46, 3
        });
        packedRecord7 = (new byte[] {
            85, 82, 65, 25, 43, -1
        });
        packedRecord8 = (new byte[] {
            86, 78, 69, 20, 51, -1
        });
        packedRecord9 = (new byte[] {
            84, 28, 71, 23, 52, -1
        });
        packedRecord10 = (new byte[] {
            86, 83, 68, 16, 48, -1
        });
        packedRecord11 = (new byte[] {
            87, 83, 70, 20, 41, -1
        });
        packedRecord12 = (new byte[] {
            85, 82, 69, 26, 47, -1
        });
        packedRecords = (new byte[][] {
            null, packedRecord1, packedRecord2, packedRecord3, packedRecord4, packedRecord5, packedRecord6, packedRecord7, packedRecord8, packedRecord9, 
            packedRecord10, packedRecord11, packedRecord12
        });
        characterNames = (new String[] {
            null, "M.A.I.", "Ayumi", "Raymond", "Pierre", "Leah", "Colonist", "Rebel", "Fenko", "Jack", 
            "Pirate", "Raoul", "Colin"
        });
    }
	
    /**
     * No instances are made: every member is static.
     */
    private CargoCatalog()
    {
    }

    public static final void loadEquipment()
    {
        // Stores whatever MapLoader.loadEquipment returns, replacing any earlier array.
        equipmentTypes = MapLoader.loadEquipment();
    }

    public static final Equipment[] getEquipmentTypes()
    {
        // Returns the field itself, not a copy, so a change made by one caller is seen by every
        // other. It is null before loadEquipment and after unload.
        return equipmentTypes;
    }

    public static final void loadShips()
    {
        // findShipType indexes this array, so this must run before that method is used.
        shipTypes = MapLoader.loadShips();
    }

    public static final HeroStats[] getEntries()
    {
        // Returns the same array reference as the field. It is null before loadShips and after
        // unload.
        return shipTypes;
    }

    public static final void loadCargo()
    {
        // unload leaves these templates in place, unlike the ship and equipment arrays.
        itemTemplates = MapLoader.loadGoods();
    }

    public static final Unit[] getItems()
    {
        // Shared reference that is null until loadCargo has run.
        return itemTemplates;
    }

    public static final void loadSpecies()
    {
        // unload does not clear this array either.
        speciesTable = MapLoader.loadSpecies();
    }

    public static final Species[] getSpecies()
    {
        return speciesTable;
    }

    public static final HeroStats findShipType(int i)
    {
        // The first matching position wins. If an id matches while shipTypes is still null, the
        // lookup throws NullPointerException.
        for(int j = 0; j < tableIndices.length; j++)
        {
            if(i == tableIndices[j])
                return shipTypes[j];
        }

        // Reached for any id not in tableIndices, negatives included.
        return null;
    }

    public static final int[] getAnimRange(int i, int j)
    {
        // Any second argument other than 0, 1 or 2 returns null before the first argument is
        // examined.
        if(j != 0 && j != 1 && j != 2)
            return null;
        // The first argument picks the layout. Ids in the first group get a single frame equal to
        // j, and ids in the second group get three frames starting at 3j. For example, (9, 2)
        // gives {2, 2} and (5, 1) gives {3, 5}.
        switch(i)
        {
        case 0:
        case 1:
        case 3:
        case 9:
        case 10:
        case 11:
            if(j == 0)
                return (new int[] {
                    0, 0
                });
            if(j == 1)
                return (new int[] {
                    1, 1
                });
            else
                return (new int[] {
                    2, 2
                });

        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            // Every return builds a new array, so a caller may change the result without affecting
            // later calls.
            if(j == 0)
                return (new int[] {
                    0, 2
                });
            if(j == 1)
                return (new int[] {
                    3, 5
                });
            else
                return (new int[] {
                    6, 8
                });
        }
        // Ids outside both groups, such as 12 or a negative, reach this line and get null.
        return null;
    }

    public static final String getName(int i, boolean flag)
    {
        // The name list is loaded again on every call, with both arguments passed straight through
        // to MapLoader.loadNames.
        String as[] = MapLoader.loadNames(i, flag);
        // A uniform pick over the whole list. An empty list makes Random.nextInt(0) throw
        // IllegalArgumentException.
        String s = as[Display2.random.nextInt(as.length)];
        return s;
    }

    public static final int pickType()
    {
        // nextInt(length - 1) yields 0 to 9 with this eleven-entry table, so the result is one of
        // the ids 0 to 9 and the last entry, 10, is never returned.
        return tableIndices[Display2.random.nextInt(tableIndices.length - 1)];
    }

    public static final void init()
    {
        // The scripts get ids 1, 2 and 0, with paths such as "/data/textures/deep_index". The
        // order of these calls does not follow the ids.
        ResourceManager.registerScript(1, (new StringBuffer(String.valueOf(textureDir))).append("deep_index").toString());
        ResourceManager.registerScript(2, (new StringBuffer(String.valueOf(textureDir))).append("fx_index").toString());
        ResourceManager.registerScript(0, (new StringBuffer(String.valueOf(textureDir))).append("skybox").toString());
        // Geometry ids cover the small ids 0 to 11, 13 to 17 and 19, the fish ids from 4422 to
        // 4447, the station ids 3300 to 3311, 6754 to 6768 and 9991 to 9997. No id is registered
        // twice, though some file names are.
        ResourceManager.registerGeometry(19, (new StringBuffer(String.valueOf(modelDir))).append("aquar").toString(), 2000, 2);
        ResourceManager.registerGeometry(0, (new StringBuffer(String.valueOf(modelDir))).append("u0").toString(), 2000, 1);
        ResourceManager.registerGeometry(1, (new StringBuffer(String.valueOf(modelDir))).append("u1").toString(), 2000, 1);
        ResourceManager.registerGeometry(2, (new StringBuffer(String.valueOf(modelDir))).append("u2").toString(), 2000, 1);
        ResourceManager.registerGeometry(3, (new StringBuffer(String.valueOf(modelDir))).append("u3").toString(), 2000, 1);
        ResourceManager.registerGeometry(4, (new StringBuffer(String.valueOf(modelDir))).append("u4").toString(), 2000, 1);
        ResourceManager.registerGeometry(5, (new StringBuffer(String.valueOf(modelDir))).append("u5").toString(), 2000, 1);
        ResourceManager.registerGeometry(6, (new StringBuffer(String.valueOf(modelDir))).append("u6").toString(), 2000, 1);
        ResourceManager.registerGeometry(7, (new StringBuffer(String.valueOf(modelDir))).append("u7").toString(), 2000, 1);
        ResourceManager.registerGeometry(8, (new StringBuffer(String.valueOf(modelDir))).append("u8").toString(), 2000, 1);
        ResourceManager.registerGeometry(9, (new StringBuffer(String.valueOf(modelDir))).append("u9").toString(), 2000, 1);
        ResourceManager.registerGeometry(10, (new StringBuffer(String.valueOf(modelDir))).append("u10").toString(), 2000, 1);
        ResourceManager.registerGeometry(11, (new StringBuffer(String.valueOf(modelDir))).append("tanker1").toString(), 10000, 1);
        ResourceManager.registerGeometry(14, (new StringBuffer(String.valueOf(modelDir))).append("biowaste").toString(), 2000, 2);
        ResourceManager.registerGeometry(13, (new StringBuffer(String.valueOf(modelDir))).append("mine").toString(), 2000, 1);
        // The skybox is the only geometry registered through registerGeometryDefault, and that
        // call takes one trailing number instead of two.
        ResourceManager.registerGeometryDefault(9991, (new StringBuffer(String.valueOf(modelDir))).append("skybox").toString(), 0);
        ResourceManager.registerGeometry(16, (new StringBuffer(String.valueOf(modelDir))).append("torpedo").toString(), 1000, 1);
        ResourceManager.registerGeometry(17, (new StringBuffer(String.valueOf(modelDir))).append("box").toString(), 2000, 1);
        ResourceManager.registerGeometry(15, (new StringBuffer(String.valueOf(modelDir))).append("stream").toString(), 5000, 1);
        // Besides the fishIds entries, this block also registers 4425, 4428, 4431, 4433, 4435,
        // 4437, 4439 and 4441, which fishIds does not list.
        ResourceManager.registerGeometry(4422, (new StringBuffer(String.valueOf(modelDir))).append("manta").toString(), 2000, 2);
        ResourceManager.registerGeometry(4424, (new StringBuffer(String.valueOf(modelDir))).append("squid_01").toString(), 2000, 2);
        ResourceManager.registerGeometry(4425, (new StringBuffer(String.valueOf(modelDir))).append("squid_02").toString(), 2000, 2);
        ResourceManager.registerGeometry(4423, (new StringBuffer(String.valueOf(modelDir))).append("fish_swarm").toString(), 2000, 2);
        ResourceManager.registerGeometry(4426, (new StringBuffer(String.valueOf(modelDir))).append("jellyfish").toString(), 1000, 2);
        ResourceManager.registerGeometry(4427, (new StringBuffer(String.valueOf(modelDir))).append("whale_01").toString(), 10000, 2);
        ResourceManager.registerGeometry(4428, (new StringBuffer(String.valueOf(modelDir))).append("whale_02").toString(), 10000, 2);
        ResourceManager.registerGeometry(4429, (new StringBuffer(String.valueOf(modelDir))).append("nautilus").toString(), 2000, 2);
        ResourceManager.registerGeometry(4430, (new StringBuffer(String.valueOf(modelDir))).append("anglerfish_01").toString(), 2000, 2);
        ResourceManager.registerGeometry(4431, (new StringBuffer(String.valueOf(modelDir))).append("anglerfish_02").toString(), 2000, 2);
        ResourceManager.registerGeometry(4432, (new StringBuffer(String.valueOf(modelDir))).append("devilfish_01").toString(), 2000, 2);
        ResourceManager.registerGeometry(4433, (new StringBuffer(String.valueOf(modelDir))).append("devilfish_02").toString(), 2000, 2);
        ResourceManager.registerGeometry(4442, (new StringBuffer(String.valueOf(modelDir))).append("gulper_eel").toString(), 2000, 2);
        ResourceManager.registerGeometry(4434, (new StringBuffer(String.valueOf(modelDir))).append("marlin_01").toString(), 2000, 2);
        ResourceManager.registerGeometry(4435, (new StringBuffer(String.valueOf(modelDir))).append("marlin_02").toString(), 2000, 2);
        ResourceManager.registerGeometry(4440, (new StringBuffer(String.valueOf(modelDir))).append("shark_01").toString(), 2000, 2);
        ResourceManager.registerGeometry(4441, (new StringBuffer(String.valueOf(modelDir))).append("shark_02").toString(), 2000, 2);
        ResourceManager.registerGeometry(4436, (new StringBuffer(String.valueOf(modelDir))).append("shrimp_01").toString(), 2000, 2);
        ResourceManager.registerGeometry(4437, (new StringBuffer(String.valueOf(modelDir))).append("shrimp_02").toString(), 2000, 2);
        ResourceManager.registerGeometry(4438, (new StringBuffer(String.valueOf(modelDir))).append("turtle_01").toString(), 2000, 2);
        ResourceManager.registerGeometry(4439, (new StringBuffer(String.valueOf(modelDir))).append("turtle_02").toString(), 2000, 2);
        ResourceManager.registerGeometry(4443, (new StringBuffer(String.valueOf(modelDir))).append("alga_gold").toString(), 1000, 2);
        ResourceManager.registerGeometry(4444, (new StringBuffer(String.valueOf(modelDir))).append("alga_blue").toString(), 1000, 2);
        ResourceManager.registerGeometry(4445, (new StringBuffer(String.valueOf(modelDir))).append("alga_brown").toString(), 1000, 2);
        ResourceManager.registerGeometry(4446, (new StringBuffer(String.valueOf(modelDir))).append("alga_red").toString(), 1000, 2);
        ResourceManager.registerGeometry(4447, (new StringBuffer(String.valueOf(modelDir))).append("alga_green").toString(), 1000, 2);
        ResourceManager.registerGeometry(3300, (new StringBuffer(String.valueOf(modelDir))).append("station_bottom").toString(), 15000, 1);
        ResourceManager.registerGeometry(3301, (new StringBuffer(String.valueOf(modelDir))).append("station_bridge_01").toString(), 15000, 1);
        ResourceManager.registerGeometry(3310, (new StringBuffer(String.valueOf(modelDir))).append("station_sidehabitat").toString(), 15000, 1);
        // Ids 3301 and 3302 load the same station_bridge_01 file, just as 3309 and 3310 both load
        // station_sidehabitat.
        ResourceManager.registerGeometry(3302, (new StringBuffer(String.valueOf(modelDir))).append("station_bridge_01").toString(), 15000, 1);
        ResourceManager.registerGeometry(3303, (new StringBuffer(String.valueOf(modelDir))).append("station_cannon").toString(), 15000, 1);
        ResourceManager.registerGeometry(3304, (new StringBuffer(String.valueOf(modelDir))).append("station_engine").toString(), 15000, 1);
        ResourceManager.registerGeometry(3305, (new StringBuffer(String.valueOf(modelDir))).append("station_habitat_de").toString(), 15000, 1);
        ResourceManager.registerGeometry(3306, (new StringBuffer(String.valueOf(modelDir))).append("station_habitat_ve").toString(), 15000, 1);
        ResourceManager.registerGeometry(3307, (new StringBuffer(String.valueOf(modelDir))).append("station_hangar_de").toString(), 15000, 1);
        ResourceManager.registerGeometry(3308, (new StringBuffer(String.valueOf(modelDir))).append("station_hangar_ve").toString(), 15000, 1);
        ResourceManager.registerGeometry(3309, (new StringBuffer(String.valueOf(modelDir))).append("station_sidehabitat").toString(), 15000, 1);
        ResourceManager.registerGeometry(3311, (new StringBuffer(String.valueOf(modelDir))).append("station_top").toString(), 15000, 1);
        ResourceManager.registerGeometry(9992, (new StringBuffer(String.valueOf(modelDir))).append("explosion").toString(), 2000, 2);
        ResourceManager.registerGeometry(9995, (new StringBuffer(String.valueOf(modelDir))).append("fischtod").toString(), 2000, 2);
        ResourceManager.registerGeometry(9993, (new StringBuffer(String.valueOf(modelDir))).append("limiter_up").toString(), 5000, 2);
        ResourceManager.registerGeometry(9997, (new StringBuffer(String.valueOf(modelDir))).append("limiter_down").toString(), 5000, 2);
        ResourceManager.registerGeometry(9994, (new StringBuffer(String.valueOf(modelDir))).append("kapsel").toString(), 5000, 1);
        ResourceManager.registerGeometry(9996, (new StringBuffer(String.valueOf(modelDir))).append("trash").toString(), 2000, 1);
        ResourceManager.registerGeometry(6768, (new StringBuffer(String.valueOf(modelDir))).append("pfeil").toString(), 2000, 2);
        // Every nonzero iconIds entry appears among these laser_ registrations. The ids 6766, 6767
        // and 6768 are registered as well.
        ResourceManager.registerGeometry(6754, (new StringBuffer(String.valueOf(modelDir))).append("laser_0").toString(), 2000, 2);
        ResourceManager.registerGeometry(6755, (new StringBuffer(String.valueOf(modelDir))).append("laser_1").toString(), 2000, 2);
        ResourceManager.registerGeometry(6756, (new StringBuffer(String.valueOf(modelDir))).append("laser_2").toString(), 2000, 2);
        ResourceManager.registerGeometry(6760, (new StringBuffer(String.valueOf(modelDir))).append("laser_6").toString(), 2000, 2);
        ResourceManager.registerGeometry(6761, (new StringBuffer(String.valueOf(modelDir))).append("laser_7").toString(), 2000, 2);
        ResourceManager.registerGeometry(6762, (new StringBuffer(String.valueOf(modelDir))).append("laser_8").toString(), 2000, 2);
        ResourceManager.registerGeometry(6763, (new StringBuffer(String.valueOf(modelDir))).append("laser_9").toString(), 2000, 2);
        ResourceManager.registerGeometry(6764, (new StringBuffer(String.valueOf(modelDir))).append("laser_10").toString(), 2000, 2);
        ResourceManager.registerGeometry(6765, (new StringBuffer(String.valueOf(modelDir))).append("laser_11").toString(), 2000, 2);
        ResourceManager.registerGeometry(6766, (new StringBuffer(String.valueOf(modelDir))).append("eclipse").toString(), 2000, 2);
        ResourceManager.registerGeometry(6767, (new StringBuffer(String.valueOf(modelDir))).append("laser_aqua").toString(), 2000, 2);
    }

    public static final void unload()
    {
        // Only the ship and equipment arrays are dropped here. After this call, findShipType needs
        // loadShips to run again before a matching id can return a result.
        shipTypes = null;
        equipmentTypes = null;
        // Called after both arrays are cleared, so nothing in this class still holds the loaded
        // ship or equipment data when the resources go.
        ResourceManager.unloadAll();
    }
}
