// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S38PacketPlayerListItem: players join or leave the tab list.
package net.minecraft.network.play.server;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldSettings;

public class S38PacketPlayerListItem implements Packet<INetHandlerPlayClient> {
    public Action action;
    public final List<Entry> entries = new ArrayList<>();

    public S38PacketPlayerListItem() {
    }

    public S38PacketPlayerListItem(Action action, EntityPlayerMP... players) {
        this.action = action;
        // Ping is fixed at 0 and the display name at null here; Minecraft 1.8.9 takes each
        // player's ping and tab-list display name.
        for (EntityPlayerMP player : players)
            entries.add(new Entry(player.func_146103_bH(), 0, player.field_71134_c.func_73081_b(), null));
    }

    /**
     * Action as a var-int, the count, then per player its UUID; an added player also carries name, properties, game type id,
     * ping and an optional display name.
     */
    @Override
    public void func_148837_a(PacketBuffer buf) {
        action = Action.values()[buf.readVarInt()];
        entries.clear();
        for (int i = buf.readVarInt(); i > 0; i--) {
            UUID id = buf.readUuid();
            if (action == Action.REMOVE_PLAYER) {
                entries.add(new Entry(new GameProfile(id, null), 0, null, null));
                continue;
            }
            GameProfile profile = new GameProfile(id, buf.readString(16));
            for (int p = buf.readVarInt(); p > 0; p--) {
                String name = buf.readString(32767);
                String value = buf.readString(32767);
                profile.getProperties().put(name, new Property(name, value, buf.readBoolean() ? buf.readString(32767) : null));
            }
            WorldSettings.GameType gameType = S01PacketJoinGame.gameType(buf.readVarInt());
            int ping = buf.readVarInt();
            entries.add(new Entry(profile, ping, gameType, buf.readBoolean() ? buf.readChatComponent() : null));
        }
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(action.ordinal());
        buf.func_150787_b(entries.size());
        for (Entry entry : entries) {
            buf.func_179252_a(entry.profile.getId());
            if (action == Action.REMOVE_PLAYER) continue;
            buf.func_180714_a(entry.profile.getName());
            buf.func_150787_b(entry.profile.getProperties().size());
            for (Property property : entry.profile.getProperties().values()) {
                buf.func_180714_a(property.getName());
                buf.func_180714_a(property.getValue());
                buf.writeBoolean(property.hasSignature());
                if (property.hasSignature()) buf.func_180714_a(property.getSignature());
            }
            buf.func_150787_b(entry.gameType == null ? 0 : entry.gameType.func_77148_a());
            buf.func_150787_b(entry.ping);
            buf.writeBoolean(entry.displayName != null);
            if (entry.displayName != null) buf.func_179256_a(entry.displayName);
        }
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handlePlayerListItem(this);
    }

    /**
     * Only two actions here, so REMOVE_PLAYER is 1 on the wire; Minecraft 1.8.9 also has
     * UPDATE_GAME_MODE, UPDATE_LATENCY and UPDATE_DISPLAY_NAME, putting REMOVE_PLAYER at 4.
     */
    public enum Action {
        ADD_PLAYER,
        REMOVE_PLAYER
    }

    public static class Entry {
        public final GameProfile profile;
        public final int ping;
        public final WorldSettings.GameType gameType;
        public final IChatComponent displayName;

        Entry(GameProfile profile, int ping, WorldSettings.GameType gameType, IChatComponent displayName) {
            this.profile = profile;
            this.ping = ping;
            this.gameType = gameType;
            this.displayName = displayName;
        }
    }
}
