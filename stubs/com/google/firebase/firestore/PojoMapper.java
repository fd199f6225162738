// Part of the Cloud Firestore stand-in: converts between POJOs and stored values, as Firestore's
// class mapper does, through public fields and bean getters/setters.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PojoMapper {
    private PojoMapper() {
    }

    /**
     * A deep copy of value as stored: null, String, Boolean, Long (integral numbers), Double,
     * List, Map, with every other object turned into a Map of its properties (null ones kept).
     */
    static Object serialize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) list.add(serialize(element));
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put(String.valueOf(entry.getKey()), serialize(entry.getValue()));
            return map;
        }
        // Arrays, enums, Dates and Timestamps have no case of their own here, so they go through
        // this bean path; Firestore rejects arrays, stores enums by name and stores dates as
        // timestamps. Its annotations such as Exclude and PropertyName are also ignored here.
        try {
            for (Method method : value.getClass().getMethods()) {
                String property = getterProperty(method);
                if (property != null) map.put(property, serialize(method.invoke(value)));
            }
            for (Field field : value.getClass().getFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !map.containsKey(field.getName()))
                    map.put(field.getName(), serialize(field.get(value)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not serialize " + value.getClass().getName(), e);
        }
        return map;
    }

    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String name = entry.getKey();
                Method setter = setter(type, name);
                if (setter != null) {
                    Object value = convert(entry.getValue(), setter.getGenericParameterTypes()[0]);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) setter.invoke(object, value);
                    continue;
                }
                Field field;
                try {
                    field = type.getField(name);
                } catch (NoSuchFieldException e) {
                    // A property with no setter and no public field is skipped in silence, where
                    // Firestore logs a warning naming the property and the class.
                    continue;
                }
                if (Modifier.isStatic(field.getModifiers())) continue;
                Object value = convert(entry.getValue(), field.getGenericType());
                if (value != null || !field.getType().isPrimitive()) field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e);
        }
    }

    private static Object convert(Object value, Type type) {
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (value == null || raw == Object.class) return value;
        // Values outside the int range are truncated here, while Firestore throws instead of
        // losing digits.
        if (raw == int.class || raw == Integer.class) return ((Number) value).intValue();
        if (raw == long.class || raw == Long.class) return ((Number) value).longValue();
        if (raw == double.class || raw == Double.class) return ((Number) value).doubleValue();
        if (raw == float.class || raw == Float.class) return ((Number) value).floatValue();
        if (raw == boolean.class || raw == Boolean.class) return (Boolean) value;
        if (raw == String.class) return (String) value;
        Type[] arguments = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : new Type[]{Object.class, Object.class};
        if (raw.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) list.add(convert(element, arguments[0]));
            return list;
        }
        Map<?, ?> map = (Map<?, ?>) value;
        if (raw.isAssignableFrom(HashMap.class)) {
            Map<Object, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet())
                result.put(entry.getKey(), convert(entry.getValue(), arguments[1]));
            return result;
        }
        @SuppressWarnings("unchecked")
        Object object = toObject((Map<String, Object>) map, raw);
        return object;
    }

    private static String getterProperty(Method method) {
        String name = method.getName();
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class) return null;
        String property;
        if (name.startsWith("get") && name.length() > 3) property = name.substring(3);
        else if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) property = name.substring(2);
        else return null;
        return Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }

    private static Method setter(Class<?> type, String property) {
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) return method;
        }
        return null;
    }
}
