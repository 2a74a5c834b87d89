/*
 * Turns console text into a keyed command, pulls the first event timer out of scoreboard sidebar
 * lines, and rewrites raw Bedwars chat lines as short German or English announcements. parse
 * normalizes the input first and then tests its patterns in a fixed order, so the first match
 * wins. event and announcement both strip "§" plus the next character before matching. All methods
 * are static and hold no state.
 */
package de.dranetor.modern.jarvis;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class JarvisBrain {
    /**
     * key names the command and argument carries its data; for "toggle" the argument packs the
     * module name and on/off joined by "|", e.g. "fps|off".
     */
    public record Answer(String key, String argument) {
    }
    /**
     * Lowercases with Locale.ROOT, folds umlauts and ß into ASCII digraphs, turns ?!., into spaces
     * and collapses whitespace, so "Öffne Ranked!" becomes "oeffne ranked". JarvisModule also uses
     * it to compare module ids and names.
     */
    public static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss").replaceAll("[?!.,]", " ").replaceAll("\\s+", " ").strip();
    }
    public static Answer parse(String input) {
        var q = normalize(input);
        // Over-long input after normalizing is answered as unknown before any of the patterns
        // below run on it.
        if (q.length() > 500) return new Answer("unknown", "");
        if (q.matches("(sei still|ruhe|be quiet|silence|stop speaking)")) return new Answer("silence", "");
        // The whole string must match, and an "an" or "on" ending means on while anything else
        // means off, so "stimme aus" gives argument "off".
        if (q.matches("(stimme|voice) (an|on|aus|off)")) return new Answer("voice", q.endsWith("an") || q.endsWith("on") ? "on" : "off");
        if (q.matches("(ranked[- ]pause|ranked pause) (an|on|aus|off)")) return new Answer("pause", q.endsWith("an") || q.endsWith("on") ? "on" : "off");
        // The lazy group with the anchored on/off word splits "turn fps off" into "fps" and "off".
        // Toggle and open are tested before the keyword rules, so "open ranked" gives "open" and
        // not "rank".
        var toggle = Pattern.compile("^(?:schalte|turn) (.+?) (an|aus|on|off)$").matcher(q);
        if (toggle.matches()) return new Answer("toggle", toggle.group(1) + "|" + (Set.of("an", "on").contains(toggle.group(2)) ? "on" : "off"));
        var open = Pattern.compile("^(?:oeffne|open) (.+)$").matcher(q);
        if (open.matches()) return new Answer("open", open.group(1));
        if (q.matches("(hilfe|help|befehle|was kannst du|what can you do)")) return new Answer("help", "");
        // Keyword rules need whole words, and their order settles overlaps: "ranked kills" gives
        // "rank" because rank is tested before session.
        if (q.matches(".*\\b(ranked|rang|rank|elo|saison|season|rp)\\b.*")) return new Answer("rank", "");
        if (q.matches(".*\\b(karriere|career|xp|prestige)\\b.*")) return new Answer("career", "");
        if (q.matches(".*\\b(rolle|rollen|role|roles)\\b.*")) return new Answer("role", "");
        if (q.matches(".*\\b(gefaehrlich|dangerous|lobby|gegner|opponents)\\b.*")) return new Answer("lobby", "");
        if (q.matches(".*\\b(wochenbericht|weekly|rueckblick|gelernt|learned)\\b.*")) return new Answer("history", "");
        if (q.matches(".*\\b(kills|finals|tode|deaths|sitzung|session)\\b.*")) return new Answer("session", "");
        if (q.matches(".*\\b(diamant|diamond|smaragd|emerald|event|events)\\b.*")) return new Answer("events", "");
        // A single pattern covers several keys; the inner chain then picks by substring in the
        // order fps, ping, uhr/time, ascy, else status, so "status ping" gives "ping".
        if (q.matches(".*\\b(fps|ping|uhr|time|lage|status|ascy)\\b.*")) return new Answer(q.contains("fps") ? "fps" : q.contains("ping") ? "ping" : q.contains("uhr") || q.contains("time") ? "time" : q.contains("ascy") ? "ascy" : "status", "");
        if (q.matches("(hallo|hi|hey|hello|moin)( jarvis)?")) return new Answer("hello", "");
        return new Answer("unknown", "");
    }
    public static String event(List<String> sidebar) {
        // Minutes take one or two digits and seconds 00–59, so "Diamond II in 4:30" matches, while
        // any other text on the line makes it fail.
        var pattern = Pattern.compile("^(Diamond I{1,3}|Emerald I{1,3}|Bed Gone|Sudden Death|Game End) in (\\d{1,2}):([0-5]\\d)$");
        // Returns the first matching cleaned line, or an empty string when none matches or the
        // list is empty.
        return sidebar.stream().map(line -> line.replaceAll("§.", "").strip()).filter(line -> pattern.matcher(line).matches()).findFirst().orElse("");
    }
    /**
     * Returns null when no pattern matches; callers treat null as nothing to say. self is compared
     * exactly with the destroyer's name to add the praise suffix.
     */
    public static String announcement(String raw, String self, boolean english) {
        var text = raw.replaceAll("§.", "").strip();
        // The own-bed check runs before the coloured-bed pattern, so a line naming "Your Bed" is
        // always reported as our own loss.
        if (text.startsWith("BED DESTRUCTION >") && text.contains("Your Bed")) return english ? "Our bed has been destroyed. Every life counts now." : "Unser Bett wurde zerstört. Jetzt zählt jedes Leben.";
        var bed = Pattern.compile("^BED DESTRUCTION > (Red|Blue|Green|Yellow|Aqua|White|Pink|Gray) Bed .+ by ([A-Za-z0-9_]{1,16})!$").matcher(text);
        if (bed.matches()) {
            var color = bed.group(1);
            var mine = bed.group(2).equals(self);
            return english ? "Team " + color + " lost its bed." + (mine ? " Well done." : "") : "Team " + color + " hat kein Bett mehr." + (mine ? " Saubere Arbeit." : "");
        }
        var team = Pattern.compile("^TEAM ELIMINATED > (Red|Blue|Green|Yellow|Aqua|White|Pink|Gray) Team has been eliminated!$").matcher(text);
        if (team.matches()) return english ? "Team " + team.group(1) + " has been eliminated." : "Team " + team.group(1) + " ist eliminiert.";
        if (text.equals("Your Trap was set off!") || text.equals("Deine Falle wurde ausgelöst!")) return english ? "Our trap was triggered." : "Unsere Falle wurde ausgelöst.";
        if (text.equals("All beds have been destroyed!")) return english ? "All beds are gone. Every death is final now." : "Alle Betten sind weg. Ab jetzt ist jeder Tod endgültig.";
        var generator = Pattern.compile("^(Diamond|Emerald) Generators have been upgraded to Tier (II|III)!$").matcher(text);
        // The German text maps Diamond to "Diamant" and any other match, which can only be
        // Emerald, to "Smaragd".
        if (generator.matches()) return english ? generator.group(1) + " generators upgraded to tier " + generator.group(2) + "." : (generator.group(1).equals("Diamond") ? "Diamant" : "Smaragd") + "-Generatoren jetzt Stufe " + generator.group(2) + ".";
        return null;
    }
}
