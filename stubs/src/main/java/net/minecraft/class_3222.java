// Stand-in for the current Minecraft's net.minecraft.class_3222 (intermediary name): a player on the integrated server. Damage runs
// the Fabric server living-entity events; an attack deals the held sword's damage; a player with no client of its own (a bot) is moved
// by its motion, falling until it stands on a block; a teleport is sent to the player's client. What its client does with the held
// item arrives here: blocks placed and broken, a bow drawn and shot, ender pearls and wind charges thrown, TNT lit; explosions push.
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
        // The flags are ignored, so the coordinates and angles are always absolute here; in
        // Minecraft a flag makes that axis relative.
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
        // Horizontal motion keeps 0.6 of itself each tick, in the air too; Minecraft keeps 0.91 in
        // the air and about 0.546 on plain ground.
        method_18800(v.field_1352 * .6, vy, v.field_1350 * .6);
        method_24830(ground);
    }

    @Override
    public void method_6043() { if (method_24828()) method_18800(method_18798().field_1352, .42, method_18798().field_1350); }

    /** An attack on an entity: the held sword's damage, as this player's attack. */
    @Override
    public void method_7324(class_1297 target) {
        super.method_7324(target);
        // Only players take the hit here; in Minecraft other living entities are damaged too, and
        // the cooldown and critical hits scale the damage.
        if (target instanceof class_3222 player) player.method_64397(world, world.method_48963().method_48802(this), SWORDS.getOrDefault(method_6047().method_7909(), 1f));
    }

    /** Its client used the held stack on this face of the block at pos: a block item places its block beside that face where no player
     * stands, a water bucket pours water there, flint and steel lights TNT; false when it does none of these. */
    boolean useOn(class_2338 pos, class_2350 side) {
        class_1799 held = method_6047();
        class_2338 at = pos.method_10093(side);
        if (held.method_31574(class_1802.field_8884) && world.method_8320(pos).method_27852(class_2246.field_10375)) {
            world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            class_1541 tnt = new class_1541(world) {
                /** Its fuse burns 80 ticks, then it explodes. */
                @Override public void method_5773() {
                    super.method_5773();
                    if (field_6012 < 80) return;
                    burst(world, method_23317(), method_23318(), method_23321(), 4, 1);
                    method_31472();
                }
            };
            tnt.method_5814(pos.x() + .5, pos.y(), pos.z() + .5);
            return world.method_8649(tnt);
        }
        class_2248 block = held.method_7909() instanceof class_1747 item ? item.method_7711() : held.method_31574(class_1802.field_8705) ? class_2246.field_10382 : null;
        if (block == null || !world.method_8320(at).method_26215()) return false;
        // Only players block the placing here; Minecraft also refuses a place where other
        // colliding entities stand.
        if (block.method_9564().method_51366()) for (class_3222 player : world.method_18456()) {
            class_238 box = player.method_5829();
            if (box.field_1323 < at.x() + 1 && box.field_1320 > at.x() && box.field_1322 < at.y() + 1 && box.field_1325 > at.y() && box.field_1321 < at.z() + 1 && box.field_1324 > at.z()) return false;
        }
        world.method_8652(at, block.method_9564(), 3);
        // A water bucket stays full here, while survival Minecraft leaves an empty bucket behind.
        if (block != class_2246.field_10382) consume();
        return true;
    }

    /** Its client used the held item itself: a bow starts drawing, an ender pearl or a wind charge is thrown. */
    void useItem() {
        class_1799 held = method_6047();
        if (held.method_31574(class_1802.field_8102)) method_6019(class_1268.field_5808);
        else if (held.method_31574(class_1802.field_8634) || held.method_31574(class_1802.field_49098)) {
            world.method_8649(new Thrown(this, held.method_31574(class_1802.field_8634)));
            consume();
        }
    }

    /** Its client let the use key go: a drawn bow shoots an arrow from the eyes, the faster the further it was drawn (3 blocks a tick). */
    void release() {
        float power = class_1753.method_7722(method_6048());
        if (method_6030().method_31574(class_1802.field_8102) && power >= .1f) {
            class_1667 arrow = new class_1667(world, this, new class_1799(class_1802.field_8107), method_6030());
            arrow.method_5814(method_23317(), method_23320() - .1, method_23321());
            arrow.method_18799(look(power * 3));
            world.method_8649(arrow);
        }
        method_6021();
    }

    /** Its client broke the block. */
    void breakBlock(class_2338 pos) { world.method_8652(pos, class_2246.field_10124.method_9564(), 3); }

    /** One of the held stack is used up. */
    private void consume() {
        class_1799 held = method_6047();
        method_5673(class_1304.field_6173, held.method_7947() > 1 ? new class_1799(held.method_7909(), held.method_7947() - 1) : class_1799.field_8037);
    }

    /** Where it looks, as a vector of this length. */
    private class_243 look(double length) {
        double yaw = Math.toRadians(method_36454()), pitch = Math.toRadians(method_36455());
        return new class_243(-Math.sin(yaw) * Math.cos(pitch) * length, -Math.sin(pitch) * length, Math.cos(yaw) * Math.cos(pitch) * length);
    }

    /** An explosion's push (no damage, no blocks broken here): each player within twice its power of the centre is pushed away from it,
     * towards the eyes, the more the nearer (the game's knockback); a player's client gets it in the explosion packet. */
    static void burst(class_3218 world, double x, double y, double z, float power, double strength) {
        for (class_3222 player : world.method_18456()) {
            double near = 1 - Math.sqrt(player.method_73189().method_1025(new class_243(x, y, z))) / (2 * power);
            class_243 away = new class_243(player.method_23317() - x, player.method_23320() - y, player.method_23321() - z);
            if (near < 0 || away.method_1033() == 0) continue;
            double push = near * strength / away.method_1033();
            class_243 knockback = new class_243(away.field_1352 * push, away.field_1351 * push, away.field_1350 * push);
            player.method_18799(player.method_18798().method_1019(knockback));
            if (player.field_13987 != null) player.field_13987.method_14364(new class_2664(knockback));
        }
    }

    /** A thrown ender pearl or wind charge: it flies by its motion (1.5 blocks a tick at first; a pearl falls) until it meets a block,
     * where a pearl takes its thrower and a wind charge bursts. */
    private static final class Thrown extends class_1297 {
        private final class_3222 owner;
        private final boolean pearl;

        Thrown(class_3222 owner, boolean pearl) {
            super(new class_1299<>(pearl ? "ender_pearl" : "wind_charge"), owner.world);
            this.owner = owner;
            this.pearl = pearl;
            method_5814(owner.method_23317(), owner.method_23320() - .1, owner.method_23321());
            method_18799(owner.look(1.5));
        }

        @Override public void method_5773() {
            super.method_5773();
            class_243 v = method_18798();
            for (int step = 1; step <= 8; step++) {
                double x = method_23317() + v.field_1352 * step / 8, y = method_23318() + v.field_1351 * step / 8, z = method_23321() + v.field_1350 * step / 8;
                if (!owner.world.method_8320(class_2338.method_49637(x, y, z)).method_51366()) continue;
                x -= v.field_1352 / 8;
                y -= v.field_1351 / 8;
                z -= v.field_1350 / 8;
                // The thrower takes no damage here; in Minecraft a landing pearl deals it 5.
                if (pearl) owner.method_48105(owner.world, x, y, z, Set.of(), owner.method_36454(), owner.method_36455(), false);
                else burst(owner.world, x, y, z, 1.2f, 1.22);
                method_31472();
                return;
            }
            method_5814(method_23317() + v.field_1352, method_23318() + v.field_1351, method_23321() + v.field_1350);
            method_18800(v.field_1352 * .99, v.field_1351 * .99 - (pearl ? .03 : 0), v.field_1350 * .99);
            if (method_23318() < owner.world.method_31607()) method_31472();
        }
    }

    /** Takes damage (not in creative or spectator mode): a hit that would kill asks ALLOW_DEATH (false keeps the player at its last
     * health), then AFTER_DAMAGE runs. */
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        // Armour, resistance and invulnerability ticks lower nothing here; Minecraft applies all
        // three before health drops.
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
                    // The damage is always 6 here; Minecraft scales an arrow's damage with its
                    // speed.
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
