/*
 * Computes MD5 digests of a UTF-8 string or of a file's bytes and renders them as 32 lowercase hex
 * characters. Null input returns null. A file that cannot be opened or read is logged through
 * LogUtils and also returns null. Each call creates its own MessageDigest, because a digest
 * instance holds state while it is being updated.
 */
package com.brasavia.lib_common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 工具，结果为 32 位小写十六进制。
 */
public final class Md5Util {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Md5Util() {
    }

    /**
     * 字符串（UTF-8）的 MD5
     */
    public static String getContentMD5(String content) {
        if (content == null) {
            return null;
        }
        MessageDigest digest = newDigest();
        return toHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 文件内容的 MD5，文件不存在或读取失败时为 null。
     */
    public static String getFileMD5String(String filePath) {
        if (filePath == null) {
            return null;
        }
        MessageDigest digest = newDigest();
        try (InputStream in = new FileInputStream(filePath)) {
            // Reads the file in 8 KB chunks, so large files are hashed without loading them whole
            // into memory.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (IOException e) {
            LogUtils.eTag("Md5Util", "getFileMD5String " + filePath + " " + e.getMessage());
            return null;
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this only converts a checked
            // exception that is not expected to occur.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte gives two chars, high nibble first. Masking after the shift drops sign
            // extension, so byte 0xAB (-85) gives 'a' then 'b'.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }
}
