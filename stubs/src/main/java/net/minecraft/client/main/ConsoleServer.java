// Part of the stand-in start for Minecraft 1.8.9 (see Main): the server's end of the joined connection. What the server sends
// are the console's lines (ServerLines); of the client's packets it answers the requests on the anticheat plug-in's channel, as
// a server with that plug-in does, with the project's own AcProtocol (the mod's class, found by name): a snapshot of the players it
// shows the client and of its checks' config, which the client's APPLY sets, echoing each request's id.
package net.minecraft.client.main;

import java.io.IOException;
import java.lang.reflect.Constructor;

import net.minecraft.client.Minecraft;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.INetHandlerPlayServer;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.network.play.client.C02PacketUseEntity;
import net.minecraft.network.play.client.C03PacketPlayer;
import net.minecraft.network.play.client.C07PacketPlayerDigging;
import net.minecraft.network.play.client.C08PacketPlayerBlockPlacement;
import net.minecraft.network.play.client.C09PacketHeldItemChange;
import net.minecraft.network.play.client.C17PacketCustomPayload;
import net.minecraft.network.play.server.S3FPacketCustomPayload;

final class ConsoleServer implements INetHandlerPlayServer {
    private static final String CHANNEL = "ASCEND|AC", PROTOCOL = "de.dranetor.anticheat.AcProtocol";
    private final Minecraft mc;
    private final NetworkManager server;
    /** The checks' config (an AcProtocol.Config) and its revision; alert messages for the player. */
    private Object config;
    private long revision = 1;
    private boolean alerts;

    ConsoleServer(Minecraft mc, NetworkManager server) {
        this.mc = mc;
        this.server = server;
    }

    /**
     * These client packets are dropped here, where a Minecraft server acts on chat, entity use,
     * movement, digging, placing and held-item changes.
     */
    @Override public void func_147354_a(C01PacketChatMessage packet) { }
    @Override public void func_147340_a(C02PacketUseEntity packet) { }
    @Override public void func_147347_a(C03PacketPlayer packet) { }
    @Override public void func_147345_a(C07PacketPlayerDigging packet) { }
    @Override public void func_147346_a(C08PacketPlayerBlockPlacement packet) { }
    @Override public void func_147355_a(C09PacketHeldItemChange packet) { }

    /**
     * A request of the anticheat panel: STATUS is answered as it is, ALERTS sets the player's alerts, APPLY the config when it
     * was made from the current revision (else CONFLICT). The player's rights are an operator's; the players it tracks are those
     * of its tab list, the ones with current data those shown in the client's world. A request the protocol can't read gets no
     * answer.
     */
    @Override
    public void func_147349_a(C17PacketCustomPayload packet) {
        // Other channels get no answer here; Minecraft's server handler also reads its own MC|
        // channels, such as book edits.
        if (!CHANNEL.equals(packet.func_149559_c())) return;
        byte[] bytes = new byte[packet.func_180760_b().readableBytes()];
        packet.func_180760_b().getBytes(packet.func_180760_b().readerIndex(), bytes);
        try {
            Class<?> protocol = Class.forName(PROTOCOL);
            Object request = protocol.getMethod("decodeRequest", byte[].class).invoke(null, (Object) bytes);
            String kind = field(request, "kind").toString(), result = "OK";
            if (config == null) config = Class.forName(PROTOCOL + "$Config").getConstructor(boolean.class, boolean.class, boolean.class,
                    double.class, double.class, int.class, int.class).newInstance(true, true, true, 8.0, 4.0, 1000, 1000);
            if (kind.equals("ALERTS")) alerts = (boolean) field(request, "alertsEnabled");
            else if (kind.equals("APPLY") && (long) field(request, "baseRevision") != revision) result = "CONFLICT";
            else if (kind.equals("APPLY")) {
                config = field(request, "config");
                revision++;
            }
            int tracked = mc.func_147114_u().func_175106_d().size(), observed = Math.min(tracked, mc.field_71441_e.field_73010_i.size());
            Object snapshot = null;
            for (Constructor<?> make : Class.forName(PROTOCOL + "$Snapshot").getConstructors())
                if (make.getParameterCount() == 12) snapshot = make.newInstance(field(request, "requestId"), constant("Result", result), revision,
                        "console", true, true, alerts, tracked, observed, constant("Observation", "ACTIVE"), config, field(request, "protocolVersion"));
            byte[] answer = (byte[]) protocol.getMethod("encodeSnapshot", snapshot.getClass()).invoke(null, snapshot);
            ServerLines.send(server, new S3FPacketCustomPayload(), b -> {
                b.func_180714_a(CHANNEL);
                b.writeBytes(answer);
            });
        } catch (ReflectiveOperationException | IOException unreadable) {
            // no answer
        }
    }

    private static Object field(Object of, String name) throws ReflectiveOperationException {
        return of.getClass().getField(name).get(of);
    }

    private static Object constant(String type, String name) throws ClassNotFoundException {
        for (Object value : Class.forName(PROTOCOL + "$" + type).getEnumConstants()) if (value.toString().equals(name)) return value;
        throw new ClassNotFoundException(type + "." + name);
    }
}
