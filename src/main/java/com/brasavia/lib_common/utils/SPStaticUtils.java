/*
 * Static access to key-value storage held by an SPUtils instance, so package code can read and
 * write values without holding that instance itself. Each read or write operation comes in two
 * shapes: one takes an explicit SPUtils and calls the matching method on it, and one without it
 * first resolves a shared default through getDefaultSPUtils and then calls the first shape. The
 * only state is the static default instance, which setDefaultSPUtils replaces; until it is set,
 * calls go to SPUtils.getInstance(). All members are protected static in a final class, so only
 * code in the same package can call them.
 */
package com.brasavia.lib_common.utils;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Set;

/**
 * SharedPreference工具类
 */
public final class SPStaticUtils {

    /**
     * Instance that the overloads without an explicit SPUtils argument target; when null,
     * getDefaultSPUtils falls back to SPUtils.getInstance() on each call instead of caching that
     * instance here.
     */
    private static SPUtils sDefaultSPUtils;

    /**
     * Replaces the shared default target. The field is read again on every call, so the change
     * applies to all later key-only calls, and passing null restores the SPUtils.getInstance()
     * fallback.
     */
    protected static void setDefaultSPUtils(SPUtils spUtils) {
        SPStaticUtils.sDefaultSPUtils = spUtils;
    }

    /**
     * Key-only overloads resolve the target at call time and then forward to the overload of the
     * same shape that takes an explicit SPUtils, so the two families stay in step; for example
     * put("k", "v") becomes put("k", "v", getDefaultSPUtils()).
     */
    protected static void put(@NonNull final String key, final String value) {
        put(key, value, getDefaultSPUtils());
    }

    /**
     * The isCommit flag is passed through unchanged to SPUtils.put; how true or false changes the
     * write is decided by SPUtils, not here.
     */
    protected static void put(@NonNull final String key, final String value, boolean isCommit) {
        put(key, value, isCommit, getDefaultSPUtils());
    }

    /**
     * Without a default argument, the value returned for a missing key is whatever
     * SPUtils.getString(key) chooses.
     */
    protected static String getString(@NonNull final String key) {
        return getString(key, getDefaultSPUtils());
    }

    protected static String getString(@NonNull final String key, final String defaultValue) {
        return getString(key, defaultValue, getDefaultSPUtils());
    }

    /**
     * The int, long, float, boolean and Set<String> groups below follow the same pattern as the
     * String group: a plain put, a put with isCommit, a getter without a default and a getter with
     * one.
     */
    protected static void put(@NonNull final String key, final int value) {
        put(key, value, getDefaultSPUtils());
    }

    protected static void put(@NonNull final String key, final int value, boolean isCommit) {
        put(key, value, isCommit, getDefaultSPUtils());
    }

    protected static int getInt(@NonNull final String key) {
        return getInt(key, getDefaultSPUtils());
    }

    protected static int getInt(@NonNull final String key, final int defaultValue) {
        return getInt(key, defaultValue, getDefaultSPUtils());
    }

    protected static void put(@NonNull final String key, final long value) {
        put(key, value, getDefaultSPUtils());
    }

    protected static void put(@NonNull final String key, final long value, boolean isCommit) {
        put(key, value, isCommit, getDefaultSPUtils());
    }

    protected static long getLong(@NonNull final String key) {
        return getLong(key, getDefaultSPUtils());
    }

    protected static long getLong(@NonNull final String key, final long defaultValue) {
        return getLong(key, defaultValue, getDefaultSPUtils());
    }

    protected static void put(@NonNull final String key, final float value) {
        put(key, value, getDefaultSPUtils());
    }

    protected static void put(@NonNull final String key, final float value, boolean isCommit) {
        put(key, value, isCommit, getDefaultSPUtils());
    }

    protected static float getFloat(@NonNull final String key) {
        return getFloat(key, getDefaultSPUtils());
    }

    protected static float getFloat(@NonNull final String key, final float defaultValue) {
        return getFloat(key, defaultValue, getDefaultSPUtils());
    }

    protected static void put(@NonNull final String key, final boolean value) {
        put(key, value, getDefaultSPUtils());
    }

    protected static void put(@NonNull final String key, final boolean value, boolean isCommit) {
        put(key, value, isCommit, getDefaultSPUtils());
    }

    protected static boolean getBoolean(@NonNull final String key) {
        return getBoolean(key, getDefaultSPUtils());
    }

    protected static boolean getBoolean(@NonNull final String key, final boolean defaultValue) {
        return getBoolean(key, defaultValue, getDefaultSPUtils());
    }

    protected static void put(@NonNull final String key, final Set<String> value) {
        put(key, value, getDefaultSPUtils());
    }

    protected static void put(@NonNull final String key, final Set<String> value, boolean isCommit) {
        put(key, value, isCommit, getDefaultSPUtils());
    }

    /**
     * As with getString, the result for a missing key comes from SPUtils.getStringSet(key), not
     * from this class.
     */
    protected static Set<String> getStringSet(@NonNull final String key) {
        return getStringSet(key, getDefaultSPUtils());
    }

    protected static Set<String> getStringSet(@NonNull final String key, final Set<String> defaultValue) {
        return getStringSet(key, defaultValue, getDefaultSPUtils());
    }

    /**
     * Returns the map produced by getAll() on the default target; it is typed Map<String, ?>
     * because the put overloads store several value kinds under one store.
     */
    protected static Map<String, ?> getAll() {
        return getAll(getDefaultSPUtils());
    }

    /**
     * Lets callers tell an absent key apart from one stored with a value equal to the getter
     * default, which the getters alone cannot do.
     */
    protected static boolean contains(@NonNull final String key) {
        return contains(key, getDefaultSPUtils());
    }

    /**
     * Removes one key from the default target; the isCommit overload below forwards the flag the
     * same way the put overloads do.
     */
    protected static void remove(@NonNull final String key) {
        remove(key, getDefaultSPUtils());
    }

    protected static void remove(@NonNull final String key, boolean isCommit) {
        remove(key, isCommit, getDefaultSPUtils());
    }

    /**
     * Clears the default target, which is SPUtils.getInstance() unless setDefaultSPUtils installed
     * another instance.
     */
    protected static void clear() {
        clear(getDefaultSPUtils());
    }

    protected static void clear(boolean isCommit) {
        clear(isCommit, getDefaultSPUtils());
    }

    /**
     * Explicit-instance overloads are where work is handed to SPUtils. Each is a one-line call on
     * the given instance, which must not be null because it is dereferenced directly.
     */
    protected static void put(@NonNull final String key, final String value, @NonNull final SPUtils spUtils) {
        spUtils.put(key, value);
    }

    protected static void put(@NonNull final String key, final String value, boolean isCommit, @NonNull final SPUtils spUtils) {
        spUtils.put(key, value, isCommit);
    }

    protected static String getString(@NonNull final String key, @NonNull final SPUtils spUtils) {
        return spUtils.getString(key);
    }

    protected static String getString(@NonNull final String key, final String defaultValue, @NonNull final SPUtils spUtils) {
        return spUtils.getString(key, defaultValue);
    }

    protected static void put(@NonNull final String key, final int value, @NonNull final SPUtils spUtils) {
        spUtils.put(key, value);
    }

    protected static void put(@NonNull final String key, final int value, boolean isCommit, @NonNull final SPUtils spUtils) {
        spUtils.put(key, value, isCommit);
    }

    protected static int getInt(@NonNull final String key, @NonNull final SPUtils spUtils) {
        return spUtils.getInt(key);
    }

    protected static int getInt(@NonNull final String key, final int defaultValue, @NonNull final SPUtils spUtils) {
        return spUtils.getInt(key, defaultValue);
    }

    protected static void put(@NonNull final String key, final long value, @NonNull final SPUtils spUtils) {
        spUtils.put(key, value);
    }

    protected static void put(@NonNull final String key, final long value, boolean isCommit, @NonNull final SPUtils spUtils) {
        spUtils.put(key, value, isCommit);
    }

    protected static long getLong(@NonNull final String key, @NonNull final SPUtils spUtils) {
        return spUtils.getLong(key);
    }

    protected static long getLong(@NonNull final String key, final long defaultValue, @NonNull final SPUtils spUtils) {
        return spUtils.getLong(key, defaultValue);
    }

    protected static void put(@NonNull final String key, final float value, @NonNull final SPUtils spUtils) {
        spUtils.put(key, value);
    }

    protected static void put(@NonNull final String key, final float value, boolean isCommit, @NonNull final SPUtils spUtils) {
        spUtils.put(key, value, isCommit);
    }

    protected static float getFloat(@NonNull final String key, @NonNull final SPUtils spUtils) {
        return spUtils.getFloat(key);
    }

    protected static float getFloat(@NonNull final String key, final float defaultValue, @NonNull final SPUtils spUtils) {
        return spUtils.getFloat(key, defaultValue);
    }

    protected static void put(@NonNull final String key, final boolean value, @NonNull final SPUtils spUtils) {
        spUtils.put(key, value);
    }

    protected static void put(@NonNull final String key, final boolean value, boolean isCommit, @NonNull final SPUtils spUtils) {
        spUtils.put(key, value, isCommit);
    }

    protected static boolean getBoolean(@NonNull final String key, @NonNull final SPUtils spUtils) {
        return spUtils.getBoolean(key);
    }

    protected static boolean getBoolean(@NonNull final String key, final boolean defaultValue, @NonNull final SPUtils spUtils) {
        return spUtils.getBoolean(key, defaultValue);
    }

    protected static void put(@NonNull final String key, final Set<String> value, @NonNull final SPUtils spUtils) {
        spUtils.put(key, value);
    }

    protected static void put(@NonNull final String key, final Set<String> value, boolean isCommit, @NonNull final SPUtils spUtils) {
        spUtils.put(key, value, isCommit);
    }

    protected static Set<String> getStringSet(@NonNull final String key, @NonNull final SPUtils spUtils) {
        return spUtils.getStringSet(key);
    }

    protected static Set<String> getStringSet(@NonNull final String key,
                                           final Set<String> defaultValue,
                                           @NonNull final SPUtils spUtils) {
        return spUtils.getStringSet(key, defaultValue);
    }

    /**
     * Variant for a chosen instance, so callers can read another store without changing the shared
     * default.
     */
    protected static Map<String, ?> getAll(@NonNull final SPUtils spUtils) {
        return spUtils.getAll();
    }

    protected static boolean contains(@NonNull final String key, @NonNull final SPUtils spUtils) {
        return spUtils.contains(key);
    }

    protected static void remove(@NonNull final String key, @NonNull final SPUtils spUtils) {
        spUtils.remove(key);
    }

    protected static void remove(@NonNull final String key, boolean isCommit, @NonNull final SPUtils spUtils) {
        spUtils.remove(key, isCommit);
    }

    /**
     * Clears only the given instance, leaving the default target untouched when the two differ.
     */
    protected static void clear(@NonNull final SPUtils spUtils) {
        spUtils.clear();
    }

    protected static void clear(boolean isCommit, @NonNull final SPUtils spUtils) {
        spUtils.clear(isCommit);
    }

    /**
     * Resolves the target on every call rather than caching it, so a later setDefaultSPUtils or a
     * null reset takes effect immediately.
     */
    private static SPUtils getDefaultSPUtils() {
        return sDefaultSPUtils == null ? SPUtils.getInstance() : sDefaultSPUtils;
    }
}
