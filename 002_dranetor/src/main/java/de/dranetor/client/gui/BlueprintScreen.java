/*
 * Lists the blueprint files from BuildBlueprints as a page of buttons, loads the clicked one, and
 * forwards placement, rotation, layer and direction buttons to BuildBlueprints.adjust.
 * func_73866_w_ re-reads the file list, computes the panel and page size, and rebuilds every
 * button. Every handled click except Back runs that layout again, so the position and layer labels
 * and the paging state stay current. func_73863_a draws a status line and a page of the material
 * list to the right of the file column. Load errors appear only through the status text.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.BlueprintData;
import de.dranetor.client.module.general.BuildBlueprints;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public final class BlueprintScreen extends GuiScreen {
   private final GuiScreen parent;
   /**
    * Snapshot taken at each layout; click handling indexes into this same list, so button ids stay
    * aligned with it until the next layout.
    */
   private List<File> files;
   private int page;
   private int materialPage;
   private int x;
   private int y;
   private int w;
   private int h;
   private int rows;
   /**
    * Message shown under the title; when empty, a default description is shown instead.
    */
   private String status = "";

   public BlueprintScreen(GuiScreen parent) {
      this.parent = parent;
   }

   public void func_73866_w_() {
      this.files = BuildBlueprints.files();
      this.w = Math.min(760, this.field_146294_l - 24);
      this.h = Math.min(390, this.field_146295_m - 24);
      this.x = (this.field_146294_l - this.w) / 2;
      this.y = (this.field_146295_m - this.h) / 2;
      // Rows are 25 px apart after 118 px of header and footer; e.g. h = 390 gives 10 files per
      // page, with at least one.
      this.rows = Math.max(1, (this.h - 118) / 25);
      // Clamps the page after the list shrinks; e.g. 23 files and 10 rows allow pages 0–2. An
      // empty list gives (0 - 1) / rows = 0 under integer division, so page 0.
      this.page = Math.min(this.page, Math.max(0, (this.files.size() - 1) / this.rows));
      this.field_146292_n.clear();
      int left = this.x + 12;
      int bw = Math.min(220, this.w / 3);

      // one button per blueprint file on the current page, ids from 100
      for(int i = 0; i < this.rows && this.page * this.rows + i < this.files.size(); ++i) {
         File file = (File)this.files.get(this.page * this.rows + i);
         String name;
         try {
            name = BlueprintData.read(file).name;
         } catch (IOException invalid) {
            name = Lang.tr("Ungültige Vorlage", "Invalid blueprint");
         }

         this.field_146292_n.add(new RoundButton(100 + i, left, this.y + 48 + i * 25, bw, 20, name));
      }

      this.field_146292_n.add(new RoundButton(10, left, this.y + this.h - 57, bw / 2 - 3, 20, "‹"));
      this.field_146292_n.add(new RoundButton(11, left + bw / 2 + 3, this.y + this.h - 57, bw / 2 - 3, 20, "›"));
      // The controls column starts 14 px to the right of the file column and fills the remaining
      // width.
      int bx = left + bw + 14;
      int wide = this.w - bw - 38;
      int cy = this.y + 48;
      this.field_146292_n.add(new RoundButton(1, bx, cy, wide, 20, Lang.tr("Hier platzieren", "Place here") + " · " + BuildBlueprints.position()));
      cy += 25;
      this.field_146292_n.add(new RoundButton(2, bx, cy, wide / 2 - 3, 20, Lang.tr("90° drehen", "Rotate 90°")));
      // A negative layer is labelled as all layers; otherwise the layer is shown counting from 1.
      this.field_146292_n.add(new RoundButton(3, bx + wide / 2 + 3, cy, wide / 2 - 3, 20, Lang.tr("Schicht: ", "Layer: ") + (BuildBlueprints.layer() < 0 ? Lang.tr("alle", "all") : BuildBlueprints.layer() + 1)));
      cy += 25;
      String[] directions = new String[]{"X+", "X−", "Y+", "Y−", "Z+", "Z−"};

      for(int i = 0; i < 6; ++i) {
         // Ids 4–9 fall through to BuildBlueprints.adjust together with ids 1–3.
         this.field_146292_n.add(new RoundButton(4 + i, bx + i * wide / 6, cy, wide / 6 - 3, 20, directions[i]));
      }

      this.field_146292_n.add(new RoundButton(12, bx, this.y + this.h - 57, wide / 2 - 3, 20, Lang.tr("Materialien ‹", "Materials ‹")));
      this.field_146292_n.add(new RoundButton(13, bx + wide / 2 + 3, this.y + this.h - 57, wide / 2 - 3, 20, Lang.tr("Materialien ›", "Materials ›")));
      this.field_146292_n.add(new RoundButton(0, this.x + 12, this.y + this.h - 30, this.w - 24, 20, Lang.tr("Zurück", "Back")));
      Iterator buttons = this.field_146292_n.iterator();

      // The paging buttons are enabled only when a previous page exists, or when files remain past
      // the current page.
      while(buttons.hasNext()) {
         GuiButton b = (GuiButton)buttons.next();
         if (b.field_146127_k == 10) {
            b.field_146124_l = this.page > 0;
         } else if (b.field_146127_k == 11) {
            b.field_146124_l = (this.page + 1) * this.rows < this.files.size();
         }
      }

   }

   protected void func_146284_a(GuiButton button) {
      // Disabled buttons are ignored, so the page cannot move below 0 or past the last page.
      if (button.field_146124_l) {
         if (button.field_146127_k == 0) {
            this.field_146297_k.func_147108_a(this.parent);
         } else {
            try {
               if (button.field_146127_k >= 100) {
                  // Button id 100 + i maps to file index page * rows + i, the same formula used to
                  // build it.
                  BuildBlueprints.load((File)this.files.get(this.page * this.rows + button.field_146127_k - 100));
                  this.materialPage = 0;
                  this.status = Lang.tr("Geladen. Bauvorlagen-Modul für das Hologramm einschalten.", "Loaded. Enable the Blueprints module for the hologram.");
               } else if (button.field_146127_k == 10) {
                  --this.page;
               } else if (button.field_146127_k == 11) {
                  ++this.page;
               } else if (button.field_146127_k == 12) {
                  this.materialPage = Math.max(0, this.materialPage - 1);
               } else if (button.field_146127_k == 13) {
                  // The material page has no upper bound here; func_73863_a clamps it to the last
                  // page before drawing.
                  ++this.materialPage;
               } else {
                  BuildBlueprints.adjust(button.field_146127_k);
               }
            } catch (IOException error) {
               this.status = Lang.tr("Vorlage konnte nicht geladen werden.", "Could not load blueprint.");
            }

            // Rebuilds after each action so the button labels reflect the new BuildBlueprints
            // state and a new page shows its files.
            this.func_73866_w_();
         }
      }

   }

   public void func_73863_a(int mx, int my, float pt) {
      Theme.backdrop(this.field_146294_l, this.field_146295_m, -1442511091);
      Theme.window(this.x, this.y, this.w, this.h, 12.0F, 245);
      Theme.title(Lang.tr("Bauvorlagen", "Build blueprints"), this.x + 12, this.y + 12, 1.3F);
      Render.text(this.field_146289_q.func_78269_a(this.status.isEmpty() ? Lang.tr("Lokale Vorlagen · fehlende Blöcke und Materialbedarf", "Local blueprints · missing blocks and materials") : this.status, this.w - 24), this.x + 12, this.y + 32, -4997167, false);
      // Matches the controls column start from the layout: x + 12 + bw + 14.
      int bx = this.x + 26 + Math.min(220, this.w / 3);
      // Material lines are 12 px apart below the controls; e.g. h = 390 gives 15 lines per page,
      // so 40 materials span pages 0–2.
      int max = Math.max(1, (this.h - 200) / 12);
      List<String> materials = BuildBlueprints.materials();
      this.materialPage = Math.min(this.materialPage, Math.max(0, (materials.size() - 1) / max));

      for(int i = 0; i < max && this.materialPage * max + i < materials.size(); ++i) {
         Render.text(this.field_146289_q.func_78269_a((String)materials.get(this.materialPage * max + i), this.x + this.w - bx - 12), bx, this.y + 129 + i * 12, -723205, false);
      }

      super.func_73863_a(mx, my, pt);
   }

   protected void func_73869_a(char c, int key) throws IOException {
      if (key == 1) {
         this.field_146297_k.func_147108_a(this.parent);
      } else {
         super.func_73869_a(c, key);
      }

   }

   public boolean func_73868_f() {
      return false;
   }
}
