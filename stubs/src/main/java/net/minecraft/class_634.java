// Stand-in for the current Minecraft's net.minecraft.class_634 (intermediary name): the client's play connection handler. Joining
// (method_11120) sets up an empty world with the local player; game messages pass the Fabric message events into the chat HUD. The handling
// of every packet starts at class_2600.method_11074 (as the game's does).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;

public class class_634 implements class_2602 {
    /** What the game handles packets on (the game thread). */
    private static final class_11980 PROCESSOR = new class_11980() { };
    private final class_310 client;
    private final class_2535 connection;
    private final class_8675 data;
    private final Map<UUID, class_640> field_3693 = new LinkedHashMap<>();
    private final Set<class_640> field_40489 = new LinkedHashSet<>();
    private final class_5455.class_6890 registries = new class_5455.class_6890();

    public class_634(class_310 client, class_2535 connection, class_8675 data) {
        this.client = client;
        this.connection = connection;
        this.data = data;
    }

    /** Joins the world: an empty client world with the local player in it; this handler becomes the client's. */
    public void method_11120(class_2678 login) {
        class_638 world = new class_638();
        class_746 player = new class_746(world, client.method_53462());
        // Only the entity id is taken from the login; Minecraft also sets the dimension, game mode
        // and view distance from it.
        if (login != null) player.method_5838(login.comp_88());
        world.method_53875(player);
        client.join(this, world, player);
        method_62151();
    }

    /** The join's last step: the client tells the server it has loaded the world (there is no server to tell here). */
    public void method_62151() { }

    /** Set by the start, as the server's player list says: a player in the tab list. */
    public void list(GameProfile profile) {
        class_640 entry = new class_640(profile, false);
        field_3693.put(profile.id(), entry);
        field_40489.add(entry);
    }

    public class_2535 method_48296() { return connection; }
    public class_5455.class_6890 method_29091() { return registries; }
    /** Every player the server listed, shown in the tab list or not (the game's list of entries by id). */
    public Collection<class_640> method_2880() { return field_3693.values(); }
    public class_640 method_2871(UUID id) { return field_3693.get(id); }

    public class_640 method_2874(String name) {
        for (class_640 entry : field_3693.values()) if (name.equals(entry.name())) return entry;
        return null;
    }

    /** Sends a packet to the server through the connection. */
    public void method_52787(class_2596<?> packet) { connection.method_10743(packet); }

    /** Sends a command to the server: there is none here. */
    public void method_45730(String command) { }

    /** Forgets the world this handler set up. */
    public void method_47658() { }

    public void method_11136(class_2626 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        if (client.field_1687 != null) client.field_1687.method_8652(packet.method_11309(), packet.method_11308(), 3);
    }

    /** A game message: shown in the chat HUD (or the action bar) unless a Fabric callback stops it. */
    public void method_43596(class_7439 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        // MODIFY_GAME and GAME_CANCELED are never fired here; Fabric lets MODIFY_GAME change the
        // text and fires GAME_CANCELED when ALLOW_GAME refuses.
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(packet.content(), packet.overlay())) return;
        if (packet.overlay()) client.field_1705.method_1758(packet.content(), false);
        else client.field_1705.method_1743().method_1812(packet.content());
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(packet.content(), packet.overlay());
    }

    public void method_34083(class_5904 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        client.field_1705.title(packet.comp_2281());
    }

    /** An entity took damage: a living one is hurt (its hurt time starts). */
    public void method_49034(class_8143 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        // Only the hurt time is set; Minecraft runs the entity's damage handler, which also sets
        // its max hurt time and plays the hurt sound.
        if (client.field_1687 != null && client.field_1687.method_8469(packet.comp_1267()) instanceof class_1309 living) living.field_6235 = 10;
    }

    // What the server of a world sends: the chunks, the player list, the entities and where they stand, teams and scores, equipment, effects.

    void onChunk(class_2672 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        if (client.field_1687 != null) client.field_1687.method_2935().load(packet.chunk());
    }

    void onPlayerList(class_2703 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        for (class_2703.Entry entry : packet.entries()) {
            // Each entry replaces the old one and is always listed; Minecraft creates entries only
            // on add actions, updates them in place and lists only flagged ones.
            class_640 info = new class_640(entry.profile(), false);
            info.method_2963(class_1934.method_8384(entry.gameMode()));
            info.method_2970(entry.latency());
            class_640 old = field_3693.put(entry.profile().id(), info);
            if (old != null) field_40489.remove(old);
            field_40489.add(info);
        }
    }

    void onPlayerRemove(class_7828 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        for (UUID id : packet.profileIds()) {
            class_640 old = field_3693.remove(id);
            if (old != null) field_40489.remove(old);
        }
    }

    /** An entity appears: a player the list knows becomes another player in the world, anything else a plain entity of its type. */
    public void onEntitySpawn(class_2604 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        class_638 world = client.field_1687;
        if (world == null) return;
        class_640 info = field_3693.get(packet.uuid());
        // A player the list lacks becomes a plain entity here; Minecraft drops such a spawn.
        class_1297 entity = packet.type() == class_1299.field_6097 && info != null ? new class_745(world, info.method_2966())
            : packet.type() == class_1299.field_6063 ? new class_1541(world) : new class_1297(packet.type(), world) { };
        entity.method_5838(packet.id());
        entity.method_5826(packet.uuid());
        entity.method_5808(packet.x(), packet.y(), packet.z(), packet.yaw(), packet.pitch());
        entity.method_18799(packet.velocity());
        entity.method_22862();
        world.entities().removeIf(e -> e.method_5628() == packet.id());
        world.method_53875(entity);
    }

    public void onEntityPosition(class_10264 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        class_1297 entity = client.field_1687 == null ? null : client.field_1687.method_8469(packet.id());
        if (entity == null) return;
        entity.method_22862();
        entity.method_5808(packet.x(), packet.y(), packet.z(), packet.yaw(), packet.pitch());
        entity.method_24830(packet.onGround());
    }

    public void onEntitiesRemoved(class_2716 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        if (client.field_1687 != null) client.field_1687.entities().removeIf(e -> e != client.field_1724 && packet.ids().contains(e.method_5628()));
    }

    /** What a living entity wears and holds. */
    public void onEquipment(class_2744 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        if (client.field_1687 != null && client.field_1687.method_8469(packet.id()) instanceof class_1309 living)
            for (var slot : packet.equipment()) living.method_5673(slot.first(), slot.second());
    }

    /** An effect on a living entity, in place of one of its kind. */
    void onEffect(class_2783 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        if (client.field_1687 == null || !(client.field_1687.method_8469(packet.id()) instanceof class_1309 living)) return;
        living.method_6026().removeIf(effect -> effect.method_5586().equals(packet.effect()));
        living.method_6026().add(new StatusEffectInstance(packet.effect(), packet.amplifier(), packet.duration()));
    }

    void onTeam(class_5900 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        if (client.field_1687 == null) return;
        class_269 board = client.field_1687.method_8428();
        class_268 team = board.method_1153(packet.team().name());
        // Teams are never removed and players never leave one here; Minecraft's packet modes also
        // do both.
        if (team == null) team = board.method_1171(packet.team().name());
        team.method_1138(packet.team().method_1144());
        if (packet.updatePlayers()) for (String holder : packet.team().method_1204()) board.method_1172(holder, team);
    }

    void onObjective(class_2751 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        if (client.field_1687 == null) return;
        class_269 board = client.field_1687.method_8428();
        class_266 old = board.method_1170(packet.objective().method_1113());
        if (old != null) board.method_1194(old);
        // An update recreates the objective here, losing its scores and display slot; Minecraft
        // only changes its display name.
        if (packet.mode() != 1)
            board.method_1168(packet.objective().method_1113(), class_274.field_1468, packet.objective().method_1114(), class_274.class_275.field_1472, false, null);
    }

    void onScore(class_2757 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        class_266 objective = client.field_1687 == null ? null : client.field_1687.method_8428().method_1170(packet.objective());
        if (objective != null) client.field_1687.method_8428().method_1180(class_9015.method_55422(packet.holder()), objective).method_55410(packet.score());
    }

    void onDisplay(class_2736 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        if (client.field_1687 == null) return;
        class_269 board = client.field_1687.method_8428();
        board.method_1158(packet.slot(), packet.objective() == null ? null : board.method_1170(packet.objective().method_1113()));
    }

    /** A slot of the player's inventory (0-8 the hotbar, 9-35 the rest) holds this stack now. */
    public void inventory(int slot, class_1799 stack) {
        if (client.field_1724 != null) client.field_1724.method_31548().method_5447(slot, stack);
    }

    /** An explosion pushed the player: the push is added to its motion. */
    void explosion(class_2664 packet) {
        class_746 player = client.field_1724;
        // Only the push is applied; Minecraft also plays the explosion sound and adds its
        // particle.
        if (player != null) player.method_18799(player.method_18798().method_1019(packet.knockback()));
    }

    /** A sound the server plays. */
    public void sound(class_1109 sound) { client.method_1483().method_4873(sound); }

    /** A game state change: rain starts or stops, rain and thunder strength. */
    public void gameState(class_2668 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        class_638 world = client.field_1687;
        if (world == null) return;
        // The strength jumps to its end value here; Minecraft sets the raining flag and lets the
        // strength change gradually.
        if (packet.method_11491() == class_2668.field_25646) world.method_8519(1);
        if (packet.method_11491() == class_2668.field_25647) world.method_8519(0);
        if (packet.method_11491() == class_2668.field_25652) world.method_8519(packet.method_11492());
        if (packet.method_11491() == class_2668.field_25653) world.method_8496(packet.method_11492());
    }

    /** The world's time from the server. */
    public void method_11079(class_2761 packet) {
        class_2600.method_11074(packet, this, PROCESSOR);
        if (client.field_1687 != null) client.field_1687.method_29089(packet.comp_3219(), packet.comp_3220(), packet.comp_3221());
    }
}
