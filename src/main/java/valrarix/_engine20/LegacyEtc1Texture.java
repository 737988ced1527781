/*
 * Holds an ETC1 image's width and height with its compressed blocks; LegacyEtc1Loader.read leaves
 * data at position 0 so it can be uploaded whole.
 */
package valrarix._engine20;

import java.nio.ByteBuffer;

/**
 * An ETC1 image read from a PKM file.
 */
public class LegacyEtc1Texture {
	private final int width;
	private final int height;
	final ByteBuffer data;

	LegacyEtc1Texture(int width, int height, ByteBuffer data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
