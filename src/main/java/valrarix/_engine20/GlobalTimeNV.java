/*
 * Time source that reads a clock through a native library, which is loaded only below Gingerbread;
 * on later versions construction throws RuntimeException.
 */
package valrarix._engine20;

import android.os.Build;

public class GlobalTimeNV extends TimeSource {
	static {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			System.loadLibrary("gl20jni");
			libraryLoaded = true;
		} else {
			libraryLoaded = false;
		}
	}

	private native long getCurrentTimeNV();
	private native boolean initNVTime();
	
	private static boolean libraryLoaded;

	public GlobalTimeNV() {
		if (!libraryLoaded) {
			throw new RuntimeException("nVidia timing JNI module not loaded");
		}
	}

	@Override
	protected long currentTime() {
		return getCurrentTimeNV();
	}
}
