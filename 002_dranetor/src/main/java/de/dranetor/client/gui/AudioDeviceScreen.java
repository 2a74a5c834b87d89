/*
 * Lists audio devices as paged buttons and lets the user pick either the preferred or the fallback
 * device; fallbackMode decides which setting selected reads and select writes. func_73866_w_
 * computes the layout, reloads the list, clamps cursor and page and rebuilds the buttons.
 * func_73876_c rebuilds whenever the device list changes, keeping focus on the same name. cursor
 * is keyboard focus, separate from the chosen device.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.AudioDevices;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SettingsHistory;
import de.dranetor.client.module.ClientModule;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class AudioDeviceScreen extends GuiScreen {

    private final GuiScreen parent;

    private boolean fallbackMode;

    private List<String> devices = Collections.singletonList("");

    private int x;

    private int y;

    private int w;

    private int h;

    private int rows;

    private int page;

    /**
     * -1 makes the next func_73866_w_ put the cursor on the current selection and open its page.
     */
    private int cursor = -1;

    private String selected() {
        return this.fallbackMode ? ClientModule.FALLBACK_DEVICE.get() : ClientModule.OUTPUT_DEVICE.get();
    }

    private void select(String device) {
        // Fallback changes go through SettingsHistory, so Z with func_146271_m can undo them, and
        // are saved at once; the preferred device goes to AudioDevices.select.
        if (this.fallbackMode) {
            SettingsHistory.edit(ClientModule.FALLBACK_DEVICE, device);
            ClientConfig.save();
        } else {
            AudioDevices.select(device);
        }
    }

    public AudioDeviceScreen(GuiScreen parent) {
        this.parent = parent;
    }

    private static String tr(String de, String en) {
        return Lang.tr(de, en);
    }

    @Override
    public void func_73866_w_() {
        this.w = Math.min(560, this.field_146294_l - 24);
        this.h = Math.min(360, this.field_146295_m - 24);
        this.x = (this.field_146294_l - this.w) / 2;
        this.y = (this.field_146295_m - this.h) / 2;
        // 176 pixels are reserved for header and footer and each row takes 28: h = 360 gives 184 /
        // 28 = 6 rows, never fewer than 1.
        this.rows = Math.max(1, (this.h - 176) / 28);
        this.devices = AudioDevices.devices();
        if (this.cursor < 0) {
            // A selection missing from the list gives indexOf -1, so the cursor falls back to 0.
            this.cursor = Math.max(0, this.devices.indexOf(this.selected()));
            this.page = this.cursor / this.rows;
        }
        // Clamping keeps a remembered cursor and page valid after the list shrinks: with 13
        // devices and 6 rows, pages run 0 to 2.
        this.cursor = Math.max(0, Math.min(this.cursor, this.devices.size() - 1));
        this.page = Math.max(0, Math.min(this.page, (this.devices.size() - 1) / this.rows));
        this.buttons();
    }

    private void buttons() {
        this.field_146292_n.clear();
        // Ids 100 + index let the action handler recover the device index.
        for (int row = 0; row < this.rows && this.page * this.rows + row < this.devices.size(); row++) {
            int index = this.page * this.rows + row;
            String name = this.devices.get(index);
            String label = (name.equals(this.selected()) ? "● " : "○ ") + AudioDevices.label(name);
            // Each pass drops two characters and adds the ellipsis, a net loss of one, until the
            // label fits w - 56 or is at most 8 characters.
            while (Render.width(label) > this.w - 56 && label.length() > 8) {
                label = label.substring(0, label.length() - 2) + "…";
            }
            RoundButton button = new RoundButton(100 + index, this.x + 16, this.y + 64 + row * 28, this.w - 32, 24,
                    label);
            // Device buttons are disabled while unsupported or busy; the draw method recomputes
            // this every frame.
            button.field_146124_l = AudioDevices.supported() && !AudioDevices.busy();
            this.field_146292_n.add(button);
        }
        this.field_146292_n.add(new RoundButton(4, this.x + 16, this.y + this.h - 62, this.w - 32, 22,
                this.fallbackMode ? tr("Auswahl: Ersatzgerät (wechseln)", "Selecting: fallback device (switch)")
                        : tr("Auswahl: bevorzugtes Gerät (wechseln)", "Selecting: preferred device (switch)")));
        this.field_146292_n.add(new RoundButton(0, this.x + 16, this.y + this.h - 34, 100, 22,
                tr("Zurück (Esc)", "Back (Esc)")));
        this.field_146292_n.add(new RoundButton(1, this.x + 124, this.y + this.h - 34, 110, 22,
                tr("Neu suchen (R)", "Refresh (R)")));
        // Paging buttons exist only when devices exceed one page and are enabled only where a
        // previous or next page exists.
        if (this.devices.size() > this.rows) {
            this.field_146292_n.add(new RoundButton(2, this.x + this.w - 128, this.y + this.h - 34, 50, 22, "<"));
            this.field_146292_n.add(new RoundButton(3, this.x + this.w - 70, this.y + this.h - 34, 50, 22, ">"));
            this.field_146292_n.get(this.field_146292_n.size() - 2).field_146124_l = this.page > 0;
            this.field_146292_n.get(this.field_146292_n.size() - 1).field_146124_l = (this.page + 1)
                    * this.rows < this.devices.size();
        }
    }

    @Override
    public void func_73876_c() {
        List<String> latest = AudioDevices.devices();
        // Only a changed list triggers a rebuild; focus follows the same device name, or index 0
        // if it vanished.
        if (!latest.equals(this.devices)) {
            String focused = this.cursor >= 0 && this.cursor < this.devices.size() ? this.devices.get(this.cursor)
                    : this.selected();
            this.devices = latest;
            this.cursor = Math.max(0, this.devices.indexOf(focused));
            this.page = this.cursor / this.rows;
            this.buttons();
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) {
            this.field_146297_k.func_147108_a(this.parent);
        } else if (button.field_146127_k == 1) {
            // Refresh re-runs the layout, which reloads the device list.
            this.func_73866_w_();
        } else if (button.field_146127_k == 4) {
            this.fallbackMode = !this.fallbackMode;
            this.cursor = -1;
            this.func_73866_w_();
        } else if (button.field_146127_k == 2 || button.field_146127_k == 3) {
            // Paging moves the cursor to the first row of the new page; the enabled state keeps
            // the page in range.
            this.page += button.field_146127_k == 2 ? -1 : 1;
            this.cursor = this.page * this.rows;
            this.buttons();
        } else if (button.field_146127_k >= 100) {
            this.cursor = button.field_146127_k - 100;
            this.select(this.devices.get(this.cursor));
            this.buttons();
        }
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        this.func_146276_q_();
        Theme.window(this.x, this.y, this.w, this.h, 9f, 245);
        Theme.title(tr("Audiogerät wechseln", "Switch audio device"), this.x + 16, this.y + 14, 1f);
        Render.text(tr("Nur die Spielausgabe wird gewechselt.", "Switches game audio output only."), this.x + 16,
                this.y + 40, 0xFFB3BFD1, false);
        String status = AudioDevices.status();
        List<String> lines = this.field_146289_q.func_78271_c(status, this.w - 32);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            Render.text(lines.get(i), this.x + 16, this.y + this.h - 92 + i * 11, 0xFFB3BFD1, false);
        }
        for (GuiButton button : this.field_146292_n) {
            if (button.field_146127_k >= 100) {
                button.field_146124_l = AudioDevices.supported() && !AudioDevices.busy();
                // A box in the accent colour marks the cursor row.
                if (button.field_146127_k == 100 + this.cursor) {
                    Theme.box(button.field_146128_h - 3, button.field_146129_i - 2, button.field_146120_f + 6,
                            button.field_146121_g + 4, 5f, Theme.accent());
                }
            }
        }
        super.func_73863_a(mx, my, pt);
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) {
            this.field_146297_k.func_147108_a(this.parent);
        } else if (key == Keyboard.KEY_R) {
            this.func_73866_w_();
        } else if (key == Keyboard.KEY_F) {
            this.fallbackMode = !this.fallbackMode;
            this.cursor = -1;
            this.func_73866_w_();
        } else if (this.func_146271_m() && key == Keyboard.KEY_Z) {
            // Undo reverts the last SettingsHistory edit; buttons are rebuilt so the selection
            // markers follow.
            SettingsHistory.undoAndSave();
            this.buttons();
        } else if (key == Keyboard.KEY_UP || key == Keyboard.KEY_DOWN || key == Keyboard.KEY_TAB) {
            // && binds tighter than ||, so UP, or TAB while func_146272_n is true, adds size - 1,
            // which is a step back modulo size: with 4 devices, UP from 0 gives 3.
            this.cursor = (this.cursor + (key == Keyboard.KEY_UP || key == Keyboard.KEY_TAB && this.func_146272_n()
                    ? this.devices.size() - 1
                    : 1)) % this.devices.size();
            this.page = this.cursor / this.rows;
            this.buttons();
        } else if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
            this.select(this.devices.get(this.cursor));
            this.buttons();
        } else {
            super.func_73869_a(c, key);
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            // Wheel up goes one page back and wheel down one forward, clamped to the last page,
            // with the cursor on that page's first row.
            this.page = Math.max(0, Math.min((this.devices.size() - 1) / this.rows, this.page + (wheel > 0 ? -1 : 1)));
            this.cursor = this.page * this.rows;
            this.buttons();
        }
    }
}
