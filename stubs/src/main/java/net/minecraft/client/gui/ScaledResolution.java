// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.ScaledResolution: the GUI size and scale factor worked out from the window size and the GUI scale setting.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    private final double scaledWidthD;
    private final double scaledHeightD;
    private final int scaledWidth;
    private final int scaledHeight;
    private final int scaleFactor;

    public ScaledResolution(Minecraft mc) {
        int width = mc.field_71443_c, height = mc.field_71440_d;
        int guiScale = mc.field_71474_y.field_74335_Z;
        if (guiScale == 0) guiScale = 1000;
        int factor = 1;
        while (factor < guiScale && width / (factor + 1) >= 320 && height / (factor + 1) >= 240) factor++;
        if (mc.func_152349_b() && factor % 2 != 0 && factor != 1) factor--;
        scaleFactor = factor;
        scaledWidthD = (double) width / factor;
        scaledHeightD = (double) height / factor;
        scaledWidth = (int) Math.ceil(scaledWidthD);
        scaledHeight = (int) Math.ceil(scaledHeightD);
    }

    public int func_78326_a() { return scaledWidth; }
    public int func_78328_b() { return scaledHeight; }
    public double func_78327_c() { return scaledWidthD; }
    public double func_78324_d() { return scaledHeightD; }
    public int func_78325_e() { return scaleFactor; }
}
