/*
 * Tracks GLES20 state in static maps and counters and draws nothing. Every object kind takes its
 * id from one counter.
 */
package valrarix._engine20;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the GPU behind android.opengl.GLES20: there is no GPU here, and GLES20's native
 * calls do nothing under Robolectric. It hands out ids, compiles a shader whose source has a
 * main(), links a program whose attached shaders compiled, finds attribute and uniform names in
 * the attached sources, and keeps what was uploaded and drawn so runs and tests can read it.
 * Registered for every Robolectric run in robolectric.properties; GLES10, GLUtils and ETC1 have
 * their own stand-ins beside it that share this state. Static state: call reset() before a run.
 */
@Implements(GLES20.class)
public class ShadowGpu extends ShadowGLES20 {
	/** ETC1 and the three S3TC formats. */
	public static final int[] COMPRESSED_FORMATS = { 0x8D64, 33776, 33778, 33779 };

	/** Buffer id to its size in bytes. */
	public static final Map<Integer, Integer> buffers = new HashMap<Integer, Integer>();
	/** Texture id to { width, height, internal format, mip levels uploaded }. */
	public static final Map<Integer, int[]> textures = new HashMap<Integer, int[]>();
	/** Renderbuffer id to { width, height, format }. */
	public static final Map<Integer, int[]> renderbuffers = new HashMap<Integer, int[]>();
	public static final Map<Integer, String> shaderSources = new HashMap<Integer, String>();
	public static final Map<Integer, List<Integer>> programShaders = new HashMap<Integer, List<Integer>>();
	public static final List<Integer> linkedPrograms = new ArrayList<Integer>();
	public static final int[] viewport = new int[4];
	public static volatile int clears;
	public static volatile int drawCalls;
	public static int drawnIndices;
	public static int program;

	private static int nextId;
	private static int arrayBuffer;
	private static int elementBuffer;
	private static int texture;
	private static int renderbuffer;

	public static synchronized void reset() {
		buffers.clear();
		textures.clear();
		renderbuffers.clear();
		shaderSources.clear();
		programShaders.clear();
		linkedPrograms.clear();
		java.util.Arrays.fill(viewport, 0);
		clears = drawCalls = drawnIndices = program = 0;
		nextId = arrayBuffer = elementBuffer = texture = renderbuffer = 0;
	}

	private static void generate(int n, IntBuffer ids, Map<Integer, ?> into) {
		for (int i = 0; i < n; i++) {
			ids.put(ids.position() + i, ++nextId);
			((Map<Integer, Object>) into).put(nextId, null);
		}
	}

	private static void delete(int n, IntBuffer ids, Map<Integer, ?> from) {
		for (int i = 0; i < n; i++)
			from.remove(ids.get(ids.position() + i));
	}

	/** The texture bound now, as the stand-ins for GLES10 and GLUtils upload into it. */
	static synchronized void upload(int level, int format, int width, int height) {
		int[] old = textures.get(texture);
		int levels = old == null ? 1 : Math.max(old[3], level + 1);
		if (level == 0 || old == null)
			textures.put(texture, new int[] { width, height, format, levels });
		else
			old[3] = levels;
	}

	@Implementation protected static synchronized void glGenBuffers(int n, IntBuffer ids) { generate(n, ids, buffers); }
	@Implementation protected static synchronized void glGenTextures(int n, IntBuffer ids) { generate(n, ids, textures); }
	@Implementation protected static synchronized void glGenRenderbuffers(int n, IntBuffer ids) { generate(n, ids, renderbuffers); }
	@Implementation protected static synchronized void glDeleteBuffers(int n, IntBuffer ids) { delete(n, ids, buffers); }
	@Implementation protected static synchronized void glDeleteTextures(int n, IntBuffer ids) { delete(n, ids, textures); }
	@Implementation protected static synchronized void glDeleteRenderbuffers(int n, IntBuffer ids) { delete(n, ids, renderbuffers); }

	@Implementation protected static synchronized void glBindBuffer(int target, int buffer) {
		if (target == GLES20.GL_ARRAY_BUFFER)
			arrayBuffer = buffer;
		else
			elementBuffer = buffer;
	}

	@Implementation protected static synchronized void glBufferData(int target, int size, Buffer data, int usage) {
		buffers.put(target == GLES20.GL_ARRAY_BUFFER ? arrayBuffer : elementBuffer, size);
	}

	@Implementation protected static synchronized void glBindTexture(int target, int id) { texture = id; }
	@Implementation protected static synchronized void glBindRenderbuffer(int target, int id) { renderbuffer = id; }

	@Implementation protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
		upload(level, internalformat, width, height);
	}

	@Implementation protected static void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) {
		upload(level, internalformat, width, height);
	}

	@Implementation protected static synchronized void glRenderbufferStorage(int target, int internalformat, int width, int height) {
		renderbuffers.put(renderbuffer, new int[] { width, height, internalformat });
	}

	@Implementation protected static synchronized int glCreateShader(int type) {
		shaderSources.put(++nextId, "");
		return nextId;
	}

	@Implementation protected static synchronized void glShaderSource(int shader, String source) { shaderSources.put(shader, source); }

	@Implementation protected static synchronized int glCreateProgram() {
		programShaders.put(++nextId, new ArrayList<Integer>());
		return nextId;
	}

	@Implementation protected static synchronized void glAttachShader(int program, int shader) { programShaders.get(program).add(shader); }
	@Implementation protected static synchronized void glDetachShader(int program, int shader) { programShaders.get(program).remove((Integer) shader); }
	/**
	 * The shader is removed at once even while attached, whereas GLES20 only flags an attached
	 * shader and deletes it once detached.
	 */
	@Implementation protected static synchronized void glDeleteShader(int shader) { shaderSources.remove(shader); }

	@Implementation protected static synchronized void glDeleteProgram(int program) {
		programShaders.remove(program);
		linkedPrograms.remove((Integer) program);
	}

	private static boolean compiles(Integer shader) {
		String source = shaderSources.get(shader);
		// A shader counts as compiled whenever its source contains "void main"; no GLSL is parsed,
		// unlike GLES20.
		return source != null && source.contains("void main");
	}

	@Implementation protected static synchronized void glLinkProgram(int program) {
		List<Integer> attached = programShaders.get(program);
		// Linking succeeds only with exactly two attached shaders that both pass compiles.
		boolean ok = attached.size() == 2;
		for (Integer shader : attached)
			ok &= compiles(shader);
		if (ok)
			linkedPrograms.add(program);
	}

	@Implementation protected static synchronized void glGetShaderiv(int shader, int pname, IntBuffer params) {
		// Any pname other than GL_COMPILE_STATUS reads 0 here, unlike GLES20, which reports the
		// shader type, delete status or log lengths.
		params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS && compiles(shader) ? 1 : 0);
	}

	@Implementation protected static synchronized void glGetProgramiv(int program, int pname, IntBuffer params) {
		params.put(params.position(), pname == GLES20.GL_LINK_STATUS && linkedPrograms.contains(program) ? 1 : 0);
	}

	@Implementation protected static String glGetShaderInfoLog(int shader) { return "no main() in shader " + shader; }
	@Implementation protected static String glGetProgramInfoLog(int program) { return ""; }

	/** A name is active when an attached shader's source declares it; its location is its offset. */
	private static synchronized int location(int program, String name) {
		for (Integer shader : programShaders.get(program)) {
			// Answers even for an unlinked program, where GLES20 gives -1 and an error, and the
			// location is a large text-based offset.
			int at = shaderSources.get(shader).indexOf(" " + name + ";");
			if (at >= 0)
				return shader * 10000 + at;
		}
		return -1;
	}

	@Implementation protected static int glGetAttribLocation(int program, String name) { return location(program, name); }
	@Implementation protected static int glGetUniformLocation(int program, String name) { return location(program, name); }
	@Implementation protected static synchronized void glUseProgram(int id) { program = id; }

	@Implementation protected static synchronized void glGetIntegerv(int pname, IntBuffer params) {
		// Only these two queries write params; any other pname leaves it unchanged, where GLES20
		// would fill in a value.
		if (pname == GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS) {
			params.put(params.position(), COMPRESSED_FORMATS.length);
		} else if (pname == GLES20.GL_COMPRESSED_TEXTURE_FORMATS) {
			for (int i = 0; i < COMPRESSED_FORMATS.length; i++)
				params.put(params.position() + i, COMPRESSED_FORMATS[i]);
		}
	}

	@Implementation protected static synchronized void glViewport(int x, int y, int width, int height) {
		viewport[0] = x;
		viewport[1] = y;
		viewport[2] = width;
		viewport[3] = height;
	}

	@Implementation protected static synchronized void glClear(int mask) { clears++; }

	@Implementation protected static synchronized void glDrawElements(int mode, int count, int type, int offset) {
		drawCalls++;
		drawnIndices += count;
	}
}
