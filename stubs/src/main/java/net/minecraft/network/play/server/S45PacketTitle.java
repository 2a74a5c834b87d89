// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S45PacketTitle: a title, a subtitle, or the title's timing.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.util.IChatComponent;

public class S45PacketTitle implements Packet<INetHandlerPlayClient> {
    private Type type;
    private IChatComponent message;
    public int fadeIn, displayTime, fadeOut;

    public S45PacketTitle() {
    }

    public S45PacketTitle(int fadeIn, int displayTime, int fadeOut) {
        this.type = Type.TIMES;
        this.fadeIn = fadeIn;
        this.displayTime = displayTime;
        this.fadeOut = fadeOut;
    }

    public S45PacketTitle(Type type, IChatComponent message) {
        this.type = type;
        this.message = message;
    }

    public Type func_179807_a() {
        return type;
    }

    public IChatComponent func_179805_b() {
        return message;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        type = Type.values()[buf.readVarInt()];
        if (type == Type.TIMES) {
            fadeIn = buf.readInt();
            displayTime = buf.readInt();
            fadeOut = buf.readInt();
        } else message = buf.readChatComponent();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(type.ordinal());
        if (type == Type.TIMES) {
            buf.writeInt(fadeIn);
            buf.writeInt(displayTime);
            buf.writeInt(fadeOut);
        } else buf.func_179256_a(message);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleTitle(this);
    }

    /**
     * Only three types here; Minecraft 1.8.9 also has CLEAR and RESET, which carry no payload.
     */
    public enum Type {
        TITLE,
        SUBTITLE,
        TIMES
    }
}
