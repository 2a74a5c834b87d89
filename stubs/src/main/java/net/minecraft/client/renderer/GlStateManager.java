// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.GlStateManager: the GL state cache; the matrix calls go to GL11, the others do nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureUtil;
import org.lwjgl.opengl.GL11;

/**
 * Keeps no cached GL state, so each call acts or is skipped on its own, where the game skips calls
 * that would not change its cached state.
 */
public class GlStateManager {
    public static void func_179082_a(float a0, float a1, float a2, float a3) {}
    public static void func_179084_k() {}
    public static void func_179085_a(int a0) {}
    public static void func_179086_m(int a0) {}
    public static void func_179088_q() {}
    public static void func_179089_o() {}
    public static void func_179090_x() {}
    public static void func_179091_B() {}
    public static void func_179092_a(int a0, float a1) {}
    public static void func_179093_d(int a0) {}
    public static void func_179095_a(float a0) {}
    public static void func_179102_b(float a0) {}
    public static void func_179094_E() { GL11.glPushMatrix(); }
    public static void func_179096_D() { GL11.glLoadIdentity(); }
    public static void func_179097_i() {}
    public static void func_179098_w() {}
    public static void func_179101_C() {}
    public static void func_179103_j(int a0) {}
    public static void func_179104_a(int a0, int a1) {}
    public static void func_179106_n() {}
    public static void func_179109_b(float a0, float a1, float a2) { GL11.glTranslatef(a0, a1, a2); }
    public static void func_179112_b(int a0, int a1) {}
    public static void func_179113_r() {}
    /**
     * Rotation is empty here, though the game rotates the matrix with glRotatef, so camera and
     * model turns have no effect.
     */
    public static void func_179114_b(float a0, float a1, float a2, float a3) {}
    public static void func_179117_G() {}
    public static void func_179118_c() {}
    public static void func_179119_h() {}
    public static void func_179120_a(int a0, int a1, int a2, int a3) {}
    public static void func_179121_F() { GL11.glPopMatrix(); }
    public static void func_179122_b(int a0) {}
    public static void func_179126_j() {}
    public static void func_179128_n(int a0) { GL11.glMatrixMode(a0); }
    public static void func_179129_p() {}
    public static void func_179130_a(int a0, int a1, int a2, int a3, int a4, int a5) {}
    public static void func_179131_c(float a0, float a1, float a2, float a3) {}
    public static void func_179132_a(boolean a0) {}
    public static void func_179135_a(boolean a0, boolean a1, boolean a2, boolean a3) {}
    public static void func_179136_a(float a0, float a1) {}
    public static void func_179137_b(double a0, double a1, double a2) { GL11.glTranslated(a0, a1, a2); }
    public static void func_179138_g(int a0) {}
    public static void func_179139_a(double a0, double a1, double a2) { GL11.glScaled(a0, a1, a2); }
    public static void func_179140_f() {}
    public static void func_179141_d() {}
    public static void func_179142_g() {}
    public static void func_179143_c(int a0) {}
    public static void func_179144_i(int a0) {}
    public static void func_179145_e() {}
    public static void func_179147_l() {}
    public static void func_179148_o(int a0) {}
    public static void func_179150_h(int a0) {}
    public static void func_179152_a(float a0, float a1, float a2) { GL11.glScalef(a0, a1, a2); }
    public static int func_179146_y() { return TextureUtil.func_110996_a(); }
}
