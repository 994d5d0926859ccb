package io.github.cyterex.mforcesleep;

import android.os.Handler;

import com.miui.powerkeeper.statemachine.SleepModeControllerNew;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import phone.Phone;

import static io.github.cyterex.mforcesleep.Launch.su;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SleepHookTest {
    /**
     * Ends in a space so an argument can be appended.
     */
    static final String DUMP = "dumpsys activity service com.miui.powerkeeper/.statemachine.PowerStateMachineService ";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Phone phone;

    Phone boot(boolean module) throws Throwable {
        // The controller's own index starts from zero regardless of this line, so the next apply
        // is logged as index=1.
        Path log = Files.writeString(folder.newFile().toPath(), "2026-01-01T00:00 - applySleepConfig index=7\n");
        return phone = new Phone(log, folder.newFile().toPath(), 3, module);
    }

    /**
     * Every test boots, so phone is set here.
     */
    @After
    public void close() throws Exception { phone.close(); }

    /** Status once the queued work has run. */
    static String settled() throws Exception {
        String status;
        while (!(status = su(DUMP + "--mfs-status")).contains("busy=false")) Thread.sleep(50);
        return status;
    }

    @Test
    public void statusEnterAndExitWorkThroughPowerKeepersHandler() throws Throwable {
        boot(true);
        String status = su(DUMP + "--mfs-status");
        assertTrue(status, status.startsWith("MFS hook=ready asleep=false busy=false\nlast="));
        assertTrue(status, status.contains("\nSleepState={foreignSim=3}"));

        // The reply comes at once, before the handler runs the work.
        assertEquals("MFS QUEUED enter\n", su(DUMP + "--mfs-enter"));
        status = settled();
        assertTrue(status, status.contains("asleep=true") && status.contains("last=已进入小米睡眠"));
        // Sleep was reached while mForceSleep stayed false.
        assertFalse(XposedHelpers.getBooleanField(SleepModeControllerNew.getInstance(), "mForceSleep"));
        // A bare dump prints the log, which now holds the new apply.
        assertTrue(su(DUMP).contains(" - applySleepConfig index=1\n"));

        assertEquals("MFS QUEUED exit\n", su(DUMP + "--mfs-exit"));
        status = settled();
        assertTrue(status, status.contains("asleep=false") && status.contains("last=已执行原生恢复"));
        assertTrue(su(DUMP).contains(" - restoreSleepConfig index=1\n"));
    }

    @Test
    public void dumpWithoutMfsArgumentPrintsPowerKeepersLog() throws Throwable {
        boot(true);
        assertEquals("2026-01-01T00:00 - applySleepConfig index=7\n", su(DUMP + "-a"));
    }

    @Test
    public void errorsUnknownBusyAndQuitHandler() throws Throwable {
        boot(true);
        assertEquals("MFS ERROR: 未知命令\n", su(DUMP + "--mfs-bogus"));

        Handler handler = (Handler) XposedHelpers.getObjectField(SleepModeControllerNew.getInstance(), "mHandler");
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the handler, so the queued enter cannot run.
        handler.post(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        assertEquals("MFS QUEUED enter\n", su(DUMP + "--mfs-enter"));
        // While the enter is still pending, a second operation is refused.
        assertEquals("MFS BUSY\n", su(DUMP + "--mfs-exit"));
        hold.countDown();
        settled();

        // With the looper gone, the enter fails, and the status shows busy cleared with the
        // failure recorded.
        handler.getLooper().quit();
        assertTrue(su(DUMP + "--mfs-enter").startsWith("MFS ERROR java.lang.IllegalStateException: Handler 已退出"));
        assertTrue(su(DUMP + "--mfs-status").contains("busy=false\nlast=失败: "));
    }

    @Test
    public void secondaryProcessInstallsNoHook() throws Throwable {
        boot(false);
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = "com.miui.powerkeeper";
        // Not the main process name.
        param.processName = "com.miui.powerkeeper:remote";
        param.classLoader = getClass().getClassLoader();
        new SleepHook().handleLoadPackage(param);
        // boot(false) installed no hook, and this call adds none, so the dump prints only the log.
        assertFalse(su(DUMP + "--mfs-status").contains("MFS"));
    }
}
