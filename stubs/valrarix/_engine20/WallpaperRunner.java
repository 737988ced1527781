/*
 * Drives one service through live and preview engines and prints ShadowGpu's counters; it makes no
 * assertions, so it passes unless something throws.
 */
package valrarix._engine20;

import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * STAND-IN for the system's part in running the live wallpaper: it starts GLWallpaperService in
 * Robolectric, asks it for a live and a preview engine, creates their surfaces, sets sizes, shows
 * and hides them, scrolls and destroys, and prints what the render thread drew on the GPU
 * stand-in. Run with: mvn -q test -Dtest=WallpaperRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRunner {

	static BaseWallpaperEngine engine(GLWallpaperService service, boolean preview) {
		BaseWallpaperEngine engine = (BaseWallpaperEngine) service.onCreateEngine();
		((ShadowWallpaperEngine) Shadow.extract(engine)).setPreview(preview);
		return engine;
	}

	static void show(BaseWallpaperEngine engine, int width, int height) {
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 1, width, height);
		engine.onVisibilityChanged(true);
	}

	/** Waits until the render thread has cleared for count more frames. */
	static void frames(int count) throws InterruptedException {
		// Gives up after 500 sleeps of 10 ms, about five seconds, without failing, so a stalled
		// render thread shows only in the printed counts.
		int target = ShadowGpu.clears + count;
		for (int i = 0; i < 500 && ShadowGpu.clears < target; i++)
			Thread.sleep(10);
	}

	private static void print(String step) {
		synchronized (ShadowGpu.class) {
			System.out.println(step + ": frames " + ShadowGpu.clears + ", draw calls " + ShadowGpu.drawCalls
					+ ", viewport " + ShadowGpu.viewport[2] + "x" + ShadowGpu.viewport[3]
					+ ", textures " + ShadowGpu.textures.size() + ", buffers " + ShadowGpu.buffers.size()
					+ ", linked programs " + ShadowGpu.linkedPrograms.size());
		}
	}

	@Test
	public void run() throws Exception {
		ShadowGpu.reset();
		// As on a device, a file that is not there decodes to nothing, so the texture shows its
		// default pattern until the settings screen caches a picked image.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		GLWallpaperService service = Robolectric.setupService(GLWallpaperService.class);
		GLStateManager pipeline = service.renderer.pipeline;

		BaseWallpaperEngine live = engine(service, false);
		show(live, 1080, 1920);
		frames(3);
		print("live wallpaper shown at 1080x1920");
		System.out.println("  loaded: mesh " + WallpaperRenderer.MESH_NAME + " " + pipeline.bufferCache.isLoaded(WallpaperRenderer.MESH_NAME)
				+ ", texture " + WallpaperRenderer.TEXTURE_NAME + " " + pipeline.textureCache.isLoaded(WallpaperRenderer.TEXTURE_NAME)
				+ " (" + pipeline.textureCache.getTexture(pipeline.gl, WallpaperRenderer.TEXTURE_NAME).width + "x"
				+ pipeline.textureCache.getTexture(pipeline.gl, WallpaperRenderer.TEXTURE_NAME).height + ")"
				+ ", program wallpaper " + (pipeline.programCache.findProgram("wallpaper") != null));

		live.onSurfaceChanged(live.getSurfaceHolder(), 1, 1920, 1080);
		frames(3);
		print("rotated to 1920x1080");

		live.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
		frames(2);
		print("scrolled to the last home screen");

		BaseWallpaperEngine preview = engine(service, true);
		show(preview, 540, 960);
		frames(3);
		preview.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
		print("preview shown at 540x960 (its offsets are not forwarded)");

		preview.onVisibilityChanged(false);
		int paused = ShadowGpu.clears;
		Thread.sleep(200);
		System.out.println("preview hidden: frames drawn while paused " + (ShadowGpu.clears - paused));

		preview.onSurfaceDestroyed(preview.getSurfaceHolder());
		live.onVisibilityChanged(true);
		frames(3);
		print("preview surface destroyed, live wallpaper shown again");

		live.onVisibilityChanged(false);
		live.onSurfaceDestroyed(live.getSurfaceHolder());
		service.onDestroy();
		print("service destroyed, GL resources released");
	}
}
