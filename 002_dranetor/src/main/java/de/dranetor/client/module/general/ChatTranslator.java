/*
 * Translates one chat line when it is Alt-clicked in the chat screen. The line is sent to the
 * local AI through AiCoach and the answer is printed as a chat message. If the local AI is not
 * enabled, only a hint on where to turn it on is printed.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.ChatCopy;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Arrays;

import net.minecraft.client.gui.GuiChat;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * KI-Chat-Übersetzer: Alt+Klick auf eine Chat-Zeile → Übersetzung ins
 * Englische oder Deutsche, je nach Sprache. Läuft ausschließlich über die
 * lokale KI; ohne lokale KI gibt's nur den Hinweis.
 */
public final class ChatTranslator extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    public ChatTranslator() {
        super("translator", "KI-Chat-Übersetzer",
                "Alt + Klick auf eine Chat-Zeile übersetzt sie (lokale KI, kostenlos)", Category.CHAT);
    }

    @Override public String icon() { return "hud"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
                "§7Chat öffnen (T), Alt gedrückt halten und die Zeile anklicken.",
                "§8Braucht die lokale KI (Training → KI-Coach → Echte KI).")));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onMouse(GuiScreenEvent.MouseInputEvent.Pre e) {
        // Reacts only to a left-button press with either Alt key held while the chat screen is
        // open.
        if (!ON.on() || !(e.gui instanceof GuiChat) || Mouse.getEventButton() != 0
                || !Mouse.getEventButtonState()
                || !(Keyboard.isKeyDown(Keyboard.KEY_LMENU) || Keyboard.isKeyDown(Keyboard.KEY_RMENU))) {
            return;
        }
        String line = ChatCopy.lineAtMouse(false);
        // Clicks that hit no chat line pass through untouched; once a line is found, the click is
        // canceled so the game does not also act on it.
        if (line == null) {
            return;
        }
        e.setCanceled(true);
        if (!AiCoach.localAiEnabled()) {
            OriginalExtras.chat("§h" + OriginalExtras.tr(
                    "Übersetzen braucht die lokale KI: Menü → Training → KI-Coach → 'Echte KI'.",
                    "Translating needs the local AI: menu → Training → AI coach → 'Real AI'."));
            return;
        }
        // A placeholder line is printed before the request is made.
        OriginalExtras.chat("§d" + OriginalExtras.tr("[Übersetzung] …", "[Translation] …"));
        // The target language follows the client language: English when it is English, German
        // otherwise.
        String target = Lang.english() ? "English" : "German";
        // Line breaks in the answer become spaces so it fits one chat message; an error is printed
        // with a prefix instead.
        AiCoach.askOnce("Translate the following Minecraft chat message into " + target
                + ". Reply ONLY with the translation, nothing else:\n" + line,
                ans -> OriginalExtras.chat("§d[" + OriginalExtras.tr("Übersetzung", "Translation")
                        + "] §f" + ans.replace("\n", " ")),
                err -> OriginalExtras.chat("§h" + OriginalExtras.tr(
                        "Lokale KI nicht erreichbar: ", "Local AI not reachable: ") + err));
    }
}
