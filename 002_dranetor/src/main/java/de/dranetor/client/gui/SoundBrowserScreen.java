/*
 * Lists each sound from SoundLibrary and tags the one matching the destination setting. Clicking a
 * row opens a nested ChoiceScreen offering a preview at half volume and an apply action, which
 * writes the name into the setting, saves the config and leaves. The extra button clears the
 * setting the same way.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.module.general.SoundLibrary;
import de.dranetor.client.setting.TextSetting;

import net.minecraft.client.gui.GuiScreen;

/** Lists the library's sounds; each one can be previewed and applied to the setting. */
public final class SoundBrowserScreen extends ChoiceScreen {
    private final TextSetting destination;
    public SoundBrowserScreen(GuiScreen parent, TextSetting destination) {
        super(parent, tr("Sound-Browser","Sound browser"), tr("Sound wählen, vorhören und übernehmen","Choose a sound, preview and apply")); this.destination = destination;
    }
    @Override protected void collect() {
        // The "Selected" tag is worked out when the list is collected, by comparing each name with
        // the setting's current value.
        for (String name : SoundLibrary.names()) all.add(new Row(name, name.equals(destination.get()) ? tr("Ausgewählt","Selected") : "", () -> field_146297_k.func_147108_a(new ChoiceScreen(this, name, tr("Lautstärke folgt Minecraft","Volume follows Minecraft")) {
            @Override protected void collect() {
                all.add(new Row(tr("Vorhören","Preview"), "", () -> SoundLibrary.play(name, 0.5f)));
                // Saves right after setting, so the choice is already written when the screen
                // closes.
                all.add(new Row(tr("Für diese Aktion übernehmen","Use for this action"), "", () -> { SoundBrowserScreen.this.destination.set(name); ClientConfig.save(); field_146297_k.func_147108_a(parent); }));
            }
        })));
    }
    @Override protected void extraButtons() { field_146292_n.add(new RoundButton(10, 0, 0, 120, 20, tr("Bisheriger Sound","Existing sound"))); }
    /**
     * Stores an empty string, saves and returns to the parent.
     */
    @Override protected void extraAction(int id) { if (id == 10) { destination.set(""); ClientConfig.save(); field_146297_k.func_147108_a(parent); } }
}
