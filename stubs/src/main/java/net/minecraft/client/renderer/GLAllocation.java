// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.GLAllocation: display lists and direct buffers, no GL behind it.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Display-list ids come from a counter starting at 1, not from GL.
 */
public class GLAllocation {
    private static int lists;

    public static synchronized int func_74526_a(int count) {
        int first = lists + 1;
        lists += count;
        return first;
    }

    public static void func_178874_a(int list, int count) {}

    public static void func_74523_b(int list) {}

    public static FloatBuffer func_74529_h(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
