// Stand-in for the current Minecraft's damage source factory (callers never name the class): builds the sources callers use.
package net.minecraft;

public class DamageSources {
    private static final class_5321<Object> THORNS = class_5321.of("damage_type", "thorns");
    private static final class_5321<Object> GENERIC = class_5321.of("damage_type", "generic");

    public class_1282 method_48802(class_1657 attacker) { return new class_1282(class_8111.field_42320, attacker, attacker); }
    public class_1282 method_48818(class_1297 attacker) { return new class_1282(THORNS, attacker, attacker); }
    public class_1282 method_48827() { return new class_1282(GENERIC, null, null); }
}
