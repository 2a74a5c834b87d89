// Stand-in for the current Minecraft's net.minecraft.class_9127 (intermediary name): a network protocol, with its packet codec.
// The codec writes and reads back the packets a server of these stand-ins sends and a replay records: an id (the packet's place in
// the list below), then its fields.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

public record class_9127<T extends class_2547>(Codec<T> comp_2236) {
    /** Turns packets into bytes and back (callers never name the type). */
    public static final class Codec<T extends class_2547> {
        private record Format<P>(Class<P> type, BiConsumer<class_9129, P> writer, Function<class_9129, P> reader) { }

        private static final List<Format<?>> FORMATS = List.of(
            new Format<>(class_2678.class, (b, p) -> {
                b.writeInt(p.comp_88()); b.writeBoolean(p.hardcore());
                b.method_10804(p.dimensions().size()); for (class_5321<class_1937> key : p.dimensions()) key(b, key);
                b.method_10804(p.maxPlayers()); b.method_10804(p.viewDistance()); b.method_10804(p.simulationDistance());
                b.writeBoolean(p.reducedDebugInfo()); b.writeBoolean(p.showDeathScreen()); b.writeBoolean(p.doLimitedCrafting());
                class_8589 s = p.comp_1727();
                key(b, s.dimension()); b.writeLong(s.seed()); b.method_10804(s.comp_1556().ordinal()); b.method_10804(s.previousGameMode().ordinal());
                b.writeBoolean(s.debugWorld()); b.writeBoolean(s.flatWorld()); b.method_10804(s.portalCooldown()); b.method_10804(s.seaLevel());
                b.writeBoolean(p.enforcesSecureChat());
            }, b -> {
                int id = b.readInt(); boolean hardcore = b.readBoolean();
                Set<class_5321<class_1937>> dimensions = new LinkedHashSet<>();
                for (int i = b.method_10816(); i > 0; i--) dimensions.add(key(b));
                int max = b.method_10816(), view = b.method_10816(), simulation = b.method_10816();
                boolean reduced = b.readBoolean(), death = b.readBoolean(), crafting = b.readBoolean();
                class_8589 s = new class_8589(class_6880.of(new DimensionType()), key(b), b.readLong(), class_1934.values()[b.method_10816()],
                    class_1934.values()[b.method_10816()], b.readBoolean(), b.readBoolean(), Optional.empty(), b.method_10816(), b.method_10816());
                return new class_2678(id, hardcore, dimensions, max, view, simulation, reduced, death, crafting, s, b.readBoolean());
            }),
            new Format<>(class_2626.class, (b, p) -> { pos(b, p.method_11309()); state(b, p.method_11308()); },
                b -> new class_2626(pos(b), state(b))),
            new Format<>(class_2672.class, (b, p) -> {
                b.writeInt(p.chunk().pos().field_9181); b.writeInt(p.chunk().pos().field_9180);
                // Only the chunk's set blocks go out, with their positions; the game's chunk
                // packet carries whole sections, heightmaps, block entities and light.
                b.method_10804(p.chunk().blocks().size());
                p.chunk().blocks().forEach((at, state) -> { pos(b, at); state(b, state); });
            }, b -> {
                class_2818 chunk = new class_2818(null, new class_1923(b.readInt(), b.readInt()));
                for (int i = b.method_10816(); i > 0; i--) chunk.method_12010(pos(b), state(b), 0);
                return new class_2672(chunk, null, null, null);
            }),
            new Format<>(class_2604.class, (b, p) -> {
                b.method_10804(p.id()); uuid(b, p.uuid()); b.writeDouble(p.x()); b.writeDouble(p.y()); b.writeDouble(p.z());
                b.writeFloat(p.pitch()); b.writeFloat(p.yaw()); b.method_10814(p.type().toString()); b.method_10804(p.data());
                b.writeDouble(p.velocity().field_1352); b.writeDouble(p.velocity().field_1351); b.writeDouble(p.velocity().field_1350); b.writeDouble(p.headYaw());
            }, b -> {
                int id = b.method_10816(); UUID uuid = uuid(b); double x = b.readDouble(), y = b.readDouble(), z = b.readDouble();
                float pitch = b.readFloat(), yaw = b.readFloat(); String type = string(b); int data = b.method_10816();
                class_243 velocity = new class_243(b.readDouble(), b.readDouble(), b.readDouble());
                return new class_2604(id, uuid, x, y, z, pitch, yaw, type.equals(class_1299.field_6097.toString()) ? class_1299.field_6097 : new class_1299<>(type),
                    data, velocity, b.readDouble());
            }),
            new Format<>(class_2716.class, (b, p) -> { b.method_10804(p.ids().size()); for (int id : p.ids()) b.method_10804(id); }, b -> {
                List<Integer> ids = new ArrayList<>();
                for (int i = b.method_10816(); i > 0; i--) ids.add(b.method_10816());
                return new class_2716(ids);
            }),
            new Format<>(class_10264.class, (b, p) -> {
                b.method_10804(p.id()); b.writeDouble(p.x()); b.writeDouble(p.y()); b.writeDouble(p.z()); b.writeFloat(p.yaw()); b.writeFloat(p.pitch()); b.writeBoolean(p.onGround());
            }, b -> new class_10264(b.method_10816(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat(), b.readBoolean())),
            new Format<>(class_2703.class, (b, p) -> {
                b.method_10804(p.entries().size());
                for (class_2703.Entry e : p.entries()) { uuid(b, e.profile().id()); b.method_10814(e.profile().name()); b.method_10804(e.gameMode()); b.method_10804(e.latency()); }
            }, b -> {
                List<class_2703.Entry> entries = new ArrayList<>();
                for (int i = b.method_10816(); i > 0; i--) entries.add(new class_2703.Entry(new GameProfile(uuid(b), string(b)), b.method_10816(), b.method_10816()));
                return new class_2703(entries);
            }),
            new Format<>(class_7828.class, (b, p) -> { b.method_10804(p.profileIds().size()); for (UUID id : p.profileIds()) uuid(b, id); }, b -> {
                List<UUID> ids = new ArrayList<>();
                for (int i = b.method_10816(); i > 0; i--) ids.add(uuid(b));
                return new class_7828(ids);
            }),
            new Format<>(class_5900.class, (b, p) -> {
                // Texts travel as plain strings throughout this codec, so style, colour and
                // translation keys are lost; the game sends whole components.
                b.method_10814(p.team().name()); b.method_10814(p.team().method_1144().getString()); b.writeBoolean(p.updatePlayers());
                b.method_10804(p.team().method_1204().size()); for (String holder : p.team().method_1204()) b.method_10814(holder);
            }, b -> {
                class_268 team = new class_268(string(b));
                team.method_1138(class_2561.method_43470(string(b)));
                boolean players = b.readBoolean();
                for (int i = b.method_10816(); i > 0; i--) team.method_1204().add(string(b));
                return new class_5900(team, players);
            }),
            new Format<>(class_2751.class, (b, p) -> { b.method_10814(p.objective().method_1113()); b.method_10814(p.objective().method_1114().getString()); b.method_10804(p.mode()); },
                b -> new class_2751(new class_266(string(b), class_2561.method_43470(string(b))), b.method_10816())),
            new Format<>(class_2757.class, (b, p) -> {
                b.method_10814(p.holder()); b.method_10814(p.objective()); b.method_10804(p.score());
                b.writeBoolean(p.display().isPresent()); p.display().ifPresent(text -> b.method_10814(text.getString()));
            }, b -> {
                String holder = string(b), objective = string(b); int score = b.method_10816();
                return new class_2757(holder, objective, score, b.readBoolean() ? Optional.of(class_2561.method_43470(string(b))) : Optional.empty(), Optional.empty());
            }),
            new Format<>(class_2736.class, (b, p) -> { b.method_10804(p.slot().ordinal()); b.method_10814(p.objective() == null ? "" : p.objective().method_1113()); }, b -> {
                class_8646 slot = class_8646.values()[b.method_10816()]; String name = string(b);
                return new class_2736(slot, name.isEmpty() ? null : new class_266(name, class_2561.method_43470(name)));
            }),
            new Format<>(class_2744.class, (b, p) -> {
                b.method_10804(p.id()); b.method_10804(p.equipment().size());
                for (Pair<class_1304, class_1799> slot : p.equipment()) { b.method_10804(slot.first().ordinal()); class_1799.field_49268.encode(b, slot.second()); }
            }, b -> {
                int id = b.method_10816(); List<Pair<class_1304, class_1799>> gear = new ArrayList<>();
                for (int i = b.method_10816(); i > 0; i--) gear.add(Pair.of(class_1304.values()[b.method_10816()], class_1799.field_49268.decode(b)));
                return new class_2744(id, gear);
            }),
            new Format<>(class_4282.class, (b, p) -> { b.method_10804(p.x()); b.method_10804(p.z()); }, b -> new class_4282(b.method_10816(), b.method_10816())),
            new Format<>(class_8143.class, (b, p) -> { b.method_10804(p.comp_1267()); key(b, p.type()); b.writeInt(p.attacker()); b.writeInt(p.direct()); },
                b -> new class_8143(b.method_10816(), key(b), b.readInt(), b.readInt())),
            new Format<>(class_7439.class, (b, p) -> { b.method_10814(p.content().getString()); b.writeBoolean(p.overlay()); },
                b -> new class_7439(class_2561.method_43470(string(b)), b.readBoolean())),
            new Format<>(class_2783.class, (b, p) -> { b.method_10804(p.id()); b.method_10814(p.effect()); b.method_10804(p.amplifier()); b.writeInt(p.duration()); },
                b -> new class_2783(b.method_10816(), string(b), b.method_10816(), b.readInt())),
            new Format<>(class_2761.class, (b, p) -> { b.writeLong(p.comp_3219()); b.writeLong(p.comp_3220()); b.writeBoolean(p.comp_3221()); },
                b -> new class_2761(b.readLong(), b.readLong(), b.readBoolean())));

        private final Function<ByteBuf, ? extends ByteBuf> buffers;

        Codec(Function<ByteBuf, ? extends ByteBuf> buffers) { this.buffers = buffers; }

        @SuppressWarnings("unchecked")
        public void encode(ByteBuf buf, class_2596<?> packet) {
            class_9129 out = wrap(buf);
            for (int id = 0; id < FORMATS.size(); id++) if (FORMATS.get(id).type() == packet.getClass()) {
                // These ids follow FORMATS, so the bytes do not match the game's wire format for
                // any protocol.
                out.method_10804(id);
                ((Format<Object>) FORMATS.get(id)).writer().accept(out, packet);
                buf.writerIndex(out.writerIndex());
                return;
            }
            // The game's codec covers every packet of the protocol; here any type that is not
            // listed throws.
            throw new IllegalArgumentException("No format for the packet " + packet.getClass().getName());
        }

        @SuppressWarnings("unchecked")
        public class_2596<? super T> decode(ByteBuf buf) {
            class_9129 in = wrap(buf);
            int id = in.method_10816();
            if (id < 0 || id >= FORMATS.size()) throw new IllegalArgumentException("Unknown packet id " + id);
            class_2596<? super T> packet = (class_2596<? super T>) FORMATS.get(id).reader().apply(in);
            buf.readerIndex(in.readerIndex());
            return packet;
        }

        private class_9129 wrap(ByteBuf buf) { return buffers.apply(buf) instanceof class_9129 wrapped ? wrapped : new class_9129(buf, null); }

        private static String string(class_2540 b) { return b.readCharSequence(b.method_10816(), StandardCharsets.UTF_8).toString(); }
        private static void uuid(class_2540 b, UUID id) { b.writeLong(id.getMostSignificantBits()); b.writeLong(id.getLeastSignificantBits()); }
        private static UUID uuid(class_2540 b) { return new UUID(b.readLong(), b.readLong()); }
        private static void pos(class_2540 b, class_2338 pos) { b.writeInt(pos.x()); b.writeInt(pos.y()); b.writeInt(pos.z()); }
        private static class_2338 pos(class_2540 b) { return new class_2338(b.readInt(), b.readInt(), b.readInt()); }

        private static <K> void key(class_2540 b, class_5321<K> key) { b.method_10814(key.registry().method_12832()); b.method_10814(key.method_29177().method_12832()); }
        private static <K> class_5321<K> key(class_2540 b) { return class_5321.of(string(b), string(b)); }

        /** A block state: its block (the place of its default state among all blocks), then each property's name and value. */
        private static void state(class_2540 b, class_2680 state) {
            // The game writes a block state as one number from its state table; here the block's
            // place and each property's name and value type go out.
            b.method_10804(class_2248.field_10651.indexOf(state.method_26204().method_9564()));
            b.method_10804(state.values().size());
            state.values().forEach((property, value) -> {
                b.method_10814(property.name());
                b.method_10814(value.getClass().getName());
                b.method_10814(value instanceof Enum<?> constant ? constant.name() : value.toString());
            });
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static class_2680 state(class_2540 b) {
            int block = b.method_10816();
            if (block < 0 || block >= class_2248.field_10651.size()) throw new IllegalArgumentException("Unknown block " + block);
            class_2680 state = class_2248.field_10651.get(block);
            for (int i = b.method_10816(); i > 0; i--) {
                Property property = new Property<>(string(b));
                String type = string(b), value = string(b);
                Object parsed = switch (type) {
                    case "java.lang.Boolean" -> Boolean.valueOf(value);
                    case "java.lang.Integer" -> Integer.valueOf(value);
                    default -> {
                        try {
                            Class<?> kind = Class.forName(type, false, Codec.class.getClassLoader());
                            if (!kind.isEnum() || !kind.getPackageName().equals("net.minecraft")) throw new IllegalArgumentException("Unknown property value " + type);
                            yield Enum.valueOf((Class) kind, value);
                        } catch (ClassNotFoundException e) {
                            throw new IllegalArgumentException("Unknown property value " + type, e);
                        }
                    }
                };
                state = state.method_11657(property, parsed);
            }
            return state;
        }
    }
}
