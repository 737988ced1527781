/*
 * Starts the shared renderer and render thread when the service is created, hands out a new engine
 * for each wallpaper or preview, and stops the thread when the service is destroyed.
 */
package valrarix._engine20;

import android.service.wallpaper.WallpaperService;

/**
 * The live wallpaper service. Its engines, the live wallpaper and any preview, share one renderer
 * and one render thread.
 */
public class GLWallpaperService extends WallpaperService {
	BaseRenderer renderer;
	RenderThread renderThread;

	/**
	 * The engine last made visible.
	 */
	BaseWallpaperEngine engine;

	@Override
	public void onCreate() {
		super.onCreate();
		renderer = new WallpaperRenderer(this);
		renderThread = new RenderThread(renderer);
		renderThread.start();
	}

	@Override
	public Engine onCreateEngine() {
		return new BaseWallpaperEngine(this);
	}

	@Override
	public void onDestroy() {
		// The render thread releases the renderer's GL resources before it ends.
		renderThread.requestExitAndWait();
		// requestExitAndWait returns only once the thread has ended, so its GL work is finished
		// before the service goes.
		super.onDestroy();
	}
}
