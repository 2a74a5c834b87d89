// Stand-in for the current Minecraft's net.minecraft.class_1928 (intermediary name): a world's game rules (values by rule).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class class_1928 {
    public static final Rule<Boolean> field_19389 = new Rule<>("rule_19389"), field_19390 = new Rule<>("rule_19390"),
        field_19396 = new Rule<>("rule_19396"), field_19409 = new Rule<>("rule_19409");
    private final Map<Rule<?>, Object> values = new HashMap<>();

    public class_1928(Object enabledFeatures) { }

    public <T> void method_76186(Rule<T> rule, T value, MinecraftServer server) { values.put(rule, value); }

    /** A game rule (callers never name the class). */
    public record Rule<T>(String name) { }
}
