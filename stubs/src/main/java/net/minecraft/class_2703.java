// Stand-in for the current Minecraft's net.minecraft.class_2703 (intermediary name): the packet that adds players to the player list
// (the profile, game mode and latency of each).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.List;

public record class_2703(List<Entry> entries) implements class_2596<class_2602> {
    public static class_2703 method_43886(List<? extends class_3222> players) {
        // Fixed game mode field_9215 and latency 0 here; the game takes each player's own.
        return new class_2703(players.stream().map(p -> new Entry(p.method_7334(), class_1934.field_9215.ordinal(), 0)).toList());
    }

    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.onPlayerList(this); }

    /** One player of the list. */
    public record Entry(GameProfile profile, int gameMode, int latency) { }
}
