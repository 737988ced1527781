/*
 * Draws a single panel mesh through a perspective camera and turns it about the vertical axis by
 * an angle set from onTouchMove. onViewportChanged rebuilds the projection whenever the aspect
 * ratio changes. onDrawFrame rebuilds the view each frame, multiplies it into modelViewProjection,
 * then binds the program, its uniforms and the texture before drawing. angle is the only state
 * shared between the input call and the draw.
 */
package valrarix._engine20;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Draws one textured panel. Its texture is the image the settings screen caches under
 * TEXTURE_NAME, or TextureManager's default pattern while there is none.
 */
public class WallpaperRenderer extends BaseRenderer {
	static final String TEXTURE_NAME = "background_image";
	static final String MESH_NAME = "wallpaper_panel";

	private final Mat4 projection = new Mat4();
	private final Mat4 view = new Mat4();
	private final Mat4 modelViewProjection = new Mat4();
	/**
	 * Volatile, so a value written by onTouchMove on another thread is seen by the next
	 * onDrawFrame.
	 */
	private volatile float angle;

	public WallpaperRenderer(Context context) {
		super(context);
	}

	/**
	 * Turns the panel with the home screen's offset: 0 to 1 gives -30 to 30 degrees.
	 */
	@Override
	public void onTouchMove(float x, float y) {
		// For example, an offset of 0.75 gives (0.75 - 0.5) * 60 = 15 degrees.
		angle = (x - 0.5f) * 60f;
	}

	/**
	 * Runs on the render thread; the picked image may have changed while the wallpaper was
	 * hidden, so it is read again.
	 */
	@Override
	public void onResume() {
		pipeline.textureCache.unloadTexture(pipeline.gl, TEXTURE_NAME);
	}

	@Override
	protected void onViewportChanged() {
		Mat4.setPerspective(projection, 60f, getAspectRatio(), 0.1f, 100f);
	}

	@Override
	public void onDrawFrame() {
		GlApi gl = pipeline.gl;
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		ShaderProgram program = pipeline.programCache.loadProgram(gl, "wallpaper", "simple_vs", "default_ps");
		GpuMesh mesh = pipeline.bufferCache.getMesh(gl, MESH_NAME);

		// lookAt overwrites the whole view every frame, so each frame's rotate starts fresh
		// instead of adding to the last frame's turn.
		view.lookAt(0f, 0f, 2.5f, 0f, 0f, 0f, 0f, 1f, 0f);
		view.rotate(angle, 0f, 1f, 0f);
		// Projection on the left, so the view transform is applied to a vertex first.
		Mat4.multiply(modelViewProjection, projection, view);

		gl.glUseProgram(program.getProgramId());
		program.setMatrixUniform(gl, 23, modelViewProjection);
		program.setSamplerUniform(gl, 12, 0);
		pipeline.textureCache.bindTexture(gl, TEXTURE_NAME);

		mesh.render(gl, program);
		program.disableAttributes(gl);
	}
}
