/*
 * Holds EditText input filters that follow the InputFilter contract: return null to accept the
 * inserted text or a replacement for it. EmojiFilter drops characters that FilterEmojiUtil flags.
 * LengthFilter caps the total length and avoids splitting a surrogate pair. NumRangeInputFilter
 * allows only a number with limited decimals and a maximum value. EmojiFilter is built with the
 * same maximum as LengthFilter so that it can stay quiet when the length toast will already
 * appear.
 */
package com.brasavia.lib_common.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

public class InputFliterUtil {

    /**
     * Tests each UTF-16 char on its own, not each code point, and keeps only the chars not
     * flagged.
     */
    public static class EmojiFilter implements InputFilter {
        private int maxLength;

        public EmojiFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder();
            boolean hasEmoji = false;
            for (int i = start; i < end; i++) {
                char codePoint = source.charAt(i);
                if (!FilterEmojiUtil.isEmojiCharacter(codePoint)) {
                    builder.append(codePoint);
                }else {
                    hasEmoji = true;
                }
            }

            // isOverLimit is true exactly when LengthFilter with this maximum would show its
            // toast, so only one toast appears per edit.
            if (hasEmoji && !isOverLimit(maxLength, source, start, end, dest, dstart, dend)) {
                ToastUtil.showToast("暂不支持输入表情");
            }
            // Always returns the rebuilt text, even when nothing was removed, so the inserted
            // range is replaced by a plain copy.
            return builder;
        }
    }

    public static class LengthFilter implements InputFilter {
        private int maxLength;

        public LengthFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Room left once the replaced range is removed: with max 10, an 8-char field and 2
            // chars selected, keep = 10 - 6 = 4.
            int keep = this.maxLength - (dest.length() - (dend - dstart));
            if (keep <= 0) {
                if (dest.length() >= maxLength) {
                    ToastUtil.showToast(String.format("最多支持输入%s字", maxLength));
                }
                return "";
            } else if (keep >= end - start) {
                return null;
            } else {
                // Truncates to keep chars. With max 5, 3 chars present and "abcd" inserted, keep
                // is 2, so "ab" is inserted with a toast. A trailing high surrogate is dropped so
                // that a pair is never split; if that leaves nothing, "" is returned without a
                // toast.
                keep += start;
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    if (--keep == start) {
                        return "";
                    }
                }
                ToastUtil.showToast(String.format("最多支持输入%s字", maxLength));
                return source.subSequence(start, keep);
            }
        }
    }

    /**
     * Repeats LengthFilter's branches but returns whether its toast would be shown instead of the
     * text to insert.
     */
    private static boolean isOverLimit(int maxLength, CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int keep = maxLength - (dest.length() - (dend - dstart));
        if (keep <= 0) {
            return (dest.length() >= maxLength);
        } else if (keep >= end - start) {
            return false;
        } else {
            keep += start;
            return !Character.isHighSurrogate(source.charAt(keep - 1)) || --keep != start;
        }

    }

    /**
     * 限制输入的最大值和小数位数，避免出现小数点之前以00开头，以及输入多个小数点，不允许输入除了数字和小数点之外的其他字符
     */
    public static class NumRangeInputFilter implements InputFilter {
        /**
         * Matches any run of digits and dots, including the empty string; the dot rules are
         * checked separately below.
         */
        private static final String REGEX = "([0-9]|\\.)*";
        private static final String POINTER = ".";
        private static final String ZERO_ZERO = "00";
        /**
         * Largest allowed numeric value, compared as a double.
         */
        private int MAX_VALUE;
        /**
         * Most digits allowed after the decimal point.
         */
        private int POINTER_LENGTH;

        public NumRangeInputFilter(int max_value, int pointer_length) {
            MAX_VALUE = max_value;
            POINTER_LENGTH = pointer_length;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            String sourceText = source.toString();
            String destText = dest.toString();
            // An empty source is a deletion; returning "" lets it through without further checks.
            if (TextUtils.isEmpty(sourceText)) {
                return "";
            }

            //拼接字符串
            String temp = destText.substring(0, dstart) + sourceText.substring(start, end) +
                    destText.substring(dend, dest.length());
            // temp is the whole field text as it would read after this edit, and all checks below
            // run on it.
            Log.v("temp", "-" + temp);

            //除了数字和小数点，其他的都不允许输入
            if (!temp.matches(REGEX)) {
                Log.d("TAG", "!纯数字加小数点");
                // Returning the replaced range of dest cancels the edit and leaves the field as it
                // was.
                return dest.subSequence(dstart, dend);
            }

            if (temp.contains(POINTER)) {
                //首位以小数点开头，不允许输入
                if (temp.startsWith(POINTER)) {
                    Log.d("TAG", "第一位就是小数点");
                    return dest.subSequence(dstart, dend);
                }
                //出现多个小数点，不允许输入
                if (temp.indexOf(POINTER) != temp.lastIndexOf(POINTER)) {
                    Log.d("TAG", "不止一个小数点");
                    return dest.subSequence(dstart, dend);
                }
            }

            //将其转换为double值，继续判断
            double sumText = Double.parseDouble(temp);
            // Past the checks above, temp is digits with at most one non-leading dot, so parsing
            // cannot fail; "5." parses as 5.0. With MAX_VALUE 100, "100.5" is rejected with a
            // toast.
            if (sumText > MAX_VALUE) {
                ToastUtil.showToast("超出最大值" + MAX_VALUE);
                Log.d("TAG", "超出最大值");
                return dest.subSequence(dstart, dend);
            }

            //判断如果包含小数点，如果不在末尾，保证小数点后位数不超过POINTER_LENGTH
            if (temp.contains(POINTER)) {
                // split needs something after the dot to have index 1, which the endsWith check
                // ensures. With POINTER_LENGTH 2, "3.14" passes and "3.141" is rejected.
                if (!temp.endsWith(POINTER) && temp.split("\\.")[1].length() > POINTER_LENGTH) {
                    Log.d("TAG", "保证小数点后只能输入两位");
                    return dest.subSequence(dstart, dend);
                }
                //首位为00时，不允许输入
                if (temp.startsWith(ZERO_ZERO)) {
                    Log.d("TAG", "首位只能有一个0");
                    return dest.subSequence(dstart, dend);
                }
            } else {
                //判断首位是小数点或者首位为00时，不允许输入
                if (temp.startsWith(POINTER) || temp.startsWith(ZERO_ZERO)) {
                    Log.d("TAG", "首位只能有一个0");
                    return dest.subSequence(dstart, dend);
                }
            }

            Log.d("TAG", "正常情况");
            // Accepts the edit unchanged.
            return source;
        }
    }
}
