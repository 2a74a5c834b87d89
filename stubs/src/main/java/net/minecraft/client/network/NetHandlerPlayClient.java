// Stand-in for Minecraft 1.8.9's net.minecraft.client.network.NetHandlerPlayClient: the client's side of the play connection. It keeps the tab list, sends packets through its connection and applies the packets that keep client state.
package net.minecraft.client.network;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.inventory.GuiChest;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraft.entity.projectile.EntityLargeFireball;
import net.minecraft.entity.projectile.EntitySnowball;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.INetHandlerPlayClient;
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
import net.minecraft.network.play.client.C03PacketPlayer;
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
import net.minecraft.potion.PotionEffect;
import net.minecraft.profiler.Profiler;
import net.minecraft.util.MovementInputFromOptions;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;

public class NetHandlerPlayClient implements INetHandlerPlayClient {
    private final Minecraft mc;
    private final GuiScreen guiScreenServer;
    private final NetworkManager netManager;
    private final GameProfile profile;
    private final Map<UUID, NetworkPlayerInfo> playerInfoMap = new HashMap<>();
    private WorldClient clientWorldController;
    private boolean doneLoadingTerrain;

    public NetHandlerPlayClient(Minecraft mc, GuiScreen screen, NetworkManager manager, GameProfile profile) {
        this.mc = mc;
        this.guiScreenServer = screen;
        this.netManager = manager;
        this.profile = profile;
    }

    /** Lets go of the world when the game leaves it. */
    public void func_147296_c() {
        clientWorldController = null;
    }

    public void func_147297_a(Packet packet) {
        netManager.func_179290_a(packet);
    }

    public NetworkManager func_147298_b() {
        return netManager;
    }

    public Collection<NetworkPlayerInfo> func_175106_d() {
        return playerInfoMap.values();
    }

    public NetworkPlayerInfo func_175102_a(UUID id) {
        return playerInfoMap.get(id);
    }

    public NetworkPlayerInfo func_175104_a(String name) {
        for (NetworkPlayerInfo info : playerInfoMap.values())
            if (info.func_178845_a().getName().equals(name)) return info;
        return null;
    }

    /** Makes the client world of the joined game and loads it with a new local player on this connection. */
    @Override
    public void handleJoinGame(S01PacketJoinGame packet) {
        WorldClient world = new WorldClient(this, new WorldSettings(0L, packet.gameType, false, packet.hardcore, packet.worldType),
                packet.dimension, packet.difficulty, new Profiler());
        clientWorldController = world;
        mc.func_71403_a(world);
        EntityPlayerSP player = new EntityPlayerSP(mc, world, this);
        player.field_71158_b = new MovementInputFromOptions(mc.field_71474_y);
        player.field_71093_bK = packet.dimension;
        world.func_73027_a(packet.func_149197_c(), player);
        mc.field_71439_g = player;
        mc.func_175607_a(player);
        // An existing controller is kept here, with its hotbar slot and breaking state; the game
        // makes a new controller on every join.
        if (mc.field_71442_b == null) mc.field_71442_b = new PlayerControllerMP();
        mc.field_71442_b.func_78746_a(packet.gameType);
        // After the settings, the game also sends its client brand on the MC|Brand channel; no
        // such payload is sent here.
        mc.field_71474_y.func_82879_c();
    }

    /** Chat goes to the Forge bus first; what is left of it is shown in the chat or, for type 2, above the hotbar. */
    @Override
    public void handleChat(S02PacketChat packet) {
        ClientChatReceivedEvent event = new ClientChatReceivedEvent(packet.func_179841_c(), packet.func_148915_c());
        if (MinecraftForge.EVENT_BUS.post(event) || event.message == null || mc.field_71456_v == null) return;
        if (event.type == 2) mc.field_71456_v.func_110326_a(event.message.func_150254_d(), false);
        else mc.field_71456_v.func_146158_b().func_146227_a(event.message);
    }

    @Override
    public void handlePlayerPosLook(S08PacketPlayerPosLook packet) {
        if (mc.field_71439_g != null) {
            // Every coordinate and angle is taken as absolute here and all motion is cleared; the
            // game reads the packet's relative flags and keeps the motion along relative axes.
            mc.field_71439_g.func_70080_a(packet.x, packet.y, packet.z, packet.yaw, packet.pitch);
            mc.field_71439_g.func_70016_h(0.0D, 0.0D, 0.0D);
            // The client confirms the place, so the server sends the chunks there.
            func_147297_a(new C03PacketPlayer(packet.x, packet.y, packet.z, packet.yaw, packet.pitch, mc.field_71439_g.field_70122_E));
        }
        // The first position after joining ends the loading screen, as in the game.
        if (!doneLoadingTerrain) {
            doneLoadingTerrain = true;
            mc.func_147108_a(null);
        }
    }

    @Override
    public void handleHeldItemChange(S09PacketHeldItemChange packet) {
        if (mc.field_71439_g != null && packet.slot >= 0 && packet.slot < 9) mc.field_71439_g.field_71071_by.field_70461_c = packet.slot;
    }

    /** A mob of the registered number appears, with its motion and metadata. */
    @Override
    public void handleSpawnMob(S0FPacketSpawnMob packet) {
        Entity mob = mc.field_71441_e == null ? null : EntityList.func_75616_a(packet.func_149025_e(), mc.field_71441_e);
        if (mob == null) return;
        place(mob, packet.func_149023_f(), packet.func_149034_g(), packet.func_149029_h(), packet.func_149028_l(), packet.func_149030_m());
        if (mob instanceof EntityLivingBase) ((EntityLivingBase) mob).field_70759_as = packet.func_149032_n() * 360 / 256.0F;
        mob.field_70159_w = packet.func_149026_i() / 8000.0D;
        mob.field_70181_x = packet.func_149033_j() / 8000.0D;
        mob.field_70179_y = packet.func_149031_k() / 8000.0D;
        if (packet.func_149027_c() != null) mob.func_70096_w().func_75687_a(packet.func_149027_c());
        mc.field_71441_e.func_73027_a(packet.func_149024_d(), mob);
    }

    /** An object of its type appears (an item, TNT, an arrow, a snowball, an egg, a fireball, a pearl), with its motion. */
    @Override
    public void handleSpawnObject(S0EPacketSpawnObject packet) {
        WorldClient w = mc.field_71441_e;
        if (w == null) return;
        Entity object = switch (packet.func_148993_l()) {
            case 2 -> new EntityItem(w, 0, 0, 0);
            case 50 -> new EntityTNTPrimed(w);
            case 60 -> new EntityArrow(w);
            case 61 -> new EntitySnowball(w);
            case 62 -> new EntityEgg(w);
            case 63 -> new EntityLargeFireball(w);
            case 65 -> new EntityEnderPearl(w);
            // Other type numbers (minecarts, boats, falling blocks, potions, item frames and more)
            // are dropped here, while the game spawns them too.
            default -> null;
        };
        if (object == null) return;
        place(object, packet.func_148997_d(), packet.func_148998_e(), packet.func_148994_f(), (byte) packet.func_149006_k(), (byte) packet.func_149008_j());
        // Motion is always set here; the game sets it only when the packet's extra data field is
        // above zero.
        object.field_70159_w = packet.func_149010_g() / 8000.0D;
        object.field_70181_x = packet.func_149004_h() / 8000.0D;
        object.field_70179_y = packet.func_148999_i() / 8000.0D;
        w.func_73027_a(packet.func_149001_c(), object);
    }

    /** The entity's metadata as the server has it (an item's stack, ...). */
    /** The entity stands anew where the server has it. */
    @Override
    public void handleEntityTeleport(S18PacketEntityTeleport packet) {
        Entity entity = mc.field_71441_e == null ? null : mc.field_71441_e.func_73045_a(packet.func_149451_c());
        if (entity == null) return;
        entity.field_70118_ct = packet.func_149449_d();
        entity.field_70117_cu = packet.func_149448_e();
        entity.field_70116_cv = packet.func_149446_f();
        entity.func_180426_a(packet.func_149449_d() / 32.0D, packet.func_149448_e() / 32.0D, packet.func_149446_f() / 32.0D,
                packet.func_149450_g() * 360 / 256.0F, packet.func_149447_h() * 360 / 256.0F, 3, true);
        entity.field_70122_E = packet.func_179697_g();
    }

    @Override
    public void handleDestroyEntities(S13PacketDestroyEntities packet) {
        if (mc.field_71441_e != null) for (int id : packet.func_149098_c()) mc.field_71441_e.func_73028_b(id);
    }

    private static void place(Entity entity, int x, int y, int z, byte yaw, byte pitch) {
        // The server's position in 1/32 blocks, as the game keeps it for spawned and teleported entities.
        entity.field_70118_ct = x;
        entity.field_70117_cu = y;
        entity.field_70116_cv = z;
        entity.func_70080_a(x / 32.0D, y / 32.0D, z / 32.0D, yaw * 360 / 256.0F, pitch * 360 / 256.0F);
    }

    /** The entity's status (2: it was hurt) plays on the client's entity. */
    @Override
    public void handleEntityStatus(S19PacketEntityStatus packet) {
        Entity entity = mc.field_71441_e == null ? null : packet.func_149161_a(mc.field_71441_e);
        // In the game, status 21 plays the guardian's sound instead; here every status, 21 too,
        // goes to the entity.
        if (entity != null) entity.func_70103_a(packet.func_149160_c());
    }

    @Override
    public void handleChunkData(S21PacketChunkData packet) {
        if (mc.field_71441_e != null) packet.load(mc.field_71441_e);
    }

    /** The player's health and food as the server has them. */
    @Override
    public void handleUpdateHealth(S06PacketUpdateHealth packet) {
        if (mc.field_71439_g == null) return;
        // The plain health setter is used here; the game uses the local player's own health
        // update, which also plays the hurt effect when health drops.
        mc.field_71439_g.func_70606_j(packet.func_149332_c());
        mc.field_71439_g.func_71024_bL().func_75114_a(packet.func_149330_d());
        mc.field_71439_g.func_71024_bL().func_75119_b(packet.func_149331_e());
    }

    /** States 1 and 2: rain begins or ends; 7 and 8: the rain's and the thunder's strength (the value); 3: the player's game mode (its number as the value). */
    @Override
    public void handleChangeGameState(S2BPacketChangeGameState packet) {
        // Other states (the bed message, the end credits, the demo screen, the arrow hit sound,
        // the elder guardian) do nothing here, unlike the game.
        int state = packet.func_149138_c();
        WorldClient w = mc.field_71441_e;
        if (w != null && (state == 1 || state == 2)) {
            w.func_72912_H().func_76084_b(state == 1);
            w.func_72894_k(state == 1 ? 0.0F : 1.0F);
        } else if (w != null && state == 7) w.func_72894_k(packet.func_149137_d());
        else if (w != null && state == 8) w.func_147442_i(packet.func_149137_d());
        if (state != 3 || mc.field_71442_b == null) return;
        for (WorldSettings.GameType type : WorldSettings.GameType.values())
            if (type.func_77148_a() == (int) packet.func_149137_d()) mc.field_71442_b.func_78746_a(type);
    }

    @Override
    public void handleBlockChange(S23PacketBlockChange packet) {
        if (mc.field_71441_e != null) mc.field_71441_e.func_180501_a(packet.func_179827_b(), packet.func_180728_a(), 3);
    }

    @Override
    public void handleMultiBlockChange(S22PacketMultiBlockChange packet) {
        if (mc.field_71441_e != null)
            for (S22PacketMultiBlockChange.BlockUpdateData change : packet.func_179844_a()) mc.field_71441_e.func_180501_a(change.func_180090_a(), change.func_180088_c(), 3);
    }

    @Override
    public void handlePlayerListItem(S38PacketPlayerListItem packet) {
        for (S38PacketPlayerListItem.Entry entry : packet.entries) {
            if (packet.action == S38PacketPlayerListItem.Action.REMOVE_PLAYER) {
                playerInfoMap.remove(entry.profile.getId());
                continue;
            }
            // Every action but removal puts a fresh entry here; in the game only adding does, and
            // the update actions change just the game mode, ping or display name of an entry
            // already there.
            NetworkPlayerInfo info = new NetworkPlayerInfo(entry.profile);
            info.gameType = entry.gameType;
            info.responseTime = entry.ping;
            info.func_178859_a(entry.displayName);
            playerInfoMap.put(entry.profile.getId(), info);
        }
    }

    /** A payload on a channel of the mod goes to that channel's listeners. */
    @Override
    public void handleCustomPayload(S3FPacketCustomPayload packet) {
        NetworkRegistry.INSTANCE.fireClientPacket(netManager, new FMLProxyPacket(packet.func_180735_b(), packet.func_149169_c()));
    }

    @Override
    public void handleTitle(S45PacketTitle packet) {
        if (mc.field_71456_v == null) return;
        String text = packet.func_179805_b() == null ? null : packet.func_179805_b().func_150254_d();
        // RESET gets no branch of its own here and only passes the packet's times on; in the game
        // it clears the title and subtitle and restores the default times.
        if (packet.func_179807_a() == S45PacketTitle.Type.TITLE) mc.field_71456_v.func_175178_a(text, null, -1, -1, -1);
        else if (packet.func_179807_a() == S45PacketTitle.Type.SUBTITLE) mc.field_71456_v.func_175178_a(null, text, -1, -1, -1);
        else mc.field_71456_v.func_175178_a(null, null, packet.fadeIn, packet.displayTime, packet.fadeOut);
    }

    /** Another player appears where the server puts him, with the profile of his tab list entry, his held item and metadata. */
    @Override
    public void handleSpawnPlayer(S0CPacketSpawnPlayer packet) {
        NetworkPlayerInfo info = playerInfoMap.get(packet.func_179819_c());
        EntityOtherPlayerMP player = new EntityOtherPlayerMP(mc.field_71441_e, info != null ? info.func_178845_a() : new GameProfile(packet.func_179819_c(), "?"));
        place(player, packet.func_148942_f(), packet.func_148949_g(), packet.func_148946_h(), packet.func_148941_i(), packet.func_148945_j());
        Item held = packet.func_148947_k() == 0 ? null : Item.func_150899_d(packet.func_148947_k());
        player.field_71071_by.field_70462_a[player.field_71071_by.field_70461_c] = held == null ? null : new ItemStack(held);
        mc.field_71441_e.func_73027_a(packet.func_148943_d(), player);
        if (packet.func_148944_c() != null) player.func_70096_w().func_75687_a(packet.func_148944_c());
    }

    @Override
    public void handleEntityVelocity(S12PacketEntityVelocity packet) {
        Entity entity = mc.field_71441_e == null ? null : mc.field_71441_e.func_73045_a(packet.func_149412_c());
        if (entity != null) entity.func_70016_h(packet.func_149411_d() / 8000.0, packet.func_149410_e() / 8000.0, packet.func_149409_f() / 8000.0);
    }

    @Override
    public void handleEntityEquipment(S04PacketEntityEquipment packet) {
        Entity entity = mc.field_71441_e == null ? null : mc.field_71441_e.func_73045_a(packet.func_149389_d());
        if (entity instanceof EntityLivingBase) ((EntityLivingBase) entity).func_70062_b(packet.func_149388_e(), packet.func_149390_c());
    }

    @Override
    public void handleEntityMetadata(S1CPacketEntityMetadata packet) {
        Entity entity = mc.field_71441_e == null ? null : mc.field_71441_e.func_73045_a(packet.func_149375_d());
        if (entity != null && packet.func_149376_c() != null) entity.func_70096_w().func_75687_a(packet.func_149376_c());
    }

    /** A potion effect of the entity as the server has it. */
    @Override
    public void handleEntityEffect(S1DPacketEntityEffect packet) {
        Entity entity = mc.field_71441_e == null ? null : mc.field_71441_e.func_73045_a(packet.func_149426_d());
        if (entity instanceof EntityLivingBase) ((EntityLivingBase) entity).func_70690_d(new PotionEffect(packet.effectId, packet.duration, packet.amplifier));
    }

    @Override
    public void handleRemoveEntityEffect(S1EPacketRemoveEntityEffect packet) {
        Entity entity = mc.field_71441_e == null ? null : mc.field_71441_e.func_73045_a(packet.func_149076_c());
        if (entity instanceof EntityLivingBase) ((EntityLivingBase) entity).func_70618_n(packet.effectId);
    }

    /** A slot of the player's inventory window (0), of the open window (its id) or the cursor (-1). */
    @Override
    public void handleSetSlot(S2FPacketSetSlot packet) {
        EntityPlayerSP player = mc.field_71439_g;
        if (player == null) return;
        if (packet.func_149175_c() == -1) {
            player.field_71071_by.func_70437_b(packet.func_149174_e());
            return;
        }
        Container container = packet.func_149175_c() == 0 ? player.field_71069_bz : player.field_71070_bA;
        if (container.field_75152_c == packet.func_149175_c() && packet.func_149173_d() >= 0 && packet.func_149173_d() < container.field_75151_b.size())
            container.func_75139_a(packet.func_149173_d()).func_75215_d(packet.func_149174_e());
    }

    /** A chest-like window (any type but the player's own) opens with its slots empty; the server fills them slot by slot. */
    @Override
    public void handleOpenWindow(S2DPacketOpenWindow packet) {
        EntityPlayerSP player = mc.field_71439_g;
        if (player == null) return;
        // The window type is not read: villager, horse, crafting, furnace, hopper and other
        // windows all open as a chest here, while the game picks the matching screen and
        // container.
        InventoryBasic inventory = new InventoryBasic(packet.func_179840_c().func_150260_c(), true, packet.func_148898_f());
        player.field_71070_bA = new ContainerChest(player.field_71071_by, inventory, player);
        player.field_71070_bA.field_75152_c = packet.func_148901_c();
        mc.func_147108_a(new GuiChest(player.field_71070_bA));
    }

    @Override
    public void handleTimeUpdate(S03PacketTimeUpdate packet) {
        if (mc.field_71441_e != null) mc.field_71441_e.func_72877_b(packet.func_149366_c());
    }

    @Override
    public void handleSoundEffect(S29PacketSoundEffect packet) {
        mc.func_147118_V().func_147682_a(new PositionedSoundRecord(new ResourceLocation(packet.func_149212_c()), packet.func_149208_g(), packet.func_149209_h(),
                (float) packet.func_149207_d(), (float) packet.func_149211_e(), (float) packet.func_149210_f()));
    }
}
