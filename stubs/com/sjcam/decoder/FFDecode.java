// Stand-in for the camera maker's native FFmpeg decoder (com.sjcam.decoder.FFDecode): decodes the
// H.264 frame that ThumbnailsHelp receives, through JCodec, with the members ThumbnailsHelp calls.
package com.sjcam.decoder;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FFDecode {
    public static final int WIDTH = 4097, HEIGHT = 4098;
    private Picture mPicture;

    public static void init() {
    }

    /** Decodes the first frame of the H.264 stream in the file; false when it cannot. */
    public boolean start(String path) {
        mPicture = null;
        try {
            ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
            H264Decoder decoder = new H264Decoder();
            Size size = decoder.getCodecMeta(data.duplicate()).getSize();
            byte[][] planes = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15, ColorSpace.YUV420J).getData();
            mPicture = decoder.decodeFrame(data, planes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mPicture != null;
    }

    /** WIDTH or HEIGHT of the decoded frame, 0 when none. */
    public int get(int key) {
        if (mPicture == null) return 0;
        return key == WIDTH ? mPicture.getCroppedWidth() : key == HEIGHT ? mPicture.getCroppedHeight() : 0;
    }

    /**
     * Writes the frame as 8-bit planar 4:2:0, the Y plane then the two quarter-size chroma planes
     * (Cb before Cr: ThumbnailsHelp interleaves them so that Cr comes first, as NV21 has it).
     */
    public void output(byte[] out) {
        if (mPicture == null) return;
        int w = get(WIDTH), h = get(HEIGHT), pos = 0;
        for (int plane = 0; plane < 3; plane++) {
            int pw = plane == 0 ? w : w / 2, ph = plane == 0 ? h : h / 2, stride = mPicture.getPlaneWidth(plane);
            byte[] data = mPicture.getPlaneData(plane);
            for (int y = 0; y < ph; y++)
                for (int x = 0; x < pw && pos < out.length; x++) out[pos++] = (byte) (data[y * stride + x] + 128);
        }
    }

    public void stop() {
        mPicture = null;
    }
}
