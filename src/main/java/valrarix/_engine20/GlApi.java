/*
 * Declares the OpenGL ES 2.0 calls and enum constants the engine issues, so rendering code makes
 * every GL call through an object of this type. BaseRenderer sets the viewport through it, and
 * FrameAttachment creates and deletes textures and render buffers through it. Each method takes
 * the arguments of the GL function of the same name.
 */
package valrarix._engine20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * The GL calls used by the engine.
 */
public interface GlApi {
	/**
	 * Texture unit enums are consecutive, so unit n is GL_TEXTURE0 + n; for example GL_TEXTURE3 is
	 * 0x84C0 + 3.
	 */
	public static final int GL_TEXTURE0 = 0x84C0;
	public static final int GL_TEXTURE1 = 0x84C1;
	public static final int GL_TEXTURE2 = 0x84C2;
	public static final int GL_TEXTURE3 = 0x84C3;
	public static final int GL_TEXTURE4 = 0x84C4;
	public static final int GL_TEXTURE5 = 0x84C5;
	public static final int GL_TEXTURE6 = 0x84C6;
	public static final int GL_TEXTURE7 = 0x84C7;
	public static final int GL_TEXTURE8 = 0x84C8;
	public static final int GL_TEXTURE9 = 0x84C9;
	/**
	 * These values match the OpenGL ES 2.0 enums of the same names, so they can be passed to the
	 * calls below or compared with what they return.
	 */
	public static final int GL_FLOAT = 0x1406;
	public static final int GL_ARRAY_BUFFER = 0x8892;
	public static final int GL_FRAGMENT_SHADER = 0x8B30;
	public static final int GL_VERTEX_SHADER = 0x8B31;
	/**
	 * Status and log-length queries for glGetShaderiv and glGetProgramiv; the answer is written
	 * into the IntBuffer passed as params.
	 */
	public static final int GL_COMPILE_STATUS = 0x8B81;
	public static final int GL_LINK_STATUS = 0x8B82;
	public static final int GL_INFO_LOG_LENGTH = 0x8B84;

	public void glActiveTexture(int texture);
	public void glAttachShader(int program, int shader);
	public void glBindBuffer(int target, int buffer);
	public void glBindFramebuffer(int target, int framebuffer);
	public void glBindRenderbuffer(int target, int renderbuffer);
	public void glBindTexture(int target, int texture);
	public void glBufferData(int target, int size, Buffer data, int usage);
	public void glClear(int mask);
	public void glClearColor(float red, float green, float blue, float alpha);
	public void glCompileShader(int shader);
	/**
	 * imageSize is the byte length of the compressed data.
	 */
	public void glCompressedTexImage2D(int target, int level, int format, int width, int height, int border, int imageSize, Buffer data);
	/**
	 * Return the name of the new program or shader object; in GL a zero return means creation
	 * failed.
	 */
	public int  glCreateProgram();
	public int  glCreateShader(int type);
	/**
	 * The Gen and Delete calls write or read n names in the IntBuffer; FrameAttachment passes a
	 * one-element buffer, reads index 0 after generating, and sets position 0 before deleting.
	 */
	public void glDeleteBuffers(int n, IntBuffer buffers);
	public void glDeleteFramebuffers(int n, IntBuffer framebuffers);
	public void glDeleteProgram(int program);
	public void glDeleteRenderbuffers(int n, IntBuffer renderbuffers);
	public void glDeleteShader(int shader);
	public void glDeleteTextures(int n, IntBuffer textures);
	public void glDepthMask(boolean flag);
	public void glDetachShader(int program, int shader);
	public void glDisableVertexAttribArray(int location);
	public void glDrawArrays(int mode, int first, int count);
	/**
	 * offset is a byte offset into the bound element array buffer, not a client-side array.
	 */
	public void glDrawElements(int mode, int count, int type, int offset);
	public void glEnableVertexAttribArray(int location);
	public void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);
	public void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level);
	public void glGenBuffers(int n, IntBuffer buffers);
	public void glGenFramebuffers(int n, IntBuffer framebuffers);
	public void glGenRenderbuffers(int n, IntBuffer renderbuffers);
	public void glGenTextures(int n, IntBuffer textures);
	public int  glGetAttribLocation(int program, String name);
	public void glGetIntegerv(int pname, IntBuffer params);
	public String glGetProgramInfoLog(int program);
	public void glGetProgramiv(int program, int pname, IntBuffer params);
	public String glGetShaderInfoLog(int shader);
	public void glGetShaderiv(int shader, int pname, IntBuffer params);
	public String glGetString(int name);
	public int  glGetUniformLocation(int program, String name);
	public void glLinkProgram(int program);
	public void glRenderbufferStorage(int target, int internalformat, int width, int height);
	public void glShaderSource(int shader, String source);
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels);
	public void glTexParameterf(int target, int pname, float param);
	public void glTexParameteri(int target, int pname, int param);
	public void glUniform1f(int location, float x);
	public void glUniform1i(int location, int x);
	public void glUniform3f(int location, float x, float y, float z);
	public void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value);
	public void glUseProgram(int program);
	/**
	 * offset is a byte offset into the buffer bound to GL_ARRAY_BUFFER, and a stride of zero means
	 * tightly packed attributes.
	 */
	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset);
	/**
	 * BaseRenderer calls this with the whole surface whenever its size changes and again in
	 * resetViewport.
	 */
	public void glViewport(int x, int y, int width, int height);
}
