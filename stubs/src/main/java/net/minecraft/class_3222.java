// Stand-in for the current Minecraft's net.minecraft.class_3222 (intermediary name): a player on the integrated server. Damage runs
// the Fabric server living-entity events; an attack deals the held sword's damage; a player with no client of its own (a bot) is moved
// by its motion, falling until it stands on a block; a teleport is sent to the player's client.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    /** The attack damage of the swords (wood, stone, iron, diamond); anything else hits as a hand does, 1. */
    private static final Map<class_1792, Float> SWORDS = Map.of(class_1802.field_8091, 4f, class_1802.field_8528, 5f, class_1802.field_8371, 6f, class_1802.field_8802, 7f);
    private final MinecraftServer server;
    private class_3218 world;
    private class_1934 gameMode = class_1934.field_9215;
    public class_3244 field_13987;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile, class_8791 options) {
        super(world, profile);
        this.server = server;
        this.world = world;
    }

    public class_3218 method_51469() { return world; }

    public boolean method_7336(class_1934 gameMode) {
        boolean changed = this.gameMode != gameMode;
        this.gameMode = gameMode;
        return changed;
    }

    public boolean method_48105(class_3218 world, double x, double y, double z, Set<?> flags, float yaw, float pitch, boolean resetCamera) {
        this.world = world;
        method_5808(x, y, z, yaw, pitch);
        if (field_13987 != null) field_13987.method_14364(class_10264.method_64558(this));
        return true;
    }

    public class_1297 method_61275(class_5454 target) {
        world = target.world();
        method_5814(target.position().field_1352, target.position().field_1351, target.position().field_1350);
        return this;
    }

    /** The move its client sent: the player stands there, on the ground when a block of this world is under its feet. */
    void moved(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
        method_24830(solidBelow(world, x, y, z));
    }

    /** The player's own tick: moved by its motion, gravity pulls it down until a block holds it. */
    public void method_14226() {
        class_243 v = method_18798();
        double vy = method_24828() && v.field_1351 <= 0 ? 0 : (v.field_1351 - .08) * .98;
        double x = method_23317() + v.field_1352, y = method_23318() + vy, z = method_23321() + v.field_1350;
        boolean ground = vy <= 0 && solidBelow(world, x, y, z);
        if (ground) { y = Math.floor(y - 1e-3) + 1; vy = 0; }
        method_5814(x, y, z);
        method_18800(v.field_1352 * .6, vy, v.field_1350 * .6);
        method_24830(ground);
    }

    @Override
    public void method_6043() { if (method_24828()) method_18800(method_18798().field_1352, .42, method_18798().field_1350); }

    /** An attack on an entity: the held sword's damage, as this player's attack. */
    @Override
    public void method_7324(class_1297 target) {
        super.method_7324(target);
        if (target instanceof class_3222 player) player.method_64397(world, world.method_48963().method_48802(this), SWORDS.getOrDefault(method_6047().method_7909(), 1f));
    }

    /** Takes damage (not in creative or spectator mode): a hit that would kill asks ALLOW_DEATH (false keeps the player at its last
     * health), then AFTER_DAMAGE runs. */
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (amount <= 0 || !method_5805() || gameMode != class_1934.field_9215) return false;
        float before = method_6032();
        if (before - amount <= 0 && !ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) return true;
        method_6033(before - amount);
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, Math.min(amount, before), false);
        return true;
    }

    /** An arrow's flight for one tick: it moves by its motion and hits the first player it passes, for 6 damage as its owner's arrow. */
    static void fly(class_3218 world, class_1665 arrow) {
        class_243 from = arrow.method_73189(), v = arrow.method_18798();
        for (class_3222 player : world.method_18456()) {
            if (player == arrow.owner() || !player.method_5805()) continue;
            for (int step = 0; step <= 8; step++) {
                double x = from.field_1352 + v.field_1352 * step / 8, y = from.field_1351 + v.field_1351 * step / 8, z = from.field_1350 + v.field_1350 * step / 8;
                if (Math.abs(x - player.method_23317()) < .5 && Math.abs(z - player.method_23321()) < .5 && y >= player.method_23318() && y <= player.method_23318() + 1.8) {
                    player.method_64397(world, new class_1282(class_5321.of("damage_type", "arrow"), arrow, arrow.owner()), 6);
                    arrow.method_31472();
                    return;
                }
            }
        }
        arrow.method_5814(from.field_1352 + v.field_1352, from.field_1351 + v.field_1351, from.field_1350 + v.field_1350);
        arrow.method_18800(v.field_1352 * .99, v.field_1351 * .99 - .05, v.field_1350 * .99);
        if (solidBelow(world, arrow.method_23317(), arrow.method_23318() + 1, arrow.method_23321()) || arrow.method_23318() < world.method_31607()) arrow.method_31472();
    }

    private static boolean solidBelow(class_1937 world, double x, double y, double z) {
        return world.method_8320(new class_2338((int) Math.floor(x), (int) Math.floor(y - 1e-3), (int) Math.floor(z))).method_51366();
    }
}
