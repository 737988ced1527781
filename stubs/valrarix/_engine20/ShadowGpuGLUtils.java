/*
 * Maps a bitmap's config to a GL format and records the upload size in ShadowGpu.
 */
package valrarix._engine20;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native half of android.opengl.GLUtils: a bitmap's GL format from its config,
 * and texImage2D uploading its size and format into ShadowGpu's bound texture.
 */
@Implements(GLUtils.class)
public class ShadowGpuGLUtils {
	@Implementation
	protected static int getInternalFormat(Bitmap bitmap) {
		switch (bitmap.getConfig()) {
		case ALPHA_8:
			return GLES20.GL_ALPHA;
		case RGB_565:
			return GLES20.GL_RGB;
		default:
			return GLES20.GL_RGBA;
		}
	}

	@Implementation
	protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
		ShadowGpu.upload(level, getInternalFormat(bitmap), bitmap.getWidth(), bitmap.getHeight());
	}
}
