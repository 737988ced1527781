/*
 * Tests MeshManager and GpuMesh against the buffers ShadowGpu records: text and binary loading,
 * placeholders for missing or unreadable meshes, caching by name, addMesh and unloadAll, and
 * per-frame and blended drawing. It also covers tangent generation, tags and centroids, and both
 * file readers. setUp resets ShadowGpu and makes a new GLStateManager for each test, so buffer
 * records and the mesh cache start empty. A recording GlApi from ShaderTest captures the call
 * sequences that the attribute and upload checks compare.
 */
package valrarix._engine20;

import static org.junit.Assert.*;
import static valrarix._engine20.ShaderTest.attrib;

import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MeshTest {
	GLStateManager pipeline;
	GlApi gl;
	MeshManager meshes;

	@Before
	public void setUp() {
		ShadowGpu.reset();
		// Built on the Robolectric application, so raw resources and assets resolve as they do on
		// a device.
		pipeline = new GLStateManager(null, RuntimeEnvironment.getApplication());
		gl = pipeline.gl;
		meshes = pipeline.bufferCache;
	}

	/** Buffer sizes in the order the buffers were made. */
	static List<Integer> bufferSizes() {
		// The TreeMap orders buffer sizes by handle, which gives creation order as long as
		// ShadowGpu hands out rising handles.
		return new ArrayList<>(new TreeMap<>(ShadowGpu.buffers).values());
	}

	/** One triangle in two frames, the second mirrored in x, normals +z. */
	static MeshData mirroredTriangle(String name) {
		// Six vertices hold two frames of three, the second with x negated; byte 127 is a unit +z
		// normal; one triangle; no colours.
		MeshData data = new MeshData(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 1, 0 },
				new byte[] { 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127 },
				new float[] { 0, 0, 1, 0, 0, 1 }, null, new short[] { 0, 1, 2 }, 2);
		data.name = name;
		return data;
	}

	@Test
	public void loadsTextMeshFromRawAndBinaryMeshFromAssets() {
		GpuMesh panel = meshes.getMesh(gl, "wallpaper_panel");
		assertEquals(1, panel.frames.length);
		assertEquals(6, panel.indexCount);
		// positions, normals, indices, UVs
		assertEquals(List.of(48, 12, 12, 32), bufferSizes());

		MeshData data = meshes.openMeshData("bmesh");
		assertEquals("bmesh", data.name);
		assertEquals(2, data.frameCount);
		assertArrayEquals(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, -2, 0, 0, 0, 1.5f, 0 }, data.vertices, 0);
		assertArrayEquals(new byte[] { 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, -127, 0, 0, -127, 0, 0, -127 }, data.normals);
		assertArrayEquals(new float[] { 0, 0, 1, 0, 0, 1 }, data.texCoords, 0);
		// Colour bytes are signed, so 255 reads as -1 and 128 as -128.
		assertArrayEquals(new byte[] { -1, 0, 0, -1, 0, -1, 0, -1, 0, 0, -1, -128 }, data.colors);
		assertArrayEquals(new short[] { 0, 1, 2 }, data.indices);
		assertEquals("Tag Pos 4.0 5.0 6.0   Up: 0.0 0.0 1.0   Fw: 0.0 1.0 0.0",
				((KeyframeTags) data.tags.get("tag_centroid")).describeFrame(1));

		GpuMesh model = meshes.getMesh(gl, "bmesh");
		assertEquals(2, model.frames.length);
		// then per frame positions and normals, indices, UVs, colours
		assertEquals(List.of(48, 12, 12, 32, 36, 9, 36, 9, 6, 24, 12), bufferSizes());
	}

	@Test
	public void missingOrBadFileGivesPlaceholderAndGetMeshCaches() {
		GpuMesh missing = meshes.getMesh(gl, "no_such_mesh");
		GpuMesh bad = meshes.getMesh(gl, "default_ps"); // a raw resource that is no mesh
		for (GpuMesh placeholder : new GpuMesh[] { missing, bad }) {
			// The placeholder has six indices over three vertices per frame, whatever went wrong.
			assertEquals(6, placeholder.indexCount);
			assertEquals(3, placeholder.verticesPerFrame);
		}
		// A failed load still registers the name, so the file is not tried again.
		assertTrue(meshes.isLoaded("no_such_mesh"));

		int buffers = ShadowGpu.buffers.size();
		assertSame(missing, meshes.getMesh(gl, "no_such_mesh"));
		// Names are compared by value, not by identity, and no later call makes new buffers.
		assertSame(bad, meshes.getMesh(gl, new String("default_ps")));
		assertSame(bad, meshes.getMesh(gl, "default_ps"));
		assertEquals(buffers, ShadowGpu.buffers.size());
	}

	@Test
	public void addMeshKeepsNamePresentAndUnloadAllDeletesBuffers() {
		meshes.getMesh(gl, "bmesh");
		GpuMesh panel = meshes.getMesh(gl, "wallpaper_panel");
		GpuMesh reusable = new GpuMesh();
		// With false, a name already loaded keeps its mesh and the passed GpuMesh is left
		// unfilled.
		meshes.addMesh(gl, mirroredTriangle("wallpaper_panel"), false, reusable);
		assertNull(reusable.frames);
		// With true and a new name, the passed GpuMesh is filled and cached under that name.
		meshes.addMesh(gl, mirroredTriangle("added"), true, reusable);
		assertSame(reusable, meshes.getMesh(gl, "added"));
		assertEquals(2, reusable.frames.length);
		assertSame(panel, meshes.getMesh(gl, "wallpaper_panel"));

		// unloadAll deletes every buffer and forgets every name, so the panel is loaded again into
		// new buffers of the same sizes.
		meshes.unloadAll(gl);
		assertEquals(Collections.emptyMap(), ShadowGpu.buffers);
		assertFalse(meshes.isLoaded("added"));
		assertNotSame(panel, meshes.getMesh(gl, "wallpaper_panel"));
		assertEquals(List.of(48, 12, 12, 32), bufferSizes());
	}

	@Test
	public void rendersFramesBlendsAndTangentsThroughProgram() {
		List<String> calls = new ArrayList<>();
		GlApi rec = ShaderTest.recorder(gl, calls);
		ShaderProgram simple = pipeline.programCache.loadProgram(gl, "simple", "simple_vs", "default_ps");
		meshes.getMesh(gl, "wallpaper_panel").render(gl, simple);
		assertEquals(1, ShadowGpu.drawCalls);
		assertEquals(6, ShadowGpu.drawnIndices);

		ShaderProgram blend = pipeline.programCache.loadProgram(gl, "blend", "test_vs", "default_ps");
		GpuMesh model = meshes.getMesh(gl, "bmesh");
		// Frame 5 does not exist on a two-frame mesh, so frame 0's buffers are bound.
		model.renderFrame(rec, blend, 5); // out of range: frame 0
		assertTrue(has(calls, attrib(blend, "a_position", 3, GLES20.GL_FLOAT, model.frames[0].positionBuffer)));
		assertTrue(has(calls, attrib(blend, "a_normal", 3, GLES20.GL_BYTE, model.frames[0].normalBuffer)));
		// GL_TRIANGLES (4), three indices of GL_UNSIGNED_SHORT (5123), from offset 0.
		assertTrue(calls.contains("glDrawElements 4 3 5123 0"));
		// A single-frame draw sets no blend amount.
		assertFalse(calls.toString().contains("glUniform1f"));

		calls.clear();
		// Passing the recorder here captures the tangent uploads made while adding the mesh.
		meshes.addMesh(rec, mirroredTriangle("tangents"), true, null);
		// frame 1 is mirrored, so its tangent points the other way and its handedness flips
		assertTrue(calls.contains("glBufferData 34962 48 [1.0, 0.0, 0.0, 1.0, 1.0, 0.0, 0.0, 1.0, 1.0, 0.0, 0.0, 1.0] 35044"));
		assertTrue(calls.contains("glBufferData 34962 48 [-1.0, 0.0, 0.0, -1.0, -1.0, 0.0, 0.0, -1.0, -1.0, 0.0, 0.0, -1.0] 35044"));
		GpuMesh tangents = meshes.getMesh(gl, "tangents");
		// Draws frame 1 blended toward frame 7, which is out of range, so frame 0 supplies the
		// blend attributes.
		tangents.renderFrameBlend(rec, blend, 1, 7, 0.25f); // blend frame out of range: frame 0
		MeshCursor f0 = tangents.frames[0], f1 = tangents.frames[1];
		assertTrue(has(calls, attrib(blend, "a_position", 3, GLES20.GL_FLOAT, f1.positionBuffer)));
		assertTrue(has(calls, attrib(blend, "a_tangent", 4, GLES20.GL_FLOAT, f1.tangentBuffer)));
		assertTrue(has(calls, attrib(blend, "a_position_blend", 3, GLES20.GL_FLOAT, f0.positionBuffer)));
		assertTrue(has(calls, attrib(blend, "a_normal_blend", 3, GLES20.GL_BYTE, f0.normalBuffer)));
		assertTrue(has(calls, attrib(blend, "a_tangent_blend", 4, GLES20.GL_FLOAT, f0.tangentBuffer)));
		assertTrue(calls.contains("glUniform1f " + GLES20.glGetUniformLocation(blend.getProgramId(), "u_float_blendamount") + " 0.25"));

		// an index above 32767 sits in a Java short as a negative number; tangents read it unsigned
		int count = 32769;
		// (short) 32768 is -32768; read signed, it would index before the start of the vertex
		// arrays.
		MeshData big = new MeshData(new float[count * 3], new byte[count * 3], new float[count * 2], null, new short[] { 0, 1, (short) (count - 1) }, 1);
		big.name = "big";
		meshes.addMesh(gl, big, true, null);
		// The tangent buffer still spans all 32769 vertices at 16 bytes each.
		assertEquals(count * 16, (int) ShadowGpu.buffers.get(meshes.getMesh(gl, "big").frames[0].tangentBuffer));
	}

	static boolean has(List<String> calls, List<String> sequence) {
		// The expected calls must appear consecutively, in order.
		return Collections.indexOfSubList(calls, sequence) >= 0;
	}

	@Test
	public void tagsAndCentroid() throws Exception {
		GpuMesh panel = meshes.getMesh(gl, "wallpaper_panel");
		GpuMesh model = meshes.getMesh(gl, "bmesh");
		// A mesh with no tags reports null names rather than an empty array.
		assertNull(panel.getTagNames());
		assertArrayEquals(new String[] { "tag_centroid" }, model.getTagNames());
		assertEquals("(4.0, 5.0, 6.0)", model.getTag("tag_centroid").getTagAt(1).toString());
		KeyframeTags empty = panel.getTag("tag_centroid");
		// A missing tag returns one shared empty KeyframeTags, whichever mesh is asked.
		assertSame(empty, model.getTag("tag_missing"));
		assertEquals("Tag Pos 0.0 0.0 0.0   Up: 0.0 0.0 1.0   Fw: 1.0 0.0 0.0", empty.toString());

		// centroid is private, so it is read by reflection.
		Field centroid = GpuMesh.class.getDeclaredField("centroid");
		centroid.setAccessible(true);
		assertEquals("(1.0, 2.0, 3.0)", centroid.get(model).toString());
		assertEquals("(0.0, 0.0, 0.0)", centroid.get(panel).toString());
	}

	@Test
	public void textReaderRules() {
		// keywords in any case; numframes before the vertex and normal headers; one tag row per frame
		String text = "TMDL 8\nNumFrames 2\nVERTEX 3\nv 0 0 0\nv 1 0 0\nv 0 1 0\nv 0 0 0\nv 2 0 0\nv 0 2 0\n"
				+ "Normal 3\nn 0 0 1\nn 0 0 1\nn 0 0 1\nn 0 0 -0.5\nn 0 0 -0.5\nn 0 0 -0.5\n"
				+ "TC 3\nt 0 0\nt 1 0\nt 0 1\nColor 3\nc 255 0 0 255\nc 0 255 0 255\nc 0 0 255 128\n"
				+ "Winding 1\nf 0 1 2\nTag Tag_Top\np 1 2 3 0 0 1 1 0 0\np 4 5 6 0 1 0 0 0 1\n";
		MeshData data = GpuMesh.loadMesh("text", new ByteArrayInputStream(text.getBytes()));
		assertEquals(2, data.frameCount);
		assertArrayEquals(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 2, 0 }, data.vertices, 0);
		// The normal -0.5 becomes -0.5 * 127 = -63.5, truncated to -63.
		assertArrayEquals(new byte[] { 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, -63, 0, 0, -63, 0, 0, -63 }, data.normals);
		assertArrayEquals(new byte[] { -1, 0, 0, -1, 0, -1, 0, -1, 0, 0, -1, -128 }, data.colors);
		assertArrayEquals(new short[] { 0, 1, 2 }, data.indices);
		// The tag name is stored lower-cased.
		assertEquals("Tag Pos 4.0 5.0 6.0   Up: 0.0 1.0 0.0   Fw: 0.0 0.0 1.0",
				((KeyframeTags) data.tags.get("tag_top")).describeFrame(1));
	}

	/** An old one-frame BMDL triangle (0,0,0) (1,0,0) (0,1,0), normals +z, one tag from version 5. */
	static byte[] bmdl(int version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("BMDL");
		out.writeInt(version);
		// The long 1 is written as the int 0 and then the int 1.
		out.writeLong(1); // size, frame count
		out.write(new byte[12]);
		chunk(out, "WIND", 1);
		out.write(new byte[] { 0, 0, 0, 1, 0, 2 });
		chunk(out, "TEXT", 3);
		out.write(new byte[24]);
		chunk(out, "VERT", 3); // int divisor 0 means 128, then four reserved bytes
		for (int v : new int[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 })
			if (version >= 4) out.writeShort(v * 128); else out.writeFloat(v);
		chunk(out, "NORM", 3);
		for (int i = 0; i < 9; i++)
			if (version >= 3) out.writeByte(i % 3 == 2 ? 127 : 0); else out.writeFloat(i % 3 == 2 ? 1 : 0);
		if (version >= 5) {
			chunk(out, "TAGS", 1);
			// The tag name is padded with zeros to 16 bytes.
			out.write(Arrays.copyOf("tag_a".getBytes(), 16));
			for (int v : new int[] { 1, 2, 3, 0, 0, 1 }) // position, up; no forward before 8
				out.writeFloat(v);
		}
		return bytes.toByteArray();
	}

	static void chunk(DataOutputStream out, String tag, int count) throws IOException {
		// Each chunk header is 20 bytes: an int, a four-letter tag, a count and eight reserved
		// bytes.
		out.writeInt(0);
		out.writeBytes(tag);
		out.writeInt(count);
		out.writeLong(0);
	}

	@Test
	public void binaryReaderVersions() throws IOException {
		// 2: float positions and normals, no tags; 7: 16-bit positions over 128, byte normals, a tag
		// whose forward is its up vector
		// each also from a stream that hands over one byte a read, as a compressed asset may
		for (int version : new int[] { 2, 7 }) for (boolean byteByByte : new boolean[] { false, true }) {
			// Overriding read makes a stream that can return fewer bytes than asked, so the reader
			// has to loop until each field is complete.
			MeshData data = GpuMesh.loadMesh("v", new ByteArrayInputStream(bmdl(version)) {
				@Override public synchronized int read(byte[] b, int off, int len) {
					return super.read(b, off, byteByByte ? Math.min(len, 1) : len);
				}
			});
			assertArrayEquals(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 }, data.vertices, 0);
			assertArrayEquals(new byte[] { 0, 0, 127, 0, 0, 127, 0, 0, 127 }, data.normals);
			assertNull(data.colors);
			if (version == 2)
				assertNull(data.tags);
			else
				assertEquals("Tag Pos 1.0 2.0 3.0   Up: 0.0 0.0 1.0   Fw: 0.0 0.0 1.0",
						((KeyframeTags) data.tags.get("tag_a")).describeFrame(0));
		}
		byte[] whole = bmdl(7);
		// Dropping the last four bytes cuts off the tag data, and the loader returns null instead
		// of throwing.
		assertNull(GpuMesh.loadMesh("short", new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 4))));
		// The header takes 4+4+8+12 = 28 bytes and the chunk's leading int 4 more, so the tag
		// starts at byte 32.
		whole[32] = 'X'; // WIND chunk tag
		assertNull(GpuMesh.loadMesh("tag", new ByteArrayInputStream(whole)));
	}
}
