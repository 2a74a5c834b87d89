// Stand-in for the current Minecraft's net.minecraft.class_1282 (intermediary name): a damage source (type, direct source, attacker).
package net.minecraft;

public class class_1282 {
    private final class_5321<Object> type;
    private final class_1297 source;
    private final class_1297 attacker;

    public class_1282(class_5321<Object> type, class_1297 source, class_1297 attacker) {
        this.type = type;
        this.source = source;
        this.attacker = attacker;
    }

    /** The damage type (what the damage packet sends). */
    public class_5321<Object> type() { return type; }
    public class_1297 method_5526() { return source; }
    public class_1297 method_5529() { return attacker; }
    public boolean method_49708(class_5321<Object> type) { return this.type.equals(type); }
}
