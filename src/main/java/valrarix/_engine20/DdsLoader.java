package valrarix._engine20;

import java.io.DataInputStream;
import java.io.InputStream;

// This class loads a DDS image from an input stream.
//	Only a subset of common DDS formats are supported
public class DdsLoader {
	
	final static int FOURCC_DXT1 = makeFourCC('D', 'X', 'T', '1');
	final static int FOURCC_DXT2 = makeFourCC('D', 'X', 'T', '2');
	final static int FOURCC_DXT3 = makeFourCC('D', 'X', 'T', '3');
	final static int FOURCC_DXT4 = makeFourCC('D', 'X', 'T', '4');
	final static int FOURCC_DXT5 = makeFourCC('D', 'X', 'T', '5');
	final static int FOURCC_DX10 = makeFourCC('D', 'X', '1', '0');
	
	private static int makeFourCC (char ch0, char ch1, char ch2, char ch3) {
	    // The first char goes in the low byte, so 'D','X','T','1' equals the file's four FourCC
	    // bytes once they are read with reverseBytes.
	    return  ((ch3 << 24) | (ch2 << 16) | (ch1 << 8) | ch0);
	}
	
	public static DdsImage read (InputStream is) {
	    DdsImage ddsImage = new DdsImage();
	    try {
	        DataInputStream inputStream = new DataInputStream(is);
	        ddsImage.read(inputStream);
	    } catch (Exception e) {
	        // Any failure, including a short stream or an unsupported format, yields null instead
	        // of an exception. Callers must check for null.
	        ddsImage = null;
	    }
	    return ddsImage;
	}

}
