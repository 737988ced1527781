package valrarix._engine20;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Saves the picked int as a decimal string, so 42 is stored as "42". SliderPreferenceListener
 * reads it back with getString and parseInt. The key must be a String.
 */
public class IntPrefSaver implements IntValueCallback {
	final EngineActivity engine;
	SharedPreferences prefs;
	
	// This is a Callback that saves a int dialog selection to SharedPreferences
	public IntPrefSaver(EngineActivity engine, SharedPreferences prefs){
		this.engine = engine;
		this.prefs = prefs;
	}
	
	@Override
	public void onValueSelected(Object key, int val) {
		String prefValue = Integer.toString(val);
		String prefKey = (String)key;
		
		// save
		Editor prefEditor = prefs.edit();
		prefEditor.putString(prefKey, prefValue);
		
		prefEditor.commit();
	}
	

}
