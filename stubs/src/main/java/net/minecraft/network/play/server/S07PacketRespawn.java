// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S07PacketRespawn: the player respawns, maybe in another dimension.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

public class S07PacketRespawn implements Packet<INetHandlerPlayClient> {
    private int dimension;
    private EnumDifficulty difficulty;
    private WorldSettings.GameType gameType;
    private WorldType worldType;

    public int func_149082_c() {
        return dimension;
    }

    public EnumDifficulty func_149081_d() {
        return difficulty;
    }

    public WorldSettings.GameType func_149083_e() {
        return gameType;
    }

    public WorldType func_149080_f() {
        return worldType;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        dimension = buf.readInt();
        difficulty = EnumDifficulty.values()[buf.readUnsignedByte()];
        gameType = S01PacketJoinGame.gameType(buf.readByte());
        // The game sends the world type's name as a string here, not an index.
        worldType = S01PacketJoinGame.worldType(buf.readUnsignedByte());
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeInt(dimension);
        buf.writeByte(difficulty.ordinal());
        buf.writeByte(S01PacketJoinGame.gameType(gameType));
        buf.writeByte(S01PacketJoinGame.worldType(worldType));
    }

    /**
     * The game calls handleRespawn here; this stub does nothing.
     */
    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
    }
}
