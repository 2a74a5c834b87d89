/*
 * Runs an automated in-game check of the match statistics feature: run requests a throwaway world
 * and then keeps calling tick, which advances a static stage counter. Stage 0 calls setup, which
 * builds a fake scoreboard, two actors, chat lines and damage packets, then asserts on the
 * recorded round. Stages 1 to 4 page through MatchStatsScreen and take one screenshot each; stage
 * 4 also undoes the scoreboard and actors before CoachSmokeTest and, optionally, InsightsSmokeTest
 * take over. All state is static and nothing resets creating or stage, so the sequence runs once
 * per process, and any failed check throws.
 */
package de.dranetor.modern;

import com.mojang.authlib.GameProfile;

import de.dranetor.modern.game.MatchStats;
import de.dranetor.modern.game.RoundData;
import de.dranetor.modern.gui.MatchStatsScreen;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1157;
import net.minecraft.class_11908;
import net.minecraft.class_1267;
import net.minecraft.class_1268;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_3966;
import net.minecraft.class_4185;
import net.minecraft.class_442;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_5904;
import net.minecraft.class_640;
import net.minecraft.class_7439;
import net.minecraft.class_745;
import net.minecraft.class_7701;
import net.minecraft.class_7712;
import net.minecraft.class_8143;
import net.minecraft.class_8646;
import net.minecraft.class_9015;

import org.lwjgl.glfw.GLFW;

final class MatchSmokeTest {

    /**
     * Stage 0 is before setup, 1 to 4 are the four statistics screens, 5 hands off to the coach
     * test and 6 to the insights test.
     */
    private static int stage;
    /**
     * Counts ticks since the last screen action; a screen is checked only after 45 ticks, giving
     * the layout time to settle.
     */
    private static int ticks;
    private static class_745 enemy;
    private static class_745 ally;
    /**
     * objective is the sidebar created by setup; previous keeps what occupied the same display
     * slot so teardown can put it back.
     */
    private static class_266 objective;
    private static class_266 previous;
    private static class_268 red;
    private static class_268 blue;
    /**
     * The team the local player had before being moved to red, or null; this decides whether
     * teardown re-adds the player to it or just removes the player from red.
     */
    private static class_268 originalTeam;
    /**
     * The network handler's own player-info map, found by reflection, so the fake actors get
     * entries here and lose them again at teardown.
     */
    private static Map<UUID, class_640> tab;
    /**
     * Set once the world has been requested; after that run only forwards to tick.
     */
    private static boolean creating;

    static void run(class_310 mc, AscendClient client) {
        // In stage 0 tick also waits until no screen is open, so setup does not run while a
        // loading screen is still shown; a true result means the whole sequence is finished and
        // method_1592 is called.
        if (creating) {
            if (mc.field_1724 != null && mc.field_1687 != null && (stage != 0 || mc.field_1755 == null)
                    && tick(mc, client)) {
                mc.method_1592();
            }
            return;
        }
        if (!client.startScreenReady() || mc.method_18506() != null) return;
        creating = true;
        mc.field_1690.field_1837 = false;
        mc.field_1690.method_42503().method_41748(2);
        mc.field_1690.method_42510().method_41748(5);
        mc.method_1577().method_4910(class_1157.field_5653);
        // The world name carries the current time, so each run gets a fresh save; the seed is
        // fixed at 12113.
        class_1940 settings = new class_1940("Ascend protected match test", class_1934.field_9220, false, class_1267.field_5801, true, new class_1928(class_7701.field_40183), class_7712.field_40260);
        mc.method_41735().method_41895("ascend-match-" + System.currentTimeMillis(), settings, new class_5285(12113L, false, false), class_5317::method_64225, new class_442());
    }

    static boolean tick(class_310 mc, AscendClient client) {
        // Nothing below runs unless both the ascend.smokeTest and ascend.quietTest system
        // properties are true.
        require(Boolean.getBoolean("ascend.smokeTest") && Boolean.getBoolean("ascend.quietTest"), "Protected test profile required");
        // Returns true only when the coach test is done and the insights test was not requested;
        // otherwise control moves on to stage 6.
        if (stage == 5) {
            if (!CoachSmokeTest.tick(mc, client)) return false;
            if (!Boolean.getBoolean("ascend.insightsTest")) return true;
            stage = 6;
        }
        if (stage == 6) return InsightsSmokeTest.tick(mc, client);
        if (stage == 0) {
            setup(mc, client);
            stage = 1;
            ticks = 0;
            GLFW.glfwSetWindowSize(mc.method_22683().method_4490(), 1280, 720);
            mc.method_1507(new MatchStatsScreen(client, null));
            return false;
        }
        if (++ticks < 45) return false;
        // Every widget on the current screen must lie inside its width and height, so a control
        // pushed off-screen at either window size fails the run.
        for (class_364 child : mc.field_1755.method_25396()) {
            if (child instanceof class_339 widget) {
                require(widget.method_46426() >= 0 && widget.method_46427() >= 0
                        && widget.method_55442() <= mc.field_1755.field_22789
                        && widget.method_55443() <= mc.field_1755.field_22790,
                        "Statistics control outside viewport");
            }
        }
        // Screenshot per stage: 1 gives overview, 2 rounds, 3 detail-small, and 4 falls to the
        // default fight-small, the last two taken after the window shrinks.
        String filename = switch (stage) {
            case 1 -> "overview";
            case 2 -> "rounds";
            case 3 -> "detail-small";
            default -> "fight-small";
        };
        class_318.method_22690(mc.field_1697, "ascend-match-" + filename + ".png",
                mc.method_1522(), 1, message -> AscendClient.LOG.info("Match screenshot: {}", message.getString()));
        ticks = 0;
        // After the screenshot, stage 1 opens the rounds tab, stage 2 opens the round whose button
        // contains Speedway (the map line from setup) and shrinks the window to 854x480, stage 3
        // opens the fights tab labelled with two fights, and stage 4 tears down.
        if (stage == 1) {
            press(mc, "Runden");
        } else if (stage == 2) {
            class_4185 row = mc.field_1755.method_25396().stream()
                    .filter(class_4185.class::isInstance).map(class_4185.class::cast)
                    .filter(b -> b.method_25369().getString().contains("Speedway"))
                    .findFirst().orElseThrow();
            row.method_25306(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
            GLFW.glfwSetWindowSize(mc.method_22683().method_4490(), 854, 480);
        } else if (stage == 3) {
            press(mc, "Kämpfe (2)");
        } else {
            // Teardown reverses setup: restore the old sidebar, drop the test objective, restore
            // the player's team, remove both teams, then discard the actors and their tab entries.
            class_269 board = mc.field_1687.method_8428();
            client.bedwars().reset();
            board.method_1158(class_8646.field_45157, previous);
            board.method_1194(objective);
            if (originalTeam != null) board.method_1172(mc.field_1724.method_7334().name(), originalTeam);
            else board.method_1195(mc.field_1724.method_7334().name());
            board.method_1191(red); board.method_1191(blue);
            enemy.method_31472(); ally.method_31472();
            tab.remove(enemy.method_5667()); tab.remove(ally.method_5667());
            AscendClient.LOG.info("ASCEND_MATCH_TEST_OK: actual sidebar/team APIs, system-chat and title handlers, Fabric attack callback, damage packet mixin, own/opponent/team/environment isolation, duplicate victory, persisted counters, round/fight UI at 1280x720 and 854x480; hidden/unfocused and muted");
            stage = 5;
            return false;
        }
        // Only stages 1 to 3 reach this increment; stage 4 jumps straight to 5.
        stage++;
        return false;
    }

    private static void setup(class_310 mc, AscendClient client) {
        // The coach minimum is lowered to 1.0 for the round and restored just before the coach
        // history is checked.
        double oldMinimum = client.coach().minimum.value();
        client.coach().minimum.set(1.0);
        require(mc.field_1687 != null && mc.field_1724 != null && mc.method_1562() != null, "Flat world missing");
        // Both attribute reads must be GLFW_FALSE; as the messages say, the run insists on a
        // hidden, unfocused window.
        require(GLFW.glfwGetWindowAttrib(mc.method_22683().method_4490(), 0x20004) == GLFW.GLFW_FALSE, "Window visible");
        require(GLFW.glfwGetWindowAttrib(mc.method_22683().method_4490(), 0x20001) == GLFW.GLFW_FALSE, "Window focused");
        try {
            // Takes the first Map-typed field of the handler whose values include a class_640; the
            // cast to Map<UUID, class_640> is unchecked.
            for (Field field : mc.method_1562().getClass().getDeclaredFields()) {
                if (Map.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(mc.method_1562());
                    if (value instanceof Map<?, ?> map && map.values().stream().anyMatch(class_640.class::isInstance)) {
                        tab = (Map<UUID, class_640>) map;
                        break;
                    }
                }
            }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        require(tab != null, "Native tab-info map unavailable");
        // Fixed entity ids 12111301 and 12111302 keep the two actors apart from each other and
        // from the local player.
        enemy = actor(mc, "MatchEnemy", 12111301);
        ally = actor(mc, "MatchAlly", 12111302);
        class_269 board = mc.field_1687.method_8428();
        previous = board.method_1189(class_8646.field_45157);
        originalTeam = board.method_1164(mc.field_1724.method_7334().name());
        red = board.method_1171("ascend_match_red");
        red.method_1138(class_2561.method_43470("R "));
        blue = board.method_1171("ascend_match_blue");
        blue.method_1138(class_2561.method_43470("B "));
        // The player and the ally share red and the enemy is blue, so team-based attribution can
        // tell a teammate from an opponent.
        board.method_1172(mc.field_1724.method_7334().name(), red);
        board.method_1172(ally.method_7334().name(), red);
        board.method_1172(enemy.method_7334().name(), blue);
        objective = board.method_1168("ascend_match", class_274.field_1468, class_2561.method_43470("BED WARS"), class_274.class_275.field_1472, false, null);
        board.method_1158(class_8646.field_45157, objective);
        String[] lines = {"R Red: ✓ YOU", "B Blue: ✓", "Map: Speedway", "Mode: Doubles"};
        // Scores run 15, 14, 13, 12, keeping the four lines in array order from top to bottom.
        for (int i = 0; i < lines.length; i++) board.method_1180(class_9015.method_55422(lines[i]), objective).method_55410(15 - i);
        // This announcement must open a full, non-partial round through the normal system-chat
        // path.
        system(mc, "Protect your bed and destroy the enemy beds.");
        RoundData round = client.bedwars().detector().current();
        require(round != null && !round.partial, "Round start through actual system-chat handler failed");

        // Real attack interaction hook plus independent damage packets and deaths.
        mc.field_1765 = new class_3966(enemy);
        client.bedwars().click(mc);
        AttackEntityCallback.EVENT.invoker().interact(mc.field_1724, mc.field_1687, class_1268.field_5808, enemy, (class_3966) mc.field_1765);
        // Four packets: the enemy hit by the player counts as a hit given, the player hit by the
        // enemy as a hit taken, and the player hit by the method_48827 source as unknown damage.
        // The ally hit by the player must not count, because hitsGiven is expected to be 2, from
        // here and the packet further down.
        mc.method_1562().method_49034(new class_8143(enemy, mc.field_1687.method_48963().method_48802(mc.field_1724)));
        mc.method_1562().method_49034(new class_8143(mc.field_1724, mc.field_1687.method_48963().method_48802(enemy)));
        mc.method_1562().method_49034(new class_8143(mc.field_1724, mc.field_1687.method_48963().method_48827()));
        mc.method_1562().method_49034(new class_8143(ally, mc.field_1687.method_48963().method_48802(mc.field_1724)));
        // A kill by the ally closes the first fight with outcome OTHER, not a win for the player.
        system(mc, enemy.method_7334().name() + " was killed by " + ally.method_7334().name() + ".");
        require(round.fights.size() == 1 && round.fights.getFirst().outcome.equals("OTHER"), "Other player's kill credited as own win");

        // A second hit on the enemy opens the second fight, which the player's own kill below ends
        // as WIN.
        mc.method_1562().method_49034(new class_8143(enemy, mc.field_1687.method_48963().method_48802(mc.field_1724)));
        String self = mc.field_1724.method_7334().name();
        // These three lines should each add one to kills and finals, beds and deaths respectively.
        system(mc, enemy.method_7334().name() + " was killed by " + self + ". FINAL KILL!");
        system(mc, "BED DESTRUCTION > Blue Bed was destroyed by " + self + "!");
        system(mc, self + " fell into the void.");
        mc.method_1562().method_34083(new class_5904(class_2561.method_43470("VICTORY!")));
        // A repeated victory title must not record a second result.
        mc.method_1562().method_34083(new class_5904(class_2561.method_43470("VICTORY!")));
        require(!client.bedwars().playing(), "Title did not end round");
        java.util.List<RoundData> history = client.bedwars().stats().history(client.bedwars().owner());
        RoundData stored = history.getFirst();
        require(history.size() == 1 && stored.outcome.equals("WIN")
                && stored.kills == 1 && stored.finals == 1 && stored.deaths == 1 && stored.beds == 1,
                "Round counters or duplicate result wrong");
        require(stored.hitsGiven == 2 && stored.hitsTaken == 1 && stored.unknownDamage == 1
                && stored.attempts == 1 && stored.fights.size() == 2, "Actual damage packet/attack hook attribution wrong");
        require(stored.fights.getLast().outcome.equals("WIN"), "Own confirmed kill not assigned to opponent");
        // A separate MatchStats over the config directory must also see exactly one round, so the
        // result was written out and is not only held in memory.
        require(new MatchStats(FabricLoader.getInstance().getConfigDir()
                .resolve("ascend-1.21.11")).history(client.bedwars().owner()).size() == 1, "Round not persisted");
        client.coach().minimum.set(oldMinimum);
        // Setup expects two coach reports in the coach store history at this point.
        require(client.coach().store().history(client.coach().owner()).size() == 2, "Bedwars coach reports missing");
    }

    private static class_745 actor(class_310 mc, String name, int id) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        // The tab entry is keyed by the same random UUID that teardown later removes.
        tab.put(profile.id(), new class_640(profile, false));
        class_745 player = new class_745(mc.field_1687, profile);
        player.method_5838(id);
        // Each actor is placed 2 units from the player on the first coordinate, with the other two
        // unchanged.
        player.method_5814(mc.field_1724.method_23317() + 2, mc.field_1724.method_23318(), mc.field_1724.method_23321());
        mc.field_1687.method_53875(player);
        return player;
    }

    private static void system(class_310 mc, String text) {
        // Feeds the text to the handler as an incoming message, so it takes the same route as a
        // server system message.
        mc.method_1562().method_43596(new class_7439(class_2561.method_43470(text), false));
    }

    private static void press(class_310 mc, String label) {
        // Needs an exact label match; if no button matches, orElseThrow raises
        // NoSuchElementException instead of the IllegalStateException used by require.
        mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                .filter(b -> b.method_25369().getString().equals(label)).findFirst().orElseThrow()
                .method_25306(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
