/*
 * Adds a hidden combat layer to the Jarvis assistant for Bedwars games, active only while its own
 * hidden setting and Jarvis.ON are both on. Typed or spoken text reaches command(), which switches
 * the layer on or off or answers readiness and revenge queries; kill events reach onKill(), which
 * keeps per-opponent duel scores, the revenge target and the kill streak. tick() resets that state
 * when the world object changes, then detects respawns, tracks whether the target is in view,
 * watches the team's bed and forecasts armour purchases. hudLines() reads the same static state to
 * build overlay text, and parts() computes the 0–100 readiness score from armour, sword, blocks,
 * golden apples and health.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.gui.JarvisScreen;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

public final class JarvisUltra {

    /**
     * Never instantiated; every member is static.
     */
    private JarvisUltra() {}

    // ==========================================================
    //  Protokoll "Hausparty" — schaltet alle Systeme frei
    // ==========================================================

    static final BoolSetting UNLOCKED = (BoolSetting) new BoolSetting("ultra", "MARK 85", false).hidden();
    /**
     * Both switches are required, so turning off Jarvis.ON silences this layer without clearing
     * UNLOCKED.
     */
    public static boolean on() { return UNLOCKED.on() && Jarvis.ON.on(); }

    private static final String[] ON_WORDS = {
        "protokoll hausparty", "hausparty protokoll", "hausparty-protokoll",
        "house party protocol", "protocol house party"
    };
    private static final String[] OFF_WORDS = {
        "protokoll clean slate", "clean slate protocol", "clean slate", "protokoll beenden"
    };

    // Handles a spoken/typed command — returns true if it was ours
    static boolean command(String input) {
        // Lowercases, turns every character that is not a letter, whitespace or hyphen into a
        // space, then collapses runs of whitespace; for example "Protokoll: Hausparty!" becomes
        // "protokoll hausparty" and compact becomes "protokollhausparty".
        String q = input.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\s-]", " ").replaceAll("\\s+", " ").trim();
        String compact = q.replace(" ", "").replace("-", "");
        // Matches the party and protocol words anywhere and in any order, spacing or hyphenation,
        // so "Hausparty, Protokoll!" also activates.
        boolean party = (compact.contains("hausparty") || compact.contains("houseparty"))
                && (compact.contains("protokoll") || compact.contains("protocol"));
        // Activation is tested first and does not need on(), so it is the only way from locked to
        // unlocked and wins over any other keyword in the same input.
        for (String w : ON_WORDS) if (party || q.contains(w)) { activate(); return true; }
        // Funktions-Abfragen einzeln nutzbar
        String padded = " " + q + " ";
        if (on() && (padded.contains(" bereitschaft") || padded.contains(" readiness"))) {
            announceReadiness(); return true;
        }
        // The padding guarantees spaces around every word, so the regex matches "rache" or
        // "racheziel" only as whole words.
        if (on() && (padded.matches(".* rache(ziel)? .*") || padded.contains(" revenge"))) {
            Jarvis.say(target.isEmpty() ? Jarvis.tr("Kein Rache-Ziel markiert.", "No revenge target marked.")
                    : Jarvis.tr("Rache-Ziel: " + target + ". Ich melde mich, sobald er in Sicht ist.",
                    "Revenge target: " + target + ". I will call it when he is in sight."));
            return true;
        }
        // Checked against UNLOCKED alone, so switching off works even while Jarvis.ON is off; the
        // bare phrase "clean slate" is enough.
        if (UNLOCKED.on()) {
            for (String w : OFF_WORDS) if (q.contains(w)) {
                // Only the unlock flag is cleared; target, streaks and duel scores stay until the
                // next world change in tick().
                UNLOCKED.set(false);
                Jarvis.say(Jarvis.tr("Protokoll Clean Slate. Kampfmodus beendet – zurück zum Normalbetrieb.",
                        "Clean Slate protocol. Combat mode disengaged – back to normal operations."));
                return true;
            }
        }
        return false;
    }

    private static void activate() {
        // Read before setting so a repeated activation gets the short confirmation; bootAt is
        // refreshed in both cases.
        boolean again = UNLOCKED.on();
        UNLOCKED.set(true);
        bootAt = System.currentTimeMillis();
        Jarvis.say(again
                ? Jarvis.tr("MARK 85 ist bereits aktiv" + (Jarvis.sir().isEmpty() ? "." : ", " + Jarvis.sir() + "."),
                "MARK 85 is already online.")
                : Jarvis.tr("Protokoll Hausparty bestätigt. MARK 85 online. Alle Kampfsysteme scharf – "
                + "Kampfbereitschaft, Rache-Ziel und Killserien aktiv.",
                "House Party Protocol confirmed. MARK 85 online. All combat systems armed – "
                + "readiness, revenge target and kill streaks active."));
        // großer Auftritt
        Minecraft mc = Minecraft.func_71410_x();
        // Opens a new JarvisScreen only when one is not already the current screen.
        if (!(mc.field_71462_r instanceof JarvisScreen)) mc.func_147108_a(new JarvisScreen());
    }

    /**
     * Milliseconds of the latest activation; written here and not read elsewhere in this class.
     */
    public static volatile long bootAt;

    // ==========================================================
    //  Duell-Helfer, Rache-Ziel, Killserien, Bereitschaft
    // ==========================================================

    public static volatile String target = "";
    /**
     * streak drops to zero on the player's own death and on world change; bestStreak is never
     * reset here, so it survives world changes.
     */
    public static volatile int streak, bestStreak;

    /**
     * Keyed by lowercased name so "Steve" and "steve" share one entry; cleared on world change.
     */
    private static final Map<String, int[]> DUELS = new HashMap<>(); // [yourWins(youKilled), hisWins(youDied)]
    /**
     * Time of the last successful sight check; zero means never seen, which hudLines shows as "not
     * seen". Not reset on world change.
     */
    private static volatile long targetLastSeen;
    /**
     * targetSeenAt throttles target announcements to one per 30 s and is also set on death;
     * bedWarnAt throttles bed alerts to one per 20 s.
     */
    private static long targetSeenAt, bedWarnAt;
    /**
     * forecastFor holds the tier last forecast (3 iron, 4 diamond) so each tier is announced once
     * per world; -1 means none yet.
     */
    private static long forecastAt; private static int forecastFor = -1;
    /**
     * Each sample is the time in ms followed by the four totals from ResourceRate.totals(), so
     * totals are shifted one index to the right.
     */
    private static final ArrayDeque<long[]> RES = new ArrayDeque<>(); // [t, totals...]

    /**
     * kill.victim is compared without a null check, so callers must supply a victim; killer may be
     * null.
     */
    static void onKill(KillParser.Kill kill, String me) {
        if (!on()) return;
        // Duell-Stand gegen den jeweiligen Gegner
        String other = kill.victim.equalsIgnoreCase(me) ? kill.killer
                : kill.killer != null && kill.killer.equalsIgnoreCase(me) ? kill.victim : null;
        if (other != null) {
            int[] d = DUELS.get(other.toLowerCase(Locale.ROOT));
            if (d == null) DUELS.put(other.toLowerCase(Locale.ROOT), d = new int[2]);
            // Dying adds to index 1, killing to index 0; a score is spoken only once two fights
            // are recorded, e.g. one death and one kill against Alex gives "1 to 1".
            d[kill.victim.equalsIgnoreCase(me) ? 1 : 0]++;
            if (d[0] + d[1] >= 2) Jarvis.say(Jarvis.tr("Gegen " + other + ": " + d[0] + " zu " + d[1] + ".",
                    "Against " + other + ": " + d[0] + " to " + d[1] + "."));
        }
        // The killer becomes the revenge target, and setting targetSeenAt delays the first
        // sighting announcement by 30 s.
        if (kill.victim.equalsIgnoreCase(me)) {
            if (kill.killer != null) { target = kill.killer; targetSeenAt = System.currentTimeMillis(); }
            streak = 0;
            return;
        }
        if (kill.killer != null && kill.killer.equalsIgnoreCase(me)) {
            streak++;
            bestStreak = Math.max(bestStreak, streak);
            Mark85.onKill(kill.victim, kill.finalKill);
            // Killing the target clears it and returns before the streak callout, so the revenge
            // line replaces it.
            if (kill.victim.equalsIgnoreCase(target)) {
                target = "";
                Jarvis.say(Jarvis.tr("Rache vollzogen. " + kill.victim + " ist erledigt.",
                        "Revenge delivered. " + kill.victim + " is down."));
                return;
            }
            // Indexed by streak; slots 0 and 1 are never read because callouts start at 2. A
            // streak of 3 gives the triple-kill line, 6 or more the generic "N kills in a row".
            String[] lines = { null, null,
                    Jarvis.tr("Doppelkill.", "Double kill."),
                    Jarvis.tr("Dreifachkill. Sie fallen wie Dominosteine.", "Triple kill. They fall like dominoes."),
                    Jarvis.tr("Vier in Folge. Unaufhaltsam.", "Four in a row. Unstoppable."),
                    Jarvis.tr("Fünf! Das ist eine Hausparty.", "Five! Now that's a house party.") };
            if (streak >= 2) Jarvis.say(streak < lines.length ? lines[streak]
                    : Jarvis.tr(streak + " Kills in Folge. Legendär.", streak + " kills in a row. Legendary."));
            return;
        }
        // A final kill by someone else means the target is out of the game, so it is dropped;
        // ordinary kills keep it.
        if (kill.finalKill && kill.victim.equalsIgnoreCase(target)) target = "";
    }

    static void tick(Minecraft mc) {
        // Compared by identity, so any new world object resets per-game state even while the layer
        // is off.
        if (mc.field_71441_e != world) {
            world = mc.field_71441_e;
            target = "";
            streak = 0;
            wasDead = false;
            DUELS.clear();
            RES.clear(); forecastFor = -1;
        }
        if (!on() || !Bedwars.inGame(mc) || mc.field_71439_g == null) return;
        long now = System.currentTimeMillis();

        // Counts as dead when the first value is at or below zero or either of the other two
        // checks holds.
        boolean dead = mc.field_71439_g.func_110143_aJ() <= 0 || mc.field_71439_g.func_175149_v()
                || mc.field_71442_b.func_78747_a();
        // Only the alive-to-dead edge stores the time; coming back within 15 s (e.g. a 5 s
        // respawn) announces readiness, while a longer spectate stays silent.
        if (dead && !wasDead) wasDeadAt = now;
        else if (!dead && wasDead && now - wasDeadAt < 15_000L) {
            // Handed to the Minecraft instance as a task instead of being called inline.
            Minecraft.func_71410_x().func_152344_a(JarvisUltra::announceReadiness);
        }
        // Stored every tick after the comparisons so each edge is seen exactly once.
        wasDead = dead;

        // Ziel in Sicht? (echte Sicht, nicht über Wände)
        if (mc.field_71439_g.field_70173_aa % 10 == 0 && !target.isEmpty()) {
            EntityPlayer tp = mc.field_71441_e.func_72924_a(target);
            if (tp != null && !tp.func_82150_aj() && inSight(mc, tp)) targetLastSeen = now;
        }
        // Turmwächter + Ressourcen-Ökonomie
        if (mc.field_71439_g.field_70173_aa % 10 == 0) bedWatch(mc, now);
        // Forecasts run every hundredth tick and never while dead, so RES samples are about 100
        // ticks apart.
        if (mc.field_71439_g.field_70173_aa % 100 == 0 && !dead) forecast(mc, now);

        // regelmäßiges, knappes Lagebild
        if (mc.field_71439_g.field_70173_aa % 10 == 0 && !target.isEmpty() && now - targetSeenAt > 30_000L) {
            EntityPlayer p = mc.field_71441_e.func_72924_a(target);
            if (p != null && !p.func_82150_aj() && inSight(mc, p)) {
                targetSeenAt = now;
                int d = Math.round(mc.field_71439_g.func_70032_d(p));
                Jarvis.say(Jarvis.tr("Ziel in Sicht: " + target + ", " + d + " Blöcke" + armorText(p, true) + ".",
                        "Target in sight: " + target + ", " + d + " blocks" + armorText(p, false) + "."));
            }
        }
    }

    // ==========================================================
    //  Turmwächter: Feind nähert sich unserem Bett
    // ==========================================================
    private static void bedWatch(Minecraft mc, long now) {
        // Needs a current round with bed coordinates and 20 s since the last alert.
        AiCoach.RoundLog r = AiCoach.currentRound();
        if (r == null || r.bed == null || now - bedWarnAt < 20_000L) return;
        if (!JarvisTactics.teamHasBed(JarvisTactics.myTeam())) return;   // nur wenn das Bett noch steht
        char mine = JarvisTactics.myTeam();
        // Only players within 40 blocks that pass the visibility check are considered; the local
        // player is skipped.
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            if (p == mc.field_71439_g || p.func_82150_aj() || mc.field_71439_g.func_70032_d(p) > 40f
                    || !mc.field_71439_g.func_70685_l(p)) continue;
            char t = JarvisTactics.teamOf(p.func_70005_c_());
            // Unknown teams ('?') and teammates are ignored.
            if (t == '?' || t == mine) continue;
            // Horizontal distance using the two stored bed coordinates; height is ignored.
            double d = Math.hypot(p.field_70165_t - r.bed[0], p.field_70161_v - r.bed[1]);
            // The first enemy within 10 blocks triggers the alert, also fills Mark85's alert
            // fields, and returns so one alert covers the whole scan.
            if (d <= 10) {
                bedWarnAt = now;
                Mark85.bedAlertAt = now;
                Mark85.bedAlert = p.func_70005_c_() + " · " + Math.round(d) + " "
                        + Jarvis.tr("Blöcke vom Bett", "blocks from bed");
                Jarvis.say(Jarvis.tr("Bett-Alarm: " + p.func_70005_c_() + " ist " + Math.round(d)
                                + " Blöcke von unserem Bett entfernt!",
                        "Bed alert: " + p.func_70005_c_() + " is " + Math.round(d) + " blocks from our bed!"));
                return;
            }
        }
    }

    // ==========================================================
    //  Ressourcen-Prognose (aus dem Verlauf des ResourceRate-Trackers)
    // ==========================================================
    private static void forecast(Minecraft mc, long now) {
        int[] tot = ResourceRate.totals();
        RES.addLast(new long[]{now, tot[0], tot[1], tot[2], tot[3]});
        while (RES.size() > 2 && now - RES.peekFirst()[0] > 75_000L) RES.removeFirst();
        AiCoach.RoundLog r = AiCoach.currentRound();
        // Three samples, a known bed and 60 s since the last spoken forecast are all required.
        if (RES.size() < 3 || r == null || r.bed == null || now - forecastAt < 60_000L) return;
        // nur in Bettnähe
        if (Math.hypot(mc.field_71439_g.field_70165_t - r.bed[0], mc.field_71439_g.field_70161_v - r.bed[1]) > 15) return;
        if (mc.field_71439_g.field_70737_aN > 0) return;   // nicht im Kampf
        long[] first = RES.peekFirst();
        // Elapsed minutes across the window; windows under 30 s are too short for a stable rate.
        double min = (now - first[0]) / 60000.0;
        if (min < 0.5) return;
        // first[2] and first[4] are the gold and emerald totals because index 0 is the time; e.g.
        // gold 20 to 32 over 1.5 min gives 8 per minute.
        double goldPerMin = (tot[1] - first[2]) / min, emPerMin = (tot[3] - first[4]) / min;
        // Without leggings the tier stays 1, the same as leather.
        int armor = 1; // leather
        ItemStack legs = mc.field_71439_g.func_82169_q(1);
        if (legs != null && legs.func_77973_b() instanceof ItemArmor) {
            net.minecraft.item.ItemArmor.ArmorMaterial m = ((ItemArmor) legs.func_77973_b()).func_82812_d();
            armor = m == net.minecraft.item.ItemArmor.ArmorMaterial.DIAMOND ? 4
                    : m == net.minecraft.item.ItemArmor.ArmorMaterial.IRON ? 3
                    : m == net.minecraft.item.ItemArmor.ArmorMaterial.CHAIN ? 2 : 1;
        }
        int gold = JarvisTactics.count(mc, Items.field_151043_k), em = JarvisTactics.count(mc, Items.field_151166_bC);
        String msg = null;
        // Below iron: e.g. 4 gold at 8 per minute gives ceil(8 / 8 × 60) = 60 s, within the 240 s
        // limit, so it is announced and tier 3 is marked as done.
        if (armor < 3 && gold < 12 && goldPerMin > 0.5 && forecastFor != 3) {
            int sec = (int) Math.ceil((12 - gold) / goldPerMin * 60);
            if (sec <= 240) { forecastFor = 3;
                msg = Jarvis.tr("Prognose: In etwa " + sec + " Sekunden hast du genug Gold für Eisenrüstung.",
                        "Forecast: in about " + sec + " seconds you'll have enough gold for iron armour."); }
        } else if (armor == 3 && em < 6 && emPerMin > 0.2 && forecastFor != 4) {
            int sec = (int) Math.ceil((6 - em) / emPerMin * 60);
            if (sec <= 300) { forecastFor = 4;
                msg = Jarvis.tr("Prognose: Diamantrüstung in etwa " + sec + " Sekunden, bei deinem Smaragd-Tempo.",
                        "Forecast: diamond armour in about " + sec + " seconds at your emerald rate."); }
        }
        // forecastAt is set only when something is spoken, so a rejected forecast does not delay
        // the next try.
        if (msg != null) { forecastAt = now; Jarvis.say(msg); }
    }

    static List<String> hudLines() {
        List<String> out = new ArrayList<>();
        Minecraft mc = Minecraft.func_71410_x();
        // Returns an empty list whenever the layer is off, there is no player or no Bedwars game
        // is running.
        if (!on() || mc.field_71439_g == null || !Bedwars.inGame(mc)) return out;
        int r = readiness();
        // Colour code chosen by threshold: 80 and above, 50 and above, else the third.
        StringBuilder bar = new StringBuilder(r >= 80 ? "§g" : r >= 50 ? "§e" : "§h");
        // The §8 code goes before bar r/10, so the remaining bars take that colour; 63 gives six
        // coloured and four grey, while 100 never matches and leaves all ten coloured.
        for (int i = 0; i < 10; i++) bar.append(i == r / 10 ? "§8" : "").append('▮');

        out.add("§h§lMARK 85");
        out.add("§7" + Jarvis.tr("Bereitschaft ", "Readiness ") + bar + " §f" + r + "%");
        out.add("§7" + Jarvis.tr("Killserie ", "Kill streak ") + "§f" + streak + " §8("
                + Jarvis.tr("beste ", "best ") + bestStreak + ")");
        if (!target.isEmpty()) {
            EntityPlayer p = mc.field_71441_e.func_72924_a(target);
            // Seconds since the last sighting; only shown when targetLastSeen is non-zero.
            long ago = (System.currentTimeMillis() - targetLastSeen) / 1000;
            // "in sight" comes from a fresh inSight check, not from targetLastSeen.
            String state = p != null && inSight(mc, p)
                    ? "§g" + Jarvis.tr("in Sicht ", "in sight ") + Math.round(mc.field_71439_g.func_70032_d(p)) + "m"
                    : targetLastSeen == 0 ? "§8" + Jarvis.tr("nicht gesehen", "not seen")
                    : "§8" + Jarvis.tr("vor ", "") + ago + "s" + Jarvis.tr("", " ago");
            out.add("§7" + Jarvis.tr("Rache-Ziel ", "Revenge ") + "§h" + target + " " + state);
            // The duel line appears only after at least one fight with the target has been
            // recorded.
            int[] d = DUELS.get(target.toLowerCase(Locale.ROOT));
            if (d != null) out.add("§7" + Jarvis.tr("Duell ", "Duel ") + "§f" + d[0] + " : " + d[1]);
        }
        return out;
    }

    private static boolean inSight(Minecraft mc, EntityPlayer p) {
        if (mc.field_71439_g.func_70032_d(p) > 40f || !mc.field_71439_g.func_70685_l(p)) return false;
        // User muss ungefähr in Blickrichtung schauen (Fadenkreuz-Nähe)
        net.minecraft.util.Vec3 look = mc.field_71439_g.func_70676_i(1f);
        // Eye-to-eye direction, normalised so that its dot product with the look vector is the
        // cosine of the angle between them.
        net.minecraft.util.Vec3 to = new net.minecraft.util.Vec3(p.field_70165_t - mc.field_71439_g.field_70165_t,
                (p.field_70163_u + p.func_70047_e()) - (mc.field_71439_g.field_70163_u + mc.field_71439_g.func_70047_e()),
                p.field_70161_v - mc.field_71439_g.field_70161_v).func_72432_b();
        return look.func_72430_b(to) > 0.55;   // ~56° Kegel
    }

    private static String armorText(EntityPlayer p, boolean german) {
        ItemStack legs = p.func_82169_q(1);
        // Leggings alone decide the text; leather or no leggings add nothing.
        if (legs == null || !(legs.func_77973_b() instanceof ItemArmor)) return "";
        switch (((ItemArmor) legs.func_77973_b()).func_82812_d()) {
            case DIAMOND: return german ? ", Diamantrüstung" : ", diamond armour";
            case IRON: return german ? ", Eisenrüstung" : ", iron armour";
            case CHAIN: return german ? ", Kettenrüstung" : ", chain armour";
            default: return "";
        }
    }

    // ==========================================================
    //  Kampfbereitschaft (0–100)
    // ==========================================================

    public static int readiness() {
        Minecraft mc = Minecraft.func_71410_x();
        // Returns 0 when there is no player.
        if (mc.field_71439_g == null) return 0;
        return (int) Math.round(parts(mc, null));
    }

    public static List<String> missing() {
        List<String> out = new ArrayList<>();
        Minecraft mc = Minecraft.func_71410_x();
        // Reuses parts() only to fill the list; its score is discarded. Empty without a player.
        if (mc.field_71439_g != null) parts(mc, out);
        return out;
    }

    /**
     * Weights add to 100: armour 45, sword 22, blocks 15 (capped at 32), golden apple 8, health
     * ratio 10. Iron, tier-2 sword, 20 blocks, no apple, full health gives 33.75 + 11 + 9.375 + 0
     * + 10 = 64.125, rounded to 64.
     */
    private static double parts(Minecraft mc, List<String> miss) {
        EntityPlayer me = mc.field_71439_g;
        int armor = 1, sword = 0; int blocks = 0, gapples = 0;
        ItemStack legs = me.func_82169_q(1);
        if (legs != null && legs.func_77973_b() instanceof ItemArmor) {
            switch (((ItemArmor) legs.func_77973_b()).func_82812_d()) {
                case DIAMOND: armor = 4; break; case IRON: armor = 3; break;
                case CHAIN: armor = 2; break; default: armor = 1;
            }
        }
        // Only the highest sword tier held counts, while block and apple stack sizes are summed
        // over the whole main inventory.
        for (ItemStack s : me.field_71071_by.field_70462_a) {
            if (s == null) continue;
            if (s.func_77973_b() == Items.field_151048_u) sword = Math.max(sword, 4);
            else if (s.func_77973_b() == Items.field_151040_l) sword = Math.max(sword, 3);
            else if (s.func_77973_b() == Items.field_151052_q) sword = Math.max(sword, 2);
            else if (s.func_77973_b() == Items.field_151041_m) sword = Math.max(sword, 1);
            else if (s.func_77973_b() instanceof ItemBlock) blocks += s.field_77994_a;
            else if (s.func_77973_b() == Items.field_151153_ao) gapples += s.field_77994_a;
        }
        double score = armor / 4.0 * 45 + sword / 4.0 * 22 + Math.min(32, blocks) / 32.0 * 15
                + (gapples > 0 ? 8 : 0) + (me.func_110143_aJ() / me.func_110138_aP()) * 10;
        // The missing list uses its own thresholds, e.g. under 16 blocks is flagged although the
        // score rises up to 32.
        if (miss != null) {
            if (armor < 3) miss.add(Jarvis.tr("bessere Rüstung", "better armour"));
            if (sword < 2) miss.add(Jarvis.tr("Schwert-Upgrade", "sword upgrade"));
            if (blocks < 16) miss.add(Jarvis.tr("Blöcke", "blocks"));
            if (gapples == 0) miss.add(Jarvis.tr("Goldapfel", "golden apple"));
        }
        return Math.min(100, score);
    }

    private static void announceReadiness() {
        int r = readiness();
        List<String> m = missing();
        // The "good to go" message is used when readiness is at least 80 or nothing is listed as
        // missing.
        if (r < 80 && !m.isEmpty()) {
            Jarvis.say(Jarvis.tr("Kampfbereitschaft " + r + " Prozent. Es fehlt: "
                            + String.join(", ", m) + ".",
                    "Combat readiness " + r + " percent. Missing: " + String.join(", ", m) + "."));
        } else {
            Jarvis.say(Jarvis.tr("Systeme wiederhergestellt. Kampfbereitschaft " + r
                            + " Prozent – du bist bereit.",
                    "Systems restored. Combat readiness " + r + " percent – you're good to go."));
        }
    }

    /**
     * wasDeadAt and wasDead track the death edge for the 15 s respawn window; world starts null,
     * so the first tick with a world always resets state.
     */
    private static long wasDeadAt;
    private static boolean wasDead;
    private static Object world;
}
