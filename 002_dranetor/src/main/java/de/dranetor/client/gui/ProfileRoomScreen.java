/*
 * Draws a first-person 3D room where the player walks among five exhibit stations, and each
 * station can open another screen. Setup reads a fresh ProfileRoomData and prepares translated
 * labels, wrapped exhibit text, the navigation button grid and an optional album picture texture.
 * Each frame first moves the camera from held keys and right-drag, then caches which station the
 * camera targets. It then renders the room with its own projection and paints the flat overlay and
 * buttons on top. Closing the screen frees the picture texture and the scene's resources.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.menu.ModMenu;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.util.glu.Project;

/** Walkable eye-level profile room. */
public final class ProfileRoomScreen extends GuiScreen {
  private final GuiScreen parent;
  final ProfileRoomLayout camera = new ProfileRoomLayout();
  private final ProfileRoomScene scene = new ProfileRoomScene();
  private ProfileRoomData data;
  /**
   * Holds at most the first three trophy tiers and is passed to the scene each frame; it stays
   * empty until setup runs.
   */
  private int[] trophyTiers = new int[0];
  /**
   * Indexed both by station ordinal (labels, exhibit titles) and by navigation button position 0
   * to 4.
   */
  private String[] titles;
  private String title;
  private String controls;
  private String exploreLabel;
  private String openLabel;
  private String ownerLabel;
  private String tagline;
  /**
   * Wrapped exhibit text per station ordinal; the wrap width is fixed at setup, so changed data
   * shows only after setup runs again.
   */
  private String[][] exhibitLines;
  private String[] actionLabels;
  /**
   * Station targeted this frame, cached so the overlay and every station highlight agree within
   * one frame.
   */
  private ProfileRoomLayout.Station aimed;
  private net.minecraft.util.ResourceLocation picture;
  /**
   * Image width divided by height; meaningful only while picture is non-null.
   */
  private float pictureAspect;
  /**
   * Nanosecond time of the last navigation step; zero makes the next step move nothing.
   */
  private long previousFrame;
  private int lastMouseX;
  private int lastMouseY;
  /**
   * Top y of the button grid; the action band and the drag zone are placed relative to it.
   */
  private int navTop;
  private boolean looking;

  public ProfileRoomScreen(GuiScreen parent) { this.parent = parent; }
  boolean lightingReady() { return scene.lightingReady(); }
  boolean lightingActive() { return scene.lightingActive(); }
  int trophyCount() { return scene.trophyCount(); }

  private static String tr(String german, String english) { return Lang.tr(german, english); }
  @Override public boolean func_73868_f() { return true; }

  @Override public void func_73866_w_() {
    // Releasing first keeps a repeated setup, for example after a resize, from leaving the
    // previous album texture registered.
    releasePicture();
    data = new ProfileRoomData();
    trophyTiers = new int[Math.min(3, data.trophies.size())];
    for (int i = 0; i < trophyTiers.length; i++) trophyTiers[i] = data.trophies.get(i).tier;
    title = tr("Mein Profilraum", "My profile room");
    titles = new String[] { tr("Statistik", "Statistics"), tr("Erfolge", "Achievements"), "Clips", tr("Erinnerungsalbum", "Memory album"), tr("Mein Setup", "My setup") };
    controls = tr("WASD: gehen \u00b7 Pfeile / rechte Maustaste ziehen: umsehen \u00b7 E: \u00f6ffnen \u00b7 Esc: zur\u00fcck", "WASD: walk \u00b7 Arrows / right-drag: look \u00b7 E: open \u00b7 Esc: back");
    openLabel = tr("E / Enter: \u00f6ffnen", "E / Enter: open");
    exploreLabel = tr("Erkunde deinen Raum oder w\u00e4hle eine Station.", "Explore your room or choose a station.");
    // Leaves 224 pixels for the two corner buttons and the margins.
    ownerLabel = Render.trim(title + " \u00b7 " + data.name, field_146294_l - 224);
    tagline = tr("DEIN SPIEL. DEINE GESCHICHTE.", "YOUR GAME. YOUR STORY.");
    controls = Render.trim(controls, field_146294_l - 24);
    exhibitLines = new String[5][];
    actionLabels = new String[5];
    for (ProfileRoomLayout.Station station : ProfileRoomLayout.STATIONS) {
      int i = station.ordinal();
      // Clips wrap at 330 font pixels, every other station at 225.
      int wrapAt = station == ProfileRoomLayout.Station.CLIPS ? 330 : 225;
      exhibitLines[i] = new String[data.lines[i].length];
      for (int line = 0; line < data.lines[i].length; line++)
        exhibitLines[i][line] = this.field_146289_q.func_78269_a(data.lines[i][line], wrapAt);
      actionLabels[i] = titles[i] + " \u00b7 " + openLabel;
    }
    this.field_146292_n.clear();
    this.field_146292_n.add(new RoundButton(0, 12, 12, 76, 20, tr("Zur\u00fcck", "Back")));
    this.field_146292_n.add(new RoundButton(1, field_146294_l - 112, 12, 100, 20, tr("Zum Eingang", "Entrance")));
    // Worked example: width 800 gives 5 columns, 1 row and button width min(146, (800-24-24)/5 =
    // 150) = 146. Width 400 gives 3 columns, 2 rows and width (400-24-12)/3 = 121.
    int columns = field_146294_l < 620 ? 3 : 5;
    int rows = (5 + columns - 1) / columns;
    int buttonWidth = Math.min(146, (field_146294_l - 24 - (columns - 1) * 6) / columns);
    navTop = field_146295_m - 34 - rows * 26;
    for (int index = 0; index < titles.length; index++) {
      // Counts the buttons in this index's row; at width 400 index 3 gets min(3, 5-3) = 2, so the
      // second row is centred as a pair.
      int columnCount = Math.min(columns, 5 - (index / columns) * columns);
      int left = (field_146294_l - (columnCount * buttonWidth + (columnCount - 1) * 6)) / 2;
      // Below 136 pixels the album title is shortened, as at width 400 with 121-pixel buttons.
      String label = index == 3 && buttonWidth < 136 ? "Album" : titles[index];
      // Ids 10 to 14 are turned back into station indexes by the button handler.
      this.field_146292_n.add(new RoundButton(10 + index, left + (index % columns) * (buttonWidth + 6), navTop + (index / columns) * 26, buttonWidth, 20, (index + 1) + " \u00b7 " + label));
    }
    loadPicture();
    // A zero timestamp makes the first navigation step use dt 0, so the camera does not jump.
    previousFrame = 0L;
    looking = false;
  }

  private void loadPicture() {
    // Without an image, picture stays null and the album station shows all its text lines.
    if (data.picture == null) return;
    try (ImageInputStream input = ImageIO.createImageInputStream(data.picture)) {
      if (input == null) return;
      Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
      if (!readers.hasNext()) return;
      ImageReader reader = readers.next();
      try {
        reader.setInput(input);
        int w = reader.getWidth(0), h = reader.getHeight(0);
        // Rejects images whose size is unreadable or not positive, or that exceed 16,777,216
        // pixels (4096 by 4096), before any pixel data is decoded.
        if (w <= 0 || h <= 0 || (long) w * h > 16_777_216L) return;
        BufferedImage image = reader.read(0);
        pictureAspect = (float) w / h;
        // Registered under a fixed name and kept in picture until releasePicture deletes it.
        picture = this.field_146297_k.func_110434_K().func_110578_a("profile-room-album", new DynamicTexture(image));
      } finally { reader.dispose(); }
    } catch (IOException | RuntimeException error) {
      BwLog.LOG.warn("Profilraum-Bild konnte nicht geladen werden", error);
    }
  }

  private void releasePicture() {
    // Clearing the reference stops drawStation from binding a deleted texture.
    if (picture != null) { this.field_146297_k.func_110434_K().func_147645_c(picture); picture = null; }
  }

  @Override public void func_146281_b() {
    // Ends any drag and resets the timestamp so that coming back after a pause causes no catch-up
    // movement.
    looking = false;
    releasePicture();
    scene.release();
    previousFrame = 0;
  }

  @Override protected void func_146284_a(GuiButton button) {
    // Id 0 returns to the parent, id 1 resets the camera, ids 10 to 14 walk to station id minus
    // 10.
    if (button.field_146127_k == 0) this.field_146297_k.func_147108_a(parent);
    else if (button.field_146127_k == 1) camera.reset();
    else if (button.field_146127_k >= 10 && button.field_146127_k < 15) camera.approach(ProfileRoomLayout.STATIONS[button.field_146127_k - 10]);
  }

  private void open() {
    // Asks the camera at the moment of the press instead of using the per-frame cache.
    ProfileRoomLayout.Station station = camera.target();
    if (station == null) return;
    switch (station) {
      case STATS: this.field_146297_k.func_147108_a(new PlayerProfileScreen(this, data.name)); break;
      case ACHIEVEMENTS: this.field_146297_k.func_147108_a(new ErfolgeScreen(this)); break;
      case CLIPS: this.field_146297_k.func_147108_a(new ClipsScreen(this)); break;
      case ALBUM: this.field_146297_k.func_147108_a(RoundCenterScreen.album(this)); break;
      case SETUP: this.field_146297_k.func_147108_a(ModMenu.forModuleFrom("profiles", this)); break;
      default: break;
    }
  }

  @Override protected void func_73869_a(char typed, int key) throws IOException {
    // Escape is handled here and leads straight to the parent; KEY_1 to KEY_5 are consecutive key
    // codes, so they map to stations 0 to 4.
    if (key == Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(parent);
    else if (key == Keyboard.KEY_E || key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) open();
    else if (key >= Keyboard.KEY_1 && key <= Keyboard.KEY_5) camera.approach(ProfileRoomLayout.STATIONS[key - Keyboard.KEY_1]);
    else if (key == Keyboard.KEY_HOME) camera.reset();
  }

  @Override protected void func_73864_a(int x, int y, int button) throws IOException {
    super.func_73864_a(x, y, button);
    // The base handler may already have switched screens through a button; stopping here keeps
    // that click from also starting a drag or opening a station.
    if (this.field_146297_k.field_71462_r != this) return;
    // A right-drag may start only between the top bar (y 44) and 24 pixels above the button grid.
    if (button == 1 && y > 44 && y < navTop - 24) {
      looking = true;
      lastMouseX = x;
      lastMouseY = y;
    }
    // A left click in the 200 by 24 band used by the action label opens the target; open() does
    // nothing when none is targeted.
    if (button == 0 && x > field_146294_l / 2 - 100 && x < field_146294_l / 2 + 100 && y >= navTop - 29 && y < navTop - 5) open();
  }

  @Override protected void func_146286_b(int x, int y, int button) {
    if (button == 1) looking = false;
    super.func_146286_b(x, y, button);
  }

  private void navigate(int mouseX, int mouseY) {
    long now = System.nanoTime();
    // dt is in seconds and capped at 0.1, so a 0.5 s stall moves the camera as far as 0.1 s would.
    double dt = previousFrame == 0L ? 0.0 : Math.min(0.1, (now - previousFrame) / 1_000_000_000.0);
    previousFrame = now;
    // With the window unfocused, movement and drag stop, but the timestamp above is still updated.
    if (!Display.isActive()) { looking = false; return; }
    // Opposite keys held together cancel to 0, and the same holds for strafe.
    double forward = (Keyboard.isKeyDown(Keyboard.KEY_W) ? 1 : 0) - (Keyboard.isKeyDown(Keyboard.KEY_S) ? 1 : 0);
    double strafe = (Keyboard.isKeyDown(Keyboard.KEY_D) ? 1 : 0) - (Keyboard.isKeyDown(Keyboard.KEY_A) ? 1 : 0);
    camera.walk(forward, strafe, dt);
    float yaw = (float) ((Keyboard.isKeyDown(Keyboard.KEY_RIGHT) ? 1 : 0) - (Keyboard.isKeyDown(Keyboard.KEY_LEFT) ? 1 : 0));
    float pitch = (float) ((Keyboard.isKeyDown(Keyboard.KEY_DOWN) ? 1 : 0) - (Keyboard.isKeyDown(Keyboard.KEY_UP) ? 1 : 0));
    // Arrow keys turn at a rate of 85 per second for yaw and 65 for pitch, scaled by dt.
    camera.look((float) (dt * 85.0 * yaw), (float) (dt * 65.0 * pitch));
    // Drag turns by 0.32 per pixel moved since the last frame; releasing the right button anywhere
    // ends the drag, even without a release event.
    if (looking && Mouse.isButtonDown(1)) camera.look((mouseX - lastMouseX) * 0.32f, (mouseY - lastMouseY) * 0.32f);
    else looking = false;
    // Recorded every frame, so a later drag starts from the current pointer position instead of a
    // stale one.
    lastMouseX = mouseX;
    lastMouseY = mouseY;
  }

  @Override public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    navigate(mouseX, mouseY);
    aimed = camera.target();
    drawScene();

    Theme.box(8, 8, field_146294_l - 16, 28, 8, Theme.bg());
    Render.centered(ownerLabel, field_146294_l / 2f, 18, 0xfff4f6fb);
    // Panel behind the action band and the navigation buttons.
    Theme.box(8, navTop - 34, field_146294_l - 16, field_146295_m - navTop + 26, 10, Theme.bg());
    if (aimed != null) {
      Theme.box(field_146294_l / 2f - 100, navTop - 29, 200, 22, 6, Theme.cardHover());
      Render.centered(actionLabels[aimed.ordinal()], field_146294_l / 2f, navTop - 22, 0xfff4f6fb);
    } else Render.centered(exploreLabel, field_146294_l / 2f, navTop - 21, 0xffb3bfd1);
    // Two thin rectangles form a crosshair at the screen centre.
    Render.rect(field_146294_l / 2f - 3, field_146295_m / 2f, 7, 1, 0xfff4f6fb);
    Render.rect(field_146294_l / 2f, field_146295_m / 2f - 3, 1, 7, 0xfff4f6fb);
    Render.centered(controls, field_146294_l / 2f, field_146295_m - 18, 0xffb3bfd1);
    super.func_73863_a(mouseX, mouseY, partialTicks);
  }

  private void drawScene() {
    // The gradient fills the background before the 3D pass draws over it.
    func_73733_a(0, 0, field_146294_l, field_146295_m, 0xffd7b78a, 0xff8a9a76);
    GlStateManager.func_179128_n(5889);
    GlStateManager.func_179094_E();
    GlStateManager.func_179096_D();
    // The aspect ratio uses the display size in pixels, not the scaled GUI size.
    Project.gluPerspective(72.0f, (float) this.field_146297_k.field_71443_c / this.field_146297_k.field_71440_d, 0.05f, 120.0f);
    GlStateManager.func_179128_n(5888);
    GlStateManager.func_179094_E();
    GlStateManager.func_179096_D();
    try {
      // Rotation comes before translation so the view turns around the eye, placed 1.65 above the
      // floor at the camera position.
      GlStateManager.func_179114_b(camera.pitch, 1, 0, 0);
      GlStateManager.func_179114_b(camera.yaw, 0, 1, 0);
      GlStateManager.func_179137_b(-camera.x, -1.65, -camera.z);
      GlStateManager.func_179086_m(256);
      GlStateManager.func_179126_j();
      GlStateManager.func_179132_a(true);
      GlStateManager.func_179140_f();
      GlStateManager.func_179106_n();
      GlStateManager.func_179090_x();
      GlStateManager.func_179129_p();
      GlStateManager.func_179084_k();
      GlStateManager.func_179118_c();
      scene.draw(trophyTiers);
      for (ProfileRoomLayout.Station station : ProfileRoomLayout.STATIONS) drawStation(station);
      GlStateManager.func_179094_E();
      // Name and tagline hang at fixed room coordinates (0, 4.8, -8.84).
      GlStateManager.func_179137_b(0.0, 4.8, -8.84);
      worldText(data.name, 0, 0, 0.03f, 0xffffe9c4, true);
      worldText(tagline, 0, -0.4f, 0.012f, 0xffe0c9a3, true);
      GlStateManager.func_179121_F();
    } finally {
      // Runs even if scene drawing throws, so both matrix stacks are popped and the GUI render
      // state is restored for the overlay.
      GlStateManager.func_179128_n(5889);
      GlStateManager.func_179121_F();
      GlStateManager.func_179128_n(5888);
      GlStateManager.func_179121_F();
      GlStateManager.func_179132_a(true);
      GlStateManager.func_179097_i();
      GlStateManager.func_179098_w();
      GlStateManager.func_179141_d();
      GlStateManager.func_179147_l();
      GlStateManager.func_179120_a(770, 771, 1, 0);
      GlStateManager.func_179089_o();
      GlStateManager.func_179131_c(1, 1, 1, 1);
    }
  }

  private void drawStation(ProfileRoomLayout.Station station) {
    GlStateManager.func_179094_E();
    GlStateManager.func_179137_b(station.x, 0.0, station.z);
    GlStateManager.func_179114_b(station.angle(), 0, 1, 0);
    double half = station.halfWidth;
    // A gold strip above the title marks the targeted station.
    if (aimed == station) box(-half + 0.13, 4.10, 0.125, half - 0.13, 4.13, 0.14, 0xffffcc78);
    // Moves 0.13 forward so the text sits in front of the exhibit.
    GlStateManager.func_179137_b(0, 0, 0.13);
    worldText(titles[station.ordinal()], 0, 3.81f, 0.024f, 0xffffe9c4, true);
    String[] lines = exhibitLines[station.ordinal()];
    // With an album image loaded, only the first line is shown and the image takes the rest of the
    // space.
    int shownLines = station == ProfileRoomLayout.Station.ALBUM && picture != null ? 1 : lines.length;
    for (int line = 0; line < shownLines; line++)
      worldText(lines[line], 0, 3.27f - line * 0.36f, 0.018f, line == 0 ? 0xffffe9c4 : 0xffe0c9a3, true);
    if (station == ProfileRoomLayout.Station.ALBUM && picture != null) drawPicture();
    // The Open label height depends on the station, and it turns gold when the station is
    // targeted.
    worldText(tr("Ansehen", "Open"), 0, station == ProfileRoomLayout.Station.CLIPS ? 1.98f : station == ProfileRoomLayout.Station.ACHIEVEMENTS ? 2.0f : 1.52f, 0.019f, aimed == station ? 0xffffcc78 : 0xffe0c9a3, true);
    GlStateManager.func_179121_F();
  }

  private void drawPicture() {
    // Worked example: a 1600 by 900 image gives width min(3.2, 2.04) = 2.04 and height 1.15; a 4:1
    // image is capped at width 3.2 and height 0.8.
    double width = Math.min(3.2, 1.15 * pictureAspect);
    double height = width / pictureAspect;
    GlStateManager.func_179098_w();
    this.field_146297_k.func_110434_K().func_110577_a(picture);
    GlStateManager.func_179131_c(1, 1, 1, 1);
    Tessellator tessellator = Tessellator.func_178181_a();
    net.minecraft.client.renderer.WorldRenderer buffer = tessellator.func_178180_c();
    buffer.func_181668_a(7, DefaultVertexFormats.field_181707_g);
    // Texture v is 1 at the bottom edge and 0 at the top, so the image appears upright.
    buffer.func_181662_b(-width / 2, 1.80, 0.01).func_181673_a(0, 1).func_181675_d();
    buffer.func_181662_b(width / 2, 1.80, 0.01).func_181673_a(1, 1).func_181675_d();
    buffer.func_181662_b(width / 2, 1.80 + height, 0.01).func_181673_a(1, 0).func_181675_d();
    buffer.func_181662_b(-width / 2, 1.80 + height, 0.01).func_181673_a(0, 0).func_181675_d();
    tessellator.func_78381_a();
    GlStateManager.func_179090_x();
  }

  /**
   * Text is drawn 0.02 in front of the current plane; the negative y scale flips the font's
   * downward y axis so text reads upright.
   */
  private void worldText(String text, float x, float y, float scale, int color, boolean centered) {
    GlStateManager.func_179094_E();
    GlStateManager.func_179137_b(x, y, 0.02);
    GlStateManager.func_179152_a(scale, -scale, scale);
    GlStateManager.func_179098_w();
    GlStateManager.func_179141_d();
    // Centring shifts by half the unscaled pixel width, before the scale takes effect.
    this.field_146289_q.func_78276_b(text, centered ? -this.field_146289_q.func_78256_a(text) / 2 : 0, 0, color);
    GlStateManager.func_179090_x();
    GlStateManager.func_179118_c();
    GlStateManager.func_179121_F();
  }

  /**
   * Scales each channel and caps it at 255, and always returns full alpha; 0x808080 at 1.10 gives
   * 128*1.1 = 140.8, giving 140 per channel, while 0xff at 1.10 caps at 255.
   */
  static int shade(int color, float factor) {
    return 0xff000000
      | Math.min(255, (int) (((color >> 16) & 255) * factor)) << 16
      | Math.min(255, (int) (((color >> 8) & 255) * factor)) << 8
      | Math.min(255, (int) ((color & 255) * factor));
  }

  /**
   * Fills the axis-aligned box from (x, y, z) to (xx, yy, zz); each face gets its own shade,
   * brightest on top (1.10) and darkest below (0.70), so faces stay distinct without lighting.
   */
  static void box(double x, double y, double z, double xx, double yy, double zz, int color) {
    GlStateManager.func_179090_x();
    Tessellator tessellator = Tessellator.func_178181_a();
    net.minecraft.client.renderer.WorldRenderer buffer = tessellator.func_178180_c();
    buffer.func_181668_a(7, DefaultVertexFormats.field_181706_f);
    face(buffer, x, y, zz, xx, y, zz, xx, yy, zz, x, yy, zz, color);
    face(buffer, xx, y, z, x, y, z, x, yy, z, xx, yy, z, shade(color, 0.80f));
    face(buffer, x, y, z, x, y, zz, x, yy, zz, x, yy, z, shade(color, 0.85f));
    face(buffer, xx, y, zz, xx, y, z, xx, yy, z, xx, yy, zz, shade(color, 0.90f));
    face(buffer, x, yy, zz, xx, yy, zz, xx, yy, z, x, yy, z, shade(color, 1.10f));
    face(buffer, x, y, z, xx, y, z, xx, y, zz, x, y, zz, shade(color, 0.70f));
    tessellator.func_78381_a();
  }

  /**
   * Emits the four corners of one quad in the given order with one opaque colour; the caller must
   * already have begun a buffer with position and colour vertices.
   */
  private static void face(net.minecraft.client.renderer.WorldRenderer buffer, double x, double y, double z, double x2, double y2, double z2, double x3, double y3, double z3, double x4, double y4, double z4, int color) {
    int r = (color >> 16) & 255, green = (color >> 8) & 255, blue = color & 255;
    buffer.func_181662_b(x, y, z).func_181669_b(r, green, blue, 255).func_181675_d();
    buffer.func_181662_b(x2, y2, z2).func_181669_b(r, green, blue, 255).func_181675_d();
    buffer.func_181662_b(x3, y3, z3).func_181669_b(r, green, blue, 255).func_181675_d();
    buffer.func_181662_b(x4, y4, z4).func_181669_b(r, green, blue, 255).func_181675_d();
  }
}
