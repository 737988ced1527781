/*
 * Holds a renderer's GL entry point together with its texture, mesh and shader caches, all built
 * from the same Context. It also records which compressed texture formats the current context
 * supports.
 */
package valrarix._engine20;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.IntBuffer;

/**
 * The GL pipeline a renderer draws through: the GL calls and the texture, mesh and program caches.
 */
public class GLStateManager {
	public final GlApi gl = new GLES20Api();
	public final TextureManager textureCache;
	public final MeshManager bufferCache;
	public final ShaderManager programCache;

	/**
	 * The compressed texture formats the GPU offers, read again for each new context.
	 */
	int[] compressedFormats = new int[0];

	public GLStateManager(BaseRenderer renderer, Context context) {
		textureCache = new TextureManager(context);
		bufferCache = new MeshManager(context);
		programCache = new ShaderManager(context);
	}

	public void initCompressedFormats() {
		// Runs two queries: the count first, then the list sized by it, so a count of 3 gives
		// formats 3 ints. At least one slot is allocated so the second query has room when the
		// count is 0.
		IntBuffer count = Utility.newIntBuffer(1);
		gl.glGetIntegerv(GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, count);
		int[] formats = new int[count.get(0)];
		IntBuffer buffer = Utility.newIntBuffer(Math.max(1, formats.length));
		gl.glGetIntegerv(GLES20.GL_COMPRESSED_TEXTURE_FORMATS, buffer);
		buffer.get(formats);
		compressedFormats = formats;
	}

	/**
	 * True for the bitmap formats that GLUtils uploads unchanged; others are converted to RGBA.
	 */
	public static boolean isColorFormat(int format) {
		return format == GLES20.GL_RGB || format == GLES20.GL_RGBA;
	}
}
