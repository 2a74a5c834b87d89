/*
 * Draws the held sword in first person in a blocking pose, using one of three selectable styles
 * and an adjustable size. renderItemInFirstPerson returns true only after drawing the item itself
 * and returns false whenever its conditions do not hold. onMouse updates two player swing fields
 * on a left click while blocking. Two ItemRenderer fields are looked up once by reflection and
 * cached in static fields. Any Throwable while drawing sets reflectionFailed, which switches the
 * custom drawing off for as long as the class stays loaded.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.item.EnumAction;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Mouse;

/**
 * 1.7-Blockhit-Animation: beim Blocken schwingt das Schwert sichtbar mit, rein optisch.
 * Schlägt die Reflection fehl, wird die Animation abgeschaltet.
 */
public final class OldAnimations extends Module {
    static final BoolSetting ON =
            (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting STYLE = new ModeSetting("style", "Stil",
            new String[]{"1.7", "1.7 tief", "Exhibition"}, "1.7");
    static final BoolSetting SWING =
            new BoolSetting("swing", "Schwung beim Blocken", true);
    /**
     * Read as a percentage: render divides the value by 100, so 70 becomes a factor of 0.7.
     */
    static final SliderSetting SIZE =
            new SliderSetting("size", "Schwert-Größe", 70.0, 120.0, 5.0, 100.0);

    /**
     * Both fields are looked up together on first use in equipProgress; if a lookup throws, the
     * Throwable handler in renderItemInFirstPerson disables the feature.
     */
    private static Field equipped;
    private static Field prevEquipped;
    /**
     * Set only to true in the catch block and never reset here, so after one failure
     * renderItemInFirstPerson returns false right away and the error is logged only once.
     */
    private static boolean reflectionFailed;

    public OldAnimations() {
        super("oldanim", "1.7-Blockhit-Animation",
                "Beim Blocken schwingt das Schwert sichtbar mit – wie in 1.7",
                Category.OPTIK);
    }

    @Override
    public String icon() {
        return "sword";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(STYLE.desc("1.7: klassischer Blockhit",
                "1.7 tief: Schwert etwas tiefer im Bild",
                "Exhibition: weicher, seitlicher Schwung"));
        add(SWING.desc("Linksklick beim Blocken zeigt den Schlag-Schwung",
                "(nur optisch, sendet nichts)"));
        add(SIZE.suffix("%").desc("Größe des Schwerts beim Blocken"));
        SafeEvents.register(this);
    }

    /**
     * Shared by onMouse and renderItemInFirstPerson, so click handling and drawing apply the same
     * test; the null check comes before the item calls because && short-circuits.
     */
    private static boolean blocking(EntityPlayerSP p) {
        ItemStack held = p.func_70694_bm();
        return p.func_71039_bw() && held != null && held.func_77973_b() instanceof ItemSword
                && held.func_77975_n() == EnumAction.BLOCK;
    }

    /** Linksklick beim Blocken: Schwung triggern (zeigt sich nur, solange man blockt). */
    @SubscribeEvent
    public void onMouse(InputEvent.MouseInputEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayerSP p = mc.field_71439_g;
        // Only a fresh press of button 0 counts; releases, other buttons, a non-null field_71462_r
        // and non-blocking states all return early.
        if (!ON.on() || !SWING.on() || p == null || mc.field_71462_r != null
                || Mouse.getEventButton() != 0 || !Mouse.getEventButtonState()
                || !blocking(p)) {
            return;
        }
        // A swing already running with field_110158_av in 0..2 is left alone, so rapid clicks do
        // not keep restarting it. In any other case the counter goes to -1 and field_82175_bq to
        // true.
        if (!p.field_82175_bq || p.field_110158_av >= 3 || p.field_110158_av < 0) {
            p.field_110158_av = -1;
            p.field_82175_bq = true;
        }
    }

    /** Rendert das geblockte Schwert in der Ego-Ansicht; true, wenn hier gerendert wurde. */
    static boolean renderItemInFirstPerson(ItemRenderer renderer, float partialTicks) {
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayerSP p = mc.field_71439_g;
        if (!ON.on() || reflectionFailed || p == null || mc.field_71474_y.field_74320_O != 0
                || p.func_70608_bn() || mc.field_71474_y.field_74319_N
                || mc.field_71442_b.func_78747_a() || !blocking(p)) {
            return false;
        }
        try {
            render(renderer, mc, p, partialTicks);
            return true;
        } catch (Throwable t) {
            reflectionFailed = true;
            BwLog.LOG.error("1.7-Animation nicht verfügbar", t);
            return false;
        }
    }

    /** Reflection über Dev- und SRG-Feldnamen. */
    private static float equipProgress(ItemRenderer ir, float pt) throws IllegalAccessException {
        if (equipped == null) {
            equipped = ReflectionHelper.findField(ItemRenderer.class, "equippedProgress", "field_78454_c");
            prevEquipped = ReflectionHelper.findField(ItemRenderer.class, "prevEquippedProgress", "field_78451_d");
        }
        float cur = equipped.getFloat(ir);
        float prev = prevEquipped.getFloat(ir);
        // Interpolates from prev to cur by pt and inverts the result; for example prev = 0.8, cur
        // = 1.0, pt = 0.5 gives 1 - 0.9 = 0.1.
        return 1.0F - (prev + (cur - prev) * pt);
    }

    /** Die 1.7/Exhibition-Transformationen. */
    private static void render(ItemRenderer ir, Minecraft mc, EntityPlayerSP p, float pt)
            throws IllegalAccessException {
        float equip = equipProgress(ir, pt);
        float swing = p.func_70678_g(pt);
        // Pitch and yaw are interpolated between previous and current values the same way, for
        // example prev 10, cur 20, pt 0.25 gives 12.5.
        float pitch = p.field_70127_C + (p.field_70125_A - p.field_70127_C) * pt;
        float yaw = p.field_70126_B + (p.field_70177_z - p.field_70126_B) * pt;

        // func_179094_E and func_179121_F bracket only the lighting call, so these two rotations
        // do not carry into the drawing below.
        GlStateManager.func_179094_E();
        GlStateManager.func_179114_b(pitch, 1.0F, 0.0F, 0.0F);
        GlStateManager.func_179114_b(yaw, 0.0F, 1.0F, 0.0F);
        RenderHelper.func_74519_b();
        GlStateManager.func_179121_F();
        // light holds two 16-bit halves that are passed separately; for example 0x00F000F0 gives
        // 240 for the low half and 240 for the high half.
        int light = mc.field_71441_e.func_175626_b(new BlockPos(p.field_70165_t,
                p.field_70163_u + p.func_70047_e(), p.field_70161_v), 0);
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, light & 0xFFFF, light >> 16);
        // Arm values are interpolated like pitch and yaw, and only a tenth of the gap to the
        // current angle is applied, so a gap of 30 becomes a rotation of 3.
        float armPitch = p.field_71164_i + (p.field_71155_g - p.field_71164_i) * pt;
        float armYaw = p.field_71163_h + (p.field_71154_f - p.field_71163_h) * pt;
        GlStateManager.func_179114_b((p.field_70125_A - armPitch) * 0.1F, 1.0F, 0.0F, 0.0F);
        GlStateManager.func_179114_b((p.field_70177_z - armYaw) * 0.1F, 0.0F, 1.0F, 0.0F);
        GlStateManager.func_179091_B();

        // This bracket is closed in the finally clause, so it stays balanced even when drawing
        // throws on the way to the catch in renderItemInFirstPerson.
        GlStateManager.func_179094_E();
        try {
            ItemView.apply();
            // SIZE 85 gives s = 0.85; at exactly 100, s is 1 and the later func_179152_a call is
            // skipped.
            float s = (float) SIZE.value() / 100.0F;
            // The index follows the order of the mode array: 1 is "1.7 tief", 2 is "Exhibition",
            // and 0 or any other value falls to the default branch.
            switch (STYLE.index()) {
                case 1: // 1.7 tief
                    GlStateManager.func_179109_b(0.0F, -0.1F, 0.0F);
                    transform(equip, swing);
                    blockTransform();
                    break;
                case 2: { // Exhibition
                    // Exhibition derives its own value v from swing and passes half the equip
                    // value and 0 as swing to transform, so its two v-scaled rotations take the
                    // place of the standard swing.
                    float v = MathHelper.func_76126_a(MathHelper.func_76129_c(swing) * (float) Math.PI);
                    transform(equip / 2.0F, 0.0F);
                    GlStateManager.func_179114_b(-v * 20.0F, v / 2.0F, 1.0F, 4.0F);
                    GlStateManager.func_179114_b(-v * 30.0F, 1.0F, v / 3.0F, 0.0F);
                    blockTransform();
                    break;
                }
                default: // 1.7
                    transform(equip, swing);
                    blockTransform();
                    break;
            }
            if (s != 1.0F) {
                GlStateManager.func_179152_a(s, s, s);
            }
            ir.func_178099_a(p, p.func_70694_bm(), ItemCameraTransforms.TransformType.FIRST_PERSON);
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179101_C();
            RenderHelper.func_74518_a();
        }
    }

    /** 1.7-Position + Schlag-Schwung. */
    private static void transform(float equip, float swing) {
        GlStateManager.func_179109_b(0.56F, -0.52F, -0.71999997F);
        // The equip value lowers the sword by 0.6 per unit, so equip 0.5 moves it down by 0.3.
        GlStateManager.func_179109_b(0.0F, equip * -0.6F, 0.0F);
        GlStateManager.func_179114_b(45.0F, 0.0F, 1.0F, 0.0F);
        float f = MathHelper.func_76126_a(swing * swing * (float) Math.PI);
        float f1 = MathHelper.func_76126_a(MathHelper.func_76129_c(swing) * (float) Math.PI);
        GlStateManager.func_179114_b(f * -20.0F, 0.0F, 1.0F, 0.0F);
        GlStateManager.func_179114_b(f1 * -20.0F, 0.0F, 0.0F, 1.0F);
        GlStateManager.func_179114_b(f1 * -80.0F, 1.0F, 0.0F, 0.0F);
        GlStateManager.func_179152_a(0.4F, 0.4F, 0.4F);
    }

    /** Blockposition des Schwerts. */
    private static void blockTransform() {
        // Applied after transform in every style, so the block pose is composed on top of the
        // position and swing, and the size factor is applied on top of both.
        GlStateManager.func_179109_b(-0.5F, 0.2F, 0.0F);
        GlStateManager.func_179114_b(30.0F, 0.0F, 1.0F, 0.0F);
        GlStateManager.func_179114_b(-80.0F, 1.0F, 0.0F, 0.0F);
        GlStateManager.func_179114_b(60.0F, 0.0F, 1.0F, 0.0F);
    }
}
