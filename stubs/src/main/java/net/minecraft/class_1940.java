// Stand-in for the current Minecraft's net.minecraft.class_1940 (intermediary name): the settings of a new world (plain data).
package net.minecraft;

public record class_1940(String name, class_1934 gameMode, boolean hardcore, class_1267 difficulty, boolean allowCommands,
                         class_1928 gameRules, class_7712 dataConfiguration) { }
