/*
 * Builds a short history of sleep sessions, each an apply/restore pair taken from a log, and fills
 * in their battery levels by replaying a battery history stream. Sessions sit in rows keyed by
 * start time, and load and save round-trip them as five comma-separated fields per line. scan adds
 * new sessions and returns true while some still lack levels, which battery then tries to fill.
 */
package io.github.cyterex.mforcesleep;

import java.io.BufferedReader;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class History {
    /**
     * Group 1 is a local timestamp read in the system zone, group 2 the event kind, and group 3
     * the index that pairs an apply with its restore.
     */
    static final Pattern LOG =
            Pattern.compile("(\\d{4}-\\d\\d-\\d\\dT[0-9:.]+) - (apply|restore)SleepConfig index=(\\d+)");
    /**
     * Bp counts as plugged for any value other than "n".
     */
    static final Pattern FIELD = Pattern.compile(",(Bl|Bp)=([^,]+)");

    /**
     * Reverse key order makes iteration and save run newest first, so pollLastEntry drops the
     * oldest session.
     */
    final TreeMap<Long, Session> rows = new TreeMap<>(Collections.reverseOrder());

    void load(String saved) {
        for (String row : saved.split("\n")) {
            String[] p = row.split(",");
            // Blank or malformed lines are skipped; a non-numeric field still throws
            // NumberFormatException.
            if (p.length != 5) continue;
            Session s = new Session(Long.parseLong(p[0]), Long.parseLong(p[1]));
            s.from = Integer.parseInt(p[2]);
            s.to = Integer.parseInt(p[3]);
            s.plugged = Boolean.parseBoolean(p[4]);
            rows.put(s.start, s);
        }
    }

    String save() {
        StringBuilder b = new StringBuilder();
        for (Session s : rows.values()) b.append(s.encode()).append('\n');
        return b.toString();
    }

    // A session is an apply → restore pair bound by the same config index; pending charge is filled by battery().
    boolean scan(String log) {
        Matcher m = LOG.matcher(log);
        String pending = "";
        long pendingAt = 0;
        while (m.find()) {
            long at = LocalDateTime.parse(m.group(1)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            if (m.group(2).equals("apply")) {
                pending = m.group(3);
                pendingAt = at;
            } else {
                // Only the latest apply is pending: apply 3, apply 4, then restore 3 records
                // nothing.
                if (pendingAt > 0 && at > pendingAt && pending.equals(m.group(3)))
                    rows.putIfAbsent(pendingAt, new Session(pendingAt, at));
                pendingAt = 0;
            }
        }
        while (rows.size() > 10) rows.pollLastEntry();
        for (Session s : rows.values()) if (!s.known()) return true;
        return false;
    }

    // Replays the battery history: ",h," rows carry time deltas, ":TIME:" re-anchors them to the wall clock.
    // A session takes the level of the row spanning its start and of the row spanning its end; a reset or a
    // clock jump drops any half-filled session.
    void battery(BufferedReader in) throws IOException {
        ArrayList<Session> gap = new ArrayList<>();
        for (Session s : rows.values()) if (!s.known()) gap.add(s);
        long prev = 0;
        int level = -1;
        // -1 unknown, 0 unplugged, 1 plugged
        int plugged = -1;
        for (String row; (row = in.readLine()) != null; ) {
            int p = row.indexOf(",h,");
            if (p < 0) continue;
            p += 3;
            int e = p;
            if (e < row.length() && row.charAt(e) == '-') e++;
            while (e < row.length() && Character.isDigit(row.charAt(e))) e++;
            if (p == e) continue;
            // Deltas accumulate onto prev, giving wall-clock milliseconds once a TIME row has
            // anchored them.
            long time = Long.parseLong(row.substring(p, e)) + prev;
            if (row.contains(":SHUTDOWN") || row.contains(":START") || row.contains(":RESET:")) {
                for (Session s : gap) if (!s.known()) s.from = -1;
                time = prev = 0;
                level = -1;
                plugged = -1;
            }
            long last;
            int t = row.indexOf(":TIME:");
            if (t >= 0) {
                long stamp = Long.parseLong(row.substring(t + 6).split(",")[0]);
                // A stamp more than 2000 ms off the replayed time counts as a clock jump; with
                // prev reset, last becomes 0 and this row's span is skipped.
                if (Math.abs(stamp - time) > 2000) {
                    for (Session s : gap) if (!s.known()) s.from = -1;
                    prev = 0;
                }
                last = prev;
                prev = stamp;
            } else {
                last = prev;
                prev = time;
            }
            // The span from last to prev carries the level and plugged state set by earlier rows,
            // since this row's own fields are read only after this loop. With last 900, prev 1100
            // and start 1000, from takes that level.
            for (Session s : gap) {
                if (s.known() || last <= 0 || level < 0 || plugged < 0) continue;
                if (last <= s.start && prev > s.start) {
                    s.from = level;
                    s.plugged = plugged != 0;
                }
                if (s.from >= 0 && last <= s.end && prev > s.start && plugged != 0) s.plugged = true;
                if (s.from >= 0 && last <= s.end && prev > s.end) s.to = level;
            }
            if (!row.contains(",Bl=") && !row.contains(",Bp=")) continue;
            for (Matcher f = FIELD.matcher(row); f.find(); ) {
                if (f.group(1).equals("Bl")) level = Integer.parseInt(f.group(2));
                else plugged = !f.group(2).equals("n") ? 1 : 0;
            }
        }
        // Sessions still unfinished when the stream ends are discarded rather than kept
        // half-filled.
        for (Session s : gap) if (!s.known()) s.from = -1;
    }

    static String foreignSim(String dump) {
        Matcher m = Pattern.compile("SleepState=[^\\r\\n]*?\\bforeignSim=(\\d+)\\b").matcher(dump);
        return m.find() ? m.group(1) : "—";
    }

    static final class Session {
        final long start, end;
        int from = -1, to = -1;
        boolean plugged;
        Session(long start, long end) {
            this.start = start;
            this.end = end;
        }
        boolean known() { return from >= 0 && to >= 0; }
        /**
         * Counts only unplugged sessions whose level did not rise, such as 80 to 75.
         */
        boolean counted() { return known() && !plugged && from >= to; }
        String encode() { return start + "," + end + "," + from + "," + to + "," + plugged; }
    }
}
