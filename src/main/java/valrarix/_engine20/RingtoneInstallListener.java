/*
 * Passes the dialog's context, ringtone name and resource ids to Utility.installRingtone when the
 * install button is clicked, and leaves the dialog open.
 */
package valrarix._engine20;

import android.view.View;
import android.view.View.OnClickListener;

class RingtoneInstallListener implements OnClickListener {
	final RingtonePreviewDialog dialog;
	
	RingtoneInstallListener(RingtonePreviewDialog dialog){
		this.dialog = dialog;
	}
	
	
	@Override
	public void onClick(View v) {
		Utility.installRingtone(dialog.ctx, dialog.ringtoneName, dialog.ringtoneResId, dialog.titleResId, dialog.installToastResId);
	}

}
