/**
 * Tracks tiered achievements: thresholds gives up to three tier limits per achievement, states the
 * tier committed for each, and progress the tier reached in the latest evaluation. recordShip
 * reads counters kept here and in GameState2 and writes the best tier reached into progress;
 * commitProgress then copies improvements into states and refreshes the completion flags. A state
 * of 0 means not reached and 1 is the top tier, so a smaller nonzero value is better. All data is
 * static and shared by every caller.
 */
public final class Stats {
    /**
     * Row i is tested by case i of recordShip, and passing column j earns tier j+1. Each row lists
     * the hardest limit first for its comparison, e.g. kills of 400, 200, 50 give tiers 1, 2, 3.
     * Rows holding just {0} are one-tier checks that never read their limit.
     */
    public static final int[][] thresholds = {
        {0},
        {5, 15, 30},
        {0},
        {0},
        {400, 200, 50},
        {300, 150, 50},
        {200, 100, 50},
        {0},
        {500, 250, 50},
        {15, 10, 5},
        {15, 10, 5},
        {10, 7, 5},
        {50, 25, 10},
        {300, 150, 50},
        {350, 150, 25},
        {0},
        {8, 5, 3},
        {0},
        {350, 150, 25},
        {1000000, 500000, 125000},
        {20, 10, 5},
        {10000, 12000, 15000},
        {35000, 32000, 30000},
        {0}};
    /**
     * Committed tier per achievement; setStates stores the caller's array itself, so changes made
     * here show up in it.
     */
    private static int[] states;
    /**
     * Tier reached in the last recordShip, pending commitProgress.
     */
    private static int[] progress;
    private static int score;
    private static int count;
    private static int wins;
    private static int ships;
    /**
     * Extremes passed to recordValue; resetAll starts the minimum at 1000000 and the maximum at 0.
     */
    private static int minValue;
    private static int maxValue;
    private static boolean complete;
    private static boolean fullyUnlocked;
    private static int countUnlocked;
    private static int countStates;
    
    public Stats() {
        super();
    }
    
    /**
     * Achievements already at tier 1 are skipped. For the others the inner loop tries tiers from
     * the hardest and stops at the first that passes, so bestThreshold ends as the best tier
     * reached or 0. Example: hull at 10 percent against 5, 15, 30 fails j=0 and passes j=1, giving
     * tier 2.
     */
    public static final void recordShip (RideController controller) {
        // Runs first because cases 15 and 16 read the ship count it updates.
        computeShipStatus();

        for (int i = 0; i < thresholds.length; i++) {
            int bestThreshold = 0;
            if (states[i] != 1) {
                for (int j = 0; j < thresholds[i].length && bestThreshold <= 0; j++) {
                    boolean unlocked = false;
                    switch (i) {
                        case 0:
                            break;
                        case 1:
                            unlocked = controller.getHullPercent() <= thresholds[i][j];
                            break;
                        case 2:
                            boolean[] achieved = GameState2.getAchieved();
                            // Needs achieved flags 13 to 17 all set.
                            unlocked = achieved[13] && achieved[14] && achieved[15] && achieved[16] && achieved[17];
                            break;
                        case 3:
                            achieved = GameState2.getAchieved();
                            unlocked = true;
                            for (int k = 0; k < achieved.length; k++) {
                                // Requires every achieved flag outside 13 to 17.
                                if ((k < 13 || k > 17) && !achieved[k]) {
                                    unlocked = false;
                                    break;
                                }
                            }
                            break;
                        case 4:
                            unlocked = GameState2.getKills() >= thresholds[i][j];
                            break;
                        case 5:
                            unlocked = GameState2.getWave() >= thresholds[i][j];
                            break;
                        case 6:
                            unlocked = GameState2.getMoves() >= thresholds[i][j];
                            break;
                        case 7:
                            Unit[] unlockableIds = CargoCatalog.getItems();
                            boolean[] visited = GameState2.getVisited();
                            unlocked = true;
                            for (int k = 0; k < visited.length; k++) {
                                // Only entries whose catalog item has a non-null ids array have to
                                // be visited.
                                if (unlockableIds[k].ids != null && !visited[k]) {
                                    unlocked = false;
                                    break;
                                }
                            }
                            break;
                        case 8:
                            unlocked = GameState2.getBonus() >= thresholds[i][j];
                            break;
                        case 9:
                            unlocked = score >= thresholds[i][j];
                            break;
                        case 10:
                            unlocked = wins >= thresholds[i][j];
                            break;
                        case 11:
                            // The limit is scaled by 3,600,000 before comparing, so 10 becomes
                            // 36,000,000.
                            unlocked = GameState2.getElapsedTime() >= thresholds[i][j] * 3600000;
                            break;
                        case 12:
                            unlocked = GameState2.getSteps() >= thresholds[i][j];
                            break;
                        case 13:
                            unlocked = GameState2.getTurns() >= thresholds[i][j];
                            break;
                        case 14:
                            unlocked = GameState2.getCombo() >= thresholds[i][j];
                            break;
                        case 15:
                            unlocked = ships == 0;
                            break;
                        case 16:
                            unlocked = ships >= thresholds[i][j];
                            break;
                        case 17:
                            unlocked = GameState2.isFinalStage();
                            break;
                        case 18:
                            unlocked = GameState2.getRetries() >= thresholds[i][j];
                            break;
                        case 19:
                            unlocked = maxValue >= thresholds[i][j];
                            break;
                        case 20:
                            unlocked = GameState2.getRounds() >= thresholds[i][j];
                            break;
                        case 21:
                            unlocked = GameState2.getMaxScore() <= thresholds[i][j];
                            break;
                        case 22:
                            unlocked = GameState2.getTargetScore() >= thresholds[i][j];
                            break;
                        case 23:
                            unlocked = true;
                            // Every state except the last, which is this achievement itself, has
                            // to be nonzero.
                            for (int k = 0; k < states.length - 1; k++) {
                                if (states[k] == 0) {
                                    unlocked = false;
                                    break;
                                }
                            }
                            break;
                    }
                    if (unlocked) bestThreshold = j + 1;
                }
            }
            // progress takes bestThreshold when that beats the committed tier or nothing is
            // committed; otherwise its earlier value stays. An achievement at tier 1 skipped the
            // checks with bestThreshold 0, so its progress becomes 0.
            if ((states[i] > bestThreshold) || (states[i] == 0)) {
                progress[i] = bestThreshold;
            }
        }
    }

    /**
     * countStates counts nonzero states and countUnlocked those at tier 1; complete and
     * fullyUnlocked mean every achievement is in that set.
     */
    private static void updateCounts (){
        countStates = 0;
        countUnlocked = 0;
        for (int i = 0; i < states.length; i++) {
            if (states[i] == 1) {
                countUnlocked++;
                countStates++;
            } else if (states[i] != 0) {
                countStates++;
            }
        }
        complete = countStates == states.length;
        fullyUnlocked = countUnlocked == states.length;
    }
    
    public static final boolean isComplete () {
        return complete;
    }
    
    public static final boolean isFullyUnlocked () {
        return fullyUnlocked;
    }
    
    public static final int[] getStates () {
        return states;
    }
    
    public static final int[] getProgress () {
        return progress;
    }
    
    public static final void incrementScore () {
        score++;
    }
    
    public static final int getScore () {
        return score;
    }
    
    public static final void incrementCombos () {
        count++;
    }
    
    public static final int getCount () {
        return count;
    }
    
    public static final void resetCount () {
        count = 0;
    }
    
    public static final void incrementWins () {
        wins++;
    }
    
    public static final int getWins () {
        return wins;
    }
    
    /**
     * Keeps running extremes; a value can move both when the bounds still hold their reset values.
     */
    public static final void recordValue (int value) {
        if (value > maxValue) maxValue = value;
        if (value < minValue) minValue = value;
    }
    
    /**
     * Past stage 3, adds the number of slots holding equipment of type 0 or 1 to the running ships
     * count, which only resetTallies clears. At stage 3 or below the count is set to 1.
     */
    private static void computeShipStatus () {
        if (GameState2.getStage() > 3) {
            // Count slots holding equipment of type 0 or 1
            Equipment[] slots = GameState2.getHero().slots;
            if (slots != null) {
                for (int i = 0; i < slots.length; i++) {
                    if ((slots[i] != null) &&
                        ((slots[i].type == 0) || (slots[i].type == 1))) {
                        ships++;
                    }
                }
            }
       } else {
            ships = 1;
       }
    }
    
    public static final void setStates (int[] status) {
        states = status;
    }
    
    /**
     * Clears every committed tier except index 0, which starts at tier 1, then clears the tallies
     * and resets the extremes.
     */
    public static final void resetAll () {
        for (int i = 0; i < states.length; i++) states[i] = 0;
        states[0] = 1; // First achievement is already unlocked
        resetTallies();
        maxValue = 0;
        minValue = 1000000;
    }
    
    /**
     * A positive progress replaces the state when the state is 0 or a larger tier number; for
     * example state 3 with progress 2 becomes 2, while progress 0 never erases a state.
     */
    public static final void commitProgress () {
        for (int i = 0; i < states.length; i++) {
            if (progress[i] > 0) {
                if ((progress[i] < states[i]) || (states[i] == 0)) {
                    states[i] = progress[i];
                }
            }
        }
        updateCounts();
        // Equality with length minus one means exactly one state is still 0; index 23 is then set
        // to tier 1 and the counts are refreshed.
        if (countStates == states.length - 1) {
            // All other achievements reached: award the final one
            progress[23] = 1;
            states[23] = 1;
            updateCounts();
        }
    }
    
    /**
     * Clears pending progress and the counters, leaving committed states and the extremes alone.
     */
    public static final void resetTallies () {
        for (int i = 0; i < progress.length; i++) progress[i] = 0;
        score = 0;
        wins = 0;
        count = 0;
        ships = 0;
    }

    static {
        // Both arrays get one slot per row of thresholds, 24 in all.
        states = new int[thresholds.length];
        progress = new int[thresholds.length];
    }
}
