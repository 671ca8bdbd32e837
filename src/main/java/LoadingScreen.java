/*
 * Shows an animated wait screen on its own thread. start picks a title and a wrapped tip, then
 * launches a thread whose run loop redraws and flushes the canvas about every 10 ms until stop is
 * called or the game quits. Each frame paints the background, the title and status text, a column
 * of nine bubbles with one highlighted in turn, and the logo, plus the tip panel while a popup
 * message is pending. The logo loaded by the constructor is kept in a static field that getLogo
 * exposes.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class LoadingScreen implements Runnable {
   private int baseX;
   private static final int[] BOUNCE_OFFSETS = new int[]{50, 40, 30, 40, 50, 60, 70, 60, 50};
   /**
    * volatile because stop writes it from another thread while run reads it.
    */
   private volatile boolean running = false;
   public GameCanvas canvas;
   private Thread thread;
   private static Image logo;
   private Image[] bubbleImages;
   private int[] bubblePositions;
   private boolean alternate;
   private int frameIndex;
   private String[] messageLines;
   private String title;
   public static String status = "";

   public LoadingScreen() {
      logo = ResourceLoader.loadImage("/data/interface/logo.png");
      this.bubbleImages = new Image[6];

      for(int i = 0; i < this.bubbleImages.length; ++i) {
         this.bubbleImages[i] = ResourceLoader.loadImage(new StringBuffer().append("/data/interface/bubble_").append(i).append(".png").toString());
      }

      this.bubblePositions = new int[18];
      this.baseX = Display2.screenWidth - 50;

      // x/y pairs for the nine bubbles, stacked from the bottom of the screen
      for(int i = 0; i < this.bubblePositions.length; i += 2) {
         // x sits right of baseX by half the offset percentage, e.g. 40 gives baseX + 20; y climbs
         // by an eighth of the screen per bubble from the bottom edge.
         this.bubblePositions[i] = this.baseX + (int)((float)BOUNCE_OFFSETS[i >> 1] / 100.0F * 50.0F);
         this.bubblePositions[i + 1] = Display2.screenHeight - (i >> 1) * (Display2.screenHeight / 8);
      }

   }

   public static final Image getLogo() {
      return logo;
   }

   public final void run() {
      while(this.running && !Display2.quitting) {
         this.drawFrame();
         if (this.canvas != null) {
            this.canvas.flushGraphics();
         }

         try {
            Thread.sleep(10L);
         } catch (Exception e) {
            // An interrupted sleep ends the loop.
            this.running = false;
         }
      }

   }

   public final void drawFrame() {
      this.alternate = UiTheme.isRedTheme();
      Display2.graphics.setColor(Stats.isComplete() ? -8626622 : UiTheme.backgroundColor);
      Display2.graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
      TextRenderer.drawText(this.title, Display2.screenWidth / 2 - TextRenderer.stringWidth(this.title) / 2, Display2.screenHeight / 2 - TextRenderer.getLineHeight() / 2 - 10, 0);
      TextRenderer.drawText(status, Display2.screenWidth / 2 - TextRenderer.stringWidth(this.title) / 2, Display2.screenHeight / 2 - TextRenderer.getLineHeight() * 2 - 10, 0);

      for(int i = 0; i < 9; ++i) {
         // Three image pairs are chosen by completion or theme. Each pair has an idle and a
         // highlighted image, and the bubble matching frameIndex uses the highlighted one.
         int imageIndex = Stats.isComplete() ? (this.frameIndex == i ? 5 : 4) : (this.alternate ? (this.frameIndex == i ? 3 : 2) : (this.frameIndex == i ? 1 : 0));
         Display2.graphics.drawImage(this.bubbleImages[imageIndex], this.bubblePositions[i << 1], this.bubblePositions[(i << 1) + 1], 3);
      }

      // frameIndex runs from 0 to 9, and 9 highlights none of the nine bubbles, giving a short
      // pause in each cycle.
      if (++this.frameIndex > 9) {
         this.frameIndex = 0;
      }

      Display2.graphics.drawImage(logo, Display2.screenWidth >> 1, 10, 17);
      if (Display2.popup != null && Display2.popup.message != null && Display2.popup.message != Display2.popups[3]) {
         this.drawMessage();
      }

   }

   public final void drawMessage() {
      // Reads messageLines, so start must have run first. The panel grows by 10 pixels per line
      // plus 20 and ends 12 pixels above the bottom.
      UiTheme.drawBar(10, Display2.screenHeight - 10 * this.messageLines.length - 32, Display2.screenWidth - 20, 10 * this.messageLines.length + 20);
      UiTheme.drawPanel(Display2.texts.getString(305), 10, Display2.screenHeight - 10 * this.messageLines.length - 32, Display2.screenWidth - 20, 10 * this.messageLines.length + 20, false);
      TextRenderer.drawText(this.messageLines, 15, Display2.screenHeight - 10 * this.messageLines.length - 20, 1);
   }

   public final void stop() {
      this.running = false;
   }

   public final void start(boolean loading) {
      this.title = Display2.texts.getString(loading ? 229 : 230);
      int tipIndex = Display2.random.nextInt(Constants.tips.length);
      // Below stage 12 the first four tips are never shown; this needs more than four tips.
      if (GameState2.getStage() < 12) {
         tipIndex = 4 + Display2.random.nextInt(Constants.tips.length - 4);
      }

      this.messageLines = TextRenderer.wrap(Display2.texts.getString(Constants.tips[tipIndex]), Display2.screenWidth - 30);
      this.running = true;
      // Each start makes a new thread that shares the running flag, so stop halts every loop
      // started so far.
      this.thread = new Thread(this);
      this.thread.start();
   }
}
