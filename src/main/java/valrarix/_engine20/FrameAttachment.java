package valrarix._engine20;

import android.opengl.GLES20;

import java.nio.IntBuffer;

/**
 * A GL texture or render buffer used within a <code>RenderTarget</code>.
 */
class FrameAttachment {

	final RenderTarget renderTarget;
	private final int  target;
	private final int  format;
	private final int  handle;


	public FrameAttachment(RenderTarget renderTarget, GlApi gl, int target, int format) {

		this.renderTarget = renderTarget;
		this.target  = target;
		this.format  = format;

		if (isTexture()) {
			this.handle = createTexture(gl);
		} else if (isRenderbuffer()) {
			this.handle = createRenderbuffer(gl);
		} else {
			// Any other target gets handle 0 and no GL object, and release() then deletes nothing.
			this.handle = 0;
		}
	}


	/**
	 * Creates a GL texture and its underlying image data.
	 *
	 * @param gl a GL context
	 * @return a texture identifier
	 */
	private int createTexture(GlApi gl) {

		IntBuffer buffer = Utility.newIntBuffer(1);
		gl.glGenTextures(1, buffer);
		int texture = buffer.get(0);

		gl.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// Null pixels allocate storage without uploading data; the size comes from the render
		// target, so its width and height must be set before construction.
		gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, renderTarget.width, renderTarget.height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);
		// Clamp-to-edge wrapping and non-mipmap LINEAR filtering keep the texture complete in ES
		// 2.0 even when the size is not a power of two.
		gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Unbinds so later texture calls elsewhere do not modify this attachment.
		gl.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		return texture;
	}


	/**
	 * Creates a GL render buffer and its underlying image data.
	 *
	 * @param gl a GL context
	 * @return a render buffer identifier
	 */
	private int createRenderbuffer(GlApi gl) {

			IntBuffer buffer = Utility.newIntBuffer(1);
			gl.glGenRenderbuffers(1, buffer);
			int renderbuffer = buffer.get(0);

			gl.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
			gl.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, format, renderTarget.width, renderTarget.height);
			gl.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);

			return renderbuffer;
	}


	/**
	 * Releases the GL texture or render buffer and any underlying image data.
	 *
	 * @param gl a GL context
	 */
	public void release(GlApi gl) {

		IntBuffer buffer = Utility.newIntBuffer(1);
		buffer.put(0, handle);
		// put(0, ...) is an absolute write and does not move the position; it is reset explicitly.
		buffer.position(0);

		if (isTexture()) {
			gl.glDeleteTextures(1, buffer);
		} else if (isRenderbuffer()) {
			gl.glDeleteRenderbuffers(1, buffer);
		}
	}


	public boolean isTexture() {
			return GLES20.GL_TEXTURE_2D == target;
	}


	public boolean isRenderbuffer() {
			return GLES20.GL_RENDERBUFFER == target;
	}


	public int getHandle() {
		return handle;
	}
}
