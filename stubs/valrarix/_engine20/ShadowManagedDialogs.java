/*
 * Builds a dialog that is not yet cached through the activity's two-argument onCreateDialog, then
 * lets ShadowActivity show it.
 */
package valrarix._engine20;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

/**
 * STAND-IN for the system's managed dialogs: as on a device, showDialog(id, args) creates a dialog
 * not yet made with onCreateDialog(id, args). Robolectric's ShadowActivity calls onCreateDialog(id)
 * and drops the args, so an activity that overrides only the two-argument form shows nothing.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	@ForType(Activity.class)
	interface Creator {
		Dialog onCreateDialog(int id, Bundle args);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		if (!dialogs.containsKey(id)) {
			Dialog dialog = reflector(Creator.class, realActivity).onCreateDialog(id, args);
			if (dialog != null)
				dialogs.put(id, dialog);
		}
		return super.showDialog(id, args);
	}
}
