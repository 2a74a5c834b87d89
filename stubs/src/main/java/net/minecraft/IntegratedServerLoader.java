// Stand-in for the current Minecraft's integrated server loader (callers never name the class): no game server runs here.
package net.minecraft;

import java.util.function.Function;

public class IntegratedServerLoader {
    /** Creates a world: with no server behind it, the client joins an empty world at once, the player alone in the tab list. */
    public void method_41895(String worldName, class_1940 levelInfo, class_5285 generatorOptions, Function<class_5455, ?> dimensions, class_437 parent) {
        class_310 mc = class_310.method_1551();
        class_634 handler = new class_634(mc, new class_2535(class_2598.field_11942), null);
        handler.method_11120(null);
        handler.list(mc.method_53462());
        mc.method_1507(null);
    }
}
