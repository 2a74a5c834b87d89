/*
 * Lists training stations as travel buttons, either for one category (paged, up to two columns) or
 * as the current island's focus dashboard with extra navigation commands. Each station button's id
 * is FIRST_STATION plus the station's absolute list index, so the handler can look up the target
 * without knowing the page. Layout stores the page size and panel width, which the handler and
 * drawing reuse. In category mode the screen closes itself once the training world is inactive. In
 * either mode it also closes while the world is busy.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.FriendsCompareScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.RoundButton;
import de.dranetor.client.gui.RoundCenterScreen;
import de.dranetor.client.gui.RushShopScreen;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.gui.menu.TrainingScreen;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Station directory of the current island: either a paged category list or the island's focus dashboard. */
final class IslandDirectoryScreen extends GuiScreen {
    /**
     * Station ids start here. Command ids 100 to 106 are checked before any station lookup.
     */
    private static final int FIRST_STATION = 10;
    private static final int ROWS = 5;
    /**
     * Panel height in category mode; the dashboard uses 232.
     */
    private static final int HEIGHT = 201;

    private final TrainingPlatforms.Cat category;
    private final IslandVariant island = TrainingWorld.variant();
    private final GuiScreen parent;
    private final List<TrainingPlatforms.Ex> stations;
    private int page, pageSize, panelWidth;

    /**
     * Category mode has a null parent, so Close and Escape pass null instead of returning to
     * another screen.
     */
    IslandDirectoryScreen(TrainingPlatforms.Cat category) {
        this.category = category;
        stations = TrainingPlatforms.stations(category);
        parent = null;
    }

    /** Dashboard showing the island's focus stations. */
    IslandDirectoryScreen(GuiScreen parent) {
        this.category = null;
        this.stations = island.focusStations();
        this.parent = parent;
    }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }
    private int panelHeight() { return category == null ? 232 : HEIGHT; }

    @Override public void func_73866_w_() {
        // Two columns are used only in category mode and only on screens at least 368 px wide.
        int columns = category == null || field_146294_l < 368 ? 1 : 2;
        panelWidth = Math.min(360, field_146294_l - 12);
        pageSize = columns * ROWS;
        // Keeps the page valid after a resize. For example, 12 stations with pageSize 10 allow
        // pages 0 and 1. An empty list gives (0-1)/10 = 0 under integer division.
        page = Math.min(page, (stations.size() - 1) / pageSize);
        int x = (field_146294_l - panelWidth) / 2, y = (field_146295_m - panelHeight()) / 2;
        // At a panel width of 360, innerWidth is 334, and two columns are each (334-6)/2=164 px
        // wide.
        int innerWidth = panelWidth - 26, buttonWidth = (innerWidth - (columns - 1) * 6) / columns;
        field_146292_n.clear();
        int first = page * pageSize;
        // Buttons fill column by column: i/ROWS picks the column and i%ROWS the row.
        for (int i = 0; i < pageSize && first + i < stations.size(); i++) {
            TrainingPlatforms.Ex station = stations.get(first + i);
            // A star marks stations the island features, followed by the station number. The
            // dashboard shows names only.
            String prefix = category == null ? "" : (island.features(station) ? "★ " : "") + station.number + " · ";
            String label = Render.trim(prefix + Lang.t(station.name), buttonWidth - 12);
            field_146292_n.add(new RoundButton(FIRST_STATION + first + i,
                    x + 13 + (i / ROWS) * (buttonWidth + 6), y + 52 + (i % ROWS) * 23,
                    buttonWidth, 20, label));
        }
        if (category == null) navigation(x, y);
        else pageMenu(x, y, first);
    }

    private void pageMenu(int x, int y, int first) {
        int navWidth = (panelWidth - 38) / 3;
        GuiButton back = new RoundButton(1, x + 13, y + 170, navWidth, 20,
                tr("‹ Zurück", "‹ Previous"));
        GuiButton next = new RoundButton(2, x + 19 + navWidth, y + 170, navWidth, 20,
                tr("Weiter ›", "Next ›"));
        // Previous is enabled only past page 0, and Next only while stations remain beyond this
        // page.
        back.field_146124_l = page > 0;
        next.field_146124_l = first + pageSize < stations.size();
        field_146292_n.add(back);
        field_146292_n.add(next);
        field_146292_n.add(new RoundButton(3, x + 25 + navWidth * 2, y + 170, navWidth, 20,
                tr("Schließen", "Close")));
    }

    private void navigation(int x, int y) {
        int buttonWidth = (panelWidth - 32) / 2;
        int commandWidth = (panelWidth - 38) / 3;
        field_146292_n.add(new RoundButton(4, x + 13, y + 126, commandWidth, 20,
                tr("Alle Trainings", "All training")));
        // Id 106 places Adventures in the command switch alongside ids 100 to 105.
        RoundButton adventure = new RoundButton(106, x + 19 + commandWidth, y + 126, commandWidth, 20,
                tr("Abenteuer", "Adventures"));
        field_146292_n.add(adventure);
        field_146292_n.add(new RoundButton(3, x + 25 + commandWidth * 2, y + 126, commandWidth, 20,
                tr("Zurück", "Back")));
        String[] labels = { tr("Geisterrennen", "Ghost race"), "Shop-Speedrun",
                tr("Freundesrekorde", "Friends’ records"),
                tr("Meine Erfolge", "My achievements"), "Album", tr("Design teilen", "Share design") };
        // Ids 100 to 105, two per row, in rows at y+153, y+176 and y+199.
        for (int i = 0; i < labels.length; i++) field_146292_n.add(new RoundButton(100 + i,
                x + 13 + (i % 2) * (buttonWidth + 6), y + 153 + (i / 2) * 23, buttonWidth, 20, labels[i]));
    }

    @Override protected void func_146284_a(GuiButton button) {
        if (!button.field_146124_l) return;
        if (button.field_146127_k == 3) field_146297_k.func_147108_a(parent);
        else if (button.field_146127_k == 4) field_146297_k.func_147108_a(
                parent instanceof TrainingScreen ? parent : new TrainingScreen(this));
        else if (button.field_146127_k == 1 || button.field_146127_k == 2) {
            // After a page change the layout is rebuilt, and the clamp in func_73866_w_ keeps the
            // page in range.
            page += button.field_146127_k == 1 ? -1 : 1; func_73866_w_();
        } else if (button.field_146127_k >= FIRST_STATION) {
            if (button.field_146127_k >= 100) {
                switch (button.field_146127_k) {
                    case 100: TrainingHub.startGhostRace(); break;
                    case 101: field_146297_k.func_147108_a(new RushShopScreen(this, true)); break;
                    case 102: field_146297_k.func_147108_a(new FriendsCompareScreen(this, true)); break;
                    case 103: Career.open(this); break;
                    case 104: field_146297_k.func_147108_a(RoundCenterScreen.album(this)); break;
                    case 105: field_146297_k.func_147108_a(ModMenu.forModuleSection("profiles", "secShare", this)); break;
                    case 106: IslandAdventures.open(this); break;
                    default: break;
                }
                return;
            }
            // The button id is mapped back to the station's list index.
            TrainingPlatforms.Ex target = stations.get(button.field_146127_k - FIRST_STATION);
            // With the world active the player travels directly. Otherwise only the dashboard
            // opens the world, with travel queued as a callback, and only if the world is not
            // busy. A category click with no world does nothing.
            if (TrainingWorld.active()) TrainingPlatforms.travelToStation(target);
            else if (category == null && !TrainingWorld.busy())
                TrainingWorld.open(() -> TrainingPlatforms.travelToStation(target));
        }
    }

    /**
     * && binds before ||, so the screen closes when it is a category list with no active world, or
     * whenever the world is busy.
     */
    @Override public void func_73876_c() { if (category != null && !TrainingWorld.active() || TrainingWorld.busy()) field_146297_k.func_147108_a(null); }

    @Override protected void func_73869_a(char typed, int key) throws IOException {
        // Escape returns to the parent, which in category mode is null.
        if (key == 1) field_146297_k.func_147108_a(parent); else super.func_73869_a(typed, key);
    }

    @Override public boolean func_73868_f() { return false; }

    @Override public void func_73863_a(int mx, int my, float pt) {
        // The panel position is recomputed the same way as in layout, since it is not stored.
        int x = (field_146294_l - panelWidth) / 2, y = (field_146295_m - panelHeight()) / 2;
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, panelWidth, panelHeight(), 12, 245);
        Theme.title(category == null ? island.focusTitle() : category.title(), x + 13, y + 12, 1.25F);
        String info = category == null
                ? island.title() + " · " + tr("3 Einstiegsübungen", "3 featured drills")
                : tr("★ Inselfokus · Station wählen", "★ Island focus · Choose a station");
        Render.text(Render.trim(info, panelWidth - 26), x + 13, y + 33, 0xFFB3BFD1, false);
        super.func_73863_a(mx, my, pt);
    }
}
