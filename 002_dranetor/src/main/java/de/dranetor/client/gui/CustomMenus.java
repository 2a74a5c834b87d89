/*
 * Replaces the game's title and pause screens with custom screens, and adds two buttons to the
 * stock pause screen. Opener swaps in MainMenu or PauseMenu when a GuiMainMenu or GuiIngameMenu is
 * about to open, and PauseButton injects and handles the extra buttons on the stock GuiIngameMenu.
 * Both custom screens extend Base. Each frame, Base clears its hit list, scales the GL matrix and
 * calls the subclass draw(), which registers every clickable area through button(). Clicks are
 * then tested against the areas registered in the last drawn frame, so a button only reacts after
 * it has been drawn once.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.MenuKit;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.Updates;
import de.dranetor.client.module.general.BedDiary;
import de.dranetor.client.module.general.Constellation;
import de.dranetor.client.module.general.MatchLeaveGuard;
import de.dranetor.client.module.general.SoundPacks;
import de.dranetor.client.module.general.TrainingWorld;
import de.dranetor.client.setting.ModeSetting;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraft.client.gui.GuiOptions;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiSelectWorld;
import net.minecraft.client.multiplayer.GuiConnecting;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.input.Keyboard;

/** Eigenes Titel- und Pausenmenü mit Partikelhintergrund und fixem Logo. */
public final class CustomMenus {
    /**
     * Only static members and nested classes are used, so no instance is ever created.
     */
    private CustomMenus() {}

    /**
     * Per class, caches the first declared no-argument method whose return type is Optional, or
     * empty if there is none; ClassValue computes this once per class. Which method counts as
     * first follows getDeclaredMethods, whose order the JVM does not specify.
     */
    private static final ClassValue<Optional<Method>> LUNAR_ROUTE =
            new ClassValue<Optional<Method>>() {
                @Override protected Optional<Method> computeValue(Class<?> type) {
                    for (Method method : type.getDeclaredMethods())
                        if (method.getParameterTypes().length == 0
                                && method.getReturnType() == Optional.class)
                            return Optional.of(method);
                    return Optional.empty();
                }
            };

    /**
     * True only for non-null screens whose class name begins with the wrapper package prefix; all
     * other screens are treated as ordinary screens.
     */
    static boolean lunarScreen(GuiScreen screen) {
        return screen != null && screen.getClass().getName()
                .startsWith("com.moonsworth.lunar.legacy.wrapper.");
    }

    /**
     * A plain GuiMainMenu defers to Render.lunar(). A wrapper screen is asked for its route
     * through the cached method and matches only "/home" or "/home_wrapped". A missing method, a
     * null return (the cast then fails on orElse) or any reflection or linkage error all yield
     * false.
     */
    public static boolean lunarTitle(GuiScreen screen) {
        if (screen instanceof GuiMainMenu) return Render.lunar();
        if (!lunarScreen(screen)) return false;
        try {
            Method route = LUNAR_ROUTE.get(screen.getClass()).orElse(null);
            if (route == null) return false;
            Object path = ((Optional<?>) route.invoke(screen)).orElse(null);
            return "/home".equals(path) || "/home_wrapped".equals(path);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static final class Opener {
        /**
         * The exact class comparison means subclasses of the stock menus are left alone. The title
         * check runs first, and a title screen for which lunarTitle is true is not replaced.
         */
        @SubscribeEvent public void onOpen(GuiOpenEvent e) {
            boolean main = ClientModule.CUSTOM_MAIN.on();
            boolean pause = ClientModule.CUSTOM_PAUSE.on();
            if (main && e.gui != null && e.gui.getClass() == GuiMainMenu.class
                    && !lunarTitle(e.gui))
                e.gui = new MainMenu();
            else if (pause && e.gui != null
                    && e.gui.getClass() == GuiIngameMenu.class)
                e.gui = new PauseMenu();
        }
    }

    /**
     * Clicks are matched by these ids, 46016 for the wardrobe and 46017 for the hub, so they must
     * not collide with ids the stock screen uses.
     */
    public static final class PauseButton { private static final int ID = 46016;
        @SubscribeEvent public void onInit(GuiScreenEvent.InitGuiEvent.Post e) {
            if (e.gui instanceof GuiIngameMenu && !(e.gui instanceof PauseMenu)) {
                // y starts from a base row, then moves to 24 px below the lowest existing button
                // so the new row sits under all of them. Example: field_146295_m 240 gives
                // 240/4+120-16+24 = 188; with a button at field_146129_i 200, y becomes 224.
                int y = e.gui.field_146295_m / 4 + 120 - 16 + 24;
                for (Object o : e.buttonList) y = Math.max(y, ((GuiButton) o).field_146129_i + 24);
                // The two buttons are each 98 wide, with one left and one right of the centre and
                // a 4 px gap between them.
                e.buttonList.add(new GuiButton(ID, e.gui.field_146294_l / 2 - 100, y, 98, 20,
                        Lang.english() ? "Wardrobe" : "Garderobe"));
                e.buttonList.add(new GuiButton(46017, e.gui.field_146294_l / 2 + 2, y, 98, 20, "Ascend-Hub"));
            }
        }
        /**
         * Cancelling the Pre event keeps the stock handler from also acting on these ids after the
         * new screen opens.
         */
        @SubscribeEvent public void onAction(GuiScreenEvent.ActionPerformedEvent.Pre e) {
            if (e.gui instanceof GuiIngameMenu && e.button.field_146127_k == ID) {
                Minecraft.func_71410_x().func_147108_a(new WardrobeScreen(e.gui));
                e.setCanceled(true);
            } else if (e.gui instanceof GuiIngameMenu && e.button.field_146127_k == 46017) {
                Minecraft.func_71410_x().func_147108_a(new HubScreen(e.gui));
                e.setCanceled(true);
            }
        }
    }

    // ============================================================ Grundgerüst

    abstract static class Base extends GuiScreen {
        /**
         * Shared by every Base instance because it is static; each entry is {x, y, vx, vy},
         * created lazily with 60 entries.
         */
        private static float[][] dots;
        private static final Random RNG = new Random();
        /**
         * Timestamp of the previous background frame, used to turn wall-clock time into a movement
         * step.
         */
        private long last = System.currentTimeMillis();
        /**
         * Each entry is {Float x, Float y, Float w, Float h, Runnable}, rebuilt every frame by
         * button() and read back with casts in func_73864_a.
         */
        final List<Object[]> buttons = new ArrayList<Object[]>();
        /**
         * Mouse position divided by fit, so it lives in the same virtual space as the button
         * rectangles.
         */
        int mouseX, mouseY;
        /** Bildschirmskala bei knappem Platz — Buttons bleiben gleich groß, nur kleiner. */
        float fit = 1.0F;

        /** Mindesthöhe des Inhalts (virtuelle px). 0 = nie skalieren. */
        int minHeight() { return 0; }

        /** Nur das Pausenmenü hält das Spiel an. */
        @Override public boolean func_73868_f() {
            return this instanceof PauseMenu;
        }

        /** Wählt den deutschen oder englischen Text passend zur Sprache. */
        static String tr(String german, String english) {
            return Lang.english() ? english : german;
        }

        /**
         * dt clamps the elapsed time to 50 ms and divides it by 16, so a 16 ms frame moves dots by
         * one velocity unit and a long stall at most 3.125 units. With Style on, the method
         * returns before the particles, so they neither move nor draw.
         */
        void background(boolean overWorld) {
            long now = System.currentTimeMillis();
            float dt = Math.min(50L, now - last) / 16f; last = now;
            if (Style.on()) {
                if (overWorld) Render.rect(0, 0, field_146294_l, field_146295_m,
                        Render.withAlpha(Style.bg0(), 190));
                else Render.gradientV(0, 0, field_146294_l, field_146295_m, Style.bg1(), Style.bg0());
                MenuKit.background(field_146294_l, field_146295_m);
                return;
            }
            if (overWorld)
                Render.rect(0, 0, field_146294_l, field_146295_m,
                        ClientModule.GLASS.on() ? 0x9008101B : 0xD808101B);
            else Render.gradientV(0, 0, field_146294_l, field_146295_m, 0xFF0B1422, 0xFF050A12);
            // Partikel einmalig zufällig verteilen.
            if (dots == null || dots.length != 60) {
                // Start positions span 2000×1200 regardless of screen size; the modulo in the
                // first update wraps them onto the screen.
                dots = new float[60][];
                for (int i = 0; i < dots.length; i++)
                    dots[i] = new float[]{RNG.nextFloat() * 2000, RNG.nextFloat() * 1200,
                            (RNG.nextFloat() - 0.5F) * 0.5F, (RNG.nextFloat() - 0.5F) * 0.5F};
            }
            int accent = Theme.accent();
            for (float[] d : dots) {
                // Adding field_146294_l before the modulo keeps the result non-negative for
                // leftward motion. Example: x 1, step -3, field_146294_l 400 gives (1-3+400)%400 =
                // 398.
                d[0] = (d[0] + d[2] * dt + field_146294_l) % field_146294_l;
                d[1] = (d[1] + d[3] * dt + field_146295_m) % field_146295_m;
            }
            // Every pair is compared once, which is 1770 distance checks per frame for 60 dots.
            // Link alpha fades linearly to zero at 70 px, so a distance of 35 gives alpha 35.
            for (int i = 0; i < dots.length; i++) {
                float[] a = dots[i];
                for (int j = i + 1; j < dots.length; j++) {
                    float[] b = dots[j];
                    float dist = (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
                    if (dist < 70) Render.line(a[0], a[1], b[0], b[1], 1,
                            Render.withAlpha(accent, (int) (70 * (1 - dist / 70f))));
                }
                // Dots within 90 px of the cursor get a line to it; at 45 px its alpha is
                // 110*(1-0.5) = 55.
                float dm = (float) Math.hypot(a[0] - mouseX, a[1] - mouseY);
                if (dm < 90) Render.line(a[0], a[1], mouseX, mouseY, 1,
                        Render.withAlpha(0xFF7FB2EA, (int) (110 * (1 - dm / 90f))));
                Render.circle(a[0], a[1], 1.3F, Render.withAlpha(0xFF7FB2EA, 150));
            }
        }

        /** Hinweis auf ungelesene Seiten im Betttagebuch. */
        void diaryNotice() {
            // The leading spaces in the label leave room for the book icon, which is drawn after
            // the button so it appears on top of it.
            if (!BedDiary.unread()) return;
            String label = tr("Dein Bett hat geschrieben", "Your bed wrote a page");
            button("   " + label, 8, 36, Render.width(label) + 34, 22, false,
                    () -> field_146297_k.func_147108_a(new BedDiaryScreen(this)));
            Icons.draw("book", 15, 42, 10, Theme.accent());
        }

        /** Logo als kleine, aber scharfe Render-Grafik mit weichem Licht. */
        void logo(float cx, float y, float s) {
            // With Style on, the square uses Style colours and a corner radius of 0.3×s; otherwise
            // it uses Theme.accent() and 0.28×s. In both branches the mark is drawn last, over the
            // square.
            if (Style.on()) {
                Render.glow(cx - s / 2, y, s, s, s * 0.3F, 6, Style.acc(), 90);
                Render.rounded(cx - s / 2, y, s, s, s * 0.3F, Style.acc(), Style.acc2());
                mark(cx - s / 2, y, s);
                return;
            }
            Render.glow(cx - s / 2, y, s, s, s * 0.28F, 6, Theme.accent(), 110);
            Render.rounded(cx - s / 2, y, s, s, s * 0.28F, 0xFF7FB2EA, Theme.accent());
            mark(cx - s / 2, y, s);
        }

        /** Ascend-Markenzeichen. */
        static void mark(float x, float y, float s) {
            // The mark uses Style.onAcc() when Style is on and opaque white otherwise.
            BrandMark.draw(x, y, s, Style.on() ? Style.onAcc() : 0xFFFFFFFF);
        }

        void button(String label, float x, float y, float w, float h, boolean primary,
                Runnable action) {
            // The hover test uses mouseX and mouseY, which render has already divided by fit, so
            // it matches the virtual layout.
            boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
            boolean glass = ClientModule.GLASS.on();
            if (Style.on()) {
                if (primary) {
                    if (hov) Render.glow(x, y, w, h, 7, 5, Style.acc(), 100);
                    Render.rounded(x, y, w, h, 7, hov ? Render.mix(Style.acc(), 0xFFFFFFFF, 0.12F) : Style.acc(),
                            Style.acc2());
                } else {
                    Render.rounded(x, y, w, h, 7, hov ? Style.acc() : Style.line());
                    Render.rounded(x + 0.6F, y + 0.6F, w - 1.2F, h - 1.2F, 6.4F,
                            Render.withAlpha(hov ? Style.bg2() : Style.bg1(), 235));
                }
                String l = Lang.t(label);
                Render.text(l, x + w / 2 - Render.width(l) / 2, y + h / 2 - 4,
                        primary ? Style.onAcc() : hov ? 0xFFFFFFFF : 0xFFD5DCE5,
                        !primary || Style.onAcc() == 0xFFFFFFFF);
                // The Style branch registers its hit area and returns here, so the glass and Theme
                // drawing below applies only when Style is off.
                buttons.add(new Object[]{x, y, w, h, action}); return;
            }
            if (primary) {
                if (hov) Render.glow(x, y, w, h, 7, 5, Theme.accent(), 110);
                int a = glass ? 225 : 255;
                Render.rounded(x, y, w, h, 7, Render.withAlpha(hov ? 0xFF7FB2EA : Theme.accent(), a),
                        Render.withAlpha(Theme.accent(), a));
                if (glass) Render.glass(x, y, w, h, 7, 0);
            } else if (glass) {
                Render.glass(x, y, w, h, 7, hov ? Render.mix(Theme.card(), Theme.accent(), 0.35F) : Theme.card());
            } else {
                Render.rounded(x, y, w, h, 7, hov ? 0xF0233450 : 0xE0142338);
                // When not hovered, the stripe is drawn with colour 0, which leaves nothing
                // visible.
                Render.rounded(x, y, 3, h, 1.5F, hov ? Theme.accent() : 0);   // Akzentstreifen links
            }
            String l = Lang.t(label);
            Render.text(l, x + w / 2 - Render.width(l) / 2, y + h / 2 - 4,
                    primary ? 0xFFFFFFFF : hov ? 0xFFFFFFFF : 0xFFC9D2E0, true);
            buttons.add(new Object[]{x, y, w, h, action});
        }

        @Override protected void func_73864_a(int mx, int my, int button) throws IOException {
            // Only button 0 is handled; all other mouse buttons are ignored.
            if (button != 0) return;
            // Buttons liegen im skalierten Koordinatenraum — Maus auf dieselbe Ebene bringen.
            float fx = mx / fit, fy = my / fit;
            // Iterating over a copy lets the action open another screen or change buttons without
            // disturbing the loop. The first area registered in draw order wins, and only one
            // action runs per click.
            for (Object[] b : new ArrayList<Object[]>(buttons)) {
                float x = (Float) b[0], y = (Float) b[1], w = (Float) b[2], h = (Float) b[3];
                if (fx >= x && fx < x + w && fy >= y && fy < y + h) {
                    // The sound pack click plays first; the stock press sound is the fallback only
                    // when playPack returns false.
                    if (!UiSound.playPack(SoundPacks.Cue.CLICK))
                        field_146297_k.func_147118_V().func_147682_a(
                                PositionedSoundRecord.func_147674_a(
                                        new ResourceLocation("gui.button.press"), 1));
                    ((Runnable) b[4]).run(); return;
                }
            }
        }

        /** Beendet beim Schließen den Weichzeichner. */
        @Override public void func_146281_b() { MenuBlur.stop(); }

        /**
         * Blur is started only when field_71441_e is non-null, and func_146281_b stops it again.
         */
        @Override public void func_73863_a(int mx, int my, float pt) {
            if (field_146297_k.field_71441_e != null) MenuBlur.start();
            // Passen die Buttons nicht, wird der GANZE Inhalt kleiner.
            fit = Math.min(1f, (float) field_146295_m / Math.max(1, minHeight()));
            int realW = field_146294_l, realH = field_146295_m;
            mouseX = (int) (mx / fit); mouseY = (int) (my / fit);
            // Cleared before draw, so the hit list only ever holds the buttons of the latest
            // frame.
            buttons.clear();
            float oldR = Render.radiusScale; Render.radiusScale = 1;
            GlStateManager.func_179094_E();
            GlStateManager.func_179152_a(fit, fit, 1);
            field_146294_l = (int) Math.ceil(realW / fit);
            field_146295_m = (int) Math.ceil(realH / fit);
            // The finally block restores field_146294_l, field_146295_m, the GL matrix and
            // Render.radiusScale even if draw throws, so other screens never see the virtual
            // sizes.
            try { draw(); }
            finally {
                field_146294_l = realW; field_146295_m = realH;
                GlStateManager.func_179121_F();
                Render.radiusScale = oldR;
            }
        }
        abstract void draw();
    }

    // ============================================================ Titelbildschirm

    public static final class MainMenu extends Base {
        /**
         * Animated scene drawn behind the title whenever no custom title image is shown.
         */
        private final LivingMenu scene = new LivingMenu();
        private Constellation stars;
        /**
         * Server entry used by the join button, shared by all instances.
         */
        private static final ServerData HYPIXEL =
                new ServerData(
                        "Hypixel", "mc.hypixel.net", false);

        @Override public void func_73866_w_() {
            // Opened again on each func_73866_w_, so a resize or re-init fetches a fresh sky.
            stars = Constellation.open();
            Keyboard.enableRepeatEvents(false);
        }

        @Override public void func_146281_b() {
            // Releases the title image before the base method stops the blur.
            TitleBackground.close();
            super.func_146281_b();
        }

        @Override int minHeight() { return 318; }

        @Override void draw() {
            // TitleBackground.draw returns whether a custom image was painted. Everything below is
            // drawn over it, so this has to come first.
            boolean customBackground = TitleBackground.draw(field_146294_l, field_146295_m);
            // Ohne eigenes Titelbild: Muster (Index 0) zusätzlich hinter die Szene legen.
            if (!customBackground) {
                if (ClientModule.MAIN_SCENE.index() == 0) background(false);  // Muster
                scene.draw(field_146294_l, field_146295_m);                    // Szene
            }
            String backgroundLabel = tr("Hintergrund …", "Background …");
            String profileLabel = tr("Mein Profil", "My profile");
            button(profileLabel, 8, 8, Render.width(profileLabel) + 24, 22, false,
                    () -> PlayerProfileScreen.openOwn(this));
            float w1 = Render.width(backgroundLabel) + 18;
            button(backgroundLabel, field_146294_l - w1 - 8, 8, w1, 22, false,
                    () -> field_146297_k.func_147108_a(new TitleBackgroundScreen(this)));
            String sceneLabel = tr("Szene: ", "Scene: ")
                    + Lang.t(ClientModule.MAIN_SCENE.get());
            float w2 = Render.width(sceneLabel) + 18;
            // Cycles to the next scene, wrapping from the last option back to index 0. It also
            // resets MAIN_BACKGROUND so the scene is not hidden by an image, then saves the
            // config.
            button(sceneLabel, field_146294_l - w2 - 8, 36, w2, 22, false, () -> {
                ClientModule.MAIN_BACKGROUND.set("Bisheriger Stil");   // Szene ersetzt das Bild
                ModeSetting s = ClientModule.MAIN_SCENE;
                s.set(s.options[(s.index() + 1) % s.options.length]);
                ClientConfig.save();
            });

            // Sternhimmel im oberen Bereich, nur ohne eigenes Titelbild.
            boolean showStars = !customBackground && ConstellationView.visible(stars);
            if (showStars) {
                ConstellationView.draw(stars, 0, 0, field_146294_l,
                        field_146295_m * 0.27F, Design.animations(), 1);
            }

            diaryNotice();
            // Das Wordmark: Markenzeichen und Name bleiben als Block zentriert.
            float cx = field_146294_l / 2f;
            // The logo block is centred around the middle but clamped to at least 10 px; at
            // field_146295_m 318, top is 159-147 = 12. The title sits at +56, the subtitle at +76
            // and the buttons start at +96.
            float top = Math.max(10, field_146295_m / 2f - 147);
            logo(cx, top, 46);
            String title = "§lAscend";
            Render.textScaled(title, cx - Render.width(title) * 1.6F / 2, top + 56, 1.6F,
                    0xFFFFFFFF, true);
            String sub = tr("Der Client, der dir hilft, besser zu werden",
                    "The client that helps you get better");
            Render.text("§7" + sub, cx - Render.width(sub) / 2, top + 76, 0xFFFFFFFF, true);

            // Das Dashboard: erst spielen, dann alles andere
            float bw = 220, bh = 24;
            float x = cx - bw / 2;
            float y = top + 96;
            // The primary button is bh+4 = 28 tall, so the step of bh+12 leaves an 8 px gap. Later
            // rows step bh+6, and paired buttons are each bw/2-3 wide with a 6 px gap.
            button(tr("Hypixel beitreten", "Join Hypixel"), x, y, bw, bh + 4, true,
                    () -> field_146297_k.func_147108_a(
                            new GuiConnecting(this, field_146297_k, HYPIXEL)));
            y += bh + 12;
            button(tr("Trainingsinsel", "Training island"), x, y, bw, bh, false,
                    () -> TrainingWorld.open(null));
            y += bh + 6;
            button("Einzelspieler", x, y, bw / 2 - 3, bh, false,
                    () -> field_146297_k.func_147108_a(new GuiSelectWorld(this)));
            button("Mehrspieler", x + bw / 2 + 3, y, bw / 2 - 3, bh, false,
                    () -> field_146297_k.func_147108_a(new GuiMultiplayer(this)));
            y += bh + 6;
            button("Client-Menü", x, y, bw / 2 - 3, bh, false, MenuOpener::openNextTick);
            button("Texturen", x + bw / 2 + 3, y, bw / 2 - 3, bh, false,
                    () -> field_146297_k.func_147108_a(new PackBrowserScreen(this)));
            y += bh + 6;
            button("Ascend-Hub", x, y, bw / 2 - 3, bh, false,
                    () -> field_146297_k.func_147108_a(new HubScreen(this)));
            button(tr("Rundenzentrale", "Round Center"), x + bw / 2 + 3, y, bw / 2 - 3, bh, false,
                    () -> field_146297_k.func_147108_a(new RoundCenterScreen(this)));
            y += bh + 6;
            button("Optionen", x, y, bw / 2 - 3, bh, false,
                    () -> field_146297_k.func_147108_a(new GuiOptions(this, field_146297_k.field_71474_y)));
            button("Beenden", x + bw / 2 + 3, y, bw / 2 - 3, bh, false,
                    () -> field_146297_k.func_71400_g());

            // Angemeldeter Nutzer unten links, Version rechts.
            String name = field_146297_k.func_110432_I() != null
                    ? field_146297_k.func_110432_I().func_111285_a() : "?";
            Render.text("§7" + tr("Angemeldet als ", "Signed in as ") + "§f" + name, 8,
                    field_146295_m - 14, 0xFFFFFFFF, true);
            String ver = "§7v9.47.319 §8· §7Forge 1.8.9";
            Render.text(ver, field_146294_l - 8 - Render.width(ver), field_146295_m - 14,
                    0xFFFFFFFF, true);
            // The update notice is drawn one line above the footer only when it is non-empty.
            String upd = Updates.menuNotice();
            if (!upd.isEmpty())
                Render.text(upd, field_146294_l - 8 - Render.width(upd),
                        field_146295_m - 26, 0xFFFFFFFF, true);
            // Star tooltips are suppressed within 115 px of the centre column and in the top-left
            // area where x ≤ 160 and y ≤ 58, where the profile and diary buttons sit.
            if (showStars && Math.abs(mouseX - cx) > 115 && (mouseX > 160 || mouseY > 58)) {
                String star = ConstellationView.hover(stars, 0, 0, field_146294_l,
                        field_146295_m * 0.27F, mouseX, mouseY);
                if (star != null) func_146283_a(
                        Collections.singletonList(star), mouseX, mouseY);
            }
        }
    }

    // ============================================================ Spielmenü

    public static final class PauseMenu extends Base {
        /**
         * The content needs 268 virtual px, so shorter screens shrink through fit.
         */
        @Override int minHeight() { return 268; }

        @Override void draw() {
            background(true);
            String profileLabel = tr("Mein Profil", "My profile");
            button(profileLabel, 8, 8, Render.width(profileLabel) + 24, 22, false,
                    () -> PlayerProfileScreen.openOwn(this));
            // The diary hint appears only on a Bedwars server and outside a running round.
            if (Bedwars.isBedwars(field_146297_k) && !Bedwars.inGame(field_146297_k)) diaryNotice();

            float cx = field_146294_l / 2f;
            // The title sits 110 px above the middle and the primary button 24 px below it; the
            // remaining rows are laid out downward from there.
            float top = field_146295_m / 2f - 110;
            String paused = "§l" + tr("Pause", "Paused");
            Render.textScaled(paused, cx - Render.width(paused) * 1.5F / 2, top, 1.5F,
                    0xFFFFFFFF, true);

            float bw = 210, bh = 22;
            float x = cx - bw / 2;
            float y = top + 24;
            // Clears the screen and then calls func_71381_h, in that order, to return to play.
            button(tr("Zurück zum Spiel", "Back to game"), x, y, bw, bh + 4, true, () -> {
                field_146297_k.func_147108_a(null);
                field_146297_k.func_71381_h();
            });
            y += bh + 10;
            button("Ascend-Hub", x, y, bw / 2 - 3, bh, false,
                    () -> field_146297_k.func_147108_a(new HubScreen(this)));
            button("Client-Menü", x + bw / 2 + 3, y, bw / 2 - 3, bh, false, MenuOpener::openNextTick);
            y += bh + 6;
            button("HUD bearbeiten", x, y, bw / 2 - 3, bh, false, MenuOpener::openHudEditorNextTick);
            button(tr("Garderobe", "Wardrobe"), x + bw / 2 + 3, y, bw / 2 - 3, bh, false,
                    () -> field_146297_k.func_147108_a(new WardrobeScreen(this)));
            y += bh + 6;
            button("Optionen", x, y, bw / 2 - 3, bh, false,
                    () -> field_146297_k.func_147108_a(new GuiOptions(this, field_146297_k.field_71474_y)));
            button("Texturen", x + bw / 2 + 3, y, bw / 2 - 3, bh, false,
                    () -> field_146297_k.func_147108_a(new PackBrowserScreen(this)));
            y += bh + 6;
            button(tr("Rundenzentrale", "Round Center"), x, y, bw, bh, false,
                    () -> field_146297_k.func_147108_a(new RoundCenterScreen(this)));
            y += bh + 6;
            // True only when func_147104_D is non-null and its address contains "hypixel" in any
            // case. The extra lobby row then shifts the leave button down by bh+6.
            boolean hypixel = field_146297_k.func_147104_D() != null && field_146297_k.func_147104_D().field_78845_b.toLowerCase().contains("hypixel");
            if (hypixel) {
                button(tr("Zur Bedwars-Lobby", "To Bed Wars lobby"), x, y, bw, bh, false, () -> {
                    field_146297_k.func_147108_a(null);
                    field_146297_k.field_71439_g.func_71165_d("/lobby bedwars");
                });
                y += bh + 6;
            }
            // The label depends on func_71387_A. The leave action goes through
            // MatchLeaveGuard.request, which receives disconnect as the callback to run.
            button(field_146297_k.func_71387_A()
                            ? tr("Speichern und verlassen", "Save and quit")
                            : tr("Verbindung trennen", "Disconnect"), x, y, bw, bh, false,
                    () -> MatchLeaveGuard.request(this, this::disconnect));
        }

        /**
         * For a non-integrated session, func_72882_A is called on the world before it is cleared.
         * Afterwards, integrated sessions land on the title screen and others on the server list,
         * with the title screen as parent.
         */
        private void disconnect() {
            boolean integrated = field_146297_k.func_71387_A();
            if (!integrated) field_146297_k.field_71441_e.func_72882_A();
            field_146297_k.func_71403_a((WorldClient) null);
            if (integrated) field_146297_k.func_147108_a(new GuiMainMenu());
            else field_146297_k.func_147108_a(new GuiMultiplayer(
                    new GuiMainMenu()));
        }

        /**
         * Only key code 1 (Keyboard.KEY_ESCAPE in LWJGL) is handled, and the base handler is not
         * called, so other keys do nothing on this screen.
         */
        @Override protected void func_73869_a(char c, int key) throws IOException {
            if (key == 1) { field_146297_k.func_147108_a(null); field_146297_k.func_71381_h(); }
        }
    }
}
