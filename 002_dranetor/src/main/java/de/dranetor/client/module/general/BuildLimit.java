/*
 * Shows how much higher the player can still build during a Bedwars game, and warns as the top
 * gets close. The ceiling comes either from a fixed slider value or from a per-map table kept as
 * text in a hidden setting. That table is filled when a right-click block placement later
 * vanishes, or when it draws a matching server chat line. onInteract records the target position;
 * onTick reads the map name from the sidebar, samples that position over the next ticks and tracks
 * blocks left; onChat can settle the same attempt sooner, and both routes lead through placed() or
 * rejected() to learn(). The resulting limit() feeds the HUD element, the centre or crosshair
 * warning, the warning tone and the world overlay, and the static accessors reach it through the
 * instance stored in init().
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/**
 * Zeigt, wie hoch man noch bauen kann. Das Build-Limit wird entweder pro Karte
 * automatisch gelernt, wenn der Server einen Block ablehnt, oder als fester
 * Wert per Schieberegler eingestellt.
 *
 * <p>Anzeige: Fläche/Gitter in der Welt an der Grenze, ein HUD-Element und
 * eine Warnung samt Ton, wenn nur noch wenige Blöcke fehlen.
 */
public final class BuildLimit extends Module {

    /**
     * Hidden toggle for the module's enabled state; init binds it with bindEnabled, and the event
     * handlers and both static accessors check it before acting.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /** 0 = automatisch lernen, 1 = fester Wert. */
    static final ModeSetting SOURCE = new ModeSetting("source", "Höhe",
        new String[] { "Automatisch lernen", "Fester Wert" }, "Automatisch lernen");

    /**
     * Cast to int and used as the limit itself whenever SOURCE index is 1.
     */
    static final SliderSetting FIXED = new SliderSetting("fixed", "Höhe (Y)", 40, 255, 1, 100);

    /** Oberste Blocklage in der Welt einfärben. */
    static final BoolSetting TOP = new BoolSetting("top", "Oberste Blocklage färben", true);
    /** Farbe für die oberste Blocklage. */
    static final ModeSetting TOP_COLOR = new ModeSetting("topColor", "Farbe oberste Lage", UtilityModules.COLORS, "Gelb");

    /** 0 = Fläche, 1 = Gitter, 2 = aus. */
    static final ModeSetting WORLD = new ModeSetting("world", "In der Welt",
        new String[] { "Fläche", "Gitter", "Aus" }, "Fläche");

    /** 0 = Balken, 1 = Text, 2 = Kompakt, 3 = aus. */
    static final ModeSetting HUD = new ModeSetting("hudStyle", "HUD-Anzeige",
        new String[] { "Balken", "Text", "Kompakt", "Aus" }, "Balken");

    /**
     * Number of blocks below the limit over which the bar style fills from empty to full;
     * renderBar also places the warning mark relative to it.
     */
    static final SliderSetting RANGE = new SliderSetting("range", "Balken-Bereich", 8, 40, 2, 20);

    /**
     * Gates the warning display in onOverlay and the blocks-left tracking in onTick; while it is
     * off, lastLeft is reset every tick.
     */
    static final BoolSetting WARN = new BoolSetting("warn", "Warnung", true);
    /** 0 = groß in der Mitte, 1 = klein am Fadenkreuz. */
    static final ModeSetting WARN_STYLE = new ModeSetting("warnStyle", "Warnung als",
        new String[] { "Groß in der Mitte", "Klein am Fadenkreuz" }, "Groß in der Mitte");
    /**
     * Largest blocks-left count at which the warning, the tone and the crosshair badge appear;
     * also sets the mark on the bar.
     */
    static final SliderSetting WARN_AT = new SliderSetting("warnAt", "Warnen ab", 1, 8, 1, 3);
    static final BoolSetting WARN_SOUND = new BoolSetting("warnSound", "Warnton", true);

    /** Weltanzeige: Sichtbereich unter der Grenze und Radius. */
    private static final int BELOW = 6;
    /**
     * Half-width in cells of the square plane and grid that draw() covers around the player's
     * block column.
     */
    private static final int RADIUS = 6;

    /** Linienfarbe der Anzeige – Index in {@link UtilityModules#COLORS}. */
    private static final int PLANE_COLOR = 3;

    /** Gelernte Grenzen pro Kartenname: "map=y;map=y". */
    static final TextSetting LEARNED = (TextSetting) new TextSetting("learned", "Gelernt", "").maxLength(4000).hidden();

    /** Server-Meldungen, die das Limit offenbaren. */
    private static final Pattern LIMIT_MSG = Pattern.compile("(?i)(build|height).*(limit|reached|high)|limit.*(build|height)");
    /**
     * Generic refusal wording; a match counts as a rejection but not as an explicit height
     * message, so rejected() still applies its height test.
     */
    private static final Pattern DENY_MSG = Pattern.compile("(?i)can'?t place|cannot place|not allowed to place");

    //--- Zustand ---
    private String map = "";
    /** Block, auf den der Klick zeigte, und ob einer aufpoppte. */
    private BlockPos attempt;
    /**
     * Tick counter value when the attempt was recorded; checkAttempt measures the attempt's age
     * from it.
     */
    private int attemptTick;
    /**
     * Becomes true if the target was seen non-air within the first two ticks; an attempt that
     * never showed a block is dropped without learning.
     */
    private boolean attemptShown;
    /**
     * Wall-clock time of the click; onChat only links server messages that arrive within 1500 ms
     * of it.
     */
    private long attemptAt;
    /**
     * Advances once per client tick while both player and world exist; drives the 20-tick sidebar
     * scan and attempt ages.
     */
    private int tick;
    /** Höchster platzierter Block dieses Spiels (Y). */
    private int maxPlaced = -1;
    /** Fußhöhe beim Spielstart – für "viel höher als vorher = über dem Limit". */
    private int baseY = -1;
    /**
     * In-game state of the previous tick, used to detect the tick on which a game starts.
     */
    private boolean wasInGame;
    /**
     * Blocks left at the previous tick; Integer.MAX_VALUE means there is no earlier reading, so
     * the first reading after entering a game or enabling warnings never fires a warning.
     */
    private int lastLeft = Integer.MAX_VALUE;
    /** Animierte Anzeige des Warnbalkens (0..1). */
    private float warnShow;
    /**
     * Time of the previous crosshair-badge frame; 0 until the first frame, for which a 0.05 s step
     * is assumed.
     */
    private long lastFrame;
    /** Eingefrorene Warndaten für die große Warnung. */
    private int warnLeft;
    /**
     * When the last warning fired; bigWarning shows it for 1600 ms from here, and while it is
     * still 0 the age is so large that nothing is drawn.
     */
    private long warnAt;

    public BuildLimit() {
        super("buildlimit", "Build-Limit", "Zeigt, wie hoch du noch bauen kannst", Category.WELT);
    }

    @Override
    public String icon() {
        return "cube";
    }

    @Override
    public void init() {
        // Settings are added in display order, and the hidden LEARNED comes last so it is saved
        // with the others. instance is set only after event registration, so limitY and topColor
        // return their defaults until init has run.
        bindEnabled(ON::get, ON::set);

        add(new SectionSetting("secSource", "Höhe"));
        add(SOURCE.desc("Automatisch: lernt die Grenze pro Karte, wenn ein Block abgelehnt wird"));
        add(FIXED.desc("Diese Höhe gilt immer").visibleIf(() -> SOURCE.index() == 1).sub());
        add(new InfoSetting("current", "Aktuell", this::info).boxed());
        // Only shown in learning mode when the current map key already has an entry; forget()
        // removes just that entry.
        add(new ButtonSetting("forget", "Gelerntes Limit dieser Karte vergessen", this::forget)
            .visibleIf(() -> SOURCE.index() == 0 && learned().containsKey(map)));

        add(new SectionSetting("secShow", "Anzeige"));
        add(WORLD.desc("Fläche: leuchtende Decke an der Grenze (erst kurz davor)", "Gitter: nur Linien"));
        add(HUD.desc("Balken: grün → gelb → rot, je höher du baust",
            "Text: \"Build-Limit Y 95 · noch 12\"", "Kompakt: Höhe und kleiner Balken",
            "(Position im HUD-Editor)"));
        add(RANGE.suffix(" Blöcke").desc("Ab wie vielen Blöcken unter der Grenze sich der Balken füllt")
            .visibleIf(() -> HUD.index() == 0).sub());
        add(TOP.desc("Eigene Farbe für Blöcke auf der höchsten Lage"));
        add(TOP_COLOR.visibleIf(TOP::on).sub());

        add(new SectionSetting("secWarn", "Warnung"));
        add(WARN.desc("Einblendung, wenn nur noch wenige Blöcke fehlen"));
        add(WARN_STYLE.desc("Groß in der Mitte: \"BUILD-LIMIT – noch 2 Blöcke\"",
            "Klein: ▲ 2 neben dem Fadenkreuz").visibleIf(WARN::on).sub());
        add(WARN_AT.suffix(" Blöcke").visibleIf(WARN::on).sub());
        add(WARN_SOUND.desc("Kurzer Ton pro Block – wird höher, je näher du bist").visibleIf(WARN::on).sub());

        // Added even though it is hidden, so the learned table is stored and loaded along with the
        // other settings.
        add(LEARNED);
        addHud(new LimitHud());
        SafeEvents.register(this);
        instance = this;
    }

    /**
     * Single static reference used by limitY and topColor; each init call overwrites it.
     */
    private static BuildLimit instance;

    /** Y des ersten Blocks über der Grenze, -1 wenn keins bekannt/aktiv. */
    public static int limitY() {
        // Copied to a local so the null check and the call use the same object.
        BuildLimit o = instance;
        return o != null && ON.on() ? o.limit() : -1;
    }

    /** Farbe der obersten Blocklage an {@code blockY}, sonst 0 (= Originalfarbe). */
    public static int topColor(int blockY) {
        BuildLimit o = instance;
        // Tints only during a game, and only with both the module and the top-layer option on.
        if (o == null || !ON.on() || !TOP.on() || !Bedwars.inGame(Minecraft.func_71410_x())) {
            return 0;
        }
        int l = o.limit();
        // The top layer is the row just below the limit: with limit 100 only blockY 99 gets
        // TOP_COLOR, and a limit of 0 or less never tints.
        return l > 0 && blockY == l - 1 ? UtilityModules.color(TOP_COLOR) : 0;
    }

    // ---------------------------------------------------------------- Daten

    /** Alle gemerkten Grenzen: {@code kartenname=hoehe}. */
    private static Map<String, Integer> learned() {
        // Parsed fresh from the text setting on every call, so callers always see the latest
        // stored table; entries keep the order of the string.
        Map<String, Integer> out = new LinkedHashMap<>();
        String v = LEARNED.get();
        if (v == null) {
            return out;
        }

        // Each "name=y" part is split at its last '=', so a name may itself contain '='. Example:
        // "a=95;b=x;=3" yields only a→95, because "b=x" fails to parse and "=3" has no name (index
        // 0).
        for (String part : v.split(";")) {
            int i = part.lastIndexOf('=');
            if (i > 0) {
                try {
                    out.put(part.substring(0, i), Integer.parseInt(part.substring(i + 1)));
                } catch (NumberFormatException skip) {
                    //ignorieren
                }
            }
        }
        return out;
    }

    /**
     * Writes entries back in map order as "name=y" joined by ';', the inverse of learned(); an
     * empty map stores an empty string.
     */
    private static void store(Map<String, Integer> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : m.entrySet()) {
            sb.append(sb.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
        }
        LEARNED.set(sb.toString());
        LEARNED.syncDraft();
    }

    private String key() {
        // Until the sidebar has given a map name, learning and lookup share the "?" key, so a
        // limit learned there applies to every map not yet identified.
        return map.isEmpty() ? "?" : map;
    }

    /** Die Grenze, die gilt, oder -1 wenn unbekannt. */
    private int limit() {
        // Fixed mode ignores the learned table entirely.
        if (SOURCE.index() == 1) {
            return (int) FIXED.value();
        }

        Integer y = learned().get(key());
        return y == null ? -1 : y;
    }

    /** Merkt sich eine Grenze für die aktuelle Karte. */
    private void learn(int y, String why) {
        Map<String, Integer> m = learned();
        Integer old = m.get(key());
        // Same value as before: no write and no chat line.
        if (old != null && old == y) {
            return;
        }

        m.put(key(), y);
        store(m);
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            // Chat confirmation; the word is "gelernt" for a first entry and the caller's reason
            // when a value is replaced.
            mc.field_71439_g.func_145747_a(SignalText.component("§8» §7Build-Limit " + (old == null ? "gelernt" : why)
                + ": §fY " + y + (map.isEmpty() ? "" : " §8(" + map + ")")));
        }
    }

    private void forget() {
        Map<String, Integer> m = learned();
        m.remove(key());
        store(m);
    }

    /**
     * Lines for the "Aktuell" info box: map name, the active limit with its source, and how many
     * maps have entries.
     */
    private List<String> info() {
        String k = map.isEmpty() ? "§8unbekannt (wird in der Wartelobby erkannt)" : "§f" + map;
        int l = limit();
        String h = SOURCE.index() == 1 ? "§fY " + l + " §8(fest)"
            : l < 0 ? "§i? §8(noch nicht gelernt – einmal ganz hoch bauen)"
            : "§fY " + l + " §8(gelernt)";
        return Arrays.asList("§7Karte: " + k, "§7Build-Limit: " + h, "§7Gelernte Karten: §f" + learned().size());
    }

    private static int feetY() {
        // Floor of the bounding box's lowest Y, i.e. the block row the feet stand in; assumes a
        // player exists.
        return MathHelper.func_76128_c(Minecraft.func_71410_x().field_71439_g.func_174813_aQ().field_72338_b);
    }

    /** Farbe je nach Abstand: grün → gelb → rot. */
    private static int levelColor(int left) {
        // Thresholds: 0–2 left gives red, 3–6 amber, 7 or more green; for example 4 left is amber.
        return left <= 2 ? 0xFFEF4444 : left <= 6 ? 0xFFF59E0B : 0xFF22C55E;
    }

    // ---------------------------------------------------------------- Events

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs once per tick at its end phase, and only while both player and world exist.
        if (event.phase != TickEvent.Phase.END || mc.field_71439_g == null || mc.field_71441_e == null) {
            return;
        }

        tick++;
        // Every 20 ticks the sidebar is scanned for "Map: "; the text after that 5-character
        // prefix is trimmed into the map key. If no line matches, the previous name stays.
        if (tick % 20 == 0) {
            for (String line : Bedwars.sidebarLines(mc)) {
                if (line.startsWith("Map: ")) {
                    map = line.substring(5).trim();
                    break;
                }
            }
        }
        boolean in = Bedwars.inGame(mc);
        // On the tick a game begins, the per-game maximum is cleared and the starting feet height
        // recorded; this runs before the enabled check, so rejected() always has a baseline.
        if (in && !wasInGame) {
            maxPlaced = -1;
            baseY = feetY();
        }
        wasInGame = in;

        // When disabled or outside a game, a pending attempt is dropped and the warning history
        // reset.
        if (!ON.on() || !in) {
            attempt = null;
            lastLeft = Integer.MAX_VALUE;
            return;
        }

        //Klick einige Ticks später bewerten, wenn der Block aufgetaucht ist oder nicht
        checkAttempt(mc);

        int limit = limit();
        if (WARN.on() && limit >= 0) {
            int left = limit - feetY();
            // Fires only when the count drops into 0..WARN_AT and a previous reading exists. With
            // WARN_AT 3, climbing from 4 to 3 left fires; standing at 3 does not repeat; stepping
            // back down to 4 lets the next climb fire again.
            if (left < lastLeft && left >= 0 && left <= WARN_AT.value() && lastLeft != Integer.MAX_VALUE) {
                // Count and time are frozen here so bigWarning animates independently of later
                // movement.
                warnLeft = left;
                warnAt = System.currentTimeMillis();
            }
            if (WARN_SOUND.on() && left < lastLeft && left >= 0 && left <= WARN_AT.value()
                && lastLeft != Integer.MAX_VALUE) {
                //Je näher an der Grenze, desto höher der Ton
                float pitch = 1.0F + 0.25F * (float) (WARN_AT.value() - left) / (float) Math.max(1.0, WARN_AT.value());
                // Pitch example with WARN_AT 3: 3 left gives 1.0, 1 left about 1.17, 0 left 1.25.
                // Math.max keeps the divisor at least 1.
                mc.func_147118_V().func_147682_a(new PositionedSoundRecord(new ResourceLocation("note.pling"), 0.6F,
                    pitch, (float) mc.field_71439_g.field_70165_t, (float) mc.field_71439_g.field_70163_u,
                    (float) mc.field_71439_g.field_70161_v));
            }
            // Stored for every reading, including negative ones above the limit.
            lastLeft = left;
        } else {
            // Without warnings or a known limit the history is cleared, so re-enabling never
            // compares against a stale count.
            lastLeft = Integer.MAX_VALUE;
        }
    }

    /** Bewertet einen Platziervorgang: tauchte der Block auf und verschwand wieder, wurde er abgelehnt. */
    private void checkAttempt(Minecraft mc) {
        if (attempt == null) {
            return;
        }

        // Age in ticks: 0–2 samples whether the block appeared, 3–9 waits for the server's answer,
        // 10 and up decides. Example: click at tick 100, block seen at 101; air again at 110 means
        // rejected, still solid at 110 means placed.
        int age = tick - attemptTick;
        boolean air = mc.field_71441_e.func_175623_d(attempt);
        if (age <= 2) {
            attemptShown |= !air; //war der Block zwischendurch sichtbar?
            return;
        }
        if (age < 10) {
            return; //noch abwarten
        }

        int y = attempt.func_177956_o();
        boolean shown = attemptShown;
        // Cleared before deciding, so each attempt is judged only once.
        attempt = null;
        if (!shown) {
            return;
        }

        if (!air) {
            placed(y);
        } else {
            // A block that appeared and then vanished counts as an implicit rejection, not an
            // explicit one.
            rejected(y, false);
        }
    }

    /** Ein Block wurde akzeptiert: die Grenze liegt mindestens darueber. */
    private void placed(int y) {
        // Raises the per-game maximum that rejected() uses in its height test.
        maxPlaced = Math.max(maxPlaced, y);
        int l = limit();
        // A block accepted at or above the learned limit proves the limit is higher: placing at Y
        // 100 with 100 learned stores 101.
        if (SOURCE.index() == 0 && l >= 0 && y >= l) {
            //Gelerntes Limit war zu niedrig – nach oben korrigieren
            learn(y + 1, "korrigiert");
        }
    }

    /** Ein Block wurde abgelehnt: bei {@code y} ist die Grenze ({@code explicit} = die Server-Meldung war klar). */
    private void rejected(int y, boolean explicit) {
        // Only learning mode changes anything.
        if (SOURCE.index() != 0) {
            return;
        }

        //Ohne klare Meldung nur gelten lassen, wenn es deutlich hoeher liegt als alles vorher
        boolean high = y > maxPlaced && (baseY < 0 || y >= baseY + 8);
        // An implicit rejection counts only if y is above every block placed this game and, when
        // baseY is known, at least 8 above it. Example: baseY 64, maxPlaced 80; a rejection at 85
        // counts, one at 70 is ignored.
        if (!explicit && !high) {
            return;
        }

        int l = limit();
        // Stored when no limit is known, when y lowers the known limit, or when the message was
        // explicit, which may also raise it.
        if (l < 0 || y < l || explicit) {
            learn(y, "angepasst");
        }
    }

    @SubscribeEvent
    public void onInteract(PlayerInteractEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only the local player's right clicks on a block, with both position and face present.
        if (!(event.action == PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK
            && event.entityPlayer == mc.field_71439_g && event.pos != null && event.face != null)) {
            return;
        }
        if (!ON.on()) {
            return;
        }

        // Recorded only while holding a block item; the target is the neighbour of the clicked
        // block on the clicked face. A new click replaces any pending attempt.
        if (mc.field_71439_g.func_70694_bm() != null
            && (Object) mc.field_71439_g.func_70694_bm().func_77973_b() instanceof ItemBlock) {
            attempt = event.pos.func_177972_a(event.face);
            attemptTick = tick;
            attemptShown = false;
            attemptAt = System.currentTimeMillis();
        }
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        // Handles only messages not of type 2, and only while an attempt is pending and under 1500
        // ms old.
        if (event.type == 2 || event.message == null || attempt == null
            || System.currentTimeMillis() - attemptAt > 1500L) {
            return;
        }

        // Formatting codes are stripped before matching.
        String s = EnumChatFormatting.func_110646_a(event.message.func_150260_c());
        if (s == null || s.contains(": ")) {
            return; //Spielerchat ignorieren
        }

        String low = s.toLowerCase(Locale.ROOT);
        // Height wording makes the rejection explicit; plain refusal wording still has to pass the
        // height test. Clearing attempt here keeps checkAttempt from judging it a second time.
        boolean height = LIMIT_MSG.matcher(low).find();
        if (height || DENY_MSG.matcher(low).find()) {
            int y = attempt.func_177956_o();
            attempt = null;
            rejected(y, height);
        }
    }

    // ---------------------------------------------------------------- HUD

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Draws the warning only, once per frame, on the ALL element.
        if (!ON.on() || !WARN.on() || event.type != RenderGameOverlayEvent.ElementType.ALL
            || mc.field_71439_g == null) {
            return;
        }

        // The large style only replays what onTick triggered; the small style works out its
        // visibility every frame below.
        if (WARN_STYLE.index() == 0) {
            bigWarning(event);
            return;
        }

        //Animation einmal pro Frame: weich ein- und ausblenden, Pulsieren direkt an der Grenze
        long now = System.currentTimeMillis();
        // Frame time in seconds, capped at 0.2 s so a long pause does not jump the animation.
        float dt = lastFrame == 0 ? 0.05F : Math.min(0.2F, (now - lastFrame) / 1000.0F);
        lastFrame = now;
        int limit = limit();
        // 99 stands in for an unknown limit and keeps show false.
        int left = limit < 0 ? 99 : limit - feetY();
        // Hidden while any screen is open.
        boolean show = limit >= 0 && Bedwars.inGame(mc) && left >= 0 && left <= WARN_AT.value()
            && mc.field_71462_r == null;
        // Eases toward 1 or 0, faster in (factor 14 per second) than out (6); at 60 fps, dt is
        // about 0.0167, so one frame covers about 23% of the remaining way in.
        warnShow += ((show ? 1 : 0) - warnShow) * Math.min(1.0F, dt * (show ? 14F : 6F));
        // Below 0.02 the badge counts as hidden and nothing is drawn.
        if (warnShow < 0.02F) {
            return;
        }

        // Render.alpha is shared state, so it is saved here and restored in finally, even if
        // drawing throws.
        float oldA = Render.alpha;
        Render.alpha = warnShow;
        try {
            float cy = event.resolution.func_78328_b() / 2.0F - 6;
            int l = Math.max(0, left);
            String t = l == 0 ? "▲ MAX" : "▲ " + l;
            int col = l == 0 ? 0xFFEF4444 : levelColor(l);
            // At the limit the colour alpha swings between 0.5 and 1.0 on a sine with a period of
            // about 0.75 s.
            float pulse = l == 0 ? 0.75F + 0.25F * (float) Math.sin(now / 120.0) : 1.0F;
            float w = Render.width(t) + 10;
            // Badge sits 32 px right of the screen centre.
            float x = event.resolution.func_78326_a() / 2.0F + 32;
            //Plakette rechts neben dem Fadenkreuz, mit Farbbalken
            Render.rounded(x, cy, w, 12, 6, Render.withAlpha(0xFF0B1422, 170));
            Render.rounded(x + 3, cy + 11, w - 6, 1, 0.5F, Render.withAlpha(col, (int) (255 * pulse)));
            Render.text(t, x + 5, cy + 2, Render.withAlpha(col, (int) (255 * pulse)), true);
        } finally {
            Render.alpha = oldA;
        }
    }

    /** Die große Warnung: "BUILD-LIMIT" mittig, einblenden – stehen – ausblenden. */
    private void bigWarning(RenderGameOverlayEvent.Post event) {
        // Age since onTick's trigger; nothing is drawn after 1600 ms.
        long age = System.currentTimeMillis() - warnAt;
        if (age > 1600) {
            return;
        }

        float in = Math.min(1.0F, age / 120.0F);
        float old = Render.alpha;
        // Alpha rises over 0–120 ms, holds at 1 until 1200 ms, then falls linearly to 0 at 1600
        // ms.
        Render.alpha = age < 1200 ? in : 1.0F - (age - 1200) / 400.0F;
        try {
            float cx = event.resolution.func_78326_a() / 2.0F;
            float y = event.resolution.func_78328_b() * 0.6F;
            // Red at 0 or 1 block left, amber otherwise.
            int col = warnLeft <= 1 ? 0xFFEF4444 : 0xFFF59E0B;
            String title = "§lBUILD-LIMIT";
            String detail = warnLeft == 0 ? "Grenze erreicht" : "noch " + warnLeft + (warnLeft == 1 ? " Block" : " Blöcke");
            //Einblenden mit Einrasten: groß starten, auf 1.4* schrumpfen
            float s = 1.6F - 0.2F * in;
            // Title scale falls from 1.6 at age 0 to 1.4 after 120 ms; it is centred using its
            // scaled width.
            Render.textScaledShadow(title, cx - Render.width(title) * s / 2.0F, y, s, col);
            // Detail line is placed below the scaled title and drawn at normal size.
            Render.textScaledShadow(detail, cx - Render.width(detail) / 2.0F, y + 10 * s + 2, 1.0F, -1);
        } finally {
            Render.alpha = old;
        }
    }

    /** Das HUD-Element. */
    private final class LimitHud extends HudElement {

        LimitHud() {
            super("buildlimit", "Build-Limit", 0.97F, 0.40F, 0, 0);
        }

        @Override
        public void fromJson(JsonObject o) {
            // After loading, a saved position equal to the old default (fy at least 0.999, offsets
            // -132 and -24) is reset.
            super.fromJson(o);
            //Alte Standardposition zurücksetzen
            if (fy >= 0.999F && ox == -132 && oy == -24) {
                reset();
            }
        }

        @Override
        public boolean shouldRender() {
            Minecraft mc = Minecraft.func_71410_x();
            // Style index 3 hides it; otherwise it is shown only during games with a player
            // present.
            return ON.on() && HUD.index() != 3 && mc.field_71439_g != null && Bedwars.inGame(mc);
        }

        @Override
        public boolean isEditable() {
            // Stays editable in the HUD editor outside games, unless style 3 is chosen.
            return ON.on() && HUD.index() != 3;
        }

        @Override
        public boolean hasBackground() {
            return true;
        }

        private String text(boolean preview) {
            // Preview uses sample values, limit 95 and feet 83, so it shows 12 left.
            int l = preview ? 95 : BuildLimit.this.limit();
            if (l < 0) {
                return "§7Build-Limit §i? §8· §7einmal ganz hoch bauen";
            }

            int left = Math.max(0, l - (preview ? 83 : feetY()));
            // Colour code steps at 3 and 8 blocks left.
            String col = left <= 3 ? "§h" : left <= 8 ? "§i" : "§g";
            return "§7Build-Limit §fY " + l + " §8· " + col + "noch " + left;
        }

        @Override
        public int width(boolean preview) {
            // Sizes per style: text style is its width plus 12 by 15, bar is 36 by 82, compact is
            // 66 by 22; render lays out against these values.
            return HUD.index() == 1 ? Render.width(text(preview)) + 12
                : HUD.index() == 0 ? 36 : 66;
        }

        @Override
        public int height(boolean preview) {
            return HUD.index() == 1 ? 15 : HUD.index() == 0 ? 82 : 22;
        }

        @Override
        public void render(float x, float y, boolean preview) {
            // Style 0 draws the bar, 1 the text line, anything else the compact view.
            if (HUD.index() == 0) {
                renderBar(x, y, preview);
                return;
            }

            if (HUD.index() == 1) {
                int w = width(preview);
                int h = height(preview);
                panel(x, y, w, h, Theme.r(4), bg(150));
                Render.accentBar(x, y, w, h, Theme.r(4), Theme.accent(), Theme.accent2());
                Render.text(text(preview), x + 7, y + 4, -1, true);
                return;
            }

            int w = width(preview);
            int h = height(preview);
            panel(x, y, w, h, Theme.r(4), bg(150));
            int l = preview ? 95 : BuildLimit.this.limit();
            // Compact preview uses feet 86 with limit 95, so it shows 9 left.
            int feet = preview ? 86 : feetY();
            if (l < 0) {
                Render.text("§7Limit §i?", x + 6, y + 4, -1, true);
                Render.textScaled("§7einmal ganz hoch bauen", x + 6, y + 14, 0.6F, -1, false);
                return;
            }

            int left = Math.max(0, l - feet);
            int col = levelColor(left);
            Render.text("§7Y §f" + l, x + 6, y + 4, -1, true);
            String r = "▲" + left;
            Render.text(r, x + w - 6 - Render.width(r), y + 4, col, true);
            // The compact bar fills over a fixed 20 blocks, whatever RANGE is: 5 left gives 0.75.
            float f = Math.max(0.0F, Math.min(1.0F, 1.0F - left / 20.0F));
            Render.rounded(x + 6, y + 15, w - 12, 3, 1.5F, Render.withAlpha(-1, 35));
            if (f > 0) {
                Render.rounded(x + 6, y + 15, (w - 12) * f, 3, 1.5F, col);
            }
        }

        private void renderBar(float x, float y, boolean preview) {
            int w = width(preview);
            int h = height(preview);
            panel(x, y, w, h, Theme.r(4), bg(150));
            int l = preview ? 95 : BuildLimit.this.limit();
            String top = l < 0 ? "?" : "Y" + l;
            Render.text(top, x + (w - Render.width(top)) / 2.0F, y + 4, -1, true);

            // The 10 px bar is centred, leaving 15 px above for the limit and below for the count;
            // with h 82 the bar is 52 px tall.
            float bx = x + (w - 10) / 2.0F;
            float by = y + 15;
            float bh = h - 30;
            //Leerer Balken
            Render.rounded(bx, by, 10, bh, 3, Render.withAlpha(-1, 30));

            String bottom = "?";
            if (l >= 0) {
                int range = (int) RANGE.value();
                int left = Math.max(0, l - (preview ? 83 : feetY()));
                // Example with range 20 and 5 left: f is 0.75, so 39 of 52 px are filled, in amber
                // since 5 ≤ max(6, 6). With 25 left, f clamps to 0 and only the empty track shows.
                float f = Math.max(0.0F, Math.min(1.0F, 1.0F - (float) left / range));
                int col = left <= 3 ? 0xFFEF4444 : left <= Math.max(6, range / 3) ? 0xFFF59E0B : 0xFF22C55E;
                if (f > 0) {
                    // At least 3 px, so a tiny fill stays visible.
                    float fh = Math.max(3, bh * f);
                    Render.rounded(bx, by + bh - fh, 10, fh, 3, col);
                    //Lichtstreifen für Glanz
                    Render.rect(bx + 2, by + bh - fh + 1, 2, fh - 2, Render.withAlpha(-1, 50));
                }
                //Warnmarke bei "Warnen ab"
                float my = by + bh * (float) (WARN_AT.value() / range);
                // Measured from the top: with range 20 and WARN_AT 3 the mark sits 15% down,
                // exactly where the top of the fill lands at 3 left.
                Render.rect(bx - 2, my, 14, 1, Render.withAlpha(-1, 120));
                bottom = String.valueOf(left);
            }
            Render.text(bottom, x + (w - Render.width(bottom)) / 2.0F, y + h - 12, -1, true);
        }
    }

    // ---------------------------------------------------------------- Welt

    @SubscribeEvent
    public void onWorldRender(RenderWorldLastEvent event) {
        // Nothing is drawn while PovCapture.cleanVisuals() is true.
        if (PovCapture.cleanVisuals()) {
            return;
        }

        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || mc.field_71439_g == null || !Bedwars.inGame(mc)) {
            return;
        }

        int limit = limit();
        if (limit < 0) {
            return;
        }

        EntityPlayer p = mc.field_71439_g;
        float pt = event.partialTicks;
        // Position is interpolated between the last and current tick by partial ticks, so the
        // overlay stays steady relative to the camera.
        double px = p.field_70142_S + (p.field_70165_t - p.field_70142_S) * pt;
        double py = p.field_70137_T + (p.field_70163_u - p.field_70137_T) * pt;
        double pz = p.field_70136_U + (p.field_70161_v - p.field_70136_U) * pt;

        // Feet-to-limit distance; drawn only from 6 below to 3 above. With limit 100: feet at 94
        // or 103 draw, 93 or 103.5 do not.
        double below = limit - py;
        if (below > BELOW || below < -3) {
            return; //zu weit unten oder schon drüber
        }

        //Die oberste Lage einfaerben, solange Blocke darauf liegen
        if (TOP.on()) {
            try {
                // The top layer is drawn before the plane and regardless of WORLD mode; errors are
                // logged, not passed on.
                drawTopLayer(mc, px, py, pz, limit);
            } catch (Throwable t) {
                BwLog.LOG.error("Fehler beim Färben der obersten Lage", t);
            }
        }

        if (WORLD.index() == 2) {
            return;
        }

        //Intensität steigt zur Grenze hin, ab 2 Blöcken darunter pulsierend
        float fade = (float) Math.max(0.2, Math.min(1.0, 1.0 - (below - 1) / 6.0));
        // Fade is 1 from 1 block below upward, 0.5 at 4 below, and clamps at 0.2 from about 5.8
        // below. From 2 below it is also multiplied by a pulse between 0.7 and 1.0.
        if (below <= 2.0) {
            fade *= 0.85F + 0.15F * (float) Math.sin(System.currentTimeMillis() / 150.0);
        }
        try {
            // Mode 0 fills cells and adds faint lines; mode 1 draws lines only.
            draw(px, py, pz, limit, fade, WORLD.index() == 0);
        } catch (Throwable t) {
            BwLog.LOG.error("Fehler bei der Build-Limit-Anzeige", t);
        }
    }

    /** Zeichnet die Fläche ({@code fill}) plus Gitterlinien knapp über Y = {@code limit}. */
    private static void draw(double px, double py, double pz, int limit, float fade, boolean fill) {
        int r = RADIUS;
        // The grid is centred on the player's block column; vertices are offset by the
        // interpolated position because drawing is camera-relative.
        int cx = MathHelper.func_76128_c(px);
        int cz = MathHelper.func_76128_c(pz);

        // Only the low three bytes are used as RGB; per-vertex alpha replaces the top byte.
        int c = UtilityModules.color(PLANE_COLOR);
        int red = (c >> 16) & 0xFF;
        int green = (c >> 8) & 0xFF;
        int blue = c & 0xFF;

        //+0.01 gegen Z-Fighting mit dem Block selbst
        double y = limit - py + 0.01;

        // The matrix push and state changes here pair with the restores at the end of the method;
        // keep both lists in step when adding one.
        GlStateManager.func_179094_E();
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179103_j(GL11.GL_SMOOTH);
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer w = t.func_178180_c();

        //Fläche ausfaden in Randzellen, damit kein harter Kastenrand entsteht
        if (fill) {
            // One quad per cell, with each corner's alpha taken from alpha() at that corner's grid
            // coordinates, so neighbouring cells share corner values and the edge fades smoothly
            // under smooth shading.
            w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
            for (int i = -r; i <= r; i++) {
                for (int j = -r; j <= r; j++) {
                    double x1 = cx + i - px;
                    double x2 = x1 + 1;
                    double z1 = cz + j - pz;
                    double z2 = z1 + 1;
                    w.func_181662_b(x1, y, z1).func_181669_b(red, green, blue, (int) (110 * alpha(i, j, r, fade))).func_181675_d();
                    w.func_181662_b(x1, y, z2).func_181669_b(red, green, blue, (int) (110 * alpha(i, j + 1, r, fade))).func_181675_d();
                    w.func_181662_b(x2, y, z2).func_181669_b(red, green, blue, (int) (110 * alpha(i + 1, j + 1, r, fade))).func_181675_d();
                    w.func_181662_b(x2, y, z1).func_181669_b(red, green, blue, (int) (110 * alpha(i + 1, j, r, fade))).func_181675_d();
                }
            }
            t.func_78381_a();
        }

        //Gitterlinien; beim Flächenmodus nur dezent als Zellgrenzen
        float lineA = fill ? 120 : 220;
        GL11.glLineWidth(fill ? 1.0F : 1.5F);
        w.func_181668_a(1, DefaultVertexFormats.field_181706_f);
        // i goes to r+1 to close the far edge; each pass adds one segment along Z at x=i and one
        // along X at z=i, with j indexing the cell along the line.
        for (int i = -r; i <= r + 1; i++) {
            for (int j = -r; j <= r; j++) {
                //Linie entlang Z
                double gx = cx + i - px;
                double z1 = cz + j - pz;
                double z2 = z1 + 1;
                w.func_181662_b(gx, y, z1).func_181669_b(red, green, blue, (int) (lineA * alpha(i, j, r, fade))).func_181675_d();
                w.func_181662_b(gx, y, z2).func_181669_b(red, green, blue, (int) (lineA * alpha(i, j + 1, r, fade))).func_181675_d();
                //Linie entlang X
                double gz = cz + i - pz;
                double x1 = cx + j - px;
                double x2 = x1 + 1;
                w.func_181662_b(x1, y, gz).func_181669_b(red, green, blue, (int) (lineA * alpha(j, i, r, fade))).func_181675_d();
                w.func_181662_b(x2, y, gz).func_181669_b(red, green, blue, (int) (lineA * alpha(j + 1, i, r, fade))).func_181675_d();
            }
        }
        t.func_78381_a();

        // Line width is set back to 2.0, not to a saved value.
        GL11.glLineWidth(2.0F);
        GlStateManager.func_179103_j(GL11.GL_FLAT);
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179084_k();
        GlStateManager.func_179089_o();
        GlStateManager.func_179098_w();
        GlStateManager.func_179121_F();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /**
     * Faerbt die Blöcke der obersten Lage (Y = {@code limit - 1}) im Umkreis
     * transparent ein, damit die Textur darunter sichtbar bleibt. Mit eigenem
     * Polygon-Offset gegen Flackern.
     */
    private static void drawTopLayer(Minecraft mc, double px, double py, double pz, int limit) {
        // Scans a 17 by 17 square on the row below the limit; this runs on every rendered frame.
        int y = limit - 1;
        int r = 8;
        int cx = MathHelper.func_76128_c(px);
        int cz = MathHelper.func_76128_c(pz);

        int c = UtilityModules.color(TOP_COLOR);
        int red = (c >> 16) & 0xFF;
        int green = (c >> 8) & 0xFF;
        int blue = c & 0xFF;

        //Sacht pulsierend, damit klar ist: hier kann man nicht weiter bauen
        float pulse = 0.8F + 0.2F * (float) Math.sin(System.currentTimeMillis() / 250.0);

        // Polygon offset (-1, -10) pulls the tint toward the camera so it does not flicker against
        // the block faces; it is reset to 0 and disabled at the end.
        GlStateManager.func_179094_E();
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179088_q();
        GlStateManager.func_179136_a(-1.0F, -10.0F);
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer w = t.func_178180_c();

        //Belegte Blöcke im Kreis sammeln; die Deckkraft nimmt nach außen ab
        List<double[]> boxes = new ArrayList<double[]>();
        // Keeps only non-air blocks inside the circle. Distance is divided by r+1 = 9: (8,0) gives
        // 0.889 and weight 0.111, (6,6) gives about 0.943, and (8,8) is skipped.
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                BlockPos pos = new BlockPos(cx + x, y, cz + z);
                if (mc.field_71441_e.func_175623_d(pos)) {
                    continue;
                }

                double dist = Math.sqrt(x * x + z * z) / (r + 1);
                if (dist >= 1.0) {
                    continue;
                }

                // Stores the camera-relative corner and the weight that sets its opacity.
                boxes.add(new double[] { pos.func_177958_n() - px, y - py, pos.func_177952_p() - pz, 1.0 - dist });
            }
        }

        w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        for (double[] box : boxes) {
            // Top alpha is 130 × weight × pulse, sides 70; pulse runs 0.6–1.0 over about 1.57 s. A
            // block in the centre at full pulse gets 130 on top and 70 on the sides.
            int top = (int) (130 * box[3] * pulse);
            int side = (int) (70 * box[3] * pulse);

            double x1 = box[0];
            double y1 = box[1];
            double z1 = box[2];
            double x2 = x1 + 1;
            double y2 = y1 + 1;
            double z2 = z1 + 1;

            // Five faces are tinted; the bottom face is left out.
            quad(w, x1, y2, z1, x1, y2, z2, x2, y2, z2, x2, y2, z1, red, green, blue, top); //oben
            quad(w, x1, y1, z1, x2, y1, z1, x2, y2, z1, x1, y2, z1, red, green, blue, side); //nord
            quad(w, x1, y1, z2, x1, y2, z2, x2, y2, z2, x2, y1, z2, red, green, blue, side); //sued
            quad(w, x1, y1, z1, x1, y2, z1, x1, y2, z2, x1, y1, z2, red, green, blue, side); //west
            quad(w, x2, y1, z1, x2, y1, z2, x2, y2, z2, x2, y2, z1, red, green, blue, side); //ost
        }
        t.func_78381_a();

        GlStateManager.func_179136_a(0.0F, 0.0F);
        GlStateManager.func_179113_r();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179084_k();
        GlStateManager.func_179098_w();
        GlStateManager.func_179121_F();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /**
     * Emits the four corners in the given order, all with the same colour and alpha.
     */
    private static void quad(WorldRenderer w, double ax, double ay, double az, double bx, double by, double bz,
        double cx, double cy, double cz, double dx, double dy, double dz, int red, int green, int blue, int alpha) {
        w.func_181662_b(ax, ay, az).func_181669_b(red, green, blue, alpha).func_181675_d();
        w.func_181662_b(bx, by, bz).func_181669_b(red, green, blue, alpha).func_181675_d();
        w.func_181662_b(cx, cy, cz).func_181669_b(red, green, blue, alpha).func_181675_d();
        w.func_181662_b(dx, dy, dz).func_181669_b(red, green, blue, alpha).func_181675_d();
    }

    /** Ausblenden nach aussen. */
    private static float alpha(int i, int j, int r, float fade) {
        // Distance of corner (i, j) from (0.5, 0.5) in cell units, divided by r+0.5. With r 6,
        // corner (0,0) gives about 0.109, so 0.89 × fade; corner (7,0) gives just over 1, so 0.
        double d = Math.sqrt((i - 0.5) * (i - 0.5) + (j - 0.5) * (j - 0.5)) / (r + 0.5);
        // Anything past the radius is clamped to 0 before fade is applied.
        return (float) Math.max(0, 1.0 - d) * fade;
    }
}
