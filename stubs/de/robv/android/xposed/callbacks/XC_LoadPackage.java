/* Stand-in for the Xposed framework's XC_LoadPackage: what the host tells a module about a loaded package. */
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    public static final class LoadPackageParam {
        public String packageName, processName;
        public ClassLoader classLoader;
    }
}
