/*
 * Talks to a local Ollama server over HTTP from daemon threads, so the calling thread never waits
 * on the network. online() and checkNow() run check(), which lists the installed models and sets
 * online and status; pull() downloads the model and then checks again. ask() copies the
 * conversation and builds the system prompt on the calling thread. It then streams the answer on a
 * worker and passes each finished sentence to Jarvis through emitSentences. Afterwards it stores
 * the exchange with remember() and, if allowed, runs the [[...]] commands.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * Jarvis' real AI: free questions go to the local Ollama server that the AI coach settings name
 * (address and model). The answer streams in and is spoken sentence by sentence. A short
 * conversation is kept until the world changes. With "KI darf Befehle ausführen" the model may
 * add a command line in double brackets, which Jarvis' own command rules then carry out.
 */
final class JarvisMind {
    /** The connection is checked again after this long. */
    static final long CHECK_MS = 30_000L;
    /** Messages kept for the conversation, user and Jarvis together. */
    static final int HISTORY = 12;

    /** Shown in the Jarvis settings. */
    static volatile String status = "";

    /**
     * Written by the check and ask threads and read by callers of online(); a failed ask() sets it
     * false without a new check.
     */
    private static volatile boolean online;
    /**
     * True while a check thread runs; check() re-tests it under its lock, so a second call returns
     * without starting a thread.
     */
    private static volatile boolean checking;
    /**
     * Start time of the last check, or time of the last ask() failure; online() compares it with
     * CHECK_MS, and zero makes a check overdue.
     */
    private static volatile long checkedAt;
    private static volatile boolean pulling;
    /**
     * Role and text pairs in send order. Code that copies or changes several entries takes the
     * list's own lock, as ask() and remember() do.
     */
    private static final List<String[]> CONVERSATION = Collections.synchronizedList(new ArrayList<>());
    /**
     * Matches a command of 1 to 80 characters without ']' inside, e.g. [[status]] gives group 1
     * "status".
     */
    private static final Pattern ACTION = Pattern.compile("\\[\\[([^\\]]{1,80})\\]\\]");
    /** A sentence ends with . ! or ? followed by a space or line break. */
    private static final Pattern SENTENCE_END = Pattern.compile("[.!?](\\s|$)");

    private JarvisMind() {}

    /** The model named in the AI coach, llama3.1 when empty. */
    static String model() {
        String m = AiCoach.MODEL.get().trim();
        return m.isEmpty() ? "llama3.1" : m;
    }

    private static String base() {
        // Removes one trailing slash after trimming, so that appending a path such as /api/tags
        // gives a single slash.
        return AiCoach.URL_SETTING.get().trim().replaceAll("/$", "");
    }

    /** Whether Ollama answered with the model installed. Rechecks in the background now and then. */
    static boolean online() {
        // checking is read without the lock, so two threads may both call check(); the lock and
        // its own test keep it to one thread.
        if (!checking && System.currentTimeMillis() - checkedAt > CHECK_MS) check();
        return online;
    }

    /** Checks the connection again right away (in the background). */
    static void checkNow() {
        // Clearing the time also makes the next online() call overdue; if a check is already
        // running, check() returns and that check's result stands.
        checkedAt = 0;
        check();
    }

    private static synchronized void check() {
        if (checking) return;
        checking = true;
        // Stamped before the thread starts, so online() calls within the next CHECK_MS start no
        // new check even after this one ends.
        checkedAt = System.currentTimeMillis();
        Thread t = new Thread(() -> {
            try {
                // GET with a 5 s read timeout. A network failure, bad JSON or a missing models
                // array all land in the catch and mark Jarvis offline.
                JsonObject tags = new JsonParser().parse(request("/api/tags", null, 5000)).getAsJsonObject();
                boolean found = false;
                String want = model();
                for (JsonElement m : tags.getAsJsonArray("models")) {
                    String n = m.getAsJsonObject().get("name").getAsString();
                    // A name matches with any tag, e.g. the model llama3.1 matches llama3.1:latest
                    // but not llama3.10.
                    if (n.equals(want) || n.startsWith(want + ":")) found = true;
                }
                online = found;
                status = found ? "§g" + Jarvis.tr("bereit · ", "ready · ") + want
                        : "§e" + Jarvis.tr("läuft, aber das Modell fehlt – \"KI-Modell laden\"",
                        "running, but the model is missing – \"Load AI model\"");
            } catch (Exception e) {
                online = false;
                status = "§h" + Jarvis.tr("nicht erreichbar", "not reachable");
            } finally {
                // Cleared in finally, so a failed check never blocks later ones.
                checking = false;
            }
        }, "BwClient-JarvisMindCheck");
        t.setDaemon(true);
        t.start();
    }

    /** Loads the model into Ollama; progress shows in the status. */
    static void pull() {
        if (pulling) return;
        pulling = true;
        status = "§7" + Jarvis.tr("Modell wird geladen …", "Loading model …");
        Thread t = new Thread(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("model", model());
                body.addProperty("stream", true);
                // Read timeout 0 means no read timeout, so a long pause between progress lines
                // does not end the download.
                HttpURLConnection c = open("/api/pull", body.toString(), 0);
                try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        if (line.trim().isEmpty()) continue;
                        // Ollama streams one JSON object per line; an error object aborts the
                        // download through the catch below.
                        JsonObject o = new JsonParser().parse(line).getAsJsonObject();
                        if (o.has("error")) throw new IOException(o.get("error").getAsString());
                        long total = o.has("total") ? o.get("total").getAsLong() : 0;
                        long done = o.has("completed") ? o.get("completed").getAsLong() : 0;
                        // Whole percent, e.g. 512 of 2048 shows 25 %; without a total only the
                        // dots show.
                        status = "§7" + Jarvis.tr("Modell wird geladen", "Loading model")
                                + (total > 0 ? " · " + done * 100 / total + " %" : " …");
                    }
                }
                // After a finished download the model list is read again, so online and status
                // reflect the new model.
                checkNow();
            } catch (Exception e) {
                status = "§h" + Jarvis.tr("Modell nicht geladen: ", "Model not loaded: ") + e.getMessage();
            } finally {
                pulling = false;
            }
        }, "BwClient-JarvisMindPull");
        t.setDaemon(true);
        t.start();
    }

    /** Drops the conversation, e.g. in a new world. */
    static void forget() {
        CONVERSATION.clear();
    }

    /**
     * Built fresh for each question, so language, form of address, game context, memory and
     * command list follow the current settings.
     */
    private static String system() {
        String sir = Jarvis.sir();
        StringBuilder s = new StringBuilder("You are J.A.R.V.I.S., a witty, loyal, concise AI butler helping the user "
                + "in Hypixel Bed Wars. Answer in " + (Jarvis.english() ? "British English" : "German (use 'du')")
                + ", in at most 3 short spoken sentences, without markdown"
                + (sir.isEmpty() ? "" : ", address the user as " + sir) + ". Never suggest cheating or automated inputs.\n\n"
                + AiCoach.BEDWARS_FACTS_PUBLIC + CoachWissen.forPrompt(1200)
                + "\n\nGame context:\n" + JarvisBrain.context());
        if (Jarvis.LEARN.on()) s.append(JarvisMemory.forPrompt());
        // The same setting gates both this instruction and the running of commands in ask().
        if (Jarvis.AI_ACTIONS.on())
            s.append("\n\nIf the user wants you to do something in the client, add one line [[command]] with the command in "
                    + "German, one of: schalte <modul> an, schalte <modul> aus, öffne rundenzentrale, status, wochenbericht, "
                    + "sei still, lauter, leiser. Only when asked.");
        return s.toString();
    }

    /** Answers a free question; the sentences arrive on the client thread as they are generated. */
    static void ask(String question) {
        // Cleared later by the first spoken sentence, by the error path, or at the end of the
        // worker when nothing was spoken.
        Jarvis.thinking = true;
        List<String[]> past;
        // Copied under the list's lock on the calling thread, so the worker sends a fixed history
        // even if remember() runs meanwhile.
        synchronized (CONVERSATION) { past = new ArrayList<>(CONVERSATION); }
        Minecraft mc = Minecraft.func_71410_x();
        // Built here, so the game context is read on the calling thread and not on the worker.
        String prompt = system();
        Thread t = new Thread(() -> {
            StringBuilder all = new StringBuilder();
            try {
                JsonObject body = new JsonObject();
                body.addProperty("model", model());
                body.addProperty("stream", true);
                body.addProperty("keep_alive", "30m");
                JsonArray msgs = new JsonArray();
                // Order sent: system prompt, earlier messages, then the new question.
                msgs.add(msg("system", prompt));
                for (String[] m : past) msgs.add(msg(m[0], m[1]));
                msgs.add(msg("user", question));
                body.add("messages", msgs);
                // The 60 s read timeout applies between streamed lines, not to the whole answer.
                HttpURLConnection c = open("/api/chat", body.toString(), 60_000);
                StringBuilder pending = new StringBuilder();
                // A one-element array, so emitSentences can clear it across calls; it stays true
                // until a sentence has been handed on.
                boolean[] first = {true};
                try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        if (line.trim().isEmpty()) continue;
                        JsonObject o = new JsonParser().parse(line).getAsJsonObject();
                        if (o.has("error")) throw new IOException(o.get("error").getAsString());
                        if (o.has("message")) {
                            // all keeps the whole answer for the history and the commands; pending
                            // keeps only the part not yet spoken.
                            String part = o.getAsJsonObject("message").get("content").getAsString();
                            all.append(part);
                            pending.append(part);
                            emitSentences(mc, pending, first, false);
                        }
                        // Stops at the done flag even if the server keeps the stream open.
                        if (o.has("done") && o.get("done").getAsBoolean()) break;
                    }
                }
                // Whatever is left without a closing punctuation mark is spoken as the last
                // sentence.
                emitSentences(mc, pending, first, true);
                // The history stores the spoken form, without command lines or stars.
                remember(question, speech(all.toString()));
                if (Jarvis.AI_ACTIONS.on()) {
                    Matcher m = ACTION.matcher(all);
                    // Each command in the full answer is queued in order to run through
                    // JarvisBrain.answer; a null reply is not spoken.
                    while (m.find()) {
                        String command = m.group(1).trim();
                        mc.func_152344_a(() -> {
                            String reply = JarvisBrain.answer(command);
                            if (reply != null) Jarvis.say(reply);
                        });
                    }
                }
                // When the answer yielded no spoken sentence, nothing else clears the thinking
                // flag.
                if (first[0]) mc.func_152344_a(() -> Jarvis.thinking = false);
            } catch (Exception e) {
                BwLog.LOG.info("Jarvis-KI: " + e);
                // Stamping checkedAt makes online() wait CHECK_MS before checking again. Sentences
                // already spoken stay, but the exchange is not remembered.
                online = false;
                checkedAt = System.currentTimeMillis();
                status = "§h" + Jarvis.tr("nicht erreichbar", "not reachable");
                mc.func_152344_a(() -> {
                    Jarvis.thinking = false;
                    Jarvis.say(Jarvis.tr("Meine Verbindung zur lokalen KI ist gestört. Läuft Ollama?",
                            "My link to the local AI is down. Is Ollama running?"));
                });
            }
        }, "BwClient-JarvisMind");
        t.setDaemon(true);
        t.start();
    }

    /** The answer without command lines and markdown stars. */
    static String speech(String text) {
        // Commands go first, then "**", then runs of whitespace collapse, e.g. "Done. [[status]]
        // **Sir**" becomes "Done. Sir".
        return ACTION.matcher(text).replaceAll("").replace("**", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * Hands every finished sentence of {@code pending} to Jarvis and keeps the unfinished rest.
     * At the end of the answer the rest counts as a sentence too.
     */
    private static void emitSentences(Minecraft mc, StringBuilder pending, boolean[] first, boolean end) {
        while (true) {
            int open = pending.indexOf("[[");
            // An unfinished command is a "[[" with no "]]" after it, e.g. pending "Sure. Doing
            // [[schalte" speaks "Sure." and then waits at "Doing".
            boolean openAction = open >= 0 && pending.indexOf("]]", open) < 0;
            Matcher m = SENTENCE_END.matcher(pending);
            // At the end everything counts; otherwise the cut is after the first sentence mark and
            // its following space, or -1 if there is none.
            int cut = end ? pending.length() : m.find() ? m.end() : -1;
            // A command line that is still arriving is never spoken; the sentence waits for it.
            if (!end && openAction && (cut < 0 || cut > open)) return;
            // cut is -1 without a sentence end, and 0 once the rest has been used up at the end,
            // which ends the loop.
            if (cut <= 0) return;
            String sentence = speech(pending.substring(0, cut));
            pending.delete(0, cut);
            // A piece that held only a command line is dropped silently, and the loop goes on with
            // the rest.
            if (sentence.isEmpty()) continue;
            // Copied because first[0] changes before the scheduled lambda runs.
            boolean isFirst = first[0];
            first[0] = false;
            mc.func_152344_a(() -> {
                Jarvis.thinking = false;
                Jarvis.sayPart(sentence, isFirst);
            });
        }
    }

    private static void remember(String question, String answer) {
        // Two entries are always added together and the oldest are removed from the front. HISTORY
        // 12 keeps the last six question and answer pairs, each in order.
        synchronized (CONVERSATION) {
            CONVERSATION.add(new String[] {"user", question});
            CONVERSATION.add(new String[] {"assistant", answer});
            while (CONVERSATION.size() > HISTORY) CONVERSATION.remove(0);
        }
    }

    private static JsonObject msg(String role, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("role", role);
        o.addProperty("content", content);
        return o;
    }

    private static HttpURLConnection open(String path, String json, int readTimeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        // Connect timeout 3 s for every request; each caller sets its own read timeout.
        c.setConnectTimeout(3000);
        c.setReadTimeout(readTimeout);
        c.setRequestMethod(json == null ? "GET" : "POST");
        // Only POST requests carry a JSON body; a null body means GET.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the status; 400 and above become an
        // IOException for the callers' catch blocks.
        if (c.getResponseCode() >= 400) throw new IOException("HTTP " + c.getResponseCode());
        return c;
    }

    private static String request(String path, String json, int readTimeout) throws IOException {
        HttpURLConnection c = open(path, json, readTimeout);
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            // Lines are joined without separators, which keeps the single JSON document of
            // /api/tags intact.
            for (String l; (l = r.readLine()) != null; ) sb.append(l);
        }
        return sb.toString();
    }
}
