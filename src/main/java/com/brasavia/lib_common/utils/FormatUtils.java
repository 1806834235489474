package com.brasavia.lib_common.utils;

/**
 * 格式转换
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * 序号转选项字母：0 为 "A"，1 为 "B"，…，25 为 "Z"
     */
    public static String getENByNumber(int number) {
        // Only 0 to 25 give letters; any other number gives the char at that offset from 'A'.
        return String.valueOf((char) ('A' + number));
    }
}
