package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.HudImageCache;
import de.dranetor.client.module.ClientModule;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiHopper;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiBrewingStand;
import net.minecraft.client.gui.inventory.GuiChest;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.gui.inventory.GuiCrafting;
import net.minecraft.client.gui.inventory.GuiDispenser;
import net.minecraft.client.gui.inventory.GuiFurnace;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Eigene Inventar-Optik: alle sieben Container-Screens werden zur Laufzeit neu eingefaerbt und mit Glas-Rahmen contourt, die Hotbar als eigene Leiste unter dem Bild. 
 */
public final class CustomInventory implements IResourceManagerReloadListener {

	/** Name + Normalmaße der sieben Containertexturen. */
	private static final Object[][] TEXTURES = {
		{ "inventory", 176, 166 }, { "generic_54", 176, 222 }, { "crafting_table", 176, 166 },
		{ "furnace", 176, 166 }, { "dispenser", 176, 166 }, { "hopper", 176, 133 },
		{ "brewing_stand", 176, 166 }
	};
	/** Dunkelgrau, in dem Minecraft jede Inventar-Aufschrift zeichnet. */
	private static final int TITLE_GRAY = 0x404040;

	private static final Map<String, Field> FIELDS = new HashMap<>();

	/** Themename, fuer den die Texturen gerade eingefaerbt sind; fehlgeschlagen = nichts. */
	private String installed;
	/** Themename, auf den als Letztes geprueft wurde - haelt den Polltakt billig. */
	private String checkedFor;
	private boolean dirty = true;
	private TitleFont font;
	private float selX = -1f;
	private long lastFrame;
	private final HudImageCache hotbarCache = new HudImageCache();
	private final Consumer<ScaledResolution> hotbarPainter = this::hotbarBackground;
	private int lastSelected = -1;

	public CustomInventory() {
		Minecraft mc = Minecraft.func_71410_x();
		// Registration is needed so a pack change marks the textures dirty.
		if (mc.func_110442_L() instanceof IReloadableResourceManager)
			((IReloadableResourceManager) mc.func_110442_L()).func_110542_a(this);
	}

	@Override
	public void func_110549_a(IResourceManager rm) {
		this.dirty = true;
		// Forwarded so the title font reloads its glyphs along with the pack.
		if (this.font != null)
			this.font.func_110549_a(rm);
	}

	@SubscribeEvent
	public void cacheLifetime(TickEvent.RenderTickEvent event) {
		if (event.phase != TickEvent.Phase.START)
			return;
		Minecraft mc = Minecraft.func_71410_x();
		// Drops the cached hotbar image whenever the custom hotbar would not be drawn.
		if (mc.field_71441_e == null || !ClientModule.CUSTOM_HOTBAR.on() || mc.field_71474_y.field_74319_N)
			this.hotbarCache.release();
	}

	/** Ersetzt die Hotbar: Leiste mit Glas-Look, gleitender Auswahl-Akzent, Items. */
	@SubscribeEvent
	public void onOverlay(RenderGameOverlayEvent.Pre e) {
		Minecraft mc = Minecraft.func_71410_x();
		if (e.type != RenderGameOverlayEvent.ElementType.HOTBAR || !ClientModule.CUSTOM_HOTBAR.on() || mc.field_71439_g == null
			|| mc.field_71442_b == null || mc.field_71442_b.func_78747_a())
			return;
		// Cancelling suppresses the vanilla hotbar for this frame.
		e.setCanceled(true);

		// Render.alpha and radiusScale are shared state. They are restored in finally even if
		// drawing throws.
		float oldA = Render.alpha, oldR = Render.radiusScale;
		Render.alpha = 1f;
		Render.radiusScale = 1f;
		try {
			hotbar(mc, e.resolution);
		} finally {
			Render.alpha = oldA;
			Render.radiusScale = oldR;
		}
	}

	private void hotbar(Minecraft mc, ScaledResolution res) {
		// The cached background contains the selection accent, so a slot change must invalidate
		// it.
		if (this.lastSelected != mc.field_71439_g.field_71071_by.field_70461_c) {
			this.lastSelected = mc.field_71439_g.field_71071_by.field_70461_c;
			this.hotbarCache.invalidate();
		}
		this.hotbarCache.draw(mc, res, this.hotbarPainter);

		// The bar is 182 wide, so x centers it. Slots are spaced 20 apart.
		int x = res.func_78326_a() / 2 - 91, y = res.func_78328_b() - 22;
		// Items werden jedes Frame frisch gezeichnet, nicht gecacht.
		for (int i = 0; i < 9; i++) {
			ItemStack stack = mc.field_71439_g.field_71071_by.field_70462_a[i];
			Render.item(stack, x + 3 + i * 20, y + 3, null);
		}
	}

	/** Statischer Anteil der Leiste - dieselbe Geometrie wie in {@link #hotbar}. */
	private void hotbarBackground(ScaledResolution res) {
		Minecraft mc = Minecraft.func_71410_x();
		int x = res.func_78326_a() / 2 - 91, y = res.func_78328_b() - 22;
		int sel = mc.field_71439_g.field_71071_by.field_70461_c;
		long now = System.currentTimeMillis();

		// Auswahl-Akzent gleitet animiert zum aktiven Slot.
		float target = sel * 20;
		// A negative selX means first draw, so it snaps straight to the target.
		if (this.selX < 0 || !ClientModule.ANIMATIONS.on())
			this.selX = target;
		else {
			// With ANIM_SPEED 100, 55 ms since the last paint gives k = 1 (a full jump), and 27.5
			// ms gives 0.5. k never exceeds 1, so there is no overshoot.
			float k = Math.min(1f, (now - this.lastFrame) / 55f * (float) ClientModule.ANIM_SPEED.value() / 100f);
			this.selX += (target - this.selX) * k;
			// Snapping ends the easing instead of creeping forever.
			if (Math.abs(target - this.selX) < 0.05f)
				this.selX = target;
		}
		this.lastFrame = now;

		// Fill opacity is at least 175 with glass or 225 without, but never lower than the theme
		// color's own alpha.
		int bg = Theme.bg(), fill = Render.withAlpha(bg, Math.max(bg >>> 24, ClientModule.GLASS.on() ? 175 : 225));
		Render.shadow(x, y, 182, 22, 6, 4, 90);
		Render.glass(x, y, 182, 22, 6, fill);
		// Pro Slot eine Vertiefung.
		int slot = Render.withAlpha(Theme.field(), 150);
		for (int i = 0; i < 9; i++)
			Render.rounded(x + 2 + i * 20, y + 2, 18, 18, 3, slot);
		// Gleitender Akzent mit Halo.
		int accent = Theme.accent();
		float sx = x + 1 + this.selX;
		if (ClientModule.GLOW.on() || ClientModule.GLASS.on())
			Render.glow(sx, y + 1, 20, 20, 4, 3, accent, 80);
		Render.rounded(sx, y + 1, 20, 20, 4, accent, Theme.accent2());
		Render.rounded(sx + 1, y + 2, 18, 18, 3, Render.mix(Theme.field(), accent, 0.3f));
	}

	/** Die Container, deren Optik hier umgebaut wird; jeder weitere bleibt auf dem Vanilla-Design. */
	private static boolean styled(GuiScreen gui) {
		return gui instanceof GuiInventory || gui instanceof GuiChest || gui instanceof GuiCrafting
			|| gui instanceof GuiFurnace || gui instanceof GuiDispenser || gui instanceof GuiHopper
			|| gui instanceof GuiBrewingStand;
	}

	/** Nur fuer unsere Container-Screens das Label-Schriftfeld tauschen. */
	@SubscribeEvent
	public void onDrawPre(GuiScreenEvent.DrawScreenEvent.Pre e) {
		// Any container screen runs update(), so the textures follow setting changes even on
		// unstyled screens.
		if (!(e.gui instanceof GuiContainer))
			return;
		try {
			update();
			if (styled(e.gui)) {
				Minecraft mc = Minecraft.func_71410_x();
				// Created lazily and only once a theme is installed. It is kept afterwards and
				// reused.
				if (this.installed != null && this.font == null)
					this.font = new TitleFont(mc);
				// Set on every draw. When nothing is installed, the standard font goes back in.
				field(GuiScreen.class, "field_146289_q", "fontRendererObj")
					.set(e.gui, this.installed != null ? this.font : mc.field_71466_p);
			}
		} catch (Throwable t) {
			BwLog.LOG.warn("Inventar-Design: " + t);
		}
	}

	/** Contur + Glas-Fenster hinter den (jetzt eingefaerbten) Container-Bildern. Zeichnet unter Items und Slots. */
	@SubscribeEvent
	public void onBackground(GuiScreenEvent.BackgroundDrawnEvent e) {
		if (this.installed == null || !styled(e.gui))
			return;
		try {
			int left = field(GuiContainer.class, "field_147003_i", "guiLeft").getInt(e.gui);
			int top = field(GuiContainer.class, "field_147009_r", "guiTop").getInt(e.gui);
			int w = field(GuiContainer.class, "field_146999_f", "xSize").getInt(e.gui);
			int h = field(GuiContainer.class, "field_147000_g", "ySize").getInt(e.gui);

			float oldA = Render.alpha, oldR = Render.radiusScale;
			Render.alpha = 1f;
			Render.radiusScale = 1f;
			try {
				int bg = Theme.bg();
				Render.shadow(left, top, w, h, 8f, 8, 140);
				if (ClientModule.GLOW.on())
					Render.glow(left, top, w, h, 8f, 6, Theme.accent(), 70);
				Render.outline(left, top, w, h, 8f, Render.withAlpha(Theme.line(), 230));
				Render.glass(left, top, w, h, 8f, Render.withAlpha(bg, Math.max(bg >>> 24, ClientModule.GLASS.on() ? 215 : 240)));
				Render.rounded(left + 10, top, w - 20, 1.5f, 0.75f, Theme.accent(), Theme.accent2());
			} finally {
				Render.alpha = oldA;
				Render.radiusScale = oldR;
			}
		} catch (Throwable t) {
			BwLog.LOG.warn("Inventar-Fenster: " + t);
		}
	}

	/** Bringt die eingefaerbten Texturen in den gewuenschten Zustand (idempotent). */
	private void update() throws Exception {
		Minecraft mc = Minecraft.func_71410_x();
		String want = ClientModule.CUSTOM_INV.on() ? "t" + ClientModule.THEME.index() : null;
		// Cheap path on every container frame. Only a resource reload or a different wanted theme
		// gets past it.
		if (!this.dirty && Objects.equals(want, this.checkedFor))
			return;
		this.dirty = false;
		this.checkedFor = want;

		// Every texture is reset before recoloring, so switching the theme or turning it off
		// starts from the current pack's images.
		TextureManager tm = mc.func_110434_K();
		for (Object[] t : TEXTURES)
			reset(tm, loc((String) t[0]));
		// Cleared before the loop so that an exception partway through leaves installed null.
		// checkedFor is already set by then, so the attempt is not repeated until a resource
		// reload or a theme change.
		this.installed = null;
		if (want == null)
			return;

		// Nur Texturen aus dem Standard-Pack werden eingefaerbt; eigene Texturen eines Resourcepacks bleiben unangetastet.
		String def = mc.func_110438_M().field_110620_b.func_130077_b();
		int done = 0;
		for (Object[] t : TEXTURES) {
			ResourceLocation rl = loc((String) t[0]);
			IResource res = mc.func_110442_L().func_110536_a(rl);
			if (!def.equals(res.func_177240_d()))
				continue;
			BufferedImage img;
			try (InputStream in = res.func_110527_b()) {
				img = ImageIO.read(in);
			}
			tm.func_110579_a(rl, new DynamicTexture(recolor(img, (int) t[1], (int) t[2])));
			done++;
		}
		// Only a full set of seven recolored textures marks the theme as installed. Otherwise
		// installed stays null, so the window and the title font stay off.
		if (done == TEXTURES.length) {
			this.installed = want;
		} else {
			// unvollstaendig = gemischtes Design -> alles zurueck ins Reine
			for (Object[] t : TEXTURES)
				reset(tm, loc((String) t[0]));
		}
	}

	/** Textur vergessen, damit der naechste Bind - mit aktuellem Pack-Stapel - neu geladen wird. */
	private static void reset(TextureManager tm, ResourceLocation rl) {
		tm.func_147645_c(rl);
		try {
			@SuppressWarnings("unchecked")
			Map<ResourceLocation, ?> map = ReflectionHelper.getPrivateValue(TextureManager.class, tm,
				"field_110585_a", "mapTextureObjects");
			// Removing the entry from the manager's map is what makes the next bind load the
			// texture again from the pack stack.
			map.remove(rl);
		} catch (Throwable t) {
			BwLog.LOG.warn("Inventar-Textur zurücksetzen: " + t);
		}
	}

	private static ResourceLocation loc(String name) {
		return new ResourceLocation("textures/gui/container/" + name + ".png");
	}

	/**
	 * Faerbt ein Container-Bild um: graue Pixel werden nach ihrer Helligkeit durch die 5-stoppige Theme-Rampe
	 * geschoben, farbige Pixel (Pfeile, Fortschrittsbalken, Indikatoren) bleiben unveraendert.
	 * <p>
	 * Innerhalb des Fensters ({@code mw}/{@code mh} = Normalmaß, bei groesseren Texturen mitskaliert) bleiben der
	 * Randstreifen und die helle Fensterflaeche transparent.
	 */
	private static BufferedImage recolor(BufferedImage src, int mw, int mh) {
		// card is forced opaque. The source alpha is applied per pixel later.
		int field = Theme.field(), line = Theme.line(), card = 0xFF000000 | Theme.card();
		int[] stopL = { 0, 55, 139, 198, 255 };
		int[] stopC = { Render.mix(field, 0xFF000000, 0.35f), line, field, card, Render.mix(line, 0xFFFFFFFF, 0.15f) };

		int sw = src.getWidth(), sh = src.getHeight();
		// For a 512-wide pack texture, scale = 2, so a 176x166 window becomes fw = 352, fh = 332,
		// and edge = 8. A standard 256 texture keeps edge at 4.
		float scale = sw / 256f; // Standardtexturen: 1 (256er-Quadrat); HD-Packs: 2/4/8...
		int fw = Math.round(mw * scale), fh = Math.round(mh * scale); // Fenstergroesse
		int edge = Math.max(4, Math.round(4 * scale));

		BufferedImage out = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				int c = src.getRGB(x, y);
				int a = c >>> 24;
				if (a == 0)
					continue;
				boolean inside = x < fw && y < fh;
				// Pixels skipped here stay fully transparent, because a new ARGB image starts with
				// every pixel at zero.
				if (inside && !(x >= edge && y >= edge && x < fw - edge && y < fh - edge))
					continue; // Randstreifen des Fensters bleibt frei
				int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
				// Channels more than 6 apart count as colored. Only near-gray pixels go through
				// the ramp.
				if (Math.abs(r - g) > 6 || Math.abs(g - b) > 6) { // farbig -> unveraendert uebernehmen
					out.setRGB(x, y, c);
					continue;
				}
				int l = (r + g + b) / 3;
				// Gray within 4 of 198 inside the window is left out so the glass panel from
				// onBackground shows through.
				if (inside && Math.abs(l - 198) <= 4)
					continue; // helle Fensterflaeche bleibt transparent
				int i = 0;
				// The search stops at stopL.length - 2, so i + 1 is always a valid stop. For
				// example, l = 150 passes 55 and 139, stops at i = 2, and gives f = (150 - 139) /
				// (198 - 139) ≈ 0.19 between field and card. l = 255 ends at i = 3 with f = 1.
				while (i < stopL.length - 2 && l > stopL[i + 1])
					i++;
				float f = (l - stopL[i]) / (float) (stopL[i + 1] - stopL[i]);
				out.setRGB(x, y, Render.withAlpha(Render.mix(stopC[i], stopC[i + 1], f), a));
			}
		}
		return out;
	}

	private static Field field(Class<?> owner, String srg, String name) {
		// Cached by plain name only, so two owners must never share a name here.
		Field f = FIELDS.get(name);
		if (f == null) {
			f = ReflectionHelper.findField(owner, srg, name);
			FIELDS.put(name, f);
		}
		return f;
	}

	/** Schrift fuer die Container-Screens: zeichnet Aufschriften in {@link #TITLE_GRAY} hell. */
	private static final class TitleFont extends FontRenderer {

		TitleFont(Minecraft mc) {
			// Gleiche Schrifttextur und Einstellungen wie die Standardschrift.
			super(mc.field_71474_y, new ResourceLocation("textures/font/ascii.png"), mc.func_110434_K(), mc.field_71466_p.func_82883_a());
			func_78275_b(mc.field_71466_p.func_78260_a());
			func_110549_a(mc.func_110442_L());
		}

		@Override
		public int func_175065_a(String text, float x, float y, int color, boolean shadow) {
			// Dunkelgraue Aufschriften hell zeichnen, damit sie auf dem dunklen Fenster lesbar bleiben.
			if ((color & 0xFFFFFF) == TITLE_GRAY)
				color = 0xFFE2E6EE;
			return super.func_175065_a(text, x, y, color, shadow);
		}
	}
}
