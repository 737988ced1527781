/*
 * Links one vertex and one fragment shader into a GL program and looks up a fixed table of
 * attribute and uniform locations by index, which the setters then use to feed data to that
 * program. The constructor links first and only then fills the table, since locations can only be
 * queried on a linked program. Each slot holds a ShaderHandle with the location and a component
 * count, or null when the program lacks that name, and every setter silently skips a null slot.
 * destroy detaches both shaders and deletes the program, but leaves the shader objects themselves
 * for the caller to delete.
 */
package valrarix._engine20;

import android.os.Build;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class ShaderProgram {
	private static final int[] textureUnits = new int[] {
        GlApi.GL_TEXTURE0, GlApi.GL_TEXTURE1, GlApi.GL_TEXTURE2, GlApi.GL_TEXTURE3,
        GlApi.GL_TEXTURE4, GlApi.GL_TEXTURE5, GlApi.GL_TEXTURE6, GlApi.GL_TEXTURE7,
        GlApi.GL_TEXTURE8, GlApi.GL_TEXTURE9,
	};

	/**
	 * One slot per fixed index: 0 to 11 are vertex attributes and 12 to 42 are uniforms, so valid
	 * indices for the setters and hasHandle are 0 to 42.
	 */
	private final ShaderHandle[] handles = new ShaderHandle[43];
	/**
	 * Staging buffer for 16 matrix floats, used only on the pre-Gingerbread path of
	 * setMatrixUniform.
	 */
	private final FloatBuffer matrixBuffer = Utility.createFloatBuffer(16);
	private final int vertexShaderId;
	private final int fragmentShaderId;
	private int programId = -1;

	public ShaderProgram(GlApi glApi, int vertexShaderId, int fragmentShaderId) {
		programId = linkProgram(glApi, vertexShaderId, fragmentShaderId);
		this.vertexShaderId = vertexShaderId;
		this.fragmentShaderId = fragmentShaderId;
		registerHandles(glApi);
	}

	private void createHandle(GlApi gl, int index, String name) {
		int location;

		// indices below 12 are vertex attributes, the rest are uniforms
		if (index < 12) {
			location = gl.glGetAttribLocation(programId, name);
		} else {
			location = gl.glGetUniformLocation(programId, name);
		}

		// GL reports -1 when the linked program has no active variable of that name, for example
		// one the compiler removed as unused.
		if (location == -1) {
			handles[index] = null;
		} else {
			int componentCount = componentCount(index);
			handles[index] = new ShaderHandle(this, name, location, componentCount);
		}
	}

	/**
	 * Components per element for each index, defaulting to 3: index 4 (a_texcoord_0) gives 2,
	 * index 23 (u_mtx_modelviewproj) gives 16, index 37 (u_color_0) gives 4, and index 36
	 * (u_gravity) falls through to 3.
	 */
	private int componentCount(int index) {
		int count = 3;

		switch (index) {
		case 4:
		case 5:
		case 10:
			count = 2;
			break;
		case 9:
		case 11:
		case 26:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
			count = 1;
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			count = 16;
			break;
		case 2:
		case 3:
		case 8:
		case 37:
		case 38:
		case 39:
			count = 4;
			break;
		}
		return count;
	}

	/**
	 * Called to create a complete shader program from vertex & fragment shader ids.
	 */
	private int linkProgram(GlApi glApi, int vsShader, int psShader) {
		// first, create the program
		int program = glApi.glCreateProgram();
		if (0 == program) {
			throw new RuntimeException("Creating program didn't work");
		}

		glApi.glAttachShader(program, vsShader);
		glApi.glAttachShader(program, psShader);
		glApi.glLinkProgram(program);

		// make sure the program actually linked correctly
		int status = 0;
		ByteBuffer bb = ByteBuffer.allocateDirect(4);		// one integer
		bb.order(ByteOrder.nativeOrder());
		IntBuffer ib = bb.asIntBuffer();
		glApi.glGetProgramiv(program, GlApi.GL_LINK_STATUS, ib);
		status = ib.get(0);

		if (0 == status) {
			// link failed?  Check the info log length...
			glApi.glGetProgramiv(program, GlApi.GL_INFO_LOG_LENGTH, ib);
			// ib is reused for the log length, which counts the terminating null, so a length of 1
			// or less means an empty log and nothing is logged.
			status = ib.get(0);

			if (status > 1) {
				Log.e("KF Engine", "ERROR: Couldn't link program: "
						+ glApi.glGetProgramInfoLog(program));
			}
			throw new RuntimeException("Creating program didn't work");
		}

		// success
		return program;
	}

	private void registerHandles(GlApi glApi) {
		createHandle(glApi, 0, "a_position");
		createHandle(glApi, 10, "a_vec2_position");
		createHandle(glApi, 11, "a_float_position");

		createHandle(glApi, 4, "a_texcoord_0");
		createHandle(glApi, 5, "a_texcoord_1");

		createHandle(glApi, 1, "a_normal");
		createHandle(glApi, 2, "a_color_0");
		createHandle(glApi, 3, "a_tangent");

		// blend attributes
		createHandle(glApi, 6, "a_position_blend");
		createHandle(glApi, 7, "a_normal_blend");
		createHandle(glApi, 8, "a_tangent_blend");
		createHandle(glApi, 9, "a_index");

		createHandle(glApi, 12, "s_diffuse");
		createHandle(glApi, 13, "s_normals");
		createHandle(glApi, 14, "s_fluid");
		createHandle(glApi, 15, "s_intensity");
		createHandle(glApi, 16, "s_reflect");
		createHandle(glApi, 17, "s_detail");
		createHandle(glApi, 18, "s_ex1");
		createHandle(glApi, 19, "s_ex2");

		createHandle(glApi, 20, "u_mtx_view");
		createHandle(glApi, 21, "u_mtx_modelview");
		createHandle(glApi, 22, "u_mtx_proj");
		createHandle(glApi, 23, "u_mtx_modelviewproj");
		createHandle(glApi, 24, "u_mtx_model_inverse");
		createHandle(glApi, 25, "u_mtx_modelview_inverse");

		createHandle(glApi, 26, "u_float_blendamount");
		createHandle(glApi, 27, "u_vec3_translation");
		createHandle(glApi, 28, "u_vec3_offset");
		createHandle(glApi, 29, "u_vec3_scale");

		createHandle(glApi, 30, "u_float_angle");
		createHandle(glApi, 32, "u_float_size");
		createHandle(glApi, 33, "u_float_speed");
		createHandle(glApi, 34, "u_float_timeoffset");
		createHandle(glApi, 35, "u_float_gloss");
		createHandle(glApi, 31, "u_float_decay");
		createHandle(glApi, 36, "u_gravity");
		createHandle(glApi, 37, "u_color_0");
		createHandle(glApi, 38, "u_color_1");
		createHandle(glApi, 39, "u_color_2");
		createHandle(glApi, 40, "u_vec3_texelsize");
		createHandle(glApi, 41, "u_vec3_wind");
		createHandle(glApi, 42, "u_vec3_direction");
	}

	public int getProgramId() {
		return programId;
	}

	public void disableAttributes(GlApi glApi) {
		for (int i = 0; i < 12; i++) {
			if (handles[i] != null) {
				glApi.glDisableVertexAttribArray(handles[i].location);
			}
		}
		// Also returns the active texture unit to unit 0, because setSamplerUniform changes it.
		glApi.glActiveTexture(textureUnits[0]);
	}

	public void setFloatUniform(GlApi glApi, int index, float value) {
		ShaderHandle handle = handles[index];
		if (handle != null) {
			// A float slot must have size 1, so calling this with index 27 (size 3) throws even
			// though the location exists.
			if (1 != handle.size) {
				throw new RuntimeException("ShaderProgram::setUniform size mismatch");
			}
			glApi.glUniform1f(handle.location, value);
		}
	}

	public void setAttribBuffer(GlApi glApi, int index, int vertexBuffer) {
		setAttribPointer(glApi, index, vertexBuffer, GlApi.GL_FLOAT, false, 0, 0);
	}

	public void setAttribBufferType(GlApi glApi, int index, int vertexBuffer, int type, boolean normalized) {
		setAttribPointer(glApi, index, vertexBuffer, type, normalized, 0, 0);
	}


	public void setAttribPointer(GlApi glApi, int index, int vertexBuffer, int type, boolean normalized, int stride, int offset) {
		ShaderHandle handle = handles[index];
		if (handle != null) {
			// The bind must come first because glVertexAttribPointer uses the buffer bound to
			// GL_ARRAY_BUFFER at call time, with offset counted in bytes into it; the binding
			// stays in place afterwards.
			glApi.glBindBuffer(GlApi.GL_ARRAY_BUFFER, vertexBuffer);
			// The element size comes from the handle, so index 4 reads 2 values per vertex and
			// index 2 reads 4.
			glApi.glVertexAttribPointer(handle.location, handle.size, type, normalized, stride, offset);
			glApi.glEnableVertexAttribArray(handle.location);
		}
	}

	public void setMatrixUniform(GlApi glApi, int index, Mat4 matrix) {
		ShaderHandle handle = handles[index];
		if (handle != null) {
			// Below API level 9 the matrix array is copied into this program's own buffer;
			// otherwise the buffer kept by Mat4 is passed as is. On either path the position is
			// rewound because GL reads from the current position.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				Utility.copyToFloatBuffer(matrix.matrix, 0, matrixBuffer, 16);
				((Buffer) matrixBuffer).position(0);
				glApi.glUniformMatrix4fv(handle.location, 1, false, matrixBuffer);
			} else {
				FloatBuffer buffer = matrix.matrixBuffer;
				((Buffer) buffer).position(0);
				glApi.glUniformMatrix4fv(handle.location, 1, false, buffer);
			}
		}
	}

	public void setVec3Uniform(GlApi glApi, int index, Vector3 vector) {
		ShaderHandle handle = handles[index];
		if (handle != null) {
			if (3 != handle.size) {
				throw new RuntimeException("ShaderProgram::setUniform size mismatch");
			}
			glApi.glUniform3f(handle.location, vector.x, vector.y, vector.z);
		}
	}

	public boolean hasHandle(int index) {
		return (handles[index] != null);
	}

	public void destroy(GlApi glApi) {
		glApi.glDetachShader(programId, vertexShaderId);
		glApi.glDetachShader(programId, fragmentShaderId);
		glApi.glDeleteProgram(programId);
		// Set to -2 so that getProgramId no longer returns the deleted program's name.
		programId = -2;
	}

	public void setSamplerUniform(GlApi glApi, int index, int texId) {
		ShaderHandle handle = handles[index];
		if (handle != null) {
			// texId serves both as the index into textureUnits and as the sampler value, so it
			// must be 0 to 9; the chosen unit stays active, so a following texture bind goes to
			// that unit.
			glApi.glActiveTexture(textureUnits[texId]);
			glApi.glUniform1i(handle.location, texId);
		}
	}
}
