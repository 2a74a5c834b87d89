// Stand-in for the current Minecraft's net.minecraft.class_4603 (intermediary name): the first-person screen overlays (mixin targets): the
// block the eyes are in, water, fire. Nothing reaches a screen; the water and fire overlays are printed as drawn.
package net.minecraft;

public final class class_4603 {
    private class_4603() { }

    /** The overlays of one frame, for the player's state: inside a block, under water, burning. */
    public static void method_23067(class_310 mc, class_4587 pose, class_4597 buffers) {
        class_746 player = mc.field_1724;
        // Any non-air block at the eyes counts; Minecraft needs one blocking vision and gives
        // spectators no water or fire overlay.
        if (!mc.field_1687.method_8320(class_2338.method_49637(player.method_23317(), player.method_23320(), player.method_23321())).method_26215()) method_23068(new class_1058(), pose, buffers);
        if (player.method_5799()) method_23069(mc, pose, buffers);
        if (player.method_5809()) method_23070(pose, buffers, new class_1058());
    }

    /** The block texture the eyes are in. */
    public static void method_23068(class_1058 sprite, class_4587 pose, class_4597 buffers) { }
    /** The water overlay. */
    public static void method_23069(class_310 mc, class_4587 pose, class_4597 buffers) { class_332.overlay("water"); }
    /** The fire overlay. */
    public static void method_23070(class_4587 pose, class_4597 buffers, class_1058 sprite) { class_332.overlay("fire"); }
}
