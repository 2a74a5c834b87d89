package de.dranetor.modern.utility;

import de.dranetor.client.core.Category;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.HudLayout;
import de.dranetor.modern.core.HudModule;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.progression.RankedEvidence;
import de.dranetor.modern.replay.ReplaySession;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1113;
import net.minecraft.class_1304;
import net.minecraft.class_1541;
import net.minecraft.class_1747;
import net.minecraft.class_1753;
import net.minecraft.class_1767;
import net.minecraft.class_1802;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2668;
import net.minecraft.class_2761;
import net.minecraft.class_2806;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3489;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_4063;
import net.minecraft.class_4066;
import net.minecraft.class_7172;

import org.lwjgl.glfw.GLFW;

/** Supplementary display and option helpers. */
public final class UtilityModule extends ModernModule {
    /**
     * Combines the feature toggles, HUD lines and vanilla option overrides. The options are
     * re-decided every tick and applied through per-option leases.
     */
    private final AscendClient client;
    /**
     * Keyed by feature id. Insertion order follows the registration order in the constructor.
     */
    private final Map<String, ModernModule> features = new LinkedHashMap<>();
    /**
     * Keyed by option identity. A lease is created the first time an option is wanted and is never
     * removed, so it is applied every tick after that.
     */
    private final Map<class_7172<?>, OptionLease<?>> leases = new IdentityHashMap<>();
    /**
     * Rebuilt from scratch each tick. An option that has a lease but no entry here is applied with
     * null.
     */
    private final Map<class_7172<?>, Object> desired = new IdentityHashMap<>();
    public final SliderSetting zoomAmount = new SliderSetting("amount", "Zoom-Faktor", 2, 8, .5, 3);
    public final SliderSetting time = new SliderSetting("time", "Tageszeit", 0, 23999, 100, 6000);
    public final SliderSetting fpsDistance = new SliderSetting("distance", "Sichtweite begrenzen", 2, 16, 1, 6);
    public final SliderSetting gamma = new SliderSetting("gamma", "Helligkeit", 0, 100, 5, 100).suffix(" %");
    public final SliderSetting healthLimit = new SliderSetting("limit", "Lebenswarnung", 2, 16, 1, 6);
    public final SliderSetting crossSize = new SliderSetting("size", "Größe", 2, 14, 1, 5);
    public final SliderSetting crossGap = new SliderSetting("gap", "Abstand", 0, 8, 1, 2);
    public final ToggleSetting crossDot = new ToggleSetting("dot", "Mittelpunkt", true);
    public final ToggleSetting ambient = new ToggleSetting("ambient", "Umgebung ausblenden", true);
    public final ToggleSetting weatherSounds = new ToggleSetting("weather", "Wetter ausblenden", true);
    private final List<HudModule> huds = new ArrayList<>();
    private final class_304 zoomKey;
    private final ServerTiming timing = new ServerTiming();
    /**
     * Compared by identity in tick to detect a world change.
     */
    private Object world;
    private long worldAt;
    private int ticks;
    /**
     * -1 means no ground was found in the scan. The HUD texts test for this.
     */
    private double fall = -1;
    private double breakSeconds = -1;
    private int wool, iron, gold, diamond, emerald, emptySlots;
    private class_1541 tnt;
    private long serverDay, serverGame;
    private boolean serverDayTicks = true;
    private boolean changedTime, changedWeather;
    /**
     * Values restored when the weather override ends. Weather packets keep updating them while the
     * override is active, so the restore uses the latest server state.
     */
    private float rain, thunder;
    private int hitTicks;
    private double lastReach = -1;
    private String armorText = "", potionText = "", packText = "", bedText = "", rateText = "", sessionText = "";
    /**
     * Null until the first sample after a world change, so the first sample records no gain.
     */
    private int[] priorResources;
    private long resourceAt;
    private int[] gains = new int[4];

    public UtilityModule(AscendClient client) {
        super("utility", "Spielhilfen & Komfort", "Weitere HUD-Anzeigen und lokale Anzeigeoptionen",
                Category.ALLGEMEIN, true);
        this.client = client;
        feature("zoom", "Zoom", Category.OPTIK).add(zoomAmount);
        feature("staticfov", "Statisches Sichtfeld", Category.OPTIK);
        feature("nohurtcam", "Ruhige Trefferkamera", Category.OPTIK);
        feature("nofireoverlay", "Feuer-Overlay ausblenden", Category.OPTIK);
        feature("nowateroverlay", "Wasser-Overlay ausblenden", Category.OPTIK);
        feature("noblockoverlay", "Block-Overlay ausblenden", Category.OPTIK);
        feature("noportaloverlay", "Portal-Overlay ausblenden", Category.OPTIK);
        feature("nopumpkin", "Kürbis-Overlay ausblenden", Category.OPTIK);
        feature("noclouds", "Wolken ausblenden", Category.OPTIK);
        feature("noshadows", "Entity-Schatten ausblenden", Category.OPTIK);
        feature("particles", "Partikel reduzieren", Category.OPTIK);
        feature("noweather", "Wetter ausblenden", Category.WELT);
        feature("timechanger", "Tageszeit ändern", Category.WELT).add(time);
        feature("gamma", "Helligkeit", Category.OPTIK).add(gamma);
        feature("togglesprint", "Sprint umschalten", Category.ALLGEMEIN);
        feature("soundsubtitles", "Geräusch-Untertitel", Category.ALLGEMEIN);
        feature("soundfilter", "Geräuschfilter", Category.ALLGEMEIN).add(ambient);
        // feature returns the module only for its own call, so further settings are attached
        // through the map.
        features.get("soundfilter").add(weatherSounds);
        feature("powersaver", "Hintergrund-Stromsparmodus", Category.LEISTUNG);
        feature("fpsboost", "Weniger Render-Details", Category.LEISTUNG).add(fpsDistance);
        feature("bettertooltips", "Haltbarkeit im Tooltip", Category.ALLGEMEIN);
        feature("lowhealth", "Lebenswarnung", Category.KAMPF).add(healthLimit);
        feature("hitmarker", "Bestätigter Treffer-Marker", Category.KAMPF);
        feature("crosshair", "Eigenes Fadenkreuz", Category.OPTIK).add(crossSize);
        features.get("crosshair").add(crossGap);
        features.get("crosshair").add(crossDot);

        var keyCategory = class_304.class_11900.method_74698(class_2960.method_60655("bwclient", "utility"));
        zoomKey = KeyBindingHelper.registerKeyBinding(new class_304("key.ascend.zoom",
                class_3675.class_307.field_1668, GLFW.GLFW_KEY_C, keyCategory));
        hud("armor", "Rüstungszustand", () -> armorText);
        hud("potions", "Effekte", () -> potionText);
        hud("resources", "Rohstoffe", () -> "Eisen " + iron + " · Gold " + gold + " · Diamant " + diamond
                + " · Smaragd " + emerald);
        hud("blockcounter", "Baublöcke", () -> "Wolle " + wool);
        hud("inventoryfull", "Inventarwarnung", () -> emptySlots == 0 ? "Inventar voll" : "");
        hud("hotbarcheck", "Hotbar-Prüfung", this::hotbar);
        hud("bowcharge", "Bogen-Spannung", this::bow);
        // The value is divided by 20 and shown as seconds, and negatives show 0. For example, 80
        // shows "TNT · 4.0 s".
        hud("tnttimer", "TNT-Zeit", () -> tnt == null ? ""
                : String.format(Locale.ROOT, "TNT · %.1f s", Math.max(0, tnt.method_6969()) / 20.0));
        hud("fallheight", "Bodenabstand", () -> fall < 0 ? "Kein geladener Boden unter dir"
                : String.format(Locale.ROOT, "Boden · %.1f Blöcke tiefer", fall));
        hud("voidwarn", "Leere-Warnung", () -> fall < 0 ? "Unter dir ist in den geladenen 64 Blöcken kein Boden" : "");
        hud("buildlimit", "Welt-Höhengrenze", () -> class_310.method_1551().field_1687 == null ? ""
                : "Weltgrenze Y " + (class_310.method_1551().field_1687.method_31600() - 1)
                + " · Server-Bauzonen können abweichen");
        hud("breaktime", "Abbau-Schätzung", () -> breakSeconds < 0 ? ""
                : String.format(Locale.ROOT, "Vanilla-Schätzung · %.2f s", breakSeconds));
        // Nanoseconds are turned into milliseconds for ReplaySession.format. The clamp keeps a
        // fresh worldAt from giving a negative span.
        hud("gametimer", "Welt-Sitzungszeit", () ->
                ReplaySession.format(Math.max(0, System.nanoTime() - worldAt) / 1_000_000));
        // A negative value from timing means no estimate yet.
        hud("servertps", "Server-TPS-Schätzung", () -> timing.value(System.nanoTime()) < 0 ? "TPS unbekannt"
                : String.format(Locale.ROOT, "TPS ≈ %.1f · aus Zeitpaketen", timing.value(System.nanoTime())));
        hud("reach", "Letzter Kontaktabstand", () -> lastReach < 0 ? ""
                : String.format(Locale.ROOT, "Abstand bei Meldung · %.2f Blöcke", lastReach));
        hud("hitaccuracy", "Zielquote", this::accuracy);
        hud("resourcerate", "Inventar-Zuwachs", () -> rateText);
        hud("packdisplay", "Ressourcenpakete", () -> packText);
        hud("bedcompass", "Bett-Kompass", () -> bedText);
        hud("sessionstats", "Runden-Zwischenstand", () -> sessionText);
        // Used heap divided by 2^20 gives MiB.
        hud("performancemonitor", "Leistungsanzeige", () -> "FPS " + class_310.method_1551().method_47599()
                + " · Heap " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1_048_576
                + " MB");
        // Registered once. The flag is checked for each tooltip, so toggling takes effect at once.
        // A stack with 250 maximum and 40 damage shows "Haltbarkeit 210 / 250".
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            if (flag("bettertooltips") && stack.method_7963())
                lines.add(class_2561.method_43470("Haltbarkeit " + (stack.method_7936() - stack.method_7919())
                        + " / " + stack.method_7936()));
        });
    }

    private ModernModule feature(String id, String name, Category category) {
        var module = client.registry().add(new ModernModule(id, name,
                "Optionale lokale Darstellung für Minecraft 1.21.11", category, false));
        features.put(id, module);
        return module;
    }

    /**
     * Every HUD yields "" without a player or while this module is off. Sources can therefore use
     * the player without a null check, as hotbar and bow do.
     */
    private void hud(String id, String name, Supplier<String> source) {
        var module = new HudModule(id, name, "Beobachtete lokale Werte", false,
                new HudLayout(.8f, .12f, 0, 0),
                () -> class_310.method_1551().field_1724 == null || !isEnabled() ? "" : source.get()) { };
        client.registry().add(module);
        huds.add(module);
    }

    /**
     * Always false with no world, during a replay, or while this module is off. "utility" checks
     * only the module itself, and unknown ids give false.
     */
    public boolean flag(String id) {
        return isEnabled() && class_310.method_1551().field_1687 != null && !ReplaySession.active()
                && (id.equals("utility") || features.containsKey(id) && features.get(id).isEnabled());
    }

    /**
     * Zoom applies only while the key is held and no screen is open. 70 at a factor of 3 gives
     * about 23.3.
     */
    public float fov(float vanilla) {
        return flag("zoom") && zoomKey.method_1434() && class_310.method_1551().field_1755 == null
                ? (float) (vanilla / zoomAmount.value()) : vanilla;
    }

    /**
     * True means the sound is filtered. Each category counts only while its sub-toggle is on.
     */
    public boolean filter(class_1113 sound) {
        return flag("soundfilter") && (ambient.on() && sound.method_4774() == class_3419.field_15256
                || weatherSounds.on() && sound.method_4774() == class_3419.field_15252);
    }

    /**
     * Packets are ignored during a replay so replayed state does not overwrite the live baseline.
     */
    public void packet(class_2596<?> packet) {
        if (packet instanceof class_2668 weather && !ReplaySession.active()) {
            if (weather.method_11491() == class_2668.field_25652) rain = Math.clamp(weather.method_11492(), 0, 1);
            if (weather.method_11491() == class_2668.field_25653) thunder = Math.clamp(weather.method_11492(), 0, 1);
            if (weather.method_11491() == class_2668.field_25647) rain = 0;
            if (weather.method_11491() == class_2668.field_25646) rain = 1;
        }
        // Stores the baseline that the time restore extrapolates from.
        if (packet instanceof class_2761 timePacket && !ReplaySession.active()) {
            timing.sample(timePacket.comp_3219(), System.nanoTime());
            serverDay = timePacket.comp_3220();
            serverGame = timePacket.comp_3219();
            serverDayTicks = timePacket.comp_3221();
        }
    }

    /**
     * Only finite distances from 0 to 64 count. The marker then lasts 8 active ticks.
     */
    public void confirmedHit(double distance) {
        if (Double.isFinite(distance) && distance >= 0 && distance <= 64) {
            lastReach = distance;
            hitTicks = 8;
        }
    }

    public void tick(class_310 mc) {
        // A new world resets session time, TPS samples, resource gains and override bookkeeping.
        // The leases are kept.
        if (world != mc.field_1687) {
            world = mc.field_1687;
            worldAt = System.nanoTime();
            timing.clear();
            changedTime = changedWeather = false;
            priorResources = null;
            gains = new int[4];
            resourceAt = System.nanoTime();
            lastReach = -1;
        }

        desired.clear();
        var active = mc.field_1687 != null && mc.field_1724 != null && !ReplaySession.active() && isEnabled();
        if (active) {
            if (flag("togglesprint")) desired.put(mc.field_1690.method_42450(), true);
            if (flag("soundsubtitles")) desired.put(mc.field_1690.method_42443(), true);
            // Several features may request the same option with the same value, so the order of
            // these puts does not matter.
            if (flag("noclouds") || flag("fpsboost"))
                desired.put(mc.field_1690.method_42528(), class_4063.field_18162);
            if (flag("noshadows") || flag("fpsboost")) desired.put(mc.field_1690.method_42435(), false);
            if (flag("particles") || flag("fpsboost"))
                desired.put(mc.field_1690.method_42475(), class_4066.field_18199);
            if (flag("staticfov")) desired.put(mc.field_1690.method_42454(), 0d);
            if (flag("gamma")) desired.put(mc.field_1690.method_42473(), gamma.value() / 100);
            // Applies only while method_1569 returns false.
            if (flag("powersaver") && !mc.method_1569()) desired.put(mc.field_1690.method_42524(), 30);
            // Takes the minimum, so the distance is never raised. For example, a current 12 with a
            // slider of 6 gives 6.
            if (flag("fpsboost")) {
                desired.put(mc.field_1690.method_42503(), Math.min(mc.field_1690.method_42503().method_41753(),
                        (int) fpsDistance.value()));
            }

            if (flag("timechanger")) {
                // The baseline is captured only on the first overriding tick, before the time is
                // overwritten.
                if (!changedTime) {
                    serverDay = mc.field_1687.method_8532();
                    serverGame = mc.field_1687.method_75260();
                }
                changedTime = true;
                mc.field_1687.method_29089(mc.field_1687.method_75260(), (long) time.value(), false);
            } else if (changedTime) {
                mc.field_1687.method_29089(mc.field_1687.method_75260(),
                        serverDay + (serverDayTicks ? Math.max(0, mc.field_1687.method_75260() - serverGame) : 0),
                        serverDayTicks);
                changedTime = false;
            }

            if (flag("noweather")) {
                // Current rain and thunder are captured once, before zeroing them, for the
                // restore.
                if (!changedWeather) {
                    rain = mc.field_1687.method_8430(1);
                    thunder = mc.field_1687.method_8478(1);
                }
                changedWeather = true;
                mc.field_1687.method_8519(0);
                mc.field_1687.method_8496(0);
            } else if (changedWeather) {
                mc.field_1687.method_8519(rain);
                mc.field_1687.method_8496(thunder);
                changedWeather = false;
            }
        }

        // Leases must exist before the apply loop so a newly wanted option is included this tick.
        for (var entry : desired.entrySet())
            leases.computeIfAbsent(entry.getKey(), this::lease);
        // Every leased option is applied, including ones no longer wanted, which get null.
        for (var entry : leases.entrySet()) apply(entry.getValue(), desired.get(entry.getKey()));
        // While inactive, only the world is restored. Hit countdown and sampling pause.
        if (!active) {
            if (mc.field_1687 != null && !ReplaySession.active()) restoreWorld(mc);
            return;
        }
        if (hitTicks > 0) hitTicks--;
        // ticks counts only active ticks. Sampling runs on ticks 0, 5, 10 and so on, and only if
        // some HUD is enabled.
        if (ticks++ % 5 != 0) return;
        var needed = false;
        for (var hud : huds) needed |= hud.isEnabled();
        if (needed) sample(mc);
    }

    @SuppressWarnings("unchecked")
    private <T> OptionLease<T> lease(class_7172<?> option) {
        var typed = (class_7172<T>) option;
        return new OptionLease<>(typed::method_41753, typed::method_41748);
    }

    @SuppressWarnings("unchecked")
    private static void apply(OptionLease lease, Object value) {
        lease.apply(value);
    }

    private void sample(class_310 mc) {
        emptySlots = 0;
        emerald = diamond = gold = iron = wool = 0;
        // Covers inventory slots 0 to 35. Wool is checked apart from the resource chain, through a
        // block tag.
        for (int i = 0; i < 36; i++) {
            var stack = mc.field_1724.method_31548().method_5438(i);
            if (stack.method_7960()) { emptySlots++; continue; }
            var n = stack.method_7947();
            var item = stack.method_7909();
            if (item == class_1802.field_8620) iron += n;
            else if (item == class_1802.field_8695) gold += n;
            else if (item == class_1802.field_8477) diamond += n;
            else if (item == class_1802.field_8687) emerald += n;
            if (item instanceof class_1747 block && block.method_7711().method_9564().method_26164(class_3481.field_15481))
                wool += n;
        }

        var armor = new ArrayList<String>();
        for (var slot : List.of(class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166)) {
            var item = mc.field_1724.method_6118(slot);
            if (!item.method_7960()) armor.add(item.method_7964().getString()
                    + (item.method_7963() ? " · " + (item.method_7936() - item.method_7919()) + "/" + item.method_7936() : ""));
        }
        armorText = String.join("\n", armor);

        var effects = new ArrayList<String>();
        // The level is shown one above the stored value. Duration ticks are converted at 50 ms
        // each, and negative durations show ∞.
        for (var effect : mc.field_1724.method_6026()) effects.add(class_2561.method_43471(effect.method_5586())
                .getString() + " " + (effect.method_5578() + 1) + " · "
                + (effect.method_5584() < 0 ? "∞" : ReplaySession.format(effect.method_5584() * 50L)));
        potionText = String.join("\n", effects);

        fall = -1;
        var foot = mc.field_1724.method_24515();
        // Scans down at most 64 blocks and stops at the first unloaded chunk; >>4 turns block
        // coordinates into chunk coordinates.
        for (int i = 1; i <= 64; i++) {
            var pos = foot.method_10087(i);
            if (mc.field_1687.method_2935().method_2857(pos.method_10263() >> 4, pos.method_10260() >> 4,
                    class_2806.field_12803, false) == null) break;
            var state = mc.field_1687.method_8320(pos);
            if (!state.method_26220(mc.field_1687, pos).method_1110()) {
                // Player Y minus the shape top. Y 70.0 over a block at 65 with top 1.0 gives 4.0.
                fall = Math.max(0, mc.field_1724.method_23318() - (pos.method_10264()
                        + state.method_26220(mc.field_1687, pos).method_1105(class_2350.class_2351.field_11052)));
                break;
            }
        }

        breakSeconds = -1;
        if (mc.field_1765 instanceof class_3965 hit && mc.field_1761 != null
                && mc.field_1761.method_2923()) {
            var pos = hit.method_17777();
            float progress = mc.field_1687.method_8320(pos).method_26165(mc.field_1724, mc.field_1687, pos);
            // Remaining fraction (1 − stage/10) divided by per-tick progress, over 20. Progress
            // 0.05 at stage 4 gives 0.6 s.
            if (progress > 0) breakSeconds = Math.max(0,
                    (1 - Math.clamp(mc.field_1761.method_51888() / 10.0, 0.0, 1.0)) / progress / 20);
        }

        tnt = null;
        // Keeps the TNT nearest by method_5739.
        for (var entity : mc.field_1687.method_18112())
            if (entity instanceof class_1541 candidate && (tnt == null
                    || mc.field_1724.method_5739(candidate) < mc.field_1724.method_5739(tnt)))
                tnt = candidate;

        var resources = new int[]{iron, gold, diamond, emerald};
        if (priorResources != null) {
            // Only increases accumulate, so spending never lowers the total. Iron 10→16→12→20
            // gives 6+0+8=14.
            for (int i = 0; i < 4; i++) gains[i] += Math.max(0, resources[i] - priorResources[i]);
        }
        priorResources = resources;
        double seconds = (System.nanoTime() - resourceAt) / 1_000_000_000d;
        // Shows a waiting text for the first 5 s. All four gains are counted, but only iron and
        // gold are shown.
        rateText = seconds < 5 ? "Inventar-Zuwachs wird gemessen" : "In " + (int) seconds + " s: +" + gains[0]
                + " Eisen · +" + gains[1]
                + " Gold · Käufe/Truhen beeinflussen die Werte";
        // After 60 s the window and gains start over.
        if (seconds > 60) {
            resourceAt = System.nanoTime();
            gains = new int[4];
        }

        packText = String.join(", ", mc.method_1520().method_29210());
        var r = client.bedwars().detector().current();
        sessionText = r == null ? "" : r.kills + " K · " + r.finals + " FK · " + r.beds + " Betten · "
                + r.deaths + " Tode";
        // Skipped while the bed compass is off. bedText then keeps its last value.
        if (client.registry().get("bedcompass").isEnabled()) bedText = bed(mc);
    }

    private String bed(class_310 mc) {
        var own = mc.field_1724.method_5781();
        if (own == null) return "Eigenes Team unbekannt";
        var team = RankedEvidence.prefix(own.method_1144().getString());
        // Maps the team prefix letter to a bed color. Other letters give the unknown text.
        var color = switch (team) {
            case 'R' -> class_1767.field_7964; case 'B' -> class_1767.field_7966; case 'G' -> class_1767.field_7961;
            case 'Y' -> class_1767.field_7947; case 'A' -> class_1767.field_7955; case 'W' -> class_1767.field_7952;
            case 'P' -> class_1767.field_7954; case 'S' -> class_1767.field_7944; default -> null;
        };
        if (color == null) return "Bettfarbe unbekannt";
        class_2338 best = null;
        double distance = Double.MAX_VALUE;
        var center = mc.field_1724.method_31476();
        // Scans the 7×7 chunks around the player's chunk, skipping unloaded ones.
        for (int x = center.field_9181 - 3; x <= center.field_9181 + 3; x++)
            for (int z = center.field_9180 - 3; z <= center.field_9180 + 3; z++) {
                var chunk = mc.field_1687.method_2935().method_2857(x, z, class_2806.field_12803, false);
                if (chunk == null) continue;
                for (var pos : chunk.method_12021()) {
                    var state = chunk.method_8320(pos);
                    if (state.method_26204() instanceof class_2244 bed && bed.method_9487() == color) {
                        // d is squared, which is why the result is square-rooted for display.
                        double d = pos.method_19770(mc.field_1724.method_73189());
                        if (d < distance) { best = pos; distance = d; }
                    }
                }
            }
        if (best == null) return "Kein passendes Bett in geladenen Chunks";
        // Bearing to the bed minus the player yaw, normalized before the ±30° zone that decides
        // left, right or ahead.
        double angle = Math.toDegrees(Math.atan2(-(best.method_10263() - mc.field_1724.method_23317()),
                best.method_10260() - mc.field_1724.method_23321())) - mc.field_1724.method_36454();
        angle = class_3532.method_15393((float) angle);
        return String.format(Locale.ROOT, "Geladenes Bett · %.0f m · %s", Math.sqrt(distance),
                angle > 30 ? "rechts" : angle < -30 ? "links" : "vorne");
    }

    private String hotbar() {
        var p = class_310.method_1551().field_1724;
        boolean sword = false, blocks = false, tool = false;
        // Checks only hotbar slots 0 to 8.
        for (int i = 0; i < 9; i++) {
            var stack = p.method_31548().method_5438(i);
            sword |= stack.method_31573(class_3489.field_42611);
            blocks |= stack.method_7909() instanceof class_1747;
            tool |= stack.method_31573(class_3489.field_42614);
        }
        return (sword ? "Schwert ✓" : "Schwert fehlt") + " · " + (blocks ? "Blöcke ✓" : "Baublöcke fehlen")
                + " · " + (tool ? "Spitzhacke ✓" : "Spitzhacke fehlt");
    }

    private String bow() {
        var p = class_310.method_1551().field_1724;
        // Charge comes from the use ticks, capped at 100 %.
        return p.method_6115() && p.method_6030().method_7909() == class_1802.field_8102
                ? "Bogen · " + Math.min(100, Math.round(class_1753.method_7722(
                p.method_6048()) * 100)) + " %" : "";
    }

    private String accuracy() {
        var r = client.bedwars().detector().current();
        // The zero-click guard avoids a division by zero. 40 clicks with 10 misses gives 75 %.
        return r == null || r.clicks == 0 ? "Zielquote unbekannt"
                : String.format(Locale.ROOT, "Zielquote %.0f %% · bestätigte Treffer %d",
                (r.clicks - r.misses) * 100d / r.clicks, r.hitsGiven);
    }

    public void overlay(class_332 graphics) {
        var mc = class_310.method_1551();
        // Nothing is drawn without a player, with field_1842 set, with a screen open, or during a
        // replay.
        if (mc.field_1724 == null || mc.field_1690.field_1842 || mc.field_1755 != null
                || ReplaySession.active()) return;
        int w = mc.method_22683().method_4486(), h = mc.method_22683().method_4502();
        if (flag("lowhealth") && mc.field_1724.method_6032() <= healthLimit.value()) {
            // A 3-pixel red border on all four edges, at alpha 90.
            int c = MenuTheme.alpha(0xFFFF5555, 90);
            graphics.method_25294(0, 0, w, 3, c); graphics.method_25294(0, h - 3, w, h, c);
            graphics.method_25294(0, 0, 3, h, c); graphics.method_25294(w - 3, 0, w, h, c);
        }
        if (flag("hitmarker") && hitTicks > 0) {
            int x = w / 2, y = h / 2, c = 0xFFFFFFFF;
            // Four 3×1 ticks, 3 to 6 pixels out from the center.
            graphics.method_25294(x - 6, y - 6, x - 3, y - 5, c); graphics.method_25294(x + 3, y - 6, x + 6, y - 5, c);
            graphics.method_25294(x - 6, y + 5, x - 3, y + 6, c); graphics.method_25294(x + 3, y + 5, x + 6, y + 6, c);
        }
    }

    public void crosshair(class_332 graphics) {
        int x = class_310.method_1551().method_22683().method_4486() / 2, y = class_310.method_1551().method_22683().method_4502() / 2;
        int s = (int) crossSize.value(), gap = (int) crossGap.value(), c = MenuTheme.TEXT;
        // The +1 offsets keep the arms symmetric about the 1-pixel center. With x=100, s=5 and
        // gap=2, the arms span 93–98 and 103–108.
        graphics.method_25294(x - s - gap, y, x - gap, y + 1, c); graphics.method_25294(x + gap + 1, y, x + gap + s + 1, y + 1, c);
        graphics.method_25294(x, y - s - gap, x + 1, y - gap, c); graphics.method_25294(x, y + gap + 1, x + 1, y + gap + s + 1, c);
        if (crossDot.on()) graphics.method_25294(x, y, x + 1, y + 1, c);
    }

    private void restoreWorld(class_310 mc) {
        // Same extrapolation as in tick, used when the module stops being active.
        if (changedTime) {
            mc.field_1687.method_29089(mc.field_1687.method_75260(), serverDay
                    + (serverDayTicks ? Math.max(0, mc.field_1687.method_75260() - serverGame) : 0), serverDayTicks);
            changedTime = false;
        }
        if (changedWeather) {
            mc.field_1687.method_8519(rain);
            mc.field_1687.method_8496(thunder);
            changedWeather = false;
        }
    }

    public void close() {
        // Every lease ever created is released. The world is restored only if it is still the one
        // tracked in tick.
        leases.values().forEach(OptionLease::release);
        var mc = class_310.method_1551();
        if (mc.field_1687 == world && mc.field_1687 != null && !ReplaySession.active()) restoreWorld(mc);
    }
}
