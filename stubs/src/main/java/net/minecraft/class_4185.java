// Stand-in for the current Minecraft's net.minecraft.class_4185 (intermediary name): a button; a click, Enter or Space runs its press action.
package net.minecraft;

public class class_4185 extends class_339 {
    public static final NarrationSupplier field_40754 = textSupplier -> textSupplier;
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, NarrationSupplier narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public void method_25306(AbstractInput input) { onPress.onPress(this); }

    @Override protected void onClick(class_11909 click) { method_25306(click); }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!field_22763 || !field_22764 || !input.enterOrSpace()) return false;
        // No click sound here; Minecraft plays one before pressing.
        method_25306(input);
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) { method_75752(context, mouseX, mouseY, delta); }

    /** Draws the button's face: its label, centred. */
    protected void method_75752(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the label is drawn; Minecraft also draws the button's background sprite.
        context.method_27534(class_310.method_1551().field_1772, method_25369(), method_46426() + method_25368() / 2, method_46427() + (method_25364() - 8) / 2, 0xFFFFFFFF);
    }

    @FunctionalInterface
    public interface class_4241 { void onPress(class_4185 button); }

    /** How the button is read out to a screen reader (callers only pass the default). */
    @FunctionalInterface
    public interface NarrationSupplier { Object createNarrationMessage(Object textSupplier); }
}
