/* Stand-in for the Xposed framework's XposedHelpers: reflection on the host's real objects, and hooks. */
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
    public static Class<?> findClass(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            // The Xposed framework's findClass throws its own ClassNotFoundError, an Error, where
            // this stub throws IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /** The last item is the callback; the ones before it are the parameter types. */
    public static void findAndHookMethod(Class<?> type, String name, Object... typesAndCallback) {
        Class<?>[] types = Arrays.copyOf(typesAndCallback, typesAndCallback.length - 1, Class[].class);
        try {
            XposedBridge.hook(type.getDeclaredMethod(name, types), (XC_MethodHook) typesAndCallback[types.length]);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void findAndHookMethod(String className, ClassLoader loader, String name, Object... typesAndCallback) {
        findAndHookMethod(findClass(className, loader), name, typesAndCallback);
    }

    public static Object callStaticMethod(Class<?> type, String name, Object... args) { return call(type, null, name, args); }
    public static Object callMethod(Object object, String name, Object... args) { return call(object.getClass(), object, name, args); }

    /** Through the bridge, so that a hooked method runs its hooks as on the phone. */
    private static Object call(Class<?> type, Object object, String name, Object[] args) {
        // Takes the first method with this name and argument count, searching upward from the
        // class. The framework picks the best match by argument types, and it wraps a throwing
        // call in InvocationTargetError where this stub rethrows it or wraps it in
        // IllegalStateException.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        return XposedBridge.invokeHooked(m, object, args);
                    } catch (RuntimeException | Error e) {
                        throw e;
                    } catch (Throwable e) {
                        throw new IllegalStateException(e);
                    }
                }
        throw new IllegalArgumentException("no method " + type.getName() + "#" + name);
    }

    private static Field field(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // looked for in the superclass next
            }
        throw new IllegalArgumentException("no field " + name);
    }

    public static Object getObjectField(Object object, String name) {
        try {
            return field(object, name).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean getBooleanField(Object object, String name) { return (Boolean) getObjectField(object, name); }

    public static void setBooleanField(Object object, String name, boolean value) {
        try {
            field(object, name).setBoolean(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
