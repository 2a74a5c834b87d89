// Stand-in for the current Minecraft's net.minecraft.class_8589 (intermediary name): where and how the player spawns.
package net.minecraft;

import java.util.Optional;

public record class_8589(class_6880<DimensionType> dimensionType, class_5321<class_1937> dimension, long seed, class_1934 comp_1556,
                         class_1934 previousGameMode, boolean debugWorld, boolean flatWorld, Optional<Object> lastDeathLocation,
                         int portalCooldown, int seaLevel) { }
