/*
 * Shows an HSV color picker whose seek bars drive a live preview and, when confirmed, hand the
 * chosen ARGB color and the caller's key to a ColorCallback. The constructor turns the starting
 * color into bar positions, makes this object the listener of each bar and calls updateColor once.
 * After that, each bar change runs updateColor, which rebuilds color from all bar positions and
 * passes the HSV array to updatePreview. The alpha bar, the checker layer and the split preview
 * exist only when hasAlpha is set.
 */
package valrarix._engine20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

public class ColorPickerDialog extends AlertDialog implements
		DialogInterface.OnClickListener, OnSeekBarChangeListener {
	private ColorCallback callback;
	private Object key;
	/**
	 * Current ARGB result. updateColor rebuilds it from the bar positions, so it holds the value
	 * quantized by the bars rather than the exact color passed in.
	 */
	private int color;
	/**
	 * Created only when hasAlpha is true; otherwise it stays null, and updatePreview touches it
	 * only under the same flag.
	 */
	private ColorPreviewDrawable checkerDrawable;
	private GradientDrawable previewDrawable;
	private SeekBar hueBar;
	private SeekBar saturationBar;
	private SeekBar valueBar;
	private SeekBar alphaBar;
	private boolean hasAlpha;

	public ColorPickerDialog(Context context, String title, boolean hasAlpha, Object key, int color, ColorCallback callback, int colorRectangleId) {
		super(context);
		this.hasAlpha = hasAlpha;
		this.key = key;
		this.callback = callback;
		Resources res = context.getResources();
		if (title == null){
			setTitle(res.getText(R.string.color_dialog_title));
		}else{
			setTitle(title);
		}

		// Both buttons call back into onClick, which reports the color only for the positive one.
		setButton(BUTTON_POSITIVE, res.getText(android.R.string.yes), this);
		setButton(BUTTON_NEGATIVE, res.getText(android.R.string.cancel), this);

		View colorpickerView = LayoutInflater.from(context).inflate(R.layout.color_picker, null);
		setView(colorpickerView);
		View preview = colorpickerView.findViewById(R.id.preview);
		
		
		// --- begin alpha rendering --
		previewDrawable = new GradientDrawable();
		previewDrawable.setCornerRadius(12f);
		Drawable[] layers;
		// With alpha, the opaque color is clipped to the top half (level 5000 of 10000), and the
		// checker layer shows the translucent color drawn over a bitmap lower down. Without alpha,
		// the whole preview is the solid color.
		if (hasAlpha) {
			checkerDrawable = new ColorPreviewDrawable(getContext().getResources(), colorRectangleId);
			ClipDrawable previewClip = new ClipDrawable(previewDrawable,
					Gravity.TOP, ClipDrawable.VERTICAL);
			previewClip.setLevel(5000);
			layers = new Drawable[] {
					previewClip,
					checkerDrawable,
					res.getDrawable(DrawableIds.color_picker_frame) };
		} else {
			layers = new Drawable[] { 
					previewDrawable, 
					res.getDrawable(DrawableIds.color_picker_frame) }; }
		
		LayerDrawable previewLayers = new LayerDrawable(layers);
		preview.setBackgroundDrawable(previewLayers);
		// --- end alpha rendering --
		
		
		hueBar  = (SeekBar) colorpickerView.findViewById(R.id.hue);
		saturationBar = (SeekBar) colorpickerView.findViewById(R.id.saturation);
		valueBar = (SeekBar) colorpickerView.findViewById(R.id.value);
		alphaBar = (SeekBar) colorpickerView.findViewById(R.id.alpha);

		
		// setup controls to reflect the current color
		this.color = color;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		
		int hueMax = hueBar.getMax();
		// Hue runs from 0 to 360 and is scaled to the bar range; e.g. hue 180 with a max of 100
		// gives progress 50. Saturation and value are 0 to 1, so they are simply multiplied by the
		// max.
		int hueProgress = (int)(hsv[0] * hueMax / 360);
		
		int saturationMax = saturationBar.getMax();
		int saturationProgress = (int)(hsv[1] * saturationMax);
		
		int valueMax = valueBar.getMax();
		int valueProgress = (int)(hsv[2] * valueMax);
		
		initSeekBar(hueBar, R.string.color_h, hueProgress, res);
		initSeekBar(saturationBar, R.string.color_s, saturationProgress ,res);
		initSeekBar(valueBar, R.string.color_v, valueProgress, res);
		
		if (hasAlpha) {
			int alphaMax = alphaBar.getMax();
			// Integer math: alpha 128 with a max of 100 gives 12800 / 255 = 50.
			int alphaProgress = Color.alpha(color) * alphaMax  / 255;
			initSeekBar(alphaBar, R.string.color_a, alphaProgress, res);
		} else {
			alphaBar.setVisibility(View.GONE);
		}
		
		// Runs once after every bar holds its start position, so color and the preview reflect
		// them.
		updateColor();
	}
	
	private void updateColor() {
		
		int progress = hueBar.getProgress();
		int max = hueBar.getMax();
		
		int progressSat = saturationBar.getProgress();
		int maxSat = saturationBar.getMax();
		
		int progressVal = valueBar.getProgress();
		int maxVal = valueBar.getMax();
		
		// Reverses the constructor's scaling; e.g. hue progress 50 of 100 gives 50 * 360 / 100 =
		// 180 degrees.
		float[] hsv = new float[] {
				(float)(progress * 360) / max,
				(float)progressSat  / maxSat,
				(float)progressVal  / maxVal };
		if (hasAlpha) {
			// Progress 50 of 100 gives 50 * 255 / 100 = 127.
			int alpha = alphaBar.getProgress() * 255 / alphaBar.getMax();
			color = Color.HSVToColor(alpha, hsv);
		} else {
			color = Color.HSVToColor(hsv);
		}
		updatePreview(hsv);
	}
	
	
	private void initSeekBar(SeekBar seekBar, int colorLetterID, int progress, Resources res) {
		// Progress is set before this bar gets its listener, so initialization does not trigger
		// updateColor while later bars are still unset.
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(this);
	}
	
	
	private void updatePreview(float[] hsv) {
		int c = color;
		if (hasAlpha) {
			// The checker layer gets the translucent color, and the preview fill gets the same
			// color with alpha forced to opaque.
			checkerDrawable.setColorFilter(c, PorterDuff.Mode.SRC_ATOP);
			c = c | 0xff000000;
		}
		
		previewDrawable.setColor(c);
		previewDrawable.invalidateSelf();
		
		// hsv is the array built in updateColor and is changed in place here. color was already
		// computed from it, so only the bar tints use the altered values.
		hsv[2] = 1;
		// Tint for the value bar: the current hue and saturation at full brightness.
		int v = Color.HSVToColor(hsv);
		// Must come after v is computed, because it overwrites saturation to make the fully
		// saturated tint for the saturation bar.
		hsv[1] = 1;
		int s = Color.HSVToColor(hsv);
		
		saturationBar.getProgressDrawable().setColorFilter(s, PorterDuff.Mode.MULTIPLY);
		valueBar.getProgressDrawable().setColorFilter(v, PorterDuff.Mode.MULTIPLY);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button reports a result; the negative button just dismisses.
		if (which == BUTTON_POSITIVE) {
			callback.onColorSelected(key, color);
		}
		dismiss();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for every change, from the user or from code, and rereads all bars rather than only
		// the one that moved.
		updateColor();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

}
