package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;

/**
 * Welt-Erkenntnisse: Fallhöhe an Kanten.
 *
 * Diese Anzeige prüft in genau die Richtung, in die du schaust, wie tief es
 * hinter der Kante nach unten geht.
 */
public final class AwarenessModules {

    private AwarenessModules() {}

    /**
     * Fallhöhe vor dir. Prüft den Boden knapp einen Block vor dir in
     * Blickrichtung und zeigt Falltiefe und erwarteten Schaden.
     */
    public static final class FallHeight extends Module {
        static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
        static final SliderSetting MIN = new SliderSetting("min", "Zeigen ab Höhe", 3, 20, 1, 5);
        static final BoolSetting ONLY_SNEAK = new BoolSetting("onlySneak", "Nur beim Schleichen", false);

        public FallHeight() {
            super("fallheight", "Fallhöhe", "Zeigt an Kanten Falltiefe und Sprungschaden", Category.WELT);
        }

        @Override public String icon() { return "heart"; }

        @Override public void init() {
            bindEnabled(ON::get, ON::set);
            add(MIN.suffix(" Blöcke").desc("Erst ab dieser Tiefe anzeigen"));
            add(ONLY_SNEAK.desc("Nur beim Schleichen anzeigen"));
            addHud(new TextHud("fallheight", "Fallhöhe", 0.5F, 0.58F, FallHeight::lines,
                    () -> Collections.singletonList(text(12)),
                    () -> ON.on(), () -> -1, () -> true, () -> true));
        }

        private static String text(int drop) {
            // A negative drop signals that no solid block was found below.
            if (drop < 0) return "§4§l" + (Lang.english() ? "VOID!" : "VOID!")
                    + " §7" + (Lang.english() ? "nothing below" : "unten ist nichts");
            // Damage is (drop - 3) / 2 hearts. Example: 10 blocks gives 3.5 hearts (§c). 3 blocks
            // or less shows no damage.
            float hearts = Math.max(0, drop - 3) / 2f;
            String col = hearts >= 8 ? "§4" : hearts >= 4 ? "§c" : hearts > 0 ? "§e" : "§a";
            return "§7" + (Lang.english() ? "Drop " : "Fall ") + "§f" + drop + " " + Lang.t("Blöcke")
                    + " §8· " + col + (hearts > 0
                    ? "-" + String.format(Locale.GERMANY, "%.1f", hearts) + " ❤"
                    : Lang.english() ? "no damage" : "kein Schaden");
        }

        private static List<String> lines() {
            Minecraft mc = Minecraft.func_71410_x();
            EntityPlayer p = mc.field_71439_g;
            // Shows nothing while airborne or, with ONLY_SNEAK, while not sneaking.
            if (p == null || mc.field_71441_e == null || !p.field_70122_E
                    || (ONLY_SNEAK.on() && !p.func_70093_af()))
                return Collections.emptyList();

            // Knapp einen Block vor dir, in deiner Blickrichtung
            double yaw = Math.toRadians(p.field_70177_z);
            // -sin/+cos of the yaw gives the horizontal facing direction. The point checked is 0.9
            // blocks ahead.
            double ax = p.field_70165_t - Math.sin(yaw) * 0.9;
            double az = p.field_70161_v + Math.cos(yaw) * 0.9;
            // The feet level comes from the bounding box's minimum Y, floored.
            int feet = MathHelper.func_76128_c(p.func_174813_aQ().field_72338_b);
            // The level of the block the player stands on, moved ahead.
            BlockPos ahead = new BlockPos(MathHelper.func_76128_c(ax), feet - 1, MathHelper.func_76128_c(az));
            // Steht vor dir noch Boden, gibt es keine Kante – nichts anzeigen
            if (!mc.field_71441_e.func_175623_d(ahead)) return Collections.emptyList();

            // Checks b = feet - 1 - d, so d is the fall onto the first solid level below the edge,
            // at most 64.
            for (int d = 1; d <= 64; d++) {
                BlockPos b = ahead.func_177979_c(d);
                // Below y 0 the scan stops and the result counts as void.
                if (b.func_177956_o() < 0) break;
                if (!mc.field_71441_e.func_175623_d(b)) {
                    // Depths below the MIN setting show nothing.
                    return d < MIN.value() ? Collections.emptyList()
                            : Collections.singletonList(text(d));
                }
            }
            return Collections.singletonList(text(-1));
        }
    }
}
