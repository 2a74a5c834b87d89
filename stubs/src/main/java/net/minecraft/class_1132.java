// Stand-in for the current Minecraft's net.minecraft.class_1132 (intermediary name): the integrated server, a plain one. It runs the
// world that the client creates on this machine: its blocks and entities, a tick per client tick (the entities' ticks, then the
// Fabric end-of-tick event) and the client's player joined through a local connection that hands each packet to the client's handler.
// The client's player moves itself; its moves, held hotbar slot, attacks and uses of the held item reach the server's player, whose
// inventory is shown to the client.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    private final class_310 client;
    private final String levelName;
    private class_3222 host;
    private class_634 handler;
    /** The inventory's stacks as the client was last shown them. */
    private final class_1799[] shown = new class_1799[36];
    private boolean stopped;
    private int ticks;

    public class_1132(class_310 client, String folderName, String levelName) {
        super(folderName);
        this.client = client;
        this.levelName = levelName;
    }

    @Override public SaveProperties method_27728() { return new SaveProperties(levelName); }

    /** The client's player joins: a server player for its profile (at the world's origin), the login and the chunks in its view distance, then the player list. */
    public void join(GameProfile profile, class_634 handler, int viewDistance) {
        class_3218 world = method_30002();
        this.handler = handler;
        host = new class_3222(this, world, profile, class_8791.method_53821());
        host.field_13987 = new class_3244(this, new ToClient(handler), host, class_8792.method_53824(profile, false));
        method_3760().add(host);
        world.method_18213(host);
        host.field_13987.method_14364(new class_2678(host.method_5628(), false, java.util.Set.of(), 8, viewDistance, viewDistance, false, true, false,
                new class_8589(null, null, 0L, class_1934.field_9215, class_1934.field_9215, false, false, java.util.Optional.empty(), 0, 63), false));
        for (int x = -viewDistance; x <= viewDistance; x++) for (int z = -viewDistance; z <= viewDistance; z++)
            host.field_13987.method_14364(new class_2672(world.chunk(x, z), null, null, null));
        host.field_13987.method_14364(class_2703.method_43886(world.method_18456()));
        host.field_13987.method_14364(new class_10264(host.method_5628(), host.method_23317(), host.method_23318(), host.method_23321(), 0, 0, false));
    }

    /** One server tick, run by the client's tick: the host's move as its client last sent it, the world's entities, every 20 ticks
     * the world's time to its players, the end-of-tick callbacks, then the host's inventory slots that changed go to the client. */
    public void tick() {
        if (stopped) return;
        class_746 self = client.field_1724;
        // The client's position is copied over each tick, where Minecraft has the client send move
        // packets.
        if (player() != null && self != null) host.moved(self.method_23317(), self.method_23318(), self.method_23321(), self.method_36454(), self.method_36455());
        method_30002().tick();
        if (++ticks % 20 == 0) method_30002().send(new class_2761(method_30002().method_75260(), method_30002().method_8532(), true), null);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        // Compared by identity, so a stack changed in place is not resent; Minecraft compares slot
        // contents, not objects.
        if (host != null) for (int i = 0; i < shown.length; i++) if (host.method_31548().method_5438(i) != shown[i])
            handler.inventory(i, (shown[i] = host.method_31548().method_5438(i)).method_7972());
    }

    /** The host, holding the hotbar slot its client holds (null before it joins or once it left): the client's actions reach it. */
    class_3222 player() {
        // The held slot is copied from the client's player, where Minecraft's client sends a
        // packet.
        if (host != null && client.field_1724 != null) host.method_31548().selected = client.field_1724.method_31548().selected;
        return stopped ? null : host;
    }

    /** The server stops: its players leave and nothing ticks any more. */
    public void stop() {
        // Nothing is saved, unlike Minecraft's integrated server.
        stopped = true;
        for (class_3222 player : method_30002().method_18456()) method_30002().method_18770(player, class_1297.class_5529.field_26999);
    }

    /** The local connection from the server to the client: every packet the server sends is handed to the client's handler. */
    private static final class ToClient extends class_2535 {
        private final class_634 handler;

        ToClient(class_634 handler) {
            super(class_2598.field_11941);
            this.handler = handler;
        }

        @Override @SuppressWarnings({"unchecked", "rawtypes"})
        public void method_10743(class_2596<?> packet) { if (method_10758()) ((class_2596) packet).method_65081(handler); }
    }
}
