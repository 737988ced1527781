/*
 * Drives the EngineActivity preference screen through Robolectric as a user would. Each test
 * clicks a preference through its click listener, then runs the main looper so posted work such as
 * dialogs takes effect. It then presses buttons or moves seek bars and checks what landed in
 * SharedPreferences, the file store, the content resolver or the toast record. The tests cover the
 * slider and colour dialogs, the icon list, image picking and caching, ringtone preview and
 * install, and save and load slots. start builds a fresh resumed activity for every test, so no
 * stored state carries over between tests.
 */
package valrarix._engine20;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The settings screen, started and clicked as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	ActivityController<EngineActivity> screen;
	EngineActivity activity;
	SharedPreferences prefs;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume.
		screen = Robolectric.buildActivity(EngineActivity.class).setup();
		activity = screen.get();
		prefs = activity.getPrefs();
	}

	/** Clicks the preference as the screen does, and runs what the click posted. */
	boolean click(String key) {
		Preference p = activity.findPreference(key);
		// Calls the listener directly, so the test gets its return value.
		boolean handled = p.getOnPreferenceClickListener().onPreferenceClick(p);
		idle();
		return handled;
	}

	static void idle() {
		// Runs everything queued on the paused main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static void bar(AlertDialog dialog, int id, int progress) {
		((SeekBar) dialog.findViewById(id)).setProgress(progress);
	}

	/**
	 * Reading overload of bar, which returns the current progress.
	 */
	static int bar(AlertDialog dialog, int id) {
		return ((SeekBar) dialog.findViewById(id)).getProgress();
	}

	@Test
	public void sliderSavesValueAsString() {
		assertTrue(click("speed"));
		SliderDialog dialog = (SliderDialog) shadowOf(activity).getDialogById(402);
		assertNotNull("no dialog 402: is the ShadowManagedDialogs stand-in registered?", dialog);
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(dialog.isShowing());
		// With nothing stored, the slider opens at 50.
		assertEquals(50, dialog.seekBar.getProgress());
		dialog.seekBar.setProgress(73);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// The value is stored as a string, not an int.
		assertEquals("73", prefs.getString("speed", null));
		assertFalse(dialog.isShowing());

		// the next click builds a new dialog from the stored value; Cancel keeps it
		click("speed");
		SliderDialog again = (SliderDialog) ShadowDialog.getLatestDialog();
		assertNotSame(dialog, again);
		assertEquals(73, again.seekBar.getProgress());
		again.seekBar.setProgress(10);
		press(again, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("73", prefs.getString("speed", null));
	}

	@Test
	public void colourPickerSavesRgbaOnOkOnly() {
		click("tint_color");
		ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		// no colour saved yet: opaque white
		assertEquals(0, bar(dialog, R.id.saturation));
		assertEquals(100, bar(dialog, R.id.value));
		assertEquals(100, bar(dialog, R.id.alpha));
		bar(dialog, R.id.hue, 120);
		bar(dialog, R.id.saturation, 100);
		bar(dialog, R.id.alpha, 50);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		// The colour is stored as four floats separated by spaces.
		String[] rgba = prefs.getString("tint_color", "").split(" ");
		assertEquals(4, rgba.length);
		// Hue 120 at full saturation and value is pure green; alpha 50 percent of 255 is 127.5,
		// stored as 127/255.
		float[] expected = { 0, 1, 0, 127 / 255f };
		for (int i = 0; i < 4; i++)
			assertEquals(expected[i], Float.parseFloat(rgba[i]), 1e-4);

		// it opens on the saved colour; Cancel saves nothing
		String saved = prefs.getString("tint_color", null);
		click("tint_color");
		ColorPickerDialog again = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		assertNotSame(dialog, again);
		assertEquals(120, bar(again, R.id.hue));
		assertEquals(100, bar(again, R.id.saturation));
		// 127/255 of 100 is 49.8, which reads back as 49.
		assertEquals(49, bar(again, R.id.alpha));
		bar(again, R.id.hue, 240);
		press(again, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(again.isShowing());
		assertEquals(saved, prefs.getString("tint_color", null));
	}

	@Test
	public void sceneListShowsIconOfChosenValue() {
		ListView list = activity.getListView();
		// Row 0 is the scene list; its icon starts as the one for the default scene.
		View row = list.getAdapter().getView(0, null, list);
		ImageView icon = row.findViewById(R.id.listpreference_icon);
		assertEquals(R.drawable.pref_scene_bands, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// the user picks "Storm" from the list's dialog
		list.performItemClick(row, 0, 0);
		idle();
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Storm is entry 16 in the scene list.
		assertEquals("Storm", chooser.getItems()[16].toString());
		chooser.clickOnItem(16);
		idle();
		assertEquals("storm", prefs.getString("scene", null));
		assertEquals(R.drawable.pref_scene_storm, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// one made in code takes its key, given after, as the prefix
		ListPreferenceWithIcon made = new ListPreferenceWithIcon(activity);
		made.setKey("pref_scene");
		made.setValue("neuron");
		// Key pref_scene and value neuron give the drawable pref_scene_neuron.
		icon = made.getView(null, list).findViewById(R.id.listpreference_icon);
		assertEquals(R.drawable.pref_scene_neuron, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void toastListenerSendsRequestAndToast() {
		assertTrue(click("background_image"));
		assertEquals(activity.getString(R.string.pick_image_toast), ShadowToast.getTextOfLatestToast());
		// The click toasts and then starts the picker for a result with this request code.
		assertEquals(EngineActivity.REQUEST_PICK_IMAGE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// a listener made without a toast shows none
		assertTrue(click("saveload_save"));
		// The count is still 1 from the first toast.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.pref_saveload_save_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	static void jpeg(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The bitmap is filled with one colour so the JPEG decodes to a real image.
		bitmap.eraseColor(0xff3080c0);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Answers the pick with the Uri and returns the cached size file's width, height, aspect. */
	float[] pick(int result, Uri picked) throws Exception {
		click("background_image");
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// Sends the answer back to the activity's result handler.
		shadowOf(activity).receiveResult(pick, result, new Intent().setData(picked));
		File size = activity.getFileStreamPath("background_image_size");
		if (!size.exists())
			return null;
		Bitmap cached = BitmapFactory.decodeFile(activity.getFileStreamPath("background_image").getPath());
		// x & (x - 1) is 0 only for powers of two, so the cached image must have power-of-two
		// sides.
		assertEquals(0, cached.getWidth() & (cached.getWidth() - 1));
		assertEquals(0, cached.getHeight() & (cached.getHeight() - 1));
		try (DataInputStream in = new DataInputStream(new FileInputStream(size))) {
			// The size file holds the picked image's width and height as ints, then its aspect
			// ratio as a float.
			return new float[] { in.readInt(), in.readInt(), in.readFloat() };
		}
	}

	@Test
	public void pickedImageIsCached() throws Exception {
		File picture = new File(activity.getCacheDir(), "picked.jpg");
		jpeg(picture, 300, 200);
		// A cancelled pick writes no size file.
		assertNull(pick(android.app.Activity.RESULT_CANCELED, Uri.fromFile(picture)));

		// 300 / 200 gives an aspect of 1.5.
		assertArrayEquals(new float[] { 300, 200, 1.5f }, pick(android.app.Activity.RESULT_OK, Uri.fromFile(picture)), 1e-6f);

		// a gallery answers with a content Uri that the app may read, with no file path behind it
		File tall = new File(activity.getCacheDir(), "tall.jpg");
		jpeg(tall, 100, 400);
		Uri row = Uri.parse("content://media/external/images/media/7");
		// The shadow resolver serves this content Uri from the file, with no path behind it.
		shadowOf(activity.getContentResolver()).registerInputStream(row, new FileInputStream(tall));
		// 100 / 400 gives an aspect of 0.25.
		assertArrayEquals(new float[] { 100, 400, 0.25f }, pick(android.app.Activity.RESULT_OK, row), 1e-6f);
	}

	@Test
	public void ringtonePreviewInstallDone() throws Exception {
		// Registers the raw ringtone with a duration of 200 and no preparation delay, so the
		// shadow player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.ringtone),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		click("ringtone");
		RingtonePreviewDialog dialog = (RingtonePreviewDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Button preview = dialog.findViewById(R.id.ringtone_preview_btn);
		// The same button starts and stops playback, and its label switches between the two
		// strings.
		preview.performClick();
		assertTrue(dialog.ringtonePlayer.isPlaying());
		assertEquals(activity.getString(R.string.ringtone_stop), preview.getText().toString());
		preview.performClick();
		assertFalse(dialog.ringtonePlayer.isPlaying());
		assertEquals(activity.getString(R.string.ringtone_preview), preview.getText().toString());

		// until the user lets the app change system settings, Install opens the system's screen for it
		ContentResolver resolver = activity.getContentResolver();
		AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
		// With write-settings denied, Install only opens the system screen for this package; it
		// inserts nothing, sets no ringtone and shows no toast.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		dialog.findViewById(R.id.ringtone_install_btn).performClick();
		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
		assertEquals("package:" + activity.getPackageName(), asked.getDataString());
		assertTrue(shadowOf(resolver).getInsertStatements().isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertEquals(0, ShadowToast.shownToastCount());

		// Once allowed, Install works and leaves the dialog open.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		dialog.findViewById(R.id.ringtone_install_btn).performClick();
		assertTrue(dialog.isShowing());
		// Done releases the player, which leaves it in END, and closes the dialog.
		dialog.findViewById(R.id.ringtone_done_btn).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(dialog.ringtonePlayer).getState());
		assertFalse(dialog.isShowing());
		// back closes it the same way
		click("ringtone");
		RingtonePreviewDialog other = (RingtonePreviewDialog) ShadowDialog.getLatestDialog();
		other.onBackPressed();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(other.ringtonePlayer).getState());
		assertFalse(other.isShowing());
		// and so does a tap outside it, which cancels it while the sound plays
		click("ringtone");
		RingtonePreviewDialog tapped = (RingtonePreviewDialog) ShadowDialog.getLatestDialog();
		tapped.findViewById(R.id.ringtone_preview_btn).performClick();
		tapped.cancel();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(tapped.ringtonePlayer).getState());

		// the installed sound is the default ringtone, a media store row titled as the app says
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		assertNotNull("no default ringtone: Utility.installRingtone failed, see its log", ringtone);
		assertArrayEquals(activity.getResources().openRawResource(R.raw.ringtone).readAllBytes(), resolver.openInputStream(ringtone).readAllBytes());
		try (Cursor row = resolver.query(ringtone, new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.IS_RINGTONE }, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(activity.getString(R.string.ringtone_title), row.getString(0));
			assertEquals(1, row.getInt(1));
		}
		assertEquals(activity.getString(R.string.ringtone_installed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void slotDialogSavesAndLoads() {
		// commit writes synchronously, so the save sees these values.
		prefs.edit().putString("speed", "30").putString("scene", "storm").commit();
		click("saveload_save");
		ShadowAlertDialog slots = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Slot 3", slots.getItems()[2].toString());
		slots.clickOnItem(2);
		idle();
		// The dialog's third item stores slot number 3, counted from one.
		assertEquals(3, prefs.getInt(EngineActivity.SAVELOAD_PREFIX, 0));

		prefs.edit().putString("speed", "90").putString("scene", "neuron").commit();
		// Loading restores the saved values and recreates the activity.
		click("saveload_load");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertEquals("30", prefs.getString("speed", null));
		assertEquals("storm", prefs.getString("scene", null));
		// the screen is made anew and shows the loaded scene and its icon
		EngineActivity shown = screen.get();
		assertNotSame(activity, shown);
		assertEquals("storm", ((ListPreference) shown.findPreference("scene")).getValue());
		ListView list = shown.getListView();
		ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.listpreference_icon);
		assertEquals(R.drawable.pref_scene_storm, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void slotEncoding() {
		PrefsSaveLoader slots = new PrefsSaveLoader(activity, prefs);
		prefs.edit().clear().putBoolean("flag", true).putFloat("ratio", 0.25f).putInt("count", 7)
				.putLong("big", 1L << 40).putString("name", "a,b")
				// a backslash before an escaped comma, and two backslashes in a row
				.putString("dir", "a\\,b").putString("unc", "\\\\host").commit();
		// Null keys save every preference; slot 1 is saved first so the check below can show that
		// slot 2 leaves it out.
		slots.onItemsChosen(1, null, "group");
		slots.onItemsChosen(2, null, "group");
		String data = prefs.getString("group_saveload_savedata2", "");
		// Each entry is key, a type letter with the value, and a comma; a comma inside a value is
		// escaped with a backslash.
		assertTrue(data, data.contains("name,sa\\,b,"));
		// neither earlier slots nor the last-slot key go into a slot
		assertFalse(data, data.contains("group"));
		// Snapshot of the prefs after saving, including both slots and the last-slot key.
		Map<String, ?> saved = new HashMap<>(prefs.getAll());

		// Overwriting every key with a string of the wrong type, and the last-slot key with 5,
		// shows that a load restores both types and values.
		prefs.edit().putString("flag", "x").putString("ratio", "x").putString("count", "x")
				.putString("big", "x").putString("name", "x").putString("dir", "x").putString("unc", "x")
				.putInt("group", 5).commit();
		slots.onItemChosen(2, "group");
		assertEquals(saved, prefs.getAll());

		// an empty slot loads nothing, not even the last-slot key
		slots.onItemChosen(4, "group");
		assertEquals(saved, prefs.getAll());
		// a key list saves only those keys
		slots.onItemsChosen(5, Arrays.asList("count"), "group");
		assertEquals("count,i7,", prefs.getString("group_saveload_savedata5", null));
	}
}
