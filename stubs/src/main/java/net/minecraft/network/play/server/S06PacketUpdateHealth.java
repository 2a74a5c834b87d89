// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S06PacketUpdateHealth: the player's health and food, as the server has them.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S06PacketUpdateHealth implements Packet<INetHandlerPlayClient> {
    private float health;
    private int foodLevel;
    private float saturationLevel;

    public S06PacketUpdateHealth() {
    }

    public S06PacketUpdateHealth(float health, int foodLevel, float saturationLevel) {
        this.health = health;
        this.foodLevel = foodLevel;
        this.saturationLevel = saturationLevel;
    }

    public float func_149332_c() { return health; }
    public int func_149330_d() { return foodLevel; }
    public float func_149331_e() { return saturationLevel; }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        health = buf.readFloat();
        foodLevel = buf.readVarInt();
        saturationLevel = buf.readFloat();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeFloat(health);
        buf.func_150787_b(foodLevel);
        buf.writeFloat(saturationLevel);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleUpdateHealth(this);
    }
}
