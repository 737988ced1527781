/*
 * Reports ShadowGpu's compressed formats; other glGetIntegerv queries leave params unchanged,
 * unlike GLES10.
 */
package valrarix._engine20;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;

/**
 * STAND-IN for the GPU behind android.opengl.GLES10, which ETC1Util calls: it offers the same
 * compressed formats as ShadowGpu and uploads into ShadowGpu's bound texture.
 */
@Implements(GLES10.class)
public class ShadowGpuGles10 {
	@Implementation
	protected static void glGetIntegerv(int pname, int[] params, int offset) {
		if (pname == GLES10.GL_NUM_COMPRESSED_TEXTURE_FORMATS)
			params[offset] = ShadowGpu.COMPRESSED_FORMATS.length;
		else if (pname == GLES10.GL_COMPRESSED_TEXTURE_FORMATS)
			System.arraycopy(ShadowGpu.COMPRESSED_FORMATS, 0, params, offset, ShadowGpu.COMPRESSED_FORMATS.length);
	}

	@Implementation
	protected static void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) {
		ShadowGpu.upload(level, internalformat, width, height);
	}
}
