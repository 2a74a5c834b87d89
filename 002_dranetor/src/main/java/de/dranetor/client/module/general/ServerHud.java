/*
 * Receives JSON cooldown messages from the server on a custom channel and shows their remaining
 * times in a HUD. packet() copies the raw bytes and hands them to tick() through pending, along
 * with the world and connection current at arrival; pending keeps only the newest message. tick()
 * parses it with parse() and adopts the result only if the world and connection still match. It
 * clears everything when either changes or when both this module and MatchLeaveGuard are off.
 * lines() and competitive() then report data only for the world and connection it was received on.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;

/** Shows cooldown timers sent by the server on the ASCEND|HUD channel. */
public final class ServerHud extends Module {
    public static final String CHANNEL = "ASCEND|HUD";
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /**
     * end is an absolute time in milliseconds from System.nanoTime(), the same clock lines()
     * reads.
     */
    static final class Cooldown {
        final String id, name;
        final long end;

        Cooldown(String id, String name, long end) {
            this.id = id;
            this.name = name;
            this.end = end;
        }
    }

    /**
     * competitive is the server's flag as sent; competitive() additionally requires the message to
     * be recent.
     */
    static final class State {
        final boolean competitive;

        final List<Cooldown> cooldowns;

        State(boolean competitive, List<Cooldown> cooldowns) {
            this.competitive = competitive;
            this.cooldowns = cooldowns;
        }
    }

    /**
     * Replaced as a whole by tick() and clear(), never changed in place; the empty start state
     * shows nothing.
     */
    private static State state = new State(false, Collections.<Cooldown>emptyList());
    /**
     * Connection and world the current state was received on; lines() and competitive() compare
     * them by identity.
     */
    private static Object connection;
    private static Object world;
    /**
     * Millisecond time until which competitive() may report true, 120000 ms after the last
     * accepted message arrived.
     */
    private static long competitiveUntil;

    private static final class Payload {
        final Object handler, world;

        final String text;

        final long received;

        Payload(Object handler, Object world, String text) {
            this.handler = handler;
            this.world = world;
            this.text = text;
            // Stamped on arrival, so remaining times count from when the packet came in, not from
            // when tick() parsed it.
            received = System.nanoTime() / 1_000_000L;
        }
    }

    /**
     * Holds at most one unprocessed message; a newer packet before the next tick replaces the
     * older one.
     */
    private final AtomicReference<Payload> pending = new AtomicReference<>();

    public ServerHud() {
        super("servercooldowns", "Server-Cooldowns",
                "Vom Server gemeldete Abklingzeiten für Items und Fähigkeiten", Category.HUD);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        SafeEvents.register(this);
        // Registers this object's @SubscribeEvent methods for packets on CHANNEL.
        NetworkRegistry.INSTANCE.newEventDrivenChannel(CHANNEL).register(this);
        add(new InfoSetting("scope", "Server-Unterstützung",
                () -> Collections
                        .singletonList(Lang.tr("Der Server muss Ascends HUD-Protokoll unterstützen. Keine geschätzten Timer.",
                                "The server must support Ascend's HUD protocol. No estimated timers.")))
                        .boxed());
        addHud(new TextHud("servercooldowns", "Server-Cooldowns", 0.74f, 0.35f, ServerHud::lines,
                () -> Arrays.asList("Enderperle · 12.0 s", "Dash · 3.5 s"),
                () -> ON.on() && !lines().isEmpty() && !PovCapture.cleanVisuals(), () -> 0xFFF4F6FB,
                () -> true, () -> true));
    }

    /**
     * Accepts only JSON numbers that are whole and within min..max. For example, 1500 or 1500.0
     * pass, while 1500.5, -1 and the string "1500" fail.
     */
    static long integer(com.google.gson.JsonObject object, String key, long min, long max) {
        com.google.gson.JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException(key);
        }
        double value = element.getAsDouble();
        if (!Double.isFinite(value) || value != Math.floor(value) || value < min || value > max) {
            throw new IllegalArgumentException(key);
        }
        return (long) value;
    }

    /** Strict server contract; a malformed message is rejected as a whole. */
    static State parse(String text, long now) {
        // Limits in order: at most 8192 characters, version exactly 1, competitive a JSON boolean,
        // and cooldowns an array of at most 16 entries.
        if (text.length() > 8192) {
            throw new IllegalArgumentException("size");
        }
        // Broken JSON or a non-object root throws from Gson, which tick() catches like the
        // IllegalArgumentExceptions here.
        com.google.gson.JsonObject root = new com.google.gson.JsonParser().parse(text).getAsJsonObject();
        if (integer(root, "version", 1, 1) != 1) {
            throw new IllegalArgumentException("version");
        }
        com.google.gson.JsonElement c = root.get("competitive");
        if (c == null || !c.isJsonPrimitive() || !c.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("competitive");
        }
        // getAsJsonArray returns null only when the key is absent and throws if it holds something
        // other than an array.
        com.google.gson.JsonArray list = root.getAsJsonArray("cooldowns");
        if (list == null || list.size() > 16) {
            throw new IllegalArgumentException("timers");
        }
        List<Cooldown> out = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (com.google.gson.JsonElement e : list) {
            com.google.gson.JsonObject timer = e.getAsJsonObject();
            String id = string(timer, "id", 32), name = string(timer, "name", 48);
            // ids.add returns false on a repeated id, so a duplicate rejects the message, as does
            // any character outside letters, digits and _ . : -.
            if (!id.matches("[a-zA-Z0-9_.:-]+") || !ids.add(id)) {
                throw new IllegalArgumentException("id");
            }
            long ms = integer(timer, "remainingMs", 0, 3_600_000);
            // A timer with 0 ms is valid but not kept. For example, 1500 ms received at 10000 ms
            // becomes end 11500.
            if (ms > 0) {
                out.add(new Cooldown(id, name, now + ms));
            }
        }
        return new State(c.getAsBoolean(), Collections.unmodifiableList(out));
    }

    /**
     * Requires a non-blank JSON string of at most max characters, with no control characters and
     * no §. The length check counts surrounding spaces, but the returned value is trimmed.
     */
    private static String string(com.google.gson.JsonObject object, String key, int max) {
        com.google.gson.JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(key);
        }
        String value = element.getAsString();
        if (value.trim().isEmpty() || value.length() > max) {
            throw new IllegalArgumentException(key);
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i)) || value.charAt(i) == '§') {
                throw new IllegalArgumentException(key);
            }
        }
        return value.trim();
    }

    @SubscribeEvent
    public void packet(FMLNetworkEvent.ClientCustomPacketEvent event) {
        // Packets are dropped while both this module and MatchLeaveGuard are off, so nothing from
        // that time appears later.
        if (!ON.on() && !MatchLeaveGuard.enabled()) {
            return;
        }
        ByteBuf buf = event.packet.payload();
        // Byte limit before copying; parse() applies the same number to characters after decoding.
        if (buf.readableBytes() > 8192) {
            return;
        }
        byte[] data = new byte[buf.readableBytes()];
        // Copies from readerIndex without moving the buffer's read position.
        buf.getBytes(buf.readerIndex(), data);
        // The world at arrival is stored so tick() can drop a message that belonged to a world
        // left in between.
        pending.set(new Payload(event.handler, Minecraft.func_71410_x().field_71441_e,
                new String(data, StandardCharsets.UTF_8)));
    }

    static void clear() {
        state = new State(false, Collections.<Cooldown>emptyList());
        world = null;
        connection = null;
        competitiveUntil = 0;
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        Payload p = pending.getAndSet(null);
        // Identity checks: any change of world or connection, such as switching servers, drops the
        // old timers before a new message is looked at.
        if (mc.field_71441_e != world || mc.func_147114_u() != connection
                || (!ON.on() && !MatchLeaveGuard.enabled())) {
            clear();
        }
        // The message must still match the current world and connection; otherwise it is
        // discarded, having already been taken from pending.
        if (p == null || mc.field_71441_e == null || p.world != mc.field_71441_e
                || p.handler != mc.func_147114_u() || (!ON.on() && !MatchLeaveGuard.enabled())) {
            return;
        }
        try {
            // A rejected message leaves the previous state with its world and connection
            // unchanged; only a parsed one replaces all four fields together.
            state = parse(p.text, p.received);
            connection = p.handler;
            world = p.world;
            competitiveUntil = p.received + 120_000;
        } catch (RuntimeException ignored) {
        }
    }

    static boolean competitive() {
        Minecraft mc = Minecraft.func_71410_x();
        // Needs all of these: the flag from the last message, the same world and connection, and a
        // message under 120 s old.
        return state.competitive && mc.field_71441_e == world && mc.func_147114_u() == connection
                && System.nanoTime() / 1_000_000L < competitiveUntil;
    }

    /** Remaining cooldowns, only for the world and connection they were received on. */
    static List<String> lines() {
        Minecraft mc = Minecraft.func_71410_x();
        // Returns empty for another world or connection, even before tick() has cleared the state.
        if (mc.field_71441_e != world || mc.func_147114_u() != connection) {
            return Collections.emptyList();
        }
        long now = System.nanoTime() / 1_000_000;
        List<String> lines = new ArrayList<>();
        for (Cooldown c : state.cooldowns) {
            // Expired timers are skipped here rather than removed, so state keeps them until the
            // next message or clear().
            if (c.end > now) {
                // Locale.ROOT keeps a decimal point; for example, 3500 ms left shows as the name
                // followed by · 3.5 s.
                lines.add(String.format(java.util.Locale.ROOT, "%s · %.1f s", c.name, (c.end - now) / 1000.0));
            }
        }
        return lines;
    }
}
