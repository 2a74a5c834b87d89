/*
 * Posts a clickable chat button that runs the last chosen round command, or "/client quickplay"
 * when lastPlay is null. It is offered when Bedwars.teams marks your team as eliminated, checked
 * every 20 ticks while ON, or when a chat line starts with "1st Killer -" or "Winner -". The shown
 * flag, cleared whenever mc.field_71441_e changes identity, limits the button to one per world.
 * The tick handler also opens the QuickPlay screen once openQuickPlay was called and no GuiChat is
 * open.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** „Nochmal spielen" nach Ausscheiden oder Rundenende — der Knopf für die nächste Runde. */
public final class PlayAgain extends Module {
  /**
   * Hidden enabled flag, tied to the module's enabled state through bindEnabled in init.
   */
  static final BoolSetting ON =
      (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

  /** Befehl der zuletzt gewählten Runde. */
  public static String lastPlay;

  /**
   * Set by offer and cleared only when the world object changes, so repeated triggers within one
   * world post nothing.
   */
  private boolean shown;
  private Object world;

  public PlayAgain() {
    super("playagain", "Nochmal spielen",
        "Knopf für die nächste Runde nach Ausscheiden oder Rundenende", Category.ALLGEMEIN);
  }

  @Override
  public String icon() {
    return "bolt";
  }

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    SafeEvents.register(this);
  }

  /** Schnellauswahl beim nächsten Tick öffnen, sobald kein Chat offen ist. */
  private static boolean openQuick;

  public static void openQuickPlay() {
    openQuick = true;
  }

  /**
   * Does nothing once shown or without mc.field_71439_g. Otherwise it builds "» [Play again]" with
   * a RUN_COMMAND click event, followed by the command or a choose-mode hint.
   */
  private void offer(Minecraft mc) {
    if (shown || mc.field_71439_g == null) {
      return;
    }
    shown = true;
    String cmd = lastPlay != null ? lastPlay : "/client quickplay";
    ChatComponentText c = SignalText.component("§8» ");
    ChatComponentText btn =
        SignalText.component("§g§l[" + ProPlayerModules.tr("Nochmal spielen", "Play again") + "]");
    btn.func_150255_a(new ChatStyle().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd)));
    c.func_150257_a(btn);
    c.func_150257_a(SignalText.component(lastPlay != null ? " §7" + lastPlay : " §7" + ProPlayerModules.tr("(Modus wählen)", "(choose mode)")));
    mc.field_71439_g.func_145747_a(c);
  }

  @SubscribeEvent
  public void onTick(TickEvent.ClientTickEvent e) {
    Minecraft mc = Minecraft.func_71410_x();
    if (e.phase != TickEvent.Phase.END || mc.field_71439_g == null) {
      return;
    }
    // The request stays pending while a GuiChat is open and is used up on the first tick without
    // one.
    if (openQuick && !(mc.field_71462_r instanceof GuiChat)) {
      openQuick = false;
      mc.func_147108_a(new QuickPlay.Screen());
    }
    if (mc.field_71441_e != world) {
      world = mc.field_71441_e;
      shown = false;
    }
    // Only the elimination check depends on ON and the 20-tick interval; the quick-play and
    // world-reset steps above run on every END tick.
    if (!ON.on() || mc.field_71439_g.field_70173_aa % 20 != 0) {
      return;
    }
    // Ausscheiden laut Teamstand.
    for (Bedwars.TeamStatus t : Bedwars.teams(mc).values()) {
      if (t.you && t.eliminated) {
        offer(mc);
      }
    }
  }

  @SubscribeEvent
  public void onChat(ClientChatReceivedEvent e) {
    if (!ON.on() || e.type == 2 || e.message == null) {
      return;
    }
    String m = EnumChatFormatting.func_110646_a(e.message.func_150260_c()).trim();
    // Lines containing ": " are ignored, so a player chat message with these words does not
    // trigger the button. offer runs through func_152344_a instead of inside the chat handler.
    if (!m.contains(": ")
        && (m.startsWith("1st Killer -") || m.startsWith("Winner -"))) {
      Minecraft.func_71410_x().func_152344_a(() -> offer(Minecraft.func_71410_x()));
    }
  }
}
