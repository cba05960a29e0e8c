/*
 * Reads, writes and copies object state by reflection. setProperty and getProperty both use
 * getField, which searches the object's class and its superclasses for a field by name.
 * getClassFields and getFieldGenericity inspect class metadata. cloneMap and cloneList call each
 * other to copy nested maps and lists, using isBaseType to decide which values can be shared
 * instead of copied.
 */
package com.evvivex.utils;

import com.evvivex.logger.Ulog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;

/**
 * 实例工具
 */
public class ClassUtils {

    /**
     * Tries a public setter first, then falls back to writing the field directly. Nothing happens
     * if no field with this name exists in the class chain.
     */
    public static void setProperty(Object data, String field, Object value) {
        Field aField = getField(data, field);
        if (aField != null) {
            try {
                // getMethod matches parameter types exactly, so a setter declared for a supertype
                // or a primitive (for example setAge(int) when value is an Integer) is not found
                // and the direct field write is used instead.
                Method method = data.getClass().getMethod("set" + StrUtils.uppFstChar(field), value.getClass());
                method.invoke(data, value);
            } catch (Exception ex) {
                try {
                    aField.set(data, value);
                } catch (java.lang.IllegalArgumentException e0) {
                    try {
                        // A type mismatch on the direct write is retried once with the value
                        // passed through StrUtils.trimStr. If that also fails, the error is only
                        // logged.
                        aField.set(data, StrUtils.trimStr(value));
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        Ulog.warn("设置值出错：" + "dataType["
                                + data.getClass().getName() + "],column[" + field
                                + "],value[" + value +
                                "],valueType[" + value.getClass() + "]" + e.getMessage());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Ulog.warn("设置值出错：" + "dataType["
                            + data.getClass().getName() + "],column[" + field
                            + "],value[" + value +
                            "],valueType[" + value.getClass() + "]" + e1.getMessage());
                }
            }
        }
    }

    /**
     * Returns null both when the field is missing and when reading it is refused, so a null result
     * does not tell these cases apart.
     */
    public static Object getProperty(Object arg, String field) {
        Field aField = getField(arg, field);
        if (aField != null)
            try {
                return aField.get(arg);
            } catch (IllegalAccessException e) {
                return null;
            }
        return null;

    }


    /**
     * Walks from the runtime class upward and stops before Object. The first declared match wins,
     * so a subclass field hides a superclass field with the same name.
     */
    public static Field getField(Object arg, String field) {
        Field aField = null;
        Class clazz = arg.getClass();
        for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                aField = clazz.getDeclaredField(field);
            } catch (NoSuchFieldException e) {
            }
            if (aField != null) {
                // Made accessible so that private and protected fields can be read and written by
                // the callers.
                aField.setAccessible(true);
                return aField;
            }
        }
        return null;
    }


    /**
     * Collects the class's own declared fields first, then its superclasses' fields by recursion,
     * including static and private ones. Fields declared on Object are excluded.
     */
    public static List<Field> getClassFields(Class<?> cla) {
        List<Field> fields = new ArrayList<Field>();
        fields.addAll(Arrays.asList(cla.getDeclaredFields()));
        Class<?> superClass = cla.getSuperclass();
        if (superClass != Object.class) {
            fields.addAll(getClassFields(superClass));
        }
        return fields;
    }

    /**
     * 得到字段的泛型类型
     */
    public static Class<?> getFieldGenericity(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            // Only the first type argument is returned: List<String> gives String, and Map<String,
            // Integer> gives String.
            return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return null;
    }

    /**
     * Values of these types are treated as immutable and are shared by reference when maps and
     * lists are cloned. Any enum constant also counts.
     */
    public static boolean isBaseType(Object arg) {
        return ((arg instanceof String) ||
                (arg instanceof Boolean) ||
                (arg instanceof Short) ||
                (arg instanceof Integer) ||
                (arg instanceof Long) ||
                (arg instanceof Float) ||
                (arg instanceof Double) ||
                (arg instanceof Character) ||
                (arg instanceof Byte) ||
                (arg instanceof BigDecimal) ||
                (arg instanceof BigInteger) ||
                (arg instanceof Enum)
        );
    }

    @SuppressWarnings("rawtypes")
    public static Map<?, ?> cloneMap(Map<?, ?> source) {
        Map target = null;
        try {
            // The copy uses the source's own class through its no-arg constructor, so a TreeMap is
            // copied into a new TreeMap. A map class without an accessible no-arg constructor
            // makes the method throw.
            target = source.getClass().newInstance();
        } catch (Exception ex) {
            throw new RuntimeException("克隆对象时创建新对象失败",ex);
        }
        for (Iterator iterator = source.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
            Object value = entry.getValue();
            if (value instanceof Map) {
                // Keys are always shared. Only values are copied, and nested maps and lists are
                // copied recursively to any depth.
                target.put(entry.getKey(), cloneMap((Map) value));
            } else if (value instanceof List) {
                target.put(entry.getKey(), cloneList((List) value));
            } else if (value == null || isBaseType(value)) {
                target.put(entry.getKey(), value);
            } else if (value instanceof Cloneable) {
                //直接反射调用clone方法
                try {
                    // Only a public clone method is found here. The result is whatever that clone
                    // method returns, which may itself be shallow.
                    Method method = value.getClass().getMethod("clone");
                    target.put(entry.getKey(), method.invoke(value));
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }

            } else {
                Object newValue;
                try {
                    newValue =  value.getClass().newInstance();
                } catch (Exception ex) {
                    throw new RuntimeException("克隆对象时创建新对象失败",ex);
                }
                // Other objects get a new instance whose bean properties are copied one level
                // deep. Nested objects inside that instance stay shared with the source.
                BeanUtils.copyProperties(value,newValue);
                target.put(entry.getKey(), newValue);
            }
        }
        return target;
    }


    @SuppressWarnings("rawtypes")
    public static List<?> cloneList(List<?> source) {
        List target = null;
        try {
            // The same constructor rule applies here, so a list type with no accessible no-arg
            // constructor leads to a RuntimeException.
            target = source.getClass().newInstance();
        } catch (Exception ex) {
            throw new RuntimeException("克隆对象时创建新对象失败",ex);
        }
        for (Iterator iterator = source.iterator(); iterator.hasNext(); ) {
            Object value = iterator.next();
            if (value instanceof Map) {
                target.add(cloneMap((Map) value));
            } else if (value instanceof List) {
                target.add(cloneList((List) value));
            } else if (value == null || isBaseType(value)) {
                target.add(value);
            } else {
                Object newValue = null;
                try {
                    newValue = value.getClass().newInstance();
                } catch (Exception ex) {
                    throw new RuntimeException("克隆对象时创建新对象失败",ex);
                }
                BeanUtils.copyProperties(value, newValue);
                target.add(newValue);
            }
        }
        return target;
    }
}
