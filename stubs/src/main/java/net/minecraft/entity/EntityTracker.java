// Stand-in for Minecraft 1.8.9's net.minecraft.entity.EntityTracker: the server's entity tracker. Each tick every player's client
// learns the players and registered mobs within range of it (up to the threshold): new ones spawn, moved ones are placed anew,
// and those gone or out of range are destroyed. Other entities (items, projectiles) are not sent in the stand-in.
package net.minecraft.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S0CPacketSpawnPlayer;
import net.minecraft.network.play.server.S0FPacketSpawnMob;
import net.minecraft.network.play.server.S13PacketDestroyEntities;
import net.minecraft.network.play.server.S18PacketEntityTeleport;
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
            for (Entity e : world.field_72996_f) {
                if (!sees(player, e)) continue;
                double[] now = {e.field_70165_t, e.field_70163_u, e.field_70161_v, e.field_70177_z, e.field_70125_A};
                double[] last = seen.put(e, now);
                if (last == null) player.field_71135_a.func_147359_a(e instanceof EntityPlayer ? new S0CPacketSpawnPlayer((EntityPlayer) e) : new S0FPacketSpawnMob((EntityLivingBase) e));
                else if (!java.util.Arrays.equals(last, now)) player.field_71135_a.func_147359_a(new S18PacketEntityTeleport(e));
            }
        }
    }

    /** Whether the player's client is to know the entity: a living one (a player or a registered mob) alive within range. */
    private boolean sees(EntityPlayerMP player, Entity e) {
        if (e == player || e.field_70128_L || e.field_70170_p != world || !(e instanceof EntityPlayer || e instanceof EntityLivingBase && EntityList.func_75619_a(e) != 0)) return false;
        int range = Math.min(e instanceof EntityPlayer ? 512 : 80, field_72792_d);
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
