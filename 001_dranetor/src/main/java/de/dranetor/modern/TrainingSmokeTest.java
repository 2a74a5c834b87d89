/*
 * Runs a staged acceptance script for the training mode, one step per client tick. The first call
 * records baselines and opens the training menu. Each later call waits a per-stage number of
 * ticks, queues fixture actions onto the server with execute and checks the training controller's
 * results in a later stage. Stages run 0–6, then 20–26, then 7–12. All progress lives in static
 * fields, next() resets the tick counter, and any failed check or an 1800-tick stall throws
 * IllegalStateException.
 */
package de.dranetor.modern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.replay.ReplaySession;
import de.dranetor.modern.training.TrainingRules;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.class_1157;
import net.minecraft.class_11908;
import net.minecraft.class_1304;
import net.minecraft.class_1667;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_4185;

import org.lwjgl.glfw.GLFW;

/// Tick-driven acceptance test of the training mode on a private integrated world,
/// run in a hidden, unfocused window. Each stage waits a few ticks, drives the
/// server and then checks the training controller's results.
final class TrainingSmokeTest {
    /**
     * Current step. It usually moves up through next(), but it jumps from 6 to 20 and from 26 back
     * to 7, so numeric order is not execution order.
     */
    private static int stage;
    /**
     * Ticks since the current stage began or since a loop reset it. The 1800-tick timeout is
     * therefore measured per step, not for the whole run.
     */
    private static int ticks;
    /**
     * Loop counter shared by three stages: ten aim hits in stage 23, five arrows in stage 26 and
     * the walk over all drills in stage 7. It is reset to 0 before each use.
     */
    private static int drillIndex;
    /**
     * Splits stage 4 into two passes. The first checks that arrival alone did not finish the drill
     * and then places the bridge. The second checks completion.
     */
    private static boolean bridgeBuilt;
    /**
     * Keeps stage 9's screenshot and baseline checks to a single run, because stage 9 is
     * re-entered every tick while the optional completion or import tests still return false.
     */
    private static boolean completionBaseline;
    /**
     * Ledger entries and scopes captured before any drill, compared again in stage 9.
     */
    private static JsonObject rankedBefore;
    /**
     * Ledger snapshot taken at stage 11, before legacy playback, and compared in stage 12.
     */
    private static JsonObject replayProgress;
    private static Map<String, String> replayBaseline;

    /**
     * Called every client tick. It returns early, without counting ticks, until the start screen
     * is ready and method_18506() is null.
     */
    static void run(class_310 mc, AscendClient client) {
        // The quietTest system property must be true, otherwise the first call throws.
        require(Boolean.getBoolean("ascend.quietTest"), "Training requires quiet guards");
        if (!client.startScreenReady() || mc.method_18506() != null) return;

        var window = mc.method_22683().method_4490();
        // Checked on every counted tick, so the window must stay hidden and unfocused for the
        // whole run.
        require(GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE
                && GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_FOCUSED) == GLFW.GLFW_FALSE, "Training test window became visible or focused");

        // One-time setup. It returns before ticks is incremented, so stage 0's 20-tick wait starts
        // on the next call.
        if (!created) {
            created = true;
            client.coach().onlyBedwars.set(false);
            // Hashes and ranked data are captured before training opens, so the stage 9
            // comparisons catch any change the drills make.
            original = hashes(mc);
            rankedBefore = ranked(client);
            mc.field_1690.method_42503().method_41748(2);
            mc.field_1690.method_42510().method_41748(5);
            mc.method_1577().method_4910(class_1157.field_5653);
            client.openTraining(TrainingRules.Drill.SPARRING);
            stage = 0;
            return;
        }
        // ticks is reset on every stage change, so this limit is per stage. A stage that waits on
        // a condition fails after 1800 ticks.
        if (++ticks > 1800) throw new IllegalStateException("Training stage " + stage + " timeout: " + client.training().status());

        if (stage == 0 && ticks > 20) {
            shot(mc, "menu");
            client.training().create(TrainingRules.Drill.SPARRING);
            next();
        } else if (stage == 1) {
            // Waits until training is active, the player exists, no screen is open and at least 90
            // ticks have passed. Each early return still counts toward the timeout.
            if (!client.training().active() || mc.field_1724 == null || mc.field_1755 != null || ticks < 90) return;
            require(mc.method_1576() != null && client.training().owns(mc.method_1576()), "Training world guard");
            require(mc.field_1687.method_18456().stream().anyMatch(p -> p != mc.field_1724 && p.method_5477().getString().contains("Trainingspartner")), "Real server bot did not spawn on client");
            shot(mc, "partner");

            var server = mc.method_1576();
            // The fixture runs on the server, where the player is looked up by UUID. The bot is
            // the first server player other than p, and orElseThrow fails the task if there is
            // none. Stage 2 expects this exchange to end sparring with a success but without a
            // kill.
            server.execute(() -> {
                var p = server.method_3760().method_14602(mc.field_1724.method_5667());
                var bot = server.method_30002().method_18456().stream().filter(x -> x != p).findFirst().orElseThrow();
                bot.method_6033(1f);
                bot.method_5673(class_1304.field_6174, class_1799.field_8037);
                p.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
                p.method_7324(bot);
            });
            next();
        } else if (stage == 2 && ticks > 30) {
            require(!client.training().running(), "Nonlethal sparring did not finish");
            // Success is looked up in the stored history of the current owner, not in live state.
            require(client.training().store.history(client.training().owner()).stream().anyMatch(TrainingRules.Result::success), "Training result missing");
            client.training().start(TrainingRules.Drill.STRAIGHT);
            next();
        } else if (stage == 3 && ticks > 20) {
            shot(mc, "bridge");
            var server = mc.method_1576();
            // Passes position 24, 81, 0. Stage 4 first requires that reaching it without a bridge
            // leaves the drill running.
            server.execute(() -> server.method_3760().method_14602(mc.field_1724.method_5667()).method_48105(server.method_30002(), 24.0, 81.0, 0.0, Set.of(), -90.0F, 0.0F, true));
            next();
        } else if (stage == 4 && ticks > 25) {
            if (!bridgeBuilt) {
                require(client.training().running(), "Arrival without a built bridge was accepted");
                bridgeBuilt = true;
                mc.method_1576().execute(() -> {
                    // Places 18 blocks at x 4 through 21, y 80, z 0. Resetting ticks gives the
                    // completion check a fresh 25-tick wait after the blocks appear.
                    for (int x = 4; x < 22; x++) mc.method_1576().method_30002().method_8652(new class_2338(x, 80, 0), class_2246.field_10446.method_9564(), 3);
                });
                ticks = 0;
                return;
            }
            require(!client.training().running(), "Actual connected bridge did not complete");
            client.training().start(TrainingRules.Drill.PRECISION);
            next();
        } else if (stage == 5 && ticks > 20) {
            var server = mc.method_1576();
            server.execute(() -> {
                // Places five blocks at x 5 through 9 on row 80. Stage 6 expects PRECISION to
                // finish from this real block state.
                for (int i = 0; i < 5; i++) server.method_30002().method_8652(new class_2338(5 + i, 80, 0), class_2246.field_10446.method_9564(), 3);
            });
            next();
        } else if (stage == 6 && ticks > 20) {
            require(!client.training().running(), "Precision did not inspect actual block state");
            client.training().start(TrainingRules.Drill.DUO);
            var server = mc.method_1576();
            var id = mc.field_1724.method_5667();
            server.execute(() -> server.method_3760().method_14602(id).method_7336(class_1934.field_9220));
            // Jumps to stage 20. Numbers 7 to 19 are left for the later drill sweep, which stage
            // 26 returns to.
            stage = 20;
            ticks = 0;
        } else if (stage == 20 && ticks > 100) {
            defeatOne(mc);
            next();
        } else if (stage == 21 && ticks > 30) {
            require(client.training().running(), "Duo ended after only one opponent");
            // After one defeat the drill must still be running with exactly one opponent left.
            require(client.training().opponents().size() == 1, "First opponent was not defeated: " + client.training().status());
            defeatOne(mc);
            next();
        } else if (stage == 22 && ticks > 30) {
            require(!client.training().running(), "Duo did not finish after both opponents");
            var duo = client.training().store.history(client.training().owner()).stream().filter(r -> r.drill().equals("DUO") && r.success()).findFirst().orElseThrow();
            // Two opponents must give exactly two hits, so a lethal hit counted twice or not at
            // all fails here.
            require(duo.hits() == 2, "Lethal hits missing or counted twice: " + duo.hits());
            client.training().start(TrainingRules.Drill.AIM);
            drillIndex = 0;
            next();
        } else if (stage == 23 && ticks > 30) {
            // Eleven passes 30 ticks apart: ten call defeatOne while the drill must still run, and
            // the eleventh checks the finished result.
            if (drillIndex < 10) {
                require(client.training().running(), "Aim ended before ten hits");
                defeatOne(mc);
                drillIndex++;
                ticks = 0;
            } else {
                require(!client.training().running(), "Aim did not finish after ten hits");
                var result = client.training().store.history(client.training().owner()).stream()
                        .filter(r -> r.drill().equals("AIM") && r.success()).findFirst().orElseThrow();
                // Exactly 10 hits are required, so a double-counted final hit fails.
                require(result.hits() == 10, "Aim final hits counted twice");
                client.training().start(TrainingRules.Drill.BOW);
                next();
            }
        } else if (stage == 24 && ticks > 30) {
            // A melee defeat during BOW. Stage 25 requires the drill to keep running afterwards.
            defeatOne(mc);
            next();
        } else if (stage == 25 && ticks > 30) {
            require(client.training().running(), "Bow accepted a melee kill");
            drillIndex = 0;
            next();
        } else if (stage == 26 && ticks > 30) {
            // Same pattern as the aim loop: five arrows 30 ticks apart, then a sixth pass checks
            // for exactly five hits.
            if (drillIndex < 5) {
                shoot(mc);
                drillIndex++;
                ticks = 0;
            } else {
                require(!client.training().running(), "Bow did not finish from five actual arrows");
                var result = client.training().store.history(client.training().owner()).stream()
                        .filter(r -> r.drill().equals("BOW") && r.success()).findFirst().orElseThrow();
                require(result.hits() == 5, "Bow counted melee or duplicate final hit: " + result.hits());
                drillIndex = 0;
                // Returns to stage 7 for the sweep over every drill.
                stage = 7;
                ticks = 0;
            }
        } else if (stage == 7 && ticks > 8) {
            // Starts every drill in declaration order, 8 ticks apart. It then closes the screen,
            // reopens training and shrinks the window to 854 by 480 for the small-layout
            // screenshots.
            if (drillIndex < TrainingRules.Drill.values().length) {
                client.training().start(TrainingRules.Drill.values()[drillIndex++]);
                ticks = 0;
            } else {
                mc.method_1507(null);
                client.openTraining(TrainingRules.Drill.SPARRING);
                GLFW.glfwSetWindowSize(window, 854, 480);
                next();
            }
        } else if (stage == 8 && ticks > 25) {
            shot(mc, "menu-small");
            // Finds the button by its exact label. orElseThrow fails the stage if the label
            // changes or the button is missing.
            var button = mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                    .filter(x -> x.method_25369().getString().equals("Verlauf & Bestwerte")).findFirst().orElseThrow();
            button.method_25306(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
            next();
        } else if (stage == 9 && ticks > 20) {
            if (!completionBaseline) {
                shot(mc, "history-small");
                // Only JSON config files other than the training and progression files are
                // compared, so training may change those two files but no others.
                require(original.equals(hashes(mc)), "Training changed non-training statistics/configuration");
                require(rankedBefore.equals(ranked(client)), "Training changed Ranked rounds or scopes");
                require(client.training().store.careerTotal(client.training().owner()) > 0 && client.progression().ledger.xp() > 0, "Training career XP not settled");
                // The STRAIGHT drill must have medal value 3 after the real bridge run.
                require(client.training().store.medal(client.training().owner(), TrainingRules.Drill.STRAIGHT) == 3, "Actual bridge medal missing");
                completionBaseline = true;
            }
            // While either optional test returns false, the stage returns without advancing and
            // retries next tick. ticks is not reset, so the 1800-tick limit still applies.
            if (Boolean.getBoolean("ascend.completionTest") && !CompletionSmokeTest.tick(mc, client)) return;
            if (Boolean.getBoolean("ascend.importTest")) try {
                if (!LegacyImportSmokeTest.prepare(mc, client)) return;
            } catch (Exception e) {
                throw new IllegalStateException("Legacy import acceptance", e);
            }
            client.training().leave();
            next();
        } else if (stage == 10 && ticks > 20) {
            // After leave(), the world, the server and the active training must all be gone.
            require(mc.field_1687 == null && mc.method_1576() == null && !client.training().active(), "Training did not close cleanly");
            AscendClient.LOG.info("ASCEND_TRAINING_TEST_OK: private real integrated world, local player bot and actual damage, nonlethal success, real bridge arrival and block goals, all 26 drill builds, account-specific history/bests, world guard, career XP/medals settled separately, Ranked and match statistics unchanged; 5 screenshots; hidden/unfocused/muted");
            // With the import test enabled, the run continues into replay stages 11 and 12.
            // Otherwise method_1592() ends here.
            if (Boolean.getBoolean("ascend.importTest")) {
                LegacyImportSmokeTest.open(client);
                next();
            } else mc.method_1592();
        } else if (stage == 11 && ticks > 30 && ReplaySession.active() && !ReplaySession.current().seeking()) {
            replayBaseline = hashes(mc);
            replayProgress = client.progression().ledger.snapshot();
            LegacyImportSmokeTest.first(mc);
            next();
        } else if (stage == 12 && ticks > 30 && !ReplaySession.current().seeking()) {
            try {
                LegacyImportSmokeTest.finish(mc);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Playback must leave both the config hashes and the progression ledger exactly as
            // they were before it.
            require(replayBaseline.equals(hashes(mc)) && replayProgress.equals(client.progression().ledger.snapshot()),
                    "Legacy playback changed progression");
            mc.method_1592();
        }
    }

    /**
     * Queues one attack on the server against the first remaining opponent. getFirst throws inside
     * the task if none remain. The damage source is built from the player with amount 100, and the
     * log records the returned flag, the remaining count and the value of method_6032().
     */
    private static void defeatOne(class_310 mc) {
        var server = mc.method_1576();
        var id = mc.field_1724.method_5667();
        server.execute(() -> {
            var p = server.method_3760().method_14602(id);
            var bot = AscendClient.get().training().opponents().getFirst();
            bot.method_6033(1f);
            boolean hit = bot.method_64397(server.method_30002(), server.method_30002().method_48963().method_48802(p), 100f);
            AscendClient.LOG.info("DUO fixture: hit={} remaining={} health={}", hit, AscendClient.get().training().opponents().size(), bot.method_6032());
        });
    }

    /**
     * Spawns one arrow on the server with the player as its source, placed from the first
     * opponent's coordinates offset by -1.0 and -0.2. A (3, 0, 0) vector is set before the arrow
     * is added to the world, and stage 26 expects each such arrow to count as one hit.
     */
    private static void shoot(class_310 mc) {
        var server = mc.method_1576();
        var id = mc.field_1724.method_5667();
        server.execute(() -> {
            var p = server.method_3760().method_14602(id);
            var bot = AscendClient.get().training().opponents().getFirst();
            bot.method_6033(1f);
            var arrow = new class_1667(server.method_30002(), p, new class_1799(class_1802.field_8107), new class_1799(class_1802.field_8102));
            arrow.method_5808(bot.method_23317() - 1.0, bot.method_23320() - 0.2, bot.method_23321(), -90f, 0f);
            arrow.method_18800(3.0, 0.0, 0.0);
            server.method_30002().method_8649(arrow);
        });
    }

    /**
     * Keeps only the ledger's entries, defaulting to an empty array, and its scopes, so the
     * comparison ignores XP and other snapshot keys.
     */
    private static JsonObject ranked(AscendClient client) {
        JsonObject root = client.progression().ledger.snapshot(), out = new JsonObject();
        out.add("entries", root.has("entries") ? root.get("entries") : new JsonArray());
        out.add("scopes", JsonStore.object(root, "scopes"));
        return out;
    }

    /**
     * Maps each file name to a hex SHA-256 of its content. TreeMap makes equals independent of
     * listing order, a missing directory gives an empty map, and any I/O or digest error becomes a
     * RuntimeException.
     */
    private static Map<String, String> hashes(class_310 mc) {
        var result = new TreeMap<String, String>();
        Path dir = mc.field_1697.toPath().resolve("config/ascend-1.21.11");
        if (Files.isDirectory(dir)) try (var files = Files.list(dir)) {
            for (Path file : files.filter(x -> x.toString().endsWith(".json")
                    && !Set.of("training-1.21.11.json", "progression.json").contains(x.getFileName().toString()))
                    .toList()) {
                result.put(file.getFileName().toString(), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }
    /**
     * File hashes taken at setup and compared in stage 9.
     */
    private static Map<String, String> original;
    /**
     * Set on the first call so setup runs only once.
     */
    private static boolean created;
    private static void next() { stage++; ticks = 0; }
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    /**
     * Saves an image named ascend-training-<name>.png and logs the callback's message text.
     */
    private static void shot(class_310 mc, String name) {
        class_318.method_22690(mc.field_1697, "ascend-training-" + name + ".png", mc.method_1522(), 1, c -> AscendClient.LOG.info("Training screenshot: {}", c.getString()));
    }
}
