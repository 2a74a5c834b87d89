// Stand-in for Minecraft 1.8.9's net.minecraft.entity.EntityTracker: the server's entity tracker; with no clients connected nothing is sent.
package net.minecraft.entity;

import net.minecraft.network.Packet;

public class EntityTracker {
    private int field_72792_d;

    public EntityTracker(int maxTrackingDistance) { this.field_72792_d = maxTrackingDistance; }

    public void func_151247_a(Entity entity, Packet<?> packet) { }
}
