/*
 * Draws a bitmap resource tinted with the last color passed to setColorFilter(int, Mode); it
 * serves as the checker layer of the color picker preview. Each draw rebuilds the tint in an
 * offscreen bitmap of the same size, then copies that bitmap to the canvas.
 */
package valrarix._engine20;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class ColorPreviewDrawable extends Drawable {
	
	private Bitmap frameBitmap;
	private Bitmap tintedBitmap;
	private Canvas tintCanvas;
	private int color;
	
	public ColorPreviewDrawable(Resources res, int colorRectangleId) {
		frameBitmap = BitmapFactory.decodeResource(res, colorRectangleId);
		tintedBitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Config.ARGB_8888);
		tintCanvas = new Canvas(tintedBitmap);
	}
	
	@Override public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// Centers the bitmap horizontally and puts its center at 75% of the height; e.g. bounds
		// 200 tall and a 40-pixel bitmap give top = 150 - 20 = 130.
		float left = (bounds.width() - frameBitmap.getWidth()) / 2f;
		float top = bounds.height() * 0.75f - frameBitmap.getHeight() / 2f;

		// tint the bitmap offscreen, then draw it centered horizontally
		tintCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		tintCanvas.drawBitmap(frameBitmap, 0, 0, null);
		// SRC_ATOP keeps the bitmap's own alpha, so the color lands only where the bitmap has
		// pixels.
		tintCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);
		canvas.drawBitmap(tintedBitmap, left, top, null);
	}

	@Override public void setAlpha(int alpha) {
	}

	@Override public void setColorFilter(ColorFilter cf) {
		// not needed with our PorterDuff on drawColor 
	}

	@Override public int getOpacity() { 
		return PixelFormat.TRANSLUCENT; 
	}
	
	/**
	 * The mode argument is ignored; only the color is kept for the next draw.
	 */
	@Override public void setColorFilter(int color, PorterDuff.Mode mode) {
		this.color = color;
	}
}
