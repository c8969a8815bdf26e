package com.seltario.ole.data;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;

/**
 * The VML style (width and height in points) of a preview image.
 */
public class ImageStyleHelper {

	/** The style of an image of the given pixel size at the given dpi. */
	public static String formatDimensions(int widthPx, int heightPx, double dpi) {
		return "width:" + points(widthPx, dpi) + "pt;height:" + points(heightPx, dpi) + "pt";
	}

	/** The style of the image an image part holds, at 96 dpi. */
	public static String buildStyle(BinaryPartAbstractImage imagePart) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(imagePart.getBytes()));
		// ImageIO.read returns null rather than throwing when no installed reader knows the image
		// format.
		if (image == null) {
			throw new IOException("Cannot read the preview image to size it: pass its dimensions");
		}
		return formatDimensions(image.getWidth(), image.getHeight(), 96d);
	}

	private static double points(int px, double dpi) {
		// Points are 72 per inch, kept to two decimals: 44 px at 96 dpi gives round(3300)/100 =
		// 33.0 pt.
		return Math.round(px * 7200d / dpi) / 100d;
	}
}
