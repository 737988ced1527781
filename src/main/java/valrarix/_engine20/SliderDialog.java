/*
 * Shows an AlertDialog whose view is a row of left label, slider and right label. The slider
 * stores value minus minValue, since a SeekBar runs from 0. When OK is pressed, onClick adds
 * minValue back and hands the result, with the unchanged key, to the callback.
 */
package valrarix._engine20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks an int from minValue to maxValue with a slider between two labels. The callback runs only
 * from the positive button, and receives the key and the chosen value.
 */
public class SliderDialog extends AlertDialog implements DialogInterface.OnClickListener {
	private IntValueCallback callback;
	private Object key;
	private int minValue;
	SeekBar seekBar;

	public SliderDialog(Context context, String key, String title, String leftLabel, String rightLabel, int minValue, int maxValue, int startValue, IntValueCallback callback) {
		super(context);
		this.key = key;
		this.minValue = minValue;
		this.callback = callback;
		Resources res = context.getResources();
		setTitle(title);

		setButton(BUTTON_POSITIVE, res.getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, res.getText(android.R.string.cancel), this);

		// left label, slider, right label in one row
		LinearLayout sliderView = new LinearLayout(context);
		sliderView.setOrientation(LinearLayout.HORIZONTAL);

		TextView left = new TextView(context);
		left.setText(leftLabel);
		sliderView.addView(left);

		// The bar runs from 0, so min 10, max 50, start 20 gives max 40 and progress 10.
		seekBar = new SeekBar(context);
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(startValue - minValue);
		// Width 0 with weight 1 lets the slider take whatever space the two labels leave.
		sliderView.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		TextView right = new TextView(context);
		right.setText(rightLabel);
		sliderView.addView(right);

		setView(sliderView);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel dismisses the dialog without calling the callback.
		if (which == BUTTON_POSITIVE) {
			// Continuing the example, progress 10 gives back 20.
			callback.onValueSelected(key, minValue + seekBar.getProgress());
		}
		dismiss();
	}

}
