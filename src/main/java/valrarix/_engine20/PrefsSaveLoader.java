package valrarix._engine20;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Keeps snapshots of preferences in numbered slots. Slot N of group P is stored under P +
 * "_saveload_savedata" + N, and the bare key P holds the last slot used.
 */
public class PrefsSaveLoader implements ListChoiceListener {
	final EngineActivity engine;
	final SharedPreferences prefs;

	public PrefsSaveLoader(EngineActivity engine, SharedPreferences prefs){
		this.engine = engine;
		this.prefs = prefs;
	}
	
	@Override
	public void onItemChosen(int saveSlot, String dialogPrefixKey) {
		// Loads all the saved settings that saveSlot indicates for this save group
		String keySaveData = dialogPrefixKey + "_saveload_savedata" + saveSlot;		// this format of the key is used by onItemsChosen()
		String savedata = prefs.getString(keySaveData, "");
		
		// Do nothing if the data was empty
		if (savedata == "") return;
		
		// prepare a shared prefs editor
		Editor prefEditor = prefs.edit();
		
		// save data is in a CSV format, there will always be paired lines.  The first item is the key name, the second is the value, stored in a particular format
		//	The last line will be blank (because of all the paired lines, and the last item being a comma)
		String splitOnUncommentedCommas = "(?<!\\\\),";		// this is a regular expression (!)
		// The lookbehind splits only on commas with no backslash before them, so "name,sA\,B,"
		// gives "name" and "sA\,B". split drops trailing empty strings, and the loop bound skips
		// an unpaired last field.
		String[] keyValues = savedata.split(splitOnUncommentedCommas);
		Log.d("KF Engine", "Saved prefs split to length [" + keyValues.length + "]");
		for (int i = 0; i < keyValues.length - 1; i += 2){	// we always expect pairwise data values, so jump forward by +2 every iteration
			String keyName = keyValues[i];
			String keyValue = keyValues[i+1];
			
			// the keyValue component requires additional parsing, so extract the first char for now
			String storageClass = keyValue.substring(0,1);
			keyValue = keyValue.substring(1);
			
			// unescape the CSV saved strings
			keyValue = keyValue.replaceAll("\\\\,", ",");
			keyValue = keyValue.replaceAll("\\\\\\\\", "\\\\");
			
			// save the value using the storage class we figured out above
			if (storageClass.equals("b")){
				// boolean
				prefEditor.putBoolean(keyName, Boolean.parseBoolean(keyValue));
			}
			else if (storageClass.equals("f")){
				// float
				prefEditor.putFloat(keyName, Float.parseFloat(keyValue));
			}
			else if (storageClass.equals("i")){
				// int
				prefEditor.putInt(keyName, Integer.parseInt(keyValue));
			}
			else if (storageClass.equals("l")){
				// long
				prefEditor.putLong(keyName, Long.parseLong(keyValue));
			} else {
				// most commonly, a simple string
				prefEditor.putString(keyName, keyValue);
			}
		}
		
		// store the last used save slot
		if (dialogPrefixKey != ""){
			// The last used slot is written in the same commit as the restored values.
			prefEditor.putInt(dialogPrefixKey, saveSlot);
		}
		
		// commit all of the key saves
		prefEditor.commit();
	}

	@Override
	public void onItemsChosen(int saveSlot, List keysToSave, String dialogPrefixKey) {
		// just combines all the saved settings and stores them to saveSlot
		// NOTE: if keysToSave is null, ALL will be stored
		
		// Loop through all the entries in the shared prefs, dumping out the contents
		Map<String,?> allKeys = prefs.getAll();
		Iterator<? extends Entry<String,?>> it = allKeys.entrySet().iterator();
		String savedData = "";
		while (it.hasNext()){
			Entry<String,?> item = it.next();
			// Earlier slots of this group and the last-slot key are skipped. Otherwise each
			// snapshot would contain the older ones and grow every save, and loading would
			// overwrite the last-slot key.
			String keyName = item.getKey();
			
			// we actually want to skip saving the data-save entries
			if (keyName.startsWith(dialogPrefixKey + "_saveload_savedata")){
				continue;
			}
			
			// we also want to skip saving this prefixed key
			if (keyName.equals(dialogPrefixKey)){
				continue;
			}
			
			// when a listing was provided as a parameter, only the listed keys are stored
			if (keysToSave != null){
				if (!keysToSave.contains(keyName)){
					continue;
				}
			}
			
			// determine the data type of the value, so that we can preserve that when saving (only relevant if you stuff mixed values into a string pref list)
			Object value = item.getValue();
			// we encode the value type into all values
			String encodedValueStr = "";
			// The type letter is read back by onItemChosen. Any value that is not a Boolean,
			// Float, Integer or Long is saved as "s" with its toString text.
			if (value instanceof Boolean){
				encodedValueStr = "b";
			}else if (value instanceof Float){
				encodedValueStr = "f";
			}else if (value instanceof Integer){
				encodedValueStr = "i";
			}else if (value instanceof Long){
				encodedValueStr = "l";
			}else{
				encodedValueStr = "s";
			}
			String valueStr = value.toString();
			
			valueStr = valueStr.replaceAll("\\\\", "\\\\\\\\");		// escape backslashes first
			valueStr = valueStr.replaceAll(",", "\\\\,");		// then escape any comma delims, so they are ignored when splitting the csv later
			// Each pair ends with a comma. For example, int 5 under "vol" and string "a,b" under
			// "name" add "vol,i5,name,sa\,b,".
			encodedValueStr += valueStr;
			
			// add this to the comma separated value list of save items, which we'll store in all that pref storage
			savedData += keyName + "," + encodedValueStr + ",";
		}
				
		// NOTE: at this point savedData should be a key/value CSV string of all of the items
		
		// open an editor into the prefs for writing
		if (savedData != ""){
			// Only reached when at least one key matched. Otherwise the slot keeps its old
			// contents and the last slot is not updated.
			Editor prefEditor = prefs.edit();
			prefEditor.putString(dialogPrefixKey + "_saveload_savedata" + saveSlot, savedData);
		
			// also, store the last used save slot
			if (dialogPrefixKey != ""){
				prefEditor.putInt(dialogPrefixKey, saveSlot);
			}
						
			prefEditor.commit();
		}
	}

}
