package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Ein Fernglas: halten und heranzoomen.
 *
 * <p>Der Zoom teilt das Sichtfeld über Forges {@code EntityViewRenderEvent.FOVModifier}.
 * Ein <b>Halten</b>-Zoom: loslassen, alles wieder normal.
 *
 * <p>Automatisch dazu:
 * <ul>
 *   <li><b>weicher Übergang</b> statt Snap, das Bild gleitet heran;</li>
 *   <li><b>langsamere Maus</b>: beim Zoomen wird die Maus passend zur Stärke langsamer, sodass das
 *       Zielen nicht zappelt;</li>
 *   <li><b>Mausrad ändert die Stärke</b>, nur während des Zooms;</li>
 *   <li><b>Kamera glätten</b>: zusätzlich filmisch weicher.</li>
 * </ul>
 */
public final class Zoom extends Module {

	public Zoom() {
		super("zoom", "Zoom", "Heranzoomen mit Taste C (halten)", Category.OPTIK);
	}

	public static final KeyBinding KEY = new KeyBinding("Zoom (halten)", Keyboard.KEY_C, "Ascend");

	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
	static final SliderSetting FACTOR = new SliderSetting("factor", "Zoom-Stärke", 2.0, 10.0, 0.5, 4.0);
	static final BoolSetting SMOOTH = new BoolSetting("smooth", "Weicher Übergang", true);
	static final BoolSetting SCROLL = new BoolSetting("scroll", "Mausrad ändert Zoom", true);
	static final BoolSetting LOWER_SENS = new BoolSetting("lowerSens", "Maus langsamer beim Zoom", true);
	static final BoolSetting CINEMATIC = new BoolSetting("cinematic", "Kamera glätten", false);

	/** Aktuelle und Zielstärke (>1 = herangezoomt); durch die aktuelle wird der FOV geteilt. */
	private float current = 1f, level = -1f;
	private long lastFrame;

	private boolean zooming;
	private float savedSens;
	private boolean savedSmooth;
	/** Zeitpunkt des letzten Drucks, damit auch ein sehr kurzer Druck noch im nächsten Tick zählt. */
	private long pressedAt;
	/** Ob das Ein/Aus-Kürzel beim ersten Spieltick schon auf eine Kollision mit der Zoom-Taste geprüft wurde. */
	private boolean checkedToggleKey;

	@Override
	public void init() {
		bindEnabled(ON::get, ON::set);
		add(KeySetting.binding("holdKey", "Zoom halten", KEY).desc("Taste oder zusätzliche Maustaste gedrückt halten"));
		about("Hältst du die Zoom-Taste (Standard: C) gedrückt, zoomst du heran wie mit einem Fernglas. Lässt du los, ist alles wieder normal.");
		add(FACTOR.suffix("×").explain("basic",
				"Wie nah herangezoomt wird.",
				"Je höher, desto kleiner der Ausschnitt: Du siehst weiter, aber weniger vom Rand.",
				"Gegner auf der Brücke: 3–5×. Fremde Betten ausspähen: 8× und mehr.",
				"KAMPF", "OPTIK"));
		add(SMOOTH.explain("beh", "Gleitet heran, statt zu springen.",
				"An: Das Bild gleitet in etwa 0,2 s heran. Aus: Es springt sofort auf die volle Stärke.",
				"Im Kampf fühlt sich der sofortige Sprung oft direkter an.",
				"OPTIK", "KOMFORT"));
		add(SCROLL.explain("beh", "Während des Zooms mit dem Mausrad nachjustieren.",
				"Solange die Zoom-Taste gedrückt ist, ändert das Mausrad die Stärke. Die Hotbar wechselt in der Zeit nicht.",
				"Ausschalten, wenn du beim Zoomen oft mit dem Mausrad Blöcke wechselst.",
				"KOMFORT"));
		add(LOWER_SENS.explain("beh", "Die Maus wird beim Zoomen langsamer.",
				"Bei 4× bewegt sich die Kamera halb so schnell, bei 9× dreimal langsamer. So bleibt das Zielen ruhig.",
				"Ab 4× empfohlen, sonst springt das Bild bei kleinsten Bewegungen.",
				"KAMPF", "KOMFORT"));
		add(CINEMATIC.explain("adv", "Filmische, verzögerte Kamera beim Zoomen.",
				"Die Kamera folgt der Maus mit Verzögerung. Sieht ruhig aus, reagiert aber träge.",
				"Gut für Aufnahmen und Screenshots, im Kampf besser aus.",
				"OPTIK"));
		preset("Empfohlen", "Ausgewogen für normale Runden", FACTOR, 4.0, SMOOTH, true, SCROLL, true, LOWER_SENS, true, CINEMATIC, false);
		preset("Wettkampf", "Schnell und direkt, ohne Verzögerung", FACTOR, 3.0, SMOOTH, false, SCROLL, false, LOWER_SENS, true, CINEMATIC, false);
		preset("Spähen", "Weit sehen, Betten auskundschaften", FACTOR, 8.0, SMOOTH, true, SCROLL, true, LOWER_SENS, true, CINEMATIC, false);
		SafeEvents.register(this);
	}

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.func_71410_x();
		if (!checkedToggleKey && mc.field_71439_g != null) {
			checkedToggleKey = true;
			fixToggleKey(mc);
		}
		// Im Menü nie zoomen; ein eben erst erkannter Druck gilt noch 120 ms als gehalten.
		boolean held = ON.on() && mc.field_71439_g != null && mc.field_71462_r == null
				&& (physicalDown() || System.currentTimeMillis() - pressedAt < 120L);
		if (held && !zooming) {
			zooming = true;
			// Each new zoom starts again at the slider value. Mouse-wheel changes last only for
			// the current hold.
			level = (float) FACTOR.value();
			// Sensitivity and smoothing are saved only when a zoom starts and are written back
			// when it ends. Turning the module off or opening a menu also ends it, because held
			// becomes false.
			savedSens = mc.field_71474_y.field_74341_c;
			savedSmooth = mc.field_71474_y.field_74326_T;
			if (CINEMATIC.on()) mc.field_71474_y.field_74326_T = true;
		} else if (!held && zooming) {
			zooming = false;
			mc.field_71474_y.field_74341_c = savedSens;
			mc.field_71474_y.field_74326_T = savedSmooth;
		}
		// Maus passend zur Stärke verlangsamen (Wurzel des Zoomfaktors).
		if (zooming && LOWER_SENS.on()) mc.field_71474_y.field_74341_c = savedSens / (float) Math.sqrt(Math.max(1f, level));
	}

	private static String tr(String german, String english) {
		return Lang.english() ? english : german;
	}

	/** Ob die Taste wirklich gerade gedrückt ist, nicht nur Vanillas Merker dafür. */
	private static boolean physicalDown() {
		int k = KEY.func_151463_i();
		try {
			// Positive codes are keyboard keys and negative codes are mouse buttons offset by
			// -100, so -100 is button 0. Code 0 counts as not pressed.
			return k > 0 ? Keyboard.isKeyDown(k) : k < 0 && Mouse.isButtonDown(k + 100);
		} catch (RuntimeException e) { // Eingabe nicht abfragbar
			return KEY.func_151470_d();
		}
	}

	/**
	 * Liegt das Ein/Aus-Kürzel dieses Moduls auf derselben Taste wie der Zoom, schaltet jeder Druck
	 * das Modul ab. In dem Fall wird das Kürzel entfernt, das Modul eingeschaltet, die Konfiguration
	 * gespeichert und der Spieler benachrichtigt.
	 */
	private void fixToggleKey(Minecraft mc) {
		KeySetting t = keybind();
		// Code 0 means no shortcut is bound. There is nothing to fix unless both keys use the same
		// nonzero code.
		if (t == null || t.key() == 0 || t.key() != KEY.func_151463_i()) return;
		t.set(0);
		if (!isEnabled()) setEnabled(true);
		ClientConfig.save();
		BwLog.LOG.info("Zoom: Ein/Aus-Kürzel lag auf der Zoom-Taste " + KeySetting.name(KEY.func_151463_i()) + " – entfernt");
		mc.field_71439_g.func_145747_a(SignalText.component("§8» §g" + tr("Zoom repariert: ", "Zoom fixed: ") + "§7" + tr("Das Ein/Aus-Kürzel des Zoom-Moduls lag auch auf ", "The zoom module's on/off shortcut was also on ") + "§f"
				+ KeySetting.name(KEY.func_151463_i()) + "§7" + tr(" und hat den Zoom bei jedem Druck ausgeschaltet. Jetzt zoomt die Taste nur noch.", " and turned zoom off on every press. Now the key only zooms.")));
	}

	/** Merkt sich einen Tastendruck sofort, auch wenn er vor dem nächsten Tick schon endet. */
	@SubscribeEvent
	public void onKeyInput(InputEvent.KeyInputEvent event) {
		int k = KEY.func_151463_i();
		// Only records the press. Release is handled by physicalDown() in the next tick, with the
		// 120 ms grace period.
		if (k > 0 && Keyboard.getEventKey() == k && Keyboard.getEventKeyState()) pressedAt = System.currentTimeMillis();
	}

	/** Maustasten stehen im Tastencode als Button − 100. */
	@SubscribeEvent
	public void onMouseInput(InputEvent.MouseInputEvent event) {
		int k = KEY.func_151463_i();
		if (k < 0 && Mouse.getEventButton() == k + 100 && Mouse.getEventButtonState()) pressedAt = System.currentTimeMillis();
	}

	/** Solange gezoomt wird und der Spieler das Mausrad betätigt: Stärke statt Hotbar. */
	@SubscribeEvent
	public void onMouse(MouseEvent event) {
		if (!zooming || !SCROLL.on() || event.dwheel == 0) return;
		// Each wheel notch scales the level by 1.2 or divides it by 1.2, kept between 1.5 and 30.
		// Example: 4 becomes 4.8 or about 3.33. Cancelling the event stops the hotbar from
		// switching slots.
		level = Math.max(1.5f, Math.min(30f, level * (event.dwheel > 0 ? 1.2f : 1f / 1.2f)));
		event.setCanceled(true);
	}

	/** Hier entsteht der Zauber: der sichtbare Ausschnitt schrumpft. */
	@SubscribeEvent
	public void onFov(EntityViewRenderEvent.FOVModifier event) {
		long now = System.currentTimeMillis();
		// dt is capped at 0.1 s. On the first frame lastFrame is 0, and after a pause the gap is
		// large, so an uncapped dt would skip the transition.
		float dt = Math.min(0.1f, (now - lastFrame) / 1000f);
		lastFrame = now;

		float target = zooming ? level : 1f;
		if (SMOOTH.on()) {
			// At rate 14 about 6 % of the distance is left after 0.2 s, since e^-2.8 is about
			// 0.06. The snap below ends the otherwise endless approach.
			current += (target - current) * (1f - (float) Math.exp(-14f * dt)); // ~0,2 s bis zum Ziel
			if (Math.abs(current - target) < 0.01f) current = target;
		} else current = target;

		// The FOV is only divided while the zoom is really above 1, so other FOV changes pass
		// through when not zooming.
		if (current > 1.001f) event.setFOV(event.getFOV() / current);
	}
}
