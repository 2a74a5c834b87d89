// Stand-in for the current Minecraft's net.minecraft.class_3417 (intermediary name): the game's sound events the callers name.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_14627 = class_3414.method_47908(class_2960.method_60655("minecraft", "entity.player.levelup"));
    public static final class_6880<class_3414> field_15015 = class_6880.of(class_3414.method_47908(class_2960.method_60655("minecraft", "ui.button.click")));

    private class_3417() { }
}
