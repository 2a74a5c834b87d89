/*
 * Reads the bundled flex-catalog JSON once, during class initialization. It builds an unmodifiable
 * item list, an OPTIONS array holding each item's option text at the same index, and a private
 * id-to-index map used by index. Any exception while loading is rethrown as
 * ExceptionInInitializerError, so the class fails to load rather than hold a partial catalog.
 * Causes include an unreadable asset, a missing or mistyped field, and an invalid or repeated id.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Lang;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Embedded immutable flex catalog loaded from the bundled JSON asset. */
public final class FlexCatalog {
    public static final List<Item> ITEMS;
    public static final String[] OPTIONS;

    public static final class Item {
        public final String id, option, en, kind, action, actionEn;
        public final boolean reference;

        /**
         * Every key is required: a missing one makes get return null, and the call on it throws,
         * which fails the whole catalog load.
         */
        Item(JsonObject o) {
            id = o.get("id").getAsString();
            option = o.get("option").getAsString();
            en = o.get("en").getAsString();
            kind = o.get("kind").getAsString();
            action = o.get("action").getAsString();
            actionEn = o.get("actionEn").getAsString();
            reference = o.get("reference").getAsBoolean();
        }

        public String name() {
            return Lang.tr(option, en);
        }

        public String action() {
            return Lang.tr(action, actionEn);
        }
    }

    /**
     * Filled only by the static block; each value is the item's position in ITEMS.
     */
    private static final Map<String, Integer> IDS = new HashMap<>();

    static {
        List<Item> items = new ArrayList<>();
        try (Reader reader = new InputStreamReader(
            FlexCatalog.class.getResourceAsStream(
                "/assets/bwclient/cosmetics/flex-catalog.json"),
            "UTF-8")) {
            JsonArray raw = new JsonParser().parse(reader).getAsJsonObject()
                .getAsJsonArray("entries");
            for (JsonElement element : raw) {
                Item item = new Item(element.getAsJsonObject());
                // Ids must be 1 to 40 lowercase letters, digits or hyphens: "gold-crown" passes
                // and "Gold" fails. For a repeated id, put returns the earlier index, which also
                // throws. Because put runs before add, items.size() is the new item's index.
                if (!item.id.matches("[a-z0-9-]{1,40}")
                    || IDS.put(item.id, items.size()) != null)
                    throw new IllegalArgumentException("Flex ID");
                items.add(item);
            }
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
        ITEMS = Collections.unmodifiableList(items);
        OPTIONS = new String[items.size()];
        for (int i = 0; i < OPTIONS.length; i++) OPTIONS[i] = items.get(i).option;
    }

    private FlexCatalog() {
    }

    public static int index(String id) {
        Integer index = IDS.get(id);
        // Unknown ids, including null, give -1.
        return index == null ? -1 : index;
    }
}
