// Stand-in for Minecraft 1.8.9's net.minecraft.client.entity.EntityPlayerSP: the local player; chat sent to it lands in the chat GUI.
package net.minecraft.client.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.MovementInput;
import net.minecraft.world.World;

public class EntityPlayerSP extends AbstractClientPlayer {
    public final NetHandlerPlayClient field_71174_a;
    public MovementInput field_71158_b;
    public float field_71154_f, field_71155_g, field_71163_h, field_71164_i;
    private final Minecraft mc;

    public EntityPlayerSP(Minecraft mc, World world, NetHandlerPlayClient net) {
        super(world, mc.func_110432_I().func_148256_e());
        this.mc = mc;
        this.field_71174_a = net;
        this.field_71093_bK = 0;
    }

    /** The server brand: none without a server. */
    public String func_142021_k() { return null; }

    /** Nothing is connected behind the stand-in, so the message goes nowhere. */
    public void func_71165_d(String message) { }

    @Override
    public void func_145747_a(IChatComponent message) {
        mc.field_71456_v.func_146158_b().func_146227_a(message);
    }
}
