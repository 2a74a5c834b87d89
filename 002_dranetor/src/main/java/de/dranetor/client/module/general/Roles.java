package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Role badges. Roles are self-set; nothing here verifies them.
 */
public final class Roles {

    // id, German name, English name, legacy colour code, symbol, hex colour.
    private static final String[][] DEFS = {
            {"ascend", "Gründer", "Founder", "§b", "✦", "22D3EE"},
            {"admin", "Admin", "Admin", "§c", "⚑", "EF4444"},
            {"mod", "Moderator", "Moderator", "§6", "⛨", "F59E0B"},
            {"creator", "Creator", "Creator", "§d", "▶", "A855F7"},
            {"tester", "Tester", "Tester", "§a", "⚙", "22C55E"},
            {"vip", "VIP", "VIP", "§e", "★", "FACC15"},
            {"supporter", "Unterstützer", "Supporter", "§d", "♥", "F472B6"}};
    /**
     * Colour code characters cycled across the founder label. Each letter is offset by its index
     * plus a time-based shift.
     */
    private static final String RAINBOW = "c6eab9d"; // per-letter shifted cycle
    private static volatile String mine;

    private Roles() {}

    private static String[] def(String id) {
        for (String[] d : DEFS) if (d[0].equals(id)) return d;
        return null;
    }

    /** My own role, read once from the ranked data. */
    public static String mine() {
        // Cached until setMine() or debugSet() replaces it.
        if (mine == null) {
            JsonObject d = Ranked.data();
            // A missing role is cached as "", so the data is read only once.
            mine = d.has("role") ? d.get("role").getAsString() : "";
        }
        return mine;
    }

    static boolean setMine(String role) {
        // Null clears the role. Saving is skipped when the value is unchanged.
        String v = role == null ? "" : role;
        if (v.equals(mine())) return false;
        mine = v;
        Ranked.data().addProperty("role", v);
        Ranked.save();
        return true;
    }

    /** Any player's role: my own, a friend's from their stats, or "". */
    public static String of(String name) {
        if (name == null) return "";
        // Names match case-insensitively.
        if (name.equalsIgnoreCase(Minecraft.func_71410_x().func_110432_I().func_111285_a()))
            return mine();
        // The first friend whose name matches and whose stats carry a role wins.
        for (Map.Entry<String, JsonObject> e : FriendsOnline.friendStats().entrySet())
            if (e.getKey().equalsIgnoreCase(name) && e.getValue() != null && e.getValue().has("role"))
                return e.getValue().get("role").getAsString();
        return "";
    }

    /** Whether a value is a role this client knows how to render. */
    public static boolean known(String id) {
        return def(id) != null;
    }

    public static String name(String id) {
        String[] d = def(id);
        return d == null ? "" : (Lang.english() ? d[2] : d[1]);
    }

    public static int color(String id) {
        String[] d = def(id);
        if (d == null) return 0xFFFFFFFF;
        // The hue cycles every 4000 ms. For example, 1000 ms into a cycle gives hue 0.25.
        if (id.equals("ascend")) return 0xFF000000 | Color.HSBtoRGB(
                System.currentTimeMillis() % 4000L / 4000f, 0.55f, 1f);
        // The hex colour gets full alpha.
        return 0xFF000000 | Integer.parseInt(d[5], 16);
    }

    /** Symbol + role word with legacy colour codes, ready to drop into a
     * tooltip string. The founder word is rainbow, animated. */
    public static String tag(String id) {
        String[] d = def(id);
        if (d == null) return "";
        String label = d[4] + " " + name(id).toUpperCase(Locale.ROOT);
        if (!id.equals("ascend")) return d[3] + "\u00a7l" + label;
        StringBuilder rainbow = new StringBuilder();
        // Advances one code every 150 ms, so 7 codes make a full cycle in 1050 ms.
        int shift = (int) (System.currentTimeMillis() / 150L % RAINBOW.length());
        for (int i = 0; i < label.length(); i++)
            rainbow.append('\u00a7').append(RAINBOW.charAt((i + shift) % RAINBOW.length()))
                    .append("\u00a7l").append(label.charAt(i));
        return rainbow.toString();
    }

    /** Coloured symbol, no word. */
    public static String symbolTag(String id) {
        String[] d = def(id);
        if (d == null) return "";
        // The founder symbol changes colour every 300 ms. Other roles use their fixed code.
        String code = id.equals("ascend") ? "\u00a7" + RAINBOW.charAt(
                (int) (System.currentTimeMillis() / 300L % RAINBOW.length())) : d[3];
        return code + d[4];
    }

    /** Sets my role for this session without saving it. */
    public static void debugSet(String id) { mine = id; }

    /** Minimum player rating a role ensures; currently none. */
    static int ratingFloor() { return 0; }
}
