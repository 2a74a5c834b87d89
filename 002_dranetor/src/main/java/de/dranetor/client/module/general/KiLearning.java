/*
 * Estimates win and fight chances with three learned models and trains them from the player's own
 * rounds and kills. On each client tick it refreshes a live lobby estimate while waiting, freezes
 * the lobby features 300 ticks into a game, and, when NewHelp.history() grows, trains LOBBY with
 * that frozen snapshot and ROUND with each new round's stats. Kill messages in chat that involve
 * the player train FIGHT. All three models share one file, which load() reads lazily once before
 * any use and save() rewrites after each training step unless the file was found unreadable.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.extra.LobbyRating;
import de.dranetor.client.rivalen.data.Rival;
import de.dranetor.client.rivalen.data.RivalStore;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.stats.api.CheaterDb;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.feature.TabHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Lernt aus deinen eigenen Runden.
 *
 * <ul>
 *   <li><b>lobby</b> – Siegchance beim Start einer Runde (Stärke der Gegner, Sweats,
 *       bekannte Cheater, deine FKDR, Spielerzahl). Ziel: Rundensieg.</li>
 *   <li><b>fight</b> – Siegchance in einem Zweikampf (FKDR/Stern/Rüstung des Gegners
 *       und ob er dein Nemesis ist). Ziel: Kill oder Tod.</li>
 *   <li><b>round</b> – welche Leistung in einer Runde zum Sieg führt (Kills, Finals,
 *       Betten, Tode, erste Rüstung, Dauer).</li>
 * </ul>
 *
 * <p>Gespeichert wird in <i>modelle.json</i>; "Gelerntes zurücksetzen" löscht das Gelernte.</p>
 */
public final class KiLearning extends Module {

    /**
     * Hidden toggle that bindEnabled in init ties to the module's enabled state; the event
     * handlers, winChance() and reportAddon() check it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting HUD = new BoolSetting("hud", "Siegchance im HUD", true);
    static final BoolSetting CHAT = new BoolSetting("chat", "Siegchance beim Rundenstart melden", true);

    /**
     * The function given here maps the six features, in label order, to a probability; with equal
     * FKDRs, no sweats or cheaters and 8 players it is sigmoid(0.4), about 60%. The feature order
     * must match lobbyFeatures().
     */
    static final LearnedModel LOBBY = new LearnedModel("lobby",
            new String[] { "\u00d8 FKDR der Gegner", "St\u00e4rkster Gegner", "Sweats in der Lobby", "Bekannte Cheater",
                    "Deine FKDR", "Spieler" },
            x -> sigmoid(0.4 + 0.9 * Math.log((x[4] + 0.5) / (x[0] + 0.5)) - 0.15 * x[2] - 0.4 * x[3]
                    - 0.05 * (x[5] - 8.0)));
    /**
     * With equal FKDRs, equal armour and no nemesis this gives sigmoid(0) = 50%; one armour tier
     * ahead raises it to sigmoid(0.5), about 62%. The feature order must match fightFeatures().
     */
    static final LearnedModel FIGHT = new LearnedModel("fight",
            new String[] { "FKDR des Gegners", "Stern des Gegners", "R\u00fcstungs-Vorteil", "Nemesis", "Deine FKDR" },
            x -> sigmoid(0.9 * Math.log((x[4] + 0.5) / (x[0] + 0.5)) + 0.5 * x[2] - 0.6 * x[3]));
    /**
     * Example: 5 kills, 1 final, 1 bed, 2 deaths and first armour at 4 min give z = -1 + 0.4 +
     * 0.35 + 0.5 - 0.5 - 0.15 = -0.4, about 40%. The feature order must match roundFeatures().
     */
    static final LearnedModel ROUND = new LearnedModel("round",
            new String[] { "Kills", "Final Kills", "Betten", "Tode", "Erste R\u00fcstung (min)", "Rundendauer (min)" },
            x -> sigmoid(-1.0 + 0.08 * x[0] + 0.35 * x[1] + 0.5 * x[2] - 0.25 * x[3] - 0.15 * Math.max(0.0, x[4] - 3.0)));

    /**
     * Set before the file is read, so load() runs at most once per run of the client, even when
     * reading fails.
     */
    private static boolean loaded;
    /** Set when the file exists but cannot be read; save() then leaves the file as it is. */
    private static boolean unreadable;
    /**
     * Lobby snapshot of the current round that waits to train LOBBY until the round appears in the
     * history; null when none is pending.
     */
    private static double[] lobbyFeatures;
    /**
     * Latest lobby estimate for the HUD, chat, winChance() and summary(); null until one is
     * computed and again after each world change.
     */
    private static Double liveChance;

    /**
     * History size already consumed; -1 until the first tick, so entries present at startup are
     * never trained on.
     */
    private int seenHistory = -1;
    /**
     * Last seen world, compared by reference to detect a new round.
     */
    private Object world;
    /**
     * Counts only ticks spent in a game and resets on a world change; it drives the 300-tick
     * snapshot.
     */
    private int inGameTicks;
    private boolean snapshotTaken;

    public KiLearning() {
        super("kilearning", "Lernende KI", "Siegchance und Bewertungen lernen aus deinen Runden", Category.KI);
    }

    @Override public String icon() { return "brain"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        // Built each time it is displayed, loading the models first so the counts and explanations
        // reflect the saved file.
        add(new InfoSetting("learned", "Gelernt", () -> {
            load();
            List<String> l = new ArrayList<>();
            l.add("\u00a77" + Lang.tr("Siegchance: ", "Win chance: ") + "\u00a7f" + LOBBY.n
                    + Lang.tr(" Runden", " games") + " \u00a78(" + Math.round(LOBBY.confidence() * 100.0) + "% "
                    + Lang.tr("Vertrauen", "confidence") + ")");
            l.addAll(LOBBY.explain(3));
            l.add("\u00a77" + Lang.tr("Kampfchance: ", "Fight chance: ") + "\u00a7f" + FIGHT.n
                    + Lang.tr(" K\u00e4mpfe", " fights") + " \u00a78(" + Math.round(FIGHT.confidence() * 100.0) + "%)");
            l.addAll(FIGHT.explain(3));
            l.add("\u00a77" + Lang.tr("Was bei dir zum Sieg f\u00fchrt: ", "What wins games for you: ") + "\u00a7f"
                    + ROUND.n + Lang.tr(" Runden", " games"));
            l.addAll(ROUND.explain(4));
            return l;
        }).boxed());
        add(HUD.desc("Zeigt die Siegchance in der Runde"));
        add(CHAT.desc("Siegchance im Chat nach Rundenbeginn"));
        // Clears all three models and writes the empty state immediately.
        add(new ButtonSetting("reset", "Gelerntes zur\u00fccksetzen", () -> {
            LOBBY.reset();
            FIGHT.reset();
            ROUND.reset();
            // A reset on purpose replaces an unreadable file as well.
            unreadable = false;
            save();
        }));
        // The first supplier yields a line only when the HUD setting is on and a live chance
        // exists; the second always yields a fixed 62% sample line.
        addHud(new TextHud("kilearning", "Siegchance (lernend)", 0.97F, 0.27F,
                () -> HUD.on() && liveChance != null ? Collections.singletonList(chanceLine(liveChance.doubleValue()))
                        : Collections.emptyList(),
                () -> Collections.singletonList("\u00a77" + Lang.tr("Siegchance ", "Win chance ") + "\u00a7g62%"),
                ON::on, () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    private static double sigmoid(double z) {
        return 1.0 / (1.0 + Math.exp(-z));
    }

    /**
     * Rounds to a whole percent and picks the colour by band: 60 and up, 40 to 59, below 40. For
     * example, 0.595 rounds to 60 and takes the top colour.
     */
    private static String chanceLine(double p) {
        int pct = (int) Math.round(p * 100.0);
        String c = pct >= 60 ? "\u00a7g" : pct >= 40 ? "\u00a7e" : "\u00a7h";
        return "\u00a77" + Lang.tr("Siegchance ", "Win chance ") + c + pct + "%";
    }

    /** FKDR aus den Tab-Stats, gedeckelt auf 30; unbekannt = 1.2. */
    private static double fkdrOf(UUID id) {
        PlayerStats st = TabHandler.get().shownStats(id);
        // Stats that are missing or not ok fall back to 1.2, the same value lobbyFeatures uses
        // when there are no opponents.
        return st != null && st.isOk() ? Math.min(30.0, st.fkdr()) : 1.2;
    }

    /** Stern aus den Tab-Stats; unbekannt = 150. */
    private static int starOf(UUID id) {
        PlayerStats st = TabHandler.get().shownStats(id);
        // A level of 0 or less counts as unknown.
        return st != null && st.level > 0 ? st.level : 150;
    }

    /** Rüstungsstufe anhand der Hose: 4 Diamant, 3 Eisen, 2 Kette, sonst 1. */
    private static int armorTier(EntityPlayer p) {
        // A null player, or an item that is not armour, yields tier 1.
        ItemStack legs = p == null ? null : p.func_82169_q(1);
        if (legs != null && legs.func_77973_b() instanceof ItemArmor) {
            switch (((ItemArmor) legs.func_77973_b()).func_82812_d()) {
                case DIAMOND:
                    return 4;
                case IRON:
                    return 3;
                case CHAIN:
                    return 2;
                default:
                    return 1;
            }
        }
        return 1;
    }

    /**
     * Builds the LOBBY feature vector from the tab list: average and highest opponent FKDR,
     * opponents with an FKDR of 5 or more, opponents tagged at level 2 or higher, own FKDR, and
     * player count. For example, two opponents at 1.0 and 3.0 give an average of 2.0, a maximum of
     * 3.0 and no sweats.
     */
    static double[] lobbyFeatures(Minecraft mc) {
        char mine = JarvisTactics.myTeam();
        double sum = 0.0;
        double max = 0.0;
        int n = 0;
        int sweats = 0;
        int cheaters = 0;
        int players = 0;
        for (NetworkPlayerInfo i : mc.func_147114_u().func_175106_d()) {
            UUID id = i.func_178845_a().getId();
            // nur echte Spieler (UUID v4), ohne dich selbst
            if (id == null || id.equals(mc.field_71439_g.func_110124_au()) || id.version() != 4) continue;
            // Counted before the team check, so teammates add to the player count but not to the
            // opponent figures.
            players++;
            // Teammitglieder zählen nicht als Gegner
            if (mine != '?' && Bedwars.teamOf(i) == mine) continue;
            double f = fkdrOf(id);
            sum += f;
            max = Math.max(max, f);
            n++;
            // Compared after the cap of 30 in fkdrOf, so any FKDR of 5 or more counts as a sweat.
            if (f >= 5.0) sweats++;
            CheaterDb.Tag t = CheatMemory.dbTag(id);
            if (t != null && t.level >= 2) cheaters++;
        }
        // With no opponents the average falls back to 1.2 while the maximum stays 0.
        return new double[] { n == 0 ? 1.2 : sum / n, max, sweats, cheaters, fkdrOf(mc.field_71439_g.func_110124_au()),
                players };
    }

    /**
     * Builds the FIGHT feature vector for a named opponent. An opponent missing from the tab list
     * gets FKDR 1.2 and star 150, which the division by 100 turns into 1.5.
     */
    static double[] fightFeatures(Minecraft mc, String opponent) {
        NetworkPlayerInfo info = mc.func_147114_u() == null ? null : mc.func_147114_u().func_175104_a(opponent);
        UUID id = info != null ? info.func_178845_a().getId() : null;
        EntityPlayer ent = mc.field_71441_e.func_72924_a(opponent);
        Rival r = id != null ? RivalStore.get().get(id) : null;
        // The armour feature is own tier minus the opponent's, so diamond against iron gives 4 - 3
        // = 1. Without the opponent's entity, own tier is subtracted from itself, which gives 0.
        return new double[] { id == null ? 1.2 : fkdrOf(id), (id == null ? 150 : starOf(id)) / 100.0,
                armorTier(mc.field_71439_g) - (ent != null ? armorTier(ent) : armorTier(mc.field_71439_g)),
                r != null && r.category() == Rival.Category.NEMESIS ? 1.0 : 0.0,
                fkdrOf(mc.field_71439_g.func_110124_au()) };
    }

    /**
     * Null when the module is off or no estimate exists yet.
     */
    public static Double winChance() {
        return ON.on() ? liveChance : null;
    }

    public static double fightChance(String name) {
        load();
        Minecraft mc = Minecraft.func_71410_x();
        return FIGHT.predict(fightFeatures(mc, name));
    }

    /**
     * Builds a chat addition for a finished round: the ROUND estimate for the given stats and,
     * after at least 5 learned rounds, the three strongest factors. It returns an empty string
     * when the module is off.
     */
    static String reportAddon(int kills, int finals, int beds, int deaths, int firstArmorSec, int durationSec) {
        if (!ON.on()) return "";
        load();
        double[] x = roundFeatures(kills, finals, beds, deaths, firstArmorSec, durationSec);
        double p = ROUND.predict(x);
        StringBuilder sb = new StringBuilder("\n\u00a7b\u00a7l").append(Lang.tr("Lernende KI", "Learning AI"))
                .append("\n");
        sb.append("\u00a77").append(Lang.tr("Mit dieser Leistung gewinnst du ", "With this performance you win "))
                .append("\u00a7f").append(Math.round(p * 100.0)).append("%")
                .append(Lang.tr(" deiner Runden", " of your games")).append(" \u00a78(").append(ROUND.n)
                .append(Lang.tr(" Runden gelernt)", " games learned)")).append("\n");
        List<String> ex = ROUND.explain(3);
        if (!ex.isEmpty() && ROUND.n >= 5) {
            sb.append("\u00a77").append(Lang.tr("Was bei DIR am meisten z\u00e4hlt: ", "What matters most for YOU: "))
                    .append(String.join("\u00a77, ", ex)).append("\n");
        }
        return sb.toString();
    }

    /** Zeiten in Minuten; ohne Rüstung gilt die erste Rüstung als nach 15 Minuten. */
    private static double[] roundFeatures(int kills, int finals, int beds, int deaths, int firstArmorSec,
            int durationSec) {
        // Example: firstArmorSec 90 and durationSec 1200 become 1.5 and 20.0 minutes.
        return new double[] { kills, finals, beds, deaths, firstArmorSec < 0 ? 15.0 : firstArmorSec / 60.0,
                durationSec / 60.0 };
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs only in the END phase, and only while ON is set and both client fields checked here
        // are non-null.
        if (e.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null || mc.func_147114_u() == null) return;
        // Loading first means the training below adds to the saved weights rather than replacing
        // them on the next save.
        load();
        // Weltwechsel → neue Runde
        if (mc.field_71441_e != world) {
            world = mc.field_71441_e;
            inGameTicks = 0;
            snapshotTaken = false;
            // Hides the previous round's estimate until a new one is computed.
            liveChance = null;
        }
        boolean in = Bedwars.inGame(mc);
        // Outside a game, in the waiting lobby, the tab-list scan in lobbyFeatures runs only when
        // the tick counter is a multiple of 40.
        if (!in && LobbyRating.inWaitingLobby(mc) && mc.field_71439_g.field_70173_aa % 40 == 0) {
            liveChance = LOBBY.predict(lobbyFeatures(mc));
        }
        if (in) {
            inGameTicks++;
            // Schnappschuss der Lobby 300 Ticks nach Rundenbeginn
            if (!snapshotTaken && inGameTicks == 300) {
                snapshotTaken = true;
                // This snapshot, not the waiting-lobby estimates, is what LOBBY is later trained
                // on.
                lobbyFeatures = lobbyFeatures(mc);
                liveChance = LOBBY.predict(lobbyFeatures);
                if (CHAT.on()) {
                    OriginalExtras.chat("\u00a78\u00bb \u00a7b" + Lang.tr("Lernende KI: ", "Learning AI: ")
                            + chanceLine(liveChance.doubleValue()) + " \u00a78(" + LOBBY.n
                            + Lang.tr(" Runden gelernt)", " games learned)"));
                }
            }
        }
        // neue Einträge im Rundenverlauf trainieren die Modelle
        List<JsonObject> h = NewHelp.history();
        // The first call only records the current size, so rounds logged before startup are not
        // trained again.
        if (seenHistory < 0) {
            seenHistory = h.size();
        } else if (h.size() > seenHistory) {
            // Every new entry trains ROUND, but only the first one trains LOBBY, because the
            // snapshot is cleared after use.
            for (int i = seenHistory; i < h.size(); i++) {
                JsonObject r = h.get(i);
                boolean won = NewHelp.won(r);
                if (lobbyFeatures != null) {
                    LOBBY.update(lobbyFeatures, won);
                    lobbyFeatures = null;
                }
                AiCoach.RoundLog last = AiCoach.mapRound();
                // -1 when AiCoach has no mapped round; roundFeatures turns that into 15 minutes.
                int armor = last != null ? last.firstArmorSec : -1;
                // The keys are passed in the order kills, finals, beds, deaths, seconds, which
                // matches the parameters of roundFeatures.
                ROUND.update(roundFeatures(NewHelp.i(r, "k"), NewHelp.i(r, "f"), NewHelp.i(r, "b"),
                        NewHelp.i(r, "d"), armor, NewHelp.i(r, "s")), won);
            }
            seenHistory = h.size();
            // One save for each batch of new entries.
            save();
        }
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Skips type 2 messages and any chat received outside a game.
        if (!ON.on() || e.type == 2 || mc.field_71439_g == null || !Bedwars.inGame(mc)) return;
        String plain = EnumChatFormatting.func_110646_a(e.message.func_150260_c());
        // The resolver returns the tab list's spelling of a name in the message, or the player's
        // own name; it returns null for anyone else.
        KillParser.Kill k = KillParser.parse(plain, name -> {
            NetworkPlayerInfo i = mc.func_147114_u() == null ? null : mc.func_147114_u().func_175104_a(name);
            return i != null ? i.func_178845_a().getName()
                    : name.equalsIgnoreCase(mc.field_71439_g.func_70005_c_()) ? mc.field_71439_g.func_70005_c_()
                    : null;
        });
        if (k == null || k.killer == null) return;
        String me = mc.field_71439_g.func_70005_c_();
        // Only kills between the player and someone else train FIGHT: a kill counts as a win and a
        // death as a loss, while self-kills and kills between other players are skipped. Features
        // are read when the message arrives.
        if (k.killer.equalsIgnoreCase(me) && !k.victim.equalsIgnoreCase(me)) {
            FIGHT.update(fightFeatures(mc, k.victim), true);
            save();
        } else if (k.victim.equalsIgnoreCase(me) && !k.killer.equalsIgnoreCase(me)) {
            FIGHT.update(fightFeatures(mc, k.killer), false);
            save();
        }
    }

    private static File file() {
        return new File(JarvisSetup.dir(), "modelle.json");
    }

    /**
     * Synchronized together with save(), so reading and writing the file never interleave. A
     * missing file leaves all models as they are, and a model with no entry in the file keeps its
     * current state.
     */
    private static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            if (file().isFile()) {
                JsonObject o = new JsonParser().parse(JsonFiles.read(file())).getAsJsonObject();
                for (LearnedModel m : Arrays.asList(LOBBY, FIGHT, ROUND)) {
                    if (o.has(m.id)) m.fromJson(o.getAsJsonObject(m.id));
                }
            }
        } catch (Exception ex) {
            BwLog.LOG.warn("Lernende KI: Modelle nicht lesbar: " + ex);
            unreadable = true;
        }
    }

    /**
     * Writes all three models into one object keyed by model id; a write failure is only logged,
     * and the models in memory stay unchanged.
     */
    private static synchronized void save() {
        if (unreadable) return;
        JsonObject o = new JsonObject();
        for (LearnedModel m : Arrays.asList(LOBBY, FIGHT, ROUND)) {
            o.add(m.id, m.toJson());
        }
        try {
            JsonFiles.writeAtomic(file(), o.toString());
        } catch (Exception ex) {
            BwLog.LOG.warn("Lernende KI: Modelle nicht gespeichert", ex);
        }
    }

    /**
     * Returns a plain-text English summary: the live chance if one exists and, after 5 or more
     * learned rounds, the top three ROUND factors with colour codes stripped. It returns an empty
     * string when neither applies.
     */
    static String summary() {
        load();
        StringBuilder sb = new StringBuilder();
        if (liveChance != null) {
            sb.append("Learned win chance this game: ").append(Math.round(liveChance.doubleValue() * 100.0))
                    .append("%. ");
        }
        if (ROUND.n >= 5) {
            sb.append("What correlates with this player's wins: ")
                    .append(String.join(", ", ROUND.explain(3)).replaceAll("\u00a7.", "")).append(". ");
        }
        return sb.toString();
    }

    /**
     * Locale.ROOT keeps the output independent of the system locale; for example, 0.625 rounds to
     * 63 and gives "63%".
     */
    static String pct(double p) { return String.format(Locale.ROOT, "%d%%", Math.round(p * 100.0)); }
}
