/*
 * Two-level menu over the installed packs. The root view lists one row per folder with its pack
 * count, followed by every pack; a folder view lists only that folder's packs. Choosing a pack
 * opens PackActions, which toggles it, moves it to an existing folder or to none, or opens
 * FolderName to enter a new folder name. Folder membership is read and written through PackFolders
 * and activation through TexturePacks.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.TexturePacks;
import de.dranetor.client.module.general.PackFolders;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;

/**
 * Lists the installed resource packs by folder; a pack can be enabled, disabled or assigned to a folder.
 */
public final class PackFoldersScreen extends ChoiceScreen {

    /**
     * null selects the root view; otherwise this is the folder whose packs are listed, also used
     * as the title.
     */
    private final String folder;

    public PackFoldersScreen(GuiScreen parent, String folder) {
        super(parent,
            folder == null ? tr("Texturen-Ordner", "Pack folders") : folder,
            tr("Paket wählen: aktivieren oder einsortieren", "Choose a pack to enable it or assign a folder"));
        this.folder = folder;
    }

    @Override
    protected void collect() {
        List<String> packs = TexturePacks.installed();
        if(this.folder == null) {
            // Each folder's count is a full pass over all packs, matching on
            // PackFolders.folder(pack).
            for(String name : PackFolders.folders(packs)) {
                int count = 0;
                for(String pack : packs) if(name.equals(PackFolders.folder(pack))) count++;
                this.all.add(new Row(tr("Ordner: ", "Folder: ") + name, count + tr(" Pakete", " packs"),
                    () -> this.field_146297_k.func_147108_a(new PackFoldersScreen(this, name))));
            }
        }
        for(String pack : packs) {
            // In a folder view, packs from other folders are skipped; at the root every pack is
            // listed after the folder rows, including packs that are already in a folder.
            if(this.folder != null && !this.folder.equals(PackFolders.folder(pack))) continue;
            this.all.add(new Row(pack,
                (TexturePacks.isActive(pack) ? tr("Aktiv", "Enabled") : tr("Inaktiv", "Disabled"))
                    + " · " + (PackFolders.folder(pack).isEmpty() ? tr("Ohne Ordner", "No folder") : PackFolders.folder(pack)),
                () -> this.field_146297_k.func_147108_a(new PackActions(this, pack))));
        }
    }

    /**
     * Per-pack menu with rows for toggling, a new folder, no folder, and then one row per existing
     * folder. Each assignment returns to the listing screen that opened it.
     */
    private static final class PackActions extends ChoiceScreen {
        private final String pack;

        PackActions(GuiScreen parent, String pack) {
            super(parent, pack, tr("Texturenpaket verwalten", "Manage resource pack"));
            this.pack = pack;
        }

        @Override
        protected void collect() {
            this.all.add(new Row(TexturePacks.isActive(this.pack) ? tr("Deaktivieren", "Disable") : tr("Aktivieren", "Enable"),
                "", () -> {
                    // Reads the current state at click time and stores its inverse.
                    TexturePacks.setActive(this.pack, !TexturePacks.isActive(this.pack));
                    refresh();
                }));
            this.all.add(new Row(tr("Neuer Ordner …", "New folder …"),
                tr("Name eingeben und übernehmen", "Enter a name and apply"),
                () -> this.field_146297_k.func_147108_a(new FolderName(this, this.pack))));
            this.all.add(new Row(tr("Ohne Ordner", "No folder"), "", () -> {
                // The empty string is the no-folder value, which the listing's isEmpty check shows
                // as No folder.
                PackFolders.assign(this.pack, "");
                this.field_146297_k.func_147108_a(this.parent);
            }));
            for(String name : PackFolders.folders(TexturePacks.installed())) this.all.add(new Row(name,
                tr("In diesen Ordner einsortieren", "Assign this folder"), () -> {
                    PackFolders.assign(this.pack, name);
                    this.field_146297_k.func_147108_a(this.parent);
                }));
        }
    }

    /**
     * Name dialog. Apply is re-enabled or disabled every frame depending on whether the trimmed
     * text is empty, and both Enter and the Apply click store the text as typed for the pack.
     * Every exit leads back to the PackActions screen that opened it.
     */
    private static final class FolderName extends GuiScreen {
        private final GuiScreen parent;
        private final String pack;
        private GuiTextField name;

        private int x, y, w;

        FolderName(GuiScreen parent, String pack) {
            this.parent = parent;
            this.pack = pack;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void func_73866_w_() {
            // Width is at most 380 with 12-pixel margins, centred horizontally; 150 is the dialog
            // height, also used when drawing the window.
            this.w = Math.min(380, this.field_146294_l - 24);
            this.x = (this.field_146294_l - this.w) / 2;
            this.y = (this.field_146295_m - 150) / 2;
            this.name = new RoundButton.Field(0, this.field_146289_q, this.x + 18, this.y + 55, this.w - 36, 20);
            this.name.func_146203_f(40);
            // Focused immediately so typing works without a click.
            this.name.func_146195_b(true);
            Keyboard.enableRepeatEvents(true);

            this.field_146292_n.clear();
            this.field_146292_n.add(new RoundButton(0, this.x + 18, this.y + 106, 100, 20, tr("Zurück", "Back")));
            this.field_146292_n.add(new RoundButton(1, this.x + this.w - 128, this.y + 106, 110, 20, tr("Übernehmen", "Apply")));
        }

        @Override
        public void func_73863_a(int mx, int my, float pt) {
            func_146276_q_();
            Theme.window(this.x, this.y, this.w, 150, 10, 245);
            Theme.title(tr("Ordnername", "Folder name"), this.x + 18, this.y + 18, 1);
            this.name.func_146194_f();
            this.field_146292_n.get(1).field_146124_l = !this.name.func_146179_b().trim().isEmpty();
            super.func_73863_a(mx, my, pt);
        }

        @Override
        protected void func_146284_a(GuiButton button) {
            // Button 1 is Apply; Back, with id 0, only returns.
            if(button.field_146127_k == 1 && !this.name.func_146179_b().trim().isEmpty())
                de.dranetor.client.module.general.PackFolders.assign(this.pack, this.name.func_146179_b());
            this.field_146297_k.func_147108_a(this.parent);
        }

        @Override
        protected void func_73869_a(char c, int key) throws IOException {
            if(key == Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(this.parent);
            else if(key == Keyboard.KEY_RETURN && !this.name.func_146179_b().trim().isEmpty())
                func_146284_a(this.field_146292_n.get(1));
            else this.name.func_146201_a(c, key);
        }

        @Override
        protected void func_73864_a(int mx, int my, int b) throws IOException {
            this.name.func_146192_a(mx, my, b);
            super.func_73864_a(mx, my, b);
        }

        @Override
        public void func_146281_b() {
            // Undoes the key repeat enabled in init.
            Keyboard.enableRepeatEvents(false);
        }

        @Override
        public boolean func_73868_f() {
            return false;
        }

        /**
         * Picks between the German and English text through Lang.
         */
        private static String tr(String german, String english) {
            return Lang.tr(german, english);
        }
    }
}
