/* Stand-in for the Xposed framework's XC_MethodHook: a callback that XposedBridge runs before a hooked method. */
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        Object result;
        boolean returnEarly;

        /** Skips the hooked method, which then returns this value. */
        public void setResult(Object result) {
            this.result = result;
            returnEarly = true;
        }
    }
}
