/*
 * Holds one saved game's values and, through apply, pushes them into the static game state kept by
 * GameState2, Bank, QuestData, Stats and Display2. Callers fill the public fields and then call
 * apply once. apply resets the game first, so anything not stored here starts from reset values.
 * toString gives a tab-aligned summary of a few of the fields for display.
 */
import javax.microedition.lcdui.Image;

public final class SaveData {

    /**
     * Optional Stats states; when null, apply leaves Stats as resetAll left it.
     */
    public int[] extraData;
    public long playTime;
    public int level;
    public int credits;
    public int rating;
    public int kills;
    public int wins;
    public int missionCount;
    public int lastWorth;
    public int stationsVisited;
    public boolean[] unlockedItems;
    public boolean[] achievements;
    /** The kinds whose research bonus was paid (QuestData). */
    public boolean[] paid;
    public int armor;
    public int speed;
    public int fireRate;
    public int radar;
    public int hull;
    public int engine;
    public int shield;
    public int fuel;
    public int weapon;
    public ShipInfo shipA;
    public ShipInfo shipB;
    public int timer;
    public String playerName;
    public byte[] imageData;
    public Image portrait;
    /**
     * Fixed at 42 entries; apply hands this array to GameState2.setVisited.
     */
    public boolean[] modeFlags = new boolean[42];
    public boolean[] missionFlags;
    public GameState[] inventory;
    public int worth;
    public int maxWorth;
    public int[] scores;
    public HeroStats hangar;
    public GameState selectedItem;
    public boolean soundOn = false;
    public boolean musicOn = false;
    public boolean invincible = false;
    public boolean autoAim = false;
    public boolean tutorialDone = false;
    public boolean hardMode = false;
    public boolean fullscreen = false;
    public boolean hudVisible = false;
    public boolean radarOn = false;
    public boolean tracking = false;
    public boolean vibrate = false;
    public boolean mirror = false;
    public boolean gridOn = false;
    public boolean trailOn = false;
    public boolean fogOn = false;
    public boolean shadows = false;
    public boolean filtering = false;
    public boolean antiAlias = false;
    public boolean vsync = false;
    public boolean lights = false;
    public boolean cheats = false;
    public boolean debugMode = false;
    public boolean godMode = false;

    public SaveData() {
        // achievements is sized to the CargoCatalog.fishIds table and unlockedItems holds 200
        // flags; the other arrays stay null until the caller fills them.
        achievements = new boolean[CargoCatalog.fishIds.length];
        unlockedItems = new boolean[200];
    }

    public final void apply() {
        // Reset comes first, so each later setter writes into a fresh state rather than merging
        // with the running game.
        GameState2.resetGame();
        Bank.setFlags(unlockedItems);
        GameState2.setLastWorth(lastWorth);
        GameState2.setGold(credits);
        GameState2.setMultiplier(rating);
        GameState2.setElapsedTime(playTime);
        GameState2.setKills(kills);
        GameState2.setWave(wins);
        GameState2.setRounds(missionCount);
        GameState2.setStage(level);
        GameState2.setLastWorth(lastWorth);
        // Several fields go to setters with other names (shield to setSteps, fuel to setScore,
        // armor to setCombo, and so on), so this mapping, not the names, decides where each value
        // lands.
        GameState2.setSteps(shield);
        GameState2.setScore(fuel);
        GameState2.setCombo(armor);
        GameState2.setPoints(speed);
        GameState2.setTurns(fireRate);
        GameState2.setRetries(radar);
        GameState2.setMoves(stationsVisited);
        GameState2.setShots(hull);
        GameState2.setLives(engine);
        GameState2.setBonus(weapon);
        GameState2.setFirstMission(shipA);
        GameState2.setOther(shipB);
        GameState2.setPlayerName(playerName);
        GameState2.setImageData(imageData);
        GameState2.setPortrait(portrait);
        GameState2.setMarkedCells(missionFlags);
        GameState2.setAchieved(achievements);
        QuestData.setPaid(paid);
        GameState2.setActors(inventory);
        GameState2.setVisited(modeFlags);
        // A save with both worth values at zero gets 22500 for both; if only one of them is zero,
        // both pass through unchanged.
        if (maxWorth == 0 && worth == 0) {
            maxWorth = 22500;
            worth = maxWorth;
        }
        GameState2.setMaxScore(maxWorth);
        GameState2.setTargetScore(worth);
        // Stats is cleared before extraData is applied, so a missing array leaves every stat at
        // its reset value.
        Stats.resetAll();
        if (extraData != null) {
            Stats.setStates(extraData);
        }
        GameState2.setHero(hangar);
        GameState2.setCurrentActor(selectedItem);
        // The current mission always starts as ShipInfo.EMPTY, whatever was saved.
        GameState2.setCurrentMission(ShipInfo.EMPTY);
        // Display2 receives the scores array itself, so later changes through either reference
        // show in both.
        Display2.scores = scores;
        Display2.timer = timer;
        Display2.soundOn = soundOn;
        Display2.musicOn = musicOn;
        Display2.invincible = invincible;
        Display2.autoAim = autoAim;
        Display2.tutorialDone = tutorialDone;
        Display2.hardMode = hardMode;
        Display2.fullscreen = fullscreen;
        Display2.hudVisible = hudVisible;
        Display2.radarOn = radarOn;
        Display2.tracking = tracking;
        Display2.vibrate = vibrate;
        Display2.mirror = mirror;
        Display2.gridOn = gridOn;
        Display2.trailOn = trailOn;
        Display2.fogOn = fogOn;
        Display2.shadows = shadows;
        Display2.filtering = filtering;
        Display2.antiAlias = antiAlias;
        Display2.vsync = vsync;
        Display2.lights = lights;
        Display2.cheats = cheats;
        Display2.debugMode = debugMode;
        Display2.godMode = godMode;
        // Only the constructor allocates unlockedItems, so after this a second apply passes null
        // to Bank.setFlags.
        unlockedItems = null;
    }

    /**
     * Covers play time, level, credits, rating, kills, mission count, last worth and stations
     * visited; a blank line follows credits.
     */
    public final String toString() {
        return new StringBuffer().append("Playing time: \t\t").append(TimeFormat.format(playTime))
                .append("\n").append("Level: \t\t").append(level).append("\n")
                .append("Credits: \t\t").append(credits).append("\n\n")
                .append("Rating: \t\t").append(rating).append("\n")
                .append("Kills: \t\t").append(kills).append("\n").append("MissionCount: \t\t")
                .append(missionCount).append("\n").append("LastWorth: \t\t")
                .append(lastWorth).append("\n").append("StationsVisited: \t\t")
                .append(stationsVisited).append("\n").toString();
    }
}
