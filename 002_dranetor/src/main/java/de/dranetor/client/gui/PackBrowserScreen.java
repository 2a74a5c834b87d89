/*
 * Resource-pack browser screen. Picking a source chip either starts a background search that fills
 * the result list or shows the installed packs. Every draw() call rebuilds all clickable widgets
 * from the current state. Searches and downloads run on daemon threads and are gated by the shared
 * busy flag; they publish the results, status text and page offset through fields that the render
 * code reads on the next frame. Icons are fetched once per URL into static maps that all instances
 * share, and after any install change the installed list is reloaded from TexturePacks.
 */
package de.dranetor.client.gui;

import de.dranetor.client.gui.menu.ThemeKit;
import de.dranetor.client.module.TexturePacks;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Browses Modrinth and CurseForge for resource packs, downloads them and manages the installed ones.
 */
public final class PackBrowserScreen extends CustomMenus.Base {

    /**
     * Texture handles keyed by icon URL and shared by every instance of the screen. An entry
     * appears only after the texture has been registered in the callback that loadIcon schedules.
     */
    private static final Map<String, ResourceLocation> ICONS = new HashMap<>();
    /**
     * URLs whose fetch has already started. When add() returns false, a second fetch of the same
     * URL is skipped; a URL whose fetch failed stays here, so it is not fetched again.
     */
    private static final Set<String> LOADING = new HashSet<>();

    private final GuiScreen parent;
    private GuiTextField search, link;

    /**
     * Holds one of Modrinth, CurseForge or Installiert. The German key serves as the mode marker
     * in every comparison below, and only its on-screen label is translated.
     */
    private String source = "Modrinth";
    /** Written from the network thread. */
    private volatile List<TexturePacks.Pack> results = new ArrayList<>();
    /**
     * Bottom status line. Errors are prefixed with §h and successes with §g, in both the
     * main-thread and worker-thread paths.
     */
    private volatile String status = "";
    /**
     * Set while a search or download thread runs. search() and run() return at once while it is
     * set, and each worker clears it in its finally block.
     */
    private volatile boolean busy;
    /**
     * offset is the index of the first result on the current page and is stepped by 10 in the
     * pager. scroll is the list's pixel offset, clamped once per frame in draw().
     */
    private int offset, scroll;

    /** Packs (source + id) downloaded while this screen is open. */
    private final Set<String> loaded = new HashSet<>();
    /**
     * Pack file names, reloaded after each install, delete and source switch.
     */
    private List<String> installed = new ArrayList<>();

    public PackBrowserScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /**
     * Panel width is the screen width minus 10 pixels on each side, capped at 440; for example, a
     * 300-wide screen gives 280.
     */
    private int pw() {
        return Math.min(field_146294_l - 20, 440);
    }

    /**
     * Left edge that centres the panel; for example, width 1000 gives pw 440 and x 280.
     */
    private int px() {
        return (field_146294_l - pw()) / 2;
    }

    /**
     * Rebuilds the two fields relative to the panel and reloads the installed list. The first
     * search runs only when there are no results yet and the source is not the installed view, so
     * returning to the same instance keeps its current page.
     */
    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        int px = px(), pw = pw();

        search = new RoundButton.Field(0, field_146289_q, px + pw - 170, 32, 110, 16);
        search.func_146203_f(60);

        // Link field along the bottom edge, leaving 190 pixels for the two buttons to its right;
        // the 400-character limit fits long URLs.
        link = new RoundButton.Field(1, field_146289_q, px + 10, field_146295_m - 50, pw - 190, 16);
        link.func_146203_f(400);

        installed = TexturePacks.installed();
        if(results.isEmpty() && !"Installiert".equals(this.source)) search(0);
    }

    /**
     * Turns key repeat off again, undoing enableRepeatEvents(true) from init.
     */
    @Override
    public void func_146281_b() {
        super.func_146281_b();
        Keyboard.enableRepeatEvents(false);
    }

    /**
     * Query and source are read on the calling thread before the worker starts, so the worker uses
     * the values from the moment of the click even if the user switches source afterwards.
     */
    private void search(int off) {
        // A request made while another job runs is dropped, not queued.
        if(this.busy) return;
        this.busy = true;
        this.status = tr("Suche bei ", "Searching ") + this.source + " …";
        String q = this.search == null ? "" : this.search.func_146179_b().trim();
        String src = this.source;

        // Any exception, such as a network failure, empties the list and puts the message into the
        // status line; busy is cleared in every case.
        Thread t = new Thread(() -> {
            try {
                List<TexturePacks.Pack> r = "CurseForge".equals(src)
                    ? TexturePacks.searchCurseForge(q, off) : TexturePacks.searchModrinth(q, off);
                // The list is replaced as a whole reference, never filled in place.
                this.results = r;
                this.offset = off;
                this.scroll = 0;
                this.status = r.isEmpty() ? tr("Nichts gefunden.", "Nothing found.") : "";
                // Icons load one after another on this same worker, so busy stays set, and further
                // searches or downloads are refused, until every icon fetch has finished.
                for(TexturePacks.Pack p : r) loadIcon(p.iconUrl);
            } catch(Exception e) {
                this.results = new ArrayList<>();
                this.status = "§h" + tr("Fehler: ", "Error: ") + e.getMessage();
            } finally {
                this.busy = false;
            }
        }, "bwclient-packs");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Fetches and decodes the image on the calling thread, then schedules texture registration
     * with the client. Until the scheduled callback runs, draw() shows the letter placeholder. A
     * decode that returns null or a failed fetch leaves no entry.
     */
    private void loadIcon(String url) {
        if(url == null || ICONS.containsKey(url) || !LOADING.add(url)) return;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(TexturePacks.fetch(url)));
            if(img != null) this.field_146297_k.func_152343_a(() -> ICONS.put(url,
                this.field_146297_k.func_110434_K().func_110578_a("bwpack", new DynamicTexture(img))));
        } catch(Exception ignored) {}
    }

    /**
     * Runs a Task in the background. A non-null pack name is activated and the installed list is
     * reloaded inside a callback scheduled with the client; a null name leaves whatever status the
     * task set, or else the start message.
     */
    private void run(String what, Task t) {
        if(this.busy) return;
        this.busy = true;
        this.status = what;

        Thread th = new Thread(() -> {
            try {
                String name = t.run();
                this.field_146297_k.func_152344_a(() -> {
                    if(name != null) {
                        TexturePacks.setActive(name, true);
                        this.installed = TexturePacks.installed();
                        this.status = "§g" + tr("Geladen und aktiviert: ", "Downloaded and activated: ") + name;
                    }
                });
            } catch(Exception e) {
                this.status = "§h" + tr("Fehler: ", "Error: ") + e.getMessage();
            } finally {
                this.busy = false;
            }
        }, "bwclient-pack-dl");
        th.setDaemon(true);
        th.start();
    }

    /**
     * If TexturePacks.download returns null, the pack's website opens in the system browser and
     * nothing is activated. Otherwise the source+id key is recorded so that the row shows Active
     * instead of Get.
     */
    private void download(TexturePacks.Pack p) {
        run(tr("Lade ", "Downloading ") + p.title + " …", () -> {
            String name = TexturePacks.download(p);
            if(name == null) {
                Desktop.getDesktop().browse(new URI(p.website));
                this.status = tr("Nur auf der Webseite erhältlich – im Browser geöffnet.",
                    "Only available on the website – opened in browser.");
                return null;
            }
            this.loaded.add(p.source + p.id);
            return name;
        });
    }

    //Widget helpers

    private void chip(String label, float x, float y, boolean on, Runnable action) {
        float w = Render.width(label) + 14, h = 16;
        boolean hov = this.mouseX >= x && this.mouseX < x + w && this.mouseY >= y && this.mouseY < y + h;
        Render.rounded(x, y, w, h, 8, on ? Theme.accent() : (hov ? 0xF0233450 : 0xE0142338));
        Render.text(label, x + 7, y + 4, on || hov ? 0xFFFFFFFF : 0xFFC9D2E0, true);
        this.buttons.add(new Object[] { x, y, w, h, action });
    }

    /**
     * Returns the button width so the caller can place the next button, as the link row does.
     */
    private float small(String label, float x, float y, boolean primary, Runnable action) {
        float w = Render.width(label) + 14;
        button(label, x, y, w, 16, primary, action);
        return w;
    }

    //Draw

    @Override
    void draw() {
        // Widgets register their actions while being drawn, so anything skipped here, such as rows
        // scrolled out of view, gets no hit box this frame.
        background(this.field_146297_k.field_71441_e != null);

        int px = px(), pw = pw();
        if(ThemeKit.on()) {
            ThemeKit.frame(px, 6, pw, this.field_146295_m - 12, 0);
        } else {
            Render.glass(px, 6, pw, this.field_146295_m - 12, 8, Theme.bg());
        }

        Render.text("§l" + tr("Texturenpakete", "Resource packs"), px + 10, 14, 0xFFFFFFFF, true);
        String hint = tr("nur für 1.8.9", "1.8.9 only");
        // The hint is placed after the title using the same bold-prefixed width, so the two texts
        // do not overlap.
        Render.text("§7" + hint, px + 12 + Render.width("§l" + tr("Texturenpakete", "Resource packs")), 14, 0xFFFFFFFF, true);

        //Source chips
        float cx = px + 10;
        // Switching source clears the results and reloads the installed list. For the two remote
        // sources it starts a fresh first-page search, which is dropped if a job is still busy.
        for(String s : new String[] { "Modrinth", "CurseForge", "Installiert" }) {
            String label = s.equals("Installiert") ? tr("Installiert", "Installed") + " (" + this.installed.size() + ")" : s;
            chip(label, cx, 32, s.equals(this.source), () -> {
                this.source = s;
                this.results = new ArrayList<>();
                this.installed = TexturePacks.installed();
                if(!"Installiert".equals(s)) search(0);
            });
            // Advance by the label width plus 18: 14 pixels of chip padding and a 4-pixel gap.
            cx += Render.width(label) + 18;
        }

        boolean inst = "Installiert".equals(this.source);
        if(inst) small(tr("Updates", "Updates"), px + pw - 128, 32, true,
            () -> this.field_146297_k.func_147108_a(new PackUpdatesScreen(this)));
        if(inst) small(tr("Ordner", "Folders"), px + pw - 66, 32, true,
            () -> this.field_146297_k.func_147108_a(new PackFoldersScreen(this, null)));
        if(!inst) {
            this.search.func_146194_f();
            // The grey placeholder shows only while the field is empty and not focused.
            if(this.search.func_146179_b().isEmpty() && !this.search.func_146206_l())
                Render.text("§8" + tr("Suchen (z.B. pvp)", "Search (e.g. pvp)"), this.search.field_146209_f + 4, this.search.field_146210_g + 4, 0xFFFFFFFF, false);
            small(tr("Suchen", "Search"), px + pw - 54, 32, true, () -> search(0));
        }

        //Results / installed packs
        int top = 56, bottom = this.field_146295_m - 62;
        // List band runs from y 56 down to 62 pixels above the bottom; each row is 28 pixels high,
        // of which 4 are left as a gap.
        int rowH = 28;
        Render.pushScissor(px, top, pw, bottom - top);
        int y = top - this.scroll;

        if(inst) {
            for(String n : this.installed) {
                // Only rows that overlap the band are drawn, but y advances for every row so that
                // the scroll offset maps onto the whole content.
                if(y + rowH > top && y < bottom) {
                    boolean on = TexturePacks.isActive(n);
                    Render.rounded(px + 8, y, pw - 16, rowH - 4, 5, on ? 0xF0182B45 : 0xE0142338);
                    // A trailing .zip is stripped case-insensitively, for display only.
                    Render.text((on ? "§a● §f" : "§8● §7") + Render.trim(n.replaceAll("(?i)\\.zip$", ""), pw - 160), px + 16, y + 8, 0xFFFFFFFF, true);
                    small(on ? tr("Aus", "Off") : tr("An", "On"), px + pw - 104, y + 4, !on, () -> {
                        // The state is read again at click time rather than taken from the value
                        // captured while drawing.
                        TexturePacks.setActive(n, !TexturePacks.isActive(n));
                        this.status = TexturePacks.isActive(n) ? "§g" + tr("Aktiviert", "Activated") : tr("Deaktiviert", "Deactivated");
                    });
                    small(tr("Löschen", "Delete"), px + pw - 66, y + 4, false, () -> {
                        TexturePacks.delete(n);
                        this.installed = TexturePacks.installed();
                    });
                }
                y += rowH;
            }
            if(this.installed.isEmpty()) Render.text("§7" + tr("Noch keine Packs – bei Modrinth oder CurseForge suchen.",
                "No packs yet – search Modrinth or CurseForge."), px + 12, top + 8, 0xFFFFFFFF, true);
        } else {
            // Local copy of the volatile reference, so a worker swapping the list mid-loop cannot
            // change what is being iterated.
            List<TexturePacks.Pack> list = this.results;
            for(int i = 0; i < list.size(); i++) {
                TexturePacks.Pack p = list.get(i);
                if(y + rowH > top && y < bottom) {
                    Render.glass(px + 8, y, pw - 16, rowH - 4, 5, Theme.card());
                    ResourceLocation icon = p.iconUrl == null ? null : ICONS.get(p.iconUrl);
                    if(icon != null) {
                        GlStateManager.func_179131_c(1, 1, 1, 1);
                        this.field_146297_k.func_110434_K().func_110577_a(icon);
                        Gui.func_146110_a(px + 12, y + 2, 0, 0, 20, 20, 20, 20);
                    } else {
                        Render.rounded(px + 12, y + 2, 20, 20, 4, 0xFF1B2A41);
                        // Without a cached icon, the first letter of the title stands in, or ? for
                        // an empty title.
                        String l = p.title.isEmpty() ? "?" : p.title.substring(0, 1).toUpperCase(Locale.ROOT);
                        Render.text("§l" + l, px + 22 - Render.width("§l" + l) / 2f, y + 8, 0xFF7FB2EA, false);
                    }
                    Render.text("§f" + Render.trim(p.title, pw - 150), px + 38, y + 3, 0xFFFFFFFF, true);
                    Render.textScaled("§7" + p.author + " · " + fmt(p.downloads) + " Downloads", px + 38, y + 14, 0.75f, 0xFFFFFFFF, false);

                    // Only packs downloaded by this screen instance count; packs installed earlier
                    // still show Get.
                    if(this.loaded.contains(p.source + p.id))
                        Render.text("§g✔ " + tr("Aktiv", "Active"), px + pw - 62, y + 8, 0xFFFFFFFF, true);
                    else small(tr("Laden", "Get"), px + pw - 56, y + 4, false, () -> download(p));
                }
                y += rowH;
            }
            if(this.busy && list.isEmpty()) Render.text("§7" + tr("Lade …", "Loading …"), px + 12, top + 8, 0xFFFFFFFF, true);
        }
        Render.popScissor();

        // Clamped after drawing. For example, 20 installed packs make 560 pixels; in a 200-pixel
        // band the scroll stays within 0 to 360, which pulls back any overshoot from the wheel
        // handler.
        int content = (inst ? this.installed.size() : this.results.size()) * rowH;
        int max = Math.max(0, content - (bottom - top));
        this.scroll = Math.max(0, Math.min(max, this.scroll));

        //Pager
        float by = this.field_146295_m - 72;
        if(!inst) {
            // Back steps 10 down but not below 0. Next appears only on a page with 10 or more
            // results, so a shorter page ends paging.
            if(this.offset > 0)
                small("‹ " + tr("Zurück", "Back"), px + 10, by + 4, false, () -> search(Math.max(0, this.offset - 10)));
            if(this.results.size() >= 10)
                small(tr("Weiter", "Next") + " ›", px + (this.offset > 0 ? 70 : 10), by + 4, false, () -> search(this.offset + 10));
        }

        this.link.func_146194_f();
        if(this.link.func_146179_b().isEmpty() && !this.link.func_146206_l())
            Render.text("§8" + tr("Link zu einer .zip einfügen …", "Paste a link to a .zip …"), this.link.field_146209_f + 4, this.link.field_146210_g + 4, 0xFFFFFFFF, false);
        float lx = px + pw - 174;
        // small returns its width, so the Folder button starts 4 pixels after this one. Only text
        // starting with http is downloaded; anything else is ignored without a message.
        lx += small(tr("Link laden", "Get link"), lx, this.field_146295_m - 50, false, () -> {
            String url = this.link.func_146179_b().trim();
            if(url.startsWith("http")) run(tr("Lade Link …", "Downloading link …"), () -> TexturePacks.downloadLink(url));
        }) + 4;
        small(tr("Ordner", "Folder"), lx, this.field_146295_m - 50, false, () -> {
            try {
                // A failure here only sets the status line.
                Desktop.getDesktop().open(this.field_146297_k.func_110438_M().func_110612_e());
            } catch(Exception e) {
                this.status = "§h" + tr("Ordner konnte nicht geöffnet werden", "Could not open folder");
            }
        });

        small(tr("Fertig", "Done"), px + pw - 50, this.field_146295_m - 28, true, () -> this.field_146297_k.func_147108_a(this.parent));
        Render.text(Render.trim(this.status, pw - 80), px + 10, this.field_146295_m - 24, 0xFFC9D2E0, true);
    }

    /**
     * Examples: 1,234,567 gives 1.2M, with Locale.ROOT forcing the dot; 12,345 gives 12k because
     * integer division truncates; values below 1000 are printed unchanged.
     */
    private static String fmt(long d) {
        return d >= 1_000_000 ? String.format(Locale.ROOT, "%.1fM", d / 1e6) :
            d >= 1_000 ? (d / 1000) + "k" : String.valueOf(d);
    }

    @Override
    public void func_73876_c() {
        this.search.func_146178_a();
        this.link.func_146178_a();
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if(key == Keyboard.KEY_ESCAPE) {
            this.field_146297_k.func_147108_a(this.parent);
            return;
        }
        // Enter in the focused search field starts a new first-page search instead of being passed
        // to the field.
        if(this.search.func_146206_l() && (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER)) {
            search(0);
            return;
        }
        // The key is offered to both fields.
        this.search.func_146201_a(c, key);
        this.link.func_146201_a(c, key);
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        this.search.func_146192_a(mx, my, button);
        this.link.func_146192_a(mx, my, button);
        // The fields see the click before the base handler.
        super.func_73864_a(mx, my, button);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int w = Mouse.getEventDWheel();
        // Each wheel event moves exactly 20 pixels whatever the delta size, and upward movement
        // lowers scroll.
        if(w != 0) this.scroll -= Integer.signum(w) * 20;
    }

    /** Background download work; returns the installed pack name, or null if nothing was installed. */
    interface Task {
        /**
         * Exceptions thrown here become the error status in run().
         */
        String run() throws Exception;
    }
}
