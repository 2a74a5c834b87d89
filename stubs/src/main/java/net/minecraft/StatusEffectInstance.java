// Stand-in for the current Minecraft's status effect instance (callers never name the class): an effect's key, level and remaining ticks
// (-1: endless), which count down with each tick of its entity until they end.
package net.minecraft;

public final class StatusEffectInstance {
    private final String key;
    private final int amplifier;
    private int duration;

    public StatusEffectInstance(String key, int amplifier, int duration) {
        this.key = key;
        this.amplifier = amplifier;
        this.duration = duration;
    }

    public String method_5586() { return key; }
    public int method_5578() { return amplifier; }
    public int method_5584() { return duration; }

    /** One tick of the entity: a tick less to go, unless endless; false once it has ended. */
    boolean tick() {
        if (duration > 0) duration--;
        return duration != 0;
    }
}
