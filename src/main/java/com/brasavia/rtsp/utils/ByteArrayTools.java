/*
 * Formats bytes as lowercase two-digit hex pairs separated by single spaces, for logging.
 */
package com.brasavia.rtsp.utils;

public class ByteArrayTools {
    /**
     * 字节转十六进制文本（用于日志），如 {0x00, 0x67, 0x42} -> "00 67 42"。
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Masking with 0xff stops a negative byte from printing as eight hex digits, so -1
            // becomes ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
