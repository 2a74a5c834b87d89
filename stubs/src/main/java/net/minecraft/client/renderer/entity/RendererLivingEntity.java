// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.RendererLivingEntity: a living entity's renderer with its
// main model and layers. Rendering takes the game's steps between Forge's RenderLivingEvent Pre and Post: the model posed and
// drawn (red while hurt, through the brightness buffer), the layers, the name tag between the Specials events. GL does nothing.
// Written in the Java 8 language and built against its API (see stubs/pom.xml), so that the buffer's flip() is called as the game
// calls it.
package net.minecraft.client.renderer.entity;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelBase;
import net.minecraft.client.renderer.GLAllocation;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class RendererLivingEntity<T extends EntityLivingBase> extends Render<T> {
    protected ModelBase field_77045_g;
    protected FloatBuffer field_177095_g = GLAllocation.func_74529_h(4);
    protected List<LayerRenderer<? super T>> field_177097_h = new ArrayList<>();

    public RendererLivingEntity(RenderManager manager, ModelBase model, float shadowSize) {
        super(manager);
        this.field_77045_g = model;
    }

    public boolean func_177094_a(LayerRenderer<? super T> layer) { return field_177097_h.add(layer); }

    public ModelBase func_177087_b() { return field_77045_g; }

    @Override
    public void func_76986_a(T entity, double x, double y, double z, float yaw, float partialTicks) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<T>(entity, this, x, y, z))) return;
        GlStateManager.func_179094_E();
        field_77045_g.field_78095_p = entity.func_70678_g(partialTicks);
        field_77045_g.field_78093_q = entity.func_70115_ae();
        float body = entity.field_70760_ar + (entity.field_70761_aq - entity.field_70760_ar) * partialTicks;
        float head = entity.field_70758_at + (entity.field_70759_as - entity.field_70758_at) * partialTicks;
        float pitch = entity.field_70127_C + (entity.field_70125_A - entity.field_70127_C) * partialTicks;
        float age = entity.field_70173_aa + partialTicks;
        // The game triples a child's limb swing, but here the swing is used as is.
        float swingAmount = Math.min(1.0F, entity.field_70722_aY + (entity.field_70721_aZ - entity.field_70722_aY) * partialTicks);
        float swing = entity.field_70754_ba - entity.field_70721_aZ * (1.0F - partialTicks);
        // The game also rotates the body by its yaw, flips and scales the model, and sets its
        // living animations before posing it.
        GlStateManager.func_179137_b(x, y, z);
        field_77045_g.func_78087_a(swing, swingAmount, age, head - body, pitch, 0.0625F, entity);
        boolean tinted = func_177090_c(entity, partialTicks);
        func_77036_a(entity, swing, swingAmount, age, head - body, pitch, 0.0625F);
        if (tinted) func_177091_f();
        func_177093_a(entity, swing, swingAmount, partialTicks, age, head - body, pitch, 0.0625F);
        GlStateManager.func_179121_F();
        super.func_76986_a(entity, x, y, z, yaw, partialTicks);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<T>(entity, this, x, y, z));
    }

    /** The model drawn, unless the entity is invisible. */
    protected void func_77036_a(EntityLivingBase entity, float swing, float swingAmount, float age, float yaw, float pitch, float scale) {
        // Invisible entities are never drawn here, while the game still draws them translucent
        // when the viewing player may see them.
        if (!entity.func_82150_aj() && func_180548_c((T) entity)) field_77045_g.func_78088_a(entity, swing, swingAmount, age, yaw, pitch, scale);
    }

    /** The layers over the model. */
    protected void func_177093_a(EntityLivingBase entity, float swing, float swingAmount, float partialTicks, float age, float yaw,
            float pitch, float scale) {
        for (LayerRenderer<? super T> layer : field_177097_h) layer.func_177141_a((T) entity, swing, swingAmount, partialTicks, age, yaw, pitch, scale);
    }

    protected boolean func_177090_c(EntityLivingBase entity, float partialTicks) { return func_177092_a(entity, partialTicks, true); }

    /** Colours the model while it is hurt or dying: the tint goes into the brightness buffer, which the texture environment reads. */
    protected boolean func_177092_a(EntityLivingBase entity, float partialTicks, boolean combineTextures) {
        // The third argument is ignored and only hurt or death time counts, while the game also
        // tints by the renderer's colour multiplier.
        boolean hurt = entity.field_70737_aN > 0 || entity.field_70725_aQ > 0;
        if (!hurt) return false;
        field_177095_g.position(0);
        field_177095_g.put(1.0F);
        field_177095_g.put(0.0F);
        field_177095_g.put(0.0F);
        field_177095_g.put(0.3F);
        field_177095_g.flip();
        GlStateManager.func_179098_w();
        return true;
    }

    protected void func_177091_f() {}

    /** The name tag, between Forge's Specials events. */
    @Override
    protected void func_177067_a(T entity, double x, double y, double z) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Specials.Pre<T>(entity, this, x, y, z))) return;
        if (func_177070_b(entity)) func_147906_a(entity, entity.func_145748_c_().func_150254_d(), x, y, z, 64);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Specials.Post<T>(entity, this, x, y, z));
    }

    /** Names show for other players and for entities with a name to show, not for the camera's own. */
    protected boolean func_177070_b(T entity) {
        // The game also hides a player's tag by scoreboard team visibility, and hides any entity's
        // tag while something rides it.
        return entity != field_76990_c.field_78734_h && !entity.func_82150_aj() && Minecraft.func_71382_s()
                && (entity instanceof EntityPlayer || entity.func_174833_aM() || entity.func_145818_k_());
    }
}
