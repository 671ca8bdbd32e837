/*
 * Entry MIDlet that publishes its display and itself through Display2, builds the game canvas and
 * drives it from one thread started on the first startApp. The thread loops until destroyApp sets
 * destroyed, and each pass acts on state. pause() requests 4, which the loop turns into pauseGame
 * and then 3, where it keeps drawing the splash. resume() requests 2, which calls resumeGame and
 * returns to 1, where each pass forwards a held key to the screen manager and ticks the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DeepMIDlet extends MIDlet implements Runnable {
    
    /**
     * startApp can be called again after a pause, so this keeps the thread from being started
     * twice.
     */
    private boolean started = false;
    private volatile boolean destroyed = false;
    
    private GameScreen2 canvas;
    private Display display;
    private Thread gameThread;
    
    // 1 - running, 2 - resuming, 3 - paused, 4 - pausing
    public volatile int state;
    
    public DeepMIDlet() {
        try{
            display = Display.getDisplay(this);
            Display2.display = display;
            Display2.exitHandler = this;
            canvas = new GameScreen2(this);
            gameThread = new Thread(this);
        
            state = 1;
        } catch(Exception e){}
    }
    
    public Display getDisplay(){
        return display;
    }
    
    public void startApp() {
        try{
			display.setCurrent(canvas);
			canvas.setFullScreenMode(true);
			if(!started) {
				gameThread.start();
				started = true;
			}
        }  catch(Exception e){}
    }
    
    public void pauseApp() {
        pause();
    }
    
    public void resume(){
        state = 2;
    }
    /**
     * Synchronized like the check in run, so a pause cannot be lost between that check and its
     * write of 1.
     */
    public synchronized void pause(){
        state = 4;
    }
    
    public void destroyApp(boolean unconditional) {
        try{
			destroyed = true;
			canvas.shutdown();
			notifyDestroyed();
        }  catch(Exception e){}
    }
    
    public void run() {
        try {
            while(!destroyed) {
                switch(state){
                case 4:
                    canvas.pauseGame();
                    state = 3;
                    break;
                case 3:
                    canvas.drawSplash();
                    canvas.snapshotKeys();
                    break;
                case 1:
                    // Keys are not forwarded while Display2.running is false, but the canvas still
                    // ticks.
                    if(!Display2.running || destroyed) {
                    } else if(Display2.pressedKey != -1){
                        Display2.screenManager.onKey(Display2.pressedKey);
                    }
                    canvas.tick();
                    canvas.snapshotKeys();
                    break;
                case 2:
                    canvas.resumeGame();
                    // A pause requested meanwhile is kept for the next pass.
                    synchronized(this) { if(state == 2) state = 1; }
                    break;
                }
                try {
                    // A short sleep yields the CPU between passes. The loop ends once the MIDlet is
                    // destroyed, as the canvas it drives has released its fonts and screens.
                    Thread.sleep(2);
                } catch(InterruptedException ie) {
                }
            }
        } catch(Exception e){
			e.printStackTrace();
		}
    }
    
	public void exit() {
		destroyApp(false);
	}
	
}
