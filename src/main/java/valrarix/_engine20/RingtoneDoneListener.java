/*
 * Releases the shared ringtonePlayer of the dialog and dismisses the dialog when the done button
 * is clicked.
 */
package valrarix._engine20;

import android.view.View;
import android.view.View.OnClickListener;

class RingtoneDoneListener implements OnClickListener {
	final RingtonePreviewDialog dialog;
	
	RingtoneDoneListener(RingtonePreviewDialog dialog){
		this.dialog = dialog;
	}
	
	
	@Override
	public void onClick(View v) {
		// stop the ringtone and close the dialog
		dialog.ringtonePlayer.release();
		dialog.dismiss();
	}

}
