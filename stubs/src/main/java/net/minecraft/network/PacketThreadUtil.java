// Stand-in for Minecraft 1.8.9's net.minecraft.network.PacketThreadUtil: a packet that arrives off the handler's thread is handed to
// that thread, which handles it there.
package net.minecraft.network;

import net.minecraft.util.IThreadListener;

public class PacketThreadUtil {
    public static <T extends INetHandler> void func_180031_a(final Packet<T> packet, final T handler, IThreadListener thread) {
        if (thread.func_152345_ab()) return;
        thread.func_152344_a(new Runnable() {
            @Override
            public void run() {
                packet.func_148833_a(handler);
            }
        });
        throw ThreadQuickExitException.field_179886_a;
    }
}
