package de.dranetor.client.gui.menu;

import de.dranetor.brand.AscendBrand;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.gui.CustomMenus;
import de.dranetor.client.gui.WelcomeScreen;
import de.dranetor.client.module.ClientModule;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.opengl.GL11;

/**
 * Start-Animation – einmal pro Spielstart vor dem ersten Menü. Ein Funke erscheint, Ascy steigt auf,
 * die Logo-Teile fliegen zusammen und der Titel "ASCEND" tritt ein – danach blendet sie weich auf das
 * eigentliche Menü über. Gezeichnet mit {@link Gfx} in einer festen 1280×720-Designwelt, skaliert auf
 * die Fenstergröße.
 *
 * Gesteuert vom Startanimation-Modus (0 = immer, 1 = höchstens einmal pro Tag, 2 = aus).
 */
public final class StartIntro extends GuiScreen {

    private static final float W = 1280f, H = 720f;
    private static final float TOTAL = 2.8f, SKIP = 0.2f;
    private static final int NIGHT = 0xFF0B121B, CYAN = 0xFF7FD8FF, CYAN2 = 0xFFBDF4FF, LILA = 0xFFB866E0;

    /** Ohne Animationen: statt Bewegung ein kurzes ruhiges Einblenden (nicht bei gesetztem {@link #debugT}). */
    private final boolean calm;

    /** Merker: einmal pro Start-Lauf – Weitersurfen im Menü zeigt sie nicht erneut. */
    private static boolean shownThisLaunch = false;

    /** Visueller Debug: t (Sekunden) wird gesetzt, kein Zeitlauf. */
    public static float debugT = -1f;

    /** Schaltet den Vorspann bei GuiOpenEvent (niedrigste Priorität) vor echte Menüs, außer vor das Lunar-Titelmenü. */
    public static final class Opener {
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onOpen(GuiOpenEvent e) {
            if (!CustomMenus.lunarTitle(e.gui))
                e.gui = before(e.gui);
        }
    }

    /**
     * Reicht {@code next} durch – oder schaltet ihm beim ersten Menü des Spielstarts die Start-Animation
     * vor. Als Menü gelten {@link GuiMainMenu}, das eigene Titelmenü, {@link WelcomeScreen} und der
     * TourScreen. Der Modus wird über {@link #wanted()} geprüft; liegt bwdebug.txt im Spielordner,
     * entfällt der Vorspann.
     */
    public static GuiScreen before(final GuiScreen next) {
        // The flag is static, so only the first menu opened in a launch can get the intro; a null
        // screen passes through unchanged.
        if (shownThisLaunch || next == null) return next;
        // Nur echte Menüziele bekommen den Vorspann, nicht Chat, Inventar oder Ähnliches.
        final boolean menu = next.getClass() == GuiMainMenu.class
            || next instanceof CustomMenus.MainMenu || next instanceof WelcomeScreen
            || next.getClass().getSimpleName().equals("TourScreen");
        if (!menu) return next;
        // Der erste Menüaufruf verbraucht den Start-Lauf, auch wenn keine Animation läuft.
        shownThisLaunch = true;
        // Any bwdebug.txt in the game directory suppresses the intro, but the launch is already
        // marked as used by then.
        if (wanted() && !new File(Minecraft.func_71410_x().field_71412_D, "bwdebug.txt").exists())
            return new StartIntro(next);
        return next;
    }

    /** Soll die Animation bei diesem Start laufen? Modus 1 lässt sie höchstens einmal pro Tag zu. */
    static boolean wanted() {
        final int m = ClientModule.START_ANIM.index();
        if (m == 2) return false;   // Aus
        if (m == 1) {               // höchstens einmal pro Tag
            final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
            if (today.equals(ClientModule.START_ANIM_DAY.get())) return false;
            // Mode 1 stores today's date and saves the config before the intro is drawn. A skipped
            // or interrupted run still uses up the day. The date follows the default time zone.
            // Any index other than 1 or 2 counts as on.
            ClientModule.START_ANIM_DAY.set(today);
            ClientConfig.save();
            return true;
        }
        return true;                // 0 = An
    }

    /**
     * -1 means not loaded yet; -2 means loading failed. A failed load is never retried, and
     * image() skips any negative id.
     */
    private static int texJoy = -1, texWink = -1;

    private final GuiScreen next;
    /**
     * start is set on the first t() call, so timing begins with the first drawn frame rather than
     * at construction. skipAt stays -1 until the first key or click.
     */
    private long start = -1, skipAt = -1;
    private boolean nextReady;

    public StartIntro(final GuiScreen next) {
        this.next = next;
        // Animationen aus: ruhiges Einblenden statt Bewegung.
        this.calm = !Design.animations() && debugT < 0f;
    }

    @Override public boolean func_73868_f() { return false; }

    private float t() {
        if (debugT >= 0f) return debugT;
        final long now = System.nanoTime();
        if (start < 0) start = now;
        return (now - start) / 1e9f;
    }

    /** Die ruhige Variante blendet nur kurz ein und hält. */
    private float length() { return calm ? 0.6f : TOTAL; }

    @Override protected void func_73869_a(final char c, final int key) { skip(); }
    @Override protected void func_73864_a(final int x, final int y, final int button) { skip(); }

    private void skip() {
        if (skipAt < 0 && debugT < 0f) skipAt = System.nanoTime();
    }

    /** Übergang abgeschlossen: auf {@code next} wechseln, das beim Ausblenden bereits initialisiert wurde. */
    private void finish() {
        field_146297_k.func_147108_a(next);
    }

    // --- Zeit-Raster & Easing ----------------------------------------------

    private static float clamp(final float v) { return Math.max(0f, Math.min(1f, v)); }
    private static float out(final float v) { final float x = clamp(v); return 1f - (1f - x) * (1f - x) * (1f - x); }
    private static float inOut(final float v) {
        final float x = clamp(v);
        return x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2 * x + 2, 3) / 2f;
    }

    // --- Render ------------------------------------------------------------

    @Override
    public void func_73863_a(final int mx, final int my, final float pt) {
        final float t = t();
        // Am Ende klingt der Vorspann aus (0,4 s, ruhig 0,2 s); beim Überspringen läuft er
        // kurz aus, statt hart abzuschneiden.
        float fade = 1f;
        // A skip fades out over SKIP (0.2 s) from the input time. Otherwise the fade-out starts
        // 0.4 s before the end: at t = 2.6 the fade is 1 - 0.2/0.4 = 0.5. In calm mode it runs
        // from 0.4 to 0.6 s.
        if (skipAt >= 0)
            fade = 1f - clamp((System.nanoTime() - skipAt) / 1e9f / SKIP);
        else if (t > length() - (calm ? 0.2f : 0.4f))
            fade = 1f - clamp((t - (length() - (calm ? 0.2f : 0.4f))) / (calm ? 0.2f : 0.4f));
        // With debugT set, the intro never finishes and stays on the frame given.
        if (fade <= 0.001f && debugT < 0f) { finish(); return; }

        // Während des Ausblendens next unter der Szene mitzeichnen.
        if (fade < 1f) {
            // next is initialised only once, with the window size, before its first draw. finish()
            // then switches to it without initialising it again.
            if (!nextReady) { next.func_146280_a(field_146297_k, field_146294_l, field_146295_m); nextReady = true; }
            next.func_73863_a(mx, my, pt);
        }

        final int sf = new ScaledResolution(field_146297_k).func_78325_e();
        // Gfx and UiFont hold global state. These values are restored in the finally block, so an
        // exception in scene() cannot leave them altered.
        final float oldPx = Gfx.px, oldScale = UiFont.scale, oldAlpha = Gfx.alpha;
        Gfx.alpha = fade;
        try {
            // Vollbild-Grundierung in Fenstergröße
            Gfx.px = sf;
            Gfx.rect(0, 0, field_146294_l, field_146295_m, 0f, NIGHT);

            // Szene: zentriert und uniform auf die Fenstergröße skaliert
            final float s = Math.min(field_146294_l / W, field_146295_m / H);
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b((field_146294_l - W * s) / 2f, (field_146295_m - H * s) / 2f, 0);
            GlStateManager.func_179152_a(s, s, 1);
            // px combines the scene scale with the GUI scale factor, so lines and text map to real
            // pixels.
            Gfx.px = UiFont.scale = s * sf;

            if (calm) {
                // Bewegungsarm: das Schlussbild blendet ruhig ein.
                scene(2.6f, clamp(t / 0.4f));
            } else {
                scene(t, 1f);
            }
            GlStateManager.func_179121_F();
        } finally {
            UiFont.face(null);
            Gfx.px = oldPx; UiFont.scale = oldScale; Gfx.alpha = oldAlpha;
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        }
    }

    private void scene(final float t, final float alpha) {
        final float base = Gfx.alpha;
        // Scene opacity multiplies the inherited fade; line 261 restores it.
        Gfx.alpha = base * alpha;
        final float cx = W / 2f, cy = H / 2f;
        // shift is 0 up to 1.8 s and 1 from 2.4 s. It moves Ascy left and the logo down to make
        // room for the title.
        final float shift = inOut((t - 1.8f) / 0.6f);   // verschiebt ab 1,8 s die ganze Szene

        // Funke (0–1,0 s): poppt auf und verglimmt
        final float pop = clamp(t / 0.3f), dieAway = clamp((t - 0.6f) / 0.4f);
        // Example: at t = 0.8, pop = 1 and dieAway = 0.5, so the spark is at half strength.
        final float spark = pop * (1f - dieAway);
        if (spark > 0.01f) {
            Gfx.radial(cx, cy, 60f, MenuTheme.alpha(CYAN, Math.round(160 * spark)));
            Gfx.circle(cx, cy, 4f, MenuTheme.alpha(CYAN2, Math.round(255 * spark)));
        }

        // Ascy steigt aus dem Funken auf (0,3–1,0 s)
        final float emerge = out((t - 0.3f) / 0.7f);
        if (t > 0.3f) {
            final float focal = 230f - 40f * shift;
            final float mx2 = cx - focal / 2f - 210f * shift;
            // Ascy starts 260 units below centre and rises as emerge goes from 0 to 1.
            final float my2 = cy - focal / 2f + 260f * (1f - emerge) + 20f * shift;
            final float bloom = emerge * (1f - 0.4f * shift);
            // Schein hinter dem Bild
            Gfx.radial(mx2 + focal / 2f, my2 + focal / 2f, focal * 0.85f, MenuTheme.alpha(CYAN, Math.round(70 * bloom)));
            Gfx.radial(mx2 + focal * 0.85f, my2 + focal * 0.3f, focal * 0.5f, MenuTheme.alpha(LILA, Math.round(40 * bloom)));
            // Funke kreist um das Bild und wird ab 0,5 s schneller
            final float hop = (t - 0.3f) * (2.2f + 2f * clamp((t - 0.5f) / 0.5f));
            Gfx.radial(mx2 + focal / 2f + (float) Math.cos(hop) * focal * 0.46f, my2 + focal * 0.56f + (float) Math.sin(hop) * focal * 0.13f,
                18f, MenuTheme.alpha(CYAN2, Math.round(160 * emerge)));
            // Ascy-Bild, ab 2,0 s kurz zum zwinkernden überblendet
            final float wink = clamp((t - 2.0f) / 0.15f) * (1f - clamp((t - 2.45f) / 0.15f));
            image(tex(false), mx2, my2, focal, emerge * (1f - wink));
            image(tex(true), mx2, my2, focal, emerge * wink);
        }

        // Logo-Teile (1,0–1,8 s): fliegen von nebeneinander im Bogen zu einem Punkt zusammen
        final float fly = inOut((t - 1.0f) / 0.8f);
        if (t > 1.0f) {
            final float endX = cx - 40f * shift, endY = cy - 150f + 113f * shift;
            for (int k = 0; k < AscendBrand.COUNT; k++) {
                // Pieces start 120 apart, with piece 1 at the centre.
                final float sx = cx + (k - 1) * 120f, sy = cy + 40f;
                final float dx = sx + (endX - sx) * fly;
                // The sine arc lifts each piece by up to 60 units at mid-flight (fly = 0.5).
                final float dy = sy + (endY - sy) * fly - (float) Math.sin(fly * Math.PI) * 60f;
                final float sc = 0.6f + 0.4f * fly;
                // Piece coordinates from AscendBrand are on a 64-unit grid around 32. k2 scales
                // them: at fly = 1 the size is 168, so k2 = 2.625.
                final float size = 168f * sc, k2 = size / 64f;
                final int col = MenuTheme.alpha(0xFFFFFFFF, Math.round(255f * clamp((t - 1.0f) / 0.15f) * AscendBrand.value(k, 7)));
                final float x1 = dx + (AscendBrand.value(k, 0) - 32f) * k2, y1 = dy + (AscendBrand.value(k, 1) - 32f) * k2;
                final float x2 = dx, y2 = dy + (AscendBrand.value(k, 3) - 32f) * k2;
                final float x3 = dx + (AscendBrand.value(k, 4) - 32f) * k2;
                final float w = AscendBrand.value(k, 6) * k2;
                Gfx.line(x1, y1, x2, y2, w, col);
                Gfx.line(x2, y2, x3, y1, w, col);
                Gfx.circle(x1, y1, w / 2f, col);
                Gfx.circle(x2, y2, w / 2f, col);
                Gfx.circle(x3, y1, w / 2f, col);
            }
        }

        // Titel (1,8–2,4 s): tritt ruhig mit Tracking ein, ohne Fahrt
        if (t > 1.8f) {
            final float in = out((t - 1.8f) / 0.6f);
            final float track = 0.9f * (1f - in) + 0.02f;
            UiFont.face("sans");
            final float a = Gfx.alpha; Gfx.alpha = a * in;
            UiFont.tracked("ASCEND", cx + 20f, (cy - 37f) + 17f - 40f, 64f, 0xFFFFFFFF, track);
            Gfx.alpha = a;
        }

        Gfx.alpha = base;
    }

    // --- Ascy-Artworks (PNG einmal geladen, dann als GL-Textur) -------------

    private static int tex(final boolean wink) {
        if (wink ? texWink == -1 : texJoy == -1) {
            int id = -2;
            try (InputStream in = StartIntro.class.getResourceAsStream("/assets/bwclient/textures/ascy/" + (wink ? "c_wink" : "c_freude") + ".png")) {
                if (in != null) { id = GL11.glGenTextures(); TextureUtil.func_110989_a(id, ImageIO.read(in), true, false); }
            } catch (final Exception e) { BwLog.LOG.warn("Ascy-Bild: " + e); }
            if (wink) texWink = id; else texJoy = id;
        }
        return wink ? texWink : texJoy;
    }

    private static void image(final int tex, final float x, final float y, final float size, final float alpha) {
        // Image opacity includes the global fade; below 2 of 255, nothing is drawn.
        final int al = Math.round(255f * alpha * Gfx.alpha);
        if (tex < 0 || al < 2) return;
        GlStateManager.func_179098_w();
        GlStateManager.func_179147_l();
        GlStateManager.func_179118_c();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager.func_179144_i(tex);
        final Tessellator t = Tessellator.func_178181_a();
        final WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(7, DefaultVertexFormats.field_181709_i);
        // Texture v = 1 sits at y + size, so the image appears upright with its origin at the top
        // left.
        wr.func_181662_b(x, y + size, 0).func_181673_a(0, 1).func_181669_b(255, 255, 255, al).func_181675_d();
        wr.func_181662_b(x + size, y + size, 0).func_181673_a(1, 1).func_181669_b(255, 255, 255, al).func_181675_d();
        wr.func_181662_b(x + size, y, 0).func_181673_a(1, 0).func_181669_b(255, 255, 255, al).func_181675_d();
        wr.func_181662_b(x, y, 0).func_181673_a(0, 0).func_181669_b(255, 255, 255, al).func_181675_d();
        t.func_78381_a();
        GlStateManager.func_179141_d();
    }
}
