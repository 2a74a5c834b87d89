/*
 * Turns staff notices found in a response's invites array into text lines shown to the player.
 */
package de.dranetor.modern.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.modern.core.JsonStore;

import net.minecraft.class_2561;
import net.minecraft.class_310;

final class StaffNotices {
    private StaffNotices() {}

    static void show(class_310 mc, JsonObject response) {
        JsonElement inbox = response.get("invites");
        if (inbox == null || !inbox.isJsonArray()) return;
        int count = 0;
        for (JsonElement entry : inbox.getAsJsonArray()) {
            // At most 50 entries are examined, and skipped entries count toward that limit.
            if (++count > 50) break;
            if (!entry.isJsonObject()) continue;
            JsonObject message = entry.getAsJsonObject();
            // Only entries from "Ascend" whose text starts with the [WARN], [ANNOUNCE] or [ROLE]
            // prefix are shown.
            if (!JsonStore.text(message, "from", "").equals("Ascend")) continue;
            String text = JsonStore.text(message, "text", "");
            String label = "";
            if (text.startsWith("[WARN] ")) label = "Verwarnung";
            if (text.startsWith("[ANNOUNCE] ")) label = "Ansage";
            if (text.startsWith("[ROLE] ")) label = "Rollenänderung";
            if (label.isEmpty()) continue;
            // Drops the prefix up to its first space, passes the rest through FriendSession.plain
            // with 450, and replaces each | with a middle dot.
            String detail = FriendSession.plain(text.substring(text.indexOf(' ') + 1), 450)
                    .replace("|", " · ");
            mc.field_1705.method_1743().method_1812(class_2561.method_43470(
                    "Ascend · " + label + " · " + detail));
        }
    }
}
