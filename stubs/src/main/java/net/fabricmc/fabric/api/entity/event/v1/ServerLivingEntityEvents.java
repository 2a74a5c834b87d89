// Stand-in for Fabric API's ServerLivingEntityEvents: damage taken and deaths on the server (ALLOW_DEATH stops at the first false).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1282;
import net.minecraft.class_1309;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() { }

    public static final Event<AfterDamage> AFTER_DAMAGE = EventFactory.createArrayBacked(AfterDamage.class,
        callbacks -> (entity, source, base, taken, blocked) -> { for (AfterDamage c : callbacks) c.afterDamage(entity, source, base, taken, blocked); });
    public static final Event<AllowDeath> ALLOW_DEATH = EventFactory.createArrayBacked(AllowDeath.class,
        callbacks -> (entity, source, amount) -> {
            for (AllowDeath c : callbacks) if (!c.allowDeath(entity, source, amount)) return false;
            return true;
        });

    @FunctionalInterface
    public interface AfterDamage { void afterDamage(class_1309 entity, class_1282 source, float baseDamageTaken, float damageTaken, boolean blocked); }

    @FunctionalInterface
    public interface AllowDeath { boolean allowDeath(class_1309 entity, class_1282 source, float damageAmount); }
}
