/*
 * Adds enter, exit and status commands for a phone sleep controller to the dump call of one
 * service in the com.miui.powerkeeper main process. A dump hook reads any argument starting with
 * "--mfs-", answers status directly, and posts enter or exit work onto the controller's own
 * Handler. That work calls the handler's handleMessage synchronously. Meanwhile a thread-local
 * flag makes hasTimeToSleep return true and mForceSleep is held true. The shared volatile fields
 * busy and last carry the outcome back to later status calls.
 */
package io.github.cyterex.mforcesleep;

import android.os.Handler;
import android.os.Message;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/** PowerKeeper 进程内状态机注册 dump 命令并执行小米睡眠动作。 */
public class SleepHook implements IXposedHookLoadPackage {
    private static final String BASE = "com.miui.powerkeeper.statemachine.";
    /**
     * Set only inside execute, on the handler thread. The hasTimeToSleep hook therefore forces
     * true only for calls made during that synchronous sequence on that thread.
     */
    private static final ThreadLocal<Boolean> manual = new ThreadLocal<>();
    /**
     * Written on the dump thread and cleared on the handler thread, hence volatile. It stays true
     * from posting until execute's finally, so a second enter or exit gets BUSY instead of
     * queueing. The dump hook is synchronized, so two dumps at once can't both pass the check.
     */
    private static volatile boolean busy;
    /**
     * Outcome text of the most recent attempt, reported by --mfs-status. It is replaced on every
     * run or failure.
     */
    private static volatile String last = "尚未执行";

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) throws Throwable {
        // Secondary processes of the package are skipped, so hooks exist only in the process named
        // after the package.
        if (!param.packageName.equals("com.miui.powerkeeper")
            || !param.processName.equals(param.packageName)) {
            return;
        }
        Class<?> controller = XposedHelpers.findClass(BASE + "PhoneSleepModeController", param.classLoader);
        Class<?> manager = XposedHelpers.findClass(BASE + "SleepModeControllerNew", param.classLoader);

        XposedHelpers.findAndHookMethod(controller, "hasTimeToSleep", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam hook) {
                // With the flag unset, the original method runs and decides normally.
                if (Boolean.TRUE.equals(manual.get())) hook.setResult(true);
            }
        });

        XposedHelpers.findAndHookMethod(BASE + "PowerStateMachineService", param.classLoader, "dump",
            FileDescriptor.class, PrintWriter.class, String[].class, new XC_MethodHook() {
                @Override
                protected synchronized void beforeHookedMethod(MethodHookParam hook) {
                    String[] args = (String[]) hook.args[2];
                    String command = null;
                    // The last matching argument wins, so "--mfs-status --mfs-enter" is treated as
                    // enter. A dump with no such argument falls through to the original output.
                    if (args != null) for (String arg : args) if (arg.startsWith("--mfs-")) command = arg;
                    if (command == null) return;
                    PrintWriter out = (PrintWriter) hook.args[1];
                    // Setting a null result suppresses the original dump, so the writer carries
                    // only MFS lines.
                    hook.setResult(null);
                    try {
                        Object sleep = XposedHelpers.callStaticMethod(manager, "getInstance");
                        // The hasTimeToSleep hook and the fields read below belong to that
                        // controller class, so any other singleton type is refused.
                        if (sleep == null || !controller.isInstance(sleep)) {
                            out.println("MFS ERROR: 未找到受支持的手机睡眠控制器");
                            return;
                        }
                        if (command.equals("--mfs-status")) {
                            out.println("MFS hook=ready asleep=" + XposedHelpers.callMethod(sleep, "isInSleep")
                                + " busy=" + busy);
                            out.println("last=" + last);
                            out.println("SleepState=" + XposedHelpers.getObjectField(sleep, "mSleepState"));
                            return;
                        }
                        if (!command.equals("--mfs-enter") && !command.equals("--mfs-exit")) {
                            out.println("MFS ERROR: 未知命令");
                            return;
                        }
                        if (busy) {
                            out.println("MFS BUSY");
                            return;
                        }
                        boolean enter = command.equals("--mfs-enter");
                        // Posting to the controller's own handler runs the change on the thread
                        // that processes its other messages. The caller only sees QUEUED and must
                        // query status for the result.
                        Handler handler = (Handler) XposedHelpers.getObjectField(sleep, "mHandler");
                        busy = true;
                        // If post returns false, busy is reset here because execute will never run
                        // to clear it.
                        if (!handler.post(() -> execute(sleep, handler, enter))) {
                            busy = false;
                            throw new IllegalStateException("Handler 已退出");
                        }
                        out.println("MFS QUEUED " + (enter ? "enter" : "exit"));
                    } catch (Throwable error) {
                        last = "失败: " + error;
                        out.println("MFS ERROR " + error);
                        XposedBridge.log(error);
                    }
                }
            });
        XposedBridge.log("mForceSleep: PowerKeeper hooks installed");
    }

    private static void execute(Object sleep, Handler handler, boolean enter) {
        // Saved so the finally block restores the original flag on every path, including the early
        // return and exceptions.
        boolean forcedValue = XposedHelpers.getBooleanField(sleep, "mForceSleep");
        try {
            // Entering while already asleep returns early, but finally still clears manual,
            // restores the flag and resets busy.
            if (enter && Boolean.TRUE.equals(XposedHelpers.callMethod(sleep, "isInSleep"))) {
                last = "已处于小米睡眠"; return;
            }
            if (enter) {
                manual.set(true);
                XposedHelpers.setBooleanField(sleep, "mForceSleep", true);
                // Message codes are the ones PowerKeeper's controller handler dispatches on
                Message message = Message.obtain();
                message.what = 6;
                message.arg1 = 1048576;
                message.arg2 = -1;
                // Calling handleMessage directly, not sending the message, keeps both steps
                // synchronous while the manual flag and forced field are set.
                handler.handleMessage(message);
                message.recycle();
                message = Message.obtain();
                message.what = 9;
                handler.handleMessage(message);
                message.recycle();
            } else {
                Message message = Message.obtain();
                message.what = 7;
                handler.handleMessage(message);
                message.recycle();
            }
            // Success is judged only by isInSleep after the messages, e.g. exit with asleep still
            // true is recorded as failed recovery.
            boolean asleep = Boolean.TRUE.equals(XposedHelpers.callMethod(sleep, "isInSleep"));
            last = enter ? (asleep ? "已进入小米睡眠" : "未进入睡眠，请检查系统状态")
                         : (asleep ? "恢复失败" : "已执行原生恢复");
        } catch (Throwable error) {
            last = "执行失败: " + error;
            XposedBridge.log(error);
        } finally {
            manual.remove();
            XposedHelpers.setBooleanField(sleep, "mForceSleep", forcedValue);
            busy = false;
        }
    }
}
