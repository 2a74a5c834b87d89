/*
 * Lists the entries of ShopItems.ALL as a paged two-column grid of buttons, each marked as
 * equipped, owned or locked, and hands a click to ShopCollection.choose. method_25426 works out
 * how many items fit from field_22790, clamps page, then adds the item buttons plus paging,
 * reload, website, clear and done buttons. Every action that changes state calls method_41843
 * afterwards, and method_25393 also calls it every 20 ticks. method_25394 paints the background,
 * title, collection status and a hint before the superclass draws the widgets.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.shop.ShopCollection;
import de.dranetor.modern.shop.ShopItems;
import de.dranetor.modern.sync.CosmeticHttp;

import java.net.URI;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/** Selects owned shop items and emotes; purchases are handled on the website. */
public final class ShopScreen extends class_437 {

    private final AscendClient client;
    /**
     * Screen shown again by method_25419 and after an emote is chosen.
     */
    private final class_437 back;
    /**
     * Zero-based page into ShopItems.ALL; method_25426 only ever lowers it to the last page.
     */
    private int page;
    /**
     * Counts method_25393 calls and is used only for the periodic method_41843 call.
     */
    private int ticks;

    public ShopScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Shop & Club"));
        this.client = client;
        this.back = back;
    }

    private AscendButton button(int x, int y, int w, String label, Runnable action) {
        return method_37063(new AscendButton(x, y, w, 20, class_2561.method_43470(label), b -> action.run()));
    }

    @Override
    protected void method_25426() {
        // Rows fit between the item area starting at 67 and the bottom buttons, and there is never
        // less than one; with field_22790 = 300 that is (300 - 139) / 24 = 6 rows, so 12 items per
        // page.
        int rows = Math.max(1, (field_22790 - 139) / 24);
        int capacity = rows * 2;
        // Index of the last page: 25 items at capacity 12 give (25 - 1) / 12 = 2, and an empty
        // list gives -1 / 12 = 0 by integer division, so the loop below adds nothing.
        int last = (ShopItems.ALL.size() - 1) / capacity;
        // Keeps page in range when a resize lowers capacity; only the upper bound is applied.
        page = Math.min(page, last);
        // Two columns share the width left after 18-pixel margins on both sides and an 8-pixel gap
        // between them.
        int w = (field_22789 - 44) / 2;

        for (int i = page * capacity; i < Math.min(ShopItems.ALL.size(), (page + 1) * capacity); i++) {
            ShopItems item = ShopItems.ALL.get(i);
            ShopCollection collection = client.shop();
            boolean owned = collection.owns(item.id);
            // The column alternates with i and the row is the position within the page halved;
            // item 13 on a 12-item page gives column 13 % 2 = 1, row 13 % 12 / 2 = 0.
            AscendButton b = button(18 + i % 2 * (w + 8), 67 + i % capacity / 2 * 24, w,
                    (collection.equipped(item.id) ? "● " : owned ? "" : "🔒 ") + item.name, () -> {
                // Only when choose returns true is the screen left or rebuilt; otherwise the click
                // has no visible effect.
                if (collection.choose(item.id)) {
                    // Emotes return to the previous screen; other items just refresh this one.
                    if (item.emote >= 0) field_22787.method_1507(back);
                    else method_41843();
                }
            });
            // field_22763 follows ownership, so it is false exactly for the items labelled with
            // the lock.
            b.field_22763 = owned;
            // The tooltip joins the collection's access text with a hint that depends on whether
            // the item is an emote.
            b.method_47400(class_7919.method_47407(class_2561.method_43470(collection.access(item.id)
                    + (item.emote >= 0 ? " · Emote starten" : " · anlegen / ablegen"))));
        }

        // Each arrow shifts page by one; field_22763 is false on the first and last page
        // respectively.
        button(18, field_22790 - 60, 36, "←", () -> { page--; method_41843(); }).field_22763 = page > 0;
        button(58, field_22790 - 60, 36, "→", () -> { page++; method_41843(); }).field_22763 = page < last;
        // The reload button is at least 100 pixels wide, and the website button starts 6 pixels
        // after half the remaining width.
        button(102, field_22790 - 60, Math.max(100, (field_22789 - 128) / 2), "Erneut laden", () -> {
            client.shop().refresh();
            method_41843();
        });
        button(108 + (field_22789 - 128) / 2, field_22790 - 60, Math.max(80, (field_22789 - 128) / 2),
                "Shop-Website", () -> {
                    try {
                        // The shop path is appended to the string form of the base URI built from
                        // the sync server setting.
                        URI uri = CosmeticHttp.server(client.sync().server.get());
                        // Opens the link behind a confirmation prompt; malformed addresses are ignored.
                        class_407.method_61033(this, URI.create(uri + "/shop"));
                    } catch (IllegalArgumentException ignored) {
                    }
                });
        button(18, field_22790 - 34, (field_22789 - 44) / 2, "Alle Shop-Artikel ablegen", () -> {
            client.shop().clearSelection();
            method_41843();
        });
        // Done runs method_25419, which returns to back.
        button(26 + (field_22789 - 44) / 2, field_22790 - 34, (field_22789 - 44) / 2, "Fertig", this::method_25419);
    }

    @Override
    public void method_25393() {
        // The pre-increment makes every 20th call run method_41843, so labels and tooltips are
        // rebuilt from the current collection state.
        if (++ticks % 20 == 0) method_41843();
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The palette is updated before any MenuTheme colour is read in this frame.
        client.preferences().updatePalette();
        g.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        g.method_25294(12, 12, field_22789 - 12, 14, MenuTheme.acc);
        g.method_51433(field_22793, "Shop & Club", 18, 24, MenuTheme.TEXT, false);
        // Status and hint are both limited to field_22789 - 36 pixels through method_27523.
        g.method_51433(field_22793, field_22793.method_27523(client.shop().status(),
                field_22789 - 36), 18, 39, MenuTheme.acc, false);
        g.method_51433(field_22793, field_22793.method_27523(
                "Käufe und Club verwaltest du auf der Ascend-Website in deinem Konto.",
                field_22789 - 36), 18, 51, MenuTheme.DESC, false);
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(back);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
