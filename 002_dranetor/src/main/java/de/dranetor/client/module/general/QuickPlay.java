/*
 * A module that opens a menu of game-mode choices when its key is pressed, and sends the chosen
 * chat command. init binds the module's enabled state and registers the tick handler. At the end
 * of each client tick, the handler opens Screen once the module is on, the player is present, no
 * screen is open and the key fires. Screen makes one button per MODES row, using the row index as
 * the button id. A click closes the menu, records /play commands in PlayAgain.lastPlay and sends
 * the command through the player object.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.RoundButton;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/** Key-opened Bedwars menu that sends exactly one command per pick. */
public final class QuickPlay extends Module {
  public static final KeyBinding KEY =
      new KeyBinding("Schnellstart-Menü", Keyboard.KEY_P, "Ascend");
  /**
   * This hidden toggle defaults to true and is bound as the module's enabled state in init.
   */
  static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

  /**
   * Each row holds a label, translated through Lang.t, and then the command. The row index is the
   * button id, so reordering rows changes which command each button sends.
   */
  private static final String[][] MODES = {
      {"Solo", "/play bedwars_eight_one"},
      {"Doppel", "/play bedwars_eight_two"},
      {"3v3v3v3", "/play bedwars_four_three"},
      {"4v4v4v4", "/play bedwars_four_four"},
      {"4v4", "/play bedwars_two_four"},
      {"Bedwars-Lobby", "/lobby bedwars"},
      {"Zurück in die Runde", "/rejoin"}};

  public QuickPlay() {
    super("quickplay", "Schnellstart-Menü",
        "Taste P: Bedwars-Modus wählen und direkt beitreten", Category.ALLGEMEIN);
  }

  @Override
  public String icon() {
    return "bolt";
  }

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    add(new InfoSetting("how", "So geht's",
        () -> Arrays.asList("§7P drücken (änderbar in Minecrafts Steuerung).",
            "§8Schickt genau einen /play-Befehl – wie wenn du ihn selbst tippst.")));
    // Registration is what lets onTick receive client tick events.
    SafeEvents.register(this);
  }

  @SubscribeEvent
  public void onTick(TickEvent.ClientTickEvent e) {
    Minecraft mc = Minecraft.func_71410_x();
    // The key is tested last, so it is only queried after every other condition holds.
    if (e.phase == TickEvent.Phase.END && ON.on() && mc.field_71439_g != null
        && mc.field_71462_r == null && KEY.func_151468_f())
      mc.func_147108_a(new Screen());
  }

  /** Picking a mode closes the menu and sends the command. */
  static final class Screen extends GuiScreen {
    @Override
    public void func_73866_w_() {
      field_146292_n.clear();
      // Buttons are 24 pixels apart and start 12 pixels per mode above the middle, so the block is
      // centred. With 7 modes and a height of 240, y is 120 - 84 = 36 and the last button sits at
      // 180.
      int y = field_146295_m / 2 - MODES.length * 12;
      for (int i = 0; i < MODES.length; i++)
        field_146292_n.add(new RoundButton(i, field_146294_l / 2 - 80, y + i * 24, 160, 20,
            Lang.t(MODES[i][0])));
    }

    @Override
    protected void func_146284_a(GuiButton b) {
      // The screen is closed first, then the command is recorded and sent.
      field_146297_k.func_147108_a(null);
      // Only /play commands are remembered; the lobby and rejoin rows leave PlayAgain.lastPlay
      // unchanged.
      if (MODES[b.field_146127_k][1].startsWith("/play"))
        PlayAgain.lastPlay = MODES[b.field_146127_k][1];
      field_146297_k.field_71439_g.func_71165_d(MODES[b.field_146127_k][1]);
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
      func_146276_q_();
      // The title is drawn 18 pixels above the first button row.
      Render.centered("§l" + Lang.t("Schnellstart"), field_146294_l / 2,
          field_146295_m / 2 - MODES.length * 12 - 18, 0xFFFFFF);
      super.func_73863_a(mx, my, pt);
    }

    @Override
    public boolean func_73868_f() {
      return false;
    }
  }
}
