/*
 * Fetches league standings over HTTP and prints them as chat lines. show takes the configured base
 * address, and on a daemon thread it requests /api/liga, reads the whole body as UTF-8 and parses
 * it with Gson. say hands each line to func_152344_a as a task, which sends it only if
 * field_71439_g is set when the task runs. tr picks the English or German text from
 * Lang.english().
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;

/**
 * Der Liga-Stand im Chat — Saison, gespielte Spieltage und die ersten acht Plätze der Tabelle.
 */
public final class LeagueInfo {

   private LeagueInfo() {}

   private static String tr(String de, String en) { return Lang.english() ? en : de; }

   private static void say(String msg) {
      Minecraft.func_71410_x().func_152344_a(() -> {
         if (Minecraft.func_71410_x().field_71439_g != null)
            Minecraft.func_71410_x().field_71439_g.func_145747_a(
                  SignalText.component("\u00a78\u00bb \u00a7b[Liga] \u00a7r" + msg));
      });
   }

   /** Holt /api/liga vom Server und gibt eine kompakte Übersicht im Chat aus. */
   public static void show() {
      String server = AscendWeb.base();
      // An empty base address ends here with a message, before any thread starts.
      if (server.isEmpty()) { say("\u00a7h" + tr("Kein Ascend-Server eingetragen.", "No Ascend server set.")); return; }
      Thread t = new Thread(() -> {
         try {
            HttpURLConnection c = (HttpURLConnection) new URL(server + "/api/liga").openConnection();
            // A connect taking over 5 s, or any read over 10 s, throws, and the catch below
            // handles it.
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            // Any status other than 200 gives the unreachable message and skips parsing.
            if (c.getResponseCode() != 200)
               { say("\u00a7h" + tr("Die Liga ist gerade nicht erreichbar.", "The league is not reachable right now.")); return; }
            JsonObject o;
            try (InputStream in = c.getInputStream()) {
               ByteArrayOutputStream out = new ByteArrayOutputStream();
               byte[] buf = new byte[4096];
               int n;
               while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
               // Bytes are collected until read returns -1 and decoded in one piece, so multi-byte
               // characters are never split across buffers.
               o = new JsonParser().parse(new String(out.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonArray days = o.getAsJsonArray("days");
            JsonArray table = o.getAsJsonArray("table");
            int done = 0;
            // Counts days whose done flag is true; for three days flagged true, false, true the
            // summary reads 2/3.
            for (JsonElement d : days) done += d.getAsJsonObject().get("done").getAsBoolean() ? 1 : 0;
            say("\u00a77" + tr("Saison ", "Season ") + "\u00a7f" + o.get("season").getAsString() + " \u00a78\u00b7 \u00a77"
                  + done + "/" + days.size() + tr(" Spieltage gespielt", " matchdays played"));
            // An empty table prints this hint instead of rows; the browser link still follows.
            if (table.size() == 0) say("\u00a77" + tr("Noch keine Wertung \u2013 spiel den nächsten Samstags-Cup für deinen Clan.",
                  "No scores yet \u2013 play the next Saturday cup for your clan."));
            // Prints at most the first eight rows, numbered from 1.
            for (int i = 0; i < table.size() && i < 8; i++) {
               JsonObject r = table.get(i).getAsJsonObject();
               say("\u00a7f" + (i + 1) + ". \u00a7b" + r.get("tag").getAsString() + " \u00a77" + r.get("name").getAsString()
                     + " \u00a78\u2013 \u00a7g" + r.get("pts").getAsInt() + " " + tr("Punkte", "points") + " \u00a78("
                     + r.get("days").getAsInt() + " " + tr("Spieltage", "matchdays") + ", " + r.get("wins").getAsInt() + " "
                     + tr("Siege", "wins") + ")");
            }
            say("\u00a78" + tr("Alles im Browser: ", "Everything in the browser: ") + server + "/liga");
         } catch (Exception e) {
            // Missing or mistyped JSON fields also end up here, so some lines may already be in
            // chat before this message.
            say("\u00a7h" + tr("Die Liga ist gerade nicht erreichbar.", "The league is not reachable right now."));
         }
      }, "Ascend-Liga");
      // A daemon thread, so a hanging request does not keep the JVM running on exit.
      t.setDaemon(true);
      t.start();
   }
}
