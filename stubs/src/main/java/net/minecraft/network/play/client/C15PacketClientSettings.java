// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.client.C15PacketClientSettings: the client tells the server its language,
// render distance, chat visibility and colours, and the shown skin parts.
package net.minecraft.network.play.client;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;

public class C15PacketClientSettings implements Packet<INetHandlerPlayServer> {
    private String field_149530_a;
    private int field_149528_b;
    private EntityPlayer.EnumChatVisibility field_149529_c;
    private boolean field_149526_d;
    private int field_179711_e;

    public C15PacketClientSettings() {
    }

    public C15PacketClientSettings(String language, int view, EntityPlayer.EnumChatVisibility chat, boolean colours, int modelParts) {
        this.field_149530_a = language;
        this.field_149528_b = view;
        this.field_149529_c = chat;
        this.field_149526_d = colours;
        this.field_179711_e = modelParts;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        field_149530_a = buf.readString(7);
        field_149528_b = buf.readByte();
        field_149529_c = EntityPlayer.EnumChatVisibility.values()[buf.readByte()];
        field_149526_d = buf.readBoolean();
        field_179711_e = buf.readUnsignedByte();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_180714_a(field_149530_a);
        buf.writeByte(field_149528_b);
        buf.writeByte(field_149529_c.ordinal());
        buf.writeBoolean(field_149526_d);
        buf.writeByte(field_179711_e);
    }

    /**
     * The game passes this packet to the server handler's client-settings method; this stub's
     * handler has none, so nothing is called.
     */
    @Override
    public void func_148833_a(INetHandlerPlayServer handler) {
    }

}
