/*
 * Receives a color picker result and writes it to SharedPreferences as the text ColorRgba
 * produces, using the key object as the preference name.
 */
package valrarix._engine20;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

public class ColorPrefSaver implements ColorCallback {
	final EngineActivity engine;
	SharedPreferences prefs;
	
	// This is a Callback that saves a color dialog selection to SharedPreferences
	public ColorPrefSaver(EngineActivity engine, SharedPreferences prefs){
		this.engine = engine;
		this.prefs = prefs;
	}

	@Override
	public void onColorSelected(Object key, int color) {
		ColorRgba cc = new ColorRgba();
		cc.setArgb(color);
		String colorString = cc.toString();
		// The key must be a String; any other type throws ClassCastException here.
		String prefKey = (String)key;
		
		Log.v("KF Engine", "Color Result: " + colorString);
		
		// save
		Editor prefEditor = prefs.edit();
		prefEditor.putString(prefKey, colorString);
		
		// commit writes the change before returning.
		prefEditor.commit();
	}
}
