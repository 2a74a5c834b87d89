/*
 * Lists every key currently bound, as rows that open the place where the binding can be changed.
 * Visible module key settings with a nonzero key come first, and each row opens that module's
 * menu. The loop records any native Minecraft binding behind a setting, so the later scan of
 * Ascend-category key bindings adds only bindings not already listed. All rows are then sorted by
 * title, ignoring case.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.Setting;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiControls;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;

/** Human-readable overview of module key settings and the Ascend key bindings. */
public final class BindingsScreen extends ChoiceScreen {
    public BindingsScreen(GuiScreen parent) {
        super(parent, tr("Tastenübersicht", "Key overview"),
                tr("Aktuelle Modul- und Aktionstasten · Enter öffnet das Modul",
                        "Current module and action bindings · Enter opens the module"));
    }

    @Override
    protected void collect() {
        // Compares bindings by identity, so only the exact same KeyBinding object counts as
        // already listed.
        Set<KeyBinding> represented = Collections.newSetFromMap(new IdentityHashMap<KeyBinding, Boolean>());
        for (Module module : ModuleManager.all()) {
            for (Setting<?> setting : module.settings()) {
                if (!(setting instanceof KeySetting) || setting.isHidden()) continue;
                KeySetting key = (KeySetting) setting;
                // Settings with key code 0 get no row.
                if (key.key() == 0) continue;
                String name = Lang.t(module.name) + " · " + Lang.t(setting.name);
                all.add(new Row(KeySetting.name(key.key()) + "  ·  " + name,
                        (module.isEnabled() ? tr("Modul aktiv", "Module enabled") : tr("Modul aus", "Module off"))
                        + (key.isNativeBinding() ? tr(" · Minecraft-Belegung", " · Minecraft binding") : ""),
                        () -> field_146297_k.func_147108_a(module.category == Category.TRAINING
                                ? ModMenu.forTraining(module.id, this)
                                : ModMenu.forModuleFrom(module.id, this))));
                if (key.nativeKey() != null) represented.add(key.nativeKey());
            }
        }
        for (KeyBinding key : field_146297_k.field_71474_y.field_74324_K) {
            // add() returns false for a binding that is already present, so one call both skips
            // duplicates and records the new binding.
            if ("Ascend".equals(key.func_151466_e()) && key.func_151463_i() != 0
                    && represented.add(key)) {
                all.add(new Row(KeySetting.name(key.func_151463_i()) + "  ·  " + Lang.t(key.func_151464_g()),
                        tr("Ändern: Minecraft → Steuerung → Ascend",
                                "Change: Minecraft → Controls → Ascend"),
                        () -> field_146297_k.func_147108_a(new GuiControls(this, field_146297_k.field_71474_y))));
            }
        }
        // Uses the ROOT locale so the order does not depend on the user's default locale.
        all.sort(Comparator.comparing(row -> row.title.toLowerCase(java.util.Locale.ROOT)));
    }
}
