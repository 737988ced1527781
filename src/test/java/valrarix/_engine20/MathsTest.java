/*
 * Tests Mat4, Vector3, KeyframeTags, FrameAttachment and GlobalTimeNV under Robolectric. The
 * attachment test resets ShadowGpu and reads its texture and renderbuffer maps, which record what
 * each GL call made. The maths tests compare column-major matrices against hand-worked values.
 * Each test builds all of its own objects, so the tests can run in any order.
 */
package valrarix._engine20;

import static org.junit.Assert.*;

import android.opengl.GLES20;
import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E6 render-target attachments, E7 maths, E9 timing. */
@RunWith(RobolectricTestRunner.class)
public class MathsTest {

	/**
	 * Passes only when the call throws IllegalArgumentException; a normal return fails, and any
	 * other exception escapes and fails the test.
	 */
	private static void assertThrows(Runnable call) {
		try {
			call.run();
			fail("IllegalArgumentException expected");
		} catch (IllegalArgumentException expected) {
		}
	}

	private static void assertVector(float x, float y, float z, Vector3 v) {
		// Comparing the components as one array makes a failure report all three values at once.
		assertArrayEquals(new float[] { x, y, z }, new float[] { v.x, v.y, v.z }, 1e-6f);
	}

	/**
	 * Values are taken in the order Mat4.matrix stores them, column by column, so a translation
	 * sits in entries 12 to 14.
	 */
	private static Mat4 of(float... values) {
		Mat4 m = new Mat4();
		m.setValues(values);
		return m;
	}

	@Test
	public void attachmentsTakeTheirTargetsSize() {
		// Clears the shadow maps, so the isEmpty check at the end sees only the objects this test
		// made.
		ShadowGpu.reset();
		GlApi gl = new GLES20Api();
		RenderTarget target = new RenderTarget(64, 32);
		FrameAttachment texture = new FrameAttachment(target, gl, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);
		FrameAttachment depth = new FrameAttachment(target, gl, GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16);
		// Each attachment takes its 64 by 32 size from the target, not from its own arguments.
		assertArrayEquals(new int[] { 64, 32, GLES20.GL_RGBA, 1 }, ShadowGpu.textures.get(texture.getHandle()));
		assertArrayEquals(new int[] { 64, 32, GLES20.GL_DEPTH_COMPONENT16 }, ShadowGpu.renderbuffers.get(depth.getHandle()));

		// A cube-map target makes no GL object, so the handle stays 0, and releasing it must still
		// be allowed.
		FrameAttachment other = new FrameAttachment(target, gl, GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_RGBA);
		assertEquals(0, other.getHandle());
		other.release(gl);
		texture.release(gl);
		depth.release(gl);
		assertTrue(ShadowGpu.textures.isEmpty() && ShadowGpu.renderbuffers.isEmpty());
	}

	@Test
	public void projections() {
		Mat4 m = new Mat4();
		// fovy 90 gives top = znear = 1, right = top * aspect = 2.
		Mat4.setPerspective(m, 90f, 2f, 1f, 3f);
		// With near 1, far 3: entry 10 is -(3+1)/(3-1) = -2, entry 11 is -1, and entry 14 is
		// -2*3*1/(3-1) = -3.
		assertArrayEquals(new float[] { 0.5f, 0, 0, 0, 0, 1, 0, 0, 0, 0, -2, -1, 0, 0, -3, 0 }, m.matrix, 1e-6f);
		// Rejected in turn: a zero near plane, far closer than near, near equal to far, and a zero
		// field of view.
		assertThrows(() -> Mat4.setPerspective(m, 90f, 1f, 0f, 3f));
		assertThrows(() -> Mat4.setPerspective(m, 90f, 1f, 2f, 1f));
		assertThrows(() -> Mat4.setPerspective(m, 90f, 1f, 1f, 1f));
		assertThrows(() -> Mat4.setPerspective(m, 0f, 1f, 1f, 3f));

		Mat4.setOrtho(m, 0, 2, 0, 4, 1, 3);
		// For x 0..2, y 0..4, z 1..3: scales are 2/2 = 1, 2/4 = 0.5 and -2/2 = -1, and offsets are
		// -(2+0)/2 = -1, -(4+0)/4 = -1 and -(3+1)/2 = -2.
		assertArrayEquals(new float[] { 1, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, -1, 0, -1, -1, -2, 1 }, m.matrix, 1e-6f);
		// setOrthoArray rejects a zero width, a zero height and a zero depth.
		assertThrows(() -> Mat4.setOrthoArray(m.matrix, 1, 1, 0, 4, 1, 3));
		assertThrows(() -> Mat4.setOrthoArray(m.matrix, 0, 2, 4, 4, 1, 3));
		assertThrows(() -> Mat4.setOrthoArray(m.matrix, 0, 2, 0, 4, 3, 3));

		// Eye at (2,0,0) looking along +x: the centre lands at (0,0,-1).
		m.lookAt(2, 0, 0, 3, 0, 0, 0, 1, 0);
		assertArrayEquals(new float[] { 0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 2, 1 }, m.matrix, 1e-6f);

		CameraMatrices camera = new CameraMatrices();
		// A new Mat4 is the identity, so a fresh camera combines to the identity.
		assertArrayEquals(new Mat4().matrix, camera.getCombinedMatrix().matrix, 0f);
		Mat4 product = new Mat4();
		// The combined matrix must equal projection times view, in that order.
		Mat4.multiply(product, camera.getProjectionMatrix(), camera.getViewMatrix());
		assertArrayEquals(product.matrix, camera.getCombinedMatrix().matrix, 0f);
	}

	@Test
	public void products() {
		Mat4 scale = of(2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1);
		Mat4 move = of(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 2, 3, 1);
		Mat4 m = new Mat4();
		// multiply(result, lhs, rhs) stores lhs * rhs, so the translation (1,2,3) is scaled to
		// (2,4,6).
		Mat4.multiply(m, scale, move); // moves, then scales
		float[] scaledMove = { 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 2, 4, 6, 1 };
		assertArrayEquals(scaledMove, m.matrix, 0f);
		// With the scale applied first, the translation stays (1,2,3).
		Mat4.multiply(m, move, scale);
		assertArrayEquals(new float[] { 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 1, 2, 3, 1 }, m.matrix, 0f);
		Mat4.multiply(scale, scale, move); // result aliasing lhs
		assertArrayEquals(scaledMove, scale.matrix, 0f);

		Mat4.invert(m, scale);
		// The inverse halves the scale and undoes the scaled move: translation -(2,4,6)/2 =
		// (-1,-2,-3).
		assertArrayEquals(new float[] { 0.5f, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, 0.5f, 0, -1, -2, -3, 1 }, m.matrix, 1e-6f);
		// Inverting in place returns the original matrix.
		Mat4.invert(m, m);
		assertArrayEquals(scaledMove, m.matrix, 1e-6f);

		// rotate post-multiplies: the translation stays; the axis need not be unit length.
		move.rotate(180f, 0, 0, 5);
		// A half turn about z negates the x and y basis columns and leaves column 12..14 alone;
		// the axis of length 5 gives the same result as a unit axis.
		assertArrayEquals(new float[] { -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 1, 2, 3, 1 }, move.matrix, 1e-6f);
		m.setIdentity();
		m.rotate(37f, 1, 2, 3);
		m.rotate(-37f, 1, 2, 3);
		// Equal and opposite turns cancel to within rounding.
		assertArrayEquals(new Mat4().matrix, m.matrix, 1e-5f);
		// a positive angle turns counter-clockwise about the axis, as Matrix.rotateM does
		float[] turned = new float[16];
		Matrix.setIdentityM(turned, 0);
		Matrix.rotateM(turned, 0, 30f, 1, 2, 3);
		m.rotate(30f, 1, 2, 3);
		assertArrayEquals(turned, m.matrix, 1e-6f);

		float[] counting = new float[16];
		for (int i = 0; i < 16; i++)
			counting[i] = i;
		float[] out = new float[20];
		// Writes at offset 4 of out and leaves the first four entries zero; stored entry 1 moves
		// to position 4 + 4.
		Mat4.transpose(out, 4, counting, 0);
		assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15 }, out, 0f);
		// toString prints the sixteen stored values four to a line, in storage order, each line
		// led by a newline.
		assertEquals("\n0.0 1.0 2.0 3.0\n4.0 5.0 6.0 7.0\n8.0 9.0 10.0 11.0\n12.0 13.0 14.0 15.0", of(counting).toString());
	}

	@Test
	public void vectorsAndTags() {
		// GpuMesh's tangent step: Gram-Schmidt against the normal, then normal x tangent.
		Vector3 n = Vector3.createNormalized(0, 0, 2);
		Vector3 tangent = new Vector3(1, 0, 1);
		n.scale(n.dot(tangent));
		tangent.subtract(n);
		tangent.normalize();
		assertVector(1, 0, 0, tangent);
		Vector3 bitangent = Vector3.createNormalized(0, 0, 2);
		// The result may be the same object as an input: (0,0,1) x (1,0,0) = (0,1,0).
		Vector3.crossInto(bitangent, bitangent, tangent);
		assertVector(0, 1, 0, bitangent);
		assertEquals(-3f, bitangent.dotComponents(0, -3, 0), 0f);
		// A zero vector stays zero rather than becoming NaN.
		assertVector(0, 0, 0, Vector3.createNormalized(0, 0, 0));

		// setPosition takes x, y, z and then the frame index; getTag reads frame 0.
		KeyframeTags tags = new KeyframeTags(2);
		tags.setPosition(1, 2, 3, 0);
		tags.setPosition(4, 5, 6, 1);
		assertVector(1, 2, 3, tags.getTag());
		assertVector(4, 5, 6, tags.getTagAt(1));
		// Frames outside 0..1 read as (0,0,1), not as an exception.
		assertVector(0, 0, 1, tags.getTagAt(2));
		assertVector(0, 0, 1, tags.getTagAt(-1));
		Vector3 reused = new Vector3(9, 9, 9);
		// Even with no frames, readTag fills the given vector with (0,0,1).
		new KeyframeTags(0).readTag(reused, 0);
		assertVector(0, 0, 1, reused);
	}

	@Test
	public void nativeTimerRefusedAfterSdk8() {
		try {
			// Under Robolectric the constructor must throw a RuntimeException carrying this exact
			// message.
			new GlobalTimeNV();
			fail("GlobalTimeNV constructed at SDK 35");
		} catch (RuntimeException expected) {
			assertEquals("nVidia timing JNI module not loaded", expected.getMessage());
		}
	}
}
