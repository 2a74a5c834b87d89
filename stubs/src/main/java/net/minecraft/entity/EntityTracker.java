// Stand-in for Minecraft 1.8.9's net.minecraft.entity.EntityTracker: the server's entity tracker. Each tick every player's client
// learns the players, registered mobs and objects (items, TNT, projectiles) within range of it (up to the threshold): new ones
// spawn, moved ones are placed anew, a motion the server set is sent, and those gone or out of range are destroyed.
package net.minecraft.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.Packet;
import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraft.entity.projectile.EntityLargeFireball;
import net.minecraft.entity.projectile.EntitySnowball;
import net.minecraft.network.play.server.S0CPacketSpawnPlayer;
import net.minecraft.network.play.server.S0EPacketSpawnObject;
import net.minecraft.network.play.server.S0FPacketSpawnMob;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.network.play.server.S13PacketDestroyEntities;
import net.minecraft.network.play.server.S18PacketEntityTeleport;
import net.minecraft.network.play.server.S1CPacketEntityMetadata;
import net.minecraft.world.WorldServer;

public class EntityTracker {
    private final WorldServer world;
    private int field_72792_d;
    /** Per player, what its client was last told of each entity it knows: x, y, z, yaw, pitch. */
    private final Map<EntityPlayerMP, Map<Entity, double[]>> known = new HashMap<>();

    public EntityTracker(WorldServer world) {
        this.world = world;
        this.field_72792_d = world.func_73046_m() == null ? 64 : world.func_73046_m().func_71203_ab().func_72372_a();
    }

    /** Brings every player's client up to date with the entities it sees. */
    public void func_72788_a() {
        known.keySet().removeIf(p -> p.field_70170_p != world || p.field_70128_L);
        for (EntityPlayer each : new ArrayList<>(world.field_73010_i)) {
            if (!(each instanceof EntityPlayerMP) || ((EntityPlayerMP) each).field_71135_a == null) continue;
            EntityPlayerMP player = (EntityPlayerMP) each;
            Map<Entity, double[]> seen = known.computeIfAbsent(player, p -> new HashMap<>());
            List<Integer> gone = new ArrayList<>();
            for (Entity e : new ArrayList<>(seen.keySet()))
                if (!sees(player, e)) {
                    seen.remove(e);
                    gone.add(e.func_145782_y());
                }
            if (!gone.isEmpty()) player.field_71135_a.func_147359_a(new S13PacketDestroyEntities(gone.stream().mapToInt(Integer::intValue).toArray()));
            // Every entity is checked against every player each tick here; the game updates each
            // tracked entity at its own interval.
            for (Entity e : new ArrayList<>(world.field_72996_f)) {
                if (!sees(player, e)) continue;
                double[] now = {e.field_70165_t, e.field_70163_u, e.field_70161_v, e.field_70177_z, e.field_70125_A};
                double[] last = seen.put(e, now);
                // Every change of position or look goes out as a teleport here, with no metadata,
                // equipment or head-look updates after the spawn; the game sends relative moves
                // and those updates.
                if (last == null) spawn(player, e);
                else if (!java.util.Arrays.equals(last, now)) player.field_71135_a.func_147359_a(new S18PacketEntityTeleport(e));
            }
        }
        for (Entity e : new ArrayList<>(world.field_72996_f))
            if (e.field_70133_I) {
                func_151248_b(e, new S12PacketEntityVelocity(e));
                e.field_70133_I = false;
            }
    }

    /** The packet that makes the entity on a client: a player, a mob, or an object with its type (an item's stack follows). */
    private static void spawn(EntityPlayerMP player, Entity e) {
        if (e instanceof EntityPlayer) player.field_71135_a.func_147359_a(new S0CPacketSpawnPlayer((EntityPlayer) e));
        else if (e instanceof EntityLivingBase) player.field_71135_a.func_147359_a(new S0FPacketSpawnMob((EntityLivingBase) e));
        else {
            player.field_71135_a.func_147359_a(new S0EPacketSpawnObject(e, objectType(e), 1));
            if (e instanceof EntityItem) player.field_71135_a.func_147359_a(new S1CPacketEntityMetadata(e.func_145782_y(), e.func_70096_w().func_75685_c()));
        }
    }

    /** The object type the game's spawn packet gives the entity; 0 for none that is sent. */
    private static int objectType(Entity e) {
        return e instanceof EntityItem ? 2 : e instanceof EntityTNTPrimed ? 50 : e instanceof EntityArrow ? 60 : e instanceof EntitySnowball ? 61
                : e instanceof EntityEgg ? 62 : e instanceof EntityLargeFireball ? 63 : e instanceof EntityEnderPearl ? 65 : 0;
    }

    /** Whether the player's client is to know the entity: a player, a registered mob or an object of a type, alive within range. */
    private boolean sees(EntityPlayerMP player, Entity e) {
        if (e == player || e.field_70128_L || e.field_70170_p != world) return false;
        if (!(e instanceof EntityPlayer || e instanceof EntityLivingBase && EntityList.func_75619_a(e) != 0 || !(e instanceof EntityLivingBase) && objectType(e) != 0)) return false;
        int range = Math.min(e instanceof EntityPlayer ? 512 : e instanceof EntityLivingBase ? 80 : 64, field_72792_d);
        return Math.abs(e.field_70165_t - player.field_70165_t) <= range && Math.abs(e.field_70161_v - player.field_70161_v) <= range;
    }

    /** The packet goes to each player whose client knows the entity. */
    public void func_151247_a(Entity entity, Packet<?> packet) {
        for (Map.Entry<EntityPlayerMP, Map<Entity, double[]>> e : known.entrySet())
            if (e.getValue().containsKey(entity) && e.getKey().field_71135_a != null) e.getKey().field_71135_a.func_147359_a(packet);
    }

    /** The packet goes to those clients and to the entity's own, when it is a player. */
    public void func_151248_b(Entity entity, Packet<?> packet) {
        func_151247_a(entity, packet);
        if (entity instanceof EntityPlayerMP && ((EntityPlayerMP) entity).field_71135_a != null) ((EntityPlayerMP) entity).field_71135_a.func_147359_a(packet);
    }
}
