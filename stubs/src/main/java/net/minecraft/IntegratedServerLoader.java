// Stand-in for the current Minecraft's integrated server loader (callers never name the class): creates a world on this machine.
package net.minecraft;

import java.util.function.Function;

public class IntegratedServerLoader {
    /** Creates a world: the integrated server for it starts, then the client joins it through a local connection, no screen open. */
    public void method_41895(String worldName, class_1940 levelInfo, class_5285 generatorOptions, Function<class_5455, ?> dimensions, class_437 parent) {
        // Generator options, dimensions and parent are never used here, unlike the game, which
        // builds the new world from them.
        class_310 mc = class_310.method_1551();
        class_1132 server = new class_1132(mc, worldName, levelInfo == null ? worldName : levelInfo.name());
        mc.startServer(server);
        class_634 handler = new class_634(mc, new class_2535(class_2598.field_11942), null);
        server.join(mc.method_53462(), handler, Math.max(2, (Integer) mc.field_1690.method_42503().method_41753()));
        mc.method_1507(null);
    }
}
