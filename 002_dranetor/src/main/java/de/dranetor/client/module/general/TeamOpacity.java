package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RendererLivingEntity;
import net.minecraft.client.renderer.entity.layers.LayerArmorBase;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Makes teammates semi-transparent: a teammate's whole model (skin, body,
 * held item, armor) renders at adjustable opacity; the armor glint is
 * skipped meanwhile. Name tags stay readable unless configured otherwise.
 *
 * <p>GL blend-color trick: colors are blended with
 * {@code (CONSTANT_ALPHA, ONE_MINUS_CONSTANT_ALPHA)}, where the constant
 * alpha is the opacity set via {@code glBlendColor}; the alpha channel keeps
 * the fragment's own value.
 */
public final class TeamOpacity extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting OPACITY = new SliderSetting("opacity", "Deckkraft", 10, 100, 5, 40);
    static final SliderSetting NEAR = new SliderSetting("near", "Nur in der Nähe", 0, 20, 1, 0);
    static final BoolSetting NAMES = new BoolSetting("names", "Namen auch durchsichtig", false);

    /** Currently rendering wrapped teammate's alpha (for names / layer re-apply). */
    static boolean drawing;
    /**
     * Static because Reapply instances live inside the renderers' shared layer lists and read
     * these while a teammate draws. drawing gates them, so other entities render unchanged.
     */
    static float drawAlpha = 1f;

    private boolean active;
    private boolean blendWasOn;
    private static Field layersField;
    private static Field glintField;
    /** Renderers whose layers are already wrapped. */
    private final Set<Object> wrapped = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Holds only the layers this module switched to skipping the glint, so onRenderPost restores
     * just those. Layers already skipping stay untouched.
     */
    private final List<LayerArmorBase<?>> glintOff = new ArrayList<>();

    public TeamOpacity() {
        super("teamopacity", "Mitspieler-Transparenz",
                "Macht Mitspieler halbdurchsichtig", Category.OPTIK);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(OPACITY.suffix("%").desc("Wie sichtbar deine Mitspieler sind (100 % = normal)"));
        add(NEAR.format(v -> v <= 0 ? "Immer" : Math.round(v) + " Blöcke")
                .desc("Nur durchsichtig, wenn sie so nah sind", "(Immer = egal wie weit)"));
        add(NAMES.desc("Aus: Namen über den Köpfen bleiben gut lesbar"));
        SafeEvents.register(this);
    }

    /** 1f = unchanged, otherwise the teammate opacity. */
    private static float alphaFor(EntityPlayer p) {
        VideoRender film = VideoRender.current();
        if (film != null && film.fullActorBodies()) {
            // video render wants full bodies: no transparency
            return 1f;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || mc.field_71439_g == null || p == mc.field_71439_g
                || p.func_82150_aj() || !Bedwars.isTeammate(mc, p)) {
            return 1f;
        }
        double near = NEAR.value();
        if (near > 0) {
            double d = mc.field_71439_g.func_70032_d(p);
            // Example: with opacity 40 and near 5, the alpha is 0.4 at 5 blocks, 0.7 at 6, and 1
            // at 7. Beyond 7 the teammate is drawn normally.
            if (d > near + 2) {
                return 1f;
            }
            // fade over the last 2 blocks instead of popping at the edge
            float a = (float) OPACITY.value() / 100f;
            float t = (float) Math.max(0, Math.min(1, (d - near) / 2));
            return a + (1f - a) * t;
        }
        return (float) OPACITY.value() / 100f;
    }

    @SubscribeEvent
    public void onRenderPre(RenderPlayerEvent.Pre e) {
        float a = alphaFor(e.entityPlayer);
        // Values of 0.999 or more are treated as full opacity and skip all GL changes.
        if (a >= 0.999f) {
            return;
        }
        // active pairs this Pre with its Post; onRenderPost does nothing unless this was set.
        active = true;
        drawing = true;
        drawAlpha = a;
        // Read before apply enables blending, so restore only disables blending when it was off
        // beforehand.
        blendWasOn = GL11.glIsEnabled(GL11.GL_BLEND);
        prepareLayers(e.renderer);
        apply(a);
    }

    /** Applies the transparency state for the next render flush (body + each layer). */
    static void apply(float a) {
        // The state-manager call comes first so its own blend record matches 770/771/1/0. The raw
        // GL14 call then overrides the actual GL state.
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GL14.glBlendColor(1f, 1f, 1f, a);
        // color: CONSTANT_ALPHA / ONE_MINUS_CONSTANT_ALPHA, alpha: ONE / ZERO
        GL14.glBlendFuncSeparate(32771, 32772, 1, 0);
    }

    /** Wraps the renderer's layers once to re-apply blend state per layer. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void prepareLayers(Object renderer) {
        try {
            // Looked up once, under both the field_ name and the readable name.
            if (layersField == null) {
                layersField = ReflectionHelper.findField(RendererLivingEntity.class,
                        "field_177097_h", "layerRenderers");
                glintField = ReflectionHelper.findField(LayerArmorBase.class,
                        "field_177193_i", "skipRenderGlint");
            }
            List list = (List) layersField.get(renderer);
            // add returns true only the first time per renderer. The instanceof check prevents
            // double wrapping if the weak set lost an entry.
            if (wrapped.add(renderer)) {
                for (int i = 0; i < list.size(); i++) {
                    Object l = list.get(i);
                    if (!(l instanceof Reapply)) {
                        // Wrapping replaces entries in the renderer's own list, so the effect
                        // persists across frames.
                        list.set(i, new Reapply((LayerRenderer) l));
                    }
                }
            }
            // skip the armor glint while the teammate is drawn; restored in onRenderPost
            glintOff.clear();
            for (Object l : list) {
                Object inner = l instanceof Reapply ? ((Reapply) l).inner : l;
                if (inner instanceof LayerArmorBase && !glintField.getBoolean(inner)) {
                    glintField.setBoolean(inner, true);
                    glintOff.add((LayerArmorBase<?>) inner);
                }
            }
        } catch (Throwable ignored) {
            // reflection failed: body transparency still works
        }
    }

    /** Re-applies the transparency blend state before each layer flush. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static final class Reapply implements LayerRenderer<EntityLivingBase> {
        final LayerRenderer<EntityLivingBase> inner;

        Reapply(LayerRenderer<EntityLivingBase> inner) {
            this.inner = inner;
        }

        @Override
        public void func_177141_a(EntityLivingBase e, float limbSwing, float limbSwingAmount,
                float partialTicks, float ageInTicks, float netHeadYaw, float headPitch, float scale) {
            if (drawing) {
                apply(drawAlpha);
            }
            inner.func_177141_a(e, limbSwing, limbSwingAmount, partialTicks, ageInTicks,
                    netHeadYaw, headPitch, scale);
        }

        @Override
        public boolean func_177142_b() {
            return inner.func_177142_b();
        }
    }

    @SubscribeEvent
    public void onRenderPost(RenderPlayerEvent.Post e) {
        if (!active) {
            return;
        }
        active = false;
        drawing = false;
        try {
            for (LayerArmorBase<?> l : glintOff) {
                glintField.setBoolean(l, false);
            }
        } catch (Throwable ignored) {
        }
        glintOff.clear();
        restore();
    }

    @SubscribeEvent
    public void onName(RenderLivingEvent.Specials.Pre<?> e) {
        // A blend color with alpha 1 under the constant-alpha function draws the tag fully opaque.
        if (!active || NAMES.on()) {
            return;
        }
        // teammate name tags back to full opacity
        GL14.glBlendColor(1f, 1f, 1f, 1f);
    }

    private void restore() {
        // Resets GL directly, because the state manager already records 770/771/1/0 from apply.
        // The state-manager call afterwards keeps both in agreement.
        GL14.glBlendColor(0f, 0f, 0f, 0f);
        GL14.glBlendFuncSeparate(770, 771, 1, 0);
        GlStateManager.func_179120_a(770, 771, 1, 0);
        if (!blendWasOn) {
            GlStateManager.func_179084_k();
        }
    }
}
