/*
 * Holds the width and height shared by an off-screen surface's attachments; both fields can be
 * changed later.
 */
package valrarix._engine20;

/**
 * An off-screen surface; its attachments take its size.
 */
public class RenderTarget {
	public int width;
	public int height;

	public RenderTarget(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
