package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.Setting;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/** Scans the controls for two functions on one key and warns in-game. */
public final class KeyConflicts extends Module {
    /**
     * Set once, so the check and the automatic moves run only a single time for this instance.
     */
    private boolean warned;
    public KeyConflicts() { super("keyconflicts", "Tasten-Konflikte", "Warnt, wenn zwei Funktionen auf derselben Taste liegen", Category.CLIENT); }
    @Override public String icon() { return "gear"; }

    @Override public void init() {
        // opens the keyboard map screen
        add(new ButtonSetting("keyboardMap", "Tastenplan \u00f6ffnen",
                () -> de.dranetor.client.core.MenuOpener.openNextTick(new de.dranetor.client.gui.KeyMapScreen(Minecraft.func_71410_x().field_71462_r, null))));
        // the current conflicts as text
        add(new InfoSetting("list", "Gefundene Konflikte", () -> {
            java.util.List<String> c = conflicts();
            return c.isEmpty() ? java.util.Collections.singletonList("\u00a7g" + QolModules.tr("Keine Konflikte \u2013 alles gut.", "No conflicts \u2013 all good."))
                    : c;
        }).boxed());
        SafeEvents.register(this);
    }

    /** Replay mod bindings are left out of the scan. */
    private static boolean replayKey(KeyBinding kb) {
        // A null category reads as empty. The match is case-insensitive and works on any part of
        // the name.
        String c = kb.func_151466_e() == null ? "" : kb.func_151466_e().toLowerCase(java.util.Locale.ROOT);
        return c.contains("replay");
    }

    /** Bindings in the "Ascend" category. */
    private static boolean ascendKey(KeyBinding kb) {
        // An exact, case-sensitive match, unlike replayKey.
        return "Ascend".equals(kb.func_151466_e());
    }

    /** key -> list of {name, ours}, where ours marks client module or Ascend bindings. */
    private static java.util.Map<Integer, java.util.List<Object[]>> byKey() {
        Minecraft mc = Minecraft.func_71410_x();
        // Insertion order keeps conflict lines in the order keys first appear in the controls
        // list.
        java.util.Map<Integer, java.util.List<Object[]>> byKey = new java.util.LinkedHashMap<>();
        for (KeyBinding kb : mc.field_71474_y.field_74324_K) {
            // Key 0 means unbound. Controls entries count as ours only in the Ascend category.
            if (kb.func_151463_i() == 0 || replayKey(kb)) continue;
            put(byKey, kb.func_151463_i(), Lang.t(I18n.func_135052_a(kb.func_151464_g())), ascendKey(kb));
        }
        // Only bound, non-native KeySettings are scanned, and every one of them counts as ours.
        for (Module m : ModuleManager.all())
            for (Setting<?> s : m.settings())
                if (s instanceof KeySetting && !((KeySetting) s).isNativeBinding() && ((KeySetting) s).key() != 0)
                    // a module's main bind reports under the module name alone,
                    // other binds add the setting name
                    put(byKey, ((KeySetting) s).key(), Lang.t(m.name)
                                    + (s.id.equals("key") || s.id.equals("keybind") ? "" : " (" + Lang.t(s.name) + ")"),
                            true);
        return byKey;
    }

    /** Keys shared by more than one binding, at least one of them ours. */
    static java.util.List<String> conflicts() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Map.Entry<Integer, java.util.List<Object[]>> e : byKey().entrySet()) {
            boolean ours = false; java.util.List<String> names = new java.util.ArrayList<>();
            // A key counts as ours when any single entry on it is ours.
            for (Object[] o : e.getValue()) { ours |= (Boolean) o[1]; names.add((String) o[0]); }
            // Two vanilla bindings sharing a key are never reported. One vanilla binding plus one
            // module binding on the same key is reported.
            if (names.size() > 1 && ours)
                out.add("\u00a7e" + KeySetting.name(e.getKey()) + "\u00a77: \u00a7f"
                        + String.join("\u00a77, \u00a7f", names));
        }
        return out;
    }
    /**
     * Entries are de-duplicated by name, so a name seen twice on one key is not a conflict. The
     * flag passed as "ascend" holds the "ours" mark.
     */
    private static void put(java.util.Map<Integer, java.util.List<Object[]>> map, int key, String name, boolean ascend) {
        if (key == Keyboard.KEY_NONE) return;
        java.util.List<Object[]> l = map.get(key);
        if (l == null) { l = new java.util.ArrayList<>(); map.put(key, l); }
        for (Object[] o : l) if (o[0].equals(name)) return;   // same name already listed for this key
        l.add(new Object[]{name, ascend});
    }

    // spare keys for a moved Ascend binding (LWJGL key codes)
    private static final int[] SPARE = {34, 21, 22, 24, 44, 51, 52, 39, 40, 26, 27, 64, 65, 66, 67, 68};

    /** Moves Ascend bindings that still sit on their default key away from a
     *  key that another binding also uses. Returns the moves done. */
    static java.util.List<String> autoResolve() {
        Minecraft mc = Minecraft.func_71410_x();
        java.util.List<String> moved = new java.util.ArrayList<>();
        for (KeyBinding kb : mc.field_71474_y.field_74324_K) {
            // Skips unbound Ascend bindings and those the player has already moved off their
            // default key.
            if (!ascendKey(kb) || kb.func_151463_i() <= 0 || kb.func_151463_i() != kb.func_151469_h()) continue;
            java.util.List<Object[]> same = byKey().get(kb.func_151463_i());
            boolean clash = false;
            // A move needs at least one entry that is not ours. The binding itself, other Ascend
            // bindings and module bindings on the same key never trigger one.
            for (Object[] o : same == null ? java.util.Collections.<Object[]>emptyList() : same) clash |= !(Boolean) o[1];
            if (!clash) continue;
            // recompute occupancy after every move - two KeyBindings can
            // share a SPARE slot in a single pass otherwise
            java.util.Map<Integer, java.util.List<Object[]>> used = byKey();
            // Takes the first free SPARE key in array order. If every spare is taken, the binding
            // stays put and nothing is recorded.
            for (int k : SPARE) {
                if (used.containsKey(k)) continue;
                // The old key name is read before the binding is changed.
                String old = Keyboard.getKeyName(kb.func_151463_i());
                kb.func_151462_b(k);
                moved.add("\u00a7f" + Lang.t(I18n.func_135052_a(kb.func_151464_g())) + "\u00a77: "
                        + old + " \u2192 \u00a7e" + Keyboard.getKeyName(k));
                break;
            }
        }
        // The rebuild and save run only when something actually moved.
        if (!moved.isEmpty()) { KeyBinding.func_74508_b(); mc.field_71474_y.func_74303_b(); }
        return moved;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs only on the END tick where mc.field_71439_g.field_70173_aa equals exactly 100.
        if (warned || e.phase != TickEvent.Phase.END || mc.field_71439_g == null || mc.field_71439_g.field_70173_aa != 100) return;
        warned = true;   // a single check after joining - new binds while playing stay unnoticed
        // Moves happen before the scan, so the report lists only the conflicts left afterwards.
        java.util.List<String> mv = autoResolve();
        if (!mv.isEmpty()) {
            QolModules.chat("\u00a78\u00bb \u00a7e" + QolModules.tr("Ascend-Tasten verschoben, weil die Taste schon belegt war:",
                    "Ascend keys moved because the key was already taken:"));
            for (String s : mv) QolModules.chat("\u00a78  " + s);
        }
        java.util.List<String> c = conflicts();
        if (c.isEmpty()) return;
        QolModules.chat("\u00a78\u00bb \u00a7e" + QolModules.tr("Tasten-Konflikte gefunden:", "Key conflicts found:"));
        for (String s : c) QolModules.chat("\u00a78  " + s);
        QolModules.chat("\u00a78  " + QolModules.tr("\u00c4ndern: Minecraft \u2192 Optionen \u2192 Steuerung bzw. im Client-Men\u00fc.",
                "Change: Minecraft \u2192 Options \u2192 Controls or in the client menu."));
    }
}
