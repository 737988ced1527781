package valrarix._engine20;

import android.content.Context;

/**
 * Abstract renderer class that forms the base of all renderers.<p>
 * BaseRenderer provides the following helpful methods:
 * <ul>
 * <li>{@link #getAspectRatio()}
 * <li>{@link #getWidth()}
 * <li>{@link #getHeight()}
 * </ul>
 */
public abstract class BaseRenderer {

	protected final GLStateManager pipeline;
	protected final Context context;

	private int width;
	private int height;

	/**
	 * createScene() runs during field initialisation, before context and pipeline are assigned and
	 * before any subclass field is set, so overrides must not rely on them.
	 */
	private final Scene scene = createScene();

	private boolean active = true;


	public BaseRenderer ( Context context ) {

		this.context = context;
		this.pipeline = new GLStateManager ( this, context );

	} // BaseRenderer


	public void releaseResources() {
		pipeline.textureCache.releaseAll( pipeline.gl );
		pipeline.bufferCache.unloadAll( pipeline.gl );
		pipeline.programCache.unloadAll( pipeline.gl );

	} // releaseResources


	public void onTouchMove(float x, float y) {} // event

	public final void onSurfaceChanged ( int width, int height ) {

		// Repeated calls with an unchanged size do nothing; a first call with 0 x 0 also does
		// nothing, since both fields start at 0.
		if ( (width != this.width) || (height != this.height) ) {
			Utility.log ( "BaseRenderer.onSurfaceChanged( " + width + ", " + height + " )");

			this.width = width;
			this.height = height;

			pipeline.gl.glViewport( 0, 0, this.width, this.height );
			onViewportChanged();
		}

	} // onSurfaceChanged


	public void setActive(boolean active) { this.active = active; } // setActive


	public void onResume() {} // event
	public void onPause() {} // event


	/**
		Re-initialises the pipeline state and restores the viewport to the
		current surface size.
	*/
	public void resetViewport() {
		pipeline.initCompressedFormats();
		// Uses the last size stored by onSurfaceChanged, not the current surface size.
		pipeline.gl.glViewport( 0, 0, width, height );

	} // resetViewport


	public abstract void onDrawFrame();

	// Accessor Methods...

	/** The scene for this renderer.
	 @return a scene
	 */
	public final Scene getScene() {
		return scene;
	}


	/** The image size on which the scene object sizes are specified.<p>
	 * Subclasses can override this in order to scale the physical size
	 * of all objects by a constant factor.
	 */
	public float getDesignHeight() {
		return 1080;
	}


	/** Controls whether the depth test is run during rendering.<p>
	 * Subclasses can override this in order to make a renderer not test for depth.
	 * @return <code>true</code> to turn on the depth test, <code>false</code> to turn it off
	 */
	public boolean usesDepthTest() {
		return true;
	}

	// Utilities...

	protected final int getWidth()           { return width;  } // getWidth
	protected final int getHeight()          { return height; } // getHeight
	/**
	 * For 1920 x 1080 this gives about 1.78; with a height of 0 the float division yields Infinity
	 * or NaN instead of throwing.
	 */
	protected final float getAspectRatio()    { return (float) width / (float)  height; } // getAspectRatio
	protected final boolean isLandscape()    { return getWidth() > getHeight(); } // isLandscape


	protected void onViewportChanged() {} // event

	protected Scene createScene() {
		return new Scene();
	} // createScene

} // class BaseRenderer
