// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.EntityRenderer: renders the world view and its post-processing
// shader. A frame takes the game's path (camera, field of view, fog, sky, terrain, entities, particles, weather, hand, HUD and
// screen) with Forge's events on it; GL calls do nothing, so nothing is drawn except text.
package net.minecraft.client.renderer;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.shader.ShaderGroup;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.potion.Potion;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Vec3;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.client.event.DrawBlockHighlightEvent;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import org.apache.logging.log4j.LogManager;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

/**
 * Drives a frame through camera, fog, terrain, entities, particles and HUD, posting Forge's events
 * as the game does, but many of the game's visual effects are reduced or absent.
 */
public class EntityRenderer {
    private final Minecraft mc;
    private ItemRenderer field_78516_c;
    private ShaderGroup theShaderGroup;
    private boolean field_175083_ad = true;
    /** The third-person camera's distance, now and in the frame before. */
    private float field_78490_B = 4.0F, field_78491_C = 4.0F;
    private float field_78507_R = 1.0F, field_78506_S = 1.0F;
    public float field_78535_ad;
    private int field_175084_ae;

    public EntityRenderer(Minecraft mc, ItemRenderer itemRenderer) {
        this.mc = mc;
        this.field_78516_c = itemRenderer;
    }

    public boolean func_147702_a() { return theShaderGroup != null; }

    public ShaderGroup func_147706_e() { return theShaderGroup; }

    /** Loads a post-processing chain (shaders are supported) for the window's size; one that fails to load is logged and not used. */
    public void func_175069_a(ResourceLocation location) {
        if (!OpenGlHelper.func_148822_b()) return;
        try {
            theShaderGroup = new ShaderGroup(mc.func_110434_K(), mc.func_110442_L(), mc.func_147110_a(), location);
            theShaderGroup.func_148026_a(mc.field_71443_c, mc.field_71440_d);
            field_175083_ad = true;
        } catch (IOException | JsonSyntaxException e) {
            LogManager.getLogger().warn("Failed to load shader: " + location, e);
            field_175083_ad = false;
        }
    }

    public void func_181022_b() {
        if (theShaderGroup != null) theShaderGroup.func_148021_a();
        theShaderGroup = null;
    }

    /**
     * Empty here, where the game resizes the shader group to the new window size.
     */
    public void func_147704_a(int width, int height) {}
    public void func_180436_i() {}
    public void func_175072_h() {}
    /**
     * What the player looks at: the entity met first along the look within reach (3), else the block hit within the block reach
     * (4.5; creative 5), else nothing; an entity further than 3 but before the block leaves a miss.
     */
    public void func_78473_a(float partialTicks) {
        Entity view = mc.func_175606_aa();
        if (view == null || mc.field_71441_e == null) return;
        double reach = mc.field_71442_b.func_78758_h() ? 5.0 : 4.5;
        mc.field_71476_x = view.func_174822_a(reach, partialTicks);
        Vec3 eye = view.func_174824_e(partialTicks), look = view.func_70676_i(partialTicks);
        Vec3 end = eye.func_72441_c(look.field_72450_a * reach, look.field_72448_b * reach, look.field_72449_c * reach);
        double nearest = mc.field_71476_x != null ? mc.field_71476_x.field_72307_f.func_72438_d(eye) : reach;
        Entity pointed = null;
        Vec3 at = null;
        AxisAlignedBB along = view.func_174813_aQ().func_72321_a(look.field_72450_a * reach, look.field_72448_b * reach, look.field_72449_c * reach);
        for (Entity e : mc.field_71441_e.func_72839_b(view, along.func_72314_b(1.0, 1.0, 1.0))) {
            if (!e.func_70067_L()) continue;
            double border = e.func_70111_Y();
            AxisAlignedBB box = e.func_174813_aQ().func_72314_b(border, border, border);
            MovingObjectPosition hit = box.func_72327_a(eye, end);
            Vec3 point = box.func_72318_a(eye) ? eye : hit != null ? hit.field_72307_f : null;
            if (point == null || eye.func_72438_d(point) >= nearest) continue;
            pointed = e;
            at = point;
            nearest = eye.func_72438_d(point);
        }
        // Unlike the game, the pointed-entity field of mc is never set here.
        if (pointed != null) mc.field_71476_x = nearest > 3.0
                ? new MovingObjectPosition(MovingObjectPosition.MovingObjectType.MISS, at, null, new BlockPos(at)) : new MovingObjectPosition(pointed);
    }
    public void func_78478_c() {}

    /** The renderer's tick: the camera distance settles, the hand's field of view factor follows the player's (FOVUpdateEvent). */
    public void func_78464_a() {
        field_78491_C = field_78490_B;
        field_78506_S = field_78507_R;
        if (mc.func_175606_aa() instanceof AbstractClientPlayer)
            field_78507_R += (((AbstractClientPlayer) mc.func_175606_aa()).func_175156_o() - field_78507_R) * 0.5F;
        field_78507_R = Math.max(0.1F, Math.min(1.5F, field_78507_R));
    }

    /**
     * A frame: while the game has the focus, the mouse's movement turns the player (scaled by the sensitivity, upward inverted by
     * the option); the world (in a world), the shader, the HUD, and the open screen between Forge's draw events.
     */
    public void func_181560_a(float partialTicks, long nanoTime) {
        if (mc.field_71415_G && Display.isActive()) {
            mc.field_71417_B.func_74374_c();
            float f0 = mc.field_71474_y.field_74341_c * 0.6F + 0.2F, f = f0 * f0 * f0 * 8.0F;
            mc.field_71439_g.func_70082_c(mc.field_71417_B.field_74377_a * f, mc.field_71417_B.field_74375_b * f * (mc.field_71474_y.field_74338_d ? -1 : 1));
        }
        if (mc.field_71441_e != null) {
            func_78471_a(partialTicks, System.nanoTime() + 1_000_000_000L / 60);
            if (OpenGlHelper.func_148822_b() && theShaderGroup != null && field_175083_ad) theShaderGroup.func_148018_a(partialTicks);
            if (!mc.field_71474_y.field_74319_N || mc.field_71462_r != null) mc.field_71456_v.func_175180_a(partialTicks);
        }
        if (mc.field_71462_r != null) {
            ScaledResolution res = new ScaledResolution(mc);
            int x = Mouse.getX() * res.func_78326_a() / mc.field_71443_c, y = res.func_78328_b() - Mouse.getY() * res.func_78328_b() / mc.field_71440_d - 1;
            if (!MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.DrawScreenEvent.Pre(mc.field_71462_r, x, y))) mc.field_71462_r.func_73863_a(x, y, partialTicks);
            if (mc.field_71462_r != null) MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.DrawScreenEvent.Post(mc.field_71462_r, x, y));
        }
    }

    public void func_78471_a(float partialTicks, long finishTimeNano) {
        func_78473_a(partialTicks);
        func_175068_a(2, partialTicks, finishTimeNano);
    }

    /** The world pass: fog colour, camera, sky (from four chunks of view), terrain, entities, block outline, particles, weather, the world's last render event, the hand. */
    private void func_175068_a(int pass, float partialTicks, long finishTimeNano) {
        RenderGlobal world = mc.field_71438_f;
        Entity view = mc.func_175606_aa();
        if (view == null) return;
        func_78466_h(partialTicks);
        func_78479_a(partialTicks, pass);
        Frustum camera = new Frustum();
        if (mc.field_71474_y.field_151451_c >= 4) {
            func_78468_a(-1, partialTicks);
            world.func_174976_a(partialTicks, pass);
        }
        func_78468_a(0, partialTicks);
        world.func_174970_a(view, partialTicks, camera, field_175084_ae++, mc.field_71439_g != null && mc.field_71439_g.func_175149_v());
        world.func_174967_a(finishTimeNano);
        world.func_180446_a(view, camera, partialTicks);
        if (mc.field_71476_x != null && view instanceof EntityPlayer
                && !MinecraftForge.EVENT_BUS.post(new DrawBlockHighlightEvent(mc.field_71476_x, partialTicks)))
            RenderGlobal.func_181561_a(null);
        mc.field_71452_i.func_78874_a(view, partialTicks);
        func_78474_d(partialTicks);
        MinecraftForge.EVENT_BUS.post(new RenderWorldLastEvent(partialTicks));
        func_78476_b(partialTicks, pass);
    }

    /** The hand and the overlays in front of the camera, in first person. */
    private void func_78476_b(float partialTicks, int pass) {
        if (mc.field_71474_y.field_74320_O != 0 || mc.field_71474_y.field_74319_N) return;
        field_78516_c.func_78440_a(partialTicks);
        field_78516_c.func_78447_b(partialTicks);
    }

    /** The projection and the view: field of view, the hurt shake, the walk bobbing (when on) and the camera's place. */
    private void func_78479_a(float partialTicks, int pass) {
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179096_D();
        // No perspective matrix is built from this field of view as the game does; the value is
        // only stored.
        field_78535_ad = func_78481_a(partialTicks, true);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179096_D();
        func_78482_e(partialTicks);
        if (mc.field_71474_y.field_74336_f) func_78475_f(partialTicks);
        func_78467_g(partialTicks);
    }

    /** The field of view: the setting (times the hand's factor), less under water; Forge's FOVModifier event has the last word. */
    private float func_78481_a(float partialTicks, boolean useFovSetting) {
        Entity view = mc.func_175606_aa();
        float fov = 70.0F;
        // There is no under-water narrowing here; the game scales the view by 60/70 when the eye
        // is in water.
        if (useFovSetting) fov = mc.field_71474_y.field_74334_X * (field_78506_S + (field_78507_R - field_78506_S) * partialTicks);
        if (view instanceof EntityLivingBase && ((EntityLivingBase) view).func_110143_aJ() <= 0.0F)
            fov /= (1.0F - 500.0F / (((EntityLivingBase) view).field_70725_aQ + partialTicks + 500.0F)) * 2.0F + 1.0F;
        EntityViewRenderEvent.FOVModifier event = new EntityViewRenderEvent.FOVModifier(view, block(view), fov);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getFOV();
    }

    /**
     * Empty, unlike the game's tilt when hurt.
     */
    private void func_78482_e(float partialTicks) {}

    /**
     * Empty, unlike the game's walking bob.
     */
    private void func_78475_f(float partialTicks) {}

    /** The camera behind (third person) or at the eyes; Forge's CameraSetup event may turn it. */
    private void func_78467_g(float partialTicks) {
        Entity view = mc.func_175606_aa();
        // The game pulls the third-person camera in when blocks lie between it and the player;
        // here the distance is used as is.
        if (mc.field_71474_y.field_74320_O > 0) {
            double distance = field_78491_C + (field_78490_B - field_78491_C) * partialTicks;
            GlStateManager.func_179109_b(0.0F, 0.0F, (float) -distance);
        }
        float yaw = view.field_70126_B + (view.field_70177_z - view.field_70126_B) * partialTicks + 180.0F;
        float pitch = view.field_70127_C + (view.field_70125_A - view.field_70127_C) * partialTicks;
        EntityViewRenderEvent.CameraSetup event = new EntityViewRenderEvent.CameraSetup(view, block(view), yaw, pitch, 0.0F);
        MinecraftForge.EVENT_BUS.post(event);
        GlStateManager.func_179114_b(event.roll, 0.0F, 0.0F, 1.0F);
        GlStateManager.func_179114_b(event.pitch, 1.0F, 0.0F, 0.0F);
        GlStateManager.func_179114_b(event.yaw, 0.0F, 1.0F, 0.0F);
    }

    /** The sky and fog colour of the place the camera is in; Forge's FogColors event may change it. */
    private void func_78466_h(float partialTicks) {
        Entity view = mc.func_175606_aa();
        // A fixed start colour, where the game mixes the world's sky and fog colours by time,
        // weather and biome.
        float red = 0.5F, green = 0.7F, blue = 1.0F;
        if (view instanceof EntityLivingBase && ((EntityLivingBase) view).func_70644_a(Potion.field_76439_r)) {
            float light = func_82830_a((EntityLivingBase) view, partialTicks);
            red = red / Math.max(red, 1.0F / light) * light;
        }
        EntityViewRenderEvent.FogColors event = new EntityViewRenderEvent.FogColors(view, block(view), red, green, blue);
        MinecraftForge.EVENT_BUS.post(event);
        GlStateManager.func_179082_a(event.red, event.green, event.blue, 0.0F);
    }

    /** The fog of the pass (-1: sky); a cancelled FogDensity event sets its density. */
    private void func_78468_a(int startCoords, float partialTicks) {
        Entity view = mc.func_175606_aa();
        EntityViewRenderEvent.FogDensity event = new EntityViewRenderEvent.FogDensity(view, block(view), 0.1F);
        // startCoords is ignored here, while the game sets different fog distances for the sky
        // pass.
        if (MinecraftForge.EVENT_BUS.post(event)) GlStateManager.func_179095_a(event.density);
        else GlStateManager.func_179102_b(mc.field_71474_y.field_151451_c * 16 * 0.75F);
    }

    /** How bright night vision makes the view: full, flickering in its last ten seconds. */
    public float func_82830_a(EntityLivingBase entity, float partialTicks) {
        int left = entity.func_70660_b(Potion.field_76439_r).func_76459_b();
        return left > 200 ? 1.0F : 0.7F + (float) Math.sin((left - partialTicks) * Math.PI * 0.2F) * 0.3F;
    }

    /** Rain and snow around the camera while it rains: per column the biome decides, by its temperature, which falls. */
    protected void func_78474_d(float partialTicks) {
        if (mc.field_71441_e.func_72867_j(partialTicks) <= 0.0F) return;
        Entity view = mc.func_175606_aa();
        int x = (int) Math.floor(view.field_70165_t), z = (int) Math.floor(view.field_70161_v);
        // Always five blocks around; the game widens this to ten with fancy graphics and tests
        // temperature at each column's rain height rather than at y 0.
        for (int dz = -5; dz <= 5; dz++)
            for (int dx = -5; dx <= 5; dx++) {
                BlockPos pos = new BlockPos(x + dx, 0, z + dz);
                BiomeGenBase biome = mc.field_71441_e.func_180494_b(pos);
                if (!biome.func_76738_d() && !biome.func_76746_c()) continue;
                GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, biome.func_180626_a(pos) >= 0.15F ? 1.0F : 0.5F);
            }
    }

    private static Block block(Entity view) {
        return view == null ? null : view.field_70170_p.func_180495_p(new BlockPos(view.field_70165_t, view.field_70163_u + view.func_70047_e(), view.field_70161_v)).func_177230_c();
    }
}
