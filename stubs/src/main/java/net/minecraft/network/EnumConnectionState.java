// Stand-in for Minecraft 1.8.9's net.minecraft.network.EnumConnectionState: the log-in and play states with their packet ids per
// direction (a plain log-in: the client's start with its name, no answer before the play state's packets).
package net.minecraft.network;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.login.client.C00PacketLoginStart;
import net.minecraft.network.play.client.*;
import net.minecraft.network.play.server.*;

/**
 * Only the play and log-in states exist here, unlike Minecraft, which also has the handshaking and
 * status states.
 */
public enum EnumConnectionState {
    PLAY,
    LOGIN;

    private final Map<EnumPacketDirection, BiMap<Integer, Class<? extends Packet>>> ids = new EnumMap<>(EnumPacketDirection.class);

    static {
        // Each id is the hex number in the class name; the two S19 classes take 0x19 and the free 0x1A.
        Class<?>[] server = {S00PacketKeepAlive.class, S01PacketJoinGame.class, S02PacketChat.class, S03PacketTimeUpdate.class,
                S04PacketEntityEquipment.class, null, S06PacketUpdateHealth.class, S07PacketRespawn.class, S08PacketPlayerPosLook.class,
                S09PacketHeldItemChange.class, S0APacketUseBed.class, S0BPacketAnimation.class, S0CPacketSpawnPlayer.class,
                S0DPacketCollectItem.class, null, S0FPacketSpawnMob.class, null, null, S12PacketEntityVelocity.class, null,
                S14PacketEntity.class, null, null, null, S18PacketEntityTeleport.class, S19PacketEntityHeadLook.class,
                S19PacketEntityStatus.class, S1BPacketEntityAttach.class, S1CPacketEntityMetadata.class, S1DPacketEntityEffect.class,
                S1EPacketRemoveEntityEffect.class, S1FPacketSetExperience.class, S20PacketEntityProperties.class,
                S21PacketChunkData.class, S22PacketMultiBlockChange.class, S23PacketBlockChange.class, null,
                S25PacketBlockBreakAnim.class, null, S27PacketExplosion.class, null, S29PacketSoundEffect.class, null,
                S2BPacketChangeGameState.class, null, S2DPacketOpenWindow.class, S2EPacketCloseWindow.class, S2FPacketSetSlot.class,
                S30PacketWindowItems.class, S31PacketWindowProperty.class, S32PacketConfirmTransaction.class, null, null, null,
                S36PacketSignEditorOpen.class, null, S38PacketPlayerListItem.class, S39PacketPlayerAbilities.class,
                S3APacketTabComplete.class, null, null, S3DPacketDisplayScoreboard.class, null, S3FPacketCustomPayload.class,
                S40PacketDisconnect.class, null, null, S43PacketCamera.class, null, S45PacketTitle.class,
                S46PacketSetCompressionLevel.class, S47PacketPlayerListHeaderFooter.class, S48PacketResourcePackSend.class};
        // An id whose slot is null stays unregistered here, unlike Minecraft, which has a packet
        // class for every id of the play state.
        for (int id = 0; id < server.length; id++)
            if (server[id] != null) PLAY.register(EnumPacketDirection.CLIENTBOUND, id, server[id]);
        Class<?>[] client = {C01PacketChatMessage.class, C02PacketUseEntity.class, C03PacketPlayer.class, C07PacketPlayerDigging.class, C08PacketPlayerBlockPlacement.class,
                C09PacketHeldItemChange.class, C15PacketClientSettings.class};
        for (Class<?> type : client) PLAY.register(EnumPacketDirection.SERVERBOUND, Integer.parseInt(type.getSimpleName().substring(1, 3), 16), type);
        PLAY.register(EnumPacketDirection.SERVERBOUND, 0x14, C14PacketTabComplete.class);
        PLAY.register(EnumPacketDirection.SERVERBOUND, 0x17, C17PacketCustomPayload.class);
        LOGIN.register(EnumPacketDirection.SERVERBOUND, 0x00, C00PacketLoginStart.class);
    }

    @SuppressWarnings("unchecked")
    private void register(EnumPacketDirection direction, int id, Class<?> type) {
        ids.computeIfAbsent(direction, d -> HashBiMap.create()).put(id, (Class<? extends Packet>) type);
    }

    /** The id of the packet's class in this state and direction, null when it has none. */
    public Integer func_179246_a(EnumPacketDirection direction, Packet packet) {
        BiMap<Integer, Class<? extends Packet>> map = ids.get(direction);
        return map == null ? null : map.inverse().get(packet.getClass());
    }

    /** A new empty packet of the class registered under the id, null when the id is unknown. */
    public Packet func_179244_a(EnumPacketDirection direction, int id) throws ReflectiveOperationException {
        BiMap<Integer, Class<? extends Packet>> map = ids.get(direction);
        Class<? extends Packet> type = map == null ? null : map.get(id);
        return type == null ? null : type.getDeclaredConstructor().newInstance();
    }
}
