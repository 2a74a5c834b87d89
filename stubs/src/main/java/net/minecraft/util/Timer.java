// Stand-in for Minecraft 1.8.9's net.minecraft.util.Timer: the game clock that turns wall time into ticks.
package net.minecraft.util;

public class Timer {
    private final float ticksPerSecond;
    private long lastSyncMillis = System.currentTimeMillis();
    public int field_74280_b;
    public float field_74281_c;
    public float field_74278_d = 1.0F;
    public float field_74279_e;

    public Timer(float ticksPerSecond) {
        this.ticksPerSecond = ticksPerSecond;
    }

    /**
     * Times by wall-clock milliseconds only, unlike Minecraft's Timer, which times with nanoTime
     * corrected for drift.
     */
    public void func_74275_a() {
        long now = System.currentTimeMillis();
        double seconds = Math.max(0L, Math.min(1000L, now - lastSyncMillis)) / 1000.0;
        lastSyncMillis = now;
        field_74279_e += (float) (seconds * field_74278_d * ticksPerSecond);
        field_74280_b = (int) field_74279_e;
        field_74279_e -= field_74280_b;
        if (field_74280_b > 10) field_74280_b = 10;
        field_74281_c = field_74279_e;
    }
}
