// Stand-in for the current Minecraft's net.minecraft.class_3222 (intermediary name): a player on the integrated server. Damage runs
// the Fabric server living-entity events.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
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
        return true;
    }

    public class_1297 method_61275(class_5454 target) {
        world = target.world();
        method_5814(target.position().field_1352, target.position().field_1351, target.position().field_1350);
        return this;
    }

    public void method_14226() { }

    /** Takes damage: a hit that would kill asks ALLOW_DEATH (false keeps the player at its last health), then AFTER_DAMAGE runs. */
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (amount <= 0 || !method_5805()) return false;
        float before = method_6032();
        if (before - amount <= 0 && !ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) return true;
        method_6033(before - amount);
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, Math.min(amount, before), false);
        return true;
    }
}
