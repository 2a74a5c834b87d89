/*
 * Builds the HUD lines for the player's block position and facing. lines() reads the live player
 * from Minecraft and preview() supplies fixed sample values. Both pass their values to text(),
 * which writes X, Y and Z either as separate lines or as one line, and can add a compass
 * direction.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.setting.BoolSetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.MathHelper;

/** X-/Y-/Z-Koordinaten plus Blickrichtung. */
public final class Coords extends SimpleHudModule {

    /**
     * text() picks an entry by counting quarter turns of yaw, so the entries must follow the order
     * in which the headings come as yaw grows by 90 degrees.
     */
    private static final String[] DIRS = {"Süd (+Z)", "West (-X)", "Nord (-Z)", "Ost (+X)"};

    private final BoolSetting direction = new BoolSetting("direction", "Himmelsrichtung", true);
    private final BoolSetting oneLine = new BoolSetting("oneLine", "Einzeilig", false);

    public Coords() {
        super("coords", "Koordinaten", "X/Y/Z und Blickrichtung", false, 0.03f, 0.14f);
    }

    @Override
    protected void extraSettings() {
        add(direction);
        add(oneLine.desc("X, Y und Z in einer Zeile"));
    }

    private List<String> text(int x, int y, int z, float yaw) {
        // yaw * 4 / 360 counts quarter turns and + 0.5 centres each entry on its heading, e.g. yaw
        // 180 gives 2.5 before func_76128_c. The & 3 wraps any int result, including negative ones
        // or ones above 3, into 0..3.
        String dir = DIRS[(MathHelper.func_76128_c(yaw * 4 / 360 + 0.5) & 3)];
        if (oneLine.on()) {
            String l = label("XYZ") + x + " " + y + " " + z;
            return direction.on() ? Arrays.asList(l, label("Richtung") + dir) : Collections.singletonList(l);
        }
        return direction.on()
                ? Arrays.asList(label("X") + x, label("Y") + y, label("Z") + z, label("Richtung") + dir)
                : Arrays.asList(label("X") + x, label("Y") + y, label("Z") + z);
    }

    @Override
    protected List<String> lines() {
        Minecraft mc = Minecraft.func_71410_x();
        // Until the player object exists there is nothing to read, so no lines are shown.
        if (mc.field_71439_g == null) return Collections.emptyList();
        // Y is read from field_72338_b of func_174813_aQ(), while X and Z come straight from the
        // player's own fields.
        return text(MathHelper.func_76128_c(mc.field_71439_g.field_70165_t),
                MathHelper.func_76128_c(mc.field_71439_g.func_174813_aQ().field_72338_b),
                MathHelper.func_76128_c(mc.field_71439_g.field_70161_v),
                mc.field_71439_g.field_70177_z);
    }

    /**
     * The fixed sample position and yaw make this output independent of any loaded world.
     */
    @Override
    protected List<String> preview() { return text(128, 72, -45, 180f); }
}
