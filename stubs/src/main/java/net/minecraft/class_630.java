// Stand-in for the current Minecraft's net.minecraft.class_630 (intermediary name): one part of a model with its rotation (radians).
package net.minecraft;

public class class_630 {
    public float field_3654, field_3675, field_3674;

    /** Moves the pose onto this part (its pivot and rotation). */
    public void method_22703(class_4587 pose) {
        // Minecraft translates to the pivot first; this does not.
        pose.method_22907(new org.joml.Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
    }
}
