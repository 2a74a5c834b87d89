/*
 * Mirrors a running, non-simulated replay round to the web server while live streaming is enabled.
 * tick is called repeatedly and decides when to send: about once a second sendFrame posts a small
 * JSON frame built by frame, and every 90 s sendBlocks uploads a gzip block snapshot. Each send
 * runs on its own daemon thread, and frameBusy or blocksBusy skips a new send while the previous
 * one of that kind is still running. All state is static and belongs to the current round, keyed
 * by r.start; when streaming stops, end notifies the server once.
 */
package de.dranetor.client.module.general;

/**
 * Spiegelt ein laufendes Replay live an den Server: 1×/s ein kleiner JSON-Frame (Positionen
 * + neue Events + Team-Status), alle 90s die Block-Karte (gzip).
 */
final class LiveWeb {
    private LiveWeb() {}

    /**
     * Start key of the round being mirrored; 0 means no round is live, so end is called only once
     * per round.
     */
    private static long round;
    private static long nextFrame;
    private static long nextBlocks;
    /**
     * Index into r.events of the next event to examine; it only moves forward within a round.
     */
    private static int sentEvents;
    /** Ein asynchroner Versand je Art gleichzeitig – bei langsamer Verbindung wird übersprungen statt zu stauen. */
    private static volatile boolean frameBusy, blocksBusy;

    // Im anonymen Modus bekommt jeder Name je Runde einen Alias aus Teamfarbe und laufender Nummer
    // (per Team gezählt); gleiche Namen behalten ihren Alias.
    private static final java.util.Map<String, String> ALIAS = new java.util.HashMap<>();
    /**
     * Per-team counters that number the aliases; they are cleared together with ALIAS at each new
     * round.
     */
    private static final java.util.Map<Character, Integer> PER_TEAM = new java.util.HashMap<>();
    private static String teamName(char t) {
        // Maps a team letter to its German colour name by position, e.g. 'B' is index 1, giving
        // "Blau"; letters outside the string give "Spieler".
        int i = "RBGYAWPS".indexOf(t);
        String[] n = {"Rot", "Blau", "Grün", "Gelb", "Aqua", "Weiß", "Pink", "Grau"};
        return i >= 0 ? n[i] : "Spieler";
    }

    /**
     * The alias is keyed by name alone, so a name keeps its first alias even if its team letter
     * changes later in the round. Example: the first two red names get "Rot 1" and "Rot 2". A name
     * with team '?' and no alias yet gets "?" and is not stored, so it can still receive an alias
     * once its team is known.
     */
    private static String shown(String name, char team, boolean anon) {
        if (!anon) return name;
        String a = ALIAS.get(name);
        if (a == null && team != '?') {
            a = teamName(team) + " " + PER_TEAM.merge(team, 1, Integer::sum);
            ALIAS.put(name, a);
        }
        return a == null ? "?" : a;
    }

    /**
     * Rounds to one decimal place, e.g. 12.34 becomes 123.4, rounds to 123, giving 12.3.
     */
    private static float r1(float v) { return Math.round(v * 10) / 10f; }

    static void tick(net.minecraft.client.Minecraft mc, boolean enabled, boolean anon) {
        AiCoach.RoundLog r = AiCoach.currentRound();
        long now = System.currentTimeMillis();
        // Every condition must hold; when any fails, a round that was live is ended and reset to
        // 0.
        boolean live = enabled && r != null && !r.sim && r.replay != null && mc.field_71439_g != null;
        if (!live) {
            if (round != 0) { end(round); round = 0; }
            return;
        }
        if (r.start != round) {
            // Neue Runde: Zähler und Aliase zurücksetzen
            round = r.start;
            sentEvents = 0;
            ALIAS.clear();
            PER_TEAM.clear();
            // Zero makes the first frame of a new round go out on this tick.
            nextFrame = 0;
            nextBlocks = now + 15_000; // erste Block-Karte nach 15 s
        }
        // The next deadline is set only when a send starts, so a frame skipped while busy goes out
        // on the first tick after the flag clears.
        if (now >= nextFrame && !frameBusy) { nextFrame = now + 1000; sendFrame(r, anon); }
        if (now >= nextBlocks && !blocksBusy) { nextBlocks = now + 90_000; sendBlocks(r); }
    }

    private static com.google.gson.JsonObject frame(AiCoach.RoundLog r, boolean anon) {
        float t = r.secF();
        Replay3D d = r.replay;
        com.google.gson.JsonObject f = new com.google.gson.JsonObject();
        f.addProperty("t", r1(t));
        java.util.List<float[]> sp = d.self.pts;
        if (!sp.isEmpty()) {
            // Only the newest point is sent: indices 1–3 rounded to one decimal, index 4 as an
            // integer and index 7 unchanged.
            float[] p = sp.get(sp.size() - 1);
            com.google.gson.JsonArray me = new com.google.gson.JsonArray();
            me.add(new com.google.gson.JsonPrimitive(r1(p[1])));
            me.add(new com.google.gson.JsonPrimitive(r1(p[2])));
            me.add(new com.google.gson.JsonPrimitive(r1(p[3])));
            me.add(new com.google.gson.JsonPrimitive(Math.round(p[4])));
            me.add(new com.google.gson.JsonPrimitive(p[7]));
            f.add("me", me);
        }
        com.google.gson.JsonArray o = new com.google.gson.JsonArray();
        for (Replay3D.Track tr : d.others.values()) {
            if (tr.pts.isEmpty()) continue;
            float[] p = tr.pts.get(tr.pts.size() - 1);
            // p[0] is compared with the round time t, so a track whose last point is 2.5 s old at
            // t = 100 is left out.
            if (t - p[0] > 2f) continue; // länger als 2 s ohne neuen Punkt: weglassen
            com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            a.add(new com.google.gson.JsonPrimitive(shown(tr.name, tr.team, anon)));
            a.add(new com.google.gson.JsonPrimitive(String.valueOf(tr.team)));
            a.add(new com.google.gson.JsonPrimitive(r1(p[1])));
            a.add(new com.google.gson.JsonPrimitive(r1(p[2])));
            a.add(new com.google.gson.JsonPrimitive(r1(p[3])));
            a.add(new com.google.gson.JsonPrimitive(Math.round(p[4])));
            o.add(a);
        }
        f.add("o", o);
        // Neue Events seit dem letzten Frame (nur Arten 1–3). Im anonymen Modus werden
        // Klammerzusätze aus dem Text entfernt.
        com.google.gson.JsonArray ev = new com.google.gson.JsonArray();
        while (sentEvents < r.events.size()) {
            // The counter moves past every event, including kinds that are not sent, and it
            // advances while the frame is built, so an event never appears in a later frame
            // whatever the post result.
            AiCoach.Event e = r.events.get(sentEvents++);
            if (e.kind == 1 || e.kind == 2 || e.kind == 3) {
                com.google.gson.JsonArray a = new com.google.gson.JsonArray();
                a.add(new com.google.gson.JsonPrimitive(e.sec));
                a.add(new com.google.gson.JsonPrimitive(e.kind));
                // In anonymous mode "Kill (Steve)" becomes "Kill" after the bracketed part is
                // removed and the result is trimmed.
                a.add(new com.google.gson.JsonPrimitive(anon ? e.text.replaceAll("\\([^)]*\\)", "").trim() : e.text));
                ev.add(a);
            }
        }
        f.add("ev", ev);
        // Team-Status: [Letter, Bett(1/0), Lebende, eliminiert(1/0)]
        com.google.gson.JsonArray tm = new com.google.gson.JsonArray();
        try {
            for (de.dranetor.client.core.Bedwars.TeamStatus s
                    : de.dranetor.client.core.Bedwars.teams(net.minecraft.client.Minecraft.func_71410_x()).values()) {
                com.google.gson.JsonArray a = new com.google.gson.JsonArray();
                a.add(new com.google.gson.JsonPrimitive(String.valueOf(s.letter)));
                a.add(new com.google.gson.JsonPrimitive(s.bed ? 1 : 0));
                a.add(new com.google.gson.JsonPrimitive(s.alive));
                a.add(new com.google.gson.JsonPrimitive(s.eliminated ? 1 : 0));
                tm.add(a);
            }
        } catch (RuntimeException ignored) {}
        f.add("tm", tm);
        f.addProperty("k", r.kills);
        f.addProperty("f", r.finals);
        f.addProperty("b", r.beds);
        return f;
    }

    private static void sendFrame(AiCoach.RoundLog r, boolean anon) {
        String server = AscendWeb.base();
        String token = FriendsOnline.TOKEN.get();
        // Without a server base or token nothing is built, so sentEvents does not advance and
        // pending events wait for a later frame.
        if (server.isEmpty() || token.isEmpty()) return;
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("uuid", FriendsOnline.myUuid(net.minecraft.client.Minecraft.func_71410_x()));
        body.addProperty("token", token);
        body.addProperty("start", r.start);
        body.addProperty("map", r.map == null ? "" : r.map);
        body.add("frame", frame(r, anon));
        // Set before the thread starts and cleared in finally, so a failed post still frees the
        // slot.
        frameBusy = true;
        Thread t = new Thread(() -> {
            try { FriendsOnline.post(server, "/api/live/frame", body); }
            catch (Exception e) { de.dranetor.client.core.BwLog.LOG.debug("Live: " + e); }
            finally { frameBusy = false; }
        }, "Ascend-Live");
        t.setDaemon(true);
        t.start();
    }

    private static void sendBlocks(AiCoach.RoundLog r) {
        String server = AscendWeb.base();
        String token = FriendsOnline.TOKEN.get();
        if (server.isEmpty() || token.isEmpty() || !r.replay.textured) return;
        // The map is copied on this thread so background compression works on a fixed key set; the
        // int[] values themselves are shared with the replay.
        java.util.Map<Long, int[]> snap = new java.util.HashMap<>(r.replay.chunks);
        String uuid = FriendsOnline.myUuid(net.minecraft.client.Minecraft.func_71410_x());
        long start = r.start;
        blocksBusy = true;
        Thread t = new Thread(() -> {
            try {
                byte[] gz = ReplayExport.blocksOnly(snap);
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                        server + "/api/live/blocks?uuid=" + java.net.URLEncoder.encode(uuid, "UTF-8")
                        + "&token=" + java.net.URLEncoder.encode(token, "UTF-8")
                        + "&start=" + start).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(20000);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/gzip");
                // The body length is known in advance, so the request is streamed with an exact
                // Content-Length.
                c.setFixedLengthStreamingMode(gz.length);
                try (java.io.OutputStream os = c.getOutputStream()) { os.write(gz); }
                // Reading the response code makes the request complete; the code itself is
                // ignored.
                c.getResponseCode();
                c.disconnect();
            } catch (Exception e) { de.dranetor.client.core.BwLog.LOG.debug("Live-Map: " + e); }
            finally { blocksBusy = false; }
        }, "Ascend-Live-Map");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Fire-and-forget with no busy flag, and any failure is silently ignored.
     */
    private static void end(long start) {
        String server = AscendWeb.base();
        String token = FriendsOnline.TOKEN.get();
        if (server.isEmpty() || token.isEmpty()) return;
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("uuid", FriendsOnline.myUuid(net.minecraft.client.Minecraft.func_71410_x()));
        body.addProperty("token", token);
        body.addProperty("start", start);
        Thread t = new Thread(() -> {
            try { FriendsOnline.post(server, "/api/live/end", body); } catch (Exception ignored) {}
        }, "Ascend-Live-Ende");
        t.setDaemon(true);
        t.start();
    }
}
