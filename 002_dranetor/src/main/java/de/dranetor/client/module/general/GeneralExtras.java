/*
 * Static helpers shared by the general extra modules, with no state of their own. tr picks the
 * German or English text by the language setting. The two chat methods wrap a string into a
 * component and hand it to the local player only while one exists. link builds text that runs a
 * command when clicked, and list turns a comma-separated text setting into normalized entries.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.IChatComponent;

/** Gemeinsame Hilfen der allgemeinen Zusatzmodule: Sprache, Chat, Befehlslinks, Namenslisten. */
public final class GeneralExtras {
    private GeneralExtras() {
    }

    /**
     * Returns the second argument when Lang.english() is true, otherwise the first; both texts are
     * built before the choice.
     */
    static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /** Lokale Chatzeile; ohne Spieler wird sie verworfen. */
    static void chat(String message) {
        chat(SignalText.component(message));
    }

    static void chat(IChatComponent message) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(message);
    }

    /** Anklickbarer Text, der den Befehl ausführt. */
    static ChatComponentText link(String text, String command) {
        // The component gets a new ChatStyle carrying only a RUN_COMMAND ClickEvent, so clicking
        // runs the command as if typed.
        ChatComponentText link = SignalText.component(text);
        link.func_150255_a(new ChatStyle().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
        return link;
    }

    /** Kommagetrennte Einträge der Einstellung, gekürzt und klein geschrieben, ohne leere. */
    static List<String> list(TextSetting setting) {
        List<String> out = new ArrayList<>();
        String value = setting.get();
        // A null value gives an empty list. Duplicates are kept, so " Foo, ,BAR,foo" gives foo,
        // bar, foo.
        if (value == null) return out;
        for (String part : value.split(",")) {
            String entry = part.trim().toLowerCase(Locale.ROOT);
            if (!entry.isEmpty()) out.add(entry);
        }
        return out;
    }
}
