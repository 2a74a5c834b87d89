// Stand-in for Minecraft 1.8.9's net.minecraft.client.entity.EntityPlayerSP: the local player; chat sent to it lands in the chat GUI.
package net.minecraft.client.entity;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.network.play.client.C03PacketPlayer;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.ResourceLocation;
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

    /**
     * The player's tick, after which the client tells the server where its player is and whether it stands on a block (the
     * stand-in client doesn't move its player by physics, so it only looks below the feet).
     */
    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        boolean ground = !field_70170_p.func_72945_a(this, func_174813_aQ().func_72317_d(0.0D, -0.001D, 0.0D)).isEmpty();
        field_71174_a.func_147297_a(new C03PacketPlayer(field_70165_t, field_70163_u, field_70161_v, field_70177_z, field_70125_A, ground));
    }

    /** The server brand: none without a server. */
    public String func_142021_k() { return null; }

    /** Receives each chat line or command the player sends to the server; null means silent. The start sets it. */
    public static Consumer<String> printer;

    /** The message goes to the printer; over a network connection (no local other end) it also goes to the server. */
    public void func_71165_d(String message) {
        Consumer<String> out = printer;
        if (out != null) out.accept(message);
        if (!field_71174_a.func_147298_b().func_150731_c()) field_71174_a.func_147297_a(new C01PacketChatMessage(message));
    }

    /** The player's own sounds play at its position through the game's sound handler. */
    @Override
    public void func_85030_a(String sound, float volume, float pitch) {
        mc.func_147118_V().func_147682_a(new PositionedSoundRecord(new ResourceLocation(sound), volume, pitch,
                (float) field_70165_t, (float) field_70163_u, (float) field_70161_v));
    }

    @Override
    public void func_145747_a(IChatComponent message) {
        mc.field_71456_v.func_146158_b().func_146227_a(message);
    }
}
