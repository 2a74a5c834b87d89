// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiScreen: a screen with its buttons, size and input handlers.
package net.minecraft.client.gui;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiScreen extends Gui {
    private static String clipboard = "";

    public Minecraft field_146297_k;
    protected RenderItem field_146296_j;
    public int field_146294_l;
    public int field_146295_m;
    protected List<GuiButton> field_146292_n = new ArrayList<>();
    protected FontRenderer field_146289_q;
    private GuiButton selectedButton;
    private int eventButton = -1;
    private long lastMouseEvent;

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        for (GuiButton button : field_146292_n) button.func_146112_a(field_146297_k, mouseX, mouseY);
    }

    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Minecraft also gives focus back to the game when no screen is left open; this stub only
        // closes the screen.
        if (keyCode == 1) field_146297_k.func_147108_a(null);
    }

    public static String func_146277_j() {
        try {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            if (data instanceof String) return (String) data;
        } catch (Exception | Error headless) {
            // When the clipboard cannot be read, Minecraft returns an empty string; this stub
            // returns the last text it was given.
            return clipboard;
        }
        return "";
    }

    public static void func_146275_d(String text) {
        if (text == null || text.isEmpty()) return;
        clipboard = text;
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        } catch (Exception | Error headless) {
            // no window system: the text stays in this game's own clipboard
        }
    }

    protected void func_146285_a(ItemStack stack, int x, int y) {
        func_146283_a(stack.func_82840_a(field_146297_k.field_71439_g, false), x, y);
    }

    protected void func_146283_a(List<String> lines, int x, int y) {
        drawHoveringText(lines, x, y, field_146289_q);
    }

    /** Forge: the tooltip's lines beside the mouse in the given font. */
    protected void drawHoveringText(List<String> lines, int x, int y, FontRenderer font) {
        // Only the lines are drawn here; Minecraft also draws the tooltip box and keeps it inside
        // the screen.
        for (int i = 0; i < lines.size(); i++)
            font.func_175063_a(lines.get(i), x + 12, y - 12 + i * 10, -1);
    }

    /** Does what clicking the chat text does: runs its command or opens its link or file. */
    protected boolean func_175276_a(IChatComponent component) {
        ClickEvent click = component == null ? null : component.func_150256_b().func_150235_h();
        if (click == null) return false;
        switch (click.func_150669_a()) {
            case RUN_COMMAND:
                func_175281_b(click.func_150668_b(), false);
                return true;
            // Minecraft accepts only some URL schemes and asks for confirmation when the chat link
            // prompt option is on; here the target opens directly.
            case OPEN_URL:
            case OPEN_FILE:
                try {
                    URI target = click.func_150669_a() == ClickEvent.Action.OPEN_URL ? new URI(click.func_150668_b()) : new File(click.func_150668_b()).toURI();
                    Desktop.getDesktop().browse(target);
                } catch (Exception | Error noDesktop) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /** Shows what hovering the chat text shows. */
    protected void func_175272_a(IChatComponent component, int x, int y) {
        HoverEvent hover = component == null ? null : component.func_150256_b().func_150210_i();
        // Only SHOW_TEXT is handled here; Minecraft also shows items, entities and achievements on
        // hover.
        if (hover != null && hover.func_150701_a() == HoverEvent.Action.SHOW_TEXT)
            func_146283_a(Arrays.asList(hover.func_150702_b().func_150254_d().split("\n")), x, y);
    }

    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (mouseButton != 0) return;
        for (GuiButton button : new ArrayList<>(field_146292_n)) {
            // Unlike Minecraft, no press sound plays, and no ActionPerformedEvent.Post follows the
            // action.
            if (button.func_146116_c(field_146297_k, mouseX, mouseY)) {
                GuiScreenEvent.ActionPerformedEvent.Pre event = new GuiScreenEvent.ActionPerformedEvent.Pre(this, button);
                if (MinecraftForge.EVENT_BUS.post(event)) break;
                selectedButton = event.button;
                func_146284_a(event.button);
            }
        }
    }

    protected void func_146286_b(int mouseX, int mouseY, int state) {
        if (selectedButton != null && state == 0) {
            selectedButton.func_146118_a(mouseX, mouseY);
            selectedButton = null;
        }
    }

    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) { }

    protected void func_146284_a(GuiButton button) throws IOException { }

    public void func_146280_a(Minecraft mc, int width, int height) {
        this.field_146297_k = mc;
        this.field_146296_j = mc.func_175599_af();
        this.field_146289_q = mc.field_71466_p;
        this.field_146294_l = width;
        this.field_146295_m = height;
        // Minecraft first posts InitGuiEvent.Pre and skips clearing the buttons and the init step
        // if that event is canceled; this stub posts only Post.
        this.field_146292_n.clear();
        func_73866_w_();
        MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.InitGuiEvent.Post(this, field_146292_n));
    }

    public void func_73866_w_() { }

    public void func_175273_b(Minecraft mc, int width, int height) {
        func_146280_a(mc, width, height);
    }

    /** Sends a typed chat line: a client command runs here, anything else goes out as the player's chat; addToChat keeps it in the history. */
    public void func_175281_b(String message, boolean addToChat) {
        if (addToChat) field_146297_k.field_71456_v.func_146158_b().func_146239_a(message);
        if (ClientCommandHandler.instance.executeCommand(field_146297_k.field_71439_g, message) != 0) return;
        if (field_146297_k.field_71439_g != null) field_146297_k.field_71439_g.func_71165_d(message);
    }

    /** Hands the pending mouse and keyboard events to this screen. */
    public void func_146269_k() throws IOException {
        while (Mouse.next()) {
            if (MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.MouseInputEvent.Pre(this))) continue;
            func_146274_d();
            if (this == field_146297_k.field_71462_r) MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.MouseInputEvent.Post(this));
        }
        while (Keyboard.next()) {
            if (MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.KeyboardInputEvent.Pre(this))) continue;
            func_146282_l();
            if (this == field_146297_k.field_71462_r) MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.KeyboardInputEvent.Post(this));
        }
    }

    public void func_146274_d() throws IOException {
        int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        int button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            eventButton = button;
            lastMouseEvent = System.currentTimeMillis();
            func_73864_a(x, y, button);
        } else if (button != -1) {
            eventButton = -1;
            func_146286_b(x, y, button);
        } else if (eventButton != -1 && lastMouseEvent > 0L) {
            func_146273_a(x, y, eventButton, System.currentTimeMillis() - lastMouseEvent);
        }
    }

    public void func_146282_l() throws IOException {
        if (Keyboard.getEventKeyState()) func_73869_a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
    }

    public void func_73876_c() { }

    public void func_146281_b() { }

    public void func_146276_q_() {
        // Nothing is drawn before the event; Minecraft first draws the dimmed world or the dirt
        // background.
        MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.BackgroundDrawnEvent(this));
    }

    public void func_146278_c(int tint) { }

    public boolean func_73868_f() { return true; }

    public static boolean func_146271_m() {
        // Minecraft checks the Command keys on macOS and the Control keys elsewhere; here any of
        // the four keys counts on every system.
        return Keyboard.isKeyDown(29) || Keyboard.isKeyDown(157) || Keyboard.isKeyDown(219) || Keyboard.isKeyDown(220);
    }

    public static boolean func_146272_n() { return Keyboard.isKeyDown(42) || Keyboard.isKeyDown(54); }

    /** Ctrl+V alone (no Shift, no Alt). */
    public static boolean func_175279_e(int keyCode) {
        return keyCode == 47 && func_146271_m() && !func_146272_n() && !Keyboard.isKeyDown(56) && !Keyboard.isKeyDown(184);
    }
}
