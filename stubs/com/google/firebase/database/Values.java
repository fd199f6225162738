// Stand-in for the Firebase Realtime Database SDK: turns Java values into stored nodes and back,
// by the SDK's rules. Stored nodes are String, Long, Double, Boolean or a HashMap of nodes, never
// empty and never changed once stored.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Values {

    /** Integer keys first, numerically, then the other keys as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private Values() {
    }

    static Integer intKey(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> sorted(Collection<String> keys) {
        List<String> list = new ArrayList<>(keys);
        Collections.sort(list, KEY_ORDER);
        return list;
    }

    static void checkKey(String key) {
        for (char c : ".#$[]".toCharArray()) {
            if (key.indexOf(c) >= 0) {
                throw new DatabaseException("Invalid Firebase Database path: " + key
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
        }
    }

    // ---- Java value -> stored node

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) return number((Number) value);
        if (value instanceof Enum) return ((Enum<?>) value).name();
        Map<String, Object> out = new HashMap<>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // Any map with a ".sv" key becomes the local clock time, the SDK's increment
            // placeholder included, which the SDK would apply as an addition; the SDK itself uses
            // its estimate of the server's time.
            if (map.containsKey(".sv")) return System.currentTimeMillis();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Non-String keys are turned into strings here, while the SDK rejects maps with
                // non-String keys.
                String key = String.valueOf(e.getKey());
                // Only these five characters are checked here; the SDK also rejects a '/' in a map
                // key.
                checkKey(key);
                putChild(out, key, e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            // Any Collection, a Set included, is written with indexes 0, 1, ... here; the SDK
            // accepts only Lists and throws for other collections.
            for (Object item : (Collection<?>) value) putChild(out, String.valueOf(i++), item);
        } else {
            // A Java array also lands here and yields no properties, so nothing is stored, where
            // the SDK throws that arrays are not supported.
            try {
                for (Field f : value.getClass().getFields()) {
                    if (isProperty(f)) putChild(out, f.getName(), f.get(value));
                }
                // Annotations such as @Exclude and @PropertyName are not consulted here, unlike
                // the SDK.
                for (Method m : value.getClass().getMethods()) {
                    String name = getterName(m);
                    if (name != null) {
                        m.setAccessible(true);
                        putChild(out, name, m.invoke(value));
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new DatabaseException("Could not serialize " + value.getClass().getName() + ": " + e);
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void putChild(Map<String, Object> out, String key, Object value) {
        Object node = toTree(value);
        if (node != null) out.put(key, node);
    }

    /** Whole numbers come back as Long, the others as Double. */
    static Object number(Number n) {
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        return n.longValue();
    }

    private static boolean isProperty(Field f) {
        int m = f.getModifiers();
        return !Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic();
    }

    /** Bean getters of the app's classes; platform ones such as Parcelable.getStability() are not data. */
    private static String getterName(Method m) {
        String owner = m.getDeclaringClass().getName();
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                || m.getReturnType() == void.class || owner.startsWith("java.") || owner.startsWith("android.")
                || m.isBridge() || m.isSynthetic()) return null;
        String name = m.getName();
        String prefix = name.startsWith("get") ? "get" : name.startsWith("is") ? "is" : null;
        return prefix == null || name.length() == prefix.length() ? null : propertyName(name.substring(prefix.length()));
    }

    /** As the SDK does: the leading run of capitals goes to lower case (getCards_order -> cards_order). */
    private static String propertyName(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    static Object fromJson(Object json) {
        if (json == null || json == JSONObject.NULL) return null;
        if (json instanceof Number) return number((Number) json);
        Map<String, Object> out = new HashMap<>();
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object node = fromJson(object.opt(key));
                if (node != null) out.put(key, node);
            }
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                Object node = fromJson(array.opt(i));
                if (node != null) out.put(String.valueOf(i), node);
            }
        } else {
            return json;
        }
        return out.isEmpty() ? null : out;
    }

    // ---- stored node -> Java value

    /** Plain form: HashMap, or ArrayList for keys 0..n / 1..n (missing indexes are null). */
    @SuppressWarnings("unchecked")
    static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        if (isArray(map)) return toList(map, Object.class);
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), toJava(e.getValue()));
        return out;
    }

    private static boolean isArray(Map<String, Object> map) {
        int max = -1;
        for (String key : map.keySet()) {
            Integer i = intKey(key);
            if (i == null || i < 0) return false;
            max = Math.max(max, i);
        }
        return max < 2 * map.size();
    }

    private static List<Object> toList(Map<String, Object> map, Type element) {
        int max = -1;
        for (String key : map.keySet()) max = Math.max(max, Integer.parseInt(key));
        List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            list.set(Integer.parseInt(e.getKey()), toType(e.getValue(), element));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static Object toType(Object node, Type type) {
        if (node == null) return null;
        Class<?> c = rawClass(type);
        if (c == Object.class) return toJava(node);
        if (c == String.class) {
            if (node instanceof String) return node;
            throw cannotConvert(node, c);
        }
        if (c == Boolean.class || c == boolean.class) {
            if (node instanceof Boolean) return node;
            throw cannotConvert(node, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(node instanceof Number)) throw cannotConvert(node, c);
            Number n = (Number) node;
            // Values out of range wrap silently here, where the SDK throws that the number is out
            // of 32-bit range.
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            // Shorts are converted here, while the SDK refuses to deserialize into short.
            if (c == short.class || c == Short.class) return n.shortValue();
            if (c == Number.class) return n;
            throw cannotConvert(node, c);
        }
        if (c.isEnum() && node instanceof String) {
            // An unknown name throws IllegalArgumentException from Enum.valueOf here, not the
            // DatabaseException the SDK throws.
            return Enum.valueOf((Class<? extends Enum>) c, (String) node);
        }
        if (!(node instanceof Map)) throw cannotConvert(node, c);
        Map<String, Object> map = (Map<String, Object>) node;
        if (Map.class.isAssignableFrom(c)) {
            Type valueType = typeArgument(type, 1);
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), toType(e.getValue(), valueType));
            return out;
        }
        // Any Collection type is given an ArrayList here; the SDK deserializes only into List and
        // throws for other collections.
        if (Collection.class.isAssignableFrom(c)) {
            if (!isArray(map)) throw new DatabaseException("Expected a List, but got a Map with keys " + map.keySet());
            return toList(map, typeArgument(type, 0));
        }
        return toBean(map, c);
    }

    private static Object toBean(Map<String, Object> map, Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Method setter = setter(c, e.getKey());
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, toType(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field;
                try {
                    field = c.getField(e.getKey());
                } catch (NoSuchFieldException absent) {
                    continue; // the SDK only logs a missing property
                }
                if (isProperty(field) && !Modifier.isFinal(field.getModifiers())) {
                    field.set(bean, toType(e.getValue(), field.getGenericType()));
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize " + c.getName() + ": " + e);
        }
    }

    private static Method setter(Class<?> c, String property) {
        for (Method m : c.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) && m.getName().startsWith("set")
                    && m.getName().length() > 3 && m.getParameterTypes().length == 1
                    && propertyName(m.getName().substring(3)).equals(property)) return m;
        }
        return null;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (!(type instanceof ParameterizedType)) return Object.class;
        Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        return index < arguments.length ? arguments[index] : Object.class;
    }

    private static DatabaseException cannotConvert(Object node, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName()
                + " to " + c.getName());
    }
}
