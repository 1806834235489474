/*
 * Checks a whole string against the mainland mobile pattern; null is false. For example,
 * "13800138000" passes and "12800138000" fails.
 */
package com.brasavia.lib_common.utils;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public final class RegexUtils {

    /**
     * 大陆手机号：1 开头，第二位 3-9，共 11 位数字
     */
    private static final Pattern MOBILE_EXACT = Pattern.compile("^1[3-9]\\d{9}$");

    private RegexUtils() {
    }

    public static boolean isMobileExact(CharSequence input) {
        return input != null && MOBILE_EXACT.matcher(input).matches();
    }
}
