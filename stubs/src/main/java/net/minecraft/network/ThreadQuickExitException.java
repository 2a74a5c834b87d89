// Stand-in for Minecraft 1.8.9's net.minecraft.network.ThreadQuickExitException: ends a packet's handling on the network thread once
// the packet is handed to the game thread.
package net.minecraft.network;

public final class ThreadQuickExitException extends RuntimeException {
    public static final ThreadQuickExitException field_179886_a = new ThreadQuickExitException();

    private ThreadQuickExitException() {
        setStackTrace(new StackTraceElement[0]);
    }
}
