/*
 * Fetches a player's Bedwars stats either from the Hypixel v2 player endpoint with a key or from a
 * keyless stats service that takes the UUID without dashes. fetchPlayer and fetchPlayerKeyless
 * both go through fetch, which never throws. It turns each outcome into a Result holding stats, a
 * rate-limit flag or an invalid-key flag, plus the rate-limit header values. fetchPlayerObject
 * picks the endpoint by key presence, throws IOException instead and returns the raw player
 * object. parse reads level, finals, wins, losses and winstreak through helpers that fall back to
 * defaults on missing or mistyped fields.
 */
package de.dranetor.client.stats.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.UUID;

/** Abruf der Bedwars-Stats ueber die Hypixel-API (v2/player) oder den Stats-Dienst ohne Schluessel. */
public final class HypixelApi {

    /** Ergebnis eines Abrufs samt Rate-Limit-Angaben. */
    static final class Result {
        /**
         * Left null when rateLimited is set, so callers must check the flag first.
         */
        PlayerStats stats;
        boolean rateLimited;
        boolean invalidKey;
        /**
         * Both counters stay -1 when the connection fails before any headers are read.
         */
        int remaining=-1;
        int resetSeconds=-1;
    }

    private HypixelApi(){}

    static Result fetchPlayer(UUID uuid, String name, String apiKey){
        return fetch(uuid, name,
                "https://api.hypixel.net/v2/player?uuid="+uuid,
                apiKey, "Hypixel-API");
    }

    /** Abruf ueber den Stats-Dienst, ohne API-Schluessel. */
    static final String KEYLESS_URL = "https://api.bordic.xyz/v3/cache/hypixel?uuid=";
    static Result fetchPlayerKeyless(UUID uuid, String name){
        return fetch(uuid, name,
                KEYLESS_URL+uuid.toString().replace("-",""),
                null, "Stats-Dienst");
    }

    /** rohes player-Objekt; null, wenn die API keinen Spieler liefert. */
    public static JsonObject fetchPlayerObject(UUID uuid, String apiKey) throws java.io.IOException {
        // A null or empty key selects the keyless endpoint.
        boolean key = apiKey!=null && !apiKey.isEmpty();
        Http.Response r = Http.get(key
                ? "https://api.hypixel.net/v2/player?uuid="+uuid
                : KEYLESS_URL+uuid.toString().replace("-",""),
                key ? apiKey : null);
        if (r.code==429) throw new java.io.IOException("Rate-Limit erreicht, bitte kurz warten");
        // 403 means a bad key only when a key was sent, and 404 means "not in the database" only
        // on the keyless path.
        if (r.code==403 && key) throw new java.io.IOException("Ungültiger API-Key");
        if (r.code==404 && !key) throw new java.io.IOException("Nicht in der kostenlosen Stats-Datenbank");
        if (r.code!=200) throw new java.io.IOException("Fehler (HTTP "+r.code+")");
        try {
            // Malformed JSON or wrong element types throw RuntimeException, which is rethrown
            // below as IOException.
            JsonObject root = new JsonParser().parse(r.body).getAsJsonObject();
            if (!root.has("success") || !root.get("success").getAsBoolean())
                throw new java.io.IOException("API: "+str(root,"cause","unbekannter Fehler"));
            JsonElement p = root.get("player");
            // null when the API reports no player object.
            return (p==null || p.isJsonNull()) ? null : p.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new java.io.IOException("Antwort der API nicht lesbar");
        }
    }

    private static Result fetch(UUID uuid, String name, String url, String apiKey, String source){
        Result res = new Result();
        Http.Response r;
        try { r = Http.get(url, apiKey); }
        catch(IOException e){ res.stats = PlayerStats.error(name, "Keine Verbindung zum "+source+" ("+e.getClass().getSimpleName()+")"); return res; }
        res.remaining = r.headerInt("RateLimit-Remaining"); res.resetSeconds = r.headerInt("RateLimit-Reset");
        // A rate-limited result carries no stats.
        if(r.code==429){ res.rateLimited = true; return res; }
        if(r.code==403 && apiKey!=null){ res.invalidKey = true; res.stats = PlayerStats.error(name,"Ungültiger API-Key"); return res; }
        // Using the NOT_IN_CACHE text lets PlayerStats.notInCache recognise this case.
        if(r.code==404 && apiKey==null){ res.stats = PlayerStats.error(name,PlayerStats.NOT_IN_CACHE); return res; }
        if(r.code!=200){ res.stats = PlayerStats.error(name,source+" Fehler (HTTP "+r.code+")"); return res; }
        try{
            JsonObject root = new JsonParser().parse(r.body).getAsJsonObject();
            if(!root.has("success") || !root.get("success").getAsBoolean()){
                res.stats = PlayerStats.error(name,"API: "+str(root,"cause","unbekannter Fehler")); return res; }
            JsonElement p = root.get("player");
            // A successful reply without a player is reported as nicked.
            if(p==null || p.isJsonNull()){ res.stats = PlayerStats.nicked(name); return res; }
            res.stats = parse(p.getAsJsonObject(), name);
        }catch(RuntimeException e){ res.stats = PlayerStats.error(name,"Antwort der API nicht lesbar"); }
        return res;
    }

    private static PlayerStats parse(JsonObject player, String fallbackName){
        String name = str(player,"displayname",fallbackName);
        JsonObject bw = obj(obj(player,"stats"),"Bedwars");
        // Level: bevorzugt achievements.bedwars_level, sonst aus der Experience berechnet
        JsonObject ach = obj(player,"achievements");
        // -1 marks a missing achievement, in which case the level is computed from Experience.
        int level = integer(ach,"bedwars_level",-1);
        if(level<0) level = levelFromExp(integer(bw,"Experience",0));

        int fk  = integer(bw,"final_kills_bedwars",0);
        int fd  = integer(bw,"final_deaths_bedwars",0);
        int wins= integer(bw,"wins_bedwars",0);
        int los = integer(bw,"losses_bedwars",0);
        // A missing winstreak stays null, which is distinct from a streak of 0.
        Integer ws = bw!=null&&bw.has("winstreak")&&bw.get("winstreak").isJsonPrimitive()
                ? Integer.valueOf(bw.get("winstreak").getAsInt()) : null;
        return PlayerStats.ok(name, level, fk, fd, wins, los, ws);
    }

    /** je 100 Level 487.000 EXP; die ersten vier Level kosten 500, 1.000, 2.000, 3.500, danach je 5.000. */
    static int levelFromExp(int exp){
        // Worked example: exp 500,000 gives level 100 with 13,000 left. The four costs leave level
        // 104 and 6,000. Then 6,000/5,000 adds 1, giving 105.
        int level = (exp/487000)*100;
        int rem = exp%487000;
        int[] firstLevels = {500,1000,2000,3500};
        // This stops as soon as the remainder cannot pay the next cost: exp 1,200 pays 500, then
        // 700 is under 1,000, giving level 1.
        for(int cost:firstLevels){ if(rem<cost) return level; rem-=cost; level++; }
        return level + rem/5000;
    }

    private static JsonObject obj(JsonObject o,String k){ return o!=null&&o.has(k)&&o.get(k).isJsonObject()?o.getAsJsonObject(k):null; }
    private static int integer(JsonObject o,String k,int def){
        if(o==null||!o.has(k)||!o.get(k).isJsonPrimitive()) return def;
        // A primitive that is not a number, such as "abc" or true, throws NumberFormatException
        // and yields def.
        try{ return o.get(k).getAsInt(); }catch(NumberFormatException e){ return def; } }
    private static String str(JsonObject o,String k,String def){
        // JSON null is not a primitive, so it also yields def.
        return o!=null&&o.has(k)&&o.get(k).isJsonPrimitive()?o.get(k).getAsString():def; }
}
