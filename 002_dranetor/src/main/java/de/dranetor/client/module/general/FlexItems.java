/*
 * Runs a hand-held prop cosmetic: a radial wheel picks a catalog entry, start records it in STYLE
 * and the shared FlexMotion timeline, and the mouse, tick and render handlers keep that timeline
 * current. Any change to MOTION.serial() is reported through SharedCosmetics.changed(), and
 * shared() packs the current state into JSON for other players. indexFor decides whose state a
 * render uses: local MOTION for oneself, or the SharedCosmetics peer data for anyone else.
 * renderHand draws first person, while renderWorld, pose and preview draw the same FlexMesh prop
 * elsewhere.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.RadialMenu;
import de.dranetor.client.gui.WardrobeScreen;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.ModeSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/** Flex props held in hand, with a radial selection wheel and shared action state. */
public final class FlexItems extends Module {

    /** Hold key for the flex wheel. */
    public static final KeyBinding KEY =
            new KeyBinding("Flex vorzeigen", Keyboard.KEY_F, "Ascend");
    /** Primary action. */
    public static final KeyBinding ACTION_KEY =
            new KeyBinding("Flex interagieren", Keyboard.KEY_L, "Ascend");

    /**
     * Hidden on/off flag that backs the module's enabled state; start switches it on so that
     * picking a prop also enables the module.
     */
    static final BoolSetting ON = (BoolSetting)
            new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * start and sound use one index for both STYLE.options and FlexCatalog.ITEMS, so the code
     * relies on the two lists being in the same order.
     */
    static final ModeSetting STYLE =
            new ModeSetting("style", "Handgegenstand", FlexCatalog.OPTIONS, "Ascend-Handy");
    /**
     * One static timeline, so the static entry points and the instance event handlers all read and
     * change the same prop state.
     */
    static final FlexMotion MOTION = new FlexMotion();

    /** Reused to avoid allocating in the hand-render path. */
    private static final BlockPos.MutableBlockPos LIGHT_POS = new BlockPos.MutableBlockPos();
    /**
     * Key states from the previous tick; tick acts only on a press edge, so holding a key fires
     * one action rather than one per tick.
     */
    private boolean inspectDown, actionDown;

    public FlexItems() {
        super("flex", "Flex",
                "F halten: Flex-Rad; Rechtsklick oder L interagiert, R sieht den Gegenstand an – für Ascend-Spieler sichtbar",
                Category.KOSMETIK);
    }
    @Override public String icon() { return "star"; }

    @Override public void init() {
        // Ties the module's enabled toggle to ON, the same flag eligible and start read.
        bindEnabled(ON::get, ON::set);
        add(STYLE);
        add(KeySetting.binding("showKey", "Flex-Rad (halten)", KEY));
        add(KeySetting.binding("actionKey", "Flex interagieren", ACTION_KEY));
        add(KeySetting.binding("inspectKey", "Cosmetic ansehen", SwordCosmetics.INSPECT_KEY));
        add(new ButtonSetting("wheel", "Flex-Rad öffnen",
                () -> wheel(Minecraft.func_71410_x().field_71462_r)));
        add(new ButtonSetting("browse", "In der Garderobe auswählen", FlexItems::browse));
        add(new InfoSetting("hint", "Bedienung", () -> Arrays.asList(
                Lang.tr("F halten, Richtung wählen und loslassen.", "Hold F, choose a direction and release."),
                Lang.tr("Rechtsklick oder L: Aktion. R: ansehen. Linksklick: wegstecken und angreifen.", "Right click or L: interact. R: inspect. Left click: put away and attack."),
                Lang.tr("Andere Spieler mit aktueller Ascend-Version sehen Gegenstand und Aktionen.", "Other players using the current Ascend version see the prop and its actions."))));
        // Registers this instance so the annotated mouse, tick and renderWorld handlers below can
        // receive events.
        SafeEvents.register(this);
    }

    /** Opens the wardrobe on the flex category. */
    public static void browse() {
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_147108_a(new WardrobeScreen(mc.field_71462_r).showCategory("flex"));
    }

    /** Put-away slot followed by catalog order. */
    public static List<String> wheelLabels() {
        // Slot 0 is always the put-away entry, so catalog item i sits at label i + 1; openWheel's
        // callback subtracts one to undo this shift.
        List<String> labels = new ArrayList<>();
        labels.add(Lang.tr("Wegstecken", "Put away"));
        for (FlexCatalog.Item item : FlexCatalog.ITEMS) labels.add(item.name());
        return labels;
    }

    /** Opens the flex wheel without a hold key. */
    public static void wheel(GuiScreen parent) {
        openWheel(null, parent);
    }

    /**
     * key is null when opened from the settings button and KEY when opened by the hold key in
     * tick. Any held prop is lowered before the wheel shows. In the callback, choice 3 becomes
     * start(2), and choice 0 or below puts the prop away.
     */
    private static void openWheel(KeyBinding key, GuiScreen parent) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71441_e == null) return;
        stop();
        mc.func_147108_a(new RadialMenu(key, "Flex", wheelLabels(), choice -> {
            if (choice > 0) start(choice - 1); else stop();
        }, parent));
    }

    /**
     * Every condition must hold before a prop may be shown or used, ON included; start relies on
     * this to reject requests made while ON is off.
     */
    private static boolean eligible(Minecraft mc) {
        return ON.on() && mc.field_71439_g != null && mc.field_71441_e != null
                && mc.func_175606_aa() == mc.field_71439_g && !mc.field_71439_g.field_70128_L
                && mc.field_71439_g.func_110143_aJ() > 0F && !mc.field_71439_g.func_175149_v()
                && !mc.field_71439_g.func_82150_aj() && !PovCapture.cleanVisuals();
    }

    /**
     * Callers check eligible first, which guarantees the fields dereferenced here are non-null.
     */
    private static boolean blocked(Minecraft mc) {
        // True while a screen, gameplay or an emote needs the hand.
        return mc.field_71462_r != null || mc.field_71439_g.field_70737_aN > 0
                || mc.field_71439_g.field_82175_bq || mc.field_71439_g.func_71039_bw()
                || mc.field_71474_y.field_74312_F.func_151470_d()
                || mc.field_71474_y.field_74313_G.func_151470_d() || Emotes.active();
    }

    /** Starts or switches a valid prop. Invalid requests leave the existing state untouched. */
    public static boolean start(int index) {
        Minecraft mc = Minecraft.func_71410_x();
        // Rejects out-of-range indices and requests made while a screen is open, before any state
        // is touched.
        if (index < 0 || index >= FlexCatalog.ITEMS.size()
                || mc.field_71439_g == null || mc.field_71441_e == null || mc.field_71462_r != null)
            return false;
        // blocked() is true while an emote runs, so the emote is stopped first; it stays stopped
        // even if the request then fails.
        Emotes.stop();
        // ON is forced on only so that eligible can pass, and it is restored if the prop cannot be
        // shown, which keeps the "untouched" promise.
        boolean previous = ON.on();
        ON.set(true);
        if (!eligible(mc) || blocked(mc)) { ON.set(previous); return false; }
        STYLE.set(STYLE.options[index]);
        // The captured world, held item, slot and index become the context that matches() later
        // compares; if any of them changes, the prop is lowered.
        MOTION.start(System.nanoTime(), mc.field_71441_e, mc.field_71439_g.func_70694_bm(),
                mc.field_71439_g.field_71071_by.field_70461_c, index);
        // Persists the new STYLE and ON values before peers are told about the change.
        ClientConfig.save();
        SharedCosmetics.changed();
        return true;
    }

    /** Lowers a held prop; notifies only if one was active. */
    public static void stop() {
        // cancel() bumps the serial only when a prop was active, so comparing serials tells
        // whether anything was actually lowered.
        int before = MOTION.serial();
        MOTION.cancel();
        if (before != MOTION.serial()) SharedCosmetics.changed();
    }

    /** Starts an action on the held prop (1 = interact, 2 = inspect). */
    public static boolean interact(int action) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!eligible(mc) || blocked(mc)) return false;
        // MOTION rejects kinds other than 1 and 2, and it rejects repeats within 250 ms; in both
        // cases nothing is sent and no sound plays.
        boolean changed = MOTION.interact(System.nanoTime(), action);
        if (changed) {
            SharedCosmetics.changed();
            // Only the interact action is audible, played 1.2 blocks above the position read here;
            // inspect stays silent.
            if (action == 1)
                sound(STYLE.index(), MOTION.variant(), mc.field_71439_g.field_70165_t,
                        mc.field_71439_g.field_70163_u + 1.2D, mc.field_71439_g.field_70161_v);
        }
        return changed;
    }

    /** Plays the action sound of the given catalog item at a position. Unknown kinds stay silent. */
    static void sound(int index, int variant, double x, double y, double z) {
        if (index < 0 || index >= FlexCatalog.ITEMS.size()) return;
        // kind selects the sound; id matters only for phone, where one entry gets a lower pitch.
        String kind = FlexCatalog.ITEMS.get(index).kind, id = FlexCatalog.ITEMS.get(index).id;
        String sound;
        float pitch = 1.0F, volume = 0.6F;
        switch (kind) {
            case "phone": sound = "random.orb"; pitch = id.equals("stat-com") ? 0.7F : 1.7F; break;
            case "airhorn": sound = "fireworks.largeBlast"; pitch = 0.6F; volume = 0.8F; break;
            case "cards": case "vct": case "smile": sound = "fireworks.twinkle"; pitch = 1.6F; break;
            case "cup": sound = "random.drink"; pitch = 1.2F; break;
            case "sandwich": case "cookie": sound = "random.eat"; pitch = 1.1F; break;
            case "rose": sound = "step.grass"; pitch = 1.4F; break;
            case "robot": sound = "random.click"; pitch = 0.6F; break;
            case "cake": sound = "random.fizz"; pitch = 1.6F; volume = 0.4F; break;
            case "ducks": sound = "mob.chicken.say"; pitch = 1.3F; break;
            case "snake": sound = "mob.silverfish.say"; pitch = 1.3F; volume = 0.45F; break;
            case "gate": sound = "mob.ghast.fireball"; pitch = 0.8F; volume = 0.55F; break;
            case "bear": sound = "random.pop"; pitch = 0.8F; break;
            case "trophy": case "champions": sound = "random.levelup"; pitch = 1.25F; volume = 0.5F; break;
            case "spinner": sound = "fireworks.twinkle"; pitch = 1.4F; break;
            case "snowflake": sound = "dig.glass"; pitch = 1.8F; volume = 0.5F; break;
            case "penalty": sound = "note.pling"; pitch = 2.0F; break;
            case "ball": sound = "fireworks.blast"; pitch = 0.9F; volume = 0.8F; break;
            case "banner": sound = "step.cloth"; pitch = 0.8F; volume = 0.8F; break;
            case "prism": sound = "fireworks.twinkle_far"; pitch = 1.2F; break;
            case "shark": sound = "game.player.swim.splash"; pitch = 1.4F; volume = 0.5F; break;
            default: return; // unknown kinds stay silent.
        }
        // Small deterministic pitch jitter derived from the variant.
        float jitter = 1.0F + (((variant * 37) % 11) - 5) * 0.012F;
        Minecraft.func_71410_x().func_147118_V().func_147682_a(new PositionedSoundRecord(
                new ResourceLocation(sound), volume, pitch * jitter,
                (float) x, (float) y, (float) z));
    }

    /**
     * Highest priority lets this handler cancel the right click before lower-priority handlers
     * run. Right click is cancelled on both press and release, so the held item is never used
     * while a prop is out. Left press lowers the prop but is not cancelled, so the attack still
     * goes through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void mouse(MouseEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!MOTION.active() || !eligible(mc) || mc.field_71462_r != null) return;
        // Left click puts the prop away; right click interacts instead of using the held item.
        if (event.button == 0 && event.buttonstate) stop();
        else if (event.button == 1) { if (event.buttonstate) interact(1); event.setCanceled(true); }
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // The hold key opens the wheel when no screen is open.
        if (mc.field_71462_r == null && mc.field_71439_g != null && KEY.func_151468_f()) {
            openWheel(KEY, null);
            return;
        }
        // blocked() is evaluated only when ready is true, because it dereferences fields that
        // eligible has already checked for null.
        boolean ready = eligible(mc);
        int before = MOTION.serial();
        // Lowers the prop when world, held item, slot or style changed or the hand is no longer free.
        MOTION.update(mc.field_71441_e, mc.field_71439_g == null ? null : mc.field_71439_g.func_70694_bm(),
                mc.field_71439_g == null ? -1 : mc.field_71439_g.field_71071_by.field_70461_c,
                STYLE.index(), ready, ready && blocked(mc));
        boolean inspect = SwordCosmetics.INSPECT_KEY.func_151470_d();
        boolean action = ACTION_KEY.func_151470_d();
        if (inspect && !inspectDown) interact(2);
        if (action && !actionDown) interact(1);
        inspectDown = inspect; actionDown = action;
        // Catches cancellations made by update; interact sends its own notification as well.
        if (before != MOTION.serial()) SharedCosmetics.changed();
    }

    static JsonObject shared() {
        JsonObject out = new JsonObject();
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.nanoTime();
        // An empty id tells peers that no prop is shown, even while MOTION is active but hidden or
        // blocked.
        out.addProperty("id", MOTION.active() && eligible(mc) && !blocked(mc)
                ? FlexCatalog.ITEMS.get(STYLE.index()).id : "");
        // Peers compare this serial to detect new actions; renderWorld plays a remote sound once
        // per serial.
        out.addProperty("serial", Integer.valueOf(MOTION.serial()));
        // Seconds become milliseconds capped at 600000. An age of 12.3456 s is sent as 12345, and
        // anything over ten minutes is sent as 600000.
        out.addProperty("age", Long.valueOf(Math.min(600000L, (long) (MOTION.age(now) * 1000D))));
        out.addProperty("action", Integer.valueOf(MOTION.action()));
        out.addProperty("variant", Integer.valueOf(MOTION.variant()));
        out.addProperty("actionAge", Long.valueOf(Math.min(600000L, (long) (MOTION.actionAge(now) * 1000D))));
        return out;
    }

    /** Draws the held prop in first person. Returns true when it replaced the hand. */
    static boolean renderHand(float partialTicks) {
        Minecraft mc = Minecraft.func_71410_x();
        // Returns false when field_74320_O is non-zero (not first person) or field_74319_N is set,
        // so nothing is drawn in those cases.
        if (!MOTION.active() || mc.field_71474_y.field_74320_O != 0 || mc.field_71474_y.field_74319_N)
            return false;
        // Lowers the prop from the render path too, so a context change between ticks never shows
        // a stale prop.
        if (!eligible(mc) || blocked(mc) || !MOTION.matches(mc.field_71441_e,
                mc.field_71439_g.func_70694_bm(), mc.field_71439_g.field_71071_by.field_70461_c,
                STYLE.index())) { stop(); return false; }
        long now = System.nanoTime();
        double time = MOTION.age(now); double actionAge = MOTION.actionAge(now);
        boolean reduced = Accessibility.REDUCE_MOTION.on();
        // The current lightmap coordinates are saved here and restored in the outer finally block.
        float lightX = OpenGlHelper.lastBrightnessX, lightY = OpenGlHelper.lastBrightnessY;
        GlStateManager.func_179094_E();
        try {
            // Light the prop with the brightness at the player's eye position.
            int light = mc.field_71441_e.func_175626_b(LIGHT_POS.func_181079_c(
                    MathHelper.func_76128_c(mc.field_71439_g.field_70165_t),
                    MathHelper.func_76128_c(mc.field_71439_g.field_70163_u + mc.field_71439_g.func_70047_e()),
                    MathHelper.func_76128_c(mc.field_71439_g.field_70161_v)), 0);
            // The packed light value splits into its low 16 bits and its high 16 bits; for
            // example, 0x00F000F0 gives 240 and 240.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, light & 65535, light >> 16);
            // The vertical offset eases from -0.99 at time 0 to -0.14 once raise reaches 1 at 0.28
            // s; reduced motion starts directly at -0.14.
            GlStateManager.func_179109_b(0.36F, -0.14F - (1F - FlexMotion.raise(time, reduced)) * 0.85F, -0.90F);
            GlStateManager.func_179152_a(0.80F, 0.80F, 0.80F);
            GlStateManager.func_179114_b(-12F, 1F, 0F, 0F);
            GlStateManager.func_179114_b(-18F, 0F, 1F, 0F);
            // Without reduced motion, the prop sways gently, at most 3 degrees either way.
            if (!reduced) GlStateManager.func_179114_b(3F * (float) Math.sin(time * 1.8D), 0F, 0F, 1F);
            GlStateManager.func_179094_E(); // keeps the hand offset out of the prop transform.
            try {
                GlStateManager.func_179109_b(0.02F, -0.04F, 0.05F);
                SwordHand.render(5, false);
            } finally {
                GlStateManager.func_179121_F();
            }
            FlexMesh.draw(STYLE.index(), time, reduced, MOTION.action(), actionAge, MOTION.variant());
        } finally {
            // Restores the saved lightmap values even if drawing throws, so later rendering is not
            // left lit by the prop's light.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, lightX, lightY);
            GlStateManager.func_179121_F();
        }
        return true;
    }

    /** Local state for oneself; shared state for other players. Returns -1 when no prop is held. */
    static int indexFor(Entity entity) {
        Minecraft mc = Minecraft.func_71410_x();
        // Dead or hurt entities, entities that are not living, clean-visual captures and wardrobe
        // thumbnails never show a prop.
        if (!(entity instanceof EntityLivingBase) || entity.field_70128_L || PovCapture.cleanVisuals()
                || WardrobePreview.thumbnail() || ((EntityLivingBase) entity).field_70737_aN > 0)
            return -1;
        // For oneself, the same checks as renderHand apply, so first and third person agree on
        // whether the prop is visible.
        if (entity == mc.field_71439_g)
            return MOTION.active() && eligible(mc) && !blocked(mc) && MOTION.matches(mc.field_71441_e,
                    mc.field_71439_g.func_70694_bm(), mc.field_71439_g.field_71071_by.field_70461_c,
                    STYLE.index()) ? STYLE.index() : -1;
        SharedCosmetics.Peer peer = SharedCosmetics.peer(entity);
        // Other players count only when SharedCosmetics has peer data for them; otherwise the
        // result is -1.
        return peer == null ? -1 : peer.flex.index;
    }

    /** True while the entity holds a flex prop. */
    static boolean holdsProp(Entity entity) { return indexFor(entity) >= 0; }

    /** Raises the right arm to hold the prop. */
    static void pose(Entity entity, ModelRenderer right, ModelRenderer left) {
        int index = indexFor(entity);
        // Arms are left as they are when no prop is held; otherwise the fixed values below replace
        // the pose for this frame.
        if (index < 0) return;
        right.field_78795_f = -1.15F; right.field_78796_g = -0.1F; right.field_78808_h = 0.08F;
        // Two-handed props also raise the left arm.
        String kind = FlexCatalog.ITEMS.get(index).kind;
        if (kind.equals("cards") || kind.equals("ducks") || kind.equals("bear")) {
            left.field_78795_f = -0.85F; left.field_78796_g = 0.4F; left.field_78808_h = -0.12F;
        }
    }

    /** Draws the prop in the right hand in third person. */
    @SubscribeEvent
    public void renderWorld(RenderPlayerEvent.Post event) {
        int index = indexFor(event.entityPlayer);
        if (index < 0 || !(event.renderer.func_177087_b() instanceof ModelBiped)) return;
        boolean self = event.entityPlayer == Minecraft.func_71410_x().field_71439_g;
        // In first person, renderHand draws one's own prop, so drawing it here would duplicate it.
        if (self && Minecraft.func_71410_x().field_71474_y.field_74320_O == 0) return; // hand render owns first person.
        SharedCosmetics.Peer peer = self ? null : SharedCosmetics.peer(event.entityPlayer);
        if (!self && peer == null) return;
        long now = System.nanoTime();
        double age = self ? MOTION.age(now) : peer.flex.age(now);
        double actionAge = self ? MOTION.actionAge(now) : peer.flex.actionAge(now);
        int action = self ? MOTION.action() : peer.flex.action;
        int variant = self ? MOTION.variant() : peer.flex.variant;
        // Plays a remote player's action sound once per serial.
        if (!self && action == 1 && actionAge < 0.60 && peer.flex.heard != peer.flex.serial) {
            peer.flex.heard = peer.flex.serial;
            sound(index, variant, event.entityPlayer.field_70165_t,
                    event.entityPlayer.field_70163_u + 1.2D, event.entityPlayer.field_70161_v);
        }
        ModelRenderer arm = ((ModelBiped) event.renderer.func_177087_b()).field_178723_h;
        GlStateManager.func_179094_E();
        try {
            CosmeticModules.toBody(event);
            // Follow the right arm's transform down to the hand.
            GlStateManager.func_179109_b(arm.field_78800_c / 16F, 1.5078125F - arm.field_78797_d / 16F,
                    -arm.field_78798_e / 16F);
            // 57.2957795 is 180/π, which converts the arm's radian angles to the degrees that
            // rotation expects.
            GlStateManager.func_179114_b(-arm.field_78808_h * 57.2957795F, 0F, 0F, 1F);
            GlStateManager.func_179114_b(-arm.field_78796_g * 57.2957795F, 0F, 1F, 0F);
            GlStateManager.func_179114_b(arm.field_78795_f * 57.2957795F, 1F, 0F, 0F);
            // Moving down the arm and then undoing its X rotation puts the prop at the hand while
            // keeping it upright whatever the arm's pitch.
            GlStateManager.func_179109_b(0F, -0.6F, 0F); GlStateManager.func_179114_b(-arm.field_78795_f * 57.2957795F, 1F, 0F, 0F);
            GlStateManager.func_179152_a(0.65F, 0.65F, 0.65F); GlStateManager.func_179109_b(0F, 0.24F, 0F);
            FlexMesh.draw(index, age, Accessibility.REDUCE_MOTION.on(), action, actionAge, variant);
        } finally { GlStateManager.func_179121_F(); }
    }

    /** Draws the selected prop for the wardrobe preview. */
    public static void preview(float x, float y, float size, float rotation) {
        // Draws nothing unless CosmeticView.flag returns true for ON.
        if (!CosmeticView.flag(ON, ON.on())) return;
        // depth remembers whether GL_DEPTH_TEST was on, so the finally block calls func_179097_i
        // only when it was off beforehand.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179109_b(x, y, 150F);
            GlStateManager.func_179152_a(size, -size, size);
            GlStateManager.func_179114_b(-12F, 1F, 0F, 0F);
            GlStateManager.func_179114_b(rotation, 0F, 1F, 0F);
            GlStateManager.func_179126_j();
            // Still previews show the resting prop; otherwise the action loops every three seconds.
            boolean still = Accessibility.REDUCE_MOTION.on() || WardrobePreview.thumbnail();
            // The action replays every three seconds with a new variant each cycle; for example,
            // time 7.5 s gives actionAge 1.5 and variant 2.
            double time = still ? 0D : System.nanoTime() / 1_000_000_000D;
            FlexMesh.draw(CosmeticView.index(STYLE), time, still, still ? 0 : 1,
                    still ? 0D : time % 3.0D, (int) (time / 3.0D) & 255);
        } finally { if (!depth) GlStateManager.func_179097_i(); GlStateManager.func_179121_F(); }
    }
}
