/*
 * Loads badge definitions from a bundled JSON resource into an ordered map once, when the class is
 * loaded. Monthly badge definitions are derived on demand from a base entry. The player's owned
 * and shown badge ids are kept as volatile, unmodifiable lists that heartbeat data replaces whole.
 * toggleShown edits the shown list locally, then posts it on a daemon thread and feeds an accepted
 * reply back through fromBeat. draw turns an id into a cached GL texture, loading the PNG on first
 * use, and renders it as a textured quad. MonthlyProgress decides both whether heartbeat data is
 * accepted and whether monthly ids are kept.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

/**
 * Status-Abzeichen: Definitionen aus statusbadges.json, eigene Abzeichen und
 * die Vitrinen-Auswahl (max. 3), die an den Server gemeldet wird.
 */
public final class StatusBadges {

    /**
     * Mutable holder filled by the static loader or by def(); name() picks en or de according to
     * Lang.english().
     */
    public static final class Def {
        public String id, de, en, desc, rarity;
        /** Erste und letzte Verlaufsfarbe. */
        public int color, color2;
        /** Farbe des Seltenheitsnamens. */
        public int rarityColor;

        public String name() { return Lang.english() ? en : de; }
    }

    /**
     * Insertion order follows the JSON array, so all() returns badges in file order. The map is
     * written only by the static block.
     */
    private static final Map<String, Def> DEFS = new LinkedHashMap<>();
    static {
        // A missing resource makes the reader construction throw. The catch only logs, and entries
        // are put one at a time, so a bad entry leaves the earlier ones loaded and drops the rest.
        try (InputStream in = StatusBadges.class
                .getResourceAsStream("/assets/bwclient/statusbadges.json")) {
            JsonObject root = new JsonParser()
                    .parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject rar = root.getAsJsonObject("seltenheit");
            for (JsonElement el : root.getAsJsonArray("abzeichen")) {
                JsonObject o = el.getAsJsonObject();
                Def d = new Def();
                d.id = o.get("id").getAsString();
                d.de = o.get("de").getAsString();
                d.en = o.get("en").getAsString();
                d.desc = o.get("beschreibung").getAsString();
                d.rarity = o.get("seltenheit").getAsString();
                JsonArray c = o.getAsJsonArray("farben");
                d.color = hex(c.get(0).getAsString());
                // color2 comes from the last array element, so a single-colour array gives color
                // equal to color2.
                d.color2 = hex(c.get(c.size() - 1).getAsString());
                // A rarity missing from the "seltenheit" table falls back to opaque white.
                d.rarityColor = rar.has(d.rarity)
                        ? hex(rar.getAsJsonObject(d.rarity).get("farbe").getAsString()) : 0xFFFFFFFF;
                DEFS.put(d.id, d);
            }
        } catch (Exception e) {
            BwLog.LOG.warn("Status-Abzeichen nicht geladen: " + e);
        }
    }

    /**
     * Forces the alpha byte to FF, e.g. "#3366FF" becomes 0xFF3366FF.
     */
    private static int hex(String s) { return 0xFF000000 | Integer.parseInt(s.replace("#", ""), 16); }

    /** Monats-Abzeichen werden aus der ID und dem Basis-Eintrag erzeugt (max. 128 zwischengespeichert). */
    private static final Map<String, Def> MONTHS = new LinkedHashMap<String, Def>();

    /**
     * Synchronized because MONTHS is read, trimmed and filled here. Fixed definitions win over
     * monthly ones.
     */
    public static synchronized Def def(String id) {
        Def d = DEFS.get(id);
        if (d != null) return d;
        // Only years 2000 to 2099 and months 01 to 12 pass; null and every other id return null.
        if (id == null || !id.matches("spieler_monat_20[0-9]{2}_(0[1-9]|1[0-2])")) return null;
        d = MONTHS.get(id);
        if (d != null) return d;
        // Without the base entry, for example after a failed JSON load, no monthly badge can be
        // built, and list() drops those ids.
        Def base = DEFS.get("spieler_des_monats");
        if (base == null) return null;
        d = new Def();
        d.id = id;
        // For an id of the form spieler_monat_20YY_MM, substring(14,18) is the year and
        // substring(19,21) the month, so names get the suffix "MM/20YY".
        String date = id.substring(19, 21) + "/" + id.substring(14, 18);
        d.de = base.de + " \u00b7 " + date;
        d.en = base.en + " \u00b7 " + date;
        d.desc = base.desc;
        d.rarity = base.rarity;
        d.color = base.color;
        d.color2 = base.color2;
        d.rarityColor = base.rarityColor;
        // Evicts the earliest inserted entry once 128 are cached. The order is by insertion, not
        // by use.
        if (MONTHS.size() >= 128) MONTHS.remove(MONTHS.keySet().iterator().next());
        MONTHS.put(id, d);
        return d;
    }

    /**
     * Returns a copy, so callers cannot change DEFS.
     */
    public static List<Def> all() { return new ArrayList<>(DEFS.values()); }

    /**
     * Writers always replace the whole unmodifiable list, so readers on other threads see either
     * the old list or the new one.
     */
    private static volatile List<String> own = Collections.emptyList();
    private static volatile List<String> shown = Collections.emptyList();

    public static List<String> own() {
        // Reading either list strips monthly ids from both when MonthlyProgress.honoursContext()
        // is false.
        if (!MonthlyProgress.honoursContext()) { own = withoutMonthly(own); shown = withoutMonthly(shown); }
        return own;
    }
    public static List<String> shown() {
        if (!MonthlyProgress.honoursContext()) { own = withoutMonthly(own); shown = withoutMonthly(shown); }
        return shown;
    }
    /**
     * Any rarity other than the three named ones is shown as "Rare".
     */
    public static String rarityName(Def d) {
        switch (d.rarity) {
            case "legendaer": return Lang.tr("Legendär", "Legendary");
            case "episch": return Lang.tr("Episch", "Epic");
            case "event": return "Event";
            default: return Lang.tr("Selten", "Rare");
        }
    }

    /** Wird aus dem Heartbeat gespeist. */
    static void fromBeat(JsonObject r) {
        // Uses the current session and server, unlike the reply path in toggleShown, which passes
        // the values captured at request time.
        fromBeat(r, Minecraft.func_71410_x().func_110432_I(), FriendsOnline.serverAddress());
    }
    static void fromBeat(JsonObject r, Object session, String server) {
        // The whole response is ignored when MonthlyProgress.context rejects the session and
        // server. Otherwise each list is replaced only if its key is present, so a missing key
        // keeps the old value.
        if (!MonthlyProgress.context(session, server)) return;
        MonthlyProgress.fromBeat(r, session, server);
        if (r.has("sbadges")) own = list(r.getAsJsonArray("sbadges"));
        if (r.has("sshown")) shown = list(r.getAsJsonArray("sshown"));
    }
    private static List<String> list(JsonArray a) {
        List<String> out = new ArrayList<String>();
        // Ids that def() cannot resolve are dropped, including malformed monthly ids; duplicates
        // are kept.
        for (JsonElement e : a) if (def(e.getAsString()) != null) out.add(e.getAsString());
        return Collections.unmodifiableList(out);
    }
    private static List<String> withoutMonthly(List<String> values) {
        // Returns the same instance when there is nothing to remove, so repeated calls from own()
        // and shown() allocate nothing.
        boolean found = false;
        for (String id : values) {
            if (id.startsWith("spieler_monat_")) found = true;
        }
        if (!found) return values;
        List<String> out = new ArrayList<String>();
        for (String id : values) {
            if (!id.startsWith("spieler_monat_")) out.add(id);
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Waehlt ein Abzeichen fuer die Vitrine (max. 3) an/ab. Die Auswahl ist
     * nur *sichtbar* (dekorativ) – verliehen sind die Abzeichen unabhaengig
     * von dieser Auswahl weiter.
     */
    public static void toggleShown(String id) {
        // Ignored for badges the player does not own. With shown [a,b,c], toggling d gives
        // [b,c,d]; toggling b then gives [c,d].
        if (!own.contains(id)) return;
        List<String> next = new ArrayList<String>(shown);
        if (next.contains(id)) next.remove(id);
        else if (next.size() < 3) next.add(id);
        else { next.remove(0); next.add(id); }
        // The local list changes before the request, so the display updates at once. An accepted
        // reply may later overwrite it through fromBeat.
        shown = Collections.unmodifiableList(next);
        final Minecraft mc = Minecraft.func_71410_x();
        final String server = FriendsOnline.SERVER.get().trim().isEmpty()
                ? "https://server.example" : FriendsOnline.SERVER.get().trim();
        JsonObject body = new JsonObject();
        body.addProperty("uuid", FriendsOnline.myUuid(mc));
        body.addProperty("name", mc.func_110432_I().func_111285_a());
        body.addProperty("token", FriendsOnline.TOKEN.get());
        body.addProperty("shown", String.join(",", next));
        // Passed on to fromBeat, so the reply is checked against the session and server that were
        // current when the request was made.
        final Object requestedSession = mc.func_110432_I();
        final String requestedServer = FriendsOnline.serverAddress();
        Thread t = new Thread(() -> {
            try {
                JsonObject r = FriendsOnline.post(server, "/api/staff/badges", body);
                // A reply without ok=true, or a failed request, leaves the local choice in place;
                // failures are only logged.
                if (r.has("ok") && r.get("ok").getAsBoolean()) fromBeat(r, requestedSession, requestedServer);
            } catch (Exception e) { BwLog.LOG.info("Abzeichen-Auswahl nicht gespeichert: " + e); }
        }, "Ascend-Abzeichen");
        // As a daemon thread it does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /** Zeichnet das Abzeichen als Bild. */
    public static void draw(String id, float x, float y, float size, float alpha) {
        Def d = def(id);
        if (d == null) return;
        // A negative id means no image could be loaded, so nothing is drawn.
        int tex = texture(id);
        if (tex < 0) return;
        GlStateManager.func_179144_i(tex);
        GlStateManager.func_179147_l();
        GlStateManager.func_179098_w();
        GlStateManager.func_179120_a(770, 771, 1, 771);
        GlStateManager.func_179131_c(1f, 1f, 1f, alpha);
        // The image is narrower than tall (256:264), so its width is scaled and it is centred
        // horizontally. For size 33, w is 32 and ox is 0.5.
        float w = size * 256f / 264f;
        float ox = (size - w) / 2f; // Bild (256:264) mittig im Quadrat
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(7, DefaultVertexFormats.field_181707_g);
        // The four vertices map the texture corners onto the box, with texture v=0 at the top edge
        // y.
        wr.func_181662_b(x + ox, y + size, 0).func_181673_a(0, 1).func_181675_d();
        wr.func_181662_b(x + ox + w, y + size, 0).func_181673_a(1, 1).func_181675_d();
        wr.func_181662_b(x + ox + w, y, 0).func_181673_a(1, 0).func_181675_d();
        wr.func_181662_b(x + ox, y, 0).func_181673_a(0, 0).func_181675_d();
        t.func_78381_a();
        // Resets the colour to opaque white so later drawing is not tinted by this alpha.
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    /**
     * Also caches -1 for missing images, so each absent PNG is looked up only once.
     */
    private static final HashMap<String, Integer> TEX = new HashMap<>();
    /** Monats-Abzeichen nutzen das Bild des Basis-Eintrags; -1 heisst kein Bild. */
    private static int texture(String id) {
        // Every valid monthly id shares the base badge's image and its single cache entry.
        if (id != null && id.startsWith("spieler_monat_") && def(id) != null) {
            id = "spieler_des_monats";
        }
        Integer t = TEX.get(id);
        if (t != null) return t;
        int gl = -1;
        try (InputStream in = StatusBadges.class
                .getResourceAsStream("/assets/bwclient/textures/statusbadges/" + id + ".png")) {
            if (in != null) {
                BufferedImage img = ImageIO.read(in);
                gl = GL11.glGenTextures();
                TextureUtil.func_110989_a(gl, img, true, false);
            }
        } catch (Exception e) { BwLog.LOG.warn("Abzeichen-Bild " + id + ": " + e); }
        TEX.put(id, gl);
        return gl;
    }

    private StatusBadges() {}

    /** Setzt den Vitrinen-Zustand direkt. */
    public static void debugSet(List<String> o, List<String> s) {
        // Copies both inputs and skips the def() filtering and the server request that the other
        // writers go through.
        own = Collections.unmodifiableList(new ArrayList<String>(o));
        shown = Collections.unmodifiableList(new ArrayList<String>(s));
    }
}
