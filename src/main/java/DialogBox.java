/**
 * A modal text box over the current view: a hint (a plain text) or the dialogue of a mission or
 * station event (a ShipInfo, with the client's portrait). update scrolls the text while up or
 * down is held and draw paints it; the owner closes a hint itself, a dialogue closes through
 * handleKey. Dialogue modes: 0 the task (the tracker reached its target), 1 the result of a
 * triggered mission or station event, 2 the end of a mission without result (time limit, the
 * other mission done), 3 the story finale's bonus; 1 and 3 also show the reward (ShipInfo.posY).
 */
public final class DialogBox {
    /** Milliseconds a held up or down key waits before the text scrolls another line. */
    private static final int SCROLL_DELAY = 150;

    /** The whole text shown. */
    public String message;
    /**
     * Starts empty, not null, so a plain-text box still passes a title to drawPanel.
     */
    private String title = "";
    private byte[] face;
    private boolean centered;
    private String[] lines;
    private int firstLine;
    /**
     * Milliseconds the current key combination has been held since the last scroll.
     */
    private int heldTime;
    /**
     * Bitmask of the up (2) and down (64) keys seen on the last update. 0 means neither.
     */
    private int heldKeys;

    public DialogBox() {
    }

    public DialogBox(String text) {
        this(text, false);
    }

    /**
     * A text whose lines are centred (the bonus payout).
     */
    public DialogBox(String text, boolean centered) {
        this.centered = centered;
        setText(text);
    }

    public DialogBox(ShipInfo ship, int mode) {
        show(ship, mode);
    }

    /**
     * The title is the mission label, the text its hint; modes 1 and 3 add the reward. Mode 2 marks
     * the mission as ended (ShipInfo.selected): no other popup opens for it, and when the box
     * closes the owner drops the mission (a story mission ends the game). Mode 1 marks it as done
     * (ShipInfo.locked): when the box closes the owner pays it (a story mission starts the next
     * stage).
     */
    public final void show(ShipInfo ship, int mode) {
        title = ship.getLabel();
        face = ship.data;
        // Reset because a box reused through show may have been built centred.
        centered = false;
        String text = ship.getHint();
        // The reward line is added only when posY is above 0, so a reward of 0 adds nothing.
        if ((mode == 1 || mode == 3) && ship.posY > 0) {
            text = text + "\n\n" + Display2.texts.getString(40) + ": " + ship.posY + " $";
        }
        setText(text);
        if (mode == 2) {
            ship.selected = true;
        } else if (mode == 1) {
            ship.locked = true;
        }
    }

    private void setText(String text) {
        message = text;
        // Wrapping leaves a 10 px margin inside the text area.
        lines = TextRenderer.wrap(text, getTextWidth() - 10);
        firstLine = 0;
        heldTime = 0;
    }

    private int getTextWidth() {
        // Example: a 240 px screen with no portrait gives 220, so text wraps at 210.
        return Display2.screenWidth - 20 - (face != null ? Sizes.portraitWidth + 4 : 0);
    }

    /** Lines that fit in the box, at least one. */
    private int getVisibleLines() {
        // Example: height 320, bar 20 and line height 15 give (320 - 20 - 50) / 15 = 16 lines.
        return Math.max(1, (Display2.screenHeight - UiTheme.getBarHeight() - 50) / TextRenderer.getLineHeight());
    }

    private void scroll(int delta) {
        // min is applied before max, so text shorter than the box gives a negative bound, and
        // firstLine then stays 0.
        firstLine = Math.max(0, Math.min(lines.length - getVisibleLines(), firstLine + delta));
    }

    /**
     * Scrolls one line when up (2) or down (64) goes down and then every SCROLL_DELAY ms while it
     * is held.
     */
    public final void update(int keyState, int dtMs) {
        int keys = keyState & (2 | 64);
        if (keys == 0) {
            heldKeys = 0;
            return;
        }
        if (keys != heldKeys) {
            heldKeys = keys;
            // Starting at SCROLL_DELAY scrolls at once on a new press. Switching from up to down
            // also counts as a new press.
            heldTime = SCROLL_DELAY;
        } else {
            heldTime += dtMs;
        }
        if (heldTime >= SCROLL_DELAY) {
            heldTime = 0;
            // With both keys held, up wins.
            scroll((keys & 2) != 0 ? -1 : 1);
        }
    }

    public final void draw() {
        if (lines == null) {
            return;
        }
        int lineHeight = TextRenderer.getLineHeight();
        int shown = Math.min(lines.length - firstLine, getVisibleLines());
        // The box is at least as tall as the portrait, plus 20 px for the frame.
        int height = Math.max(shown * lineHeight, face != null ? Sizes.portraitHeight : 0) + 20;
        // Centres the box vertically in the space above the bar.
        int y = (Display2.screenHeight - UiTheme.getBarHeight() - height) >> 1;
        int textX = 15 + (face != null ? Sizes.portraitWidth + 4 : 0);
        UiTheme.fillDimPattern();
        UiTheme.drawPanel(title, 5, y, Display2.screenWidth - 10, height, true);
        if (face != null) {
            Sizes.drawImage(face, 10, y + 14, 0);
        }
        if (centered) {
            TextRenderer.drawStringLinesRange(lines, textX + (getTextWidth() >> 1) - 5, y + 14, 0, 3, firstLine, firstLine + shown - 1);
        } else {
            TextRenderer.drawStringLinesRange(lines, textX, y + 14, 0, 1, firstLine, firstLine + shown - 1);
        }
        // A mark at the bottom edge while more text follows.
        if (firstLine + shown < lines.length) {
            Display2.graphics.setColor(UiTheme.highlightColor);
            Display2.graphics.fillTriangle(Display2.screenWidth - 18, y + height - 6, Display2.screenWidth - 10, y + height - 6, Display2.screenWidth - 14, y + height - 2);
        }
    }

    /**
     * Fire or the left soft key shows the next page while text follows; on the last page they close
     * the box and false is returned.
     */
    public final boolean handleKey(int key) {
        // Any other key returns true, so the box stays open and takes the key.
        if (key == 256 || key == 16384) {
            if (lines != null && firstLine + getVisibleLines() < lines.length) {
                // Moves a whole page. scroll clamps the last page, so it never runs past the end.
                scroll(getVisibleLines());
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * After release, draw paints nothing and handleKey closes on fire.
     */
    public final void release() {
        lines = null;
        face = null;
        message = null;
    }

    /**
     * Whether a story stage's mission shows its result when it is triggered in flight: only the
     * stage being played has its mission there, and its result popup is the only way it ends.
     */
    public static boolean canRetry(int stage) {
        return stage == GameState2.getStage();
    }

    /**
     * Whether a story stage's mission shows its task when the tracker reaches the target: the
     * stage has a label of its own (Constants.statusKeys), not the shared one of stage 0.
     */
    public static boolean isPlayable(int stage) {
        // The bounds check keeps out-of-range stages false. The != compares references, so only an
        // entry that is not the same object as slot 0 counts.
        return stage >= 0 && stage < Constants.statusKeys.length && Constants.statusKeys[stage] != Constants.statusKeys[0];
    }
}
