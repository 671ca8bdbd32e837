import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game's shared state: every screen and part reads it here, and GameScreen2 sets most of it
 * on its second tick.
 */
public final class Display2 {
    /** Language code of the string tables shipped: 1 is English ("/data/lang/en/"). */
    public static final int defaultLanguage = 1;
    public static int language = defaultLanguage;

    public static Display display;
    public static DeepMIDlet exitHandler;
    public static GameScreen2 canvas;
    public static LoadingScreen loadingScreen;
    public static String version;
    public static boolean running, quitting, appPaused, loading;
    /**
     * -1 means no key is pressed.
     */
    public static int pressedKey = -1, mode;

    public static Graphics graphics;
    public static int screenWidth, screenHeight;
    public static Constants texts;
    public static Random random;

    /** [0] GameScreen, [1] GameplayScreen2, [2] GameplayScreen, [3] MenuScreen. */
    public static BaseCanvas[] screens;
    public static ScreenManager screenManager;
    public static View view;
    public static SceneRenderer renderer;

    public static SoundManager soundManager;
    public static boolean soundEnabled, musicEnabled, vibrateEnabled, soundError;
    public static int brightness, currentTrack;

    // Saved with each game slot (SaveStore.saveSlot, SaveData.apply).
    public static int[] scores;
    public static int timer;
    public static boolean soundOn, musicOn, invincible, autoAim, tutorialDone, hardMode, fullscreen,
            hudVisible, radarOn, tracking, vibrate, mirror, gridOn, trailOn, fogOn, shadows, filtering,
            antiAlias, vsync, lights, cheats, debugMode, godMode;

    // One-time hints of this session.
    public static boolean warnedDepth, warnedLow, warnedHigh, warnedFuel, warnedWeapon, mapHintShown,
            mapChoiceHintShown, baseHintShown, dockHintShown, shopSelectHintShown, shopHintShown,
            arenaSelectResultHintShown, arenaResultHintShown, playerHintShown, questActiveHintShown,
            questCompletedHintShown, questPendingHintShown, arenaHintShown, trainingHintShown,
            questHintShown, gearHintShown, trainingIntroShown, arenaIntroShown, questIntroShown,
            gearIntroShown, invertControls;

    /** The sea map's route points, kept across map screens. */
    public static int[] trail;
    public static int trailLength;
    /** Name files: [0] colonists, [1] rebels (MapLoader.loadNames adds "_m.txt" or "_f.txt"). */
    public static String[] namePrefixes;
    public static DialogBox popup;
    public static String[] popups;
    public static ProgressTracker hud;

    /**
     * Only static state; no instance is made.
     */
    private Display2() {}

    /** Sets what nothing else sets before the screens are built. */
    public static void init() {
        namePrefixes = new String[] {"/data/txt/colonists", "/data/txt/rebels"};
        // The options until SaveStore.loadOptions finds stored ones.
        soundEnabled = musicEnabled = vibrateEnabled = true;
        brightness = 100;
        running = true;
    }

    /** 0 is the normal colour layout; any other value the red one of the colonies. */
    public static void setLayout(int layout) {
        // Any non-zero layout selects the same alternate theme.
        UiTheme.setTheme(layout != 0);
    }

    /** Vibrates for the given milliseconds where the player allows it. */
    public static void vibrate(int duration) {
        if (vibrateEnabled) {
            // display must be set before this runs with vibration enabled. With MIDP's
            // Display.vibrate, a duration of 0 stops vibration and a negative one throws
            // IllegalArgumentException.
            display.vibrate(duration);
        }
    }
}
