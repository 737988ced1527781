package valrarix._engine20;

import android.content.res.Resources;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Forwards each click to the engine with this listener's fixed request code. When built with a
 * non-zero resource id, it also shows that text as a toast.
 */
public class ToastClickListener implements OnPreferenceClickListener {
	final EngineActivity engine;
	private int requestCode = 1;
	private String toastMessage = null;	// if set, display the indicated string when clicked
	
	// This listener accepts a toastMsgResId, which is optional.  If not 0, a toast will be displayed when the item is clicked.
	public ToastClickListener(EngineActivity engine, int reqCode, int toastMsgResId){
		this.engine = engine;
		this.requestCode = reqCode;
		
		if (toastMsgResId != 0){
			// transform into a string to use later
			Resources res = engine.getResources();
			this.toastMessage  = res.getString(toastMsgResId);
		}
	}
	
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		engine.handlePreferenceRequest(this.requestCode, preference);
		
		// display some output to let the user know the button press succeeded
		if (toastMessage != null){
			// The text was resolved once in the constructor, so it does not change if the resource
			// changes later.
			Toast msg = Toast.makeText(engine.context, toastMessage, Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, msg.getXOffset() / 2,200);
	        msg.show();
		}
	
		// Returning true marks the click as handled.
		return true;
	}
}
