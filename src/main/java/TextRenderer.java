/*
 * Keeps a growable array of bitmap fonts built against one Graphics, plus a current font index
 * shared by all static calls. setGraphics must come before loadFont, which silently does nothing
 * without it. loadFont must come before any other call, since they index the array. The indexed
 * drawing calls select the current font, and the unindexed ones use the last selection. These
 * include drawString, stringWidth, getLineHeight and wrap, so wrap measures in whichever font was
 * drawn last.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	/**
	 * Index order matches loadFont call order.
	 */
	private static BitmapFont[] fonts;
	private static Graphics graphics;
	/**
	 * Set by any indexed drawing call with a valid index. Unindexed calls use it without a range
	 * check.
	 */
	private static int currentFont;

	/**
	 * Until loadFont runs again, fonts is null and every call here that indexes it fails.
	 */
	public static final void releaseFonts()
	{
		fonts = null;
		System.gc();
	}

	public static final void setGraphics(Graphics g)
	{
		graphics = g;
	}

	/**
	 * Grows the array by one and copies the old entries, so the third font loaded gets index 2.
	 */
	public static final void loadFont(String fontImageName)
	{
		if(graphics != null)
		{
			if(fonts == null)
			{
				fonts = new BitmapFont[1];
				fonts[0] = new BitmapFont(fontImageName, graphics);
			} else {
				BitmapFont[] newFonts = new BitmapFont[fonts.length + 1];
				System.arraycopy(fonts, 0, newFonts, 0, fonts.length);
				newFonts[fonts.length] = new BitmapFont(fontImageName, graphics);
				fonts = newFonts;
			}
		}
	}

	public static final void drawText(String text, int x, int y, int fontIndex, int anchor)
	{
		// An out-of-range index draws nothing and leaves the current font unchanged.
		if(fontIndex >= 0 && fontIndex < fonts.length)
		{			
			currentFont = fontIndex;
			// Anchor bits: 8 centres horizontally, 4 centres vertically, 0x20 aligns to the bottom
			if((anchor & 8) != 0)
			{
				x -= fonts[currentFont].stringWidth(text) >> 1;
			}			
			if((anchor & 4) != 0)
			{
				// Bit 4 wins over 0x20 when both are set. For example, a line height of 12 moves y
				// up 6 under bit 4 and 12 under 0x20.
				y -= fonts[currentFont].lineHeight >> 1;
			} else if((anchor & 0x20) != 0)
			{
				y -= fonts[currentFont].lineHeight;
			}

			// Bit 2 switches to drawStringRight and combines freely with the centering shifts
			// above.
			if((anchor & 2) != 0)
			{
				fonts[currentFont].drawStringRight(text, x, y);
			} else {
				fonts[currentFont].drawString(text, x, y);
			}			
		}
	}

	public static final void drawString(String text, int x, int y)
	{
		fonts[currentFont].drawString(text, x, y);
	}

	public static final void drawText(String text, int x, int y, int fontIndex)
	{
		if(fontIndex >= 0 && fontIndex < fonts.length)
		{
			currentFont = fontIndex;
			fonts[currentFont].drawString(text, x, y);
		}
	}

	public static final void drawText(String[] lines, int x, int y, int fontIndex, int alignment)
	{
		drawStringLinesRange(lines, x, y, fontIndex, alignment, 0, lines.length - 1);
	}

	public static final void drawStringLinesRange(String[] lines, int x, int y, int fontIndex, int alignment, int rangeStart, int rangeEnd)
	{
		int end = (rangeEnd <= lines.length - 1) ? rangeEnd : lines.length - 1;
		int start = (rangeStart <= end) ? rangeStart : end;

		if(fontIndex >= 0 && fontIndex < fonts.length)
		{
			currentFont = fontIndex;

			int i;
			// 1 draws from x, 2 uses drawStringAligned, and 3 centres each line on x; any other
			// value draws nothing.
			switch(alignment)
			{
				case 1:
					for(i = start; i < end + 1; i++)
					{
						fonts[currentFont].drawString(lines[i], x, y + (i - start) * getLineHeight());
					}
					break;
				case 2:
					for(i = start; i < end + 1; i++)
					{
						fonts[currentFont].drawStringAligned(lines[i], x, y + (i - start) * getLineHeight());
					}
					break;
				case 3:
					for(i = start; i < end + 1; i++)
					{
						// The width comes from the current font, which was just set to fontIndex.
						fonts[currentFont].drawString(lines[i], x - (stringWidth(lines[i]) >> 1), y + (i - start) * getLineHeight());
					}
					break;
			}
		}
	}

	public static final void drawText(String[] lines, int x, int y, int fontId)
	{
		if(fontId >= 0 && fontId < fonts.length)
		{
			currentFont = fontId;
			for(int i = 0; i < lines.length; i++)
			{
				fonts[currentFont].drawString(lines[i], x, y + i * getLineHeight());
			}
		}
	}

	public static final void fillRectInFont(int x, int y, int w, int h, int fontId)
	{
		if(fontId >= 0 && fontId < fonts.length)
		{
			// Uses the given font without changing the current one.
			fonts[fontId].fillRect(x, y, w, h);
		}
	}

	public static final int stringWidth(String text)
	{
		return fonts[currentFont].stringWidth(text);
	}

	public static final int measureAt(String text, int startIndex, int endIndex)
	{
		// Width of the characters from startIndex up to endIndex in the current font.
		return fonts[currentFont].substringWidth(text, startIndex, endIndex);
	}

	public static final void setColor(int color)
	{
		fonts[currentFont].setColor(color);
	}

	public static final void setFontColor(int color, int fontId)
	{
		if(fontId >= 0 && fontId < fonts.length)
		{
			fonts[fontId].setColor(color);
		}
	}

	public static final int getLineHeight()
	{
		return fonts[currentFont].lineHeight;
	}

	public static final int getAscent()
	{
		return fonts[currentFont].ascent;
	}

	public static final void setSize(int spacing)
	{
		fonts[currentFont].setSpacing(spacing);
	}

	public static final int getBlockHeight(String[] lines)
	{
		return fonts[currentFont].lineHeight * lines.length;
	}

	public static final void setFontSize(int spacing, int fontId)
	{
		if(fontId >= 0 && fontId < fonts.length)
		{
			fonts[fontId].setSpacing(spacing);
		}
	}

	public static final String[] wrap(String text, int maxWidth)
	{
		if(text == null)
			return null;

		int finalLength = 0;

		String[] lines = null;
		String remaining = text;

		// The trailing newline makes wrapLine end the last piece there.
		remaining = new StringBuffer().append(remaining).append("\n").toString();

		// First pass counts the lines, second pass fills them
		String wrapped;
		// Each step advances by the untrimmed piece length, so the count matches the second pass
		// exactly. Empty text yields one empty line.
		for(int i = 0; i < remaining.length(); i += wrapped.length())
		{
			wrapped = wrapLine(remaining.substring(i, remaining.length()), maxWidth, false);
			finalLength++;
		}

		lines = new String[finalLength];
		int charOffset = 0;
		for(int i = 0; i < finalLength; i++)
		{
			lines[i] = wrapLine(remaining.substring(charOffset, remaining.length()), maxWidth, false);
			charOffset += lines[i].length();
			// Trimming happens only after the offset is advanced, so spaces and newlines are
			// skipped.
			lines[i] = lines[i].trim();
		}

		return lines;
	}

	/**
	 * Returns the first piece of text, always from index 0, because currentBreak stays 0. The
	 * piece ends just after a newline or carriage return, or at the point where the width reaches
	 * maxWidth. The width starts at half the ascent and adds each character's width.
	 */
	public static final String wrapLine(String text, int maxWidth, boolean forceBreak)
	{
		if(text == null)
			return null;

		int lastBreak = 0;
		int currentBreak = 0;
		int textWidth = getAscent() >> 1;

		int remainingLen = 0;
		int textLen = 0;

		for(int i = 0; i < text.length(); i++)
		{
			if(forceBreak || text.charAt(i) == ' ')
			{
				lastBreak = i;
			}

			textWidth += measureAt(text, i, i + 1);
			if(textWidth >= maxWidth)
			{
				// For "ab cd" overflowing at 'c', the last space is at 2, so "ab " is returned.
				// With no earlier space, the cut includes the overflowing character; forceBreak
				// makes every index a break.
				if(currentBreak < lastBreak)
				{
					return text.substring(currentBreak, lastBreak + 1);
				}
				return text.substring(currentBreak, i + 1); 
			}

			if(text.charAt(i) == '\n' || text.charAt(i) == '\r')
				return text.substring(currentBreak, i + 1);
		}

		if(currentBreak < text.length())
			return text.substring(currentBreak, text.length());
		else
			return "";
	}

	/**
	 * Width of the widest of the lines in the current font.
	 */
	public static final int maxWidth(String[] lines)
	{
		int max = 0;
		for(int i = 0; i < lines.length; i++)
		{
			int width = stringWidth(lines[i]);
			if(width > max)
				max = width;
		}
		return max;
	}

	/**
	 * Gives a font a drop shadow of the colour red, green, blue (0-255 each), offset one pixel
	 * right and down plus depth pixels.
	 */
	public static final void setShadow(int red, int green, int blue, int depth, int fontId)
	{
		if(fontId >= 0 && fontId < fonts.length)
		{
			// Packs the channels into one RGB value; for example, 255, 128, 0 gives 0xFF8000.
			fonts[fontId].setShadow((red << 16) | (green << 8) | blue, depth);
		}
	}

}
