/*
 * Stores position, up and forward vectors for each frame in three flat float arrays, three floats
 * per frame at offset frame*3, all sized once by the constructor. Protected setters fill one frame
 * at a time. readTag and getTagAt read positions through interpolateTag, which logs and returns
 * (0,0,1) for a bad frame instead of throwing. Up and forward vectors are only written and
 * printed.
 */
package valrarix._engine20;

import android.util.Log;

public class KeyframeTags {
    private String name;
	private final float[] positions;
	private final float[] upVectors;
	private final float[] forwardVectors;

	/**
	 * A negative count throws NegativeArraySizeException; a count of zero gives empty arrays, so
	 * every read falls back.
	 */
	public KeyframeTags(int numFrames) {
		positions = new float[numFrames*3];
		upVectors = new float[numFrames*3];
		forwardVectors = new float[numFrames*3];
	}

	/**
	 * Reads the value of a tag at a specified frame into outValue,
	 * optionally blended with the value at another frame.
	 */
	private void interpolateTag(Vector3 outValue, int index,
									int blendIndex, float blendAmount,
									float[] tagArray) {

		// With 4 frames the arrays hold 12 floats: index 4 gives 12 and is rejected, while index 3
		// gives 9 and passes.
		if(index*3 >= tagArray.length || index < 0) {
			Log.v("KF Engine", "ERROR: Tried to get tag value on invalid frame " + index);

			// Place a valid-looking direction at the missing tag.
			outValue.y = 0;
			outValue.x = 0;
			outValue.z = 1;
			return;
		}

		// readTag always passes blendIndex -1, so its reads take this branch; blend amounts under
		// 0.001 also count as no blend.
		if(blendAmount < 0.001 || blendIndex == -1) { // Non-interpolated lookup.
			int tagIndex = index * 3;
			outValue.x = tagArray[tagIndex];
			outValue.y = tagArray[tagIndex + 1];
			outValue.z = tagArray[tagIndex + 2];
		} else { // Blending with next frame's position.
			if(blendIndex*3 >= tagArray.length || blendIndex < 0 ||
			   blendAmount > 1 || blendAmount < 0) { // Out of bounds?!
				Log.v("KF Engine", "ERROR: Tried to get tag value with invalid blend info!  blendNum=" +
					blendIndex + " blendAmount=" + blendAmount);

				outValue.y = 0;
				outValue.x = 0;
				outValue.z = 1;
				return;
			}

			int tagIndexA = index*3;
			int tagIndexB = blendIndex*3;

			float xa = tagArray[tagIndexA];
			float ya = tagArray[tagIndexA+1];
			float za = tagArray[tagIndexA+2];

			float xb = tagArray[tagIndexB];
			float yb = tagArray[tagIndexB+1];
			float zb = tagArray[tagIndexB+2];

			// With blendAmount 0.25, xa 2 and xb 6, x becomes 2*0.75 + 6*0.25 = 3.
			outValue.x = xa*(1.f-blendAmount) + xb * blendAmount;
			outValue.y = ya*(1.f-blendAmount) + yb * blendAmount;
			outValue.z = za*(1.f-blendAmount) + zb * blendAmount;
		}
	}

	public Vector3 getTag() {
		return getTagAt(0);
	}

	/**
	 * There is no bounds check here, so a bad index throws ArrayIndexOutOfBoundsException instead
	 * of falling back.
	 */
	public String describeFrame(int index) {
		return "Tag Pos " + positions[index*3] + " " + 
			positions[index*3+1] + " " + positions[index*3+2] + "   Up: " +
				upVectors[index*3] + " " + upVectors[index*3+1] + " " +
					upVectors[index*3+2] + "   Fw: " + forwardVectors[index*3] +
					" " + forwardVectors[index*3+1] + " " + forwardVectors[index*3+2];
	}
	protected void setPosition(float x, float y, float z, int index) {
		positions[index * 3] = x;
		positions[index * 3 + 1] = y;
		positions[index * 3 + 2] = z;
	}

	public void readTag(Vector3 outValue, int index) {
		interpolateTag(outValue, index, -1, 0, positions);
	}

	protected void setName(String name) {
		this.name = name;
	}

	/**
	 * Allocates a new Vector3 on each call; readTag fills a caller-owned one instead.
	 */
	public Vector3 getTagAt(int frame) {
		Vector3 tag = new Vector3();
		readTag(tag, frame);
		return tag;
	}

	protected void setUpVector(float x, float y, float z, int index) {
		upVectors[index * 3] = x;
		upVectors[index * 3 + 1] = y;
		upVectors[index * 3 + 2] = z;
	}

	protected void setForwardVector(float x, float y, float z, int index) {
		forwardVectors[index * 3] = x;
		forwardVectors[index * 3 + 1] = y;
		forwardVectors[index * 3 + 2] = z;
	}

	@Override
	public String toString() {
		return describeFrame(0);
	}
}
