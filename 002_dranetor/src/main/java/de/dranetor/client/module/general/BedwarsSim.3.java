package de.dranetor.client.module.general;

import de.dranetor.client.core.Module;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.TextSetting;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;

public final class BedwarsSim extends Module {

    static final ModeSetting SPEED = new ModeSetting("simSpeed", "Zeitablauf",
            new String[]{"Wie auf Hypixel", "Doppelt so schnell", "Vierfach"}, "Wie auf Hypixel");
    static volatile State st = new State(Team.RED);
    private static volatile boolean running;
    private static volatile long nextDraft;
    private static volatile long draftRound;
    private static volatile long startRequest;
    private static final BlockPos[] BEDS = new BlockPos[8];
    private static final boolean[] BED_ALIVE = new boolean[8];
    private static long ticks;
    private static long gameTicks;
    private static volatile int roundLevel = 2;
    private static volatile boolean roundAuto;
    static volatile SimChallenge.Def challenge;
    static volatile String scenario;
    /** Saved as "wins;losses;fastest win sec;best mark". */
    static final TextSetting BEST = (TextSetting) new TextSetting("simBest", "Bestwerte", "").maxLength(80).hidden();
    private static long endAt = -1L;
    static volatile SimReport.Stats stats = new SimReport.Stats();
    private static int endResult;

    /** Countdown of the 2:30 rush scenario; holding the bed until zero wins the round. */
    private static void scenarioTick(EntityPlayerMP sp) {
        // Whole seconds left of the 150-second hold, e.g. gameTicks 400 is 20 s, leaving 130.
        int left = 150 - (int) (gameTicks / 20);
        // The window is 1, 2 or 4 ticks wide for the three speed settings, so each second's
        // messages fire at most once even if gameTicks moves by that many per tick.
        if (gameTicks % 20 < (SPEED.index() == 0 ? 1 : SPEED.index() == 1 ? 2 : 4)) {
            // 149 is the first full second (gameTicks 20 to 39), so the intro does not show at
            // tick zero.
            if (left == 149) {
                title(sp, "\u00a7c\u00a7l2er-Rush!",
                        "\u00a77" + tr("Halte dein Bett 2:" + String.format(Locale.ROOT, "%02d", 30) + " Minuten", "Hold your bed for 2:" + String.format(Locale.ROOT, "%02d", 30)));
                SimShop.msg(sp, "\u00a7e" + tr("Baue dein Bett ein \u2013 zwei Gegner kommen gleich gemeinsam!", "Defend your bed \u2013 two enemies are coming together!"));
            } else if (left > 0 && (left % 30 == 0 || left <= 5)) {
                SimShop.msg(sp, "\u00a7e" + tr("Noch ", "") + left + tr(" Sekunden halten!", " seconds to go!"));
            }
        }
        // This check repeats every tick once time is up; endRound ignores every call after the
        // first.
        if (left <= 0 && BED_ALIVE[st.team.ordinal()]) {
            title(sp, "\u00a7a\u00a7l" + tr("BETT GEHALTEN!", "BED HELD!"), "\u00a77" + tr("Der 2er-Rush ist abgewehrt", "The 2-player rush is defeated"));
            SimShop.sound(sp, "mob.enderdragon.end", 1F);
            endRound(1);
        }
    }

    /** Chat line from a bot, prefixed with its team. */
    static void botChat(SimBot bot, String text) {
        EntityPlayerMP sp = player();
        if (sp == null || bot.team == null) return;
        String n = bot.func_95999_t();
        // Keeps the text after the first space; without a space indexOf gives -1 and the whole
        // name stays.
        n = n == null ? "Bot" : n.substring(n.indexOf(' ') + 1);
        SimShop.msg(sp, bot.team.color + "[" + bot.team.name.toUpperCase(Locale.ROOT) + "] " + n + "\u00a7f: " + text);
    }

    /** Called by a bot that destroyed the bed at the given position. */
    static void botBreaksBed(SimBot bot, BlockPos pos) {
        EntityPlayerMP sp = player();
        Team victim = bedTeam(pos);
        // Ignores unknown positions, the bot's own bed and beds already broken, so a bed is
        // counted only once.
        if (sp == null || victim == null || victim == bot.team || !BED_ALIVE[victim.ordinal()]) return;
        if (victim == st.team) {
            // Measured before breakBed removes the bed.
            stats.bedDefense = defenseAround(sp.field_70170_p, st.team);
            stats.bedLostAt = gameTicks / 20;
        }
        breakBed(sp.field_70170_p, victim);
        // Blank lines around the announcement.
        SimShop.msg(sp, "");
        if (victim == st.team) {
            SimShop.msg(sp, "\u00a7f\u00a7lBED DESTRUCTION > \u00a77Your Bed was destroyed by " + bot.func_95999_t() + "\u00a77!");
            bot.say(2, .4F);
            title(sp, "\u00a7c\u00a7lBED DESTROYED!", "\u00a7fYou will no longer respawn!");
            SimShop.sound(sp, "mob.wither.death", 1F);
        } else {
            SimShop.msg(sp, "\u00a7f\u00a7lBED DESTRUCTION > " + victim.color + victim.name + " Bed \u00a77was destroyed by " + bot.func_95999_t() + "\u00a77!");
            SimShop.sound(sp, "mob.enderdragon.growl", 1F);
        }
        SimShop.msg(sp, "");
        teamCheck(victim);
        // In a scenario, losing your own bed ends the round as a loss.
        if (scenario != null && victim == st.team) endRound(2);
    }

    /** Schedules the round end 100 ticks later; only the first result counts. */
    private static void endRound(int result) {
        // endAt is -1 while no end is scheduled.
        if (endAt >= 0) return;
        endResult = result;
        // 100 ticks is five seconds at 20 ticks per second.
        endAt = ticks + 100L;
    }

    /** Completes the round statistics and reports the result. */
    private static void finishStats(int result) {
        SimReport.Stats s = stats;
        s.result = result;
        s.endAt = gameTicks / 20;
        s.difficulty = levelName(roundLevel);
        // Draft rounds report only to the draft and skip bests, career and training camp.
        if (draftRound != 0) {
            RogueDraft.result(draftRound, result);
            return;
        }
        // Bed was never lost: measure its defense now.
        if (s.bedDefense < 0 && BEDS[st.team.ordinal()] != null) {
            MinecraftServer srv = server();
            if (srv != null) s.bedDefense = defenseAround(srv.func_71218_a(0), st.team);
        }
        int score = SimReport.score(s);
        // Round values are copied to locals before the deferred tasks, since the statics may
        // change before the client thread runs them.
        int diff = roundLevel;
        boolean au = roundAuto;
        SimChallenge.Def ch = challenge;
        String sc = scenario;
        if (sc != null) {
            // Scenarios report to the training camp instead of the career.
            Minecraft.func_71410_x().func_152344_a(() -> TrainingCamp.rushDone(result, s.deaths, s.kills, (int) s.endAt));
            return;
        }
        // Bests and career are updated on the client thread.
        Minecraft.func_71410_x().func_152344_a(() -> {
            saveBest(result, s.endAt, score);
            Career.onSim(s, diff, au);
            if (ch != null) Career.onChallenge(ch, s);
        });
    }

    /** Records the round in the saved personal bests. */
    private static void saveBest(int result, long sec, int score) {
        long[] b = best();
        if (result == 1) {
            b[0]++;
            // Zero means no win yet, so the first win always sets the fastest time.
            if (b[2] == 0 || sec < b[2]) b[2] = sec;
        } else if (result == 2) b[1]++;
        // The best mark also counts rounds that were lost.
        b[3] = Math.max(b[3], score);
        BEST.set(b[0] + ";" + b[1] + ";" + b[2] + ";" + b[3]);
    }

    /** {wins, losses, fastest win sec, best mark}. */
    private static long[] best() {
        long[] b = new long[4];
        String[] p = BEST.get().split(";");
        // Missing fields and fields that do not parse stay 0, so an empty setting reads as all
        // zeros.
        for (int i = 0; i < p.length && i < 4; i++) {
            try {
                b[i] = Long.parseLong(p[i].trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return b;
    }

    private static String bestText() {
        long[] b = best();
        if (b[0] + b[1] == 0) return "\u00a78" + tr("noch keine Runde", "no round yet");
        return "\u00a7f" + b[0] + tr(" Siege\u00a77, \u00a7f", " wins\u00a77, \u00a7f") + b[1] + tr(" Niederlagen", " losses")
                + (b[2] > 0 ? tr("\u00a77, schnellster Sieg \u00a7f", "\u00a77, fastest win \u00a7f") + SimReport.time(b[2]) : "")
                + "\u00a77, beste Note \u00a7f" + b[3];
    }

    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        // Null unless the game runs an integrated single-player server.
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    private static UUID me() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.field_71439_g == null ? null : mc.field_71439_g.func_110124_au();
    }

    /** Starts a normal round unless another training mode is active. */
    public static void start() {
        if (IslandAdventures.active() || GravityLab.active() || ActiveLearning.active()) {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(new ChatComponentText(
                    tr("Beende zuerst dein Insel-Abenteuer oder Schwerkraft-Labor.",
                            "End your island adventure or gravity lab first.")));
            return;
        }
        // A running draft round is replaced by the normal round.
        if (draftRound != 0 && running) stop();
        RogueDraft.normalStart();
        // Clears any pending draft token so this start is a normal round.
        nextDraft = 0L;
        startRequest++;
        start(false);
    }

    /** Starts a draft round if none is running and the token is valid. */
    static boolean startDraft(long token) {
        // Refused while a round runs, outside the training world or with a token RogueDraft
        // rejects.
        if (running || !TrainingWorld.active() || !RogueDraft.validStart(token, player())) return false;
        nextDraft = token;
        startRequest++;
        start(false);
        return true;
    }

}
