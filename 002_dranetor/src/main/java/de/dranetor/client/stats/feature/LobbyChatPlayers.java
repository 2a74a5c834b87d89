/*
 * Links names seen as lobby chat senders to tab entry UUIDs supplied by the caller. observe()
 * extracts a sender from a chat line, skips anyone whose name is already visible in the tab, and
 * records new senders. reconcile() then drops stale bindings and expired senders and gives each
 * unbound sender the first free entry. Bindings live in rows (entry UUID to player) and known
 * senders in players (lower-cased name to player); both belong to the instance and are emptied by
 * clear().
 */
package de.dranetor.client.stats.feature;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Ordnet Lobbychat-Absender anonymen Tab-Eintraegen zu. */
final class LobbyChatPlayers {
    /**
     * Optional prefixes come before the name, each followed by spaces: a clock time, a bracketed
     * star level and a rank tag. Group 1 is the name, an optional bracketed tag may follow it, and
     * a colon must come after, e.g. "[12:30] [150✫] [VIP] Foo [Guild]: hi" gives Foo.
     */
    private static final Pattern CHAT = Pattern.compile("^(?:\\[\\d{1,2}:\\d{2}(?::\\d{2})?\\]\\s*)?(?:\\[\\d{1,4}[^\\]\\d\\s]{1,2}\\]\\s*)?(?:\\[(?:VIP\\+?|MVP\\+{0,2}|YOUTUBE|ADMIN|MOD|HELPER|GM)\\]\\s*)?([A-Za-z0-9_]{1,16})(?:\\s+\\[[A-Za-z0-9_ -]{1,20}\\])?\\s*:");

    /**
     * Matched against whole names only, case-insensitively, e.g. "Unknown", "anonym_12" or "???".
     */
    private static final Pattern UNKNOWN = Pattern.compile("(?i)(?:unknown|unbekannt|anonymous|anonym)(?:[ _#-]*\\d+)?|\\?+");
    private static final Pattern OBFUSCATED = Pattern.compile("(?i)§k[^§]+");
    static final class Player { final String name; UUID uuid; boolean resolving; int attempts; long nextAttemptAt, unboundAt; Player(String s) { name = s; } }
    private final Map<UUID, Player> rows = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();

    private static final long PENDING_MS = 5_000L;

    private static final int MAX_PLAYERS = 80;

    static String sender(String raw) {
        if (raw == null) return null;
        Matcher matcher = CHAT.matcher(strip(raw));
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * A name counts as anonymous if it matches UNKNOWN itself, or if its display name holds
     * §k-formatted text, or if the display name, with colour codes and bracketed tags removed,
     * matches UNKNOWN.
     */
    static boolean anonymous(String name, String displayName) {
        if (name == null) return false;
        if (UNKNOWN.matcher(name).matches()) return true;
        if (displayName == null) return false;
        if (OBFUSCATED.matcher(displayName).find()) return true;
        String clean = strip(displayName).replaceAll("\\[[^\\]]*\\]", "").trim();
        return UNKNOWN.matcher(clean).matches();
    }
    private static String strip(String s) { return s.replaceAll("§.", "").trim(); }

    void reconcile(Collection<UUID> entries, Collection<String> names) { reconcile(entries, names, System.currentTimeMillis()); }

    void reconcile(Collection<UUID> entries, Collection<String> names, long now) {
        Set<String> visible = new HashSet<>();
        for (String name : names) visible.add(name.toLowerCase(Locale.ROOT));
        Iterator<Map.Entry<UUID, Player>> row = rows.entrySet().iterator();
        while (row.hasNext()) {
            Map.Entry<UUID, Player> entry = row.next();
            // A binding survives only while its entry is still listed and its sender's name is not
            // visible in the tab; otherwise it is removed and the sender's unboundAt is set to
            // now.
            if (entries.contains(entry.getKey()) && !visible.contains(entry.getValue().name.toLowerCase(Locale.ROOT))) continue;
            entry.getValue().unboundAt = now;
            row.remove();
        }
        Iterator<Map.Entry<String, Player>> known = players.entrySet().iterator();
        while (known.hasNext()) {
            Map.Entry<String, Player> e = known.next();
            Player p = e.getValue();
            // A sender whose name became visible is dropped, while one that is neither bound nor
            // visible is kept for PENDING_MS, e.g. unbound at t=0 it is dropped by the first
            // reconcile at t>=5000.
            if (!visible.contains(e.getKey()) && (rows.containsValue(p) || now - p.unboundAt < PENDING_MS)) continue;
            known.remove();
        }
        for (Player p : players.values()) {
            if (rows.containsValue(p)) continue;
            // Each unbound sender, in insertion order, takes the first entry without a binding in
            // the iteration order of entries, so the pairing depends on those two orders alone.
            for (UUID id : entries) if (!rows.containsKey(id)) { rows.put(id, p); break; }
        }
    }

    Player observe(String message, Collection<UUID> entries, Collection<String> names) {
        reconcile(entries, names);
        String sender = sender(message);
        if (sender == null) return null;
        for (String name : names) if (sender.equalsIgnoreCase(name)) return null;
        String key = sender.toLowerCase(Locale.ROOT);
        // Senders already known are ignored, as is everyone once MAX_PLAYERS is reached; a new
        // sender starts with unboundAt set to now, which gives it PENDING_MS to get an entry.
        if (players.containsKey(key) || players.size() >= MAX_PLAYERS) return null;
        Player player = new Player(sender);
        player.unboundAt = System.currentTimeMillis();
        players.put(key, player);
        // The second reconcile binds the new sender at once if a free entry exists.
        reconcile(entries, names);
        return player;
    }

    Collection<Player> assigned() { return new HashSet<>(rows.values()); }

    boolean contains(Player player) { return players.containsValue(player); }

    Player get(UUID entry) { return rows.get(entry); }

    void clear() { rows.clear(); players.clear(); }
}
