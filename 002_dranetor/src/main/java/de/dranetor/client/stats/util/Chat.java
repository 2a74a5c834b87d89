package de.dranetor.client.stats.util;

import de.dranetor.client.core.MainThread;
import de.dranetor.client.gui.SignalText;

import net.minecraft.client.Minecraft;
import net.minecraft.util.IChatComponent;

/** Client-side chat output helpers. All output goes through {@link MainThread} so other threads
 *  never touch the player object directly. */
public final class Chat {

    /** Gold "[Stats]" chat prefix, followed by a reset so subsequent text
     *  isn't tinted by the prefix's gold color. */
    public static final String PREFIX = "§6[Stats] §r";

    private Chat() {}

    /**
     * The message is dropped silently when mc.field_71439_g is null at the moment the task runs on
     * the main thread.
     */
    public static void send(String msg) {
        runOnMain(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component(msg));
        });
    }

    public static void sendComponent(IChatComponent component) {
        runOnMain(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(component);
        });
    }

    /**
     * Every chat write in this class goes through here, so the null checks above also run on the
     * main thread.
     */
    public static void runOnMain(Runnable r) { MainThread.run(r); }
}
