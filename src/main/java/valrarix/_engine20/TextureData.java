/*
 * Describes one texture already in GL, with every field fixed at construction.
 */
package valrarix._engine20;

/**
 * A loaded texture: its GL id, target and size in texels.
 */
public class TextureData {
	public final int id;
	public final int target;
	public final int width;
	public final int height;

	public TextureData(int id, int target, int width, int height) {
		this.id = id;
		this.target = target;
		this.width = width;
		this.height = height;
	}
}
