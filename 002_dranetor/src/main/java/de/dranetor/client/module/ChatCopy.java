package de.dranetor.client.module;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.module.general.ChatFilters;
import de.dranetor.client.module.general.ChatPosition;
import de.dranetor.client.setting.BoolSetting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ChatLine;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.MathHelper;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Mouse;

/**
 * Chat-Zeilen kopieren: Strg + Linksklick in der Zeile kopiert ihren Text in die
 * Zwischenablage.
 */
public final class ChatCopy extends Module {

    /** Hidden: the module switch lives in the on/off button, not the settings page. */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting COLORS = new BoolSetting("colors", "Mit Farbcodes kopieren", false);

    public ChatCopy() {
        super("chatcopy", "Chat kopieren",
                "Strg + Linksklick kopiert eine Chat-Zeile", Category.CHAT);
    }

    @Override public String icon() { return "hud"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(COLORS.desc("Mit §-Farbcodes kopieren"));
        SafeEvents.register(this);
    }

    /**
     * Acts only on a left-button press inside the chat screen with the modifier checked on the
     * next line. Releases and other buttons pass through untouched.
     */
    @SubscribeEvent
    public void onMouse(GuiScreenEvent.MouseInputEvent.Pre event) {
        if (!ON.on() || !(event.gui instanceof GuiChat)) return;
        if (Mouse.getEventButton() != 0 || !Mouse.getEventButtonState()
                || !GuiScreen.func_146271_m()) return;
        String text = lineAtMouse(COLORS.on());
        if (text == null) return; // no line found: let the click do its normal job
        GuiScreen.func_146275_d(text);

        Minecraft.func_71410_x().field_71456_v.func_110326_a(
                SignalText.nativeText("§g" + ClientExtras.tr(
                        "Chat-Zeile kopiert", "Chat line copied")), false);
        event.setCanceled(true); // the copy click is consumed
    }

    /** The chat line under the mouse, or null when the mouse points elsewhere. */
    public static String lineAtMouse(boolean colors) {
        Minecraft mc = Minecraft.func_71410_x();
        GuiNewChat chat = mc.field_71456_v.func_146158_b();
        try {
            // Each field is looked up under both of its names. Any failed lookup ends in the catch
            // below, so the click is not consumed.
            @SuppressWarnings("unchecked")
            List<ChatLine> drawn = (List<ChatLine>) ReflectionHelper
                    .findField(GuiNewChat.class, "field_146253_i", "drawnChatLines").get(chat);
            @SuppressWarnings("unchecked")
            List<ChatLine> lines = (List<ChatLine>) ReflectionHelper
                    .findField(GuiNewChat.class, "field_146252_h", "chatLines").get(chat);
            int scroll = ReflectionHelper.findField(GuiNewChat.class,
                    "field_146250_j", "scrollPos").getInt(chat);

            ScaledResolution sr = new ScaledResolution(mc);
            int sf = sr.func_78325_e();
            float scale = chat.func_146244_h();
            // Mouse position in chat coordinates, including the configured chat offset.
            int x = MathHelper.func_76141_d(
                    (Mouse.getX() / sf - ChatPosition.offsetX() - 3) / scale);
            // Mouse.getY counts from the bottom of the window, so y grows upward like the chat
            // stack, and y 0 lies on the lowest line.
            int y = MathHelper.func_76141_d(
                    (Mouse.getY() / sf + ChatPosition.offsetY() - 27) / scale);

            // Hidden local lines are not part of the scrollable stack on screen.
            drawn = ChatFilters.visible(drawn);
            // Only as many lines as the chat shows are hit-tested. A y beyond that stack, at line
            // height plus one per line, is outside.
            int count = Math.min(chat.func_146232_i(), drawn.size());
            if (x < 0 || y < 0 || x > MathHelper.func_76141_d(chat.func_146228_f() / scale)
                    || y >= mc.field_71466_p.field_78288_b * count + count) return null;

            // With font height 9 and scroll 0, y 20 gives index 2, the third line from the bottom.
            // Scroll shifts the index into older lines.
            int idx = y / mc.field_71466_p.field_78288_b + scroll;
            if (idx < 0 || idx >= drawn.size()) return null;
            ChatLine selected = drawn.get(idx);

            return messageOfLine(selected, lines, colors);
        } catch (Exception e) {
            BwLog.LOG.warn("Chat-Zeile konnte nicht gelesen werden", e);
            return null;
        }
    }

    /**
     * The whole message the selected visual line belongs to. Chat wraps long messages
     * over several {@code ChatLine} entries that share one id, so selecting a middle
     * line of a wrapped message returns the complete message, not just that fragment.
     */
    public static String messageOfLine(ChatLine selected,
            List<ChatLine> history, boolean colors) {
        // ChatFilters gets the first chance to supply the whole text. Only when it returns null is
        // the history searched by shared id, and the first match wins.
        String whole = ChatFilters.wholeText(selected.func_151461_a(), colors);
        if (whole != null) return whole;
        // Every line made before the chat's first tick has the count zero, so such a line yields its own text.
        if (selected.func_74540_b() == 0) {
            return colors
                    ? selected.func_151461_a().func_150254_d()
                    : EnumChatFormatting.func_110646_a(selected.func_151461_a().func_150260_c());
        }

        for (ChatLine line : history) {
            if (line.func_74540_b() == selected.func_74540_b()) {
                // With colors the § codes are kept, and without them they are removed.
                return colors
                        ? line.func_151461_a().func_150254_d()
                        : EnumChatFormatting.func_110646_a(line.func_151461_a().func_150260_c());
            }
        }
        return null;
    }

}
