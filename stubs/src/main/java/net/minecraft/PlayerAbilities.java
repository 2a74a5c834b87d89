// Stand-in for the current Minecraft's player abilities (callers never name the class): whether the player flies.
package net.minecraft;

public class PlayerAbilities {
    public boolean field_7479;
}
