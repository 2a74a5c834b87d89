// Stand-in for the current Minecraft's net.minecraft.class_490 (intermediary name): the player's inventory screen. Its 176 x 166 panel sits
// in the middle: the main inventory (slots 9-35) in three rows from 84 px down, the hotbar (slots 0-8) at 142 px, 18 px apart from 8 px
// in. It draws each stack's count above 1, and the tooltip of the stack under the cursor (name and Fabric's tooltip lines).
package net.minecraft;

public class class_490 extends class_437 {
    private final class_1657 player;

    public class_490(class_1657 player) {
        super(class_2561.method_43471("container.inventory"));
        this.player = player;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Only counts and tooltips are drawn; Minecraft also draws the panel texture, item icons,
        // the player model and the armor, offhand and crafting slots.
        super.method_25394(context, mouseX, mouseY, delta);
        PlayerInventory inventory = player.method_31548();
        int left = (field_22789 - 176) / 2, top = (field_22790 - 166) / 2;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            int x = left + 8 + slot % 9 * 18, y = top + (slot < 9 ? 142 : 84 + (slot / 9 - 1) * 18);
            if (stack.method_7947() > 1) context.method_51433(field_22793, String.valueOf(stack.method_7947()), x + 17 - field_22793.method_1727(String.valueOf(stack.method_7947())), y + 9, -1, true);
            if (!stack.method_7960() && mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                int line = 0;
                for (class_2561 text : stack.method_7950(null, player, null)) context.method_51433(field_22793, text.getString(), mouseX + 12, mouseY - 12 + line++ * 10, -1, true);
            }
        }
    }
}
