/*
 * Stateless helpers that turn JSON objects, maps and lists into the shapes requests and storage
 * need. Every JSON and map helper builds a new top-level container and treats a null source as
 * empty, so it never changes the caller's container. The only shared state is one Random used for
 * UUIDs.
 */
package io.selvedex.sdk.utils;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

    /**
     * How values are marked with their data type. PREFIX writes the type in front of the value,
     * e.g. {@code "string:abc"}, {@code "long:5"}, {@code "double:1.5"}, {@code "boolean:true"};
     * arrays and objects are kept as they are.
     */
    public enum FixType {
        PREFIX
    }

    private static final Random RANDOM = new Random();

    public static boolean isNull(Object o) {
        return o == null;
    }

    public static boolean notNull(Object o) {
        return o != null;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static Object valueWithDataType(Object value, FixType fixType) {
        // Example: Integer 5 gives "long:5", Float 1.5f gives "double:1.5" and true gives
        // "boolean:true"; null, BigDecimal, Character, JSON arrays and JSON objects come back as
        // given.
        if (value instanceof String) return "string:" + value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) return "long:" + value;
        if (value instanceof Double || value instanceof Float) return "double:" + value;
        if (value instanceof Boolean) return "boolean:" + value;
        return value;
    }

    public static JSONObject parseValueWithDataType(JSONObject source, FixType fixType) {
        // The map round trip keeps the keys in the order the object's keys() iterator gives them.
        return new JSONObject(parseValueWithDataType(getMapFromJSONObject(source), fixType));
    }

    public static Map<String, Object> parseValueWithDataType(Map<String, Object> source, FixType fixType) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (source == null) return result;
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            result.put(entry.getKey(), valueWithDataType(entry.getValue(), fixType));
        }
        return result;
    }

    /** Keeps the first maxKeys keys. */
    public static JSONObject truncate(JSONObject source, int maxKeys) {
        JSONObject result = new JSONObject();
        if (source == null) return result;
        Iterator<String> keys = source.keys();
        int count = 0;
        // Stops after maxKeys entries; a maxKeys of zero or less gives an empty object.
        while (keys.hasNext() && count < maxKeys) {
            String key = keys.next();
            try {
                result.put(key, source.opt(key));
            } catch (JSONException ignored) {
            }
            count++;
        }
        return result;
    }

    /** A mutable map of the object's entries, in their order; null gives an empty map. */
    public static Map<String, Object> getMapFromJSONObject(JSONObject source) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (source == null) return map;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns the stored value itself, so nested JSON objects and arrays are shared
            // with the source, not copied.
            map.put(key, source.opt(key));
        }
        return map;
    }

    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> pages = new ArrayList<>();
        // The pages hold size items each and the last may be shorter: five items with size 2 give
        // [a,b], [c,d], [e]. Each page is a new ArrayList, so it no longer depends on the source
        // list.
        for (int i = 0; i < list.size(); i += size) {
            pages.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return pages;
    }

    public static Bundle convertToBundle(Map<String, String> data) {
        Bundle bundle = new Bundle();
        if (data == null) return bundle;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public static String getCurrentUTCInDBFormat() {
        return getCurrentUTCInDBFormat(System.currentTimeMillis());
    }

    public static String getCurrentUTCInDBFormat(long millis) {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
        // safe to share between threads; the zone is fixed to UTC, so the device's zone never
        // shifts the text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** A random UUID whose high bits hold the given time. */
    public static String randomUUIDWithCurrentTime(long millis) {
        // The time fills the bits above the low 16 and the masked random int fills the low 16;
        // without the mask, a negative nextInt would sign-extend over the time bits. Example:
        // millis 1 gives most-significant bits 0x1XXXX, with XXXX random.
        return new UUID((millis << 16) | (RANDOM.nextInt() & 0xFFFF), RANDOM.nextLong()).toString();
    }
}
