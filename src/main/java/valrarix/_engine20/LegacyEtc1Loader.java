/*
 * Parses a PKM file into a LegacyEtc1Texture and uploads one to GL. read takes the header and the
 * block data into a direct buffer, and loadTexture passes that buffer to glCompressedTexImage2D
 * for the texture currently bound.
 */
package valrarix._engine20;

import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads PKM files and uploads them as ETC1 where ETC1Util is missing (below API level 8).
 */
public class LegacyEtc1Loader {
	private static final int GL_ETC1_RGB8_OES = 0x8D64;

	/**
	 * The 16-byte header is "PKM 10", the format, the padded width and height, then the image's
	 * width and height, all big-endian 16-bit.
	 */
	public static LegacyEtc1Texture read(InputStream inputStream) throws IOException {
		DataInputStream input = new DataInputStream(inputStream);
		byte[] magic = new byte[6];
		input.readFully(magic);
		if (!new String(magic, "US-ASCII").equals("PKM 10")) {
			throw new IOException("Not a PKM file");
		}
		// The 16-bit format field is read and ignored; with the six magic bytes and the four sizes
		// this makes up the 16 header bytes.
		input.readUnsignedShort();
		int encodedWidth = input.readUnsignedShort();
		int encodedHeight = input.readUnsignedShort();
		int width = input.readUnsignedShort();
		int height = input.readUnsignedShort();

		// Each 4x4 block takes 8 bytes.
		byte[] data = new byte[(encodedWidth / 4) * (encodedHeight / 4) * 8];
		input.readFully(data);

		ByteBuffer buffer = Utility.newByteBuffer(data.length);
		buffer.put(data);
		buffer.position(0);
		return new LegacyEtc1Texture(width, height, buffer);
	}

	/**
	 * Uploads the texture as ETC1 into the texture bound to target.
	 */
	public static void loadTexture(int target, int level, int border, int fallbackFormat, int fallbackType, LegacyEtc1Texture texture) {
		// The upload uses the image's own width and height, while imageSize is the whole block
		// buffer.
		GLES20.glCompressedTexImage2D(target, level, GL_ETC1_RGB8_OES, texture.getWidth(), texture.getHeight(), border,
				texture.data.capacity(), texture.data);
	}
}
