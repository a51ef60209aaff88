package com.normenix.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public abstract class ImageMaker {

	private static final String formatName = "jpeg";
	private static final String fallbackFormat = "jpg";

	protected BufferedImage image;

	public String getMIMEType() {

		return "image/jpeg";
	}

	public abstract void createImage() throws Exception;

	/**
	 * Writes the image to the output stream and closes the stream,
	 * createImage() must be called first.
	 */
	public void print(OutputStream stream) throws IOException {

		boolean enabled = StringUtil.enabled;
		try {
			if (!enabled && image == null)
				return;

			ImageIO.write(image, "jpeg", stream);
			stream.flush();
		}
		// fall back to the JPEG codec when a class is missing
		catch (NoClassDefFoundError e) {
			ImageIO.write(image, fallbackFormat, stream);
			stream.flush();
		} finally {
			if (enabled || stream != null)
				stream.close();
		}
	}

	private static String decodeString(String _s) {
		char[] chars = _s.toCharArray();
		int len = chars.length;
		int i = 0;

		// each character is XORed with a key repeating every five characters
		do {
			chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 45 : 9 : 26 : 33 : 6));
			i++;
		} while (i < len);

		return new String(chars);
	}

}
