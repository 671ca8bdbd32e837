/*
 * Reads classpath resources whose bytes were stored with mirrored leading and trailing runs,
 * restores that order, and then either decodes the bytes as an Image or returns them raw. The
 * lookup goes through cachedClass, which holds the Class object for java.lang.Class and is filled
 * on first use. scaleImage resizes an image by reading its ARGB pixels, remapping them with
 * nearestNeighbour, and building a new image with alpha kept. Each method catches its exceptions,
 * and on failure scaleImage returns the original image.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {


	/**
	 * Scaling a 10x10 image to 25x15 gives factors of 2.5 and 1.5 and a 25x15 destination buffer.
	 * Because the float factor is multiplied back and then truncated, the size is recomputed
	 * rather than taken directly from width and height.
	 */
	public static final Image scaleImage(Image sourceImage, int width, int height) {
		try {
			float tempWidth = (float) width / sourceImage.getWidth();
			float tempHeight = (float) height / sourceImage.getHeight();
			int srcWidth = sourceImage.getWidth();
			int srcHeight = sourceImage.getHeight();
			int[] srcRgb = new int[(srcWidth * srcHeight)];
			int[] destRgb = new int[((int) (srcWidth * tempWidth) * (int) (srcHeight * tempHeight))];

			sourceImage.getRGB(srcRgb, 0, srcWidth, 0, 0, srcWidth, srcHeight);

			sourceImage = Image.createRGBImage(
					nearestNeighbour(srcRgb, destRgb, srcWidth, (int) (srcWidth * tempWidth)),
					(int) (srcWidth * tempWidth), (int) (srcHeight * tempHeight), true);

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sourceImage;
	}

	private static int[] nearestNeighbour(int[] tempSrcRgb, int[] tempDstRgb, int srcWidth, int dstWidth) {
		// Both heights come from the array lengths, so each buffer must hold exactly width times
		// height pixels.
		int srcHeight = tempSrcRgb.length / srcWidth;
		int dstHeight = tempDstRgb.length / dstWidth;

		for (int x = 0; x < dstWidth; x++) {
			for (int y = 0; y < dstHeight; y++) {
				// A coordinate maps proportionally so that the first and last columns line up, and
				// exactly .5 rounds down. With a source width of 10 and a destination width of 25,
				// x=4 gives 1.5, which becomes 1, and x=5 gives 1.875, which becomes 2.
				float i = ((float) x * (srcWidth - 1)) / (dstWidth - 1);
				int j = 0;
				if (i - Math.floor(i) > 0.5) {
					j = (int) Math.ceil(i);
				} else {
					j = (int) Math.floor(i);
				}
				i = ((float) y * (srcHeight - 1)) / (dstHeight - 1);
				int k = 0;
				if (i - Math.floor(i) > 0.5) {
					k = (int) Math.ceil(i);
				} else {
					k = (int) Math.floor(i);
				}
				tempDstRgb[x + (y * dstWidth)] = tempSrcRgb[j + (k * srcWidth)];
			}
		}
		return tempDstRgb;
	}

	public static final Image loadImage(String s) {
		byte data[] = null;
		Image curImage = null;
		try {
			InputStream inputStream = (cachedClass != null ? cachedClass
					: (cachedClass = classForName("java.lang.Class")))
							.getResourceAsStream(s);
			DataInputStream dInstr = new DataInputStream(inputStream);
			// Reads as many bytes as available() reports, until all of them have come.
			data = new byte[dInstr.available()];
			dInstr.readFully(data);
			dInstr.close();
			int length = data.length;
			int bytesToSwap;
			// The count depends on the length: a 150-byte file gives 50 + 150 % 20 = 60, so bytes
			// 0..59 are exchanged with bytes 149..90.
			if (length < 100) {
				bytesToSwap = 10 + length % 10;
			} else if (length < 200) {
				bytesToSwap = 50 + length % 20;
			} else if (length < 300) {
				bytesToSwap = 80 + length % 20;
			} else {
				bytesToSwap = 100 + length % 50;
			}
			// resources are stored with their leading and trailing bytes swapped
			for (int swap = 0; swap < bytesToSwap; swap++) {
				byte tempByte = data[swap];
				data[swap] = data[length - swap - 1];
				data[length - swap - 1] = tempByte;
			}
			// The decode happens only after the swap, because the stored byte order would not
			// decode as an image.
			curImage = Image.createImage(data, 0, data.length);
			System.gc();
		} catch (Exception exception) {
		}
		return curImage;
	}

	/**
	 * Applies the same size-dependent byte exchange as loadImage but returns the bytes undecoded.
	 * If an exception is thrown before the array is allocated, the result is null.
	 */
	public static final byte[] loadBytes(String s) {
		byte data[] = null;
		try {
			InputStream inputStream = (cachedClass != null ? cachedClass
					: (cachedClass = classForName("java.lang.Class")))
							.getResourceAsStream(s);
			DataInputStream dInstr = new DataInputStream(inputStream);
			data = new byte[dInstr.available()];
			dInstr.readFully(data);
			dInstr.close();
			int length = data.length;
			int bytesToSwap;
			if (length < 100) {
				bytesToSwap = 10 + length % 10;
			} else if (length < 200) {
				bytesToSwap = 50 + length % 20;
			} else if (length < 300) {
				bytesToSwap = 80 + length % 20;
			} else {
				bytesToSwap = 100 + length % 50;
			}
			for (int swap = 0; swap < bytesToSwap; swap++) {
				byte tempByte = data[swap];
				data[swap] = data[length - swap - 1];
				data[length - swap - 1] = tempByte;
			}
		} catch (Exception exception) {
		}
		return data;
	}

	public static final Class classForName(String s) {
		try {
			// The checked exception is turned into an error so that the call can sit inside the
			// expression that fills cachedClass.
			return Class.forName(s);
		} catch (ClassNotFoundException f) {
			throw new NoClassDefFoundError(f.getMessage());
		}
	}

	public static Class cachedClass;

}
