package valrarix._engine20;

/**
 * The GL buffer ids of one animation frame of a mesh: positions, normals and tangents. Each starts
 * at zero.
 */
public class MeshCursor {
	final GpuMesh mesh;

	public int positionBuffer;
	public int normalBuffer;
	public int tangentBuffer;

	protected MeshCursor(GpuMesh mesh) {
		this.mesh = mesh;
		positionBuffer = 0;
		normalBuffer = 0;
		tangentBuffer = 0;
	}
}
