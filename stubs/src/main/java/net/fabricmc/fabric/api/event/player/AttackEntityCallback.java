// Stand-in for Fabric API's AttackEntityCallback: a player attacks an entity; the first result other than field_5811 (pass) wins.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_3966;

@FunctionalInterface
public interface AttackEntityCallback {
    Event<AttackEntityCallback> EVENT = EventFactory.createArrayBacked(AttackEntityCallback.class,
        callbacks -> (player, world, hand, entity, hit) -> {
            for (AttackEntityCallback c : callbacks) {
                class_1269 result = c.interact(player, world, hand, entity, hit);
                if (result != class_1269.field_5811) return result;
            }
            return class_1269.field_5811;
        });

    class_1269 interact(class_1657 player, class_1937 world, class_1268 hand, class_1297 entity, class_3966 hitResult);
}
