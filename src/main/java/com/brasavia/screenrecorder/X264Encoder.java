/*
 * Wraps a native encoder handle from the rtsp_client library and keeps a static map from each
 * handle to its wrapper. CreateEncoder returns null when the native side returns handle 0. encode
 * passes ARGB int pixels to the native encoder, which writes into the caller's output buffer.
 * release frees the handle once.
 */
package com.brasavia.screenrecorder;

import android.content.Context;

import com.brasavia.lib_common.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class X264Encoder {
    static public String TAG = "X264Encoder";
    static public void loadSo(){}
    public void stop() {
    }
    private long m_id = 0;
    private Context mContext;
    private static  native long nativeCreateEncoder(Context context);
    private static native void nativeReleaseEncoder(long id);
    private static native int nativeEncodeARGBData(long id,int []rgbcolors,int lens,int width, int height,byte[] outData,int outsize);
    /**
     * m_id is cleared before the native release, so a second call returns at once and later encode
     * calls return -1.
     */
    public synchronized void release() {
        if(m_id == 0)
            return;
        long nid = m_id;
        m_id = 0;
        nativeReleaseEncoder(nid);
        sEncoders.remove(nid);
        LogUtils.iTag(TAG,"MediaRecorder ReleaseRecorder id: "+nid);
    }


    public int encode(int[]rgbcolors,int len,int w,int h,byte[] obuf,int osize)
    {
        // -1 means the encoder was released or was created with id 0.
        if(m_id == 0)
            return -1;
        return nativeEncodeARGBData(m_id, rgbcolors, len, w, h, obuf, osize);
    }

    private static Map<Long,X264Encoder> sEncoders = new HashMap<>();
    static public X264Encoder CreateEncoder(Context context) {
        long id = nativeCreateEncoder(context);
        if(id == 0) {
            return null;
        }
        X264Encoder encoder = new X264Encoder(id);
        encoder.mContext = context;
        sEncoders.put(id,encoder);
        LogUtils.iTag(TAG,"X264Encoder CreateEncoder id: "+id);
        return  encoder;
    }

    /**
     * Only empties the map; it does not release any native handle.
     */
    static public void clearEncoders(){
        sEncoders.clear();
    }

    static {
        // Runs when the class is first used. A load failure is only printed, so later native calls
        // would throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("rtsp_client");
        }
        catch (UnsatisfiedLinkError e) {
            System.err.println("WARNING: Could not load rtsp_client.so");
        }

    }

    public X264Encoder(long id)
    {
        m_id = id;
    }
}
