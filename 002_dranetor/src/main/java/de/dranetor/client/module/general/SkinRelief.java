/*
 * Gives the outer skin layer of nearby players raised voxels in place of the flat overlay. The
 * first pre-render event of each player renderer attaches one Layer to it. Each living pre-render
 * event switches off the matching flat overlay parts, and restore() switches them back on in the
 * post event or before the next entity. Both paths share a six-bit mask from parts(), where bit i
 * follows the FLAGS order: head, body, two arms, two legs. mesh() caches per-skin display lists
 * for up to 16 skins in access order, and clear() frees them all.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.LoadedSkinPixels;
import de.dranetor.client.gui.SkinReliefMesh;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EnumPlayerModelParts;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/** Plastische Skin-Schichten. Die Pixel der äußeren Hautschicht werden als räumliche
 *  Quader an die Körperteile des Spielermodells gehängt. */
public final class SkinRelief extends Module {
    /**
     * Hidden setting that holds the module's enabled state through bindEnabled in init().
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting(
            "enabledState", "Aktiv", false).hidden();
    /**
     * parts() compares its value squared against func_70068_e, so a value of 16 allows a squared
     * result of up to 256.
     */
    static final SliderSetting RANGE = new SliderSetting(
            "range", "Sichtweite", 4, 32, 4, 16);

    /** Bereits verdrahtete Spielerrenderer, schwach referenziert. */
    private static final Set<RenderPlayer> installed = Collections.newSetFromMap(new WeakHashMap<>());

    /** Generierte Geometrie pro Skin, höchstens 16 Einträge in Zugriffsreihenfolge. */
    private static final LinkedHashMap<ResourceLocation, Mesh> meshes = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Index order is shared by wear(), Layer.parts, covered() and the mesh part indexes, so bit i
     * of a mask means entry i everywhere.
     */
    private static final EnumPlayerModelParts[] FLAGS = {
            EnumPlayerModelParts.HAT,
            EnumPlayerModelParts.JACKET,
            EnumPlayerModelParts.RIGHT_SLEEVE,
            EnumPlayerModelParts.LEFT_SLEEVE,
            EnumPlayerModelParts.RIGHT_PANTS_LEG,
            EnumPlayerModelParts.LEFT_PANTS_LEG,
    };

    /** Vanillas separate Overlay-Renderer wird nur für diesen Spielerpass verborgen. */
    private static ModelPlayer hiddenModel;
    /**
     * Bits of the wear parts that were switched off on hiddenModel; restore() switches back on
     * only these.
     */
    private static int hiddenParts;

    public SkinRelief() {
        super("skinrelief", "Plastische Skin-Schichten",
                "Die äußere Skin-Schicht bekommt räumliche Pixel", Category.OPTIK);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(RANGE);
        SafeEvents.register(this);
    }

    @Override
    protected void onDisable() {
        // Restores first, so a model left hidden in the middle of a pass gets its overlay back
        // before the lists are freed.
        restore();
        clear();
    }

    @SubscribeEvent
    public void reload(TextureStitchEvent.Post e) {
        clear();
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent e) {
        // Runs only in the END phase, and only while the cache is non-empty, so clearing happens
        // once rather than on every tick with a null field_71441_e.
        if (e.phase == TickEvent.Phase.END && Minecraft.func_71410_x().field_71441_e == null && !meshes.isEmpty())
            clear();
    }

    private static void clear() {
        // Each mesh deletes its display lists before the map drops it; dropping the entries alone
        // would leave the GL lists allocated.
        for (Mesh mesh : meshes.values())
            mesh.close();
        meshes.clear();
        LoadedSkinPixels.clear();
    }

    @SubscribeEvent
    public void player(RenderPlayerEvent.Pre e) {
        // add() returns false for a renderer that is already in the set, so each renderer gets
        // exactly one Layer. A renderer seen while the module is off gets its Layer on a later
        // event.
        if (ON.on() && installed.add(e.renderer))
            e.renderer.func_177094_a(new Layer(e.renderer));
    }

    /** Blendet die Vanilla-Overlays aus, die die eigene Layer räumlich zeichnet. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public void living(RenderLivingEvent.Pre<EntityLivingBase> e) {
        // Undoes any hiding left by an earlier entity whose Post event never arrived, so hidden
        // parts never pile up across entities.
        restore();
        if (!(e.renderer instanceof RenderPlayer) || !(e.entity instanceof AbstractClientPlayer))
            return;
        RenderPlayer renderer = (RenderPlayer) e.renderer;
        AbstractClientPlayer player = (AbstractClientPlayer) e.entity;
        // Only renderers that carry this module's Layer are touched; hiding overlays anywhere else
        // would leave nothing drawn in their place.
        if (!installed.contains(renderer) || !(renderer.func_177087_b() instanceof ModelPlayer))
            return;
        int mask = parts(player);
        // When no part qualifies or the skin pixels are not loaded yet, the flat overlay stays
        // visible. The call also builds the mesh, so the Layer finds it already cached.
        if (mask == 0 || mesh(player) == null)
            return;
        ModelPlayer model = (ModelPlayer) renderer.func_177087_b();
        ModelRenderer[] wear = wear(model);
        for (int i = 0; i < 6; i++)
            if ((mask >>> i & 1) != 0)
                wear[i].field_78806_j = false;
        // Remembers the model and the mask so restore() reverses exactly these parts.
        hiddenModel = model;
        hiddenParts = mask;
    }

    @SubscribeEvent
    public void livingPost(RenderLivingEvent.Post<EntityLivingBase> e) {
        restore();
    }

    private static void restore() {
        if (hiddenModel != null) {
            ModelRenderer[] wear = wear(hiddenModel);
            for (int i = 0; i < 6; i++)
                if ((hiddenParts >>> i & 1) != 0)
                    wear[i].field_78806_j = true;
        }
        hiddenModel = null;
        hiddenParts = 0;
    }

    /**
     * Overlay parts in FLAGS order, built as a new array on each call.
     */
    private static ModelRenderer[] wear(ModelPlayer model) {
        return new ModelRenderer[]{
                model.field_178720_f, model.field_178730_v,
                model.field_178732_b, model.field_178734_a,
                model.field_178731_d, model.field_178733_c
        };
    }

    static int parts(AbstractClientPlayer player) {
        Minecraft mc = Minecraft.func_71410_x();
        // Returns 0 when the module is off, when func_82150_aj is true, when field_71439_g is
        // null, or when func_70068_e exceeds the range squared. For example, a range of 16 and a
        // result of 300 gives 300 > 256, so 0.
        if (!ON.on() || player.func_82150_aj() || mc.field_71439_g == null
                || player.func_70068_e(mc.field_71439_g) > RANGE.value() * RANGE.value())
            return 0;
        /* Bei aktiven Gelenkanimationen nur Kopf und Oberkörper. */
        boolean joints = JointAnimations.active();
        int mask = 0;
        for (int i = 0; i < 6; i++) {
            // Skips a part whose FLAGS entry fails func_175148_a, each limb (i >= 2) while joint
            // animations run, and any part covered() reports. For example, with hat and jacket
            // enabled and slot 3 filled, only bit 1 is set and the mask is 2.
            if (!player.func_175148_a(FLAGS[i]) || joints && i >= 2 || covered(player, i))
                continue;
            mask |= 1 << i;
        }
        return mask;
    }

    /**
     * Maps a part to func_82169_q slots: head to slot 3, body and arms to slot 2, legs to slot 1
     * or slot 0.
     */
    private static boolean covered(AbstractClientPlayer player, int part) {
        switch (part) {
            case 0: return player.func_82169_q(3) != null;
            case 1: case 2: case 3: return player.func_82169_q(2) != null;
            default: return player.func_82169_q(1) != null || player.func_82169_q(0) != null;
        }
    }

    /**
     * The skin's ResourceLocation serves both as the pixel lookup key and as the cache key.
     */
    private static Mesh mesh(AbstractClientPlayer player) {
        ResourceLocation key = player.func_110306_p();
        BufferedImage image = LoadedSkinPixels.get(key);
        if (image == null)
            return null;
        boolean slim = "slim".equals(player.func_175154_l());
        Mesh mesh = meshes.get(key);
        // Rebuilds when no mesh is cached, when the cached image is a different object (compared
        // by identity), or when the slim flag changed.
        if (mesh == null || mesh.image != image || mesh.slim != slim) {
            if (mesh != null)
                mesh.close();
            mesh = new Mesh(image, slim);
            meshes.put(key, mesh);
            // In access order the first key is the least recently used one, so eviction drops the
            // oldest skins and closes their lists. Replacing an existing key leaves the size
            // unchanged.
            while (meshes.size() > 16) {
                ResourceLocation old = meshes.keySet().iterator().next();
                meshes.remove(old).close();
            }
        }
        return mesh;
    }

    static final class Mesh {
        final BufferedImage image;
        final boolean slim;
        /**
         * One display list id per part, indexed like FLAGS.
         */
        final int[] lists = new int[6];

        Mesh(BufferedImage image, boolean slim) {
            this.image = image;
            this.slim = slim;
            for (int part = 0; part < 6; part++) {
                // Each part is compiled into its own list so that the Layer can call it under that
                // part's own transform.
                List<SkinReliefMesh.Voxel> voxels = SkinReliefMesh.build(image, part, slim);
                lists[part] = GL11.glGenLists(1);
                GL11.glNewList(lists[part], GL11.GL_COMPILE);
                GL11.glBegin(GL11.GL_QUADS);
                for (SkinReliefMesh.Voxel voxel : voxels)
                    cube(voxel);
                GL11.glEnd();
                GL11.glEndList();
            }
        }

        void close() {
            // Skips id 0, which glGenLists returns when it cannot allocate a list.
            for (int list : lists)
                if (list != 0)
                    GL11.glDeleteLists(list, 1);
        }
    }

    /**
     * Emits the faces of an axis-aligned box from (x, y, z) to (x + dx, y + dy, z + dz). The
     * texture coordinate is set once, so every face samples the same texel. Faces 0 and 1 lie at
     * z0 and z1, faces 2 and 3 at x0 and x1, faces 4 and 5 at y0 and y1, and only faces with
     * draws(face) true are emitted.
     */
    private static void cube(SkinReliefMesh.Voxel v) {
        GL11.glTexCoord2f(v.u, v.v);
        float x0 = v.x, y0 = v.y, z0 = v.z;
        float x1 = x0 + v.dx, y1 = y0 + v.dy, z1 = z0 + v.dz;
        if (v.draws(0)) { normal(0); GL11.glVertex3f(x1, y0, z0); GL11.glVertex3f(x0, y0, z0); GL11.glVertex3f(x0, y1, z0); GL11.glVertex3f(x1, y1, z0); }
        if (v.draws(1)) { normal(1); GL11.glVertex3f(x0, y0, z1); GL11.glVertex3f(x1, y0, z1); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x0, y1, z1); }
        if (v.draws(2)) { normal(2); GL11.glVertex3f(x0, y0, z0); GL11.glVertex3f(x0, y0, z1); GL11.glVertex3f(x0, y1, z1); GL11.glVertex3f(x0, y1, z0); }
        if (v.draws(3)) { normal(3); GL11.glVertex3f(x1, y0, z1); GL11.glVertex3f(x1, y0, z0); GL11.glVertex3f(x1, y1, z0); GL11.glVertex3f(x1, y1, z1); }
        if (v.draws(4)) { normal(4); GL11.glVertex3f(x0, y0, z0); GL11.glVertex3f(x1, y0, z0); GL11.glVertex3f(x1, y0, z1); GL11.glVertex3f(x0, y0, z1); }
        if (v.draws(5)) { normal(5); GL11.glVertex3f(x0, y1, z1); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x1, y1, z0); GL11.glVertex3f(x0, y1, z0); }
    }

    private static void normal(int face) {
        float[] n = SkinReliefMesh.NORMALS[face];
        GL11.glNormal3f(n[0], n[1], n[2]);
    }

    private static final class Layer implements LayerRenderer<AbstractClientPlayer> {
        /**
         * Model parts in FLAGS order, taken once from the renderer's model when the Layer is
         * built.
         */
        final ModelRenderer[] parts;

        Layer(RenderPlayer renderer) {
            ModelBiped model = renderer.func_177087_b();
            parts = new ModelRenderer[]{
                    model.field_78116_c, model.field_78115_e,
                    model.field_178723_h, model.field_178724_i,
                    model.field_178721_j, model.field_178722_k
            };
        }

        @Override
        public void func_177141_a(AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                                  float partialTicks, float ageInTicks, float netHeadYaw,
                                  float headPitch, float scale) {
            // Re-evaluates the mask at draw time using the same rules that decided which overlays
            // living() hid.
            int mask = SkinRelief.parts(player);
            if (mask == 0)
                return;
            Mesh mesh = SkinRelief.mesh(player);
            if (mesh == null)
                return;
            // Binds the player's skin texture so the voxels' texture coordinates sample from it.
            Minecraft.func_71410_x().func_110434_K().func_110577_a(player.func_110306_p());
            // The outer push is matched by the pop in finally, which runs even if a list call
            // throws.
            GlStateManager.func_179094_E();
            try {
                // While func_70093_af is true, all parts are shifted by 0.2 on y.
                if (player.func_70093_af())
                    GlStateManager.func_179109_b(0.0f, 0.2f, 0.0f);
                for (int i = 0; i < 6; i++) {
                    if ((mask >>> i & 1) == 0)
                        continue;
                    GlStateManager.func_179094_E();
                    // Applies the part's pose and then the scale, so voxel coordinates follow the
                    // limb as it moves.
                    parts[i].func_78794_c(scale);
                    GlStateManager.func_179152_a(scale, scale, scale);
                    GL11.glCallList(mesh.lists[i]);
                    GlStateManager.func_179121_F();
                }
            } finally {
                GlStateManager.func_179121_F();
            }
        }

        @Override
        public boolean func_177142_b() {
            return true;
        }
    }
}
