/*
 * Checks TextureManager's loading from each source it reads, and the DDS and TGA readers on their
 * own. ShadowGpu.textures maps each texture id to what was uploaded (width, height, format, mip
 * level count), and load compares that with the TextureData getTexture returns for the same name.
 * setUp clears ShadowGpu and makes Robolectric's BitmapFactory refuse bytes that are no image, so
 * a file such as junk fails to decode and the default pattern is used. The static dds and tga
 * helpers build files byte by byte, so each reader rule is checked on a known input.
 */
package valrarix._engine20;

import static android.opengl.GLES20.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextureTest {
	Context context;
	GLStateManager pipeline;
	GlApi gl;
	TextureManager textures;

	@Before
	public void setUp() {
		ShadowGpu.reset();
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		context = RuntimeEnvironment.getApplication();
		pipeline = new GLStateManager(null, context);
		gl = pipeline.gl;
		textures = pipeline.textureCache;
	}

	/**
	 * Only the size matters: the bitmap is a blank ARGB_8888 one written as a quality-90 JPEG.
	 */
	static void jpeg(File file, int width, int height) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Loads name and gives what was uploaded: width, height, format, levels. */
	int[] load(String name, boolean mipmapping) {
		int id = textures.loadTexture(gl, name, mipmapping, false);
		TextureData data = textures.getTexture(gl, name);
		int[] uploaded = ShadowGpu.textures.get(id);
		assertEquals(id, data.id);
		assertEquals(uploaded[0], data.width);
		assertEquals(uploaded[1], data.height);
		return uploaded;
	}

	@Test
	public void loadTextureByNameFromEachSource() throws Exception {
		List<String> calls = new ArrayList<>();
		textures.loadTexture(ShaderTest.recorder(gl, calls), "s3tc", false, false);
		// 3553 is GL_TEXTURE_2D and 33779 the format the DDS test expects for DXT5; 8x4 is two 4x4
		// blocks of 16 bytes, hence 32 bytes of data.
		assertTrue(calls.toString().contains("glCompressedTexImage2D 3553 0 33779 8 4 0 32 "));
		// TGAs of a red row above a blue row upload red first, from the bottom row (raw) or the top (asset)
		textures.loadTexture(ShaderTest.recorder(gl, calls), "grid", false, false);
		textures.loadTexture(ShaderTest.recorder(gl, calls), "top", false, false);
		// 6407, 6408 and 5121 are GL_RGB, GL_RGBA and GL_UNSIGNED_BYTE; -1 is the byte 255, so
		// grid's 12 bytes read red, red, blue, blue at three bytes a pixel, and top's 16 bytes the
		// same with an opaque alpha after each.
		assertTrue(calls.contains("glTexImage2D 3553 0 6407 2 2 0 6407 5121 [-1, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, -1]"));
		assertTrue(calls.contains("glTexImage2D 3553 0 6408 2 2 0 6408 5121 [-1, 0, 0, -1, -1, 0, 0, -1, 0, 0, -1, -1, 0, 0, -1, -1]"));
		assertArrayEquals(new int[] { 2, 2, GL_RGBA, 1 }, load("top", false));
		assertArrayEquals(new int[] { 8, 4, 33779, 1 }, load("s3tc", false));
		// 0x8D64 is GL_ETC1_RGB8_OES; the PKM header is read through ShadowEtc1.
		assertArrayEquals(new int[] { 8, 4, 0x8D64, 1 }, load("pkm", false));
		// A 64x64 drawable loaded for mipmaps gets seven levels: 64, 32, 16, 8, 4, 2 and 1.
		assertArrayEquals(new int[] { 64, 64, GL_RGBA, 7 }, load("icon", true));
		// a non-square drawable's mipmaps go down to 1x1: 4x2, 2x1, 1x1
		assertArrayEquals(new int[] { 4, 2, GL_RGBA, 3 }, load("wide", true));
		// Each DrawableIds field must hold the same id as the R.drawable field of that name.
		for (java.lang.reflect.Field id : DrawableIds.class.getFields())
			assertEquals(id.getName(), R.drawable.class.getField(id.getName()).getInt(null), id.getInt(null));
		assertArrayEquals(new int[] { 2, 2, GL_RGB, 1 }, load("grid", false));

		jpeg(context.getFileStreamPath("cached"), 3, 5);
		// A 3x5 app file is uploaded as 2x4: each side goes down to a power of two, 3 to 2 and 5
		// to 4.
		assertArrayEquals(new int[] { 2, 4, GL_RGBA, 1 }, load("cached", false));
		// an app file that is no image gives the default pattern
		try (FileOutputStream junk = context.openFileOutput("junk", Context.MODE_PRIVATE)) {
			junk.write("no image".getBytes());
		}
		assertArrayEquals(new int[] { 8, 8, GL_RGB, 1 }, load("junk", false));

		// 6x3 turned a quarter by its EXIF orientation is 3x6, scaled to 2x4
		File photo = new File(context.getCacheDir(), "photo.jpg");
		jpeg(photo, 6, 3);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		// The name may also be a full path to a file outside app storage.
		assertArrayEquals(new int[] { 2, 4, GL_RGBA, 1 }, load(photo.getPath(), false));

		// A 4x2 grey TGA from the assets uploads as GL_LUMINANCE.
		assertArrayEquals(new int[] { 4, 2, GL_LUMINANCE, 1 }, load("atga", false));
		assertArrayEquals(new int[] { 4, 4, 0x8D64, 1 }, load("apkm", false));
		assertArrayEquals(new int[] { 8, 8, GL_RGB, 1 }, load("no_such_texture", false));
		assertArrayEquals(new int[] { 8, 8, GL_RGB, 1 }, load("bad", false)); // an asset .tga that is no TGA
	}

	@Test
	public void getBindUnloadAndReleaseTextures() {
		List<String> calls = new ArrayList<>();
		GlApi rec = ShaderTest.recorder(gl, calls);
		// grid isn't loaded yet, so getTexture loads it; later calls return the same TextureData.
		TextureData grid = textures.getTexture(rec, "grid");
		assertEquals(grid.id, textures.getTextureId(rec, "grid"));
		assertSame(grid, textures.getTexture(rec, "grid"));
		textures.bindTexture(rec, "grid");
		assertEquals("glBindTexture 3553 " + grid.id, calls.get(calls.size() - 1));

		int icon = textures.loadTexture(rec, "icon", false, true);
		// The fourth argument true sets wrap S to GL_CLAMP_TO_EDGE, logged as a float because
		// glTexParameterf takes one.
		assertTrue(calls.contains("glTexParameterf 3553 " + GL_TEXTURE_WRAP_S + " " + (float) GL_CLAMP_TO_EDGE));
		// Loading icon again, even with other flags, returns the first id and uploads nothing,
		// leaving only grid and icon.
		assertEquals(icon, textures.loadTexture(rec, "icon", true, false));
		assertEquals(2, ShadowGpu.textures.size());

		// only a drawable brings mip levels; any other image loaded for mipmaps is sampled without them
		String minFilter = "glTexParameterf 3553 " + GL_TEXTURE_MIN_FILTER + " ";
		for (String name : new String[] { "wide", "top", "no_such_texture" }) {
			calls.clear();
			textures.loadTexture(rec, name, true, false);
			// Clearing before each load and dropping all but min-filter calls leaves last the
			// filter that load ended with: GL_LINEAR_MIPMAP_NEAREST for the wide drawable,
			// GL_LINEAR for top and the default pattern.
			calls.removeIf(call -> !call.startsWith(minFilter));
			assertEquals(name, minFilter + (float) (name.equals("wide") ? GL_LINEAR_MIPMAP_NEAREST : GL_LINEAR), calls.get(calls.size() - 1));
		}

		assertTrue(textures.unloadTexture(gl, "grid"));
		// Unloading a name that is no longer loaded gives false.
		assertFalse(textures.unloadTexture(gl, "grid"));
		assertFalse(ShadowGpu.textures.containsKey(grid.id));
		// getTexture after an unload loads the texture again under a new id.
		assertNotEquals(grid.id, textures.getTexture(gl, "grid").id);

		textures.releaseAll(gl);
		assertTrue(ShadowGpu.textures.isEmpty());
		assertFalse(textures.isLoaded("icon"));
	}

	@Test
	public void copyImageToCacheWritesPowerOfTwoJpegAndSizeFile() throws Exception {
		File photo = new File(context.getCacheDir(), "pick.jpg");
		jpeg(photo, 6, 3);
		// The 6x3 source is stored as a 4x2 JPEG named picked in app files, with its size in
		// picked_size.
		assertTrue(TextureManager.copyImageToCache(context, photo.getPath(), "picked"));

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		File picked = context.getFileStreamPath("picked");
		BitmapFactory.decodeFile(picked.getPath(), options);
		assertEquals("4x2", options.outWidth + "x" + options.outHeight);
		try (DataInputStream jpeg = new DataInputStream(new FileInputStream(picked));
				DataInputStream size = new DataInputStream(context.openFileInput("picked_size"))) {
			assertEquals(0xFFD8, jpeg.readUnsignedShort()); // JPEG start of image
			// DataInputStream reads big-endian values: picked_size holds exactly the ints 6 and 3
			// and the float 2.0, then ends.
			assertEquals(6, size.readInt());
			assertEquals(3, size.readInt());
			assertEquals(2f, size.readFloat(), 0);
			assertEquals(-1, size.read());
		}
		assertArrayEquals(new int[] { 4, 2, GL_RGBA, 1 }, load("picked", false));

		assertFalse(TextureManager.copyImageToCache(context, new File(photo.getParent(), "none.jpg").getPath(), "none"));
		// A missing source gives false and writes no file.
		assertFalse(context.getFileStreamPath("none").exists());
	}

	/** A DDS file of this FourCC and size followed by dataBytes; a DX10 header names BC3 (77). */
	static DdsImage dds(String fourCC, int width, int height, int dataBytes) {
		// 148 bytes cover the 4-byte magic, the 124-byte header and a 20-byte DX10 header, and
		// allocate leaves every unset field zero. Height goes at 12, width at 16, the FourCC at 84
		// and 77 at 128, the first field of the DX10 header.
		ByteBuffer file = ByteBuffer.allocate(148 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
		file.put("DDS ".getBytes()).putInt(124).putInt(0).putInt(height).putInt(width).put(84, fourCC.getBytes()).putInt(128, 77);
		// For any other FourCC the stream ends at 128 plus dataBytes, so the bytes from 128, the
		// 77 among them, are read as pixel data.
		int length = (fourCC.equals("DX10") ? 148 : 128) + dataBytes;
		return DdsLoader.read(new ByteArrayInputStream(file.array(), 0, length));
	}

	@Test
	public void ddsReaderFormatsAndFailures() {
		String[] fourCCs = { "DXT1", "DXT2", "DXT3", "DXT4", "DXT5", "DX10" };
		// 33776 for DXT1, 33778 for DXT2 and DXT3, 33779 for DXT4, DXT5 and the DX10 header naming
		// BC3.
		int[] formats = { 33776, 33778, 33778, 33779, 33779, 33779 };
		for (int i = 0; i < fourCCs.length; i++) {
			int bytes = i == 0 ? 16 : 32; // 8 bytes a 4x4 block for DXT1, 16 for the others
			DdsImage image = dds(fourCCs[i], 8, 4, bytes);
			assertEquals(fourCCs[i], formats[i], image.getGlFormat());
			assertEquals(8, image.width);
			assertEquals(4, image.height);
			assertEquals(bytes, image.data.length);
		}
		// A 2x2 DXT1 image still takes one whole 4x4 block of 8 bytes: sizes round up to blocks.
		assertEquals(8, dds("DXT1", 2, 2, 8).data.length);

		assertNull(DdsLoader.read(new ByteArrayInputStream(new byte[100])));
		// 8x8 DXT1 needs four blocks, 32 bytes, but only 16 follow.
		assertNull(dds("DXT1", 8, 8, 16)); // pixels cut short
		assertNull(dds("ATI2", 4, 4, 16));
	}

	/** Reads a TGA with a one-byte ID field: type, depth, size, descriptor, then the data. */
	static byte[] tga(int type, int depth, int width, int height, int descriptor, int... data) throws IOException {
		// The header puts the ID length at 0, the type at 2, the low bytes of width and height at
		// 12 and 14, depth at 16 and the descriptor at 17; the ID byte 0x55 at 18 must be skipped,
		// so pixels start at 19.
		byte[] file = new byte[19 + data.length];
		file[0] = 1;
		file[2] = (byte) type;
		file[12] = (byte) width;
		file[14] = (byte) height;
		file[16] = (byte) depth;
		file[17] = (byte) descriptor;
		file[18] = 0x55;
		for (int i = 0; i < data.length; i++)
			file[19 + i] = (byte) data[i];
		ByteBuffer pixels = new RenderContext().read(new ByteArrayInputStream(file)).buffer;
		byte[] out = new byte[pixels.remaining()];
		pixels.get(out);
		return out;
	}

	@Test
	public void tgaReaderRules() throws IOException {
		// raw 24-bit from the bottom row: BGR to RGB, rows turned over to hand the top row first
		assertArrayEquals(new byte[] { 9, 8, 7, 12, 11, 10, 3, 2, 1, 6, 5, 4 },
				tga(2, 24, 2, 2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
		// raw 32-bit from the top row: rows kept, alpha kept
		assertArrayEquals(new byte[] { 3, 2, 1, 4, 7, 6, 5, 8 }, tga(2, 32, 1, 2, 0x20, 1, 2, 3, 4, 5, 6, 7, 8));
		// run-length grey: a run of three, then one raw pixel
		assertArrayEquals(new byte[] { 9, 9, 9, 7 }, tga(11, 8, 4, 1, 0, 0x82, 9, 0x00, 7));
		// run-length 24-bit: one raw pixel, then a run of two
		assertArrayEquals(new byte[] { 3, 2, 1, 6, 5, 4, 6, 5, 4 }, tga(10, 24, 3, 1, 0, 0x00, 1, 2, 3, 0x81, 4, 5, 6));
		// colour-mapped, 16-bit and 24-bit grey images are refused
		for (int[] kind : new int[][] { { 1, 8 }, { 2, 16 }, { 3, 24 } })
			assertThrows(IOException.class, () -> tga(kind[0], kind[1], 1, 1, 0, 0, 0, 0));
	}
}
