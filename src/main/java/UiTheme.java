/*
 * Shared static look for menus: four palette colors switched by setTheme, bar and panel geometry
 * set by initLayout, lazily loaded coin, skip and lock images, and a tiled dim pattern. Drawing
 * helpers layer on each other, from drawLabel through drawMenuItem and from drawHint through
 * drawBottomBarsFull, and all draw onto Display2.graphics. Two timers advanced by advanceTimer
 * feed the pulse and blink checks, while setLeftActive, tickPending and setRedraw decide which
 * bottom box is lit.
 */
import javax.microedition.lcdui.Image;

public final class UiTheme {
  /**
   * Default palette; setTheme restores it, and isRedTheme recognises the other palette by
   * highlightColor alone.
   */
  public static int highlightColor = -11955272;
  public static int backgroundColor = -14795958;
  public static int midColor = -14461586;
  public static int darkColor = -15786202;
  public static int barX = 0;
  public static int barY = 0;
  private static int panelHalfWidth;
  private static int panelWidth;
  private static int barHeight;
  private static Image coinImage;
  private static Image coinRedImage;
  private static Image skipImage;
  private static Image lockImage;
  public static int[] dimPattern;
  private static long timerMs;
  private static long pulseMs;
  private static int pendingTicks;
  private static boolean leftActive;
  private static boolean rightActive;

  private UiTheme() {
  }

  public static final void releaseImages() {
    // Clearing coinImage and dimPattern makes the next initLayout load all three images again and
    // refill the pattern.
    coinImage = null;
    dimPattern = null;
  }

  public static final boolean isRedTheme() {
    // False when Stats.isComplete made setTheme switch to the completed palette, even after
    // setTheme(true).
    if (highlightColor == -9783452) {
      return true;
    }
    return false;
  }

  /**
   * Must run before the bar and fill helpers, since barHeight and the panel widths start at 0 and
   * dimPattern at null.
   */
  public static final void initLayout() {
    panelWidth = TextRenderer.stringWidth("9999") + 12;
    // The side boxes share what the centre box and 6 px of gaps leave: 240 px wide with a 40 px
    // centre gives 97 each.
    panelHalfWidth = (Display2.screenWidth - panelWidth - 6) / 2;
    barHeight = 10;
    barX = Display2.screenWidth - 6 + 1;
    barY = Display2.screenHeight - 11 - barHeight - 4;
    if (coinImage == null) {
      coinImage = ResourceLoader.loadImage("/data/interface/coin.png");
      coinRedImage = ResourceLoader.loadImage("/data/interface/coin_red.png");
      skipImage = ResourceLoader.loadImage("/data/interface/skip.png");
    }
    if (dimPattern == null) {
      // The 1024 entries form one 32 by 32 tile, read by fillDimPattern with a scan length of 32.
      dimPattern = new int[1024];
      for (int i = 0; i < dimPattern.length; i++) {
        dimPattern[i] = -2013265920;
      }
    }
  }

  public static final int getBarHeight() {
    return 12;
  }

  public static final void setTheme(boolean red) {
    if (red) {
      highlightColor = -9783452;
      backgroundColor = -14071252;
      darkColor = -15391210;
      midColor = -12489412;
    } else {
      highlightColor = -11955272;
      backgroundColor = -14795958;
      darkColor = -15786202;
      midColor = -14461586;
    }
    // The completed palette overrides whichever one was picked above.
    if (Stats.isComplete()) {
      highlightColor = -131148;
      backgroundColor = -8626622;
      darkColor = -14146007;
      midColor = -3296910;
    }
  }

  public static final void advanceTimer(int delta) {
    pulseMs += delta;
    timerMs += delta;
  }

  public static final boolean isPulseOn() {
    // Off for the first 1000 ms, then on; past 2000 the timer resets inside this call, which still
    // reports on, so each cycle lasts about 2 s.
    if (pulseMs > 1000) {
      if (pulseMs > 2000) {
        pulseMs = 0L;
      }
      return true;
    }
    return false;
  }

  public static final boolean isBlinkOn() {
    // Same cycle as isPulseOn, at 300 and 600 ms on its own timer.
    if (timerMs > 300) {
      if (timerMs > 600) {
        timerMs = 0L;
      }
      return true;
    }
    return false;
  }

  public static final void drawBar(int x, int y, int width, int height) {
    Display2.graphics.setClip(x, y, width, height);
    fillDimPattern();
    // The clip is reset to the full screen, not to whatever it was before.
    Display2.graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  }

  public static final void fillDimPattern() {
    // The 32 px tiles are cut to the clip set by the caller and to the screen here: drawRGB of
    // the host honours neither and fails past the screen's edge.
    int right = Math.min(Display2.graphics.getClipX() + Display2.graphics.getClipWidth(), Display2.screenWidth);
    int bottom = Math.min(Display2.graphics.getClipY() + Display2.graphics.getClipHeight(), Display2.screenHeight);
    // After the first, possibly partial, column each step jumps to the next multiple of 32: clip x
    // 10 to 60 draws widths 22 then 28.
    for (int i = Math.max(0, Display2.graphics.getClipX()); i < right; i = (i & ~31) + 32) {
      for (int j = Math.max(0, Display2.graphics.getClipY()); j < bottom; j = (j & ~31) + 32) {
        Display2.graphics.drawRGB(dimPattern, 0, 32, i, j, Math.min(32 - (i & 31), right - i), Math.min(32 - (j & 31), bottom - j), true);
      }
    }
  }

  public static final void drawLabel(String text, int x, int y, int width, boolean selected) {
    drawLabelEx(text, x, y, width, selected, false);
  }

  public static final void drawMenuItem(String text, int x, int y, int width, boolean selected, boolean centered, boolean checkLock) {
    int textWidth = TextRenderer.stringWidth(text);
    // Five lines two pixels apart plus a box behind the text form the selected look, and the text
    // colour argument switches from 1 to 0 with it.
    if (selected) {
      Display2.graphics.setColor(highlightColor);
      Display2.graphics.drawLine(x, y + 2, x + width, y + 2);
      Display2.graphics.drawLine(x, y + 4, x + width, y + 4);
      Display2.graphics.drawLine(x, y + 6, x + width, y + 6);
      Display2.graphics.drawLine(x, y + 8, x + width, y + 8);
      Display2.graphics.drawLine(x, y + 10, x + width, y + 10);
      Display2.graphics.fillRect(centered ? x + (width >> 1) - (textWidth >> 1) - 1 : x + 9, y + 2, textWidth + 3, 8);
    }
    TextRenderer.drawText(text, centered ? x + (width >> 1) : x + 10, y + 1, selected ? 0 : 1, centered ? 24 : 17);
    if (checkLock) {
      if (lockImage == null) {
        lockImage = ResourceLoader.loadImage("/data/interface/lock.png");
      }
      // Labels are compared by reference, so the lock only appears when text is the very String
      // returned by Display2.texts.getString.
      if (GameState2.getRank() < 9 && text == Display2.texts.getString(37)
          || GameState2.getRank() < 7 && text == Display2.texts.getString(73)
          || GameState2.getCurrentActor().isHome() && text == Display2.texts.getString(235)) {
        // Anchor 0 places the image's top left corner at the point.
        Display2.graphics.drawImage(lockImage, x + 3, y + 2, 0);
      }
    }
  }

  public static final void drawLabelEx(String text, int x, int y, int width, boolean selected, boolean centered) {
    drawMenuItem(text, x, y, width, selected, centered, false);
  }

  public static final void drawBackground() {
    Display2.graphics.setColor(0);
    Display2.graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
    Display2.graphics.setColor(backgroundColor);
    Display2.graphics.fillRect(1, 1, Display2.screenWidth - 3, Display2.screenHeight - 6 - barHeight);
  }

  public static final void drawTitle(String title) {
    drawPanel(title, 1, 1, Display2.screenWidth - 3, Display2.screenHeight - 6 - barHeight, false);
  }

  public static final void drawValueWithCoin(String prefix, int value, boolean hideIfInsufficient, int x, int y, int color, int flags) {
    String valueText;
    // Large values are cut by integer division: 2500000 shows as 2M and 12345 as 12k; below 10000
    // the full number shows.
    if (value >= 1000000) {
      valueText = value / 1000000 + "M";
    } else if (value >= 10000) {
      valueText = value / 1000 + "k";
    } else {
      valueText = "" + value;
    }
    TextRenderer.drawText(prefix + valueText, x + ((flags & 8) != 0 ? -4 : (flags & 2) != 0 ? -10 : 0), y, color, flags);
    // Each flag bit moves the coin: 0x20 raises it 10 px, 8 shifts it past half the text, 2 pulls
    // it 9 px left, and 1 or no flags put it 2 px after the text.
    if ((flags & 0x20) != 0) {
      y -= 10;
    }
    if ((flags & 8) != 0) {
      x += TextRenderer.stringWidth(prefix + valueText) / 2 - 2;
    }
    if ((flags & 2) != 0) {
      x -= 9;
    }
    if ((flags & 1) != 0 || flags == 0) {
      x += TextRenderer.stringWidth(prefix + valueText) + 2;
    }
    // The red coin is used only when hideIfInsufficient is set and gold is below value; otherwise
    // the normal coin is drawn.
    Display2.graphics.drawImage(GameState2.getGold() < value && hideIfInsufficient ? coinRedImage : coinImage, x, y + 2, 0);
  }

  public static final void drawCoinValue(int value, boolean hideIfInsufficient, int x, int y, int color, int flags) {
    drawValueWithCoin("", value, hideIfInsufficient, x, y, color, flags);
  }

  public static final void drawPanel(String title, int x, int y, int width, int height) {
    drawPanel(title, x, y, width, height, true);
  }

  public static final void drawPanel(String title, int x, int y, int width, int height, boolean fill) {
    if (fill) {
      Display2.graphics.setColor(backgroundColor);
      Display2.graphics.fillRect(x, y, width, height);
    }
    Display2.graphics.setColor(midColor);
    Display2.graphics.fillRect(x, y, width, 8);
    Display2.graphics.setColor(highlightColor);
    Display2.graphics.drawRect(x, y, width, height);
    // Clipped to the header so the last diagonal stops at the panel's right edge; the clip then
    // returns to the full screen.
    Display2.graphics.setClip(x, y, width, 10);
    for (int i = x; i < x + width; i += 4) {
      Display2.graphics.drawLine(i, y + 6, i + 4, y + 2);
    }
    Display2.graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    Display2.graphics.drawLine(x, y + 8, x + width, y + 8);
    // The title tab is filled in the highlight colour over the header, text width plus 4 px.
    Display2.graphics.fillRect(x, y, TextRenderer.stringWidth(title) + 4, 8);
    TextRenderer.drawText(title, x + 2, y - 1, 0);
  }

  public static final void drawHint(String left, String right) {
    drawBottomBarsEx(left, right, true);
  }

  public static final void drawBottomBarsEx(String left, String right, boolean drawCoins) {
    drawBottomBarsFull(left, right, drawCoins, false);
  }

  public static final void drawBottomBarsFull(String left, String right, boolean drawCoins, boolean drawSkip) {
    Display2.graphics.setColor(backgroundColor);
    // The left box lights while setLeftActive's five ticks last and left is not the empty literal,
    // or whenever setRedraw(true) is in force; the right box lights for those ticks when left is
    // not active. Empty checks compare references with the literal "".
    if (leftActive && pendingTicks > 0 && left != "" || rightActive) {
      Display2.graphics.setColor(highlightColor);
    } else {
      Display2.graphics.setColor(midColor);
    }
    Display2.graphics.fillRect(1, Display2.screenHeight - 3 - barHeight, panelHalfWidth, barHeight);
    if (!leftActive && pendingTicks > 0 && right != "") {
      Display2.graphics.setColor(highlightColor);
    } else {
      Display2.graphics.setColor(midColor);
    }
    Display2.graphics.fillRect(Display2.screenWidth - panelHalfWidth - 1, Display2.screenHeight - 3 - barHeight, panelHalfWidth - 1, barHeight);
    Display2.graphics.setColor(midColor);
    Display2.graphics.fillRect(3 + panelHalfWidth, Display2.screenHeight - 3 - barHeight, panelWidth, barHeight);
    Display2.graphics.setColor(highlightColor);
    Display2.graphics.drawRect(1, Display2.screenHeight - 3 - barHeight, panelHalfWidth, barHeight);
    Display2.graphics.drawRect(Display2.screenWidth - panelHalfWidth - 1, Display2.screenHeight - 3 - barHeight, panelHalfWidth - 1, barHeight);
    Display2.graphics.drawRect(3 + panelHalfWidth, Display2.screenHeight - 3 - barHeight, panelWidth, barHeight);
    drawTextFit(left, 1 + (panelHalfWidth >> 1), Display2.screenHeight - 2, panelHalfWidth + 2, 1, 40);
    drawTextFit(right, Display2.screenWidth - 1 - (panelHalfWidth >> 1), Display2.screenHeight - 2, panelHalfWidth + 2, 1, 40);
    // The centre box shows the gold amount, or else the skip image anchored bottom centre, never
    // both.
    if (drawCoins) {
      drawCoinValue(GameState2.getGold(), false, Display2.screenWidth >> 1, Display2.screenHeight - 2, 0, 40);
    } else if (drawSkip) {
      Display2.graphics.drawImage(skipImage, Display2.screenWidth >> 1, Display2.screenHeight - 3, 33);
    }
  }

  public static final void setLeftActive(boolean active) {
    leftActive = active;
    // Starts a five-tick highlight; each tickPending removes one and pendingEmpty reports when
    // none remain.
    pendingTicks = 5;
  }

  public static final boolean pendingEmpty() {
    if (pendingTicks <= 0) {
      return true;
    }
    return false;
  }

  public static final void tickPending() {
    pendingTicks--;
  }

  public static final void setRedraw(boolean active) {
    rightActive = active;
  }

  public static final void drawText(String text, int x, int y, int height, int maxScale) {
    drawTextFit(text, x, y, height, maxScale, 17);
  }

  public static final void drawTextFit(String text, int x, int y, int height, int maxScale, int color) {
    String trimmed = text.trim();
    // The third size argument, less 2, is the width given to wrapLine; if wrapping returned
    // anything different, that result is drawn with "..." added.
    String resized = TextRenderer.wrapLine(trimmed, height - 2, true);
    TextRenderer.drawText((resized.equals(trimmed) ? trimmed : resized + "..." ), x, y, maxScale, color);
  }
}
