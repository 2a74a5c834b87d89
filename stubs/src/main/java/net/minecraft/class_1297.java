// Stand-in for the current Minecraft's net.minecraft.class_1297 (intermediary name): an entity (position, look, motion, flags), plain, no simulation.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final class_1937 world;
    private final class_1299<?> type;
    private final class_2945 dataTracker = new class_2945();
    private final List<class_1297> passengers = new ArrayList<>();
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yaw, pitch;
    private class_243 velocity = class_243.field_1353;
    private boolean onGround, sprinting, sneaking, invisible, noGravity, removed;
    private class_4050 pose = class_4050.field_18076;
    public double field_6038, field_5989;
    public double field_6017;
    public boolean field_5960;
    private int fireTicks;
    /** In water (set by the start). */
    public boolean inWater;
    public int field_6012;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public class_1937 method_73183() { return world; }
    public class_1299<?> method_5864() { return type; }
    public class_2945 method_5841() { return dataTracker; }
    public List<class_1297> method_5685() { return passengers; }
    public int method_5628() { return id; }
    public void method_5838(int id) { this.id = id; }
    public UUID method_5667() { return uuid; }
    public void method_5826(UUID uuid) { this.uuid = uuid; }
    public class_2561 method_5477() { return class_2561.method_43470(type.toString()); }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    /**
     * Eye height is fixed at 1.62 for every entity and pose, where the game takes it from the
     * entity's type and pose (lower while a player sneaks).
     */
    public float method_5751() { return 1.62f; }
    public double method_23320() { return y + method_5751(); }
    public class_243 method_73189() { return new class_243(x, y, z); }
    public class_243 method_33571() { return new class_243(x, method_23320(), z); }
    public class_2338 method_24515() { return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public class_1923 method_31476() { return new class_1923(Math.floorDiv((int) Math.floor(x), 16), Math.floorDiv((int) Math.floor(z), 16)); }
    /**
     * The box is always 0.6 wide and 1.8 high, where the game sizes it from the entity's type and
     * pose.
     */
    public class_238 method_5829() { return new class_238(x - .3, y, z - .3, x + .3, y + 1.8, z + .3); }
    public void method_5814(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
        method_22862();
    }

    /** The last position becomes the current one. */
    public void method_22862() { field_6038 = x; field_5989 = z; }

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = pitch; }
    public float method_5791() { return 0; }
    public void method_5847(float headYaw) { }
    public void method_5636(float bodyYaw) { }

    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 velocity) { this.velocity = velocity; }
    public void method_18800(double x, double y, double z) { velocity = new class_243(x, y, z); }

    public boolean method_24828() { return onGround; }
    public void method_24830(boolean onGround) { this.onGround = onGround; }
    public boolean method_5624() { return sprinting; }
    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }
    public boolean method_5715() { return sneaking; }
    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }
    public boolean method_5767() { return invisible; }
    public void method_5648(boolean invisible) { this.invisible = invisible; }
    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }
    public boolean method_5799() { return inWater; }
    /** Burning: set on fire for so many ticks. */
    public boolean method_5809() { return fireTicks > 0; }
    public void method_20803(int ticks) { fireTicks = ticks; }
    public class_4050 method_18376() { return pose; }
    public void method_18380(class_4050 pose) { this.pose = pose; }

    public boolean method_5805() { return !removed; }
    /** Removes the entity from the game. */
    public void method_31472() { removed = true; }
    /** A tick: one tick older, one tick less burning. */
    public void method_5773() {
        field_6012++;
        if (fireTicks > 0) fireTicks--;
    }

    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float method_5739(class_1297 other) { return (float) Math.sqrt(method_5858(other)); }
    /**
     * The player is ignored, whereas the game also lets spectators, and teammates whose team
     * allows it, see an invisible entity.
     */
    public boolean method_5756(class_1657 player) { return invisible; }

    /** The name the scoreboard knows the entity by. */
    protected String scoreboardName() { return uuid.toString(); }

    public class_268 method_5781() { return world == null ? null : world.method_8428().method_1164(scoreboardName()); }

    /** Why an entity leaves the world. */
    public enum class_5529 { field_26999 }

    public boolean method_5722(class_1297 other) { return method_5781() != null && method_5781() == other.method_5781(); }
}
