/*
 * Unlike the system, every activity started for a result is answered at once with RESULT_OK and
 * the Uri of the same blank 640x480 JPEG, whatever the request asked for; every dialog is
 * dismissed without a choice, and MediaPlayer is given a fixed 200 ms ringtone.
 */
package valrarix._engine20;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * STAND-IN for the system's part in running the settings screen: it starts EngineActivity in
 * Robolectric, lists its preferences, clicks each once and prints the dialog or request it showed.
 * It supplies what Robolectric lacks: the ringtone's media info for MediaPlayer, and a gallery that
 * answers the image pick with a JPEG file's Uri. Run with:
 * mvn -q test -Dtest=SettingsRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRunner {

	@Test
	public void run() throws Exception {
		EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
		ShadowActivity screen = shadowOf(activity);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.ringtone),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		PreferenceScreen prefs = activity.getPreferenceScreen();
		ListView list = activity.getListView();
		for (int i = 0; i < prefs.getPreferenceCount(); i++) {
			Preference p = prefs.getPreference(i);
			System.out.println(p.getKey() + ": \"" + p.getTitle() + "\" - " + p.getSummary());
			int toasts = ShadowToast.shownToastCount();
			if (p.getOnPreferenceClickListener() != null)
				p.getOnPreferenceClickListener().onPreferenceClick(p);
			else
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			shadowOf(Looper.getMainLooper()).idle();

			if (ShadowToast.shownToastCount() > toasts)
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
			if (request != null) {
				System.out.println("  request " + request.requestCode + ": " + request.intent.getAction() + " " + request.intent.getData());
				File picture = new File(activity.getCacheDir(), "gallery.jpg");
				try (FileOutputStream out = new FileOutputStream(picture)) {
					Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
				}
				screen.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
				System.out.println("  picked " + picture.getName() + " (640x480), app files now: " + Arrays.toString(activity.fileList()));
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
				System.out.println("  dialog " + dialog.getClass().getSimpleName() + ": \"" + shown.getTitle() + "\""
						+ (((AlertDialog) dialog).getListView() != null ? " items " + Arrays.toString(shown.getItems()) : ""));
				dialog.dismiss();
			}
		}
	}
}
