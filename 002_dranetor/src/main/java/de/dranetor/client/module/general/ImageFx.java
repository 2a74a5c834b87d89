package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Shader;
import net.minecraft.client.shader.ShaderGroup;
import net.minecraft.client.shader.ShaderUniform;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.IProjectile;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Bildeffekte als einzelne, frei kombinierbare Module – alle über dieselbe Shader‑Kette. */
public final class ImageFx {
	private ImageFx() {}
	/**
	 * Each module gets its own hidden toggle under the same key "enabledState"; bindEnabled ties
	 * the module's enabled state to it.
	 */
	private static BoolSetting hiddenOn() { return (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden(); }

	public static final class MotionBlur extends Module {
		final static BoolSetting ON = ImageFx.hiddenOn();
		final static String[] TYPES = {"Standard", "Badlion-Stil", "Nur Richtung", "Filmisch", "Sanft", "Clip"};
		private final static int CLIP = TYPES.length - 1;
		public final static ModeSetting TYPE = new ModeSetting("blurType", "Art", TYPES, TYPES[0]);
		public final static SliderSetting STRENGTH = new SliderSetting("strength", "Stärke", 10, 90, 5, 50);
		final static BoolSetting TURN_ONLY = new BoolSetting("turnOnly", "Nur beim Umschauen", true);

		// {retentionBase, retentionPerStrength, gainBase, gainPerStrength,
		//  alwaysOn} je Stil. alwaysOn=1 → immer überblenden, "Nur beim Umschauen"
		// greift nicht. alwaysOn=0 → Schlieren folgen der Drehgeschwindigkeit.
		final static float[][] PARAMS = {
			{0.35f, 0.55f, 0.25f, 0.5f, 0f}, // Standard: langer Nachzieher + Richtung
			{0.30f, 0.55f, 0f, 0f, 1f},     // Badlion: stetiger Nachzieher, kein Gain
			{0f, 0f, 0.50f, 0.8f, 1f},      // Nur Richtung: reine Streifen, kein Geisterbild
			{0.55f, 0.38f, 0.35f, 0.6f, 0f}, // Filmisch: weiche, lange Schleppe
			{0.15f, 0.35f, 0.10f, 0.2f, 0f}, // Sanft: nur ein Hauch
			{0f, 0f, 0.45f, 0.65f, 0f}       // Clip: saubere Richtungsunschärfe, ohne Geisterbild
		};
		public MotionBlur() { super("motionblur", "Bewegungsunschärfe", "Schlieren beim Umschauen mit verschiedenen Stilen", Category.OPTIK); }
		@Override public String icon() { return "eye"; }
		@Override public void init() {
			bindEnabled(ON::get, ON::set);
			add(TYPE.desc("Standard: Geisterbild plus Richtungsunschärfe, nur beim Umschauen",
				"Badlion-Stil: das Bild wird immer mit dem vorigen überblendet, wie die klassische Bewegungsunschärfe",
				"Nur Richtung: saubere Streifen entlang der Kamerabewegung, ohne Geisterbild",
				"Filmisch: lange, weiche Spuren wie bei einer Kamera mit langer Belichtung",
				"Sanft: nur ein leichter Hauch",
				"Clip: gleichmäßige Richtungsunschärfe bei schnellen Schwenks"));
			add(STRENGTH.suffix("%").desc("Wie stark die Schlieren nachziehen"));
			// Only shown for styles whose alwaysOn column is 0; for the others the setting has no
			// effect.
			add(TURN_ONLY.desc("Schlieren nur beim schnellen Drehen – stehst und zielst du ruhig, bleibt das Bild scharf").visibleIf(() -> PARAMS[TYPE.index()][4] == 0f));
		}
	}

	/** Bild‑Look: Farbe, Helligkeit, Kontrast, Gamma, Farbtemperatur und Schärfe. */
	public static final class ColorLook extends Module {
		final static BoolSetting ON = ImageFx.hiddenOn();
		final static String[] PRESETS = {"Eigener", "Kräftig", "Kühl", "Sonnenuntergang", "Kino", "Hell & klar", "Schwarz-Weiß", "Retro-Warm", "Clip"};
		final static ModeSetting PRESET = new ModeSetting("lookPreset", "Look", PRESETS, PRESETS[0]);
		final static SliderSetting SATURATION = new SliderSetting("saturation", "Sättigung", 0, 200, 5, 120);
		final static SliderSetting BRIGHTNESS = new SliderSetting("brightness", "Helligkeit", -50, 50, 1, 0);
		final static SliderSetting CONTRAST = new SliderSetting("contrast", "Kontrast", 50, 150, 5, 105);
		final static SliderSetting GAMMA = new SliderSetting("gamma", "Gamma", 50, 150, 5, 100);
		final static SliderSetting WARMTH = new SliderSetting("warmth", "Farbtemperatur", -100, 100, 5, 0);
		final static SliderSetting SHARPEN = new SliderSetting("sharpen", "Schärfe", 0, 100, 5, 20);

		// saturation, brightness, contrast, gamma, warmth, sharpen - null = eigener
		private final static double[][] VALUES = {
			null,
			{140, 0, 110, 100, 0, 30},    // Kräftig
			{105, 0, 105, 100, -40, 0},   // Kühl
			{125, 0, 105, 95, 55, 0},     // Sonnenuntergang
			{90, -5, 120, 95, 10, 0},     // Kino
			{115, 8, 105, 115, 0, 40},    // Hell & klar
			{0, 0, 115, 100, 0, 0},       // Schwarz-Weiß
			{80, 0, 95, 100, 35, 0},      // Retro-Warm
			{115, 0, 105, 100, 0, 15}     // Clip
		};
		private final static SliderSetting[] SLIDERS = {SATURATION, BRIGHTNESS, CONTRAST, GAMMA, WARMTH, SHARPEN};
		private static String lastPreset;

		public ColorLook() { super("colorlook", "Bild-Look", "Farben, Kontrast, Helligkeit und Schärfe – mit fertigen Looks", Category.OPTIK); }
		@Override public String icon() { return "eye"; }
		@Override public void init() {
			bindEnabled(ON::get, ON::set);
			add(PRESET.desc("Fertige Looks – danach kannst du alle Regler von Hand nachstellen"));
			add(SATURATION.suffix("%").desc("Farbintensität: 100 = normal, darunter blasser, darüber kräftiger"));
			add(BRIGHTNESS.desc("Heller oder dunkler"));
			add(CONTRAST.suffix("%").desc("Hell und Dunkel stärker trennen"));
			add(GAMMA.suffix("%").desc("Hellt Schatten auf (über 100) oder macht sie tiefer"));
			add(WARMTH.desc("Minus = kühler, bläulich; Plus = wärmer, gelblich"));
			add(SHARPEN.suffix("%").desc("Kanten und Texturen knackiger"));
		}

		/** Wird einmal pro Tick aufgerufen: bei einem gewechselten Look werden dessen
		 *  6 Regler übernommen – danach bleiben sie wie alle anderen frei einstellbar. */
		static void applyPreset() {
			String p = PRESET.get();
			// The first call only records the saved preset; applying it here would overwrite the
			// slider values loaded at startup.
			if (lastPreset == null) { lastPreset = p; return; } // Start: keine Änderung übernehmen
			if (p.equals(lastPreset)) return;
			lastPreset = p;
			applySelectedValues();
		}

		/** Übernimmt die Regler des aktuell gewählten Looks sofort.
		 *  "Eigener" hat keine Werte und wird ignoriert. */
		static void applySelectedValues() {
			// Recording the preset here stops the next tick's applyPreset from applying it a
			// second time.
			lastPreset = PRESET.get();
			double[] v = VALUES[PRESET.index()];
			if (v == null) return;
			for (int i = 0; i < SLIDERS.length; i++) SLIDERS[i].setClamped(v[i]);
		}
	}

	/** Vignette: dunkle Bildränder. */
	public static final class Vignette extends Module {
		final static BoolSetting ON = ImageFx.hiddenOn();
		final static SliderSetting AMOUNT = new SliderSetting("vignette", "Stärke", 0, 100, 5, 40);
		public Vignette() { super("vignette", "Vignette", "Dunklere Bildränder für mehr Fokus", Category.OPTIK); }
		@Override public String icon() { return "eye"; }
		@Override public void init() {
			bindEnabled(ON::get, ON::set);
			add(AMOUNT.suffix("%").desc("Wie dunkel die Ränder werden"));
		}
	}

	/** Leuchten: helle Bereiche leuchten nach (eigene Variante der Shader‑Kette). */
	public static final class Bloom extends Module {
		final static BoolSetting ON = ImageFx.hiddenOn();
		final static SliderSetting AMOUNT = new SliderSetting("bloom", "Stärke", 0, 100, 5, 40);
		public Bloom() { super("bloom", "Leuchten", "Helle Stellen leuchten weich nach", Category.OPTIK); }
		@Override public String icon() { return "eye"; }
		@Override public void init() {
			bindEnabled(ON::get, ON::set);
			add(AMOUNT.suffix("%").desc("Wie stark helle Stellen nachleuchten (kostet etwas FPS)"));
		}
	}

	/** Sonnenstrahlen: nur in der Oberwelt, nicht unter Wasser, bei Regen abgeschwächt
	 *  (eigene Variante der Shader‑Kette). */
	public static final class SunRays extends Module {
		final static BoolSetting ON = ImageFx.hiddenOn();
		final static SliderSetting AMOUNT = new SliderSetting("sunRays", "Stärke", 0, 100, 5, 50);
		public SunRays() { super("sunrays", "Sonnenstrahlen", "Lichtstrahlen von der Sonne – nur in der Oberwelt am Tag", Category.OPTIK); }
		@Override public String icon() { return "eye"; }
		@Override public void init() {
			bindEnabled(ON::get, ON::set);
			add(AMOUNT.suffix("%").desc("Lichtstrahlen von der Sonne durch Lücken (nur in der Oberwelt am Tag, nicht bei Regen) – kostet etwas FPS"));
		}
	}

	/** Horizont-Dunst: heller Dunst um die Horizont-Linie. */
	public static final class Haze extends Module {
		final static BoolSetting ON = ImageFx.hiddenOn();
		final static SliderSetting AMOUNT = new SliderSetting("haze", "Stärke", 0, 100, 5, 40);
		public Haze() { super("haze", "Dunst am Horizont", "Heller Dunst um die Horizontlinie", Category.OPTIK); }
		@Override public String icon() { return "eye"; }
		@Override public void init() {
			bindEnabled(ON::get, ON::set);
			add(AMOUNT.suffix("%").desc("Wie kräftig der Dunst am Horizont ist"));
		}
	}

	/** Rand-Unschärfe: Mitte scharf, Ränder weich – wie ein Fokus-Effekt. */
	public static final class EdgeBlur extends Module {
		final static BoolSetting ON = ImageFx.hiddenOn();
		final static SliderSetting AMOUNT = new SliderSetting("edgeBlur", "Stärke", 0, 100, 5, 40);
		public EdgeBlur() { super("edgeblur", "Rand-Unschärfe", "Fokus-Look: Mitte scharf, Ränder weich", Category.OPTIK); }
		@Override public String icon() { return "eye"; }
		@Override public void init() {
			bindEnabled(ON::get, ON::set);
			add(AMOUNT.suffix("%").desc("Mitte scharf, Ränder weich – kein echtes Tiefen-Bild, nur ein Effekt zum Rand hin"));
		}
	}

	/** Sprint-Effekt: leichte Streifen bei Sprint. */
	public static final class SprintBlur extends Module {
		final static BoolSetting ON = ImageFx.hiddenOn();
		final static SliderSetting AMOUNT = new SliderSetting("sprintBlur", "Stärke", 0, 100, 5, 50);
		public SprintBlur() { super("sprintblur", "Sprint-Unschärfe", "Beim Sprinten leichte Streifen zum Rand hin", Category.OPTIK); }
		@Override public String icon() { return "eye"; }
		@Override public void init() {
			bindEnabled(ON::get, ON::set);
			add(AMOUNT.suffix("%").desc("Beim Sprinten leichte Streifen zum Rand hin – mehr Geschwindigkeitsgefühl"));
		}
	}

	/** Treffer‑Blitz: kurzes rotes Aufflackern am Rand, wenn DU Schaden bekommst.
	 *  Rein visuell – ändert nichts an der Spielmechanik. */
	public static final class HitFlash extends Module {
		final static BoolSetting ON = ImageFx.hiddenOn();
		final static SliderSetting AMOUNT = new SliderSetting("hitFlash", "Stärke", 0, 100, 5, 60);
		public HitFlash() { super("hitflash", "Treffer-Blitz", "Rote Ränder, wenn du getroffen wirst – nur Optik", Category.OPTIK); }
		@Override public String icon() { return "eye"; }
		@Override public void init() {
			bindEnabled(ON::get, ON::set);
			add(AMOUNT.suffix("%").desc("Rote Ränder, wenn du getroffen wirst (nur Optik – die Spielmechanik bleibt unverändert)"));
		}
	}

	// ================= Migration aus dem alten "Bildeffekte"-Modul =================

	/** Übernimmt die Einstellungen des alten "screenfx"-Moduls (ein Modul mit Wahlknopf)
	 *  in die einzelnen Effekt-Module, sofern diese noch nicht gespeichert sind. */
	public static void migrate(JsonObject modules) {
		try {
			// schon übernommen oder kein altes Modul vorhanden
			if (modules == null || modules.has("motionblur") || modules.has("colorlook")
				|| !modules.has("screenfx") || !modules.get("screenfx").isJsonObject()) return;
			JsonObject old = modules.getAsJsonObject("screenfx");
			boolean on = old.has("enabled") && old.get("enabled").getAsBoolean();
			JsonObject st = old.has("settings") && old.get("settings").isJsonObject()
				? old.getAsJsonObject("settings") : new JsonObject();

			// A missing "effect" counts as motion blur. In "Bild-Look" mode motion blur is
			// migrated only when the old blurOn flag was set.
			String effect = st.has("effect") ? st.get("effect").getAsString() : "Bewegungsunschärfe";
			boolean blurMode = effect.equals("Bewegungsunschärfe");
			// nur die Modi Bewegungsunschärfe und Bild-Look werden übernommen
			boolean lookMode = blurMode || effect.equals("Bild-Look");
			boolean blurOn = on && (blurMode
				|| effect.equals("Bild-Look") && st.has("blurOn") && st.get("blurOn").getAsBoolean());

			put(modules, "motionblur", blurOn, st, "strength", "blurType", "turnOnly");
			// A look effect is enabled only if at least one value differs from neutral, so an old
			// module at defaults does not switch on a no-op look.
			boolean color = on && lookMode && (differs(st, "saturation", 100) || differs(st, "brightness", 0)
				|| differs(st, "contrast", 100) || differs(st, "gamma", 100)
				|| differs(st, "warmth", 0) || differs(st, "sharpen", 0));
			put(modules, "colorlook", color, st, "lookPreset", "saturation", "brightness",
				"contrast", "gamma", "warmth", "sharpen");
			put(modules, "vignette", on && lookMode && differs(st, "vignette", 0), st, "vignette");
			put(modules, "bloom", on && lookMode && differs(st, "bloom", 0), st, "bloom");
			put(modules, "sunrays", on && lookMode && differs(st, "sunRays", 0), st, "sunRays");
			put(modules, "haze", on && lookMode && differs(st, "haze", 0), st, "haze");
			put(modules, "edgeblur", on && lookMode && differs(st, "edgeBlur", 0), st, "edgeBlur");
			put(modules, "sprintblur", on && lookMode && differs(st, "sprintBlur", 0), st, "sprintBlur");
			put(modules, "hitflash", on && lookMode && differs(st, "hitFlash", 0), st, "hitFlash");

			// das alte Modul abschalten, der Wahlknopf wird nicht mehr gebraucht
			if (lookMode) {
				old.addProperty("enabled", false);
				st.remove("effect");
			}
		} catch (RuntimeException e) {
			// fehlerhafte Alt-Daten nur protokollieren
			BwLog.LOG.warn("Bildeffekte: alte Einstellungen konnten nicht übernommen werden", e);
		}
	}

	private static boolean differs(JsonObject st, String key, double def) {
		// The 1e-6 tolerance keeps stored floats like 100.0000001 from counting as changed.
		return st.has(key) && Math.abs(st.get(key).getAsDouble() - def) > 1e-6;
	}

	private static void put(JsonObject modules, String id, boolean enabled, JsonObject from, String... keys) {
		JsonObject o = new JsonObject(), s = new JsonObject();
		o.addProperty("enabled", enabled);
		for (String k : keys) if (from.has(k)) s.add(k, from.get(k));
		o.add("settings", s);
		modules.add(id, o); // gleichnamige Alt-Daten werden überschrieben
	}

	public static Module[] modules() { return new Module[]{new MotionBlur(), new ColorLook(), new Vignette(), new Bloom(), new SunRays(), new Haze(), new EdgeBlur(), new SprintBlur(), new HitFlash()}; }

	private final static String[] LOOK_NAMES = {"Saturation", "Brightness", "Contrast", "Gamma", "Warmth", "Sharpen", "Vignette", "Flash", "Radial", "EdgeBlur", "Bloom", "Rays", "Haze", "Horizon"};
	private static boolean loadedChain; // eigene Kette statt des alten Filters
	private static String loadedKey; // geladene Shader-Variante
	private static boolean loadedBloom;
	private static boolean loadedRays;
	private static double loadedStrength = -1;
	private static boolean failed;

	private static ShaderUniform blurUniform, dirUniform, sunUniform;
	private final static ShaderUniform[] LOOK_U = new ShaderUniform[LOOK_NAMES.length];
	private static ShaderGroup blurGroup;
	private static int warmup; // Frames, die nur ausgefüllt werden (kein Schleifen in ein geleertes Bild)

	private static long lastFrame;
	private static Entity motionCamera; // Welche Sicht die Bewegungs-Referenz hat
	private static float lastYaw, lastPitch;
	private static float yawRate, pitchRate; // geglättet, in Grad pro Sekunde
	private static float turn; // 1 = beim Drehen, 0 = ruhig
	private static float turnRate; // wie schnell der Blick wandert (Grad/s)
	private static float sprintAmt; // geglätteter Sprint-Anteil (0..1)
	private static int lastHurt, hurtTicks = 100;
	private static float flash, lastHealth = -1; // Treffer-Blitz: Intensität + letzte Gesundheit
	private static float hitPeak; // wie heftig der aktuelle Blitz ist
	private static float hitWX, hitWZ; // letzter Treffer, in Weltrichtung
	private static float hitSide; // 1 gültig, 0 = Richtung unbekannt (rundum)
	private static ShaderUniform flashDirUniform, flashSideUniform;

	/** Läuft irgendein Effekt, der die eigene Shader-Kette braucht? */
	static boolean chainOn() {
		return MotionBlur.ON.on() || ColorLook.ON.on() || Vignette.ON.on() || Bloom.ON.on() || SunRays.ON.on() || Haze.ON.on() || EdgeBlur.ON.on() || SprintBlur.ON.on() || HitFlash.ON.on();
	}

	/** Lädt die Shader-Kette und versorgt sie pro Frame mit Werten. */
	public static final class Engine {
		@SubscribeEvent public void onTick(TickEvent.ClientTickEvent event) {
			if (event.phase != TickEvent.Phase.END) return;
			Minecraft mc = Minecraft.func_71410_x();
			ColorLook.applyPreset();

			// Treffer-Blitz: startet, sobald hurtTime ansteigt
			if (mc.field_71439_g != null) {
				int h = mc.field_71439_g.field_70737_aN;
				float hp = mc.field_71439_g.func_110143_aJ() + mc.field_71439_g.func_110139_bj();
				// hurtTicks counts up only to 100, so it cannot overflow while nothing hits.
				if (h > lastHurt) { flash = 1f; hitPeak = 0.8f; hurtTicks = 0; aimHit(mc); }
				else if (hurtTicks < 100) hurtTicks++;
				// sinkt die Gesundheit kurz nach dem Treffer, wird der Blitz je nach Schaden stärker
				if (lastHealth >= 0 && hp < lastHealth && hurtTicks <= 3) {
					// Within 3 ticks of the hit the peak grows with the health lost: 4 points give
					// 0.8 + 4*0.075 = 1.1, and 6 or more reach the cap of 1.25.
					hitPeak = Math.min(1.25f, Math.max(hitPeak, 0.8f + (lastHealth - hp) * 0.075f));
				}
				lastHealth = hp; lastHurt = h;
			} else lastHealth = -1;

			if (mc.field_71441_e == null || failed) return;
			EntityRenderer er = mc.field_71460_t;
			if (!OpenGlHelper.field_148824_g || !OpenGlHelper.func_148822_b()) {
				if (loadedKey != null && er.func_147702_a()) er.func_181022_b();
				loadedKey = null; loadedChain = false; lastFrame = 0; return;
			}

			boolean chain = chainOn();
			// The old filter runs only when no chain effect is on; both cannot be loaded at once.
			boolean filter = !chain && ScreenEffects.ON.on(); // alter Filter nur, wenn keine Kette gebraucht wird
			// Sparmodus schaltet die Effekte ab, außer beim Video-Rendern oder Export
			boolean perf = PerformanceModules.FpsBoost.perfModeActive() && VideoRender.current() == null
				&& !StudioScenePlayer.exporting();
			boolean want = !perf && (chain || filter) && mc.field_71462_r == null
				&& (VideoRender.current() == null || !VideoRender.current().filmLook());
			if (!want) {
				if (loadedKey != null && er.func_147702_a()) er.func_181022_b();
				loadedKey = null; loadedChain = false; return;
			}

			boolean bloom = chain && Bloom.ON.on() && Bloom.AMOUNT.value() > 0;
			boolean rays = chain && SunRays.ON.on() && SunRays.AMOUNT.value() > 0 && mc.field_71441_e.field_73011_w.func_177502_q() == 0;
			// The key names the loaded variant, e.g. "chain_bloom_rays" or "filter2". Any change
			// to it reloads the shader file below.
			String key = chain ? "chain" + (bloom ? "_bloom" : "") + (rays ? "_rays" : "") : "filter" + ScreenEffects.EFFECT.index();
			// ein fremder Shader ist aktiv – nicht überschreiben
			if (er.func_147702_a() && loadedKey == null) return;
			if (!key.equals(loadedKey) || !er.func_147702_a()) {
				try {
					String file = chain
						? "ascend_motionblur" + (bloom ? "_bloom" : "") + (rays ? "_rays" : "")
						: ScreenEffects.FILES[ScreenEffects.EFFECT.index()];
					er.func_175069_a(new ResourceLocation("shaders/post/" + file + ".json"));
					loadedKey = key; loadedChain = chain; loadedBloom = bloom; loadedRays = rays;
					// After a reload the cached uniforms are dropped. warmup = 3 keeps the first
					// three frames from blending into an empty previous image. loadedStrength = -1
					// forces the filter saturation to be sent again.
					loadedStrength = -1; blurUniform = null; blurGroup = null; warmup = 3;
				} catch (Throwable t) { failed = true; BwLog.LOG.warn("Bildeffekt konnte nicht geladen werden", t); return; }
			}
			if (!chain && ScreenEffects.EFFECT.index() == 0 && loadedStrength != ScreenEffects.STRENGTH.value()) {
				loadedStrength = ScreenEffects.STRENGTH.value();
				// The old filter's first effect reads its strength as saturation: 50 % gives 1.5.
				setUniform(er.func_147706_e(), "Saturation", 1f + (float) ScreenEffects.STRENGTH.value() / 100f);
			}
		}

		@SubscribeEvent public void onRender(TickEvent.RenderTickEvent event) {
			Minecraft mc = Minecraft.func_71410_x();
			if (event.phase != TickEvent.Phase.START) return;
			Entity camera = mc.func_175606_aa();
					if (!loadedChain || camera == null || mc.field_71439_g == null || !mc.field_71460_t.func_147702_a()) { lastFrame = 0; motionCamera = null; return; }

					// Bewegungs‑Referenz und Blickrate werden IMMER mitgeführt.
					long now = System.nanoTime();
					boolean restart = lastFrame == 0 || now - lastFrame > 250_000_000L || motionCamera != camera;
					// A first frame, a gap over 250 ms or a camera switch uses a nominal 1/60 s,
					// so a stall does not become one huge step. Otherwise dt stays within 1/4000 s
					// to 0.1 s, which keeps the divisions by dt below finite.
					float dt = restart ? 1f / 60f : Math.max(1f / 4000f, Math.min(0.1f, (now - lastFrame) / 1_000_000_000f));
					lastFrame = now; motionCamera = camera;

					float yaw = camera.field_70177_z, pitch = camera.field_70125_A;
					float dyaw = MathHelper.func_76142_g(yaw - lastYaw), dpitch = pitch - lastPitch;
					// A jump of over 90 degrees in one frame is taken as a cut, not a turn. All
					// rates are zeroed and at least one warmup frame is forced, so no streak or
					// ghost image spans the cut.
					if (restart || Math.abs(dyaw) + Math.abs(dpitch) > 90f) {
						dyaw = dpitch = yawRate = pitchRate = turn = turnRate = 0f;
						warmup = Math.max(warmup, 1);
					}
					float degPerSec = (Math.abs(dyaw) + Math.abs(dpitch)) / dt;
					lastYaw = yaw; lastPitch = pitch;

					boolean blurWanted = MotionBlur.ON.on();

					// geglättete Drehgeschwindigkeit → wie stark die Schlieren einsetzen
					turnRate += (Math.min(5000f, degPerSec) - turnRate) * Math.min(1f, dt / 0.06f);
					int blurType = MotionBlur.TYPE.index();
					float[] bp = MotionBlur.PARAMS[blurType];
					// Only styles with alwaysOn = 0 follow the turn speed. turnRate 40 deg/s maps
					// to 0 and 300 deg/s to 1; 170 deg/s gives 0.5.
					float target = (MotionBlur.TURN_ONLY.on() && bp[4] == 0f)
						? Math.max(0f, Math.min(1f, (turnRate - 40f) / 260f)) : 1f;
					// Rises at 20/s and falls at 8/s, so streaks start fast and fade slowly; at 60
					// fps that is a third versus about 0.13 of the gap per frame.
					turn += (target - turn) * Math.min(1f, dt * (target > turn ? 20f : 8f));

					float s = (float) MotionBlur.STRENGTH.value() / 100f;
					float retention60 = bp[0] + bp[1] * s; // Nachziehen bei 60 Bildern pro Sekunde
					// Makes the trail framerate-independent: retention60 is the share kept per
					// 1/60 s, raised to dt*60. Standard at strength 50 gives 0.35 + 0.55*0.5 =
					// 0.625; at 120 fps dt*60 = 0.5, so each frame keeps 0.625^0.5 ≈ 0.79, and two
					// such frames again leave 0.625.
					float blend = (float) Math.pow(retention60, dt * 60f) * turn; // frameraten‑gleich

					// Schlieren-Richtung in Bildkoordinaten
					float fov = Math.max(30f, mc.field_71474_y.field_74334_X);
					float aspect = (float) mc.field_71443_c / Math.max(1, mc.field_71440_d);
					float k = bp[2] + bp[3] * s;
					float sm = Math.min(1f, dt / 0.04f);
					yawRate += (dyaw / dt - yawRate) * sm;
					pitchRate += (dpitch / dt - pitchRate) * sm;
					// Belichtungsfenster: Clip nutzt feste 1/120 s, alle anderen die echte Bildzeit
					float exposure = blurType == MotionBlur.CLIP ? 1f / 120f : dt;
					// Example: yawRate 200 deg/s, dt 1/60, fov 70, aspect 16:9 and Standard at
					// strength 50 (k = 0.5) give about 0.013 in screen units. The clamp caps the
					// shift at 0.05 either way.
					float dx = clampf(yawRate * exposure / (fov * aspect) * k * turn, 0.05f);
					float dy = clampf(-pitchRate * exposure / fov * k * turn, 0.05f);

					// Warmup frames and a disabled motion blur still run the tracking above, so
					// the rates are current once blending resumes.
					if (!blurWanted || warmup > 0) { blend = 0f; dx = 0f; dy = 0f; } // ohne Unschärfe oder beim Aufwärmen kein Nachziehen
					if (warmup > 0) warmup--;
					ShaderGroup g = mc.field_71460_t.func_147706_e();
					if (blurUniform == null || blurGroup != g) {
						blurGroup = g;
						blurUniform = findUniform(g, "BlendFactor");
						dirUniform = findUniform(g, "BlurDir");
						sunUniform = findUniform(g, "SunPos");
						flashDirUniform = findUniform(g, "FlashDir");
						flashSideUniform = findUniform(g, "FlashSide");
						for (int i = 0; i < LOOK_NAMES.length; i++) LOOK_U[i] = findUniform(g, LOOK_NAMES[i]);
						// Returns before any look value is sent; the lookup is retried every frame
						// until BlendFactor exists. The uniforms are cached per ShaderGroup
						// instance, and a new group forces a fresh lookup.
						if (blurUniform == null) return; // Kette noch nicht geladen – nächster Frame
					}
			blurUniform.func_148090_a(blend);
			lastBlend = blend;
					if (dirUniform != null) dirUniform.func_148087_a(dx, dy);

					// Sprint-Effekt: geglättet ein- und ausblenden
					sprintAmt += ((mc.field_71439_g.func_70051_ag() ? 1f : 0f) - sprintAmt) * Math.min(1f, dt * 4f);
					boolean calm = Accessibility.REDUCE_MOTION.on();
					// The flash drops linearly, taking 0.5 s from 1 to 0, or 0.625 s with reduced
					// motion. Squaring it below makes the fade ease out.
					flash = Math.max(0f, flash - dt * (calm ? 1.6f : 2.0f)); // bei reduzierter Bewegung langsamer abklingend
			// quadratisch abklingend; die Spitze folgt dem Schaden
			float flashNow = flash * flash * (calm ? hitPeak * 0.6f : hitPeak);

					// Richtung des letzten Treffers in Bild-Koordinaten drehen (x rechts, y vorn)
					if (flashDirUniform != null && flashSideUniform != null) {
						double y = Math.toRadians(camera.field_70177_z);
						float rx = (float)(-Math.cos(y)), rz = (float)(-Math.sin(y)); // wohin rechts zeigt
						float fx = (float)(-Math.sin(y)), fz = (float)(Math.cos(y));  // wohin vorn zeigt
						float sx = hitWX * rx + hitWZ * rz;   // seitlicher Anteil
						float sy = hitWX * fx + hitWZ * fz;   // vorderer Anteil
						float len = (float) Math.sqrt(sx * sx + sy * sy);
						// Rotates the hit direction into view space and normalises it. With no
						// usable length the direction falls back to straight ahead and FlashSide 0
						// shows the flash all around.
						flashDirUniform.func_148087_a(len > 0.001f ? sx / len : 0f, len > 0.001f ? sy / len : 1f);
						flashSideUniform.func_148090_a(len > 0.001f ? hitSide : 0f); // unbekannt → rundum rot
					}
					// Bild-Look-Regler an den Shader
					boolean c = ColorLook.ON.on();
					// Indices follow LOOK_NAMES; reordering that array silently sends values to
					// the wrong uniform. Brightness -50..50 maps to -0.25..0.25; warmth -100..100
					// maps to -1..1.
					look(0, c ? (float) ColorLook.SATURATION.value() / 100f : 1f);
					look(1, c ? (float) ColorLook.BRIGHTNESS.value() / 200f : 0f);
					look(2, c ? (float) ColorLook.CONTRAST.value() / 100f : 1f);
					look(3, c ? (float) ColorLook.GAMMA.value() / 100f : 1f);
					look(4, c ? (float) ColorLook.WARMTH.value() / 100f : 0f);
					look(5, c ? (float) ColorLook.SHARPEN.value() / 100f : 0f);
					look(6, amt(Vignette.ON, Vignette.AMOUNT) * 0.85f);
					look(7, flashNow * amt(HitFlash.ON, HitFlash.AMOUNT) * 0.7f); // Treffer-Blitz
					look(8, amt(SprintBlur.ON, SprintBlur.AMOUNT) * 0.10f * sprintAmt); // Sprint-Streifen (sehr sanft)
					look(9, amt(EdgeBlur.ON, EdgeBlur.AMOUNT)); // Rand-Unschärfe
					look(10, loadedBloom ? amt(Bloom.ON, Bloom.AMOUNT) : 0f);
					sunAndHorizon(mc, event.renderTickTime, fov, aspect);
		}
	}

	/** Sucht beim Treffer den wahrscheinlichsten Angreifer in der Nähe; ohne Treffer
	 *  bleibt die Richtung unbekannt und der Blitz leuchtet rundum. */
	private static void aimHit(Minecraft mc) {
		hitSide = 0f;
		if (mc.field_71441_e == null) return;
		Entity p = mc.field_71439_g;
		Entity best = null; double bestScore = Double.MAX_VALUE;
		for (Entity e : mc.field_71441_e.field_72996_f) {
			if (e == p || e.field_70128_L || e instanceof EntityArmorStand) continue;
			double d = e.func_70032_d(p);
			double score;
			if (e instanceof IProjectile) {
				if (d > 4) continue; // nur Geschosse in unmittelbarer Nähe
				// Among candidates the lowest score wins. A projectile counts 2 m closer than it
				// is and a swinging living entity 3 m closer; projectiles beyond 4 m and living
				// entities beyond 6 m are ignored.
				score = d - 2; // Geschosse werden leicht bevorzugt
			} else if (e instanceof EntityLivingBase && d <= 6) {
				score = d - (((EntityLivingBase) e).field_82175_bq ? 3 : 0); // gerade schwingende Angreifer bevorzugt
			} else continue;
			if (score < bestScore) { bestScore = score; best = e; }
		}
		if (best == null) return;
		// bei Geschossen die Herkunft aus der Flugrichtung zurückrechnen
		double dx = best.field_70165_t - p.field_70165_t, dz = best.field_70161_v - p.field_70161_v;
		// Stepping back three motion steps approximates where the projectile came from rather than
		// where it is now.
		if (best instanceof IProjectile) { dx -= best.field_70159_w * 3; dz -= best.field_70179_y * 3; }
		double len = Math.sqrt(dx * dx + dz * dz);
		// hitSide stays 0 on every early return, so an unknown direction always yields the
		// all-round flash.
		if (len < 0.2) return; // schon im Spieler → keine sinnvolle Richtung
		hitWX = (float) (dx / len); hitWZ = (float) (dz / len);
		hitSide = 1f;
	}

	private static float amt(BoolSetting on, SliderSetting s) { return on.on() ? (float) s.value() / 100f : 0f; }

	private static float clampf(float v, float m) { return Math.max(-m, Math.min(m, v)); }

	/** Setzt Horizont-Lage und Dunst sowie Sonnenposition im Bild und Stärke der
	 *  Sonnenstrahlen (nur Oberwelt, nicht unter Wasser, abgeschwächt bei Regen). */
	private static void sunAndHorizon(Minecraft mc, float pt, float fov, float aspect) {
		float yaw = (float) Math.toRadians(mc.field_71439_g.field_70126_B
			+ (mc.field_71439_g.field_70177_z - mc.field_71439_g.field_70126_B) * pt);
		float pitchDeg = mc.field_71439_g.field_70127_C
			+ (mc.field_71439_g.field_70125_A - mc.field_71439_g.field_70127_C) * pt;
		// Pitch is clamped to ±85 degrees so tan stays finite. The horizon line is 0.5 at level
		// view and is held within -2..3 screen units.
		float pitch = (float) Math.toRadians(Math.max(-85f, Math.min(85f, pitchDeg)));
		double tanY = Math.tan(Math.toRadians(fov) / 2.0), tanX = tanY * aspect;

		// Horizont-Dunst
		look(12, amt(Haze.ON, Haze.AMOUNT));
		look(13, (float) Math.max(-2, Math.min(3, 0.5 + 0.5 * Math.tan(pitch) / tanY)));

		// Sonne + Strahlen
		float strength = 0f, sx = 0.5f, sy = 0.5f;
		if (loadedRays && mc.field_71441_e != null
			&& mc.field_71441_e.field_73011_w.func_177502_q() == 0 && !mc.field_71439_g.func_70090_H()) {
			double ang = mc.field_71441_e.func_72826_c(pt) * Math.PI * 2.0;
			double dx = -Math.sin(ang), dy = Math.cos(ang);
			double fx = -Math.sin(yaw) * Math.cos(pitch), fy = -Math.sin(pitch),
			       fz = Math.cos(yaw) * Math.cos(pitch);
			double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
			double ux = -rz * fy, uy = rz * fx - rx * fz, uz = rx * fy;
			double cz = dx * fx + dy * fy;
			// cz is the sun's depth along the view direction; at or below 0.02 it is behind or
			// beside the camera and the rays stay off at the screen centre.
			if (cz > 0.02) { // Sonne hinter der Kamera überspringen
				double cx = dx * rx, cy = dx * ux + dy * uy;
				sx = (float) Math.max(-2, Math.min(3, 0.5 + 0.5 * cx / (cz * tanX)));
				sy = (float) Math.max(-2, Math.min(3, 0.5 + 0.5 * cy / (cz * tanY)));
				// Full strength once cz reaches 0.40. day is 0 at dy = -0.08 and 1 at dy = 0.22.
				// The rain value times 1.2 removes the rays entirely from about 0.83 upward.
				float facing = (float) Math.min(1, cz / 0.40);          // weich ausblenden, wenn die Sicht an der Sonne vorbei ist
				float day = (float) Math.max(0, Math.min(1, (dy + 0.08) / 0.30)); // Sonne über dem Horizont
				float clear = 1f - Math.min(1f, mc.field_71441_e.func_72867_j(pt) * 1.2f); // Regen schwächt die Lichtstrahlen
				strength = facing * day * clear * amt(SunRays.ON, SunRays.AMOUNT) * 0.60f;
			}
		}
		look(11, strength);
		if (sunUniform != null) sunUniform.func_148087_a(sx, sy);
	}

	/** Zuletzt gesetzter Überblend-Faktor der Bewegungsunschärfe. */
	public static float lastBlend;

	/** Setzt die Effekte zum Testen auf gut sichtbare Werte und schaltet sie ein;
	 *  die Umgebungsvariable ASCEND_BLURTYPE wählt den Unschärfe-Stil. */
	public static void testLook() {
		String t = System.getenv("ASCEND_BLURTYPE");
		if (t != null && !t.isEmpty()) MotionBlur.TYPE.set(t);
		ColorLook.SATURATION.setClamped(150); ColorLook.SHARPEN.setClamped(40);
		ColorLook.WARMTH.setClamped(30); ColorLook.CONTRAST.setClamped(110);
		Vignette.AMOUNT.setClamped(50); EdgeBlur.AMOUNT.setClamped(40);
		Bloom.AMOUNT.setClamped(40); SunRays.AMOUNT.setClamped(70); Haze.AMOUNT.setClamped(40);
		MotionBlur.ON.set(true); ColorLook.ON.set(true); Vignette.ON.set(true);
		EdgeBlur.ON.set(true); Bloom.ON.set(true); SunRays.ON.set(true); Haze.ON.set(true);
	}

	private static void look(int i, float v) { if (LOOK_U[i] != null) LOOK_U[i].func_148090_a(v); }

	private static ShaderUniform findUniform(ShaderGroup group, String name) {
		// Returns the first shader in the group that has the uniform; setUniform below writes to
		// every match instead.
		if (group == null) return null;
		try {
			// The private shader list is read by reflection under both its runtime and development
			// field names.
			List<Shader> shaders = (List<Shader>) ReflectionHelper
				.findField(ShaderGroup.class, "field_148031_d", "listShaders").get(group);
			for (Shader sh : shaders) {
				ShaderUniform u = sh.func_148043_c().func_147991_a(name);
				if (u != null) return u;
			}
		} catch (Throwable t) { BwLog.LOG.warn("Bildeffekt: Regler nicht gefunden", t); }
		return null;
	}

	private static void setUniform(ShaderGroup group, String name, float v) {
		if (group == null) return;
		try {
			List<Shader> shaders = (List<Shader>) ReflectionHelper
				.findField(ShaderGroup.class, "field_148031_d", "listShaders").get(group);
			for (Shader sh : shaders) {
				ShaderUniform u = sh.func_148043_c().func_147991_a(name);
				if (u != null) u.func_148090_a(v);
			}
		} catch (Throwable t) { BwLog.LOG.warn("Bildeffekt-Stärke konnte nicht gesetzt werden", t); }
	}
}
