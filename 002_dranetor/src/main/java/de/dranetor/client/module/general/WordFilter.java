/*
 * Hides chat lines from others that contain any configured word. onChat takes the plain text of
 * each incoming message, and when it contains ": " it checks only the part after the first ": "
 * against each word in turn. On the first match the line is either replaced with a grey
 * placeholder that keeps the sender part, or cancelled, depending on PLACEHOLDER.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.TextSetting;

import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Blendet Chatzeilen mit bestimmten Wörtern aus. */
public final class WordFilter extends Module {

  public WordFilter() {
    super("wordfilter", "Wort-Filter",
        "Blendet Chat-Nachrichten mit bestimmten Wörtern aus", Category.CHAT);
  }

  @Override public String icon() { return "hud"; }

  static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

  static final TextSetting WORDS =
      new TextSetting("words", "Wörter", "ez, l2p, trash").maxLength(300);

  static final BoolSetting PLACEHOLDER =
      new BoolSetting("placeholder", "Platzhalter statt ganz weg", true);

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    add(WORDS.desc("Mit Komma trennen. Groß-/Kleinschreibung egal."));
    add(PLACEHOLDER.desc("Zeigt '[ausgeblendet]' statt die Zeile zu entfernen"));
    SafeEvents.register(this);
  }

  @SubscribeEvent
  public void onChat(net.minecraftforge.client.event.ClientChatReceivedEvent e) {
    // Messages of type 2 and messages without a component pass through unchanged.
    if (!ON.on() || e.type == 2 || e.message == null) return;
    String msg =
        net.minecraft.util.EnumChatFormatting.func_110646_a(e.message.func_150260_c());
    int colon = msg.indexOf(": ");
    // Lines without ": " have no sender part to split off and are never filtered.
    if (colon < 0) return;
    String text = msg.substring(colon + 2).toLowerCase(java.util.Locale.ROOT);
    for (String w : GeneralExtras.list(WORDS)) {
      java.util.regex.Matcher m =
          java.util.regex.Pattern.compile("(^|\\W)" + java.util.regex.Pattern.quote(w) + "($|\\W)")
              .matcher(text);
      if (m.find()) {
        if (PLACEHOLDER.on())
          e.message =
              new net.minecraft.util.ChatComponentText(
                  "\u00a78" + msg.substring(0, colon) + ": [" + GeneralExtras.tr("ausgeblendet", "hidden") + "]");
        else e.setCanceled(true);
        // The first matching word decides; the remaining words are not checked.
        return;
      }
    }
  }
}
