/*
 * Drives a fixed sequence of client screens, one stage per call of tick, and throws
 * IllegalStateException when a check fails or a stage runs for more than 300 calls. Stage 0 checks
 * the native options and the world display, then opens the event screen. Each later stage waits
 * until more than 15 calls have passed. It then checks that every widget lies inside the screen
 * without overlapping another, saves a screenshot, and presses a button or opens the next screen.
 * The static fields stage, ticks, done and profileId carry progress between calls. Once done is
 * set, tick returns true at once on every call.
 */
package de.dranetor.modern;

import de.dranetor.client.rivalen.data.ObsType;
import de.dranetor.client.rivalen.data.RivalStore;
import de.dranetor.modern.core.HudModule;
import de.dranetor.modern.core.HudProfiles;
import de.dranetor.modern.gui.ClanScreen;
import de.dranetor.modern.gui.CurriculumScreen;
import de.dranetor.modern.gui.EventScreen;
import de.dranetor.modern.gui.LegacyImportScreen;
import de.dranetor.modern.gui.ReplayShareScreen;
import de.dranetor.modern.utility.UtilityModule;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_339;
import net.minecraft.class_4063;
import net.minecraft.class_4066;
import net.minecraft.class_4185;

import org.lwjgl.glfw.GLFW;

final class CompletionSmokeTest {
    /**
     * stage is the index of the step that tick runs next, and ticks counts the calls since the
     * last next(), so the 300-call timeout and the 15-call settle delay both apply per stage.
     */
    private static int stage, ticks;
    private static boolean done;
    /**
     * Fixed id of the rival record that stage 4 creates and stage 6 removes and saves before the
     * sharing screen opens.
     */
    private static final UUID RIVAL = UUID.fromString("98838800-1111-2222-3333-444444444444");
    /**
     * Set by profiles() at stage 10. Stage 12 requires a profile with this id to still be listed
     * after the delete dialog is cancelled.
     */
    private static String profileId;

    /**
     * ticks is incremented before the stage test, so stage 0 acts on its first call and each later
     * stage acts on the 16th call after the previous next(). The result stays false until stage 12
     * sets done.
     */
    static boolean tick(class_310 mc, AscendClient client) {
        if (done) return true;
        if (++ticks > 300) throw new IllegalStateException("Completion UI timeout " + stage);
        if (stage == 0) {
            client.training().stopRun();
            options(mc, client);
            mc.method_1507(new EventScreen(client, null));
            next();
        } else if (stage == 1 && ticks > 15) {
            // The screenshot at stage 2 records whatever screen this press leads to, and that
            // stage's check runs on the same screen.
            check(mc); shot(mc, "events"); press(mc, "Kalender"); next();
        } else if (stage == 2 && ticks > 15) {
            check(mc); shot(mc, "calendar-small"); mc.method_1507(new ClanScreen(client, null)); next();
        } else if (stage == 3 && ticks > 15) {
            check(mc); shot(mc, "clans-small");
            client.strategy().open();
            next();
        } else if (stage == 4 && ticks > 15) {
            check(mc); shot(mc, "strategy-small");
            // Seeds a rival with 4 rounds, 2 kills, 2 fireball sightings and a note, so the rival
            // list opened below has a button whose label contains TestRival.
            var r=RivalStore.get().create(RIVAL,"TestRival"); r.rounds=4; r.kills=2;
            r.seen.put(ObsType.FIREBALL.name(),2); r.notes.add("Nur lokal beobachtet; keine Vorhersage.");
            client.rivals().open(); next();
        } else if (stage == 5 && ticks > 15) {
            // Matches by substring rather than by exact label. No screenshot is taken here,
            // because stage 6 captures the screen this press opens.
            check(mc); pressContaining(mc,"TestRival"); next();
        } else if (stage == 6 && ticks > 15) {
            check(mc); shot(mc, "rival-small");
            RivalStore.get().remove(RIVAL); RivalStore.get().saveIfDirty();
            mc.method_1507(new ReplayShareScreen(client.sharing(), null));
            next();
        } else if (stage == 7 && ticks > 15) {
            check(mc); shot(mc, "sharing-small");
            // Opening the share screen without any button press must leave sharing disconnected.
            require(!client.sharing().connected(), "Opening share screen connected without a user action");
            mc.method_1507(new LegacyImportScreen(client, null));
            next();
        } else if (stage == 8 && ticks > 15) {
            check(mc); shot(mc, "import-small");
            mc.method_1507(new CurriculumScreen(client, null)); next();
        } else if (stage == 9 && ticks > 15) {
            // The button is picked because its top y coordinate is exactly 77, not by its label,
            // so a change to the curriculum layout makes orElseThrow fail here.
            check(mc); shot(mc, "curriculum-small");
            // 257 is the GLFW key code for Enter
            mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                    .filter(b -> b.method_46427() == 77).findFirst().orElseThrow()
                    .method_25306(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
            next();
        } else if (stage == 10 && ticks > 15) {
            check(mc); shot(mc, "chapter-small");
            // Runs before the profile screen opens, so the Native HUD profile already exists as a
            // row for stage 11 to select.
            profiles(mc, client);
            client.openHudProfiles(); next();
        } else if (stage == 11 && ticks > 15) {
            check(mc); shot(mc, "hud-profiles-small");
            var row = mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                    .filter(b -> b.method_25369().getString().contains("Native HUD")).findFirst().orElseThrow();
            // Selects the Native HUD row first and then presses the delete button, so the
            // confirmation shown at stage 12 concerns that profile.
            row.method_25306(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0)); press(mc, "Löschen …"); next();
        } else if (stage == 12 && ticks > 15) {
            check(mc); shot(mc, "hud-profile-confirm-small"); press(mc, "Abbrechen");
            // Pressing Abbrechen must leave the profile in the list.
            require(client.hudProfiles().rows().stream().anyMatch(r -> r.id().equals(profileId)),
                    "Cancel removed a HUD profile");
            done = true;
            AscendClient.LOG.info("ASCEND_COMPLETION_UI_TEST_OK: native option apply/release/manual-change preservation, module-off day/weather restoration; event/calendar/clan/strategy/rival/share/import/curriculum/profile screens fit small window; native HUD profile save/reload/apply and delete cancellation; share screen does not join/upload; 11 screenshots; hidden/unfocused/muted");
            return true;
        }
        return false;
    }

    /**
     * Captures the live module layout as Native HUD, stores it, then changes the fps module and
     * applies the stored profile. It passes only if a fresh capture equals the original after the
     * apply, and if a new HudProfiles over config/ascend-1.21.11 under field_1697 returns an equal
     * profile. IOException is rethrown as IllegalStateException.
     */
    private static void profiles(class_310 mc, AscendClient client) {
        try {
            var original = HudProfiles.capture("Native HUD", client.modules());
            profileId = client.hudProfiles().add(original);
            var fps = (HudModule) client.registry().get("fps");
            // fx 0.75, scale 125 and a toggled enabled flag make the live state differ from the
            // captured one, so the apply has something to undo.
            fps.layout.fx = .75f;
            fps.scale.set(125d);
            fps.enabled.toggle();
            require(client.hudProfiles().apply(profileId, client.modules(), client.config()),
                    "Actual HUD profile was not applied");
            require(original.equals(HudProfiles.capture("Native HUD", client.modules())),
                    "Actual HUD layout/options not restored from profile");
            var reloaded = new HudProfiles(mc.field_1697.toPath().resolve("config/ascend-1.21.11"));
            require(reloaded.get(profileId).equals(original), "HUD profile lost on disk reload");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Records eight native option values and the enabled flags of the utility root and ten
     * sub-modules, then enables them all. It checks that one tick applies the overrides, and that
     * disabling the root restores every captured value except a gamma changed by hand while the
     * overrides were active. It also checks that world time, rain and thunder return to their
     * earlier values. At the end it puts gamma and all the enabled flags back.
     */
    private static void options(class_310 mc, AscendClient client) {
        UtilityModule utility = client.utility();
        Double gamma = mc.field_1690.method_42473().method_41753();
        class_4063 clouds = mc.field_1690.method_42528().method_41753();
        Boolean shadows = mc.field_1690.method_42435().method_41753();
        class_4066 particles = mc.field_1690.method_42475().method_41753();
        Boolean subs = mc.field_1690.method_42443().method_41753();
        Boolean sprint = mc.field_1690.method_42450().method_41753();
        Double fov = mc.field_1690.method_42454().method_41753();
        Integer distance = mc.field_1690.method_42503().method_41753();
        LinkedHashMap<String, Boolean> initial = new LinkedHashMap<>();
        var ids = List.of("gamma","noclouds","noshadows","particles","soundsubtitles","togglesprint","staticfov","fpsboost","noweather","timechanger");
        // The LinkedHashMap keeps the ids in list order for the restore at the end.
        for (var id : ids) initial.put(id, client.registry().get(id).isEnabled());
        boolean root = utility.isEnabled();
        client.config().batch(() -> { utility.enabled.set(true); for (var id : ids) client.registry().get(id).enabled.set(true); });
        // Read before the first utility tick, so they hold the world values from before any
        // override.
        float rain = mc.field_1687.method_8430(1f), thunder=mc.field_1687.method_8478(1f); long day=mc.field_1687.method_8532();
        utility.tick(mc);
        // Expected after one tick: gamma 1, clouds field_18162, shadows off, subtitles and toggle
        // sprint on, fov option 0.
        require(mc.field_1690.method_42473().method_41753()==1 && mc.field_1690.method_42528().method_41753()==class_4063.field_18162
                && !mc.field_1690.method_42435().method_41753() && mc.field_1690.method_42443().method_41753()
                && mc.field_1690.method_42450().method_41753() && mc.field_1690.method_42454().method_41753()==0,
                "Native option override failed");
        // Gamma is set by hand to 0.75 while the overrides are active, and one tick passes before
        // the root is disabled. The tick after disabling must keep 0.75 rather than return to the
        // captured gamma.
        mc.field_1690.method_42473().method_41748(.75); utility.tick(mc); utility.enabled.set(false); utility.tick(mc);
        require(mc.field_1690.method_42473().method_41753()==.75, "Explicit manual option was not preserved");
        require(mc.field_1690.method_42528().method_41753()==clouds && mc.field_1690.method_42435().method_41753()==shadows
                && mc.field_1690.method_42475().method_41753()==particles && mc.field_1690.method_42443().method_41753()==subs
                && mc.field_1690.method_42450().method_41753()==sprint && mc.field_1690.method_42454().method_41753().equals(fov)
                && mc.field_1690.method_42503().method_41753().equals(distance), "Native options not restored");
        require(mc.field_1687.method_8532()==day && mc.field_1687.method_8430(1f)==rain && mc.field_1687.method_8478(1f)==thunder,
                "World display overrides not restored when root disabled");
        // Restores the captured gamma, because the check above leaves the manual 0.75 in place.
        mc.field_1690.method_42473().method_41748(gamma);
        // Sub-module flags are restored before the root flag, all in one config batch.
        client.config().batch(() -> { initial.forEach((id, on) -> client.registry().get(id).enabled.set(on)); utility.enabled.set(root); });
    }

    /**
     * Each widget of the current screen must lie within the screen width and height, and no two
     * widgets may overlap. Widgets that only share an edge pass: a at x 0 with width 100 and b at
     * x 100 give 0 + 100 <= 100.
     */
    private static void check(class_310 mc) {
        List<class_339> widgets = mc.field_1755.method_25396().stream().filter(class_339.class::isInstance).map(class_339.class::cast).toList();
        for (class_339 w : widgets) require(w.method_46426() >= 0 && w.method_46427() >= 0 && w.method_46426() + w.method_25368() <= mc.field_1755.field_22789
                && w.method_46427() + w.method_25364() <= mc.field_1755.field_22790, "Widget outside " + mc.field_1755.method_25440().getString() + ": " + w.method_25369().getString());
        // Each unordered pair is tested once, which gives n(n-1)/2 tests for n widgets.
        for (int i = 0; i < widgets.size(); i++) for (int j = i + 1; j < widgets.size(); j++) {
            var a = widgets.get(i); var b = widgets.get(j);
            require(a.method_46426() >= b.method_46426() + b.method_25368() || a.method_46426() + a.method_25368() <= b.method_46426()
                    || a.method_46427() >= b.method_46427() + b.method_25364() || a.method_46427() + a.method_25364() <= b.method_46427(),
                    "Overlapping widgets: " + a.method_25369().getString() + " / " + b.method_25369().getString());
        }
    }

    /**
     * Activates the first button whose label equals the text exactly by sending it an Enter key
     * event. If no button matches, orElseThrow throws NoSuchElementException.
     */
    private static void press(class_310 mc, String label) {
        class_4185 button = mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                .filter(b -> b.method_25369().getString().equals(label)).findFirst().orElseThrow();
        button.method_25306(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
    }
    private static void pressContaining(class_310 mc, String label) {
        mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                .filter(b -> b.method_25369().getString().contains(label)).findFirst().orElseThrow()
                .method_25306(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
    }
    /**
     * Resetting ticks gives each stage its own settle delay and its own timeout.
     */
    private static void next() { stage++; ticks = 0; }
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    /**
     * Requests a screenshot named ascend-completion-<name>.png under field_1697 and logs the
     * message handed to the callback.
     */
    private static void shot(class_310 mc, String name) {
        class_318.method_22690(mc.field_1697, "ascend-completion-" + name + ".png", mc.method_1522(), 1,
            c -> AscendClient.LOG.info("Completion screenshot: {}", c.getString()));
    }
}
