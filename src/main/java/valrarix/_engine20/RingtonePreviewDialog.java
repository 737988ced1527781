package valrarix._engine20;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

/**
 * Previews a ringtone, installs it, or closes. The player is created in onCreate and released
 * whenever the dialog closes: by back, by the done button, or by a tap outside it.
 */
public class RingtonePreviewDialog extends AlertDialog {
	Context ctx;
	String ringtoneName;
	int ringtoneResId;
	int titleResId;
	int installToastResId;
	MediaPlayer ringtonePlayer;
	
	public RingtonePreviewDialog(Context context, String ringtoneName, int ringtoneResourceId, int labelResId, int installToastResId){
		super(context);
		
		this.ctx = context;
		this.ringtoneName = ringtoneName;
		this.ringtoneResId = ringtoneResourceId;
		this.titleResId = labelResId;
		this.installToastResId = installToastResId;
		
		// configure basic dialog UI
		setTitle(titleResId);
		
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View dialogContentsView = inflater.inflate(R.layout.ringtone_preview_dialog, null);
		setView(dialogContentsView);
		
		setCancelable(true);
	}
	
	@Override
	public void onBackPressed(){
		// The player is released after the default back handling. Once released it cannot be
		// played again.
		super.onBackPressed();
		
		// stop the ringtone and close the dialog
		ringtonePlayer.release();
		this.dismiss();
		
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// prepare all the components
		ringtonePlayer = MediaPlayer.create(ctx, this.ringtoneResId);
		// With looping off, playback stops at the end of the sound.
		ringtonePlayer.setLooping(false);
		
		// ***    init each sub-view    ***
		Button previewButton = (Button)findViewById(R.id.ringtone_preview_btn);
		previewButton.setOnClickListener(new RingtonePreviewClickListener(this));
		
		Button installButton = (Button)findViewById(R.id.ringtone_install_btn);
		installButton.setOnClickListener(new RingtoneInstallListener(this));
		
		Button doneButton = (Button)findViewById(R.id.ringtone_done_btn);
		doneButton.setOnClickListener(new RingtoneDoneListener(this));

	}

	@Override
	protected void onStop(){
		super.onStop();
		
		// stop the ringtone however the dialog was closed
		ringtonePlayer.release();
	}

}
