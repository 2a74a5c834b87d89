/*
 * Draws a row of clickable channel tabs above the chat input and, on Enter, sends plain messages
 * through the selected channel's command. Each of the four channels has a visibility toggle and a
 * command text. channel() picks the saved channel, or failing that the first usable one, and the
 * choice is saved by label. tabs() both draws and hit-tests the row depending on its clicked flag,
 * while send() decides whether Enter is taken over or left to the game. reservedHeight lets
 * ChatPosition lift the chat above the row.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.TextSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiTextField;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Klickbare Kanal-Tabs über der Chat-Eingabe. */
public final class ChatTabs extends Module {

    private static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    /**
     * Tab height; the row sits HEIGHT + 2 pixels above the input field.
     */
    private static final int HEIGHT = 16;
    /**
     * LABELS and DEFAULTS are parallel by index; index 0 is the all-chat channel that send()
     * treats specially.
     */
    private static final String[] LABELS = {"Allchat", "Party", "Guild", "Officers"};
    private static final String[] DEFAULTS = {"/ac", "/pc", "/gc", "/oc"};

    /**
     * Set in init so the static height queries can reach the settings; null before that.
     */
    private static ChatTabs instance;

    private final BoolSetting[] visible = new BoolSetting[LABELS.length];
    private final TextSetting[] commands = new TextSetting[LABELS.length];
    /**
     * Holds a label, not an index; if the label matches no available channel, channel() falls back
     * to another one.
     */
    private final TextSetting selectedChannel = (TextSetting) new TextSetting(
            "selectedChannel", "Chat-Kanal", "Allchat").hidden();

    public ChatTabs() {
        super("chattabs", "Chat-Tabs", "Kanalwahl über der Chatleiste", Category.CHAT);
    }

    @Override public String icon() { return "chat"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(selectedChannel);
        for (int i = 0; i < LABELS.length; i++) {
            // Only the first three channels are shown by default.
            visible[i] = new BoolSetting("show" + i, LABELS[i] + " anzeigen", i < 3);
            commands[i] = new TextSetting("command" + i, LABELS[i] + "-Befehl", DEFAULTS[i]).maxLength(24);
            add(visible[i]);
            add(commands[i]);
        }
        instance = this;
        SafeEvents.register(this);
    }

    static int reservedHeight() {
        // Adds the height ChatFilters reserves to this row's height.
        return channelHeight() + ChatFilters.reservedHeight();
    }

    static int channelHeight() {
        // Returns 18 only while the module is enabled, initialized and has a usable channel; 0
        // otherwise.
        return ON.on() && instance != null && instance.channel() >= 0 ? HEIGHT + 2 : 0;
    }

    private boolean available(int index) {
        // A command must be shown and be one word starting with '/': "/pc" passes, while "/",
        // "pc", "/p c" and "/p/c" fail.
        if (!visible[index].on()) return false;
        String command = commands[index].get().trim();
        if (command.length() < 2 || command.charAt(0) != '/') return false;
        for (int i = 1; i < command.length(); i++) {
            if (command.charAt(i) == '/' || Character.isWhitespace(command.charAt(i))) return false;
        }
        return true;
    }

    private int channel() {
        for (int i = 0; i < LABELS.length; i++) {
            // Example: if the saved channel is "Officers" but hidden, the first loop finds nothing
            // and the second returns 0 when Allchat is usable. A result of -1 means no tab is
            // drawn and Enter is never taken over.
            if (LABELS[i].equals(selectedChannel.get()) && available(i)) return i;
        }
        for (int i = 0; i < LABELS.length; i++) {
            if (available(i)) return i;
        }
        return -1;
    }

    private int prefix(String text) {
        // Matches the first word of the input against each trimmed command, ignoring case: "/PC
        // hello" gives end 3 and returns 1 for "/pc". Availability is not checked here; tabs()
        // does that.
        int end = text.indexOf(' ');
        if (end < 0) end = text.length();
        for (int i = 0; i < commands.length; i++) {
            String command = commands[i].get().trim();
            if (command.length() == end && text.regionMatches(true, 0, command, 0, end)) return i;
        }
        return -1;
    }

    @SubscribeEvent
    public void draw(GuiScreenEvent.DrawScreenEvent.Post event) {
        if (ON.on() && event.gui instanceof GuiChat) tabs((GuiChat) event.gui, event.mouseX, event.mouseY, false);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void click(GuiScreenEvent.MouseInputEvent.Pre event) {
        if (ON.on() && event.gui instanceof GuiChat && Mouse.getEventButton() == 0 && Mouse.getEventButtonState()) {
            Minecraft mc = Minecraft.func_71410_x();
            // Raw LWJGL event positions are in window pixels with Y counted from the bottom, so
            // both are scaled to screen units and Y is flipped. A 1920x1080 window shown at
            // 960x540 maps (400, 1000) to (200, 39).
            int x = Mouse.getEventX() * event.gui.field_146294_l / mc.field_71443_c;
            int y = event.gui.field_146295_m - Mouse.getEventY() * event.gui.field_146295_m / mc.field_71440_d - 1;
            if (tabs((GuiChat) event.gui, x, y, true)) event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void key(GuiScreenEvent.KeyboardInputEvent.Pre event) {
        if (ON.on() && event.gui instanceof GuiChat && Keyboard.getEventKeyState()) {
            int key = Keyboard.getEventKey();
            // Canceling stops the chat screen from also sending the text once send() has taken
            // over.
            if ((key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) && send((GuiChat) event.gui)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Returns true when Enter was handled here and false to let the game send the text unchanged.
     * The game keeps it when there is no field or channel, the message is empty, it is a typed
     * slash command, or it is all-chat on "/ac" outside Hypixel.
     */
    boolean send(GuiChat chat) {
        GuiTextField field = CommandSuggest.field(chat);
        int active = channel();
        if (field == null || active < 0) return false;
        String message = field.func_146179_b().trim();
        if (message.isEmpty() || message.startsWith("/")) return false;
        if (active == 0 && commands[0].get().trim().equalsIgnoreCase("/ac") && !ServerGuard.isHypixel()) {
            return false;
        }
        String command = commands[active].get().trim() + " " + message;
        // Over 100 characters the key is still consumed, so the chat stays open with the text
        // intact. For example, "/pc " plus a 98-character message is 102, and the toast asks to
        // remove 2.
        if (command.length() > 100) {
            ToastHud.notice(Lang.tr(
                    "Nachricht zu lang für diesen Kanal. Bitte um ",
                    "Message too long for this channel. Please remove ")
                    + (command.length() - 100)
                    + Lang.tr(" Zeichen kürzen.", " characters."), 0xFFB3BFD1);
            return true;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // The plain message, not the command, is recorded via func_146239_a; then the command is
        // sent and the screen closed.
        mc.field_71456_v.func_146158_b().func_146239_a(message);
        chat.func_175281_b(command, false);
        mc.func_147108_a(null);
        return true;
    }

    /**
     * Lays the tabs out left to right starting at the input field. When clicked is false it draws
     * them; when true it only hit-tests and returns true for a tab under the cursor.
     */
    boolean tabs(GuiChat chat, int mouseX, int mouseY, boolean clicked) {
        GuiTextField field = CommandSuggest.field(chat);
        int active = channel();
        if (field == null || active < 0) return false;
        FontRenderer font = Minecraft.func_71410_x().field_71466_p;
        String text = field.func_146179_b();
        int explicit = prefix(text);
        // A typed prefix of a usable channel, such as "/gc hi", highlights that tab instead of the
        // saved one.
        if (explicit >= 0 && available(explicit)) active = explicit;
        int x = field.field_146209_f;
        int y = field.field_146210_g - HEIGHT - 2;
        for (int i = 0; i < LABELS.length; i++) {
            if (!available(i)) continue;
            String label = i == 0 ? Lang.tr("Allchat", "All chat") : LABELS[i];
            int width = font.func_78256_a(label) + 16;
            // The row stops at the first tab that would pass the field's right edge; later tabs
            // are neither drawn nor clickable.
            if (x + width > field.field_146209_f + field.field_146218_h) return false;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + HEIGHT;
            if (clicked && hovered) {
                if (!LABELS[i].equals(selectedChannel.get())) {
                    selectedChannel.set(LABELS[i]);
                    ClientConfig.save();
                }
                // A click drops a typed channel prefix so only the message stays: "/pc hi" becomes
                // "hi" and "/pc" becomes empty. The field is refocused either way.
                if (explicit >= 0) {
                    int split = text.indexOf(' ');
                    field.func_146180_a(split < 0 ? "" : text.substring(split + 1));
                }
                field.func_146195_b(true);
                return true;
            }
            if (!clicked) {
                Theme.box(x, y, width, HEIGHT, 3f, hovered ? Theme.cardHover() : Theme.card());
                if (active == i) Render.rect(x + 2, y + HEIGHT - 2, width - 4, 2, Theme.accent());
                font.func_175063_a(label, x + 8, y + 3, active == i || hovered ? 0xFFF4F6FB : 0xFFB3BFD1);
            }
            x += width + 3;
        }
        return false;
    }
}
