/*
 * Stand-in for the Xposed framework's XposedBridge. Hooks that XposedHelpers records are kept here;
 * XposedHelpers' calls go through invokeHooked, which runs a hooked method's callbacks first.
 */
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    static final Map<Method, List<XC_MethodHook>> hooks = new ConcurrentHashMap<>();

    public static void log(String text) { System.out.println("Xposed: " + text); }
    public static void log(Throwable error) { error.printStackTrace(); }

    static void hook(Method method, XC_MethodHook callback) {
        hooks.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** A new boot of the host: every hook goes. */
    public static void unhookAll() { hooks.clear(); }

    /** Runs the method's before-callbacks, then the method itself unless one of them set a result. */
    static Object invokeHooked(Method method, Object thisObject, Object... args) throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook callback : hooks.getOrDefault(method, List.of())) {
            callback.beforeHookedMethod(param);
            if (param.returnEarly) return param.result;
        }
        method.setAccessible(true);
        try {
            return method.invoke(thisObject, param.args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
