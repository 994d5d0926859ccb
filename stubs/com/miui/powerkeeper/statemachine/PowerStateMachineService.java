/* Stand-in for PowerKeeper's PowerStateMachineService: its dump prints PowerKeeper's log. */
package com.miui.powerkeeper.statemachine;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class PowerStateMachineService {
    protected void dump(FileDescriptor fd, PrintWriter out, String[] args) {
        for (String line : ((PhoneSleepModeController) SleepModeControllerNew.getInstance()).log) out.println(line);
    }
}
