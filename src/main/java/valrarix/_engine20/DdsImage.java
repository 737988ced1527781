/*
 * Parses a DDS stream in order: the magic word, the fixed header with its pixel format, an
 * optional DX10 extension header, then the compressed blocks of one image level. DataInputStream
 * reads big-endian, so the fields the class keeps go through Integer.reverseBytes to get their
 * little-endian values; the other fields are read only to advance the stream. read is the entry
 * point and calls the private readers in file order. An unsupported format makes it throw, and
 * DdsLoader.read turns any exception into a null result.
 */
package valrarix._engine20;

import java.io.DataInputStream;
import java.io.IOException;

// This class is returned from DdsLoader.read to encapsulate the loaded DDS image
public class DdsImage {
	public int width;
    public int height;
    public int format;
    public byte[] data;
    public int mipMapCount;
    
    /**
     * Consumes 31 ints (124 bytes): seven named fields, eleven skipped ints, the 8-int pixel
     * format and five trailing caps fields.
     */
    private void readHeader (DataInputStream inputStream) throws IOException {
        int headerLength = inputStream.readInt();
        int flags = inputStream.readInt();
        this.height = Integer.reverseBytes(inputStream.readInt());
        this.width = Integer.reverseBytes(inputStream.readInt());
        int pitchOrLinearSize = inputStream.readInt();
        int depth = inputStream.readInt();
        this.mipMapCount = Integer.reverseBytes(inputStream.readInt());
        for (int i=0; i<11; i++) {
            inputStream.readInt();
        }
        this.readPixelFormat(inputStream);

        int caps = inputStream.readInt();
        int caps2 = inputStream.readInt();
        int caps3 = inputStream.readInt();
        int caps4 = inputStream.readInt();
        int textureStage = inputStream.readInt();
    }

    private void readPixelFormat (DataInputStream inputStream) throws IOException {
        int size = inputStream.readInt();
        int pixelFormatFlags = inputStream.readInt();
        // The four-character code is byte-reversed so it matches the values from
        // DdsLoader.makeFourCC, which puts the first character in the low byte.
        this.format = Integer.reverseBytes(inputStream.readInt());
        int bitCount = inputStream.readInt();
        int rBitMask = inputStream.readInt();
        int gBitMask = inputStream.readInt();
        int bBitMask = inputStream.readInt();
        int aBitMask = inputStream.readInt();
    }

    private void readDx10Format (DataInputStream inputStream) throws IOException {
        // Replaces format with the value from the five-int extension header.
        this.format = Integer.reverseBytes(inputStream.readInt());
        int resourceDimension = inputStream.readInt();
        int miscFlag = inputStream.readInt();
        int arraySize = inputStream.readInt();
        int miscFlag2 = inputStream.readInt();
    }

    // internal format codes: 71 = DXT1, 74 = DXT3, 77 = DXT5
    public int getGlFormat() {
        if (71 == this.format) {
            return 33776;	// GL_COMPRESSED_RGB_S3TC_DXT1_EXT
        } else if (74 == this.format) {
            return 33778;	// GL_COMPRESSED_RGBA_S3TC_DXT3_EXT
        } else if (77 == this.format) {
            return 33779;	// GL_COMPRESSED_RGBA_S3TC_DXT5_EXT
        } else {
            // Any other format gives 0. After a read that did not throw, format is one of the
            // three above.
            return 0;
        }
    }

    public void read (DataInputStream inputStream) throws IOException {
        int magic = Integer.reverseBytes(inputStream.readInt());
        this.readHeader(inputStream);
        // On the DX10 path, the extension value is used as is, so it passes the check only if it
        // already equals 71, 74 or 77.
        if (DdsLoader.FOURCC_DX10 == this.format) {
            this.readDx10Format(inputStream);
        } else {
            // map the FourCC codes to the internal format codes 71 (DXT1), 74 (DXT3) and 77 (DXT5)
            this.format = DdsLoader.FOURCC_DXT1 == this.format ? 71 : this.format;
            this.format = DdsLoader.FOURCC_DXT2 == this.format ? 74 : this.format;
            // DXT2 shares the DXT3 code, and DXT4 shares the DXT5 code.
            this.format = DdsLoader.FOURCC_DXT3 == this.format ? 74 : this.format;
            this.format = DdsLoader.FOURCC_DXT4 == this.format ? 77 : this.format;
            this.format = DdsLoader.FOURCC_DXT5 == this.format ? 77 : this.format;
        }
        boolean supportedFormat = false;
        if (71 == this.format || 74 == this.format || 77 == this.format) {
            supportedFormat = true;
        }
        if (!supportedFormat) {
            Utility.log("Unsupported DDS format: "+this.format);
            throw new RuntimeException();
        }
        // 8 bytes per 4x4 block for format 71, and 16 bytes for the other two.
        int blockSize = 71 == this.format ? 8 : 16;
        // Rounds each dimension up to whole blocks; e.g. 256x128 DXT1 gives 64 * 32 * 8 = 16384
        // bytes, and a 1x1 image still takes one block. Only this single level is read, whatever
        // mipMapCount holds.
        int compressedImageSize = Math.max(1, (this.width + 3) / 4) * Math.max(1, (this.height + 3) / 4) * blockSize;
        this.data = new byte[compressedImageSize];
        // readFully throws EOFException if the stream ends before the array is filled.
        inputStream.readFully(this.data);
    }
}
