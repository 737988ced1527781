/*
 * Carries one mesh's arrays from parsing to upload. The constructor keeps the arrays as given,
 * without copying, and name and tags may be set after construction.
 */
package valrarix._engine20;

import java.util.HashMap;

/**
 * A parsed mesh before upload: positions (x, y, z per vertex, frame after frame), normals as
 * signed bytes, and UVs, colours and indices that all frames share.
 */
public class MeshData {
	public String name;
	public HashMap tags = null;
	public final float[] vertices;
	public final byte[] normals;
	public final float[] texCoords;
	public final byte[] colors;
	public final short[] indices;
	public final int frameCount;

	public MeshData(float[] vertices, byte[] normals, float[] texCoords, byte[] colors, short[] indices, int frameCount) {
		this.vertices = vertices;
		this.normals = normals;
		this.texCoords = texCoords;
		this.colors = colors;
		this.indices = indices;
		this.frameCount = frameCount;
	}

	public int getVerticesPerFrame() {
		// frameCount must be at least 1; for example, 60 floats are 20 vertices, which is 10 per
		// frame over 2 frames.
		return vertices.length / 3 / frameCount;
	}
}
