/*
 * Lets the player choose and tune the title-screen background while that background is drawn live
 * behind a scaled settings window. func_73866_w_ computes the layout in a logical coordinate space
 * divided by fit, and every click, drag and render converts mouse positions by the same factor.
 * Button presses, file selections and slider moves each run inside SettingsHistory.action, and a
 * slider drag is bracketed by startGesture and finishGesture. File picking goes through
 * TitleFileDialog without waiting, falls back to TitleFileScreen, and both paths end in select.
 * Any change sets dirty, and ClientConfig.save runs in func_146281_b only when dirty is set.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SettingsHistory;
import de.dranetor.client.gui.menu.MenuKit;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.VideoRender;
import de.dranetor.client.setting.SliderSetting;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;

/** Main-menu background settings and preview. */
public final class TitleBackgroundScreen extends GuiScreen {
    private final GuiScreen parent;
    /**
     * Window rectangle in logical, unscaled units, recomputed by func_73866_w_; the slider hit
     * band in func_73864_a is measured from y.
     */
    private int x, y, w, h;
    /**
     * Origin and width of the slider being dragged, captured on mouse-down so comfortSlider can
     * map later positions without recomputing the layout.
     */
    private int sliderX, sliderW;
    /**
     * Slider under an active left-button drag, or null; its knob is also drawn larger in slider.
     */
    private SliderSetting dragging;
    /**
     * Set by any setting change so the config is saved once when the screen closes rather than on
     * every step.
     */
    private boolean dirty;
    /**
     * When set, only the back-to-settings button is laid out and the window is not drawn, leaving
     * the background fully visible.
     */
    private boolean preview;
    /**
     * True from the start of chooseFile until its result has been handled; it blocks a second
     * picker and disables button 2 while rendering.
     */
    private boolean choosingFile;
    /**
     * Message for a rejected file; when non-empty it takes priority over every other status line.
     */
    private String fileStatus = "";
    /**
     * Scale factor of at most 1 that shrinks the 560 by 330 design to fit small windows.
     */
    private float fit = 1F;
    private final LivingMenu scene = new LivingMenu();

    public TitleBackgroundScreen(GuiScreen parent) {
        this.parent = parent;
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    @Override
    public void func_73866_w_() {
        // With field_146294_l 420 and field_146295_m 330 this is min(1, 0.75, 1) = 0.75, so the
        // logical space becomes 560 by 440 and the 536-wide window lands at x 12, y 65.
        fit = Math.min(1F, Math.min((float) field_146294_l / 560F, (float) field_146295_m / 330F));
        int lw = (int) (field_146294_l / fit), lh = (int) (field_146295_m / fit);
        w = Math.min(536, lw - 16);
        h = 310;
        x = (lw - w) / 2;
        y = (lh - h) / 2;
        // Buttons are rebuilt from scratch on every call, which is how label and bold-marker
        // changes become visible after changed().
        field_146292_n.clear();
        // Preview mode keeps a single centred button with id 6, the same id that toggles preview
        // in comfortAction.
        if (preview) {
            field_146292_n.add(new RoundButton(6, lw / 2 - 80, lh - 34, 160, 22,
                    tr("Zurück zu Einstellungen", "Back to settings")));
            return;
        }
        field_146292_n.add(new RoundButton(0, x + 12, y + h - 32, 100, 20, tr("Zurück", "Back")));
        field_146292_n.add(new RoundButton(6, x + 118, y + h - 32, 100, 20, tr("Vorschau", "Preview")));
        field_146292_n.add(new RoundButton(1, x + w - 122, y + h - 32, 110, 20, tr("Zurücksetzen", "Reset")));
        String[] names = {tr("Bisheriger Stil", "Previous style"), tr("Nebelberge", "Misty mountains"),
                tr("Wolkenmeer", "Sea of clouds"), tr("Sternennacht", "Starry night"),
                tr("Eigene Datei", "Custom file")};
        // Five equal-width buttons share the row minus 24 px of margins and four 4 px gaps; at w
        // 536 each is (536 - 24 - 16) / 5 = 99 px wide.
        int gap = 4, bw = (w - 24 - gap * 4) / 5;
        // Ids 10 to 14 index MAIN_BACKGROUND.options in comfortAction, so these labels match only
        // if their order follows that array; the current choice gets the §l prefix.
        for (int i = 0; i < names.length; i++)
            field_146292_n.add(new RoundButton(10 + i, x + 12 + i * (bw + gap), y + 42, bw, 22,
                    ((ClientModule.MAIN_BACKGROUND.index() == i ? "§l" : "") + names[i])));
        field_146292_n.add(new RoundButton(2, x + 12, y + 78, 130, 20, tr("Datei auswählen …", "Choose file …")));
        field_146292_n.add(new RoundButton(3, x + 148, y + 78, 150, 20,
                tr("Videounterstützung", "Video support")));
        field_146292_n.add(new RoundButton(4, x + 12, y + 174, 180, 20,
                tr("Bewegung: ", "Motion: ") + (ClientModule.MAIN_BACKGROUND_MOTION.on() ? tr("An", "On") : tr("Aus", "Off"))));
        field_146292_n.add(new RoundButton(5, x + 198, y + 174, 150, 20,
                tr("Video: ", "Video: ") + ClientModule.MAIN_BACKGROUND_QUALITY.get()));
        TitleBackground.findDecoder();
    }

    /**
     * Marks the config for saving and rebuilds the buttons so toggled labels show the new values.
     */
    private void changed() {
        dirty = true;
        func_73866_w_();
    }

    @Override
    protected void func_146284_a(GuiButton button) {
    SettingsHistory.action(() ->comfortAction(button));
    }

    /**
     * Dispatches on button id: 6 toggles preview, 0 returns to parent, 1 resets, 2 to 5 open tools
     * or toggle options, and 10 to 14 pick a preset by index.
     */
    private void comfortAction(GuiButton button) {
        // A relayout is needed because func_73866_w_ builds a different button set for each mode.
        if (button.field_146127_k == 6) {
            preview = !preview;
            func_73866_w_();
        } else if (button.field_146127_k == 0)
            field_146297_k.func_147108_a(parent);
        else if (button.field_146127_k == 1) {
            // Reset restores fixed defaults for every background setting and calls
            // TitleBackground.retry before the relayout.
            ClientModule.MAIN_BACKGROUND.set("Nebelberge");
            ClientModule.MAIN_BACKGROUND_FILE.set("");
            ClientModule.MAIN_BACKGROUND_LIGHT.setClamped(65);
            ClientModule.MAIN_BACKGROUND_BLUR.setClamped(0);
            ClientModule.MAIN_BACKGROUND_MOTION.set(true);
            ClientModule.MAIN_BACKGROUND_QUALITY.set("1080p");
            TitleBackground.retry();
            changed();
        } else if (button.field_146127_k == 2) {
            // The choosingFile check stops a second native picker from opening while the first
            // one's future is still pending.
            if (!choosingFile) chooseFile(TitleFileDialog.open(ClientModule.MAIN_BACKGROUND_FILE.get(), Lang.english()));
        } else if (button.field_146127_k == 3)
            VideoRender.downloadFfmpeg(() -> field_146297_k.func_152344_a(() -> {
                // After the download finishes, the background is retried so a video source can
                // load, and the layout is rebuilt to refresh the labels.
                TitleBackground.retry();
                func_73866_w_();
            }));
        else if (button.field_146127_k == 4) {
            ClientModule.MAIN_BACKGROUND_MOTION.set(!ClientModule.MAIN_BACKGROUND_MOTION.on());
            changed();
        } else if (button.field_146127_k == 5) {
            // Quality flips between two values: index 0 switches to 4K, any other index back to
            // 1080p.
            ClientModule.MAIN_BACKGROUND_QUALITY.set(ClientModule.MAIN_BACKGROUND_QUALITY.index() == 0 ? "4K" : "1080p");
            changed();
        } else if (button.field_146127_k >= 10 && button.field_146127_k < 15) {
            // Button id 12 selects options[2], the third label in the row.
            ClientModule.MAIN_BACKGROUND.set(ClientModule.MAIN_BACKGROUND.options[button.field_146127_k - 10]);
            changed();
        }
    }

    /**
     * The result is handled through field_146297_k.func_152344_a rather than inside whenComplete
     * directly, and only while this screen is still the one shown.
     */
    void chooseFile(CompletableFuture<File> selection) {
        choosingFile = true;
        fileStatus = "";
        selection.whenComplete((file, failure) -> field_146297_k.func_152344_a(() -> {
            choosingFile = false;
            // If another screen has been shown since the picker opened, the result is dropped.
            if (field_146297_k.field_71462_r != this) return;
            // A failed future means the native picker could not run, so the in-game
            // TitleFileScreen replaces it; a null file means the picker was cancelled and nothing
            // changes.
            if (failure != null) {
                BwLog.LOG.warn("Native background file picker unavailable", failure);
                field_146297_k.func_147108_a(new TitleFileScreen(this));
            } else if (file != null) {
                // Files that vanished or have an unsupported type only set fileStatus; the
                // settings stay untouched.
                if (file.isFile() && TitleMedia.supported(file))
                    select(file);
                else
                    fileStatus = tr("Bitte ein PNG, JPG, MP4, WebM, MOV oder GIF wählen.",
                            "Choose a PNG, JPG, MP4, WebM, MOV or GIF.");
            }
        }));
    }

    /**
     * Entry point for both pickers; TitleFileScreen calls it directly.
     */
    void select(File file) {
    SettingsHistory.action(() ->comfortSelect(file));
    }

    private void comfortSelect(File file) {
        fileStatus = "";
        // Stores the absolute path and switches the background to the custom-file option before
        // TitleBackground.prepareFile loads it.
        ClientModule.MAIN_BACKGROUND_FILE.set(file.getAbsolutePath());
        ClientModule.MAIN_BACKGROUND.set("Eigene Datei");
        TitleBackground.prepareFile(file);
        dirty = true;
        // Showing this screen again also returns from TitleFileScreen when the file was picked
        // there.
        field_146297_k.func_147108_a(this);
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // When TitleBackground.draw returns false, the menu scene or a theme gradient is painted
        // instead.
        if (!TitleBackground.draw(field_146294_l, field_146295_m)) {
            if (ClientModule.MAIN_SCENE.index() != 0) scene.draw(field_146294_l, field_146295_m);
            else {
                Render.gradientV(0, 0, field_146294_l, field_146295_m,
                        Style.on() ? Style.bg1() : Theme.bg(),
                        Style.on() ? Style.bg0() : Theme.field());
                MenuKit.background(field_146294_l, field_146295_m);
            }
        }
        // Button 3's enabled flag and label are refreshed every frame because the download and
        // decoder state change outside this screen.
        for (GuiButton button : field_146292_n)
            if (button.field_146127_k == 3) {
                button.field_146124_l = !TitleBackground.videoReady() && !VideoRender.downloadingFfmpeg();
                button.field_146126_j = VideoRender.downloadingFfmpeg() ? tr("Wird eingerichtet …", "Setting up …")
                        : TitleBackground.videoReady() ? tr("Video bereit", "Video ready")
                        : tr("Videounterstützung", "Video support");
            }
        for (GuiButton button : field_146292_n)
            if (button.field_146127_k == 2) button.field_146124_l = !choosingFile;
        // From here on, drawing uses logical coordinates; the mouse is divided by fit so button
        // hover tests match the scaled layout.
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(fit, fit, 1F);
        mx = (int) (mx / fit);
        my = (int) (my / fit);
        // The finally block pops the matrix even on the early return in preview mode.
        try {
            if (preview) {
                super.func_73863_a(mx, my, pt);
                return;
            }
            Theme.window(x, y, w, h, 12, 245);
            Theme.title(tr("Hauptmenü-Hintergrund", "Title screen background"), x + 12, y + 14, 1.3F);
            // Two sliders split the width minus 40 px of margins and gap; at w 536 each is 248 px.
            int sw = (w - 40) / 2;
            slider(ClientModule.MAIN_BACKGROUND_LIGHT, tr("Helligkeit", "Brightness"), x + 12, y + 120, sw, mx, my);
            slider(ClientModule.MAIN_BACKGROUND_BLUR, tr("Unschärfe", "Blur"), x + 28 + sw, y + 120, sw, mx, my);
            String file = ClientModule.MAIN_BACKGROUND_FILE.get();
            Render.text(Render.trim(file.isEmpty() ? tr("PNG, JPG · MP4, WebM, MOV, GIF", "PNG, JPG · MP4, WebM, MOV, GIF")
                    : new File(file).getName(), w - 24), x + 12, y + 103, -4997167, false);
            Render.text(Render.trim(tr("Vorschau im Hintergrund · Esc zurück",
                    "Live preview behind this window · Esc to return"), w - 24), x + 12, y + 208, -4997167, false);
            // Priority: a file error, then download progress with a prefix, then any other
            // download state, and TitleBackground.status only when that state is null or empty.
            String status = VideoRender.downloadState();
            if (!fileStatus.isEmpty()) status = fileStatus;
            else if (VideoRender.downloadingFfmpeg()) status = tr("Videounterstützung wird eingerichtet … ", "Setting up video support … ") + status;
            else if (status == null || status.isEmpty()) status = TitleBackground.status();
            Render.text(Render.trim(status, w - 24), x + 12, y + 228, -4997167, false);
            if (!TitleBackground.moving())
                Render.text(tr("Bewegung aus: Standbild", "Motion off: still image"), x + 12, y + 246, -4997167, false);
            super.func_73863_a(mx, my, pt);
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Draws one slider with its track 18 px below the label; fill and knob both follow
     * setting.fraction, and the fill never shrinks below 5 px so the minimum stays visible.
     */
    private void slider(SliderSetting setting, String label, int sx, int sy, int sw, int mx, int my) {
        Render.text(label, sx, sy, -723205, false);
        // The value is truncated to an int; only the brightness slider gets a percent sign, every
        // other slider gets px.
        String value = (int) setting.value() + (setting == ClientModule.MAIN_BACKGROUND_LIGHT ? "%" : " px");
        Render.text(value, sx + sw - Render.width(value), sy, -4997167, false);
        Theme.box(sx, sy + 18, sw, 5, 2, Theme.off());
        Theme.box(sx, sy + 18, Math.max(5, (float) (sw * setting.fraction())), 5, 2, Theme.accent());
        Render.circle(sx + (float) (sw * setting.fraction()), sy + 20, dragging == setting ? 5 : 4, -723205);
    }

    /**
     * A left click in the band y+132 to y+151, which covers the tracks drawn at y+138, starts a
     * slider drag; other clicks go to the buttons.
     */
    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        mx = (int) (mx / fit);
        my = (int) (my / fit);
        if (!preview && button == 0 && my >= y + 132 && my <= y + 151) {
            int sw = (w - 40) / 2;
            // These horizontal ranges follow the x positions used in func_73863_a: the left track
            // starts at x+12 and the right one 16 px after the left track ends.
            if (mx >= x + 12 && mx <= x + 12 + sw) {
                dragging = ClientModule.MAIN_BACKGROUND_LIGHT;
                sliderX = x + 12;
            } else if (mx >= x + 28 + sw && mx <= x + 28 + sw * 2) {
                dragging = ClientModule.MAIN_BACKGROUND_BLUR;
                sliderX = x + 28 + sw;
            }
            // A hit opens a history gesture and applies the click position at once, so a click
            // without movement still sets the value.
            if (dragging != null) {
                SettingsHistory.startGesture();
                sliderW = sw;
                moveSlider(mx);
                return;
            }
        }
        super.func_73864_a(mx, my, button);
    }

    private void moveSlider(int mx) {
    SettingsHistory.action(() ->comfortSlider(mx));
    }

    /**
     * Maps the mouse linearly onto min..max and lets setClamped bound it; with sliderW 248, a
     * point 62 px past sliderX gives min plus a quarter of the range.
     */
    private void comfortSlider(int mx) {
        if (dragging != null) {
            dragging.setClamped(dragging.min + ((double) (mx - sliderX) / sliderW) * (dragging.max - dragging.min));
            dirty = true;
        }
    }

    /**
     * Every left-button drag forwards the scaled x; comfortSlider ignores it when no slider was
     * grabbed.
     */
    @Override
    protected void func_146273_a(int mx, int my, int button, long elapsed) {
        if (button == 0) moveSlider((int) (mx / fit));
    }

    /**
     * Release ends the drag and closes the history gesture even if no drag started.
     */
    @Override
    protected void func_146286_b(int mx, int my, int button) {
        dragging = null;
    SettingsHistory.finishGesture();
        super.func_146286_b(mx, my, button);
    }

    /**
     * Escape first leaves preview, and only a second press returns to parent; other keys are
     * ignored.
     */
    @Override
    protected void func_73869_a(char c, int key) {
        if (key == Keyboard.KEY_ESCAPE) {
            if (preview) {
                preview = false;
                func_73866_w_();
            } else field_146297_k.func_147108_a(parent);
        }
    }

    /**
     * Finishes any open gesture, saves only when something changed, and closes TitleBackground.
     */
    @Override
    public void func_146281_b() {
    SettingsHistory.finishGesture();
        if (dirty) ClientConfig.save();
        TitleBackground.close();
        dragging = null;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
