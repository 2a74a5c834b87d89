// Stand-in for the current Minecraft's net.minecraft.class_5900 (intermediary name): the packet that adds, changes or removes a team.
package net.minecraft;

public record class_5900(class_268 team, boolean updatePlayers) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.onTeam(this); }

    public static class_5900 method_34172(class_268 team, boolean updatePlayers) { return new class_5900(team, updatePlayers); }
}
