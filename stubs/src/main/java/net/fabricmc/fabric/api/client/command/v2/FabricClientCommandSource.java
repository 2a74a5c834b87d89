// Stand-in for Fabric API's FabricClientCommandSource: who runs a client command; feedback goes into the chat HUD.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

public interface FabricClientCommandSource {
    default class_310 getClient() { return class_310.method_1551(); }

    default class_746 getPlayer() { return getClient().field_1724; }

    default void sendFeedback(class_2561 message) { getClient().field_1705.method_1743().method_1812(message); }

    /**
     * Fabric API's source colours the error red instead of putting "Fehler: " in front.
     */
    default void sendError(class_2561 message) { getClient().field_1705.method_1743().method_1812(class_2561.method_43470("Fehler: ").method_10852(message)); }
}
