// Stand-in for the current Minecraft's net.minecraft.class_266 (intermediary name): a scoreboard objective (name and display name).
package net.minecraft;

public class class_266 {
    private final String name;
    private final class_2561 displayName;

    class_266(String name, class_2561 displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String method_1113() { return name; }
    public class_2561 method_1114() { return displayName; }
}
