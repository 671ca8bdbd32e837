/**
 * Modal box that shows a message with an OK marker, or asks a yes/no question. setMessage wraps
 * the text to the panel width and recomputes y, the button row and the height so the box sits
 * centred vertically. It must run before draw, which reads the wrapped lines. selectYes and
 * selectNo move the highlight only while a choice is asked, and draw paints the dimmed backdrop,
 * the panel, the text and a frame around the selected button.
 */
public final class ConfirmDialog {
    private int x;
    private int y;
    private int width;
    private int height;
    private String[] lines;
    private int buttonY;
    
    private boolean yesSelected;
    private boolean hasChoice;
    
    public ConfirmDialog(int x, int y, int w){
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = Display2.screenWidth / 2;
    }
    public ConfirmDialog(){
        // Screens shorter than 176 pixels get a 10-pixel side margin and others get 20; the width
        // loses twice that margin, and the y given here is replaced by setMessage.
        this(Display2.screenHeight < 176 ? 10 : 20, Display2.screenHeight / 2, 
            Display2.screenWidth - (Display2.screenHeight < 176 ? 20 : 40));
    }
    public final void showMessage(String message){
        setMessage(message, false);
    }
    
    public final void setMessage(String message, boolean confirm){
        yesSelected = true;
        hasChoice = confirm;
        
        lines = TextRenderer.wrap(message, width - 10);
        // Centres the text block plus two line heights kept for the buttons: with screen height
        // 208, a 40-pixel block and 12-pixel lines, y = 104 - (64 >> 1) = 72.
        y = ((Display2.screenHeight >> 1) - ((TextRenderer.getBlockHeight(lines) + 2 * TextRenderer.getLineHeight()) >> 1));
        buttonY = y + lines.length * TextRenderer.getLineHeight() + 10 + 2;
        height = buttonY + TextRenderer.getLineHeight() + 5 - y;
    }
    
    public final boolean isYes(){
        // A plain message never reports yes, whatever yesSelected holds.
        return hasChoice ? yesSelected : false;
    }
    
    public final void selectYes(){
        if (!yesSelected && hasChoice) yesSelected = true;
    }
    public final void selectNo(){
        if (yesSelected && hasChoice) yesSelected = false;
    }
    
    public final void draw(){
        UiTheme.fillDimPattern();
        UiTheme.drawPanel("", x, y, width, height, true);
        TextRenderer.drawText(lines, x + 5, y + 10, 0);
        Display2.graphics.setColor(UiTheme.highlightColor);
        
        if (hasChoice){
            TextRenderer.drawText(Display2.texts.getString(45), x + width / 3, buttonY, yesSelected ? 0 : 1, 24);
            TextRenderer.drawText(Display2.texts.getString(46), x + width - width / 3, buttonY, yesSelected ? 1 : 0, 24);
            // The frame is centred under the chosen label, 2 pixels wider on each side and 10
            // high.
            if (yesSelected) Display2.graphics.drawRect(x + width / 3 - 2 - TextRenderer.stringWidth(Display2.texts.getString(45)) / 2, buttonY, 
                    TextRenderer.stringWidth(Display2.texts.getString(45)) + 4, 10);
            else Display2.graphics.drawRect(x + width - width / 3 - 2 - TextRenderer.stringWidth(Display2.texts.getString(46)) / 2, buttonY, 
                    TextRenderer.stringWidth(Display2.texts.getString(46)) + 4, 10);
        } else {
            TextRenderer.drawText("OK", x + width / 2 - TextRenderer.stringWidth("OK") / 2, buttonY, 0);
            Display2.graphics.drawRect(x + width / 2 - 2 - TextRenderer.stringWidth("OK") / 2, buttonY, TextRenderer.stringWidth("OK") + 4, 10);
        }
    }
}
