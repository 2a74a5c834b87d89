package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.rivalen.util.Tab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Bedwars match helpers. */
public final class BedwarsModules {
    private BedwarsModules() {}
    /** Plays a sound at the player's position. */
    static void sound(String name, float volume, float pitch) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        mc.func_147118_V().func_147682_a(new PositionedSoundRecord(new ResourceLocation(name), volume, pitch, (float) mc.field_71439_g.field_70165_t, (float) mc.field_71439_g.field_70163_u, (float) mc.field_71439_g.field_70161_v));
    }
    /** Total count of an item in the player's main inventory. */
    static int count(Item item) {
        Minecraft mc = Minecraft.func_71410_x();
        int n = 0;
        if (mc.field_71439_g != null) {
            for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a) {
                if (s != null && s.func_77973_b() == item) n += s.field_77994_a;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------
    // Kill tracker: counts only the local player.
    // ------------------------------------------------------------------

    /**
     * Running kills / finals / beds / deaths of the current match, shared by
     * every consumer. Watches Bedwars chat lines and the scoreboard.
     */
    static final class RoundStats {
        /** Event types handed to {@link KillEffects}. */
        static final int KILL = 0;
        static final int FINAL = 1;
        static final int BED = 2;
        static final RoundStats INSTANCE = new RoundStats();
        int kills, finals, beds, deaths;
        /** Wall-clock millis when the match started, or -1 outside a match. */
        long start = -1;
        /** Whether this round's summary was printed. */
        boolean summaryDone;

        /** Own kill timestamps inside the last 8 s; their count is the streak
         *  handed to listeners.
         */
        private final List<Long> recent = new ArrayList<>();
        /** Edge detection for entering / leaving a game world. */
        private boolean wasInGame;
        /** Team round observed at the start of the match, reported once at its end. */
        private TeamRanked.HypixelRound teamRound;
        private long nextTeamProbe, teamEndAt;
        private boolean teamReported;
        /** Whether the singleton is registered on the event bus. */
        private boolean registered;

        /** Receivers of kill, final and bed events. */
        final List<KillEffects> listeners = new ArrayList<>();
        /**
         * Registers the singleton on the event bus only on first use.
         */
        static RoundStats get() {
            if (!INSTANCE.registered) {
                INSTANCE.registered = true;
                SafeEvents.register(INSTANCE);
            }
            return INSTANCE;
        }

        /**
         * start is a wall-clock time while running and -1 otherwise, so any positive value means a
         * match is active.
         */
        boolean running() { return start > 0; }

        /** Last seen bed state per team letter on the scoreboard. */
        private final Map<Character, Boolean> lastBed = new HashMap<>();
        /** Time each enemy team letter was seen losing its bed on the scoreboard. */
        private final Map<Character, Long> bedLostAt = new HashMap<>();
        /** Bed-loss letters already credited to this round. */
        private final Set<Character> bedCounted = new HashSet<>();
        /** Time of the last system line mentioning our own name. */
        private long selfMentionAt;
        /** Time of the last bed credited from a "BED DESTRUCTION" line. */
        private long englishBedAt;

        /** Zeroes the match counters and the per-round state. */
        private void reset() {
            deaths = beds = finals = kills = 0;
            recent.clear();
            summaryDone = false;
            teamRound = null;
            teamReported = false;
            teamEndAt = 0;
            nextTeamProbe = 0;
            lastBed.clear();
            bedLostAt.clear();
            bedCounted.clear();
            englishBedAt = 0;
            selfMentionAt = 0;
        }

        /** Counts a bed destruction if our name mention pairs with an enemy bed
         *  loss within 3 s (either order).
         */
        private void matchBeds(long now) {
            // Skips stale mentions and any bed already credited from a "BED DESTRUCTION" line in
            // the last 3 s, so one bed is not counted twice.
            if (now - selfMentionAt > 3000L || now - englishBedAt < 3000L) return;
            for (Map.Entry<Character, Long> e : bedLostAt.entrySet()) {
                // add() fails for a letter already credited, so each team's bed counts at most
                // once per round.
                if (Math.abs(e.getValue() - selfMentionAt) <= 3000L && bedCounted.add(e.getKey())) {
                    beds++;
                    Geheim.bedDestroyed();
                    fire(BED, 1);
                    // Clearing the mention means one mention credits at most one bed.
                    selfMentionAt = 0;
                    return;
                }
            }
        }

        /** Team letter of the local player, or '?'. */
        private static char myTeam(Minecraft mc) {
            return mc.func_147114_u() != null && mc.field_71439_g != null
                    ? Bedwars.teamOf(mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au())) : '?';
        }

        /** Whether a victim's team has no bed (a kill then counts as final). */
        private static boolean victimBedless(Minecraft mc, String victim) {
            if (mc.func_147114_u() == null) return false;
            NetworkPlayerInfo info = mc.func_147114_u().func_175104_a(victim);
            char t = Bedwars.teamOf(info);
            Bedwars.TeamStatus st = t == '?' ? null : Bedwars.teams(mc).get(t);
            return st != null && !st.bed;
        }

        @SubscribeEvent
        public void onTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.func_71410_x();
            boolean in = mc.field_71441_e != null && Bedwars.inGame(mc);
            // A pending delayed loss is reported at once when the player leaves the game or
            // changes world.
            if (teamEndAt > 0 && (!in || mc.field_71441_e != teamRound.world)) reportTeamRound(false); // left before the delayed loss report
            // A world that differs from the one the team round was observed in also counts as a
            // new match.
            if (in && (!wasInGame || (teamRound != null && mc.field_71441_e != teamRound.world))) {
                // A new match.
                reset();
                start = System.currentTimeMillis();
                RoundHistory.roundStarted();
            } else if (!in && wasInGame) {
                // Rounds of a minute or less print no summary.
                if (!summaryDone && System.currentTimeMillis() - start > 60_000) RoundSummary.print();
                start = -1;
            }
            wasInGame = in;
            if (!in || !running()) return;
            // During the first minute, probe the team round once per second and
            // keep the largest roster seen.
            long now = System.currentTimeMillis();
            // Probing stops once a result is pending or reported, and after the first 60 s.
            if (!teamReported && teamEndAt == 0 && now >= nextTeamProbe && now - start < 60_000) {
                nextTeamProbe = now + 1000;
                TeamRanked.HypixelRound observed = TeamRanked.hypixelRound(mc, start);
                if (observed != null && (teamRound == null || observed.members.size() > teamRound.members.size())) teamRound = observed;
            }
            char mine = myTeam(mc);
            Map<Character, Bedwars.TeamStatus> teams = Bedwars.teams(mc);
            // Infer the result once exactly one of the teams present at the start remains.
            if (teamRound != null && !teamReported && now - start >= 30_000 && mc.field_71441_e == teamRound.world
                    && teams.containsKey(teamRound.team) && teams.size() == teamRound.teamCount()) {
                char winner = '?';
                int remaining = 0;
                for (Bedwars.TeamStatus st : teams.values()) if (!st.eliminated) { remaining++; winner = st.letter; }
                if (remaining == 1) reportTeamRound(winner == teamRound.team);
            }
            if (teamEndAt > 0 && now >= teamEndAt) reportTeamRound(false);
            for (Bedwars.TeamStatus st : teams.values()) {
                // put() returns null on first sighting, so a team already bedless when first seen
                // is never treated as a new bed loss.
                Boolean before = lastBed.put(st.letter, st.bed);
                // Only a true-to-false change of an enemy team's bed counts.
                if (before != null && before && !st.bed && !st.you && st.letter != mine) {
                    bedLostAt.put(st.letter, now);
                    matchBeds(now);
                }
            }
        }

        /** Counts own kills, finals, deaths and beds from chat lines. */
        @SubscribeEvent
        public void onChat(ClientChatReceivedEvent event) {
            // Type 2 is the action bar, not chat.
            if (event.type == 2 || event.message == null || !running()) return;
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g == null) return;
            String plain = EnumChatFormatting.func_110646_a(event.message.func_150260_c());
            if (plain == null) return;
            plain = plain.trim();
            String self = mc.field_71439_g.func_70005_c_();
            // End-of-game summary: a win is reported at once, a loss after a short delay.
            if (TeamRanked.endSummary(plain) && teamRound != null && teamRound.world == mc.field_71441_e && !teamReported && teamEndAt == 0 && System.currentTimeMillis() - start >= 30_000) {
                // A loss waits 2.5 s; until then teamVictory or the scoreboard check can still
                // report a win.
                if (RoundHistory.won) reportTeamRound(true);
                else teamEndAt = System.currentTimeMillis() + 2500;
            }
            // Final result lines; player chat (containing ": ") is excluded.
            if (!plain.contains(": ") && (plain.startsWith("1st Killer -")
                    || plain.startsWith("Winner -"))) {
                // Result lines end processing; they are never parsed as kills.
                overlayResult(RoundHistory.won);
                if (!summaryDone) RoundSummary.print();
                return;
            }
            if (plain.startsWith("BED DESTRUCTION") && (plain.endsWith(" " + self + "!") || plain.endsWith(" " + self))) {
                beds++;
                Geheim.bedDestroyed();
                englishBedAt = System.currentTimeMillis();
                fire(BED, 1);
                return;
            }
            // Names in kill lines are resolved via the tab list; our own name maps to the account
            // name compared below.
            KillParser.Kill k = KillParser.parse(plain, name -> {
                if (Tab.isSelf(mc, name)) return self;
                GameProfile p = Tab.find(mc, name);
                return p != null ? p.getName() : null;
            });
            if (k == null) {
                // A system line naming us; paired with a scoreboard bed loss in matchBeds.
                if (!plain.contains(": ")) {
                    String shown = Tab.selfName(mc);
                    // Word boundaries keep our name from matching inside a longer name; quote()
                    // escapes regex characters in it.
                    if (Pattern.compile("\\b" + Pattern.quote(self) + "\\b")
                            .matcher(plain).find()
                            || (shown != null && !shown.isEmpty() && plain.contains(shown))) {
                        selfMentionAt = System.currentTimeMillis();
                        matchBeds(selfMentionAt);
                    }
                }
                return;
            }
            if (k.killer.equalsIgnoreCase(self)) {
                kills++;
                // A kill is final if the line says so or the victim's team has no bed on the
                // scoreboard.
                if (k.finalKill || victimBedless(mc, k.victim)) finals++;
                long now = System.currentTimeMillis();
                recent.add(now);
                while (!recent.isEmpty() && now - recent.get(0) > 8000) recent.remove(0);
                fire(k.finalKill || victimBedless(mc, k.victim) ? FINAL : KILL, recent.size());
            } else if (k.victim.equalsIgnoreCase(self)) {
                deaths++;
                // Dying ends the streak.
                recent.clear();
            }
        }

        /** Reports the current team round as won. */
        void teamVictory() {
            if (running() && teamRound != null && Minecraft.func_71410_x().field_71441_e == teamRound.world && !teamReported && System.currentTimeMillis() - start >= 30_000) reportTeamRound(true);
        }
        private void reportTeamRound(boolean won) {
            // Set first so every round is reported only once; also cancels a pending delayed loss.
            teamReported = true;
            teamEndAt = 0;
            TeamRanked.onHypixelRound(teamRound, kills, finals, beds, deaths, won);
        }

        void overlayResult(boolean won) {
            if (running()) StreamOverlay.roundFinished(start, won, beds, finals);
        }

        private void fire(int type, int streak) {
            if (type == BED) AiCoach.recordFirstBed();
            for (KillEffects listener : listeners) listener.onEvent(type, streak);
        }

    }

}
