/*
 * Encodes a sequence of bitmaps as H.264 with an Android MediaCodec encoder and packs the result
 * into an MP4 file. The constructor opens a raw-stream file and then picks, configures and starts
 * an encoder. addFrame converts each bitmap to semi-planar YUV 4:2:0 bytes, feeds them to the
 * codec and writes out whatever encoded output is ready. The calls must run in this order:
 * addFrame for each frame, close to release the codec and flush the raw file, multiplyH264Stream
 * to repeat the raw stream into a second file, then muxH264toMp4 to wrap that second file as MP4.
 */
package com.taltevex.ultratext.misc;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.taltevex.ultratext.LibGifBuild;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AvcEncoder
{
	private static String TAG = AvcEncoder.class.getSimpleName();
	/**
	 * Microseconds in one second, used both as the dequeue timeout and to derive presentation
	 * times.
	 */
	private final static long ONE_SECOND_US = 1000000;

	private MediaCodecInfo _mediaCodecInfo = null;
	private MediaCodec _mediaCodec;
	private static String _mimeType = "video/avc";
	private BufferedOutputStream _outputStream;
	/**
	 * The part file takes the encoder output directly and the loop file takes count copies of it;
	 * for an MP4 at /x/a.mp4 they are /x/a.mp4.h264.part and /x/a.mp4.h264.
	 */
	private String _h264PartFileName;
	private String _h264LoopFileName;
	private File _mp4File;
	private int _width;
	private int _height;

	public AvcEncoder(File byteFile)
	{
		_mp4File = byteFile;
		_h264LoopFileName = byteFile.getAbsolutePath() +".h264";
		_h264PartFileName = _h264LoopFileName + ".part";
		File f = new File(_h264PartFileName);

		// If the stream cannot be opened the failure is only printed, _outputStream stays null,
		// and the encoder is still set up.
		try
		{
			// create a stream to write the raw H.264 data
			_outputStream = new BufferedOutputStream(new FileOutputStream(f));
			Log.i(TAG, "outputStream initialized");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Frames are encoded at the shared animation size, and getYV12 reads exactly this many
		// pixels from each bitmap.
		_width = AnimationHelper.ImageWidth;
		_height = AnimationHelper.ImageHeight;

		int index = 0;
		int iFrameInterval = 1;

		// retry with the next matching encoder if the codec fails to configure or start
		while (_mediaCodec == null)
		{
			try
			{
				int numCodecs = MediaCodecList.getCodecCount();

				// Picks the first encoder at or after index that lists the AVC type, and index
				// records its position so that a retry after a failure starts past it.
				for (int i = index; i < numCodecs && _mediaCodecInfo == null; i++)
				{
					MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

					if (codecInfo.isEncoder())
					{
						boolean foundCodec = false;
						String[] types = codecInfo.getSupportedTypes();

						for (int j = 0; j < types.length && !foundCodec; j++)
						{
							if (types[j].equals(_mimeType))
							{
								foundCodec = true;
							}
						}

						if (!foundCodec)
						{
							continue;
						}

						index = i;
						_mediaCodecInfo = codecInfo;
					}
				}

				// A second scan over every codec can replace that choice with an encoder whose AVC
				// capabilities list High profile at level 5.
				for (int i = 0; i < MediaCodecList.getCodecCount(); i++)
				{
					MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

					// check if it is an encoder, dont need decoder
					if (!codecInfo.isEncoder())
					{
						continue;
					}

					// find all the types that this coder /decoder can handle and that are of the type I'm interested
					// for
					String[] types = codecInfo.getSupportedTypes();

					for (int j = 0; j < types.length; j++)
					{
						if (types[j] != _mimeType)
						{
							continue;
						}

						MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(types[j]);

						for (int k = 0; k < capabilities.profileLevels.length; k++)
						{
							if (capabilities.profileLevels[k].profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
									&& capabilities.profileLevels[k].level == MediaCodecInfo.CodecProfileLevel.AVCLevel5)
							{
								_mediaCodecInfo = codecInfo;
							}
						}
					}
				}

				// With no encoder left to try, the codec stays null and no video is made.
				if (_mediaCodecInfo == null)
					break;

				Log.d(TAG, "Found " + _mediaCodecInfo.getName() + " supporting " + _mimeType);

				int colorFormat = 0;
				MediaCodecInfo.CodecCapabilities capabilities = _mediaCodecInfo.getCapabilitiesForType(_mimeType);

				// Takes the first flexible or semi-planar YUV 4:2:0 entry and in both cases asks
				// for semi-planar, the layout encodeYUV420SP writes; if neither is listed the
				// format stays 0.
				for (int i = 0; i < capabilities.colorFormats.length && colorFormat == 0; i++)
				{
					int format = capabilities.colorFormats[i];

					if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
							|| format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
					{
						colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
					}
				}

				Log.d(TAG, "Using color format " + colorFormat);

				MediaFormat mediaFormat = MediaFormat.createVideoFormat(_mimeType, _width, _height);
				// 150 kbit/s at 2 frames per second with a key frame interval of one second, so
				// nominally every second frame is a key frame.
				mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 150000);

				mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 2);

				mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
				mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

				_mediaCodec = MediaCodec.createByCodecName(_mediaCodecInfo.getName());

				_mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				_mediaCodec.start();
			}
			catch (IllegalStateException e)
			{
				// Releasing here frees the failed instance before the next pass creates a new one,
				// and index moves past the encoder that failed.
				if (_mediaCodec != null)
					_mediaCodec.release();
				_mediaCodec = null;
				_mediaCodecInfo = null;
				index++;
			}
			catch (IOException e)
			{
				// A failure to create the codec by name moves the search on the same way, with no
				// release because no instance was made.
				e.printStackTrace();
				_mediaCodecInfo = null;
				index++;
			}
		}
	}

	/**
	 * frameNum sets the presentation time, and lastFrame marks end of stream, which lets
	 * writeFrame drain the encoder to the end.
	 */
	public void addFrame(int frameNum, boolean lastFrame, Bitmap bitmap)
	{
		YV12Buffer frameBuffer = getYV12(bitmap);

		if (frameBuffer != null)
		{
			writeFrame(frameNum, lastFrame, frameBuffer);
		}
	}



	/**
	 * One converted frame: the bytes to queue start at offset in buffer and run for length bytes.
	 */
	private class YV12Buffer
	{
		byte[] buffer;
		int offset;
		int length;
	}

	/**
	 * Reads _width × _height ARGB pixels and converts them to semi-planar YUV 4:2:0, trying the
	 * native converter first and the Java one if the native path is unavailable or throws. The
	 * size is width × height × 3 / 2, so 480 × 480 gives 345600 bytes. Any other failure is
	 * reported and the returned buffer is left without bytes.
	 */
	private YV12Buffer getYV12(Bitmap bitmap)
	{
		YV12Buffer buf = new YV12Buffer();
		byte[] yuv420sp = null;

		try
		{
			int[] argb = new int[_width * _height];
			bitmap.getPixels(argb, 0, _width, 0, 0, _width, _height);
			int sz = _width * _height * 3 / 2;

			buf.length = sz;
			buf.offset = 0;

			/* We try to use native method only if the necessary library is available */
			if (LibGifBuild.isNativeLibraryAvailable())
			{
				/* To avoid copying all data once again to a new byte array */
				try {
					ByteBuffer bbuf = ByteBuffer.allocateDirect(sz);

					// get access to array
					if (bbuf.hasArray()) {
						buf.offset = bbuf.arrayOffset();
					}

					LibGifBuild.gifbuild_global_encodeYUV420SP(bbuf, buf.offset, argb, _width, _height);
					yuv420sp = bbuf.array();
					buf.buffer = yuv420sp;
				} catch (Exception ex2) {
					// fall back to the Java conversion below
				}
			}

			if (yuv420sp == null)
			{
				yuv420sp = new byte[sz];
				encodeYUV420SP(yuv420sp, argb, _width, _height);
				buf.buffer = yuv420sp;
			}
		}

		catch(Exception ex)
		{
			Utils.SendCrash(TAG, "Error during getYV12", ex);
		}

		return buf;
	}

	/**
	 * Writes a full-resolution Y plane first, then from frameSize onward one U byte and one V byte
	 * for each pixel at an even row and an even index, so each 2×2 block shares one chroma pair.
	 * For 4 × 2 pixels, Y fills bytes 0–7 and the two pairs fill 8–11, which is 12 bytes in all,
	 * matching 4 × 2 × 3 / 2.
	 */
	private void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height)
	{
		final int frameSize = width * height;
		int yIndex = 0;
		int uvIndex = frameSize;
		int R, G, B, Y, U, V;
		int index = 0;

		for (int j = 0; j < height; j++)
		{
			for (int i = 0; i < width; i++)
			{
				R = (argb[index] & 0xff0000) >> 16;
				G = (argb[index] & 0xff00) >> 8;
				B = (argb[index] & 0xff) >> 0;

				// Integer BT.601 studio-range conversion: white (255,255,255) gives Y = ((220 ×
				// 255 + 128) >> 8) + 16 = 235, black gives 16, and both give U = V = 128.
				Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

				// Clamping keeps each value within 0–255 before the cast to byte.
				yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

				if (j % 2 == 0 && index % 2 == 0)
				{
					yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
					yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
				}

				index++;
			}
		}
	}

	/**
	 * Queues one frame, then drains every ready output buffer into the part file. Frame n is
	 * stamped at n × 1,000,000 / 2 µs, so frame 3 lands at 1.5 s, in line with the 2 fps set in
	 * the constructor. If no input buffer frees up within a second, the frame is not queued but
	 * output is still drained. Errors are reported and never thrown.
	 */
	private void writeFrame(int frameNum, boolean lastFrame, YV12Buffer buf)
	{
		try {
			ByteBuffer[] inputBuffers = null;
			// Before Lollipop, input buffers are reached through the array from getInputBuffers;
			// later releases fetch each buffer by index.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				inputBuffers = _mediaCodec.getInputBuffers();
			}

			int inputBufferIndex = -1;
			ByteBuffer inputBuffer = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				inputBufferIndex = _mediaCodec.dequeueInputBuffer(ONE_SECOND_US);

				if (inputBufferIndex >= 0) {
					inputBuffer = _mediaCodec.getInputBuffer(inputBufferIndex);
				}
			} else {
				inputBufferIndex = _mediaCodec.dequeueInputBuffer(ONE_SECOND_US);

				if (inputBufferIndex >= 0) {
					inputBuffer = inputBuffers[inputBufferIndex];
				}
			}

			if (inputBuffer != null) {
				inputBuffer.clear();

				inputBuffer.put(buf.buffer, buf.offset, buf.length);
				_mediaCodec.queueInputBuffer(inputBufferIndex, 0, buf.length, ONE_SECOND_US * frameNum / 2, lastFrame ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
			}


			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// Loops until the encoder has nothing ready within the timeout or signals end of
			// stream; buffer-changed and format-changed events are only logged, and the loop goes
			// on.
			for (; ; )
			{
				ByteBuffer[] outputBuffers = _mediaCodec.getOutputBuffers();
				int outputBufferIndex = _mediaCodec.dequeueOutputBuffer(bufferInfo, ONE_SECOND_US);
				if (outputBufferIndex >= 0)
				{
					ByteBuffer outputBuffer = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						outputBuffer = _mediaCodec.getOutputBuffer(outputBufferIndex);
					} else {
						outputBuffer = outputBuffers[outputBufferIndex];
					}
					if (outputBuffer != null) {
							// Copies the encoded chunk out and appends it to the raw H.264 file
							// before the buffer goes back to the codec.
							byte[] outData = new byte[bufferInfo.size];
						outputBuffer.get(outData);

						int offset = 0;
						try {
							// get access to array
							if (outputBuffer.hasArray()) {
								offset = outputBuffer.arrayOffset();
							}

							_outputStream.write(outData, offset, outData.length);
						} catch (Exception ex2) {
							Log.d(TAG, "Outputstream write failed");
							ex2.printStackTrace();
						}
						// Every dequeued output buffer has to be returned to the codec, or the
						// encoder runs out of buffers.
						_mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
					}

					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					{
						break; // out of while
					}
				}
				else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						ByteBuffer[] buffers = _mediaCodec.getOutputBuffers();
						Log.d(TAG, "Output Buffer changed " + buffers);
					}
				}
				else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				{
					MediaFormat op = _mediaCodec.getOutputFormat();
					Log.i(TAG, "op_buf_format_changed: " + op);
				}
				else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
				{
					break;
				}
				else
				{
					Log.d(TAG, "Unexpected State " + outputBufferIndex);
				}
			}

		}
		catch (Throwable t)
		{
			Utils.SendCrash(TAG, "Error during writeFrame", t);
		}
	}

	/**
	 * Stops and releases the codec, then closes the stream so the buffered encoded bytes reach the
	 * part file; multiplyH264Stream reads that file, so this call must come first.
	 */
	public void close()
	{
		if (_mediaCodec != null)
		{
			_mediaCodec.flush();
			_mediaCodec.stop();
			_mediaCodec.release();
			_mediaCodec = null;
		}

		try
		{
			_outputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Writes count back-to-back copies of the part file into the loop file, then deletes the part
	 * file, so a second call finds no source. For count 3 and a 10 KB part file the loop file
	 * holds 30 KB, and count 0 leaves it empty. Errors are ignored, and the finally block closes
	 * whichever files were opened.
	 */
	public void multiplyH264Stream(int count)
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try
		{
			fis = new FileInputStream(_h264PartFileName);
			fos = new FileOutputStream(_h264LoopFileName);

			FileChannel src = fis.getChannel();
			FileChannel dest = fos.getChannel();

			for (int i = 0; i < count; i++)
			{
				src.position(0);
				src.transferTo(0, src.size(), dest);
			}

			File f = new File(_h264PartFileName);
			f.delete();
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e){}
			}

			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e){}
			}
		}
	}



	// mp4parser
	public void muxH264toMp4()
	{
		// Reads the loop file as an H.264 elementary stream and writes the built MP4 to _mp4File,
		// so multiplyH264Stream must have run first.
		try
		{
			FileOutputStream fos;

			DataSource h264file = new FileDataSourceImpl(_h264LoopFileName);

			// The two timing arguments give two ticks per second and one tick per frame, matching
			// the 2 fps the encoder was given.
			H264TrackImpl h264Track = new H264TrackImpl(h264file, "eng", 2, 1);
			Movie m = new Movie();
			m.addTrack(h264Track);

			Container out  = new DefaultMp4Builder().build(m);

			fos = new FileOutputStream(_mp4File);
			out.writeContainer(fos.getChannel());

			fos.close();
			h264file.close();
		}
		catch (Exception ex)
		{
			Utils.SendCrash(TAG, "Error during muxH264toMp4", ex);
		}
	}
}
