/*
 * Shows a cosmetic wardrobe: a draggable 3D preview of the player in the current appearance on the
 * left and, on the right, a paged panel whose content depends on the tab. The tabs are one per
 * catalog slot, then models, outfits, colours, cape image, emotes and a links tab. Almost every
 * change calls method_41843, which rebuilds every widget from the fields tab, page, query, name
 * and status, so those fields are the state that survives a rebuild. Each tab builder sets
 * lastPage and clamps page before the shared pager buttons read them. Search typing only sets a
 * flag that method_25393 turns into a rebuild while keeping focus.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.cosmetic.CapeImage;
import de.dranetor.modern.cosmetic.CosmeticCatalog;
import de.dranetor.modern.cosmetic.CosmeticLayer;
import de.dranetor.modern.cosmetic.Emotes;
import de.dranetor.modern.cosmetic.Wardrobe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.class_1068;
import net.minecraft.class_11909;
import net.minecraft.class_1299;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WardrobeScreen extends class_437 {
    /**
     * Lets action() run bodies that throw IOException and report the failure in the status line.
     */
    @FunctionalInterface private interface Operation { void run() throws IOException; }

    private final AscendClient client;
    private final class_437 back;
    private final Wardrobe wardrobe;
    /**
     * Ranges over 0 to SLOTS.size() + 5: the slot tabs first, then the six extra tabs.
     */
    private int tab;
    private int page;
    /**
     * Recomputed from the screen size on every rebuild; right is the x where the right-hand panel
     * starts.
     */
    private int left, right, top, panelWidth, rows;
    /**
     * Preview yaw in degrees, changed by dragging and by the rotate button.
     */
    private float rotation = 155F;
    private boolean dragging;
    /**
     * Set by the search responder and consumed on the next tick, so widgets are not replaced from
     * inside the field's own change callback.
     */
    private boolean rebuild;
    /**
     * Snapshot taken at each rebuild so method_25393 can notice when availability changes.
     */
    private boolean roleCapeAvailable;
    /**
     * name is shared by the outfit field and the cape path field, so text typed on one tab appears
     * on the other.
     */
    private String query = "", name = "", status = "";
    private class_342 search;
    private class_342 outfitName;
    /**
     * Deadline in milliseconds for a confirming delete click; 0 means disarmed.
     */
    private long deleteArmed;
    /**
     * Written by whichever tab builder ran; read by the pager buttons and the page indicator.
     */
    private int lastPage;

    public WardrobeScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Garderobe"));
        this.client = client;
        this.back = back;
        this.wardrobe = client.wardrobe();
    }

    public WardrobeScreen(AscendClient client, class_437 back, int category) {
        this(client, back);
        // floorMod maps any category, even a negative one, onto a valid tab; -1 becomes the last
        // tab.
        tab = Math.floorMod(category, CosmeticCatalog.SLOTS.size() + 6);
    }

    private AscendButton button(int x, int y, int w, String text, Runnable action) {
        return method_37063(new AscendButton(x, y, w, 20, class_2561.method_43470(text), b -> action.run()));
    }

    @Override
    protected void method_25426() {
        roleCapeAvailable = wardrobe.roleCapeAvailable();
        client.preferences().updatePalette();
        top = 12;
        left = 12;
        // Left panel takes a third of the width, at least 112; for a width of 480, right is 160
        // and panelWidth 308.
        right = Math.max(112, field_22789 / 3);
        panelWidth = field_22789 - right - 12;
        // Rows of 24 px that fit below the header and above the bottom buttons; a height of 270
        // gives 121 / 24 = 5.
        rows = Math.max(1, (field_22790 - 149) / 24);
        button(right + 8, top + 26, 24, "\u2039", () -> changeTab(-1));
        // The title button also advances, like the right arrow.
        button(right + 36, top + 26, panelWidth - 72, tabTitle(), () -> changeTab(1));
        button(field_22789 - 44, top + 26, 24, "\u203a", () -> changeTab(1));
        // The search field is recreated on each rebuild and refilled from query.
        search = method_37063(new class_342(field_22793, right + 8, top + 51,
                panelWidth - 16, 20, class_2561.method_43470("Kosmetik suchen")));
        search.method_1852(query);
        search.method_47404(class_2561.method_43470("Suchen \u2026"));
        // Any edit jumps back to the first page because the filtered list changes.
        search.method_1863(value -> {
            query = value;
            page = 0;
            rebuild = true;
        });

        // tabs after the slot tabs: models, outfits, colors, cape image, emotes, Ascy & sharing
        if (tab < CosmeticCatalog.SLOTS.size()) variants();
        else if (tab == CosmeticCatalog.SLOTS.size()) models();
        else if (tab == CosmeticCatalog.SLOTS.size() + 1) outfits();
        else if (tab == CosmeticCatalog.SLOTS.size() + 2) colors();
        else if (tab == CosmeticCatalog.SLOTS.size() + 3) capeImage();
        else if (tab == CosmeticCatalog.SLOTS.size() + 4) emotes();
        else {
            // The links tab has nothing to filter, so search is hidden and paging is pinned to one
            // page.
            search.field_22764 = false;
            lastPage = page = 0;
            button(right + 8, top + 77, panelWidth - 16, "Ascy \u00f6ffnen", client::openAscy);
            button(right + 8, top + 102, panelWidth - 16, "Cosmetics teilen", () ->
                field_22787.method_1507(new ModuleSettingsScreen(client, client.sync(), this)));
            button(right + 8, top + 127, panelWidth - 16, "Shop & Club", client::openShop);
        }

        // The pager must be built after the tab content, because its enabled states depend on the
        // lastPage and clamped page set there.
        int bottom = field_22790 - 54;
        button(right + 8, bottom, 35, "\u2190", () -> { if (page > 0) { page--; method_41843(); } }
            ).field_22763 = page > 0;
        // The forward arrow does not clamp; the next tab builder clamps page to lastPage.
        button(right + 48, bottom, 35, "\u2192", () -> { page++; method_41843(); }
            ).field_22763 = page < lastPage;
        button(right + 90, bottom, Math.max(36, panelWidth - 98), "Alle aus", () -> {
            wardrobe.allOff(); method_41843();
        });
        button(left, field_22790 - 30, Math.max(70, right - left - 8), "Zuf\u00e4llig", () -> {
            wardrobe.randomize(new Random()); method_41843();
        });
        button(right + 8, field_22790 - 30, panelWidth - 16, "Fertig", this::method_25419);
        button(left, top + 26, Math.max(70, right - left - 8), "Ansicht drehen", () -> rotation += 45F);
    }

    private boolean matches(String name) {
        // Case-insensitive substring test; an empty query matches every name.
        return name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    private void changeTab(int direction) {
        // Wraps in both directions and clears the search and page, since they belong to the old
        // tab.
        tab = Math.floorMod(tab + direction, CosmeticCatalog.SLOTS.size() + 6);
        page = 0;
        query = "";
        method_41843();
    }

    private String tabTitle() {
        // Slot tabs take their title from the catalog; the remaining indices follow the order used
        // in method_25426.
        if (tab < CosmeticCatalog.SLOTS.size()) return CosmeticCatalog.SLOTS.get(tab).title();
        return switch (tab - CosmeticCatalog.SLOTS.size()) {
            case 0 -> "3D-Modelle";
            case 1 -> "Outfits";
            case 2 -> "Eigene Farben";
            case 3 -> "Cape-Bild";
            case 4 -> "Emotes";
            default -> "Ascy & Teilen";
        };
    }

    /**
     * Two-column grid of the slot's filtered variants, preceded by an entry that switches the slot
     * off.
     */
    private void variants() {
        var slot = CosmeticCatalog.SLOTS.get(tab);
        List<CosmeticCatalog.Variant> variants = slot.variants().stream()
            .filter(variant -> matches(variant.name())).toList();
        // index 0 is the "off" entry
        int count = variants.size() + 1;
        int capacity = rows * 2;
        // For 25 matching variants and 5 rows: count 26, capacity 10, lastPage = 25 / 10 = 2.
        lastPage = Math.max(0, (count - 1) / capacity);
        page = Math.min(page, lastPage);
        for (int i = page * capacity; i < Math.min(count, (page + 1) * capacity); i++) {
            // Index 0 is the off entry, stored as "-" in the wardrobe; the rest map to
            // variants.get(i - 1).
            var v = i == 0 ? null : variants.get(i - 1);
            String value = v == null ? "-" : v.name();
            // Selection is compared by name, so the dot marks the entry whose name the wardrobe
            // holds for this slot.
            boolean selected = wardrobe.selected(slot).equals(value);
            String text = (selected ? "\u25cf " : "")
                + (v == null ? "Aus" : v.name())
                + (v != null && !wardrobe.available(v) ? " \ud83d\udd12" : "");
            // Position within the page: i = 13 with capacity 10 gives 3, so row 1, column 1.
            int row = i % capacity / 2;
            int col = i % capacity % 2;
            int w = (panelWidth - 20) / 2;
            AscendButton b = button(right + 8 + col * (w + 4), top + 77 + row * 24, w, text, () -> {
                wardrobe.select(slot, value);
                method_41843();
            });
            // Locked variants, and the own-image cape while no image is imported, stay visible but
            // disabled with a tooltip giving the reason.
            if (v != null && (!wardrobe.available(v)
                || v.name().equals("Eigenes Bild") && !wardrobe.hasCustomCape())) {
                b.field_22763 = false;
                b.method_47400(class_7919.method_47407(class_2561.method_43470(v.name().equals("Eigenes Bild") ? "PNG im Bereich Cape-Bild importieren" :
                    v.name().equals("Rollen-Cape") ? "Best\u00e4tigte Ascend-Rolle erforderlich" :
                        "Belohnung noch nicht freigeschaltet")));
            } else b.method_47400(class_7919.method_47407(class_2561.method_43470(v == null ?
                "Diese Kategorie ausschalten" : v.name())));
        }
    }

    /**
     * One column of 3D models, each toggling on click.
     */
    private void models() {
        List<String> models = CosmeticCatalog.MODELS.stream().filter(this::matches).toList();
        // An empty list gives (0 - 1) / rows = 0 through Java's truncation, so lastPage stays 0.
        lastPage = Math.max(0, (models.size() - 1) / rows);
        page = Math.min(page, lastPage);
        for (int i = page * rows; i < Math.min(models.size(), (page + 1) * rows); i++) {
            String model = models.get(i);
            // The dot is filled only while the "eigene" entry is enabled and the model is in the
            // active set.
            boolean on = wardrobe.enabled("eigene") && wardrobe.activeModels().contains(model);
            button(right + 8, top + 77 + i % rows * 24, panelWidth - 16,
                (on ? "\u25cf " : "\u25cb ") + model, () -> {
                    wardrobe.toggleModel(model);
                    method_41843();
                });
        }
    }

    /**
     * Replaces the search field, at the same spot, with a field for the outfit name or a file
     * path.
     */
    private void outfits() {
        search.field_22764 = false;
        outfitName = method_37063(new class_342(field_22793, right + 8, top + 51,
            panelWidth - 16, 20, class_2561.method_43470("Outfit-Name oder Dateipfad")));
        // Raised to 500 characters so full file paths fit.
        outfitName.method_1880(500);
        outfitName.method_1852(name);
        outfitName.method_47404(class_2561.method_43470("Outfit-Name oder .bwoutfit-Pfad"));
        // Editing the name disarms a pending delete, so a second click cannot remove a different
        // outfit.
        outfitName.method_1863(value -> {
            name = value;
            deleteArmed = 0;
        });
        int w = (panelWidth - 20) / 2;
        button(right + 8, top + 77, w, "Speichern", () -> action(() -> {
            // save returns the name actually used, which is written back into the field.
            name = wardrobe.outfits.save(name, wardrobe.current());
            status = "Outfit gespeichert";
        }));
        button(right + 12 + w, top + 77, w, "Import: Zwischenablage", () -> action(() -> {
            name = wardrobe.outfits.importText(field_22787.field_1774.method_1460());
            status = "Outfit importiert";
        }));
        // Three rows fewer than other tabs, leaving room for the save row and the bottom action
        // rows.
        int listRows = Math.max(1, rows - 3);
        List<String> names = wardrobe.outfits.names();
        lastPage = Math.max(0, (names.size() - 1) / listRows);
        page = Math.min(page, lastPage);
        for (int i = page * listRows; i < Math.min(names.size(), (page + 1) * listRows); i++) {
            String n = names.get(i);
            button(right + 8, top + 101 + i % listRows * 24, panelWidth - 16,
                (n.equals(name) ? "\u25cf " : "") + n, () -> action(() -> {
                    name = n;
                    // apply returns how many entries it could not use; the status reports that
                    // count.
                    int skipped = wardrobe.apply(wardrobe.outfits.get(n));
                    status = skipped == 0 ? "Outfit angezogen"
                        : skipped + " unbekannte/gesperrte Eintr\u00e4ge ausgelassen";
                }));
        }
        int y = field_22790 - 80;
        int third = (panelWidth - 24) / 3;
        button(right + 8, y, third, "Export", () -> action(() -> {
            field_22787.field_1774.method_1455(wardrobe.outfits.exportText(name));
            status = "Outfit in Zwischenablage kopiert";
        }));
        button(right + 12 + third, y, third, "Datei importieren", () -> action(() -> {
            // Strips one pair of surrounding quotes, as pasted from a file manager, before
            // building the path.
            Path path = Path.of(name.strip().replaceAll("^\"|\"$", ""));
            String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
            // The extension and the 64 KiB limit are checked before reading; a missing file makes
            // Files.size throw, which action() reports.
            if (!(lower.endsWith(".bwoutfit") || lower.endsWith(".json")) || Files.size(path) > 65_536)
                throw new IOException("Nur kleine .bwoutfit- oder .json-Dateien");
            name = wardrobe.outfits.importText(Files.readString(path));
            status = "Datei importiert";
        }));
        // a second click within three seconds confirms the deletion
        button(right + 16 + third * 2, y, third, "L\u00f6schen", () -> {
            // First click arms a three-second window; only a second click inside it deletes.
            if (System.currentTimeMillis() > deleteArmed) {
                deleteArmed = System.currentTimeMillis() + 3_000;
                status = "Zum L\u00f6schen erneut klicken";
                return;
            }
            deleteArmed = 0;
            action(() -> { wardrobe.outfits.delete(name); status = "Outfit gel\u00f6scht"; });
        });
        button(right + 8, y - 24, panelWidth - 16, "Als .bwoutfit-Datei exportieren",
            () -> action(() -> { wardrobe.outfits.exportFile(name);
                status = "Datei in config/ascend-1.21.11/outfit-share gespeichert"; }));
    }

    /**
     * Three hex colour fields, for wings, tail and orbit, each with a reset button.
     */
    private void colors() {
        search.field_22764 = false;
        lastPage = page = 0;
        int i = 0;
        for (String id : List.of("wings", "tail", "orbit")) {
            String title = switch (id) {
                case "wings" -> "Fl\u00fcgel";
                case "tail" -> "Schwanz";
                default -> "Orbit";
            };
            int y = top + 77 + i++ * 25;
            int w = (panelWidth - 24) / 2;
            class_342 field = method_37063(new class_342(field_22793,
                right + 8, y, w, 20, class_2561.method_43470(title + " Hex-Farbe")));
            int color = wardrobe.color(id);
            // Seven characters is a '#' plus six hex digits.
            field.method_1880(7);
            // A negative colour means the original colour and shows as an empty field.
            field.method_1852(color < 0 ? "" : String.format(Locale.ROOT, "#%06X", color));
            field.method_47404(class_2561.method_43470(title + " #RRGGBB"));
            // Empty text resets to -1, six hex digits with or without '#' are applied ("#FF8800"
            // gives 0xFF8800), and partial input leaves the stored colour unchanged.
            field.method_1863(value -> {
                if (value.isEmpty()) wardrobe.color(id, -1);
                else if (value.matches("#?[A-Fa-f0-9]{6}"))
                    wardrobe.color(id, Integer.parseInt(value.replace("#", ""), 16));
            });
            button(right + 12 + w, y, w, title + ": Original", () -> {
                wardrobe.color(id, -1);
                field.method_1852("");
            });
        }
    }

    /**
     * Imports a PNG from the typed path as the custom cape and puts it on.
     */
    private void capeImage() {
        search.field_22764 = false;
        lastPage = page = 0;
        class_342 path = method_37063(new class_342(field_22793, right + 8, top + 77,
            panelWidth - 16, 20, class_2561.method_43470("Cape-PNG-Dateipfad")));
        path.method_1880(500);
        path.method_1852(name);
        path.method_47404(class_2561.method_43470("C:\\\u2026\\cape.png"));
        path.method_1863(value -> name = value);
        button(right + 8, top + 102, panelWidth - 16, "PNG importieren und anziehen", () -> action(() -> {
            CapeImage.importFile(Path.of(name.strip().replaceAll("^\"|\"$", "")), wardrobe.customCape());
            // Cached layer data is cleared so the preview picks up the new image, then the first
            // slot is set to the own-image variant.
            CosmeticLayer.clear();
            wardrobe.select(CosmeticCatalog.SLOTS.getFirst(), "Eigenes Bild");
            status = "Eigenes Cape geladen";
        }));
    }

    /**
     * Two-column grid of emote buttons, filtered by the search.
     */
    private void emotes() {
        ArrayList<Integer> indices = new ArrayList<>();
        // Indices into Emotes.NAMES are kept, so a filtered button still plays its original clip
        // number.
        for (int i = 0; i < Emotes.NAMES.length; i++) if (matches(Emotes.NAMES[i])) indices.add(i);
        int capacity = rows * 2;
        lastPage = Math.max(0, (indices.size() - 1) / capacity);
        page = Math.min(page, lastPage);
        for (int i = page * capacity; i < Math.min(indices.size(), (page + 1) * capacity); i++) {
            int clip = indices.get(i);
            int row = i % capacity / 2;
            int col = i % capacity % 2;
            int w = (panelWidth - 20) / 2;
            button(right + 8 + col * (w + 4), top + 77 + row * 24, w, Emotes.NAMES[clip],
                () -> client.emotes().play(clip));
        }
        button(left, field_22790 - 88, Math.max(70, right - left - 8), "Emote beenden",
            () -> client.emotes().stopPlayback());
    }

    /**
     * Runs an operation, putting a failure's message (or a generic text) into status, and rebuilds
     * after success or a caught failure so the status and lists refresh.
     */
    private void action(Operation operation) {
        deleteArmed = 0;
        try { operation.run(); }
        catch (IOException | RuntimeException e) {
            status = e.getMessage() == null ? "Aktion fehlgeschlagen" : e.getMessage();
        }
        method_41843();
    }

    @Override
    public void method_25393() {
        // On the first tab only, a change in role-cape availability triggers a rebuild so the lock
        // on that variant updates.
        if (tab == 0 && roleCapeAvailable != wardrobe.roleCapeAvailable()) rebuild = true;
        if (rebuild) {
            rebuild = false;
            // Focus and cursor are read before the rebuild replaces the field, then restored on
            // the new one; the cursor is clamped to the query length.
            boolean focused = search.method_25370();
            int cursor = search.method_1881();
            method_41843();
            if (focused) {
                method_25395(search);
                search.method_25365(true);
                search.method_1875(Math.min(cursor, query.length()));
            }
        }
    }

    @Override public void method_25394(class_332 g, int x, int y, float delta) {
        // The palette is refreshed every frame before the theme colours are used.
        client.preferences().updatePalette();
        g.method_25294(0, 0, field_22789, field_22790, 0xFF0B1220);
        g.method_25294(left, top, right - 6, field_22790 - 38, MenuTheme.bg0);
        g.method_25294(right, top, field_22789 - 12, field_22790 - 10, MenuTheme.bg0);
        g.method_25294(left, top, field_22789 - 12, top + 2, MenuTheme.acc);
        g.method_51433(field_22793, "Garderobe", left + 8, top + 9, MenuTheme.TEXT, false);
        g.method_51433(field_22793, "Kosmetik \u00b7 " + (page + 1) + "/" + (lastPage + 1),
            right + 8, top + 9, MenuTheme.DESC, false);
        renderPreview(g);
        // Status messages replace the drag hint; the text is wrapped to the left panel and cut to
        // two lines.
        String hint = status.isEmpty() ? "Ziehen zum Drehen" : status;
        List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(hint), right - left - 14);
        for (int i = 0; i < Math.min(2, lines.size()); i++)
            g.method_51430(field_22793, lines.get(i), left + 4, field_22790 - 62 + i * 10,
                status.isEmpty() ? MenuTheme.DESC : MenuTheme.acc, false);
        super.method_25394(g, x, y, delta);
    }

    /**
     * Builds a standalone player render state from the wardrobe's appearance and draws it into the
     * left panel.
     */
    private void renderPreview(class_332 g) {
        var state = new CosmeticLayer.Preview();
        state.field_58171 = class_1299.field_6097;
        // Uses the in-world player's skin when there is one, otherwise the default skin for the
        // session's UUID.
        state.field_53520 = field_22787.field_1724 == null
            ? class_1068.method_4648(field_22787.method_1548().method_44717())
            : field_22787.field_1724.method_52814();
        state.field_53528 = -12345;
        state.field_53329 = 0.6F;
        state.field_53330 = 1.8F;
        state.field_53331 = 1.62F;
        state.field_61820 = 0x00F000F0;
        state.field_53543 = state.field_53544 = true;
        state.field_53530 = state.field_53531 = true;
        state.field_53545 = state.field_53546 = true;
        // A clock of 20 steps per second (nanoseconds / 50 ms), wrapped at 100 000, or frozen at 0
        // with reduced motion.
        state.field_53328 = client.preferences().reducedMotion.on() ? 0
            : System.nanoTime() / 50_000_000L % 100_000L;
        state.appearance = wardrobe.appearance();
        state.setData(Emotes.PLAYBACK,
            client.emotes().snapshot(client.preferences().reducedMotion.on()));
        int x1 = left + 4, y1 = top + 52, x2 = right - 10, y2 = field_22790 - 74;
        // Nothing is drawn when the window is too short for the box.
        if (y2 <= y1) return;
        // Fits a model about 2.8 units tall and 2.6 wide into the box, whichever limit is tighter.
        float scale = Math.min((y2 - y1) / 2.8F, (x2 - x1) / 2.6F);
        g.method_70856(state, scale, new Vector3f(0, .88F, 0),
            new Quaternionf().rotationZ((float) Math.PI).rotateY((float) Math.toRadians(rotation)),
            null, x1, y1, x2, y2);
    }

    @Override public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Widgets get the click first; a left click elsewhere inside the preview box starts a drag
        // and is consumed.
        if (super.method_25402(event, doubleClick)) return true;
        // The test uses the same box bounds as renderPreview.
        if (event.method_74245() == 0 && event.comp_4798() > left && event.comp_4798() < right - 6
                && event.comp_4799() > top + 52 && event.comp_4799() < field_22790 - 74) {
            dragging = true;
            return true;
        }
        return false;
    }

    @Override public boolean method_25403(class_11909 event, double dx, double dy) {
        if (dragging) {
            // Horizontal drag turns the model 1.5 degrees per pixel.
            rotation += (float) dx * 1.5F;
            return true;
        }
        return super.method_25403(event, dx, dy);
    }

    @Override public boolean method_25406(class_11909 event) {
        // Every release ends a drag, and the event is still passed on to the widgets.
        dragging = false;
        return super.method_25406(event);
    }

    @Override public void method_25419() { field_22787.method_1507(back); }
    @Override public boolean method_25421() { return false; }
}
