// Stand-in for the current Minecraft's net.minecraft.class_634 (intermediary name): the client's play connection handler. Joining
// (method_11120) sets up an empty world with the local player; game messages pass the Fabric message events into the chat HUD.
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
        world.method_53875(player);
        client.join(this, world, player);
    }

    /** Set by the start, as the server's player list says: a player in the tab list. */
    public void list(GameProfile profile) {
        class_640 entry = new class_640(profile, false);
        field_3693.put(profile.id(), entry);
        field_40489.add(entry);
    }

    public class_2535 method_48296() { return connection; }
    public class_5455.class_6890 method_29091() { return registries; }
    public Collection<class_640> method_2880() { return field_40489; }
    public class_640 method_2871(UUID id) { return field_3693.get(id); }

    public class_640 method_2874(String name) {
        for (class_640 entry : field_3693.values()) if (name.equals(entry.name())) return entry;
        return null;
    }

    /** Sends a command to the server: there is none here. */
    public void method_45730(String command) { }

    /** Forgets the world this handler set up. */
    public void method_47658() { }

    public void method_11136(class_2626 packet) {
        if (client.field_1687 != null) client.field_1687.method_8652(packet.method_11309(), packet.method_11308(), 3);
    }

    /** A game message: shown in the chat HUD (or the action bar) unless a Fabric callback stops it. */
    public void method_43596(class_7439 packet) {
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(packet.content(), packet.overlay())) return;
        if (packet.overlay()) client.field_1705.method_1758(packet.content(), false);
        else client.field_1705.method_1743().method_1812(packet.content());
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(packet.content(), packet.overlay());
    }

    public void method_34083(class_5904 packet) { client.field_1705.title(packet.comp_2281()); }
    public void method_49034(class_8143 packet) { }
}
