/*
 * Hosts the game's main canvas. A per-frame tick runs one-time setup and then the ScreenManager,
 * while the platform's key callbacks fold device key codes into an action bitmask. keyPressed and
 * keyReleased update keyState and derive the bits that just went down or up, and snapshotKeys
 * copies keyState for the next tick. tick dispatches each new press once, holding a soft-key press
 * back until UiTheme's pending change finishes. Setup fills the shared Display2 globals in a fixed
 * order; the first two ticks return without running any screen, and shutdown releases those
 * globals.
 */
import java.util.Random;

import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen2 extends GameCanvas
{
	/**
	 * keyState is the held bitmask and prevKeyState its value before the latest key event.
	 * pressedKeys and releasedKeys are the bits changed in that event, reset to -1 after each
	 * tick. pendingKeys holds a held-back soft-key press, and keySnapshot is the copy handed to
	 * screens.
	 */
	private int prevKeyState, releasedKeys, pressedKeys, pendingKeys, keySnapshot;
	private ScreenManager screenManager = null;
	public boolean paused, firstFrame = true, initialized = false;
	private DeepMIDlet midlet;
	private LoadingScreen loadingScreen;
	private int keyState;
	
	public GameScreen2( DeepMIDlet midlet )
	{
		// Passing false keeps the key callbacks below in use; GameCanvas would otherwise suppress
		// game-action key events.
		super( false );
		
		this.midlet = midlet;
		paused = false;
		Display2.display = midlet.getDisplay();
		Display2.random = new Random();

		try
		{
			// If reading the property throws, the trace is printed and Display2.version keeps its
			// prior value.
			Display2.version =
					"v " + midlet.getAppProperty( "MIDlet-Version" );
		}

		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Opens the menu only when the active screen is screens[2], then pauses sound, so
	 * Display2.soundManager must already exist.
	 */
	public final void resumeGame()
	{
		if( screenManager.current == Display2.screens[2] )
		{
			( (GameplayScreen)Display2.screens[2] ).openPauseMenu();
		}
		
		Display2.soundManager.pause();
		Display2.appPaused = true;
	}

	public final void pauseGame()
	{
		// Sound resumes only when the manager exists and Display2.loading is set; appPaused is
		// cleared either way.
		if( Display2.soundManager != null )
		{
			if( Display2.loading )
			{
				Display2.soundManager.resume();
			}
		}
		
		Display2.appPaused = false;
	}

	public final void hideNotify()
	{
		// The platform calls hideNotify when the canvas leaves the screen; the MIDlet is paused
		// unless paused is already set.
		if( !paused )
		{
			midlet.pause();
		}
	}

	public final synchronized void tick()
	{
		// The first tick only switches to full screen, reading the size before and after because
		// it can change, and draws nothing else.
		if( firstFrame )
		{
			firstFrame = false;
			Display2.screenWidth = getWidth();
			Display2.screenHeight = getHeight();
			this.setFullScreenMode( true );
			flushGraphics();
			Display2.screenWidth = getWidth();
			Display2.screenHeight = getHeight();
			this.setFullScreenMode( true );
			return;
		}
		
		// On the second tick setup runs in dependency order: Display2.graphics is set before
		// TextRenderer receives it, texts are loaded before any string is read, and
		// CargoCatalog.init precedes its loads.
		if( !initialized )
		{
			initialized = true;
			Display2.graphics = getGraphics();
			Display2.screenWidth = getWidth();
			Display2.screenHeight = getHeight();
			Display2.texts = new Constants();
			Display2.texts.load( Display2.language );
			Display2.screenWidth = getWidth();
			Display2.screenHeight = getHeight();
			this.setFullScreenMode( true );
			TextRenderer.setGraphics( Display2.graphics );
			TextRenderer.loadFont("/data/interface/font_deep_white.png");
			TextRenderer.setColor( 0xffffffff );
			TextRenderer.setSize( 11 );
			TextRenderer.loadFont("/data/interface/font_deep_white.png");
			TextRenderer.setFontColor( 0xffffffff, 1 );
			TextRenderer.setFontSize( 11, 1 );
			TextRenderer.setShadow( 0xc0, 0xc0, 0xc0, 0, 1 );
			Display2.canvas = this;
			UiTheme.initLayout();
			loadingScreen = new LoadingScreen();
			loadingScreen.canvas = this;
			loadingScreen.start( true );
			Display2.loadingScreen = loadingScreen;
			Display2.init();
			SaveStore.loadOptions();
			Display2.loading = false;
			Display2.view = View.createDefault();
			Display2.renderer = new SceneRenderer( Display2.view );
			Display2.renderer.pushList();
			Display2.renderer.pushList();
			Display2.renderer.pushList();
			Display2.soundManager = new SoundManager();
			CargoCatalog.init();
			CargoCatalog.loadCargo();
			CargoCatalog.loadEquipment();
			CargoCatalog.loadShips();
			Display2.timer = 15000;
			CargoCatalog.loadSpecies();
			screenManager = new ScreenManager( midlet, loadingScreen);
			Display2.screenManager = screenManager;
			// Index 3, the menu, is shown first, and resumeGame relies on index 2 being a
			// GameplayScreen.
			Display2.screens = new BaseCanvas[4];
			Display2.screens[3] = new MenuScreen();
			Display2.screens[0] = new GameScreen();
			Display2.screens[1] = new GameplayScreen2();
			Display2.screens[2] = new GameplayScreen();
			GameState2.resetGame();
			screenManager.setScreen(Display2.screens[3]);
			return;
		}
		UiTheme.tickPending();
		// Screens see the state copied by snapshotKeys, while dispatchKey below gets only the edge
		// bits from the latest key event.
		screenManager.tick( keySnapshot );
		
		// Soft keys switch the theme and are delivered once the theme change is done
		if( pressedKeys == 0x4000 )
		{
			UiTheme.setLeftActive( true );
			pendingKeys = pressedKeys;
		}

		else if( pressedKeys == 0x2000 )
		{
			UiTheme.setLeftActive( false );
			pendingKeys = pressedKeys;
		}

		// Once UiTheme has no pending work, the held soft key is delivered; -1 stands for no key.
		if( UiTheme.pendingEmpty() )
		{
			screenManager.dispatchKey( pendingKeys );
			pendingKeys = -1;
		}

		// Other new presses are delivered only while no soft key is held back.
		if( pressedKeys != -1 && pendingKeys == -1 )
		{
			screenManager.dispatchKey( pressedKeys );
		}

		// Clearing the edges after each tick means a press is dispatched once even if the key
		// stays down.
		pressedKeys = releasedKeys = -1;
		flushGraphics();
	}

	public final synchronized void shutdown()
	{
		// The active screen is released before the shared catalogs, images, fonts and sound it may
		// use.
		// From here on no screen is driven and the loading screen stops animating.
		Display2.quitting = true;
		screenManager.current.release();
		
		CargoCatalog.unload();
		UiTheme.releaseImages();
		TextRenderer.releaseFonts();
		Display2.soundManager.close();
		ResourceManager.unloadAll();
		loadingScreen.stop();
		loadingScreen = null;
	}

	public final void drawSplash()
	{
		Display2.graphics.setColor( UiTheme.backgroundColor );
		Display2.graphics.fillRect( 0, 0, Display2.screenWidth, Display2.screenHeight );
		TextRenderer.drawText(
				TextRenderer.wrap( Display2.texts.getString( 83 ), Display2.screenWidth - 10 ),
				Display2.screenWidth >> 1, Display2.screenHeight >> 1,
				0, 3 );
		
		// 0x100 is the bit keyPressed sets for -5, 53, 103 and 104; all key state is zeroed so the
		// press does not carry into the resumed game.
		if( pressedKeys == 0x100 )
		{
			midlet.resume();
			pressedKeys = releasedKeys = keyState = prevKeyState = keySnapshot = 0;
		}

		flushGraphics();
	}

	/**
	 * This is synchronized with tick, so the copy is never taken partway through a frame.
	 */
	public final synchronized void snapshotKeys()
	{
		keySnapshot = keyState;
	}

	// Maps device key codes to action bits in keyState
	public final void keyPressed( int key )
	{
		// Several codes map to one bit; 48 to 57 match Canvas KEY_NUM0 to KEY_NUM9, 42 is KEY_STAR
		// and 35 is KEY_POUND.
		prevKeyState = keyState;
		
		if( key == -7 )
		{
			keyState = keyState | 0x2000;
		}

		if( key == -6 )
		{
			keyState = keyState | 0x4000;
		}

		if( key == 49 || key == 101 || key == 114 )
		{
			keyState = keyState | 0x8000;
		}

		if( key == 51 || key == 105 || key == 117 )
		{
			keyState = keyState | 0x10000;
		}

		if( key == 48 || key == 32 )
		{
			keyState = keyState | 0x20000;
		}

		if( key == -11 )
		{
			keyState = keyState | 0x40000;
		}

		if( key == -8 )
		{
			keyState = keyState | 0x80000;
		}
		
		if( key == -1 || key == 50 || key == 121 || key == 116 )
		{
			keyState = keyState | 0x2;
		}

		if( key == -2 || key == 56 || key == 98 || key == 118 )
		{
			keyState = keyState | 0x40;
		}

		if( key == -3 || key == 52 || key == 100 || key == 102 )
		{
			keyState = keyState | 0x4;
		}

		if( key == -4 || key == 54 || key == 106 || key == 107 )
		{
			keyState = keyState | 0x20;
		}

		if( key == -5 || key == 53 || key == 103 || key == 104 )
		{
			keyState = keyState | 0x100;
		}

		if( key == 55 || key == 99 || key == 120 )
		{
			keyState = keyState | 0x200;
		}

		if( key == 57 || key == 109 || key == 110 )
		{
			keyState = keyState | 0x400;
		}

		if( key == 42 )
		{
			keyState = keyState | 0x800;
		}

		if( key == 35 )
		{
			keyState = keyState | 0x1000;
		}

		// Only newly set bits count, e.g. with 0x2 held, pressing -5 makes keyState 0x102 and
		// pressedKeys 0x100.
		pressedKeys = keyState & ~prevKeyState;
	}

	public final void keyRepeated( int key )
	{
		// A repeat finds its bit already set, so pressedKeys comes out 0 and no new press is
		// reported.
		keyPressed( key );
	}

	public final void keyReleased( int key )
	{
		prevKeyState = keyState;

		if( key == -7 )
		{
			keyState = keyState & ~0x2000;
		}

		if( key == -6 )
		{
			keyState = keyState & ~0x4000;
		}
		
		if( key == 49 || key == 101 || key == 114 )
		{
			keyState = keyState & ~0x8000;
		}
		
		if( key == 51 || key == 105 || key == 117 )
		{
			keyState = keyState & ~0x10000;
		}
		
		if( key == 48 || key == 32 )
		{
			keyState = keyState & ~0x20000;
		}

		if( key == -11 )
		{
			keyState = keyState & ~0x40000;
		}
		
		if( key == -8 )
		{
			keyState = keyState & ~0x80000;
		}
		
		if( key == -1 || key == 50 || key == 121 || key == 116 )
		{
			keyState = keyState & ~0x2;
		}
		
		if( key == -2 || key == 56 || key == 98 || key == 118 )
		{
			keyState = keyState & ~0x40;
		}
		
		if( key == -3 || key == 52 || key == 100 || key == 102 )
		{
			keyState = keyState & ~0x4;
		}
		if( key == -4 || key == 54 || key == 106 || key == 107 )
		{
			keyState = keyState & ~0x20;
		}
		if( key == -5 || key == 53 || key == 103 || key == 104 )
		{
			keyState = keyState & ~0x100;
		}
		if( key == 55 || key == 99 || key == 120 )
		{
			keyState = keyState & ~0x200;
		}
		if( key == 57 || key == 109 || key == 110 )
		{
			keyState = keyState & ~0x400;
		}
		if( key == 42 )
		{
			keyState = keyState & ~0x800;
		}
		if( key == 35 )
		{
			keyState = keyState & ~0x1000;
		}
		// These are the bits set before and clear now, e.g. releasing -5 from 0x102 gives
		// releasedKeys 0x100.
		releasedKeys = ~keyState & prevKeyState;
	}
}
