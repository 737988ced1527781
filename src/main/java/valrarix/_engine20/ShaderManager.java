/*
 * Loads shader programs from raw Android resources and caches them, so each vertex or fragment
 * resource is compiled once and each program name is linked once. loadProgram goes through
 * getOrCompileShader, which reads source with readShaderSource and compiles it with compileShader,
 * and then links the pair into a ShaderProgram. If any step throws, it builds the program from the
 * simple_vs and default_ps resources instead. findProgram keeps a one-entry cache of its last
 * lookup, which loadProgram and unloadAll clear, and unloadAll releases every program and then
 * every compiled shader.
 */
package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Iterator;

public final class ShaderManager {
	private Context context;
	private String lastProgramName = null;
	private ShaderProgram lastProgram = null;
	/**
	 * Maps program name to ShaderProgram; a name whose build failed maps to its fallback program,
	 * so later loads of that name return the fallback.
	 */
	private HashMap programs = new HashMap();
	/**
	 * Maps resource name to compiled shader id, shared by every program that uses the same
	 * resource.
	 */
	private HashMap shaders = new HashMap();
	
	public ShaderManager(Context context) {
		this.context = context;
	}
	
	private int getOrCompileShader(GlApi gl, int type, String resourceName) {
		Integer shaderId;
		
		
		// A shader that fails to compile throws before the put, so its name is not cached and the
		// next request compiles it again.
		shaderId = (Integer)shaders.get(resourceName);
		if (shaderId == null) {
			shaderId = compileShader(gl, type, readShaderSource(resourceName));
			shaders.put(resourceName, shaderId);
		}
		return shaderId;
	}
	
	
	private int compileShader(GlApi glApi, int type, String source) {
		// compile the shader
		int theShader = glApi.glCreateShader(type);
		if (0 == theShader)
			throw new RuntimeException("creating the shader didn't work");
		
		glApi.glShaderSource(theShader, source);
		glApi.glCompileShader(theShader);
		
		// make sure it actually compiled
		int status = 0;
		// glGetShaderiv writes into a buffer, so the single status int is read back through a
		// direct buffer in native byte order.
		ByteBuffer bb = ByteBuffer.allocateDirect(4);		// one integer
		bb.order(ByteOrder.nativeOrder());
		IntBuffer ib = bb.asIntBuffer();
		glApi.glGetShaderiv(theShader, GlApi.GL_COMPILE_STATUS, ib);
		status = ib.get(0);

		if (0 == status) {
			Log.d("GL2", "shader info: " + glApi.glGetShaderInfoLog(theShader));
			throw new RuntimeException("compiling the shader didn't work");
		}
		
		// success
		return theShader;
	}


	private String readShaderSource(String resourceName) {
		
		// get the resource
        Resources res = context.getResources();
        // Looks the name up as a raw resource in the app's own package; 0 means no such resource
        // exists.
        int id = res.getIdentifier(resourceName, "raw", context.getPackageName());
        
        if (id == 0) {
        	Log.v("KF Engine", "ERROR: Shader file doesn't exist: " + resourceName);
        	// A missing file is logged and yields empty source instead of throwing, leaving the
        	// outcome to compileShader.
        	return "";
        } else {
	        InputStream is = res.openRawResource(id);
	        
	        // read into a buffer
	        StringBuilder sb = new StringBuilder();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 4096);
	        String line;
	        try {
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return sb.toString();
        }
	}
	

	public ShaderProgram loadProgram(GlApi gl, String programName, String vsName, String psName) {
		int vs, ps;
		ShaderProgram newProgram = null;
		
		// already loaded?
		if (programs.containsKey(programName)) {
			Log.v("KF Engine", "ShaderManager: Already have a program with name: " + programName);
			return (ShaderProgram)programs.get(programName);
		}

		// create program
		try {
			Log.v("KF Engine", "ShaderManager reading " + vsName + ", " + psName);
			vs = getOrCompileShader(gl, GlApi.GL_VERTEX_SHADER, vsName);
			ps = getOrCompileShader(gl, GlApi.GL_FRAGMENT_SHADER, psName);
			newProgram = new ShaderProgram(gl, vs, ps);
			programs.put(programName, newProgram);
		} catch (Exception e1) {
			Log.v("KF Engine", "CreateProgram: Error creating new ShaderProgram!");
			e1.printStackTrace();
			
			// Creation failed?  Try simple_vs and default_ps
			Log.v("KF Engine", "CreateProgram: Creating default from simple_vs and default_ps!");
			// If the fallback resources also fail, this exception propagates out of loadProgram to
			// the caller.
			vs = getOrCompileShader(gl, GlApi.GL_VERTEX_SHADER, "simple_vs");
			ps = getOrCompileShader(gl, GlApi.GL_FRAGMENT_SHADER, "default_ps");
			newProgram = new ShaderProgram(gl, vs, ps);
			programs.put(programName, newProgram);
		
		}
		// Forgets a miss that findProgram remembered, so it finds the program just added.
		lastProgramName = null;
		lastProgram = null;
		
		return newProgram;
	}

	public ShaderProgram findProgram(String programName) {
		ShaderProgram prog = null;
		
		// Compares references, so the cached answer is used only when the caller passes the same
		// String object as the previous lookup; an equal but distinct string goes to the map.
		if (programName == lastProgramName) {
			return lastProgram;
		}
		
		try {
			// An unknown name yields null, which is also remembered until a program is loaded.
			prog = (ShaderProgram)programs.get(programName);
			lastProgram = prog;
			lastProgramName = programName;
		} catch (Exception e) {
			Log.v("KF Engine", "ERROR: couldn't find ShaderProgram: " + programName);
			prog = null;
		}
		
		return prog;
	}

	public void unloadAll(GlApi glApi) {
		Log.v("KF Engine", "ShaderManager unloading all shaders");

		for (Iterator iter = programs.values().iterator(); iter.hasNext();) {
		    ShaderProgram element = (ShaderProgram)iter.next();
		    element.destroy(glApi);
		}
		programs.clear();
		
		// Programs are destroyed first, which detaches their shaders, so the shader deletes below
		// are not held back by attachments.
		for (Iterator iter = shaders.values().iterator(); iter.hasNext();) {
			Integer element = (Integer)iter.next();
			glApi.glDeleteShader(element);
		}
		shaders.clear();
		// Clearing the cache keeps findProgram from returning a program that was just destroyed.
		lastProgramName = null;
		lastProgram = null;
	}
}
