// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiNewChat: the chat history and its visible lines; each added line goes to the printer.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.MathHelper;

public class GuiNewChat extends Gui {
    /** Receives the formatted text of each added chat line; null means silent. The start sets it. */
    public static Consumer<String> printer;

    private final Minecraft mc;
    private final List<String> field_146248_g = new ArrayList<>();
    private final List<ChatLine> field_146252_h = new ArrayList<>();
    private final List<ChatLine> field_146253_i = new ArrayList<>();
    private int field_146250_j;

    public GuiNewChat(Minecraft mc) {
        this.mc = mc;
    }

    /** Draws the visible lines as the game does, 2 px right and 20 px down from where the HUD places the chat, newest lowest. */
    public void func_146230_a(int updateCounter) {
        // Unlike Minecraft, the chat visibility and opacity options are ignored, and the drawn
        // lines get no background.
        boolean open = func_146241_e();
        int count = Math.min(func_146232_i(), field_146253_i.size() - field_146250_j);
        for (int i = 0; i < count; i++) {
            ChatLine line = field_146253_i.get(i + field_146250_j);
            if (open || updateCounter - line.func_74540_b() < 200)
                mc.field_71466_p.func_175063_a(line.func_151461_a().func_150254_d(), 2.0F, 20 - i * 9 - 8, 0xFFFFFF);
        }
    }

    public void func_146231_a() {
        field_146253_i.clear();
        field_146252_h.clear();
        field_146248_g.clear();
    }

    public void func_146227_a(IChatComponent component) {
        func_146234_a(component, 0);
    }

    public void func_146234_a(IChatComponent component, int chatLineId) {
        // Minecraft logs the unformatted text with a chat prefix; this stub instead hands the
        // formatted text to the printer.
        func_146237_a(component, chatLineId, mc.field_71456_v == null ? 0 : mc.field_71456_v.func_73834_c(), false);
        Consumer<String> out = printer;
        if (out != null) out.accept(component.func_150254_d());
    }

    /** Adds the line (cut to the chat's width) to the drawn lines and, unless displayOnly, to the history; each keeps 100. */
    private void func_146237_a(IChatComponent component, int chatLineId, int updateCounter, boolean displayOnly) {
        if (chatLineId != 0) deleteChatLine(chatLineId);
        int width = MathHelper.func_76141_d(func_146228_f() / func_146244_h());
        boolean open = func_146241_e();
        for (IChatComponent line : GuiUtilRenderComponents.func_178908_a(component, width, mc.field_71466_p)) {
            if (open && field_146250_j > 0) func_146229_b(1);
            field_146253_i.add(0, new ChatLine(updateCounter, line, chatLineId));
        }
        if (field_146253_i.size() > 100) field_146253_i.subList(100, field_146253_i.size()).clear();
        if (displayOnly) return;
        field_146252_h.add(0, new ChatLine(updateCounter, component, chatLineId));
        if (field_146252_h.size() > 100) field_146252_h.subList(100, field_146252_h.size()).clear();
    }

    public List<String> func_146238_c() { return field_146248_g; }

    public void func_146239_a(String message) {
        if (field_146248_g.isEmpty() || !field_146248_g.get(field_146248_g.size() - 1).equals(message))
            field_146248_g.add(message);
    }

    public void func_146240_d() {
        field_146250_j = 0;
    }

    public void func_146229_b(int amount) {
        field_146250_j += amount;
        int size = field_146253_i.size();
        if (field_146250_j > size - func_146232_i()) field_146250_j = size - func_146232_i();
        if (field_146250_j <= 0) field_146250_j = 0;
    }

    /** The chat component under the mouse, in window pixels; null if none. */
    public IChatComponent func_146236_a(int mouseX, int mouseY) {
        if (!func_146241_e()) return null;
        ScaledResolution res = new ScaledResolution(mc);
        int factor = res.func_78325_e();
        float scale = func_146244_h();
        int x = MathHelper.func_76141_d((mouseX / factor - 3) / scale);
        int y = MathHelper.func_76141_d((mouseY / factor - 27) / scale);
        if (x < 0 || y < 0) return null;
        int lines = Math.min(func_146232_i(), field_146253_i.size());
        if (x > MathHelper.func_76141_d(func_146228_f() / scale) || y >= 9 * lines + lines) return null;
        int index = y / 9 + field_146250_j;
        if (index < 0 || index >= field_146253_i.size()) return null;
        int left = 0;
        for (IChatComponent part : field_146253_i.get(index).func_151461_a()) {
            left += mc.field_71466_p.func_78256_a(part.func_150261_e());
            if (left > x) return part;
        }
        return null;
    }

    public boolean func_146241_e() {
        return mc.field_71462_r instanceof GuiChat;
    }

    private void deleteChatLine(int id) {
        for (Iterator<ChatLine> it = field_146253_i.iterator(); it.hasNext(); )
            if (it.next().func_74539_c() == id) it.remove();
        for (Iterator<ChatLine> it = field_146252_h.iterator(); it.hasNext(); )
            if (it.next().func_74539_c() == id) {
                it.remove();
                break;
            }
    }

    public int func_146228_f() { return func_146233_a(mc.field_71474_y.field_96692_F); }

    public float func_146244_h() { return mc.field_71474_y.field_96691_E; }

    public static int func_146233_a(float setting) {
        return MathHelper.func_76141_d(setting * 280.0F + 40.0F);
    }

    public static int func_146243_b(float setting) {
        return MathHelper.func_76141_d(setting * 160.0F + 20.0F);
    }

    /**
     * Minecraft uses the focused or the unfocused height depending on whether chat is open; this
     * stub reads the same setting either way.
     */
    public int func_146232_i() { return func_146243_b(mc.field_71474_y.field_96693_G) / 9; }
}
