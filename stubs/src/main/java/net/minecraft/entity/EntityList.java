// Stand-in for Minecraft 1.8.9's net.minecraft.entity.EntityList: entity ids by class, so saved projectiles and mobs can be made again from NBT.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.monster.EntityIronGolem;
import net.minecraft.entity.monster.EntitySilverfish;
import net.minecraft.entity.monster.EntitySlime;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraft.entity.projectile.EntityLargeFireball;
import net.minecraft.entity.projectile.EntitySnowball;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntityList {
    private static final Map<String, Function<World, Entity>> BY_ID = new HashMap<>();
    private static final Map<Class<?>, String> IDS = new HashMap<>();
    private static final Map<Integer, Function<World, Entity>> BY_NUMBER = new HashMap<>();
    private static final Map<Class<?>, Integer> NUMBERS = new HashMap<>();

    static {
        // Only these twelve classes are registered here; the game registers every entity, so any
        // other id, number or class gives null or 0 in this stub.
        add("Arrow", 10, EntityArrow.class, EntityArrow::new);
        add("Snowball", 11, EntitySnowball.class, EntitySnowball::new);
        add("Fireball", 12, EntityLargeFireball.class, EntityLargeFireball::new);
        add("ThrownEnderpearl", 14, EntityEnderPearl.class, EntityEnderPearl::new);
        add("ThrownEgg", -1, EntityEgg.class, EntityEgg::new);
        add("PrimedTnt", 20, EntityTNTPrimed.class, EntityTNTPrimed::new);
        add("ArmorStand", 30, EntityArmorStand.class, EntityArmorStand::new);
        add("Zombie", 54, EntityZombie.class, EntityZombie::new);
        add("Slime", 55, EntitySlime.class, EntitySlime::new);
        add("Silverfish", 60, EntitySilverfish.class, EntitySilverfish::new);
        add("VillagerGolem", 99, EntityIronGolem.class, EntityIronGolem::new);
        add("EntityHorse", 100, EntityHorse.class, EntityHorse::new);
    }

    private static void add(String id, int number, Class<? extends Entity> type, Function<World, Entity> make) {
        BY_ID.put(id, make);
        IDS.put(type, id);
        if (number >= 0) {
            BY_NUMBER.put(number, make);
            NUMBERS.put(type, number);
        }
    }

    /** The entity's registered number (the game's spawn packets carry it); 0 for classes not registered. */
    public static int func_75619_a(Entity entity) { return NUMBERS.getOrDefault(entity.getClass(), 0); }

    /** A new entity of the registered number; null for numbers not registered. */
    public static Entity func_75616_a(int number, World world) {
        Function<World, Entity> make = BY_NUMBER.get(number);
        return make == null ? null : make.apply(world);
    }

    /** The registered id of the entity's own class; null for classes not registered (subclasses included). */
    static String func_75621_b(Entity entity) { return IDS.get(entity.getClass()); }

    public static Entity func_75615_a(NBTTagCompound tag, World world) {
        Function<World, Entity> make = BY_ID.get(tag.func_74779_i("id"));
        if (make == null) return null;
        Entity e = make.apply(world);
        e.func_70020_e(tag);
        return e;
    }
}
