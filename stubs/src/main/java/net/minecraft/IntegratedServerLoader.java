// Stand-in for the current Minecraft's integrated server loader (callers never name the class): no game server can be started here.
package net.minecraft;

import java.util.function.Function;

public class IntegratedServerLoader {
    /** Creating a world needs the game's server, which no stand-in runs: the client stays on the given screen. */
    public void method_41895(String worldName, class_1940 levelInfo, class_5285 generatorOptions, Function<class_5455, ?> dimensions, class_437 parent) {
        class_310.method_1551().method_1507(parent);
    }
}
