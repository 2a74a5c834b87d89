// Stand-in for the current Minecraft's debug HUD (callers never name the class): never shown.
package net.minecraft;

public class DebugHud {
    public boolean method_53536() { return false; }
}
