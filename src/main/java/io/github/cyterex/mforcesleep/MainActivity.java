/*
 * Drives a root-only control screen for a system power-state service: every query and command runs
 * as a `dumpsys` call through `su`, and the text it prints is searched for status markers. Each
 * button and each resume funnel into `run`, which does the shell work on one background thread and
 * then hands the results back to the UI thread. That worker reads a `History` from preferences,
 * may rescan it from service logs and battery history, and saves it back. The three flags
 * `running`, `resumed` and `refreshPending` make sure only one worker runs at a time and that
 * results are dropped once the screen is paused.
 */
package io.github.cyterex.mforcesleep;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * The trailing space lets callers append either a `--mfs-…` argument or a shell pipe straight
     * onto the same command.
     */
    private static final String DUMP = "dumpsys activity service com.miui.powerkeeper/.statemachine.PowerStateMachineService ";
    private static final int INK = 0xff12243b, SUB = 0xff475d77, GREEN = 0xff006c54, ALERT = 0xffa54212;
    private TextView state, details, elapsed, total, summary, sim; private Button enter, exit, refresh; private LinearLayout list;
    /**
     * `displayedRows` keeps the saved form of the history last drawn, so `render` can skip
     * rebuilding rows that have not changed.
     */
    private boolean running, resumed, refreshPending; private String displayedRows;

    /**
     * The last persisted history is drawn at once, before any root command has run, so the list is
     * never blank while the first check is pending.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(0xffeff3f8);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(16), dp(18), dp(16), dp(30)); scroll.addView(page);
        label(page, "mForceSleep", 27, INK); LinearLayout head = box(page, INK); state = label(head, "正在检查模块…", 22, 0xffffffff); details = label(head, "", 14, 0xffd2e2f7); refresh = button(head, "手动刷新", "status"); refresh.setTextColor(0xffc4e0ff); refresh.setBackgroundColor(0xff25425f); refresh.setTextSize(15); sim = label(head, "foreignSim=—", 17, 0xffffffff);
        LinearLayout act = box(page, 0xffffffff); enter = button(act, "立即进入小米睡眠", "enter"); primary(enter, 0xff1557d6); exit = button(act, "手动恢复正常状态", "exit"); primary(exit, ALERT); exit.setVisibility(View.GONE); label(act, "会息屏，可能断网并暂停定位。亮屏后由系统恢复。", 13, SUB);
        LinearLayout hist = box(page, 0xffffffff); strong(label(hist, "最近 10 次睡眠", 19, INK)); LinearLayout tot = box(hist, 0xffedf5ff); tot.setOrientation(LinearLayout.HORIZONTAL); LinearLayout c1 = column(tot); label(c1, "累计耗电", 13, SUB); total = strong(label(c1, "—", 26, 0xff124992)); LinearLayout c2 = column(tot); label(c2, "总时长", 13, SUB); elapsed = strong(label(c2, "—", 19, INK)); tot.setGravity(Gravity.CENTER_VERTICAL);
        summary = label(hist, "", 13, SUB); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); hist.addView(list); label(hist, "按 PowerKeeper 进入和恢复记录配对，含自动和手动睡眠。时长不代表 CPU 深睡时间。耗电按系统整数电量估算，充电、回升或数据不全的记录不计入累计。", 13, SUB);
        label(page, "已有可用 Hook 时只需授权 Root。请勿同时启用两个版本的模块。", 13, SUB); setContentView(scroll); render(cached()); }

    /**
     * Buttons stay disabled until a worker reports back; if one is already running, the check is
     * deferred through `refreshPending`, because `run` would otherwise return early and the screen
     * would stay disabled.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; exit.setVisibility(View.GONE); enter.setVisibility(View.VISIBLE); enter.setEnabled(false); enter.setAlpha(.45f); refresh.setEnabled(false); state.setText("正在确认状态…"); if (running) refreshPending = true; else run("resume"); }
    /**
     * Clearing `refreshPending` here stops a worker that finishes later from starting a fresh
     * check for a hidden screen.
     */
    @Override protected void onPause() { resumed = false; refreshPending = false; super.onPause(); }

    private LinearLayout box(LinearLayout parent, int color) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(color); bg.setCornerRadius(dp(18)); box.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(12); parent.addView(box, lp); return box;
    }
    private TextView label(LinearLayout parent, String text, int sp, int color) { TextView view = new TextView(this); view.setText(text); view.setTextColor(color); view.setTextSize(sp); view.setPadding(0, dp(3), 0, dp(3)); parent.addView(view); return view; }
    /**
     * All buttons go through `run`, so "status", "enter" and "exit" share its single-worker guard.
     */
    private Button button(LinearLayout parent, String text, String action) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setOnClickListener(v -> run(action)); parent.addView(b); return b; }
    /**
     * The tint list is cleared so the theme does not recolor the rounded ripple background set
     * below.
     */
    private void primary(Button b, int color) { b.setTextSize(19); strong(b); b.setTextColor(0xffffffff); b.setMinHeight(dp(56)); b.setBackgroundTintList(null); GradientDrawable d = new GradientDrawable(); d.setCornerRadius(dp(15)); d.setColor(ColorStateList.valueOf(color)); b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44ffffff), d, null)); b.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(58))); }
    private TextView strong(TextView view) { view.setTypeface(Typeface.DEFAULT_BOLD); return view; }
    /**
     * Zero width with weight 1 makes sibling columns split the row's width equally.
     */
    private LinearLayout column(LinearLayout parent) { LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); parent.addView(column, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); return column; }
    /**
     * With density 2.75, `dp(16)` gives `round(44.0)` = 44 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private boolean interactive() { return getSystemService(PowerManager.class).isInteractive(); }

    private void render(History history) {
        // Comparing the saved form avoids tearing down and rebuilding identical rows on every
        // refresh.
        String signature = history.save(); if (signature.equals(displayedRows)) return; displayedRows = signature; list.removeAllViews(); long range = 0; int dropTotal = 0, counted = 0;
        // A drop from 80% to 77% gives `percent` 3; only counted sessions add to `dropTotal`,
        // while `range` adds up every session's duration.
        for (History.Session s : history.rows.values()) { long ms = s.end - s.start; range += ms; int percent = s.from - s.to; if (s.counted()) { counted++; dropTotal += percent; }
            View rule = new View(this); rule.setBackgroundColor(0xffdce5ee); list.addView(rule, MATCH_PARENT, dp(1)); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(8), 0, dp(8)); list.addView(row);
            // A session that crosses midnight, such as 23:50 to 00:10, shows the date on its end
            // time as well.
            LinearLayout left = column(row); strong(label(left, duration(ms / 1000), 18, INK)); String ds = stamp(s.start, "yyyyMMdd"), de = stamp(s.end, "yyyyMMdd"); String endPattern = ds.equals(de) ? "HH:mm:ss" : "MM/dd HH:mm:ss"; label(left, stamp(s.start, "MM/dd  HH:mm:ss") + " – " + stamp(s.end, endPattern), 13, SUB);
            // The label is chosen in order: unknown battery first, then charging, then counted
            // drop, and otherwise the battery rose; a counted 0% is shown green.
            LinearLayout right = new LinearLayout(this); right.setOrientation(LinearLayout.VERTICAL); right.setGravity(Gravity.END); row.addView(right, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)); String text = !s.known() ? "电量未知" : s.plugged ? "充电期间" : s.counted() ? "耗电 " + percent + "%" : "电量回升"; int color = s.counted() ? (percent == 0 ? GREEN : ALERT) : SUB; strong(label(right, text, s.counted() ? 19 : 15, color)); label(right, s.known() ? s.from + "% → " + s.to + "%" : "不计入", 13, SUB); }
        // With no counted sessions the total shows "—" instead of 0%, so "no data" is not mistaken
        // for no drain.
        total.setText(counted == 0 ? "—" : dropTotal + "%"); elapsed.setText(history.rows.isEmpty() ? "—" : duration(range / 1000)); summary.setText(history.rows.isEmpty() ? "暂无完整睡眠记录" : "共 " + history.rows.size() + " 次睡眠  ·  " + counted + " 次计入耗电"); }

    private History cached() { History history = new History(); history.load(getPreferences(MODE_PRIVATE).getString("rows", "")); return history; }
    private static String stamp(long milliseconds, String pattern) { return Instant.ofEpochMilli(milliseconds).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern)); }
    /**
     * 3725 s gives "1小时2分" with seconds dropped; 125 s gives "2分5秒".
     */
    private static String duration(long seconds) { if (seconds == 0) return "不足 1 秒"; if (seconds >= 3600) return seconds / 3600 + "小时" + seconds / 60 % 60 + "分"; return (seconds >= 60 ? seconds / 60 + "分" : "") + seconds % 60 + "秒"; }

    private void run(String action) { if (running) return; boolean toggle = action.equals("enter") || action.equals("exit"); running = true; enter.setEnabled(false); exit.setEnabled(false); refresh.setEnabled(false); if (toggle) state.setText("正在切换…"); new Thread(() -> {
        String status = "", note = ""; History history = cached();
        // A resume waits 700 ms before querying. Any output from `id -u` other than "0" throws, so
        // the catch block sets the failure note.
        try { if (action.equals("resume")) Thread.sleep(700); if (!shell("id -u").trim().equals("0")) throw new IOException("未获得 Root 权限"); status = shell(DUMP + "--mfs-status");
            // A toggle is sent only when the hook is ready and not busy, and the current state
            // fits the request: exit only while asleep, enter only while awake. After 1200 ms the
            // status is queried again, and the note is set if the reply lacks the queued marker or
            // the new state does not match.
            if (toggle && status.contains("MFS hook=ready") && !status.contains("busy=true") && (action.equals("exit") == status.contains("asleep=true"))) { if (action.equals("enter")) shell("input keyevent " + KeyEvent.KEYCODE_SLEEP); String result = shell(DUMP + "--mfs-" + action); Thread.sleep(1200); status = shell(DUMP + "--mfs-status"); if (!result.contains("MFS QUEUED") || action.equals("enter") != status.contains("asleep=true")) note = "\n操作未确认，请刷新状态"; }
            // With the screen on but the status still asleep or busy, one more query is made; if
            // it throws, the empty status makes the UI report the module as not ready.
            if (interactive() && (status.contains("asleep=true") || status.contains("busy=true"))) { status = ""; /* a failed re-check leaves no status */ Thread.sleep(1200); status = shell(DUMP + "--mfs-status"); }
            // History is refreshed only when not entering sleep and the screen is on. Battery
            // history is streamed only if `scan` reports true, and `destroy` runs even if reading
            // throws. The result is saved under "rows", which `cached` reads back.
            if (!action.equals("enter") && interactive()) { if (history.scan(shell(DUMP + "| grep -E 'applySleepConfig|restoreSleepConfig' || true"))) { Process p = process("dumpsys batterystats --checkin --history | grep ',h,'"); try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) { history.battery(r); } finally { p.destroy(); } } getPreferences(MODE_PRIVATE).edit().putString("rows", history.save()).apply(); }
            } catch (Exception ignored) { note = "\n读取未完成，请检查 Root 授权和系统服务"; }
        // `running` is cleared before the `resumed` check so a later `onResume` can start a new
        // worker. A pending refresh discards this result and starts over.
        String shown = status, extra = note; runOnUiThread(() -> { if (isDestroyed()) return; running = false; if (!resumed) return; if (refreshPending) { refreshPending = false; run("resume"); return; }
            boolean hook = shown.contains("MFS hook=ready"), busy = shown.contains("busy=true"), asleep = shown.contains("asleep=true"); state.setText(!hook ? "模块未就绪" : busy ? "正在切换" : asleep ? "睡眠策略生效中" : "当前未进入睡眠");
            details.setText((hook ? "Root 已授权  ·  模块已加载" : "请核对 Root 和 LSPosed 作用域") + "  ·  " + stamp(System.currentTimeMillis(), "HH:mm:ss") + extra); String value = History.foreignSim(shown); sim.setText("foreignSim=" + value); sim.setTextColor(value.equals("0") ? 0xff85efc7 : value.equals("—") ? 0xffd2e2f7 : 0xffffb284); render(history);
            // The exit button appears only when the status is asleep, not busy, and the screen is
            // on.
            boolean asleepReady = hook && asleep && !busy && interactive(); enter.setVisibility(asleepReady ? View.GONE : View.VISIBLE); exit.setVisibility(asleepReady ? View.VISIBLE : View.GONE); enter.setEnabled(hook && !busy && !asleepReady); enter.setAlpha(enter.isEnabled() ? 1 : .45f); exit.setEnabled(asleepReady && !busy); refresh.setEnabled(true); }); }).start(); }

    /**
     * Error output is merged into standard output, so one read drains both streams and the process
     * cannot stall on an unread error pipe.
     */
    private Process process(String command) throws IOException { return new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start(); }
    /**
     * All output is read before `waitFor`, and a nonzero exit throws; this is why the `grep`
     * pipelines end with `|| true`, since an empty match must not count as a failure.
     */
    private String shell(String command) throws Exception { Process process = process(command); ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[4096]; try (InputStream in = process.getInputStream()) { for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n); } if (process.waitFor() != 0) throw new IOException("命令失败"); return out.toString("UTF-8"); }
}
