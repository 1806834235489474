package com.brasavia.lib_common.utils;

/**
 * 表情字符判断
 */
public final class FilterEmojiUtil {

    private FilterEmojiUtil() {
    }

    /**
     * 逐个 char 判断：代理对（绝大多数 emoji 位于辅助平面）、杂项符号和装饰符号区、
     * 变体选择符 U+FE0F 和零宽连接符 U+200D 视为表情。
     */
    public static boolean isEmojiCharacter(char c) {
        // Each half of a surrogate pair returns true on its own, so a caller scanning a string
        // sees both halves.
        return Character.isSurrogate(c)
                || (c >= 0x2600 && c <= 0x27BF)
                || (c >= 0x2B00 && c <= 0x2BFF)
                || c == 0xFE0F
                || c == 0x200D
                || c == 0x20E3;
    }
}
