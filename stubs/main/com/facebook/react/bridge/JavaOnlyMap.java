// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map held in Java, with JavaScript's value types: numbers are doubles, nested objects are
 * maps. toString gives its content as JSON.
 */
public class JavaOnlyMap implements ReadableMap, WritableMap {
    /**
     * Keeps string-keyed values in insertion order: from and toJsValue recursively turn numbers
     * into doubles, nested maps into JavaOnlyMaps and lists into new lists. getInt truncates the
     * stored double, and getDouble throws IllegalArgumentException for a missing key. toString
     * writes JSON, printing a whole double below 1e15 without a decimal point, so 3.0 becomes 3.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A map of the given values (e.g. parsed JSON): numbers become doubles, nested maps JavaOnlyMaps. */
    public static JavaOnlyMap from(Map<String, Object> source) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            map.values.put(entry.getKey(), toJsValue(entry.getValue()));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Object toJsValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            return from((Map<String, Object>) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(toJsValue(item));
            }
            return list;
        }
        return value;
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public int getInt(String name) {
        return (int) getDouble(name);
    }

    @Override
    public double getDouble(String name) {
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("Map has no key '" + name + "'");
        }
        return ((Number) values.get(name)).doubleValue();
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) values.get(name);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        appendJson(out, values);
        return out.toString();
    }

    private static void appendJson(StringBuilder out, Object value) {
        if (value instanceof String) {
            out.append('"').append(((String) value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        } else if (value instanceof Double) {
            double d = (Double) value;
            out.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
        } else if (value instanceof Map) {
            out.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> entry = it.next();
                appendJson(out, String.valueOf(entry.getKey()));
                out.append(':');
                appendJson(out, entry.getValue());
                if (it.hasNext()) {
                    out.append(',');
                }
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            Iterator<?> it = ((List<?>) value).iterator();
            while (it.hasNext()) {
                appendJson(out, it.next());
                if (it.hasNext()) {
                    out.append(',');
                }
            }
            out.append(']');
        } else {
            // null, booleans, nested JavaOnlyMaps print themselves
            out.append(value);
        }
    }
}
