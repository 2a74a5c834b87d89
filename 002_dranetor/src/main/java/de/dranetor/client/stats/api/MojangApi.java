/*
 * Resolves a Minecraft name to its UUID and exact name through the Mojang profile endpoint. It
 * returns null for unknown names and throws IOException for rate limits, other HTTP codes or
 * unreadable replies.
 */
package de.dranetor.client.stats.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

public final class MojangApi {
    public static final class Profile {
        public final java.util.UUID uuid; public final String name;
        Profile(java.util.UUID u,String n){ uuid=u; name=n; }
    }

    private MojangApi(){}

    /** gibt null zurueck, wenn es den Namen nicht gibt. */
    public static Profile lookup(String name) throws IOException {
        Http.Response r = Http.get("https://api.mojang.com/users/profiles/minecraft/"+name, null);
        // Both 204 and 404 are taken to mean that no account has this name.
        if(r.code==204 || r.code==404) return null;
        if(r.code==429) throw new IOException("Mojang-API Rate-Limit erreicht, bitte kurz warten");
        if(r.code!=200) throw new IOException("Mojang-API Fehler (HTTP "+r.code+")");
        try{
            JsonObject o = new JsonParser().parse(r.body).getAsJsonObject();
            // Missing id or name fields throw a RuntimeException, which is wrapped in the
            // IOException below.
            return new Profile(parseUuid(o.get("id").getAsString()), o.get("name").getAsString());
        }catch(RuntimeException e){ throw new IOException("Antwort der Mojang-API nicht lesbar"); }
    }


    private static java.util.UUID parseUuid(String hex){
        // Mojang liefert UUIDs ohne Bindestriche
        return java.util.UUID.fromString(hex.replaceFirst(
                "(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)","$1-$2-$3-$4-$5"));
    }
}
