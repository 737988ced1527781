package valrarix._engine20;

import android.opengl.GLES20;
import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Set;

/**
 * A keyframe mesh on the GPU. Positions, normals and optional tangents get one buffer per frame,
 * while UVs, indices and optional colors are shared by all frames. The static loaders parse files
 * into MeshData, and uploadMesh turns that data into GL buffers.
 */
public class GpuMesh
{
	// CLASS VARIABLES
	private static KeyframeTags emptyTag = null;

	/**
	 * GL buffer ids for each animation frame of the mesh.
	 */
	protected MeshCursor frames[];

	/**
	 * uploadMesh sets triangleCount to indices.length / 3, and the tangent loop walks triangles with
	 * it. indexCount is the number of indices drawn.
	 */
	protected int triangleCount, indexCount, verticesPerFrame;

	public String name;
	protected HashMap tags = null;
	private Vector3 centroid;
	private int texCoordBuffer = 0;
	private int colorBuffer = 0;
	protected int indexBuffer = 0;
	
	
	public GpuMesh()
	{
		// This is the shared fallback that getTag returns for missing tags: one frame at the
		// origin, up +Z, forward +X. The first GpuMesh created builds it.
		if (emptyTag == null) {
			emptyTag = new KeyframeTags(1);
			emptyTag.setPosition(0, 0, 0, 0);
			emptyTag.setUpVector(0, 0, 1, 0);
			emptyTag.setForwardVector(1, 0, 0, 0);
		}
	}

	/**
	 * Reads in a binary file and parses out the model data.
	 * 
	 * @return Returns MeshData if the input stream is a valid, readable binary mesh file, null otherwise
	 */
	private static MeshData readBinaryMesh(InputStream fin)
	{
		MeshData mesh = null;
		HashMap tags = new HashMap();
		byte[] stringBuffer = new byte[4];

		try {
			DataInputStream dataStream = new DataInputStream(fin);

			// Skip BMDL token (already checked by loadMesh)
			dataStream.skip(4);

			// The version decides the layout: byte normals from 3, packed positions from 4, a tag
			// chunk from 5, separate forward vectors from 8, and a float position divisor from 9.
			int encodingVersion = dataStream.readInt();

			// Skip the size field as we don't need it
			dataStream.readInt();

			int frameCount = dataStream.readInt();

			// Reserved space:
			// <int> <int> <int>
			dataStream.skip(3 * 4);

			// Skip four bytes ahead of the chunk tag
			dataStream.skip(4);

			// Read the chunk tag
			dataStream.readFully(stringBuffer, 0, 4);

			if (stringBuffer[0] != 'W' || stringBuffer[1] != 'I' || stringBuffer[2] != 'N' || stringBuffer[3] != 'D') {
				Log.v("KF Engine", " - invalid chunk tag: WIND");
				throw new Exception();
			}

			// The count is triangles, and each triangle has three indices.
			short triangles[] = new short[dataStream.readInt() * 3];

			// Regardless of how many frames there are. Data seems to be U16, U16
			// Reserved space (8 bytes)
			dataStream.skip(8);

			byte[] trianglesBytes = new byte[triangles.length * 2];


			dataStream.readFully(trianglesBytes);

			// Indices are big-endian 16-bit and land in signed Java shorts. The draw call reads
			// them as unsigned, so a stored 40000 sits here as -25536 and still reaches GL as
			// 40000.
			for (int i = 0, j = 0; i < triangles.length; i++, j += 2)
				triangles[i] = (short) ((trianglesBytes[j] << 8) + (trianglesBytes[j + 1] & 0xff));

			// Skip four bytes ahead of the chunk tag
			dataStream.skip(4);

			// Read the chunk tag
			dataStream.readFully(stringBuffer, 0, 4);

			if (stringBuffer[0] != 'T' || stringBuffer[1] != 'E' || stringBuffer[2] != 'X' || stringBuffer[3] != 'T') {
				Log.v("KF Engine", " - invalid chunk tag: TEXT");
				throw new Exception();
			}

			float uvs[] = new float[dataStream.readInt() * 2];

			// Reserved space (8 bytes)
			dataStream.skip(8);

			// Assume there's 4 bytes for every value (we know it's floats)
			byte[] uvsBytes = new byte[uvs.length * 4];


			dataStream.readFully(uvsBytes);

			for (int i = 0, j = 0; i < uvs.length; i++, j += 4)
				uvs[i] = Float.intBitsToFloat(uvsBytes[j + 0] << 24 | ((uvsBytes[j + 1] & 0xff) << 16)
				                              | ((uvsBytes[j + 2] & 0xff) << 8) | uvsBytes[j + 3] & 0xff);

			byte color[] = null;

			// Skip four bytes ahead of the chunk tag
			dataStream.skip(4);

			// Read the chunk tag
			dataStream.readFully(stringBuffer, 0, 4);

			// The color chunk is optional
			if (stringBuffer[0] == 'C' && stringBuffer[1] == 'O' && stringBuffer[2] == 'L' && stringBuffer[3] == 'R') {

				color = new byte[dataStream.readInt() * 4];

				// Regardless of how many frames there are. Data seems to be 4 bytes (R G B A) per vertex
				// Reserved space (8 bytes)

				dataStream.skip(8);


				dataStream.readFully(color);

				// Skip four bytes ahead of the next chunk tag
				dataStream.skip(4);

				// Read the chunk tag
				dataStream.readFully(stringBuffer, 0, 4);
			}

			if (stringBuffer[0] != 'V' || stringBuffer[1] != 'E' || stringBuffer[2] != 'R' || stringBuffer[3] != 'T') {
				Log.v("KF Engine", " - invalid chunk tag: VERT");
				throw new Exception();
			}

			int vertCount = dataStream.readInt();
			// vertCount is per frame, and each frame holds x, y, z for every vertex.
			float verts[] = new float[vertCount * 3 * frameCount];
			float positionDivisor;

			// Version 9 and later store the position divisor as a float. Older files store an int
			// where 0 means 128, followed by four reserved bytes.
			if (encodingVersion >= 9) {
				positionDivisor = dataStream.readFloat();
			} else {
				int storedDivisor = dataStream.readInt();
				positionDivisor = storedDivisor == 0 ? 128 : storedDivisor;

				// Reserved space:
				// <int>
				dataStream.skip(4);
			}

			// From version 4, positions are signed big-endian 16-bit fixed point divided by
			// positionDivisor. With 128 a raw 384 becomes 3.0, and values stay within about ±256.
			// Older files store plain floats.
			if (encodingVersion >= 4) {
				// Assume there's 2 bytes for every value
				byte[] vertsBytes = new byte[verts.length * 2];

				dataStream.readFully(vertsBytes);

				for (int i = 0, j = 0; i < verts.length; i++, j += 2)
					verts[i] = ((vertsBytes[j] << 8) + (vertsBytes[j + 1] & 0xff)) / positionDivisor;

			} else {
				for (int i = 0; i < vertCount * frameCount; i++) {
					verts[(i * 3) + 0] = dataStream.readFloat();
					verts[(i * 3) + 1] = dataStream.readFloat();
					verts[(i * 3) + 2] = dataStream.readFloat();
				}
			}

			// Skip four bytes ahead of the chunk tag
			dataStream.skip(4);

			// Read the chunk tag
			dataStream.readFully(stringBuffer, 0, 4);

			if (stringBuffer[0] != 'N' || stringBuffer[1] != 'O' || stringBuffer[2] != 'R' || stringBuffer[3] != 'M') {
				Log.v("KF Engine", " - invalid chunk tag: NORM");
				throw new Exception();
			}

			int normalSize = dataStream.readInt();
			byte normals[] = new byte[normalSize * 3 * frameCount];

			// Reserved space (8 bytes)
			dataStream.skip(8);

			// Version 3 and later already store normals as signed bytes, three per vertex per
			// frame.
			if (encodingVersion >= 3) {

				dataStream.readFully(normals);

			} else {
				// Normals are stored as floats

				for (int i = 0, n = 0; i < normalSize * frameCount; i++, n += 3) {
					// Float normals are packed the same way as the byte format: 1.0 becomes 127.
					normals[(n) + 0] = (byte) (dataStream.readFloat() * 127.0f);
					normals[(n) + 1] = (byte) (dataStream.readFloat() * 127.0f);
					normals[(n) + 2] = (byte) (dataStream.readFloat() * 127.0f);
				}
			}

			// The tag chunk exists only from version 5.
			if (encodingVersion >= 5) {

				// Skip four bytes ahead of the chunk tag
				dataStream.skip(4);

				// Read the chunk tag
				dataStream.readFully(stringBuffer, 0, 4);

				if (stringBuffer[0] != 'T' || stringBuffer[1] != 'A' || stringBuffer[2] != 'G' || stringBuffer[3] != 'S') {
					Log.v("KF Engine", " - invalid chunk tag: TAGS");
					throw new Exception();
				}

				int tagCount = dataStream.readInt();

				// Reserved space (8 bytes)
				dataStream.skip(8);

				for (int i = 0; i < tagCount; i++) {
					KeyframeTags newTag = new KeyframeTags(frameCount);
					// Tag names fill a fixed 16-byte field, and trim() below strips the padding,
					// including zero bytes.
					byte[] rawName = new byte[16];

					// Tag names are stored in a fixed 16-byte field
					dataStream.readFully(rawName, 0, 16);

					for (int j = 0; j < frameCount; j++) {
						newTag.setPosition(dataStream.readFloat(), dataStream.readFloat(), dataStream.readFloat(), j);
						float ux = dataStream.readFloat();
						float uy = dataStream.readFloat();
						float uz = dataStream.readFloat();

						newTag.setUpVector(ux, uy, uz, j);

						// Older versions reuse the up vector as the forward vector
						if (encodingVersion >= 8) {
							ux = dataStream.readFloat();
							uy = dataStream.readFloat();
							uz = dataStream.readFloat();
						}

						newTag.setForwardVector(ux, uy, uz, j);
					}
					String key = new String(rawName).trim();
					newTag.setName(key);
					tags.put(key, newTag);
				}
			}

			mesh = new MeshData(verts, normals, uvs, color, triangles, frameCount);

			// Tags are attached only when at least one was read. Otherwise mesh.tags keeps the
			// value MeshData gave it.
			if (tags.size() > 0) {
				mesh.tags = tags;
			}
		} catch (Exception e) {
			// Any exception, including a short file or a wrong chunk tag, makes the result null.
			Log.v("KF Engine", " - ERROR reading model!");
			mesh = null;
		}

		return mesh;
	}

	/**
	 * Loads model data from an input stream, reading it as a binary or text mesh depending on its header.
	 * 
	 * @param name
	 *            Name of this model
	 * @param fin
	 *            InputStream that has already been opened
	 * @return The loaded mesh data, or null if it couldn't be read
	 */
	public static MeshData loadMesh(String name, InputStream fin)
	{
		MeshData mesh = null;

		// Read the first four bytes of the file to determine which format to read in
		try {
			byte[] header = new byte[4];
			boolean isBinaryFile = false;

			// Reads the four-byte format tag. The stream is then reset so the chosen reader sees
			// the tag again, and readBinaryMesh skips it. A stream that cannot reset throws, and
			// this method returns null.
			new DataInputStream(fin).readFully(header, 0, header.length);

			// TMDL selects the text reader and BMDL the binary reader. Anything else returns null.
			if (header[0] == 'T' && header[1] == 'M' && header[2] == 'D' && header[3] == 'L') {
				isBinaryFile = false;
			} else if (header[0] == 'B' && header[1] == 'M' && header[2] == 'D' && header[3] == 'L') {
				isBinaryFile = true;
			} else {
				Log.v("KF Engine", "MeshManager: ERROR, encoding tag is neither binary nor text: " + name);
				return null;
			}

			// Reset so the read functions get the full stream
			fin.reset();

			if (isBinaryFile) {
				mesh = GpuMesh.readBinaryMesh(fin);

			} else {
				mesh = GpuMesh.readTextMesh(fin);
			}

			if (mesh != null) {
				mesh.name = name;
			}
		} catch (Exception e) {
			Log.v("KF Engine", "MeshManager: ERROR reading " + name);
			return null;
		}

		return mesh;
	}

	/**
	 * Builds the 4-float tangent for global vertex i (frame * verticesPerFrame + vertex). The
	 * accumulated tangent is made orthogonal to the normal and normalized, and w = ±1 records the
	 * bitangent's handedness.
	 */
	private void buildTangent(float[] tangents, float[] tangentSums, float[] bitangentSums, byte[] normals, int i)
	{
		Vector3 n = Vector3.createNormalized(normals[i * 3 + 0], normals[i * 3 + 1], normals[i * 3 + 2]);
		Vector3 tangent = new Vector3(tangentSums[i * 3 + 0], tangentSums[i * 3 + 1], tangentSums[i * 3 + 2]);
		Vector3 bitangent;
		float w;

		// Gram schmidt ortho-normalization
		n.scale(n.dot(tangent));
		tangent.subtract(n);
		tangent.normalize();

		// Calculate the handedness
		bitangent = Vector3.createNormalized(normals[i * 3 + 0], normals[i * 3 + 1], normals[i * 3 + 2]);
		Vector3.crossInto(bitangent, bitangent, tangent);

		// w is -1 when normal × tangent points away from the accumulated bitangent, as with a
		// mirrored UV mapping.
		if (bitangent.dotComponents(bitangentSums[i * 3 + 0], bitangentSums[i * 3 + 1], bitangentSums[i * 3 + 2]) < 0.0f) {
			w = -1.0f;
		} else {
			w = 1.0f;
		}

		tangents[i * 4 + 0] = tangent.x;
		tangents[i * 4 + 1] = tangent.y;
		tangents[i * 4 + 2] = tangent.z;
		tangents[i * 4 + 3] = w;
	}

	/**
	 * Adds one triangle's tangent (s) and bitangent (t) directions, taken from its position edges
	 * and UV edges, to each of its three corners. frameOffset is the frame's float offset into verts
	 * and into both output arrays. UVs are shared by all frames, so they take no offset.
	 */
	private void accumulateTangents(float[] tangentSums, float[] bitangentSums, float[] verts, float[] uvs,
	                                int frameOffset, int i1, int i2, int i3)
	{
		float x1 = verts[i2 * 3 + frameOffset + 0] - verts[i1 * 3 + frameOffset + 0];
		float x2 = verts[i3 * 3 + frameOffset + 0] - verts[i1 * 3 + frameOffset + 0];
		float y1 = verts[i2 * 3 + frameOffset + 1] - verts[i1 * 3 + frameOffset + 1];
		float y2 = verts[i3 * 3 + frameOffset + 1] - verts[i1 * 3 + frameOffset + 1];
		float z1 = verts[i2 * 3 + frameOffset + 2] - verts[i1 * 3 + frameOffset + 2];
		float z2 = verts[i3 * 3 + frameOffset + 2] - verts[i1 * 3 + frameOffset + 2];

		float s1 = uvs[i2 * 2 + 0] - uvs[i1 * 2 + 0];
		float s2 = uvs[i3 * 2 + 0] - uvs[i1 * 2 + 0];
		float t1 = uvs[i2 * 2 + 1] - uvs[i1 * 2 + 1];
		float t2 = uvs[i3 * 2 + 1] - uvs[i1 * 2 + 1];

		float r = (s1 * t2) - (s2 * t1);
		float sx, sy, sz;
		float tx, ty, tz;

		// r is the determinant of the UV edge matrix. Zero means the triangle's UVs are
		// degenerate, and the triangle then adds nothing.
		if (r != 0.0f) {
			r = 1.0f / r;

			sx = ((t2 * x1) - (t1 * x2)) * r;
			sy = ((t2 * y1) - (t1 * y2)) * r;
			sz = ((t2 * z1) - (t1 * z2)) * r;

			tx = ((s1 * x2) - (s2 * x1)) * r;
			ty = ((s1 * y2) - (s2 * y1)) * r;
			tz = ((s1 * z2) - (s2 * z1)) * r;
		} else {
			// Something is very very wrong here... ignore it like a boss
			sx = 0.0f;
			sy = 0.0f;
			sz = 0.0f;

			tx = 0.0f;
			ty = 0.0f;
			tz = 0.0f;
		}

		tangentSums[i1 * 3 + frameOffset + 0] += sx;
		tangentSums[i1 * 3 + frameOffset + 1] += sy;
		tangentSums[i1 * 3 + frameOffset + 2] += sz;

		tangentSums[i2 * 3 + frameOffset + 0] += sx;
		tangentSums[i2 * 3 + frameOffset + 1] += sy;
		tangentSums[i2 * 3 + frameOffset + 2] += sz;

		tangentSums[i3 * 3 + frameOffset + 0] += sx;
		tangentSums[i3 * 3 + frameOffset + 1] += sy;
		tangentSums[i3 * 3 + frameOffset + 2] += sz;

		bitangentSums[i1 * 3 + frameOffset + 0] += tx;
		bitangentSums[i1 * 3 + frameOffset + 1] += ty;
		bitangentSums[i1 * 3 + frameOffset + 2] += tz;

		bitangentSums[i2 * 3 + frameOffset + 0] += tx;
		bitangentSums[i2 * 3 + frameOffset + 1] += ty;
		bitangentSums[i2 * 3 + frameOffset + 2] += tz;

		bitangentSums[i3 * 3 + frameOffset + 0] += tx;
		bitangentSums[i3 * 3 + frameOffset + 1] += ty;
		bitangentSums[i3 * 3 + frameOffset + 2] += tz;
	}

	private static MeshData readTextMesh(InputStream fin)
	{
		MeshData mesh = null;
		float[] verts = null, uvs = null;
		byte[] norms = null, col = null;
		short[] tris = null;
		String[] chunks;
		String line = "";
		int currentToken = 0, textModelVersion = 0;

		int vertexID = 0;
		int normalID = 0;
		int uvID = 0;
		int colorID = 0;
		int triangleID = 0;
		int currentFrame = 0;
		int totalFrames = 1;

		HashMap tags = new HashMap();
		KeyframeTags currentTag = null;

		// Attempt to parse the current file
		try {
			// Assumes available() reports the full remaining length and a single read fills the
			// buffer.
			byte[] buff = new byte[fin.available()];
			fin.read(buff);

			// The whole file is lowercased, so keywords match in any case and tag names are stored
			// lowercase. Keywords are found by substring, so the order of the else-if chain
			// decides which one wins.
			chunks = new String(buff).toLowerCase().split("\n");

			for (int l = 0; l < chunks.length; l++) {
				line = chunks[l].trim();
				String[] data = line.split("\\s");
				// Parse section size (vert count, tri count, etc)
				if (line.contains("vertex")) {
					// Sized with totalFrames as it stands now, so a numframes line must come
					// before the vertex and normal headers. If a header repeats, the existing
					// array is kept.
					verts = (verts == null ? new float[Integer.parseInt(data[1]) * 3 * totalFrames] : verts);
					currentToken = 1;

				} else if (line.contains("normal")) {
					norms = (norms == null ? new byte[Integer.parseInt(data[1]) * 3 * totalFrames] : norms);
					currentToken = 4;

				} else if (line.contains("tc")) {
					uvs = new float[Integer.parseInt(data[1]) * 2];
					currentToken = 2;

				} else if (line.contains("color")) {
					col = new byte[Integer.parseInt(data[1]) * 4];
					currentToken = 3;

				} else if (line.contains("winding")) {
					tris = new short[Integer.parseInt(data[1]) * 3];
					currentToken = 5;

				} else if (line.contains("tmdl")) {
					textModelVersion = Integer.parseInt(data[1]);

				} else if (line.contains("numframes")) {
					totalFrames = Integer.parseInt(data[1]);

				} else if (line.contains("tag")) {
					// save current tag
					String name = data[1];
					// Each data row after this header is the next frame of this tag, so
					// currentFrame restarts at 0.
					currentTag = new KeyframeTags(totalFrames);
					currentTag.setName(name);
					tags.put(name, currentTag);
					currentFrame = 0;
					currentToken = 6;

				} else if (!line.contains("frame") && data.length > 2) {
					// Only lines with more than two tokens and no "frame" reach here. Token 0 is a
					// label and values start at data[1].
					switch (currentToken) {
						case 1:
							verts[vertexID] = Float.parseFloat(data[1]);
							verts[vertexID + 1] = Float.parseFloat(data[2]);
							verts[vertexID + 2] = Float.parseFloat(data[3]);
							vertexID += 3;
							break;

						case 2:
							uvs[uvID] = Float.parseFloat(data[1]);
							uvs[uvID + 1] = Float.parseFloat(data[2]);
							uvID += 2;
							break;

						case 3:
							// Colors are read as 0–255 and cast to byte, so 255 is stored as -1.
							// They are uploaded as unsigned bytes and read back as 255.
							short r = Short.parseShort(data[1]);
							short g = Short.parseShort(data[2]);
							short b = Short.parseShort(data[3]);
							short a = Short.parseShort(data[4]);
							col[colorID] = (byte) r;
							col[colorID + 1] = (byte) g;
							col[colorID + 2] = (byte) b;
							col[colorID + 3] = (byte) a;
							colorID += 4;
							break;

						case 4:
							// Normals in [-1, 1] are packed as signed bytes: 1.0 becomes 127 and
							// -0.5 becomes -63.
							norms[normalID] = (byte) (Float.parseFloat(data[1]) * 127.0f);
							norms[normalID + 1] = (byte) (Float.parseFloat(data[2]) * 127.0f);
							norms[normalID + 2] = (byte) (Float.parseFloat(data[3]) * 127.0f);
							normalID += 3;
							break;

						case 5:
							tris[triangleID] = Short.parseShort(data[1]);
							tris[triangleID + 1] = Short.parseShort(data[2]);
							tris[triangleID + 2] = Short.parseShort(data[3]);
							triangleID += 3;
							break;

						case 6:
							// "<label> px py pz ux uy uz [fx fy fz]"
							float px = Float.parseFloat(data[1]);
							float py = Float.parseFloat(data[2]);
							float pz = Float.parseFloat(data[3]);
							float ux = Float.parseFloat(data[4]);
							float uy = Float.parseFloat(data[5]);
							float uz = Float.parseFloat(data[6]);

							currentTag.setPosition(px, py, pz, currentFrame);
							currentTag.setUpVector(ux, uy, uz, currentFrame);

							if (textModelVersion >= 8) {
								currentTag.setForwardVector(Float.parseFloat(data[7]), Float.parseFloat(data[8]),
								                            Float.parseFloat(data[9]), currentFrame);
							} else {
								// Older versions reuse the up vector as the forward vector
								currentTag.setForwardVector(ux, uy, uz, currentFrame);
							}

							// Advance to the next frame
							currentFrame++;
							break;
					}
				}
			}

			// Do error checking
			assert (uvID / 2 == vertexID / totalFrames / 3);
			// Like the check before it, this runs only when Java assertions are enabled. Together
			// they require one UV pair per vertex of a single frame.
			assert (uvID / 2 == normalID / totalFrames / 3);
			assert (uvID == uvs.length);
			mesh = new MeshData(verts, norms, uvs, col, tris, totalFrames);

			if (tags.size() > 0) {
				mesh.tags = tags;
			}
		} catch (Exception e) {
			Log.v("KF Engine", "ERROR reading model, line: " + line);
			mesh = null;
		}

		return mesh;
	}

	/**
	 * Never returns null. A missing tag, or a mesh without tags, logs and returns the shared
	 * emptyTag, so changing the result affects every caller that gets the fallback.
	 */
	public KeyframeTags getTag(String name)
	{
		KeyframeTags toReturn = null;

		if (tags == null) {
			Log.v("KF Engine", "ERROR: Attempted to acquire tag, but model " + this.name + " has no tags: " + name);
			toReturn = emptyTag;
		} else {
			try {
				toReturn = (KeyframeTags) tags.get(name);
			} catch (Exception e) {
				toReturn = null;
			}

			if (toReturn == null) {
				Log.v("KF Engine", "ERROR: Couldn't find tag in model " + this.name + ": " + name);
				toReturn = emptyTag;
			}
		}

		return toReturn;
	}

	/**
	 * Each frame owns its position, normal and tangent buffers (0 without tangents);
	 * the mesh owns indices, UVs and colors (0 without them). GL skips the 0 ids. One three-int
	 * buffer is refilled and rewound for every glDeleteBuffers call.
	 */
	public synchronized void deleteBuffers(GlApi gl)
	{
		ByteBuffer tempByte;
		IntBuffer buff;

		// Set aside memory for the IDs we'll fill
		tempByte = ByteBuffer.allocateDirect(3 * 4);
		tempByte.order(ByteOrder.nativeOrder());

		buff = tempByte.asIntBuffer();

		if (frames != null) {
			for (int i = 0; i < frames.length; i++) {
				buff.put(0, frames[i].normalBuffer);
				buff.put(1, frames[i].positionBuffer);
				buff.put(2, frames[i].tangentBuffer);
				buff.position(0);
				gl.glDeleteBuffers(3, buff);
			}
		}

		buff.put(0, this.indexBuffer);
		buff.put(1, this.texCoordBuffer);
		buff.put(2, this.colorBuffer);
		buff.position(0);
		gl.glDeleteBuffers(3, buff);
	}

	public synchronized void uploadMesh(GlApi gl, MeshData toUpload, boolean withTangents)
	{
		ByteBuffer uvByte, indexByte, colByte;
		FloatBuffer uvBuffer;
		ShortBuffer indexBuffer;

		// Set up tag access data
		tags = toUpload.tags;

		// Assume we only get polygon sets from the loader:
		triangleCount = toUpload.indices.length / 3;
		// With zero vertices per frame nothing is generated, and frames, indexCount and the buffer
		// ids keep their earlier values.
		verticesPerFrame = toUpload.getVerticesPerFrame();
		name = toUpload.name != null ? toUpload.name : "CreatedFromData";

		// If this file has data to upload...
		if (verticesPerFrame != 0) {
			frames = new MeshCursor[toUpload.frameCount];

			// Used only when setting up the model for tangent-space rendering
			float[] tangentSums;
			float[] bitangentSums;
			float[] tangents;

			ByteBuffer vertByte, normalByte;
			FloatBuffer vertBuffer;
			ByteBuffer buff;
			IntBuffer glTemp;

			// Byte sizes per frame with 100 vertices: UVs 800, positions 1200, normals 300 (one
			// signed byte per component), tangents 1600 and colors 400.
			int uvBytes = verticesPerFrame * 2 * 4;
			int vertBytes = verticesPerFrame * 3 * 4;
			int normalBytes = verticesPerFrame * 3;
			int indexBytes = toUpload.indices.length * 2;
			int tangentBytes = verticesPerFrame * 4 * 4;
			int colBytes = verticesPerFrame * 4;

			centroid = new Vector3(0, 0, 0);

			// Play around with the tangent space based on vertex/uv/normal data
			if (withTangents) {
				tangentSums = new float[verticesPerFrame * 3 * toUpload.frameCount];
				bitangentSums = new float[verticesPerFrame * 3 * toUpload.frameCount];
				tangents = new float[verticesPerFrame * 4 * toUpload.frameCount];

				// Acquire the data we need to construct the tangent-bitangent
				for (int frame = 0; frame < toUpload.frameCount; frame++) {
					for (int i = 0; i < triangleCount; i++) {
						accumulateTangents(tangentSums, bitangentSums, toUpload.vertices, toUpload.texCoords,
						                   frame * (verticesPerFrame * 3), toUpload.indices[(i * 3)] & 0xffff,
						                   toUpload.indices[(i * 3) + 1] & 0xffff, toUpload.indices[(i * 3) + 2] & 0xffff);
					}
				}

				// Runs only after every triangle has been accumulated, since each vertex's sum
				// must be complete before it is normalized.
				for (int frame = 0; frame < toUpload.frameCount; frame++) {
					for (int i = 0; i < verticesPerFrame; i++) {
						buildTangent(tangents, tangentSums, bitangentSums, toUpload.normals, verticesPerFrame * frame + i);
					}
				}
			} else {
				tangents = null;
				tangentSums = null;
				bitangentSums = null;
			}

			// Set aside memory for the IDs we'll fill
			buff = ByteBuffer.allocateDirect(2 * 4);
			buff.order(ByteOrder.nativeOrder());

			vertByte = ByteBuffer.allocateDirect(vertBytes);
			vertByte.order(ByteOrder.nativeOrder());
			vertBuffer = vertByte.asFloatBuffer();

			normalByte = ByteBuffer.allocateDirect(normalBytes);
			normalByte.order(ByteOrder.nativeOrder());

			glTemp = buff.asIntBuffer();

			for (int i = 0; i < toUpload.frameCount; i++) {
				frames[i] = new MeshCursor(this);
				MeshCursor cursor = frames[i];

				// Set aside memory to store the vertex buffers
				vertBuffer.clear();
				vertBuffer.put(toUpload.vertices, i * verticesPerFrame * 3, verticesPerFrame * 3);
				vertBuffer.position(0);

				// Set aside memory to store the normal buffers
				normalByte.clear();
				normalByte.put(toUpload.normals, i * verticesPerFrame * 3, verticesPerFrame * 3);
				normalByte.position(0);

				// Two ids per frame: the first holds positions and the second holds normals.
				gl.glGenBuffers(2, glTemp);

				cursor.positionBuffer = glTemp.get(0);
				gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cursor.positionBuffer);
				gl.glBufferData(GLES20.GL_ARRAY_BUFFER, vertBytes, vertBuffer, GLES20.GL_STATIC_DRAW);
				gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

				cursor.normalBuffer = glTemp.get(1);
				gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cursor.normalBuffer);
				gl.glBufferData(GLES20.GL_ARRAY_BUFFER, normalBytes, normalByte, GLES20.GL_STATIC_DRAW);
				gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

				if (withTangents) {
					ByteBuffer tangentByte = ByteBuffer.allocateDirect(tangentBytes);
					tangentByte.order(ByteOrder.nativeOrder());
					FloatBuffer tangentBuffer = tangentByte.asFloatBuffer();

					// Set aside memory to store the tangent buffer
					tangentBuffer.clear();
					tangentBuffer.put(tangents, i * verticesPerFrame * 4, verticesPerFrame * 4);
					tangentBuffer.position(0);

					gl.glGenBuffers(1, glTemp);

					cursor.tangentBuffer = glTemp.get(0);
					gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cursor.tangentBuffer);
					gl.glBufferData(GLES20.GL_ARRAY_BUFFER, tangentBytes, tangentBuffer, GLES20.GL_STATIC_DRAW);
					gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				}
			}

			uvByte = ByteBuffer.allocateDirect(uvBytes);
			uvByte.order(ByteOrder.nativeOrder());
			indexByte = ByteBuffer.allocateDirect(indexBytes);
			indexByte.order(ByteOrder.nativeOrder());

			uvBuffer = uvByte.asFloatBuffer();
			indexBuffer = indexByte.asShortBuffer();

			// Clear to an empty state and then set the position to the start of the buffer
			uvBuffer.clear();
			uvBuffer.put(toUpload.texCoords);
			uvBuffer.position(0);

			indexBuffer.clear();
			indexBuffer.put(toUpload.indices);
			indexBuffer.position(0);

			// This equals indices.length, and drawElements draws that many indices.
			this.indexCount = indexBuffer.capacity();

			gl.glGenBuffers(2, glTemp);

			this.indexBuffer = glTemp.get(0);
			gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer);
			gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBytes, indexBuffer, GLES20.GL_STATIC_DRAW);
			gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

			// Holds the texture coordinates, which all frames share.
			this.texCoordBuffer = glTemp.get(1);
			gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.texCoordBuffer);
			gl.glBufferData(GLES20.GL_ARRAY_BUFFER, uvBytes, uvBuffer, GLES20.GL_STATIC_DRAW);
			gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

			if (toUpload.colors != null) {
				colByte = ByteBuffer.allocateDirect(colBytes);
				colByte.order(ByteOrder.nativeOrder());
				colByte.clear();
				colByte.put(toUpload.colors);
				colByte.position(0);

				gl.glGenBuffers(1, glTemp);

				this.colorBuffer = glTemp.get(0);
				gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.colorBuffer);
				gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, colBytes, colByte, GLES20.GL_STATIC_DRAW);
				gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
			}

			// Runs last because it reads tags, which are set at the top of this method.
			computeCentroid();
		}
	}

	public void render(GlApi gl, ShaderProgram program)
	{
		renderFrame(gl, program, 0);
	}

	public synchronized void renderFrame(GlApi gl, ShaderProgram program, int frameNum)
	{
		// blendFrame -1 disables blending. The whole bind, draw and unbind sequence runs under
		// this object's lock.
		renderFrameBlend(gl, program, frameNum, -1, 0.0f);
		drawElements(gl);
		unbindBuffers(gl);
	}

	public void renderFrameBlend(GlApi gl, ShaderProgram program, int frameNum, int blendFrame, float blend)
	{
		// An out-of-range frame logs a message and falls back to frame 0.
		if (frameNum >= frames.length || frameNum < 0) {
			Log.v("KF Engine", "ERROR: Mesh.renderFrame (" + name
			      + ") given a frameNum outside of frames.length: " + frameNum);
			frameNum = 0;
		}

		if (blendFrame >= frames.length) {
			Log.v("KF Engine", "ERROR: Mesh.renderFrame (" + name
			      + ") given a blendFrame outside of frames.length: " + blendFrame);
			blendFrame = 0;
		}

		// Attribute slots: 0 positions, 1 normals (signed bytes normalized so 127 maps to 1.0), 4
		// UVs, 2 colors and 3 tangents. Slots 6–8 and uniform 26 carry the second frame and the
		// blend weight.
		program.setAttribBuffer(gl, 0, frames[frameNum].positionBuffer);
		program.setAttribBufferType(gl, 1, frames[frameNum].normalBuffer, GLES20.GL_BYTE, true);
		program.setAttribBuffer(gl, 4, this.texCoordBuffer);

		// GL never hands out buffer id 0, so 0 here and in tangentBuffer means no color or tangent
		// buffer was made.
		if (this.colorBuffer > 0) {
			program.setAttribBufferType(gl, 2, this.colorBuffer, GLES20.GL_UNSIGNED_BYTE, true);
		}

		if (frames[frameNum].tangentBuffer > 0) {
			program.setAttribBuffer(gl, 3, frames[frameNum].tangentBuffer);
		}

		// Morph target attributes for blending towards a second frame
		if (blendFrame != -1 && program.hasHandle(6)) {
			program.setAttribBuffer(gl, 6, frames[blendFrame].positionBuffer);
			program.setAttribBufferType(gl, 7, frames[blendFrame].normalBuffer, GLES20.GL_BYTE, true);

			if (frames[blendFrame].tangentBuffer > 0) {
				program.setAttribBuffer(gl, 8, frames[blendFrame].tangentBuffer);
			}

			program.setFloatUniform(gl, 26, blend);
		}

		// Leaves the index buffer bound for drawElements, and unbindBuffers clears it afterwards.
		gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
	}

	/**
	 * Returns null, not an empty array, when there are no tags.
	 */
	public String[] getTagNames()
	{
		String[] tmp = null;

		if (tags != null && tags.size() != 0) {
			Set kSet = tags.keySet();
			tmp = (String[]) kSet.toArray(new String[kSet.size()]);

		}

		return tmp;
	}

	/**
	 * The centroid stays at the origin unless a tag named tag_centroid exists.
	 */
	protected void computeCentroid()
	{
		// The centroid comes from the "tag_centroid" tag if the model has one
		centroid = new Vector3(0, 0, 0);
		String[] tmp;

		if ((tmp = getTagNames()) != null) {
			for (int i = 0; i < tmp.length; i++) {
				if (tmp[i].contentEquals("tag_centroid")) {
					KeyframeTags centroidTag = getTag(tmp[i]);
					centroid.copyFrom(centroidTag.getTag());
				}
			}
		}
	}

	public void drawElements(GlApi gl)
	{
		// Draws from offset 0 of the bound element buffer and reads indices as unsigned 16-bit.
		gl.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
	}

	public void unbindBuffers(GlApi gl)
	{
		gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
}
