import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font drawn from one glyph image, the engine behind TextRenderer.
 *
 * Glyph image layout (loaded through ResourceLoader.loadImage, so stored byte-swapped like every
 * interface image):
 * - a fixed grid of 16 columns by 6 rows of equal cells; cell width = image width / 16, cell
 *   height = image height / 6 (e.g. a 128 x 72 image has 8 x 12 cells);
 * - cell (column c, row r) holds the character with code 32 + r * 16 + c, so row 0 is
 *   " !"#$%&'()*+,-./", row 1 "0123456789:;<=>?", row 2 "@A".."O", row 3 "P".."_", row 4 "`a".."o"
 *   and row 5 "p".."~" plus cell 127, the glyph drawn for any character outside 32..126;
 * - glyphs are drawn white (or in any single colour) on a transparent background, top-left aligned
 *   in their cell; the top (cell height * 3 / 4) pixels are above the baseline (the ascent).
 * Each glyph advances by its inked width plus one pixel of gap: the width is measured once from
 * the image (the rightmost column holding a non-transparent pixel, + 1). A cell without ink (the
 * space) advances by half a cell. Characters below 32 (line breaks, tabs) draw nothing and take no
 * width.
 *
 * setColor tints: the glyph pixels' colour channels are multiplied by the colour (so white glyphs
 * take the colour exactly), keeping their transparency; the tinted copy is built when the colour
 * is set.
 * A shadow, when set, is the same glyph in the shadow colour drawn one pixel (plus depth) right of
 * and below each glyph, before it.
 */
public final class BitmapFont
{
	private static final int COLUMNS = 16;
	private static final int ROWS = 6;
	private static final int FIRST_CHAR = 32;
	/**
	 * Every character from 127 up is drawn with this last cell, index 95.
	 */
	private static final int UNKNOWN_CHAR = 127;

	/** Pixels above the baseline. */
	public int ascent;
	/** Vertical distance between two lines of text; setSpacing changes it. */
	public int lineHeight;

	private final Graphics graphics;
	private final Image sourceImage;
	private Image image;
	private Image shadowImage;
	private final int cellWidth;
	private final int cellHeight;
	private final int[] advances = new int[COLUMNS * ROWS];
	/**
	 * White is the untinted source image.
	 */
	private int color = 0xffffffff;
	private int shadowColor;
	private int shadowDepth;
	private boolean shadow;

	public BitmapFont(String imagePath, Graphics g)
	{
		graphics = g;
		sourceImage = ResourceLoader.loadImage(imagePath);
		image = sourceImage;
		cellWidth = sourceImage.getWidth() / COLUMNS;
		cellHeight = sourceImage.getHeight() / ROWS;
		// For example, 12 pixel cells give an ascent of 9.
		ascent = cellHeight * 3 / 4;
		lineHeight = cellHeight;
		measureGlyphs();
	}

	/**
	 * Fills advances from the ink of each cell.
	 */
	private void measureGlyphs()
	{
		int width = sourceImage.getWidth();
		// This buffer holds one band of cells: the full image width by one cell height.
		int[] pixels = new int[width * cellHeight];
		for (int row = 0; row < ROWS; row++)
		{
			sourceImage.getRGB(pixels, 0, width, 0, row * cellHeight, width, cellHeight);
			for (int column = 0; column < COLUMNS; column++)
			{
				int inked = 0;
				for (int x = 0; x < cellWidth; x++)
				{
					// The break only leaves the column scan; x goes on, so inked ends one past the
					// rightmost inked column.
					for (int y = 0; y < cellHeight; y++)
					{
						// Only alpha is tested, so the colour of transparent pixels does not count
						// as ink.
						if ((pixels[y * width + column * cellWidth + x] & 0xff000000) != 0)
						{
							inked = x + 1;
							break;
						}
					}
				}
				// Ink in columns 0 to 4 gives 5 + 1 = 6. An empty cell 8 wide gives 4. max keeps a
				// cell narrower than 2 from taking 0.
				advances[row * COLUMNS + column] = inked > 0 ? inked + 1 : Math.max(1, cellWidth / 2);
			}
		}
	}

	/**
	 * The cell index of a character, or -1 for characters that draw nothing.
	 */
	private static int glyphIndex(char c)
	{
		if (c < FIRST_CHAR)
		{
			return -1;
		}
		if (c >= UNKNOWN_CHAR)
		{
			c = (char) UNKNOWN_CHAR;
		}
		return c - FIRST_CHAR;
	}

	/**
	 * Draws text with its top-left corner at x, y.
	 */
	public void drawString(String text, int x, int y)
	{
		if (shadow)
		{
			// The shadow is drawn first, so the glyph covers it.
			drawGlyphs(shadowImage, text, x + 1 + shadowDepth, y + 1 + shadowDepth);
		}
		drawGlyphs(image, text, x, y);
	}

	private void drawGlyphs(Image glyphs, String text, int x, int y)
	{
		for (int i = 0; i < text.length(); i++)
		{
			int glyph = glyphIndex(text.charAt(i));
			if (glyph >= 0)
			{
				graphics.drawRegion(glyphs, (glyph % COLUMNS) * cellWidth, (glyph / COLUMNS) * cellHeight, cellWidth, cellHeight,
						Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
				x += advances[glyph];
			}
		}
	}

	/**
	 * Draws text so that it ends at x.
	 */
	public void drawStringRight(String text, int x, int y)
	{
		drawString(text, x - stringWidth(text), y);
	}

	/**
	 * Draws text right-aligned at x, leaving out trailing spaces and line breaks.
	 */
	public void drawStringAligned(String text, int x, int y)
	{
		int end = text.length();
		// Everything at or below ' ' is dropped, which covers spaces and control characters.
		while (end > 0 && text.charAt(end - 1) <= ' ')
		{
			end--;
		}
		// The same range is measured and drawn, so the last visible glyph ends at x.
		drawString(text.substring(0, end), x - substringWidth(text, 0, end), y);
	}

	/**
	 * Fills a rectangle in the font's colour.
	 */
	public void fillRect(int x, int y, int width, int height)
	{
		// Graphics takes RGB here, so the alpha is dropped.
		graphics.setColor(color & 0xffffff);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Sets the glyph colour (0xAARRGGBB).
	 */
	public void setColor(int argb)
	{
		color = argb;
		// White reuses the source without building a copy. Widths always come from the source, so
		// tinting never changes them.
		image = argb == 0xffffffff ? sourceImage : tint(argb);
	}

	/**
	 * Draws a shadow in the colour 0xRRGGBB under the text from now on, depth extra pixels beyond
	 * the one-pixel offset.
	 */
	public void setShadow(int rgb, int depth)
	{
		shadowColor = 0xff000000 | rgb;
		shadowDepth = depth;
		shadowImage = tint(shadowColor);
		shadow = true;
	}

	/**
	 * Sets the line height.
	 */
	public void setSpacing(int spacing)
	{
		lineHeight = spacing;
	}

	public int stringWidth(String text)
	{
		return substringWidth(text, 0, text.length());
	}

	/**
	 * Width of the characters from start (inclusive) to end (exclusive).
	 */
	public int substringWidth(String text, int start, int end)
	{
		int width = 0;
		for (int i = start; i < end; i++)
		{
			int glyph = glyphIndex(text.charAt(i));
			if (glyph >= 0)
			{
				width += advances[glyph];
			}
		}
		return width;
	}

	private Image tint(int argb)
	{
		int width = sourceImage.getWidth();
		int height = sourceImage.getHeight();
		int[] pixels = new int[width * height];
		sourceImage.getRGB(pixels, 0, width, 0, 0, width, height);
		int a = (argb >>> 24) & 0xff;
		int r = (argb >> 16) & 0xff;
		int g = (argb >> 8) & 0xff;
		int b = argb & 0xff;
		for (int i = 0; i < pixels.length; i++)
		{
			int p = pixels[i];
			// Each channel is scaled by colour / 255. For example, a channel of 255 tinted with
			// 128 becomes 128. The glyph's alpha is scaled too.
			pixels[i] = ((((p >>> 24) & 0xff) * a / 255) << 24)
					| ((((p >> 16) & 0xff) * r / 255) << 16)
					| ((((p >> 8) & 0xff) * g / 255) << 8)
					| ((p & 0xff) * b / 255);
		}
		// Passing true keeps the alpha, so the background stays transparent.
		return Image.createRGBImage(pixels, width, height, true);
	}
}
