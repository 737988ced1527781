/*
 * Runs the render loop on its own thread, while the main thread adds and removes surfaces and
 * toggles pausing through synchronized methods that notify it. Each pass picks the target under
 * the lock. Outside the lock it drops a stale EGL surface, runs the renderer's pause and resume
 * hooks, makes the target current if needed and draws one frame. The EGL context lives until the
 * thread ends, when finish releases renderer resources while the context is still current.
 */
package valrarix._engine20;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import java.util.ArrayList;

/**
 * The one thread that draws for every engine. It holds one EGL context and draws the renderer's
 * frames on the surface added last that is still there. Surfaces come and go on the main thread.
 */
class RenderThread extends Thread {
	private final BaseRenderer renderer;
	private final ArrayList<SurfaceHolder2> surfaces = new ArrayList<SurfaceHolder2>();

	private boolean running = true;
	private boolean paused = true;
	/**
	 * These are one-shot flags, cleared by the loop once acted on, so a pause followed quickly by
	 * a resume still gives onPause before onResume.
	 */
	private boolean resumeRequested;
	private boolean pauseRequested;

	private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
	private EGLConfig config;
	private EGLContext context = EGL14.EGL_NO_CONTEXT;
	private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
	/**
	 * The surface eglSurface was made on; written under this object's lock.
	 */
	private SurfaceHolder2 current;

	RenderThread(BaseRenderer renderer) {
		super("RenderThread");
		this.renderer = renderer;
	}

	public synchronized void addSurface(SurfaceHolder2 surface) {
		// Removing first moves a surface already in the list to the end, where the loop picks it.
		surfaces.remove(surface);
		surfaces.add(surface);
		notifyAll();
	}

	/**
	 * Returns once the thread no longer draws on the surface, so its holder may be destroyed.
	 */
	public synchronized void removeSurface(SurfaceHolder2 surface) {
		surfaces.remove(surface);
		notifyAll();
		// Waits for dropSurface to clear current and notify; once the thread has ended there is
		// nothing left to wait for. An interrupt returns early.
		while (current == surface && isAlive()) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public synchronized void resumeRendering() {
		paused = false;
		resumeRequested = true;
		notifyAll();
	}

	public synchronized void pauseRendering() {
		paused = true;
		pauseRequested = true;
		notifyAll();
	}

	public void requestExitAndWait() {
		synchronized (this) {
			running = false;
			notifyAll();
		}
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				SurfaceHolder2 target;
				boolean resume;
				boolean pause;

				synchronized (this) {
					// Sleeps until exit is asked for, a pause is pending, there is a surface to
					// draw while not paused, or the surface in use has been removed.
					while (running && !pauseRequested && (paused || surfaces.isEmpty())
							&& (current == null || surfaces.contains(current))) {
						wait();
					}
					if (!running)
						break;

					// Nothing is drawn while paused, so the EGL surface is dropped then too.
					target = (paused || surfaces.isEmpty()) ? null : surfaces.get(surfaces.size() - 1);
					pause = pauseRequested;
					pauseRequested = false;
					// A resume stays pending while there is no target, so onResume runs on the
					// first frame drawn after it.
					resume = resumeRequested && target != null;
					if (resume)
						resumeRequested = false;
				}

				// Runs before onPause and before another surface is made current, and also
				// releases a main thread blocked in removeSurface for this surface.
				if (current != null && current != target)
					dropSurface();

				if (pause)
					renderer.onPause();

				if (target == null)
					continue;

				if (current == null)
					makeCurrent(target);

				if (resume)
					renderer.onResume();

				// The size is passed every frame, so a resize recorded in SurfaceHolder2 takes
				// effect on the next frame.
				renderer.onSurfaceChanged(target.width, target.height);
				renderer.onDrawFrame();
				EGL14.eglSwapBuffers(display, eglSurface);

				synchronized (this) {
					// Leaves about 16 ms between frames; a notify from the main thread cuts the
					// wait short.
					wait(16);
				}
			}
		} catch (InterruptedException e) {
			// Ends the thread.
		} finally {
			finish();
		}
	}

	/**
	 * Makes the EGL surface for target current, creating the context first when there is none.
	 */
	private void makeCurrent(SurfaceHolder2 target) {
		boolean newContext = context == EGL14.EGL_NO_CONTEXT;
		if (newContext) {
			display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2];
			// version receives the major number at index 0 and the minor at index 1.
			EGL14.eglInitialize(display, version, 0, version, 1);

			int[] attributes = {
					EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_DEPTH_SIZE, renderer.usesDepthTest() ? 16 : 0,
					EGL14.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
			// The first matching config is taken; a depth buffer is asked for only when the
			// renderer uses depth testing.
			config = configs[0];

			int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
			context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
		}

		eglSurface = EGL14.eglCreateWindowSurface(display, config, target.holder, new int[] { EGL14.EGL_NONE }, 0);
		EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);

		synchronized (this) {
			current = target;
		}

		// GL state the renderer set up belongs to the context, so a new one starts it again.
		if (newContext)
			renderer.resetViewport();
	}

	private void dropSurface() {
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, context);
		EGL14.eglDestroySurface(display, eglSurface);
		eglSurface = EGL14.EGL_NO_SURFACE;

		synchronized (this) {
			current = null;
			notifyAll();
		}
	}

	/**
	 * Releases the renderer's GL resources while the context is still there, then the context.
	 */
	private void finish() {
		if (context != EGL14.EGL_NO_CONTEXT) {
			EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
			renderer.releaseResources();

			if (current != null)
				dropSurface();
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroyContext(display, context);
			EGL14.eglTerminate(display);
			context = EGL14.EGL_NO_CONTEXT;
		}
		synchronized (this) {
			notifyAll();
		}
	}
}
