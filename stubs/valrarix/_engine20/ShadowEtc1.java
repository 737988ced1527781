package valrarix._engine20;

import android.opengl.ETC1;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * STAND-IN for the native PKM header calls of android.opengl.ETC1 that ETC1Util.createTexture
 * makes: "PKM 10", format, padded width and height, then width and height, big-endian 16-bit.
 */
@Implements(ETC1.class)
public class ShadowEtc1 {
	private static int field(Buffer header, int offset) {
		ByteBuffer bytes = (ByteBuffer) header;
		return ((bytes.get(offset) & 0xff) << 8) | (bytes.get(offset + 1) & 0xff);
	}

	@Implementation
	protected static boolean isValid(Buffer header) {
		ByteBuffer bytes = (ByteBuffer) header;
		byte[] magic = new byte[6];
		for (int i = 0; i < 6; i++)
			magic[i] = bytes.get(i);
		// Unlike the native check, this accepts encoded sizes four or more pixels above the width
		// or height.
		return new String(magic).equals("PKM 10") && field(header, 6) == 0
				&& field(header, 8) >= field(header, 12) && field(header, 10) >= field(header, 14);
	}

	@Implementation
	protected static int getWidth(Buffer header) {
		return field(header, 12);
	}

	@Implementation
	protected static int getHeight(Buffer header) {
		return field(header, 14);
	}

	@Implementation
	protected static int getEncodedDataSize(int width, int height) {
		return (((width + 3) & ~3) * ((height + 3) & ~3)) >> 1;
	}
}
