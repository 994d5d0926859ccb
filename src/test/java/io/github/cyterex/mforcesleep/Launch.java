/*
 * The start: under Robolectric, boots the stand-in phone with the given PowerKeeper log, battery
 * history and foreignSim, opens MainActivity and prints its screen; then each step taps a button
 * (status, enter, exit) as a user would, or runs a command in the phone's root shell. A plain
 * `mvn test` skips it; README.md gives its command.
 */
package io.github.cyterex.mforcesleep;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.util.Map;

import phone.Phone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    static final Map<String, String> BUTTONS = Map.of("status", "手动刷新", "enter", "立即进入小米睡眠", "exit", "手动恢复正常状态");

    @Test
    public void start() throws Throwable {
        try (Phone ignored = new Phone(Path.of(System.getProperty("log")), Path.of(System.getProperty("battery")),
                Integer.parseInt(System.getProperty("foreignSim", "0")), true)) {
            MainActivity activity = open();
            System.out.println(settle(activity));
            for (String step : System.getProperty("steps", "").split(";")) {
                if (step.isBlank()) continue;
                System.out.println("> " + step);
                if (BUTTONS.containsKey(step)) System.out.println(tap(activity, step) ? settle(activity) : "(" + BUTTONS.get(step) + " is not shown or not enabled)");
                else System.out.print(su(step));
            }
        }
    }

    /** Creates, starts and resumes MainActivity, as Android does when the user opens it. */
    static MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** What a command prints in the phone's root shell, as MainActivity runs it. */
    static String su(String command) throws java.io.IOException {
        return new String(new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start().getInputStream().readAllBytes(), UTF_8);
    }

    /** Taps the step's button if it is shown and enabled. */
    static boolean tap(MainActivity activity, String step) {
        View button = find(activity.getWindow().getDecorView(), BUTTONS.get(step));
        return button.isShown() && button.isEnabled() && button.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits until the worker has reported back (手动刷新 enabled again) and gives the screen. */
    static String settle(MainActivity activity) throws InterruptedException {
        View refresh = find(activity.getWindow().getDecorView(), BUTTONS.get("status"));
        for (long until = System.currentTimeMillis() + 20000; !refresh.isEnabled(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > until) throw new AssertionError("the worker did not report back");
            shadowOf(activity.getMainLooper()).idle();
        }
        return screen(activity);
    }

    static String screen(MainActivity activity) { return texts(activity.findViewById(android.R.id.content), new StringBuilder()).toString(); }

    /** Each shown text in order; a button in brackets, marked when disabled. */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof Button) out.append('[').append(((Button) view).getText()).append(view.isEnabled() ? "]\n" : "] (disabled)\n");
        else if (view instanceof TextView && ((TextView) view).length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
