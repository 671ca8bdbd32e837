/*
 * Provides a clipped, scrollable text panel that can also show a header, an icon with a wrapped
 * label beside it, and a thumbnail with a count and item name. setText wraps the text and stores
 * the block height plus textY in textWidth. It also sets overflow when that exceeds height, and
 * the scroll-bar thumb length. setIconAndLabel and setThumbnail push textY down, then rerun
 * setText so the body starts below them. scrollUp and scrollDown keep scrollOffset between
 * -(textWidth - height) and 0, and paint draws every part shifted by that offset.
 */
import javax.microedition.lcdui.Image;

public final class ListItem {

    public int x;
    public int y;
    public int width;
    public int height;
    public int scrollOffset;
    public String[] wrappedLines;
    public int textWidth;
    public boolean overflow;
    public int scrollRange;
    public int lineGap;
    public String text;
    public String[] header;
    public byte[] iconBytes;
    public Image icon;
    public boolean iconOnLeft;
    public String[] subtitle;
    public int textY;
    public Image thumbnail;
    public int quantity;
    public int itemIndex;
    public boolean alignRight;
    public int lineCount;

    public ListItem(int x, int y, int width, int height, String text) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        scrollOffset = 0;

        if (text != null) {
            setText(text);
        }

        alignRight = false;
        lineCount = 0;
    }

    public final void resetScroll() {
        scrollOffset = 0;
    }

    public final void setText(String text) {
        this.text = text;

        if (iconBytes == null && icon == null) {
            // textY resets only when no icon is set, so the offset from setIconAndLabel survives a
            // later setText.
            textY = 0;
        }

        if (text == null) {
            return;
        }

        if (header != null) {
            // With a header, the body moves down by lineGap on each setText call.
            textY += lineGap;
        }

        // The first wrap uses the full width plus 5. An overflowing text is wrapped again
        // narrower, so the block height must be measured again after that.
        wrappedLines = TextRenderer.wrap(text, width + 5);
        textWidth = TextRenderer.getBlockHeight(wrappedLines) + textY;
        overflow = textWidth > height;

        // Re-wrap narrower to leave room for the scroll bar
        if (overflow) {
            wrappedLines = TextRenderer.wrap(text, width - 3);
            textWidth = TextRenderer.getBlockHeight(wrappedLines) + textY;
            // The thumb length is proportional to the visible share. For example, height 100 and
            // textWidth 250 give 0.4 * 100 - 1 = 39.
            scrollRange = (int) ((float) height / textWidth * height) - 1;
        }
    }

    public final void setIcon(byte[] iconBytes, String label, boolean iconOnLeft) {
        setIconAndLabel(iconBytes, null, label, iconOnLeft);
    }

    public final void setIconAndLabel(byte[] iconBytes, Image icon, String label, boolean iconOnLeft) {
        this.iconBytes = iconBytes;
        this.icon = icon;
        this.iconOnLeft = iconOnLeft;
        subtitle = TextRenderer.wrap(label, width - Sizes.iconWidth - 2);
        textY = Sizes.iconHeight + 4;
        setText(text);
    }

    public final void setThumbnail(Image thumbnail, int quantity, int itemIndex) {
        this.thumbnail = thumbnail;
        this.quantity = quantity;
        this.itemIndex = itemIndex;
        // The shift adds to textY, so each call moves the body another 22 down.
        textY += 22;
        setText(text);
    }

    public final void scrollUp(int delta) {
        if (textWidth > height) {
            // Integer division ignores deltas under 10. The floor is the overflow amount; for
            // example, textWidth 250 and height 100 allow offsets down to -150.
            scrollOffset -= delta / 10;

            if (scrollOffset < -(textWidth - height)) {
                scrollOffset = -(textWidth - height);
            }
        }
    }

    public final void scrollDown(int delta) {
        // No overflow check is needed here, because the clamp to 0 alone keeps a non-overflowing
        // text at its top.
        scrollOffset += delta / 10;

        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
    }

    public final void paint() {
        Display2.graphics.setColor(UiTheme.highlightColor);
        Display2.graphics.setClip(x, y, width, height);

        if (header != null) {
            TextRenderer.drawText(header, x, y + scrollOffset, 0);
        }

        if (iconBytes != null || icon != null) {
            Display2.graphics.drawRect(iconOnLeft ? x : x + width - Sizes.iconWidth - 4, y + scrollOffset + lineGap, Sizes.iconWidth + 1, Sizes.iconHeight + 1);
        }

        if (iconBytes != null) {
            Sizes.drawIcon(iconBytes, iconOnLeft ? x + 1 : x + width - Sizes.iconWidth - 3, y + scrollOffset + 1 + lineGap, 0);
        } else if (icon != null) {
            Display2.graphics.drawImage(icon, iconOnLeft ? x + 1 : x + width - Sizes.iconWidth - 3, y + scrollOffset + 1 + lineGap, 0);
        }

        if (subtitle != null) {
            TextRenderer.drawText(subtitle, iconOnLeft ? x + Sizes.iconWidth + 6 : x + width - Sizes.iconWidth - 8, y + scrollOffset + lineGap, 0, iconOnLeft ? 1 : 2);
        }

        if (thumbnail != null) {
            Display2.graphics.drawImage(thumbnail, x + 1, y + scrollOffset + 1 + lineGap + Sizes.iconHeight + 4, 0);
            // The count prefix appears only for a positive quantity. For example, 3 gives "3t "
            // before the looked-up item name.
            String prefix = quantity > 0 ? new StringBuffer().append(quantity).append("t ").toString() : "";
            String label = new StringBuffer().append(prefix).append(Display2.texts.getString(Constants.pairsB[itemIndex][0])).toString();
            TextRenderer.drawString(label, x + 23, y + scrollOffset + 1 + lineGap + Sizes.iconHeight + 7);
        }

        if (wrappedLines != null) {
            if (alignRight) {
                TextRenderer.drawText(wrappedLines, x + width - 3, y + scrollOffset + textY + lineGap, lineCount, 2);
            } else {
                TextRenderer.drawText(wrappedLines, x, y + scrollOffset + textY + lineGap, lineCount);
            }
        }

        // The full-screen clip is restored before the scroll bar because the bar sits at x +
        // width, outside the panel clip.
        Display2.graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);

        // Scroll bar with its thumb
        if (overflow) {
            Display2.graphics.drawLine(x + width, y, x + width, y + height - 4);
            Display2.graphics.drawLine(x + width - 1, y + 1, x + width + 1, y + 1);
            Display2.graphics.drawLine(x + width - 1, y + height - 5, x + width + 1, y + height - 5);

            // While blinking, the thumb is drawn grey; the highlight colour is restored right
            // after the fill.
            if (UiTheme.isBlinkOn()) {
                Display2.graphics.setColor(192, 192, 192);
            }

            // scrollOffset is zero or negative, so the thumb moves down as the text scrolls. For
            // example, offset -150, textWidth 250 and height 100 give 0.6 * 93 = 55, placing the
            // thumb at y + 57.
            Display2.graphics.fillRect(x + width - 1, y + 2 - (int) ((float) scrollOffset / textWidth * (height - 7)), 3, scrollRange);
            Display2.graphics.setColor(UiTheme.highlightColor);
        }
    }
}
