/*
 * Draws a live 64 × 64 block map around the player in the open singleplayer world, with waypoints
 * and a heading arrow. tick fills a DynamicTexture, rebuilding it whenever the world object
 * changes and restarting the scan when the player moves more than 3 blocks from the stored centre.
 * The scan writes 256 pixels per tick at the position kept in cursor, colouring each from the map
 * colour of the block below func_175645_m where func_175667_e is true. drawMap scales the texture
 * into a 100 px box and places markers and the arrow with the same centre, so both must use
 * centerX and centerZ as tick left them.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Arrays;
import java.util.Collections;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** A small and explicitly scoped minimap of singleplayer terrain already loaded by Minecraft. */
public final class WorldMinimap extends Module {

  public WorldMinimap() {
    super("worldminimap", "Minimap für eigene Welten",
        "Geladene Oberfläche und deine Wegpunkte als kleine Live-Karte", Category.WELT);
  }

  static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
  private static final int SIZE = 64;
  /**
   * texture, location and world are created together in tick and dropped together in clear;
   * location non-null means a registered texture exists.
   */
  private DynamicTexture texture;
  private ResourceLocation location;
  /**
   * Held only to compare by identity with the current client world, so a world change triggers a
   * rebuild.
   */
  private Object world;
  private int centerX;
  private int centerZ;
  private int cursor;

  static boolean allowed() {
    Minecraft mc = Minecraft.func_71410_x();
    return mc.field_71439_g != null && mc.field_71441_e != null && mc.func_71356_B();
  }

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    add(new InfoSetting("scope", "Eigene Welt", () -> Collections.singletonList(Lang.tr(
        "Nur deine geöffnete Einzelspielerwelt. Keine Spieleranzeige und keine ungeladenen Gebiete. Norden ist oben.",
        "Only your open singleplayer world. No player radar or unloaded areas. North is up."))).boxed());
    add(new ButtonSetting("waypoints", "Wegpunkte verwalten", Markers::open));
    addHud(new HudElement("worldminimap", "Welt-Minimap", 0.88f, 0.04f, 0, 0) {
      @Override public boolean shouldRender() {
        return ON.on() && allowed() && !StreamerPrivacy.hideCoordinates() && !PovCapture.cleanVisuals();
      }
      @Override public int width(boolean preview) { return 112; }
      @Override public int height(boolean preview) { return 128; }
      @Override public boolean hasBackground() { return true; }
      @Override public void render(float x, float y, boolean preview) { drawMap(x, y, preview); }
    });
    SafeEvents.register(this);
  }

  private void clear() {
    // Releases the registered texture through func_147645_c before the references are dropped, so
    // each rebuild does not leave the previous one registered.
    if (location != null) Minecraft.func_71410_x().func_110434_K().func_147645_c(location);
    location = null;
    texture = null;
    world = null;
    cursor = 0;
  }

  @Override
  protected void onDisable() { clear(); }

  @SubscribeEvent
  public void tick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    Minecraft mc = Minecraft.func_71410_x();
    // Leaving the allowed state frees the texture at once; the world check avoids clearing again
    // every tick.
    if (!ON.on() || !allowed() || StreamerPrivacy.hideCoordinates()) {
      if (world != null) clear();
      return;
    }
    int px = (int) Math.floor(mc.field_71439_g.field_70165_t);
    int pz = (int) Math.floor(mc.field_71439_g.field_70161_v);
    if (world != mc.field_71441_e) {
      clear();
      world = mc.field_71441_e;
      texture = new DynamicTexture(SIZE, SIZE);
      location = mc.func_110434_K().func_110578_a("ascend-live-map", texture);
      centerX = px;
      centerZ = pz;
      Arrays.fill(texture.func_110565_c(), 0xFF1B2026);
    }
    // Moving more than 3 blocks on either axis recentres and restarts the scan from pixel 0 on a
    // blank texture; smaller moves keep the old centre, so the map lags by up to 3 blocks.
    if (Math.abs(px - centerX) > 3 || Math.abs(pz - centerZ) > 3) {
      centerX = px;
      centerZ = pz;
      cursor = 0;
      Arrays.fill(texture.func_110565_c(), 0xFF1B2026);
    }
    // Keep work per tick fixed: 256 columns per tick, the whole map over 16 ticks.
    for (int budget = 0; budget < 256; budget++) {
      // Row-major order: index 0 is the block (centerX − 32, centerZ − 32) at the top left, index
      // 4095 is (centerX + 31, centerZ + 31); the modulo wraps the cursor back to the start.
      int index = cursor++ % (SIZE * SIZE);
      int x = (index % SIZE) + centerX - SIZE / 2;
      int z = (index / SIZE) + centerZ - SIZE / 2;
      BlockPos check = new BlockPos(x, 64, z);
      // Columns where func_175667_e is false, or where no map colour exists, keep the background
      // colour.
      int color = 0xFF1B2026;
      if (mc.field_71441_e.func_175667_e(check)) {
        BlockPos top = mc.field_71441_e.func_175645_m(check).func_177977_b();
        IBlockState state = mc.field_71441_e.func_180495_p(top);
        MapColor map = state.func_177230_c().func_180659_g(state);
        if (map != null) {
          int rgb = map.field_76291_p;
          // Odd heights are darkened to 88 % to show terrain steps, e.g. a channel of 200 becomes
          // (int)(200 × 0.88) = 176; alpha stays full.
          float shade = top.func_177956_o() % 2 == 0 ? 1.0f : 0.88f;
          color = 0xFF000000
              | (((int) (((rgb >> 16) & 0xFF) * shade)) << 16)
              | (((int) (((rgb >> 8) & 0xFF) * shade)) << 8)
              | (int) ((rgb & 0xFF) * shade);
        }
      }
      texture.func_110565_c()[index] = color;
    }
    // Called once after the batch of 256 writes rather than once per pixel.
    texture.func_110564_a();
  }

  private void drawMap(float x, float y, boolean preview) {
    Theme.box(x, y, 112, 128, 5, Theme.card());
    Render.text(Lang.tr("Weltkarte", "World map"), x + 6, y + 5, 0xFFF4F6FB, false);
    // The editor preview and the ticks before the first texture exists show an empty frame with an
    // N and a centre marker.
    if (preview || location == null) {
      Theme.box(x + 6, y + 18, 100, 100, 2, Theme.card());
      Render.text("N", x + 51, y + 23, 0xFFB3BFD1, false);
      Render.text("+", x + 53, y + 65, Theme.accent(), false);
    } else {
      Minecraft mc = Minecraft.func_71410_x();
      GlStateManager.func_179094_E();
      try {
        GlStateManager.func_179109_b(x + 6, y + 18, 0);
        // Scales 64 texture pixels to 100 screen pixels (factor 1.5625); the markers below use the
        // same 100 / SIZE factor so they line up with the terrain.
        GlStateManager.func_179152_a(100f / SIZE, 100f / SIZE, 1);
        GlStateManager.func_179131_c(1, 1, 1, 1);
        mc.func_110434_K().func_110577_a(location);
        Gui.func_146110_a(0, 0, 0, 0, SIZE, SIZE, SIZE, SIZE);
      } finally {
        GlStateManager.func_179121_F();
      }
      for (WaypointStore.Point point : Markers.points()) {
        if (!point.visible) continue;
        int sx = WorldGrid.pixel(point.x, centerX, SIZE);
        int sz = WorldGrid.pixel(point.z, centerZ, SIZE);
        // Waypoints outside the 64 × 64 window are skipped instead of being clamped to the edge.
        if (WorldGrid.inside(sx, sz, SIZE))
          Render.rect(x + 6 + sx * 100f / SIZE, y + 18 + sz * 100f / SIZE, 3, 3, Markers.COLORS[point.color]);
      }
      float px = x + 6 + WorldGrid.pixel(mc.field_71439_g.field_70165_t, centerX, SIZE) * 100f / SIZE;
      float py = y + 18 + WorldGrid.pixel(mc.field_71439_g.field_70161_v, centerZ, SIZE) * 100f / SIZE;
      double yaw = Math.toRadians(mc.field_71439_g.field_70177_z);
      // Turns yaw into a screen direction: yaw 0 gives dx 0, dz 1, so the tip sits 4 px below the
      // player's point, toward +Z, which this north-up map draws downward. The two base corners
      // lie 3 px behind and 2 px to each side.
      float dx = (float) -Math.sin(yaw), dz = (float) Math.cos(yaw);
      Render.triangle(px + dx * 4, py + dz * 4, px - dx * 3 - dz * 2, py - dz * 3 + dx * 2,
          px - dx * 3 + dz * 2, py - dz * 3 - dx * 2, 0xFFF4F6FB);
    }
    Render.text(Lang.tr("N oben · 64 × 64", "N up · 64 × 64"), x + 6, y + 119, 0xFFB3BFD1, false);
  }
}
