/*
 * Runs GLWallpaperService as Robolectric sets it up, its render thread drawing through ShadowGpu,
 * and checks start, resize, release, visibility, surface removal and offsets. Frames are drawn on
 * that thread, so tests poll ShadowGpu's counters and viewport through until rather than asserting
 * at once; frames counts clears, one per frame. engine creates engines through onCreateEngine and
 * marks each live or preview on its shadow, and show takes a new surface through created, changed
 * and visible in that order. stop destroys the service only while its render thread still runs,
 * since one test destroys it itself.
 */
package valrarix._engine20;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The wallpaper as the system runs it, drawn on the GPU stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	private long threadsBefore;
	private GLWallpaperService service;

	@Before
	public void start() {
		ShadowGpu.reset();
		// Counted before the service exists, so the check for exactly one new RenderThread holds
		// whatever threads earlier tests left.
		threadsBefore = renderThreads();
		service = Robolectric.setupService(GLWallpaperService.class);
	}

	@After
	public void stop() {
		if (service.renderThread.isAlive())
			service.onDestroy();
	}

	private static long renderThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("RenderThread")).count();
	}

	private BaseWallpaperEngine engine(boolean preview) {
		BaseWallpaperEngine engine = (BaseWallpaperEngine) service.onCreateEngine();
		((ShadowWallpaperEngine) Shadow.extract(engine)).setPreview(preview);
		return engine;
	}

	private static void show(BaseWallpaperEngine engine, int width, int height) {
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 1, width, height);
		engine.onVisibilityChanged(true);
	}

	/**
	 * Polls every 10 ms at most tries times, then checks once more: 500 tries wait about 5
	 * seconds, 30 about 300 ms.
	 */
	private static boolean until(BooleanSupplier done, int tries) throws InterruptedException {
		for (int i = 0; i < tries && !done.getAsBoolean(); i++)
			Thread.sleep(10);
		return done.getAsBoolean();
	}

	private static void frames(int count) throws InterruptedException {
		// Waits for count more clears than have happened so far, not for a total.
		int target = ShadowGpu.clears + count;
		assertTrue("frames drawn", until(() -> ShadowGpu.clears >= target, 500));
	}

	/** Whether a frame is drawn within 300 ms. */
	private static boolean drawing() throws InterruptedException {
		int seen = ShadowGpu.clears;
		return until(() -> ShadowGpu.clears != seen, 30);
	}

	private static void assertDrawnAt(int width, int height) throws InterruptedException {
		assertTrue("drawn at " + width + "x" + height, until(() -> {
			// Read under ShadowGpu's class lock, so width and height come from one update.
			synchronized (ShadowGpu.class) {
				return ShadowGpu.viewport[2] == width && ShadowGpu.viewport[3] == height;
			}
		}, 500));
	}

	@Test
	public void startResizeAndRelease() throws Exception {
		GLStateManager pipeline = service.renderer.pipeline;
		BaseWallpaperEngine live = engine(false);
		show(live, 1080, 1920);
		frames(3);
		assertTrue(ShadowGpu.drawCalls >= 2);
		assertTrue(pipeline.bufferCache.isLoaded(WallpaperRenderer.MESH_NAME));
		assertTrue(pipeline.textureCache.isLoaded(WallpaperRenderer.TEXTURE_NAME));
		assertTrue(ShadowGpu.linkedPrograms.contains(pipeline.programCache.findProgram("wallpaper").getProgramId()));
		assertArrayEquals(ShadowGpu.COMPRESSED_FORMATS, pipeline.compressedFormats);
		assertDrawnAt(1080, 1920);

		live.onSurfaceChanged(live.getSurfaceHolder(), 1, 1920, 1080);
		assertDrawnAt(1920, 1080);
		frames(2);
		assertEquals(1080, service.renderer.getHeight());
		float[] projection = ((Mat4) ReflectionHelpers.getField(service.renderer, "projection")).matrix;
		// The horizontal scale is the vertical one times height over width: at 1920x1080,
		// projection[0] is projection[5] times 0.5625.
		assertEquals(projection[5] * 1080 / 1920f, projection[0], 1e-4f);

		live.onVisibilityChanged(false);
		live.onSurfaceDestroyed(live.getSurfaceHolder());
		service.onDestroy();
		// Destroying the service deletes every texture, buffer and program.
		assertTrue(ShadowGpu.textures.isEmpty() && ShadowGpu.buffers.isEmpty() && ShadowGpu.linkedPrograms.isEmpty());
		assertFalse(pipeline.bufferCache.isLoaded(WallpaperRenderer.MESH_NAME));
		assertFalse(pipeline.textureCache.isLoaded(WallpaperRenderer.TEXTURE_NAME));

		pipeline.compressedFormats = new int[0];
		Arrays.fill(ShadowGpu.viewport, 0);
		// resetViewport, called here on the test thread after destroy, queries the formats anew
		// and restores the last size, 1920x1080.
		service.renderer.resetViewport();
		assertArrayEquals(ShadowGpu.COMPRESSED_FORMATS, pipeline.compressedFormats);
		assertArrayEquals(new int[] { 0, 0, 1920, 1080 }, ShadowGpu.viewport);
		// The program was looked up above; unloadAll must not leave it in findProgram's cache.
		assertNull(pipeline.programCache.findProgram("wallpaper"));
	}

	@Test
	public void visibilityAndDestroyedSurfaces() throws Exception {
		BaseWallpaperEngine live = engine(false);
		BaseWallpaperEngine preview = engine(true);
		show(live, 1080, 1920);
		assertDrawnAt(1080, 1920);
		show(preview, 540, 960);
		assertDrawnAt(540, 960);
		// The engine shown last becomes service.engine; both engines share one render thread and
		// one linked program.
		assertSame(preview, service.engine);
		assertEquals(threadsBefore + 1, renderThreads());
		assertEquals(1, ShadowGpu.linkedPrograms.size());

		// Hiding the engine not shown last does not pause.
		live.onVisibilityChanged(false);
		assertTrue(drawing());
		assertDrawnAt(540, 960);

		show(live, 1080, 1920);
		assertDrawnAt(1080, 1920);
		live.onVisibilityChanged(false);
		drawing(); // a frame may be under way
		// The first check may catch a frame already started; the second must see none.
		assertFalse(drawing());

		preview.onVisibilityChanged(true);
		assertDrawnAt(540, 960);

		// Removing the drawn surface returns once the thread has let go of it. Holding the
		// GPU stand-in's lock keeps the render thread inside a frame on that surface.
		SurfaceHolder2 previewSurface = ReflectionHelpers.getField(preview, "surfaceHolder");
		Thread remover = new Thread(() -> preview.onSurfaceDestroyed(preview.getSurfaceHolder()));
		synchronized (ShadowGpu.class) {
			// BLOCKED shows the render thread waiting on the lock this test holds.
			assertTrue(until(() -> service.renderThread.getState() == Thread.State.BLOCKED, 500));
			remover.start();
			remover.join(100);
			assertTrue("removeSurface returned while its surface was drawn", remover.isAlive());
		}
		remover.join(5000);
		// The thread no longer holds the preview surface and draws the live one at 1080x1920.
		assertNotSame(previewSurface, ReflectionHelpers.getField(service.renderThread, "current"));
		assertDrawnAt(1080, 1920);
		live.onSurfaceDestroyed(live.getSurfaceHolder());
		assertFalse(drawing());
	}

	@Test
	public void offsetsOnlyFromTheLiveWallpaper() throws Exception {
		BaseWallpaperEngine live = engine(false);
		BaseWallpaperEngine preview = engine(true);
		show(live, 1080, 1920);
		frames(2);
		// drawn is the renderer's own Mat4, so its matrix shows each new frame, while the clones
		// keep snapshots.
		Mat4 drawn = ReflectionHelpers.getField(service.renderer, "modelViewProjection");
		float[] still = drawn.matrix.clone();

		live.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
		// The live engine's offset 1 with step 0.25 sets angle to 30.
		assertEquals(30f, (float) ReflectionHelpers.getField(service.renderer, "angle"), 1e-4f);
		frames(2);
		float[] turned = drawn.matrix.clone();
		assertFalse(Arrays.equals(still, turned));

		preview.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
		frames(2);
		// The preview engine's offsets leave the matrix as the live offsets left it.
		assertArrayEquals(turned, drawn.matrix, 0f);
	}
}
