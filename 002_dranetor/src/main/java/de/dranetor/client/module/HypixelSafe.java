package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** While switched on, pauses the grey-area modules on Hypixel unless the
 *  player allowed them there, and turns them back on outside Hypixel.
 *  Modules Hypixel forbids are always turned off on Hypixel, whether this
 *  module is on or not. Off by default. */
public final class HypixelSafe extends Module {
    /** Grey-area modules the player allowed on Hypixel, comma-separated. */
    static final TextSetting ALLOWED = (TextSetting) new TextSetting("hypixelAllowed", "Selbst erlaubt", "").maxLength(400).hidden();
    /** The master switch, off by default. Turning it off resumes everything
     *  that was paused. */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledStateV2", "Aktiv", false).hidden();
    static final BoolSetting NOTIFY = new BoolSetting("notify", "Meldung im Chat", true);
    /** What this module paused and therefore also resumes, comma-separated,
     *  so it survives a client restart. */
    static final TextSetting PAUSED = (TextSetting) new TextSetting("paused", "Pausiert", "").maxLength(400).hidden();
    /**
     * True only when the previous check found Hypixel with the switch on. The next check that
     * finds either one false then runs a single resume.
     */
    private boolean wasOnHypixel;

    public HypixelSafe() {
        super("hypixelsafe", "Hypixel-Regeln", "Pausiert Grauzonen-Module auf Hypixel, wenn du es einschaltest.", Category.CLIENT);
    }

    @Override public String icon() { return "shield"; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override public void init() {
        // the master switch is the module itself: off means disabled too, and
        // turning it off lets go of everything already paused
        bindEnabled(ON::get, v -> { ON.set(v); if (!v) resume(); });
        // status list of the grey-area modules
        add(new InfoSetting("list", "Auf Hypixel pausiert", HypixelSafe::listLines).boxed());
        add(NOTIFY.desc("Chat-Hinweis, wenn Module pausiert oder fortgesetzt werden"));
        add(PAUSED);
        add(ALLOWED);
        SafeEvents.register(this);
    }

    /** The grey-area list, shared with ServerGuard. */
    static final List<String> GRAY = ServerGuard.YELLOW;

    /**
     * Reread from ALLOWED on every call. Null reads as empty, blank entries and surrounding spaces
     * are dropped, duplicates collapse, and first-seen order is kept.
     */
    private static Set<String> allowed() {
        Set<String> out = new LinkedHashSet<>();
        for (String s : (ALLOWED.get() == null ? "" : ALLOWED.get()).split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /** True when the module is holding the grey-area list back. */
    public static boolean pausing() { return ON.on(); }

    /** Did the player expressly allow this exact module on Hypixel? */
    public static boolean allowedByPlayer(String id) { return allowed().contains(id); }

    /** Records whether the player allows a grey-area module on Hypixel.
     *  Ids outside the grey-area list are ignored. */
    public static void playerChoice(String id, boolean on) {
        // Only grey-list ids are ever stored, so forbidden ids can never end up allowed.
        if (!GRAY.contains(id)) return;
        Set<String> a = allowed();
        // Saves only when the set really changed, so allowing an id already listed writes nothing.
        // The set is rebuilt as "a,b" without a trailing comma.
        if (on ? a.add(id) : a.remove(id)) {
            StringBuilder sb = new StringBuilder();
            for (String x : a) sb.append(sb.length() == 0 ? "" : ",").append(x);
            ALLOWED.set(sb.toString()); ALLOWED.syncDraft();
        }
        // a withdrawn permission also drops the module from the paused set
        if (!on) { Set<String> p = paused(); if (p.remove(id)) store(p); }
    }

    /**
     * A paused marker wins over the allowed marker, because paused is tested first. Ids with no
     * module behind them get no line.
     */
    private static java.util.List<String> listLines() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String id : GRAY) {
            Module m = ModuleManager.byId(id);
            if (m == null) continue;
            boolean paused = paused().contains(id);
            boolean mine = allowedByPlayer(id);
            out.add((paused ? "\u00a7e\u23f8 " : mine ? "\u00a76\u2714 " : "\u00a77\u2022 ") + "\u00a7f" + Lang.t(m.name)
                    + (paused ? " \u00a78(" + tr("gerade pausiert", "paused now") + ")"
                       : mine ? " \u00a78(" + tr("von dir auf Hypixel erlaubt", "allowed by you on Hypixel") + ")" : ""));
        }
        out.add("\u00a78" + (ON.on()
                ? tr("Grauzone der Hypixel-Regeln: wird auf Hypixel pausiert. Schaltest du eines dort selbst ein, bleibt es an \u2013 auf eigene Verantwortung.",
                     "Grey area of Hypixel's rules: paused on Hypixel. If you turn one on there yourself, it stays on \u2013 at your own risk.")
                : tr("Grauzone der Hypixel-Regeln: auf Hypixel nutzbar, auf eigene Verantwortung. Schalte dieses Modul ein, damit sie dort pausieren.",
                     "Grey area of Hypixel's rules: usable on Hypixel, at your own risk. Turn this module on to pause them there.")));
        out.add("\u00a78" + tr("Module, die Hypixel ausdrücklich verbietet (z. B. Gegner-Ausrüstung, Team-Marker), sind dort immer gesperrt.",
                               "Modules Hypixel explicitly forbids (e.g. enemy gear, team markers) are always locked there."));
        out.add("\u00a78" + tr("Anzeigen, die nur zeigen, was du selbst sehen kannst, bleiben an.",
                               "Displays that only show what you can see yourself stay on."));
        return out;
    }

    /** True while we sit on Hypixel. */
    public static boolean onHypixel() { return ServerGuard.isHypixel(); }

    /**
     * Parsed the same way as allowed(). The PAUSED text is the only record, and it is reread on
     * every call.
     */
    private static Set<String> paused() {
        Set<String> out = new LinkedHashSet<>();
        String v = PAUSED.get();
        if (v != null) for (String s : v.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }
    /**
     * Joins with commas, so {a, b} becomes "a,b" and an empty set stores "". The config is saved
     * each time, so a restart still knows what to resume.
     */
    private static void store(Set<String> s) {
        StringBuilder sb = new StringBuilder();
        for (String x : s) sb.append(sb.length() == 0 ? "" : ",").append(x);
        PAUSED.set(sb.toString());
        PAUSED.syncDraft();
        ClientConfig.save();   // saved right away
    }

    private int tick;

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // The counter advances only on END phases, so the checks below run on every tenth END
        // tick, about twice a second at 20 ticks per second.
        if (e.phase != TickEvent.Phase.END || ++tick % 10 != 0) return;   // every 10 ticks
        boolean hyp = mc.field_71441_e != null && onHypixel();

        // modules Hypixel forbids are always turned off there, regardless of
        // the master switch
        if (hyp) {
            // Forbidden modules join the same paused set, so they come back once off Hypixel.
            Set<String> p = paused(); java.util.List<String> now = new java.util.ArrayList<>();
            for (String id : ServerGuard.RED) {
                Module m = ModuleManager.byId(id);
                if (m != null && m.isEnabled()) {
                    m.forceOff(); p.add(id); now.add(Lang.t(m.name));
                }
            }
            if (!now.isEmpty()) {
                store(p);
                // This notice does not go through chat(), so it is shown even with NOTIFY off.
                Minecraft.func_71410_x().field_71439_g.func_145747_a(SignalText.component("\u00a78\u00bb \u00a7h\u26a0 "
                        + tr("Auf Hypixel nicht erlaubt, ausgeschaltet: ", "Not allowed on Hypixel, turned off: ")
                        + "\u00a7f" + String.join("\u00a77, \u00a7f", now)));
            }
        }

        if (ON.on() && hyp) {
            // pause everything from the grey list that is still switched on
            Set<String> p = paused(); java.util.List<String> now = new java.util.ArrayList<>();
            for (String id : GRAY) {
                Module m = ModuleManager.byId(id);
                // Modules the player allowed keep running. Only modules switched on at this moment
                // are recorded, so resume restores exactly those.
                if (m != null && m.isEnabled() && !allowedByPlayer(id)) { m.setEnabled(false); p.add(id); now.add(Lang.t(m.name)); }
            }
            if (!now.isEmpty()) {
                store(p);
                chat("\u00a78\u00bb \u00a7e" + tr("Hypixel-Regeln: pausiert ", "Hypixel rules: paused ") + "\u00a7f"
                        + String.join("\u00a77, \u00a7f", now)
                        + " \u00a78(" + tr("kommt au\u00dferhalb von Hypixel zur\u00fcck", "returns outside Hypixel") + ")");
            }
        } else if (wasOnHypixel || (mc.field_71441_e != null && resumable(paused(), hyp))) {
            // off Hypixel or with the switch off: give back what was paused
            resume();
        }
        // Set after the branch, so the else branch above sees the previous check's state.
        wasOnHypixel = hyp && ON.on();
    }

    /**
     * True when some entry could come back now. On Hypixel, forbidden ids do not count, so a set
     * holding only those does not start a resume on every check.
     */
    private static boolean resumable(Set<String> p, boolean hyp) {
        for (String id : p) {
            if (hyp && ServerGuard.RED.contains(id)) continue;  // stays held while on Hypixel
            return true;
        }
        return false;
    }

    /** Turns back on exactly what this module paused. Forbidden modules stay
     *  held while on Hypixel; modules already back on are simply dropped. */
    private static void resume() {
        Set<String> p = paused();
        // Nothing recorded: no modules change and no save happens.
        if (p.isEmpty()) return;
        boolean hyp = onHypixel();
        Set<String> keep = new LinkedHashSet<>(); java.util.List<String> back = new java.util.ArrayList<>();
        for (String id : p) {
            // Held ids stay recorded. Every other id is dropped, even when its module is missing
            // or already on.
            if (hyp && ServerGuard.RED.contains(id)) { keep.add(id); continue; }
            Module m = ModuleManager.byId(id);
            if (m != null && !m.isEnabled()) { m.setEnabled(true); back.add(Lang.t(m.name)); }
        }
        store(keep);
        if (!back.isEmpty()) {
            chat("\u00a78\u00bb \u00a7g" + tr("Hypixel-Regeln: wieder an ", "Hypixel rules: back on ") + "\u00a7f"
                    + String.join("\u00a77, \u00a7f", back));
        }
    }

    /**
     * Respects NOTIFY and stays silent while mc.field_71439_g is null.
     */
    private static void chat(String s) {
        Minecraft mc = Minecraft.func_71410_x();
        if (NOTIFY.on() && mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(SignalText.component(s));
    }
}
