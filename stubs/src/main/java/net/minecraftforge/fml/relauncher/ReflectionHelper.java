// Stand-in for Forge 1.8.9's net.minecraftforge.fml.relauncher.ReflectionHelper: finds, reads and writes private fields and finds methods, trying each given name in turn.
package net.minecraftforge.fml.relauncher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ReflectionHelper {
    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(String[] fieldNames, Exception cause) {
            super("None of the fields " + Arrays.toString(fieldNames) + " exists", cause);
        }
    }

    public static Field findField(Class<?> clazz, String... fieldNames) {
        Exception failure = null;
        for (String name : fieldNames) {
            try {
                Field f = clazz.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Exception e) {
                failure = e;
            }
        }
        throw new UnableToFindFieldException(fieldNames, failure);
    }

    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> classToAccess, E instance, String... fieldNames) {
        // A missing field escapes as UnableToFindFieldException and a refused read as a plain
        // RuntimeException, unlike Forge, which wraps every failure in
        // UnableToAccessFieldException; setPrivateValue below acts alike.
        try {
            return (T) findField(classToAccess, fieldNames).get(instance);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T, E> void setPrivateValue(Class<? super T> classToAccess, T instance, E value, String... fieldNames) {
        try {
            findField(classToAccess, fieldNames).set(instance, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static <E> Method findMethod(Class<? super E> clazz, E instance, String[] methodNames, Class<?>... methodTypes) {
        Exception failure = null;
        for (String name : methodNames) {
            try {
                Method m = clazz.getDeclaredMethod(name, methodTypes);
                m.setAccessible(true);
                return m;
            } catch (Exception e) {
                failure = e;
            }
        }
        // Forge throws UnableToFindMethodException here instead.
        throw new RuntimeException("None of the methods " + Arrays.toString(methodNames) + " exists", failure);
    }
}
