/*
 * Shows a bingo panel with three tabs: the current weekly card (tab 0), earlier cards paged with
 * Older/Newer (tab 1), and a grid of twelve stickers (tab 2). func_73866_w_ computes the centred
 * panel bounds px/py/pw/ph and rebuilds the buttons, and it runs again on every tab switch.
 * func_73863_a reads those bounds each frame and draws either stickers() or the card from
 * selected() through board(). selected() keeps historyIndex in range and sets the enabled state of
 * the paging buttons. board() feeds each card through trackStamps() so that newly completed fields
 * pulse for a short time.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.module.general.BingoLedger;
import de.dranetor.client.module.general.BingoProgress;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public final class BingoScreen extends GuiScreen {
   private static final String[] STAMP_ICONS = {"star", "heart", "bolt", "shield", "sun", "target", "world", "palette", "cloud", "chat", "cube", "clock"};
   private static final String[] STAMP_DE = {"Stern", "Herz", "Blitz", "Schild", "Sonne", "Ziel", "Welt", "Farben", "Wolke", "Chat", "Würfel", "Uhr"};
   private static final String[] STAMP_EN = {"Star", "Heart", "Bolt", "Shield", "Sun", "Target", "World", "Colors", "Cloud", "Chat", "Cube", "Clock"};
   private final GuiScreen parent;
   /**
    * Time in milliseconds at which each of the nine fields was seen to become completed, indexed
    * like the mask bits; 0 means no pulse.
    */
   private final long[] stampedAt = new long[9];
   private int tab;
   private int historyIndex;
   private int px;
   private int py;
   private int pw;
   private int ph;
   /**
    * Last card passed to trackStamps, compared by reference, so a different Card instance counts
    * as a new card even for the same week.
    */
   private BingoLedger.Card observed;
   /**
    * Completion mask of the observed card at the previous frame, used to find bits that were newly
    * set.
    */
   private int observedMask;
   private GuiButton older;
   private GuiButton newer;

   public BingoScreen(GuiScreen parent) {
      this(parent, false);
   }

   public BingoScreen(GuiScreen parent, boolean stickers) {
      this.parent = parent;
      // Opening with stickers = true starts directly on the sticker tab.
      this.tab = stickers ? 2 : 0;
   }

   public boolean func_73868_f() {
      return false;
   }

   public void func_73866_w_() {
      // The panel is capped at 620×370 and keeps a margin of at least 8 px on the sides and 6 px
      // on the top and bottom, then is centred.
      this.pw = Math.min(this.field_146294_l - 16, 620);
      this.ph = Math.min(this.field_146295_m - 12, 370);
      this.px = (this.field_146294_l - this.pw) / 2;
      this.py = (this.field_146295_m - this.ph) / 2;
      this.field_146292_n.clear();
      int footer = this.py + this.ph - 28;
      this.field_146292_n.add(new RoundButton(0, this.px + this.pw - 76, footer, 66, 20, Lang.tr("Zurück", "Back")));
      this.field_146292_n.add(new RoundButton(1, this.px + 10, footer, 64, 20, Lang.tr("Karte", "Card")));
      this.field_146292_n.add(new RoundButton(2, this.px + 78, footer, 66, 20, Lang.tr("Verlauf", "History")));
      this.field_146292_n.add(new RoundButton(3, this.px + 148, footer, 70, 20, Lang.tr("Sticker", "Stickers")));
      // the tab button of the current tab is disabled
      this.field_146292_n.get(this.tab + 1).field_146124_l = false;
      // The paging buttons are created on every layout so selected() can always set their enabled
      // state, but they only join the button list on the history tab.
      this.older = new RoundButton(4, this.px + this.pw - 119, this.py + 12, 53, 20, Lang.tr("Älter", "Older"));
      this.newer = new RoundButton(5, this.px + this.pw - 62, this.py + 12, 52, 20, Lang.tr("Neuer", "Newer"));
      if (this.tab == 1) {
         this.field_146292_n.add(this.older);
         this.field_146292_n.add(this.newer);
      }
   }

   protected void func_146284_a(GuiButton button) {
      if (button.field_146127_k == 0) {
         this.field_146297_k.func_147108_a(this.parent);
      } else if (button.field_146127_k <= 3) {
         // Button ids 1–3 map to tabs 0–2; rebuilding the layout moves the disabled marker and
         // adds or drops the paging buttons.
         this.tab = button.field_146127_k - 1;
         this.func_73866_w_();
      } else if (button.field_146127_k == 4) {
         // Older moves further back and has no upper bound here; selected() clamps it to the last
         // history entry on the next frame.
         this.historyIndex++;
      } else if (button.field_146127_k == 5) {
         // Newer can reach 0 here, but selected() raises it to 1, because entry 0 is never shown
         // in the history tab.
         this.historyIndex = Math.max(0, this.historyIndex - 1);
      }

   }

   protected void func_73869_a(char c, int key) throws IOException {
      if (key == 1) {
         this.field_146297_k.func_147108_a(this.parent);
      } else {
         super.func_73869_a(c, key);
      }

   }

   private BingoLedger.Card selected() {
      if (this.tab == 0) {
         return BingoProgress.card();
      } else {
         // index 0 is the current week, so the history starts at 1
         List<BingoLedger.Card> history = BingoProgress.history();
         int last = history.size() - 1;
         // Example: a history of 4 entries gives last = 3, so the index is clamped to 1..3 and
         // Older stays enabled below 3. An empty history gives last = -1 and the index 1, which
         // disables both buttons and returns null.
         this.historyIndex = Math.max(1, Math.min(this.historyIndex, last));
         this.older.field_146124_l = this.historyIndex < last;
         this.newer.field_146124_l = this.historyIndex > 1;
         return last < 1 ? null : (BingoLedger.Card)history.get(this.historyIndex);
      }
   }

   // remembers when each field became completed so it can pulse briefly
   private void trackStamps(BingoLedger.Card card, long now) {
      if (card != this.observed) {
         this.observed = card;
         // When a new card appears, the current-week tab starts from an empty mask so every
         // completed field pulses once, while the history tab starts from the full mask so nothing
         // pulses.
         this.observedMask = this.tab == 0 ? 0 : card.mask();
         Arrays.fill(this.stampedAt, 0L);
      }

      // Only bits set now and not in the previous mask count; e.g. previous 0b000000101 and now
      // 0b000100101 gives added = 0b000100000, stamping field 5.
      int added = card.mask() & ~this.observedMask;

      for(int i = 0; i < 9; ++i) {
         if ((added & 1 << i) != 0) {
            this.stampedAt[i] = now;
         }
      }

      this.observedMask = card.mask();
   }

   private void board(BingoLedger.Card card) {
      String summary = card.week + "  ·  " + card.completed() + "/9  ·  " + card.lines() + (card.lines() == 1 ? Lang.tr(" Reihe", " line") : Lang.tr(" Reihen", " lines"));
      if (card.gold()) {
         summary = summary + "  ·  " + Lang.tr("Gold", "Gold");
      }

      Render.text(summary, this.px + 12, this.py + 36, -4997167, false);
      long now = System.currentTimeMillis();
      this.trackStamps(card, now);
      // Three columns with 12 px margins on both sides and two 6 px gaps take 36 px in total; e.g.
      // pw = 620 gives cells 194 px wide.
      int w = (this.pw - 36) / 3;
      int h = (this.ph - 97) / 3;

      for(int i = 0; i < 9; ++i) {
         int x = this.px + 12 + i % 3 * (w + 6);
         int y = this.py + 53 + i / 3 * (h + 6);
         boolean done = (card.mask() & 1 << i) != 0;
         // The pulse falls linearly from 1 to 0 over 420 ms after the stamp; a stamp of 0 gives a
         // huge elapsed time, so the pulse stays 0.
         float pulse = Design.animations() ? Math.max(0.0F, 1.0F - (float)(now - this.stampedAt[i]) / 420.0F) : 0.0F;
         // A completed field blends in the accent at 18%, rising to 50% at full pulse.
         int color = done ? Render.mix(Theme.card(), Theme.accent(), 0.18F + 0.32F * pulse) : Theme.card();
         Theme.box(x, y, w, h, 6.0F, color);
         if (done) {
            int stamp = x + w - 17;
            Theme.box((float)stamp, (float)(y + 3), 13.0F, 11.0F, 4.0F, Render.mix(Theme.card(), -11870592, 0.3F + 0.3F * pulse));
            Render.line((float)(stamp + 3), (float)(y + 8), (float)(stamp + 6), (float)(y + 11), 1.5F, -11870592);
            Render.line((float)(stamp + 6), (float)(y + 11), (float)(stamp + 10), (float)(y + 6), 1.5F, -11870592);
         }

         Render.text(i == 4 ? Lang.tr("Mitte", "Center") : String.valueOf(i + 1), x + 6, y + 4, -4997167, false);
         BingoLedger.Task task = card.task(i);
         List<String> lines = Render.font().func_78271_c(Lang.tr(task.de, task.en), w - 12);
         // Task text uses 9 px lines starting 15 px below the cell top; e.g. ph = 370 gives h = 91
         // and 8 visible lines, with at least one.
         int maxLines = Math.max(1, (h - 15) / 9);

         for(int l = 0; l < lines.size() && l < maxLines; ++l) {
            String line = (String)lines.get(l);
            // If the text has more lines than fit, the last visible line gets an ellipsis and is
            // trimmed back to the cell width.
            if (l == maxLines - 1 && lines.size() > maxLines) {
               line = Render.trim(line + " …", w - 12);
            }

            Render.text(line, x + 6, y + 15 + l * 9, -723205, false);
         }
      }

   }

   private void stickers() {
      int unlocked = BingoProgress.stickers();
      int gold = BingoProgress.goldenStickers();
      if (gold > 0) {
         Icons.draw("star", (float)(this.px + this.pw - 29), (float)(this.py + 31), 16.0F, -868018);
      }

      String goldText = gold == 1 ? Lang.tr(" goldener Wochensticker", " golden weekly sticker") : Lang.tr(" goldene Wochensticker", " golden weekly stickers");
      Render.text(unlocked + "/12  ·  " + gold + goldText, this.px + 12, this.py + 36, -4997167, false);
      // Six columns with 24 px of outer margin and five 4 px gaps take 44 px in total; the two
      // rows are at most 70 px tall.
      int w = (this.pw - 44) / 6;
      int h = Math.min(70, (this.ph - 107) / 2);

      for(int i = 0; i < STAMP_ICONS.length; ++i) {
         int x = this.px + 12 + i % 6 * (w + 4);
         int y = this.py + 56 + i / 6 * (h + 6);
         Theme.box(x, y, w, h, 6.0F, Theme.card());
         // The first `unlocked` slots by index show their icon in the accent colour, and the rest
         // show a lock.
         int tint = i < unlocked ? Theme.accent() : -4997167;
         Icons.draw(i < unlocked ? STAMP_ICONS[i] : "lock", (float)x + (float)(w - 20) / 2.0F, (float)(y + 8), 20.0F, tint);
         // The label is trimmed to the slot width minus 4 and then centred using its measured
         // width.
         String label = Render.trim(Lang.tr(STAMP_DE[i], STAMP_EN[i]), w - 4);
         Render.text(label, (float)x + (float)(w - Render.width(label)) / 2.0F, (float)(y + h - 13), tint, false);
      }

   }

   public void func_73863_a(int mx, int my, float pt) {
      Theme.backdrop(this.field_146294_l, this.field_146295_m, -1442511091);
      Theme.window(this.px, this.py, this.pw, this.ph, 12.0F, 245);
      Theme.title(this.tab == 2 ? Lang.tr("Ascys Sticker", "Ascy’s stickers") : Lang.tr("Bedwars-Bingo", "Bedwars Bingo"), this.px + 12, this.py + 13, 1.3F);
      if (this.tab == 2) {
         this.stickers();
      } else {
         BingoLedger.Card card = this.selected();
         if (card != null) {
            this.board(card);
         } else {
            Render.text(this.tab == 1 ? Lang.tr("Noch keine früheren Karten.", "No earlier cards yet.") : Lang.tr("Die Wochenkarte ist gerade nicht verfügbar.", "The weekly card is unavailable."), this.px + 12, this.py + 56, -4997167, false);
         }
      }

      super.func_73863_a(mx, my, pt);
   }
}
