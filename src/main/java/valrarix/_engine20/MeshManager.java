package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * A MeshManager loads meshes and keeps them around.  The filename of a mesh
 * is used as an ID when looking up a mesh.
 */
public class MeshManager {
	/**
	 * Keyed by mesh name. A name stays here until unloadAll, even when it maps to a placeholder.
	 */
	private HashMap meshes = new HashMap();
	private Context context;
	private String packageName;

	public MeshManager(Context context) {
		this.context = context;
		packageName = context.getPackageName();
	}

	private String lastName = null;
	private GpuMesh lastMesh = null;

	private synchronized void createPlaceholderMesh(GlApi api, String name) {
		// Stand-in mesh registered under the name of a mesh that couldn't be opened.
		float vertData[] = {   -1,0,-1,
			0,0,1,
			1,0,-1 };
		byte normData[] =  {   127,0,0,
			127,0,0,
			127,0,0 };
		float uvData[] =   {   -1,-1,
			0,1,
			1,-1 };
		// The two triangles use opposite winding, so under back-face culling one of them faces the
		// camera from either side.
		short idxData[] = { 0, 1, 2, 1, 0, 2 };
		MeshData data = new MeshData(vertData, normData, uvData, null, idxData, 1);
		GpuMesh mesh = new GpuMesh();
		mesh.uploadMesh(api, data, false);
		// Registered under the requested name so isLoaded turns true and the file isn't opened
		// again.
		meshes.put(name, mesh);
	}

	/**
	 * Unload all meshes and forget the cached lookup.
	 */
	public synchronized void unloadAll(GlApi api) {
		Log.v("KF Engine", "MeshManager unloading all meshes");
		for(Object key : meshes.keySet()) {
			((GpuMesh)meshes.get(key)).deleteBuffers(api);
		}
		meshes.clear();
		// Clearing the cache keeps getMesh from returning a mesh whose buffers were just deleted.
		lastName = null;
		lastMesh = null;
	}

	/**
	 * Add a mesh from a pre-parsed MeshData structure and upload it to OpenGL.
	 */
	public synchronized void addMesh(GlApi api, MeshData newMesh, boolean withTangents, GpuMesh reusableGpuMesh) {
		// A name already present wins: newMesh is not uploaded and reusableGpuMesh is left
		// untouched.
		if(!isLoaded(newMesh.name)) {
			if(reusableGpuMesh == null)
				reusableGpuMesh = new GpuMesh();

			reusableGpuMesh.uploadMesh(api, newMesh, withTangents);

			meshes.put(newMesh.name, reusableGpuMesh);
		}
	}

	/** Adds the file with this name to the manager, or does nothing if already loaded. */
	public synchronized void loadMesh(GlApi api, String name) {
		loadMeshWith(api, name, false, null);
	}

	/** Adds the file with this name to the manager, or does nothing if already loaded. */
	public synchronized void loadMeshWith(GlApi api, String name, boolean withTangents, GpuMesh reusableGpuMesh) {
		if(isLoaded(name)) {
			Log.v("KF Engine", "MeshManager: Already loaded " + name);
			return;
		}
		MeshData mesh = openMeshData(name);

		if(mesh == null) {
			createPlaceholderMesh(api, name);
		} else {
			addMesh(api, mesh, withTangents, reusableGpuMesh);
		}
	}

	public boolean isLoaded(String name) {
		return meshes.containsKey(name);
	}

	/** Gets a mesh by ID, loading it first if it isn't loaded yet. */
	public GpuMesh getMesh(GlApi api, String name) {
		GpuMesh mesh;
		// Reference comparison: an equal but distinct String misses the cache and falls back to
		// the map.
		if(name == lastName) {
			mesh = lastMesh;
		} else {
			mesh = (GpuMesh)meshes.get(name);
			if(mesh == null) {
				Log.v("KF Engine", "MeshManager: Couldn't find " + name + ", attempting to load...");
				loadMesh(api, name);
				mesh = (GpuMesh)meshes.get(name);
			}
			lastName = name;
			lastMesh = mesh;
		}

		return mesh;
	}

	/**
	 * Opens a mesh file and returns a MeshData from it, or null on failure.
	 */
	public MeshData openMeshData(String name) {
		InputStream stream;
		try {
			Resources resources = context.getResources();
			int id = resources.getIdentifier(name, "raw", packageName);
			// getIdentifier returns 0 when no raw resource matches, so assets are tried next with
			// a .model suffix.
			if(id != 0) { // Open from raw resources.
				stream = resources.openRawResource(id);
			} else { // Open from assets.
				stream = resources.getAssets().open(name + ".model");
			}
		} catch(Exception e) {
			// Any failure to open yields null, which loadMeshWith turns into a placeholder.
			Log.v("KF Engine", "MeshManager: ERROR opening " + name);
			return null;
		}

		MeshData mesh;

		Log.v("KF Engine", "MeshManager reading " + name);
		mesh = GpuMesh.loadMesh(name, stream);

		// A failed close is ignored and the parsed mesh is still returned.
		try { stream.close(); } catch(IOException e) { }
		return mesh;
	}

}
