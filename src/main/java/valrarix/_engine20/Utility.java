/*
 * Holds static helpers used across the engine: a log call, allocation of direct native-order
 * buffers for GL, copying of arrays and streams, and installing a bundled sound as the default
 * ringtone.
 */
package valrarix._engine20;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Logging and the direct, native-order buffers that GL calls read from.
 */
public final class Utility {

	public static void log(String message) {
		Log.v("KF Engine", message);
	}

	public static ByteBuffer newByteBuffer(int size) {
		// Direct memory lets GL read the data in place, and native order keeps multi-byte values
		// as the CPU writes them.
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}

	public static IntBuffer newIntBuffer(int count) {
		// count is in elements of 4 bytes each, so 3 ints take 12 bytes; the view keeps the native
		// order.
		return newByteBuffer(count * 4).asIntBuffer();
	}

	public static FloatBuffer createFloatBuffer(int count) {
		return newByteBuffer(count * 4).asFloatBuffer();
	}

	/**
	 * Copies count floats from src, starting at offset, to the start of dst.
	 */
	public static void copyToFloatBuffer(float[] src, int offset, FloatBuffer dst, int count) {
		// dst needs room for count floats from its start; position is reset after the put so GL
		// reads from the first float. Example: offset 6 with count 3 copies src[6], src[7] and
		// src[8].
		dst.position(0);
		dst.put(src, offset, count);
		dst.position(0);
	}

	/**
	 * Copies all of in to out, then closes both.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int count;
		// Loops until read returns no bytes, which is -1 at end of stream. Both streams are closed
		// at the end, so callers must not use them afterwards.
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		out.close();
		in.close();
	}

	/**
	 * Copies the raw sound to the public ringtones folder as name + ".wav", registers it with the
	 * media store as a ringtone titled titleResId, makes it the default ringtone and shows
	 * toastResId. On failure it only logs, and no toast is shown. From API level 23, while the
	 * user has not let the app modify system settings, it opens the system's screen for that
	 * instead and installs nothing.
	 */
	public static void installRingtone(Context context, String name, int soundResId, int titleResId, int toastResId) {
		// Setting the default ringtone writes system settings, which from API level 23 needs the
		// user's grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
			context.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName())));
			return;
		}
		try {
			ContentResolver resolver = context.getContentResolver();

			// register it as a ringtone only
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.TITLE, context.getString(titleResId));
			values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			// From API level 29 the media store makes the file in the ringtones folder itself;
			// before that the app writes it there and registers its path.
			Uri newUri;
			OutputStream out;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
				dir.mkdirs();
				File file = new File(dir, name + ".wav");
				values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
				// getContentUriForPath picks the media store table for the storage that holds the
				// file.
				newUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				out = new FileOutputStream(file);
			} else {
				values.put(MediaStore.Audio.Media.DISPLAY_NAME, name + ".wav");
				values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
				newUri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
				// The Uri from insert is both where the sound is written and what becomes the
				// default ringtone.
				out = resolver.openOutputStream(newUri);
			}

			// copy the sound out of the raw resources
			copyStream(context.getResources().openRawResource(soundResId), out);

			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);

			Toast.makeText(context, toastResId, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			log("installRingtone failed: " + e);
		}
	}
}
