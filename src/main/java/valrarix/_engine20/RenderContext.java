/*
 * Decodes a TGA stream into a VertexBuffer. read parses the header and rejects colour-mapped or
 * other unsupported images. It then reads the pixel data raw or through readRunLength, and
 * reorders the bytes and rows into a direct buffer that GL can take.
 */
package valrarix._engine20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads TGA images: true-colour (24 or 32 bits) and grey (8 bits), raw or run-length encoded.
 */
class RenderContext {

	/**
	 * Returns the pixels as GL takes them: RGB or RGBA byte order, top row first.
	 */
	VertexBuffer read(InputStream inputStream) throws IOException {
		DataInputStream input = new DataInputStream(inputStream);
		VertexBuffer image = new VertexBuffer(this);

		int idLength = input.readUnsignedByte();
		int colorMapType = input.readUnsignedByte();
		image.type = input.readUnsignedByte();

		// The other 15 header bytes: colour map spec, origin, size, depth and descriptor.
		input.readFully(image.scratchBuffer.array());
		// These offsets are three less than in the file, since three bytes were already read:
		// width is at file byte 12, height at 14, depth at 16 and the descriptor at 17.
		ByteBuffer header = image.scratchBuffer.order(ByteOrder.LITTLE_ENDIAN);
		image.width = header.getShort(9) & 0xffff;
		image.height = header.getShort(11) & 0xffff;
		image.depth = header.get(13) & 0xff;
		// Descriptor bit 5 set means the first stored row is the top one.
		boolean topFirst = (header.get(14) & 0x20) != 0;

		boolean grey = (image.type == 3 || image.type == 11) && image.depth == 8;
		boolean trueColor = (image.type == 2 || image.type == 10) && (image.depth == 24 || image.depth == 32);
		if (colorMapType != 0 || !(grey || trueColor)) {
			throw new IOException("Unsupported TGA image type " + image.type + ", depth " + image.depth);
		}
		// The image ID field sits between the header and the pixels and is skipped.
		input.readFully(new byte[idLength]);

		int pixelSize = image.depth / 8;
		image.count = image.width * image.height;
		byte[] pixels = new byte[image.count * pixelSize];

		// Types 10 and 11 are the run-length encoded forms of 2 and 3.
		if (image.type >= 9) {
			readRunLength(input, pixels, pixelSize);
		} else {
			input.readFully(pixels);
		}

		// TGA stores BGR(A); rows are flipped when the file starts at the bottom.
		image.buffer = Utility.newByteBuffer(pixels.length);
		int rowSize = image.width * pixelSize;
		for (int row = 0; row < image.height; row++) {
			// With height 3 and a bottom-first file, output row 0 comes from stored row 2.
			int start = (topFirst ? row : image.height - 1 - row) * rowSize;
			for (int i = start; i < start + rowSize; i += pixelSize) {
				if (pixelSize == 1) {
					image.buffer.put(pixels[i]);
				} else {
					image.buffer.put(pixels[i + 2]).put(pixels[i + 1]).put(pixels[i]);
					if (pixelSize == 4)
						image.buffer.put(pixels[i + 3]);
				}
			}
		}
		image.buffer.position(0);

		return image;
	}

	private static void readRunLength(DataInputStream input, byte[] pixels, int pixelSize) throws IOException {
		int position = 0;
		while (position < pixels.length) {
			int packet = input.readUnsignedByte();
			// The low 7 bits hold the pixel count minus one, so packet 0x83 is a run of 4 pixels
			// and 0x05 is six raw pixels.
			int length = ((packet & 0x7f) + 1) * pixelSize;

			if ((packet & 0x80) != 0) {
				// A run repeats one pixel.
				input.readFully(pixels, position, pixelSize);
				for (int i = position + pixelSize; i < position + length; i++)
					pixels[i] = pixels[i - pixelSize];
			} else {
				input.readFully(pixels, position, length);
			}
			position += length;
		}
	}
}
