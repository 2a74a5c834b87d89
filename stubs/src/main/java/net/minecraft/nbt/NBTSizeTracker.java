// Stand-in for Minecraft 1.8.9's net.minecraft.nbt.NBTSizeTracker: caps how many bytes an NBT read may take.
package net.minecraft.nbt;

public class NBTSizeTracker {
    static final NBTSizeTracker NONE = new NBTSizeTracker(Long.MAX_VALUE);
    private final long max;
    private long read;

    public NBTSizeTracker(long max) { this.max = max; }

    void read(long bytes) {
        // Callers here charge bytes, while Minecraft's readers charge bits, so a limit taken from
        // Minecraft allows eight times as much here.
        read += bytes;
        if (read > max) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + read + " bytes where max allowed: " + max);
    }
}
