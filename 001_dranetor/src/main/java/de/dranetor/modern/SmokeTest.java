package de.dranetor.modern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import de.dranetor.client.setting.Setting;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.modern.ascy.AscyAppearance;
import de.dranetor.modern.ascy.AscyDaily;
import de.dranetor.modern.ascy.AscyDynamics;
import de.dranetor.modern.ascy.AscyJournal;
import de.dranetor.modern.ascy.AscyRenderer;
import de.dranetor.modern.ascy.AscyRoundEvidence;
import de.dranetor.modern.ascy.AscyState;
import de.dranetor.modern.ascy.SlidingPuzzle;
import de.dranetor.modern.ascy.arcade.ArcadeGame;
import de.dranetor.modern.core.HudModule;
import de.dranetor.modern.core.HudSnapper;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.cosmetic.CosmeticCatalog;
import de.dranetor.modern.cosmetic.CosmeticLayer;
import de.dranetor.modern.cosmetic.Emotes;
import de.dranetor.modern.cosmetic.WorldCosmetics;
import de.dranetor.modern.gui.AscendScreen;
import de.dranetor.modern.gui.AscyArcadeHubScreen;
import de.dranetor.modern.gui.AscyArcadeScreen;
import de.dranetor.modern.gui.AscyHistoryScreen;
import de.dranetor.modern.gui.AscyScreen;
import de.dranetor.modern.gui.AscySealsScreen;
import de.dranetor.modern.gui.AscyStoryScreen;
import de.dranetor.modern.gui.EmoteWheelScreen;
import de.dranetor.modern.gui.FriendsScreen;
import de.dranetor.modern.gui.HudEditorScreen;
import de.dranetor.modern.gui.JarvisScreen;
import de.dranetor.modern.gui.LobbyScreen;
import de.dranetor.modern.gui.ModernHud;
import de.dranetor.modern.gui.ModuleSettingsScreen;
import de.dranetor.modern.gui.PixelPuzzleScreen;
import de.dranetor.modern.gui.PrivateSyncScreen;
import de.dranetor.modern.gui.ProgressionScreen;
import de.dranetor.modern.gui.SettingSlider;
import de.dranetor.modern.gui.ShopScreen;
import de.dranetor.modern.gui.StaffScreen;
import de.dranetor.modern.gui.TesterScreen;
import de.dranetor.modern.gui.WardrobeScreen;
import de.dranetor.modern.gui.WeatherScreen;
import de.dranetor.modern.lobby.LobbySnapshot;
import de.dranetor.modern.lobby.LobbyStatsCache;
import de.dranetor.modern.lobby.LobbyStatsHttp;
import de.dranetor.modern.progression.ProgressionModule;
import de.dranetor.modern.progression.RankedRules;
import de.dranetor.modern.social.FriendSession;
import de.dranetor.modern.social.FriendsConnection;
import de.dranetor.modern.social.MobileMirror;
import de.dranetor.modern.sync.CosmeticImages;
import de.dranetor.modern.sync.CosmeticSync;
import de.dranetor.modern.sync.SharedTextures;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_1068;
import net.minecraft.class_1157;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1267;
import net.minecraft.class_1299;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_5498;
import net.minecraft.class_640;
import net.minecraft.class_745;
import net.minecraft.class_7701;
import net.minecraft.class_7712;

import org.lwjgl.glfw.GLFW;

/**
 * Opt-in UI smoke test, enabled only by the ascend.smokeTest system property.
 */
final class SmokeTest {
    /**
     * Calls counted since the current stage began. Each stage change resets it to 0 so timed steps
     * such as "at tick 15" are relative to the stage. Because tick() throws once it passes 1800, a
     * stage that never advances fails the run instead of hanging.
     */
    private static int ticks;
    /**
     * Index of the current scripted step, from 0 (title screen) to 78 (final checks and restore).
     * The if/else chain in tick() runs at most one branch per call, chosen by this value together
     * with ticks.
     */
    private static int stage;
    /**
     * Set once the current stage has saved its screenshot. Every stage change clears it, so each
     * stage writes at most one image.
     */
    private static boolean captured;
    /**
     * Set after stage 78 has restored everything. From then on tick() skips the main sequence and
     * forwards each call to ReplaySmokeTest.tick, calling mc.method_1592() once that returns true.
     */
    private static boolean replayPhase;
    /**
     * JSON form of the fps module's layout, taken at stage 0. Stages 3 and 4 drag and reset the
     * module, so stage 78 restores this with layout.fromJson inside a config batch.
     */
    private static JsonObject originalPosition;
    /**
     * Scale of the fps module at stage 0. Stages 2 and 3 change it with the slider and the mouse
     * wheel, and stage 78 sets it back.
     */
    private static double originalScale;
    /**
     * Wardrobe state at stage 0. The wardrobe stages switch cosmetics on and off freely, and stage
     * 78 reapplies this object through wardrobe().apply.
     */
    private static JsonObject originalOutfit;
    /**
     * Name of the outfit saved at stage 9. It carries a System.nanoTime() suffix, so repeated runs
     * use distinct names, and the same stage deletes it again.
     */
    private static String testOutfit;
    /**
     * Becomes true on the first stage-11 tick that has a player and a level and no open screen.
     * That tick sets the camera and pitch and resets ticks, so the world timings count from when
     * the world is actually playable rather than from when creation started.
     */
    private static boolean worldSeen;
    /**
     * Game option field_1837 before stage 10 forces it to false; restored at stage 78.
     */
    private static boolean oldPause;
    /**
     * Value of option method_42503 before stage 10 sets it to 2 for the test world; restored at
     * the end.
     */
    private static int oldDistance;
    /**
     * Value of option method_42510 before stage 10 sets it to 5; restored at the end.
     */
    private static int oldSimulation;
    /**
     * Enabled flag of every module just before stage 10 disables them all for the world stages.
     * The LinkedHashMap keeps registry order, and stage 78 replays the flags inside a config
     * batch.
     */
    private static final Map<HudModule, Boolean> oldHud = new LinkedHashMap<>();
    /**
     * Raw bytes of each progress or friend file as it was at stage 0, keyed by path. A null value
     * records that the file did not exist. On restore, null entries are deleted and the others are
     * rewritten byte for byte, so arcade scores, seals, XP and friend requests earned during the
     * run do not survive it.
     */
    private static final Map<Path, byte[]> originalProgress = new LinkedHashMap<>();
    /**
     * Player entity added to the client world at stage 14 with a random UUID. Its UUID is the peer
     * that the synthetic sync response describes. It is removed at stage 16 and again during
     * restore.
     */
    private static class_745 peerActor;
    /**
     * Synthetic peer-sync response built at stage 14 and re-accepted every 20 ticks in stage 15,
     * so the peer entry stays current while rendering is measured.
     */
    private static JsonObject peerResponse;
    /**
     * The local outfit just before the peer response is accepted. Stage 15 requires the outfit to
     * still equal it, proving that peer data only affects the remote entity.
     */
    private static JsonObject ownBeforePeer;
    /**
     * CosmeticLayer.renderedRemoteFrames before the peer appears. Stage 15 requires the counter to
     * grow beyond it.
     */
    private static long remoteBefore;
    /**
     * The same counter at the moment sharing is switched off. Stage 16 requires it to stay exactly
     * here, meaning no remote appearance was drawn afterwards.
     */
    private static long remoteAfter;
    /**
     * Sync show flag at stage 0. Stage 15 turns it off to test hiding, and stage 78 restores it.
     */
    private static boolean originalShow;
    /**
     * Palette preference at stage 0. Stages 39 to 41 cycle through other palettes.
     */
    private static String originalPalette;
    /**
     * Theme mode at stage 0, changed alongside the palette in stages 39 and 40.
     */
    private static String originalThemeMode;
    /**
     * Rank-share flag at stage 0. Stage 0 then turns sharing off, so later heartbeats start
     * without ranked fields until stage 56 toggles it explicitly.
     */
    private static boolean originalRankShare;
    /**
     * Whether the friends module was enabled at stage 0; stage 41 enables it.
     */
    private static boolean originalFriends;
    /**
     * Arcade-sharing flag at stage 0. Stages 42 and 51 flip it to compare heartbeat payloads.
     */
    private static boolean originalArcadeSharing;
    /**
     * Status-sharing flag at stage 0, restored at the end.
     */
    private static boolean originalStatusSharing;
    /**
     * Friend notice flag at stage 0, restored at the end.
     */
    private static boolean originalNotices;
    /**
     * Journal backed by a temporary directory under the game directory, created at stage 32. It is
     * recreated at stage 34 after geheim.json is written, so the new instance reads that file.
     * None of the story stages touch the player's real journal.
     */
    private static AscyJournal storyJournal;
    /**
     * The story currently being driven by stages 35 to 37. Each story is opened from storyJournal,
     * and the stage fails if open() returns null.
     */
    private static AscyJournal.Story storyFixture;
    /**
     * Tile layout read right after the puzzle screen opens at stage 32. Stage 34 compares it
     * against the layout after a window resize.
     */
    private static int[] puzzleBefore;
    /**
     * Temporary directory holding storyJournal's files.
     */
    private static Path fixtureDirectory;
    /**
     * For the roles, lobby and jarvis modules: their enabled flag plus every persistent setting as
     * JSON, keyed by setting id. Stage 0 fills it before forcing test values, and stage 78 writes
     * each entry back with fromJson.
     */
    private static final Map<ModernModule, JsonObject> integrationSettings = new LinkedHashMap<>();
    /**
     * Five lobby entries, including the local player, used by stages 59 to 61 for the stats cache
     * and the Ranked lobby sample.
     */
    private static java.util.List<LobbySnapshot.Player> lobbyPlayers;
    /**
     * Player-list entry named NativeBuddy, created at stage 57. Its rendered name is checked for
     * the role marker, and checked again after revocation at stage 64.
     */
    private static class_640 rolePlayer;
    /**
     * The value of option field_1875 before stage 10 overrides it; restored at the end.
     */
    private static class_1157 originalTutorial;

    /**
     * Advances the scripted run by one call. After the mode routing and the per-call guards, at
     * most one stage branch runs. Then three steps follow in order: the widget-bounds check for
     * stages 42 to 78, the one-time screenshot of the current stage, and, at stage 78, the wait
     * for MatchSmokeTest and the full restore. Branches that switch stages return early, so the
     * new stage never captures or checks bounds on the call that opened it.
     */
    static void tick(class_310 mc, AscendClient client) {
        // Nothing runs unless the property is set, so ordinary sessions pay only this lookup.
        if (!Boolean.getBoolean("ascend.smokeTest")) return;
        // The narrower modes are checked in a fixed order. If several properties are set, the
        // first match wins, and none of them reach the staged sequence or its guards.
        if (Boolean.getBoolean("ascend.themeOnly")) { ThemeSmokeTest.run(mc, client); return; }
        if (Boolean.getBoolean("ascend.trainingOnly")) { TrainingSmokeTest.run(mc, client); return; }
        if (Boolean.getBoolean("ascend.replayOnly")) { ReplaySmokeTest.run(mc, client); return; }
        // The replay hand-off is checked before matchOnly and before the timeout counter. Once
        // stage 78 finishes, the replay therefore runs without the 1800-tick limit and without the
        // window checks below.
        if (replayPhase) { if (ReplaySmokeTest.tick(mc, client)) mc.method_1592(); return; }
        if (Boolean.getBoolean("ascend.matchOnly")) { MatchSmokeTest.run(mc, client); return; }
        // The counter increases before any early return, so ticks spent waiting (for example for
        // the world to load at stage 11) still count toward both the stage timings and the
        // timeout.
        if (++ticks > 1800) throw new IllegalStateException("Ascend smoke test timed out");
        // The run refuses to proceed unless ascend.quietTest is also set.
        require(Boolean.getBoolean("ascend.quietTest"), "Quiet agent missing");
        // Native GLFW window handle, used for the visibility and focus checks and for the resize
        // steps.
        long window = mc.method_22683().method_4490();
        // Checked on every call: the window must never become visible or gain focus at any point
        // of the run, not just at stage boundaries.
        require(GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE, "Test window became visible");
        require(GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_FOCUSED) == GLFW.GLFW_FALSE, "Test window gained focus");
        // While mc.method_18506() is non-null, the call does nothing further. Ticks keep counting,
        // so a long wait here shortens the remaining time of the stage.
        if (mc.method_18506() != null) return;
        // Looked up by id and cast, because most early stages toggle, drag and rescale this module
        // and stage 78 restores its layout and scale.
        HudModule fps = (HudModule) client.registry().get("fps");

        // Stage 0 waits until a screen is open and the client reports its start screen ready. If
        // the open screen is not a class_442, a new one is installed and the check repeats on the
        // next call.
        if (stage == 0 && mc.field_1755 != null && client.startScreenReady()) {
            if (!(mc.field_1755 instanceof class_442)) {
                mc.method_1507(new class_442());
                return;
            }
            // Each integration module's enabled flag and persistent settings are saved before the
            // module is force-enabled, so stage 78 can put back exactly what the user had.
            for (ModernModule module : java.util.List.of(client.roles(), client.lobby(), client.jarvis())) {
                JsonObject saved = new JsonObject();
                saved.addProperty("enabled", module.isEnabled());
                for (Setting<?> setting : module.settings()) if (setting.persists()) saved.add(setting.id, setting.toJson());
                integrationSettings.put(module, saved);
                module.enabled.set(true);
            }
            // Fixed option values make the later Jarvis, lobby and role checks independent of user
            // settings: roles tab on, lobby online off, Jarvis voice, AI and calls off, and a
            // fixed language.
            client.roles().tab.set(true);
            client.lobby().online.set(false);
            client.jarvis().voice.set(false);
            client.jarvis().ai.set(false);
            client.jarvis().calls.set(false);
            client.jarvis().language.set("Deutsch");
            // Snapshots of HUD, wardrobe, sync, theme and friend preferences follow, one field
            // each, all restored in stage 78.
            originalPosition = fps.layout.toJson();
            originalScale = fps.scale.value();
            originalOutfit = client.wardrobe().current();
            originalShow = client.sync().show.on();
            originalPalette = client.preferences().palette.get();
            originalThemeMode = client.preferences().themeMode.get();
            originalRankShare = client.progression().share.on();
            client.progression().share.set(false);
            originalFriends = client.friends().isEnabled();
            originalArcadeSharing = client.friends().shareArcade.on();
            originalStatusSharing = client.friends().shareStatus.on();
            originalNotices = client.friends().notices.on();
            // The friend book and mobile mirror files are saved as bytes, or as null when absent,
            // before any friend stage writes to them.
            Path friendFile = client.friends().book().file();
            try { originalProgress.put(friendFile, Files.exists(friendFile) ? Files.readAllBytes(friendFile) : null); }
            catch (IOException e) { throw new IllegalStateException(e); }
            Path mobileFile = client.friends().mobile().file();
            try { originalProgress.put(mobileFile, Files.exists(mobileFile) ? Files.readAllBytes(mobileFile) : null); }
            catch (IOException e) { throw new IllegalStateException(e); }
            // On a friend book that was never initialized, the heartbeat must not carry a friends
            // key. Otherwise a new installation could overwrite the server's friend list with an
            // empty one.
            if (!client.friends().book().initialized()) {
                require(!client.friends().heartbeat(friendAccount(mc, client)).has("friends"),
                        "New installation tried to replace existing server friends with an empty list");
            }
            // Each listed progress file under the config directory is snapshotted the same way.
            // Stages that feed Ascy, record arcade bests, earn XP or break seals can then be
            // undone byte for byte.
            for (String name : new String[] {"progression.json", "ascy.json", "erfolge.json", "belohnungen.json",
                    "geheim.json", "ascy_fragt.json", "ascy_wetter.json", "ressourcen_regen.json"}) {
                Path file = mc.field_1697.toPath().resolve("config/ascend-1.21.11/" + name);
                try { originalProgress.put(file, Files.exists(file) ? Files.readAllBytes(file) : null); }
                catch (IOException e) { throw new IllegalStateException(e); }
            }
            // Activates the title-screen button labelled "Ascend" with an Enter key event, then
            // requires that the current screen became an AscendScreen before stage 1 starts.
            button(mc.field_1755, "Ascend").method_25306(key(GLFW.GLFW_KEY_ENTER));
            require(mc.field_1755 instanceof AscendScreen, "Minecraft title button did not open Ascend");
            stage = 1; ticks = 0;
            return;
        } else if (stage == 1) {
            // At tick 15, the fps toggle is pressed twice from the keyboard (changed, then
            // restored), and "Ping" is typed into the first text field as four character events.
            if (ticks == 15) {
                boolean before = fps.isEnabled();
                class_4185 button = button(mc.field_1755, "FPS-Anzeige");
                button.method_25365(true);
                button.method_25404(key(GLFW.GLFW_KEY_ENTER));
                // The second Enter must return the module to its starting state, so the user's fps
                // choice is left untouched here.
                require(fps.isEnabled() != before, "Keyboard toggle did not change the module");
                button.method_25404(key(GLFW.GLFW_KEY_ENTER));
                require(fps.isEnabled() == before, "Keyboard toggle did not restore the module");
                class_342 search = (class_342) mc.field_1755.method_25396().stream()
                        .filter(class_342.class::isInstance).findFirst().orElseThrow();
                mc.field_1755.method_25395(search);
                search.method_25365(true);
                // Characters go through method_25400 one by one, as typing would, rather than
                // through method_1852, so the filter runs on each keystroke.
                for (int character : new int[] {'P', 'i', 'n', 'g'}) {
                    search.method_25400(new class_11905(character, 0));
                }
            } else if (ticks == 22) {
                // Seven ticks later, no button label may start with "FPS-Anzeige". button(…,
                // "Ping") throws if the Ping entry is missing, which covers the positive side of
                // the filter.
                require(mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                        .noneMatch(b -> b.method_25369().getString().startsWith("FPS-Anzeige")), "Search did not filter FPS");
                button(mc.field_1755, "Ping");
                class_342 search = (class_342) mc.field_1755.method_25396().stream()
                        .filter(class_342.class::isInstance).findFirst().orElseThrow();
                // The search field must still be focused, with the cursor at 4, which is the
                // length of "Ping". The field is then cleared so the next screen starts
                // unfiltered.
                require(search.method_25370() && search.method_1881() == 4, "Search lost keyboard focus/cursor");
                search.method_1852("");
            } else if (ticks > 80) { next(mc, new ModuleSettingsScreen(client, fps, null), 2); return; }
        } else if (stage == 2) {
            // Pressing "Textschatten" twice checks the toggle and restores it. The "→" button is
            // pressed before the slider lookup, and a click on the slider must then change the fps
            // scale.
            if (ticks == 15) {
                boolean before = fps.shadow.on();
                button(mc.field_1755, "Textschatten").method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(fps.shadow.on() != before, "Typed setting did not change");
                button(mc.field_1755, "Textschatten").method_25306(key(GLFW.GLFW_KEY_ENTER));
                button(mc.field_1755, "→").method_25306(key(GLFW.GLFW_KEY_ENTER));
                SettingSlider slider = (SettingSlider) mc.field_1755.method_25396().stream()
                        .filter(SettingSlider.class::isInstance).findFirst().orElseThrow();
                double before2 = fps.scale.value();
                // The click lands at 75% of the slider width when the scale is 125 or less and at
                // 25% when it is higher, so the new value falls on the other side. For example, a
                // starting scale of 100 is clicked at 75%.
                slider.method_25402(mouse(slider.method_46426() + slider.method_25368()
                        * (before2 > 125 ? .25 : .75), slider.method_46427() + 10, 0, 0), false);
                slider.method_25406(mouse(slider.method_46426() + 10, slider.method_46427() + 10, 0, 0));
                require(fps.scale.value() != before2, "HUD size slider did not apply");
            } else if (ticks > 80) { next(mc, new HudEditorScreen(client, null), 3); return; }
        } else if (stage == 3) {
            HudEditorScreen editor = (HudEditorScreen) mc.field_1755;
            // At ticks 15 and 43, the fps box is grabbed 3 pixels inside its corner and dragged to
            // 55% by 50% of the screen. The relative anchors fx and fy must then exceed .4 and .3.
            // The second drag re-moves the module after the right-click reset at tick 35, so the
            // capture at tick 65 shows a moved module.
            if (ticks == 15 || ticks == 43) {
                HudSnapper.Bounds before = editor.bounds(fps);
                require(editor.method_25402(mouse(before.x() + 3, before.y() + 3, 0, 0), false), "HUD selection failed");
                editor.method_25403(mouse(editor.field_22789 * .55, editor.field_22790 * .5, 0, 1), 100, 80);
                editor.method_25406(mouse(editor.field_22789 * .55, editor.field_22790 * .5, 0, 0));
                require(fps.layout.fx > .4f && fps.layout.fy > .3f, "HUD drag did not move relative anchors");
            } else if (ticks == 25) {
                HudSnapper.Bounds box = editor.bounds(fps);
                double before = fps.scale.value();
                // A wheel step of +1 over the box must enlarge the module.
                editor.method_25401(box.x() + 3, box.y() + 3, 0, 1);
                require(fps.scale.value() > before, "HUD wheel did not resize");
            } else if (ticks == 35) {
                HudSnapper.Bounds box = editor.bounds(fps);
                // A click with button index 1 on the box must put fx back to .03f, its default
                // horizontal anchor.
                editor.method_25402(mouse(box.x() + 3, box.y() + 3, 1, 0), false);
                require(fps.layout.fx == .03f, "Right-click did not restore default position");
            } else if (ticks > 90) {
                // F2 is sent to the editor without replacing the screen; stage 4 only waits and
                // captures the result.
                stage = 4; ticks = 0; captured = false;
                mc.field_1755.method_25404(key(GLFW.GLFW_KEY_F2));
                return;
            }
        } else if (stage == 4 && ticks > 80) { next(mc, new HudTestScreen(client), 5); return; }
        else if (stage == 5 && ticks > 80) { GLFW.glfwSetWindowSize(window, 854, 480); next(mc, new AscendScreen(client, null), 6); return; }
        else if (stage == 6 && ticks > 80) {
            GLFW.glfwSetWindowSize(window, 1280, 720);
            // All cosmetics are switched off, then only the first variant of hats, wings, tail and
            // pets is selected. This gives exactly four models, which stage 7 requires.
            client.wardrobe().allOff();
            for (CosmeticCatalog.Slot slot : CosmeticCatalog.SLOTS) if (java.util.Set.of("hats", "wings", "tail", "pets").contains(slot.id()))
                client.wardrobe().select(slot, slot.variants().getFirst().name());
            next(mc, new WardrobeScreen(client, null), 7);
            return;
        } else if (stage == 7) {
            if (ticks == 15) {
                button(mc.field_1755, "Ansicht drehen").method_25306(key(GLFW.GLFW_KEY_ENTER));
                // After a rotate press, the preview must still hold the four stage-6 selections
                // and must have submitted cosmetic triangles. Choosing the "Drache" cape must then
                // show up as a model name ending in "Drache".
                require(client.wardrobe().appearance().models().size() == 4, "Wardrobe selections missing");
                require(CosmeticLayer.submittedTriangles > 0L, "No cosmetic geometry rendered in preview");
                button(mc.field_1755, "Capes").method_25306(key(GLFW.GLFW_KEY_ENTER));
                button(mc.field_1755, "Drache").method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(client.wardrobe().appearance().models().stream().anyMatch(m -> m.model().endsWith("Drache")), "Wardrobe selection did not update renderer");
            } else if (ticks > 80) { GLFW.glfwSetWindowSize(window, 854, 480); next(mc, new WardrobeScreen(client, null), 8); return; }
        } else if (stage == 8 && ticks > 80) { GLFW.glfwSetWindowSize(window, 1280, 720); next(mc, new WardrobeScreen(client, null, 13), 9); return; }
        else if (stage == 9) {
            if (ticks == 15) {
                testOutfit = "__quiet_smoke_" + System.nanoTime();
                // The outfit name goes into the first text field whose field_22764 flag is set.
                // Saving must create the outfit, and after "Alle aus" the outfit button must bring
                // back the four models.
                class_342 name = mc.field_1755.method_25396().stream()
                        .filter(class_342.class::isInstance).map(class_342.class::cast).filter(w -> w.field_22764)
                        .findFirst().orElseThrow();
                name.method_1852(testOutfit);
                button(mc.field_1755, "Speichern").method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(client.wardrobe().outfits.get(testOutfit) != null, "Outfit UI did not save");
                button(mc.field_1755, "Alle aus").method_25306(key(GLFW.GLFW_KEY_ENTER));
                button(mc.field_1755, "● " + testOutfit).method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(client.wardrobe().appearance().models().size() == 4, "Outfit UI did not restore cosmetics");
            } else if (ticks > 80) {
                // "Löschen" is pressed twice in a row. The outfit lookup afterwards must return
                // null, leaving the user's outfit list as it was.
                button(mc.field_1755, "Löschen").method_25306(key(GLFW.GLFW_KEY_ENTER));
                button(mc.field_1755, "Löschen").method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(client.wardrobe().outfits.get(testOutfit) == null, "Outfit UI did not delete temporary outfit");
                next(mc, new WardrobeScreen(client, null, 16), 10);
                return;
            }
        } else if (stage == 10) {
            // The "Winken" emote starts at tick 15. By tick 60 the player-model pose counter must
            // have moved, proving that the preview animates.
            if (ticks == 15) button(mc.field_1755, "Winken").method_25306(key(GLFW.GLFW_KEY_ENTER));
            if (ticks == 60) require(Emotes.renderedPoses > 0L, "Player-model emote mixin did not animate preview");
            if (ticks > 80) {
                client.emotes().stopPlayback();
                // For the world stage, every slot gets a choice: the animated rainbow cape, an
                // aura variant that depends on the slot's setting kind, glowing footprints, and
                // the first variant elsewhere. The cape choice feeds the frame checks at stage 11.
                for (CosmeticCatalog.Slot slot : CosmeticCatalog.SLOTS) {
                    String choice = switch (slot.id()) {
                        case "capes" -> "Regenbogen (animiert)";
                        case "aura" -> slot.setting().equals("color") ? "Eis" : "Runen";
                        case "footprints" -> "Glühend";
                        default -> slot.variants().getFirst().name();
                    };
                    client.wardrobe().select(slot, choice);
                }
                // The option values changed for the test world are saved first, so stage 78 can
                // restore them.
                originalTutorial = mc.field_1690.field_1875;
                mc.method_1577().method_4910(class_1157.field_5653);
                oldPause = mc.field_1690.field_1837; oldDistance = mc.field_1690.method_42503().method_41753();
                oldSimulation = mc.field_1690.method_42510().method_41753();
                mc.field_1690.field_1837 = false;
                // Small render and simulation distance for the test world.
                mc.field_1690.method_42503().method_41748(2);
                mc.field_1690.method_42510().method_41748(5);
                // Every module is disabled inside one config batch while its previous flag is
                // recorded in oldHud, so the world screenshots show cosmetics without HUD
                // elements.
                client.config().batch(() -> client.modules().forEach(module -> {
                    oldHud.put(module, module.isEnabled());
                    module.enabled.set(false);
                }));
                // The stage switches before the world-creation call, and captured is cleared.
                // Stage 11 then simply waits until a player and level exist.
                stage = 11; ticks = 0; captured = false;
                class_1940 settings = new class_1940("Ascend protected smoke test", class_1934.field_9220, false,
                        class_1267.field_5801, true, new class_1928(class_7701.field_40183), class_7712.field_40260);
                // The world name carries the current millis, so each run creates a new save. A
                // fixed seed argument is passed, and a new class_442 is given as the screen to
                // return to.
                mc.method_41735().method_41895("ascend-quiet-smoke-" + System.currentTimeMillis(), settings,
                        new class_5285(12111L, false, false), class_5317::method_64225, new class_442());
                return;
            }
        } else if (stage == 11) {
            // Stage 11 does nothing until the player and level exist and no screen is open.
            if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null) return;
            if (!worldSeen) {
                worldSeen = true; ticks = 0;
                mc.field_1690.method_31043(class_5498.field_26666);
                mc.field_1724.method_36457(12);
                return;
            }
            // Option key field_1894 is held from tick 20 to tick 60. The emote starts at tick 85,
            // and the world checks run at 145 after both have had time to render.
            if (ticks == 20) mc.field_1690.field_1894.method_23481(true);
            if (ticks == 60) mc.field_1690.field_1894.method_23481(false);
            if (ticks == 85) client.emotes().play(6);
            if (ticks == 145) {
                require(CosmeticLayer.renderedPlayerFrames > 0L, "Actual player did not receive appearance extraction");
                require(WorldCosmetics.renderedSprites > 0L, "Trail/footprints were not drawn in the test world");
                // Trail sprites and footprints are counted separately. Both must be non-zero, so
                // one effect cannot satisfy the check for the other.
                require(WorldCosmetics.renderedTrailSprites > 0L && WorldCosmetics.renderedFootprints > 0L,
                        "Each world effect must render independently");
                require(CosmeticLayer.failures() == 0, "Cosmetic model/texture load failure");
                // At least 8 cape frames must be loaded, and more than one must have been shown.
                // This proves that the animated cape actually cycled frames.
                require(CosmeticLayer.loadedCapeFrames() >= 8, "Animated cape frames missing");
                require(CosmeticLayer.displayedCapeFrames() > 1, "Cape animation did not change texture frames");
            } else if (ticks > 165) { mc.field_1690.method_31043(class_5498.field_26665); stage = 12; ticks = 0; captured = false; return; }
        } else if (stage == 12 && ticks == 50) client.requestWardrobe();
        else if (stage == 12 && ticks == 55) { require(mc.field_1755 instanceof WardrobeScreen, "Queued wardrobe command did not open"); mc.field_1755.method_25419(); }
        else if (stage == 12 && ticks > 65) { client.emotes().stopPlayback(); next(mc, new AscyScreen(client, null), 13); return; }
        else if (stage == 13) {
            if (ticks == 15) {
                // The first food with a positive count is fed once through its "name ·" button,
                // and the count must drop by exactly one. If every count is zero, nothing is
                // pressed and no check runs.
                for (int i = 0; i < 4; i++) if (client.ascy().state.food(i) > 0) {
                    int before = client.ascy().state.food(i);
                    button(mc.field_1755, AscyState.FOOD_NAMES[i] + " ·").method_25306(key(GLFW.GLFW_KEY_ENTER));
                    require(client.ascy().state.food(i) == before - 1, "Ascy care button did not feed");
                    break;
                }
            } else if (ticks > 80) {
                // Before leaving, the Ascy mesh must have rendered at least one frame. Pressing
                // "Pflege" switches the screen's view for the stage-14 capture.
                require(AscyRenderer.renderedFrames > 0L, "Original Ascy mesh did not render");
                button(mc.field_1755, "Pflege").method_25306(key(GLFW.GLFW_KEY_ENTER));
                stage = 14; ticks = 0; captured = false;
                return;
            }
        } else if (stage == 14 && ticks > 80) {
            mc.method_1507(null);
            mc.field_1690.method_31043(class_5498.field_26664);
            mc.field_1724.method_36456(0);
            mc.field_1724.method_36457(0);
            // A second player entity is spawned 3 blocks along the z axis from the local player,
            // turned to face 180 degrees on all rotation fields. The peer response is then keyed
            // to its UUID.
            peerActor = new class_745(mc.field_1687, new GameProfile(UUID.randomUUID(), "AscyFixture"));
            peerActor.method_5838(12_111_004);
            peerActor.method_5814(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321() + 3);
            peerActor.method_36456(180);
            peerActor.field_6220 = peerActor.field_6283 = peerActor.field_6259 = peerActor.field_6241 = 180;
            mc.field_1687.method_53875(peerActor);
            ownBeforePeer = client.wardrobe().current();
            remoteBefore = CosmeticLayer.renderedRemoteFrames;
            // Sync data identifies players by UUID without dashes, so the fixture's uuid field
            // uses the same form.
            String uuid = peerActor.method_5667().toString().replace("-", "");
            peerResponse = JsonParser.parseString("""
                    {"ok":true,"protocol":1,"peers":[{"uuid":"%s","session":"cccccccccccccccccccccccccccccccc",
                    "look":{"settings":{"hats.enabledState":true,"hats.hat":"Zylinder","wings.enabledState":true,"wings.style":"Eis"},
                    "ascy":{"enabled":true,"stage":3},"rewards":{"ascy_hut":"win25","ascy_ring":"wolle"}},
                    "pose":{"clip":0,"serial":1,"age":1000},"events":[{"id":1,"kind":"ascy","expression":7,"duration":3000}]}]}"""
                    .formatted(uuid)).getAsJsonObject();
            try {
                // A small two-colour image is encoded with CosmeticImages, decoded again and
                // installed in SharedTextures under its encoded id. That id becomes the only frame
                // of the peer's cape, exercising the shared-texture path.
                BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
                Graphics2D paint = image.createGraphics();
                paint.setColor(new Color(0x2B6CB0)); paint.fillRect(0, 0, 64, 32);
                paint.setColor(new Color(0xFFE58A)); paint.fillRect(1, 1, 10, 16);
                paint.dispose();
                CosmeticImages.Encoded encoded = CosmeticImages.encode(image);
                SharedTextures.install(encoded.id(), CosmeticImages.decode(encoded.id(), encoded.png()));
                JsonObject cape = new JsonObject();
                JsonArray frames = new JsonArray(); frames.add(encoded.id()); cape.add("frames", frames);
                peerResponse.getAsJsonArray("peers").get(0).getAsJsonObject().getAsJsonObject("look").add("cape", cape);
            } catch (IOException e) { throw new IllegalStateException(e); }
            // The response is accepted under the current epoch, with the peer as the only visible
            // UUID and the local player's UUID as owner. accept() must return true, or the stage
            // fails.
            require(client.sync().peers().accept(client.sync().peers().epoch(), peerResponse,
                    java.util.Set.of(peerActor.method_5667()), mc.field_1724.method_5667(), System.nanoTime()),
                    "Peer fixture rejected");
            stage = 15; ticks = 0; captured = false;
            return;
        } else if (stage == 15) {
            // The response is re-accepted every 20 ticks, that is at ticks 20, 40, 60 and 80,
            // since ticks is already 1 on the first call of a stage.
            if (ticks % 20 == 0) client.sync().peers().accept(client.sync().peers().epoch(), peerResponse,
                    java.util.Set.of(peerActor.method_5667()), mc.field_1724.method_5667(), System.nanoTime());
            if (ticks == 60) {
                // At tick 60, remote frames must have rendered, the local outfit must equal the
                // snapshot, and no model may have failed.
                require(CosmeticLayer.renderedRemoteFrames > remoteBefore, "Remote player appearance mixin did not render");
                require(client.wardrobe().current().equals(ownBeforePeer), "Peer modified local outfit");
                require(CosmeticLayer.failures() == 0, "Ascy reward model failed");
            } else if (ticks > 80) { client.sync().show.set(false); remoteAfter = CosmeticLayer.renderedRemoteFrames; stage = 16; ticks = 0; captured = false; return; }
        } else if (stage == 16 && ticks == 60) {
            // With sharing off, no shared textures, no peer entry and no new remote frames may
            // remain.
            require(SharedTextures.loaded().isEmpty(), "Show-off retained shared GPU textures");
            require(client.sync().peer(peerActor) == null, "Show-off retained peer");
            require(CosmeticLayer.renderedRemoteFrames == remoteAfter, "Remote appearance remained after show-off");
        } else if (stage == 16 && ticks > 80) {
            peerActor.method_31472();
            GLFW.glfwSetWindowSize(window, 854, 480);
            // Ascy is shown with expression 20 for 5000, so stage 17 can require that an emote
            // prop rendered.
            client.ascy().show(20, 5000);
            next(mc, new AscyScreen(client, null), 17);
            return;
        }
        else if (stage == 17 && ticks > 80) {
            require(AscyRenderer.renderedProps > 0L, "Ascy emote prop did not render");
            // The shop confirmation names the local player, is valid for 120 seconds, keeps the
            // club active for 30 seconds, and grants four items. Only aurora-frame is not
            // permanent.
            JsonObject confirmation = new JsonObject();
            confirmation.addProperty("ok", true);
            confirmation.addProperty("protocol", 1);
            confirmation.addProperty("uuid", mc.method_1548().method_44717().toString().replace("-", ""));
            long now = System.currentTimeMillis();
            confirmation.addProperty("serverTime", now);
            confirmation.addProperty("validUntil", now + 120_000L);
            confirmation.addProperty("clubActive", true);
            confirmation.addProperty("clubUntil", now + 30_000L);
            JsonArray items = new JsonArray();
            for (String id : java.util.List.of("orbit-wings", "arrow-crown", "ascy-pilot", "aurora-frame")) {
                JsonObject item = new JsonObject(); item.addProperty("id", id);
                item.addProperty("permanent", !id.equals("aurora-frame")); items.add(item);
            }
            confirmation.add("items", items);
            // The session is scoped to a fixture name before accept(), and the same nanoTime stamp
            // is passed twice.
            client.shop().session().scope("quiet-native-fixture");
            long stamp = System.nanoTime();
            require(client.shop().session().accept(client.shop().session().epoch(), confirmation,
                    mc.method_1548().method_44717().toString().replace("-", ""), stamp, stamp),
                    "Native collection fixture rejected");
            next(mc, new ShopScreen(client, null), 18);
            return;
        }
        else if (stage == 18) {
            if (ticks == 15) {
                // Selecting the wings and the Ascy pilot must equip the wings, select a companion,
                // and make the base Ascy appearance null, since the shop pet replaces it.
                button(mc.field_1755, "Orbit-Flügel").method_25306(key(GLFW.GLFW_KEY_ENTER));
                button(mc.field_1755, "Ascy Orbitpilot").method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(client.shop().equipped("orbit-wings"), "Shop UI selection did not apply");
                require(client.shop().hasCompanion(), "Shop companion not selected");
                require(client.ascy().appearance(true, false) == null, "Shop pet did not replace base Ascy");
            } else if (ticks > 80) {
                GLFW.glfwSetWindowSize(window, 1280, 720);
                mc.method_1507(null);
                mc.field_1690.method_31043(class_5498.field_26666);
                stage = 19; ticks = 0; captured = false;
                return;
            }
        }
        else if (stage == 19 && ticks > 80) {
            // After clearing the shop session, no paid item may stay active. Stage 20 then
            // captures the locked shop.
            require(CosmeticLayer.failures() == 0, "Shop model failed to load");
            client.shop().session().clear();
            require(client.shop().active().isEmpty(), "Cleared ownership left paid appearance active");
            next(mc, new ShopScreen(client, null), 20);
            return;
        }
        else if (stage == 20 && ticks > 80) { next(mc, new WeatherScreen(client, null), 21); return; }
        else if (stage == 21 && ticks > 80) { next(mc, new EmoteWheelScreen(client, null), 22); return; }
        else if (stage == 22 && ticks > 80) {
            GLFW.glfwSetWindowSize(window, 854, 480);
            next(mc, new WeatherScreen(client, null), 23);
            return;
        } else if (stage == 23 && ticks > 80) { next(mc, new EmoteWheelScreen(client, null), 24); return; }
        else if (stage == 24 && ticks > 80) { next(mc, new AscyScreen(client, null, 8), 25); return; }
        else if (stage == 25 && ticks > 80) { next(mc, new AscyScreen(client, null, 6), 26); return; }
        else if (stage == 26 && ticks > 80) {
            GLFW.glfwSetWindowSize(window, 1280, 720);
            next(mc, new WeatherProofScreen(client), 27);
            return;
        }
        else if (stage == 27 && ticks > 80) { GLFW.glfwSetWindowSize(window, 854, 480); next(mc, new AscyArcadeHubScreen(client, null), 28); return; }
        else if (stage == 28 && ticks > 80) {
            GLFW.glfwSetWindowSize(window, 1280, 720);
            // The hub's "Ressourcen-Regen" entry opens the rain game, which stage 29 casts to
            // AscyArcadeScreen.
            button(mc.field_1755, "Ressourcen-Regen").method_25306(key(GLFW.GLFW_KEY_ENTER));
            stage = 29; ticks = 0; captured = false;
            return;
        } else if (stage == 29) {
            if (ticks == 15) {
                // After choosing 60 seconds and pressing start, the game is restarted with
                // start(42) and driven by driveRain. It must score above zero.
                button(mc.field_1755, "60 Sekunden").method_25306(key(GLFW.GLFW_KEY_ENTER));
                button(mc.field_1755, "Starten").method_25306(key(GLFW.GLFW_KEY_ENTER));
                AscyArcadeScreen screen = (AscyArcadeScreen) mc.field_1755;
                screen.game().start(42);
                driveRain(screen.game());
                require(screen.game().score() > 0, "Native rain controls/catches did not score");
            } else if (ticks > 80) {
                mc.field_1755.method_25419();
                // Closing the screen must have stored a best score for "regen", which shows that
                // the result persisted.
                require(client.ascy().arcade.best("regen") > 0, "Native arcade result did not persist");
                next(mc, new AscyArcadeScreen(client, null, 1), 30);
                return;
            }
        } else if (stage == 30) {
            if (ticks == 15) {
                button(mc.field_1755, "Starten").method_25306(key(GLFW.GLFW_KEY_ENTER));
                driveBridge((AscyArcadeScreen) mc.field_1755);
                require(((AscyArcadeScreen) mc.field_1755).game().score() > 0, "Native bridge input did not cross an island");
            } else if (ticks > 80) { next(mc, new AscyArcadeScreen(client, null, 2), 31); return; }
        } else if (stage == 31) {
            if (ticks == 15) {
                button(mc.field_1755, "Starten").method_25306(key(GLFW.GLFW_KEY_ENTER));
                driveBed((AscyArcadeScreen) mc.field_1755);
                require(((AscyArcadeScreen) mc.field_1755).game().score() > 0, "Native bed guard clicks did not hit attackers");
            } else if (ticks > 80) { GLFW.glfwSetWindowSize(window, 854, 480); next(mc, new AscyArcadeScreen(client, null, 3), 32); return; }
        } else if (stage == 32) {
            if (ticks == 15) {
                button(mc.field_1755, "Starten").method_25306(key(GLFW.GLFW_KEY_ENTER));
                // Space and W are pressed and released around one game step, exercising the jump
                // game's key handling. Only the stage-33 capture follows; nothing is asserted
                // here.
                mc.field_1755.method_25404(key(GLFW.GLFW_KEY_SPACE));
                ((AscyArcadeScreen) mc.field_1755).game().step(0.05f, 0, 0);
                mc.field_1755.method_16803(key(GLFW.GLFW_KEY_SPACE));
                mc.field_1755.method_25404(key(GLFW.GLFW_KEY_W));
                mc.field_1755.method_16803(key(GLFW.GLFW_KEY_W));
            } else if (ticks > 80) {
                try {
                    // The story journal lives in a new temporary directory under the game
                    // directory, so the puzzle and story stages never touch the player's journal.
                    fixtureDirectory = Files.createTempDirectory(mc.field_1697.toPath(), "quiet-ascy-story-");
                    storyJournal = new AscyJournal(fixtureDirectory);
                } catch (IOException e) { throw new IllegalStateException(e); }
                next(mc, new PixelPuzzleScreen(null, storyJournal, 42), 33);
                // The tiles are read immediately after the screen opens, before the resize at
                // stage 33.
                puzzleBefore = ((PixelPuzzleScreen) mc.field_1755).puzzle().tiles();
                return;
            }
        } else if (stage == 33 && ticks > 80) { GLFW.glfwSetWindowSize(window, 1280, 720); stage = 34; ticks = 0; captured = false; return; }
        else if (stage == 34) {
            if (ticks == 15) {
                SlidingPuzzle puzzle = ((PixelPuzzleScreen) mc.field_1755).puzzle();
                // A resize must not reshuffle the board, so the tiles must equal the earlier
                // snapshot.
                require(Arrays.equals(puzzleBefore, puzzle.tiles()), "Resize reshuffled the puzzle");
                // Each index from solvePuzzle is a board cell next to the blank. Its tile value is
                // read before the press, because pressing moves the tile, and the button is found
                // by the label "Teil <value>". A solved puzzle must break seal 4 in the journal.
                for (int index : solvePuzzle(puzzle.tiles())) {
                    int value = puzzle.tile(index);
                    button(mc.field_1755, "Teil " + value).method_25306(key(GLFW.GLFW_KEY_ENTER));
                }
                require(puzzle.solved() && storyJournal.seal(4), "Native puzzle completion did not break its seal");
            } else if (ticks > 80) {
                try {
                    // geheim.json is written into the fixture directory before the journal is
                    // recreated, so the new instance loads it. The require after open() demands
                    // that the DIALOG100 story is eligible.
                    JsonObject data = new JsonObject(); data.addProperty("starts", 99);
                    Files.writeString(fixtureDirectory.resolve("geheim.json"), data.toString());
                    storyJournal = new AscyJournal(fixtureDirectory);
                    storyJournal.start(System.currentTimeMillis());
                    storyFixture = storyJournal.open(AscyJournal.StoryType.DIALOG100, System.currentTimeMillis(),
                            "Test", java.util.Map.of());
                    require(storyFixture != null, "Story fixture not eligible");
                } catch (IOException e) { throw new IllegalStateException(e); }
                GLFW.glfwSetWindowSize(window, 854, 480);
                next(mc, new AscyStoryScreen(client, null, storyFixture), 35);
                return;
            }
        } else if (stage == 35) {
            if (ticks == 15) {
                int before = storyFixture.position();
                // Re-initialising the screen at the current window size must keep the story
                // position and must not break seal 6 early.
                mc.field_1755.method_25410(mc.method_22683().method_4486(), mc.method_22683().method_4502());
                require(storyFixture.position() == before && !storyJournal.seal(6), "Story resize advanced or prematurely unlocked a seal");
            } else if (ticks > 80) {
                // Choices are clicked until the story reports finished: the first offered choice,
                // or "Weiter" when there is none. Completing it must break seal 6.
                while (!storyFixture.finished()) {
                    String text = storyFixture.step().choices().isEmpty() ? "Weiter" : storyFixture.step().choices().getFirst();
                    button(mc.field_1755, text).method_25306(key(GLFW.GLFW_KEY_ENTER));
                }
                require(storyJournal.seal(6), "Native dialogue choices did not complete seal 6");
                try {
                    // The April story is opened at a fixed instant computed in the Europe/Berlin
                    // zone, independent of today's date.
                    long april = java.time.LocalDate.of(2027, 4, 1).atStartOfDay(java.time.ZoneId.of("Europe/Berlin"))
                            .toInstant().toEpochMilli();
                    storyFixture = storyJournal.open(AscyJournal.StoryType.APRIL, april, "Test", java.util.Map.of());
                    require(storyFixture != null, "April fixture not eligible");
                } catch (IOException e) { throw new IllegalStateException(e); }
                GLFW.glfwSetWindowSize(window, 1280, 720);
                next(mc, new AscyStoryScreen(client, null, storyFixture), 36);
                return;
            }
        } else if (stage == 36) {
            if (ticks == 15) {
                button(mc.field_1755, storyFixture.step().choices().getFirst()).method_25306(key(GLFW.GLFW_KEY_ENTER));
                // Pressing the first April choice must move the story to position 1.
                require(storyFixture.position() == 1, "April repair button did not advance");
            } else if (ticks > 80) {
                try {
                    // The credits story is tried at the current time first. If it is not eligible,
                    // it is tried again at a later fixed instant, so the stage works whatever the
                    // real date is.
                    storyFixture = storyJournal.open(AscyJournal.StoryType.CREDITS, System.currentTimeMillis(), "Test",
                            client.ascy().storyStats());
                    if (storyFixture == null) {
                        long future = java.time.LocalDate.of(2027, 5, 1).atStartOfDay(java.time.ZoneId.of("Europe/Berlin"))
                                .toInstant().toEpochMilli();
                        storyFixture = storyJournal.open(AscyJournal.StoryType.CREDITS, future, "Test",
                                client.ascy().storyStats());
                    }
                    require(storyFixture != null, "Season credits not eligible");
                } catch (IOException e) { throw new IllegalStateException(e); }
                next(mc, new AscyStoryScreen(client, null, storyFixture), 37);
                return;
            }
        } else if (stage == 37 && ticks > 80) {
            GLFW.glfwSetWindowSize(window, 854, 480);
            next(mc, new AscySealsScreen(client, null), 38);
            // The sound lookup for bwclient:ascy_whisper must return non-null before whisper() is
            // played over the seals screen.
            require(mc.method_1483().method_4869(class_2960.method_60655("bwclient", "ascy_whisper")) != null,
                    "Whisper sound definition missing");
            client.ascy().whisper();
            return;
        } else if (stage == 38 && ticks > 80) {
            try {
                // One round is recorded into the daily log, with evidence started for
                // "NativeFixture" and snapshotted for "Ozean", so the history screen has an entry
                // to show.
                AscyRoundEvidence facts = new AscyRoundEvidence();
                facts.start(true, 0L, new int[4], "NativeFixture");
                client.ascy().daily.round(UUID.randomUUID().toString(),
                        new AscyDaily.Round(true, 3, 0, 1, 1, 300, 60, false), facts.snapshot("Ozean"));
            } catch (IOException e) { throw new IllegalStateException(e); }
            next(mc, new AscyHistoryScreen(client, null), 39);
            return;
        } else if (stage == 39 && ticks > 80) {
            // Stages 39 to 41 render the menu in other palettes and theme modes. The originals
            // come back at stage 78.
            client.preferences().palette.set("Matrix");
            client.preferences().themeMode.set("Komplettes Design");
            next(mc, new AscendScreen(client, null), 40);
            return;
        } else if (stage == 40 && ticks > 80) {
            client.preferences().palette.set("Kaffee");
            client.preferences().themeMode.set("Farben");
            next(mc, new AscendScreen(client, null), 41);
            return;
        } else if (stage == 41 && ticks > 80) {
            client.preferences().palette.set("Ozean");
            client.friends().enabled.set(true);
            next(mc, new FriendsScreen(client, null, 0), 42);
            return;
        } else if (stage == 42) {
            if (ticks == 15) {
                class_342 input = (class_342) mc.field_1755.method_25396().stream()
                        .filter(class_342.class::isInstance).findFirst().orElseThrow();
                // Adding "NativeBuddy" must store the lower-cased name "nativebuddy" among the
                // requested names.
                input.method_1852("NativeBuddy");
                button(mc.field_1755, "Hinzufügen").method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(client.friends().book().requested().contains("nativebuddy"), "Native add-friend control did not persist name");
                // With arcade sharing off, the heartbeat must carry neither stats nor mobile. With
                // it on, stats must hold exactly 6 entries and mobile must still be absent, since
                // mobile data needs its own opt-in.
                client.friends().shareArcade.set(false);
                JsonObject privateBody = client.friends().heartbeat(friendAccount(mc, client));
                require(!privateBody.has("stats") && !privateBody.has("mobile"),
                        "Disabled sharing leaked private or arcade progress");
                client.friends().shareArcade.set(true);
                JsonObject publicBody = client.friends().heartbeat(friendAccount(mc, client));
                require(publicBody.getAsJsonObject("stats").size() == 6 && !publicBody.has("mobile"),
                        "Native arcade payload differs from original four-game contract");
                // The friend fixture is accepted under the current epoch, and the screen is
                // reopened so it rebuilds from the accepted data.
                JsonObject response = friendFixture();
                FriendSession session = client.friends().session();
                require(session.accept(session.epoch(), response, client.friends().book().requested(), System.nanoTime()),
                        "Native friends fixture refused");
                mc.method_1507(new FriendsScreen(client, null, 0));
            } else if (ticks > 80) {
                // The fixture gives NativeBuddy regen 100, which must show up in the "regen" rows.
                require(client.friends().rows("regen").stream()
                        .anyMatch(friend -> friend.name().equals("NativeBuddy") && friend.score() == 100), "Mutual mobile/native score absent");
                next(mc, new FriendsScreen(client, null, 1), 43);
                return;
            }
        } else if (stage == 43) {
            if (ticks == 15) {
                button(mc.field_1755, "Brücke").method_25306(key(GLFW.GLFW_KEY_ENTER));
                // The "Brücke" tab must list a non-self row with score 9, taken from the fixture's
                // arcade_bruecke value.
                require(client.friends().rows("bruecke").stream().anyMatch(friend -> !friend.self() && friend.score() == 9),
                        "Native per-game weekly selection absent");
            } else if (ticks > 80) { GLFW.glfwSetWindowSize(window, 1280, 720); next(mc, new FriendsScreen(client, null, 1), 44); return; }
        } else if (stage == 44 && ticks > 80) { GLFW.glfwSetWindowSize(window, 854, 480); next(mc, new FriendsScreen(client, null, 2), 45); return; }
        else if (stage == 45) {
            if (ticks == 15) {
                button(mc.field_1755, "Annehmen").method_25306(key(GLFW.GLFW_KEY_ENTER));
                // The fixture's invite starts in state "open". After pressing "Annehmen", it must
                // still be open, so no real invitation is changed.
                require(client.friends().session().invites(System.nanoTime()).getFirst().state().equals("open"),
                        "Offline UI test attempted to change a real invitation");
            } else if (ticks > 80) { next(mc, new FriendsScreen(client, null, 3), 46); return; }
        } else if (stage == 46) {
            if (ticks == 15) {
                class_342 input = (class_342) mc.field_1755.method_25396().stream()
                        .filter(class_342.class::isInstance).findFirst().orElseThrow();
                input.method_1852("ABC234");
                // An account code is typed, the screen is re-initialised at the current size, and
                // the first text field must still hold the code.
                mc.field_1755.method_25410(mc.method_22683().method_4486(), mc.method_22683().method_4502());
                require(((class_342) mc.field_1755.method_25396().stream()
                        .filter(class_342.class::isInstance).findFirst().orElseThrow()).method_1882().equals("ABC234"),
                        "Account code draft lost on resize");
            } else if (ticks > 80) { next(mc, new PrivateSyncScreen(client, null), 47); return; }
        } else if (stage == 47) {
            if (ticks == 15) {
                try {
                    MobileMirror mirror = client.friends().mobile();
                    // If the mirror is already on, it is switched off first, so the button press
                    // below must turn it on.
                    if (mirror.enabled()) client.friends().setMobile(false);
                    button(mc.field_1755, "Private Handy-Sync").method_25306(key(GLFW.GLFW_KEY_ENTER));
                    require(mirror.enabled(), "Native private-sync opt-in control failed");
                    JsonObject view = privateFixture();
                    JsonObject round = view.getAsJsonArray("rounds").get(0).getAsJsonObject();
                    mirror.record(UUID.randomUUID().toString(), round, System.currentTimeMillis());
                    int food = client.ascy().state.food(0);
                    // The grant in privateFixture has count 2. The first accept must apply 2 and
                    // raise food 0 by 2, capped at 64 (for example 63 becomes 64). A second accept
                    // of the same view must apply 0, because grants are not repeated.
                    require(mirror.accept("NativeApp", view, System.currentTimeMillis()) == 2, "Private grant not applied");
                    require(client.ascy().state.food(0) == Math.min(64, food + 2), "Private grant changed wrong food balance");
                    require(mirror.accept("NativeApp", view, System.currentTimeMillis()) == 0, "Repeated private grant duplicated food");
                    JsonObject payload = client.friends().heartbeat(friendAccount(mc, client));
                    // The heartbeat must report mobileEnabled, include mobile data, and give an
                    // Ascy stage one lower than the local stage.
                    require(payload.get("mobileEnabled").getAsBoolean() && payload.has("mobile")
                            && payload.getAsJsonObject("mobile").getAsJsonObject("ascy").get("stage").getAsInt()
                            == client.ascy().state.stage() - 1, "Actual private heartbeat missing consent/data/stage translation");
                    // The note is keyed by the round id, so the lookup uses the id privateFixture
                    // assigned to the round.
                    require(mirror.note(round.get("id").getAsLong()).startsWith("Eigene private Notiz"), "Private note absent");
                    mc.method_1507(new PrivateSyncScreen(client, null));
                } catch (IOException e) { throw new IllegalStateException(e); }
            } else if (ticks > 80) { GLFW.glfwSetWindowSize(window, 1280, 720); next(mc, new PrivateSyncScreen(client, null), 48); return; }
        } else if (stage == 48) {
            if (ticks == 15) {
                button(mc.field_1755, "Runden").method_25306(key(GLFW.GLFW_KEY_ENTER));
                // button() throws if no label starts with "Sieg · NativePrivate", so the fixture
                // round must appear in the list.
                require(button(mc.field_1755, "Sieg · NativePrivate") != null, "Private round list absent");
            } else if (ticks > 80) { GLFW.glfwSetWindowSize(window, 854, 480); next(mc, new PrivateSyncScreen(client, null), 49); return; }
        } else if (stage == 49) {
            if (ticks == 15) button(mc.field_1755, "Notizen").method_25306(key(GLFW.GLFW_KEY_ENTER));
            else if (ticks > 80) { button(mc.field_1755, "Notiz ·").method_25306(key(GLFW.GLFW_KEY_ENTER)); stage = 50; ticks = 0; captured = false; return; }
        } else if (stage == 50 && ticks > 80) {
            // Pressing the toggle again opts out. The mirror must be inactive and empty, and the
            // heartbeat must report mobileEnabled false without mobile data.
            button(mc.field_1755, "Private Handy-Sync").method_25306(key(GLFW.GLFW_KEY_ENTER));
            require(!client.friends().mobile().active() && client.friends().mobile().mirror().entrySet().isEmpty(),
                    "Opt-out exposed cached private notes");
            JsonObject payload = client.friends().heartbeat(friendAccount(mc, client));
            require(!payload.get("mobileEnabled").getAsBoolean() && !payload.has("mobile"), "Opt-out still uploaded private data");
            stage = 51; ticks = 0; captured = false;
            return;
        } else if (stage == 51 && ticks > 80) {
            try {
                ProgressionModule module = client.progression();
                int before = module.ledger.xp();
                long now = System.currentTimeMillis();
                // A round completed for a foreign owner and scope must leave no Ranked evidence
                // and must not change XP.
                module.pause(false);
                module.start(now - 1_000);
                module.completed(UUID.randomUUID().toString(), "other@https://example.invalid", now - 1_000,
                        new AscyDaily.Round(true, 0, 0, 0, 0, 1, -1, false), "ForeignScope");
                require(!module.evidence.active() && module.ledger.xp() == before, "Changed connection retained Ranked evidence or XP");
                // Six rounds are recorded for the module's owner, one minute apart: the first
                // starts 900 seconds ago, the sixth 600 seconds ago. They give the Ranked state
                // enough games to be placed.
                for (int i = 0; i < 6; i++) {
                    long start = now - 900_000L + i * 60_000L;
                    module.start(start);
                    module.completed(UUID.randomUUID().toString(), module.owner(), start,
                            new AscyDaily.Round(true, 3, 1, 1, 2, 60, -1, false), "NativeRanked");
                }
                module.bindDaily();
                module.refresh(true);
                // After binding the daily log and refreshing, the player must be placed and XP
                // must have grown by at least the summed amount in this check.
                require(module.state().placed() && module.ledger.xp() >= before + 35 + 16 + 303,
                        "Ranked adapter lost Elo or career XP");
                JsonObject privateData = new JsonObject();
                JsonArray rounds = new JsonArray();
                JsonObject r = new JsonObject(); r.addProperty("id", now - 900_000L); rounds.add(r);
                privateData.add("rounds", rounds);
                // Enriching a private round list with the id of the first Ranked round must add rp
                // and delta to that round and seasonStart to the container.
                module.enrichMobile(privateData);
                require(r.has("rp") && r.has("delta") && privateData.has("seasonStart"), "Private RP enrichment absent");
                // Ranked data must not appear in the heartbeat while arcade sharing is off and
                // rank sharing keeps its stage-0 value of off.
                client.friends().shareArcade.set(false);
                JsonObject hidden = client.friends().heartbeat(friendAccount(mc, client));
                require(!hidden.has("stats"), "Rank sharing default leaked career");
                next(mc, new ProgressionScreen(client, null), 52);
                return;
            } catch (IOException e) { throw new IllegalStateException(e); }
        } else if (stage == 52) {
            if (ticks == 15) {
                // Each control is pressed twice where it toggles ("Ranked-Pause"), so the check
                // ends with the state it started with. Choosing a season goal must yield a goal of
                // 0 or more.
                button(mc.field_1755, "Ranked-Pause").method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(client.progression().paused(), "Native Ranked pause did not persist");
                button(mc.field_1755, "Ranked-Pause").method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(!client.progression().paused(), "Native Ranked pause did not restore");
                button(mc.field_1755, "Saisonziel wählen").method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(client.progression().ledger.goal(client.progression().owner(), System.currentTimeMillis()) >= 0,
                        "Native season goal absent");
            } else if (ticks > 80) { GLFW.glfwSetWindowSize(window, 1280, 720); next(mc, new ProgressionScreen(client, null), 53); return; }
        } else if (stage == 53) {
            if (ticks == 15) button(mc.field_1755, "Verlauf").method_25306(key(GLFW.GLFW_KEY_ENTER));
            else if (ticks > 80) { button(mc.field_1755, "Sieg · NativeRanked").method_25306(key(GLFW.GLFW_KEY_ENTER)); GLFW.glfwSetWindowSize(window, 854, 480); stage = 54; ticks = 0; captured = false; return; }
        } else if (stage == 54 && ticks > 80) { mc.field_1755.method_25419(); button(mc.field_1755, "Missionen").method_25306(key(GLFW.GLFW_KEY_ENTER)); stage = 55; ticks = 0; captured = false; return; }
        else if (stage == 55 && ticks > 80) { button(mc.field_1755, "Karriere").method_25306(key(GLFW.GLFW_KEY_ENTER)); stage = 56; ticks = 0; captured = false; return; }
        else if (stage == 56) {
            if (ticks == 15) {
                // With rank sharing on, the heartbeat stats must include elo, rseason and lvl. The
                // second press must turn sharing off again.
                button(mc.field_1755, "Rang / Level teilen").method_25306(key(GLFW.GLFW_KEY_ENTER));
                JsonObject stats = client.friends().heartbeat(friendAccount(mc, client)).getAsJsonObject("stats");
                require(stats.has("elo") && stats.has("rseason") && stats.has("lvl"), "Explicit native Ranked sharing missing");
                button(mc.field_1755, "Rang / Level teilen").method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(!client.progression().share.on(), "Rank sharing did not turn off");
            } else if (ticks > 80) {
                GLFW.glfwSetWindowSize(window, 1280, 720);
                mc.field_1755.method_25410(mc.method_22683().method_4486(), mc.method_22683().method_4502());
                // The fixture friend is given elo 1400 in the current season, so the league list
                // must include NativeBuddy at 1400.
                JsonObject response = friendFixture();
                JsonObject stats = response.getAsJsonArray("friends").get(0).getAsJsonObject().getAsJsonObject("stats");
                stats.addProperty("elo", 1_400);
                stats.addProperty("rseason", client.progression().state().current().number);
                FriendSession session = client.friends().session();
                session.accept(session.epoch(), response, client.friends().book().requested(), System.nanoTime());
                button(mc.field_1755, "Liga").method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(session.league(mc.method_53462().name(), client.progression().state().rating,
                        client.progression().state().current().number, System.nanoTime()).stream()
                        .anyMatch(f -> f.name().equals("NativeBuddy") && f.score() == 1_400),
                        "Native current-season friends league absent");
                stage = 57; ticks = 0; captured = false;
                return;
            }
        } else if (stage == 57 && ticks > 80) {
            JsonObject response = friendFixture();
            // The confirmed role "ascend" and a friend role must not change the Elo rating after a
            // refresh.
            response.addProperty("role", "ascend");
            response.getAsJsonArray("friends").get(0).getAsJsonObject().addProperty("role", "tester");
            FriendSession session = client.friends().session();
            int before = client.progression().state().rating;
            session.accept(session.epoch(), response, client.friends().book().requested(), System.nanoTime());
            try {
                client.progression().refresh(true);
            } catch (IOException e) { throw new IllegalStateException(e); }
            require(client.progression().state().rating == before, "Cosmetic role changed Elo");
            // Pointing sync at another server must hide the role at once. Restoring the server
            // must show "ascend" again, which proves the role is tied to the original scope.
            String oldServer = client.sync().server.get();
            client.sync().server.set("https://example.invalid");
            require(client.roles().own().isEmpty(), "Changed server exposed old role before heartbeat tick");
            client.sync().server.set(oldServer);
            require(client.roles().own().equals("ascend"), "Role positive control missing after restoring original scope");
            rolePlayer = new class_640(new GameProfile(UUID.randomUUID(), "NativeBuddy"), false);
            // The player-list name for NativeBuddy must contain the role marker once a role is
            // confirmed.
            require(mc.field_1705.method_1750().method_1918(rolePlayer).getString().contains("⚙"), "Actual Tab mixin did not append confirmed role");
            next(mc, new ProgressionScreen(client, null), 58);
            return;
        } else if (stage == 58 && ticks > 80) { GLFW.glfwSetWindowSize(window, 854, 480); next(mc, new FriendsScreen(client, null, 0), 59); return; }
        else if (stage == 59 && ticks > 80) {
            // Five lobby entries: the local player, three strangers and NativeBuddy. Stats are
            // requested for everyone except the local player.
            lobbyPlayers = java.util.List.of(new LobbySnapshot.Player(mc.method_1548().method_44717(), mc.method_53462().name(), 'R', null),
                    new LobbySnapshot.Player(UUID.randomUUID(), "NativeOne", 'B', 40),
                    new LobbySnapshot.Player(UUID.randomUUID(), "NativeTwo", 'G', 200),
                    new LobbySnapshot.Player(UUID.randomUUID(), "NativeThree", 'Y', null),
                    new LobbySnapshot.Player(UUID.randomUUID(), "NativeBuddy", 'R', 300));
            for (LobbySnapshot.Player p : lobbyPlayers) if (!p.id().equals(mc.method_1548().method_44717()))
                client.lobby().cache.request(p.id(), p.name());
            client.lobby().fixture(lobbyPlayers, mc.method_1548().method_44717());
            next(mc, new LobbyScreen(client, null), 60);
            return;
        } else if (stage == 60) {
            // Every fifth tick, one queued stats request is answered. NativeOne, NativeTwo and
            // NativeThree get 2, 4 and 8, anyone else gets 99, and the lobby fixture is refreshed
            // after each answer.
            if (ticks % 5 == 0) {
                LobbyStatsCache.Request request = client.lobby().cache.next();
                if (request != null) {
                    int value = switch (request.name()) { case "NativeOne" -> 2; case "NativeTwo" -> 4; case "NativeThree" -> 8; default -> 99; };
                    client.lobby().cache.accept(request, new LobbyStatsHttp.Reply(
                            PlayerStats.ok(request.name(), 250, value, 1, 30, 10, null), 0));
                    client.lobby().fixture(lobbyPlayers, mc.method_1548().method_44717());
                }
            }
            if (ticks > 95) {
                // By tick 95, all four requested players must have loaded stats.
                require(client.lobby().result().loaded() == 4, "Native bounded cache fixture incomplete");
                GLFW.glfwSetWindowSize(window, 1280, 720);
                next(mc, new LobbyScreen(client, null), 61);
                return;
            }
        } else if (stage == 61) {
            if (ticks == 15) {
                try {
                    ProgressionModule module = client.progression();
                    long start = System.currentTimeMillis() - 30_000L;
                    module.start(start);
                    // The lobby is sampled from team 'R' using the cache, and the resulting Ranked
                    // lobby value must equal this expected figure. The round completed next must
                    // then carry RankedRules.lobbyElo of the same value in parts[2].
                    client.lobby().round.sample(lobbyPlayers, mc.method_1548().method_44717(), 'R', client.lobby().cache::get);
                    require(client.lobby().rankedLobby() == 467, "Native Ranked lobby sample included teammates or unknown data");
                    module.completed(UUID.randomUUID().toString(), module.owner(), start,
                            new AscyDaily.Round(true, 3, 1, 1, 2, 60, -1, false), "NativeLobby");
                    require(module.state().last().parts[2] == RankedRules.lobbyElo(467),
                            "Measured lobby bonus was not committed by actual round adapter");
                } catch (IOException e) { throw new IllegalStateException(e); }
            } else if (ticks > 80) { GLFW.glfwSetWindowSize(window, 854, 480); mc.method_1507(null); client.requestJarvis(); stage = 62; ticks = 0; captured = false; return; }
        } else if (stage == 62) {
            if (ticks == 15) {
                require(mc.field_1755 instanceof JarvisScreen, "Queued native Jarvis command did not open console");
                client.jarvis().clear();
                class_342 input = (class_342) mc.field_1755.method_25396().stream()
                        .filter(class_342.class::isInstance).findFirst().orElseThrow();
                // A rank question must produce a last line mentioning Elo. A typed draft must
                // survive a re-initialisation of the screen.
                input.method_1852("Wie ist mein Rang?");
                button(mc.field_1755, "Senden").method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(client.jarvis().lines().getLast().text().contains("Elo"), "Native Jarvis rank question used no actual state");
                input.method_1852("Entwurf bleibt erhalten");
                mc.field_1755.method_25410(mc.method_22683().method_4486(), mc.method_22683().method_4502());
                require(((class_342) mc.field_1755.method_25396().stream().filter(class_342.class::isInstance)
                        .findFirst().orElseThrow()).method_1882().equals("Entwurf bleibt erhalten"), "Jarvis draft lost on resize");
            } else if (ticks > 80) { GLFW.glfwSetWindowSize(window, 1280, 720); next(mc, new JarvisScreen(client, null), 63); return; }
        } else if (stage == 63) {
            if (ticks == 15) {
                // After toggling the voice on and asking a question, the suppressed counter must
                // rise and speech must stay uninitialised. Output is counted but never voiced.
                int suppressed = client.jarvis().speech.suppressed();
                button(mc.field_1755, "Stimme").method_25306(key(GLFW.GLFW_KEY_ENTER));
                client.jarvis().ask("Karriere XP");
                require(client.jarvis().speech.suppressed() > suppressed && !client.jarvis().speech.initialized(), "Jarvis speech escaped silent test boundary or constructed narrator");
                fps.enabled.set(true);
                boolean before = fps.isEnabled();
                // Text passed to say() that looks like an action must not toggle the module, while
                // the same command sent through ask() must.
                client.jarvis().say("ACTION: schalte FPS aus");
                require(fps.isEnabled() == before, "Generated text executed a module action");
                client.jarvis().ask("schalte FPS aus");
                require(!fps.isEnabled(), "Explicit native Jarvis command did not change module");
                int quiet = client.jarvis().speech.suppressed();
                // After "sei still", asking must not raise the counter. "Stimme an" must raise it
                // again.
                client.jarvis().ask("sei still");
                require(client.jarvis().speech.suppressed() == quiet, "Jarvis ignored temporary voice mute");
                client.jarvis().ask("Stimme an");
                require(client.jarvis().speech.suppressed() > quiet, "Explicit voice-on did not override temporary mute");
                // The second "Stimme" press restores the voice setting. The weekly review must
                // mention Runden.
                button(mc.field_1755, "Stimme").method_25306(key(GLFW.GLFW_KEY_ENTER));
                client.jarvis().ask("Wochenbericht");
                require(client.jarvis().lines().getLast().text().contains("Runden"), "Jarvis weekly review lacked owned round history");
            } else if (ticks > 80) { GLFW.glfwSetWindowSize(window, 854, 480); next(mc, new ModuleSettingsScreen(client, client.jarvis(), null), 64); return; }
        } else if (stage == 64 && ticks > 80) {
            // Clearing the friend session must drop the own role and remove the marker from the
            // player-list name.
            client.friends().session().clear();
            require(client.roles().own().isEmpty() && !mc.field_1705.method_1750().method_1918(rolePlayer).getString().contains("⚙"), "Revoked role remained on actual Tab output");
            client.jarvis().clear();
            client.jarvis().ask("Meine Rolle");
            next(mc, new JarvisScreen(client, null), 65);
            return;
        } else if (stage == 65 && ticks > 80) { client.wardrobe().allOff(); next(mc, new WardrobeScreen(client, null), 66); return; }
        else if (stage == 66) {
            // The wardrobe search is filled at tick 15; the button is checked at tick 22.
            if (ticks == 15) firstEdit(mc.field_1755).method_1852("Rollen-Cape");
            // Without a confirmed role, the role cape button's field_22763 flag must be false.
            if (ticks == 22) { require(!button(mc.field_1755, "Rollen-Cape").field_22763, "Unconfirmed role cape was selectable"); }
            else if (ticks > 80) { staffFixture(mc, client, "ascend"); GLFW.glfwSetWindowSize(window, 1280, 720); next(mc, new WardrobeScreen(client, null), 67); return; }
        } else if (stage == 67) {
            if (ticks == 15) firstEdit(mc.field_1755).method_1852("Rollen-Cape");
            if (ticks == 22) {
                class_4185 cape = button(mc.field_1755, "Rollen-Cape");
                // With the role confirmed, the flag must be true. Equipping the cape must produce
                // a role cape model ending in "@ascend". Four rotate presses run before that
                // check.
                require(cape.field_22763, "Confirmed role cape stayed locked");
                cape.method_25306(key(GLFW.GLFW_KEY_ENTER));
                for (int i = 0; i < 4; i++) button(mc.field_1755, "Ansicht drehen").method_25306(key(GLFW.GLFW_KEY_ENTER));
                require(client.wardrobe().roleCapeModel().endsWith("@ascend"), "Wardrobe did not equip confirmed role");
            } else if (ticks > 80) { require(CosmeticLayer.failures() == 0, "Role cape texture or mesh failed"); GLFW.glfwSetWindowSize(window, 854, 480); next(mc, new StaffScreen(client, null), 68); return; }
        } else if (stage == 68 && ticks > 80) {
            // Filling in a warning and reviewing it must enable "Änderung absenden" while the
            // staff client stays idle, so no request is sent.
            button(mc.field_1755, "Spieler verwarnen").method_25306(key(GLFW.GLFW_KEY_ENTER));
            java.util.List<class_342> edits = mc.field_1755.method_25396().stream()
                    .filter(class_342.class::isInstance).map(class_342.class::cast).toList();
            edits.get(0).method_1852("NativeBuddy");
            edits.get(1).method_1852("Nur lokale Vorschau");
            button(mc.field_1755, "Änderung prüfen").method_25306(key(GLFW.GLFW_KEY_ENTER));
            require(button(mc.field_1755, "Änderung absenden").field_22763 && !client.staff().busy(), "Staff preview started a request");
            stage = 69; ticks = 0; captured = false;
            return;
        } else if (stage == 69 && ticks > 80) {
            // Revoking the session must clear the role cape model and remove it from the rendered
            // appearance.
            client.friends().session().clear();
            require(client.wardrobe().roleCapeModel().isEmpty(), "Revoked role cape remained active");
            require(client.wardrobe().appearance().models().stream().noneMatch(m -> m.model().contains("Rollen-Cape")),
                    "Revoked cape still rendered");
            stage = 70; ticks = 0; captured = false;
            return;
        } else if (stage == 70 && ticks == 15) {
            // After revocation, the staff screen must no longer offer the pending confirmation.
            require(mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                    .noneMatch(b -> b.method_25369().getString().equals("Änderung absenden")), "Revoked session kept a pending staff confirmation");
        } else if (stage == 70 && ticks > 80) { staffFixture(mc, client, "tester"); next(mc, new StaffScreen(client, null), 71); return; }
        else if (stage == 71 && ticks > 80) {
            // A tester role must be able to open the report screen, and its preview must enable
            // "Bericht senden" without starting an upload.
            button(mc.field_1755, "Tester-Meldung").method_25306(key(GLFW.GLFW_KEY_ENTER));
            require(mc.field_1755 instanceof TesterScreen, "Tester role could not open report");
            firstEdit(mc.field_1755).method_1852("Synthetische Meldung aus der stillen UI-Prüfung");
            button(mc.field_1755, "Vorschau öffnen").method_25306(key(GLFW.GLFW_KEY_ENTER));
            require(button(mc.field_1755, "Bericht senden").field_22763 && !client.staff().busy(), "Report preview started an upload");
            stage = 72; ticks = 0; captured = false;
            return;
        } else if (stage == 72 && ticks > 80) {
            // Saving the ZIP must create a .zip file in ascend-reports. Pressing send must still
            // leave the staff client idle.
            button(mc.field_1755, "ZIP speichern").method_25306(key(GLFW.GLFW_KEY_ENTER));
            Path output = mc.field_1697.toPath().resolve("ascend-reports");
            try (Stream<Path> files = Files.list(output)) {
                require(files.anyMatch(p -> p.getFileName().toString().endsWith(".zip")), "Local report ZIP missing");
            } catch (IOException failure) { throw new IllegalStateException(failure); }
            button(mc.field_1755, "Bericht senden").method_25306(key(GLFW.GLFW_KEY_ENTER));
            require(!client.staff().busy(), "Native test started a report upload");
            client.friends().session().clear(); stage = 73; ticks = 0; captured = false;
            return;
        } else if (stage == 73 && ticks == 15) {
            // After the session is cleared, the report screen must drop its send button.
            require(mc.field_1755 instanceof TesterScreen && mc.field_1755.method_25396().stream()
                    .filter(class_4185.class::isInstance).map(class_4185.class::cast)
                    .noneMatch(b -> b.method_25369().getString().equals("Bericht senden")), "Revocation retained report preview");
        } else if (stage == 73 && ticks > 80) { staffFixture(mc, client, "mod"); next(mc, new TesterScreen(client, null, true, ""), 74); return; }
        else if (stage == 74 && ticks == 15) {
            // The beta check must not make the staff client busy.
            button(mc.field_1755, "Beta prüfen").method_25306(key(GLFW.GLFW_KEY_ENTER));
            require(!client.staff().busy(), "Native test queried the public release feed");
        } else if (stage == 74 && ticks > 80) { staffFixture(mc, client, "tester"); next(mc, new TesterScreen(client, null, false, "Synthetischer Bericht mit Anhängen"), 75); return; }
        else if (stage == 75 && ticks > 80) {
            Path screenshots = mc.field_1697.toPath().resolve("screenshots");
            try {
                Path fixture = screenshots.resolve("tester-attachment-fixture.png");
                // The stage-11 world screenshot is copied as the attachment fixture and its
                // modification time set to now. The logged error carries a private marker message
                // that verifyReportAttachments requires to be filtered out.
                Files.copy(screenshots.resolve("ascend-port-cosmetics-world.png"), fixture, StandardCopyOption.REPLACE_EXISTING);
                Files.setLastModifiedTime(fixture, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis()));
            } catch (IOException failure) { throw new IllegalStateException(failure); }
            AscendClient.LOG.error("Synthetischer Log-Fixture", new IllegalStateException("ascend-private-log-fixture"));
            button(mc.field_1755, "Sitzungslog · aus").method_25306(key(GLFW.GLFW_KEY_ENTER));
            button(mc.field_1755, "F2-Screenshot wählen").method_25306(key(GLFW.GLFW_KEY_ENTER));
            // After the session log is switched and the screenshot chosen, "Ins ZIP übernehmen"
            // must become available.
            require(button(mc.field_1755, "Ins ZIP übernehmen").field_22763, "F2 preview could not decode the native image");
            stage = 76; ticks = 0; captured = false;
            return;
        } else if (stage == 76 && ticks > 80) {
            button(mc.field_1755, "Ins ZIP übernehmen").method_25306(key(GLFW.GLFW_KEY_ENTER));
            // Once the image is taken in, "Screenshot entfernen" must be available.
            require(button(mc.field_1755, "Screenshot entfernen").field_22763, "Explicit screenshot selection did not persist");
            button(mc.field_1755, "Vorschau öffnen").method_25306(key(GLFW.GLFW_KEY_ENTER));
            stage = 77; ticks = 0; captured = false;
            return;
        } else if (stage == 77 && ticks > 80) {
            // "→" is pressed until "ZIP speichern" becomes available, at most 24 times, and the
            // check after the loop fails if it never does.
            for (int i = 0; i < 24 && !button(mc.field_1755, "ZIP speichern").field_22763; i++)
                button(mc.field_1755, "→").method_25306(key(GLFW.GLFW_KEY_ENTER));
            require(button(mc.field_1755, "ZIP speichern").field_22763, "Reviewed attachment export stayed disabled");
            button(mc.field_1755, "ZIP speichern").method_25306(key(GLFW.GLFW_KEY_ENTER));
            // The saved ZIP is checked for the exact image bytes and for filtered diagnostics. The
            // attachment is then removed and chosen again before the role is revoked.
            verifyReportAttachments(mc);
            button(mc.field_1755, "Bearbeiten").method_25306(key(GLFW.GLFW_KEY_ENTER));
            button(mc.field_1755, "Screenshot entfernen").method_25306(key(GLFW.GLFW_KEY_ENTER));
            button(mc.field_1755, "F2-Screenshot wählen").method_25306(key(GLFW.GLFW_KEY_ENTER));
            client.friends().session().clear(); stage = 78; ticks = 0; captured = false;
            return;
        } else if (stage == 78 && ticks == 15) {
            // After revocation, the screenshot picker must be gone.
            require(mc.field_1755 instanceof TesterScreen && mc.field_1755.method_25396().stream()
                    .filter(class_4185.class::isInstance).map(class_4185.class::cast)
                    .noneMatch(b -> b.method_25369().getString().equals("F2-Screenshot wählen")), "Role loss kept screenshot access");
        }

        // On every tick from stage 42 to 78, each widget of the current screen must lie fully
        // inside the screen, at both window sizes.
        if (stage >= 42 && stage <= 78) {
            for (class_364 child : mc.field_1755.method_25396()) if (child instanceof class_339 widget) {
                require(widget.method_46426() >= 0 && widget.method_46427() >= 0
                        && widget.method_55442() <= mc.field_1755.field_22789
                        && widget.method_55443() <= mc.field_1755.field_22790, "Friend/private widget outside small/large viewport");
            }
        }

        // Capture waits for stage 1 until after the search check at tick 22, for stage 3 until
        // after the second drag at tick 43, and for stage 11 until after the world checks at tick
        // 145. Other stages capture after tick 35. The image is taken on the first call with ticks
        // above the limit, for example tick 36.
        int captureAt = stage == 1 ? 40 : stage == 3 ? 65 : stage == 11 ? 150 : 35;
        // Stage 0 never captures, and captured limits each stage to one image.
        if (stage > 0 && ticks > captureAt && !captured) {
            captured = true;
            String filename = switch (stage) {
                case 1 -> "ascend-port-menu.png";
                case 2 -> "ascend-port-settings.png";
                case 3 -> "ascend-port-editor.png";
                case 4 -> "ascend-port-editor-list.png";
                case 5 -> "ascend-port-hud.png";
                case 6 -> "ascend-port-menu-small.png";
                case 7 -> "ascend-port-wardrobe.png";
                case 8 -> "ascend-port-wardrobe-small.png";
                case 9 -> "ascend-port-outfits.png";
                case 10 -> "ascend-port-emotes.png";
                case 11 -> "ascend-port-cosmetics-world.png";
                case 12 -> "ascend-port-cape-world.png";
                case 13 -> "ascend-port-ascy.png";
                case 14 -> "ascend-port-ascy-unlocks.png";
                case 15 -> "ascend-port-peer.png";
                case 16 -> "ascend-port-peer-hidden.png";
                case 17 -> "ascend-port-ascy-small.png";
                case 18 -> "ascend-port-shop-small.png";
                case 19 -> "ascend-port-shop-world.png";
                case 20 -> "ascend-port-shop-locked.png";
                case 21 -> "ascend-port-weather.png";
                case 22 -> "ascend-port-wheel.png";
                case 23 -> "ascend-port-weather-small.png";
                case 24 -> "ascend-port-wheel-small.png";
                case 25 -> "ascend-port-ascy-daily-small.png";
                case 26 -> "ascend-port-ascy-journal-small.png";
                case 27 -> "ascend-port-weather-effects.png";
                case 28 -> "ascend-port-arcade-small.png";
                case 29 -> "ascend-port-rain.png";
                case 30 -> "ascend-port-bridge.png";
                case 31 -> "ascend-port-bedguard.png";
                case 32 -> "ascend-port-jump-small.png";
                case 33 -> "ascend-port-puzzle-small.png";
                case 34 -> "ascend-port-puzzle-solved.png";
                case 35 -> "ascend-port-story-small.png";
                case 36 -> "ascend-port-april.png";
                case 37 -> "ascend-port-credits.png";
                case 38 -> "ascend-port-seals-small.png";
                case 39 -> "ascend-port-history-small.png";
                case 40 -> "ascend-port-matrix-small.png";
                case 41 -> "ascend-port-coffee-small.png";
                case 42 -> "ascend-port-friends-small.png";
                case 43 -> "ascend-port-friends-rank-small.png";
                case 44 -> "ascend-port-friends-rank.png";
                case 45 -> "ascend-port-friends-mobile-small.png";
                case 46 -> "ascend-port-friends-account-small.png";
                case 47 -> "ascend-port-private-small.png";
                case 48 -> "ascend-port-private-rounds.png";
                case 49 -> "ascend-port-private-notes-small.png";
                case 50 -> "ascend-port-private-note-small.png";
                case 51 -> "ascend-port-private-off-small.png";
                case 52 -> "ascend-port-ranked-small.png";
                case 53 -> "ascend-port-ranked-history.png";
                case 54 -> "ascend-port-ranked-parts-small.png";
                case 55 -> "ascend-port-ranked-missions-small.png";
                case 56 -> "ascend-port-career-small.png";
                case 57 -> "ascend-port-ranked-league.png";
                case 58 -> "ascend-port-roles.png";
                case 59 -> "ascend-port-roles-small.png";
                case 60 -> "ascend-port-lobby-small.png";
                case 61 -> "ascend-port-lobby.png";
                case 62 -> "ascend-port-jarvis-small.png";
                case 63 -> "ascend-port-jarvis.png";
                case 64 -> "ascend-port-jarvis-settings-small.png";
                case 65 -> "ascend-port-roles-off-small.png";
                case 66 -> "ascend-port-role-cape-locked-small.png";
                case 67 -> "ascend-port-role-cape.png";
                case 68 -> "ascend-port-staff-small.png";
                case 69 -> "ascend-port-staff-review-small.png";
                case 70 -> "ascend-port-staff-revoked-small.png";
                case 71 -> "ascend-port-tester-small.png";
                case 72 -> "ascend-port-tester-review-small.png";
                case 73 -> "ascend-port-tester-revoked-small.png";
                case 74 -> "ascend-port-tester-beta-small.png";
                case 75 -> "ascend-port-tester-attachments-small.png";
                case 76 -> "ascend-port-tester-image-small.png";
                case 77 -> "ascend-port-tester-log-small.png";
                default -> "ascend-port-tester-attachments-revoked-small.png";
            };
            // Writes the image under the game directory's screenshots folder and logs the returned
            // message. Stage 75 later copies the stage-11 image from there.
            class_318.method_22690(mc.field_1697, filename, mc.method_1522(), 1,
                    c -> AscendClient.LOG.info("Ascend smoke screenshot: {}", c.getString()));
        }
        // Stage 78 waits until MatchSmokeTest.tick returns true, then restores everything on one
        // call.
        if (stage == 78 && ticks > 80) {
            if (!MatchSmokeTest.tick(mc, client)) return;
            // Only persistent settings present in the snapshot are restored, followed by the
            // module's enabled flag.
            integrationSettings.forEach((module, saved) -> {
                for (Setting<?> setting : module.settings()) if (setting.persists() && saved.has(setting.id))
                    setting.fromJson(saved.get(setting.id));
                module.enabled.set(saved.get("enabled").getAsBoolean());
            });
            client.progression().share.set(originalRankShare);
            peerActor.method_31472();
            client.sync().show.set(originalShow);
            client.preferences().palette.set(originalPalette);
            client.preferences().themeMode.set(originalThemeMode);
            client.friends().enabled.set(originalFriends);
            client.friends().shareArcade.set(originalArcadeSharing);
            client.friends().shareStatus.set(originalStatusSharing);
            client.friends().notices.set(originalNotices);
            client.friends().invalidate();
            mc.field_1690.field_1894.method_23481(false);
            client.emotes().stopPlayback();
            mc.field_1690.method_31043(class_5498.field_26664);
            mc.method_1577().method_4910(originalTutorial);
            mc.field_1690.field_1837 = oldPause;
            mc.field_1690.method_42503().method_41748(oldDistance);
            mc.field_1690.method_42510().method_41748(oldSimulation);
            // Layout, scale and module flags are restored inside one config batch.
            client.config().batch(() -> {
                fps.layout.fromJson(originalPosition); fps.scale.set(originalScale);
                oldHud.forEach((module, on) -> module.enabled.set(on));
            });
            try { client.wardrobe().apply(originalOutfit); }
            catch (IOException e) { throw new IllegalStateException(e); }
            // Files are written back last, so the snapshot bytes are the final content this method
            // leaves at each saved path. A null snapshot deletes a file the run created.
            for (Map.Entry<Path, byte[]> entry : originalProgress.entrySet()) {
                try {
                    if (entry.getValue() == null) Files.deleteIfExists(entry.getKey());
                    else Files.write(entry.getKey(), entry.getValue());
                } catch (IOException e) { throw new IllegalStateException(e); }
            }
            // Success marker in the log, listing what was covered. It also reports the
            // ascend.quiet.AL10 property, or "not loaded" when unset.
            AscendClient.LOG.info("ASCEND_SMOKE_TEST_OK: hidden/unfocused window, title-button, keyboard/search, typed settings, HUD drag/reset/scale/list, wardrobe/outfits/emotes/player preview and actual flat-world cosmetics/trail/footprints, Ascy care/unlocks and remote peer/show-off isolation, shop collection/equipment/expiry, Ascy emote props, weather opt-in and shared wheel, four arcade games/results, puzzle/resize/solve, story choices/April/credits, complete daily evidence, friends/add/weekly/mobile inbox/account-code isolation, private rounds/Ascy/notes/goal/grant/opt-out, Ranked/pause/goal/history/missions/league/career-XP/private-RP/sharing, roles/real-Tab/revocation/zero-Elo-floor, lobby/cache/Ranked-sampling, Jarvis/console/facts/commands/voice-suppression/no-AI-actions, role-cape/equip/revocation, staff/confirmation/revocation, tester/report/zip/revocation/beta-offline, tester/log/image/attachment-revocation; 1280x720 and 854x480; audio hook={}", System.getProperty("ascend.quiet.AL10", "not loaded"));
            // Later calls go to ReplaySmokeTest, which is checked before the timeout in tick().
            replayPhase = true;
        }
    }

    /**
     * Checks the newest report ZIP under ascend-reports that contains screenshot.png. Other ZIPs
     * are skipped, and if none has an image the run fails.
     */
    private static void verifyReportAttachments(class_310 mc) {
        java.nio.file.Path game = mc.field_1697.toPath();
        try (Stream<java.nio.file.Path> files = Files.list(game.resolve("ascend-reports"))) {
            // ZIPs are visited newest first by modification time. The first one containing
            // screenshot.png decides the result and ends the method.
            for (java.nio.file.Path file : files.filter(p -> p.getFileName().toString().endsWith(".zip"))
                    .sorted(java.util.Comparator.comparingLong((java.nio.file.Path p) -> p.toFile().lastModified()).reversed())
                    .toList()) {
                try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file.toFile())) {
                    java.util.zip.ZipEntry picture = zip.getEntry("screenshot.png");
                    if (picture == null) continue;
                    // The ZIP image must match the fixture copied at stage 75 byte for byte.
                    byte[] expected = Files.readAllBytes(game.resolve("screenshots/tester-attachment-fixture.png"));
                    require(java.util.Arrays.equals(expected, zip.getInputStream(picture).readAllBytes()), "ZIP image differed from screenshot preview");
                    String report = new String(zip.getInputStream(zip.getEntry("problemmeldung.txt")).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                    // The report text must include the filtered log header, the exception class
                    // and a stack frame from tick(), but not the private marker message logged at
                    // stage 75.
                    require(report.contains("Gefiltertes Sitzungslog") && report.contains("java.lang.IllegalStateException")
                            && report.contains("de.dranetor.modern.SmokeTest.tick") && !report.contains("ascend-private-log-fixture"),
                            "ZIP contained wrong or unfiltered diagnostics");
                }
                return;
            }
        } catch (IOException failure) { throw new IllegalStateException(failure); }
        // Reached only when no ZIP in the folder contains a screenshot.
        throw new IllegalStateException("ZIP with reviewed attachments missing");
    }

    /**
     * First text field of the screen; throws NoSuchElementException if there is none.
     */
    private static class_342 firstEdit(class_437 screen) {
        return screen.method_25396().stream().filter(class_342.class::isInstance)
                .map(class_342.class::cast).findFirst().orElseThrow();
    }

    /**
     * Binds a role to the current connection by scoping the session to the private owner, ":true:"
     * and the sync account key before accepting a friend fixture that carries the role.
     */
    private static void staffFixture(class_310 mc, AscendClient client, String role) {
        FriendsConnection friends = client.friends();
        FriendSession session = friends.session();
        JsonObject response = friendFixture(); response.addProperty("role", role);
        session.scope(friends.privateOwner() + ":true:" + client.sync().accountKey(mc));
        session.accept(session.epoch(), response, friends.book().requested(), System.nanoTime());
        // The confirmed role must equal the requested one. Otherwise the later role checks would
        // test nothing.
        require(friends.confirmedRole().equals(role), "Synthetic role did not bind to the test connection");
    }

    /**
     * Friend response with NativeBuddy (regen 100, bridge 9), arcade scores, one open invite and
     * one badge. It is rebuilt on every call, so callers can edit their copy.
     */
    private static JsonObject friendFixture() {
        JsonObject o = JsonParser.parseString("""
                {"ok":true,"account":"NativeApp","friends":[{"name":"NativeBuddy","mutual":true,
                "online":true,"status":"Hypixel","stats":{"regen":100,"arcade_bruecke":9}}],
                "arcade":{"scores":{"regen":80,"bruecke":12},"best":{"regen":500}},
                "social":{"account":"NativeApp","invites":[{"id":"aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa",
                "name":"NativeBuddy","state":"open"}]}}""").getAsJsonObject();
        // Weekly fields are stamped with FriendSession.week for the current time, so the scores
        // count as this week's in the weekly views.
        int week = FriendSession.week(System.currentTimeMillis());
        JsonObject stats = o.getAsJsonArray("friends").get(0).getAsJsonObject().getAsJsonObject("stats");
        stats.addProperty("regenw", week); stats.addProperty("arcade_w", week);
        o.getAsJsonObject("arcade").addProperty("week", week);
        JsonArray badges = new JsonArray(); JsonObject badge = new JsonObject();
        badge.addProperty("id", "bbbbbbbb-bbbb-bbbb-bbbb-bbbbbbbbbbbb"); badges.add(badge);
        o.getAsJsonObject("social").add("badges", badges); return o;
    }

    /**
     * Private mobile view with one won round that started 10 minutes ago, a note, a win plan and a
     * grant of count 2.
     */
    private static JsonObject privateFixture() {
        long now = System.currentTimeMillis(), start = now - 600_000L;
        JsonObject out = new JsonObject(); out.addProperty("enabled", true);
        JsonObject round = JsonParser.parseString("""
                {"seconds":600,"won":true,"kills":3,"deaths":0,"beds":1,"finals":2,"map":"NativePrivate"}""")
                .getAsJsonObject();
        // The round id is its start time, and the note below is keyed by the same value, so
        // note(id) at stage 47 finds it.
        round.addProperty("id", start);
        JsonArray rounds = new JsonArray(); rounds.add(round);
        out.add("rounds", rounds);
        JsonObject notes = new JsonObject(); JsonObject note = new JsonObject();
        note.addProperty("text", "Eigene private Notiz aus der Handy-App. Beim naechsten Rush zuerst die Bruecke sichern und dann das Team unterstuetzen.");
        notes.add(String.valueOf(start), note); out.add("notes", notes);
        JsonObject plan = new JsonObject(); plan.addProperty("kind", "wins");
        plan.addProperty("target", 3); plan.addProperty("created", now - 30_000L);
        plan.addProperty("progress", 1); out.add("plan", plan);
        JsonObject grant = new JsonObject();
        grant.addProperty("id", "cccccccc-cccc-cccc-cccc-cccccccccccc");
        grant.addProperty("count", 2); out.add("grant", grant); return out;
    }

    /**
     * Account record passed to heartbeat(): the configured server, the dashless player UUID and
     * the player name.
     */
    private static CosmeticSync.Account friendAccount(class_310 mc, AscendClient client) {
        return new CosmeticSync.Account(client.sync().server.get(),
                mc.method_1548().method_44717().toString().replace("-", ""),
                "a".repeat(32), mc.method_53462().name(), null);
    }

    /**
     * Painter that draws nothing and only records what the game paints. Boxes of one specific
     * colour are collected as bridge islands. From the items, it keeps the one lowest on screen as
     * the target.
     */
    private static final class ReadGame implements ArcadeGame.Painter {
        /**
         * Defaults used when no usable item is painted: x 230, and a y of -1000 that every real
         * item beats. driveBed treats -100 or less as "no target".
         */
        float targetX = 230, targetY = -1_000;
        final java.util.List<float[]> islands = new java.util.ArrayList<>();
        boolean rain;
        @Override public void box(float x, float y, float w, float h, int c) {
            if (c == 0xFF557D47) islands.add(new float[] {x, y, w, h});
        }
        @Override public void circle(float x, float y, float r, int c) {}
        @Override public void line(float x, float y, float ex, float ey, float w, int c) {}
        @Override public void ascy(float x, float y, float scale) {}
        @Override public void text(String value, float x, float y, int color) {}
        @Override public void item(int kind, float x, float y) {
            // In rain mode, any item except kind 4 above y 250 is usable. Otherwise only kinds 10
            // to 12 inside the 0..444 by 30..270 area count.
            boolean usable = rain ? kind != 4 && y < 250
                    : kind >= 10 && kind <= 12
                    && x >= 0 && x <= 444 && y >= 30 && y <= 270;
            // The largest y wins, and targetX is offset by 8 from the item's x.
            if (usable && y > targetY) {
                targetY = y;
                targetX = x + 8f;
            }
        }
    }

    /**
     * Runs 400 steps of 0.05, which is 20 time units. Each step repaints into a fresh reader and
     * moves the pointer to the current target's x at a fixed y of 145.
     */
    private static void driveRain(ArcadeGame game) {
        for (int i = 0; i < 400; i++) {
            ReadGame read = new ReadGame();
            read.rain = true;
            game.paint(read);
            game.step(0.05f, (int) read.targetX, 145);
        }
    }

    /**
     * Restarts the bridge game, steps once so islands exist, and reads the first two painted
     * islands. It then holds space long enough to span from the left island's right edge to the
     * middle of the right one, and steps 50 more times to settle.
     */
    private static void driveBridge(AscyArcadeScreen screen) {
        ArcadeGame game = screen.game();
        game.start(42);
        game.step(.05f, 0, 0);
        ReadGame read = new ReadGame();
        game.paint(read);
        float[] left = read.islands.get(0), right = read.islands.get(1);
        // Example: left at x 20, width 60, right at x 200, width 40 gives 200 + 20 - 20 - 60 =
        // 140.
        float needed = right[0] + right[2] / 2 - left[0] - left[2];
        // The span is divided by 300/40 = 7.5 per step and rounded, with at least 1. For the
        // example, 140 / 7.5 = 18.67, which rounds to 19 frames with space held.
        int frames = Math.max(1, Math.round(needed / (300f / 40f)));
        screen.method_25404(key(GLFW.GLFW_KEY_SPACE));
        game.step(.05f, 0, 0);
        for (int i = 0; i < frames - 1; i++) game.step(.05f, 0, 0);
        screen.method_16803(key(GLFW.GLFW_KEY_SPACE));
        for (int i = 0; i < 50; i++) game.step(.05f, 0, 0);
    }

    /**
     * Runs 180 steps with the pointer at 230,145. After each step, it finds the lowest target and
     * clicks it in screen coordinates. Steps without a target are skipped.
     */
    private static void driveBed(AscyArcadeScreen screen) {
        ArcadeGame game = screen.game();
        game.start(42);
        for (int i = 0; i < 180; i++) {
            game.step(.05f, 230, 145);
            ReadGame read = new ReadGame();
            game.paint(read);
            if (read.targetY <= -100) continue;
            int width = screen.field_22789, height = screen.field_22790;
            // The game area is 460 by 290 units, scaled to fit the screen minus margins, with a
            // floor of 0.2. For a 427 by 240 screen, the scale is min(395/460, 160/290) = 0.552,
            // and the area starts at x (427 - 253.8)/2 = 86.6 and y 40.
            float scale = Math.max(0.2f, Math.min((width - 32) / 460f, (height - 80) / 290f));
            float x0 = (width - 460f * scale) / 2f, y0 = 40f;
            double x = x0 + read.targetX * scale;
            double y = y0 + (read.targetY + 8f) * scale;
            screen.method_25402(mouse(x, y, 0, 0), false);
            screen.method_25406(mouse(x, y, 0, 0));
        }
    }

    /**
     * Breadth-first search over 3x3 boards, with 0 as the blank. Boards are keyed by
     * Arrays.toString. previous maps each board to the one it came from, and tiles records the
     * cell the blank moved to. The path back from the solved board, reversed, lists the cells to
     * press in order, so it is a shortest solution. A board that is already solved gives an empty
     * array. If the goal is never reached, the backtrack finds no entry and throws
     * NullPointerException.
     */
    private static int[] solvePuzzle(int[] board) {
        String start = Arrays.toString(board), solved = "[1, 2, 3, 4, 5, 6, 7, 8, 0]";
        ArrayDeque<int[]> boards = new ArrayDeque<>();
        boards.add(board);
        java.util.HashMap<String, String> previous = new java.util.HashMap<>();
        java.util.HashMap<String, Integer> tiles = new java.util.HashMap<>();
        previous.put(start, "");
        while (!boards.isEmpty()) {
            int[] current = boards.removeFirst();
            String id = Arrays.toString(current);
            if (id.equals(solved)) break;
            int zero = 0;
            while (current[zero] != 0) zero++;
            for (int target = 0; target < 9; target++) {
                // Only cells at Manhattan distance 1 from the blank are moves. For example, with
                // the blank at 4 (the centre), the moves are 1, 3, 5 and 7.
                if (Math.abs(target / 3 - zero / 3) + Math.abs(target % 3 - zero % 3) != 1) continue;
                int[] next = current.clone();
                next[zero] = next[target];
                next[target] = 0;
                String nextId = Arrays.toString(next);
                // putIfAbsent keeps the first, shortest path to each board and stops boards from
                // being queued twice.
                if (previous.putIfAbsent(nextId, id) == null) {
                    tiles.put(nextId, target);
                    boards.add(next);
                }
            }
        }
        ArrayList<Integer> reverse = new ArrayList<>();
        String id = solved;
        while (!id.equals(start)) {
            reverse.add(tiles.get(id));
            id = previous.get(id);
        }
        Collections.reverse(reverse);
        return reverse.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Opens the given screen and starts the given stage at tick 0 with no screenshot taken.
     */
    private static void next(class_310 mc, class_437 screen, int next) {
        mc.method_1507(screen);
        stage = next; ticks = 0; captured = false;
    }

    /**
     * First button whose label starts with the prefix. Prefixes allow labels with suffixes, such
     * as food counts. Throws NoSuchElementException when none matches, which fails the run like
     * require().
     */
    private static class_4185 button(class_437 screen, String prefix) {
        return screen.method_25396().stream()
                .filter(class_4185.class::isInstance).map(class_4185.class::cast)
                .filter(b -> b.method_25369().getString().startsWith(prefix))
                .findFirst().orElseThrow();
    }

    /**
     * Key event for the given GLFW key, with 0 for the other two arguments.
     */
    private static class_11908 key(int key) { return new class_11908(key, 0, 0); }

    /**
     * Mouse event at the given position, carrying the button index and modifier bits.
     */
    private static class_11909 mouse(double x, double y, int button, int modifiers) {
        return new class_11909(x, y, new class_11910(button, modifiers));
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Screen that draws Ascy six times in a 3 by 2 grid, once for each weather category from 1 to
     * 6, using the accent colours of the current appearance. Stage 27 captures it.
     */
    private static final class WeatherProofScreen extends class_437 {
        private final AscendClient client;

        WeatherProofScreen(AscendClient client) {
            super(class_2561.method_43470("Ascy weather rendering proof"));
            this.client = client;
        }

        @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
            graphics.method_25294(0, 0, field_22789, field_22790, 0xFF0B1220);
            AscyAppearance original = client.ascy().appearance(false, false);
            String[] names = {"Sonne", "Wolken", "Nebel", "Regen", "Schnee", "Gewitter"};
            for (int category = 1; category <= 6; category++) {
                // Category c goes to column (c-1)%3 and row (c-1)/3. For example, category 4 lands
                // in column 0, row 1.
                int col = (category - 1) % 3, row = (category - 1) / 3;
                int w = field_22789 / 3, h = field_22790 / 2;
                AscyRenderer.Preview state = new AscyRenderer.Preview();
                state.field_58171 = class_1299.field_6097;
                state.field_53520 = class_1068.method_4648(field_22787.method_1548().method_44717());
                state.field_53528 = 0xFF47335E - category;
                state.field_53333 = true; state.field_53461 = true; state.field_61820 = 0x00F000F0;
                state.field_53329 = 2; state.field_53330 = 2; state.field_53331 = 1;
                // A time value that advances every 50 ms and wraps at 100000.
                state.field_53328 = System.nanoTime() / 50_000_000L % 100_000L;
                // The seventh argument selects the weather category, and only category 1 sets the
                // following flag.
                AscyDynamics visual = new AscyDynamics(0, 1, 0, 0, 1, 1, category,
                        category == 1, false, false, false, false, false, 0, -1);
                state.ascy = new AscyAppearance(3, 0, 0, 0, 0, 0, 0, 0, 0, java.util.Map.of(), 0, 100, 100, true,
                        original.accent(), original.accent2(), visual);
                graphics.method_25300(field_22793, names[category - 1], col * w + w / 2, row * h + 12, 0xFFCCE8FF);
                // The model is drawn with a size of the smaller cell side / 3.6, into the cell
                // area below the 26-pixel label band.
                graphics.method_70856(state, Math.min(w, h) / 3.6f, new org.joml.Vector3f(0, .75f, 0),
                        new org.joml.Quaternionf().rotationZ((float) Math.PI)
                                .rotateY((float) Math.toRadians(155)), null, col * w, row * h + 26,
                        (col + 1) * w, (row + 1) * h);
            }
        }
    }

    /**
     * Screen that draws only the HUD modules over a dark fill, so stage 5 captures them without
     * other UI.
     */
    private static final class HudTestScreen extends class_437 {
        private final AscendClient client;
        HudTestScreen(AscendClient client) { super(class_2561.method_43470("Ascend HUD smoke test")); this.client = client; }
        @Override public void method_25394(class_332 graphics, int mx, int my, float delta) {
            graphics.method_25294(0, 0, field_22789, field_22790, 0xFF0B1220);
            ModernHud.renderModules(graphics, client);
        }
    }
}
