/*
 * Carries one engine's holder and size from the main thread, which writes them, to the render
 * thread, which reads them; volatile makes each new value visible there.
 */
package valrarix._engine20;

import android.view.SurfaceHolder;

/**
 * An engine's surface as the render thread sees it: the holder its EGL surface is made on, and
 * the size handed on to the renderer.
 */
class SurfaceHolder2 {
	volatile SurfaceHolder holder;
	volatile int width;
	volatile int height;

	void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
	}

	void surfaceChanged(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
