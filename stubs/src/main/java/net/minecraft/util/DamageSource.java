// Stand-in for Minecraft 1.8.9's net.minecraft.util.DamageSource: the kind of a hit, the entity behind it and what struck directly.
package net.minecraft.util;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.entity.projectile.EntityFireball;
import net.minecraft.world.Explosion;

public class DamageSource {
    public static final DamageSource field_76379_h = new DamageSource("fall", null, null);
    public static final DamageSource field_76380_i = new DamageSource("outOfWorld", null, null);

    private final String damageType;
    private final Entity entity;
    private final Entity directSource;
    private boolean explosion;

    private DamageSource(String damageType, Entity entity, Entity directSource) {
        this.damageType = damageType;
        this.entity = entity;
        this.directSource = directSource;
    }

    public static DamageSource func_76358_a(EntityLivingBase mob) { return new DamageSource("mob", mob, mob); }

    public static DamageSource func_76365_a(EntityPlayer player) { return new DamageSource("player", player, player); }

    public static DamageSource func_76353_a(EntityArrow arrow, Entity shooter) { return new DamageSource("arrow", shooter, arrow); }

    public static DamageSource func_76362_a(EntityFireball fireball, Entity shooter) {
        // With no shooter the type stays fireball here; Minecraft names it onFire.
        return new DamageSource("fireball", shooter == null ? fireball : shooter, fireball);
    }

    public static DamageSource func_94539_a(Explosion explosion) {
        // The explosion is ignored; Minecraft gives explosion.player, with the placer as the
        // entity, when the explosion has one.
        DamageSource source = new DamageSource("explosion", null, null);
        source.explosion = true;
        return source;
    }

    public boolean func_94541_c() { return explosion; }

    public String func_76355_l() { return damageType; }

    public Entity func_76346_g() { return entity; }

    public Entity func_76364_f() { return directSource; }
}
