// Part of the stand-in start for Minecraft 1.8.9 (see Main): the console lines for what a server sends. Each line is sent as
// the server writes its packet, on the server's end of the joined connection, so the client's packet listeners, its play handler
// and Forge's events see it as in the game.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import io.netty.buffer.Unpooled;
import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.DataWatcher;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraft.network.play.server.S03PacketTimeUpdate;
import net.minecraft.network.play.server.S04PacketEntityEquipment;
import net.minecraft.network.play.server.S06PacketUpdateHealth;
import net.minecraft.network.play.server.S08PacketPlayerPosLook;
import net.minecraft.network.play.server.S09PacketHeldItemChange;
import net.minecraft.network.play.server.S0CPacketSpawnPlayer;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.network.play.server.S13PacketDestroyEntities;
import net.minecraft.network.play.server.S18PacketEntityTeleport;
import net.minecraft.network.play.server.S19PacketEntityStatus;
import net.minecraft.network.play.server.S1CPacketEntityMetadata;
import net.minecraft.network.play.server.S1DPacketEntityEffect;
import net.minecraft.network.play.server.S1EPacketRemoveEntityEffect;
import net.minecraft.network.play.server.S22PacketMultiBlockChange;
import net.minecraft.network.play.server.S23PacketBlockChange;
import net.minecraft.network.play.server.S29PacketSoundEffect;
import net.minecraft.network.play.server.S2BPacketChangeGameState;
import net.minecraft.network.play.server.S2DPacketOpenWindow;
import net.minecraft.network.play.server.S2FPacketSetSlot;
import net.minecraft.network.play.server.S38PacketPlayerListItem;
import net.minecraft.network.play.server.S3FPacketCustomPayload;
import net.minecraft.network.play.server.S45PacketTitle;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.WorldSettings;

final class ServerLines {
    static final String USAGE = """
        spawn <id> <player|entity> <x> <y> <z> [invisible]   a player of that name (added to the tab list if new) or an entity
                                    (PrimedTnt, Zombie, ArmorStand, ..., item:<item>) appears with that entity id
        move <id|me> <x> <y> <z> [yaw pitch]   the server places the entity (or you); an entity is on the ground where a solid
                                    block is under it
        motion <id|me> <mx> <my> <mz>  the entity's (or your) motion in blocks per tick
        equip <id> <slot> <item|none>  the entity's equipment: 0 held, 1 boots, 2 leggings, 3 chestplate, 4 helmet
        invisible <id|me> on|off    the entity's invisibility flag
        hurt <id|me> <damage>       the entity (or you) is hurt: its health drops by the damage (to 0: it dies)
        effect <id|me> <potion id> <seconds> [amplifier]  a potion effect on the entity (or you); 0 seconds removes it
        remove <id>...              the entities leave the world
        block <x> <y> <z> <block>   the block there changes (air removes it)
        fill <x1> <y1> <z1> <x2> <y2> <z2> <block>  the blocks of that box change at once (a multi-block change)
        slot [window] <n> <item|none> [count]  your inventory slot n (0-8 hotbar, 9-35, 36-39 boots..helmet), or slot n of the
                                    open window
        held <n>                    your held hotbar slot
        window <slots> <title>      a chest window with that many slots opens (fill it with slot)
        title <title>[|<subtitle>]  a title (and subtitle) shows
        actionbar <text>            a text above the hotbar
        payload <channel> <text>    a plugin message on the channel (the text's bytes)
        team <name> <prefix> <suffix> [player...]  a scoreboard team with prefix and suffix ("" for none) and its players
        sound <name> <x> <y> <z>    a sound at a place
        health <health> [food]      your health and food level
        time <ticks>                the server's world time (0 morning, 6000 noon, 18000 midnight)
        weather clear|rain|thunder  the server's weather""";

    private static final Set<String> WORDS = Set.of("spawn", "move", "motion", "equip", "invisible", "hurt", "effect", "remove", "block", "fill", "slot", "held", "window",
            "title", "actionbar", "payload", "team", "sound", "health", "time", "weather");

    private ServerLines() { }

    /** Runs the line if it is one of these; false if the word is not. */
    static boolean line(Minecraft mc, NetworkManager server, String word, String rest, PrintStream out) throws IOException {
        if (!WORDS.contains(word)) return false;
        if (server == null || mc.field_71441_e == null) {
            out.println("not connected");
            return true;
        }
        String[] a = rest.isEmpty() ? new String[0] : rest.split(" +");
        switch (word) {
            case "spawn" -> spawn(mc, server, a, out);
            case "move" -> {
                double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]), z = Double.parseDouble(a[3]);
                float yaw = a.length > 5 ? Float.parseFloat(a[4]) : 0.0F, pitch = a.length > 5 ? Float.parseFloat(a[5]) : 0.0F;
                if (a[0].equals("me")) {
                    send(server, new S08PacketPlayerPosLook(), b -> {
                        b.writeDouble(x);
                        b.writeDouble(y);
                        b.writeDouble(z);
                        b.writeFloat(yaw);
                        b.writeFloat(pitch);
                    });
                } else send(server, new S18PacketEntityTeleport(), b -> {
                    b.func_150787_b(Integer.parseInt(a[0]));
                    b.writeInt((int) Math.floor(x * 32.0));
                    b.writeInt((int) Math.floor(y * 32.0));
                    b.writeInt((int) Math.floor(z * 32.0));
                    b.writeByte((int) (yaw * 256.0F / 360.0F));
                    b.writeByte((int) (pitch * 256.0F / 360.0F));
                    b.writeBoolean(mc.field_71441_e.func_180495_p(new BlockPos(x, y - 0.01, z)).func_177230_c().func_149688_o().func_76220_a());
                });
            }
            case "motion" -> send(server, new S12PacketEntityVelocity(), b -> {
                b.func_150787_b(id(mc, a[0]));
                for (int i = 1; i <= 3; i++) b.writeShort((int) (Math.max(-3.9, Math.min(3.9, Double.parseDouble(a[i]))) * 8000.0));
            });
            case "equip" -> send(server, new S04PacketEntityEquipment(), b -> {
                b.func_150787_b(Integer.parseInt(a[0]));
                b.writeShort(Integer.parseInt(a[1]));
                b.func_150788_a(item(a[2], 1));
            });
            case "invisible" -> send(server, new S1CPacketEntityMetadata(), b -> {
                b.func_150787_b(id(mc, a[0]));
                Entity entity = mc.field_71441_e.func_73045_a(id(mc, a[0]));
                byte flags = entity == null ? 0 : entity.func_70096_w().func_75683_a(0);
                DataWatcher.func_151507_a(List.of(flags(a[1].equals("on") ? flags | 0x20 : flags & ~0x20)), b);
            });
            case "hurt" -> {
                int id = id(mc, a[0]);
                Entity entity = mc.field_71441_e.func_73045_a(id);
                if (!(entity instanceof EntityLivingBase)) {
                    out.println("no living entity " + id);
                    return true;
                }
                float health = Math.max(0.0F, ((EntityLivingBase) entity).func_110143_aJ() - Float.parseFloat(a[1]));
                send(server, new S1CPacketEntityMetadata(), b -> {
                    b.func_150787_b(id);
                    DataWatcher.func_151507_a(List.of(new DataWatcher.WatchableObject(3, 6, health)), b);
                });
                send(server, new S19PacketEntityStatus(), b -> {
                    b.writeInt(id);
                    b.writeByte(health > 0.0F ? 2 : 3);
                });
            }
            case "effect" -> {
                int id = id(mc, a[0]), potion = Integer.parseInt(a[1]), ticks = Integer.parseInt(a[2]) * 20;
                if (ticks <= 0) send(server, new S1EPacketRemoveEntityEffect(), b -> {
                    b.func_150787_b(id);
                    b.writeByte(potion);
                });
                else send(server, new S1DPacketEntityEffect(), b -> {
                    b.func_150787_b(id);
                    b.writeByte(potion);
                    b.writeByte(a.length > 3 ? Integer.parseInt(a[3]) : 0);
                    b.func_150787_b(ticks);
                });
            }
            case "remove" -> server.func_179290_a(new S13PacketDestroyEntities(Arrays.stream(a).mapToInt(Integer::parseInt).toArray()));
            case "block" -> {
                Block block = block(a[3]);
                if (block == null) {
                    out.println("unknown block " + a[3]);
                    return true;
                }
                send(server, new S23PacketBlockChange(), b -> {
                    b.func_179255_a(new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])));
                    b.func_150787_b(Block.func_176210_f(block.func_176223_P()));
                });
            }
            case "fill" -> {
                Block block = block(a[6]);
                if (block == null) {
                    out.println("unknown block " + a[6]);
                    return true;
                }
                List<BlockPos> box = new ArrayList<>();
                BlockPos.func_177980_a(new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])),
                        new BlockPos(Integer.parseInt(a[3]), Integer.parseInt(a[4]), Integer.parseInt(a[5]))).forEach(box::add);
                send(server, new S22PacketMultiBlockChange(), b -> {
                    b.func_150787_b(box.size());
                    for (BlockPos pos : box) {
                        b.func_179255_a(pos);
                        b.func_150787_b(Block.func_176210_f(block.func_176223_P()));
                    }
                });
            }
            case "slot" -> {
                boolean window = a[0].equals("window");
                String[] b = window ? Arrays.copyOfRange(a, 1, a.length) : a;
                int n = Integer.parseInt(b[0]);
                EntityPlayer player = mc.field_71439_g;
                int windowId = player.field_71070_bA.field_75152_c, slot = window ? n : inventorySlot(player, n);
                ItemStack stack = item(b[1], b.length > 2 ? Integer.parseInt(b[2]) : 1);
                send(server, new S2FPacketSetSlot(), w -> {
                    w.writeByte(windowId);
                    w.writeShort(slot);
                    w.func_150788_a(stack);
                });
            }
            case "held" -> send(server, new S09PacketHeldItemChange(), b -> b.writeByte(Integer.parseInt(a[0])));
            // The window id counts 1 to 100 and then wraps to 1, as the game's server counts its
            // windows, but it is kept only in this static field and never reset.
            case "window" -> server.func_179290_a(new S2DPacketOpenWindow(++windowCounter % 100 + 1, "minecraft:chest",
                    new ChatComponentText(rest.substring(a[0].length()).strip()), Integer.parseInt(a[0])));
            case "title" -> {
                String[] parts = rest.split("\\|", 2);
                server.func_179290_a(new S45PacketTitle(10, 70, 20));
                if (parts.length > 1) server.func_179290_a(new S45PacketTitle(S45PacketTitle.Type.SUBTITLE, new ChatComponentText(parts[1])));
                server.func_179290_a(new S45PacketTitle(S45PacketTitle.Type.TITLE, new ChatComponentText(parts[0])));
            }
            case "actionbar" -> send(server, new S02PacketChat(), b -> {
                b.func_179256_a(new ChatComponentText(rest));
                b.writeByte(2);
            });
            case "payload" -> send(server, new S3FPacketCustomPayload(), b -> {
                b.func_180714_a(a[0]);
                b.writeBytes(rest.substring(a[0].length()).strip().getBytes(StandardCharsets.UTF_8));
            });
            case "team" -> mc.func_152344_a(() -> team(mc.field_71441_e.func_96441_U(), a));
            // Volume and pitch are always 1.0, whereas the game's server sends the values the
            // sound was played with.
            case "sound" -> server.func_179290_a(new S29PacketSoundEffect(a[0], Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                    Double.parseDouble(a[3]), 1.0F, 1.0F));
            case "health" -> send(server, new S06PacketUpdateHealth(), b -> {
                b.writeFloat(Float.parseFloat(a[0]));
                b.func_150787_b(a.length > 1 ? Integer.parseInt(a[1]) : 20);
                // Saturation is always 5.0, the game's starting value, whereas the game's server
                // sends the player's current saturation with each health update.
                b.writeFloat(5.0F);
            });
            case "time" -> {
                // The running integrated world keeps the time too, as the game's /time set does.
                if (mc.func_71401_C() != null) for (net.minecraft.world.WorldServer w : mc.func_71401_C().field_71305_c) w.func_72877_b(Long.parseLong(a[0]));
                send(server, new S03PacketTimeUpdate(), b -> b.writeLong(Long.parseLong(a[0])));
            }
            case "weather" -> {
                // As the game's server: rain begins (1) or ends (2), then the rain's (7) and the thunder's (8) strength.
                float rain = a[0].equals("clear") ? 0.0F : 1.0F;
                server.func_179290_a(new S2BPacketChangeGameState(rain > 0.0F ? 1 : 2, 0.0F));
                server.func_179290_a(new S2BPacketChangeGameState(7, rain));
                server.func_179290_a(new S2BPacketChangeGameState(8, a[0].equals("thunder") ? 1.0F : 0.0F));
            }
            default -> { }
        }
        mc.runScheduledTasks();
        return true;
    }

    private static int windowCounter;

    /** Writes the packet's fields as the server does and has the packet read them, then sends it. */
    static void send(NetworkManager server, Packet<?> packet, Writer writer) throws IOException {
        PacketBuffer buf = new PacketBuffer(Unpooled.buffer());
        writer.write(buf);
        packet.func_148837_a(buf);
        server.func_179290_a(packet);
    }

    interface Writer {
        void write(PacketBuffer buf) throws IOException;
    }

    private static int id(Minecraft mc, String id) {
        return id.equals("me") ? mc.field_71439_g.func_145782_y() : Integer.parseInt(id);
    }

    private static DataWatcher.WatchableObject flags(int flags) {
        return new DataWatcher.WatchableObject(0, 0, (byte) flags);
    }

    /** An item stack by the item's or block's name; "none" is no item. */
    private static ItemStack item(String name, int count) {
        if (name.equals("none")) return null;
        // <item>#<enchantment id>: the server's stack carries that enchantment at level 1.
        if (name.contains("#")) {
            ItemStack stack = item(name.substring(0, name.indexOf('#')), count);
            stack.func_77966_a(new Enchantment(Integer.parseInt(name.substring(name.indexOf('#') + 1))) { }, 1);
            return stack;
        }
        Item item = Item.func_111206_d(name);
        if (item == null && block(name) != null) item = Item.func_150898_a(block(name));
        if (item == null) throw new IllegalArgumentException("unknown item " + name);
        return new ItemStack(item, count);
    }

    /** The block of that name, or null. */
    private static Block block(String name) {
        ResourceLocation key = new ResourceLocation(name);
        return Block.field_149771_c.func_148741_d(key) ? Block.field_149771_c.func_82594_a(key) : null;
    }

    /** The slot of the player's open window (his inventory's, if none is open) that shows inventory slot n. */
    private static int inventorySlot(EntityPlayer player, int n) {
        for (int i = 0; i < player.field_71070_bA.field_75151_b.size(); i++) {
            var slot = player.field_71070_bA.func_75139_a(i);
            if (slot.field_75224_c == player.field_71071_by && slot.getSlotIndex() == n) return i;
        }
        throw new IllegalArgumentException("no inventory slot " + n);
    }

    private static void spawn(Minecraft mc, NetworkManager server, String[] a, PrintStream out) throws IOException {
        int id = Integer.parseInt(a[0]);
        double x = Double.parseDouble(a[2]), y = Double.parseDouble(a[3]), z = Double.parseDouble(a[4]);
        boolean invisible = a.length > 5 && a[5].equals("invisible");
        String type = a[1];
        if (type.startsWith("item:")) {
            ItemStack stack = item(type.substring(5), 1);
            mc.func_152344_a(() -> mc.field_71441_e.func_73027_a(id, new EntityItem(mc.field_71441_e, x, y, z, stack)));
            return;
        }
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("id", type);
        // Primed TNT is lit by the server with the game's fuse of 80 ticks (other entities read no "Fuse").
        tag.func_74774_a("Fuse", (byte) 80);
        if (EntityList.func_75615_a(tag, mc.field_71441_e) != null) {
            // The spawn packet's handler: the entity of that type at the place.
            mc.func_152344_a(() -> {
                Entity entity = EntityList.func_75615_a(tag, mc.field_71441_e);
                entity.func_70080_a(x, y, z, 0.0F, 0.0F);
                mc.field_71441_e.func_73027_a(id, entity);
                if (invisible) entity.func_70096_w().func_75692_b(0, (byte) 0x20);
            });
            return;
        }
        NetworkPlayerInfo info = mc.func_147114_u().func_175104_a(type.startsWith("nick:") ? type.substring(5) : type);
        UUID uuid = info != null ? info.func_178845_a().getId() : webservices.Players.joined(type);
        if (info == null) tab(mc, server, List.of(type));
        send(server, new S0CPacketSpawnPlayer(), b -> {
            b.func_150787_b(id);
            b.func_179252_a(uuid);
            b.writeInt((int) Math.floor(x * 32.0));
            b.writeInt((int) Math.floor(y * 32.0));
            b.writeInt((int) Math.floor(z * 32.0));
            // Yaw, pitch and the held item are always written as 0, so the spawned player faces
            // the same fixed direction and holds nothing until an equip or move line changes that;
            // the game's server writes the player's rotation and the id of the current item.
            b.writeByte(0);
            b.writeByte(0);
            b.writeShort(0);
            DataWatcher.func_151507_a(new ArrayList<>(List.of(flags(invisible ? 0x20 : 0))), b);
        });
    }

    /** The server's tab list gets the players, each with the id the game's servers give his name (see webservices.Players.joined); you with yours. */
    static void tab(Minecraft mc, NetworkManager server, List<String> names) throws IOException {
        send(server, new S38PacketPlayerListItem(), buf -> {
            buf.func_150787_b(S38PacketPlayerListItem.Action.ADD_PLAYER.ordinal());
            buf.func_150787_b(names.size());
            for (String name : names) {
                boolean self = name.equals(mc.func_110432_I().func_111285_a());
                buf.func_179252_a(self ? mc.func_110432_I().func_148256_e().getId() : webservices.Players.joined(name));
                buf.func_180714_a(name.startsWith("nick:") ? name.substring(5) : name);
                // Every listed player gets a ping of 0, survival mode and no display name,
                // whatever the game's server would report for that player.
                buf.func_150787_b(0);
                buf.func_150787_b(WorldSettings.GameType.SURVIVAL.func_77148_a());
                buf.func_150787_b(20);
                buf.writeBoolean(false);
            }
        });
    }

    /** The team is made if new; prefix and suffix set ("" for none); the players join it. */
    private static void team(Scoreboard board, String[] a) {
        ScorePlayerTeam team = board.func_96508_e(a[0]) != null ? board.func_96508_e(a[0]) : board.func_96527_f(a[0]);
        team.func_96666_b(a[1].equals("\"\"") ? "" : a[1].replace('&', '\u00a7'));
        team.func_96662_c(a[2].equals("\"\"") ? "" : a[2].replace('&', '\u00a7'));
        for (String player : Arrays.copyOfRange(a, 3, a.length)) board.func_151392_a(player, a[0]);
    }
}
