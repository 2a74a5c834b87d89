/*
 * Catalogue of staff operations. Each ties a label, an endpoint under /api/staff/, a required
 * staff level, whether it changes server state, an optional act sub-command and its ordered input
 * fields. A caller checks allowed, runs prepare to validate and normalise the inputs in field
 * order, then calls body to build the JSON request from the cleaned values. Several actions share
 * one endpoint and differ only in act or an extra flag.
 */
package de.dranetor.modern.social;

import com.google.gson.JsonObject;

import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public enum StaffAction {
    CREATOR("Creator-Statistik", "creator", 0, false),
    ONLINE("Online-Spieler", "online", 1, false),
    WHO("Öffentliches Profil", "who", 1, false, Field.PLAYER),
    INFO("Staff-Spielerinfo", "info", 1, false, Field.PLAYER),
    WARN("Spieler verwarnen", "warn", 1, true, Field.PLAYER, Field.REASON),
    HIDE("Profil ausblenden", "hide", 1, true, Field.PLAYER),
    UNHIDE("Profil einblenden", "unhide", 1, true, Field.PLAYER),
    STATS("Serverstatistik", "stats", 2, false),
    ROLE("Rolle vergeben oder entziehen", "role", 2, true, Field.PLAYER, Field.ROLE),
    /**
     * BADGE_ON and BADGE_OFF share both endpoint and fields, and body adds an on flag to tell them
     * apart.
     */
    BADGE_ON("Status-Abzeichen vergeben", "badge", 2, true, Field.PLAYER, Field.BADGE),
    BADGE_OFF("Status-Abzeichen entziehen", "badge", 2, true, Field.PLAYER, Field.BADGE),
    MENTOR_BAN("Mentor sperren", "mentorban", 2, true, Field.PLAYER),
    MENTOR_UNBAN("Mentor entsperren", "mentorunban", 2, true, Field.PLAYER),
    ANNOUNCE("Ansage an aktive Spieler", "announce", 2, true, Field.ANNOUNCEMENT),
    WISH_LIST("Offene Wünsche", "wishlist", 2, false),
    WISH_APPROVE("Wunsch freigeben", "wishdo", 2, true, "ok", Field.ID),
    WISH_REJECT("Wunsch ablehnen", "wishdo", 2, true, "no", Field.ID, Field.WISH_REASON),
    WISH_STATUS("Wunschstatus ändern", "wishdo", 2, true, "status", Field.ID, Field.STATUS),
    WISH_MERGE("Wünsche zusammenführen", "wishdo", 2, true, "merge", Field.ID, Field.MERGE_ID),
    SHOW_LIST("Showcase-Vorschläge", "showlist", 2, false),
    SHOW_WIN("Showcase-Gewinner wählen", "showdo", 2, true, "win", Field.ID),
    SHOW_REJECT("Showcase-Vorschlag ablehnen", "showdo", 2, true, "reject", Field.ID),
    SHOW_PLAYER("Showcase-Spieler des laufenden Monats", "showdo", 2, true,
            "player", Field.SHOW_PLAYER),
    SHOW_PUBLISH("Showcase veröffentlichen", "showdo", 2, true, "publish", Field.MONTH),
    SHOW_TEXT("Showcase-Text abrufen", "showdo", 2, false, "text", Field.MONTH);

    public final String label;
    public final boolean changes;
    public final List<Field> fields;
    private final String endpoint;
    private final int level;
    private final String act;

    /**
     * label is shown to the user, key is the JSON property name (several fields share "text"), and
     * limit caps the stripped length.
     */
    public enum Field {
        PLAYER("Minecraft-Name", "target", 16),
        REASON("Grund", "text", 160),
        ROLE("Rollenkennung oder none", "role", 16),
        BADGE("Abzeichenkennung", "badge", 40),
        ANNOUNCEMENT("Ansagetext", "text", 200),
        ID("Eintragsnummer", "id", 6),
        WISH_REASON("Ablehnungsgrund", "text", 120),
        STATUS("neu, geplant, arbeit oder fertig", "text", 12),
        MERGE_ID("Zielnummer", "text", 6),
        MONTH("Monat JJJJ-MM, optional", "text", 7),
        SHOW_PLAYER("Minecraft-Name und optionaler Text", "text", 137);

        public final String label;
        final String key;
        public final int limit;

        Field(String label, String key, int limit) {
            this.label = label;
            this.key = key;
            this.limit = limit;
        }

        /**
         * Strips the value, then requires it to fit the limit, contain no section sign, control or
         * format characters, and match the per-field pattern. REASON, ANNOUNCEMENT and WISH_REASON
         * only need to be non-empty. Returns the stripped text, or throws IllegalArgumentException
         * naming the field.
         */
        String validate(String value) {
            String text = value.strip();
            boolean valid = text.length() <= limit
                    && !text.matches("(?s).*[§\\p{Cntrl}\\p{Cf}].*")
                    && switch (this) {
                        case PLAYER -> text.matches("[A-Za-z0-9_]{1,16}");
                        case ROLE -> text.equals("none") || Roles.get(text) != null;
                        case BADGE -> text.matches("[a-z0-9_-]{1,40}");
                        // Allows 1 to 6 digits without a leading zero, so body's Integer.parseInt
                        // never exceeds 999999.
                        case ID, MERGE_ID -> text.matches("[1-9][0-9]{0,5}");
                        case STATUS -> Set.of("neu", "geplant", "arbeit", "fertig").contains(text);
                        case MONTH -> text.isEmpty() || text.matches("[0-9]{4}-(?:0[1-9]|1[0-2])");
                        // A name plus an optional space and 1 to 120 characters: 16 + 1 + 120 =
                        // 137, which is the SHOW_PLAYER limit.
                        case SHOW_PLAYER -> text.matches("[A-Za-z0-9_]{1,16}(?: .{1,120})?");
                        default -> !text.isEmpty();
                    };
            if (!valid) throw new IllegalArgumentException("Bitte prüfen: " + label);
            return text;
        }
    }

    StaffAction(String label, String endpoint, int level, boolean changes, Field... fields) {
        this(label, endpoint, level, changes, "", fields);
    }

    StaffAction(String label, String endpoint, int level, boolean changes,
                String act, Field... fields) {
        this.label = label;
        this.endpoint = endpoint;
        this.level = level;
        this.changes = changes;
        this.act = act;
        this.fields = List.of(fields);
    }

    /**
     * Any other id, including "creator", "none" and unknown ones, ranks 0.
     */
    public static int level(String role) {
        return switch (role) {
            case "mod" -> 1;
            case "admin" -> 2;
            case "ascend" -> 3;
            default -> 0;
        };
    }

    /**
     * CREATOR is also open to the creator role. Every other action compares ranks: mod (1) may
     * WARN (level 1) but not STATS (level 2).
     */
    public boolean allowed(String role) {
        return this == CREATOR ? role.equals("creator") || level(role) >= 1 : level(role) >= level;
    }

    /**
     * True if the path equals that of any action. Because endpoints are shared, several actions
     * can match the same path.
     */
    public static boolean allowedEndpoint(String path) {
        return Arrays.stream(values()).anyMatch(action -> action.path().equals(path));
    }

    public String path() {
        return "/api/staff/" + endpoint;
    }

    /**
     * Throws IllegalArgumentException if the role lacks access, the value count differs from the
     * field count, or any value fails validation. Values must arrive in field order.
     */
    public List<String> prepare(String role, List<String> values) {
        if (!allowed(role)) throw new IllegalArgumentException("Staff-Rolle bestätigen");
        if (values.size() != fields.size()) throw new IllegalArgumentException("Eingaben fehlen");
        ArrayList<String> cleaned = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            String value = field.validate(values.get(i));
            // Below founder rank, no role of rank 2 or more can be given: an admin may set "mod"
            // or "none" but not "admin" or "ascend".
            if (field == Field.ROLE && level(role) < 3 && level(value) >= 2) {
                throw new IllegalArgumentException("Diese Rolle darf nur der Gründer vergeben");
            }
            // An empty optional month becomes the current month in Berlin time, in the same
            // YYYY-MM form as a typed one.
            if (field == Field.MONTH && value.isEmpty()) {
                value = YearMonth.now(ZoneId.of("Europe/Berlin")).toString();
            }
            cleaned.add(value);
        }
        return List.copyOf(cleaned);
    }

    /**
     * Expects values already cleaned by prepare. ID is sent as a JSON number, and every other
     * field, MERGE_ID included, as a string.
     */
    public JsonObject body(List<String> values) {
        JsonObject body = new JsonObject();
        if (!act.isEmpty()) body.addProperty("act", act);
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            String key = field.key;
            if (field == Field.ID)
                body.addProperty(key, Integer.parseInt(values.get(i)));
            else body.addProperty(key, values.get(i));
        }
        if (this == BADGE_ON || this == BADGE_OFF)
            body.addProperty("on", this == BADGE_ON);
        return body;
    }
}
