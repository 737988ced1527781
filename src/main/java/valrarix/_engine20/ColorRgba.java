/*
 * Holds an RGBA color as floats, set from a packed ARGB int.
 */
package valrarix._engine20;

import android.graphics.Color;

import java.io.Serializable;

/**
 * 4-Channel (RGBA) color. Each channel is a float in the range 0.0 to 1.0.
 */
public class ColorRgba implements Serializable
{
	public float red;
	public float green;
	public float blue;
	public float alpha;

	public ColorRgba()
	{
		this.red = 1.0f;
		this.green = 1.0f;
		this.blue = 1.0f;
		this.alpha = 1.0f;
	}

	public void setArgb(int color)
	{
		// Each 0 to 255 channel is divided by 255, so 128 becomes about 0.502.
		this.red	= ((float)Color.red(color)) / 255;
		this.green	= ((float)Color.green(color)) / 255;
		this.blue	= ((float)Color.blue(color)) / 255;
		this.alpha	= ((float)Color.alpha(color)) / 255;
	}
	
	@Override
	public String toString()
	{
		return red + " " + green + " " + blue + " " + alpha;
	}
}
