/*
 * Draws overlays over chest screens while the player is in Bedwars. On Hypixel, a 54-slot chest
 * titled Quick Buy gets a panel beside it showing the selected plan for the detected mode. Each
 * plan entry whose chest slot already holds a matching item is ticked. This panel is drawn whether
 * or not the module is enabled. When it is enabled, each slot's tooltip is scanned for a "Cost: N
 * currency" line and compared with the player's totals of iron, gold, diamonds and emeralds.
 * Affordable slots are outlined green, and the others are darkened if DIM is set.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.HypixelLocation;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.inventory.GuiChest;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Outlines affordable Bedwars shop items, optionally dims the rest, and shows the selected Quick Buy plan. */
public final class ShopHelper extends Module {

    /**
     * Hidden switch that init() binds to the module's enabled state.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting DIM = new BoolSetting("dim", "Zu teure Items abdunkeln", true);

    /**
     * The trailing "s" is optional, so "Cost: 1 Diamond" and "Cost: 4 Emeralds" both match; group
     * 1 is the amount and group 2 the currency.
     */
    private static final Pattern COST =
            Pattern.compile("Cost: (\\d+) (Iron|Gold|Diamonds?|Emeralds?)");

    public ShopHelper(){
        super("shophelper","Shop-Helfer",
                "Zeigt im Shop, was du dir leisten kannst", Category.ALLGEMEIN);
    }

    @Override public String icon() {
        return "bolt";
    }

    @Override public void init(){
        bindEnabled(ON::get, ON::set);
        add(DIM.desc("Items, für die das Geld fehlt, werden dunkler"));
        SafeEvents.register(this);
    }

    /** Counts all stacks of the item in the main inventory, regardless of metadata. */
    private static int count(EntityPlayer player, Item item){
        int n = 0;
        for(ItemStack s : player.field_71071_by.field_70462_a)
            if(s != null && s.func_77973_b() == item) n += s.field_77994_a;
        return n;
    }

    @SubscribeEvent public void onDraw(GuiScreenEvent.DrawScreenEvent.Post event){
        Minecraft mc = Minecraft.func_71410_x();
        if(!(event.gui instanceof GuiChest) || mc.field_71439_g == null || !Bedwars.isBedwars(mc)) return;
        GuiChest gui = (GuiChest) event.gui;
        ContainerChest chest = (ContainerChest) gui.field_147002_h;
        int size = chest.func_85151_d().func_70302_i_();
        int rows = size / 9;
        // Centers the vanilla chest texture: 176 px wide and 114 + 18·rows tall, so 54 slots give
        // 6 rows and a height of 222.
        int left = (gui.field_146294_l - 176) / 2, top = (gui.field_146295_m - (114 + rows * 18)) / 2;
        if(ServerGuard.isHypixel() && size == 54
                && QuickBuy.store().active() && quickBuyTitle(chest.func_85151_d().func_145748_c_().func_150260_c())){
            QuickBuy.Mode mode = QuickBuy.Mode.detect(HypixelLocation.bedwarsMode(), ModeStats.hudMode());
            QuickBuy.Plan plan = mode == null ? null : QuickBuy.store().selected(mode);
            if(plan != null) drawPlan(gui, chest, plan, left, top);
        }
        if(!ON.on()) return;
        // Index order iron, gold, diamond, emerald matches the currency index returned by cost().
        int[] have = {count(mc.field_71439_g, Items.field_151042_j), count(mc.field_71439_g, Items.field_151043_k),
                count(mc.field_71439_g, Items.field_151045_i), count(mc.field_71439_g, Items.field_151166_bC)};
        // Only the first size slots belong to the chest; the player inventory slots that follow
        // are skipped.
        for(int i = 0; i < size && i < chest.field_75151_b.size(); i++){
            Slot slot = (Slot) chest.field_75151_b.get(i);
            ItemStack stack = slot.func_75211_c();
            if(stack == null) continue;
            int[] cost = cost(mc, stack);
            if(cost == null) continue;
            // For example, cost {4, 1} is affordable when the player carries at least 4 gold
            // ingots.
            boolean ok = have[cost[1]] >= cost[0];
            int x = left + slot.field_75223_e, y = top + slot.field_75221_f;
            if(ok){
                // Green outline around the slot.
                int g = 0xFF55FF55;
                // Four 1 px bars drawn just outside the 16×16 slot area.
                Gui.func_73734_a(x - 1, y - 1, x + 17, y, g);
                Gui.func_73734_a(x - 1, y + 16, x + 17, y + 17, g);
                Gui.func_73734_a(x - 1, y, x, y + 16, g);
                Gui.func_73734_a(x + 16, y, x + 17, y + 16, g);
            } else if(DIM.on()) Gui.func_73734_a(x, y, x + 16, y + 16, 0x90000000);
        }
    }

    /** Whether the chest title is Hypixel's Quick Buy menu, in English or German. */
    static boolean quickBuyTitle(String title){
        // Formatting codes are stripped and the text is lowercased so colored or capitalized
        // titles still match.
        String name = EnumChatFormatting.func_110646_a(title).trim().toLowerCase(java.util.Locale.ROOT);
        return "quick buy".equals(name) || "schnellkauf".equals(name) || "schnell kaufen".equals(name);
    }

    /** Maps plan index 0-20 to the chest slots 19-25, 28-34 and 37-43. */
    static int chestSlot(int slot){ return 19 + (slot / 7) * 9 + slot % 7; }

    private static void drawPlan(GuiChest gui, ContainerChest chest, QuickBuy.Plan plan, int left, int top){
        // The panel starts 5 px right of the 176 px chest. With less than 132 px free it switches
        // to a 60 px column, and it is not drawn at all if even that does not fit.
        int x = left + 181;
        boolean compact = gui.field_146294_l - x < 132;
        int w = compact ? 60 : 132;
        if(gui.field_146294_l - x < w) return;
        int rows = compact ? 7 : 3;
        // Clamped so the panel stays on screen vertically.
        int y = Math.max(0, Math.min(top, gui.field_146295_m - 18 - rows * 18));
        Theme.box(x, y, w, 17 + rows * 18, 4, Theme.card());
        Render.text("Quick Buy", x + 4, y + 4, 0xFFF4F6FB, false);
        for(int i = 0; i < 21; i++){
            int row = i / 7, column = i % 7;
            // Compact mode swaps row and column, giving 3 columns by 7 rows. For example, i=10
            // (row 1, column 3) sits at offset (54,18) normally and (18,54) compact.
            int sx = x + 3 + (compact ? row : column) * 18;
            int sy = y + 14 + (compact ? column : row) * 18;
            Theme.box(sx, sy, 17, 17, 2, Theme.cardHover());
            QuickBuy.Entry item = plan.itemAt(i);
            if(item == null) continue;
            // Compares against the real chest slot; i=10 maps to 19 + 9 + 3 = 31.
            boolean matched = item.matches(chest.func_75139_a(chestSlot(i)).func_75211_c());
            Render.item(item.icon(), sx, sy, matched ? "§a✓" : "");
        }
    }

    /** @return [cost, currency-index 0=iron 1=gold 2=diamond 3=emerald] or null. */
    private static int[] cost(Minecraft mc, ItemStack stack){
        List<String> tip;
        // A tooltip that throws is treated as having no price.
        try { tip = stack.func_82840_a(mc.field_71439_g, false); } catch (Exception e) { return null; }
        for(String line : tip){
            Matcher m = COST.matcher(EnumChatFormatting.func_110646_a(line));
            // The first tooltip line with a price wins.
            if(m.find()){
                String g = m.group(2);
                // Anything not starting with Iron, Gold or Diamond can only be Emerald(s) under
                // the pattern, so it falls to index 3.
                int idx = g.startsWith("Iron") ? 0 : g.startsWith("Gold") ? 1
                        : g.startsWith("Diamond") ? 2 : 3;
                return new int[] {Integer.parseInt(m.group(1)), idx};
            }
        }
        return null;
    }
}
