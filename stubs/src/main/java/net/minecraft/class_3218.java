// Stand-in for the current Minecraft's net.minecraft.class_3218 (intermediary name): the server's world of the integrated server, plain.
// What changes in it (blocks, entities coming and going, where they stand) is sent to its players, as the game's server does.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final Set<Long> generated = new HashSet<>();

    public class_3218(MinecraftServer server) {
        super(new class_269());
        this.server = server;
    }

    @Override public boolean method_8608() { return false; }
    @Override public MinecraftServer method_8503() { return server; }

    @Override
    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : entities()) if (entity instanceof class_3222 player) players.add(player);
        return players;
    }

    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (method_8320(pos).equals(state)) return false;
        super.method_8652(pos, state, flags);
        // Every block change goes to all players at once, with no range, unlike Minecraft, which
        // sends it only to players tracking that chunk.
        send(new class_2626(pos, state), null);
        return true;
    }

    public boolean method_8649(class_1297 entity) { entities().add(entity); send(spawn(entity), entity); return true; }
    public void method_18213(class_3222 player) { method_8649(player); }

    public void method_18770(class_3222 player, class_1297.class_5529 reason) {
        entities().remove(player);
        player.method_31472();
        send(new class_2716(List.of(player.method_5628())), player);
    }

    public void method_27910(int clearDuration, int rainDuration, boolean raining, boolean thundering) {
        // The durations are ignored here; Minecraft keeps them as the ticks left until the weather
        // changes.
        method_8519(raining ? 1 : 0);
        method_8496(thundering ? 1 : 0);
    }

    public void method_29199(long timeOfDay) { method_29089(method_75260(), timeOfDay, true); }

    /** One tick: each entity's own tick, then where each one stands goes to the players; entities that left are forgotten. */
    void tick() {
        method_29089(method_75260() + 1, method_8532() + 1, true);
        for (class_1297 entity : List.copyOf(entities())) {
            entity.method_5773();
            if (entity instanceof class_1665 arrow) class_3222.fly(this, arrow);
            if (!entity.method_5805() && !(entity instanceof class_3222)) {
                entities().remove(entity);
                send(new class_2716(List.of(entity.method_5628())), entity);
            } else send(class_10264.method_64558(entity), entity);
        }
    }

    /** The column of blocks at these chunk coordinates, as the server sends it. A column sent the first time is generated: the ground
     * that the game's generator gives a new world is here a plain floor of stone under y 0, the height the players join at. */
    class_2818 chunk(int x, int z) {
        if (generated.add((long) x << 32 | (z & 0xffffffffL)))
            for (int i = 0; i < 256; i++) super.method_8652(new class_2338(x * 16 + i % 16, -1, z * 16 + i / 16), class_2246.field_10340.method_9564(), 0);
        class_2818 chunk = new class_2818(this, new class_1923(x, z));
        forEachBlock((at, state) -> {
            if (Math.floorDiv(at.x(), 16) == x && Math.floorDiv(at.z(), 16) == z) chunk.method_12010(at, state, 0);
        });
        return chunk;
    }

    /** Sends a packet to every player in the world but the entity it is about (a player is not told of itself). */
    void send(class_2596<?> packet, class_1297 about) {
        for (class_3222 player : method_18456()) if (player != about && player.field_13987 != null) player.field_13987.method_14364(packet);
    }

    private static class_2604 spawn(class_1297 entity) {
        return new class_2604(entity.method_5628(), entity.method_5667(), entity.method_23317(), entity.method_23318(), entity.method_23321(),
                entity.method_36455(), entity.method_36454(), entity.method_5864(), 0, entity.method_18798(), entity.method_5791());
    }
}
