// Stand-in for the current Minecraft's limb animator (callers never name the class): how fast the limbs swing, plain.
package net.minecraft;

public class LimbAnimator {
    private float speed;

    /**
     * Sets speed outright; the game eases it toward the target by the multiplier.
     */
    public void method_48568(float speed, float multiplier, float step) { this.speed = speed; }
}
