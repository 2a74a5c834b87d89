// Stand-in for Forge 1.8.9: net.minecraftforge.event.entity.player.PlayerUseItemEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.event.entity.player;

public class PlayerUseItemEvent {
    public static class Finish {
    }
}
