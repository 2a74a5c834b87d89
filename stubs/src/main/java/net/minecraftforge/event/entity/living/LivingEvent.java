// Stand-in for Forge 1.8.9: net.minecraftforge.event.entity.living.LivingEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.event.entity.living;

public class LivingEvent {
    public static class LivingJumpEvent {
    }
}
