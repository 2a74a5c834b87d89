// Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemStack: an item, count, damage and NBT tag; names honour a display Name tag.
package net.minecraft.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.block.Block;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

public final class ItemStack {
    public int field_77994_a;
    private final Item item;
    private int itemDamage;
    private NBTTagCompound stackTagCompound;

    public ItemStack(Block block) { this(block, 1); }
    public ItemStack(Block block, int amount) { this(block, amount, 0); }
    public ItemStack(Block block, int amount, int meta) { this(Item.func_150898_a(block), amount, meta); }
    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int amount) { this(item, amount, 0); }

    public ItemStack(Item item, int amount, int meta) {
        this.item = item;
        this.field_77994_a = amount;
        this.itemDamage = Math.max(0, meta);
    }

    public Item func_77973_b() { return item; }
    public int func_77960_j() { return itemDamage; }
    public int func_77952_i() { return itemDamage; }
    public int func_77958_k() { return item.maxDamage(); }
    public boolean func_77984_f() { return item.maxDamage() > 0 && (stackTagCompound == null || !stackTagCompound.func_74767_n("Unbreakable")); }
    public int func_77976_d() { return item.field_77777_bU; }
    public boolean func_77985_e() { return func_77976_d() > 1 && (!func_77984_f() || itemDamage == 0); }
    public EnumAction func_77975_n() { return item.func_77661_b(this); }
    public int func_77988_m() { return item.func_77626_a(this); }
    public float func_150997_a(Block block) { return item.func_150893_a(this, block); }
    public boolean func_150998_b(Block block) { return item.func_150897_b(block); }

    public boolean func_179546_a(EntityPlayer player, World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ) {
        // Only block items act here, where Minecraft calls every item's own use-on-block method,
        // so hoes, seeds or doors do nothing.
        return item instanceof ItemBlock && ((ItemBlock) item).func_180614_a(this, player, world, pos, side, hitX, hitY, hitZ);
    }

    public boolean func_77942_o() { return stackTagCompound != null; }
    public NBTTagCompound func_77978_p() { return stackTagCompound; }
    public void func_77982_d(NBTTagCompound tag) { stackTagCompound = tag; }

    public ItemStack func_77979_a(int amount) {
        ItemStack split = new ItemStack(item, amount, itemDamage);
        if (stackTagCompound != null) split.stackTagCompound = (NBTTagCompound) stackTagCompound.func_74737_b();
        field_77994_a -= amount;
        return split;
    }

    public ItemStack func_77946_l() {
        ItemStack copy = new ItemStack(item, field_77994_a, itemDamage);
        if (stackTagCompound != null) copy.stackTagCompound = (NBTTagCompound) stackTagCompound.func_74737_b();
        return copy;
    }

    public NBTTagCompound func_77955_b(NBTTagCompound tag) {
        tag.func_74778_a("id", String.valueOf(Item.field_150901_e.func_177774_c(item)));
        tag.func_74774_a("Count", (byte) field_77994_a);
        // Minecraft writes Damage as a short tag; here it is an int tag, so saved data differs in
        // that tag's type.
        tag.func_74768_a("Damage", itemDamage);
        if (stackTagCompound != null) tag.func_74782_a("tag", stackTagCompound);
        return tag;
    }

    /** The stack saved in the tag; null when its item is unknown. */
    public static ItemStack func_77949_a(NBTTagCompound tag) {
        Item item = tag.func_150297_b("id", 8) ? Item.func_111206_d(tag.func_74779_i("id")) : Item.func_150899_d(tag.func_74762_e("id"));
        if (item == null) return null;
        ItemStack stack = new ItemStack(item, tag.func_74771_c("Count"), tag.func_74762_e("Damage"));
        if (tag.func_150297_b("tag", 10)) stack.stackTagCompound = tag.func_74775_l("tag");
        return stack;
    }

    public String func_82833_r() {
        if (stackTagCompound != null && stackTagCompound.func_150297_b("display", 10)) {
            NBTTagCompound display = stackTagCompound.func_74775_l("display");
            if (display.func_150297_b("Name", 8)) return display.func_74779_i("Name");
        }
        return item.displayName(this);
    }

    /** The name followed by the lore lines; Forge's tooltip event lets listeners change them. */
    public List<String> func_82840_a(EntityPlayer player, boolean advanced) {
        // The advanced flag is ignored: unlike Minecraft, no enchantment, attribute, durability or
        // formatting lines are added, only the plain name and lore.
        List<String> lines = new ArrayList<>();
        lines.add(func_82833_r());
        if (stackTagCompound != null) {
            NBTTagList lore = stackTagCompound.func_74775_l("display").func_150295_c("Lore", 8);
            for (int i = 0; i < lore.func_74745_c(); i++) lines.add(lore.func_150307_f(i));
        }
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines));
        return lines;
    }

    public void func_77966_a(Enchantment enchantment, int level) {
        if (stackTagCompound == null) stackTagCompound = new NBTTagCompound();
        NBTTagList list = stackTagCompound.func_150295_c("ench", 10);
        NBTTagCompound e = new NBTTagCompound();
        // Minecraft stores id and lvl as shorts, the level first cut to a byte; here both are
        // ints, so level 300 stays 300 instead of 44.
        e.func_74768_a("id", enchantment.field_77352_x);
        e.func_74768_a("lvl", level);
        list.func_74742_a(e);
        stackTagCompound.func_74782_a("ench", list);
    }

    public boolean func_77948_v() { return stackTagCompound != null && stackTagCompound.func_150295_c("ench", 10).func_74745_c() > 0; }
    /**
     * Minecraft asks the item, so potions with effects glint too; here only enchanted stacks do.
     */
    public boolean func_77962_s() { return func_77948_v(); }

    /** Same item and damage. */
    public boolean func_77969_a(ItemStack other) { return other != null && item == other.item && itemDamage == other.itemDamage; }

    public static boolean func_179545_c(ItemStack a, ItemStack b) { return a == b || a != null && a.func_77969_a(b); }

    public static boolean func_77970_a(ItemStack a, ItemStack b) {
        if (a == null || b == null) return a == b;
        return Objects.equals(a.stackTagCompound, b.stackTagCompound);
    }

    /** Same item, count, damage and tag; two nulls are equal. */
    public static boolean func_77989_b(ItemStack a, ItemStack b) {
        if (a == null || b == null) return a == b;
        return a.field_77994_a == b.field_77994_a && a.func_77969_a(b) && func_77970_a(a, b);
    }

    /**
     * Minecraft prints the item's unlocalized name; here the item's own toString is used.
     */
    @Override public String toString() { return field_77994_a + "x" + item + "@" + itemDamage; }
}
