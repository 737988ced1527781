/*
 * Runs the wallpaper's settings screen: onCreate loads the preference layout and joins each
 * clickable key to a listener, and clicks come back through handlePreferenceRequest, which opens
 * an image picker, a colour dialog, a ringtone dialog or a slot list. Values land in the screen's
 * SharedPreferences from getPrefs, written by the saver objects handed to each dialog. Picking an
 * image spans two calls: handlePreferenceRequest records imageKey, and onActivityResult later
 * copies the chosen image under that key.
 */
package valrarix._engine20;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The wallpaper's settings screen. Each clickable preference is joined to a listener in onCreate;
 * ToastClickListener sends its request code back to handlePreferenceRequest, which opens the
 * matching picker or dialog for that preference's key.
 */
public class EngineActivity extends PreferenceActivity {
	/**
	 * REQUEST_PICK_IMAGE is both the code its listener reports and the code passed to
	 * startActivityForResult and checked again in onActivityResult.
	 */
	public static final int REQUEST_PICK_IMAGE = 1;
	public static final int REQUEST_PICK_COLOR = 2;
	public static final int REQUEST_RINGTONE = 3;
	public static final int REQUEST_SAVE_SLOT = 4;
	public static final int REQUEST_LOAD_SLOT = 5;
	
	// save and load share one group of slots
	public static final String SAVELOAD_PREFIX = "saveload";
	/**
	 * Number of entries in the slot list; slots are numbered from 1 to SAVELOAD_SLOTS, never from
	 * 0.
	 */
	public static final int SAVELOAD_SLOTS = 5;
	
	EngineActivity context;
	// key of the preference waiting for a picked image
	String imageKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Must run before the findPreference calls below, which return null for any key not
		// declared in R.xml.preferences and would then throw on setOnPreferenceClickListener.
		addPreferencesFromResource(R.xml.preferences);
		
		Resources res = getResources();
		findPreference("speed").setOnPreferenceClickListener(new SliderPreferenceListener(this,
				res.getString(R.string.pref_speed_title), "50", 0, 100,
				res.getString(R.string.pref_speed_left), res.getString(R.string.pref_speed_right)));
		// The renderer loads its background texture under this same key.
		findPreference("background_image").setOnPreferenceClickListener(new ToastClickListener(this, REQUEST_PICK_IMAGE, R.string.pick_image_toast));
		findPreference("tint_color").setOnPreferenceClickListener(new ToastClickListener(this, REQUEST_PICK_COLOR, 0));
		findPreference("ringtone").setOnPreferenceClickListener(new ToastClickListener(this, REQUEST_RINGTONE, 0));
		findPreference("saveload_save").setOnPreferenceClickListener(new ToastClickListener(this, REQUEST_SAVE_SLOT, 0));
		findPreference("saveload_load").setOnPreferenceClickListener(new ToastClickListener(this, REQUEST_LOAD_SLOT, 0));
	}
	
	public SharedPreferences getPrefs() {
		return getPreferenceManager().getSharedPreferences();
	}
	
	/**
	 * Builds the slider dialog from the Bundle that carries its key, its labels and its min, max
	 * and start values; the chosen value goes to IntPrefSaver, which writes into getPrefs. Any
	 * other id gets the default handling.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// 402 is the slider dialog shown by SliderPreferenceListener
		if (id == 402) {
			return new SliderDialog(this, args.getString("key"), args.getString("labelTitle"),
					args.getString("labelLeft"), args.getString("labelRight"),
					args.getInt("sliderMinValue"), args.getInt("sliderMaxValue"), args.getInt("sliderStartValue"),
					new IntPrefSaver(this, getPrefs()));
		}
		return super.onCreateDialog(id, args);
	}
	
	public void handlePreferenceRequest(int requestCode, Preference preference) {
		String key = preference.getKey();
		
		// Codes other than the five constants do nothing.
		switch (requestCode) {
		case REQUEST_PICK_IMAGE:
			// the result comes back in onActivityResult
			imageKey = key;
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
			break;
		case REQUEST_PICK_COLOR:
			// The dialog opens on the colour saved under key, and ColorPrefSaver writes the new
			// one back under that same key.
			new ColorPickerDialog(this, null, true, key, savedColor(key), new ColorPrefSaver(this, getPrefs()), DrawableIds.preferencecolor_swatch).show();
			break;
		case REQUEST_RINGTONE:
			new RingtonePreviewDialog(this, "Engine20", R.raw.ringtone, R.string.ringtone_title, R.string.ringtone_installed).show();
			break;
		case REQUEST_SAVE_SLOT:
		case REQUEST_LOAD_SLOT:
			// Save and load share one list; the pressed preference's title becomes its heading,
			// and only REQUEST_SAVE_SLOT turns on saving.
			showSlotDialog(preference.getTitle(), requestCode == REQUEST_SAVE_SLOT);
			break;
		}
	}
	
	// Reads back the "r g b a" string that ColorPrefSaver stores; opaque white when there is none.
	private int savedColor(String key) {
		String saved = getPrefs().getString(key, null);
		if (saved == null) {
			return Color.WHITE;
		}
		// Example: "1 0.5 0 1" gives alpha 255, red 255, green 127 (127.5 truncated by the cast)
		// and blue 0; alpha is the fourth field although Color.argb takes it first.
		String[] rgba = saved.split(" ");
		return Color.argb((int)(Float.parseFloat(rgba[3]) * 255),
				(int)(Float.parseFloat(rgba[0]) * 255),
				(int)(Float.parseFloat(rgba[1]) * 255),
				(int)(Float.parseFloat(rgba[2]) * 255));
	}
	
	// Lists the slots as "Slot 1".."Slot 5"; the first item is slot 1.
	private void showSlotDialog(CharSequence title, final boolean save) {
		final ListChoiceListener listener = new PrefsSaveLoader(this, getPrefs());
		String[] slots = new String[SAVELOAD_SLOTS];
		for (int i = 0; i < SAVELOAD_SLOTS; i++) {
			slots[i] = getString(R.string.pref_saveload_slot, i + 1);
		}
		
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setItems(slots, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which counts from 0, so the top item, "Slot 1", becomes slot 1.
					int slot = which + 1;
					if (save) {
						// null keys stores every setting
						listener.onItemsChosen(slot, null, SAVELOAD_PREFIX);
					} else {
						listener.onItemChosen(slot, SAVELOAD_PREFIX);
						// the screen is made anew to show the loaded values
						recreate();
					}
				}
			})
			.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick returns another result code and leaves the preference untouched.
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
			// the pick lets the app read the Uri: copy it to a file of the app's own
			File picked = new File(getCacheDir(), "picked_image");
			try {
				Utility.copyStream(getContentResolver().openInputStream(data.getData()), new FileOutputStream(picked));
				TextureManager.copyImageToCache(this, picked.getPath(), imageKey);
			} catch (IOException e) {
				Utility.log("reading the picked image failed: " + e);
			}
			// The temporary copy is deleted whether or not the copy succeeded, and the same file
			// name is reused on every pick.
			picked.delete();
		}
	}
}
