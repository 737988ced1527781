package valrarix._engine20;

/**
 * key comes back exactly as it was given to the dialog, and val is the chosen int.
 */
public interface IntValueCallback {
	// This is the call back for an object that will get a result from a slider dialog
	public void onValueSelected(Object key, int val);
}
