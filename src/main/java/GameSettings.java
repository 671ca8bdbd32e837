/**
 * What one dive is set up with, taken from the player's sub and its equipment: the depth band
 * the hull stands (minDepth and maxDepth, in metres), the speed, the booster timings and the
 * sonar. RideController and HudBar read it; refresh copies the values from a HeroStats and the
 * current mission.
 */
public final class GameSettings
{
    /** Booster: how long one boost lasts, its power steps and the pause before the next one. */
    public int     boostWindow;
    public int     boostDuration;
    public int     boostCooldown;
    /** Speed percent the engine adds onto speedScale. */
    public int     speedBonus;
    public float   speedScale;
    /** Shallowest and deepest depth the hull stands. */
    public int     minDepth;
    public int     maxDepth;
    /** The segment the ride is on; RideController mirrors it here. -1 means none yet. */
    public int     segmentIndex = -1;
    /** Sonar: its range, and the milliseconds between two pulses (0 when the sub has none). */
    public int     checkLimit;
    public int     checkInterval;
    public int     radarMode;
    public boolean greenTheme;
    public boolean useTrackHint;
    public boolean autoRepair;
    /** 1 once the story mission of this stage is open to be done, else 0. */
    public int     mode;
    /** How many boosters, repair kits and hull plates the sub carries. */
    public int     boosterCount;
    public int     shieldCount;
    public int     hullCount;

    public final void refresh(HeroStats hero, ShipInfo mission)
    {
        boostCooldown = hero.skillLevel;
        boostDuration = hero.effectPower;
        boostWindow = hero.effectDuration;
        speedBonus = hero.moveBonus;
        speedScale = hero.scale;
        minDepth = hero.minDepth;
        maxDepth = hero.maxDepth;
        // The counts and sonar values are reset first, so refreshing for another sub does not keep
        // the old equipment.
        boosterCount = 0;
        shieldCount = 0;
        hullCount = 0;
        checkLimit = 0;
        checkInterval = 0;
        radarMode = 0;
        for (int i = 0; i < hero.slots.length; i++)
        {
            // Empty slots are skipped.
            if (hero.slots[i] != null)
            {
                // Type 9 is the booster, 8 the repair kit and 3 and 4 the hull plates.
                switch (hero.slots[i].type)
                {
                case 9:
                    boosterCount++;
                    break;
                case 8:
                    shieldCount++;
                    break;
                case 3:
                case 4:
                    hullCount++;
                    break;
                }
            }
            // Type 7 is the sonar: firstValue is its range and level, secondValue its pulse interval.
            if (hero.slots[i] != null && hero.slots[i].type == 7)
            {
                checkLimit = hero.slots[i].firstValue;
                checkInterval = hero.slots[i].secondValue;
                // radarMode always equals checkLimit after refresh.
                radarMode = hero.slots[i].firstValue;
            }
        }
        // Both flags follow canAttackAll.
        greenTheme = hero.canAttackAll;
        useTrackHint = hero.canAttackAll;
        autoRepair = hero.bonusHealth > 0;
        // A mission counts only when it is non-null, fixed and valid. Otherwise mode is 0.
        mode = mission != null && mission.isFixed && mission.valid ? 1 : 0;
    }
}
