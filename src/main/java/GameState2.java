/*
 * Keeps the whole campaign state in static fields: counters such as gold, kills, steps and bonus,
 * the player's name and portrait, the hero, a three-entry actor list and two mission slots.
 * resetGame sets the counters to their start values, runs next() from stage 0 to install the first
 * mission, and builds the starting hero. next() advances the stage, installs that stage's mission
 * in slot 0 and marks listed cells as blocked. moveTo records a visit to an actor and picks which
 * slot mission becomes active there. findShip then checks the slot missions against the counters
 * and reports one whose condition now holds.
 */
import javax.microedition.lcdui.Image;

public final class GameState2
{
    private static String      playerName = "Player";
    /**
     * resetGame creates a default portrait only when both this and avatarImage are still null, so
     * a stored avatar survives a reset.
     */
    private static byte[]      avatarData = null;
    private static Image       avatarImage = null;
    private static int         gold;
    private static int         score;
    private static long        elapsedTime;
    private static int         kills;
    private static int         shots;
    private static int         wave;
    private static int         lives;
    private static int         steps;
    /**
     * Returned by getRank; updateMultiplier raises it by one each time progress passes the
     * threshold by more than 30%, and resetGame puts it back to 1.
     */
    private static int         multiplier = 1;
    /**
     * Progress value at the last multiplier rise, read and written through getLastWorth and
     * setLastWorth; resetGame starts it at 15.
     */
    private static int         threshold;
    private static int         moves;
    private static int         bonus;
    private static int         combo;
    private static int         points;
    private static int         turns;
    private static int         retries;
    private static int         rounds;
    /**
     * resetGame sets maxScore to 22500 and targetScore to the same value.
     */
    private static int         targetScore;
    private static int         maxScore;
    private static int         stage;
    /**
     * Sized to CargoCatalog.fishIds.length, and recordCatch ignores any id at or past that
     * length.
     */
    private static boolean[]   markedCells =
                                               new boolean[CargoCatalog.fishIds.length];
    /**
     * markVisited uses an id directly as the index, so ids must lie in 0..41 unless setVisited
     * installs a longer array.
     */
    private static boolean[]   visited    = new boolean[42];
    /**
     * Every index passed to blockCells in next() lies in 0..199, which matches this length.
     */
    private static boolean[]   blockedCells = new boolean[200];
    /**
     * The hero; getSettings, findShip and updateUnitLevels read it, so it must be set (resetGame
     * does) before they run.
     */
    private static HeroStats           level;
    /**
     * The mission moveTo selects at the current actor; ShipInfo.EMPTY when none applies.
     */
    private static ShipInfo    activeMission;
    /**
     * Slot 0 holds the mission installed by next(). Slot 1 is the separately set second
     * mission.
     */
    private static ShipInfo[]  missionSlots = new ShipInfo[2];
    /**
     * The actor the player is at; set by addActor, moveTo, setCurrentActor and resetGame, and read
     * by findShip, updateUnitLevels and isFinalStageComplete.
     */
    private static GameState   currentActor;
    /**
     * Three actor entries kept by addActor so that the newest one always sits at the lowest filled
     * index.
     */
    private static GameState[] missions   = new GameState[3];
    /**
     * Hero attack values captured at the end of resetGame, once the starting equipment has been
     * added.
     */
    public static int          initialWeaponAttack;
    public static int          initialBonusAttack;
    public static int          initialBaseAttack;
    /**
     * Holds the elapsedTime value at the last moveTo call.
     */
    public static long         arrivalTime;
    /**
     * The vehicle's index, offset and flags saved when a dive ends at a target; the next dive
     * starts from them once, and -1 means nothing is saved.
     */
    public static int          storedIndex = -1;
    public static int          storedOffset = -1;
    public static int          storedFlags = -1;
    /**
     * The route, ship and mode picked on the sea map for the next trip; -1 when none is picked.
     */
    public static int          pendingRoute = -1;
    public static int          pendingShip = -1;
    public static int          pendingMode = -1;
    /**
     * A single shared object: getSettings refreshes and returns this same instance instead of
     * making a new one.
     */
    private static GameSettings settings = new GameSettings();

    /**
     * The dive settings of the current sub and mission, brought up to date on every call; the
     * segment index RideController writes into it is kept.
     */
    public static final GameSettings getSettings()
    {
        settings.refresh(level, activeMission);
        return settings;
    }

    public static final GameState[] getActors()
    {
        return missions;
    }

    public static final void setActors(GameState[] actors)
    {
        missions = actors;
    }

    /**
     * Returns false when an equal actor is already listed, making that listed entry current
     * instead. While slot 0 is empty it fills the highest free slot (2, then 1, then 0); once slot
     * 0 is taken it shifts every entry one place right, dropping slot 2, and puts the new actor at
     * 0. Example: after A, B and C arrive the list is C, B, A; a fourth actor D gives D, C, B.
     */
    public static final boolean addActor(GameState actor)
    {
        GameState known;
        if ((known = findActor(actor)) != null)
        {
            currentActor = known;
            return false;
        }
        if (missions[0] == null)
        {
            int i;
            for (i = 2; i >= 0; i--)
            {
                if (missions[i] == null)
                {
                    missions[i] = actor;
                    currentActor = actor;
                    break;
                }
            }
            return i >= 0;
        }
        // The shift runs from the top down so each entry is copied before it is overwritten.
        for (int i = 2; i > 0; i--)
        {
            missions[i] = missions[i - 1];
        }
        missions[0] = actor;
        currentActor = actor;
        return true;
    }

    /**
     * Returns the first listed entry for which isSameAs(actor) holds, so callers receive the
     * stored instance rather than the argument.
     */
    public static final GameState findActor(GameState actor)
    {
        for (int i = 0; i < 3; i++)
        {
            if (missions[i] != null && missions[i].isSameAs(actor))
            {
                return missions[i];
            }
        }
        return null;
    }

    /**
     * Only an actor not yet in the list gets fresh contents from EncounterGenerator; a known one
     * keeps what it had, because addActor then makes the listed entry current and discards the
     * argument.
     */
    public static final void moveTo(GameState actor)
    {
        GameState known;
        if ((known = findActor(actor)) == null)
        {
            actor.ships = EncounterGenerator.createRandomItems(actor);
            actor.heroes = EncounterGenerator.createRandomShips(actor);
            actor.equipment = EncounterGenerator.createRandomEquipment(actor);
            actor.missions = EncounterGenerator.generateQuests(actor);
        }
        addActor(actor);
        arrivalTime = getElapsedTime();
        // The active mission is cleared first, so it stays EMPTY when no slot qualifies below.
        setCurrentMission(ShipInfo.EMPTY);
        for (int i = 0; i < missionSlots.length; i++)
        {
            // Skips empty slots, missions located at another actor, and types 13, 14, 15, 16, 18
            // and 21, which moveTo never makes active.
            if (missionSlots[i] == null || missionSlots[i].locationId != actor.id
                    || missionSlots[i].typeId == 13 || missionSlots[i].typeId == 14
                    || missionSlots[i].typeId == 21 || missionSlots[i].typeId == 18
                    || missionSlots[i].typeId == 16 || missionSlots[i].typeId == 15)
            {
                continue;
            }
            // A finished mission (progress at or above a non-negative goal) or a non-fixed type 8
            // ends the search, so a later slot is not tried and the active mission stays EMPTY.
            if ((missionSlots[i].progress >= missionSlots[i].goal && missionSlots[i].goal >= 0)
                    || (!missionSlots[i].isFixed && missionSlots[i].typeId == 8))
            {
                break;
            }
            // Only slot-0 missions are fixed (setFirstMission sets the flag), so at stage 5
            // arriving at its location marks that mission valid.
            if (getStage() == 5 && missionSlots[i].isFixed)
            {
                missionSlots[i].valid = true;
            }
            setCurrentMission(missionSlots[i]);
            break;
        }
    }

    public static final ShipInfo currentShip()
    {
        return activeMission;
    }

    public static final void setCurrentMission(ShipInfo mission)
    {
        activeMission = mission;
    }

    public static final ShipInfo[] getShips()
    {
        return missionSlots;
    }

    public static final ShipInfo otherShip()
    {
        return missionSlots[1];
    }

    public static final void setOther(ShipInfo mission)
    {
        missionSlots[1] = mission;
    }

    public static final ShipInfo getFirstMission()
    {
        return missionSlots[0];
    }

    /**
     * The isFixed flag set here is what moveTo checks to tell the stage mission apart from the one
     * in slot 1.
     */
    public static final void setFirstMission(ShipInfo mission)
    {
        mission.isFixed = true;
        missionSlots[0] = mission;
    }

    /**
     * True only when slot 1 holds a mission that is non-empty and reports itself complete.
     */
    public static final boolean hasPending()
    {
        return missionSlots[1] == null || missionSlots[1].isEmpty() || !missionSlots[1].isComplete() ? false
                : true;
    }

    /**
     * Advances the slot 1 mission; a null slot is skipped without error.
     */
    public static final void commitShip()
    {
        if (missionSlots[1] != null)
        {
            missionSlots[1].advance();
        }
    }

    public static final void incrementSteps()
    {
        steps++;
    }

    public static final void setStage(int value)
    {
        stage = value;
    }

    public static final int getStage()
    {
        return stage;
    }

    /**
     * A null array means no cells; every index goes straight into blockedCells, so each must be
     * within its current length.
     */
    public static final void blockCells(int[] cells)
    {
        if (cells == null)
        {
            return;
        }
        for (int i = 0; i < cells.length; i++)
        {
            blockedCells[cells[i]] = true;
        }
    }

    /**
     * The stage is incremented before the switch, so the case that runs belongs to the new stage
     * and stage 0 leads to case 1. Each case builds a new mission for slot 0; stages past 48 match
     * no case and leave slot 0 as it was.
     */
    public static final void next()
    {
        stage++;
        switch (stage)
        {
        case 1:
            setFirstMission(new ShipInfo(20, 0, 0));
            getFirstMission().bonus = 1;
            break;
        case 2:
            setFirstMission(new ShipInfo(8, 0, 0));
            break;
        case 3:
            setFirstMission(new ShipInfo(17, 0, 0));
            getFirstMission().bonus = 0;
            getFirstMission().valid = false;
            break;
        case 4:
            setFirstMission(new ShipInfo(22, 0, 0));
            break;
        case 5:
            setFirstMission(new ShipInfo(3, 0, 1));
            getFirstMission().valid = false;
            break;
        case 6:
            setFirstMission(new ShipInfo(8, 0, 0));
            break;
        case 7:
            setFirstMission(new ShipInfo(7, 0, 1));
            getFirstMission().setProgress(0, 5, 0);
            break;
        case 8:
            setFirstMission(new ShipInfo(8, 1000, 1));
            break;
        case 9:
            setFirstMission(new ShipInfo(15, 0, 2));
            // The target is relative to progress so far: with 4 steps already taken, bonus becomes
            // 7, which findShip's steps check reaches three steps later.
            getFirstMission().bonus = steps + 3;
            getFirstMission().valid = false;
            break;
        case 10:
            setFirstMission(new ShipInfo(11, 0, 2));
            getFirstMission().setProgress(0, 10, 5);
            break;
        case 11:
            setFirstMission(new ShipInfo(8, 0, 2));
            blockCells(new int[] { 3 });
            break;
        case 12:
            setFirstMission(new ShipInfo(8, 0, 3));
            blockCells(new int[] { 4 });
            break;
        case 13:
            setFirstMission(new ShipInfo(8, 0, 4));
            blockCells(new int[] { 90 });
            break;
        case 14:
            setFirstMission(new ShipInfo(8, 0, 5));
            blockCells(new int[] { 80, 47 });
            break;
        case 15:
            setFirstMission(new ShipInfo(21, 0, 5));
            // Same relative target as above, here on the bonus counter: a current bonus of 10
            // gives a target of 15.
            getFirstMission().bonus = bonus + 5;
            getFirstMission().valid = false;
            blockCells(new int[] { 80, 47 });
            break;
        case 16:
            setFirstMission(new ShipInfo(18, 0, 0));
            getFirstMission().valid = false;
            getFirstMission().bonus = MathUtil.clamp(getMoves() + 5, 200);
            break;
        case 17:
            setFirstMission(new ShipInfo(8, 0, 3));
            blockCells(new int[] { 6, 12, 106, 180 });
            break;
        case 18:
            setFirstMission(new ShipInfo(8, 0, 6));
            getFirstMission().valid = false;
            break;
        case 19:
            setFirstMission(new ShipInfo(6, 2000, 7));
            getFirstMission().setProgress(10, 30, 15);
            blockCells(new int[] { 8, 28, 35 });
            break;
        case 20:
            setFirstMission(new ShipInfo(8, 0, 6));
            break;
        case 21:
            setFirstMission(new ShipInfo(3, 5000, 8));
            break;
        case 22:
            setFirstMission(new ShipInfo(8, 0, 9));
            blockCells(new int[] { 9, 159, 20, 110, 89, 5, 117, 37 });
            break;
        case 23:
            setFirstMission(new ShipInfo(10, 0, 9));
            break;
        case 24:
            setFirstMission(new ShipInfo(8, 0, 9));
            blockCells(new int[] { 22, 57, 14, 75, 63, 186, 131, 175, 140,
                    189, 54, 74, 81, 25, 149, 96 });
            break;
        case 25:
            setFirstMission(new ShipInfo(5, 0, 10));
            break;
        case 26:
            setFirstMission(new ShipInfo(16, 0, 0));
            getFirstMission().valid = false;
            // Relative target on kills: 6 kills now gives a target of 16.
            getFirstMission().bonus = getKills() + 10;
            break;
        case 27:
            setFirstMission(new ShipInfo(2, 0, 11));
            blockCells(new int[] { 82, 133, 38, 166, 39, 161, 135, 196, 53,
                    125, 174, 36 });
            break;
        case 28:
            setFirstMission(new ShipInfo(8, 0, 12));
            break;
        case 29:
            setFirstMission(new ShipInfo(4, 5000, 13));
            break;
        case 30:
            setFirstMission(new ShipInfo(8, 0, 14));
            blockCells(new int[] { 15, 114, 170, 181, 115, 69, 190, 162,
                    146, 70, 151, 59, 167, 191, 86, 44, 71, 95, 72, 31, 16, 32,
                    160, 61 });
            break;
        case 31:
            setFirstMission(new ShipInfo(1, 0, 2));
            break;
        case 32:
            setFirstMission(new ShipInfo(8, 100000, 14));
            break;
        case 33:
            setFirstMission(new ShipInfo(8, 0, 15));
            break;
        case 34:
            setFirstMission(new ShipInfo(13, 0, 15));
            getFirstMission().setOffset(37, 1);
            blockCells(new int[] { 83, 116, 55, 171, 103, 156, 172, 127, 43,
                    13, 76, 141, 40, 45, 124, 49, 48, 165, 154, 148, 107, 16 });
            break;
        case 35:
            setFirstMission(new ShipInfo(0, 0, 15));
            break;
        case 36:
            setFirstMission(new ShipInfo(8, 0, 15));
            blockCells(new int[] { 19, 143, 64, 120, 188, 126, 119, 34, 145,
                    66, 98, 144, 155, 104, 52, 26, 78, 29, 108, 164, 132, 185,
                    27, 100 });
            break;
        case 37:
            setFirstMission(new ShipInfo(13, 0, 15));
            getFirstMission().setOffset(38, 1);
            break;
        case 38:
            setFirstMission(new ShipInfo(8, 0, 14));
            break;
        case 39:
            setFirstMission(new ShipInfo(8, 0, 16));
            blockCells(new int[] { 142, 7, 183, 10, 150, 65, 85, 41, 176,
                    184, 58, 197, 21, 168, 62, 130, 169, 17, 67, 118, 23, 182,
                    93, 128, 84, 158, 33, 24, 147, 152 });
            break;
        case 40:
            setFirstMission(new ShipInfo(13, 0, 16));
            getFirstMission().setOffset(36, 1);
            break;
        case 41:
            setFirstMission(new ShipInfo(13, 0, 14));
            getFirstMission().setOffset(36, 1);
            break;
        case 42:
            setFirstMission(new ShipInfo(3, 0, 17));
            break;
        case 43:
            setFirstMission(new ShipInfo(4, 0, 14));
            break;
        case 44:
            setFirstMission(new ShipInfo(8, 0, 14));
            break;
        case 45:
            setFirstMission(new ShipInfo(5, 0, 18));
            break;
        case 46:
            blockCells(new int[] { 18, 123, 94, 42, 194, 102, 77, 111, 68,
                    73, 105, 56, 99 });
            blockCells(new int[] { 109, 195, 137, 199, 173, 50, 121, 2, 88,
                    157, 11, 97, 136, 46, 193, 139, 122, 60, 79, 91, 92, 163,
                    187, 198, 87, 138, 177, 1, 178, 30, 101, 112 });
            setFirstMission(new ShipInfo(8, 0, 18));
            break;
        case 47:
            setFirstMission(new ShipInfo(5, 0, 0));
            break;
        case 48:
            // getFirstMission now returns the shared ShipInfo.EMPTY object, so setFirstMission's
            // isFixed write and the valid write below both change that shared instance, seen by
            // every other use of EMPTY.
            setFirstMission(ShipInfo.EMPTY);
            blockCells(new int[] { 51, 129, 179, 192, 134, 0, 113, 153 });
            getFirstMission().valid = false;
            break;
        }
    }

    /**
     * True for stage 48 and every later stage.
     */
    public static final boolean isFinalStage()
    {
        return stage < 48 ? false : true;
    }

    public static final boolean isFinalStageComplete()
    {
        // Also requires the current actor to have id 0, so it needs a current actor at that
        // point.
        return !isFinalStage() || currentActor.id != 0 ? false : true;
    }

    /**
     * Scans slot 0 then slot 1 and returns the first mission whose condition holds, or null.
     * Reaching a locked mission ends the scan with null. Types 15, 16, 18, 19, 20 and 21 lock
     * their mission when they fire, so each is returned once; types 8, 13, 14, 17 and 22 do not
     * lock and are returned again on later calls while their condition holds. arrived and elapsed
     * only matter for types 8, 13, 14 and 22.
     */
    public static final ShipInfo findShip(boolean arrived, long elapsed)
    {
        for (int i = 0; i < missionSlots.length; i++)
        {
            ShipInfo mission;
            if ((mission = missionSlots[i]) != null && mission.locked)
            {
                break;
            }
            if (mission != null)
            {
                switch (mission.typeId)
                {
                case 8:
                    // Requires a current actor; the mission fires only on arrival at the actor
                    // whose id matches its locationId.
                    if (arrived && getCurrentActor().id == mission.locationId)
                    {
                        return mission;
                    }
                    break;
                case 13:
                case 14:
                    if (arrived
                            && getCurrentActor().id == mission.locationId
                            && Unit.hasAtLeast(mission.offsetX, mission.offsetY,
                                    getHero().items))
                    {
                        return mission;
                    }
                    break;
                case 22:
                    // Fires only while not arrived and more than 10000 of elapsed have passed.
                    if (!arrived && elapsed > 10000L)
                    {
                        return mission;
                    }
                    break;
                case 15:
                    if (steps >= mission.bonus)
                    {
                        mission.locked = true;
                        return mission;
                    }
                    break;
                case 21:
                    if (bonus >= mission.bonus)
                    {
                        mission.locked = true;
                        return mission;
                    }
                    break;
                case 19:
                    if (wave >= mission.bonus)
                    {
                        mission.locked = true;
                        return mission;
                    }
                    break;
                case 18:
                    if (moves >= mission.bonus)
                    {
                        mission.locked = true;
                        return mission;
                    }
                    break;
                case 17:
                    // Fires when any non-null equipment in the hero's slots has a slot value equal
                    // to the mission's bonus.
                    Equipment[] slots = getHero().slots;
                    for (int slotIndex = 0; slotIndex < slots.length; slotIndex++)
                    {
                        if (slots[slotIndex] != null && slots[slotIndex].slot == mission.bonus)
                        {
                            return mission;
                        }
                    }
                    break;
                case 16:
                    if (kills >= mission.bonus)
                    {
                        mission.locked = true;
                        return mission;
                    }
                    break;
                case 20:
                    // Compares the hero's itemWeight, not a counter of this class, with bonus.
                    if (level.itemWeight >= mission.bonus)
                    {
                        mission.locked = true;
                        return mission;
                    }
                    break;
                }
            }
        }
        return null;
    }

    public static final void setTurns(int value)
    {
        turns = value;
    }

    public static final void incrementTurns()
    {
        turns++;
    }

    public static final int getTurns()
    {
        return turns;
    }

    public static final void setRetries(int value)
    {
        retries = value;
    }

    public static final int getRetries()
    {
        return retries;
    }

    public static final void incrementRetries()
    {
        retries++;
    }

    public static final int getPoints()
    {
        return points;
    }

    public static final void setRounds(int value)
    {
        rounds = value;
    }

    /**
     * Matches by identity. The slots and the active mission get EMPTY.
     */
    public static final void removeMission(ShipInfo mission)
    {
        for (int i = 0; i < missionSlots.length; i++)
        {
            if (missionSlots[i] == mission)
            {
                missionSlots[i] = ShipInfo.EMPTY;
            }
        }
        if (activeMission == mission)
        {
            activeMission = ShipInfo.EMPTY;
        }
    }

    public static final int getRounds()
    {
        return rounds;
    }

    public static final int getTargetScore()
    {
        return targetScore;
    }

    public static final int getMaxScore()
    {
        return maxScore;
    }

    public static final void setTargetScore(int value)
    {
        targetScore = value;
    }

    public static final void incrementRounds()
    {
        rounds++;
    }

    public static final void setMaxScore(int value)
    {
        maxScore = value;
    }

    /**
     * The id must be non-negative. Ids 13 to 17 are marked but add neither a wave nor a win to
     * Stats: id 5 marks its cell and raises wave, id 15 only marks.
     */
    public static final void recordCatch(int id)
    {
        if (id < markedCells.length)
        {
            markedCells[id] = true;
            if (id < 13 || id > 17)
            {
                wave++;
                Stats.incrementWins();
            }
        }
    }

    public static final void setPoints(int value)
    {
        points = value;
    }

    /**
     * Adds amount to points; a negative amount lowers it.
     */
    public static final void consume(int amount)
    {
        points += amount;
    }

    /**
     * Stores the array reference itself, so later recordCatch calls and resetGame work on the
     * caller's array and use its length.
     */
    public static final void setAchieved(boolean[] achieved)
    {
        markedCells = achieved;
    }

    public static final boolean[] getAchieved()
    {
        return markedCells;
    }

    public static final void setWave(int value)
    {
        wave = value;
    }

    public static final int getWave()
    {
        return wave;
    }

    public static final void setLives(int value)
    {
        lives = value;
    }

    public static final int getLives()
    {
        return lives;
    }

    public static final void gainLife()
    {
        lives++;
    }

    /**
     * Replaces blockedCells, the array blockCells writes and resetGame clears; getMarkedCells
     * returns that same array.
     */
    public static final void setMarkedCells(boolean[] cells)
    {
        blockedCells = cells;
    }

    public static final boolean[] getMarkedCells()
    {
        return blockedCells;
    }

    public static final void incrementMoves()
    {
        moves++;
    }

    public static final int getMoves()
    {
        return moves;
    }

    public static final HeroStats getHero()
    {
        return level;
    }

    public static final void setHero(HeroStats stats)
    {
        level = stats;
    }

    public static final GameState getCurrentActor()
    {
        return currentActor;
    }

    public static final void setCurrentActor(GameState actor)
    {
        currentActor = actor;
    }

    public static final int getGold()
    {
        return gold;
    }

    public static final void setScore(int value)
    {
        score = value;
    }

    public static final void setElapsedTime(long value)
    {
        elapsedTime = value;
    }

    public static final void setKills(int value)
    {
        kills = value;
    }

    public static final void setShots(int value)
    {
        shots = value;
    }

    public static final void setSteps(int value)
    {
        steps = value;
    }

    public static final void setMultiplier(int value)
    {
        multiplier = value;
    }

    public static final void setLastWorth(int value)
    {
        threshold = value;
    }

    public static final void setBonus(int value)
    {
        bonus = value;
    }

    public static final int getBonus()
    {
        return bonus;
    }

    public static final void addBonus(int amount)
    {
        bonus += amount;
    }

    public static final void markVisited(int id)
    {
        visited[id] = true;
    }

    public static final void setVisited(boolean[] flags)
    {
        visited = flags;
    }

    public static final boolean[] getVisited()
    {
        return visited;
    }

    public static final void setMoves(int value)
    {
        moves = value;
    }

    public static final void addGold(int amount)
    {
        gold += amount;
    }

    public static final void setGold(int value)
    {
        gold = value;
    }

    public static final void setCombo(int value)
    {
        combo = value;
    }

    // raises the multiplier once progress exceeds the threshold by 30%
    public static final void updateMultiplier()
    {
        int progress;
        // Progress weighs kills twice and steps three times. Example: with threshold 15 the limit
        // is 19.5; wave 2, kills 3, bonus 4 and steps 3 give 2 + 6 + 4 + 9 = 21, so threshold
        // becomes 21 and the multiplier rises; the next rise then needs more than 27.3, that is
        // 28.
        if (threshold * 1.3f < (progress = wave + 2 * kills + bonus + 3 * steps))
        {
            threshold = progress;
            multiplier++;
        }
    }

    public static final int getScore()
    {
        return score;
    }

    public static final int getLastWorth()
    {
        return threshold;
    }

    public static final int getKills()
    {
        return kills;
    }

    public static final void incrementKills()
    {
        kills++;
        Stats.incrementScore();
    }

    public static final int getCombo()
    {
        return combo;
    }

    public static final void incrementCombo()
    {
        combo++;
        Stats.incrementCombos();
    }

    public static final void incrementShots()
    {
        shots++;
    }

    public static final int getShots()
    {
        return shots;
    }

    public static final int getSteps()
    {
        return steps;
    }

    public static final int getRank()
    {
        return multiplier;
    }

    public static final void addElapsedTime(long amount)
    {
        elapsedTime += amount;
    }

    public static final long getElapsedTime()
    {
        return elapsedTime;
    }

    public static final String getPlayerName()
    {
        return playerName;
    }

    public static final void setPlayerName(String name)
    {
        playerName = name;
    }

    public static final byte[] getImageData()
    {
        return avatarData;
    }

    public static final void setImageData(byte[] data)
    {
        avatarData = data;
    }

    public static final Image getPortrait()
    {
        return avatarImage;
    }

    public static final void setPortrait(Image image)
    {
        avatarImage = image;
    }

    // replaces the first '#' in the template with the given value
    public static final String formatMessage(String template, String value)
    {
        int index;
        // Only the first '#' is replaced and a template without one comes back unchanged; "Gold:
        // #" with "50" gives "Gold: 50".
        if ((index = template.indexOf('#')) >= 0)
        {
            return new StringBuffer().append(template.substring(0, index))
                    .append(value).append(template.substring(index + 1))
                    .toString();
        }
        return template;
    }

    // scales unit levels by distance to the current actor's position
    public static final void updateUnitLevels()
    {
        // Pass 0 covers the hero's items and pass 1 the current actor's ships; a null array is
        // skipped. Both passes need the hero and a current actor to be set.
        for (int i = 0; i < 2; i++)
        {
            Unit[] units = i == 0 ? level.items : currentActor.ships;
            if (units == null)
            {
                continue;
            }
            // The terrain bytes are read as four-byte records; the bytes at offsets 1 and 2 of the
            // record picked by a unit's row or cost are passed to computeDistance.
            byte[] stationBytes = MapLoader.getTerrain();
            for (int j = 0; j < units.length; j++)
            {
                Unit unit = units[j];
                // Reference distance between the unit's row record and its cost record; the level
                // scale divides by it.
                int baseDistance = Bank.computeDistance(stationBytes[4 * unit.row + 1],
                        stationBytes[4 * unit.row + 2], stationBytes[4 * unit.cost + 1], stationBytes[4 * unit.cost
                                + 2]);
                int distance;
                // Kinds 33, 34 and 35 measure from the cost record to the actor's position; every
                // other kind measures from the row record.
                if (unit.kind == 33 || unit.kind == 34 || unit.kind == 35)
                {
                    distance = Bank.computeDistance(
                            stationBytes[4 * units[j].cost + 1],
                            stationBytes[4 * units[j].cost + 2],
                            getCurrentActor().posX,
                            getCurrentActor().posY);
                }
                else
                {
                    distance = Bank.computeDistance(
                            stationBytes[4 * units[j].row + 1],
                            stationBytes[4 * units[j].row + 2],
                            getCurrentActor().posX,
                            getCurrentActor().posY);
                }
                // The value passed to lerp works out to distance / baseDistance: base 50 and
                // distance 25 give 100 / 50 = 2, times 25 is 50, divided by 100 is 0.5. The result
                // is scaled by the level span and cast to int, which drops the fraction, then
                // added to minLevel.
                unit.level = unit.minLevel
                        + (int) (MathUtil.lerp(1.0f, 100.0f / baseDistance * distance / 100.0f) * (unit.maxLevel - unit.minLevel));
            }
        }
    }

    public static final void resetGame()
    {
        boolean[] flags;
        gold = 15000;
        score = 0;
        kills = 0;
        shots = 0;
        steps = 0;
        bonus = 0;
        combo = 0;
        points = 0;
        turns = 0;
        retries = 0;
        rounds = 0;
        maxScore = 22500;
        targetScore = maxScore;
        multiplier = 1;
        wave = 0;
        lives = 0;
        threshold = 15;
        moves = 0;
        // Clears the current screen reference before ScreenManager.reset runs further down.
        ScreenManager.currentScreen = null;
        elapsedTime = 0;
        Stats.resetAll();
        // The flags come back from Bank, are cleared, and are written back through setFlags.
        flags = Bank.getFlags();
        for (int i = 0; i < flags.length; i++)
        {
            flags[i] = false;
        }
        Bank.setFlags(flags);
        for (int i = 0; i < blockedCells.length; i++)
        {
            blockedCells[i] = false;
        }
        for (int i = 0; i < markedCells.length; i++)
        {
            markedCells[i] = false;
        }
        // QuestData receives a fresh all-false array sized like markedCells, so both stay the same
        // length.
        QuestData.setPaid(new boolean[markedCells.length]);
        for (int i = 0; i < visited.length; i++)
        {
            visited[i] = false;
        }
        ScreenManager.reset();
        setOther(ShipInfo.EMPTY);
        // Stage 0 followed by next() installs the stage 1 mission, which then becomes
        // active.
        setStage(0);
        next();
        // Runs after next() so that the stage 1 mission just placed in slot 0 becomes the active
        // one.
        setCurrentMission(getFirstMission());
        // The hero is a copy of catalog entry 0, so changes made during play do not touch the
        // catalog entry.
        setHero(CargoCatalog.getEntries()[0].copy());
        getHero().changed = false;
        getHero().downgradeLimit();
        setCurrentActor(Bank.getState(0));
        if (avatarData == null && avatarImage == null)
        {
            setPortrait(Sizes.createAvatar(true, 3));
        }
        getHero().resetItems((Unit[]) null);
        // Four starting items copied from catalog equipment types 15, 18, 22 and 35; each is reset
        // and marked boosted before being added to the hero.
        Equipment[] startSlots=new Equipment[4];
        startSlots[0] = CargoCatalog.getEquipmentTypes()[15].copyWithUnitMultiplier();
        startSlots[1] = CargoCatalog.getEquipmentTypes()[18].copyWithUnitMultiplier();
        startSlots[2] = CargoCatalog.getEquipmentTypes()[22].copyWithUnitMultiplier();
        startSlots[3] = CargoCatalog.getEquipmentTypes()[35].copyWithUnitMultiplier();
        for (int i = 0; i < startSlots.length; i++)
        {
            startSlots[i].resetValue();
            startSlots[i].isBoosted = true;
        }
        getHero().addSlots(startSlots);
        // Read only after addSlots, so these reflect the hero with the starting equipment in
        // place.
        initialBaseAttack = getHero().baseAttack;
        initialWeaponAttack = getHero().weaponAttack;
        initialBonusAttack = getHero().bonusAttack;
    }
}
