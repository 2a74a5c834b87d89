/*
 * Replaces a held sword with a coloured knife mesh and plays flip animations on it, both for the
 * local player and for other players from their shared state. At the end of each client tick, two
 * SwordMotion trackers are updated: one for the chosen knife style and one for the plain sword
 * under the fixed style index 6. When the sum of their serials changes, SharedCosmetics is
 * notified, and shared() packs the active flip into JSON. For drawing, styleFor picks a style or
 * -1 to keep the vanilla item. render then applies a fixed handheld pose, the user placement and
 * an optional animated Pose before draw and faces emit quads through the Tessellator. Static Pose
 * objects and float arrays are reused on every call instead of being allocated per frame.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.Render;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.ModeSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraftforge.client.model.IPerspectiveAwareModel;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/**
 * Cosmetic knife models and flip animations for the player's held sword.
 * Only the rendering is changed.
 */
public final class SwordCosmetics extends Module {

    /**
     * Key code 19 is held to request inspect tricks. Both trackers in tick read it, and init
     * exposes it as a rebindable setting.
     */
    public static final KeyBinding INSPECT_KEY = new KeyBinding(
            "Messer ansehen (halten)", 19, "Ascend");

    /**
     * Master switch for every animation: busy() reports true when it is off, normalEligible
     * requires it, and preview checks it before sampling.
     */
    static final BoolSetting FLIPS = new BoolSetting("flips",
            "Messer-Animationen", true);
    static final BoolSetting NORMAL_FLIPS = new BoolSetting(
            "normalFlips", "Normales Schwert flippen", true);
    /**
     * The plain-sword tracker uses a 2.8-second inspect length, the same 2.8 that normalPeer uses
     * to turn a peer's elapsed time into progress.
     */
    static final SwordMotion MOTION = new SwordMotion();
    static final SwordMotion NORMAL_MOTION = new SwordMotion().inspectSeconds(2.8);
    /**
     * Reused output buffers: SwordMotion.pose fills HAND_POSE for the local hand, and
     * SwordMotion.sample fills PREVIEW_POSE for the wardrobe preview.
     */
    private static final SwordMotion.Pose HAND_POSE = new SwordMotion.Pose();
    private static final SwordMotion.Pose PREVIEW_POSE = new SwordMotion.Pose();
    /**
     * Hidden setting that stores the enabled state; init ties the module toggle to its getter and
     * setter.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState",
            "Aktiv", false).hidden();
    /**
     * The selected index is used directly into DISPLAY_DE, DISPLAY_EN, SwordMesh.PALETTES and
     * SwordMesh.ALL, so the order and count of these eight options must match those arrays.
     */
    static final ModeSetting STYLE = new ModeSetting("style", "Schwert",
            new String[] { "Kristallklinge", "Rubinklinge", "Smaragdklinge",
                    "Obsidianklinge", "Sonnenklinge", "Tanto-Butterfly",
                    "Stiletto-Nacht", "Talon-Elfenbein" }, "Kristallklinge");

    /**
     * Labels by style index; displayName reads both arrays with no bounds check, so the style must
     * be 0 to 7.
     */
    private static final String[] DISPLAY_DE = {
            "Butterfly · Kristall", "Butterfly · Rubin", "Karambit · Smaragd",
            "Karambit · Obsidian", "Butterfly · Sonne", "Butterfly · Tanto",
            "Stiletto · Nacht", "Talon · Elfenbein" };
    private static final String[] DISPLAY_EN = {
            "Butterfly · Crystal", "Butterfly · Ruby", "Karambit · Emerald",
            "Karambit · Obsidian", "Butterfly · Sun", "Butterfly · Tanto",
            "Stiletto · Night", "Talon · Ivory" };

    /**
     * Built on the first preview call that has no knife active, then reused.
     */
    private static ItemStack previewSword;

    public SwordCosmetics() {
        super("swords", "Schwert-Cosmetics",
                "Butterfly-, Karambit- und Stiletto-Messer für dein gehaltenes Schwert – Auswahl in der Garderobe",
                Category.KOSMETIK);
    }

    @Override
    public String icon() {
        return "sword";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(STYLE);
        add(FLIPS.desc("Aufklappen und Spins beim Auswählen; wechselnde Trickfolgen beim Halten der Ansehen-Taste"));
        add(NORMAL_FLIPS.desc("R halten: auch das normale Schwert mit seiner Ressourcenpaket-Textur flippen, ohne Schwert-Cosmetic"));
        add(KeySetting.binding("inspectKey", "Messer ansehen", INSPECT_KEY));
    }

    /**
     * Returns true when any listed condition holds, which pauses a flip. Callers either cancel the
     * running motion or pass the result to update as its busy flag. The method dereferences the
     * player without a null check. In tick it is reached only through "eligible && busy" or
     * "normal && busy", and both eligibility checks require a non-null player.
     */
    private static boolean busy(Minecraft mc) {
        return mc.field_71462_r != null || Accessibility.REDUCE_MOTION.on()
                || !FLIPS.on() || mc.field_71439_g.field_82175_bq
                || mc.field_71439_g.func_71039_bw()
                || mc.field_71474_y.field_74312_F.func_151470_d()
                || mc.field_71474_y.field_74313_G.func_151470_d();
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase continues, so each tick advances both trackers exactly once.
        if (event.phase != TickEvent.Phase.END)
            return;
        Minecraft mc = Minecraft.func_71410_x();
        ItemStack stack = mc.field_71439_g == null ? null
                : mc.field_71439_g.func_70694_bm();
        // The knife tracker is eligible only with a live player and a world, a sword in hand, the
        // module on, the view field equal to 0 and the CosmeticView flag set.
        boolean eligible = mc.field_71439_g != null && mc.field_71441_e != null
                && !mc.field_71439_g.field_70128_L
                && mc.field_71439_g.func_110143_aJ() > 0.0F
                && mc.field_71474_y.field_74320_O == 0 && ON.on()
                && stack != null && stack.func_77973_b() instanceof ItemSword
                && CosmeticView.flag(ON, ON.on());
        // Arguments are the current time, world, held item, the player's inventory index (or -1
        // without a player), the style, eligibility, the busy state and whether the inspect key is
        // down.
        MOTION.update(System.nanoTime(), mc.field_71441_e,
                stack == null ? null : stack.func_77973_b(),
                mc.field_71439_g == null ? -1 : mc.field_71439_g.field_71071_by.field_70461_c,
                STYLE.index(), eligible, eligible && busy(mc),
                INSPECT_KEY.func_151470_d());
        // The plain sword uses style slot 6 and an extra false argument. Its busy flag also counts
        // field_70737_aN above 0, which is the same condition that makes normalHand cancel.
        boolean normal = normalEligible(mc, mc.field_71439_g, stack);
        NORMAL_MOTION.update(System.nanoTime(), mc.field_71441_e,
                stack == null ? null : stack.func_77973_b(),
                mc.field_71439_g == null ? -1 : mc.field_71439_g.field_71071_by.field_70461_c,
                6, normal, normal && (busy(mc) || mc.field_71439_g.field_70737_aN > 0),
                INSPECT_KEY.func_151470_d(), false);
        // Example: serials 3 and 5 give 8. When either tracker bumps its serial the sum becomes 9,
        // which differs from lastShared, so peers are told to refetch shared().
        int serial = sharedSerial();
        if (serial != lastShared) {
            lastShared = serial;
            SharedCosmetics.changed();
        }
    }

    /**
     * Starts at -1, so the first tick notifies SharedCosmetics unless the serial sum happens to be
     * -1.
     */
    private static int lastShared = -1;
    private static int sharedSerial() {
        return MOTION.serial() + NORMAL_MOTION.serial();
    }

    /** Flip state shared with other players; mode 0 means no flip. */
    static JsonObject shared() {
        // A knife flip takes priority, and the plain sword is shared only while its mode is 2.
        // Example: knife mode 0 and plain mode 2 give m = NORMAL_MOTION and normal = true. Plain
        // mode 1 gives m = null, and zeros are sent.
        JsonObject out = new JsonObject();
        boolean knife = MOTION.mode() != 0;
        boolean normal = !knife && NORMAL_MOTION.mode() == 2;
        SwordMotion m = knife ? MOTION : (normal ? NORMAL_MOTION : null);
        out.addProperty("serial", sharedSerial());
        out.addProperty("mode", m == null ? 0 : m.mode());
        // Only the low four bits of the variant are sent.
        out.addProperty("variant", m == null ? 0 : m.variant() & 0xF);
        out.addProperty("normal", normal);
        // Age is in milliseconds, clamped to 0 to 5000. An elapsed time of 6.2 s sends 5000, and
        // -0.1 s casts to -100 and is raised to 0.
        out.addProperty("age", m == null ? 0L : Math.max(0,
                Math.min(5000, (long) (m.elapsed(System.nanoTime()) * 1000.0))));
        return out;
    }

    /** Another player's shared flip, or null when it should not be shown. */
    private static SwordPresence peerFlip(EntityLivingBase entity, boolean normal) {
        // No peer flip is used for the local player, under reduced motion or clean visuals, or
        // while field_70737_aN is above 0.
        Minecraft mc = Minecraft.func_71410_x();
        if (entity == mc.field_71439_g || Accessibility.REDUCE_MOTION.on()
                || PovCapture.cleanVisuals() || entity.field_70737_aN > 0)
            return null;
        SharedCosmetics.Peer peer = SharedCosmetics.peer(entity);
        // The peer's flip must match the requested kind (plain sword or knife), and a negative
        // elapsed time hides it.
        if (peer == null || peer.sword.normal != normal) return null;
        return peer.sword.elapsed(System.nanoTime()) < 0 ? null : peer.sword;
    }

    /** Whether the plain sword may flip in the local first-person view. */
    private static boolean normalEligible(Minecraft mc, EntityLivingBase entity,
            ItemStack stack) {
        // Requires the CosmeticView flag to be false, so the plain sword flips only when no knife
        // cosmetic applies. Props, emotes and the listed view conditions also block it.
        return NORMAL_FLIPS.on() && FLIPS.on() && entity != null
                && entity == mc.field_71439_g && mc.field_71441_e != null
                && stack != null && stack.func_77973_b() instanceof ItemSword
                && !entity.field_70128_L && entity.func_110143_aJ() > 0.0F
                && mc.func_175606_aa() == entity
                && mc.field_71474_y.field_74320_O == 0
                && !mc.field_71474_y.field_74319_N
                && !mc.field_71439_g.func_70608_bn() && !mc.field_71442_b.func_78747_a()
                && !PovCapture.cleanVisuals() && !CosmeticView.flag(ON, ON.on())
                && !FlexItems.holdsProp(entity) && !Emotes.active();
    }

    /** Applies the flip transform to the plain sword; returns whether it did. */
    static boolean normalHand(EntityLivingBase entity, ItemStack stack,
            ItemCameraTransforms.TransformType type) {
        Minecraft mc = Minecraft.func_71410_x();
        // In third person, a sword without a knife style shows the owner's shared plain-sword flip
        // instead.
        if (type == ItemCameraTransforms.TransformType.THIRD_PERSON && stack != null
                && stack.func_77973_b() instanceof ItemSword
                && styleFor(entity, stack, type) < 0)
            return normalPeer(entity);
        if (type != ItemCameraTransforms.TransformType.FIRST_PERSON
                || !normalEligible(mc, entity, stack))
            return false;
        // Being busy or having field_70737_aN above 0 stops the local plain flip at once instead
        // of letting it finish.
        if (busy(mc) || entity.field_70737_aN > 0) {
            NORMAL_MOTION.cancel();
            return false;
        }
        // The tracker must belong to this world, item, inventory index and style 6, and it must be
        // in mode 2. A flip started for another item is therefore not applied.
        if (!NORMAL_MOTION.matches(mc.field_71441_e, stack.func_77973_b(),
                mc.field_71439_g.field_71071_by.field_70461_c, 6)
                || NORMAL_MOTION.mode() != 2) return false;
        // Fills ROT, TRANS and SCALE first, so NormalSwordSpin samples against the model's own
        // first-person transform.
        displayTransform(mc, stack);
        // Even variants spin in the positive direction and odd ones in reverse.
        NormalSwordSpin.sample(NORMAL_MOTION.elapsed(System.nanoTime()),
                (NORMAL_MOTION.variant() & 1) == 0 ? 1 : -1, ROT, TRANS, SCALE, SPIN);
        if (!SPIN.active) return false;
        // Returning true tells the caller that the matrix already holds the flip.
        GlStateManager.func_179109_b(SPIN.tx, SPIN.ty, SPIN.tz);
        GlStateManager.func_179152_a(SPIN.scale, SPIN.scale, SPIN.scale);
        if (SPIN.angle != 0.0f)
            GlStateManager.func_179114_b(SPIN.angle, SPIN.ax, SPIN.ay, SPIN.az);
        return true;
    }

    /**
     * Progress is elapsed time divided by 2.8 s, and the flip ends at 2.8. Example: 1.4 s gives t
     * = 0.5, and variant 3 gives dir = -1, so angle = -(flip(0.5) + 0.5·spin(0.5)). The rotation
     * is about the X axis through (0, 0.15625, -0.4375), using translate, rotate and translate
     * back.
     */
    private static boolean normalPeer(EntityLivingBase entity) {
        SwordPresence flip = peerFlip(entity, true);
        if (flip == null) return false;
        double seconds = flip.elapsed(System.nanoTime());
        if (seconds >= 2.8) return false;
        float t = (float) (seconds / 2.8);
        float dir = (flip.variant & 1) == 0 ? 1.0f : -1.0f;
        float angle = dir * (NormalSwordSpin.flip(t) + NormalSwordSpin.spin(t) * 0.5f);
        GlStateManager.func_179109_b(0.0f, 0.15625f, -0.4375f);
        GlStateManager.func_179114_b(angle, 1.0f, 0.0f, 0.0f);
        GlStateManager.func_179109_b(0.0f, -0.15625f, 0.4375f);
        return true;
    }

    /**
     * Shared scratch buffers for normalHand: displayTransform writes the arrays and
     * NormalSwordSpin.sample writes SPIN.
     */
    private static final NormalSwordSpin.Out SPIN = new NormalSwordSpin.Out();
    private static final float[] ROT = new float[3];
    private static final float[] TRANS = new float[3];
    private static final float[] SCALE = new float[3];

    /**
     * Reads the first-person transform of the sword's baked model, falling back
     * to the vanilla handheld values.
     */
    private static void displayTransform(Minecraft mc, ItemStack stack) {
        // Defaults are written first and kept when the model is null or perspective-aware, when
        // the transform is missing, or when an exception is thrown.
        ROT[0] = 0f; ROT[1] = -135f; ROT[2] = 25f;
        TRANS[0] = 0f; TRANS[1] = 0.25f; TRANS[2] = 0.125f;
        SCALE[0] = SCALE[1] = SCALE[2] = 1.7f;
        try {
            IBakedModel model = mc.func_175599_af().func_175037_a().func_178089_a(stack);
            if (model == null || model instanceof IPerspectiveAwareModel) return;
            ItemTransformVec3f d = model.func_177552_f().field_178356_c;
            // A zero x or y scale also keeps the defaults, so a flattened model transform is never
            // copied.
            if (d == null || d.field_178363_d.x == 0f || d.field_178363_d.y == 0f) return;
            ROT[0] = d.field_178364_b.x; ROT[1] = d.field_178364_b.y; ROT[2] = d.field_178364_b.z;
            TRANS[0] = d.field_178365_c.x; TRANS[1] = d.field_178365_c.y; TRANS[2] = d.field_178365_c.z;
            SCALE[0] = d.field_178363_d.x; SCALE[1] = d.field_178363_d.y; SCALE[2] = d.field_178363_d.z;
        } catch (RuntimeException ignored) {
            // Keep the default values.
        }
    }

    /** Raises the knife while the player is using the sword. */
    static void handCamera() {
        // While the player method below returns true, the view is raised by 0.36 for a karambit
        // and by 0.20 for other knife styles. Nothing happens when no style applies.
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || !mc.field_71439_g.func_71039_bw()) return;
        int style = styleFor(mc.field_71439_g, mc.field_71439_g.func_70694_bm(),
                ItemCameraTransforms.TransformType.FIRST_PERSON);
        if (style >= 0)
            GlStateManager.func_179109_b(0f,
                    SwordMotion.karambit(style) ? 0.36f : 0.20f, 0f);
    }

    public static String displayName(int style) {
        return Lang.tr(DISPLAY_DE[style], DISPLAY_EN[style]);
    }

    /** Index of the selected sword cosmetic, or -1 when the vanilla item is used. */
    static int styleFor(EntityLivingBase entity, ItemStack stack,
            ItemCameraTransforms.TransformType type) {
        // Non-swords and views other than first and third person get -1.
        if (entity == null || stack == null || !(stack.func_77973_b() instanceof ItemSword)
                || type != ItemCameraTransforms.TransformType.FIRST_PERSON
                        && type != ItemCameraTransforms.TransformType.THIRD_PERSON)
            return -1;
        Minecraft mc = Minecraft.func_71410_x();
        // Other players use their own shared cosmetic choice; without one
        // they keep the vanilla item.
        SharedCosmetics.Peer peer = entity == mc.field_71439_g ? null
                : SharedCosmetics.peer(entity);
        // Another player with no shared cosmetic state keeps the vanilla item.
        if (entity != mc.field_71439_g && peer == null)
            return -1;
        // enter makes flag and index read the peer's look (null for the local player). The finally
        // block restores the previous view even if reading throws.
        SharedLook previous = CosmeticView.enter(peer == null ? null : peer.look);
        try {
            return CosmeticView.flag(ON, ON.on()) ? CosmeticView.index(STYLE) : -1;
        } finally {
            CosmeticView.leave(previous);
        }
    }

    static boolean render(EntityLivingBase entity, ItemStack stack,
            ItemCameraTransforms.TransformType type) {
        int style = styleFor(entity, stack, type);
        if (style < 0)
            return false;
        // The same look is entered again, so placement and drawing use the player whose style
        // styleFor just chose.
        SharedCosmetics.Peer peer = entity == Minecraft.func_71410_x().field_71439_g
                ? null : SharedCosmetics.peer(entity);
        SharedLook previous = CosmeticView.enter(peer == null ? null : peer.look);
        // The matrix push is balanced by the pop in finally, so an exception while drawing leaves
        // the GL matrix stack unchanged.
        GlStateManager.func_179094_E();
        try {
            // Apply the handheld pose at double scale, then undo the doubling.
            GlStateManager.func_179152_a(2f, 2f, 2f);
            handheld(type);
            // Net effect in first person: the 0.25 and 0.125 offsets become 0.5 and 0.25 units,
            // and the overall scale is 2 · 1.7 · 0.5 = 1.7.
            GlStateManager.func_179152_a(0.5f, 0.5f, 0.5f);
            GlStateManager.func_179114_b(-45f, 0f, 0f, 1f);
            if (type == ItemCameraTransforms.TransformType.FIRST_PERSON)
                GlStateManager.func_179109_b(0.06f, 0f, 0f);
            placement();
            GlStateManager.func_179152_a(1.364f, 1.364f, 1.364f);
            GlStateManager.func_179109_b(0f, -0.07f, 0f);
            SwordMotion.Pose pose = null;
            // First person plays the local flip; third person plays the other
            // player's shared one.
            Minecraft mc = Minecraft.func_71410_x();
            // Only the local first-person view plays MOTION. The scale around (px, py) uses
            // translate, scale and translate back, so the grip pivot stays in place.
            if (type == ItemCameraTransforms.TransformType.FIRST_PERSON
                    && entity == mc.field_71439_g && SwordMotion.supported(style)) {
                GlStateManager.func_179109_b(
                        SwordMotion.karambit(style) ? -0.20f : -0.08f,
                        SwordMotion.karambit(style) ? 0.32f : 0.16f, 0f);
                float px = SwordMotion.pivotX(style), py = SwordMotion.pivotY(style),
                        scale = SwordMotion.modelScale(style);
                GlStateManager.func_179109_b(px, py, 0f);
                GlStateManager.func_179152_a(scale, scale, scale);
                GlStateManager.func_179109_b(-px, -py, 0f);
                // Being busy cancels the local knife flip. Otherwise it is posed only while the
                // tracker matches the current world, item, inventory index and style.
                if (busy(mc)) {
                    MOTION.cancel();
                } else if (MOTION.matches(mc.field_71441_e, stack.func_77973_b(),
                        mc.field_71439_g.field_71071_by.field_70461_c, style)) {
                    MOTION.pose(System.nanoTime(), HAND_POSE);
                    if (HAND_POSE.active) pose = HAND_POSE;
                }
            } else if (type == ItemCameraTransforms.TransformType.THIRD_PERSON
                    && SwordMotion.supported(style)) {
                // Third person samples the peer's knife flip (not the plain one) with the mode,
                // elapsed time and variant it shared.
                SwordPresence peerFlip = peerFlip(entity, false);
                if (peerFlip != null) {
                    SwordMotion.sample(style, peerFlip.mode,
                            peerFlip.elapsed(System.nanoTime()), peerFlip.variant,
                            PEER_POSE);
                    if (PEER_POSE.active) pose = PEER_POSE;
                }
            }
            // Example: a karambit with presentation 0.5 shifts by (-0.18, 0.22), and other styles
            // by (-0.06, 0.09).
            if (pose != null && type == ItemCameraTransforms.TransformType.FIRST_PERSON) {
                boolean ring = SwordMotion.karambit(style);
                GlStateManager.func_179109_b(
                        (ring ? -0.36f : -0.12f) * pose.presentation,
                        (ring ? 0.44f : 0.18f) * pose.presentation, 0f);
            }
            // The hand mesh is drawn only for the local player in first person.
            draw(style, stack.func_77962_s(), pose,
                    type == ItemCameraTransforms.TransformType.FIRST_PERSON
                            && entity == mc.field_71439_g);
        } finally {
            GlStateManager.func_179121_F();
            CosmeticView.leave(previous);
        }
        return true;
    }

    private static final SwordMotion.Pose PEER_POSE = new SwordMotion.Pose();

    /** Fixed handheld transform for the first- or third-person view. */
    private static void handheld(ItemCameraTransforms.TransformType type) {
        // The first-person values equal the defaults in displayTransform: offset (0, 0.25, 0.125),
        // -135° about Y, 25° about Z and scale 1.7.
        if (type == ItemCameraTransforms.TransformType.FIRST_PERSON) {
            GlStateManager.func_179109_b(0f, 0.25f, 0.125f);
            GlStateManager.func_179114_b(-135f, 0f, 1f, 0f);
            GlStateManager.func_179114_b(25f, 0f, 0f, 1f);
            GlStateManager.func_179152_a(1.7f, 1.7f, 1.7f);
        } else {
            GlStateManager.func_179109_b(0f, 0.078125f, -0.21875f);
            GlStateManager.func_179114_b(90f, 0f, 1f, 0f);
            GlStateManager.func_179114_b(-35f, 0f, 0f, 1f);
            GlStateManager.func_179152_a(0.85f, 0.85f, 0.85f);
        }
    }

    /** Draws the selected knife, or a plain sword when none is active, as a preview. */
    public static void preview(float x, float y, float size, float rotation) {
        // The depth test state on entry is recorded, so finally can turn it back off when it was
        // off before.
        GlStateManager.func_179094_E(); boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        try {
            // The negative Y scale flips the model vertically for screen coordinates, and Z 150
            // sets its depth.
            GlStateManager.func_179109_b(x, y, 150f); GlStateManager.func_179152_a(size, -size, size);
            GlStateManager.func_179114_b(-24f, 0f, 0f, 1f);
            GlStateManager.func_179114_b(rotation, 0f, 1f, 0f); GlStateManager.func_179126_j();
            if (CosmeticView.flag(ON, ON.on())) {
                placement();
                int style = CosmeticView.index(STYLE);
                // Loop the flip animation, cycling variants; thumbnails stay still.
                SwordMotion.Pose pose = null;
                if (SwordMotion.supported(style) && FLIPS.on()
                        && !Accessibility.REDUCE_MOTION.on()
                        && !WardrobePreview.thumbnail()) {
                    // The animation loops in mode 2, and the variant advances once per period.
                    // Example: at 10.5 s with period 3, t = 1.5 and the cycle count is 3. With 4
                    // variants that gives variant 3.
                    double time = System.nanoTime() / 1_000_000_000.0;
                    double period = SwordMotion.karambit(style) ? 2.0 : 3.0;
                    double t = time % period;
                    SwordMotion.sample(style, 2, t,
                            (int) (time / period)
                                    % SwordMotion.variants(style),
                            PREVIEW_POSE);
                    if (PREVIEW_POSE.active) pose = PREVIEW_POSE;
                }
                if (SwordMotion.karambit(style) && !WardrobePreview.thumbnail()) {
                    // Shrink the karambit around a point near its grip.
                    GlStateManager.func_179109_b(0f, 0.42f, 0f);
                    float scale = 0.78f;
                    GlStateManager.func_179109_b(0.035f, -0.42f, 0f);
                    GlStateManager.func_179152_a(scale, scale, scale);
                    GlStateManager.func_179109_b(-0.035f, 0.42f, 0f);
                }
                draw(style, false, pose, false);
            } else {
                if (previewSword == null) previewSword = new ItemStack(Items.field_151048_u);
                // The vanilla sword is tilted 45° about Z and rendered with the NONE transform.
                GlStateManager.func_179114_b(45f, 0f, 0f, 1f);
                Minecraft.func_71410_x().func_175599_af().func_181564_a(previewSword, ItemCameraTransforms.TransformType.NONE);
            }
        } finally { if (!depth) GlStateManager.func_179097_i(); GlStateManager.func_179121_F(); }
    }

    private static void placement() {
        // Applies the user's stored placement for the "swords" key with the base offset (0, -0.24,
        // 0).
        CosmeticPlacement.transform(CosmeticPlacement.current(
                CosmeticPlacement.baseKey("swords")), 0.0, -0.24, 0.0);
    }

    private static void draw(int style, boolean enchanted, SwordMotion.Pose pose,
            boolean hand) {
        // A custom colour of 0 or more replaces only material 0 in faces.
        int[] palette = SwordMesh.PALETTES[style]; int own = Wardrobe.customColor("swords");
        // Texture, lighting and culling are switched off for flat-coloured quads. finally turns
        // back on only those that were on and resets the colour to white.
        boolean texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        GlStateManager.func_179090_x(); GlStateManager.func_179140_f(); GlStateManager.func_179129_p();
        try {
            // Without a pose, every face is drawn once (part -1) in the static shape.
            if (pose == null) {
                if (hand) SwordHand.render(style);
                faces(style, enchanted, own, palette, -1);
                return;
            }
            GlStateManager.func_179094_E();
            try {
                // Rotate around the grip pivot; the hand follows the arm angles.
                float px = SwordMotion.pivotX(style), py = SwordMotion.pivotY(style);
                GlStateManager.func_179109_b(px, py, 0f);
                GlStateManager.func_179109_b(0f, pose.lift, 0f);
                // The hand gets its own push so the arm angles do not affect the knife's matrix.
                if (hand) {
                    GlStateManager.func_179094_E();
                    try {
                        GlStateManager.func_179114_b(SwordMotion.armRoll(pose), 0f, 0f, 1f);
                        GlStateManager.func_179114_b(SwordMotion.armYaw(pose), 0f, 1f, 0f);
                        GlStateManager.func_179114_b(SwordMotion.armPitch(pose), 1f, 0f, 0f);
                        GlStateManager.func_179109_b(-px, -py, 0f);
                        SwordHand.render(style);
                    } finally {
                        GlStateManager.func_179121_F();
                    }
                }
                // The knife turns by roll, yaw and pitch about the pivot. The next two
                // translations cancel out, and the spin is then applied about the Z axis tilted by
                // cant, using cant, spin and -cant.
                GlStateManager.func_179114_b(pose.roll, 0f, 0f, 1f);
                GlStateManager.func_179114_b(pose.yaw, 0f, 1f, 0f);
                GlStateManager.func_179114_b(pose.pitch, 1f, 0f, 0f);
                GlStateManager.func_179109_b(-px, -py, 0f);
                GlStateManager.func_179109_b(px, py, 0f);
                GlStateManager.func_179114_b(pose.cant, 0f, 1f, 0f);
                GlStateManager.func_179114_b(pose.spin, 0f, 0f, 1f);
                GlStateManager.func_179114_b(-pose.cant, 0f, 1f, 0f);
                GlStateManager.func_179109_b(-px, -py, 0f);
                // A non-butterfly style is rigid, so all faces are drawn together.
                if (!SwordMotion.butterfly(style)) {
                    faces(style, enchanted, own, palette, -1); return;
                }
                // Part 1 stays fixed. Part 0 then swings by blade about the hinge at (-0.045,
                // -0.105). Part 2 swings by handle about (0.045, -0.105). With no push in between,
                // part 2 also keeps the blade rotation.
                faces(style, enchanted, own, palette, 1);
                GlStateManager.func_179109_b(-0.045f, -0.105f, 0f);
                GlStateManager.func_179114_b(pose.blade, 0f, 0f, 1f);
                GlStateManager.func_179109_b(0.045f, 0.105f, 0f);
                faces(style, enchanted, own, palette, 0);
                GlStateManager.func_179109_b(0.045f, -0.105f, 0f);
                GlStateManager.func_179114_b(pose.handle, 0f, 0f, 1f);
                GlStateManager.func_179109_b(-0.045f, 0.105f, 0f);
                faces(style, enchanted, own, palette, 2);
            } finally {
                GlStateManager.func_179121_F();
            }
        } finally {
            if (texture) GlStateManager.func_179098_w(); if (lighting) GlStateManager.func_179145_e();
            if (cull) GlStateManager.func_179089_o(); GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Builds one GL_QUADS batch. Each face supplies 12 floats (four vertices) and is skipped when
     * part is 0 or more and differs from the face's part.
     */
    private static void faces(int style, boolean enchanted, int own, int[] palette,
            int part) {
        Tessellator tessellator = Tessellator.func_178181_a();
        WorldRenderer w = tessellator.func_178180_c();
        w.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        for (SwordMesh.Face face : SwordMesh.ALL[style].faces) {
            if (part >= 0 && face.part != part) continue;
            int rgb = own >= 0 && face.material == 0 ? own : palette[face.material];
            // When enchanted, materials 5 and 6 are blended 35% toward 0xFFE6CBFF.
            if (enchanted && (face.material == 6 || face.material == 5))
                rgb = Render.mix(0xFF000000 | rgb, 0xFFE6CBFF, 0.35f);
            // The colour is shaded by the face's light value and then forced fully opaque.
            int shade = 0xFF000000 | CosmeticModules.shade(rgb, face.light);
            for (int i = 0; i < 12; i += 3) {
                CosmeticModules.vertex(w, face.xyz[i], face.xyz[i + 1],
                        face.xyz[i + 2], shade);
            }
        }
        tessellator.func_78381_a();
    }
}
