// Stand-in for the current Minecraft's net.minecraft.class_4587 (intermediary name): a stack of transforms (position and normal matrices).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<Entry> stack = new ArrayDeque<>();

    public class_4587() { stack.push(new Entry(new Matrix4f(), new Matrix3f())); }

    public void method_22903() { Entry top = stack.peek(); stack.push(new Entry(new Matrix4f(top.position), new Matrix3f(top.normal))); }
    public void method_22909() { stack.pop(); }
    public Entry method_23760() { return stack.peek(); }

    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); }
    public void method_46416(float x, float y, float z) { stack.peek().position.translate(x, y, z); }

    public void method_22905(float x, float y, float z) {
        Entry top = stack.peek();
        top.position.scale(x, y, z);
        // Even a uniform scale divides the normal here, so scale(2,2,2) halves it; Minecraft only
        // flips its signs then.
        if (x != 0 && y != 0 && z != 0) top.normal.scale(1 / x, 1 / y, 1 / z);
    }

    public void method_22907(Quaternionf rotation) {
        Entry top = stack.peek();
        top.position.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /** One level of the stack (callers never name the class). */
    public static final class Entry {
        final Matrix4f position;
        final Matrix3f normal;

        Entry(Matrix4f position, Matrix3f normal) { this.position = position; this.normal = normal; }

        public Matrix4f position() { return position; }
        public Matrix3f normal() { return normal; }
    }
}
