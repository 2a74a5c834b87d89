// Stand-in for Forge 1.8.9: net.minecraftforge.event.world.ExplosionEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.event.world;

public class ExplosionEvent {
    public static class Detonate {
    }
}
