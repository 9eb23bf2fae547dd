import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's resources and builds sprite frames from its own format.
 * A frame file (.d) holds frames one after another, each frameW * frameH bytes in row order, one
 * palette index a pixel. A palette file (.p) holds 3 bytes (red, green, blue) per colour.
 */
public final class Resources {
    public static byte[] load(String path) throws Exception {
        return read(Resources.class.getResourceAsStream(path));
    }

    /** Reads a stream to its end and closes it. */
    public static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Builds frame number frame of frameW x frameH pixels from data, starting at byte offset. Of
     * the palette's colours, index transparent is see-through and any index at or past colours
     * too. flags 4 mirrors the frame left to right.
     */
    public static Image loadFrames(int frameW, int frameH, int colours, byte[] data, byte[] palette,
                                   int transparent, int flags, int frame, int offset) {
        int[] rgb = new int[frameW * frameH];
        int start = offset + frame * frameW * frameH;
        for (int row = 0; row < frameH; row++) {
            for (int col = 0; col < frameW; col++) {
                int index = data[start + row * frameW + col] & 0xff;
                int pixel = (flags & 4) != 0 ? row * frameW + frameW - 1 - col : row * frameW + col;
                if (index != transparent && index < colours) {
                    rgb[pixel] = 0xff000000 | (palette[index * 3] & 0xff) << 16
                            | (palette[index * 3 + 1] & 0xff) << 8 | palette[index * 3 + 2] & 0xff;
                }
            }
        }
        return Image.createRGBImage(rgb, frameW, frameH, true);
    }
}
