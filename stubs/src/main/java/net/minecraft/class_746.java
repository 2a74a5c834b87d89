// Stand-in for the current Minecraft's net.minecraft.class_746 (intermediary name): the local player; its messages go to the HUD. It moves
// as the game's player does: the keys accelerate it, it jumps, falls and collides with the solid blocks of the world (full blocks) and
// climbs ladders; in a column the server has not sent it stands where it is, on no ground.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    /** How far the player is into a nether portal, 0..1 (its overlay's strength). */
    public float portal;
    private int jumpDelay;

    public class_746(class_638 world, GameProfile profile) { super(world, profile); }

    /** The local player's tick: the hotbar keys select a slot, the held attack key breaks blocks, it moves as the movement keys say (a
     * flying player stays where it is) and sends its move to the server. */
    @Override public void method_5773() {
        super.method_5773();
        class_310 mc = class_310.method_1551();
        GameOptions keys = mc.field_1690;
        // The game reads the hotbar and attack keys in the client's input handling, not in the
        // player's tick.
        for (int i = 0; i < 9; i++) while (keys.field_1852[i].method_1436()) method_31548().selected = i;
        if (mc.field_1761 != null) mc.field_1761.breakBlock(this, mc.field_1755 == null && mc.field_1729.down(0));
        double forward = (keys.field_1894.method_1434() ? 1 : 0) - (keys.field_1881.method_1434() ? 1 : 0);
        double side = (keys.field_1913.method_1434() ? 1 : 0) - (keys.field_1849.method_1434() ? 1 : 0);
        method_22862();
        if (!method_31549().field_7479) travel(forward * .98, side * .98, keys.field_1903.method_1434(),
            method_73183() instanceof class_638 world && world.method_2935().loaded(method_31476()));
        class_634 handler = mc.method_1562();
        // A move packet goes out every tick here; the game sends one only when position or look
        // changed, or after 20 ticks without one.
        if (handler != null) handler.method_52787(new class_2828(method_23317(), method_23318(), method_23321(), method_36454(), method_36455(), method_24828()));
    }

    /** One tick of the game's walking: the input speeds the player up (0.1 on the ground, 0.02 in the air), the jump key jumps from the
     * ground (0.42 up, again after 10 ticks), gravity pulls 0.08 a tick, blocks stop the move axis by axis, and friction (0.546 on the
     * ground) and drag (0.91 across, 0.98 down) slow it. On a ladder it falls at most 0.15 a tick and climbs 0.2 against a wall or jumping.
     * In a column not loaded it walks on no ground. */
    private void travel(double forward, double side, boolean jump, boolean loaded) {
        class_243 v = method_18798();
        double vx = v.field_1352, vy = loaded ? v.field_1351 : 0, vz = v.field_1350;
        boolean ground = method_24828() || !loaded;
        jumpDelay = jump ? Math.max(0, jumpDelay - 1) : 0;
        if (jump && ground && loaded && jumpDelay == 0) {
            vy = .42;
            jumpDelay = 10;
        }
        double length = Math.max(1, Math.hypot(forward, side)), speed = (ground ? .1 : .02) / length, yaw = Math.toRadians(method_36454());
        vx += (-Math.sin(yaw) * forward + Math.cos(yaw) * side) * speed;
        vz += (Math.cos(yaw) * forward + Math.sin(yaw) * side) * speed;
        boolean climbing = loaded && method_73183().method_8320(method_24515()).method_27852(class_2246.field_9983);
        if (climbing) {
            vx = Math.clamp(vx, -.15, .15);
            vz = Math.clamp(vz, -.15, .15);
            vy = Math.max(vy, -.15);
        }
        class_238 box = method_5829();
        double[] low = {box.field_1323, box.field_1322, box.field_1321}, high = {box.field_1320, box.field_1325, box.field_1324};
        double my = loaded ? clip(low, high, 1, vy) : 0, mx = clip(low, high, 0, vx), mz = clip(low, high, 2, vz);
        method_5814(method_23317() + mx, method_23318() + my, method_23321() + mz);
        method_24830(!loaded || vy < 0 && my != vy);
        if (climbing && (mx != vx || mz != vz || jump)) vy = .2;
        else if (my != vy) vy = 0;
        double slip = ground ? .546 : .91;
        // Ground friction is fixed at 0.546 here; the game takes 0.91 times the slipperiness of
        // the block below, so ice slows the player less.
        method_18800(mx != vx ? 0 : vx * slip, loaded ? (vy - .08) * .98 : 0, mz != vz ? 0 : vz * slip);
    }

    /** How far the box (its lower and upper corners) can move along the axis (0 x, 1 y, 2 z) before a solid block stops it; the box is
     * moved that far. Blocks it already overlaps don't stop it, as in the game. */
    private double clip(double[] low, double[] high, int axis, double move) {
        double[] from = low.clone(), to = high.clone();
        if (move > 0) to[axis] += move;
        else from[axis] += move;
        for (int x = (int) Math.floor(from[0]); x < Math.ceil(to[0]); x++)
            for (int y = (int) Math.floor(from[1]); y < Math.ceil(to[1]); y++)
                for (int z = (int) Math.floor(from[2]); z < Math.ceil(to[2]); z++) {
                    if (!method_73183().method_8320(new class_2338(x, y, z)).method_51366()) continue;
                    int at = axis == 0 ? x : axis == 1 ? y : z;
                    if (move > 0 && at >= high[axis] - 1e-7) move = Math.min(move, at - high[axis]);
                    else if (move < 0 && at + 1 <= low[axis] + 1e-7) move = Math.max(move, at + 1 - low[axis]);
                }
        low[axis] += move;
        high[axis] += move;
        return move;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        class_329 hud = class_310.method_1551().field_1705;
        if (overlay) hud.method_1758(message, false);
        else hud.method_1743().method_1812(message);
    }
}
