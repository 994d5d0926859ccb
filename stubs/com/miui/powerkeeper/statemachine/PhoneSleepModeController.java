/*
 * Stand-in for PowerKeeper's PhoneSleepModeController: its handler thread takes message 6 (is sleep
 * due?), 9 (apply the sleep config) and 7 (restore it), and writes PowerKeeper's log lines.
 */
package com.miui.powerkeeper.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import de.robv.android.xposed.XposedHelpers;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneSleepModeController extends SleepModeControllerNew {
    final List<String> log;
    public final HandlerThread thread = new HandlerThread("PowerKeeper");
    Handler mHandler;
    boolean mForceSleep;
    String mSleepState;
    private boolean sleep, due;
    private int index;

    public PhoneSleepModeController(List<String> log, int foreignSim) {
        this.log = new CopyOnWriteArrayList<>(log);
        mSleepState = "{foreignSim=" + foreignSim + "}";
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 6) due = (Boolean) XposedHelpers.callMethod(PhoneSleepModeController.this, "hasTimeToSleep");
                else if (message.what == 9 && due && !sleep) write("applySleepConfig index=" + ++index, true);
                else if (message.what == 7 && sleep) write("restoreSleepConfig index=" + index, false);
            }
        };
        instance = this;
    }

    private void write(String event, boolean sleep) {
        log.add(LocalDateTime.now() + " - " + event);
        this.sleep = sleep;
        due = false;
    }

    public boolean isInSleep() { return sleep; }

    /** No sleep window is due on this phone. */
    boolean hasTimeToSleep() { return false; }
}
