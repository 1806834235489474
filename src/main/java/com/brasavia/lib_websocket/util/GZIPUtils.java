package com.brasavia.lib_websocket.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * gzip helpers for frame parameters that the peer sends compressed.
 */
public class GZIPUtils {

    /**
     * True when the bytes start with the gzip magic 1f 8b.
     */
    public static boolean isGzip(byte[] data) {
        // The mask is needed because Java bytes are signed: 0x8b is stored as -117.
        return data != null && data.length >= 2
                && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
    }

    public static byte[] byteDecompress(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            // Starts at twice the input size and grows as needed; reading stops at the end of the
            // gzip stream.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closed in finally, also when corrupt data throws IOException.
            in.close();
        }
    }
}
