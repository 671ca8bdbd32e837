/*
 * Modal panel announcing a medal. setMedal loads the medal image, wraps the medal's name to sit
 * beside it and a description under it, fills the medal's threshold into the description, and
 * centres the box vertically. draw then paints it, so setMedal must come first.
 */
import javax.microedition.lcdui.Image;

public final class MedalDialog {
    private int x;
    private int y;
    private int width;
    private int height;
    
    private String[] nameLines;
    private String[] descLines;
    private int okY;
    
    private Image medalImage;
    
    public MedalDialog(int x, int y, int w){
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = Display2.screenWidth / 2;
    }
    public MedalDialog(){
        this(10, Display2.screenHeight / 2, Display2.screenWidth - 20);
    }
    
    public final void setMedal(int type, int medal){
        medalImage = ResourceLoader.loadImage("/data/interface/medal_" + medal + ".png");
        // The name is wrapped 13 + 4 pixels narrower than the description, leaving room for the
        // image drawn to its left.
        nameLines = TextRenderer.wrap(Display2.texts.getString(Constants.statementIdPairs[type][0]), width - 10 - 13 - 4);
        // Medal numbers start at 1, so medal 1 reads thresholds[type][0].
        descLines = TextRenderer.wrap(GameState2.formatMessage(Display2.texts.getString(Constants.statementIdPairs[type][1]),
            "" + Stats.thresholds[type][medal - 1]), width - 10);
        
        // The extra 16 + 4 pixels reserve the image and name row above the description.
        y = ((Display2.screenHeight >> 1) - ((TextRenderer.getBlockHeight(descLines) + 16 + 4 + 2 * TextRenderer.getLineHeight()) >> 1));
        okY = y + descLines.length * TextRenderer.getLineHeight() + 16 + 4 + 10 + 2;
        height = okY + TextRenderer.getLineHeight() + 5 - y;
    }
    
    public final void draw(){
        UiTheme.fillDimPattern();
        UiTheme.drawPanel(Display2.texts.getString(163), x, y, width, height, true);
        
        Display2.graphics.drawImage(medalImage, x + 5, y + 10 + 2, 0);
        TextRenderer.drawText(nameLines, x + 5 + 13 + 4, y + 10 + 2, 1);
        TextRenderer.drawText(descLines, x + 5, y + 16 + 2 + 10, 0);
        
        Display2.graphics.setColor(UiTheme.highlightColor);
        TextRenderer.drawText("OK", x + width / 2 - TextRenderer.stringWidth("OK") / 2, okY, 0);
        Display2.graphics.drawRect(x + width / 2 - 2 - TextRenderer.stringWidth("OK") / 2, okY, TextRenderer.stringWidth("OK") + 4, 10);
    }
}
