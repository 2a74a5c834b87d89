// Stand-in for the current Minecraft's net.minecraft.class_746 (intermediary name): the local player; its messages go to the HUD.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    /** How far the player is into a nether portal, 0..1 (its overlay's strength). */
    public float portal;
    public class_746(class_638 world, GameProfile profile) { super(world, profile); }

    /** The local player's tick: it walks as the movement keys say (a flying player stays where it is), stands where it is (there is no
     * terrain to fall onto here) and sends its move to the server. */
    @Override public void method_5773() {
        super.method_5773();
        GameOptions keys = class_310.method_1551().field_1690;
        double forward = (keys.field_1894.method_1434() ? 1 : 0) - (keys.field_1881.method_1434() ? 1 : 0);
        double side = (keys.field_1913.method_1434() ? 1 : 0) - (keys.field_1849.method_1434() ? 1 : 0);
        boolean flying = method_31549().field_7479;
        method_22862();
        method_24830(!flying);
        if (!flying && (forward != 0 || side != 0)) {
            double yaw = Math.toRadians(method_36454()), step = 0.2158 / Math.hypot(forward, side);
            method_5814(method_23317() + (-Math.sin(yaw) * forward + Math.cos(yaw) * side) * step, method_23318(),
                method_23321() + (Math.cos(yaw) * forward + Math.sin(yaw) * side) * step);
        }
        class_634 handler = class_310.method_1551().method_1562();
        if (handler != null) handler.method_52787(new class_2828(method_23317(), method_23318(), method_23321(), method_36454(), method_36455(), method_24828()));
    }

    public void method_7353(class_2561 message, boolean overlay) {
        class_329 hud = class_310.method_1551().field_1705;
        if (overlay) hud.method_1758(message, false);
        else hud.method_1743().method_1812(message);
    }
}
