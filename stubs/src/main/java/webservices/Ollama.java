// Plain stand-in for a local Ollama server (http://localhost:11434), which runs language models that this machine has not:
// /api/tags lists the installed models (ollama.json, plus those pulled since), /api/pull installs one of the library's, and
// /api/chat and /api/generate answer from the request itself, without a model: the sentences of the given context that share
// the most words with the question, or, where JSON is asked for, the first numbered option of the question. Streamed or whole.
package webservices;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import webservices.Listener.Reply;
import webservices.Listener.Request;

final class Ollama {
    private static final JsonObject DATA = WebServices.json("ollama.json");
    private static final Set<String> INSTALLED = new LinkedHashSet<>();
    private static final Pattern OPTION = Pattern.compile("(?m)^\\s*(\\d+)[.)]\\s*(.+)$");

    static {
        for (JsonElement m : DATA.getAsJsonArray("installed")) INSTALLED.add(m.getAsString());
    }

    private Ollama() {}

    /** "name" and "name:latest" are one model. */
    private static String full(String model) {
        return model.contains(":") ? model : model + ":latest";
    }

    static Reply handle(Request r) throws Exception {
        if (r.path().equals("/api/tags")) return tags();
        if (!r.method().equals("POST")) return Reply.status(405);
        JsonObject body = JsonParser.parseString(r.text()).getAsJsonObject();
        String model = full(body.has("model") ? body.get("model").getAsString() : body.has("name") ? body.get("name").getAsString() : "");
        boolean stream = !body.has("stream") || body.get("stream").getAsBoolean();
        if (r.path().equals("/api/pull")) return pull(model, stream);
        if (!r.path().equals("/api/chat") && !r.path().equals("/api/generate")) return Reply.status(404);
        boolean known;
        synchronized (INSTALLED) {
            known = INSTALLED.contains(model);
        }
        if (!known) return error(404, "model \"" + model + "\" not found, try pulling it first");
        boolean chat = r.path().equals("/api/chat");
        StringBuilder context = new StringBuilder();
        String question;
        if (chat) {
            JsonArray messages = body.getAsJsonArray("messages");
            question = "";
            for (int i = 0; i < messages.size(); i++) {
                String content = messages.get(i).getAsJsonObject().get("content").getAsString();
                boolean last = i == messages.size() - 1 && "user".equals(messages.get(i).getAsJsonObject().get("role").getAsString());
                if (last) question = content;
                else context.append(content).append('\n');
            }
        } else {
            String prompt = body.has("prompt") ? body.get("prompt").getAsString() : "";
            if (prompt.isEmpty()) return finished(model, false, "", "load");
            int cut = prompt.lastIndexOf("\n\n");
            question = cut < 0 ? prompt : prompt.substring(cut + 2);
            context.append(cut < 0 ? "" : prompt.substring(0, cut));
        }
        // Only the string format "json" switches to the option pick; a JSON schema object, which
        // Ollama accepts for structured output, falls through to the plain answer here.
        String answer = "json".equals(body.has("format") && body.get("format").isJsonPrimitive() ? body.get("format").getAsString() : "")
                ? pick(question) : answer(context.toString(), question);
        if (!stream) return finished(model, chat, answer, "stop");
        StringBuilder lines = new StringBuilder();
        // Streamed pieces are split after each space rather than by model tokens, and no line
        // carries the timing and token counts that Ollama adds to its final line.
        for (String part : answer.split("(?<= )")) lines.append(line(model, chat, part, false, null)).append('\n');
        lines.append(line(model, chat, "", true, "stop")).append('\n');
        return new Reply(200, "application/x-ndjson", new LinkedHashMap<>(), lines.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The first numbered option of the question as {"pick": n, "say": text}; pick 0 and nothing to say without options. */
    static String pick(String question) {
        JsonObject out = new JsonObject();
        Matcher m = OPTION.matcher(question);
        boolean found = m.find();
        out.addProperty("pick", found ? Integer.parseInt(m.group(1)) : 0);
        out.addProperty("say", found ? m.group(2).strip() : "");
        return out.toString();
    }

    /** The (at most two) sentences of the context that share the most words of four letters or more with the question, in their order. */
    static String answer(String context, String question) {
        Set<String> words = new LinkedHashSet<>();
        for (String w : question.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (w.length() >= 4) words.add(w);
        List<String> sentences = new ArrayList<>();
        for (String s : context.split("(?<=[.!?])\\s+|\\n+")) if (!s.isBlank()) sentences.add(s.strip());
        int[] score = new int[sentences.size()];
        for (int i = 0; i < sentences.size(); i++)
            for (String w : sentences.get(i).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (words.contains(w)) score[i]++;
        int first = -1, second = -1;
        for (int i = 0; i < score.length; i++) {
            if (score[i] == 0) continue;
            if (first < 0 || score[i] > score[first]) { second = first; first = i; }
            else if (second < 0 || score[i] > score[second]) second = i;
        }
        if (first < 0) return "No facts about: " + question.strip();
        return second < 0 ? sentences.get(first) : sentences.get(Math.min(first, second)) + " " + sentences.get(Math.max(first, second));
    }

    private static JsonObject line(String model, boolean chat, String text, boolean done, String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("model", model);
        o.addProperty("created_at", Instant.now().toString());
        if (chat) {
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", text);
            o.add("message", message);
        } else o.addProperty("response", text);
        o.addProperty("done", done);
        if (reason != null) o.addProperty("done_reason", reason);
        return o;
    }

    private static Reply finished(String model, boolean chat, String text, String reason) {
        return Reply.json(200, line(model, chat, text, true, reason));
    }

    private static Reply tags() throws Exception {
        JsonArray models = new JsonArray();
        synchronized (INSTALLED) {
            for (String name : INSTALLED) {
                JsonObject m = new JsonObject();
                m.addProperty("name", name);
                m.addProperty("model", name);
                // The digest is the SHA-256 of the model's name, and no size, modified_at or
                // details fields are given, unlike Ollama, whose digest identifies the model's
                // stored manifest.
                m.addProperty("digest", digest(name));
                models.add(m);
            }
        }
        JsonObject body = new JsonObject();
        body.add("models", models);
        return Reply.json(200, body);
    }

    private static String digest(String name) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8)));
    }

    /** Installs a model the library has (with or without its tag); progress lines when streamed. */
    private static Reply pull(String model, boolean stream) throws Exception {
        boolean inLibrary = false;
        for (JsonElement m : DATA.getAsJsonArray("library")) inLibrary |= full(m.getAsString()).equals(model);
        if (!inLibrary) return error(500, "pull model manifest: file does not exist");
        synchronized (INSTALLED) {
            INSTALLED.add(model);
        }
        StringBuilder lines = new StringBuilder();
        // Progress is five fixed lines with a total of 4, not real byte counts, and the manifest,
        // verifying and writing statuses Ollama sends before success are left out.
        if (stream) for (int done = 0; done <= 4; done++)
            lines.append("{\"status\":\"pulling ").append(digest(model), 0, 12).append("\",\"digest\":\"sha256:").append(digest(model))
                    .append("\",\"total\":4,\"completed\":").append(done).append("}\n");
        lines.append("{\"status\":\"success\"}\n");
        return new Reply(200, "application/x-ndjson", new LinkedHashMap<>(), lines.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return Reply.json(status, body);
    }
}
