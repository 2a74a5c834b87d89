// Stand-in for the current Minecraft's camera render state (callers never name its class): camera position and orientation, plain.
package net.minecraft;

import org.joml.Quaternionf;

public class CameraRenderState {
    public class_243 field_63078;
    public Quaternionf field_63081 = new Quaternionf();
}
