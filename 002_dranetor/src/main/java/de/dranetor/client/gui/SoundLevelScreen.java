/*
 * Edits the volume of one named sound with a 0 to 100 percent slider in a centered panel. Each
 * frame it reads the current gain from SoundMixer, and every change goes back through setGain,
 * whether it comes from a click, a drag or an arrow key. The dragging flag connects three calls: a
 * press on the track sets it, each frame moves the gain to the mouse while it is set, and the
 * release clears it. The config is saved when a drag ends and again in the parameterless override
 * that only calls ClientConfig.save().
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.SoundMixer;

import java.io.IOException;

import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.ResourceLocation;

public final class SoundLevelScreen extends GuiScreen {
    private final GuiScreen parent;
    private final String sound;
    private int x, y, w;
    private boolean dragging;
    private long limitNotice;

    SoundLevelScreen(GuiScreen parent, String sound) {
        this.parent = parent;
        this.sound = sound;
    }

    @Override
    public void func_73866_w_() {
        // The panel is at most 480 wide and keeps 12 pixels free on each side of narrower screens;
        // for example, a width of 400 gives w = 376 and x = 12.
        w = Math.min(480, this.field_146294_l - 24);
        x = (this.field_146294_l - w) / 2;
        y = (this.field_146295_m - 180) / 2;
        this.field_146292_n.clear();
        this.field_146292_n.add(new RoundButton(0, x + 16, y + 142, 90, 20, Lang.tr("Zurück", "Back")));
        this.field_146292_n.add(new RoundButton(1, x + 114, y + 142, 100, 20, Lang.tr("Vorhören", "Preview")));
        this.field_146292_n.add(new RoundButton(2, x + 222, y + 142, 100, 20, Lang.tr("Standard", "Default")));
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        this.func_146276_q_();
        Theme.window(x, y, w, 180, 10, 245);
        Theme.title(Lang.tr("Einzel-Lautstärke", "Individual volume"), x + 16, y + 14, 1f);
        Render.text(this.field_146289_q.func_78269_a(sound, w - 32), x + 16, y + 38, 0xFFB3BFD1, false);
        final int gain = SoundMixer.gain(sound);
        Render.text(gain + "%", x + 16, y + 64, 0xFFF4F6FB, false);
        Theme.box(x + 16, y + 90, w - 32, 8, 4, Theme.card());
        // The fill is never narrower than 8 pixels, so at 0% a rounded stub stays visible.
        Theme.box(x + 16, y + 90, Math.max(8f, (w - 32) * gain / 100f), 8, 4, Theme.accent());
        // The 8-pixel thumb starts 4 pixels left of the gain position (x + 16 - 4), so it is
        // centered on that position.
        Theme.box(x + 12 + (w - 32) * gain / 100f, y + 86, 8, 16, 3, 0xFFF4F6FB);
        Render.text(Lang.tr("Ziehen oder Pfeiltasten · 0 bis 100%", "Drag or use arrow keys · 0 to 100%"), x + 16, y + 117, 0xFFB3BFD1, false);
        if (this.dragging)
            set(mouseX);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    private void setGain(int value) {
        // When SoundMixer refuses the value, limitNotice holds the time of the last toast, so
        // repeated refusals during a drag show at most one notice every 2 seconds.
        if (!SoundMixer.setGain(sound, value) && System.currentTimeMillis() - limitNotice > 2_000) {
            limitNotice = System.currentTimeMillis();
            ToastHud.notice(Lang.tr("Bis zu 256 Einzel-Lautstärken. Einen anderen Regler zurücksetzen.",
                    "Up to 256 individual gains. Reset another sound first."), 0xFFB3BFD1);
        }
    }

    private void set(int mouseX) {
        // Maps the mouse x across the track width w - 32 and clamps the result to 0..100; with w =
        // 480, a mouse 224 pixels past the track start gives 224 * 100 / 448 = 50%.
        setGain(Math.max(0, Math.min(100, Math.round((mouseX - x - 16) * 100f / (w - 32)))));
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        // The hit area reaches 4 pixels past each end of the 8-pixel-high bar and 10 pixels above
        // and below it, so the thumb is easy to grab.
        if (mouseButton == 0 && mouseX >= x + 12 && mouseX <= x + w - 12 && mouseY >= y + 80 && mouseY <= y + 108) {
            this.dragging = true;
            set(mouseX);
            return;
        }
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        if (this.dragging) {
            this.dragging = false;
            // The config is written once on release rather than on every dragged frame.
            ClientConfig.save();
        }
        super.func_146286_b(mouseX, mouseY, state);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == 1) {
            this.field_146297_k.func_147108_a(parent);
            return;
        }
        if (keyCode == 203 || keyCode == 205) {
            // Key 203 lowers the gain by one step and key 205 raises it by one; neither saves at
            // once, so only the final save in this class persists these steps.
            setGain(SoundMixer.gain(sound) + (keyCode == 203 ? -1 : 1));
            return;
        }
        super.func_73869_a(typedChar, keyCode);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0)
            this.field_146297_k.func_147108_a(parent);
        if (button.field_146127_k == 1)
            this.field_146297_k.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation(sound), 1f));
        if (button.field_146127_k == 2)
            SoundMixer.setGain(sound, 100);
    }

    @Override
    public void func_146281_b() {
        ClientConfig.save();
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
