/*
 * Runs a timed request-reply exchange. reset schedules a query 1,500 units after now; due then
 * fires once and opens a 5,000-unit reply window. accept takes the first JSON object with a server
 * field inside that window, keeping a cleaned map only for BedWars outside a lobby. Reset at
 * 10,000 makes due true from 11,500 and accept valid until 16,500.
 */
package de.dranetor.modern.ascy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.modern.core.JsonStore;

/** Validates one bounded Hypixel map report before accepting it. */
public final class HypixelMapProbe {
    private long ask = -1;
    private long until = -1;
    private String map = "";

    public void reset(boolean eligible, long now) {map = ""; ask = eligible ? now + 1_500 : -1; until = -1;}
    public boolean due(long now) {if(ask < 0 || now < ask) return false; ask = -1; until = now + 5_000; return true;}

    public boolean accept(String text, long now) {
        // Oversized, non-object or late text is refused; malformed JSON returns false and keeps
        // the window open.
        if(until < 0 || now > until || text.length() > 4096 || !text.startsWith("{")) return false;
        try {
            JsonObject data = JsonParser.parseString(text).getAsJsonObject();
            // Only a non-empty server closes the window, so replies without one leave it open.
            if(JsonStore.text(data, "server", "").isEmpty()) return false; until = -1;
            map = JsonStore.text(data, "gametype", "").equals("BEDWARS") && !JsonStore.text(data, "mode", "").isEmpty() && !data.has("lobbyname")
                    ? AscyRoundEvidence.cleanMap(JsonStore.text(data, "map", "")) : "";
            return true;
        } catch(RuntimeException malformed) {return false;}
    }

    public String map() {return map;}
}
