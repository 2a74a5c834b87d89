/*
 * Lets the vanilla chat be placed anywhere by using an editor-only HUD box as its anchor. The box
 * takes its size from the chat's own width and height. onChat rewrites the chat overlay event's
 * position from that box and stores the result's offset from the default position in shiftX and
 * shiftY. The mouse handlers read those offsets to move the cursor back into the chat's unshifted
 * coordinates, so clicks and hover text on components still land on the right line. While the chat
 * screen is open, the tab height reported by ChatTabs is also taken off the position.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Mouse;

/**
 * Ziehbarer Chat: ein HUD-Element im HUD-Editor bestimmt die Position.
 * Breite und Höhe kommen aus den Minecraft-Chat-Einstellungen. Klickbare
 * Chat-Komponenten (Links etc.) folgen dem Verschieben mit.
 */
public final class ChatPosition extends Module {

    /**
     * Hidden toggle bound as the module's enabled state in init; both the HUD box and the
     * repositioning read it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    /**
     * Set by init and null before that, which is why onChat and debugMove check it.
     */
    private static ChatHud hud;
    /**
     * Offset of the last chat overlay event from the default position: x from the left edge, y
     * relative to scaled height minus 48. Only onChat writes it; the click and hover paths read
     * it.
     */
    private static int shiftX;
    private static int shiftY;

    public ChatPosition() {
        super("chatpos", "Chat verschieben",
                "Chat frei platzieren \u2013 im HUD-Editor ziehen", Category.CHAT);
    }

    @Override
    public String icon() {
        return "chat";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("howto", "So geht's", () -> Arrays.asList(
                "\u00a7fPause-Menü \u2192 \u00a7bHUD bearbeiten \u00a7f\u2192 den Kasten \u00a7b\"Chat\" \u00a7fziehen.",
                "\u00a77Breite und Höhe stellst du in den Minecraft-Chat-Einstellungen ein.",
                "\u00a77Links und Hover-Texte funktionieren auch an der neuen Stelle.")).boxed());
        hud = addHud(new ChatHud());
        SafeEvents.register(this);
    }

    /** Nur fürs Debugging: setzt eine feste Verschiebung oder die Standardposition. */
    public static void debugMove(boolean on) {
        // Does nothing until init has created the box; otherwise it applies fixed fractions 0.7
        // and 0.35 with zero offsets, or calls reset() to restore the defaults.
        if (hud != null) {
            if (on) {
                hud.fx = 0.7f;
                hud.fy = 0.35f;
                hud.ox = 0;
                hud.oy = 0;
            } else {
                hud.reset();
            }
        }
    }

    // ---- anchor ------------------------------------------------------------

    private static final class ChatHud extends HudElement {
        ChatHud() { super("chat", "Chat", 0.0f, 1.0f, 162, -118); }

        @Override public boolean shouldRender() { return false; } // der echte Chat zeichnet
        @Override public boolean isEditable() { return ON.on(); } // aus → nicht im Editor
        @Override public int width(boolean preview) { return chatW(); }
        @Override public int height(boolean preview) { return chatH(); }

        /**
         * Editor preview only: a translucent rounded box the size of the chat, with two sample
         * lines near its bottom edge.
         */
        @Override
        public void render(float x, float y, boolean preview) {
            int w = width(preview), h = height(preview);
            Render.rounded(x, y, w, h, 4f, 0x66000000);
            Render.text(Lang.tr("\u00A77<Spieler> \u00A7fHallo!", "\u00A77<Player> \u00A7fHello!"), x + 4, y + h - 22, 0xFFFFFFFF, true);
            Render.text("\u00A7bChat \u00A78\u2013 ziehen zum Verschieben", x + 4, y + h - 11, 0xFFFFFFFF, true);
        }
    }

    /**
     * Rounds (the width GuiNewChat derives from a game option, plus 4) times a second game option;
     * chatH scales its height value by the same option.
     */
    private static int chatW() {
        Minecraft mc = Minecraft.func_71410_x();
        return Math.round((GuiNewChat.func_146233_a(mc.field_71474_y.field_96692_F) + 4) * mc.field_71474_y.field_96691_E);
    }

    private static int chatH() {
        Minecraft mc = Minecraft.func_71410_x();
        return Math.round(GuiNewChat.func_146243_b(mc.field_71474_y.field_96693_G) * mc.field_71474_y.field_96691_E);
    }

    // ---- rendering -----------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onChat(RenderGameOverlayEvent.Chat e) {
        if (ON.on() && hud != null) {
            // Unterkante des Chats aus der oberen linken HUD-Ecke, nie tiefer als die Standardposition
            float[] p = hud.topLeft(e.resolution, false);
            e.posX = Math.round(p[0]);
            e.posY = Math.min(Math.round(p[1]) + chatH() - 20, e.resolution.func_78328_b() - 48);
        }
        if (Minecraft.func_71410_x().field_71462_r instanceof GuiChat
                && ChatTabs.reservedHeight() > 0) {
            // Mit Tabs-Leiste: die letzte Chatzeile sonst unter den Tabs
            e.posY -= ChatTabs.reservedHeight();
        }
        // Example: scaled height 240 gives a default y of 192. A box top at 100 with chat height
        // 90 yields min(170, 192) = 170, and 18 px of tabs lower that to 152, so shiftY becomes
        // -40; 0 means the chat sits at the default.
        shiftX = e.posX;
        shiftY = e.posY - (e.resolution.func_78328_b() - 48);
    }

    /** Verschiebung für Hover/Zeilentreffer, damit sie unter dem Mauszeiger stimmen. */
    public static int offsetX() { return shiftX; }
    public static int offsetY() { return shiftY; }

    /** Chat-Komponente unter der Maus MIT eigener Verschiebung (sonst klickst du ins Leere). */
    private static IChatComponent componentAtMouse() {
        Minecraft mc = Minecraft.func_71410_x();
        // LWJGL reports raw window pixels with Y growing upward, so the scaled offsets are
        // multiplied by the GUI scale. With scale 2 and shiftX 100 the lookup moves 200 px left,
        // and a negative shiftY lowers the Y lookup back to the unshifted chat.
        int sc = new ScaledResolution(mc).func_78325_e();
        return mc.field_71456_v.func_146158_b().func_146236_a(
                Mouse.getX() - shiftX * sc, Mouse.getY() + shiftY * sc);
    }

    // ---- click/hover fuer verschobenen Chat ----------------------------------

    private static boolean moved() {
        // True only while a shift is in effect and either this module or a tab strip is active;
        // otherwise the handlers below return without doing anything.
        return (ON.on() || ChatTabs.reservedHeight() > 0) && (shiftX != 0 || shiftY != 0);
    }

    /**
     * GuiScreen methods found once by either name candidate and cached in these fields for all
     * later events.
     */
    private static Method click;
    private static Method hover;

    @SubscribeEvent
    public void onMouse(GuiScreenEvent.MouseInputEvent.Pre e) {
        // Only a left-button press in the chat screen is handled.
        if (!(e.gui instanceof GuiChat) || !moved()
                || !Mouse.getEventButtonState() || Mouse.getEventButton() != 0) {
            return;
        }
        try {
            IChatComponent c = componentAtMouse();
            // Components whose style has a null func_150235_h are left to the game.
            if (c == null || c.func_150256_b().func_150235_h() == null) {
                return;
            }
            if (click == null) {
                click = ReflectionHelper.findMethod(GuiScreen.class, e.gui,
                        new String[]{"handleComponentClick", "func_175276_a"}, IChatComponent.class);
            }
            // The event is canceled only when the reflected handler returns true, so all other
            // clicks still reach the chat screen.
            if ((Boolean) click.invoke(e.gui, c)) {
                e.setCanceled(true);
            }
        } catch (Exception ex) {
            // Reflection fehlgeschlagen → Klicks laufen nur an der Originalposition
        }
    }

    @SubscribeEvent
    public void onDraw(GuiScreenEvent.DrawScreenEvent.Post e) {
        // Runs after the screen is drawn, passing the event's mouse position to the reflected
        // hover handler.
        if (!(e.gui instanceof GuiChat) || !moved()) {
            return;
        }
        try {
            IChatComponent c = componentAtMouse();
            if (c == null || c.func_150256_b().func_150210_i() == null) {
                return;
            }
            if (hover == null) {
                hover = ReflectionHelper.findMethod(GuiScreen.class, e.gui,
                        new String[]{"handleComponentHover", "func_175272_a"},
                        IChatComponent.class, int.class, int.class);
            }
            hover.invoke(e.gui, c, e.mouseX, e.mouseY);
        } catch (Exception ex) {
            // kein Tooltip an der neuen Position
        }
    }
}
