/*
 * Converts between JSON text and Java objects through one shared Gson instance. The two parse
 * methods return null for empty text, a null class or any caught parse failure, and log that
 * failure through LogUtils at error level, so callers must null-check instead of catching.
 * jsonCreate serializes in the other direction.
 */
package com.brasavia.lib_common.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson 工具：解析失败（空串、格式错误、类型不符）时返回 null，不抛异常。
 */
public final class GsonUtil {

    private static final Gson GSON = new Gson();

    private GsonUtil() {
    }

    public static <T> T json2Bean(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json) || clazz == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            LogUtils.eTag("GsonUtil", "json2Bean failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 解析 JSON 数组为列表，失败返回 null。
     */
    public static <T> List<T> json2List(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json) || clazz == null) {
            return null;
        }
        try {
            // TypeToken.getParameterized builds the runtime type List<clazz>, so the elements are
            // deserialized as clazz and not as generic JSON structures.
            return GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            LogUtils.eTag("GsonUtil", "json2List failed: " + e.getMessage());
            return null;
        }
    }

    public static String jsonCreate(Object object) {
        return GSON.toJson(object);
    }
}
