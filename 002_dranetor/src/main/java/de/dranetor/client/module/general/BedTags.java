/*
 * Draws a bed-status line above enemy players during a Bedwars game: a green tick with "Bed" while
 * their team still has a bed, a red cross with FINAL otherwise. The status comes from
 * Bedwars.teams, looked up through the player's tab-list entry. onRenderName draws after each
 * player render. shownFor repeats the same visibility checks, so other code can tell whether this
 * line is present. draw turns the text toward the camera in world space.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.opengl.GL11;

/** "✔ Bett" / "✘ FINAL" oberhalb gegnerischer Spieler. */
public final class BedTags extends Module {

    /**
     * Hidden setting that stores the on/off state; init binds it to the module's enabled state.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    public BedTags() {
        super("bedtags", "Bett-Status \u00fcber K\u00f6pfen",
                "Zeigt \u00fcber Gegnern, ob ihr Team noch ein Bett hat (\u2714/\u2718)", Category.KAMPF);
    }

    @Override
    public String icon() {
        return "shield";
    }

    @Override
    public void init() {
        // Module enable and disable read and write ON, so the flag survives as a normal setting.
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("info", "Hinweis",
                () -> Arrays.asList("\u00a77Die Info kommt aus der Sidebar (f\u00fcr alle sichtbar).",
                        "\u00a78Wird nur gezeigt, wo das normale Namensschild auch zu sehen ist.")));
        SafeEvents.register(this);
    }

    /** Zeichnet den Bett-Status über einem gegnerischen Spieler. */
    @SubscribeEvent
    public void onRenderName(final RenderPlayerEvent.Post event) {
        // No extra world labels while PovCapture wants clean visuals.
        if (PovCapture.cleanVisuals()) return;
        final Minecraft mc = Minecraft.func_71410_x();
        // Only other players are labelled, only with a local player present, and not while
        // field_74319_N is set.
        if (!ON.on() || !(event.entityPlayer instanceof EntityOtherPlayerMP)
                || mc.field_71439_g == null || mc.field_71474_y.field_74319_N) return;
        // Hidden like the normal name tag: invisible, sneaking or farther than 32 blocks.
        final EntityPlayer player = event.entityPlayer;
        if (player.func_82150_aj() || player.func_70093_af()
                || player.func_70032_d(mc.field_71439_g) > 32F) return;
        // Teammates are skipped, and nothing is drawn outside a running game.
        if (Bedwars.isTeammate(mc, player) || !Bedwars.inGame(mc)) return;
        final NetworkPlayerInfo info = mc.func_147114_u().func_175102_a(event.entityPlayer.func_110124_au());
        // No team status for the player's team means no label.
        final Bedwars.TeamStatus ts = Bedwars.teams(mc).get(Bedwars.teamOf(info));
        if (ts == null) return;
        final String text = ts.bed ? "\u00a7a\u2714 " + AiTools.tr("Bett", "Bed") : "\u00a7c\u2718 FINAL";

        // Interpolated position, same as LevelHead.
        final double[] sp = LevelHead.smooth(player);
        // One line above the name, two when LevelHead also shows its line.
        final double clearance = LevelHead.labelY(player, 1 + (LevelHead.shownFor(player) ? 1 : 0));
        // Starts from the interpolated position and adds the clearance that LevelHead.labelY gives
        // for one or two lines.
        final double y = sp[1] + clearance;
        draw(mc, text, sp[0], y, sp[2]);
    }

    /** Whether the bed status is drawn above this player. */
    static boolean shownFor(final EntityPlayer p) {
        final Minecraft mc = Minecraft.func_71410_x();
        // Same gating as onRenderName, plus a null check on the network handler and on the
        // tab-list entry before the team lookup.
        if (!ON.on() || !(p instanceof EntityOtherPlayerMP) || mc.field_71439_g == null
                || p.func_82150_aj() || p.func_70093_af() || p.func_70032_d(mc.field_71439_g) > 32F
                || Bedwars.isTeammate(mc, p) || !Bedwars.inGame(mc)
                || mc.func_147114_u() == null) return false;
        final NetworkPlayerInfo info = mc.func_147114_u().func_175102_a(p.func_110124_au());
        return info != null && Bedwars.teams(mc).get(Bedwars.teamOf(info)) != null;
    }

    private static void draw(final Minecraft mc, final String text,
                             final double x, final double y, final double z) {
        final FontRenderer fr = mc.field_71466_p;
        final RenderManager rm = mc.func_175598_ae();
        // Fixed size of a font unit in world space; the label keeps the same world size at any
        // distance.
        final float scale = 0.023333333F;
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(x, y, z);
        GL11.glNormal3f(0.0F, 1.0F, 0.0F);
        // Turns by the render manager's two view angles so the text faces the viewer. In
        // perspective mode 2 the pitch is negated.
        GlStateManager.func_179114_b(-rm.field_78735_i, 0.0F, 1.0F, 0.0F);
        GlStateManager
                .func_179114_b(rm.field_78732_j * (mc.field_71474_y.field_74320_O == 2 ? -1 : 1), 1.0F, 0.0F, 0.0F);
        // The negative x and y scale turn the font's downward y axis and its text direction into
        // world orientation.
        GlStateManager.func_179152_a(-scale, -scale, scale);
        GlStateManager.func_179140_f();
        GlStateManager.func_179147_l();
        // Standard source-alpha / one-minus-source-alpha blending for the colour, with alpha
        // factors 1 and 0.
        GlStateManager.func_179120_a(770, 771, 1, 0);
        // Centres the text by shifting it left by half its width.
        Render.textWorld(text, -Render.widthGame(text) / 2F, 0F, Render.opaque(0xFFFFFFFF), true);
        // Restores lighting, blending and a white colour before popping the matrix, so later
        // rendering is unaffected.
        GlStateManager.func_179145_e();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179121_F();
    }
}
