// Stand-in for the current Minecraft's debug HUD (callers never name the class): shown or not (F3 toggles it); it draws nothing.
package net.minecraft;

public class DebugHud {
    private boolean shown;

    public boolean method_53536() { return shown; }
    /** F3 in the world: shown or hidden. */
    public void toggle() { shown = !shown; }
}
