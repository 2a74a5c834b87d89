/*
 * Counts the local player's deaths per cause from chat during a Bed Wars game and keeps the six
 * counters in a JSON file keyed by the German cause names. The settings page shows them as
 * percentage bars with a tip for the most common cause. The static counters are loaded lazily
 * once; each counted death loads them, increments one and saves. The reset button zeroes them and
 * writes the file even if it could not be read before.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Todes-Analyse über alle Runden: woran stirbst du typischerweise, mit Tipp.
 * Zählt aus dem eigenen Tod-Chat.
 */
public final class DeathAnalysis extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    /** Kategorien in fester Reihenfolge. */
    private static final String[] CAUSES = { "Void", "Nahkampf", "Bogen", "Explosion", "Fallschaden", "Sonstiges" };

    private static final String[] CAUSES_EN = { "Void", "Melee", "Bow", "Explosion", "Fall damage", "Other" };

    private static final String[] TIPS = {
            "Bau dir Ränder an Brücken und halte Abstand zur Kante – Knockback trifft dich am Rand am härtesten.",
            "Übe Blockhits und Sprint-Resets (Kampf-Timing-Trainer) und kauf früh besseres Schwert/Rüstung.",
            "Bau beim Bridgen Deckung (Wände) und lauf im Zickzack, wenn jemand auf dich zielt.",
            "Halte Abstand zu Feuerbällen/TNT – die Waffen-Warnung zeigt, wer welche hält.",
            "Achte auf die Fallhöhe-Anzeige und nimm Wasser/Leitern mit.",
            "Kein klares Muster – weiter so!" };

    private static final String[] TIPS_EN = {
            "Build edges on bridges and keep away from the edge – knockback hits hardest there.",
            "Practice blockhits and sprint resets (combat timing trainer) and buy better gear early.",
            "Build cover (walls) while bridging and zigzag when someone aims at you.",
            "Keep away from fireballs/TNT – the threat warning shows who is holding them.",
            "Watch the fall height display and carry water/ladders.",
            "No clear pattern – keep it up!" };

    /**
     * Counters are held in memory for the whole session; load() fills them from the file only on
     * its first call.
     */
    private static final int[] counts = new int[CAUSES.length];

    /**
     * Set before reading, so a failed read is not retried on later calls.
     */
    private static boolean loaded;
    /**
     * Set when the file exists but cannot be read; save() then leaves it as it is.
     */
    private static boolean unreadable;

    /**
     * Returns a copy so callers cannot change the live counters.
     */
    static int[] deathCounts() {
        load();
        return counts.clone();
    }

    static String[] causeNames() {
        return CAUSES_EN.clone();
    }

    public DeathAnalysis() {
        super("deathanalysis", "Todes-Analyse", "Zählt, woran du über alle Runden stirbst – mit Tipp.", Category.STATS);
    }

    @Override
    public String icon() {
        return "stats";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("result", "Auswertung", DeathAnalysis::summary).boxed());
        add(new ButtonSetting("reset", "Zurücksetzen", () -> {
            Arrays.fill(counts, 0);
            // Clearing the flag lets save() overwrite a file that was unreadable before.
            unreadable = false;
            save();
        }).confirm());
        SafeEvents.register(this);
    }

    private static File file() {
        return ClientConfig.dataFile("deaths.json");
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            if (file().isFile()) {
                JsonObject o = new JsonParser().parse(JsonFiles.read(file())).getAsJsonObject();
                for (int i = 0; i < CAUSES.length; i++) {
                    // A key missing from the file leaves that counter at its current value.
                    if (o.has(CAUSES[i])) {
                        counts[i] = o.get(CAUSES[i]).getAsInt();
                    }
                }
            }
        } catch (Exception e) {
            // After a failure, counters may be partly filled; the flag then keeps save() from
            // overwriting the file.
            unreadable = true;
            BwLog.LOG.warn("Todes-Analyse konnte nicht gelesen werden", e);
        }
    }

    private static void save() {
        if (unreadable) {
            return;
        }
        JsonObject o = new JsonObject();
        for (int i = 0; i < CAUSES.length; i++) {
            o.addProperty(CAUSES[i], counts[i]);
        }
        try {
            // A failed write is only logged, and the counts stay in memory.
            JsonFiles.writeAtomic(file(), o.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Todes-Analyse konnte nicht gespeichert werden", e);
        }
    }

    // ---------------------------------------------------------------------------
    // Zählen aus dem eigenen Tod-Chat
    // ---------------------------------------------------------------------------

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only counts while the module is on, a player exists and a game is running; messages of
        // type 2 are ignored.
        if (!ON.on() || event.type == 2 || event.message == null || mc.field_71439_g == null || !Bedwars.inGame(mc)) {
            return;
        }
        String msg = EnumChatFormatting.func_110646_a(event.message.func_150260_c()).trim();
        String self = mc.field_71439_g.func_70005_c_();
        // The message must start with your own name plus a space and contain no colon.
        if (!msg.startsWith(self + " ") || msg.indexOf(':') >= 0) {
            return; // nicht dein Tod oder echter Spieler-Chat
        }
        KillParser.Kill k = KillParser.parse(msg, n -> n);
        String low = msg.toLowerCase(Locale.ROOT);
        // A message counts as a death if the kill parser names you as the victim, or if it
        // contains "void", " died" or " fell".
        boolean death = (k != null && k.victim.equalsIgnoreCase(self)) || low.contains("void") || low.contains(" died")
                || low.contains(" fell");
        if (!death) {
            return;
        }
        int cause;
        // The order of checks decides the cause. For example, "X was shot by Y" counts as Bow even
        // though there is a killer, and Melee only applies when a killer was parsed and no earlier
        // keyword matched.
        if (low.contains("void")) {
            cause = 0;
        } else if (low.contains("shot") || low.contains("arrow") || low.contains("bow")) {
            cause = 2;
        } else if (low.contains("fireball") || low.contains("explo") || low.contains("blown") || low.contains("tnt")) {
            cause = 3;
        } else if (low.contains("fell") || low.contains("fall")) {
            cause = 4;
        } else if (k != null && k.killer != null) {
            cause = 1;
        } else {
            cause = 5;
        }
        // Loading before incrementing keeps the stored counts from being replaced by zeros.
        load();
        counts[cause]++;
        save();
    }

    // ---------------------------------------------------------------------------
    // Auswertung
    // ---------------------------------------------------------------------------

    private static List<String> summary() {
        load();
        int total = 0;
        for (int c : counts) {
            total += c;
        }
        // Häufigste Kategorie (ohne "Sonstiges")
        int top = CAUSES.length - 1;
        int best = 0;
        for (int i = 0; i < CAUSES.length - 1; i++) {
            if (counts[i] > best) {
                best = counts[i];
                top = i;
            }
        }
        List<String> out = new ArrayList<>();
        // With no deaths, only a hint line is returned, with no bars or tip.
        if (total == 0) {
            out.add("\u00a77" + MoreProModules.tr("Noch keine Tode gezählt – spiel ein paar Runden.",
                    "No deaths counted yet – play a few rounds."));
            return out;
        }
        out.add("\u00a7f" + total + " " + MoreProModules.tr("Tode gezählt", "deaths counted"));
        for (int i = 0; i < CAUSES.length; i++) {
            if (counts[i] == 0) {
                continue;
            }
            // Integer division rounds down: 3 of 7 deaths gives 42%, which fills 8 of the 20 bar
            // segments (42/5).
            int pct = counts[i] * 100 / total;
            StringBuilder bar = new StringBuilder();
            for (int b = 0; b < 20; b++) {
                bar.append(b < pct / 5 ? "\u00a7h|" : "\u00a78|");
            }
            out.add(bar + " \u00a7f" + pct + "% \u00a77" + (Lang.english() ? CAUSES_EN[i] : CAUSES[i]));
        }
        // The tip uses the same index as the top cause, in the current language.
        out.add("\u00a7e" + MoreProModules.tr("Tipp: ", "Tip: ") + "\u00a77" + (Lang.english() ? TIPS_EN[top] : TIPS[top]));
        return out;
    }
}
