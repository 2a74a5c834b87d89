// Stand-in for the current Minecraft's net.minecraft.class_7975 (intermediary name): the world session's telemetry data (plain).
package net.minecraft;

import java.time.Duration;

public record class_7975(class_7965 type, boolean newWorld, Duration playTime, String minigameName) { }
