package valrarix._engine20;

/**
 * Holds a fixed mesh with index, count and step, which all start at zero.
 */
public class MeshCursor {
	final GpuMesh mesh;

	public int index;
	public int count;
	public int step;

	protected MeshCursor(GpuMesh mesh) {
		this.mesh = mesh;
		index = 0;
		count = 0;
		step = 0;
	}
}
