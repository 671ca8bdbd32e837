import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Portraits: faces drawn from a few packed bytes (CargoCatalog.packedRecords, mission givers'
 * ShipInfo.data and the player's saved avatar data, Sizes.byteCount bytes each).
 *
 * Packed format, byteCount = 6 bytes, each read as v = byte & 0xff:
 * <pre>
 *  0  head:   v == 0xff is a machine face (a screen, as M.A.I.); otherwise skin tone = v & 3
 *             (light, tan, brown, dark) and head shape = (v >> 2) & 3 (narrow, oval, wide, square)
 *  1  hair:   style = (v >> 4) & 7 (bald, shaved, crew cut, long, medium, short, crest, bun),
 *             fringe length = v & 3
 *  2  colour: hair colour = v & 15, an index into HAIR_COLORS (on a machine face: the screen glow)
 *  3  eyes:   eye colour = v & 3 (brown, blue, green, grey), brow slant = (v >> 2) & 3
 *  4  mouth:  mouth = v & 3 (straight, smile, wide, frown), nose = (v >> 2) & 3,
 *             chin = (v >> 4) & 3 (round, pointed, square, broad)
 *  5  extra:  v == 0xff none, otherwise v & 3: headset, glasses, eye patch, full beard
 * </pre>
 * Any byte values give a face. A face is drawn on a 24 x 24 grid: at 1 pixel per cell as an icon
 * (iconWidth x iconHeight) and at 2 pixels per cell as a portrait (portraitWidth x boxWidth, which
 * is also the width x height of the avatar images that saves store as pixels).
 */
public final class Sizes
{
	/** Bytes of one packed face. */
	public static final int byteCount = 6;
	public static final int iconWidth = 24;
	public static final int iconHeight = 24;
	public static final int portraitWidth = 48;
	/** Height of the portrait box. */
	public static final int boxWidth = 48;
	/** Size of a portrait image. */
	public static final int width = portraitWidth;
	public static final int height = boxWidth;

	private static final int GRID = 24;

	private static final int[] SKIN_COLORS = { 0xf2c8a0, 0xdca272, 0xac6e46, 0x6e4228 };
	private static final int[] HAIR_COLORS = { 0x1a1410, 0x3b2416, 0x5c3a1e, 0x7a4420, 0x8a3a1a, 0xb0582a, 0xc8702c, 0x9c7a44,
			0xd8b860, 0xede0b0, 0x8c8c8c, 0xc0c0c0, 0xf0f0f0, 0x202838, 0x3050a0, 0x3c8040 };
	private static final int[] EYE_COLORS = { 0x5a3414, 0x3a6ed0, 0x3c8a40, 0x707880 };
	private static final int CLOTHES_COLOR = 0x2a3a4a;

	private static byte[] iconData;
	private static Image iconImage;
	private static byte[] portraitData;
	private static Image portraitImage;

	private Sizes()
	{
	}

	/**
	 * Draws the icon-sized face of data (nothing for null).
	 */
	public static void drawIcon(byte[] data, int x, int y, int anchor)
	{
		if (data == null)
		{
			return;
		}
		if (data != iconData)
		{
			setIcon(data);
		}
		Display2.graphics.drawImage(iconImage, x, y, anchor);
	}

	/**
	 * Draws the portrait-sized face of data (nothing for null).
	 */
	public static void drawImage(byte[] data, int x, int y, int anchor)
	{
		if (data == null)
		{
			return;
		}
		if (data != portraitData)
		{
			setPortrait(data);
		}
		Display2.graphics.drawImage(portraitImage, x, y, anchor);
	}

	/**
	 * Builds the portrait of data ahead of drawImage; it is kept until another face is set.
	 */
	public static void setPortrait(byte[] data)
	{
		portraitData = data;
		portraitImage = data == null ? null : createImage(data, 2);
	}

	/**
	 * Builds the icon of data ahead of drawIcon; it is kept until another face is set.
	 */
	public static void setIcon(byte[] data)
	{
		iconData = data;
		iconImage = data == null ? null : createImage(data, 1);
	}

	/**
	 * A random face: male or female hair and facial hair; a remote face wears an eye patch more
	 * often.
	 */
	public static byte[] getData(boolean male, boolean remote)
	{
		return generate(male, remote, Display2.random);
	}

	/**
	 * The default avatar, a portrait-sized image of the face that seed gives (the same face for
	 * the same arguments).
	 */
	public static Image createMission(boolean male, int seed)
	{
		return createImage(generate(male, false, new Random(seed)), 2);
	}

	private static byte[] generate(boolean male, boolean remote, Random random)
	{
		byte[] data = new byte[byteCount];
		data[0] = (byte) (0x40 | (random.nextInt(4) << 2) | random.nextInt(4));
		// Male styles: bald, shaved, crew cut, medium, short, crest; female: long, medium, bun.
		int[] styles = male ? new int[] { 0, 1, 2, 4, 5, 5, 6 } : new int[] { 3, 3, 4, 7 };
		data[1] = (byte) ((styles[random.nextInt(styles.length)] << 4) | random.nextInt(4));
		// Mostly natural colours; the last three (blue-black, blue, green) are rare.
		data[2] = (byte) (0x40 | (random.nextInt(8) == 0 ? 13 + random.nextInt(3) : random.nextInt(13)));
		data[3] = (byte) random.nextInt(16);
		data[4] = (byte) random.nextInt(64);
		int extra = -1;
		if (male && random.nextInt(4) == 0)
		{
			extra = 3;
		} else if (remote && random.nextInt(3) == 0)
		{
			extra = 2;
		} else if (random.nextInt(6) == 0)
		{
			extra = 1;
		}
		data[5] = (byte) extra;
		return data;
	}

	private static Image createImage(byte[] data, int scale)
	{
		Image image = Image.createImage(GRID * scale, GRID * scale);
		Graphics g = image.getGraphics();
		g.setColor(UiTheme.darkColor);
		g.fillRect(0, 0, GRID * scale, GRID * scale);
		if ((data[0] & 0xff) == 0xff)
		{
			drawMachine(g, scale, data);
		} else
		{
			drawHuman(g, scale, data);
		}
		return image;
	}

	private static void rect(Graphics g, int s, int x, int y, int w, int h)
	{
		g.fillRect(x * s, y * s, w * s, h * s);
	}

	private static void oval(Graphics g, int s, int x, int y, int w, int h)
	{
		g.fillArc(x * s, y * s, w * s, h * s, 0, 360);
	}

	private static void drawMachine(Graphics g, int s, byte[] data)
	{
		int glow = HAIR_COLORS[data[2] & 15];
		g.setColor(0x5a6878);
		g.fillRoundRect(3 * s, 4 * s, 18 * s, 16 * s, 4 * s, 4 * s);
		g.setColor(0x101820);
		rect(g, s, 5, 6, 14, 11);
		g.setColor(glow);
		// Eyes and a scan line for the mouth, with the eye colour as the scan line.
		rect(g, s, 7, 9, 3, 2);
		rect(g, s, 14, 9, 3, 2);
		g.setColor(EYE_COLORS[data[3] & 3]);
		for (int x = 7; x < 17; x += 2)
		{
			rect(g, s, x, 13 + ((x >> 1) & 1), 2, 1);
		}
		g.setColor(0x5a6878);
		rect(g, s, 10, 20, 4, 2);
		rect(g, s, 5, 22, 14, 2);
		drawExtra(g, s, data, 0x5a6878);
	}

	private static void drawHuman(Graphics g, int s, byte[] data)
	{
		int skin = SKIN_COLORS[data[0] & 3];
		int shape = (data[0] >> 2) & 3;
		int style = (data[1] >> 4) & 7;
		int fringe = data[1] & 3;
		int hair = HAIR_COLORS[data[2] & 15];
		int headWidth = shape == 0 ? 12 : shape == 1 ? 14 : 16;
		int headX = (GRID - headWidth) / 2;

		// Shoulders and neck
		g.setColor(CLOTHES_COLOR);
		oval(g, s, 2, 20, 20, 10);
		g.setColor(skin);
		rect(g, s, 10, 17, 4, 4);

		// Long hair falls behind the head and shoulders.
		g.setColor(hair);
		if (style == 3)
		{
			rect(g, s, headX - 1, 6, headWidth + 2, 15);
		} else if (style == 4)
		{
			rect(g, s, headX - 1, 6, headWidth + 2, 9);
		}

		// Head and ears
		g.setColor(skin);
		if (shape == 3)
		{
			g.fillRoundRect(headX * s, 3 * s, headWidth * s, 16 * s, 6 * s, 6 * s);
		} else
		{
			oval(g, s, headX, 3, headWidth, 16);
		}
		rect(g, s, headX - 1, 10, headWidth + 2, 3);
		drawChin(g, s, (data[4] >> 4) & 3, skin);

		drawHair(g, s, style, fringe, hair, headX, headWidth);

		// Eyes with brows
		int eyeColor = EYE_COLORS[data[3] & 3];
		int slant = (data[3] >> 2) & 3;
		g.setColor(0xf8f8f0);
		rect(g, s, 8, 10, 3, 2);
		rect(g, s, 13, 10, 3, 2);
		g.setColor(eyeColor);
		rect(g, s, 9, 10, 2, 2);
		rect(g, s, 13, 10, 2, 2);
		// Brows: slant 0 flat, 1 raised inner ends, 2 raised outer ends, 3 thick
		g.setColor(hair);
		rect(g, s, 8, 8, 3, slant == 3 ? 2 : 1);
		rect(g, s, 13, 8, 3, slant == 3 ? 2 : 1);
		if (slant == 1)
		{
			rect(g, s, 10, 7, 1, 1);
			rect(g, s, 13, 7, 1, 1);
		} else if (slant == 2)
		{
			rect(g, s, 8, 7, 1, 1);
			rect(g, s, 15, 7, 1, 1);
		}

		// Nose
		g.setColor(darker(skin));
		int nose = (data[4] >> 2) & 3;
		rect(g, s, nose == 2 ? 10 : 11, 12, nose == 2 ? 4 : 2, nose == 1 ? 3 : 2);
		if (nose == 3)
		{
			rect(g, s, 10, 14, 4, 1);
		}

		// Mouth
		g.setColor(0x8a2a2a);
		switch (data[4] & 3)
		{
			case 0:
				rect(g, s, 10, 16, 4, 1);
				break;
			case 1:
				rect(g, s, 10, 16, 4, 1);
				rect(g, s, 9, 15, 1, 1);
				rect(g, s, 14, 15, 1, 1);
				break;
			case 2:
				rect(g, s, 9, 15, 6, 2);
				break;
			default:
				rect(g, s, 10, 15, 4, 1);
				rect(g, s, 9, 16, 1, 1);
				rect(g, s, 14, 16, 1, 1);
				break;
		}
		drawExtra(g, s, data, hair);
	}

	private static void drawChin(Graphics g, int s, int chin, int skin)
	{
		g.setColor(skin);
		switch (chin)
		{
			case 1:
				g.fillTriangle(9 * s, 16 * s, 15 * s, 16 * s, 12 * s, 20 * s);
				break;
			case 2:
				rect(g, s, 8, 15, 8, 4);
				break;
			case 3:
				oval(g, s, 6, 12, 12, 8);
				break;
			default:
				break;
		}
	}

	private static void drawHair(Graphics g, int s, int style, int fringe, int hair, int headX, int headWidth)
	{
		g.setColor(hair);
		switch (style)
		{
			case 1:
				// A shaved head only darkens the crown.
				g.setColor(mix(hair, 0x808080));
				g.fillArc(headX * s, 3 * s, headWidth * s, 10 * s, 0, 180);
				break;
			case 2:
				g.fillArc(headX * s, 2 * s, headWidth * s, 8 * s, 0, 180);
				rect(g, s, headX, 5, headWidth, 2);
				break;
			case 3:
			case 4:
			case 5:
				g.fillArc((headX - 1) * s, 2 * s, (headWidth + 2) * s, 10 * s, 0, 180);
				rect(g, s, headX - 1, 6, 2, style == 5 ? 4 : 6);
				rect(g, s, headX + headWidth - 1, 6, 2, style == 5 ? 4 : 6);
				rect(g, s, headX + 1, 6, headWidth - 2, 1 + fringe);
				break;
			case 6:
				rect(g, s, 10, 0, 4, 7);
				break;
			case 7:
				g.fillArc((headX - 1) * s, 2 * s, (headWidth + 2) * s, 10 * s, 0, 180);
				rect(g, s, headX + 1, 6, headWidth - 2, 1 + fringe);
				oval(g, s, 9, 0, 6, 5);
				break;
			default:
				break;
		}
	}

	private static void drawExtra(Graphics g, int s, byte[] data, int hair)
	{
		if ((data[5] & 0xff) == 0xff)
		{
			return;
		}
		switch (data[5] & 3)
		{
			case 0:
				// Headset: a band over the head, an ear cup and a microphone arm.
				g.setColor(0x303030);
				g.drawArc(4 * s, 2 * s, 16 * s, 16 * s, 0, 180);
				rect(g, s, 3, 9, 2, 5);
				rect(g, s, 4, 14, 1, 3);
				rect(g, s, 4, 16, 5, 1);
				break;
			case 1:
				g.setColor(0x202020);
				g.drawRect(7 * s, 9 * s, 5 * s, 4 * s);
				g.drawRect(12 * s, 9 * s, 5 * s, 4 * s);
				break;
			case 2:
				g.setColor(0x101010);
				g.drawLine(5 * s, 7 * s, 19 * s, 12 * s);
				rect(g, s, 13, 9, 4, 4);
				break;
			default:
				g.setColor(hair);
				rect(g, s, 8, 14, 8, 1);
				g.fillArc(7 * s, 12 * s, 10 * s, 9 * s, 180, 180);
				// The mouth stays visible inside the beard.
				g.setColor(0x8a2a2a);
				rect(g, s, 10, 16, 4, 1);
				break;
		}
	}

	private static int darker(int rgb)
	{
		return mix(rgb, 0x000000);
	}

	/**
	 * (3a + b) / 4 per channel: a shaded a quarter of the way towards b.
	 */
	private static int mix(int a, int b)
	{
		int r = (((a >> 16) & 0xff) * 3 + ((b >> 16) & 0xff)) >> 2;
		int gr = (((a >> 8) & 0xff) * 3 + ((b >> 8) & 0xff)) >> 2;
		int bl = ((a & 0xff) * 3 + (b & 0xff)) >> 2;
		return (r << 16) | (gr << 8) | bl;
	}
}
