/*
 * Lets a caller assign an Object to any type without writing a cast. The cast method itself checks
 * nothing.
 */
package com.brasavia.lib_common.utils;

/**
 * 杂项工具
 */
public final class ToolUtils {

    private ToolUtils() {
    }

    /**
     * 未检查的类型转换，类型不符时在使用处抛 ClassCastException
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        return (T) object;
    }
}
