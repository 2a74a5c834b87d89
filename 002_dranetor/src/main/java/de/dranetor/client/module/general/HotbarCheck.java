/*
 * Briefly warns, during a Bedwars game, when a sword, blocks, pickaxe, axe or bow is carried but
 * not on the hotbar slot chosen for it. onTick watches for the moment a chest screen closes or
 * spectator mode ends and opens a six-second window in showUntil. lines(), polled by the HUD,
 * returns nothing outside that window and otherwise runs check() once per category. init() also
 * registers the tick listeners of several other classes, so they start together with this module.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiChest;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemAxe;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemBow;
import net.minecraft.item.ItemPickaxe;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Warning-only hotbar check: tells when an item lies off your preferred slot (after a chest GUI or spectator mode). */
public final class HotbarCheck extends Module {

  static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
  // 0 = egal, 1..9 = Slot.
  static final SliderSetting SWORD = slot("swordSlot", "Schwert-Slot", 1);
  static final SliderSetting BLOCKS = slot("blockSlot", "Blöcke-Slot", 2);
  static final SliderSetting PICK = slot("pickSlot", "Spitzhacke-Slot", 0);
  static final SliderSetting AXE = slot("axeSlot", "Axt-Slot", 0);
  static final SliderSetting BOW = slot("bowSlot", "Bogen-Slot", 0);

  private static long showUntil; // epoch millis until which the HUD lines are shown
  /**
   * These hold the previous tick's state; onTick compares against them to catch the moment
   * spectator mode or the chest screen ends, not the whole time it lasts.
   */
  private static boolean wasSpectator;
  private static boolean wasGui;

  public HotbarCheck() {
    super("hotbarcheck", "Hotbar-Check",
        "Hinweis, wenn Items nicht auf deinem Wunsch-Slot liegen", Category.ALLGEMEIN);
  }

  /**
   * Every slot slider runs 0 to 9 in steps of 1, so a value maps directly to a hotbar number or to
   * off.
   */
  private static SliderSetting slot(String id, String name, int def) {
    return new SliderSetting(id, name, 0, 9, 1, def);
  }

  @Override
  public String icon() {
    return "hud";
  }

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    for (SliderSetting s : new SliderSetting[] {SWORD, BLOCKS, PICK, AXE, BOW}) {
      // Values below 0.5 show the localized "egal" label; all others show the rounded slot number.
      add(s.format(v -> v < 0.5 ? Lang.t("egal") : String.valueOf(Math.round(v))).desc("0 = egal"));
    }
    // The sample line tells the user what the HUD element looks like before they move it.
    addHud(new TextHud("hotbarcheck", "Hotbar-Check", 0.5f, 0.8f, HotbarCheck::lines,
        () -> Collections.singletonList(
            "§e" + ProModules.tr("Schwert", "Sword") + " §7→ Slot §f1"),
        () -> ON.on(), () -> -1, () -> true, () -> true));
    SafeEvents.register(this);       // transition detector
    HotbarCoach.register();
    SetupShare.register();
    PerfWatch.register();
    ModeStats.register();
    TrainingSync.register();
    Heatmaps.register();
    TrainingWorld.register();
  }

  /** Starts the display the moment a chest GUI closes or a spectator session ends. */
  @SubscribeEvent
  public void onTick(TickEvent.ClientTickEvent event) {
    Minecraft mc = Minecraft.func_71410_x();
    // Only the END phase is used, and nothing is tracked without a player and a controller, which
    // the game-mode query needs.
    if (event.phase != TickEvent.Phase.END || mc.field_71439_g == null || mc.field_71442_b == null) {
      return;
    }
    boolean spec = mc.field_71442_b.func_178889_l() == WorldSettings.GameType.SPECTATOR;
    boolean gui = mc.field_71462_r instanceof GuiChest;
    // Falling edge: with the chest open on one tick and closed on the next, wasGui is true and gui
    // is false, so the window starts then.
    if ((wasSpectator && !spec) || (wasGui && !gui)) {
      showUntil = System.currentTimeMillis() + 6000; // show for six seconds
    }
    // Stored after the comparison so each transition fires only once.
    wasSpectator = spec;
    wasGui = gui;
  }

  private static List<String> lines() {
    Minecraft mc = Minecraft.func_71410_x();
    // Returns an empty list once six seconds have passed or outside a Bedwars game, which leaves
    // the HUD element with nothing to draw.
    if (System.currentTimeMillis() > showUntil || mc.field_71439_g == null || !Bedwars.inGame(mc)) {
      return Collections.emptyList();
    }
    List<String> out = new ArrayList<>();
    check(mc, out, SWORD, ProModules.tr("Schwert", "Sword"),
        s -> s.func_77973_b() instanceof ItemSword);
    // Blocks: what you bridge with.
    check(mc, out, BLOCKS, ProModules.tr("Blöcke", "Blocks"), s -> s.func_77973_b() instanceof ItemBlock
        && s.func_77973_b() != Item.func_150898_a(Blocks.field_150335_W));
    check(mc, out, PICK, ProModules.tr("Spitzhacke", "Pickaxe"),
        s -> s.func_77973_b() instanceof ItemPickaxe);
    check(mc, out, AXE, ProModules.tr("Axt", "Axe"), s -> s.func_77973_b() instanceof ItemAxe);
    check(mc, out, BOW, ProModules.tr("Bogen", "Bow"), s -> s.func_77973_b() instanceof ItemBow);
    return out;
  }

  private interface Kind {
    boolean is(ItemStack s);
  }

  /** At slot → fine. In inventory → warn. Not carrying → silence (never invent need). */
  private static void check(Minecraft mc, List<String> out, SliderSetting want, String name,
      Kind kind) {
    // Slider 0 becomes -1 and turns the category off; slider 3 becomes index 2 of the main
    // inventory, whose first nine entries are the hotbar.
    int slot = (int) Math.round(want.value()) - 1;
    if (slot < 0) {
      return; // disabled
    }
    ItemStack at = mc.field_71439_g.field_71071_by.field_70462_a[slot];
    if (at != null && kind.is(at)) {
      return;
    }
    // Scans all 36 main inventory entries, hotbar included; the first match adds one warning
    // naming the wanted slot, and a category not carried at all adds nothing.
    for (int i = 0; i < 36; i++) {
      ItemStack s = mc.field_71439_g.field_71071_by.field_70462_a[i];
      if (s != null && kind.is(s)) {
        out.add("§e" + name + " §7→ Slot §f" + (slot + 1));
        return;
      }
    }
  }
}
