/*
 * Looks up cheater tags for a player UUID from two remote services, each with its own API key, and
 * caches the merged tags per UUID. The request method skips UUIDs that are pending or still fresh,
 * then queues one job on a single daemon thread. That job queries each service that has a key,
 * merges the tags, sets per-service status strings and stores the cache entry. The cached method
 * reads without blocking and returns an empty list until a job has stored a result. The level
 * method ranks type and reason text for both parsers.
 */
package de.dranetor.client.stats.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.stats.BwStatsMod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Cheater-Tags von Urchin (api.urchin.gg) und Seraph (api.seraph.si/cubelify), jeweils mit eigenem API-Schluessel. */

public final class CheaterDb {
    private CheaterDb(){}

    /** ein gefundener Tag mit Quelle, Typ, Grund und Stufe. */
    public static final class Tag {
        public final String source, type, reason; public final int level;
        /**
         * A null reason is stored as an empty string.
         */
        Tag(String s,String t,String r,int l){ source=s; type=t; reason=r==null?"":r; level=l; }
    }

    private static final class Entry {
        /**
         * A non-null error marks a failed lookup and shortens the entry's lifetime. The tags can
         * still hold results from the service that succeeded.
         */
        final List<Tag> tags; final long time; final String error;
        Entry(List<Tag> t,String e){ tags=t; error=e; time=System.currentTimeMillis(); }
    }
    private static final long TTL = 15*60*1000L;
    private static final long ERROR_TTL = 2*60*1000L;    // nach Fehler frueher erneut versuchen

    private static final Map<UUID,Entry> CACHE = new ConcurrentHashMap<>();
    /**
     * Holds UUIDs whose job is queued or running, so repeated calls do not queue duplicates.
     */
    private static final Map<UUID,Boolean> PENDING = new ConcurrentHashMap<>();
    /**
     * One worker thread runs the jobs one after another; as a daemon it does not keep the JVM
     * alive.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t=new Thread(r,"BwClient-CheaterDb"); t.setDaemon(true); return t; }); // nacheinander, mit Pause zwischen den Anfragen

    /** letzter Status je Dienst, mit Farbcode. */
    public static volatile String urchinStatus = "";
    public static volatile String seraphStatus = "";

    /** DEBUG: Eintrag direkt setzen (kein HTTP). */
    public static void debugPut(UUID id,String source,String type,String reason){
        List<Tag> l=new ArrayList<>(); l.add(new Tag(source,type,reason,level(type,reason)));
        // The entry is timestamped now, so request treats it as fresh for the full TTL.
        CACHE.put(id,new Entry(l,null)); }

    public static List<Tag> cached(UUID id){
        // A null id or a missing entry gives an empty list.
        Entry e=id==null?null:CACHE.get(id); return e==null?Collections.<Tag>emptyList():e.tags; }

  /** laedt die Tags im Hintergrund; Ergebnis 15 Minuten gecacht, nach Fehlern 2 Minuten. */
    public static void request(UUID id,final String name,final String urchinKey,final String seraphKey){
        if(id==null || PENDING.containsKey(id)) return;
        Entry e=CACHE.get(id);
        // A failed entry 90 s old is kept because 90 s is under 120 s, while a successful entry is
        // fetched again after 15 minutes.
        if(e!=null && System.currentTimeMillis()-e.time < (e.error!=null?ERROR_TTL:TTL)) return;
        final boolean u=urchinKey!=null&&!urchinKey.trim().isEmpty();
        final boolean s=seraphKey!=null&&!seraphKey.trim().isEmpty();
        // With no usable key nothing is queued and no entry is written.
        if(!u&&!s) return;
        PENDING.put(id,Boolean.TRUE);
        POOL.submit(() -> {
            List<Tag> tags=new ArrayList<>(); String err=null;
            try{
                // Each service has its own try, so a failure in one keeps the other's tags. Errors
                // from both are joined with a middle dot.
                if(u){ try{ tags.addAll(urchin(id,name,urchinKey.trim())); urchinStatus="\u00A7aOK"; }
                       catch(Exception ex){ err="Urchin: "+ex.getMessage(); urchinStatus="\u00A7c"+ex.getMessage(); } }
                if(s){ try{ tags.addAll(seraph(id,seraphKey.trim())); seraphStatus="\u00A7aOK"; }
                       catch(Exception ex){ err=(err==null?"":err+" \u00B7 ")+"Seraph: "+ex.getMessage(); seraphStatus="\u00A7c"+ex.getMessage(); } }
                // The entry is stored even when both services failed, so the next retry waits for
                // ERROR_TTL.
                CACHE.put(id,new Entry(tags,err));
                // Sleeping inside the job holds the single worker, which spaces queued lookups at
                // least 350 ms apart.
                Thread.sleep(350); // Pause bis zur naechsten Anfrage
            } catch(InterruptedException ie){ Thread.currentThread().interrupt(); }
            finally{ PENDING.remove(id); }
        }); }

    private static List<Tag> urchin(UUID id,String name,String key) throws Exception {
        String who=id.toString();
        JsonObject o=get("https://api.urchin.gg/v3/player/tags?player="+URLEncoder.encode(who,"UTF-8"),
                "X-API-Key",key);
        List<Tag> out=new ArrayList<>();
        // A missing or non-array tags field yields no tags.
        JsonArray arr=o.has("tags")&&o.get("tags").isJsonArray()?o.getAsJsonArray("tags"):new JsonArray();
        for(JsonElement el:arr){
            JsonObject t=el.getAsJsonObject();
            String type=t.has("tag_type")?t.get("tag_type").getAsString():"";
            String reason=t.has("reason")&&!t.get("reason").isJsonNull()?t.get("reason").getAsString():"";
            // abgelaufene Tags (expires_at in Sekunden) ueberspringen
            if(t.has("expires_at")&&!t.get("expires_at").isJsonNull()&&t.get("expires_at").getAsLong()*1000<System.currentTimeMillis()
                    && t.get("expires_at").getAsLong()>1_000_000_000L) continue;
            // Unlike Seraph tags, Urchin tags are kept even when level returns -1.
            out.add(new Tag("Urchin",type,reason,level(type,reason))); }
        return out; }

    /** Seraph: Werbung, leere und irrelevante Tags werden ausgelassen. */
    private static List<Tag> seraph(UUID id,String key) throws Exception {
        // Seraph takes the UUID without dashes.
        JsonObject o=get("https://api.seraph.si/cubelify/blacklist/"+id.toString().replace("-",""),
                "seraph-api-key",key);
        List<Tag> out=new ArrayList<>();
        JsonArray arr=o.has("tags")&&o.get("tags").isJsonArray()?o.getAsJsonArray("tags"):new JsonArray();
        for(JsonElement el:arr){
            if(!el.isJsonObject()) continue; JsonObject t=el.getAsJsonObject();
            String name=t.has("tag_name")&&!t.get("tag_name").isJsonNull()?t.get("tag_name").getAsString():"";
            String tip=t.has("tooltip")&&!t.get("tooltip").isJsonNull()?t.get("tooltip").getAsString():"";
            if(name.equals("seraph.advertisement")) continue;
            if(name.isEmpty() && tip.isEmpty()) continue;
            // Tags ranked -1 are dropped.
            int lv=level(name,tip); if(lv<0) continue;
            out.add(new Tag("Seraph",name,tip,lv)); }
        return out; }

    /** Stufe aus Typ und Grund: 3 sicher, 2 Verdacht, 1 Sniper, 0 Hinweis, -1 ignorieren. */
    private static int level(String type,String reason){
        // Type and reason are searched together, and the order of checks decides ties. "closet
        // cheater" matches cheat and closet, giving 2. "blatant" alone gives 3. "seraph.blacklist"
        // hits blacklist, giving 3, before the seraph. check. "seraph.client" gives -1.
        String t=(type+" "+reason).toLowerCase(Locale.ROOT);
        if(t.contains("confirmed")||t.contains("blatant")) return 3;
        if(t.contains("cheat")||t.contains("hack")||t.contains("blacklist"))
            return (t.contains("closet")||t.contains("possible")||t.contains("suspect"))?2:3;
        if(t.contains("snip")) return 1;
        if(t.contains("caution")||t.contains("account")||t.contains("boost")) return 0;
        if(t.contains("client")||t.contains("seraph.")) return -1;
        // Text that matches nothing ranks 0.
        return 0; }

    // ---- HTTP ----------------------------------------------------------------
    private static JsonObject get(String url,String header,String key) throws Exception {
        HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
        try{
            c.setRequestMethod("GET");
            // The API key is sent under the header name the service expects.
            c.setRequestProperty(header,key);
            c.setRequestProperty("Accept","application/json");
            c.setRequestProperty("User-Agent",BwStatsMod.NAME+"/"+BwStatsMod.VERSION);
            c.setConnectTimeout(5000); c.setReadTimeout(5000);
            int code=c.getResponseCode();
            // 404 becomes an empty object, which both parsers read as no tags.
            if(code==404) return new JsonObject();   // kein Eintrag
            if(code==401||code==403) throw new Exception("API-Key ungültig");
            if(code==429) throw new Exception("zu viele Anfragen");
            if(code!=200) throw new Exception("HTTP "+code);
            try(InputStream in=c.getInputStream()){
                // A body that is valid JSON but not an object is treated like an empty object.
                JsonElement e=new JsonParser().parse(new InputStreamReader(in,StandardCharsets.UTF_8));
                return e.isJsonObject()?e.getAsJsonObject():new JsonObject(); }
        }catch(SocketTimeoutException ex){ throw new Exception("Zeitüberschreitung"); }
        catch(IOException ex){ BwLog.LOG.debug("Cheater-Datenbank: "+ex); throw new Exception("nicht erreichbar"); }
        finally{ c.disconnect(); } }
}
