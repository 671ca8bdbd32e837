/**
 * Holds one station's map data and its lists of ships, equipment and missions, with cost derived
 * from distance through Bank.depthFor. The lists grow and shrink by copying into new arrays, and
 * an absent list is null rather than empty. Availability and fog are looked up in shared tables
 * indexed by id. discover flags id in Bank and increments the move counter.
 */
public final class GameState {

    // Sector metadata
    public int cost;
    public int posX, posY;
    public String name;
    public int id;
    public int sizeFactor;
    public int techLevel;

    // Active contents
    public Unit[] ships;
    public Equipment[] equipment;
    public ShipInfo[] missions;

    // Purchasable entries
    public HeroStats[] heroes;

    // Discovery flag
    private boolean discovered;

    public GameState(String label, int icon, int level, int x, int y, int distance) {
        name = label;
        id = icon;
        posX = x;
        posY = y;
        sizeFactor = distance;
        techLevel = level;
        discovered = false;
        equipment = null;
        heroes = null;
        missions = null;

        cost = Bank.depthFor(distance);
    }

    public GameState() {
        this("", 0, 0, 0, 0, 0);
    }

    public final float getUsage() {
        // Usage is full up to a cost of 15000 and falls linearly to 0 at 30000, going negative
        // beyond that: a cost of 20000 gives 1 - 5000 / 15000, about 0.67.
        return 1f - MathUtil.max(0, cost - 15000) / 15000f;
    }

    /**
     * Station 0 is the home base the run starts from; every other station is a colony.
     */
    public final boolean isHome() {
        return id == 0;
    }

    /**
     * True while the station offers missions to take on.
     */
    public final boolean hasUnlockedContent() {
        return missions != null && missions.length > 0;
    }

    public final boolean isAvailable() {
        // id indexes the shared availability table, so it must lie within that table.
        return Bank.getFlags()[id];
    }

    public final void discover() {
        // This runs only while id is not yet flagged available; it then sets the local discovered
        // flag, counts a move and flags id in Bank.
        if (!isAvailable()) {
            discovered = true;
            GameState2.incrementMoves();
            Bank.setFlag(id);
        }
    }

    public final boolean hasEquipment(int slotType) {
        if (equipment == null) {
            return false;
        }
        for (int i = 0; i < equipment.length; ++i) {
            if (equipment[i] != null && equipment[i].slot == slotType) {
                return true;
            }
        }
        return false;
    }

    public final void addEquipment(Equipment item) {
        if (equipment == null) {
            equipment = new Equipment[]{item};
        } else {
            // Appends without checking for duplicates, and each call allocates a copy one slot
            // longer.
            Equipment[] replacements = new Equipment[equipment.length + 1];
            System.arraycopy(equipment, 0, replacements, 0, equipment.length);
            replacements[replacements.length - 1] = item;
            equipment = replacements;
        }
    }

    public final void addShip(Unit unit) {
        int found = -1;
        if (ships == null) {
            ships = new Unit[]{unit};
            return;
        }
        for (int i = 0; i < ships.length; ++i) {
            // Units are compared with sameKind, so a second unit of the same kind is dropped;
            // existing entries must be non-null.
            if (ships[i].sameKind(unit)) {
                found = i;
                break;
            }
        }
        if (found >= 0) {
            return;
        }
        Unit[] expanded = new Unit[ships.length + 1];
        System.arraycopy(ships, 0, expanded, 0, ships.length);
        expanded[expanded.length - 1] = unit;
        ships = expanded;
    }

    public final void removeEquipment(Equipment item) {
        int removeIndex = -1;
        // equipment and its entries must be non-null here; only the first entry whose sameSlot
        // matches is removed.
        for (int i = 0; i < equipment.length; ++i) {
            if (equipment[i].sameSlot(item)) {
                equipment[i] = null;
                removeIndex = i;
                break;
            }
        }
        if (removeIndex == -1) {
            return;
        }
        if (equipment.length == 1) {
            equipment = null;
        } else {
            Equipment[] cleaned = new Equipment[equipment.length - 1];
            // The two copies skip removeIndex: with three entries and removeIndex 1, entries 0 and
            // 2 fill the new two-slot array.
            System.arraycopy(equipment, 0, cleaned, 0, removeIndex);
            System.arraycopy(equipment, removeIndex + 1, cleaned, removeIndex, equipment.length - removeIndex - 1);
            equipment = cleaned;
        }
    }

    public final void removeMission(ShipInfo slot) {
        if (missions == null) {
            return;
        }
        boolean found = false;

        // Nullify the slot first
        for (int i = 0; i < missions.length; ++i) {
            // Matches by identity, so an equal but distinct object is reported as not in the list.
            if (missions[i] == slot) {
                missions[i] = null;
                found = true;
                break;
            }
        }
        if (!found) {
            System.out.println("Station.removeMission() failed, mission not in list");
            return;
        }
        ShipInfo[] remaining = new ShipInfo[missions.length - 1];
        int position = 0;

        // Copies each non-null entry, in order, into an array one shorter than before.
        for (int i = 0; i < missions.length; ++i) {
            if (missions[i] != null) {
                remaining[position++] = missions[i];
            }
        }
        missions = remaining;
    }

    /**
     * A sector is in fog until its id cell is marked.
     */
    public final boolean isInFog() {
        // Reads GameState2's marked cells, a separate table from the Bank flags that isAvailable
        // uses.
        return !GameState2.getMarkedCells()[id];
    }

    public final String toString() {
        // Arrays are appended with their default toString, so the output shows array identities
        // rather than their contents.
        return new StringBuffer()
            .append(name).append("\n")
            .append("  tecLevel: \t\t").append(techLevel).append("\n")
            .append("  posX: \t\t").append(posX).append("\n")
            .append("  posY: \t\t").append(posY).append("\n")
            .append("  discovered: \t\t").append(discovered).append("\n")
            .append("  equipment: \t\t").append(equipment).append("\n")
            .append("  ships: \t\t").append(heroes).append("\n")
            .append("  missions: \t\t").append(missions).append("\n")
            .append("\n").toString();
    }

    public final boolean isSameAs(GameState other) {
        // Two states count as the same when their names match; every other field is ignored.
        return name.equals(other.name);
    }
}
