// Stand-in for the current Minecraft's status effect instance (callers never name the class): an effect's key, level and remaining ticks.
package net.minecraft;

public record StatusEffectInstance(String method_5586, int method_5578, int method_5584) { }
