// Stand-in for the phone's H.264 encoder, a device of the host: registered with Robolectric's
// ShadowMediaCodecList and ShadowMediaCodec, it encodes each NV12 (YUV420 semi-planar) frame that
// the app queues into an Annex B H.264 access unit with the served jcodec.
package com.taltevex.ultratext.host;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

public class HostAvcEncoder implements ShadowMediaCodec.CodecConfig.Codec {
    public static final String NAME = "host.h264.encoder";

    private final int _width;
    private final int _height;
    private H264Encoder _encoder;

    private HostAvcEncoder(int width, int height) {
        _width = width;
        _height = height;
    }

    /** Gives the device an H.264 encoder for frames of the given size, as a phone has. */
    public static void install(int width, int height) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(true)
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(NAME).setIsEncoder(true).setCapabilities(capabilities).build());
        int frameSize = width * height * 3 / 2;
        ShadowMediaCodec.addEncoder(NAME, new ShadowMediaCodec.CodecConfig(frameSize, frameSize, new HostAvcEncoder(width, height)));
    }

    /** Each configure starts a new stream, beginning with SPS/PPS and an IDR frame, as a phone's does. */
    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        _encoder = H264Encoder.createH264Encoder();
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        if (in.remaining() < _width * _height * 3 / 2)
            return;
        Picture picture = Picture.create(_width, _height, ColorSpace.YUV420J);
        byte[] y = picture.getPlaneData(0);
        byte[] u = picture.getPlaneData(1);
        byte[] v = picture.getPlaneData(2);
        // jcodec keeps samples as signed values around 0.
        for (int i = 0; i < y.length; i++)
            y[i] = (byte) ((in.get() & 0xff) - 128);
        for (int i = 0; i < u.length; i++) {
            u[i] = (byte) ((in.get() & 0xff) - 128);
            v[i] = (byte) ((in.get() & 0xff) - 128);
        }
        // SPS and PPS come inside the frame's output here, where a phone's encoder gives them
        // first in a buffer of their own flagged as codec config.
        out.put(_encoder.encodeFrame(picture, ByteBuffer.allocate(_width * _height * 3)).getData());
    }
}
