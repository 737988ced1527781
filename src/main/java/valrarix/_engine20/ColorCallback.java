package valrarix._engine20;

/**
 * key comes back exactly as it was given to the dialog, and color is a packed ARGB int.
 */
public interface ColorCallback {
	// This is the call back for an object that will get a result from a color picker dialog
	public void onColorSelected(Object key, int color);
}
