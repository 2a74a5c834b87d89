/*
 * Runs the client-side "/ascend" chat command (alias "as") for player, creator, tester and team
 * functions, and shows incoming staff messages. Command hands the typed words to run, which picks
 * a branch by the lowercased first word, checks the role that Roles.mine() reports through allowed
 * or need, and checks names and numbers. Most branches then post a JSON body through call on a
 * background daemon thread, and the reply handler prints the result when the reply comes back.
 * help and tab completion both read the HELP table, filtered by the same role checks. handle
 * catches "[ANNOUNCE] ", "[WARN] " and "[ROLE] " messages, shows them as titles, chat lines and
 * sounds, and reports whether it used the text; all visible text goes through tr, so the language
 * setting picks German or English.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;

/**
 * Staff commands. The player runs them; the server checks the role.
 *
 *   Everyone:       /ascend wer <name> · profil [name] · version · rang
 *   Creator:        /ascend creator [kopieren]
 *   Tester:         /ascend bug <text> · beta
 *   Mod and up:     /ascend online · info <name> · verwarnen <name> <text> · ausblenden/einblenden
 *   Admin and up:   /ascend rolle · abzeichen · showcase · wunsch · mentorban · ansage · statistik
 */
public final class StaffCommands {

    /** Levels for the role perks (creator/tester are their own thing, not part of the ladder):
     *  0 everyone, 1 mod, 2 admin, 3 ascend. */
    static int level(String role) {
        // Maps a role to its ladder step. Null, unknown roles, "creator", "tester" and "vip" all
        // give 0, because the constant-first equals calls also accept null.
        return "ascend".equals(role) ? 3 : "admin".equals(role) ? 2 : "mod".equals(role) ? 1 : 0;
    }

    /** Beta access: testers and every team role (mod and up). No role = stable-only. */
    public static boolean beta() {
        String r = Roles.mine();
        // Examples: "tester" passes the first test, "mod" passes with level 1 > 0, and "creator",
        // "vip" or null give false.
        return "tester".equals(r) || level(r) > 0;
    }

    /**
     * Every member is static, so the class is never instantiated.
     */
    private StaffCommands() {}

    /** UI strings follow the language toggle. */
    private static String tr(String german, String en) {
        // The language is read on every call, so a toggle shows from the next printed line on.
        // Both strings are built before the call, even though one of them is discarded.
        return de.dranetor.client.core.Lang.english() ? en : german;
    }

    // Command, required role, German help text, English mirror (shown when the UI language is English).
    private static final String[][] HELP = {
        {"/ascend wer \u2026", "all", "Rang, Sonder-Rang und Clan eines Spielers", "Rank, special rank and clan of a player"},
        {"/ascend profil", "all", "Dein Profil auf der Website \u00f6ffnen", "Open your profile on the website"},
        {"/ascend version", "all", "Installierte Version und Update-Kanal", "Installed version and update channel"},
        {"/ascend rang", "all", "Dein Sonder-Rang und was er freischaltet", "Your special rank and what it unlocks"},
        {"/ascend creator", "creator", "Deine Werbe-Zahlen: Eingeladene, aktiv, z\u00e4hlend", "Your creator stats: invited, active, counting"},
        {"/ascend creator kopieren", "creator", "Deinen Creator-Link kopieren", "Copy your creator link"},
        {"/ascend bug \u2026", "tester", "Fehler melden (mit Tester-Kennzeichen und Log)", "Report a bug (tester tag and log)"},
        {"/ascend beta", "tester", "Nach Beta-Versionen suchen und laden", "Check for and download beta versions"},
        {"/ascend online", "mod", "Wer gerade mit Ascend online ist", "Who is online with Ascend right now"},
        {"/ascend info \u2026", "mod", "Alles zu einem Spieler: zuletzt online, Version, Verwarnungen", "Everything about a player: last online, version, warnings"},
        {"/ascend verwarnen \u2026", "mod", "Spieler verwarnen (Name Grund) \u2013 erscheint bei ihm rot im Chat", "Warn a player (name reason) \u2013 shows up red in their chat"},
        {"/ascend ausblenden \u2026", "mod", "Spieler aus Rangliste und Hall of Fame nehmen", "Remove a player from the leaderboard"},
        {"/ascend einblenden \u2026", "mod", "Spieler wieder in die Rangliste aufnehmen", "Show a player on the leaderboard again"},
        {"/ascend rolle \u2026", "admin", "Sonder-Rang vergeben (Name Rolle, none = keiner)", "Give a special rank (name role, none = remove)"},
        {"/ascend abzeichen \u2026", "admin", "Status-Abzeichen vergeben (Name Abzeichen, aus = entziehen)", "Give a status badge (name badge, off = remove)"},
        {"/ascend showcase \u2026", "admin", "Spieler-Showcase: Vorschl\u00e4ge, Gewinner, ver\u00f6ffentlichen, Discord-Text", "Player showcase: suggestions, winners, publish, Discord text"},
        {"/ascend wunsch \u2026", "admin", "Community-W\u00fcnsche: Liste, freigeben, ablehnen, Status, zusammenf\u00fchren", "Community wishes: list, approve, decline, status, merge"},
        {"/ascend mentorban \u2026", "admin", "Mentor sperren (beendet alle seine Verbindungen); mentorunban hebt auf", "Ban a mentor (ends all links); mentorunban lifts it"},
        {"/ascend ansage \u2026", "admin", "Ansage als gro\u00dfer Titel an alle, die online sind", "Big title announcement to everyone online"},
        {"/ascend statistik", "admin", "Zahlen des Ascend-Servers", "Numbers of the Ascend server"}
    };

    /**
     * Maps the role column of HELP to a check against the player's own role. Any other value,
     * including "all", is allowed. A "vip" role passes only the "all" rows. The check only decides
     * what is offered and what is sent; the server can still refuse with the "role" code, which
     * error() turns into a message.
     */
    private static boolean allowed(String who) {
        String r = Roles.mine();
        return switch (who) {
            // A player with a team role passes this check even though the role string is not
            // "creator".
            case "creator" -> "creator".equals(r) || level(r) > 0; // creators include the team
            case "tester" -> "tester".equals(r) || level(r) > 0;   // same as beta access
            case "mod" -> level(r) >= 1;
            case "admin" -> level(r) >= 2;
            default -> true;
        };
    }

    /**
     * Prints a header, adding the player's own tag when the role is known. It then prints one
     * clickable line per permitted HELP row, in table order, so reordering HELP reorders the help
     * output.
     */
    static void help() {
        String r = Roles.mine();
        msg("\u00a78\u00a7m        \u00a7r \u00a7b\u00a7lAscend \u00a78\u00b7 \u00a7f" + tr("Befehle", "Commands")
            + (Roles.known(r) ? " \u00a78\u00b7 " + Roles.tag(r) : "") + " \u00a78\u00a7m        ");
        // The client instance is fetched once here and reused for every row in the loop.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        for (String[] h : HELP) {
            if (!allowed(h[1])) continue;
            // A row that ends with the ellipsis needs arguments, so clicking it only types the
            // command. For example "/ascend wer …" puts "/ascend wer " into the chat box, keeping
            // the space, because only the ellipsis is removed.
            boolean suggest = h[0].endsWith("\u2026");
            // The colour follows the role column. Any value not named in the chain, which in HELP
            // means "admin", gets the last colour.
            String mark = h[1].equals("all") ? "\u00a7b" : h[1].equals("creator") ? "\u00a7d" : h[1].equals("tester") ? "\u00a7a" : h[1].equals("mod") ? "\u00a76" : "\u00a7c";
            // Column 3 holds the English text and column 2 the German text, so the language is
            // chosen here directly rather than through tr.
            net.minecraft.util.ChatComponentText line = de.dranetor.client.gui.SignalText.component(" " + mark + h[0] + " \u00a78\u2013 \u00a77" + (de.dranetor.client.core.Lang.english() ? h[3] : h[2]));
            // Adds the click action and a hover hint to the line. The hint says "type" or "run" to
            // match whether the click suggests the command or runs it.
            line.func_150255_a(new net.minecraft.util.ChatStyle()
                .func_150241_a(new net.minecraft.event.ClickEvent(suggest ? net.minecraft.event.ClickEvent.Action.SUGGEST_COMMAND : net.minecraft.event.ClickEvent.Action.RUN_COMMAND, suggest ? h[0].replace("\u2026", "") : h[0]))
                .func_150209_a(new net.minecraft.event.HoverEvent(net.minecraft.event.HoverEvent.Action.SHOW_TEXT, de.dranetor.client.gui.SignalText.component("\u00a77" + (suggest ? tr("Klicken zum Eintippen", "Click to type") : tr("Klicken zum Ausf\u00fchren", "Click to run"))))));
            // When field_71439_g is null the line is dropped, but the loop still builds the lines
            // that follow.
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(line);
        }
        // The hint about special ranks is shown only to players whose role Roles.known rejects.
        if (!Roles.known(r)) msg("\u00a78" + tr("Sonder-R\u00e4nge (Creator, Tester, Moderator \u2026) schalten weitere Befehle frei.", "Special ranks (creator, tester, moderator \u2026) unlock more commands."));
    }

    /**
     * All chat output in this class goes through here. When field_71439_g is null the text is
     * dropped without an error, which also covers replies that arrive when that field is null.
     */
    static void msg(String text) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(de.dranetor.client.gui.SignalText.component(text));
    }

    /**
     * Single-line status messages get the same marker and "[Ascend]" prefix.
     */
    private static void out(String line) { msg("\u00a78\u00bb \u00a7b[Ascend] \u00a7r" + line); }

    // --- HTTP (same server as the friends module) ------------------------------------------

    private interface Reply { void on(JsonObject response); }

    /**
     * Posts to "/api/staff/" plus op and runs reply only when the server answers ok. Any other
     * answer becomes a chat error built from error(). The body passed in is changed: the identity
     * fields are added to it.
     */
    private static void call(String op, JsonObject body, Reply reply) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // An empty or all-whitespace server setting falls back to the built-in default address.
        String server = FriendsOnline.SERVER.get().trim().isEmpty()
            ? "https://staff-backend.example" : FriendsOnline.SERVER.get().trim();
        // The uuid, name and token are added to every request here, so callers never set them. Any
        // caller key with the same name would be overwritten.
        body.addProperty("uuid", FriendsOnline.myUuid(mc));
        body.addProperty("name", mc.func_110432_I().func_111285_a());
        body.addProperty("token", FriendsOnline.TOKEN.get());
        // The HTTP post runs on its own thread, so the calling thread does not wait on the
        // network.
        Thread t = new Thread(() -> {
            JsonObject r;
            // Any exception becomes a reply with ok false and its message as the error, or
            // toString() when the message is null. error() then shows it through its default
            // "Error: " branch.
            try { r = FriendsOnline.post(server, "/api/staff/" + op, body); }
            catch (Exception e) { r = new JsonObject(); r.addProperty("ok", false); r.addProperty("error", e.getMessage() == null ? e.toString() : e.getMessage()); }
            // The lambda below needs an effectively final variable, and r is assigned in two
            // places.
            JsonObject res = r;
            // The result is passed to func_152344_a, so the reply handler and the chat output run
            // from that task instead of directly on the worker thread.
            mc.func_152344_a(() -> {
                // Only an "ok" field that is present and true counts as success. The reply
                // handlers then read their fields with get(), which expects those fields to be
                // present.
                if (res.has("ok") && res.get("ok").getAsBoolean()) reply.on(res);
                else out("\u00a7h" + error(res.has("error") ? res.get("error").getAsString() : "?"));
            });
        }, "ascend-staff");
        // As a daemon thread, a pending request does not keep the JVM running at shutdown.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Turns server error codes into readable text. An unknown code is shown raw after "Error: ",
     * and a reply without an error field arrives here as "?".
     */
    private static String error(String code) {
        return switch (code) {
            case "role" -> tr("Daf\u00fcr fehlt dir der Sonder-Rang.", "Your special rank does not allow this.");
            case "rank" -> tr("Das geht nur bei Spielern mit niedrigerem Rang.", "Only possible for players with a lower rank.");
            case "unknown" -> tr("Spieler nicht gefunden (muss Ascend schon einmal gestartet haben).", "Player not found (must have started Ascend before).");
            case "text" -> tr("Bitte noch einen Text angeben.", "Please add a text.");
            case "state" -> tr("Das geht bei diesem Wunsch gerade nicht (Status passt nicht).", "Not possible for this wish right now (wrong status).");
            case "act" -> tr("Unbekannte Aktion.", "Unknown action.");
            case "notsub" -> tr("Dieser Spieler hat diesen Monat nichts eingereicht (oder wurde abgelehnt).", "That player has not submitted anything this month (or was declined).");
            case "empty" -> tr("F\u00fcr diesen Monat gibt es noch keinen Gewinner.", "There is no winner for this month yet.");
            case "self" -> tr("Den eigenen Rang kannst du nicht \u00e4ndern.", "You cannot change your own rank.");
            case "role name" -> tr("Unbekannte Rolle \u2013 ascend, admin, mod, creator, tester, vip oder none.", "Unknown role \u2013 ascend, admin, mod, creator, tester, vip or none.");
            default -> tr("Fehler: ", "Error: ") + code;
        };
    }

    private static String getString(JsonObject json, String key) {
        // A missing key and a JSON null both give "". Many displays depend on this, because they
        // skip a line when the value is empty.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static String roleText(String role) {
        // Shows the role's tag, or a grey "none" when Roles.known rejects the role.
        return Roles.known(role) ? Roles.tag(role) : "\u00a77" + tr("keiner", "none");
    }

    /**
     * A timestamp of 0 or less means never seen.
     */
    private static String ago(long time) {
        if (time <= 0) return tr("nie", "never");
        // Whole minutes since the timestamp, rounded down by integer division.
        long m = (System.currentTimeMillis() - time) / 60_000;
        // Worked cases: 1 min gives "just now", 45 gives "45 min ago", 90 gives "1 h ago", 2879
        // gives "47 h ago" and 2880 gives "2 days ago". A timestamp in the future gives a negative
        // m and so shows "just now".
        return m < 2 ? tr("gerade eben", "just now") : m < 60 ? tr("vor " + m + " Min.", m + " min ago") : m < 2880 ? tr("vor " + m / 60 + " Std.", m / 60 + " h ago") : tr("vor " + m / 1440 + " Tagen", m / 1440 + " days ago");
    }

    // --- dispatcher -----------------------------------------------------------------------

    private static String site() {
        String s = FriendsOnline.SERVER.get().trim().replaceAll("/+$", "");
        return s.isEmpty() ? "https://staff-backend.example" : s;
    }

    /**
     * Sends a chat line that opens the URL on click, with the URL shown on hover.
     */
    private static void link(String text, String url) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // Without a player object no chat component is built.
        if (mc.field_71439_g == null) return;
        net.minecraft.util.ChatComponentText c = de.dranetor.client.gui.SignalText.component(text);
        c.func_150255_a(new net.minecraft.util.ChatStyle()
            .func_150241_a(new net.minecraft.event.ClickEvent(net.minecraft.event.ClickEvent.Action.OPEN_URL, url))
            .func_150209_a(new net.minecraft.event.HoverEvent(net.minecraft.event.HoverEvent.Action.SHOW_TEXT, de.dranetor.client.gui.SignalText.component("\u00a77" + url))));
        mc.field_71439_g.func_145747_a(c);
    }

    /**
     * Splits the typed words. The first word is lowercased with Locale.ROOT, so matching ignores
     * case and does not depend on the system locale. arg keeps its case.
     */
    static void run(String[] args) {
        String sub = args.length == 0 ? "" : args[0].toLowerCase(java.util.Locale.ROOT);
        String arg = args.length > 1 ? args[1] : "";
        // rest joins the words from the third on, and all joins the words from the second on.
        // Example: ["verwarnen","Steve","spam","again"] gives arg "Steve", rest "spam again" and
        // all "Steve spam again".
        String rest = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
        String all = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "";
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // An empty or unknown first word falls through to the default branch, which prints help.
        switch (sub) {
            case "wer", "who", "w" -> {
                // Without a player name only the usage is printed, and nothing is sent.
                if (arg.isEmpty()) { out("\u00a77/ascend wer <Spieler>"); return; }
                JsonObject b = new JsonObject(); b.addProperty("target", arg);
                call("who", b, r -> {
                    // A negative elo in the reply means the player has no ranked placement yet.
                    int elo = r.get("elo").getAsInt();
                    msg("\u00a78\u00a7m      \u00a7r \u00a7f\u00a7l" + getString(r, "name") + " \u00a78\u00a7m      ");
                    msg(" \u00a77" + tr("Ranked: ", "Ranked: ") + (elo < 0 ? "\u00a78" + tr("noch kein Rang", "no rank yet") : "\u00a7f" + getString(r, "rank") + " \u00a78(" + elo + " RP)"));
                    if (Roles.known(getString(r, "role"))) msg(" \u00a77" + tr("Sonder-Rang: ", "Special rank: ") + Roles.tag(getString(r, "role")));
                    if (!getString(r, "clan").isEmpty()) msg(" \u00a77Clan: \u00a7f[" + getString(r, "clan") + "]");
                    // Invited friends are listed only when there is at least one.
                    if (r.get("refs").getAsInt() > 0) msg(" \u00a77" + tr("Geworbene Freunde: ", "Friends invited: ") + "\u00a7b" + r.get("refs").getAsInt());
                    // The profile link is offered only when the reply marks the profile as
                    // available.
                    if (r.get("profile").getAsBoolean()) link(" \u00a7b\u00a7n" + tr("Profil \u00f6ffnen", "Open profile"), site() + "/p/" + getString(r, "name"));
                });
            }
            // Needs no role. Without a name it links to the player's own session name.
            case "profil", "profile" -> link("\u00a78\u00bb \u00a7b[Ascend] \u00a7b\u00a7n" + tr("Dein Profil \u00f6ffnen", "Open your profile"), site() + "/p/" + (arg.isEmpty() ? mc.func_110432_I().func_111285_a() : arg));
            // The channel shown comes from beta(), so any team role or the tester role shows Beta.
            case "version" -> out("\u00a7f9.47.319 \u00a78\u00b7 \u00a77" + tr("Kanal: ", "Channel: ") + (beta() ? "\u00a7aBeta" : "\u00a7f" + tr("Stabil", "Stable")));
            case "rang", "rank", "rolle", "role" -> {
                // "rolle" or "role" followed by a name and a role sets a role. "rang" or "rank"
                // always shows the player's own perks, whatever follows, and so does "rolle" with
                // fewer than two further words.
                if (args.length >= 3 && (sub.equals("rolle") || sub.equals("role"))) setRole(arg, args[2]);
                else rankInfo();
            }
            case "creator" -> {
                // Uses allowed directly rather than need, but prints the same "role" error.
                if (!allowed("creator")) { out("\u00a7h" + error("role")); return; }
                // The copy action is handed to FriendsOnline.inviteInfo(true) and sends no staff
                // request from here.
                if (arg.equalsIgnoreCase("kopieren") || arg.equalsIgnoreCase("copy")) { FriendsOnline.inviteInfo(true); return; }
                call("creator", new JsonObject(), r -> {
                    JsonObject inv = r.getAsJsonObject("invites");
                    JsonArray l = inv.getAsJsonArray("list");
                    int active = 0;
                    // Counts the invited players whose entry is marked active.
                    for (JsonElement e : l) active += e.getAsJsonObject().get("active").getAsBoolean() ? 1 : 0;
                    msg("\u00a78\u00a7m      \u00a7r \u00a7d\u00a7l\u25b6 Creator \u00a78\u00a7m      ");
                    msg(" \u00a77" + tr("\u00dcber deinen Link gekommen: ", "Joined via your link: ") + "\u00a7f" + l.size());
                    msg(" \u00a77" + tr("Z\u00e4hlen (genug gespielt): ", "Counting (played enough): ") + "\u00a7g" + inv.get("ok").getAsInt() + " \u00a78\u00b7 \u00a77" + tr("warten noch: ", "still waiting: ") + "\u00a7e" + inv.get("wait").getAsInt());
                    msg(" \u00a77" + tr("Diese Woche aktiv: ", "Active this week: ") + "\u00a7b" + active);
                    // Lists at most the first five entries, in the order the server sent them.
                    // Each shows a tick when it counts, or else its rounds against the required
                    // number.
                    for (int i = 0; i < Math.min(5, l.size()); i++) {
                        JsonObject e = l.get(i).getAsJsonObject();
                        msg("  \u00a78\u2022 \u00a7f" + getString(e, "name") + " \u00a78\u2013 " + (e.get("ok").getAsBoolean() ? "\u00a7g\u2714" : "\u00a77" + e.get("rounds").getAsInt() + "/" + inv.get("need").getAsInt()));
                    }
                    link(" \u00a7d\u00a7n" + tr("Creator-Seite \u00f6ffnen", "Open creator page"), site() + "/creator");
                });
            }
            case "bug" -> {
                // Testers report bugs from inside the client; the report text carries the [TESTER] tag.
                if (!allowed("tester")) { out("\u00a7h" + error("role")); return; }
                // all holds everything after "bug", so a report with no text only prints the
                // usage.
                if (all.trim().isEmpty()) { out("\u00a77/ascend bug <" + tr("was ist passiert", "what happened") + ">"); return; }
                // The report screen opens on the next tick, with the text prefixed by the tester
                // tag.
                de.dranetor.client.core.MenuOpener.openNextTick(new de.dranetor.client.gui.ReportScreen(null, "[TESTER] " + all.trim()));
            }
            case "beta" -> {
                if (!allowed("tester")) { out("\u00a7h" + error("role")); return; }
                out("\u00a7g" + tr("Suche nach Beta-Versionen \u2026", "Checking for beta versions \u2026") + " \u00a78(" + tr("Ergebnis unter Einstellungen \u2192 Updates", "result in Settings \u2192 Updates") + ")");
                // Only starts the update check. The result appears under the update settings, as
                // the message above says.
                de.dranetor.client.module.Updates.checkNow();
            }
            case "online" -> {
                // need prints the role error itself and returns false, so the branch only has to
                // return.
                if (!need("mod")) return;
                call("online", new JsonObject(), r -> {
                    JsonArray l = r.getAsJsonArray("players");
                    msg("\u00a78\u00a7m      \u00a7r \u00a76\u00a7l" + tr("Online mit Ascend", "Online with Ascend") + " \u00a77(" + l.size() + ") \u00a78\u00a7m      ");
                    java.util.List<String> names = new java.util.ArrayList<>();
                    for (JsonElement e : l) {
                        JsonObject p = e.getAsJsonObject();
                        String role = getString(p, "role");
                        // Each line shows the symbol tag when the role is known, then the name and
                        // version, then the status only when it is not empty.
                        names.add((Roles.known(role) ? Roles.symbolTag(role) + " " : "") + "\u00a7f" + getString(p, "name") + " \u00a78" + getString(p, "version") + (getString(p, "status").isEmpty() ? "" : " \u00a77" + getString(p, "status")));
                    }
                    for (String n : names) msg("  " + n);
                });
            }
            case "info" -> {
                // The checks short-circuit: a player without the mod role sees only the role
                // error, even with a bad name.
                if (!need("mod") || !target(arg)) return;
                JsonObject b = new JsonObject(); b.addProperty("target", arg);
                call("info", b, r -> {
                    msg("\u00a78\u00a7m      \u00a7r \u00a76\u00a7l" + getString(r, "name") + " \u00a78\u00a7m      ");
                    msg(" \u00a77" + tr("Sonder-Rang: ", "Special rank: ") + roleText(getString(r, "role")));
                    // "now" is shown when the reply marks the player online. Otherwise lastSeen is
                    // formatted by ago().
                    msg(" \u00a77" + tr("Zuletzt online: ", "Last online: ") + (r.get("online").getAsBoolean() ? "\u00a7g" + tr("jetzt", "now") : "\u00a7f" + ago(r.get("lastSeen").getAsLong()))
                        + (getString(r, "version").isEmpty() ? "" : " \u00a78\u00b7 \u00a77Ascend \u00a7f" + getString(r, "version")));
                    if (!getString(r, "status").isEmpty()) msg(" \u00a77Status: \u00a7f" + getString(r, "status"));
                    int elo = r.get("elo").getAsInt();
                    // The hidden marker is added only when the reply's hidden flag is true.
                    msg(" \u00a77Ranked: " + (elo < 0 ? "\u00a78-" : "\u00a7f" + elo + " RP") + " \u00a78\u00b7 \u00a77" + tr("Runden (2 Wochen): ", "Games (2 weeks): ") + "\u00a7f" + r.get("rounds").getAsInt()
                        + (r.get("hidden").getAsBoolean() ? " \u00a7h" + tr("(ausgeblendet)", "(hidden)") : ""));
                    long joined = r.get("joined").getAsLong();
                    // The join date is printed only for a positive timestamp, formatted as
                    // day.month.year in the JVM's default time zone.
                    if (joined > 0) msg(" \u00a77" + tr("Dabei seit: ", "Joined: ") + "\u00a7f" + new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(joined))
                        + (getString(r, "refBy").isEmpty() ? "" : " \u00a78\u00b7 \u00a77" + tr("eingeladen von ", "invited by ") + "\u00a7f" + getString(r, "refBy")));
                    int warnings = r.get("warnings").getAsInt();
                    // Zero warnings shows only the count. Any other number also shows the text of
                    // the last warning.
                    msg(" \u00a77" + tr("Verwarnungen: ", "Warnings: ") + (warnings == 0 ? "\u00a7g0" : "\u00a7h" + warnings + " \u00a78\u00b7 \u00a77" + tr("zuletzt: ", "last: ") + "\u00a7f" + getString(r, "lastWarn")));
                    msg(" \u00a78UUID " + getString(r, "uuid"));
                });
            }
            case "verwarnen", "warn" -> {
                if (!need("mod") || !target(arg)) return;
                // A reason is required. The usage line repeats the given name, so only the reason
                // needs adding.
                if (rest.trim().isEmpty()) { out("\u00a77/ascend verwarnen " + arg + " <" + tr("Grund", "reason") + ">"); return; }
                JsonObject b = new JsonObject(); b.addProperty("target", arg); b.addProperty("text", rest.trim());
                // The count comes from the reply, so it is the total number of warnings, including
                // this one.
                call("warn", b, r -> out("\u00a76" + getString(r, "name") + " \u00a77" + tr("wurde verwarnt (", "was warned (") + r.get("count").getAsInt() + tr(". Verwarnung).", ". warning).")));
            }
            case "ausblenden", "hide", "einblenden", "unhide" -> {
                if (!need("mod") || !target(arg)) return;
                // The action is decided by the alias: the German or English "hide" word hides, and
                // the two others show the player again.
                boolean hide = sub.equals("ausblenden") || sub.equals("hide");
                JsonObject b = new JsonObject(); b.addProperty("target", arg);
                call(hide ? "hide" : "unhide", b, r -> out("\u00a7f" + getString(r, "name") + " \u00a77" + (hide ? tr("ist aus Rangliste und Hall of Fame ausgeblendet.", "is hidden from the leaderboard.") : tr("steht wieder in der Rangliste.", "is on the leaderboard again."))));
            }
            case "showcase" -> {
                // /ascend showcase                            → suggestions
                // /ascend showcase gewinner|ablehnen <Nr>     → the team picked someone / no
                // /ascend showcase spieler <Name> [Begründung] → announce Player of the Month
                // /ascend showcase veroeffentlichen [JJJJ-MM] → publish, badge the people
                // /ascend showcase text [JJJJ-MM]            → Discord text onto the clipboard
                if (!need("admin")) return;
                // Without a subcommand, or with "liste" or "list", the submissions are listed and
                // nothing else is sent.
                if (arg.isEmpty() || arg.equals("liste") || arg.equals("list")) {
                    call("showlist", new JsonObject(), r -> {
                        JsonArray l = r.getAsJsonArray("subs");
                        msg("\u00a78\u00a7m      \u00a7r \u00a76\u00a7l" + tr("Showcase-Vorschl\u00e4ge", "Showcase suggestions") + " \u00a77(" + l.size() + ") \u00a78\u00a7m      ");
                        for (JsonElement e : l) {
                            JsonObject entry = e.getAsJsonObject();
                            String st = getString(entry, "status");
                            msg(" \u00a7e#" + entry.get("id").getAsInt() + " \u00a77" + getString(entry, "month") + " \u00a7b" + getString(entry, "kind") + " \u00a7f" + getString(entry, "name") + " \u00a78\u00b7 \u00a77" + getString(entry, "title") + (getString(entry, "note").isEmpty() ? "" : " \u00a78\u201e" + getString(entry, "note") + "\u201c") + (st.equals("won") ? " \u00a7g\u2714 " + tr("Gewinner", "winner") : st.equals("no") ? " \u00a7h\u2716" : ""));
                        }
                        msg(" \u00a78" + tr("Gewinner: /ascend showcase gewinner <Nr> \u00b7 Ablehnen: ablehnen <Nr> \u00b7 Spieler des Monats: spieler <Name> [Text] \u00b7 veroeffentlichen [JJJJ-MM] \u00b7 text [JJJJ-MM]", "Winner: /ascend showcase gewinner <no> \u00b7 decline: ablehnen <no> \u00b7 player of the month: spieler <name> [text] \u00b7 veroeffentlichen [YYYY-MM] \u00b7 text [YYYY-MM]"));
                    });
                    return;
                }
                // Maps German and English aliases to the action key the server expects. Any other
                // word becomes "" and leads to the usage line.
                String act = switch (arg) {
                    case "gewinner", "win" -> "win";
                    case "ablehnen", "reject" -> "reject";
                    case "spieler", "player" -> "player";
                    case "veroeffentlichen", "publish" -> "publish";
                    case "text" -> "text";
                    default -> "";
                };
                // Splits rest into its first word and the remainder, and is used only to read a
                // suggestion number.
                String[] first = rest.isEmpty() ? new String[0] : rest.split("\\s+", 2);
                // && binds tighter than ||, so three separate cases fail here: an unknown action,
                // "win" or "reject" without a 1 to 6 digit number, and "player" with nothing after
                // it. "publish" and "text" are valid with an empty rest.
                if (act.isEmpty() || (act.equals("win") || act.equals("reject")) && (first.length == 0 || !first[0].matches("[0-9]{1,6}")) || act.equals("player") && rest.isEmpty()) {
                    out("\u00a77/ascend showcase [liste] | gewinner <Nr> | ablehnen <Nr> | spieler <Name> [Text] | veroeffentlichen [JJJJ-MM] | text [JJJJ-MM]");
                    return;
                }
                JsonObject b = new JsonObject();
                b.addProperty("act", act);
                // At most six digits always fits in an int, so the parse cannot throw here. The
                // other actions send the whole of rest as text, such as the month or the player
                // name with its reason.
                if (act.equals("win") || act.equals("reject")) b.addProperty("id", Integer.parseInt(first[0]));
                else b.addProperty("text", rest);
                call("showdo", b, r -> {
                    if (act.equals("text")) {
                        String text = getString(r, "text");
                        // Puts the template text on the clipboard, as the message printed after it
                        // states.
                        net.minecraft.client.gui.GuiScreen.func_146275_d(text);
                        msg("\u00a78\u00a7m      \u00a7r \u00a76\u00a7l" + tr("Discord-Vorlage ", "Discord template ") + getString(r, "month") + " \u00a78\u00a7m      ");
                        // Each line of the template becomes its own chat message, so multi-line
                        // text stays readable.
                        for (String line : text.split("\n")) msg(" \u00a7f" + line);
                        out("\u00a7g\u2714 " + tr("In die Zwischenablage kopiert \u2013 im Discord einf\u00fcgen und selbst posten.", "Copied to the clipboard \u2013 paste it in Discord and post it yourself."));
                    } else if (act.equals("publish")) out("\u00a7g\u2714 " + tr("Showcase ", "Showcase ") + getString(r, "month") + tr(" ver\u00f6ffentlicht, Abzeichen f\u00fcr ", " published, badge for ") + r.get("people").getAsInt() + tr(" Spieler. Mit /ascend showcase text bekommst du den Discord-Text.", " players. Use /ascend showcase text for the Discord text."));
                    else if (act.equals("player")) out("\u00a7g\u2714 " + tr("Spieler des Monats: ", "Player of the month: ") + "\u00a7f" + getString(r, "name"));
                    else out("\u00a7g\u2714 " + tr("Vorschlag ", "Suggestion ") + "#" + r.get("id").getAsInt() + " \u2192 \u00a7f" + getString(r, "status"));
                });
            }
            case "wunsch", "wuensche", "wish" -> {
                // /ascend wunsch [liste]                  → wishes waiting for approval
                // /ascend wunsch ok <Nr>                  → approve
                // /ascend wunsch nein <Nr> <Grund>        → decline with a reason
                // /ascend wunsch status <Nr> <geplant|arbeit|fertig|neu>
                // /ascend wunsch merge <Nr> <Ziel-Nr>     → combines two into one
                if (!need("admin")) return;
                // Without a subcommand, or with "liste" or "list", only the open wishes are
                // listed.
                if (arg.isEmpty() || arg.equals("liste") || arg.equals("list")) {
                    call("wishlist", new JsonObject(), r -> {
                        JsonArray l = r.getAsJsonArray("open");
                        msg("\u00a78\u00a7m      \u00a7r \u00a76\u00a7l" + tr("W\u00fcnsche zur Freigabe", "Wishes to approve") + " \u00a77(" + l.size() + ") \u00a78\u00a7m      ");
                        for (JsonElement e : l) {
                            JsonObject wish = e.getAsJsonObject();
                            msg(" \u00a7e#" + wish.get("id").getAsInt() + " \u00a7f" + getString(wish, "title") + " \u00a78\u00b7 \u00a77" + getString(wish, "name"));
                            msg("   \u00a77" + getString(wish, "text"));
                        }
                        msg(" \u00a78" + tr("Freigeben: /ascend wunsch ok <Nr> \u00b7 Ablehnen: nein <Nr> <Grund> \u00b7 Status: status <Nr> geplant|arbeit|fertig \u00b7 Zusammenf\u00fchren: merge <Nr> <Ziel-Nr>", "Approve: /ascend wunsch ok <no> \u00b7 Decline: nein <no> <reason> \u00b7 Status: status <no> geplant|arbeit|fertig \u00b7 Merge: merge <no> <target no>") + " \u00a78(" + r.get("visible").getAsInt() + tr(" \u00f6ffentlich)", " public)"));
                    });
                    return;
                }
                // rest splits into a number and the remaining text. For example "nein 7 too vague"
                // gives num "7" and extra "too vague".
                String[] parts = rest.isEmpty() ? new String[0] : rest.split("\\s+", 2);
                String num = parts.length > 0 ? parts[0] : "";
                String extra = parts.length > 1 ? parts[1] : "";
                String act = switch (arg) {
                    case "ok" -> "ok";
                    case "nein", "no" -> "no";
                    case "status" -> "status";
                    case "merge" -> "merge";
                    default -> "";
                };
                // Every action needs a 1 to 6 digit number, so the parse below cannot fail. extra
                // is not checked here, so "nein 7" sends an empty text.
                if (act.isEmpty() || !num.matches("[0-9]{1,6}")) {
                    out("\u00a77/ascend wunsch [liste] | ok <Nr> | nein <Nr> <Grund> | status <Nr> <geplant|arbeit|fertig|neu> | merge <Nr> <Ziel-Nr>");
                    return;
                }
                JsonObject b = new JsonObject();
                b.addProperty("id", Integer.parseInt(num));
                b.addProperty("act", act);
                // text is always sent, and for "ok" it is usually empty. For "status" it carries
                // the new status word, and for "merge" the target number.
                b.addProperty("text", extra);
                call("wishdo", b, r -> out("\u00a7g\u2714 \u00a77" + tr("Wunsch ", "Wish ") + "#" + r.get("id").getAsInt() + " \u2192 \u00a7f" + getString(r, "status")));
            }
            case "mentorban", "mentorunban" -> {
                if (!need("admin") || !target(arg)) return;
                // The subcommand itself is used as the endpoint name, since both words match an op
                // name.
                boolean ban = sub.equals("mentorban");
                JsonObject b = new JsonObject(); b.addProperty("target", arg);
                call(sub, b, r -> out("\u00a7f" + getString(r, "name") + " \u00a77" + (ban ? tr("ist als Mentor gesperrt, alle Verbindungen sind beendet.", "is banned as a mentor, all links ended.") : tr("darf wieder Mentor sein.", "may be a mentor again."))));
            }
            case "ansage", "announce" -> {
                if (!need("admin")) return;
                // The announcement text is every word after the subcommand, trimmed.
                if (all.trim().isEmpty()) { out("\u00a77/ascend ansage <Text>"); return; }
                JsonObject b = new JsonObject(); b.addProperty("text", all.trim());
                // The reply's count is the number of players the announcement will reach, as the
                // printed text states.
                call("announce", b, r -> out("\u00a7g" + tr("Ansage geht an ", "Announcement goes to ") + r.get("count").getAsInt() + tr(" Spieler (beim n\u00e4chsten Lebenszeichen).", " players (with their next heartbeat).")));
            }
            case "abzeichen", "badge" -> {
                if (!need("admin")) return;
                // The badge must be a known id in StatusBadges after lowercasing. If it is not, or
                // is missing, the usage is printed with every known id.
                if (args.length < 3 || StatusBadges.def(args[2].toLowerCase(java.util.Locale.ROOT)) == null) {
                    StringBuilder ids = new StringBuilder();
                    // The separator is added only after the first id, so the list reads "a, b, c".
                    for (StatusBadges.Def d : StatusBadges.all()) ids.append(ids.length() > 0 ? ", " : "").append(d.id);
                    out("\u00a77/ascend abzeichen <Spieler> <" + tr("Abzeichen", "badge") + "> [" + tr("aus", "off") + "] \u00a78\u2013 " + ids);
                    return;
                }
                // The name is checked only after the badge is known to exist, so a bad badge and a
                // bad name together show the badge usage.
                if (!target(arg)) return;
                JsonObject b = new JsonObject();
                b.addProperty("target", arg);
                b.addProperty("badge", args[2].toLowerCase(java.util.Locale.ROOT));
                // The badge is turned on unless a fourth word is "aus" or "off", ignoring case.
                // Any other fourth word still turns it on.
                boolean on = args.length < 4 || !args[3].equalsIgnoreCase("aus") && !args[3].equalsIgnoreCase("off");
                b.addProperty("on", on);
                // The message follows the reply's "on" flag and badge id, not the values that were
                // sent.
                call("badge", b, r -> out("\u00a7g" + getString(r, "name") + " \u00a77" + (r.get("on").getAsBoolean() ? tr("hat jetzt das Abzeichen ", "now has the badge ") : tr("hat das Abzeichen nicht mehr: ", "no longer has the badge ")) + "\u00a7f" + StatusBadges.def(getString(r, "badge")).name()));
            }
            case "statistik", "stats" -> {
                if (!need("admin")) return;
                // Prints the server totals on four lines. Every listed field is read with get(),
                // so each must be in the reply.
                call("stats", new JsonObject(), r -> {
                    msg("\u00a78\u00a7m      \u00a7r \u00a7c\u00a7l" + tr("Ascend-Server", "Ascend server") + " \u00a78\u00a7m      ");
                    msg(" \u00a77" + tr("Online: ", "Online: ") + "\u00a7g" + r.get("online").getAsInt() + " \u00a78\u00b7 \u00a77" + tr("heute: ", "today: ") + "\u00a7f" + r.get("today").getAsInt() + " \u00a78\u00b7 \u00a77" + tr("Spieler gesamt: ", "players total: ") + "\u00a7f" + r.get("players").getAsInt());
                    msg(" \u00a77" + tr("\u00d6ffentliche Profile: ", "Public profiles: ") + "\u00a7f" + r.get("profiles").getAsInt() + " \u00a78\u00b7 \u00a77" + tr("Konten: ", "accounts: ") + "\u00a7f" + r.get("accounts").getAsInt() + " \u00a78\u00b7 \u00a77Clans: \u00a7f" + r.get("clans").getAsInt());
                    msg(" \u00a77" + tr("Runden (2 Wochen): ", "Games (2 weeks): ") + "\u00a7f" + r.get("rounds").getAsInt() + " \u00a78\u00b7 \u00a77Replays: \u00a7f" + r.get("replays").getAsInt());
                    msg(" \u00a77" + tr("Geworbene (z\u00e4hlend): ", "Invited (counting): ") + "\u00a7f" + r.get("refs").getAsInt() + " \u00a78\u00b7 \u00a77" + tr("Sonder-R\u00e4nge: ", "special ranks: ") + "\u00a7f" + r.get("roles").getAsInt() + " \u00a78\u00b7 \u00a77" + tr("ausgeblendet: ", "hidden: ") + "\u00a7f" + r.get("hidden").getAsInt());
                });
            }
            // Empty and unknown subcommands show the help list.
            default -> help();
        }
    }

    /**
     * Wraps allowed with the standard "role" message, so branches can simply return on false.
     */
    private static boolean need(String who) {
        if (allowed(who)) return true;
        out("\u00a7h" + error("role"));
        return false;
    }

    private static boolean target(String name) {
        // A player name of 1 to 16 letters, digits or underscores. An empty string fails and
        // prints the hint.
        if (name.matches("[A-Za-z0-9_]{1,16}")) return true;
        out("\u00a77" + tr("Bitte einen Spielernamen angeben.", "Please give a player name."));
        return false;
    }

    /**
     * The role is lowercased but not checked against a list here. An unknown value is refused by
     * the server with the "role name" code, which error() explains.
     */
    private static void setRole(String name, String role) {
        if (!need("admin") || !target(name)) return;
        JsonObject b = new JsonObject(); b.addProperty("target", name); b.addProperty("role", role.toLowerCase(java.util.Locale.ROOT));
        call("role", b, r -> out("\u00a7f" + getString(r, "name") + " \u00a77" + tr("hat jetzt den Sonder-Rang ", "now has the special rank ") + roleText(getString(r, "role"))));
    }

    /** What your own special rank unlocks. */
    private static void rankInfo() {
        // Lists the perks of the player's own role. Players without a known role get one
        // explanatory line and no list.
        String r = Roles.mine();
        if (!Roles.known(r)) {
            out("\u00a77" + tr("Du hast keinen Sonder-Rang. Creator, Tester und VIP vergibt das Ascend-Team (Discord).", "You have no special rank. Creator, tester and VIP are given by the Ascend team (Discord)."));
            return;
        }
        msg("\u00a78\u00a7m      \u00a7r " + Roles.tag(r) + " \u00a78\u00a7m      ");
        java.util.List<String> l = new java.util.ArrayList<>();
        // Every known role gets the role cape line. The other lines depend on the same checks that
        // gate the commands.
        l.add(tr("Rollen-Cape in deiner Rangfarbe (Kosmetik \u2192 Capes \u2192 Rollen-Cape)", "Role cape in your rank colour (Cosmetics \u2192 Capes \u2192 Role cape)"));
        if (allowed("creator")) l.add(tr("/ascend creator: deine Werbe-Zahlen im Spiel", "/ascend creator: your creator stats in game"));
        if (allowed("tester")) { l.add(tr("Beta-Versionen vor allen anderen (/ascend beta)", "Beta versions before everyone else (/ascend beta)")); l.add(tr("/ascend bug: Fehler mit Tester-Kennzeichen melden", "/ascend bug: report bugs with tester tag")); }
        if (allowed("mod")) l.add(tr("Moderation: online, info, verwarnen, aus-/einblenden", "Moderation: online, info, warn, hide/unhide"));
        // Admins below level 3 see a note that they can hand out ranks only up to moderator.
        if (allowed("admin")) l.add(tr("Ansagen an alle, Server-Statistik, Rollen vergeben", "Announcements, server stats, give roles") + (level(r) < 3 ? tr(" (bis Moderator)", " (up to moderator)") : ""));
        // VIP has no command perks, so only its badge line is added.
        if ("vip".equals(r)) l.add(tr("Goldenes VIP-Abzeichen im Chat und in der Tab-Liste", "Golden VIP badge in chat and tab list"));
        for (String s : l) msg(" \u00a78\u2022 \u00a77" + s);
        msg(" \u00a78" + tr("Alle Befehle: /ascend", "All commands: /ascend"));
    }

    // --- message catcher ------------------------------------------------------------------

    /** Server → player staff messages. Returns true when consumed. */
    static boolean handle(net.minecraft.client.Minecraft mc, String from, String text) {
        // Without a player object nothing is consumed, so the caller keeps handling the message.
        if (mc.field_71439_g == null) return false;
        // Only the "Ascend" sender may deliver staff messages; marked messages from anyone
        // else are swallowed so they cannot impersonate an announcement or warning.
        if (!"Ascend".equals(from)
            && (text.startsWith("[ANNOUNCE] ") || text.startsWith("[WARN] ") || text.startsWith("[ROLE] "))) return true;
        // The payload after the 11-character prefix is split at the first '|' into sender and
        // body. For example "Team|Restart soon" gives p[0] "Team" and body "Restart soon". Without
        // a '|' the whole payload serves as both.
        if (text.startsWith("[ANNOUNCE] ")) {   // from|text
            String[] p = text.substring(11).split("\\|", 2);
            String body = p.length > 1 ? p[1] : p[0];
            // Title on screen, full text in chat, a sound.
            mc.field_71456_v.func_175178_a(null, null, 10, 100, 25);
            mc.field_71456_v.func_175178_a(de.dranetor.client.gui.SignalText.nativeText("\u00a7b\u00a7lAscend"), null, -1, -1, -1);
            mc.field_71456_v.func_175178_a(null, de.dranetor.client.gui.SignalText.nativeText("\u00a7f" + body), -1, -1, -1);
            msg("\u00a78\u00a7m          \u00a7r \u00a7b\u00a7l" + tr("Ansage", "Announcement") + " \u00a78\u00a7m          ");
            msg(" \u00a7f" + body);
            msg(" \u00a78\u2013 " + p[0]);
            // A sound goes with the title and the chat block.
            mc.field_71439_g.func_85030_a("random.levelup", 0.8F, 1.3F);
            return true;
        }
        if (text.startsWith("[WARN] ")) {         // from|text
            // 7 is the length of "[WARN] ". The warning text follows the first '|', or is the
            // whole payload when there is none.
            String[] p = text.substring(7).split("\\|", 2);
            msg("\u00a74\u00a7m          \u00a7r \u00a7h\u00a7l\u26a0 " + tr("Verwarnung", "Warning") + " \u00a74\u00a7m          ");
            msg(" \u00a7h" + (p.length > 1 ? p[1] : p[0]));
            msg(" \u00a77" + tr("vom Ascend-Team (", "from the Ascend team (") + p[0] + tr("). Bei Fragen: Discord.", "). Questions: Discord."));
            // The title only points to the chat, where the full warning text is shown.
            mc.field_71456_v.func_175178_a(null, null, 10, 80, 20);
            mc.field_71456_v.func_175178_a(de.dranetor.client.gui.SignalText.nativeText("\u00a7h\u00a7l\u26a0 " + tr("Verwarnung", "Warning")), null, -1, -1, -1);
            mc.field_71456_v.func_175178_a(null, de.dranetor.client.gui.SignalText.nativeText("\u00a77" + tr("Siehe Chat", "See chat")), -1, -1, -1);
            mc.field_71439_g.func_85030_a("note.bass", 1.0F, 0.6F);
            return true;
        }
        // An empty or unknown role after the '|', or no '|' at all, is reported as the rank being
        // removed. Roles is not updated here.
        if (text.startsWith("[ROLE] ")) {         // from|role
            String[] p = text.substring(7).split("\\|", 2);
            String role = p.length > 1 ? p[1] : "";
            if (Roles.known(role)) {
                out("\u00a77" + tr("Du hast jetzt den Sonder-Rang ", "You now have the special rank ") + Roles.tag(role) + " \u00a77\u2013 /ascend rang");
                mc.field_71439_g.func_85030_a("random.levelup", 0.9F, 1.0F);
            } else out("\u00a77" + tr("Dein Sonder-Rang wurde entfernt.", "Your special rank was removed."));
            return true;
        }
        return false;
    }

    /** Test entry. */
    public static void debugInbox(String from, String text) {
        // Passes the sender and text through the same checks as real messages and ignores whether
        // they were consumed.
        handle(net.minecraft.client.Minecraft.func_71410_x(), from, text);
    }

    /**
     * Registers "ascend" with the alias "as" and sends every run to run(), where all argument
     * handling happens.
     */
    public static final class Command extends net.minecraft.command.CommandBase {
        @Override public String func_71517_b() { return "ascend"; }
        @Override public java.util.List<String> func_71514_a() { return java.util.Arrays.asList("as"); }
        @Override public String func_71518_a(net.minecraft.command.ICommandSender sender) { return "/ascend [wer|profil|version|rang \u2026]"; }
        @Override public boolean func_71519_b(net.minecraft.command.ICommandSender sender) { return true; } // role is checked server-side
        /**
         * Permission level 0 together with the true check above means any player can use the
         * command.
         */
        @Override public int func_82362_a() { return 0; }

        @Override
        public java.util.List<String> func_180525_a(net.minecraft.command.ICommandSender sender, String[] args, net.minecraft.util.BlockPos pos) {
            // First-word completion takes the subcommand word from each permitted HELP row,
            // without duplicates. For example both creator rows give "creator" once.
            if (args.length == 1) {
                java.util.List<String> subs = new java.util.ArrayList<>();
                for (String[] h : HELP) if (allowed(h[1])) { String s = h[0].split(" ")[1]; if (!subs.contains(s)) subs.add(s); }
                return net.minecraft.command.CommandBase.func_71530_a(args, subs.toArray(new String[0]));
            }
            // The third word after "rolle" or "role" is completed from the fixed role names that
            // setRole sends.
            if (args.length == 3 && (args[0].equalsIgnoreCase("rolle") || args[0].equalsIgnoreCase("role")))
                return net.minecraft.command.CommandBase.func_71530_a(args, "mod", "creator", "tester", "vip", "none", "admin", "ascend");
            // The second word is completed with player names from the current connection's player
            // list. Without a connection nothing is offered.
            if (args.length == 2)
                return net.minecraft.command.CommandBase.func_71530_a(args,
                    net.minecraft.client.Minecraft.func_71410_x().func_147114_u() == null ? new String[0]
                        : net.minecraft.client.Minecraft.func_71410_x().func_147114_u().func_175106_d().stream()
                            .map(p -> p.func_178845_a().getName()).toArray(String[]::new));
            // Other word positions get no suggestions.
            return null;
        }

        @Override public void func_71515_b(net.minecraft.command.ICommandSender sender, String[] args) { run(args); }
    }
}
