/**
 * One creature kind, read from a record of /data/txt/creatures.txt: index,size,strength; where
 * index is the cargo kind a catch of it yields, size its base weight in tons and strength how fast
 * and tough it is.
 */
public final class Species
{
    public int index;
    public int size;
    public int strength;

    public Species(int index, int size, int strength)
    {
        this.index = index;
        this.size = size;
        this.strength = strength;
    }

    /**
     * Lightest catch: a Ship of this kind weighs its size minus at most a quarter, at least 1.
     */
    public final int getFrom()
    {
        // Size 20 gives 15. Size 3 gives 3, because 3 / 4 is 0.
        return Math.max(1, size - size / 4);
    }

    /**
     * Heaviest catch: size plus at most 24 percent, the top of the spread Ship draws.
     */
    public final int getTo()
    {
        // Size 20 gives 24, because 4.8 truncates to 4. Size 1 gives 1.
        return Math.max(1, size + (int)(24F / 100F * (float)size));
    }
}
