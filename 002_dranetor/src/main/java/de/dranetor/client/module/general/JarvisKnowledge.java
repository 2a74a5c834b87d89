package de.dranetor.client.module.general;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.rivalen.data.Rival;
import de.dranetor.client.rivalen.data.RivalStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Jarvis' lernendes Gedächtnis.
 *
 * <p>Speichert pro Runde Verhaltensmerkmale des Spielers samt Ergebnis sowie Zähler zu
 * gegebenen Hinweisen:
 * <ul>
 *   <li><b>Runden:</b> Merkmale wie früher Tod, früh verlorenes Bett, viel Zeit an der Basis usw.</li>
 *   <li><b>Hinweise:</b> wie oft ein Hinweis gegeben wurde, ob der Spieler innerhalb einer Minute
 *       danach starb und ob die Runde danach gewonnen oder verloren wurde.</li>
 * </ul>
 * Daraus entsteht ein Bericht mit Zahlen: welche Merkmale mit mehr oder weniger Siegen
 * einhergehen (Mindeststichproben und Fallzahlen in der Anzeige). Fehlt die Wissensdatei,
 * werden beim ersten Laden die eigenen Runden aus der Rundenzentrale übernommen.
 */
public final class JarvisKnowledge
{
    /** Verhaltensmerkmale einer Runde (Schlüssel → Titel DE/EN). */
    private static final String[][] FEATURES = {
            {"earlyArmor", "Rüstung vor Minute 3",         "armour before minute 3"},
            {"earlySword", "Schwert-Upgrade vor Minute 4", "sword upgrade before minute 4"},
            {"earlyDeath", "erster Tod vor Minute 3",      "first death before minute 3"},
            {"bedLostEarly", "Bett vor Minute 10 verloren", "bed lost before minute 10"},
            {"unspentDeath", "mit ungenutzten Ressourcen gestorben", "died with unspent resources"},
            {"manyBlocks", "mindestens 64 Blöcke gekauft", "bought at least 64 blocks"},
            {"homebody", "mehr als die Hälfte der Zeit an der Basis", "more than half the time at base"},
            {"bedBreaker", "mindestens ein Bett zerstört", "destroyed at least one bed"},
            {"voidDeath", "in die Leere gefallen", "fell into the void"}
    };

    private static final int MAX_ROUNDS = 400;

    /** Mindest-Stichproben, damit ein Vergleich als Muster gilt. */
    private static final int MIN_EACH = 4;
    /** Mindest-Unterschied in Prozentpunkten. */
    private static final int MIN_DIFF = 15;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final List<JsonObject> ROUNDS = new ArrayList<>();
    /** Hinweis-Schlüssel → [gegeben, danach-gestorben, Sieg danach, Niederlage danach]. */
    private static final List<Object[]> PENDING = new ArrayList<>();
    /** Hinweise der laufenden Runde: [key, tMillis] bzw. [key, tMillis, true], sobald ein Tod danach gezählt wurde. */
    private static final Map<String, int[]> TIPS = new LinkedHashMap<>();
    private static boolean loaded;
    /** Set when the file exists but cannot be read; save() then leaves the file as it is. */
    private static boolean unreadable;

    private JarvisKnowledge() {}

    private static File file()
    {
        return new File(JarvisSetup.dir(), "wissen.json");
    }

    private static synchronized void load()
    {
        if (loaded) return;
        // The flag is set before reading, so a missing or unreadable file is never retried during
        // this run.
        loaded = true;
        File f = file();
        if (!f.isFile())
        {
            // The import saves only if at least one round was taken over. With no usable archive
            // it runs again on the next start.
            importArchive();
            return;
        }
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))
        {
            // If an exception occurs after some rounds were added, those rounds stay in memory.
            JsonObject o = new JsonParser().parse(r).getAsJsonObject();
            if (o.has("rounds"))
            {
                for (JsonElement el : o.getAsJsonArray("rounds")) ROUNDS.add(el.getAsJsonObject());
            }
            if (o.has("tips"))
            {
                for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("tips").entrySet())
                {
                    JsonArray a = en.getValue().getAsJsonArray();
                    // Every stored hint needs at least four numbers: given, died within a minute,
                    // win after and loss after.
                    TIPS.put(en.getKey(), new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(), a.get(3).getAsInt()});
                }
            }
        }
        catch (Exception e)
        {
            BwLog.LOG.warn("Jarvis-Wissen: nicht lesbar: " + e);
            unreadable = true;
        }
    }

    /**
     * Übernimmt die eigenen archivierten Runden aus der Rundenzentrale; die Ereignislogs
     * werden dafür entpackt. Nur die daraus ableitbaren Merkmale werden gesetzt.
     */
    private static void importArchive()
    {
        int n = 0;
        for (RoundArchive.Entry e : RoundArchive.list())
        {
            // Rounds with a sharedBy value are skipped.
            if (e.sharedBy != null && !e.sharedBy.isEmpty()) continue; // geteilte Runden bleiben aus dem Wissen
            File rf = new File(ClientConfig.dataFile("runden"), e.id + ".json.gz");
            if (!rf.isFile()) continue;
            try (Reader rd = new InputStreamReader(new GZIPInputStream(new FileInputStream(rf)), StandardCharsets.UTF_8))
            {
                JsonObject o = new JsonParser().parse(rd).getAsJsonObject();
                int firstDeath = -1;
                boolean unspent = false, voidDeath = false;
                if (o.has("deaths")) for (JsonElement el : o.getAsJsonArray("deaths"))
                {
                    JsonObject d = el.getAsJsonObject();
                    int sec = d.has("s") ? d.get("s").getAsInt() : -1;
                    // A death without "s" gives -1, and any later death with a time replaces it.
                    // For deaths at -1, 200 and 150, the result is 150.
                    if (firstDeath < 0 || (sec >= 0 && sec < firstDeath)) firstDeath = sec;
                    voidDeath |= d.has("c") && "Void".equalsIgnoreCase(d.get("c").getAsString());
                    if (d.has("r"))
                    {
                        JsonArray r = d.getAsJsonArray("r");
                        // Index 3 is read, so at least four entries are required. Index 2 plays no
                        // part in the threshold.
                        unspent |= r.size() >= 4 && (r.get(0).getAsInt() >= 24 || r.get(1).getAsInt() >= 12 || r.get(3).getAsInt() >= 6);
                    }
                }
                JsonObject round = new JsonObject();
                round.addProperty("t", e.id);
                round.addProperty("map", e.map);
                round.addProperty("won", e.won);
                // Imported rounds carry only four features, and patterns() skips rounds that lack
                // a feature, so they count only toward those four.
                round.addProperty("imported", true); // nur Verlaufs-Merkmale, kein Verhalten
                JsonObject f = new JsonObject();
                f.addProperty("earlyDeath", firstDeath >= 0 && firstDeath <= 180);
                f.addProperty("unspentDeath", unspent);
                f.addProperty("voidDeath", voidDeath);
                f.addProperty("bedBreaker", e.beds >= 1);
                round.add("f", f);
                ROUNDS.add(round);
                n++;
            }
            catch (Exception ex)
            {
                BwLog.LOG.info("Jarvis-Wissen: Runde " + e.id + " nicht übernommen: " + ex);
            }
        }
        // Sorting oldest first matches the trimming in learnRound, which drops from index 0. The
        // import itself does not apply the 400 cap.
        ROUNDS.sort((a, b) -> Long.compare(a.get("t").getAsLong(), b.get("t").getAsLong()));
        if (n > 0)
        {
            BwLog.LOG.info("Jarvis-Wissen: " + n + " Runden aus der Rundenzentrale übernommen");
            save();
        }
    }

    private static synchronized void save()
    {
        if (unreadable) return;
        try
        {
            JsonObject o = new JsonObject();
            o.addProperty("version", 1);
            JsonArray rounds = new JsonArray();
            for (JsonObject r : ROUNDS) rounds.add(r);
            o.add("rounds", rounds);
            JsonObject tips = new JsonObject();
            for (Map.Entry<String, int[]> e : TIPS.entrySet())
            {
                JsonArray a = new JsonArray();
                for (int v : e.getValue()) a.add(new JsonPrimitive(v));
                tips.add(e.getKey(), a);
            }
            o.add("tips", tips);
            // This overwrites the whole file. A failure is only logged, and memory keeps the data.
            Files.write(file().toPath(), GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            BwLog.LOG.warn("Jarvis-Wissen: nicht speicherbar: " + e);
        }
    }

    /** Lernt die Merkmale einer beendeten Runde. */
    static synchronized void learnRound(AiCoach.RoundLog r)
    {
        load();
        JsonObject o = new JsonObject();
        o.addProperty("t", r.startMillis());
        o.addProperty("map", r.map == null ? "" : r.map);
        o.addProperty("won", r.won);
        JsonObject f = new JsonObject();
        // The limits are inclusive: exactly 180 s still counts as early armour, and 240 s and 600
        // s work the same way below.
        f.addProperty("earlyArmor", r.firstArmorSec >= 0 && r.firstArmorSec <= 180);
        f.addProperty("earlySword", r.firstSwordSec >= 0 && r.firstSwordSec <= 240);
        int firstDeath = r.deaths.isEmpty() ? -1 : r.deaths.get(0).sec;
        f.addProperty("earlyDeath", firstDeath >= 0 && firstDeath <= 180);
        f.addProperty("bedLostEarly", r.bedLostSec >= 0 && r.bedLostSec <= 600);
        boolean unspent = false, voidDeath = false;
        for (AiCoach.Death d : r.deaths)
        {
            // Missing resources count as all zeros, so they never mark an unspent death.
            int[] res = d.resources == null ? new int[4] : d.resources;
            unspent |= res[0] >= 24 || res[1] >= 12 || res[3] >= 6;
            voidDeath |= "Void".equalsIgnoreCase(d.cause);
        }
        f.addProperty("unspentDeath", unspent);
        f.addProperty("manyBlocks", r.blocksBought >= 64);
        // A round of 300 s with 151 s near base counts. Rounds of 60 s or less never count.
        f.addProperty("homebody", r.secondsTotal > 60 && r.secondsNearBase * 2 > r.secondsTotal);
        f.addProperty("bedBreaker", r.beds >= 1);
        f.addProperty("voidDeath", voidDeath);
        o.add("f", f);
        ROUNDS.add(o);
        while (ROUNDS.size() > MAX_ROUNDS) ROUNDS.remove(0);

        // Allen offenen Hinweisen der Runde Sieg oder Niederlage zuordnen
        for (Object[] p : PENDING)
        {
            int[] s = tip((String) p[0]);
            // Every pending entry gets the result, so a kind given three times in one round gets
            // three wins or three losses. Index 2 counts wins and index 3 counts losses.
            s[r.won ? 2 : 3]++;
        }
        PENDING.clear();
        save();
    }

    private static int[] tip(String key)
    {
        return TIPS.computeIfAbsent(key, k -> new int[4]);
    }

    /** Hinweis-Art: Teil vor ':' – außer bei "buy" und "death", die den vollen Schlüssel behalten. */
    private static String kind(String key)
    {
        int i = key.indexOf(':');
        String head = i < 0 ? key : key.substring(0, i);
        // "buy:sword" stays whole, "rush:blue" becomes "rush", and a key without ':' is kept as it
        // is.
        return (head.equals("buy") || head.equals("death")) ? key : head;
    }

    /** Ein Hinweis wurde präsentiert → gegeben-Zähler erhöhen und als offen merken. */
    static synchronized void onTip(String key)
    {
        load();
        String k = kind(key);
        tip(k)[0]++;
        // A pending entry is [kind, time in ms], and it stays until learnRound assigns the round
        // result and clears the list.
        PENDING.add(new Object[]{k, System.currentTimeMillis()});
    }

    /** Der Spieler ist gestorben → noch nicht gezählte Hinweise der letzten 60 s gelten als "danach gestorben". */
    static synchronized void onMyDeath()
    {
        long now = System.currentTimeMillis();
        for (Object[] p : PENDING)
            if (now - (long) p[1] < 60_000 && p.length == 2) tip((String) p[0])[1]++;
        // gezählte Hinweise markieren, damit ein weiterer Tod sie nicht erneut zählt
        List<Object[]> done = new ArrayList<>();
        // Hints still inside the 60 s window become three-element entries so a second death cannot
        // count them again; older entries pass through unchanged and still get a win or loss at
        // round end.
        for (Object[] p : PENDING) done.add(now - (long) p[1] < 60_000 ? new Object[]{p[0], p[1], true} : p);
        PENDING.clear();
        PENDING.addAll(done);
    }

    /**
     * Die belegten Verhaltens→Ergebnis-Muster, stärkstes zuerst.
     * Jeder Eintrag: [Merkmal-Schlüssel, Anzeigetext, Differenz in Prozentpunkten].
     */
    static synchronized List<Object[]> patterns(boolean english)
    {
        load();
        List<Object[]> out = new ArrayList<>();
        for (String[] feat : FEATURES)
        {
            int yes = 0, yesWon = 0, no = 0, noWon = 0;
            for (JsonObject r : ROUNDS)
            {
                JsonObject f = r.getAsJsonObject("f");
                if (f == null || !f.has(feat[0])) continue;
                boolean won = r.get("won").getAsBoolean(), has = f.get(feat[0]).getAsBoolean();
                if (has) { yes++; yesWon += won ? 1 : 0; }
                else     { no++;  noWon += won ? 1 : 0; }
            }
            // Both groups need at least 4 rounds, which is why the display asks for at least 8
            // rounds.
            if (yes < MIN_EACH || no < MIN_EACH) continue;
            // Both values are rounded percentages; 3 wins in 7 rounds gives 43.
            int py = Math.round(yesWon * 100f / yes), pn = Math.round(noWon * 100f / no);
            if (Math.abs(py - pn) < MIN_DIFF) continue;
            String label = english ? feat[2] : feat[1];
            String text = english
                    ? "When you " + (label.startsWith("died") || label.startsWith("fell") || label.startsWith("bought") || label.startsWith("destroyed") ? label : "have " + label)
                    + ": " + py + "% wins (" + yes + " rounds), otherwise " + pn + "% (" + no + " rounds)"
                    : "Runden mit \"" + label + "\": " + py + " % Siege (" + yes + " Runden), ohne: " + pn + " % (" + no + " Runden)";
            // A positive difference means the feature goes with more wins.
            out.add(new Object[]{feat[0], text, py - pn});
        }
        // This sorts by descending absolute difference. The sort is stable, so ties keep the order
        // of FEATURES.
        out.sort((a, b) -> Math.abs((int) b[2]) - Math.abs((int) a[2]));
        return out;
    }

    /** Unterschied (Prozentpunkte) für ein Merkmal, falls belegt – sonst null. */
    static Integer effect(String feature)
    {
        // This returns null when the feature misses the sample or difference thresholds.
        for (Object[] p : patterns(false))
            if (p[0].equals(feature)) return (Integer) p[2];
        return null;
    }

    static synchronized int rounds() { load(); return ROUNDS.size(); }

    /** Kurz-Eintrag zu einem Gegner: Kills, Tode und gemeinsame Runden; null bei zu wenig Begegnungen. */
    static String enemyLine(String name, boolean english)
    {
        Map.Entry<UUID, Rival> e = RivalStore.get().findByName(name);
        if (e == null) return null;
        Rival r = e.getValue();
        // At least two kills and deaths combined are needed before a line is shown.
        if (r.kills + r.deaths < 2) return null;
        return english
                ? name + ": you killed him " + r.kills + "×, he killed you " + r.deaths + "× (" + r.rounds + " games together)"
                : name + ": du hast ihn " + r.kills + "× getötet, er dich " + r.deaths + "× (" + r.rounds + " Runden zusammen)";
    }

    /** Block für den Coaching-Prompt: Muster + bekannte Gegner im aktuellen Spiel. */
    static String forPrompt(Collection<String> enemies)
    {
        StringBuilder sb = new StringBuilder();
        List<Object[]> p = patterns(true);
        if (!p.isEmpty())
        {
            // This counts all stored rounds, including imported ones that lack some features.
            sb.append("\n[Proven patterns from ").append(rounds()).append(" of this player's own rounds – use them, they are real]\n");
            for (int i = 0; i < Math.min(4, p.size()); i++) sb.append("- ").append(p.get(i)[1]).append('\n');
        }
        if (enemies != null)
        {
            List<String> lines = new ArrayList<>();
            for (String n : enemies)
            {
                String l = enemyLine(n, true);
                if (l != null) lines.add(l);
            }
            if (!lines.isEmpty())
            {
                sb.append("[History against these players]\n");
                for (String l : lines) sb.append("- ").append(l).append('\n');
            }
        }
        return sb.toString();
    }

    /** Zusammenfassung des Gelernten zur Anzeige. */
    static synchronized List<String> display()
    {
        load();
        List<String> out = new ArrayList<>();
        out.add("§7" + ROUNDS.size() + " Runden gelernt · " + TIPS.size() + " Hinweis-Arten · "
                + RivalStore.get().all().size() + " Gegner bekannt");
        List<Object[]> p = patterns(false);
        if (p.isEmpty()) out.add("§8Noch keine belegten Muster – dafür braucht es mindestens 8 Runden mit unterschiedlichem Verlauf.");
        for (int i = 0; i < Math.min(5, p.size()); i++)
        {
            int d = (int) p.get(i)[2];
            // The difference is never zero here, because patterns() keeps only gaps of at least 15
            // points.
            out.add((d > 0 ? "§g▲ " : "§h▼ ") + "§f" + p.get(i)[1]);
        }
        int given = 0, died = 0;
        for (int[] s : TIPS.values()) { given += s[0]; died += s[1]; }
        // The death rate is shown only after 10 hints. Each hint counts at most once toward
        // deaths.
        if (given >= 10)
            out.add(String.format(Locale.GERMANY, "§7Hinweise gesamt: %d · danach innerhalb 1 Minute gestorben: %d %%", given, Math.round(died * 100f / given)));
        return out;
    }

    /** Komplettes Vergessen (Gegner bleiben erhalten). */
    static synchronized void forget()
    {
        load();
        // Only this class's rounds and hints are cleared; RivalStore is not touched.
        ROUNDS.clear();
        TIPS.clear();
        PENDING.clear();
        // Forgetting on purpose replaces an unreadable file as well.
        unreadable = false;
        save();
    }
}
