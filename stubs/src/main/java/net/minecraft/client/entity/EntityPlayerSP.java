// Stand-in for Minecraft 1.8.9's net.minecraft.client.entity.EntityPlayerSP: the local player; chat sent to it lands in the chat GUI.
package net.minecraft.client.entity;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.network.play.client.C03PacketPlayer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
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

    /** Counts down after forward is pressed: pressed again meanwhile, the player sprints. */
    private int sprintToggleTimer;

    /** The player's tick, after which the client tells the server where its player is and whether it stands on a block. */
    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // Position, look and ground state go out on every tick; Minecraft sends only what changed,
        // with a full report at least every 20 ticks.
        field_71174_a.func_147297_a(new C03PacketPlayer(field_70165_t, field_70163_u, field_70161_v, field_70177_z, field_70125_A, field_70122_E));
    }

    /**
     * The living update: the movement input is read (from the keys), sneaking follows it, sprinting starts by the sprint key or
     * forward pressed twice and ends when the player slows, sneaks or runs into a wall; then the player moves by that input.
     */
    @Override
    public void func_70636_d() {
        if (sprintToggleTimer > 0) sprintToggleTimer--;
        MovementInput input = field_71158_b;
        boolean wasFast = input.field_78900_b >= 0.8F;
        input.func_78898_a();
        boolean fast = input.field_78900_b >= 0.8F;
        func_70095_a(input.field_78899_d);
        // Hunger, item use and blindness do not stop a sprint from starting here, unlike
        // Minecraft.
        if (!wasFast && fast && field_70122_E && !input.field_78899_d && !func_70051_ag()) {
            if (sprintToggleTimer > 0) func_70031_b(true);
            else sprintToggleTimer = 7;
        }
        if (fast && !input.field_78899_d && mc.field_71474_y.field_151444_V.func_151470_d()) func_70031_b(true);
        if (func_70051_ag() && (!fast || field_70123_F || input.field_78899_d)) func_70031_b(false);
        field_70702_br = input.field_78902_a;
        field_70701_bs = input.field_78900_b;
        func_70637_d(input.field_78901_c);
        // Minecraft's living update also handles portals, flight toggling and pushing out of
        // blocks, which this one leaves out.
        super.func_70636_d();
    }

    /**
     * The client moves its own player where the chunk under it is loaded; elsewhere it waits in place (the stand-in's server
     * sends only the chunks it holds, so the player's ticks and reports go on and bring the chunks once they are there).
     */
    @Override
    public boolean func_70613_aW() { return field_70170_p.func_175667_e(new BlockPos(field_70165_t, 0.0D, field_70161_v)); }

    /** Only the server hurts the player; the client shows what it sends. */
    @Override
    public boolean func_70097_a(DamageSource source, float amount) { return false; }

    /** The server brand: none without a server. */
    public String func_142021_k() { return null; }

    /** Receives each chat line or command the player sends to the server; null means silent. The start sets it. */
    public static Consumer<String> printer;

    /** The message goes to the printer; over a network connection (no local other end) it also goes to the server. */
    public void func_71165_d(String message) {
        Consumer<String> out = printer;
        if (out != null) out.accept(message);
        // A local connection gets no packet here, unlike Minecraft, which always sends the chat
        // packet.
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
