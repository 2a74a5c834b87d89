/*
 * HUD module that shows the held food's name, its hunger points and the saturation it adds, plus a
 * warning line for a few specific items. lines reads the player's held stack on every call. It
 * returns an empty list when there is no player or the item is not ItemFood. The TextHud is shown
 * only while the module is on and PovCapture.cleanVisuals() is false.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Items;
import net.minecraft.item.ItemFood;
import net.minecraft.item.ItemStack;

public final class FoodPreview extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    public FoodPreview() {
        super("foodpreview", "Essens-Vorschau", "Hunger und Sättigungswert der gehaltenen Nahrung anzeigen", Category.HUD);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("scope", "Nährwerte", () -> Collections.singletonList(
                Lang.tr("Zeigt den Beitrag der Nahrung. Der aktuelle Sättigungsstand fremder Server ist nicht bekannt.",
                        "Shows the food contribution. Current saturation on remote servers is not known."))).boxed());
        addHud(new TextHud("foodpreview", "Essens-Vorschau", 0.62f, 0.84f, FoodPreview::lines,
                () -> Arrays.asList(Lang.tr("Brot", "Bread"), Lang.tr("Hunger +5 · Sättigung +6", "Hunger +5 · Saturation +6")),
                () -> ON.on() && !PovCapture.cleanVisuals(), () -> 0xFFF4F6FB, () -> true, () -> true));
    }

    /**
     * Negative inputs count as zero. Hunger 5 with modifier 0.6 gives 5 × 0.6 × 2 = 6.0, the
     * figure used in the preview text.
     */
    static float saturation(int hunger, float modifier) {
        return Math.max(0, hunger) * Math.max(0f, modifier) * 2f;
    }

    static List<String> lines() {
        Minecraft mc = Minecraft.func_71410_x();
        ItemStack held = mc.field_71439_g == null ? null : mc.field_71439_g.func_70694_bm();
        if (held == null || !(held.func_77973_b() instanceof ItemFood)) return Collections.emptyList();
        ItemFood food = (ItemFood) held.func_77973_b();
        int hunger = food.func_150905_g(held);
        float sat = saturation(hunger, food.func_150906_h(held));
        List<String> lines = new ArrayList<>();
        lines.add(held.func_82833_r());
        // Locale.ROOT keeps the decimal separator a dot whatever the system locale, so 6.0 never
        // renders as 6,0.
        lines.add(Lang.tr("Hunger +", "Hunger +") + hunger + Lang.tr(" · Sättigung +", " · Saturation +") + String.format(Locale.ROOT, "%.1f", sat));
        // The item field_151115_aP triggers the warning only with metadata 3.
        if (food == Items.field_151078_bh || food == Items.field_151070_bp || food == Items.field_151170_bI
                || (food == Items.field_151115_aP && held.func_77960_j() == 3))
            lines.add(Lang.tr("Kann negative Effekte geben", "May cause negative effects"));
        return lines;
    }
}
