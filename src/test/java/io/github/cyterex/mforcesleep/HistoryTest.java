/*
 * Unit tests for History, which pairs PowerKeeper apply and restore log lines into sessions keyed
 * by start time, fills their battery levels from batterystats checkin text, and saves and loads
 * them as comma-separated rows. The static helpers are shared with MainActivityTest. line builds a
 * log line at a minute offset. at gives the epoch milliseconds History is expected to derive for
 * that minute. scanned passes the battery text to History only when scan returns true.
 */
package io.github.cyterex.mforcesleep;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.ZoneId;

import static org.junit.Assert.*;

public class HistoryTest {
    /**
     * Seconds are zero, so LocalDateTime.toString writes minutes only, and line(10, "apply", 1)
     * gives the base date with time 00:10 followed by " - applySleepConfig index=1".
     */
    static final LocalDateTime BASE = LocalDateTime.of(2026, 1, 1, 0, 0);

    /** A PowerKeeper log line, minute minutes after BASE. */
    static String line(int minute, String kind, int index) {
        return BASE.plusMinutes(minute) + " - " + kind + "SleepConfig index=" + index + "\n";
    }

    /**
     * Converts in the system default zone, so these tests expect History to read log times in that
     * same zone.
     */
    static long at(int minute) { return BASE.plusMinutes(minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

    static History scanned(String log, String battery) throws Exception {
        History history = new History();
        if (history.scan(log)) history.battery(new BufferedReader(new StringReader(battery)));
        return history;
    }

    @Test
    public void scanPairsAnApplyWithTheRestoreOfItsIndex() throws Exception {
        // Only index 1 yields a row. Index 2 is restored under index 3. Apply 3 is followed by
        // apply 4 before restore 3. Restore 5 is stamped ten minutes before its apply.
        History history = scanned(line(0, "apply", 1) + line(10, "restore", 1)
                + line(20, "apply", 2) + line(30, "restore", 3)
                + line(40, "apply", 3) + line(41, "apply", 4) + line(50, "restore", 3)
                + line(70, "apply", 5) + line(60, "restore", 5), "");
        assertEquals(1, history.rows.size());
        // Rows are keyed by start millis; the pair spans 10 minutes, that is 600000 ms.
        assertEquals(at(10) - at(0), history.rows.get(at(0)).end - history.rows.get(at(0)).start);

        StringBuilder log = new StringBuilder();
        // Twelve five-minute sessions start at minutes 0, 10, …, 110.
        for (int i = 0; i < 12; i++) log.append(line(i * 10, "apply", i)).append(line(i * 10 + 5, "restore", i));
        history = scanned(log.toString(), "");
        // Only ten are kept, and firstKey is minute 110 while lastKey is minute 20. Rows are
        // therefore ordered newest first, and the two oldest sessions are dropped.
        assertEquals(10, history.rows.size());
        assertEquals(at(110), (long) history.rows.firstKey());
        assertEquals(at(20), (long) history.rows.lastKey());
    }

    @Test
    public void loadSkipsMalformedLinesAndSaveRoundTrips() {
        History history = new History();
        history.load("1000,2000,80,75,false\nbroken\n3000,4000,80,75,true\n5000,6000,70,75,false\n");
        // The "broken" line is gone and save writes newest first.
        assertEquals("5000,6000,70,75,false\n3000,4000,80,75,true\n1000,2000,80,75,false\n", history.save());
        assertTrue(history.rows.get(1000L).counted());
        // Not counted: the last field of this row is true.
        assertFalse(history.rows.get(3000L).counted());
        // Not counted: the level rises from 70 to 75.
        assertFalse(history.rows.get(5000L).counted());
    }

    @Test
    public void batteryFillsLevelsAndPluggedFromTheRowsSpanningEachSession() throws Exception {
        History history = scanned(line(10, "apply", 1) + line(50, "restore", 1) + line(70, "apply", 2) + line(90, "restore", 2),
                "9,h,0:TIME:" + at(0) + "\n9,h,0,Bl=90,Bp=n\n9,h,1800000,Bl=85\n9,h,1800000,Bl=80\n"
                + "9,h,1200000,Bp=c\n9,h,1200000,Bl=82\n");
        // Battery records accumulate their deltas from the TIME base: 90 at minute 0, 85 at 30, 80
        // at 60, plugging at 80 and 82 at 100. Session 10–50 takes 90 and 85 with no plug. Session
        // 70–90 takes 80 and 80 and is flagged because the plug at minute 80 falls inside it.
        assertEquals(at(70) + "," + at(90) + ",80,80,true\n" + at(10) + "," + at(50) + ",90,85,false\n", history.save());
    }

    @Test
    public void batteryDropsHalfFilledSessionsOnResetClockJumpAndEndOfStream() throws Exception {
        History history = scanned(line(5, "apply", 1) + line(15, "restore", 1) + line(25, "apply", 2) + line(35, "restore", 2)
                + line(45, "apply", 3) + line(65, "restore", 3) + line(75, "apply", 4) + line(100, "restore", 4),
                "9,h,0:TIME:" + at(0) + "\n9,h,0,Bl=90,Bp=n\n9,h,600000,Bl=88\n9,h,0:RESET:TIME:" + at(20)
                + "\n9,h,600000,Bl=70\n9,h,600000,Bp=n\n9,h,600000,Bl=69\n9,h,60000:TIME:" + at(60)
                + "\n9,h,600000,Bl=68\n9,h,600000,Bl=67\n");
        assertEquals(4, history.rows.size());
        // encode is the failure message, so a failing row is printed in saved form.
        for (History.Session s : history.rows.values()) assertEquals(s.encode(), -1, s.from);
    }

    @Test
    public void foreignSimIsReadFromTheSleepStateLine() {
        // The value is read only from the SleepState line.
        assertEquals("2", History.foreignSim("MFS hook=ready\nSleepState={mode=1, foreignSim=2}\n"));
        // A foreignSim outside that line gives the dash.
        assertEquals("—", History.foreignSim("foreignSim=2\nSleepState={}\n"));
    }
}
