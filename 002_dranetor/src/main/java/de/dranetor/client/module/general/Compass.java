/*
 * Draws a compass strip as a HUD element. The module binds its hidden on/off setting and adds the
 * degree option. The nested Bar turns the player's yaw into a heading each frame and places labels
 * and tick marks around a fixed center cursor. Bar reads both settings directly, so toggling them
 * changes at once what is drawn and how tall the element is.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.MathHelper;

/** Himmelsrichtungs-Leiste am oberen Bildschirmrand: ein gleitendes Band mit
 *  Richtungsnamen alle 45° und Strichen alle 15°, optional mit Gradzahl. */
public final class Compass extends Module {

    /**
     * Hidden setting that stores the enabled state. init binds the module switch to it, and Bar
     * renders and is editable only while it is on.
     */
    static final BoolSetting ON =
            (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting DEGREES = new BoolSetting(
            "degrees", "Gradzahl zeigen", true);

    public Compass() {
        super("compass", "Kompass-Leiste", "Himmelsrichtungen als Leiste oben am Bildschirm",
                Category.HUD);
    }

    @Override
    public String icon() {
        return "world";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(DEGREES.desc("Blickrichtung in Grad unter der Leiste"));
        addHud(new Bar());
    }

    /** HUD-Leiste, Standardplatz oben mittig. */
    private static final class Bar extends HudElement {

        private static final int W = 160;
        /**
         * The 160 px strip covers 180 degrees, so one degree is about 0.89 px.
         */
        private static final int SPAN = 180;

        Bar() {
            super("compass", "Kompass-Leiste", 0.5f, 0.01f, 0, 0);
        }

        @Override
        public boolean shouldRender() {
            return ON.on() && !Minecraft.func_71410_x()
                    .field_71474_y.field_74321_H.func_151470_d();
        }

        @Override
        public boolean isEditable() {
            return ON.on();
        }

        @Override
        public boolean hasBackground() {
            return true;
        }

        @Override
        public int width(final boolean preview) {
            return W;
        }

        @Override
        public int height(final boolean preview) {
            // Without the degree line, only the 14 px panel is needed. The degree text starts at y
            // + 15, hence 24 px.
            return DEGREES.on() ? 24 : 14;
        }

        @Override
        public void render(final float x, final float y, final boolean preview) {
            final EntityPlayer p = Minecraft.func_71410_x().field_71439_g;
            // Preview and the no-player case use a fixed yaw of 30, which gives a heading of 210.
            final float yaw = preview || p == null ? 30 : MathHelper.func_76142_g(p.field_70177_z);
            // Minecraft-Gradzahl: 0 = Nord (-Z), 90 = Ost, läuft rechts herum
            float heading = (yaw + 180) % 360;
            // Java's % keeps the sign of the dividend, so a negative result is lifted into 0..360.
            if (heading < 0) heading += 360;

            panel(x, y, W, 14, 3, bg(150));
            final var names = Lang.english()
                    ? new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW"}
                    : new String[]{"N", "NO", "O", "SO", "S", "SW", "W", "NW"};
            for (int deg = 0; deg < 360; deg += 15) {
                // Offset of each 15° mark from the heading, wrapped into -180..180 so marks just
                // past north land on the near side. For example, heading 350 and mark 0 give d =
                // -350, which wraps to 10.
                float d = deg - heading;
                if (d > 180) d -= 360;
                else if (d < -180) d += 360;
                // Marks beyond 82° are skipped. At 82° the offset is about 73 px from the center,
                // inside the 80 px half width.
                if (Math.abs(d) > 82) continue;
                final float px = x + W / 2f + d * W / (float) SPAN;
                // Multiples of 45 get a label picked by deg / 45 (0..7). Cardinal labels get a
                // brighter color than diagonal ones, and north gets its own color. All other marks
                // become short ticks.
                if (deg % 45 == 0) {
                    final String n = names[deg / 45];
                    final int col = deg % 90 == 0
                            ? (deg == 0 ? 0xFFFF5555 : 0xFFFFFFFF) : 0xFFAAAAAA;
                    Render.text(n, px - Render.width(n) / 2f, y + 3, col, true);
                } else {
                    Render.rect(px - 0.5f, y + 5, 1, 4, 0x90FFFFFF);
                }
            }
            Render.rect(x + W / 2f - 0.5f, y, 1, 2, 0xFFFFFFFF); // Cursor
            Render.rect(x + W / 2f - 0.5f, y + 12, 1, 2, 0xFFFFFFFF);
            if (DEGREES.on()) {
                // Rounding can give 360, which % 360 turns into 0; for example, heading 359.6
                // shows 0°.
                final String s = Math.round(heading) % 360 + "°";
                Render.text(s, x + W / 2f - Render.width(s) / 2f, y + 15, 0xFFFFFFFF, true);
            }
        }
    }
}
