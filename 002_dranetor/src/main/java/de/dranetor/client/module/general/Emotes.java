/*
 * Runs one local emote at a time and shares it with other players: start, startControlled and stop
 * set the clip index and start time, bump sharedSerial and call SharedCosmetics.changed(). A held
 * key or wheel() opens a RadialMenu whose labels come from wheelLabels(), and pickWheel maps the
 * chosen position back to a clip or an Ascy emote. onTick checks every end-of-tick whether the
 * running emote must end, and on its first suitable tick swaps the player renderers for
 * emote-capable ones. renderProps draws props for the local player, a preview or a sharing peer,
 * using the clip that renderClip picks.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.ascy.AscyEmoteWheel;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.EmoteScreen;
import de.dranetor.client.gui.RadialMenu;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.renderer.entity.RendererLivingEntity;
import net.minecraft.client.renderer.entity.layers.LayerArmorBase;
import net.minecraft.client.renderer.entity.layers.LayerBipedArmor;
import net.minecraft.client.renderer.entity.layers.LayerHeldItem;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import org.lwjgl.input.Keyboard;

/** Emote-Rad: Taste halten → animiertes Emote. Der Zustand wird über
 *  SharedCosmetics an andere Ascend-Spieler weitergegeben. */
public final class Emotes extends Module {

    /**
     * onTick polls this binding with func_151468_f and opens the wheel only when no screen is
     * open.
     */
    public static final KeyBinding KEY = new KeyBinding("Emote-Rad (halten)", Keyboard.KEY_B, "Ascend");

    /**
     * This setting is hidden and is bound to the module's enabled state in init; the wheel, start,
     * browse and onTick all check it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting AUTO_VIEW = new BoolSetting("autoView", "Automatisch 3. Person", true);
    static final BoolSetting STOP_ON_MOVE = new BoolSetting("stopOnMove", "Bei Bewegung abbrechen", true);
    static final BoolSetting PROPS = new BoolSetting("props", "Requisiten und Effekte", true);

    /**
     * Arrays.copyOf makes this exactly 74 entries long, padding with nulls if the source is
     * shorter; indexes from NAMES.length up belong to the Ascy part of the wheel in start.
     */
    public static final String[] NAMES = java.util.Arrays.copyOf(EmoteAnimation.NAMES, 74);

    private static final String[] ENGLISH = EmoteAnimation.ENGLISH;

    /**
     * There is no bounds check, so clip must be a valid index into both ENGLISH and NAMES.
     */
    public static String label(int clip) {
        return Lang.english() ? ENGLISH[clip] : NAMES[clip];
    }

    public static String searchLabel(int clip) {
        return NAMES[clip] + ' ' + ENGLISH[clip];
    }

    /**
     * The range check runs before the purchase lookup, so the duo clips 74 and 75 never count as
     * available.
     */
    public static boolean available(int clip) {
        return clip >= 0 && clip < 74 && CosmeticPurchases.allowed(CosmeticPurchases.emote(clip));
    }

    /** Comma separated emote ids; hidden from settings. */
    private static final TextSetting FAVORITES = (TextSetting) new TextSetting("favorites", "Emote-Favoriten", "heart,stretch,sidestep").maxLength(2000).hidden();

    /**
     * The stored string is split on every call and the id must equal a whole token exactly, so a
     * partial match does not count.
     */
    public static boolean favorite(int clip) {
        return java.util.Arrays.asList(FAVORITES.get().split(",")).contains(EmoteAnimation.IDS[clip]);
    }

    /**
     * The LinkedHashSet keeps the stored order and drops duplicate tokens, and removing ""
     * discards empty tokens from doubled or trailing commas. A present id is removed and a missing
     * one is appended. For example, toggling "stretch" in "heart,stretch,sidestep" gives
     * "heart,sidestep". The config is saved right away.
     */
    public static void toggleFavorite(int clip) {
        if (clip < 0 || clip >= NAMES.length) return;
        LinkedHashSet<String> ids = new LinkedHashSet<>(java.util.Arrays.asList(FAVORITES.get().split(",")));
        ids.remove("");
        if (!ids.remove(EmoteAnimation.IDS[clip])) ids.add(EmoteAnimation.IDS[clip]);
        FAVORITES.set(String.join(",", ids)); ClientConfig.save();
    }

    /**
     * This makes two passes, favorites first and then the rest, each in index order, so every
     * available clip appears exactly once. For example, available clips 0, 2 and 5 with favorites
     * 2 and 5 give [2, 5, 0].
     */
    static List<Integer> availableClips() {
        List<Integer> clips = new ArrayList<>();
        for (boolean favorites : new boolean[]{true, false })
            for (int i = 0; i < NAMES.length; i++) if (available(i) && favorite(i) == favorites) clips.add(i);
        return clips;
    }

    /**
     * onTick indexes this by emote, and a duration of 0 or less means the emote is never ended by
     * time.
     */
    private static final float[] DURATION = EmoteAnimation.DURATION;

    /**
     * A value of -1 means no emote is running, and values of 74 and up are the duo clips set by
     * startDuo.
     */
    static int emote = -1;
    /**
     * This is bumped on every start and on every stop of a running emote. The mask keeps it
     * non-negative, so it wraps from Integer.MAX_VALUE to 0.
     */
    static int sharedSerial;
    /**
     * This is the nanoTime base for time(); startControlled moves it back to resume a clip
     * part-way through.
     */
    static long started;
    /**
     * The value -1 means the view was not changed; otherwise stop restores this value.
     * startControlled refuses to start while it is set.
     */
    private static int savedView = -1;
    /**
     * This is set before swapRenderers runs, so the swap is tried only once even if it fails.
     */
    private static boolean swapped;
    /**
     * onTick ends the emote when the current world is no longer this object.
     */
    private static Object world;
    /**
     * ascyIds and wheelClips hold the lists as last shown by wheelLabels, so pickWheel and start
     * read positions against the menu the player saw.
     */
    private static List<String> ascyIds = Collections.emptyList();
    private static List<Integer> wheelClips = Collections.emptyList();

    /**
     * Labels are the clip labels first and the Ascy names after them. pickWheel treats position i
     * at or after wheelClips.size() as ascyIds[i - wheelClips.size()].
     */
    private static List<String> wheelLabels() {
        java.util.List<String> l = new java.util.ArrayList<>();
        wheelClips = availableClips();
        for (int c : wheelClips) l.add(label(c));
        ascyIds = AscyEmoteWheel.unlockedIds();
        for (String n : AscyEmoteWheel.unlockedNames()) l.add(tr("Ascy: ", "Ascy: ") + n);
        return l;
    }

    /**
     * A negative index means nothing was picked. For example, with 3 clips, index 4 plays
     * ascyIds[1]; positions past both lists are ignored.
     */
    private static void pickWheel(int i) {
        if (i < 0) return;
        if (i < wheelClips.size()) start(wheelClips.get(i));
        else if (i - wheelClips.size() < ascyIds.size()) AscyEmoteWheel.play(ascyIds.get(i - wheelClips.size()));
    }

    /** Public entry: opens the radial menu now. */
    public static void wheel(net.minecraft.client.gui.GuiScreen parent) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || !ON.on()) return;
        // Labels are rebuilt on each open; unlike the key path in onTick, no KeyBinding is passed
        // and parent is kept.
        mc.func_147108_a(new RadialMenu(null, "Emotes", wheelLabels(), Emotes::pickWheel, parent));
    }

    /** Shared DE / English settings strings; tr(de, en). */
    private static String tr(String txtDe, String txtEn) { return Lang.english() ? txtEn : txtDe; }

    public Emotes() {
        super("emotes", "Emotes", "Taste B halten: Winken, Dab, Tanzen … (mit Ascend-Spielern teilbar)", Category.KOSMETIK);
    }

    @Override public String icon() { return "star"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(FAVORITES); add(new de.dranetor.client.setting.ButtonSetting("browse", "Emotes auswählen", Emotes::browse));
        add(AUTO_VIEW.desc("Während des Emotes in die 3. Person (F5)"));
        add(PROPS.desc("Sichtbare Gegenstände und dezente Zeichen passend zum Emote"));
        add(STOP_ON_MOVE.desc("Laufen oder Springen beendet das Emote sofort"));
        add(new de.dranetor.client.setting.InfoSetting("note", "Hinweis", () -> java.util.Arrays.asList(
            "§7Taste im Minecraft-Menü änderbar (Steuerung → Ascend).",
            "§8Mit „Für andere sichtbar“ sehen Ascend-Spieler deine Emotes.")));
        // Registering here lets renderProps and onTick receive events.
        SafeEvents.register(this);
    }

    public static void browse() {
        Minecraft mc = Minecraft.func_71410_x();
        // When the module is off, a toast appears instead of the screen.
        if (!ON.on()) {
            de.dranetor.client.gui.ToastHud.notice(tr("Emotes zuerst in den Einstellungen einschalten.", "Enable emotes in settings first."), de.dranetor.client.gui.Theme.accent());
            return;
        }
        if (mc.field_71439_g != null) mc.func_147108_a(new EmoteScreen(mc.field_71462_r));
    }

    public static boolean active() { return emote >= 0; }

    /** Sekunden seit Start des lokalen Emotes. */
    static float time() { return (System.nanoTime() - started) / 1e9f; }

    /** Spielt ein Emote lokal ab. */
    public static void start(int i) {
        Minecraft client = Minecraft.func_71410_x();
        // Nothing happens without a player and world, for a player with field_70128_L set, or when
        // the module is off.
        if (i < 0 || !ON.on() || client.field_71439_g == null || client.field_71441_e == null
                || client.field_71439_g.field_70128_L) return;
        // Indexes past NAMES are Ascy wheel entries offset by NAMES.length, so start(74) plays
        // ascyIds[0] and stores no local emote.
        if (i >= NAMES.length) {
            int j = i - NAMES.length;
            if (j < ascyIds.size()) AscyEmoteWheel.play(ascyIds.get(j));
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // If require fails, start returns before any state changes.
        if (i < 74 && !CosmeticPurchases.require(CosmeticPurchases.emote(i))) return;
        emote = i;
        sharedSerial = (sharedSerial + 1) & 0x7fff_ffff;
        SharedCosmetics.changed();
        started = System.nanoTime();
        world = mc.field_71441_e;
        // The view is switched only when field_74320_O is 0, and 0 is remembered so stop can
        // restore it; this is skipped when REDUCE_MOTION is on.
        if (AUTO_VIEW.on() && !Accessibility.REDUCE_MOTION.on() && mc.field_71474_y.field_74320_O == 0) { savedView = 0; mc.field_71474_y.field_74320_O = 2; }
    }

    /**
     * This accepts only clip 71, and only when the "victory-pose" rank moment is enabled.
     */
    static boolean startRankMoment(int clip) {
        return clip == 71 && RankMoments.enabled("victory-pose") && startControlled(clip, 0L);
    }

    /**
     * A guest gets clip 75 and a host gets 74; both are past the purchase range, so
     * startControlled skips the purchase check.
     */
    static boolean startDuo(boolean guest, long ageMillis) {
        return RankMoments.enabled("duo-emotes") && RankInteractions.duoAuthorized()
            && startControlled(guest ? 75 : 74, ageMillis);
    }

    /**
     * This refuses while an emote runs, a view is saved or field_70737_aN > 0, never changes the
     * view, and returns whether it started.
     */
    private static boolean startControlled(int clip, long ageMillis) {
        Minecraft mc = Minecraft.func_71410_x();
        if (active() || savedView >= 0 || !ON.on() || mc.field_71439_g == null || mc.field_71441_e == null
                || mc.field_71439_g.field_70128_L || mc.field_71439_g.field_70737_aN > 0
                || clip < 74 && !CosmeticPurchases.allowed(CosmeticPurchases.emote(clip))) return false;
        stop();
        emote = clip;
        // The age is clamped to 0–3500 ms and started is moved back by that amount, so 1200 makes
        // time() about 1.2 at once, a negative age gives 0 and 5000 gives 3.5.
        started = System.nanoTime() - Math.max(0L, Math.min(3_500L, ageMillis)) * 1_000_000L;
        world = mc.field_71441_e;
        sharedSerial = sharedSerial + 1 & 0x7fff_ffff;
        SharedCosmetics.changed();
        return true;
    }

    public static void stop() {
        // The serial is bumped only when an emote was actually running, so repeated stops do not
        // notify peers again.
        if (emote >= 0) { sharedSerial = (sharedSerial + 1) & 0x7fff_ffff; SharedCosmetics.changed(); }
        emote = -1;
        // The saved view is restored only if the view is still 2, so a view the player chose
        // meanwhile is kept; savedView is cleared either way.
        if (savedView >= 0) { if (Minecraft.func_71410_x().field_71474_y.field_74320_O == 2) Minecraft.func_71410_x().field_71474_y.field_74320_O = savedView; savedView = -1; }
    }

    /**
     * This returns the clip to draw props for, or -1. A local preview takes priority, even over
     * thumbnail and cleanVisuals mode; other players use their peer's clip.
     */
    private static int renderClip(EntityPlayer player) {
        // Während der Treffer-Animation keine Requisiten zeigen.
        if (!PROPS.on() || !CosmeticModules.self(player) || player.field_70737_aN > 0) return -1;
        boolean self = player == Minecraft.func_71410_x().field_71439_g;
        EmotePreview preview = self ? EmotePreview.current() : null;
        if (preview != null) return preview.clip;
        if (WardrobePreview.thumbnail() || PovCapture.cleanVisuals()) return -1;
        SharedCosmetics.Peer peer = self ? null : SharedCosmetics.peer(player);
        return self ? (active() ? emote : -1) : peer == null ? -1 : peer.clip;
    }

    static boolean holdsProp(net.minecraft.entity.EntityLivingBase entity) {
        // Non-players never count as holding a prop.
        return entity instanceof EntityPlayer && EmotePropMotion.occupiesHands(renderClip((EntityPlayer) entity));
    }

    @SubscribeEvent
    public void renderProps(RenderPlayerEvent.Post event) {
        int clip = renderClip(event.entityPlayer);
        // Only clip 15 and clips 18 to 67 have props, and -1 falls out here too.
        if (clip != 15 && (clip < 18 || clip >= 68)) return;
        boolean self = event.entityPlayer == Minecraft.func_71410_x().field_71439_g;
        EmotePreview preview = self ? EmotePreview.current() : null;
        SharedCosmetics.Peer peer = self ? null : SharedCosmetics.peer(event.entityPlayer);
        // A peer can be gone by the time of rendering, so nothing is drawn then.
        if (!self && peer == null) return;
        // The animation time comes from the preview, then the local start time, then the peer's
        // age.
        float time = preview != null ? preview.time : self ? time() : peer.age();
        if (clip == 15) EmoteHeart.draw(event, time, Accessibility.REDUCE_MOTION.on());
        else EmoteProps.draw(event, clip, time, Accessibility.REDUCE_MOTION.on());
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.phase != TickEvent.Phase.END) return;
        // The swap happens once, on the first end-of-tick where a RenderManager exists and either
        // emotes or SharedCosmetics.SHOW is on.
        if (!swapped && mc.func_175598_ae() != null && (ON.on() || SharedCosmetics.SHOW.on())) { swapped = true; swapRenderers(mc.func_175598_ae()); }
        // If the view left 2 by other means, the saved view is dropped so stop will not restore
        // it.
        if (savedView >= 0 && mc.field_71474_y.field_74320_O != 2) savedView = -1;
        if (mc.field_71439_g == null) { if (active()) stop(); return; }
        if (ON.on() && mc.field_71462_r == null && KEY.func_151468_f()) mc.func_147108_a(new RadialMenu(KEY, "Emotes", wheelLabels(), Emotes::pickWheel));
        // Permission is checked again every tick: duo clips need duoAuthorized and other clips
        // need CosmeticPurchases.allowed, so revoking access ends the emote.
        if (active() && (emote >= 74 ? !RankInteractions.duoAuthorized() : !CosmeticPurchases.allowed(CosmeticPurchases.emote(emote)))) { stop(); return; }
        if (!active()) return;
        boolean moving = mc.field_71439_g.field_71158_b != null && (mc.field_71439_g.field_71158_b.field_78900_b != 0 || mc.field_71439_g.field_71158_b.field_78902_a != 0 || mc.field_71439_g.field_71158_b.field_78901_c);
        float d = DURATION[emote];
        // An open RadialMenu does not stop the emote, but any other screen does. Movement is
        // ignored for the first 0.3 s, and the duration limit applies only when d > 0.
        if (!ON.on() || mc.field_71441_e != world || mc.field_71439_g.field_70128_L || mc.field_71439_g.func_110143_aJ() <= 0
                || mc.field_71439_g.field_70737_aN > 0
                || mc.field_71474_y.field_74312_F.func_151470_d() || mc.field_71474_y.field_74313_G.func_151470_d()
                || (mc.field_71462_r != null && !(mc.field_71462_r instanceof RadialMenu))
                || (STOP_ON_MOVE.on() && moving && time() > 0.3f) || d > 0 && time() > d) stop();
    }

    /** Ersetzt Modell, Item- und Rüstungs-Layer der Spieler-Renderer
     *  (standard / slim) durch Emote-fähige Varianten. */
    @SuppressWarnings("unchecked")
    private static void swapRenderers(RenderManager rm) {
        try {
            java.util.Map<String, RenderPlayer> skins = (java.util.Map<String, RenderPlayer>)
                ReflectionHelper.findField(RenderManager.class,
                    "field_178636_l", "skinMap").get(rm);
            for (java.util.Map.Entry<String, RenderPlayer> entry : skins.entrySet()) {
                RenderPlayer renderer = entry.getValue();
                java.lang.reflect.Field model = ReflectionHelper.findField(RendererLivingEntity.class,
                    "field_77045_g", "mainModel");
                Object old = model.get(renderer);
                // Only renderers whose model class is exactly ModelPlayer are changed, so
                // renderers already swapped or using another model are skipped.
                if (old.getClass() != ModelPlayer.class) continue;
                // The "slim" skin key selects the slim variant of the model.
                model.set(renderer, new FunModules.EmoteModel("slim".equals(entry.getKey())));
                java.lang.reflect.Field layers = ReflectionHelper.findField(RendererLivingEntity.class,
                    "field_177097_h", "layerRenderers");
                List<Object> list = (List<Object>) layers.get(renderer);
                // ListIterator.set replaces held-item layers in place, so the layer order stays
                // the same.
                java.util.ListIterator<Object> it = list.listIterator();
                while (it.hasNext()) {
                    Object layer = it.next();
                    if (layer.getClass() == LayerHeldItem.class) it.set(new FunModules.EmoteHeldItem((RendererLivingEntity) renderer));
                    else if (layer.getClass() == LayerBipedArmor.class) {
                        ReflectionHelper.findField(LayerArmorBase.class, "field_177189_c", "modelLeggings").set(layer, new FunModules.EmoteArmor(0.5f));
                        ReflectionHelper.findField(LayerArmorBase.class, "field_177186_d", "modelArmor").set(layer, new FunModules.EmoteArmor(1.0f));
                    }
                }
            }
        } catch (Throwable t) {
            // Any Throwable is logged, renderers already replaced before the failure stay
            // replaced, and swapped stays true.
            BwLog.LOG.warn("Emotes: Spieler-Renderer konnte nicht ersetzt werden", t);
        }
    }
}
