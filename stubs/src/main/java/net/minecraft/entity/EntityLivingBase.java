// Stand-in for Minecraft 1.8.9's net.minecraft.entity.EntityLivingBase: health, equipment, potion effects that count down and end,
// attributes, team; on the server it walks by its input and motion with gravity and friction and jumps (no AI); Forge's living events.
package net.minecraft.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.IAttribute;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.scoreboard.Team;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class EntityLivingBase extends Entity {
    public int field_70737_aN, field_70738_aO, field_70725_aQ, field_110158_av;
    public float field_70759_as, field_70758_at, field_70761_aq, field_70760_ar;
    public float field_70721_aZ, field_70722_aY, field_70754_ba;
    public float field_70732_aI, field_70733_aJ, field_70726_aT, field_70727_aS;
    public float field_70702_br, field_70701_bs;
    public boolean field_82175_bq;
    protected boolean field_70703_bu;
    private final ItemStack[] equipment = new ItemStack[5];
    private final Map<Integer, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<IAttribute, IAttributeInstance> attributes = new HashMap<>();
    private static final AttributeModifier SPRINTING_SPEED_BOOST = new AttributeModifier(0.3D);

    public EntityLivingBase(World world) {
        super(world);
        func_70096_w().func_75682_a(6, 1.0F);
        func_70096_w().func_75682_a(7, 0);
        func_70606_j(func_110138_aP());
    }

    public float func_110143_aJ() { return func_70096_w().func_111145_d(6); }
    public void func_70606_j(float health) { func_70096_w().func_75692_b(6, Math.max(0.0F, Math.min(health, func_110138_aP()))); }
    public float func_110138_aP() { return (float) func_110148_a(SharedMonsterAttributes.field_111267_a).func_111126_e(); }
    /**
     * Always 0 here; the game returns the absorption the entity holds.
     */
    public float func_110139_bj() { return 0.0F; }
    @Override public boolean func_70089_S() { return !field_70128_L && func_110143_aJ() > 0.0F; }

    public IAttributeInstance func_110148_a(IAttribute attribute) {
        // Any attribute gets an instance on first use here, and every modifier multiplies by 1
        // plus its amount; the game gives null for unregistered attributes and applies each
        // modifier by its operation.
        return attributes.computeIfAbsent(attribute, a -> new IAttributeInstance() {
            private double base = a.func_111110_b();
            private final Collection<AttributeModifier> modifiers = new HashSet<>();
            @Override public void func_111128_a(double value) { base = value; }
            @Override public double func_111126_e() {
                double value = base;
                for (AttributeModifier m : modifiers) value *= 1.0D + m.func_111164_d();
                return value;
            }
            @Override public void func_111121_a(AttributeModifier modifier) { modifiers.add(modifier); }
            @Override public void func_111124_b(AttributeModifier modifier) { modifiers.remove(modifier); }
        });
    }

    /** Sprinting puts the sprint modifier on the movement speed attribute (30 % more), and takes it off again. */
    @Override
    public void func_70031_b(boolean sprint) {
        super.func_70031_b(sprint);
        IAttributeInstance speed = func_110148_a(SharedMonsterAttributes.field_111263_d);
        speed.func_111124_b(SPRINTING_SPEED_BOOST);
        if (sprint) speed.func_111121_a(SPRINTING_SPEED_BOOST);
    }

    public Random func_70681_au() { return field_70146_Z; }

    /** Slot 0 is the held item, 1..4 the armour from boots to helmet. */
    public ItemStack func_71124_b(int slot) { return equipment[slot]; }
    public void func_70062_b(int slot, ItemStack stack) { equipment[slot] = stack; }
    public ItemStack func_70694_bm() { return func_71124_b(0); }
    public ItemStack func_82169_q(int armorSlot) { return func_71124_b(armorSlot + 1); }

    public int func_70658_aO() {
        int total = 0;
        for (int i = 0; i < 4; i++) {
            ItemStack s = func_82169_q(i);
            if (s != null && s.func_77973_b() instanceof ItemArmor) total += ((ItemArmor) s.func_77973_b()).field_77879_b;
        }
        return total;
    }

    /**
     * Always false here; the game checks for a ladder or vine where the entity stands.
     */
    public boolean func_70617_f_() { return false; }

    public boolean func_70685_l(Entity other) {
        return field_70170_p.func_72933_a(func_174824_e(1.0F), other.func_174824_e(1.0F)) == null;
    }

    public Team func_96124_cp() {
        return field_70170_p == null ? null : field_70170_p.func_96441_U().func_96509_i(func_110124_au().toString());
    }

    public boolean func_142014_c(EntityLivingBase other) {
        Team team = func_96124_cp();
        return team != null && team.func_142054_a(other.func_96124_cp());
    }

    public Collection<PotionEffect> func_70651_bq() { return new ArrayList<>(effects.values()); }
    public boolean func_82165_m(int id) { return effects.containsKey(id); }
    public boolean func_70644_a(Potion potion) { return effects.containsKey(potion.field_76415_H); }
    public PotionEffect func_70660_b(Potion potion) { return effects.get(potion.field_76415_H); }
    /**
     * Replaces any effect of the same id; the game merges it with an active one.
     */
    public void func_70690_d(PotionEffect effect) { effects.put(effect.func_76456_a(), effect); }
    public void func_82170_o(int id) { effects.remove(id); }
    public void func_70618_n(int id) { effects.remove(id); }
    public void func_70674_bp() { effects.clear(); }

    @Override public void func_70057_ab() { field_70737_aN = field_70738_aO = 10; }

    /** Status 2 is a hurt, 3 a death. */
    @Override
    public void func_70103_a(byte status) {
        // Only hurt time and health change here; the game also plays the sound and, on 3, runs the
        // death.
        if (status == 2) func_70057_ab();
        else if (status == 3) func_70606_j(0.0F);
    }

    @Override public void func_70034_d(float yaw) { field_70759_as = yaw; }

    /** Swings the arm: a swing starts over unless one is under way in its first half. */
    public void func_71038_i() {
        // No animation packet goes to other clients here, unlike the game's server.
        if (!field_82175_bq || field_110158_av >= 3 || field_110158_av < 0) {
            field_110158_av = -1;
            field_82175_bq = true;
        }
    }

    public float func_70678_g(float partial) {
        float d = field_70733_aJ - field_70732_aI;
        if (d < 0.0F) d += 1.0F;
        return field_70732_aI + d * partial;
    }

    public void func_70637_d(boolean jumping) { field_70703_bu = jumping; }
    /** A jump: upward motion (a sprint jump also forwards), then Forge's jump event. */
    public void func_70664_aZ() {
        field_70181_x = 0.42D;
        if (func_70051_ag()) {
            double yaw = Math.toRadians(field_70177_z);
            field_70159_w -= Math.sin(yaw) * 0.2D;
            field_70179_y += Math.cos(yaw) * 0.2D;
        }
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    /** A living entity can be hit while it is there. */
    @Override
    public boolean func_70067_L() { return !field_70128_L; }

    /** Far below the world a living entity dies. */
    @Override
    protected void func_70076_C() { func_70097_a(DamageSource.field_76380_i, Float.MAX_VALUE); }

    /**
     * One tick: the base tick, the hurt time and each potion effect count down (an ended effect is removed, on the client too: the
     * stand-in's servers send no removal), a dead one (not a player) is gone after a second, then the living update.
     */
    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        if (field_70737_aN > 0) field_70737_aN--;
        for (PotionEffect e : func_70651_bq()) if (!e.func_76455_a(this)) func_82170_o(e.func_76456_a());
        if (func_110143_aJ() <= 0.0F && ++field_70725_aQ >= 20 && !(this instanceof EntityPlayer)) func_70106_y();
        func_70636_d();
    }

    /** The living update: a swing of the arm goes on over six ticks and ends, a jump when it wants one and stands, then the move by its input and motion. */
    public void func_70636_d() {
        field_70732_aI = field_70733_aJ;
        if (field_82175_bq && ++field_110158_av >= 6) field_82175_bq = false;
        if (!field_82175_bq) field_110158_av = 0;
        field_70733_aJ = field_110158_av / 6.0F;
        // No jump cooldown, no rising in water or lava and no pushing of nearby entities here,
        // unlike the game.
        if (field_70703_bu && field_70122_E) func_70664_aZ();
        field_70702_br *= 0.98F;
        field_70701_bs *= 0.98F;
        func_70612_e(field_70702_br, field_70701_bs);
    }

    /** Whether this world moves the entity: the server's does; the client's own player overrides it. */
    public boolean func_70613_aW() { return !field_70170_p.field_72995_K; }

    /** Walking speed: the movement speed attribute (with the sprint modifier while sprinting). */
    public float func_70689_ay() {
        return (float) func_110148_a(SharedMonsterAttributes.field_111263_d).func_111126_e();
    }

    /** Landing after a fall: Forge's fall event, then a point of damage for each block beyond three unless it is cancelled. */
    public void func_180430_e(float distance, float multiplier) {
        // This event carries no distance or multiplier for handlers to change, unlike Forge's.
        if (MinecraftForge.EVENT_BUS.post(new LivingFallEvent(this))) return;
        int damage = (int) Math.ceil((distance - 3.0F) * multiplier);
        if (damage > 0) func_70097_a(DamageSource.field_76379_h, damage);
    }
    /**
     * Moves by the input along its facing and by its motion, then gravity and friction (on the ground or in the air). Only where
     * it is moved by its own world (func_70613_aW): the client's other living entities stand where the server or the console puts them.
     */
    public void func_70612_e(float strafe, float forward) {
        if (!func_70613_aW()) return;
        // Ground friction is always that of a plain block here; the game takes the block beneath
        // and has its own rules in water, lava and on ladders.
        float friction = field_70122_E ? 0.6F * 0.91F : 0.91F;
        float speed = field_70122_E ? func_70689_ay() * 0.16277136F / (friction * friction * friction) : 0.02F;
        float input = strafe * strafe + forward * forward;
        if (input >= 1.0E-4F) {
            float scale = speed / Math.max(1.0F, (float) Math.sqrt(input));
            double yaw = Math.toRadians(field_70177_z);
            field_70159_w += strafe * scale * Math.cos(yaw) - forward * scale * Math.sin(yaw);
            field_70179_y += forward * scale * Math.cos(yaw) + strafe * scale * Math.sin(yaw);
        }
        func_70091_d(field_70159_w, field_70181_x, field_70179_y);
        field_70181_x = (field_70181_x - 0.08D) * 0.98D;
        field_70159_w *= friction;
        field_70179_y *= friction;
    }
    /**
     * Does nothing here; the game's drops loot and experience.
     */
    public void func_70645_a(DamageSource cause) { }
    protected void func_70628_a(boolean hit, int looting) { }
    protected String func_70621_aR() { return "game.neutral.hurt"; }
    protected String func_70673_aS() { return "game.neutral.die"; }

    /**
     * An attack: Forge's attack event (cancelled: nothing happens), then the hurt event, whose amount comes off the health
     * (cancelled: no damage); at zero Forge's death event, and the entity dies unless it is cancelled.
     */
    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // No hurt-resistance ticks, armour or potion reduction or knockback here, and it runs on
        // the client too; the game has these and takes no damage client-side.
        if (invulnerable() || !func_70089_S()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (!MinecraftForge.EVENT_BUS.post(hurt) && hurt.ammount > 0.0F) func_70606_j(func_110143_aJ() - hurt.ammount);
        func_70057_ab();
        if (field_70170_p != null) field_70170_p.func_72960_a(this, (byte) 2);
        if (func_110143_aJ() <= 0.0F && !MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) func_70645_a(source);
        return true;
    }

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        tag.func_74776_a("Health", func_110143_aJ());
        NBTTagList list = new NBTTagList();
        for (PotionEffect e : effects.values()) list.func_74742_a(e.func_82719_a(new NBTTagCompound()));
        tag.func_74782_a("ActiveEffects", list);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        if (tag.func_150297_b("Health", 99)) func_70606_j(tag.func_74760_g("Health"));
        NBTTagList list = tag.func_150295_c("ActiveEffects", 10);
        effects.clear();
        for (int i = 0; i < list.func_74745_c(); i++) func_70690_d(PotionEffect.func_82722_b(list.func_150305_b(i)));
    }
}
