import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Portraits: blank placeholders for the faces of mission givers, the start prompt's preview and
 * the player's saved avatar. A face's data (Sizes.byteCount bytes) is kept as it is; every face is
 * drawn as one flat-coloured square, iconWidth x iconHeight as an icon and portraitWidth x
 * portraitHeight as a portrait (also the size of the avatar images that saves store as pixels).
 */
public final class Sizes
{
	/** Bytes of one face's data. */
	public static final int byteCount = 6;
	public static final int iconWidth = 24;
	public static final int iconHeight = 24;
	public static final int portraitWidth = 48;
	/** Height of the portrait box. */
	public static final int portraitHeight = 48;
	/** Size of a portrait image. */
	public static final int width = portraitWidth;
	public static final int height = portraitHeight;

	/**
	 * Each image is made once on first use and shared by every face. Drawing never reads the face
	 * data.
	 */
	private static Image iconImage;
	private static Image portraitImage;

	private Sizes()
	{
	}

	/**
	 * Draws the icon of data (nothing for null).
	 */
	public static void drawIcon(byte[] data, int x, int y, int anchor)
	{
		if (data != null)
		{
			// Makes the image before it is drawn.
			setIcon(data);
			Display2.graphics.drawImage(iconImage, x, y, anchor);
		}
	}

	/**
	 * Draws the portrait of data (nothing for null).
	 */
	public static void drawImage(byte[] data, int x, int y, int anchor)
	{
		if (data != null)
		{
			setPortrait(data);
			Display2.graphics.drawImage(portraitImage, x, y, anchor);
		}
	}

	/**
	 * Makes the portrait ready ahead of drawImage.
	 */
	public static void setPortrait(byte[] data)
	{
		// The data is not read; the same portrait image serves every face.
		if (portraitImage == null)
		{
			portraitImage = createImage(portraitWidth, portraitHeight);
		}
	}

	/**
	 * Makes the icon ready ahead of drawIcon.
	 */
	public static void setIcon(byte[] data)
	{
		if (iconImage == null)
		{
			iconImage = createImage(iconWidth, iconHeight);
		}
	}

	/**
	 * A new face's data.
	 */
	public static byte[] getData(boolean male, boolean remote)
	{
		// male and remote are not read. Each call returns a new array of byteCount bytes.
		return new byte[byteCount];
	}

	/**
	 * The default avatar, a portrait-sized image.
	 */
	public static Image createAvatar(boolean male, int seed)
	{
		// male and seed are not read. Each call makes a new image that is not shared with the
		// portrait image.
		return createImage(portraitWidth, portraitHeight);
	}

	private static Image createImage(int width, int height)
	{
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		// The fill covers the whole image, so every face shows as one flat square of
		// UiTheme.midColor.
		g.setColor(UiTheme.midColor);
		g.fillRect(0, 0, width, height);
		return image;
	}
}
