/**
 * What one stay at a station keeps track of: the medals the dive before it earned, the creature
 * kinds first caught since the research bonus was last paid, and the side mission taken on.
 * begin and end bracket the stay; update runs on every frame of it.
 */
public final class QuestData
{
    private static boolean   active;
    private static int[]     medals = new int[0];
    /** The kinds the bonus was already paid for, one flag per creature kind; saves keep it. */
    private static boolean[] paid = new boolean[CargoCatalog.fishIds.length];
    private static int       bonusCount;
    private static boolean   completed;

    private QuestData()
    {
    }

    /**
     * Opens the stay. The screen calls it once per loading step, so only the first call of a
     * stay counts: it takes the medals not yet shown and counts the kinds not yet paid.
     */
    public static final void begin()
    {
        if (active)
        {
            return;
        }
        active = true;
        // A medal is new when its tier is better than the stored one; committing it stores it,
        // so the next stay does not show it again.
        int[] progress = Stats.getProgress();
        int[] states = Stats.getStates();
        medals = new int[progress.length];
        for (int i = 0; i < progress.length; i++)
        {
            // A lower tier counts as better. Stored 3 and progress 2 show a medal; stored 2 and
            // progress 2 do not; stored 0 means none yet.
            if (progress[i] > 0 && (states[i] == 0 || progress[i] < states[i]))
            {
                medals[i] = progress[i];
            }
        }
        // Committing must come after the comparison, or progress would be compared with itself and
        // nothing shown.
        Stats.commitProgress();
        boolean[] caught = GameState2.getAchieved();
        bonusCount = 0;
        for (int i = 0; i < caught.length; i++)
        {
            if (caught[i] && !paid[i])
            {
                bonusCount++;
            }
        }
        // Sets completed at once, so isActive is right before the first frame of the stay.
        update(GameState2.getElapsedTime());
    }

    /** Closes the stay; the medals shown in it are dropped. */
    public static final void end()
    {
        active = false;
        // Outside a stay, getMedalCounts gives an empty array.
        medals = new int[0];
    }

    /** Follows the side mission; ticks is the play time of this frame. */
    public static final void update(long ticks)
    {
        ShipInfo mission = GameState2.otherShip();
        completed = mission != null && !mission.isEmpty() && mission.isComplete();
    }

    /** True during a stay while the side mission taken on is still running. */
    public static final boolean isActive()
    {
        ShipInfo mission = GameState2.otherShip();
        return active && mission != null && !mission.isEmpty() && !completed;
    }

    public static final boolean isCompleted()
    {
        return completed;
    }

    public static final int getBonusCount()
    {
        return bonusCount;
    }

    /** Marks the counted kinds as paid, once the bonus has been paid out. */
    public static final void clearBonus()
    {
        boolean[] caught = GameState2.getAchieved();
        // Kinds beyond the length of paid are never marked.
        for (int i = 0; i < caught.length && i < paid.length; i++)
        {
            if (caught[i])
            {
                paid[i] = true;
            }
        }
        bonusCount = 0;
    }

    public static final boolean[] getPaid()
    {
        // The array itself is returned. setPaid likewise keeps the caller's array, which
        // clearBonus then writes into.
        return paid;
    }

    public static final void setPaid(boolean[] flags)
    {
        paid = flags;
    }

    /** The tier of each medal earned since the last stay, 0 for the others, by medal index. */
    public static final int[] getMedalCounts()
    {
        return medals;
    }
}
