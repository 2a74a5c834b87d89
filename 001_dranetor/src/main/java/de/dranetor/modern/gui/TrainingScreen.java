/*
 * Shows a paged list of training drills, or of the owner's past results, together with the
 * selected drill's help text and the training module's status. method_25426 builds every widget
 * from the screen size and the fields tab, page and selected. The tab and list buttons change that
 * state and then call method_41843, which lays the screen out again from the new values. The
 * bottom row starts the selected drill, opens the bot options, and either leaves the training
 * world or returns to back, depending on whether training is active.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.training.TrainingRules;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class TrainingScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    /**
     * This drill is marked with "› " in the list and is passed to create. Render reads
     * selected.help(), so it is expected to be non-null.
     */
    private TrainingRules.Drill selected;
    /**
     * This is a zero-based page index. It is clamped on every layout, so arrow clicks can never
     * leave it out of range.
     */
    private int page;
    /**
     * A value of 0 lists the drills and 1 lists the history.
     */
    private int tab;
    /**
     * x, w and rows are computed during layout, and render reuses x and w.
     */
    private int x;
    private int w;
    private int rows;

    public TrainingScreen(AscendClient client, class_437 back, TrainingRules.Drill selected) { super(class_2561.method_43470("Trainingswelt & Bots")); this.client = client; this.back = back; this.selected = selected; }

    private AscendButton button(int x,int y,int width,String text,Runnable action){ return method_37063(new AscendButton(x,y,width,20,class_2561.method_43470(text), b->action.run())); }

    protected void method_25426() {
        // For a 500×400 screen, w is min(660, 476) = 476, x is 12, and rows is (400−160)/25 = 9.
        // rows never drops below 1 on tiny screens.
        w = Math.min(660, field_22789 - 24); x = (field_22789 - w) / 2; rows = Math.max(1, (field_22790 - 160) / 25);
        // Each tab button resets page to 0, so the other list opens at its start.
        button(x + 12, 41, (w - 32) / 3, "Übungen", () -> { tab = 0; page = 0; method_41843(); });
        button(x + 16 + (w - 32) / 3, 41, (w - 32)/3, "Verlauf & Bestwerte", () -> { tab = 1; page = 0; method_41843(); });
        button(x + 20 + 2*(w - 32)/3, 41, (w - 32)/3, "Lernpfad", () -> field_22787.method_1507(new CurriculumScreen(client, this)));
        // Hidden journal page, offered once the straight drill has its top medal
        if(client.training().store.medal(client.training().owner(), TrainingRules.Drill.STRAIGHT) >= 3 && !client.ascy().journal.pageFound(8)) button(x + w - 30, 20, 18, "?", () -> { try { client.ascy().journal.page(8); method_41843(); } catch(IOException ignored) { } });
        // The total is the drill count in tab 0, or the number of history entries in tab 1.
        int total = tab == 0 ? TrainingRules.Drill.values().length : client.training().store.history(client.training().owner()).size();
        // This is a ceiling division. With 20 entries and 9 rows it gives 3 pages. An empty
        // history still yields one page, so the clamp range stays valid.
        int pages = Math.max(1, (total + rows - 1) / rows); page = Math.clamp(page, 0, pages - 1);
        // Row i shows entry page*rows+i at y = 70+25i. Best time and medal are appended only when
        // best > 0. Clicking a history row selects that drill and switches to tab 0 without
        // resetting page, so page is then clamped against the drill count.
        for(int i=0;i<rows && page*rows+i < total;i++){ int at = page*rows+i; int y = 70 + i*25; if(tab == 0){ TrainingRules.Drill drill = TrainingRules.Drill.values()[at]; long best = client.training().store.best(client.training().owner(), drill); int medal = client.training().store.medal(client.training().owner(), drill); String label = (selected == drill ? "› " : "") + drill.title + (best > 0 ? " · " + format(best) + " · " + TrainingRules.medalName(medal) : ""); button(x + 12, y, w - 24, field_22793.method_27523(label, w - 40), () -> { selected = drill; method_41843(); }); } else { TrainingRules.Result result = client.training().store.history(client.training().owner()).get(at); String text = (result.success() ? "Geschafft" : "Versuch") + " · " + TrainingRules.Drill.key(result.drill()).title + " · " + format(result.elapsed()) + " · " + result.hits() + " Treffer"; button(x + 12, y, w - 24, field_22793.method_27523(text, w - 40), () -> { selected = TrainingRules.Drill.key(result.drill()); tab = 0; method_41843(); }); } }
        // Each arrow is disabled at its end of the range, not hidden.
        int bottom = field_22790 - 36; button(x + 12, bottom, 32, "←", () -> { page--; method_41843(); }).field_22763 = page > 0; button(x + 48, bottom, 32, "→", () -> { page++; method_41843(); }).field_22763 = page < pages - 1;
        button(x + 86, bottom, Math.max(60, (w - 210) / 2), client.training().active() ? "Übung starten" : "Trainingswelt", () -> client.training().create(selected)); button(x + 90 + (w - 210) / 2, bottom, Math.max(60, (w - 210) / 2), "Bot-Optionen", () -> field_22787.method_1507(new ModuleSettingsScreen(client, client.training(), this))); button(x + w - 110, bottom, 98, client.training().active() ? "Welt verlassen" : "Zurück", () -> { if(client.training().active()) client.training().leave(); else method_25419(); });
    }
    /**
     * Milliseconds are shown as seconds with two decimals, for example 1500 gives "1.50 s".
     * Locale.ROOT keeps the decimal point fixed.
     */
    private static String format(long ms){ return String.format(Locale.ROOT, "%.2f s", ms / 1000.0); }

    /**
     * Help lines start at height−93 and stop once y passes height−65, so at most three lines are
     * drawn above the status line. super runs last so the buttons are painted over the panel.
     */
    @Override public void method_25394(class_332 graphics,int mouseX,int mouseY,float partialTick){ graphics.method_25294(x,12,x+w,field_22790-12,MenuTheme.bg0); graphics.method_25294(x,12,x+w,14,MenuTheme.acc); graphics.method_51433(field_22793,"Trainingswelt & Bots · 1.21.11",x+12,24,MenuTheme.TEXT,false); List<class_5481> lines=field_22793.method_1728(class_2561.method_43470(selected.help()),w-24); int y=field_22790-93; for(class_5481 line:lines){ if(y>field_22790-65)break; graphics.method_51430(field_22793,line,x+12,y,MenuTheme.DESC,false); y+=11; } graphics.method_51433(field_22793,field_22793.method_27523(client.training().status(),w-24),x+12,field_22790-56,MenuTheme.TEXT,false); super.method_25394(graphics,mouseX,mouseY,partialTick); }
    /**
     * Closing returns to the screen that opened this one.
     */
    @Override public void method_25419(){ field_22787.method_1507(back); }
    public boolean method_25421(){ return false; }
}
