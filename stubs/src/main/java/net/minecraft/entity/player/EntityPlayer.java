// Stand-in for Minecraft 1.8.9's net.minecraft.entity.player.EntityPlayer: profile, inventory and containers, abilities, food, item use, team by name.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.inventory.InventoryEnderChest;
import net.minecraft.item.EnumAction;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.scoreboard.Team;
import net.minecraft.util.DamageSource;
import net.minecraft.util.FoodStats;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityInteractEvent;
import net.minecraftforge.event.entity.player.PlayerUseItemEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public abstract class EntityPlayer extends EntityLivingBase {
    public InventoryPlayer field_71071_by = new InventoryPlayer(this);
    public Container field_71069_bz;
    public Container field_71070_bA;
    public PlayerCapabilities field_71075_bZ = new PlayerCapabilities();
    public int field_71068_ca;
    public float field_71106_cc;
    public float eyeHeight = getDefaultEyeHeight();
    public float field_71107_bF, field_71109_bG;
    public double field_71091_bM, field_71096_bN, field_71097_bO, field_71094_bP, field_71095_bQ, field_71085_bR;
    private final GameProfile gameProfile;
    private final FoodStats foodStats = new FoodStats();
    private final InventoryEnderChest enderChest = new InventoryEnderChest();
    private ItemStack itemInUse;
    private int itemInUseCount;

    public EntityPlayer(World world, GameProfile profile) {
        super(world);
        this.gameProfile = profile;
        if (profile != null && profile.getId() != null) this.field_96093_i = profile.getId();
        this.field_71069_bz = new ContainerPlayer(field_71071_by, world == null || !world.field_72995_K, this);
        this.field_71070_bA = field_71069_bz;
        func_70096_w().func_75682_a(10, (byte) 127);
        func_70105_a(0.6F, 1.8F);
        func_110148_a(SharedMonsterAttributes.field_111263_d).func_111128_a(0.1D);
    }

    public GameProfile func_146103_bH() { return gameProfile; }
    @Override public String func_70005_c_() { return gameProfile == null ? "" : gameProfile.getName(); }

    public boolean func_175149_v() { return false; }
    /** Nobody sleeps in the stand-in. */
    public boolean func_70608_bn() { return false; }

    public boolean func_175148_a(EnumPlayerModelParts part) {
        return (func_70096_w().func_75683_a(10) & part.func_179327_a()) == part.func_179327_a();
    }

    @Override
    public float func_70047_e() {
        return func_70093_af() ? eyeHeight - 0.08F : eyeHeight;
    }

    public float getDefaultEyeHeight() { return 1.62F; }

    public FoodStats func_71024_bL() { return foodStats; }
    public InventoryEnderChest func_71005_bN() { return enderChest; }

    public int func_71050_bK() {
        return field_71068_ca >= 30 ? 112 + (field_71068_ca - 30) * 9 : field_71068_ca >= 15 ? 37 + (field_71068_ca - 15) * 5 : 7 + field_71068_ca * 2;
    }

    @Override public ItemStack func_70694_bm() { return field_71071_by.func_70448_g(); }
    /** Drops the held item, the whole stack or one, in front of the player. */
    public EntityItem func_71040_bB(boolean dropAll) {
        ItemStack held = field_71071_by.func_70448_g();
        ItemStack dropped = field_71071_by.func_70298_a(field_71071_by.field_70461_c, dropAll && held != null ? held.field_77994_a : 1);
        if (dropped == null) return null;
        // Unlike Minecraft, the item gets no throw speed or pickup delay here, and no Forge toss
        // event is posted.
        EntityItem item = new EntityItem(field_70170_p, field_70165_t, field_70163_u + func_70047_e() - 0.3, field_70161_v, dropped);
        field_70170_p.func_72838_d(item);
        return item;
    }

    @Override public ItemStack func_71124_b(int slot) { return slot == 0 ? field_71071_by.func_70448_g() : field_71071_by.field_70460_b[slot - 1]; }
    @Override public ItemStack func_82169_q(int armorSlot) { return field_71071_by.field_70460_b[armorSlot]; }

    @Override
    public void func_70062_b(int slot, ItemStack stack) {
        if (slot == 0) field_71071_by.field_70462_a[field_71071_by.field_70461_c] = stack;
        else field_71071_by.field_70460_b[slot - 1] = stack;
    }

    public ItemStack func_71011_bu() { return itemInUse; }
    public boolean func_71039_bw() { return itemInUse != null; }
    public int func_71057_bx() { return func_71039_bw() ? itemInUse.func_77988_m() - itemInUseCount : 0; }

    public void func_71008_a(ItemStack stack, int duration) {
        // Forge's start event isn't posted in this stub, so no listener can change or cancel the
        // duration as in Minecraft.
        if (stack == func_70694_bm()) {
            itemInUse = stack;
            itemInUseCount = duration;
            setFlag(4, true);
        }
    }

    /**
     * One tick of the player between Forge's player tick events: the item in use counts down (on the server it finishes at
     * zero), the living tick, then on the server it picks up what it touches.
     */
    @Override
    public void func_70071_h_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        // Forge's use-tick event isn't posted here, unlike Minecraft.
        if (itemInUse != null) {
            if (itemInUse != func_70694_bm()) func_71034_by();
            else if (--itemInUseCount == 0 && !field_70170_p.field_72995_K) func_71036_o();
        }
        // In this stub food isn't ticked, and an open container the player can no longer use isn't
        // closed, as Minecraft's player tick does.
        super.func_70071_h_();
        if (!field_70170_p.field_72995_K)
            for (Entity e : field_70170_p.func_72839_b(this, func_174813_aQ().func_72314_b(1.0D, 0.5D, 1.0D))) if (!e.field_70128_L) e.func_70100_b_(this);
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /** The item in use is used up: Forge's finish event, and food or a drink is one less. */
    protected void func_71036_o() {
        if (itemInUse == null) return;
        ItemStack used = itemInUse;
        MinecraftForge.EVENT_BUS.post(new PlayerUseItemEvent.Finish(this, used));
        // The item's own finish effect (food restored, potion effects) isn't run here; only the
        // stack shrinks, unlike Minecraft.
        EnumAction action = used.func_77975_n();
        if ((action == EnumAction.EAT || action == EnumAction.DRINK) && --used.field_77994_a <= 0 && used == func_70694_bm())
            field_71071_by.func_70299_a(field_71071_by.field_70461_c, null);
        func_71034_by();
    }

    /** Status 9: the server finished the item in use. */
    @Override
    public void func_70103_a(byte status) {
        if (status == 9) func_71036_o();
        else super.func_70103_a(status);
    }

    public void func_71034_by() {
        itemInUse = null;
        itemInUseCount = 0;
        setFlag(4, false);
    }

    public boolean func_70632_aY() { return func_71039_bw() && itemInUse.func_77975_n() == EnumAction.BLOCK; }

    public Scoreboard func_96123_co() { return field_70170_p.func_96441_U(); }
    @Override public Team func_96124_cp() { return func_96123_co().func_96509_i(func_70005_c_()); }

    public void func_71016_p() { }

    /** A right click on the entity: Forge's entity interact event; nothing more answers it in the stand-in. */
    public boolean func_70998_m(Entity target) {
        MinecraftForge.EVENT_BUS.post(new EntityInteractEvent(this, target));
        return false;
    }

    /** Hits the target (Forge's attack event first; cancelled, it doesn't) for one point, plus the held sword's damage. */
    public void func_71059_n(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        ItemStack held = func_70694_bm();
        // Unlike Minecraft, no enchantments, critical hits, knockback or attack-damage modifiers
        // apply here.
        float damage = 1.0F + (held != null && held.func_77973_b() instanceof ItemSword ? ((ItemSword) held.func_77973_b()).func_150931_i() : 0.0F);
        target.func_70097_a(DamageSource.func_76358_a(this), damage);
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Here invulnerability blocks all damage, while Minecraft's player still takes damage from
        // the void.
        return !field_71075_bZ.field_75102_a && super.func_70097_a(source, amount);
    }

    public enum EnumChatVisibility {
        FULL, SYSTEM, HIDDEN
    }
}
