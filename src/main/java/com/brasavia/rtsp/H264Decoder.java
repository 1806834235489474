/*
 * Decodes an H.264 stream onto a TextureView's surface with MediaCodec. init records the size and
 * view and drops any earlier decoder and parameter sets. syncDecode is then called once per unit:
 * checkH264Buffer stores SPS and PPS copies and signals key frames to the master Handler. Once
 * both sets are held, prepareDecoder builds and starts the codec with them as csd-0 and csd-1.
 * After that, each unit goes through decode_i, which queues it and renders every output buffer
 * that is ready. The unit that triggers the codec build is not itself decoded.
 */
package com.brasavia.rtsp;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

import com.brasavia.lib_common.utils.FileUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.rtsp.utils.ByteArrayTools;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class H264Decoder {
    private static final String TAG = "MediaPlayer";
    /**
     * Dequeue wait in microseconds, so each wait lasts at most 10 ms.
     */
    private static final int TIMEOUT_US = 10000;

    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video

    private MediaCodec mVideoDecoder = null;
    private Surface mSurface = null;

    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Full copies of the latest SPS and PPS units, start code included, used as codec-specific
     * data.
     */
    private byte[] mSpsBuffer = null;
    private byte[] mPpsBuffer = null;

    private TextureView mTextureView = null;

    private boolean isBufferChange = false;
    /**
     * Receives MSG_KEY_FRAME each time a key-frame unit passes through checkH264Buffer.
     */
    private final Handler mMaster;

    public H264Decoder(Handler master) {
        mMaster = master;
    }

    public void init(int width, int height, TextureView textureView) {
        LogUtils.iTag(TAG, String.format("init H264Decoder width = %s height = %s", width,height));
        // The old codec and surface are released before the new size is stored, and both parameter
        // sets are reset, so a fresh codec is built only after a new SPS and PPS arrive.
        closeDecoder();
        mSpsBuffer = null;
        mPpsBuffer = null;
        mWidth = width;
        mHeight = height;
        mTextureView = textureView;

        // Removes the dump file that saveFile appends to, so each init starts that file empty.
        FileUtils.deleteFile(Environment.getExternalStorageDirectory().toString() + "/Log/play_media.h264");
    }

    private boolean prepareDecoder() {
        LogUtils.iTag(TAG, "prepareDecoder --start ");
        // Requires the TextureView to already have a SurfaceTexture; the surface is kept in
        // mSurface so that closeDecoder can release it.
        Surface surface = mSurface = new Surface(mTextureView.getSurfaceTexture());
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(mSpsBuffer));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(mPpsBuffer));

        try {
            mVideoDecoder = MediaCodec.createDecoderByType(MIME_TYPE);
            mVideoDecoder.configure(format, surface, null, 0);
        } catch (IllegalStateException e) {
            LogUtils.iTag(TAG, "prepareDecoder error" + e.toString());
            return false;
        } catch (IllegalArgumentException e) {
            LogUtils.iTag(TAG, "prepareDecoder error" + e.toString());
            return false;
        } catch (IOException e) {
            LogUtils.iTag(TAG, "prepareDecoder error" + e.toString());
            return false;
        }

        // Any failure in configure or start returns false, and syncDecode then calls closeDecoder;
        // the stored SPS and PPS are kept.
        try {
            // 启动解码器
            mVideoDecoder.start();
        } catch (Exception e) {
            LogUtils.iTag(TAG, "prepareDecoder error " + e.toString());
            return false;
        }

        LogUtils.iTag(TAG, "prepareDecoder --end");

        return true;
    }

    public void closeDecoder() {
        try {
            if (mVideoDecoder != null) {
                mVideoDecoder.stop();
                mVideoDecoder.release();
                mVideoDecoder = null;
                LogUtils.iTag(TAG, "mVideoDecoder close");
            }
        } catch (Exception e) {
            LogUtils.iTag(TAG, "closeDecoder " + e.toString());
        }
        // The surface is released outside the try, so it is freed even when stopping the codec
        // throws.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    private void saveFile(byte[] data, int bufSize) {
        try {
            String sdRootPath = Environment.getExternalStorageDirectory().toString();
            RandomAccessFile file =
                    new RandomAccessFile(sdRootPath + "/Log/play_media.h264", "rw");
            // Seeks to the current end so each call appends, letting the file grow across calls
            // until init deletes it.
            file.seek(file.length());
            file.write(data, 0, bufSize);
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that parameter-set capture, codec setup and decoding of one unit never
     * interleave with another call.
     */
    public synchronized void syncDecode(int videoIdx, long timestamp, byte[] data, int bufSize) {
        checkH264Buffer(data, bufSize);

        if (mVideoDecoder != null) {
            decode_i(data, bufSize);
        } else if (mSpsBuffer != null && mPpsBuffer != null) {
            if (!prepareDecoder()) {
                closeDecoder();
            }
        }
    }

    private void checkH264Buffer(byte[] data, int bufSize) {
        // Index 4 is the H.264 NAL header byte that follows a four-byte start code; the bufSize
        // check keeps that index in range. Only the first bufSize bytes are copied, since data may
        // be longer.
        if (bufSize > 4 && data[4] == 0x67) {
            mSpsBuffer = new byte[bufSize];
            System.arraycopy(data, 0, mSpsBuffer, 0, bufSize);
            LogUtils.iTag(TAG, "SpsBuffer bufSize =" + bufSize + " bytes = " + ByteArrayTools.bytesToString(data));

        } else if (bufSize > 4 && data[4] == 0x68) {
            mPpsBuffer = new byte[bufSize];
            System.arraycopy(data, 0, mPpsBuffer, 0, bufSize);
            LogUtils.iTag(TAG, "PpsBuffer bufSize =" + bufSize + " bytes = " + ByteArrayTools.bytesToString(data));
        } else if (bufSize > 4 && data[4] == 0x65) {
            // Notifies the owner handler with MSG_KEY_FRAME on every key frame.
            mMaster.sendEmptyMessage(MediaPlayer.MSG_KEY_FRAME);
            LogUtils.iTag(TAG, "onKeyFrame bufSize =" + bufSize);
        }
    }

    private int decode_i(byte[] data, int bufSize) {
        int hasFrame = 0;
        int status = 0;

        ByteBuffer[] inputBuffers = mVideoDecoder.getInputBuffers();

        // If no input buffer frees up within 10 ms, the unit is dropped and -1 is returned.
        int inputBufferIndex = mVideoDecoder.dequeueInputBuffer(TIMEOUT_US);
        if (inputBufferIndex < 0) {
            LogUtils.iTag(TAG, "decode_h264, inputIndex < 0");
            return -1;
        }

        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
        inputBuffer.clear();
        inputBuffer.put(data, 0, bufSize);
        // Queued with presentation time 0 and no flags, so the codec receives no timing from the
        // stream.
        mVideoDecoder.queueInputBuffer(inputBufferIndex, 0, bufSize, 0, 0);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The first output wait may take up to 10 ms. The loop then drains the rest without
        // waiting, rendering each buffer to the surface. It stops at the first negative status,
        // which the checks below inspect.
        status = mVideoDecoder.dequeueOutputBuffer(info, TIMEOUT_US);

        while (status >= 0) {
            mVideoDecoder.releaseOutputBuffer(status, true);
            status = mVideoDecoder.dequeueOutputBuffer(info, 0);
        }

        if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            isBufferChange = true;
            LogUtils.iTag(TAG, "decode_h264, INFO_OUTPUT_BUFFERS_CHANGED");
        } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            LogUtils.iTag(TAG, "decode_h264, INFO_OUTPUT_FORMAT_CHANGED  isBufferChange = " + isBufferChange);
        }

        // Returns 0 normally and -1 only when the last output info carries the end-of-stream flag.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            hasFrame = -1;
            LogUtils.iTag(TAG, "decode_h264, decode error!!!!!");
        }

        return hasFrame;
    }
}
