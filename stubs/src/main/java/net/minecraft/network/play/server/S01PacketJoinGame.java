// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S01PacketJoinGame: the client joins a game; its handler makes the client world.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

public class S01PacketJoinGame implements Packet<INetHandlerPlayClient> {
    private int entityId;
    public WorldSettings.GameType gameType;
    public boolean hardcore;
    public int dimension;
    public EnumDifficulty difficulty;
    private int maxPlayers;
    public WorldType worldType;
    private boolean reducedDebugInfo;

    public S01PacketJoinGame() {
    }

    public S01PacketJoinGame(int entityId, WorldSettings.GameType gameType, boolean hardcore, int dimension, EnumDifficulty difficulty,
            int maxPlayers, WorldType worldType, boolean reducedDebugInfo) {
        this.entityId = entityId;
        this.gameType = gameType;
        this.hardcore = hardcore;
        this.dimension = dimension;
        this.difficulty = difficulty;
        this.maxPlayers = maxPlayers;
        this.worldType = worldType;
        this.reducedDebugInfo = reducedDebugInfo;
    }

    public int func_149197_c() {
        return entityId;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readInt();
        // The game packs hardcore into bit 8 of the game-type byte; this stub sends it as a
        // separate boolean after that byte.
        gameType = gameType(buf.readByte());
        hardcore = buf.readBoolean();
        dimension = buf.readByte();
        difficulty = EnumDifficulty.values()[buf.readUnsignedByte()];
        maxPlayers = buf.readUnsignedByte();
        // The game sends the world type's name, up to 16 characters; this stub sends an index
        // knowing only default and flat.
        worldType = worldType(buf.readUnsignedByte());
        reducedDebugInfo = buf.readBoolean();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeInt(entityId);
        buf.writeByte(gameType(gameType));
        buf.writeBoolean(hardcore);
        buf.writeByte(dimension);
        buf.writeByte(difficulty.ordinal());
        buf.writeByte(maxPlayers);
        buf.writeByte(worldType(worldType));
        buf.writeBoolean(reducedDebugInfo);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleJoinGame(this);
    }

    /** The game type's id, -1 for none. */
    static int gameType(WorldSettings.GameType type) {
        return type == null ? -1 : type.func_77148_a();
    }

    static WorldSettings.GameType gameType(int id) {
        for (WorldSettings.GameType type : WorldSettings.GameType.values())
            if (type.func_77148_a() == id) return type;
        return null;
    }

    /** World types travel as their place among the types the game names: the default one, then flat. */
    static int worldType(WorldType type) {
        return type == WorldType.field_77138_c ? 1 : 0;
    }

    static WorldType worldType(int index) {
        return index == 1 ? WorldType.field_77138_c : WorldType.field_77137_b;
    }
}
