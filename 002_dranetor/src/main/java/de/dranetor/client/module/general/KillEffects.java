/*
 * Shows a centred popup text and plays a sound for the player's kills, final kills and bed breaks,
 * plus smaller popups for other teams' bed breaks read from chat. RoundStats calls onEvent for the
 * player's own moments, and onChat parses bed destruction lines itself. Both write the shared
 * popup fields (text, extra, color, small, ownMoment, shownAt). onOverlay draws from those fields
 * until 1400 ms after shownAt, and onBats draws a bat swarm for 1300 ms after batsAt, so each new
 * moment replaces the previous popup instead of queueing.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.SliderSetting;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Eigener Sound und kurze Einblendung für die eigenen Momente: Kill, Final Kill, Bett. */
public final class KillEffects extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting SOUND = new BoolSetting("sound", "Töne", true);
    static final SliderSetting VOLUME = new SliderSetting("volume", "Lautstärke", 10, 100, 10, 60);
    static final BoolSetting POPUP = new BoolSetting("popup", "Einblendung", true);
    static final SliderSetting SIZE = new SliderSetting("size", "Größe der Einblendung", 50, 200, 10, 100);
    static final BoolSetting MULTI = new BoolSetting("multi", "Mehrfach-Kills", true);
    static final BoolSetting OTHER_BEDS = new BoolSetting("otherBeds", "Betten anderer Teams", true);

    /**
     * Group 1 is the team word and group 2 is the breaker's name; onChat uses both.
     */
    private static final Pattern BED_MSG = Pattern.compile("BED DESTRUCTION > (\\w+) Bed .* by (\\w+)!?$");
    private static final String[] BED_TEAMS = {"Red", "Blue", "Green", "Yellow", "Aqua", "White", "Pink", "Gray"};
    /**
     * Indexed by streak and capped at the last slot, so streak 2 gives DOPPEL-KILL and any streak
     * of 5 or more gives UNAUFHALTSAM; slots 0 and 1 are never picked because onEvent requires a
     * streak of at least 2.
     */
    private static final String[] MULTI_NAMES = {"", "", "DOPPEL-KILL", "TRIPLE-KILL", "QUADRA-KILL", "UNAUFHALTSAM"};

    /**
     * An empty text means there is no popup, and onOverlay returns early.
     */
    private String text = "";
    private String extra = "";
    private int color;
    private long shownAt;
    private boolean small;
    private boolean ownMoment;
    private static final int MOMENT = EffectArt.glyph("magic");

    @Override public String icon() { return "fist"; }

    public KillEffects() { super("killfx", "Kill-Effekte", "Ton und Einblendung bei Kills, Finals und Betten", Category.KOSMETIK); }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SOUND.desc("Eigener Ton für Kill, Final Kill und Bett"));
        add(new ButtonSetting("browse", "Sound-Browser",
                () -> SoundLibrary.open(SoundLibrary.KILL)));
        add(VOLUME.suffix("%").visibleIf(SOUND::on).sub());
        add(POPUP.desc("Kurzer Schriftzug in der Bildschirmmitte"));
        add(SIZE.suffix("%").visibleIf(POPUP::on).sub());
        add(MULTI.desc("Doppel-, Triple-Kill ... innerhalb von 8 Sekunden"));
        add(OTHER_BEDS.desc("Auch fremde Betten; dein eigenes groß in Rot"));

        RewardEffects.init();
        BedwarsModules.RoundStats.get().listeners.add(this);   // Einblendung schon beim Eintreffen des Moments
        SafeEvents.register(this);
    }

    /** Von RoundStats: sofort beim Eintreffen des Moments. */
    void onEvent(int type, int streak) {
        if (!ON.on()) return;
        // When RewardEffects.action takes the moment, the text is cleared so that an older popup
        // does not stay visible.
        if (RewardEffects.action(type)) { text = ""; return; }
        SharedCosmetics.effect(type, "", null);
        ownMoment = true;
        float vol = (float) VOLUME.value() / 100f;
        if (type == 2) {                                   // Bett zerstört – das ist dein Erfolg
            text = "BETT ZERSTÖRT"; color = 0xFFF5C542; extra = "";
            if (SOUND.on()) BedwarsModules.sound("random.levelup", vol, 0.7f);
        } else {
            boolean fin = type == 1;
            text = fin ? "FINAL KILL" : "KILL";
            color = fin ? 0xFFF87171 : 0xFFFFFFFF;
            // For example, a streak of 7 gives min(7, 5) = 5, which is UNAUFHALTSAM.
            extra = MULTI.on() && streak >= 2 ? MULTI_NAMES[Math.min(streak, MULTI_NAMES.length - 1)] : "";
            if (SOUND.on()) {
                // The pitch rises 0.12 per extra kill and is capped at 2.0: a streak of 3 gives
                // 1.24, and a streak of 10 would give 2.08 but is clamped to 2.0.
                float pitch = Math.min(2.0f, 1.0f + 0.12f * (streak - 1));
                // The built-in sounds are the fallback, used only when the chosen library sound
                // does not play; a final kill uses a fixed pitch of 1.3 rather than the streak
                // pitch.
                if (!SoundLibrary.play(SoundLibrary.KILL.get(), vol))
                    BedwarsModules.sound(fin ? "random.levelup" : "random.orb", vol, fin ? 1.3f : pitch);
            }
        }
        int own = Wardrobe.customColor("killfx");
        // A wardrobe colour of zero or more is a plain RGB value, so the alpha bits are ORed in to
        // make it fully opaque.
        if (own >= 0) color = 0xFF000000 | own;
        // Resetting shownAt restarts the popup's fade-in and lifetime.
        small = false; shownAt = System.currentTimeMillis();
        if (type != 2 && Halloween.unlocked(6)                  // Halloween: Fledermäuse beim Kill
                && HalloweenModule.BATS.on()) batsAt = shownAt;
    }

    private long batsAt;
    private static DynamicTexture batTex;

    /** Fledermaus-Schwarm beim Kill; nur mit Bewegungseffekten. */
    @SubscribeEvent
    public void onBats(RenderGameOverlayEvent.Post event) {
        long age = System.currentTimeMillis() - batsAt;
        // The swarm runs for 1300 ms. A batsAt of 0 means it has never been triggered.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL || batsAt == 0 || age > 1300 || !ON.on()) return;
        if (!RewardEffects.motion()) return;
        // The bat texture is drawn once into a 64×32 image and kept in a static field, so later
        // kills reuse it.
        if (batTex == null) {
            BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            HalloweenModule.bat(g, 32, 14, 22);
            g.dispose();
            batTex = new DynamicTexture(img);
        }
        float t = age / 1000f;
        // The swarm stays opaque until 900 ms and then fades linearly to 0 at 1300 ms; for
        // example, age 1100 gives 0.5.
        float alpha = age < 900 ? 1 : 1 - (age - 900) / 400f;
        float cx = event.resolution.func_78326_a() / 2f, cy = event.resolution.func_78328_b() * 0.42f;
        GlStateManager.func_179147_l();
        GlStateManager.func_179144_i(batTex.func_110552_b());
        for (float[] b : SWARM) {
            double a = Math.toRadians(b[0]);
            float d = b[1] * t + 10;
            // Each bat flies outward along its angle at its own speed, starting 10 px from the
            // centre. The vertical offset is squashed to 0.6, and the whole swarm rises by 30·t²
            // px, which is 30 px at t = 1 s.
            float x = cx + (float) Math.cos(a) * d, y = cy + (float) Math.sin(a) * d * 0.6f - 30 * t * t;
            // The height scales between 0.55 and 1.0 of full size with a fast sine to suggest
            // flapping; it is kept at least 1 px so the quad never collapses.
            float w = 16 * b[2], h = 8 * b[2] * (0.55f + 0.45f * Math.abs((float) Math.sin(t * 22 + b[3])));
            GlStateManager.func_179131_c(1, 1, 1, alpha);
            Gui.func_146110_a((int) (x - w / 2), (int) (y - h / 2), 0, 0, (int) w, Math.max(1, (int) h), w, Math.max(1, (int) h));
        }
        // The colour is reset to opaque white so that later overlay drawing is not faded.
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /** Feste Zufallswerte je Fledermaus: Winkel, Tempo, Größe, Flügelphase. */
    private static final float[][] SWARM = new float[12][];
    static {
        // A fixed seed gives the same swarm every session. The base angles of i·30 ±10 degrees
        // spread the 12 bats around the full circle, speeds fall in 70–139, sizes in 0.7–1.3 and
        // wing phases in 0–6.
        Random r = new Random(13);
        for (int i = 0; i < SWARM.length; i++)
            SWARM[i] = new float[] {i * 30 + r.nextInt(20) - 10, 70 + r.nextInt(70), 0.7f + r.nextFloat() * 0.6f, r.nextFloat() * 6};
    }

    /** Zum Testen – ohne echten Spielkill. */
    public void debugBats() { batsAt = System.currentTimeMillis(); }

    /** Bett-Meldungen aus dem Chat: eigenes riesig in Rot, fremde klein in Teamfarbe. */
    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || !OTHER_BEDS.on() || event.type == 2 || event.message == null || mc.field_71439_g == null) return;
        String msg = EnumChatFormatting.func_110646_a(event.message.func_150260_c());
        if (msg == null || !msg.startsWith("BED DESTRUCTION")) return;
        Matcher m = BED_MSG.matcher(msg.trim());
        if (!m.find()) return;
        // Beds broken by the player are skipped here because RoundStats reports them through
        // onEvent.
        if (m.group(2).equalsIgnoreCase(mc.field_71439_g.func_70005_c_())) return;   // eigene separat von RoundStats
        float vol = (float) VOLUME.value() / 100f;
        boolean own = msg.contains("Your Bed");
        int i = Arrays.asList(BED_TEAMS).indexOf(m.group(1));
        // The letter comes from the same position in BED_TEAMS, so "Blue" at index 1 gives 'B'. An
        // unknown team gives '?', which teamRgb maps to its default colour.
        char letter = i < 0 ? '?' : "RBGYAWPS".charAt(i);
        if (own) {
            text = "DEIN BETT IST WEG"; color = 0xFFEF4444; extra = "von " + m.group(2);
            if (SOUND.on()) BedwarsModules.sound("mob.wither.spawn", vol * 0.5f, 1.4f);
        } else {
            text = "BETT " + Bedwars.teamName(letter).toUpperCase(Locale.GERMAN) + " WEG";
            color = Render.withAlpha(teamRgb(letter), 255); extra = "von " + m.group(2);
            if (SOUND.on()) BedwarsModules.sound("note.pling", vol * 0.6f, 0.8f);
        }
        // Foreign beds use the reduced popup size, and ownMoment is cleared so that no sparkles
        // are drawn.
        small = !own; ownMoment = false; shownAt = System.currentTimeMillis();
    }

    /** Teamfarbe als RGB. */
    private static int teamRgb(char letter) {
        switch (letter) {
            case 'R': return 0xFF5555; case 'B': return 0x5555FF; case 'G': return 0x55FF55;
            case 'Y': return 0xFFFF55; case 'A': return 0x55FFFF; case 'W': return 0xFFFFFF;
            case 'P': return 0xFF55FF; case 'S': return 0xAAAAAA; default: return 0xF5C542;
        }
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        if (!ON.on() || !POPUP.on() || event.type != RenderGameOverlayEvent.ElementType.ALL
                || text.isEmpty() || IronHud.othersNow() < 0.01f) return;
        long age = System.currentTimeMillis() - shownAt;
        if (age > 1400) return;
        // With motion enabled, the popup grows in over the first 120 ms.
        float in = RewardEffects.motion() ? Math.min(1f, age / 120f) : 1f;   // reduced: direkt da, ohne Einflug
        float alpha = age < 1000 ? 1f : 1f - (age - 1000) / 400f;
        // The middle factor shrinks from 2.4 to 2.0 as it flies in. For example, SIZE 100 on a
        // settled small popup gives 1.0 × 2.0 × 0.6 = 1.2.
        float scale = ((float) SIZE.value() / 100f) * (2.4f - 0.4f * in) * (small ? 0.6f : 1f);
        float cx = event.resolution.func_78326_a() / 2f;
        float y = event.resolution.func_78328_b() * 0.30f;

        // Render.alpha is a shared global, so the finally block restores it even if drawing
        // throws.
        Render.alpha = alpha;
        try {
            if (ownMoment) {   // Funkeln rund um den eigenen Moment
                // The six sparkles sit 60° apart on an ellipse whose radii grow from 20/10 to
                // 48/26 over 1200 ms. Without motion, they stay fixed at 0.45 of that path.
                float travel = RewardEffects.motion() ? Math.min(1f, age / 1200f) : 0.45f;
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3;
                    int own = Wardrobe.customColor("killfx");
                    EffectArt.draw(MOMENT, cx + (float) Math.cos(a) * (20 + travel * 28), y + 6 + (float) Math.sin(a) * (10 + travel * 16),
                            8, 8, alpha * 0.6f, own < 0 ? 0xE9D6AA : own);
                }
            }
            float w = Render.width(text) * scale;
            Render.textScaledShadow(text, cx - w / 2f, y, scale, color);
            if (!extra.isEmpty()) {
                float s = scale * 0.5f;
                // Secondary text for small popups is kept at scale 1 or more so it stays readable.
                if (small) s = Math.max(1f, s);
                Render.textScaledShadow(extra, cx - Render.width(extra) * s / 2f, y + 10 * scale, s, small ? 0xFFE5E7EB : 0xFFF5C542);
            }
        } finally { Render.alpha = 1f; }
    }
}
