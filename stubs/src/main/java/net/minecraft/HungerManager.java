// Stand-in for the current Minecraft's hunger manager (callers never name the class): the food level.
package net.minecraft;

public class HungerManager {
    private int foodLevel = 20;

    public void method_7580(int foodLevel) { this.foodLevel = foodLevel; }
}
