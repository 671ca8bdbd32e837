/**
 * In-game menu with one to three options.
 * Selected index: the current highlighted option (0-based).
 */
public final class Menu {
    private int originX;        // top-left X of menu box
    private int originY;        // top-left Y of menu box
    private int maxWidth;       // width of menu box (padding + max label width)
    private int optionCount;
    private String[] options;   // display labels
    public int selected;        // currently highlighted option

    public Menu(Level level) {
        // Three options only while the route's destination is still to be reached; one option
        // only at the final stage at station 0, which has no station to steer to; otherwise two.
        this.optionCount = (level.route == null || level.route.destination().paused2) ? (!GameState2.isFinalStage() || GameState2.getCurrentActor().id != 0 ? 2 : 1) : 3;
        this.options = new String[this.optionCount];
        this.options[0] = Display2.texts.getString(327);
        if (this.optionCount > 1) {
            this.options[1] = GameState2.getCurrentActor().name;
        }
        if (this.optionCount == 3) {
            this.options[2] = Display2.texts.getString(326);
        }
        this.maxWidth = 0;
        for (int j = 0; j < this.options.length; j++) {
            // Widest option determines menu box width.
            int textWidth = TextRenderer.stringWidth(this.options[j]);
            // Adding 15 to the widest label leaves padding inside the box.
            if (textWidth + 15 > this.maxWidth) {
                this.maxWidth = textWidth + 15;
            }
        }
        this.originX = (Display2.screenWidth - this.maxWidth) / 2;
        // Centered vertically on screen.
        this.originY = (Display2.screenHeight - (this.optionCount * 10 + 12)) / 2;
    }

    public final void selectPrevious() {
        // Wrap-around navigation.
        if (this.selected > 0) {
            this.selected--;
        } else {
            // Moving up from the first option wraps to the last.
            this.selected = this.optionCount - 1;
        }
    }

    public final void selectNext() {
        if (this.selected < this.optionCount - 1) {
            this.selected++;
        } else {
            this.selected = 0;
        }
    }

    /** Draws title, option list, and selection highlight. */
    public final void render() {
        // The box height is the title, the options and one spare row minus 5: 27 for two options.
        UiTheme.drawPanel(Display2.texts.getString(325), this.originX, this.originY, this.maxWidth, 12 + (this.optionCount + 1) * 10 - 5);
        for (int j = 0; j < this.options.length; j++) {
            UiTheme.drawLabel(this.options[j], this.originX, this.originY + 12 + j * 10, this.maxWidth, this.selected == j);
        }
    }
}
