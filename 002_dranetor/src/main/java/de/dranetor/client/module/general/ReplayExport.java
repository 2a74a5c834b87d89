/*
 * Packs a finished round into a gzipped UTF-8 JSON byte array for a replay viewer, or packs world
 * blocks alone. export writes the round stats, then the block arrays from addBlocks, then one
 * position track per player, the filtered events, the highlights and a JARVIS review. Highlights
 * and the review are each built twice with the language forced, once German and once English, and
 * both versions ship side by side. When anonymising, a name-to-alias map is filled while the
 * tracks are written and then reused to rewrite the review texts, so the tracks must be built
 * before jarvis runs.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Lang;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumWorldBlockLayer;

/** Serialises a replay + the 3-D world blocks to a gzipped JSON file. */
final class ReplayExport
{
    /**
     * Cap on block entries across all chunks together; once reached, the remaining chunk data is
     * skipped silently.
     */
    private static final int MAX_BLOCKS = 160000;

    private ReplayExport()
    {
    }

    private static String teamName(char t)
    {
        // Maps a team letter to its German colour name by position, e.g. 'B' is index 1 and gives
        // "Blau"; a letter not in the string gives "Spieler".
        int i = "RBGYAWPS".indexOf(t);
        String[] n = {"Rot", "Blau", "Grün", "Gelb", "Aqua", "Weiß", "Pink", "Grau"};
        return i >= 0 ? n[i] : "Spieler";
    }

    /** Returns null when there is no textured 3-D replay to export. */
    static byte[] export(AiCoach.RoundLog r, Replay3D d, String selfName, boolean anonymize) throws Exception
    {
        // Returns before any JSON work when the replay is missing, empty or was recorded without
        // textures.
        if (d == null || d.isEmpty() || !d.textured) return null;
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("id", r.startMillis());
        o.addProperty("map", r.map != null ? r.map : "");
        o.addProperty("won", r.won);
        o.addProperty("duration", r.durationSec);
        o.addProperty("kills", r.kills);
        o.addProperty("finals", r.finals);
        o.addProperty("beds", r.beds);
        o.addProperty("self", selfName);

        addBlocks(o, d.chunks);

        JsonArray tracks = new JsonArray();
        // The recording player's track is always first, with team '?' and me=true.
        tracks.add(track(selfName, '?', true, d.self.pts));

        // When anonymising, other players get a team label: "Rot 1", "Blau 2", ...
        Map<Character, Integer> perTeam = new HashMap<Character, Integer>();
        Map<String, String> alias = new HashMap<String, String>();
        for (String n : new ArrayList<String>(d.others.keySet()))
        {
            Replay3D.Track t = d.others.get(n);
            // Players with fewer than four samples get no track, and no alias either.
            if (t.pts.size() < 4) continue;
            String shown = n;
            if (anonymize)
            {
                // Counts per team: the first 'R' player becomes "Rot 1" and the next "Rot 2",
                // numbered in the iteration order of d.others.
                int k = perTeam.merge(t.team, 1, Integer::sum);
                shown = teamName(t.team) + " " + k;
                alias.put(n, shown);
            }
            tracks.add(track(shown, t.team, false, t.pts));
        }
        o.add("tracks", tracks);

        JsonArray ev = new JsonArray();
        for (AiCoach.Event e : r.events)
        {
            // Only kill, death and bed events are exported; all other kinds are dropped.
            if (e.kind != AiCoach.Event.KILL && e.kind != AiCoach.Event.DEATH && e.kind != AiCoach.Event.BED) continue;
            JsonObject eo = new JsonObject();
            eo.addProperty("t", e.sec);
            eo.addProperty("k", e.kind);
            String text = e.text;
            // Removes every parenthesised group and trims, so "Kill (someone)" becomes "Kill".
            if (anonymize) text = text.replaceAll("\\([^)]*\\)", "").trim();
            eo.addProperty("text", text);
            ev.add(eo);
        }
        o.add("events", ev);

        JsonArray hl = new JsonArray();
        List<ReplayHighlights.Highlight> hDe = inLang(false, () -> ReplayHighlights.find(r, d));
        List<ReplayHighlights.Highlight> hEn = inLang(true, () -> ReplayHighlights.find(r, d));
        // The German and English lists are paired by index; if the English list is shorter, the
        // German title fills in.
        for (int i = 0; i < hDe.size(); i++)
        {
            final ReplayHighlights.Highlight h = hDe.get(i);
            JsonObject ho = new JsonObject();
            ho.addProperty("t", h.at);
            ho.addProperty("from", h.from);
            ho.addProperty("to", h.to);
            // Ship both languages; "title" (primary) follows the current language.
            ho.addProperty("title", Lang.english() && i < hEn.size() ? hEn.get(i).title : h.title);
            ho.addProperty("title_de", h.title);
            ho.addProperty("title_en", i < hEn.size() ? hEn.get(i).title : h.title);
            ho.addProperty("kind", h.kind);
            hl.add(ho);
        }
        o.add("highlights", hl);

        // JARVIS review, precomputed in BOTH languages.
        JsonObject jDe = inLang(false, () -> jarvis(r, d, alias));
        JsonObject jEn = inLang(true, () -> jarvis(r, d, alias));
        // The review in the current language becomes the base object, and the other language is
        // merged into it field by field.
        JsonObject j = Lang.english() ? jEn : jDe;
        j.addProperty("summary_de", jDe.get("summary").getAsString());
        j.addProperty("summary_en", jEn.get("summary").getAsString());
        JsonArray mDe = jDe.getAsJsonArray("moments");
        JsonArray mEn = jEn.getAsJsonArray("moments");
        for (int i = 0; i < j.getAsJsonArray("moments").size(); i++)
        {
            JsonObject m = j.getAsJsonArray("moments").get(i).getAsJsonObject();
            // Moments get bilingual fields only at indexes that exist in both language lists.
            if (i < mDe.size() && i < mEn.size())
            {
                m.addProperty("title_de", mDe.get(i).getAsJsonObject().get("title").getAsString());
                m.addProperty("text_de", mDe.get(i).getAsJsonObject().get("text").getAsString());
                m.addProperty("title_en", mEn.get(i).getAsJsonObject().get("title").getAsString());
                m.addProperty("text_en", mEn.get(i).getAsJsonObject().get("text").getAsString());
            }
        }
        o.add("jarvis", j);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the writer at the end of the try block finishes the gzip trailer, so bos must be
        // read only after it.
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(bos), StandardCharsets.UTF_8))
        {
            w.write(o.toString());
        }
        return bos.toByteArray();
    }

    /** A blocks-only export of the given chunks. */
    static byte[] blocksOnly(Map<Long, int[]> chunks) throws Exception
    {
        // Same version tag and block layout as export, with no round, track or review data.
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        addBlocks(o, chunks);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(bos), StandardCharsets.UTF_8))
        {
            w.write(o.toString());
        }
        return bos.toByteArray();
    }

    /**
     * Writes five arrays: palette, tex and tint are parallel and indexed by palette slot; blocks
     * holds four ints per block (x, y, z, palette slot); faces holds one entry per block.
     */
    private static void addBlocks(JsonObject o, Map<Long, int[]> chunks)
    {
        // Block palette: "rrggbb" map colour, suffixed with "g" for translucent blocks.
        Map<String, Integer> paletteIdx = new HashMap<String, Integer>();
        JsonArray palette = new JsonArray();
        JsonArray blocks = new JsonArray();
        JsonArray faces = new JsonArray();
        JsonArray tex = new JsonArray(); // per-palette: array of side names (name|null) or null
        JsonArray tints = new JsonArray(); // per-palette: tint 'rrggbb' or '' (no tint)
        int count = 0;
        for (Map.Entry<Long, int[]> e : chunks.entrySet())
        {
            // A chunk key holds the chunk x in its high 32 bits and the chunk z in its low 32
            // bits.
            int cx = (int) (e.getKey() >> 32);
            int cz = (int) (long) e.getKey();
            int[] v = e.getValue();
            // Each block uses two ints: v[i] holds its position inside the chunk, and v[i+1] holds
            // a 16-bit state id plus a face byte from bit 16 up.
            for (int i = 0; i + 1 < v.length && count < MAX_BLOCKS; i += 2)
            {
                // Entries whose face byte is zero are skipped.
                if (((v[i + 1] >>> 16) & 0xff) == 0) continue;
                IBlockState st = Block.func_176220_d(v[i + 1] & 0xffff);
                Block b = st.func_177230_c();
                // Only model blocks (skip air/fluids/fire/etc.), and skip blocks
                // with no map colour.
                int type = b.func_149645_b();
                if (type != 3 && type != 1) continue;
                int rgb;
                try
                {
                    rgb = b.func_180659_g(st).field_76291_p;
                }
                catch (Throwable t)
                {
                    // If reading the map colour throws, a mid grey is used so the block is still
                    // exported.
                    rgb = 0x888888;
                }
                if (rgb == 0) continue;
                // Translucent blocks are marked with a "g" suffix.
                boolean glass = b.func_180664_k() == EnumWorldBlockLayer.TRANSLUCENT;
                Object[] tx = ReplayTextures.of(st);
                String[] names = (String[]) tx[0]; // per-side texture names
                int tint = (Integer) tx[1];
                // The dedup key joins colour, translucency, all side texture names and tint, so
                // two blocks of the same colour but with different textures get separate palette
                // slots.
                String key = rgb + (glass ? "g" : "") + "|" + String.join(",", Arrays.asList(names)) + "|" + tint;
                Integer pi = paletteIdx.get(key);
                if (pi == null)
                {
                    pi = palette.size();
                    paletteIdx.put(key, pi);
                    // Palette colours are six lowercase hex digits, e.g. 0x7f3f becomes "007f3f",
                    // with a "g" added for translucent blocks.
                    palette.add(new JsonPrimitive(String.format("%06x", rgb) + (glass ? "g" : "")));
                    boolean any = false;
                    JsonArray tn = new JsonArray();
                    for (String n : names)
                    {
                        tn.add(n == null ? JsonNull.INSTANCE : new JsonPrimitive(n));
                        any |= (n != null);
                    }
                    tex.add(any ? tn : JsonNull.INSTANCE); // null when no side is textured
                    // A negative tint means no tint and is written as an empty string.
                    tints.add(new JsonPrimitive(tint < 0 ? "" : String.format("%06x", tint)));
                }
                // Example: v[i]=0x4A3 in chunk cx=2, cz=0 gives x=2*16+3=35, z=0+10=10, y=4.
                int x = cx * 16 + (v[i] & 0xf), y = v[i] >> 8, z = cz * 16 + ((v[i] >> 4) & 0xf);
                blocks.add(new JsonPrimitive(x));
                blocks.add(new JsonPrimitive(y));
                blocks.add(new JsonPrimitive(z));
                blocks.add(new JsonPrimitive(pi));
                // Only the low six bits of the face byte are kept.
                faces.add(new JsonPrimitive((v[i + 1] >>> 16) & 0x3f));
                count++;
            }
        }
        o.add("palette", palette);
        o.add("blocks", blocks);
        o.add("faces", faces);
        o.add("tex", tex);
        o.add("tint", tints); // parallel to palette: tint 'rrggbb' or '' (none)
    }

    /** Replace real player names with their team alias and strip colour codes. */
    private static String anon(String s, Map<String, String> alias)
    {
        // Null text becomes an empty string, so the review fields always hold strings.
        if (s == null) return "";
        List<String> keys = new ArrayList<String>(alias.keySet());
        // Longer names are replaced first, so a name that contains a shorter one is swapped as a
        // whole before the shorter name can match inside it.
        keys.sort((a, b) -> b.length() - a.length());
        for (String k : keys) s = s.replace(k, alias.get(k));
        // Every "§" and the character after it are removed; with an empty alias map this stripping
        // is all that happens.
        return s.replaceAll("§.", "");
    }

    /** Run {@code s} with the language forced, then restore it. */
    private static <T> T inLang(boolean english, Supplier<T> s)
    {
        // The finally block clears the forced language even when the supplier throws, so a failed
        // build cannot leave the language stuck.
        Lang.force(english);
        try
        {
            return s.get();
        }
        finally
        {
            Lang.force(null);
        }
    }

    private static JsonObject tip(String de, String en)
    {
        JsonObject t = new JsonObject();
        t.addProperty("de", de);
        t.addProperty("en", en);
        return t;
    }

    /** Projected JARVIS review, anonymised with the team aliases. Texts are built
     *  from the RoundLog in the currently-forced language (see {@link #inLang}). */
    private static JsonObject jarvis(AiCoach.RoundLog r, Replay3D d, Map<String, String> alias)
    {
        // If picking moments or building the summary throws, summary becomes "" and moments keeps
        // whatever was added before the failure.
        JsonObject j = new JsonObject();
        JsonArray ms = new JsonArray();
        try
        {
            List<JarvisReview.Stop> st = Jarvis2.pick(r, d);
            for (JarvisReview.Stop s : st)
            {
                JsonObject m = new JsonObject();
                m.addProperty("t", s.sec);
                m.addProperty("title", anon(s.title, alias));
                m.addProperty("text", anon(s.text, alias));
                ms.add(m);
            }
            j.addProperty("summary", anon(Jarvis2.summary(st), alias));
        }
        catch (Exception e)
        {
            j.addProperty("summary", "");
        }
        j.add("moments", ms);

        // Concrete next-time tips from the round's numbers. Each tip is bilingual
        // ({de, en}).
        JsonArray tips = new JsonArray();
        // Death causes are matched as lowercase substrings; unspentIron is the largest first
        // resource count over all deaths, not a sum.
        int voids = 0, unspentIron = 0, melee = 0;
        for (AiCoach.Death death : r.deaths)
        {
            String c = death.cause == null ? "" : death.cause.toLowerCase(Locale.ROOT);
            if (c.contains("void")) voids++;
            if (c.contains("melee") || c.contains("nahkampf")) melee++;
            unspentIron = Math.max(unspentIron, death.resources != null && death.resources.length > 0 ? death.resources[0] : 0);
        }
        // A negative firstArmorSec only counts as no armour bought in rounds longer than 150 s;
        // otherwise a late purchase is shown as m:ss, e.g. 185 becomes "3:05".
        if (r.firstArmorSec < 0 && r.durationSec > 150)
            tips.add(tip("Du hast keine Rüstung gekauft – Eisenrüstung vor 1:30 macht dich viel schwerer zu töten.",
                "You never bought armour – iron armour before 1:30 makes you much harder to kill."));
        else if (r.firstArmorSec > 150)
            tips.add(tip("Rüstung erst bei " + (r.firstArmorSec / 60) + ":" + String.format("%02d", r.firstArmorSec % 60) + " – versuch es vor 1:30.",
                "Armour only at " + (r.firstArmorSec / 60) + ":" + String.format("%02d", r.firstArmorSec % 60) + " – try before 1:30."));
        // Each tip carries both languages itself, so the German and English builds give the same
        // tips array.
        if (voids >= 2)
            tips.add(tip(voids + "× ins Void gefallen – beim Bridgen ducken und Blöcke unter dich setzen, wenn du getroffen wirst.",
                "Fell into the void " + voids + " times – sneak while bridging and place a block below you when you get hit."));
        // Only a death holding at least 24 of the first resource triggers this tip.
        if (unspentIron >= 24)
            tips.add(tip("Du bist mit " + unspentIron + " Eisen gestorben – Rohstoffe vor einem Kampf ausgeben.",
                "You died holding " + unspentIron + " iron – spend resources before a fight."));
        if (melee >= 3)
            tips.add(tip(melee + " Tode im Nahkampf – such dir bessere Kämpfe aus oder nutz das Trainingslager (Clutch).",
                melee + " melee deaths – pick better fights or practise in the training camp (clutch)."));
        // The bed tip needs both zero beds and a round longer than 400 s.
        if (r.beds == 0 && r.durationSec > 400)
            tips.add(tip("Kein Bett zerstört – ein früher Bettangriff mit Feuerball oder Schere entscheidet viele Runden.",
                "No beds broken – an early bed rush with a fireball or shears decides many games."));
        // If no rule fired, one general tip is added, chosen by win or loss, so tips is never
        // empty.
        if (tips.size() == 0)
            tips.add(tip(r.won ? "Starke Runde – genau so weitermachen." : "Solide Runde – schau dir die Momente an, dort liegen die Punkte.",
                r.won ? "Strong game – keep doing exactly this." : "Solid game – check the moments, that's where the points are."));
        j.add("tips", tips);
        j.addProperty("firstArmor", r.firstArmorSec);
        return j;
    }

    /**
     * Each kept sample adds six ints: time, the next three values and slot 4 rounded, and a phase
     * value.
     */
    private static JsonObject track(String name, char team, boolean me, List<float[]> pts)
    {
        JsonObject t = new JsonObject();
        t.addProperty("n", name);
        t.addProperty("team", String.valueOf(team));
        t.addProperty("me", me);
        JsonArray p = new JsonArray();
        float next = -1f;
        for (float[] q : pts)
        {
            // Thinning: a sample is kept only when it is at least 0.5 s after the last kept one;
            // times 0.0, 0.2, 0.5, 0.9, 1.1 keep 0.0, 0.5 and 1.1.
            if (q[0] < next) continue; // ~2 samples/s
            next = q[0] + 0.5f;
            // Scaling by 10 keeps one decimal as an int, e.g. 12.34 becomes 123.
            p.add(new JsonPrimitive(Math.round(q[0] * 10f)));
            p.add(new JsonPrimitive(Math.round(q[1] * 10f)));
            p.add(new JsonPrimitive(Math.round(q[2] * 10f)));
            p.add(new JsonPrimitive(Math.round(q[3] * 10f)));
            p.add(new JsonPrimitive(Math.round(q[4]))); // yaw
            // Walk-animation phase, or 40 when the sample has none.
            p.add(new JsonPrimitive(q.length > 7 ? Math.round(q[7] * 2f) : 40));
        }
        t.add("p", p);
        return t;
    }
}
