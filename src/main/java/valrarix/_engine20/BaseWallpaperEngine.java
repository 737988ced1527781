/*
 * Passes wallpaper service callbacks to the host's renderer and render thread. Scroll offsets go
 * to the renderer, except in preview. Surface size changes go to the engine's own holder. Becoming
 * visible makes this engine the host's current one, adds its holder to the render thread and
 * resumes rendering. Going hidden pauses rendering only when this engine is still the current one.
 */
package valrarix._engine20;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The base wallpaper Engine. It holds a surface holder for rendering and
 * forwards the wallpaper service's state change callbacks to the host's
 * renderer and render thread.
 */
public class BaseWallpaperEngine extends WallpaperService.Engine
{
    final GLWallpaperService host;
    
    /**
     * The Engine's surface holder.
     */
    private final SurfaceHolder2 surfaceHolder = new SurfaceHolder2();

    protected BaseWallpaperEngine(GLWallpaperService host)
    {
        // Engine is an inner class of WallpaperService, so its constructor must be called on the
        // enclosing service instance.
        host.super();
        this.host = host;
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
            float yOffsetStep, int xPixelOffset, int yPixelOffset)
    {
        super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);

        // Preview engines never move the scene when the home screen scrolls.
        if ( !isPreview() )
        	host.renderer.onTouchMove(xOffset, yOffset);
    }
    
    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Utility.log(String.format("BaseWallpaperEngine.onSurfaceChanged( %d, %d )", width, height));
    	
        surfaceHolder.surfaceChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder)
    {
    	Utility.log("BaseWallpaperEngine.onSurfaceCreated()");
    	
        super.onSurfaceCreated(holder);
        
        surfaceHolder.surfaceCreated(holder);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder)
    {
    	Utility.log("BaseWallpaperEngine.onSurfaceDestroyed()");
    	
        host.renderThread.removeSurface(surfaceHolder);

        super.onSurfaceDestroyed(holder);
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        super.onVisibilityChanged(visible);
        
        Utility.log(
        		new StringBuilder("BaseWallpaperEngine.onVisibilityChanged( ")
        		.append(visible ? "true" : "false")
        		.append(" )").toString()
        	);

        if (visible)
        {
            // Must set the engine to this when it is made visible.
        	host.engine = this;

    		host.renderThread.addSurface(surfaceHolder);

    		host.renderThread.resumeRendering();
    		
            // The flag is true only for a preview engine.
            host.renderer.setActive(isPreview());
        }
        else if (this == host.engine)
        {
            host.renderThread.pauseRendering();
        }
    }
}
