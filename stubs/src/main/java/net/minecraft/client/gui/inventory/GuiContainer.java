// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.inventory.GuiContainer: a screen over a container's slots, centred by its size.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;

public class GuiContainer extends GuiScreen {
    protected int field_146999_f = 176;
    protected int field_147000_g = 166;
    public Container field_147002_h;
    protected int field_147003_i;
    protected int field_147009_r;
    private Slot field_147006_u;

    public GuiContainer(Container container) {
        this.field_147002_h = container;
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        field_147003_i = (field_146294_l - field_146999_f) / 2;
        field_147009_r = (field_146295_m - field_147000_g) / 2;
    }

    /** The screen with the slot under the mouse found; with nothing held on the cursor, that slot's item shows its tooltip. */
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        field_147006_u = null;
        for (Slot slot : field_147002_h.field_75151_b) {
            int x = mouseX - field_147003_i, y = mouseY - field_147009_r;
            if (x >= slot.field_75223_e - 1 && x < slot.field_75223_e + 17 && y >= slot.field_75221_f - 1 && y < slot.field_75221_f + 17) field_147006_u = slot;
        }
        // Minecraft's GuiContainer is abstract and draws a background, the slots, their items and
        // the held stack; none of them is drawn here. No click or key handling is added to the
        // screen's own.
        super.func_73863_a(mouseX, mouseY, partialTicks);
        if (field_146297_k.field_71439_g.field_71071_by.func_70445_o() == null && field_147006_u != null && field_147006_u.func_75216_d())
            func_146285_a(field_147006_u.func_75211_c(), mouseX, mouseY);
    }

    @Override
    public boolean func_73868_f() { return false; }
}
