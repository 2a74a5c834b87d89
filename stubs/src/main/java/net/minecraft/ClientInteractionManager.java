// Stand-in for the current Minecraft's client interaction manager (callers never name the class): game mode and block breaking, plain.
package net.minecraft;

public class ClientInteractionManager {
    private class_1934 gameMode = class_1934.field_9215;

    public void method_2907(class_1934 gameMode) { this.gameMode = gameMode; }
    public class_1934 method_2920() { return gameMode; }
    /** Whether a block is being broken: never here. */
    public boolean method_2923() { return false; }
    /** How far breaking the current block got, 0..10. */
    public int method_51888() { return 0; }
}
