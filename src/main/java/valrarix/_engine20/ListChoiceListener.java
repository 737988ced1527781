package valrarix._engine20;

import java.util.List;

/**
 * Receives the slot picked in a save/load list dialog, with the prefix key of that group of slots.
 */
public interface ListChoiceListener {
	// a single slot was chosen (load)
	public void onItemChosen(int slot, String prefixKey);
	
	// a slot was chosen to receive the listed keys, or all keys when keys is null (save)
	public void onItemsChosen(int slot, List keys, String prefixKey);
}
