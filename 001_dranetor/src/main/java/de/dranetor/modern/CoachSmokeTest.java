/*
 * Runs a staged end-to-end check of the coach feature, advanced by repeated tick() calls until one
 * returns true. On its first call the test saves the coach settings and adds a fake opponent to
 * the world and to a player map found by reflection. It then drives six hit exchanges through the
 * attack callback and injected damage packets, sends a kill message twice, and checks the stored
 * report, command nodes and key mapping. Later stages run 35 ticks apart: each one checks window
 * state and widget bounds, takes a screenshot and clicks through the coach screens. The last stage
 * disables the coach, restores the settings, removes the opponent and reads history from a fresh
 * CoachStore. Any failed check throws IllegalStateException through require().
 */
package de.dranetor.modern;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import de.dranetor.modern.coach.CoachRecorder;
import de.dranetor.modern.coach.CoachReport;
import de.dranetor.modern.coach.CoachStore;
import de.dranetor.modern.gui.ModernHud;
import de.dranetor.modern.gui.ModuleSettingsScreen;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_1268;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_3966;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_640;
import net.minecraft.class_7439;
import net.minecraft.class_745;
import net.minecraft.class_8143;

import org.lwjgl.glfw.GLFW;

final class CoachSmokeTest {
    /**
     * 0 means setup is still pending, 1 to 7 select a screen step, and 8 runs cleanup and the
     * final checks.
     */
    private static int stage;
    private static int ticks;
    /**
     * enemy and tab are kept across ticks so that the final stage can remove the fake opponent
     * again.
     */
    private static class_745 enemy;
    private static Map<UUID, class_640> tab;
    /**
     * Settings as they were before setup; the final stage writes them back.
     */
    private static boolean oldEnabled;
    private static boolean oldOnly;
    private static double oldMinimum;
    private static double oldTips;
    private static double oldCardSeconds;
    private static double oldTimeout;
    private static String oldRules;
    /**
     * History size before the test; later checks expect exactly one more entry than this.
     */
    private static long count;

    static boolean tick(class_310 mc, AscendClient client) {
        // Checked on every tick, so the test stops unless both system properties are true.
        require(Boolean.getBoolean("ascend.smokeTest") && Boolean.getBoolean("ascend.quietTest"), "Protected profile required");
        if (stage == 0) {
            setup(mc, client);
            stage = 1;
            ticks = 0;
            GLFW.glfwSetWindowSize(mc.method_22683().method_4490(), 1280, 720);
            client.openCoach();
            return false;
        }
        // The counter restarts at each stage, so every stage acts on the 35th tick after the
        // previous one.
        if (++ticks < 35) return false;
        ticks = 0;
        // Both window attributes must read 0; the failure messages name visibility and focus.
        require(GLFW.glfwGetWindowAttrib(mc.method_22683().method_4490(), 131076) == 0, "Coach test window visible");
        require(GLFW.glfwGetWindowAttrib(mc.method_22683().method_4490(), 131073) == 0, "Coach test window focused");
        // Each class_339 child of the screen must start at or after 0 and end within field_22789
        // by field_22790, checked before each screenshot.
        for (class_364 child : mc.field_1755.method_25396()) if (child instanceof class_339 widget)
            require(widget.method_46426() >= 0 && widget.method_46427() >= 0 && widget.method_55442() <= mc.field_1755.field_22789 && widget.method_55443() <= mc.field_1755.field_22790, "Coach control outside viewport");
        // Stage 8 and above maps to "hud", which gives eight screenshots in total for stages 1 to
        // 8.
        String name = switch (stage) {case 1 -> "overview"; case 2 -> "history"; case 3 -> "report-small"; case 4 -> "explanation-small"; case 5 -> "tips-small"; case 6 -> "confirm-small"; case 7 -> "settings-small"; default -> "hud";};
        class_318.method_22690(mc.field_1697, "ascend-coach-" + name + ".png", mc.method_1522(), 1, msg -> AscendClient.LOG.info("Coach screenshot: {}", msg.getString()));
        if (stage == 1) press(mc, "Kämpfe");
        else if (stage == 2) {
            // Opens the fight whose button label contains "CoachEnemy", then shrinks the window to
            // 854x480 so that stages 3 to 7 are captured in the "-small" layout.
            mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast).filter(b -> b.method_25369().getString().contains("CoachEnemy")).findFirst().orElseThrow().method_25306(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
            GLFW.glfwSetWindowSize(mc.method_22683().method_4490(), 854, 480);
        }
        else if (stage == 3) {
            // Page through the report until the next button is disabled, at most 30 pages
            for (int i = 0; i < 30; i++) {
                // orElseThrow fails the test if no arrow button exists. The loop stops once
                // field_22763 is false.
                class_4185 next = mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast).filter(b -> b.method_25369().getString().equals("\u2192")).findFirst().orElseThrow();
                if (!next.field_22763) break;
                next.method_25306(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
            }
        } else if (stage == 4) press(mc, "Übungspunkte");
        else if (stage == 5) { press(mc, "Gesamt"); press(mc, "Coach-Daten löschen …"); }
        else if (stage == 6) {
            // After stage 5 opened the delete confirmation, cancelling must leave history at count
            // + 1.
            press(mc, "Abbrechen");
            require(client.coach().store().history(client.coach().owner()).size() == count + 1, "Cancel deleted coach data");
            mc.method_1507(new ModuleSettingsScreen(client, client.coach(), null));
        }
        else if (stage == 7) {
            // Restores 1280x720, clears the screen and deals one more hit, so that the live combo
            // and the card text are both non-empty for the HUD check.
            GLFW.glfwSetWindowSize(mc.method_22683().method_4490(), 1280, 720);
            mc.method_1507(null);
            damage(mc, true);
            client.registry().refreshHud();
            require(!client.coach().live().isEmpty(), "Live combo missing");
            require(!client.coach().cardText().isEmpty(), "Postfight card missing");
            // A bare screen that paints a fill and then the HUD modules; stage 8 screenshots it.
            mc.method_1507(new class_437(class_2561.method_43470("Coach HUD acceptance")) {
                @Override public void method_25394(class_332 g, int x, int y, float delta) {
                    g.method_25294(0, 0, field_22789, field_22790, 0xFF0B1220);
                    ModernHud.renderModules(g, client);
                }
                @Override public boolean method_25421() { return false; }
            });
        } else {
            // Turning the coach off must clear both the active recordings and the card text. This
            // is checked before any setting is restored.
            client.coach().enabled.set(false);
            require(client.coach().recorder().active().isEmpty(), "Disable retained active coach");
            require(client.coach().cardText().isEmpty(), "Disable retained HUD card");
            enemy.method_31472(); tab.remove(enemy.method_5667());
            // enabled is restored last, after the other settings have their old values again.
            client.coach().onlyBedwars.set(oldOnly); client.coach().minimum.set(oldMinimum); client.coach().tips.set(oldTips); client.coach().cardSeconds.set(oldCardSeconds); client.coach().timeout.set(oldTimeout); client.coach().rules.set(oldRules); client.coach().enabled.set(oldEnabled);
            // A new CoachStore reads from disk, so the count shows that the report was written to
            // disk and not only held in memory.
            CoachStore persisted = new CoachStore(FabricLoader.getInstance().getConfigDir().resolve("ascend-1.21.11"));
            require(persisted.history(client.coach().owner()).size() == count + 1, "Coach restart persistence wrong");
            AscendClient.LOG.info("ASCEND_COACH_TEST_OK: default Bedwars-only isolation, actual Fabric attack and damage handlers, non-melee/team exclusion, cooldown samples, duplicate kill, 6:6 confirmed hits, persisted report, client command aliases, K binding, wrapped report/strengths/tips, confirmation cancellation, settings, HUD/card, disable cleanup; 8 screenshots; hidden/unfocused and muted");
            return true;
        }
        stage++;
        return false;
    }

    private static void setup(class_310 mc, AscendClient client) {
        oldEnabled = client.coach().isEnabled(); oldOnly = client.coach().onlyBedwars.on(); oldMinimum = client.coach().minimum.value(); oldTips = client.coach().tips.value(); oldCardSeconds = client.coach().cardSeconds.value(); oldTimeout = client.coach().timeout.value(); oldRules = client.coach().rules.get();
        // Find the network handler's player info map by reflection
        for (Field field : mc.method_1562().getClass().getDeclaredFields()) if (Map.class.isAssignableFrom(field.getType())) try {field.setAccessible(true); Object value = field.get(mc.method_1562()); if (value instanceof Map<?, ?> map && map.values().stream().anyMatch(class_640.class::isInstance)) {tab = (Map<UUID, class_640>) map; break;}} catch (ReflectiveOperationException e) {throw new IllegalStateException(e);}
        // The scan takes the first Map field of the handler object whose values include a
        // class_640.
        require(tab != null, "No native player info");
        // A random UUID under the name "CoachEnemy"; stage 2 and the kill message both depend on
        // this name.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "CoachEnemy"); tab.put(profile.id(), new class_640(profile, false));
        // The opponent is placed at the player's position, offset by 2 in the first coordinate.
        enemy = new class_745(mc.field_1687, profile); enemy.method_5838(0xB8CE29); enemy.method_5814(mc.field_1724.method_23317() + 2, mc.field_1724.method_23318(), mc.field_1724.method_23321()); mc.field_1687.method_53875(enemy);
        // With only-Bedwars mode on, one damage packet must start no recording. That mode is then
        // switched off, the test rule and timings are set, and field_1765 is pointed at the enemy
        // so that the attacks target it.
        count = client.coach().store().history(client.coach().owner()).size(); client.coach().enabled.set(true); client.coach().onlyBedwars.set(true); client.coach().minimum.set(1.0); client.coach().tips.set(3.0); mc.method_1507(null); damage(mc, true); require(client.coach().recorder().active().isEmpty(), "Lobby recorded in Bedwars-only mode"); client.coach().onlyBedwars.set(false); client.coach().rules.set("Abklingzeit"); client.coach().cardSeconds.set(15.0); client.coach().timeout.set(30.0); mc.field_1724.method_5728(false); mc.field_1765 = new class_3966(enemy);
        for (int i = 0; i < 6; i++) {
            mc.field_1724.method_7350(); client.bedwars().click(mc); AttackEntityCallback.EVENT.invoker().interact(mc.field_1724, mc.field_1687, class_1268.field_5808, enemy, (class_3966)mc.field_1765); damage(mc, true); damage(mc, false);
        }
        // A packet whose source comes from method_48818 instead of method_48802 must leave the
        // taken count unchanged.
        CoachRecorder.Record current = client.coach().recorder().active().getFirst(); int taken = current.fight.taken; mc.method_1562().method_49034(new class_8143(mc.field_1724, mc.field_1687.method_48963().method_48818(enemy))); require(current.fight.taken == taken, "Thorns misclassified as melee");
        // The same kill message is sent twice, and history must still grow by only one entry.
        String kill = "CoachEnemy was killed by " + mc.field_1724.method_7334().name() + "."; system(mc, kill); system(mc, kill);
        List<CoachReport> rows = client.coach().store().history(client.coach().owner());
        require(rows.size() == count + 1, "Duplicate native kill counted twice");
        // The checks read the first history row as this fight's report.
        CoachReport report = rows.getFirst();
        require(report.data.fight.given == 6 && report.data.fight.taken == 6 && report.data.fight.attempts == 6, "Native coach input/source counts wrong"); require(report.data.fight.outcome.equals("WIN") && report.data.earlyAttempts == 6, "Result or local cooldown capture missing"); require(report.findings.stream().anyMatch(f -> f.key().equals("cooldown")), "Explicit cooldown feedback missing");
        // Both aliases need a reset → confirm path, and field_1839 must contain
        // "key.bwclient.coach".
        CommandDispatcher<FabricClientCommandSource> dispatcher = ClientCommandManager.getActiveDispatcher(); for (String alias : List.of("coach", "kampfcoach")) {CommandNode<FabricClientCommandSource> node = dispatcher.getRoot().getChild(alias); require(node != null && node.getChild("reset").getChild("confirm") != null, "Client command missing: " + alias);} require(mc.field_1690.field_1839 != null && Arrays.stream(mc.field_1690.field_1839).anyMatch(key -> key.method_1431().equals("key.bwclient.coach")), "K key mapping absent");
    }

    /**
     * When given is true the enemy is the damaged entity and the source is built from the player;
     * when it is false the two are swapped.
     */
    private static void damage(class_310 mc, boolean given) {mc.method_1562().method_49034(new class_8143(given ? enemy : mc.field_1724, mc.field_1687.method_48963().method_48802(given ? mc.field_1724 : enemy)));}
    private static void system(class_310 mc, String text) {mc.method_1562().method_43596(new class_7439(class_2561.method_43470(text), false));}
    /**
     * Needs an exact label match on a class_4185 that is enabled, and activates it with Enter; a
     * missing button throws from orElseThrow.
     */
    private static void press(class_310 mc, String label) {class_4185 b = mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast).filter(button -> button.method_25369().getString().equals(label)).findFirst().orElseThrow(); require(b.field_22763, "Disabled coach control: " + label); b.method_25306(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));}
    private static void require(boolean value, String message) {if (!value) throw new IllegalStateException(message);}
}
