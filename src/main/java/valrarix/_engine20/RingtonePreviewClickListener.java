package valrarix._engine20;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

// This class toggles the ringtone preview and switches the button label to match
class RingtonePreviewClickListener implements OnClickListener {
	final RingtonePreviewDialog dialog;
	
	RingtonePreviewClickListener(RingtonePreviewDialog dialog){
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		Button previewBtn = (Button)v;
		
		// Pause, rather than stop, so the next click resumes from the same position. If the sound
		// ends on its own, the label keeps showing stop until the next click.
		if (dialog.ringtonePlayer.isPlaying()){
			// WHEN PLAYING: switch the button back to 'play' mode, and pause playing
			dialog.ringtonePlayer.pause();
			
			previewBtn.setText(R.string.ringtone_preview);
			
		} else {
			// WHEN STOPPED: switch the button to 'stop' mode, and play
			dialog.ringtonePlayer.start();
			
			previewBtn.setText(R.string.ringtone_stop);
		}

	}

}
