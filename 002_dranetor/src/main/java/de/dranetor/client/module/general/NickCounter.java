package de.dranetor.client.module.general;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recognizes numbered bed destruction and final kill messages. */
final class NickCounter {

    private static final String PLAYER = "([A-Za-z0-9_]{1,16})";
    /**
     * Up to 10 plain digits or comma groups like "1,234,567"; 10 digits can exceed int, hence the
     * range check in parse.
     */
    private static final String NUMBER = "([0-9]{1,10}|[0-9]{1,3}(?:,[0-9]{3}){1,3})";
    private static final Pattern BED = Pattern.compile(
            "^BED DESTRUCTION\\s*>\\s*[A-Za-z]+ Bed was bed #" + NUMBER + " destroyed by " + PLAYER + "!$");
    private static final Pattern FINAL = Pattern.compile(
            "^[A-Za-z0-9_]{1,16} was " + PLAYER + "'s final #" + NUMBER + "\\.\\s+FINAL KILL!$");

    final String player;
    final int count;
    final boolean bed;

    private NickCounter(String player, int count, boolean bed) {
        this.player = player;
        this.count = count;
        this.bed = bed;
    }

    /** Parses a stripped chat line; returns null if it does not match or the count is out of range. */
    static NickCounter parse(String line) {
        // Both patterns are anchored, so the line must already be free of colour codes.
        Matcher m = BED.matcher(line.trim());
        boolean bed = m.matches();
        if (!bed) {
            m = FINAL.matcher(line.trim());
            if (!m.matches()) return null;
        }
        // Commas are removed first; 10 digits always fit in a long.
        long count = Long.parseLong(m.group(bed ? 1 : 2).replace(",", ""));
        // Zero or values above Integer.MAX_VALUE, such as 9999999999, give null.
        if (count <= 0 || count > Integer.MAX_VALUE) return null;
        // Group order differs: BED captures the number first, FINAL the player first.
        return new NickCounter(m.group(bed ? 2 : 1), (int) count, bed);
    }
}
