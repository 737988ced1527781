package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;

/**
 * Maps texture names to GL texture ids and sizes. GL calls here act on the calling thread's
 * current context. loadTexture, unloadTexture and releaseAll are synchronized; getTexture and
 * isLoaded are not.
 */
public class TextureManager
{
	/**
	 * Indexed in step with CUBE_FACE_SUFFIXES: entry i of one array pairs with entry i of the
	 * other, so reorder both together.
	 */
	private static final int[] CUBE_FACE_TARGETS = new int[]{	GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z,
																GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z,
																GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X,
																GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X,
																GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y,
																GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y};

	private static final String[] CUBE_FACE_SUFFIXES = new String[]{"_f", "_b", "_l", "_r", "_u", "_d"};

	private HashMap	textures = new HashMap();
	/**
	 * One-entry lookup cache for getTexture, compared by reference. unloadTexture clears it when
	 * that name is removed.
	 */
	private String	lastName = null;
	private TextureData lastTexture = null;

	private Context	context;
	private String	packageName;

	public TextureManager(Context context)
	{
		this.context	= context;
		this.packageName = context.getPackageName();
	}

	/**
	 * Returns the power of two, no greater than 2^maxPower, that is closest
	 * to targetNumber.
	 */
	private static int nearestPowerOfTwo(int targetNumber)
	{
		// Candidates are 2^0 to 2^10, so anything above 1024 gives 1024. Ties keep the smaller
		// power: 768 gives 512, and 700 also gives 512. Because closest starts at 0, zero or
		// negative input returns 0.
		int maxPower = 10;
		int current = 1;
		int closest = 0;
		
		for ( int i = 0 ; i <= maxPower ; i++ )
		{
			if ( Math.abs(targetNumber - current) < Math.abs(targetNumber - closest) )
				closest = current;

			current *= 2;
		}
		
		return closest;
	}


	/**
	 * Creates a bitmap object that is scaled and oriented in preparation
	 * for use as a texture.
	 * @param context Context (unused).
	 * @param imagePath Path of the image file to load.
	 * @return Bitmap, or null if the image size could not be determined.
	 */
	public static Bitmap decodeScaledBitmap(Context context, String imagePath)
	{
		Bitmap output = null;
		
		// - determine size 
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the header, getting the size without allocating pixels. A size that is not
		// positive (0 when the file can't be opened, -1 when it can't be decoded) makes this method
		// return null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		int width = options.outWidth;
		int height = options.outHeight;
		
		// - decode bitmap if the size is valid
		if ( width > 0 && height > 0 )
		{
			// - halve the sample size until the larger side is at most 1536
			int scale = 1;

			// Example: a 4000x3000 image doubles scale to 4 (4000, 2000, 1000 on the larger side),
			// decoding at about 1000x750.
			if ( width > height )
			{
				while ( (width / scale) > 768 * 2 )
					scale *= 2;
			}
			else
			{
				while ( (height / scale) > 768 * 2 )
					scale *= 2;
			}
			
			// - load bitmap
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			Bitmap input = BitmapFactory.decodeFile(imagePath, options);

			// - determine orientation			
			int orientation;

			Matrix matrix = new Matrix();

			// Any failure reading EXIF counts as normal orientation, so images without tags still
			// load.
			try
			{
				ExifInterface ei = new ExifInterface(imagePath);
				orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			}
			catch ( Exception e )
			{
				orientation = ExifInterface.ORIENTATION_NORMAL;
				Log.v("KF Engine", "  - No EXIF data");
			}
			
			// Orientations not matched here, including the combined flip-and-rotate ones, are only
			// logged and left as decoded. A 90 or 270 degree rotation swaps the output width and
			// height.
			switch (orientation)
			{
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix.postScale(-1, 1);
					Log.v("KF Engine", "  - EXIF orientation: FLIP_HORIZONTAL");
	                break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					matrix.postScale(1, -1);
					Log.v("KF Engine", "  - EXIF orientation: FLIP_VERTICAL");
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					Log.v("KF Engine", "  - EXIF orientation: ROTATE_90");
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					Log.v("KF Engine", "  - EXIF orientation: ROTATE_180");
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					Log.v("KF Engine", "  - EXIF orientation: ROTATE_270");
					break;
				default:
					Log.v("KF Engine", "  - EXIF orientation: " + orientation);
					break;
			}
			
			// - apply orientation and output bitmap
			output	= Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), matrix, true);
		}

		return output;
	}

	/**
	 * Uploads into whatever texture is currently bound on target and reports 8x8. The pattern is 8
	 * rows of 8 RGB texels, 192 bytes. A row is 24 bytes, a multiple of the default unpack
	 * alignment of 4, so no row padding is needed.
	 */
	private void loadDefaultTexture(GlApi gl, int id, int target, int size[])
	{
		// 8x8 RGB pattern
		byte[] pattern = new byte[]{0x7F, 0, 0, 0, 0x7F, 0, 0, 0, 0x7F, 0x7F, 0x7F, 0, 0x7F, 0, 0, 0, 0x7F, 0, 0, 0, 0x7F, 0x7F, 0x7F, 0,
									0, 0x7F, 0, 0, 0, 0x7F, 0x7F, 0x7F, 0, 0x7F, 0, 0, 0, 0x7F, 0, 0, 0, 0x7F, 0x7F, 0x7F, 0, 0x7F, 0, 0,
									0, 0, 0x7F, 0x7F, 0x7F, 0, 0x7F, 0, 0, 0, 0x7F, 0, 0, 0, 0x7F, 0x7F, 0x7F, 0, 0x7F, 0, 0, 0, 0x7F, 0,
									0x7F, 0x7F, 0, 0x7F, 0, 0, 0, 0x7F, 0, 0, 0, 0x7F, 0x7F, 0x7F, 0, 0x7F, 0, 0, 0, 0x7F, 0, 0, 0, 0x7F,
									0x7F, 0, 0, 0, 0x7F, 0, 0, 0, 0x7F, 0x7F, 0x7F, 0, 0x7F, 0, 0, 0, 0x7F, 0, 0, 0, 0x7F, 0x7F, 0x7F, 0,
									0, 0x7F, 0, 0, 0, 0x7F, 0x7F, 0x7F, 0, 0x7F, 0, 0, 0, 0x7F, 0, 0, 0, 0x7F, 0x7F, 0x7F, 0, 0x7F, 0, 0,
									0, 0, 0x7F, 0x7F, 0x7F, 0, 0x7F, 0, 0, 0, 0x7F, 0, 0, 0, 0x7F, 0x7F, 0x7F, 0, 0x7F, 0, 0, 0, 0x7F, 0,
									0x7F, 0x7F, 0, 0x7F, 0, 0, 0, 0x7F, 0, 0, 0, 0x7F, 0x7F, 0x7F, 0, 0x7F, 0, 0, 0, 0x7F, 0, 0, 0, 0x7F};

		// GL reads pixel data through a direct buffer. The position is reset so reading starts at
		// the first byte.
		ByteBuffer buffer = ByteBuffer.allocateDirect(pattern.length);
		buffer.order(ByteOrder.nativeOrder());
		buffer.put(pattern);
		buffer.position(0);

		gl.glTexImage2D(target, 0, GLES20.GL_RGB, 8, 8, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, buffer);
		size[0]	= 8;
		size[1]	= 8;
	}
	
	/**
	 * Attempts to copy an image to the application files. The bitmap is
	 * scaled to a power of two size (at most 1024 pixels per side) and its
	 * original size is recorded alongside it.
	 * @param context Context to use.
	 * @param imagePath Image to load.
	 * @param resultPath Name of image in application files.
	 * @return Whether the copy was successful or not.
	 */
	public static boolean copyImageToCache(Context context, String imagePath, String resultPath)
	{
		boolean success = false;
		
		Log.v("KF Engine", "copyImageToCache: " + imagePath + " --> " + resultPath);
		
		// - try reading and scaling image
		Bitmap bitmap = decodeScaledBitmap(context, imagePath);

		if ( bitmap == null )
		{
			Log.v("KF Engine", "  - bitmap was null!");
		}
		else
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// Width, height and aspect are taken before power-of-two scaling, e.g. 1536x1152 gives
			// 1.3333.
			float aspect = (float)width / height;
			
			// - resize bitmap to become power of two
			bitmap = scaleToPowerOfTwo(bitmap);
			
			// - write the resulting bitmap
			try
			{
				// The JPEG written here is the power-of-two version, at quality 95, in app-private
				// storage. loadInternalFileBitmap reads it back by the same name.
				FileOutputStream fileStream = context.openFileOutput(resultPath, Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileStream);
				fileStream.close();
				Log.v("KF Engine", "  - bitmap copied");
				
				// - record image data
				fileStream = context.openFileOutput(resultPath + "_size", Context.MODE_PRIVATE);
				// The _size file holds 12 bytes: width and height as big-endian ints, then the
				// aspect as a float. Readers must use this order.
				DataOutputStream dataOutput = new DataOutputStream(fileStream);
				dataOutput.writeInt(width);
				dataOutput.writeInt(height);
				dataOutput.writeFloat(aspect);
				dataOutput.close();
				Log.v("KF Engine", "  - bitmap size cached");

				success = true;
				Log.v("KF Engine", "  - success!");

				// Recycled on both paths because scaleToPowerOfTwo returned a new bitmap that
				// nothing else holds.
				bitmap.recycle();
			}
			catch ( Exception e )
			{
				// - failed to write the file
				e.printStackTrace();
				Log.v("KF Engine", "  - Failed to copy image!");
				
				bitmap.recycle();
			}
		}
		
		return success;
	}


	/**
	 * Returns whether the given bitmap is a power of two size. Cached images
	 * are always stored in power of two sizes.
	 * @param bitmap Bitmap to test.
	 * @return Whether the bitmap is power of two size.
	 */
	private static boolean isPowerOfTwoSize(Bitmap bitmap)
	{
		// Accepts sides from 2 up to 4096 (2^1 to 2^12). A side of 1, or anything larger, counts
		// as not a power of two.
		boolean result = true;
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		boolean foundWidth = false;
		boolean foundHeight = false;
		
		int check = 2;
		
		for ( int i = 0 ; i < 12 ; i++ )
		{
			if ( width == check )
				foundWidth = true;

			if ( height == check )
				foundHeight = true;

			check *= 2;
		}
		
		if ( !foundWidth || !foundHeight )
			result = false;
		
		return result;
	}


	/**
	 * Loads a compressed (DDS) texture from a raw resource.
	 * @param gl Current graphics context.
	 * @param resourceId Identifier for resource to load.
	 * @param size Receives texture size on success, otherwise unchanged.
	 * @return Whether the operation was successful.
	 */
	private boolean loadCompressedResource(GlApi gl, int resourceId, int[] size)
	{
		boolean success = false;
		
		// Uploads only mip level 0 to GL_TEXTURE_2D of the bound texture. A null image leaves size
		// unchanged and returns false.
		DdsImage image = DdsLoader.read(context.getResources().openRawResource(resourceId));
		
		if ( image != null )
		{
			ByteBuffer buffer = Utility.newByteBuffer(image.data.length);
			buffer.put(image.data);
			buffer.position(0);

			gl.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, image.getGlFormat(), image.width, image.height, 0, image.data.length, buffer);
			
			size[0] = image.width;
			size[1] = image.height;
			success = true;
		}
		
		return success;
	}

	/**
	 * Loads the bitmap image from a drawable resource.
	 * @param gl Current graphics context.
	 * @param resourceId Resource identifier of texture.
	 * @param size Returns the width and height of the resulting texture.
	 * @param mipmapping Whether to generate mipmap levels.
	 * @return Whether the operation was successful.
	 */
	private boolean loadBitmapResource(GlApi gl, int resourceId, int[] size, boolean mipmapping)
	{
		// The stream is closed in the finally block even when decoding throws; such an exception
		// still reaches the caller.
		InputStream inputStream = context.getResources().openRawResource(resourceId);
        Bitmap bitmap = null;
        
        try
		{
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch ( Exception e )
			{
				Log.v("KF Engine", " - TextureManager failed at BitmapFactory.decodeStream!");
			}
        }
        
        // uploadBitmap reports a null bitmap as failure. Only the decoded bitmap is recycled here;
        // any copies uploadBitmap makes stay local to it.
        boolean success	= uploadBitmap(gl, bitmap, size, mipmapping);

        if ( bitmap != null )
        	bitmap.recycle();
        
		return success;
	}

	/**
	 * Uploads into the texture currently bound to GL_TEXTURE_2D and sets size from level 0.
	 * Returns false only for a null bitmap.
	 */
	private boolean uploadBitmap(GlApi gl, Bitmap bitmap, int[] size, boolean mipmapping)
	{
		boolean	success	= false;
		
		if ( bitmap != null )
		{
			int format = GLUtils.getInternalFormat(bitmap);
	        
	        boolean supported = GLStateManager.isColorFormat(format);
	        	 
	        if ( !supported )
	        {
	        	// Formats that GLStateManager does not accept as color formats are uploaded as an
	        	// ARGB_8888 copy. format still holds the original value for the check inside the
	        	// loop.
	        	bitmap	= bitmap.copy(Bitmap.Config.ARGB_8888, false);
				Log.v("KF Engine", String.format(" - unsupported format (0x%x) converted to RGBA.", format));
	        }
	        
			size[0]	= bitmap.getWidth();
			size[1]	= bitmap.getHeight();

			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			
			// Generate mipmap levels by halving until both sides reach 1.
			if ( mipmapping )
			{
				int level = 1;
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				Log.v("KF Engine", "  - Using mipmaps");
				
				// Each level halves both sides, no side going below 1. A 256x256 image gives levels
				// 1 to 8, and a 64x32 one levels 1 to 6, both ending at 1x1.
				while ( w > 1 || h > 1 )
				{
					w = Math.max(w / 2, 1);
					h = Math.max(h / 2, 1);
					
					Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
					
					// When the original was RGBA and scaling changed the format, the level is
					// converted back, keeping it in line with level 0.
					if ( format != GLUtils.getInternalFormat(newBitmap) && format == GLES20.GL_RGBA )
					{
						newBitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, false);
					}
					
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, level++, newBitmap, 0);

					// The next level is scaled from this one, not from the full-size image.
					bitmap = newBitmap;
				}
			}

			success	= true;
		}
		else
		{
			Log.v("KF Engine", " - bitmap was null!");
		}
		
		return success;
	}

	/**
	 * Loads a texture stored in the Targa image format.
	 * @param gl Current graphics context.
	 * @param inputStream Input stream to read data from.
	 * @param target Type of texture, either 2D or a cube map face.
	 * @param size Receives the final size of the created texture.
	 * @return Whether the operation was a success.
	 */
	private boolean loadTgaStream(GlApi gl, InputStream inputStream, int target, int[] size)
	{
		// Any exception, including one raised while reading, gives false. size is written only
		// after the upload call. The stream is closed either way.
		boolean success		= false;
		
		try
		{
			RenderContext reader	= new RenderContext();
	
			VertexBuffer data = reader.read(inputStream);
	
			// Depth 8 uploads as luminance and depth 24 as RGB; every other depth is uploaded as
			// RGBA.
			if ( data.depth == 8 )
				gl.glTexImage2D(target, 0, GLES20.GL_LUMINANCE, data.width, data.height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data.buffer);
			else if ( data.depth == 24 )
				gl.glTexImage2D(target, 0, GLES20.GL_RGB, data.width, data.height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, data.buffer);
			else
				gl.glTexImage2D(target, 0, GLES20.GL_RGBA, data.width, data.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data.buffer);
			
			size[0]	= data.width;
			size[1]	= data.height;
			
			success	= true;
		}
		catch ( Exception e )
		{
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch ( Exception e )
			{
			}
		}
		
		return success;
	}

	/**
	 * Tries the asset name + ".tga", then name + "_etc1.pkm". The ETC1 asset is tried only when
	 * the .tga call throws, for instance when the asset cannot be opened.
	 */
	private boolean loadAssetTexture(GlApi gl, String assetName, int target, int[] size)
	{
		boolean success = true;

		try
		{
			success = loadTgaStream(gl, context.getResources().getAssets().open(assetName + ".tga"), target, size);
		}
		catch ( Exception e )
		{
			try
			{
				success = loadEtc1Stream(gl, context.getResources().getAssets().open(assetName + "_etc1" + ".pkm"), target, size);
			}
			catch ( Exception e2 )
			{			
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Decodes the image file at the given path and loads it as a power of two sized texture.
	 * @param gl Current GL context.
	 * @param name Path of the image file to load.
	 * @param size Receives the size of the loaded image.
	 * @return Whether image was loaded.
	 */
	private boolean loadScaledBitmap(GlApi gl, String name, int[] size)
	{
		Bitmap bitmap = decodeScaledBitmap(context, name);

		boolean success;

		if ( bitmap != null )
		{
			// decodeScaledBitmap already limits the larger side to about 1536. Rounding to a power
			// of two then brings each side to at most 1024.
			if ( !isPowerOfTwoSize(bitmap) )
				bitmap = scaleToPowerOfTwo(bitmap);

			size[0] = bitmap.getWidth();
			size[1] = bitmap.getHeight();

			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			
			bitmap.recycle();
			
			success = true;
		}
		else
		{
			success = false;
		}

		return success;
	}


	/**
	 * Scales the given bitmap to power of two so that it can be used as a
	 * texture. 
	 * @param input Input bitmap, recycled by this method.
	 * @return Scaled bitmap.
	 */
	private static Bitmap scaleToPowerOfTwo(Bitmap input)
	{
		Bitmap	scaledBitmap;
		
		// - determine size to scale to
		int width	= input.getWidth();
		int height	= input.getHeight();
		
		int newWidth	= 0;
		int newHeight	= 0;
		
		// scale according to the larger size to optimize power two size 
		if ( width > height )
		{
			// The larger side is rounded first. The smaller side is then scaled by the same factor
			// before rounding, to keep the aspect close. Example: 1536x1152 gives width 1024, then
			// 1152 * 1024/1536 = 768, which ties and rounds to 512, giving 1024x512. Equal sides
			// take the else branch.
			newWidth = nearestPowerOfTwo(width);
			newHeight = nearestPowerOfTwo((int)(((float)newWidth / width) * height));
		}
		else
		{
			newHeight = nearestPowerOfTwo(height);
			newWidth = nearestPowerOfTwo((int)(((float)newHeight / height) * width));
		}
		
		// - perform image scale operation
		Log.v("KF Engine", "  - scaling image to " + newWidth + " x " + newHeight);
		scaledBitmap = Bitmap.createScaledBitmap(input, newWidth, newHeight, true);
		
		// The input is always recycled, so callers must use only the returned bitmap.
		input.recycle();
		
		return scaledBitmap;
	}

	/**
	 * Exceptions while opening the resource are printed, and the method returns false.
	 */
	private boolean loadTgaResource(GlApi gl, int drawableId, int target, int[] size)
	{
		boolean	success	= false;

		try
		{
			success = loadTgaStream(gl, context.getResources().openRawResource(drawableId), target, size);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		return success;
	}
					
	private boolean loadEtc1Stream(GlApi gl, InputStream inputStream, int target, int[] size)
	{
		boolean success;

		try
		{
			// ETC1Util exists only from API level 8, so older systems use LegacyEtc1Loader. The
			// RGB unsigned-byte pair is the fallback format used when the GPU cannot take ETC1
			// directly.
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO )
			{
				LegacyEtc1Texture texture = LegacyEtc1Loader.read(inputStream);

				LegacyEtc1Loader.loadTexture(target, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texture);
				
				size[0] = texture.getWidth();
				size[1] = texture.getHeight();
			}
			else
			{
				ETC1Util.ETC1Texture texture = ETC1Util.createTexture(inputStream);
				ETC1Util.loadTexture(target, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texture);
				size[0] = texture.getWidth();
				size[1] = texture.getHeight();
			}
			
			success = true;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			success = false;
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch ( Exception e )
			{
			}
		}
		
		return success;
	}

	/**
	 * Loads a bitmap image from internal file storage, scaling it to a power of two size if required.
	 * @param gl Active GL context.
	 * @param name File name of saved bitmap.
	 * @param size Receives the final image dimensions.
	 * @return Whether the load operation was a success.
	 */
	private boolean loadInternalFileBitmap(GlApi gl, String name, int[] size)
	{
		Bitmap bitmap = null;
		
		// - check if file exists
		try
		{
			// A file that can't be opened, such as a missing one, or can't be decoded returns false.
			FileInputStream fileStream = context.openFileInput(name);
			bitmap = BitmapFactory.decodeStream(fileStream, null, null);
			fileStream.close();
		}
		catch ( Exception e )
		{
			return false;
		}
		
		if ( bitmap == null )
			return false;
		
		// - resize image as required
		if ( !isPowerOfTwoSize(bitmap) )
			bitmap = scaleToPowerOfTwo(bitmap);
		
		// - load texture into GL memory
		size[0] = bitmap.getWidth();
		size[1] = bitmap.getHeight();
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		
		bitmap.recycle();
								
		return true;
	}

	private boolean loadEtc1Resource(GlApi gl, int drawableId, int target, int[] size)
	{	
		return loadEtc1Stream(gl, context.getResources().openRawResource(drawableId), target, size);
	}

	/**
	 * Gets the id corresponding to the given texture, loading the image if required.
	 * @param gl Current graphics context.
	 * @param name Name of texture.
	 * @return Texture id.
	 */
	public int getTextureId(GlApi gl, String name)
	{
		// getTexture loads names that are not yet loaded, using default settings.
		TextureData data = getTexture(gl, name);
		
		return data.id;
	}

	/**
	 * If name is already loaded, its id is returned and the mipmapping and clamping arguments are
	 * ignored. A failed load still registers name with the 8x8 default image under a fresh id, so
	 * later calls do not retry until the name is unloaded.
	 */
	public synchronized int loadTexture(GlApi gl, String name, boolean mipmapping, boolean clamping)
	{
		int id;

		if ( isLoaded(name) )
		{
			Log.v("KF Engine", "TextureManager already loaded " + name);
			id = getTextureId(gl, name);
		}
		else
		{
			Log.v("KF Engine", "TextureManager reading " + name);
	
			Resources resources = context.getResources();

			// - generate names for loading the right resource
			String dds = name + "_dds";
			String etc1 = name + "_etc1";

			// glGenTextures writes into a direct, native-order buffer; 4 bytes hold one int id.
			ByteBuffer buffer = ByteBuffer.allocateDirect(4);
			buffer.order(ByteOrder.nativeOrder());
			IntBuffer textureIds = buffer.asIntBuffer();
			gl.glGenTextures(1, textureIds);
			id = textureIds.get(0);

			// Bound before loading because every loader below uploads into the currently bound
			// GL_TEXTURE_2D.
			gl.glBindTexture(GLES20.GL_TEXTURE_2D, id);

			// Of the loaders below, only the drawable path receives mipmapping and uploads levels
			// beyond 0; any other image gets the plain linear filter back after loading.
			if ( mipmapping )
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
			else
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			
			if ( clamping )
			{
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			}
			else
			{
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			}

			boolean success	= false;
			boolean mipmapsUploaded = false;

			// getIdentifier returns 0 when no resource matches. Precedence below is name_dds raw,
			// name_etc1 raw, drawable, then raw read as TGA.
			int drawableId = resources.getIdentifier(name, "drawable", packageName);
			int rawId = resources.getIdentifier(name, "raw", packageName);
			int etc1Id = resources.getIdentifier(etc1, "raw", packageName);
			int ddsId = resources.getIdentifier(dds, "raw", packageName);
			int[]	imageSize	= new int[2];

			// if there is a dds file, then it takes highest precedence for loading
			if ( ddsId != 0 )
			{
				success = loadCompressedResource(gl, ddsId, imageSize);
			}
			else if ( etc1Id != 0 )
			{
				success = loadEtc1Resource(gl, etc1Id, GLES20.GL_TEXTURE_2D, imageSize);
			}
			else if ( drawableId != 0 )
			{
				success = loadBitmapResource(gl, drawableId, imageSize, mipmapping);
				mipmapsUploaded = success;
			}
			else if ( rawId != 0 )
			{
				success = loadTgaResource(gl, rawId, GLES20.GL_TEXTURE_2D, imageSize);
			}
			else
			{
				// With no matching resource, name is tried as an app-private file name, then as a
				// file path, then as an asset base name.
				success = loadInternalFileBitmap(gl, name, imageSize);
				
				if ( !success )
				{
					success = loadScaledBitmap(gl, name, imageSize);
				}
				
				if ( !success )
				{
					success = loadAssetTexture(gl, name, GLES20.GL_TEXTURE_2D, imageSize);
				}
			}

			// A mipmap filter without the levels leaves the texture incomplete, and it samples black.
			if ( mipmapping && !mipmapsUploaded )
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

			if ( success )
			{			
				textures.put(name, new TextureData(id, GLES20.GL_TEXTURE_2D, imageSize[0], imageSize[1]));
			}
			else
			{
				// - failed to load so use default image
				Log.v("KF Engine", " - failed to read, using default image");
				// The default image goes into the same id, so the entry can still be bound.
				loadDefaultTexture(gl, id, GLES20.GL_TEXTURE_2D, imageSize);
				textures.put(name, new TextureData(id, GLES20.GL_TEXTURE_2D, imageSize[0], imageSize[1]));
			}
		}

		return	id;
	}

	public synchronized void releaseAll(GlApi gl)
	{
		// Keys are copied first because unloadTexture removes entries from the map while this loop
		// runs.
		Object[] keys	= textures.keySet().toArray();

		for ( int i = 0 ; i < keys.length ; i++ )
		{
			unloadTexture(gl, (String)keys[i]);
		}
	}

	public boolean isLoaded(String name)
	{
		return textures.containsKey(name);
	}

	/**
	 * Returns the Texture object with the given name. If there is no texture
	 * with the given name, then it will be loaded directly from disk.
	 * @param gl Current GL instance, used if texture has to be loaded.
	 * @param name Name of texture.
	 * @return Requested texture.
	 */
	public TextureData getTexture(GlApi gl, String name)
	{
		TextureData data;
		
		// Reference comparison: a hit needs the same String instance that was stored on the last
		// map hit. An equal but distinct string falls through to the map lookup.
		if ( lastName == name )
		{
			data = lastTexture;
		}
		else
		{
			data = ((TextureData)textures.get(name));
			
			if ( data != null )
			{
				lastTexture = data;
				lastName = name;
			}
			else
			{
				Log.v("KF Engine", "ERROR: couldn't find texture: " + name + ", attempting to load...");
				// loadTexture stores an entry for name on both success and failure, so the second
				// lookup finds it. The one-entry cache is not updated on this path.
				loadTextureDefault(gl, name);
				data = ((TextureData)textures.get(name));
			}
		}
		
		return data;
	}

	public void bindTexture(GlApi gl, String name)
	{
		TextureData data = getTexture(gl, name);

		// Entries made by loadTexture always have target GL_TEXTURE_2D.
		gl.glBindTexture(data.target, data.id);
	}

	/**
	 * Returns false when name is not loaded.
	 */
	public synchronized boolean unloadTexture(GlApi gl, String name)
	{
		boolean success;

		if ( !this.isLoaded(name) )
		{
			Log.v("KF Engine", "TextureManager doesn't need to unload " + name);
			success = false;
		}
		else
		{
			Log.v("KF Engine", "TextureManager unloading " + name);

			// glDeleteTextures reads the id from a direct, native-order 4-byte buffer.
			int glid = ((TextureData)textures.get(name)).id;

			ByteBuffer buffer = ByteBuffer.allocateDirect(4);
			buffer.order(ByteOrder.nativeOrder());
			IntBuffer intBuffer = buffer.asIntBuffer();
			
			intBuffer.put(glid);
			intBuffer.position(0);
			
			gl.glDeleteTextures(1, intBuffer);
	
			textures.remove(name);

			// - forget the cached lookup so a deleted texture isn't returned
			if ( lastName != null && lastName.equals(name) )
			{
				lastName = null;
				lastTexture = null;
			}
	
			success = true;
		}

		return success;
	}

	/**
	 * Loads a texture using default settings.
	 * @param gl Current graphics context.
	 * @param name Name of texture.
	 * @return Texture id.
	 */
	public synchronized int loadTextureDefault(GlApi gl, String name)
	{
		return loadTexture(gl, name, false, false);
	}
}
