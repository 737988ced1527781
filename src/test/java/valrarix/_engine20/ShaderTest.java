/*
 * Checks ShaderManager and ShaderProgram against what ShadowGpu records: the linked program ids,
 * the shader ids each program holds and each shader's source. setUp clears that static record and
 * takes gl and programCache from a fresh GLStateManager, so every test starts from empty lists and
 * counts. recorder wraps a GlApi so a test can compare the exact text of each call a setter makes,
 * and attrib builds the three calls expected for one attribute. Programs are loaded through the
 * plain gl, so only the calls under test are recorded.
 */
package valrarix._engine20;

import static org.junit.Assert.*;

import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShaderTest {
	GLStateManager pipeline;
	GlApi gl;
	ShaderManager shaders;

	@Before
	public void setUp() {
		// The counts below, such as three shader sources, hold only because this clears what
		// earlier tests recorded.
		ShadowGpu.reset();
		pipeline = new GLStateManager(null, RuntimeEnvironment.getApplication());
		gl = pipeline.gl;
		shaders = pipeline.programCache;
	}

	/** Passes each call on to gl and adds it to calls as "name arg arg", float and byte buffers by content. */
	static GlApi recorder(GlApi gl, List<String> calls) {
		// The proxy implements GlApi alone, so every call goes through the lambda, which logs it
		// and then forwards it.
		return (GlApi) Proxy.newProxyInstance(GlApi.class.getClassLoader(), new Class<?>[] { GlApi.class }, (p, m, args) -> {
			StringBuilder call = new StringBuilder(m.getName());
			// A proxy hands null rather than an empty array for a method without arguments, so
			// such a call is logged by its name only.
			for (Object arg : args == null ? new Object[0] : args) {
				if (arg instanceof FloatBuffer) {
					// Reading from a duplicate leaves the buffer's own position unchanged, so gl
					// still receives it unread; only the part from position to limit is logged.
					float[] values = new float[((FloatBuffer) arg).remaining()];
					((FloatBuffer) arg).duplicate().get(values);
					arg = Arrays.toString(values);
				} else if (arg instanceof ByteBuffer) {
					byte[] bytes = new byte[((ByteBuffer) arg).remaining()];
					((ByteBuffer) arg).duplicate().get(bytes);
					arg = Arrays.toString(bytes);
				}
				// Other arguments are appended as String.valueOf gives them: ints as digits,
				// booleans as true or false, floats such as 0.5.
				call.append(' ').append(arg);
			}
			// The call is logged before it is forwarded, so it is in the list even if gl then
			// throws.
			calls.add(call.toString());
			return m.invoke(gl, args);
		});
	}

	/** The calls that point an attribute at a buffer; byte types are normalized. */
	static List<String> attrib(ShaderProgram program, String name, int size, int type, int buffer) {
		// The location comes from ShadowGpu for this program, so expectations follow the locations
		// it gives rather than fixed numbers.
		int at = GLES20.glGetAttribLocation(program.getProgramId(), name);
		// 34962 is GL_ARRAY_BUFFER; normalized is true for every type but GL_FLOAT, and stride and
		// offset are 0. For example a_position, 3, GL_FLOAT, 7 gives "glBindBuffer 34962 7" and
		// "glVertexAttribPointer at 3 5126 false 0 0".
		return List.of("glBindBuffer 34962 " + buffer, "glVertexAttribPointer " + at + " " + size + " " + type + " "
				+ (type != GlApi.GL_FLOAT) + " 0 0", "glEnableVertexAttribArray " + at);
	}

	@Test
	public void loadProgramCompilesLinksAndCaches() {
		ShaderProgram a = shaders.loadProgram(gl, "a", "simple_vs", "default_ps");
		ShaderProgram b = shaders.loadProgram(gl, "b", "test_vs", "default_ps");
		// A load under a cached name returns the first program even with other, broken sources,
		// and compiles nothing, as the count of three sources shows.
		assertSame(a, shaders.loadProgram(gl, "a", "test_vs", "broken_vs"));

		assertEquals(List.of(a.getProgramId(), b.getProgramId()), ShadowGpu.linkedPrograms);
		// default_ps is compiled once and shared
		assertEquals(3, ShadowGpu.shaderSources.size());
		// Index 0 holds the vertex shader and index 1 the fragment shader, as the source checks
		// below confirm.
		List<Integer> shadersOfA = ShadowGpu.programShaders.get(a.getProgramId());
		assertEquals(shadersOfA.get(1), ShadowGpu.programShaders.get(b.getProgramId()).get(1));
		assertTrue(ShadowGpu.shaderSources.get(shadersOfA.get(0)).contains("attribute vec2 a_texcoord_0;"));
		assertTrue(ShadowGpu.shaderSources.get(shadersOfA.get(1)).contains("uniform sampler2D s_diffuse;"));

		assertSame(b, shaders.findProgram("b"));
		// A new String instance still matches, so lookup goes by equal name, not identity.
		assertSame(a, shaders.findProgram(new String("a")));
		assertNull(shaders.findProgram("c"));
		// a remembered miss gives way to the program loaded after it
		ShaderProgram c = shaders.loadProgram(gl, "c", "simple_vs", "default_ps");
		assertSame(c, shaders.findProgram("c"));
	}

	@Test
	public void programThatCannotBeBuiltFallsBackToSimpleVsAndDefaultPs() {
		// no_such_vs and no_such_ps have no source and broken_vs fails to compile, yet both
		// programs still link.
		ShaderProgram missing = shaders.loadProgram(gl, "missing", "no_such_vs", "no_such_ps");
		ShaderProgram broken = shaders.loadProgram(gl, "broken", "broken_vs", "default_ps");
		ShaderProgram simple = shaders.loadProgram(gl, "simple", "simple_vs", "default_ps");

		// The fallbacks hold the very shader ids of simple, since simple_vs and default_ps are
		// each compiled once.
		List<Integer> expected = ShadowGpu.programShaders.get(simple.getProgramId());
		for (ShaderProgram fallback : new ShaderProgram[] { missing, broken }) {
			assertTrue(ShadowGpu.linkedPrograms.contains(fallback.getProgramId()));
			assertEquals(expected, ShadowGpu.programShaders.get(fallback.getProgramId()));
		}
		assertSame(broken, shaders.findProgram("broken"));
	}

	@Test
	public void unloadAllDeletesProgramsAndShaders() {
		shaders.loadProgram(gl, "a", "simple_vs", "default_ps");
		ShaderProgram b = shaders.loadProgram(gl, "b", "test_vs", "default_ps");
		// This lookup gives findProgram b to remember, which unloadAll must then drop.
		assertSame(b, shaders.findProgram("b"));

		shaders.unloadAll(gl);
		assertEquals(List.of(), ShadowGpu.linkedPrograms);
		assertTrue(ShadowGpu.programShaders.isEmpty());
		assertTrue(ShadowGpu.shaderSources.isEmpty());
		assertNull("findProgram must not return the destroyed program", shaders.findProgram("b"));

		ShaderProgram again = shaders.loadProgram(gl, "b", "test_vs", "default_ps");
		assertNotSame(b, again);
		assertTrue(ShadowGpu.linkedPrograms.contains(again.getProgramId()));
	}

	@Test
	public void settersFillTheSlotsTheShaderDeclares() {
		List<String> calls = new ArrayList<>();
		GlApi rec = recorder(gl, calls);
		ShaderProgram p = shaders.loadProgram(gl, "p", "test_vs", "default_ps");
		int id = p.getProgramId();
		Mat4 identity = new Mat4();

		// The expected list fixes the slots: 0 is a_position with 3 floats, 2 is a_color_0 with 4
		// normalized unsigned bytes, 4 is a_texcoord_0, 26, 27 and 23 are the float, vec3 and
		// matrix uniforms, 12 and 13 are s_diffuse and s_normals.
		p.setAttribBuffer(rec, 0, 7);
		p.setAttribBufferType(rec, 2, 8, GLES20.GL_UNSIGNED_BYTE, true);
		// Stride 8 and offset 4 pass through as given; the size 2 comes from the shader's vec2
		// a_texcoord_0.
		p.setAttribPointer(rec, 4, 9, GlApi.GL_FLOAT, false, 8, 4);
		// test_vs declares no a_texcoord_1, so nothing is recorded for slot 5.
		p.setAttribBuffer(rec, 5, 10); // a_texcoord_1 is not declared
		p.setFloatUniform(rec, 26, 0.5f);
		p.setVec3Uniform(rec, 27, new Vector3(1, 2, 3));
		p.setMatrixUniform(rec, 23, identity);
		// Each sampler first activates GL_TEXTURE0 plus its unit, then sets the uniform to that
		// unit: 0 for s_diffuse, 3 for s_normals.
		p.setSamplerUniform(rec, 12, 0);
		p.setSamplerUniform(rec, 13, 3);
		int tex = GLES20.glGetAttribLocation(id, "a_texcoord_0");
		List<String> expected = new ArrayList<>(attrib(p, "a_position", 3, GlApi.GL_FLOAT, 7));
		expected.addAll(attrib(p, "a_color_0", 4, GLES20.GL_UNSIGNED_BYTE, 8));
		expected.addAll(List.of("glBindBuffer 34962 9", "glVertexAttribPointer " + tex + " 2 5126 false 8 4",
				"glEnableVertexAttribArray " + tex,
				"glUniform1f " + GLES20.glGetUniformLocation(id, "u_float_blendamount") + " 0.5",
				"glUniform3f " + GLES20.glGetUniformLocation(id, "u_vec3_translation") + " 1.0 2.0 3.0",
				"glUniformMatrix4fv " + GLES20.glGetUniformLocation(id, "u_mtx_modelviewproj") + " 1 false "
						+ Arrays.toString(identity.matrix),
				"glActiveTexture " + GlApi.GL_TEXTURE0, "glUniform1i " + GLES20.glGetUniformLocation(id, "s_diffuse") + " 0",
				"glActiveTexture " + GlApi.GL_TEXTURE3, "glUniform1i " + GLES20.glGetUniformLocation(id, "s_normals") + " 3"));
		assertEquals(expected, calls);

		// A setter of the wrong kind for its slot throws: a float on the vec3 slot, a vec3 on the
		// float slot.
		assertThrows(RuntimeException.class, () -> p.setFloatUniform(rec, 27, 1f));
		assertThrows(RuntimeException.class, () -> p.setVec3Uniform(rec, 26, new Vector3()));
	}

	@Test
	public void disableAttributesAndDestroy() {
		List<String> calls = new ArrayList<>();
		ShaderProgram p = shaders.loadProgram(gl, "p", "test_vs", "default_ps");
		int id = p.getProgramId();

		p.disableAttributes(recorder(gl, calls));
		List<String> expected = new ArrayList<>();
		// All eight attributes test_vs declares are disabled in slot order, then texture unit 0 is
		// made active again.
		for (String name : new String[] { "a_position", "a_normal", "a_color_0", "a_tangent", "a_texcoord_0",
				"a_position_blend", "a_normal_blend", "a_tangent_blend" })
			expected.add("glDisableVertexAttribArray " + GLES20.glGetAttribLocation(id, name));
		expected.add("glActiveTexture " + GlApi.GL_TEXTURE0);
		assertEquals(expected, calls);

		p.destroy(gl);
		assertFalse(ShadowGpu.programShaders.containsKey(id));
		assertEquals(List.of(), ShadowGpu.linkedPrograms);
		assertEquals(-2, p.getProgramId());
	}
}
