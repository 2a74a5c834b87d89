/*
 * Runs a set of switchable visual smoothing effects as one module. Forge event handlers record
 * timestamps and earlier values for world changes, respawns, chat, hits, hotbar counts, health and
 * XP. Render and overlay handlers turn the time elapsed since those stamps into eased progress,
 * which fades, slides or interpolates HUD and world elements. All of this state sits in static
 * fields shared by the tick, render and overlay handlers. Per-frame smoothing goes through frameK,
 * whose frame time is refreshed at the start of each render tick. Several overlay handlers cancel
 * a vanilla element and draw their own version, and two public static helpers let other HUD code
 * ask for slide and fade progress.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SectionSetting;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.Entity;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.boss.BossStatus;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.GuiIngameForge;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.DrawBlockHighlightEvent;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.FOVUpdateEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * 20 kleine Effekte, die das Spiel flüssiger wirken lassen.
 */
public final class SmoothPack extends Module {

	/**
	 * Hidden setting that init binds as the module's enabled state; every handler that draws or
	 * changes game settings checks it before doing anything.
	 */
	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

	// ── Übergänge ───────────────────────────────────────────────────────
	static final BoolSetting WORLD_FADE   = new BoolSetting("worldFade", "Welt-Überblendung", true);
	static final BoolSetting RESPAWN_FADE = new BoolSetting("respawnFade", "Respawn-Überblendung", true);
	static final BoolSetting CHAT_SLIDE   = new BoolSetting("chatSlide", "Chat-Nachrichten gleiten herein", true);
	static final BoolSetting TAB_SLIDE    = new BoolSetting("tabSlide", "Tab-Liste gleitet auf", true);
	static final BoolSetting HUD_FADE     = new BoolSetting("hudFade", "HUD-Anzeigen blenden weich ein", true);

	// ── Leisten & Werte ─────────────────────────────────────────────────
	static final BoolSetting CALM_HEARTS  = new BoolSetting("calmHearts", "Ruhige Herzen (kein Zittern)", true);
	static final BoolSetting DAMAGE_TRAIL = new BoolSetting("damageTrail", "Schaden-Nachlauf", true);
	static final BoolSetting HEAL_GLOW    = new BoolSetting("healGlow", "Heil-Leuchten", true);
	static final BoolSetting XP_SMOOTH    = new BoolSetting("xpSmooth", "XP-Leiste füllt sich weich", true);
	static final BoolSetting SLOT_HOVER   = new BoolSetting("slotHover", "Inventar-Hover gleitet", true);
	static final BoolSetting HOTBAR_PULSE = new BoolSetting("hotbarPulse", "Hotbar-Puls beim Aufsammeln", true);
	static final BoolSetting CALM_FOOD    = new BoolSetting("calmFood", "Ruhige Hungerleiste (kein Zittern)", true);
	static final BoolSetting BOSS_GLIDE   = new BoolSetting("bossGlide", "Bossbar gleitet herein", true);
	static final BoolSetting HIT_PULSE    = new BoolSetting("hitPulse", "Treffer-Puls am Fadenkreuz", true);

	// ── Weltgefühl ──────────────────────────────────────────────────────
	static final BoolSetting BLOCK_SLIDE = new BoolSetting("blockSlide", "Weicher Blockrahmen", true);
	static final BoolSetting CAM_3P      = new BoolSetting("cam3p", "Weiche F5-Kamera", true);
	static final BoolSetting FOV_SMOOTH  = new BoolSetting("fovSmooth", "Weicher Sprint-FOV", true);
	static final BoolSetting CAM_TILT    = new BoolSetting("camTilt", "Lebendige Kamera (Neigung beim Strafen)", false);

	// ── Bildrate & Last ─────────────────────────────────────────────────
	static final BoolSetting STABLE_FPS    = new BoolSetting("stableFps", "Stabile Bildrate (Monitor-Takt)", false);
	static final BoolSetting PARTICLE_AUTO = new BoolSetting("particleAuto", "Partikel-Automatik bei FPS-Einbruch", true);

	public SmoothPack() {
		super("smoothpack", "Flüssig-Paket", "20 Effekte, die das Spiel flüssiger wirken lassen.", Category.OPTIK);
	}

	@Override public String icon() { return "sparkle"; }

	@Override
	public void init() {
		bindEnabled(ON::get, ON::set);
		add(new SectionSetting("secTrans", "Übergänge"));
		add(WORLD_FADE.desc("Bei Welt- oder Serverwechsel sanft aus Schwarz einblenden"));
		add(RESPAWN_FADE.desc("Nach dem Respawn sanft einblenden"));
		add(CHAT_SLIDE.desc("Neue Nachrichten schieben den Chat weich nach oben"));
		add(TAB_SLIDE.desc("Tab-Liste gleitet beim Öffnen herunter"));
		add(HUD_FADE.desc("HUD-Anzeigen blenden ein, statt plötzlich da zu sein"));
		add(BOSS_GLIDE.desc("Neue Bossbar-Texte gleiten von oben herein"));
		add(new SectionSetting("secBars", "Leisten"));
		add(CALM_HEARTS.desc("Herzen zittern nicht mehr bei wenig Leben oder Regeneration"));
		// Both heart sub-options are read only inside hearts(), which runs only while CALM_HEARTS
		// is on, so they are shown only in that case.
		add(DAMAGE_TRAIL.desc("Verlorene Herzen leuchten kurz weiß nach").visibleIf(CALM_HEARTS::on).sub());
		add(HEAL_GLOW.desc("Neu gewonnene Herzen glimmen kurz grün").visibleIf(CALM_HEARTS::on).sub());
		add(XP_SMOOTH.desc("Die Erfahrungsleiste füllt sich gleitend statt in Sprüngen"));
		add(SLOT_HOVER.desc("Im Inventar gleitet ein Rahmen zum Slot unter der Maus"));
		add(HOTBAR_PULSE.desc("Ein Hotbar-Slot leuchtet kurz auf, wenn dort etwas dazukommt"));
		add(CALM_FOOD.desc("Die Hungerleiste zittert nicht mehr, wenn die Sättigung leer ist"));
		add(HIT_PULSE.desc("Fadenkreuz pulsiert kurz, wenn du zuschlägst"));
		add(new SectionSetting("secCam", "Welt & Kamera"));
		// onHighlight steps aside whenever BlockOverlay.ON is on, whatever this setting says.
		add(BLOCK_SLIDE.desc("Block-Rahmen gleitet weich (nur ohne Block-Overlay-Modul)"));
		add(CAM_3P.desc("In F5 folgt die Kamera weich statt ruckartig"));
		add(FOV_SMOOTH.desc("Sprint- und Speed-Wechsel ändern das Sichtfeld sanfter"));
		add(CAM_TILT.desc("Kamera neigt sich leicht beim Seitwärtslaufen"));
		add(new SectionSetting("secFps", "Bildrate"));
		add(STABLE_FPS.desc("Begrenzt die FPS auf deine Monitor-Hz – weniger Ruckeln"));
		add(PARTICLE_AUTO.desc("Bei FPS-Einbrüchen kurz weniger Partikel, danach wieder normal"));

		SafeEvents.register(this);
	}

	// ───────────── Zustand ─────────────

	private static float ease(float p) { p = Math.max(0f, Math.min(1f, p)); return 1f - (1f - p) * (1f - p) * (1f - p); }
	/**
	 * Returns the fraction of ms elapsed since the stamp, capped at 1 but not floored. ease() then
	 * clamps to 0..1 and applies a cubic ease-out: p 0.5 gives 1 - 0.5³ = 0.875, so motion is fast
	 * at first and slows near the end.
	 */
	private static float progress(long since, float ms) { return Math.min(1f, (System.currentTimeMillis() - since) / ms); }

	/**
	 * These start at 0, so progress() reads them as long finished until an event stamps them.
	 */
	private static long worldAt, respawnAt, chatAt;
	/**
	 * Compared by reference against the current world on each tick to detect a world or server
	 * change.
	 */
	private static Object lastWorld;
	private static boolean wasGhost;
	/**
	 * Start time in ms of the pulse for each of the nine hotbar slots; a stamp older than 450 ms
	 * draws nothing.
	 */
	private static final long[] pulse = new long[9];
	/**
	 * Stack size seen on the previous tick for each hotbar slot, used to spot increases.
	 */
	private static final int[] counts = new int[9];

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent event) {
		Minecraft mc = Minecraft.func_71410_x();
		// Only the END phase does work, so each tick is handled once.
		if (event.phase != TickEvent.Phase.END) return;
		// When the module is off, any saved values are written back and the sentinel -1 marks them
		// restored, so switching off undoes both setting overrides.
		if (!ON.on()) {
			if (savedFps0 >= 0) { mc.field_71474_y.field_74350_i = savedFps0; savedFps0 = -1; }
			if (savedParticles >= 0) { mc.field_71474_y.field_74362_aa = savedParticles; savedParticles = -1; }
			return;
		}
		// Welt-/Serverwechsel
		if (mc.field_71441_e != lastWorld) {
			lastWorld = mc.field_71441_e;
			worldAt = System.currentTimeMillis();
			lastHealth = -1; trailHealth = -1; xpShown = -1;
		}
		if (mc.field_71439_g == null) return;
		// Respawn: gerade Geist → nicht mehr Geist
		boolean ghost = mc.field_71442_b != null
				&& (mc.field_71442_b.func_178889_l() == WorldSettings.GameType.SPECTATOR
				|| mc.field_71439_g.field_71075_bZ.field_75101_c && !mc.field_71439_g.field_71075_bZ.field_75098_d);
		// ghost is true in spectator game type or when the two capability flags are as tested.
		// Only the step from ghost to not-ghost stamps the respawn fade.
		if (wasGhost && !ghost) respawnAt = System.currentTimeMillis();
		wasGhost = ghost;
		// Hotbar-Puls
		for (int i = 0; i < 9; i++) {
			ItemStack stack = mc.field_71439_g.field_71071_by.field_70462_a[i];
			int count = stack == null ? 0 : stack.field_77994_a;
			// Only increases count, and only once field_70173_aa exceeds 40. Stack 3 → 5 or empty
			// → 1 starts a pulse, while 5 → 4 does not.
			if (count > counts[i] && counts[i] >= 0 && mc.field_71439_g.field_70173_aa > 40) pulse[i] = System.currentTimeMillis();
			counts[i] = count;
		}
		// Stabile Bildrate
		if (STABLE_FPS.on()) {
			// The player's value is saved only once while savedFps0 is -1. The desktop refresh
			// rate is then written clamped to 30..260, with 0 or less treated as 60: 144 stays
			// 144, 300 becomes 260, 24 becomes 30. It is written only on enabling, not on every
			// tick.
			if (savedFps0 < 0) {
				savedFps0 = mc.field_71474_y.field_74350_i;
				int hz = Display.getDesktopDisplayMode().getFrequency();
				mc.field_71474_y.field_74350_i = Math.max(30, Math.min(260, hz > 0 ? hz : 60));
			}
		} else if (savedFps0 >= 0) { mc.field_71474_y.field_74350_i = savedFps0; savedFps0 = -1; }
		// Partikel bei Einbruch (Prüfung alle 2 Sek.)
		if (mc.field_71439_g.field_70173_aa % 40 == 0) {
			int fps = Minecraft.func_175610_ah();
			// Hysteresis: the value is forced to 2 below 50 and restored only above 90, so a
			// reading between 50 and 90 changes nothing and the setting does not flip back and
			// forth. fps of 0 is ignored. The override happens only when the current value is
			// below 2, and only that value is saved.
			if (PARTICLE_AUTO.on() && savedParticles < 0 && fps > 0 && fps < 50 && mc.field_71474_y.field_74362_aa < 2) {
				savedParticles = mc.field_71474_y.field_74362_aa;
				mc.field_71474_y.field_74362_aa = 2;
			} else if (savedParticles >= 0 && (fps > 90 || !PARTICLE_AUTO.on())) {
				mc.field_71474_y.field_74362_aa = savedParticles; savedParticles = -1;
			}
		}
	}

	/**
	 * -1 means nothing is saved; otherwise this holds the player's own value, which is written
	 * back when the override ends.
	 */
	private static int savedFps0 = -1;
	private static int savedParticles = -1;

	/**
	 * LOWEST priority runs after other handlers, so their cancellation is visible here. Canceled
	 * messages and those with type 2 don't restart the chat slide.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void onChat(ClientChatReceivedEvent event) {
		if (!event.isCanceled() && event.type != 2) chatAt = System.currentTimeMillis();
	}

	/**
	 * Draws after the container screen has finished drawing, so the hover frame lies on top of it.
	 */
	@SubscribeEvent
	public void onGuiPost(GuiScreenEvent.DrawScreenEvent.Post event) {
		if (!ON.on() || !SLOT_HOVER.on() || !(event.gui instanceof GuiContainer)) return;
		slotHover((GuiContainer) event.gui);
	}

	// ── Inventar-Hover ──
	private static Field theSlot, guiLeft, guiTop;
	/**
	 * -1 means no frame is shown yet, so the next hovered slot snaps into place instead of sliding
	 * from a stale position.
	 */
	private static float hoverX = -1, hoverY = -1;

	/**
	 * Looks up the three GuiContainer fields by reflection on first use, trying both listed names,
	 * and caches them in the static fields. Any exception switches SLOT_HOVER off, so a failing
	 * lookup is not retried every frame.
	 */
	private static void slotHover(GuiContainer container) {
		try {
			if (theSlot == null) {
				theSlot = ReflectionHelper.findField(GuiContainer.class, "theSlot", "field_147006_u");
				guiLeft = ReflectionHelper.findField(GuiContainer.class, "guiLeft", "field_147003_i");
				guiTop = ReflectionHelper.findField(GuiContainer.class, "guiTop", "field_147009_r");
			}
			Slot slot = (Slot) theSlot.get(container);
			// Only hoverX is reset; the hoverX < 0 check below then snaps both coordinates.
			if (slot == null) { hoverX = -1; return; }
			// Slot coordinates are relative to the GUI's left and top, so those offsets are added
			// to get screen coordinates.
			float tx = guiLeft.getInt(container) + slot.field_75223_e;
			float ty = guiTop.getInt(container) + slot.field_75221_f;
			if (hoverX < 0) { hoverX = tx; hoverY = ty; }
			// Each frame moves the frame 35% of the remaining distance at 60 FPS, scaled for other
			// frame rates by frameK.
			float k = frameK(0.35f);
			hoverX += (tx - hoverX) * k; hoverY += (ty - hoverY) * k;
			GlStateManager.func_179097_i();
			// A 16 px slot gets an outer frame of 19 px starting 1.5 px before it, which is 1.5 px
			// on each side, and a fainter inner frame of 17 px, which is 0.5 px on each side.
			Render.rounded(hoverX - 1.5f, hoverY - 1.5f, 19, 19, 3, 0x55FFFFFF);
			Render.rounded(hoverX - 0.5f, hoverY - 0.5f, 17, 17, 2.5f, 0x22FFFFFF);
			GlStateManager.func_179126_j();
		} catch (Exception ignored) { SLOT_HOVER.set(false); }
	}

	// Bildraten-unabhängiger Glättungsfaktor: perSixtieth gilt für einen Frame bei 60 FPS
	private static float frameK(float perSixtieth) { return 1f - (float) Math.pow(1f - perSixtieth, frameDt * 60f); }
	/**
	 * Length of the last frame in seconds. At 60 FPS the exponent in frameK is 1, so k equals
	 * perSixtieth. At 30 FPS it is 2, so 0.35 becomes 1 - 0.65² ≈ 0.58 and the same share is
	 * covered per second.
	 */
	private static float frameDt = 1f / 60f;
	/**
	 * Nanosecond stamp of the previous render-tick start, read by onRender to measure frameDt.
	 */
	private static long lastFrame = System.nanoTime();

	/**
	 * Measured only at START. The clamp to 0.0005..0.1 s means a two-second stall counts as 0.1 s,
	 * so no smoothed value leaps in one frame.
	 */
	@SubscribeEvent public void onRender(TickEvent.RenderTickEvent event) { if (event.phase == TickEvent.Phase.START) { long now = System.nanoTime(); frameDt = Math.max(0.0005f, Math.min(0.1f, (now - lastFrame) / 1_000_000_000f)); lastFrame = now; } }

	// ── Chat-Gleiten ──
	@SubscribeEvent
	public void onChatOverlay(RenderGameOverlayEvent.Chat event) {
		if (!ON.on() || !CHAT_SLIDE.on()) return;
		// Shifts the chat down by up to 9 px and eases it back over 160 ms. At 80 ms, progress 0.5
		// eases to 0.875 and round(1.125) gives a 1 px offset.
		float p = ease(progress(chatAt, 160));
		event.posY += Math.round((1 - p) * 9f);
	}

	// ── Leisten übernehmen ──
	@SubscribeEvent
	public void onPre(RenderGameOverlayEvent.Pre event) {
		// Each branch cancels the vanilla element and draws a replacement at the same point.
		// Health and food need a player, and XP also needs func_78763_f() on the controller to be
		// true. The boss branch has no player check.
		if (!ON.on()) return;
		Minecraft mc = Minecraft.func_71410_x();
		if (event.type == RenderGameOverlayEvent.ElementType.HEALTH && CALM_HEARTS.on() && mc.field_71439_g != null) {
			event.setCanceled(true);
			hearts(mc, event.resolution.func_78326_a(), event.resolution.func_78328_b());
		} else if (event.type == RenderGameOverlayEvent.ElementType.FOOD && CALM_FOOD.on() && mc.field_71439_g != null) {
			event.setCanceled(true);
			food(mc, event.resolution.func_78326_a(), event.resolution.func_78328_b());
		} else if (event.type == RenderGameOverlayEvent.ElementType.BOSSHEALTH && BOSS_GLIDE.on()) {
			event.setCanceled(true);
			boss(mc, event.resolution.func_78326_a());
		} else if (event.type == RenderGameOverlayEvent.ElementType.EXPERIENCE && XP_SMOOTH.on()
				&& mc.field_71439_g != null && mc.field_71442_b.func_78763_f()) {
			event.setCanceled(true);
			xp(mc, event.resolution.func_78326_a(), event.resolution.func_78328_b());
		}
	}

	// ── Treffer-Puls ──
	private static long hitAt;
	/**
	 * Stamps the crosshair pulse only when the attacker is the local player instance, not another
	 * player.
	 */
	@SubscribeEvent
	public void onAttack(AttackEntityEvent event) {
		if (event.entityPlayer == Minecraft.func_71410_x().field_71439_g) hitAt = System.currentTimeMillis();
	}

	/**
	 * Draws ten food icons right to left from the hotbar's right edge with no per-icon offset. It
	 * reads GuiIngameForge.right_height as its row and raises it by 10 so later right-side
	 * elements stack above.
	 */
	private static void food(Minecraft mc, int width, int height) {
		mc.func_110434_K().func_110577_a(Gui.field_110324_m);
		GlStateManager.func_179147_l();
		GlStateManager.func_179131_c(1, 1, 1, 1);
		int left = width / 2 + 91, top = height - GuiIngameForge.right_height;
		GuiIngameForge.right_height += 10;
		// Icon i stands for level point 2i+1: below level it is full, equal to it half. With level
		// 7, icons 0 to 2 are full (1, 3, 5), icon 3 is half (7) and the rest are empty.
		int level = mc.field_71439_g.func_71024_bL().func_75116_a();
		boolean hunger = mc.field_71439_g.func_70644_a(Potion.field_76438_s);
		for (int i = 0; i < 10; ++i) {
			int idx = i * 2 + 1, x = left - i * 8 - 9;
			// With the Potion.field_76438_s effect active, the foreground and background texture
			// offsets switch to the other icon set.
			int icon = hunger ? 52 : 16, background = hunger ? 13 : 0;
			mc.field_71456_v.func_73729_b(x, top, 16 + background * 9, 27, 9, 9);
			if (idx < level) mc.field_71456_v.func_73729_b(x, top, icon + 36, 27, 9, 9);
			else if (idx == level) mc.field_71456_v.func_73729_b(x, top, icon + 45, 27, 9, 9);
		}
		GlStateManager.func_179084_k();
	}

	// ── Bossbar: gleitet von oben herein ──
	private static long bossAt; private static String lastBoss;
	/**
	 * Returns without drawing while there is no name or BossStatus.field_82826_b is used up, and
	 * decrements that counter once per drawn frame. Each change of name text restarts the 280 ms
	 * slide.
	 */
	private static void boss(Minecraft mc, int width) {
		if (BossStatus.field_82827_c == null || BossStatus.field_82826_b <= 0) return;
		BossStatus.field_82826_b--; // Anzeigedauer herunterzählen
		if (!BossStatus.field_82827_c.equals(lastBoss)) { lastBoss = BossStatus.field_82827_c; bossAt = System.currentTimeMillis(); }
		float p = ease(progress(bossAt, 280));
		// func_179094_E is called before the try and func_179121_F in the finally, so the second
		// runs even if drawing throws.
		GlStateManager.func_179094_E();
		try {
		// Passes -(1 - p) * 18: -18 at p 0, reaching 0 once eased progress is 1, so the bar slides
		// in from above.
		GlStateManager.func_179109_b(0, -(1f - p) * 18f, 0);
		mc.func_110434_K().func_110577_a(Gui.field_110324_m);
		GlStateManager.func_179147_l(); GlStateManager.func_179131_c(1, 1, 1, 1);
		// The filled width is field_82828_a times 183, truncated, so 0.5 gives 91 px; nothing is
		// drawn at 0.
		int x = width / 2 - 91, filled = (int) (BossStatus.field_82828_a * 183f);
		mc.field_71456_v.func_73729_b(x, 12, 0, 74, 182, 5);
		mc.field_71456_v.func_73729_b(x, 12, 0, 74, 182, 5);
		if (filled > 0) mc.field_71456_v.func_73729_b(x, 12, 0, 79, filled, 5);
		String name = BossStatus.field_82827_c;
		// Centres the name by subtracting half its string width from the screen centre, at y 2
		// above the bar.
		mc.field_71466_p.func_175063_a(name, width / 2f - mc.field_71466_p.func_78256_a(name) / 2f, 2, 0xFFFFFF);
		GlStateManager.func_179131_c(1, 1, 1, 1);
		mc.func_110434_K().func_110577_a(Gui.field_110324_m);
		GlStateManager.func_179084_k();
		} finally { GlStateManager.func_179121_F(); }
	}

	/**
	 * The hit pulse runs on the CROSSHAIRS post event. Everything after the ALL check runs only on
	 * the ALL event, once the whole overlay is drawn.
	 */
	@SubscribeEvent
	public void onPost(RenderGameOverlayEvent.Post event) {
		// Treffer-Puls am Fadenkreuz
		if (ON.on() && HIT_PULSE.on() && event.type == RenderGameOverlayEvent.ElementType.CROSSHAIRS) {
			float p = (System.currentTimeMillis() - hitAt) / 220f;
			// p below 0 would mean a future stamp and is skipped. The initial hitAt of 0 gives a
			// huge p, so nothing is drawn before a hit.
			if (p >= 0 && p < 1f) {
				float cx = event.resolution.func_78326_a() / 2f, cy = event.resolution.func_78328_b() / 2f;
				// The strokes move from 4 px to 8 px away from the centre while alpha drops from
				// 200 to 0. At 110 ms, p 0.5 gives d 7.5 and alpha 100.
				float d = 4 + ease(p) * 4;
				int c = Render.withAlpha(0xFFFFFFFF, (int) (200 * (1 - p)));
				// Vier kurze Striche, die sich nach außen weg bewegen
				Render.rect(cx - d - 2, cy - .5f, 2, 1, c);
				Render.rect(cx + d, cy - .5f, 2, 1, c);
				Render.rect(cx - .5f, cy - d - 2, 1, 2, c);
				Render.rect(cx - .5f, cy + d, 1, 2, c);
			}
		}
		if (!ON.on()) return;
		if (event.type != RenderGameOverlayEvent.ElementType.ALL) return;
		Minecraft mc = Minecraft.func_71410_x();
		int width = event.resolution.func_78326_a(), height = event.resolution.func_78328_b();
		// Hotbar-Puls
		if (HOTBAR_PULSE.on() && mc.field_71439_g != null) {
			long now = System.currentTimeMillis();
			for (int i = 0; i < 9; i++) {
				// Each slot's pulse lasts 450 ms. The rounded frame starts 2 px larger on every
				// side and shrinks to the slot's 20 px size while alpha falls from 110 to 0. Slots
				// are 20 px apart starting at centre - 91.
				float p = (now - pulse[i]) / 450f;
				if (p < 0 || p >= 1f) continue;
				float x = width / 2f - 91 + i * 20 + 1, y = height - 22 + 1;
				float grow = 2 * (1 - p);
				Render.rounded(x - grow, y - grow, 20 + grow * 2, 20 + grow * 2, 4, Render.withAlpha(0xFFFFFFFF, (int) (110 * (1 - p))));
			}
		}
		// Überblendungen großflächig
		float wp = progress(worldAt, 700), rp = progress(respawnAt, 450);
		// The world fade wins. The respawn tint, which is darker and capped at alpha 170 rather
		// than 255, shows only once the 700 ms world fade has ended.
		if (WORLD_FADE.on() && wp < 1f)
			Render.rect(0, 0, width, height, Render.withAlpha(0xFF000000, (int) (255 * (1 - ease(wp)))));
		else if (RESPAWN_FADE.on() && rp < 1f)
			Render.rect(0, 0, width, height, Render.withAlpha(0xFF050A12, (int) (170 * (1 - ease(rp)))));
	}

	// ───────────── Herzen: ruhig + Nachlauf ─────────────

	private static float trailHealth = -1, lastHealth = -1;
	/**
	 * trailAt restarts the 350 ms hold before the trail starts falling; healAt starts the 600 ms
	 * heal glow.
	 */
	private static long trailAt, healAt;
	/**
	 * Health before the latest gain; only icons whose point lies above it glow.
	 */
	private static float healFrom;

	/**
	 * Redraws the health icons without per-icon offsets. It reads GuiIngameForge.left_height as
	 * its top and raises it for the rows used. Along the way it tracks across frames the trailing
	 * health value and the last heal.
	 */
	private static void hearts(Minecraft mc, int width, int height) {
		float health = mc.field_71439_g.func_110143_aJ();
		float max = (float) mc.field_71439_g.func_110148_a(SharedMonsterAttributes.field_111267_a).func_111126_e();
		float absorb = mc.field_71439_g.func_110139_bj();
		long now = System.currentTimeMillis();
		// Stabiler Schaden-Nachlauf: weißes „hinten" bleibt kurz, fällt dann weich auf die echte HP
		if (lastHealth < 0) trailHealth = lastHealth = health;
		// A hit keeps the trail at the highest pre-hit value, so quick consecutive hits don't
		// lower it, and restarts the hold. A gain records where the heal began.
		if (health < lastHealth) { if (trailHealth < lastHealth) trailHealth = lastHealth; trailAt = now; }
		else if (health > lastHealth) { healFrom = lastHealth; healAt = now; }
		lastHealth = health;
		// After the 350 ms hold the trail eases 12% per 60 FPS frame toward health. It is never
		// left below health, so healing past it drags it up.
		if (now - trailAt > 350) trailHealth += (health - trailHealth) * frameK(0.12f);
		if (trailHealth < health) trailHealth = health;

		int hp = MathHelper.func_76123_f(health);
		// Rows are ceil((max + absorb) / 20) and row spacing is max(10 - (rows - 2), 3). With max
		// 40 and absorb 20 that gives 3 rows at 9 px, and left_height grows by 27 + 1 = 28. With
		// max 20 it gives 1 row at 11 px, and the correction brings the growth back to 10.
		int healthRows = MathHelper.func_76123_f((max + absorb) / 2f / 10f);
		int rowHeight = Math.max(10 - (healthRows - 2), 3);
		int left = width / 2 - 91, top = height - GuiIngameForge.left_height;
		GuiIngameForge.left_height += healthRows * rowHeight;
		if (rowHeight != 10) GuiIngameForge.left_height += 10 - rowHeight;

		mc.func_110434_K().func_110577_a(Gui.field_110324_m);
		GlStateManager.func_179147_l();
		GlStateManager.func_179131_c(1, 1, 1, 1);
		int margin = 16;
		// The base texture offset is 16, moved by 36 or 72 when Potion.field_76436_u or
		// Potion.field_82731_v is active.
		if (mc.field_71439_g.func_70644_a(Potion.field_76436_u)) margin += 36;
		else if (mc.field_71439_g.func_70644_a(Potion.field_82731_v)) margin += 72;
		// topV switches to 45 when the world info's func_76093_s() is true.
		int topV = mc.field_71441_e.func_72912_H().func_76093_s() ? 45 : 0;
		float absorbLeft = absorb;
		GuiIngame hud = mc.field_71456_v;
		// Walks icons from the last to the first: ceil((max + absorb) / 2) of them, 12 for max 20
		// and absorb 4. Indices 0 to 9 sit on row 0 and 10 to 19 on row 1, drawn rowHeight higher.
		for (int i = MathHelper.func_76123_f((max + absorb) / 2f) - 1; i >= 0; --i) {
			int row = MathHelper.func_76123_f((i + 1) / 10f) - 1;
			int x = left + i % 10 * 8, y = top - row * rowHeight;
			hud.func_73729_b(x, y, 16, topV, 9, 9); // Rahmen
			// Nachlauf (weiß)
			if (DAMAGE_TRAIL.on() && trailHealth > health + 0.1f) {
				if (i * 2 + 1 < MathHelper.func_76123_f(trailHealth))
					hud.func_73729_b(x, y, margin + 54, topV, 9, 9);
				else if (i * 2 + 1 == MathHelper.func_76123_f(trailHealth))
					hud.func_73729_b(x, y, margin + 63, topV, 9, 9);
			}
			// Absorption takes 2 points per icon from the highest index down, so it fills the
			// icons beyond the health ones. An odd amount draws a half icon only on the first,
			// highest icon: absorb 3 gives index 11 half and index 10 full.
			if (absorbLeft > 0) {
				hud.func_73729_b(x, y, absorbLeft == absorb && absorb % 2f == 1 ? margin + 153 : margin + 144, topV, 9, 9);
				absorbLeft -= 2;
			} else {
				if (i * 2 + 1 < hp) hud.func_73729_b(x, y, margin + 36, topV, 9, 9);
				else if (i * 2 + 1 == hp) hud.func_73729_b(x, y, margin + 45, topV, 9, 9);
			}
			// ruhiges Heil-Leuchten
			float glow = (now - healAt) / 600f;
			// Glows icons whose point 2i+1 lies above healFrom and up to hp, for 600 ms. Healing
			// from 12 to 16 lights points 13 and 15, so icons 6 and 7. The colour is reset so
			// later icons aren't tinted.
			if (HEAL_GLOW.on() && glow < 1f && i * 2 + 1 > healFrom && i * 2 + 1 <= hp) {
				GlStateManager.func_179131_c(0.5f, 1f, 0.6f, 0.6f * (1 - glow));
				hud.func_73729_b(x, y, margin + 36, topV, 9, 9);
				GlStateManager.func_179131_c(1, 1, 1, 1);
			}
		}
		GlStateManager.func_179084_k();
	}

	// ───────────── XP: weich füllen ─────────────

	private static float xpShown = -1;
	/**
	 * Draws the bar only when func_71050_bK() is above 0, and the level number whenever
	 * field_71068_ca is above 0.
	 */
	private static void xp(Minecraft mc, int width, int height) {
		int cap = mc.field_71439_g.func_71050_bK();
		int left = width / 2 - 91;
		mc.func_110434_K().func_110577_a(Gui.field_110324_m);
		GlStateManager.func_179131_c(1, 1, 1, 1);
		GlStateManager.func_179084_k();
		if (cap > 0) {
			float target = mc.field_71439_g.field_71106_cc;
			// A change larger than 0.6 of the bar snaps instead of sliding. A level-up going from
			// 0.9 to 0.1 jumps to the new value rather than sliding backwards.
			if (xpShown < 0 || Math.abs(target - xpShown) > 0.6f) xpShown = target; // Sprung → direkt
			xpShown += (target - xpShown) * frameK(0.15f);
			int top = height - 32 + 3;
			mc.field_71456_v.func_73729_b(left, top, 0, 64, 182, 5);
			// The shown fraction times 183, truncated, is the filled width.
			int filled = (int) (xpShown * 183f);
			if (filled > 0) mc.field_71456_v.func_73729_b(left, top, 0, 69, filled, 5);
		}
		if (mc.field_71439_g.field_71068_ca > 0) {
			String text = String.valueOf(mc.field_71439_g.field_71068_ca);
			int x = (width - mc.field_71466_p.func_78256_a(text)) / 2, y = height - 31 - 4;
			// Four black copies offset by 1 px in each direction, then the coloured copy on top,
			// give the number an outline.
			mc.field_71466_p.func_78276_b(text, x + 1, y, 0);
			mc.field_71466_p.func_78276_b(text, x - 1, y, 0);
			mc.field_71466_p.func_78276_b(text, x, y + 1, 0);
			mc.field_71466_p.func_78276_b(text, x, y - 1, 0);
			mc.field_71466_p.func_78276_b(text, x, y, 8453920);
		}
		GlStateManager.func_179147_l();
		GlStateManager.func_179131_c(1, 1, 1, 1);
	}

	// ── Tab-Liste gleitet beim Öffnen ──
	private static long tabOpenedAt, tabLastSeen;

	/** 0…1 für die gleitende Tab-Liste. */
	public static float tabProgress() {
		// Returns 1 when disabled. Callers drawing every frame keep tabLastSeen fresh; a gap over
		// 150 ms, including the very first call, counts as a reopening and restarts the 180 ms
		// slide.
		if (!ON.on() || !TAB_SLIDE.on()) return 1f;
		long now = System.currentTimeMillis();
		if (now - tabLastSeen > 150) tabOpenedAt = now; // wiedergeöffnet
		tabLastSeen = now;
		return ease(progress(tabOpenedAt, 180));
	}

	// ── HUD-Anzeigen blenden weich ein ──
	private static final Map<String, long[]> HUD_SEEN = new HashMap<>(); // id → {Einblendbeginn, zuletzt gesehen}

	/** 0…1 Einblendfortschritt für eine HUD-Anzeige. */
	public static float hudAppear(String id) {
		// Same scheme per id, with a 400 ms gap and a 220 ms fade-in. Each distinct id adds one
		// map entry, and entries are never removed.
		if (!ON.on() || !HUD_FADE.on()) return 1f;
		long now = System.currentTimeMillis();
		long[] t = HUD_SEEN.get(id);
		if (t == null) { t = new long[]{now, now}; HUD_SEEN.put(id, t); }
		else if (now - t[1] > 400) t[0] = now; // nach kurzer Pause: neu einblenden
		t[1] = now;
		return ease(progress(t[0], 220));
	}

	// ── Block-Rahmen gleitet weich von Block zu Block ──
	private static AxisAlignedBB boxShown;

	/**
	 * Replaces the block highlight with a box that slides between blocks. Cases it does not handle
	 * leave vanilla drawing in place.
	 */
	@SubscribeEvent
	public void onHighlight(DrawBlockHighlightEvent event) {
		// Clearing boxShown in every skipped case makes the next drawn box snap instead of sliding
		// from an old spot.
		if (!ON.on() || !BLOCK_SLIDE.on() || BlockOverlay.ON.on()) { boxShown = null; return; } // Block-Overlay malt schon
		if (event.target == null || event.target.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK) { boxShown = null; return; }
		Minecraft mc = Minecraft.func_71410_x();
		BlockPos pos = event.target.func_178782_a();
		Block block = mc.field_71441_e.func_180495_p(pos).func_177230_c();
		// For this material it returns without cancelling, so vanilla draws and boxShown keeps its
		// last value.
		if (block.func_149688_o() == Material.field_151579_a) return;
		block.func_180654_a(mc.field_71441_e, pos);
		AxisAlignedBB target = block.func_180646_a(mc.field_71441_e, pos).func_72314_b(0.002, 0.002, 0.002);
		// Snaps when there is no previous box, when the old box's func_72320_b() exceeds 3, or
		// when the minimum x coordinates differ by more than 4.
		if (boxShown == null || boxShown.func_72320_b() > 3
				|| target.field_72340_a - boxShown.field_72340_a > 4 || boxShown.field_72340_a - target.field_72340_a > 4) boxShown = target; // großer Sprung
		// All six coordinates move 45% of the way per 60 FPS frame.
		float blend = frameK(0.45f);
		boxShown = new AxisAlignedBB(
				lerp(boxShown.field_72340_a, target.field_72340_a, blend), lerp(boxShown.field_72338_b, target.field_72338_b, blend), lerp(boxShown.field_72339_c, target.field_72339_c, blend),
				lerp(boxShown.field_72336_d, target.field_72336_d, blend), lerp(boxShown.field_72337_e, target.field_72337_e, blend), lerp(boxShown.field_72334_f, target.field_72334_f, blend));
		event.setCanceled(true);
		Entity view = mc.func_175606_aa();
		// The viewer's position is interpolated between last and current tick by partialTicks. The
		// box is shifted by its negative, which makes it relative to the camera.
		double px = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * event.partialTicks;
		double py = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * event.partialTicks;
		double pz = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * event.partialTicks;
		GlStateManager.func_179147_l();
		// 770 and 771 are OpenGL's source-alpha and one-minus-source-alpha factors, so the black
		// lines at 0.4 alpha blend over the scene.
		GlStateManager.func_179120_a(770, 771, 1, 0);
		GlStateManager.func_179131_c(0, 0, 0, 0.4f);
		GL11.glLineWidth(2f);
		GlStateManager.func_179090_x();
		GlStateManager.func_179132_a(false);
		RenderGlobal.func_181561_a(boxShown.func_72317_d(-px, -py, -pz));
		GlStateManager.func_179132_a(true);
		GlStateManager.func_179098_w();
		GlStateManager.func_179084_k();
	}
	/**
	 * k 0 returns a and k 1 returns b; frameK keeps k between 0 and 1.
	 */
	private static double lerp(double a, double b, float k) { return a + (b - a) * k; }

	// ── Weiche F5-Kamera ──
	private static float camYaw = Float.NaN, camPitch;

	/**
	 * In non-zero field_74320_O modes the camera yaw and pitch trail the real values. In mode 0 it
	 * can tilt with strafing.
	 */
	@SubscribeEvent
	public void onCamera(EntityViewRenderEvent.CameraSetup event) {
		Minecraft mc = Minecraft.func_71410_x();
		if (!ON.on() || mc.field_71439_g == null) return;
		if (CAM_3P.on() && mc.field_71474_y.field_74320_O != 0) {
			// NaN marks that no smoothed value exists, so entering the mode snaps to the current
			// angles. Leaving it resets to NaN.
			if (Float.isNaN(camYaw)) { camYaw = event.yaw; camPitch = event.pitch; }
			float k = frameK(0.25f);
			// The yaw difference passes through MathHelper.func_76142_g before scaling, while
			// pitch is eased directly. Both move 25% per 60 FPS frame.
			float dy = MathHelper.func_76142_g(event.yaw - camYaw);
			camYaw += dy * k; camPitch += (event.pitch - camPitch) * k;
			event.yaw = camYaw; event.pitch = camPitch;
		} else camYaw = Float.NaN;
		// Lebendige Kamera: Neigung beim Strafen
		if (CAM_TILT.on() && mc.field_71474_y.field_74320_O == 0) {
			// Eases toward -1.2 times the strafe input at 8% per 60 FPS frame and adds the result
			// to the roll. A missing input object counts as 0.
			float strafe = mc.field_71439_g.field_71158_b != null ? mc.field_71439_g.field_71158_b.field_78902_a : 0;
			tilt += (-strafe * 1.2f - tilt) * frameK(0.08f);
			event.roll += tilt;
		}
	}
	/**
	 * Current roll offset; it keeps its value while the tilt option is off.
	 */
	private static float tilt;

	// ───────────── FOV: weiches Federn ─────────────

	private static float fovShown = -1;
	/**
	 * -1 means the first event snaps to the new value. After that each event moves a fixed 30%
	 * with no frame-time scaling: shown 1.0 and target 1.1 give 1.03, then 1.051.
	 */
	@SubscribeEvent
	public void onFov(FOVUpdateEvent event) {
		if (!ON.on() || !FOV_SMOOTH.on()) { fovShown = -1; return; }
		if (fovShown < 0) fovShown = event.newfov;
		fovShown += (event.newfov - fovShown) * 0.3f;
		event.newfov = fovShown;
	}
}
