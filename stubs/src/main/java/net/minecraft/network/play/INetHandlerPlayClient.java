// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.INetHandlerPlayClient: the client's handler of play packets. It names only the packets whose processing keeps state on the client or shows something.
package net.minecraft.network.play;

import net.minecraft.network.INetHandler;
import net.minecraft.network.play.server.S01PacketJoinGame;
import net.minecraft.network.play.server.S04PacketEntityEquipment;
import net.minecraft.network.play.server.S06PacketUpdateHealth;
import net.minecraft.network.play.server.S0CPacketSpawnPlayer;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.network.play.server.S18PacketEntityTeleport;
import net.minecraft.network.play.server.S1CPacketEntityMetadata;
import net.minecraft.network.play.server.S1DPacketEntityEffect;
import net.minecraft.network.play.server.S1EPacketRemoveEntityEffect;
import net.minecraft.network.play.server.S29PacketSoundEffect;
import net.minecraft.network.play.server.S2DPacketOpenWindow;
import net.minecraft.network.play.server.S2FPacketSetSlot;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraft.network.play.server.S03PacketTimeUpdate;
import net.minecraft.network.play.server.S08PacketPlayerPosLook;
import net.minecraft.network.play.server.S09PacketHeldItemChange;
import net.minecraft.network.play.server.S0EPacketSpawnObject;
import net.minecraft.network.play.server.S0FPacketSpawnMob;
import net.minecraft.network.play.server.S13PacketDestroyEntities;
import net.minecraft.network.play.server.S19PacketEntityStatus;
import net.minecraft.network.play.server.S21PacketChunkData;
import net.minecraft.network.play.server.S2BPacketChangeGameState;
import net.minecraft.network.play.server.S22PacketMultiBlockChange;
import net.minecraft.network.play.server.S23PacketBlockChange;
import net.minecraft.network.play.server.S38PacketPlayerListItem;
import net.minecraft.network.play.server.S3FPacketCustomPayload;
import net.minecraft.network.play.server.S45PacketTitle;

public interface INetHandlerPlayClient extends INetHandler {
    void handleJoinGame(S01PacketJoinGame packet);

    void handleChat(S02PacketChat packet);

    void handlePlayerPosLook(S08PacketPlayerPosLook packet);

    void handleHeldItemChange(S09PacketHeldItemChange packet);

    void handleSpawnPlayer(S0CPacketSpawnPlayer packet);

    void handleSpawnMob(S0FPacketSpawnMob packet);

    void handleSpawnObject(S0EPacketSpawnObject packet);

    void handleEntityMetadata(S1CPacketEntityMetadata packet);

    void handleEntityTeleport(S18PacketEntityTeleport packet);

    void handleDestroyEntities(S13PacketDestroyEntities packet);

    void handleEntityStatus(S19PacketEntityStatus packet);

    void handleChunkData(S21PacketChunkData packet);

    void handleUpdateHealth(S06PacketUpdateHealth packet);

    void handleChangeGameState(S2BPacketChangeGameState packet);

    void handleSetSlot(S2FPacketSetSlot packet);

    void handleBlockChange(S23PacketBlockChange packet);

    void handleMultiBlockChange(S22PacketMultiBlockChange packet);

    void handlePlayerListItem(S38PacketPlayerListItem packet);

    void handleCustomPayload(S3FPacketCustomPayload packet);

    void handleTitle(S45PacketTitle packet);

    void handleEntityVelocity(S12PacketEntityVelocity packet);

    void handleEntityEquipment(S04PacketEntityEquipment packet);

    void handleOpenWindow(S2DPacketOpenWindow packet);

    void handleSoundEffect(S29PacketSoundEffect packet);

    void handleTimeUpdate(S03PacketTimeUpdate packet);

    void handleEntityEffect(S1DPacketEntityEffect packet);

    void handleRemoveEntityEffect(S1EPacketRemoveEntityEffect packet);
}
