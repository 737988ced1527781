/*
 * Opens an integer slider dialog for the clicked preference, starting from the stored value. Below
 * API level 8 it builds a SliderDialog directly, with an IntPrefSaver that writes the chosen
 * number back as a string. From API level 8 on, it passes the settings in a Bundle to the
 * activity's managed dialog 402.
 */
package valrarix._engine20;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

public class SliderPreferenceListener implements OnPreferenceClickListener  {
	final EngineActivity engine;
	int minValue;
	int maxValue;
	String defaultValue = "0";
	String leftLabel;
	String rightLabel;
	String title;
	
	public SliderPreferenceListener(EngineActivity engine, String title, String defaultValue, int minValue, int maxValue, String leftLabel, String rightLabel){
		this.engine = engine;
		this.defaultValue = defaultValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.title = title;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		String prefKey = preference.getKey();
		// The value is stored as a string, so it is parsed here. Text that is not a number makes
		// parseInt throw NumberFormatException.
		String valstring = preference.getSharedPreferences().getString(prefKey, defaultValue);
		int value = Integer.parseInt(valstring);
						
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
			// use the older style preference loader
			IntPrefSaver prefSave = new IntPrefSaver(engine, engine.getPrefs());
			Dialog sd = new SliderDialog(engine.context, prefKey, title, leftLabel, rightLabel, minValue, maxValue, value, prefSave);
			sd.setOwnerActivity(engine);
			sd.show();
		} else {
			// use the newer style of preference loader (based on API Level 8+)
			
			Bundle args = new Bundle();
			args.putString("key", prefKey);
			args.putString("labelTitle", title);
			args.putString("labelLeft", leftLabel);
			args.putString("labelRight", rightLabel);
			args.putInt("sliderMinValue", minValue);
			args.putInt("sliderMaxValue", maxValue);
			args.putInt("sliderStartValue", value);
			
			// 402 is the id of the slider dialog
			engine.removeDialog(402);
			engine.showDialog(402, args);
		}
		// Returning true marks the click as handled.
		return true;
	}

}
