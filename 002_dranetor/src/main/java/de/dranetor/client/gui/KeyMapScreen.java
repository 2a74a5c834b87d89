/*
 * Shows a navigable on-screen keyboard that marks which keys are already bound and, when opened
 * for one KeySetting, lets the user pick a new key for it. Initialisation lays out the window,
 * then fills a flat key list in the same row order that drawing and mouse hit-testing walk through
 * later, and collects every vanilla key binding and module key setting into a lookup of occupied
 * keys. Mouse clicks and arrow keys move the selection; Enter or the apply button writes it to the
 * target and saves the config. Without a target, the main button opens a list of all bindings,
 * each reopening this screen for that binding.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.Setting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;

/**
 * Navigable keyboard map for picking and reviewing key bindings.
 */
public final class KeyMapScreen extends GuiScreen {
    private final GuiScreen parent;
    private final KeySetting target;
    /**
     * selected holds a key code (negative for mouse buttons), while focus is an index into keys
     * used by arrow navigation; clicking a keyboard cell updates both.
     */
    private int x, y, w, h, cell, pitch, selected, focus;
    /**
     * Flat list of key codes in row order, followed by the mouse codes when the target accepts
     * mouse buttons; drawing and hit-testing rely on this order matching rows.
     */
    private final List<Integer> keys = new ArrayList<Integer>();
    /**
     * Maps a bound key code to the display names of every binding using it, so a key shared by
     * several bindings lists them all.
     */
    private final Map<Integer, List<String>> used = new HashMap<Integer, List<String>>();
    private final List<KeySetting> bindings = new ArrayList<KeySetting>();
    private final String[] rows = {
            "ESCAPE F1 F2 F3 F4 F5 F6 F7 F8 F9 F10 F11 F12",
            "GRAVE 1 2 3 4 5 6 7 8 9 0 MINUS EQUALS BACK",
            "TAB Q W E R T Y U I O P LBRACKET RBRACKET",
            "CAPITAL A S D F G H J K L SEMICOLON APOSTROPHE RETURN",
            "LSHIFT Z X C V B N M COMMA PERIOD SLASH RSHIFT",
            "LCONTROL LMETA LMENU SPACE RMENU RMETA RCONTROL LEFT DOWN UP RIGHT"
    };

    private static String tr(String de, String en) {
        return Lang.tr(de, en);
    }

    public KeyMapScreen(GuiScreen parent, KeySetting target) {
        this.parent = parent;
        this.target = target;
        // With no target, the selection starts on key code 16.
        this.selected = target == null ? 16 : target.key();
    }

    @Override
    public void func_73866_w_() {
        // The window is capped at 700 by 350 and keeps at least 8 pixels of margin per side; on a
        // 716-pixel-wide screen w is 700 and cell is (700 - 24) / 14 = 48.
        w = Math.min(700, this.field_146294_l - 16);
        h = Math.min(350, this.field_146295_m - 16);
        x = (this.field_146294_l - w) / 2;
        y = (this.field_146295_m - h) / 2;
        cell = Math.max(12, (w - 24) / 14);
        // The rows share the height left after 124 pixels of header and footer, with a seventh row
        // for mouse buttons when supported; h = 350 gives (350 - 124) / 6 = 37 per row.
        pitch = Math.max(13, (h - 124) / (target == null || !target.supportsMouse() ? 6 : 7));
        // All three collections are cleared because this runs again whenever the screen is
        // reinitialised, such as on a resize.
        keys.clear();
        used.clear();
        bindings.clear();
        for (String row : rows) {
            for (String name : row.split(" ")) {
                keys.add(Keyboard.getKeyIndex(name));
            }
        }
        if (target != null && target.supportsMouse()) {
            for (int i = 0; i < 5; i++) {
                keys.add(KeySetting.mouseCode(i));
            }
        }
        for (KeyBinding binding : this.field_146297_k.field_71474_y.field_74324_K) {
            remember(KeySetting.binding(binding.func_151464_g(), I18n.func_135052_a(binding.func_151464_g()), binding));
        }
        for (Module module : ModuleManager.all()) {
            for (Setting<?> setting : module.settings()) {
                // Module key settings flagged as native bindings are skipped here, since only the
                // game's own bindings list is walked above.
                if (setting instanceof KeySetting && !((KeySetting) setting).isNativeBinding()) {
                    remember((KeySetting) setting);
                }
            }
        }
        this.field_146292_n.clear();
        // Button ids matter: 0 goes back, 1 applies or opens the chooser, 2 unbinds; key handling
        // also reaches buttons 1 and 2 by list position.
        this.field_146292_n.add(new RoundButton(0, x + 12, y + h - 28, 80, 20, tr("Zurück", "Back")));
        this.field_146292_n.add(new RoundButton(1, x + 100, y + h - 28, 110, 20,
                target == null ? tr("Belegung wählen", "Choose binding") : tr("Übernehmen", "Apply")));
        if (target != null) {
            this.field_146292_n.add(new RoundButton(2, x + 218, y + h - 28, 80, 20, tr("Lösen", "Unbind")));
        }
    }

    private void remember(KeySetting key) {
        bindings.add(key);
        // Code 0 means unbound, so such bindings show up in the chooser list but never mark a key
        // as occupied.
        if (key.key() != 0) {
            used.computeIfAbsent(key.key(), ignored -> new ArrayList<String>()).add(Lang.t(key.name));
        }
    }

    private String shortName(int code) {
        if (code < 0) {
            // Negative codes are mouse buttons; a code of -100 would be labelled M1.
            return "M" + (code + 101);
        }
        String name = KeySetting.name(code);
        if (name.equals("SPACE")) return "_";
        if (name.equals("RETURN")) return "Ent";
        if (name.equals("BACK")) return "Bk";
        // Names up to three characters stay whole, such as F10, while longer ones shrink to two,
        // so LSHIFT becomes LS.
        return name.length() > 3 ? name.substring(0, 2) : name;
    }

    private String fit(String value, int width) {
        // Trims the text to the given pixel width with the screen's font renderer.
        return this.field_146289_q.func_78269_a(value, width);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        Theme.backdrop(this.field_146294_l, this.field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, h, 10, 245);
        Theme.title(target == null ? tr("Tastenplan", "Keyboard map") : fit(Lang.t(target.name), w - 24), x + 12, y + 12, 1);
        Render.text(tr("Pfeile: wählen · Enter: bestätigen · Esc: zurück",
                "Arrows: select · Enter: confirm · Esc: back"), x + 12, y + 32, 0xFFB3BFD1, false);
        int index = 0;
        for (int row = 0; row < rows.length; row++) {
            // The column count is recomputed per row so index keeps stepping through keys in the
            // same order it was filled.
            int count = rows[row].split(" ").length;
            for (int col = 0; col < count; col++) {
                drawKey(keys.get(index++), x + 12 + col * cell, y + 54 + row * pitch, cell - 2, mouseX, mouseY);
            }
        }
        if (target != null && target.supportsMouse()) {
            for (int i = 0; i < 5; i++) {
                drawKey(KeySetting.mouseCode(i), x + 12 + i * cell, y + 54 + 6 * pitch, cell - 2, mouseX, mouseY);
            }
        }
        List<String> names = used.getOrDefault(selected, Collections.<String>emptyList());
        // The footer names the selected key and either lists its users or reports it free.
        Render.text(fit((selected == 0 ? tr("Keine", "None") : KeySetting.name(selected)) + " · "
                + (names.isEmpty() ? tr("frei", "free") : String.join(", ", names)), w - 24), x + 12, y + h - 64, 0xFFF4F6FB, false);
        Render.text(tr("Belegte Tasten haben eine Akzentlinie", "Occupied keys have an accent line"),
                x + 12, y + h - 47, 0xFFB3BFD1, false);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    private void drawKey(int code, int px, int py, int size, int mouseX, int mouseY) {
        // The selected key gets an accent fill; the box height leaves a 2-pixel gap to the next
        // row.
        Theme.box(px, py, size, pitch - 2, 3, selected == code ? Theme.accent() : Theme.card());
        Render.text(shortName(code), px + 3, py + (pitch - 11) / 2, 0xFFF4F6FB, false);
        // Occupied keys get a thin accent bar along their bottom edge.
        if (used.containsKey(code)) {
            Render.rect(px + 2, py + pitch - 4, size - 4, 2, Theme.accent());
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        if (button == 0) {
            int index = 0;
            for (int row = 0; row < rows.length; row++) {
                for (int col = 0; col < rows[row].split(" ").length; col++) {
                    int code = keys.get(index++);
                    // The hit box spans the full cell width but stops 2 pixels short of the next
                    // row, mirroring the drawn boxes.
                    if (mouseX >= x + 12 + col * cell && mouseX < x + 12 + (col + 1) * cell
                            && mouseY >= y + 54 + row * pitch && mouseY < y + 54 + row * pitch + pitch - 2) {
                        selected = code;
                        // index was already advanced past this key, hence the minus one.
                        focus = index - 1;
                        return;
                    }
                }
            }
            if (target != null && target.supportsMouse() && mouseY >= y + 54 + 6 * pitch && mouseY < y + 54 + 7 * pitch - 2
                    && mouseX >= x + 12 && mouseX < x + 12 + 5 * cell) {
                // The column under the cursor picks the mouse button; this branch leaves focus
                // unchanged.
                selected = KeySetting.mouseCode((mouseX - x - 12) / cell);
                return;
            }
        }
        // Clicks that miss every key fall through so the buttons still receive them.
        super.func_73864_a(mouseX, mouseY, button);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) {
            this.field_146297_k.func_147108_a(parent);
            return;
        }
        if (target != null) {
            // Button 2 clears the binding by storing 0; button 1 stores the current selection.
            target.set(button.field_146127_k == 2 ? 0 : selected);
            ClientConfig.save();
            this.field_146297_k.func_147108_a(parent);
            return;
        }
        // The chooser is opened with this screen as its parent, but each entry opens a fresh map
        // whose parent is this screen's parent, so backing out of it skips this map.
        this.field_146297_k.func_147108_a(new ChoiceScreen(this, tr("Belegung wählen", "Choose binding"),
                tr("Funktion zum Ändern auswählen", "Choose the function to edit")) {
            @Override
            protected void collect() {
                for (KeySetting key : KeyMapScreen.this.bindings) {
                    all.add(new ChoiceScreen.Row(Lang.t(key.name), KeySetting.name(key.key()),
                            () -> field_146297_k.func_147108_a(new KeyMapScreen(parent, key))));
                }
            }
        });
    }

    @Override
    protected void func_73869_a(char typedChar, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) {
            this.field_146297_k.func_147108_a(parent);
            return;
        }
        if (key == Keyboard.KEY_RETURN) {
            func_146284_a(this.field_146292_n.get(1));
            return;
        }
        if (key == Keyboard.KEY_DELETE && target != null) {
            // Button 2 exists only when a target is set, which this check ensures before reading
            // it by index.
            func_146284_a(this.field_146292_n.get(2));
            return;
        }
        // Up/down jump by the width of a keyboard row
        int step = key == Keyboard.KEY_LEFT ? -1 : key == Keyboard.KEY_RIGHT ? 1 : key == Keyboard.KEY_UP ? -14 : key == Keyboard.KEY_DOWN ? 14 : 0;
        if (step != 0) {
            // Steps move through the flat list and clamp at both ends; pressing down on ESCAPE at
            // index 0 lands on index 14, the 1 key in the second row.
            focus = Math.max(0, Math.min(keys.size() - 1, focus + step));
            selected = keys.get(focus);
        } else if (target != null && KeySetting.valid(key) && key != 0) {
            selected = key;
            // Pressing a real key selects it directly; keys not drawn on the map leave focus at 0.
            focus = Math.max(0, keys.indexOf(key));
        }
    }

    @Override
    public boolean func_73868_f() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
