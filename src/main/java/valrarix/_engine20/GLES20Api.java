/*
 * Passes each GlApi call straight to the matching static android.opengl.GLES20 method with the
 * same arguments, and returns its result unchanged. Callers can therefore hold a GlApi without
 * naming GLES20 directly. No state is kept here. Every call acts on whatever EGL context is
 * current on the calling thread, so it must come from the thread that made that context current.
 */
package valrarix._engine20;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * The GlApi the pipeline uses: each call goes to android.opengl.GLES20 on the calling thread's
 * current context.
 */
public class GLES20Api implements GlApi {
	public void glActiveTexture(int texture) { GLES20.glActiveTexture(texture); }
	public void glAttachShader(int program, int shader) { GLES20.glAttachShader(program, shader); }
	public void glBindBuffer(int target, int buffer) { GLES20.glBindBuffer(target, buffer); }
	public void glBindFramebuffer(int target, int framebuffer) { GLES20.glBindFramebuffer(target, framebuffer); }
	public void glBindRenderbuffer(int target, int renderbuffer) { GLES20.glBindRenderbuffer(target, renderbuffer); }
	public void glBindTexture(int target, int texture) { GLES20.glBindTexture(target, texture); }
	/**
	 * size is in bytes, not elements; with null data the buffer gets storage of that size with
	 * undefined contents.
	 */
	public void glBufferData(int target, int size, Buffer data, int usage) { GLES20.glBufferData(target, size, data, usage); }
	public void glClear(int mask) { GLES20.glClear(mask); }
	public void glClearColor(float red, float green, float blue, float alpha) { GLES20.glClearColor(red, green, blue, alpha); }
	public void glCompileShader(int shader) { GLES20.glCompileShader(shader); }
	/**
	 * imageSize must equal the byte length of the compressed data for this format, width and
	 * height, or GL raises GL_INVALID_VALUE.
	 */
	public void glCompressedTexImage2D(int target, int level, int format, int width, int height, int border, int imageSize, Buffer data) { GLES20.glCompressedTexImage2D(target, level, format, width, height, border, imageSize, data); }
	public int glCreateProgram() { return GLES20.glCreateProgram(); }
	public int glCreateShader(int type) { return GLES20.glCreateShader(type); }
	/**
	 * The Gen and Delete calls read n names from, or write n names into, the IntBuffer starting at
	 * its position, so it needs at least n remaining.
	 */
	public void glDeleteBuffers(int n, IntBuffer buffers) { GLES20.glDeleteBuffers(n, buffers); }
	public void glDeleteFramebuffers(int n, IntBuffer framebuffers) { GLES20.glDeleteFramebuffers(n, framebuffers); }
	public void glDeleteProgram(int program) { GLES20.glDeleteProgram(program); }
	public void glDeleteRenderbuffers(int n, IntBuffer renderbuffers) { GLES20.glDeleteRenderbuffers(n, renderbuffers); }
	public void glDeleteShader(int shader) { GLES20.glDeleteShader(shader); }
	public void glDeleteTextures(int n, IntBuffer textures) { GLES20.glDeleteTextures(n, textures); }
	public void glDepthMask(boolean flag) { GLES20.glDepthMask(flag); }
	public void glDetachShader(int program, int shader) { GLES20.glDetachShader(program, shader); }
	public void glDisableVertexAttribArray(int location) { GLES20.glDisableVertexAttribArray(location); }
	public void glDrawArrays(int mode, int first, int count) { GLES20.glDrawArrays(mode, first, count); }
	/**
	 * This overload takes offset as a byte offset into the bound GL_ELEMENT_ARRAY_BUFFER, so an
	 * index buffer must be bound first.
	 */
	public void glDrawElements(int mode, int count, int type, int offset) { GLES20.glDrawElements(mode, count, type, offset); }
	public void glEnableVertexAttribArray(int location) { GLES20.glEnableVertexAttribArray(location); }
	public void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) { GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer); }
	public void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) { GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level); }
	public void glGenBuffers(int n, IntBuffer buffers) { GLES20.glGenBuffers(n, buffers); }
	public void glGenFramebuffers(int n, IntBuffer framebuffers) { GLES20.glGenFramebuffers(n, framebuffers); }
	public void glGenRenderbuffers(int n, IntBuffer renderbuffers) { GLES20.glGenRenderbuffers(n, renderbuffers); }
	public void glGenTextures(int n, IntBuffer textures) { GLES20.glGenTextures(n, textures); }
	public int glGetAttribLocation(int program, String name) { return GLES20.glGetAttribLocation(program, name); }
	/**
	 * The query writes into params, which must have room for every value pname returns;
	 * GL_COMPRESSED_TEXTURE_FORMATS, for one, returns one int per format.
	 */
	public void glGetIntegerv(int pname, IntBuffer params) { GLES20.glGetIntegerv(pname, params); }
	public String glGetProgramInfoLog(int program) { return GLES20.glGetProgramInfoLog(program); }
	public void glGetProgramiv(int program, int pname, IntBuffer params) { GLES20.glGetProgramiv(program, pname, params); }
	public String glGetShaderInfoLog(int shader) { return GLES20.glGetShaderInfoLog(shader); }
	public void glGetShaderiv(int shader, int pname, IntBuffer params) { GLES20.glGetShaderiv(shader, pname, params); }
	public String glGetString(int name) { return GLES20.glGetString(name); }
	public int glGetUniformLocation(int program, String name) { return GLES20.glGetUniformLocation(program, name); }
	public void glLinkProgram(int program) { GLES20.glLinkProgram(program); }
	public void glRenderbufferStorage(int target, int internalformat, int width, int height) { GLES20.glRenderbufferStorage(target, internalformat, width, height); }
	public void glShaderSource(int shader, String source) { GLES20.glShaderSource(shader, source); }
	/**
	 * A null pixels buffer allocates the level with undefined contents.
	 */
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) { GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels); }
	public void glTexParameterf(int target, int pname, float param) { GLES20.glTexParameterf(target, pname, param); }
	public void glTexParameteri(int target, int pname, int param) { GLES20.glTexParameteri(target, pname, param); }
	public void glUniform1f(int location, float x) { GLES20.glUniform1f(location, x); }
	public void glUniform1i(int location, int x) { GLES20.glUniform1i(location, x); }
	public void glUniform3f(int location, float x, float y, float z) { GLES20.glUniform3f(location, x, y, z); }
	/**
	 * OpenGL ES 2.0 accepts only transpose false, so matrices must already be column-major; count
	 * is the number of 4x4 matrices read from value.
	 */
	public void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) { GLES20.glUniformMatrix4fv(location, count, transpose, value); }
	public void glUseProgram(int program) { GLES20.glUseProgram(program); }
	/**
	 * As in glDrawElements, offset here is a byte offset into the buffer bound to GL_ARRAY_BUFFER;
	 * stride is the byte distance between vertices, with 0 meaning tightly packed.
	 */
	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) { GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset); }
	public void glViewport(int x, int y, int width, int height) { GLES20.glViewport(x, y, width, height); }
}
