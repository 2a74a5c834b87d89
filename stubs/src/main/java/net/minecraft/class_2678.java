// Stand-in for the current Minecraft's net.minecraft.class_2678 (intermediary name): the packet that says joining a world (plain data).
package net.minecraft;

public record class_2678(int comp_88, boolean hardcore, java.util.Set<class_5321<class_1937>> dimensions, int maxPlayers, int viewDistance, int simulationDistance, boolean reducedDebugInfo, boolean showDeathScreen, boolean doLimitedCrafting, class_8589 comp_1727, boolean enforcesSecureChat) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.method_11120(this); }
}
