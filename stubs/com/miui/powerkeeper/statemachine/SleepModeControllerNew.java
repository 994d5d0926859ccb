/* Stand-in for PowerKeeper's SleepModeControllerNew: the one sleep controller of the phone. */
package com.miui.powerkeeper.statemachine;

public class SleepModeControllerNew {
    static SleepModeControllerNew instance;

    public static SleepModeControllerNew getInstance() { return instance; }
}
