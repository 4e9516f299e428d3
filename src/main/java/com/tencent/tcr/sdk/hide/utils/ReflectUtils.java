/*
 * Loads a class by name through a given class loader, then reads, writes or invokes one of its
 * fields or methods by reflection, using a scope flag to choose the lookup. invokeMethodAuto works
 * out parameter types from the arguments and passes them to invokeMethod. invokeMethod,
 * setFieldValue and getFieldValue find the member through findMethod or findField, force it
 * accessible and then perform the access. Failures are logged as warnings and returned as null or
 * false rather than thrown. The one exception is the null-argument check in invokeMethodAuto,
 * which throws.
 */
package com.tencent.tcr.sdk.hide.utils;

import com.tencent.component.utils.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectUtils {
    /**
     * Each argument's runtime class becomes its parameter type, so the lookup is exact. An int
     * argument arrives boxed as Integer and only matches a method declared with Integer, and a
     * String argument won't match a parameter declared as Object. Null or empty parameters leave
     * parameterTypes null, which the reflection lookup treats as no parameters.
     */
    public static Object invokeMethodAuto(String className, String methodName, Object instance,
                                          Object[] parameters, int scope, ClassLoader classLoader) {
        Class<?>[] parameterTypes = null;
        if (parameters != null && parameters.length > 0) {
            parameterTypes = new Class<?>[parameters.length];
            int i = 0;
            for (Object parameter : parameters) {
                // A null argument has no class to take, so it is rejected by throwing instead of
                // logging. A caller who needs a null argument must pass explicit types to
                // invokeMethod.
                if (parameter == null) {
                    throw new IllegalArgumentException(
                            "Null argument is not permitted for automatic argument class type assumption.");
                }
                parameterTypes[i] = parameter.getClass();
                i++;
            }
        }

        return invokeMethod(className, methodName, parameterTypes, instance, parameters,
                scope, classLoader);
    }

    /**
     * Returns the method's result, boxed if it is a primitive. Null means failure, a void method
     * or a null result alike, so the return value alone can't tell these apart. For a static
     * method, instance is ignored by Method.invoke.
     */
    public static Object invokeMethod(String className, String methodName, Class<?>[] parameterTypes,
                                      Object instance, Object[] parameters, int scope,
                                      ClassLoader classLoader) {
        Class<?> clazz;
        try {
            // With initialize true, the class's static initializers run on first load through the
            // given loader. Linkage errors are caught here as well, since the catch takes any
            // Throwable.
            clazz = Class.forName(className, true, classLoader);
        } catch (Throwable e) {
            LogUtils.w("ReflectUtils", "fail to invoke method " + methodName + " of " + className
                    + " because " + e.getMessage() + " cause:" + e.getCause());
            return null;
        }

        Method method;
        try {
            // When findMethod finds nothing it logs and returns null. setAccessible then throws,
            // which lands in the catch-all and gives a null return.
            method = findMethod(clazz, methodName, parameterTypes, scope);
            method.setAccessible(true);
            return method.invoke(instance, parameters);
        } catch (InvocationTargetException e) {
            LogUtils.w("ReflectUtils", "fail to invoke method " + methodName + " of " + clazz
                    + " with scope " + scope + " because " + e.getMessage() + " cause:" + e.getCause()
                    + " target message:" + e.getTargetException().getMessage() + " target cause:" +
                    e.getTargetException().getCause());
        } catch (Throwable e) {
            LogUtils.w("ReflectUtils", "fail to invoke method " + methodName + " of " + clazz
                    + " with scope " + scope + " because " + e.getMessage() + " cause:" + e.getCause());
        }

        return null;
    }

    /**
     * Returns true only after the assignment succeeds; a failure to load the class, find the field
     * or assign the value each logs and returns false. A null from findField makes setAccessible
     * throw into the catch. For a static field, instance is ignored.
     */
    public static boolean setFieldValue(String className, String fieldName, Object instance,
                                        Object fieldValue, int scope, ClassLoader classLoader) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className, true, classLoader);
        } catch (Throwable e) {
            LogUtils.w("ReflectUtils", "fail to set field " + fieldName + " of " + className
                    + " because " + e.getMessage() + " cause:" + e.getCause());
            return false;
        }

        try {
            Field field = findField(clazz, fieldName, scope);
            field.setAccessible(true);
            field.set(instance, fieldValue);
            return true;
        } catch (Throwable e) {
            LogUtils.w("ReflectUtils", "fail to set field " + fieldName + " of " + clazz
                    + " with " + instance + " and scope " + scope + " because " + e.getMessage()
                    + " cause:" + e.getCause());
        }
        return false;
    }

    /**
     * Takes a Class that is already loaded, so no loading or initialization happens. Returns null
     * both on failure and when the field actually holds null. A primitive field's value comes back
     * boxed.
     */
    public static Object getFieldValue(Class<?> clazz, String fieldName, Object instance, int scope) {
        Object ret = null;
        try {
            Field field = findField(clazz, fieldName, scope);
            field.setAccessible(true);
            ret = field.get(instance);
        } catch (Throwable e) {
            LogUtils.w("ReflectUtils", "fail to get " + fieldName + " of " + clazz
                    + " with " + instance + " and scope " + scope + " because " + e.getMessage()
                    + " cause:" + e.getCause());
        }
        return ret;
    }

    // scope 1: public members (including inherited), scope 2: members declared by the class itself
    public static Field findField(Class<?> clazz, String fieldName, int scope) {
        Field field = null;
        try {
            if (scope == 1) {
                field = clazz.getField(fieldName);
            } else if (scope == 2) {
                field = clazz.getDeclaredField(fieldName);
            } else {
                LogUtils.e("ReflectUtils", "fail to get field because no defined scope " + scope);
            }

        } catch (Throwable e) {
            LogUtils.w("ReflectUtils", "fail to get field " + fieldName + " of " + clazz
                    + " with scope " + scope + " because " + e.getMessage() + " cause:"
                    + e.getCause());
        }

        return field;
    }

    /**
     * Uses the same scope values as findField. The parameterTypes must equal the declared
     * parameter classes exactly, and null counts as no parameters.
     */
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes, int scope) {
        Method method = null;
        try {
            if (scope == 1) {
                method = clazz.getMethod(methodName, parameterTypes);
            } else if (scope == 2) {
                method = clazz.getDeclaredMethod(methodName, parameterTypes);
            } else {
                LogUtils.e("ReflectUtils", "fail to get method because no defined scope " + scope);
            }

        } catch (Throwable e) {
            LogUtils.w("ReflectUtils", "fail to get method " + methodName + " of " + clazz
                    + " with scope " + scope + " because " + e.getMessage() + " cause:" + e.getCause());
        }

        return method;
    }
}
