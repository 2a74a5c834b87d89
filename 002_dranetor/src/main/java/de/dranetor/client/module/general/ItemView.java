/*
 * Moves and scales the first-person held item using either one global set of sliders or, when
 * GROUPS is on, a separate set per item group chosen by group(). apply() turns the active slider
 * values into GlStateManager translate and scale calls. onTick swaps a ViewItemRenderer into two
 * itemRenderer fields by reflection once any of several item features is switched on. That
 * renderer first lets SwordCosmetics, FlexItems and OldAnimations take over, and falls back to
 * apply() plus the stock rendering.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

public final class ItemView extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    public static final SliderSetting SIZE = new SliderSetting("size", "Größe", 40, 150, 5, 100);
    static final SliderSetting X = new SliderSetting("x", "Seitlich", -50, 50, 1, 0);
    static final SliderSetting Y = new SliderSetting("y", "Höhe", -50, 50, 1, 0);
    static final SliderSetting Z = new SliderSetting("z", "Abstand", -50, 50, 1, 0);
    static final BoolSetting GROUPS = new BoolSetting("groups", "Eigene Ansicht je Itemgruppe", false);

    /** Item group names. {@code 0} = sword, {@code 1} = bow, {@code 2} = block, {@code 3} = tool, {@code 4} = empty hand, {@code 5} = other items. */
    static final String[] GROUP_NAMES = {"Schwert", "Bogen", "Blöcke", "Werkzeuge", "Leere Hand", "Andere Items"};
    /**
     * Each row holds one group's sliders: index 0 is size and 1 to 3 are the sideways, height and
     * distance offsets. This matches the order of GLOBAL, so apply() can index either array the
     * same way.
     */
    static final SliderSetting[][] VIEWS = new SliderSetting[GROUP_NAMES.length][4];

    static {
        String[] axes = {"", "Seitlich", "Höhe", "Abstand"};
        for (int view = 0; view < VIEWS.length; view++) {
            // Keys are built from the group and axis numbers, for example "group2Size" or
            // "group2Axis3", so each slider keeps its own stored value.
            VIEWS[view][0] = new SliderSetting("group" + view + "Size", "Größe", 40, 150, 5, 100);
            for (int axis = 1; axis < 4; axis++) {
                VIEWS[view][axis] = new SliderSetting("group" + view + "Axis" + axis, axes[axis], -50, 50, 1, 0);
            }
        }
    }
    /**
     * swapped is set before the reflective swap is tried, so the swap is attempted at most once
     * per session whether it succeeds or not. failed records that it threw.
     */
    private static boolean swapped;
    private static boolean failed;

    /** The {@link #VIEWS} index whose position and size the held item should use. */
    static int group(net.minecraft.item.ItemStack stack) {
        // A null stack is treated as the empty-hand group. Shears count as tools, and any item
        // that matches no earlier check falls into group 5.
        if (stack == null) return 4;
        net.minecraft.item.Item item = stack.func_77973_b();
        if (item instanceof net.minecraft.item.ItemSword) return 0;
        if (item instanceof net.minecraft.item.ItemBow) return 1;
        if (item instanceof net.minecraft.item.ItemBlock) return 2;
        if (item instanceof net.minecraft.item.ItemTool || item instanceof net.minecraft.item.ItemShears) return 3;
        return 5;
    }
    public ItemView() {
        super("itemview", "Item-Position", "Größe und Position des Items in der Hand ändern", Category.OPTIK);
    }

    @Override
    public String icon() {
        return "sword";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SIZE.suffix("%").desc("Kleineres Item = mehr vom Bild frei"));
        add(X.desc("Nach links (-) oder rechts (+)"));
        add(Y.desc("Nach unten (-) oder oben (+)"));
        add(Z.desc("Näher (-) oder weiter weg (+)"));
        add(GROUPS);
        for (int view = 0; view < VIEWS.length; view++) {
            add(new de.dranetor.client.setting.SectionSetting("group" + view, GROUP_NAMES[view]));
            add(VIEWS[view][0]);
            for (int axis = 1; axis < 4; axis++) {
                add(VIEWS[view][axis]);
            }
        }
        SafeEvents.register(this);
    }

    private static final SliderSetting[] GLOBAL = {SIZE, X, Y, Z};

    /** Applies the active view. */
    public static void apply() {
        if (!ON.on()) return;
        net.minecraft.client.entity.EntityPlayerSP player = Minecraft.func_71410_x().field_71439_g;
        // A missing player counts as an empty hand, so a group row is still chosen before the
        // world has loaded.
        SliderSetting[] view = GROUPS.on() ? VIEWS[group(player == null ? null : player.func_70694_bm())] : GLOBAL;
        // Slider values are hundredths of a unit, so X = 25 moves the item 0.25 sideways. Z is
        // negated so a positive distance pushes the item away from the camera.
        GlStateManager.func_179137_b(view[1].value() / 100.0, view[2].value() / 100.0, -view[3].value() / 100.0);
        // A size slider of 80 gives a scale of 0.8. At exactly 100 the scaling block is skipped
        // altogether.
        float size = (float) view[0].value() / 100.0f;
        if (size != 1.0f) {
            // Shrink around the hand's anchor point so the item does not slide across the screen.
            GlStateManager.func_179109_b(0.56f, -0.52f, -0.72f);
            GlStateManager.func_179152_a(size, size, size);
            GlStateManager.func_179109_b(-0.56f, 0.52f, 0.72f);
        }
    }

    // Swap in our renderer once the game is running and a feature needs it.
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (swapped) return;
        // Only runs at the end of a client tick, and only once field_71460_t exists, because its
        // itemRenderer field is replaced as well.
        if (failed || event.phase != TickEvent.Phase.END || mc.field_71460_t == null) return;
        // Nothing is swapped until at least one feature that relies on ViewItemRenderer is
        // enabled.
        if (!ON.on() && !OldAnimations.ON.on() && !SwordCosmetics.ON.on() && !(SwordCosmetics.NORMAL_FLIPS.on() && SwordCosmetics.FLIPS.on()) && !FlexItems.ON.on() && !SharedCosmetics.ON.on()) return;
        swapped = true;
        try {
            ItemRenderer mine = new ViewItemRenderer(mc);
            // Both references are pointed at the same new instance, so both code paths draw
            // through the overrides. Each field is looked up under two names.
            ReflectionHelper.findField(Minecraft.class, "field_175620_Y", "itemRenderer").set(mc, mine);
            ReflectionHelper.findField(EntityRenderer.class, "field_78516_c", "itemRenderer").set(mc.field_71460_t, mine);
        } catch (Throwable t) {
            failed = true;
            BwLog.LOG.warn("Item-Position nicht verfügbar", t);
        }
    }

    static final class ViewItemRenderer extends ItemRenderer {
        ViewItemRenderer(Minecraft mc) {
            super(mc);
        }

        /** Lets sword cosmetics draw the item; otherwise renders it normally. */
        @Override
        public void func_178099_a(net.minecraft.entity.EntityLivingBase entity, net.minecraft.item.ItemStack stack, net.minecraft.client.renderer.block.model.ItemCameraTransforms.TransformType type) {
            // A true result means SwordCosmetics already drew the item, so neither the normal-hand
            // transform nor the stock rendering runs.
            if (SwordCosmetics.render(entity, stack, type)) return;
            // Bracketed with push/pop so a failing cosmetic cannot leave the matrix stack unbalanced.
            net.minecraft.client.renderer.GlStateManager.func_179094_E();
            try {
                SwordCosmetics.normalHand(entity, stack, type);
                super.func_178099_a(entity, stack, type);
            } finally {
                net.minecraft.client.renderer.GlStateManager.func_179121_F();
            }
        }

        @Override
        public void func_78440_a(float partialTicks) {
            // Same push/pop guarantee for the first-person transforms below.
            net.minecraft.client.renderer.GlStateManager.func_179094_E();
            try {
                // If FlexItems draws the hand, the method returns at once, and the finally block
                // still pops the matrix pushed above.
                if (FlexItems.renderHand(partialTicks)) return;
                SwordCosmetics.handCamera();
                if (!OldAnimations.renderItemInFirstPerson(this, partialTicks)) {
                    // apply() runs only when OldAnimations did not render the item. Its transforms
                    // sit inside the pushed matrix and are undone by the pop.
                    ItemView.apply();
                    super.func_78440_a(partialTicks);
                }
            } finally {
                net.minecraft.client.renderer.GlStateManager.func_179121_F();
            }
        }
    }
}
