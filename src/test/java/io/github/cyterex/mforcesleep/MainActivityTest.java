package io.github.cyterex.mforcesleep;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import phone.Phone;

import static io.github.cyterex.mforcesleep.HistoryTest.at;
import static io.github.cyterex.mforcesleep.HistoryTest.line;
import static io.github.cyterex.mforcesleep.Launch.*;
import static io.github.cyterex.mforcesleep.SleepHookTest.DUMP;
import static io.github.cyterex.mforcesleep.SleepHookTest.settled;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Phone phone;

    void boot(String log, String battery, boolean module) throws Throwable {
        phone = new Phone(Files.writeString(folder.newFile().toPath(), log), Files.writeString(folder.newFile().toPath(), battery), 2, module);
    }

    @After
    public void close() throws Exception { if (phone != null) phone.close(); }

    @Test
    public void openAndRefreshShowThePhoneAndItsNewSessions() throws Throwable {
        boot(line(10, "apply", 1) + line(50, "restore", 1), "", true);
        MainActivity activity = open();
        String screen = settle(activity);
        assertTrue(screen, screen.contains("当前未进入睡眠\n") && screen.contains("foreignSim=2\n") && screen.contains("[立即进入小米睡眠]\n"));
        assertFalse(screen, screen.contains("手动恢复正常状态") || screen.contains("读取未完成"));
        // The battery text is empty, so the one session has no levels and none counts.
        assertTrue(screen, screen.contains("共 1 次睡眠  ·  0 次计入耗电") && screen.contains("电量未知"));

        // Enter and exit go straight to the dump command, not through the UI. settled waits for
        // each to finish, so the refresh then finds a second session in the log.
        su(DUMP + "--mfs-enter");
        settled();
        su(DUMP + "--mfs-exit");
        settled();
        assertTrue(tap(activity, "status"));
        assertTrue(settle(activity).contains("共 2 次睡眠"));

        MainActivity second = open();
        screen = screen(second);
        // Read right after open, before this activity's worker has reported, and the count is
        // already 2.
        assertTrue(screen, screen.contains("正在确认状态…\n") && screen.contains("共 2 次睡眠"));
        // Lets the second worker report before the phone is closed.
        settle(second);
    }

    @Test
    public void enterThenExit() throws Throwable {
        boot("", "", true);
        MainActivity activity = open();
        assertTrue(settle(activity).contains("暂无完整睡眠记录"));
        assertTrue(tap(activity, "enter"));
        String screen = settle(activity);
        assertTrue(screen, screen.contains("睡眠策略生效中\n") && screen.contains("[手动恢复正常状态]\n"));
        assertFalse(screen, screen.contains("立即进入小米睡眠") || screen.contains("操作未确认"));
        assertTrue(tap(activity, "exit"));
        screen = settle(activity);
        assertTrue(screen, screen.contains("当前未进入睡眠\n") && screen.contains("共 1 次睡眠"));
    }

    @Test
    public void historyShowsDrainChargingAndUnknownWithTotals() throws Throwable {
        boot(line(10, "apply", 1) + line(50, "restore", 1) + line(70, "apply", 2) + line(90, "restore", 2)
                + line(180, "apply", 3) + line(200, "restore", 3),
                "9,h,0:TIME:" + at(0) + "\n9,h,0,Bl=90,Bp=n\n9,h,1800000,Bl=85\n9,h,1800000,Bl=80\n9,h,1200000,Bp=c\n9,h,1200000,Bl=82\n", true);
        String screen = settle(open());
        // Only session 10–50 counts, 90→85, giving 5%. The total duration is 40 + 20 + 20 minutes,
        // or 1 h 20 min.
        assertTrue(screen, screen.contains("累计耗电\n5%\n总时长\n1小时20分\n共 3 次睡眠  ·  1 次计入耗电\n"));
        // Newest first. Session 180–200 lies after the last battery record, session 70–90 contains
        // the plug, and session 10–50 drains.
        assertTrue(screen, screen.contains("20分0秒\n01/01  03:00:00 – 03:20:00\n电量未知\n不计入\n"
                + "20分0秒\n01/01  01:10:00 – 01:30:00\n充电期间\n80% → 80%\n"
                + "40分0秒\n01/01  00:10:00 – 00:50:00\n耗电 5%\n90% → 85%\n"));
    }

    @Test
    public void noPhoneOrNoModuleIsNotReady() throws Throwable {
        MainActivity activity = open();
        // No phone is booted yet, so no read succeeds.
        String screen = settle(activity);
        assertTrue(screen, screen.contains("模块未就绪\n") && screen.contains("读取未完成，请检查 Root 授权和系统服务"));
        boot("", "", false);
        assertTrue(tap(activity, "status"));
        // A phone without the module answers reads, so only the not-ready line remains.
        screen = settle(activity);
        assertTrue(screen, screen.contains("模块未就绪\n") && !screen.contains("读取未完成"));
    }
}
