/*
 * Sends one question to a loopback Ollama chat endpoint and returns the reply text. ask builds a
 * non-streaming chat body: a system message holds the facts and a user message holds the question.
 * It checks the base URL through local and posts the body with the shared HttpClient. It then
 * checks the reply's size, status and JSON before returning the answer.
 */
package de.dranetor.modern.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;

/**
 * Asks a local Ollama server through its chat API. Only loopback addresses are accepted, so no
 * question or game fact ever leaves the machine.
 */
public final class OllamaChat {
    /**
     * Shared client with a 3 second connect timeout; redirects are never followed, so a reply
     * cannot send the request on to another host.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3))
        .followRedirects(HttpClient.Redirect.NEVER).build();

    private OllamaChat() {}

    /** The server address as a URI; throws IllegalArgumentException unless it is plain http on a loopback host. */
    public static URI local(String url) {
        URI uri = URI.create(url.strip().replaceAll("/+$", ""));
        // The host must be exactly one of these names, and user info, query, fragment or any path
        // is refused.
        if (!"http".equals(uri.getScheme()) || !Set.of("localhost", "127.0.0.1", "::1", "[::1]").contains(uri.getHost())
            || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
            || uri.getRawPath() != null && !uri.getRawPath().isEmpty())
            throw new IllegalArgumentException("Nur ein lokaler Ollama-Server ist erlaubt");
        return uri;
    }

    /** One question with the observed facts as context; the answer is at most 2000 characters. */
    public static String ask(String baseUrl, String model, String question, String facts, boolean english) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("stream", false);
        JsonArray messages = new JsonArray();
        JsonObject system = new JsonObject();
        system.addProperty("role", "system");
        system.addProperty("content", (english
            ? "You are Jarvis, a short and friendly assistant in a Minecraft Bedwars client. Answer in English in at most three sentences. Use only these observed facts and say so when they do not answer the question: "
            : "Du bist Jarvis, ein knapper, freundlicher Assistent in einem Minecraft-Bedwars-Client. Antworte auf Deutsch in höchstens drei Sätzen. Nutze nur diese beobachteten Fakten und sag es, wenn sie die Frage nicht beantworten: ") + facts);
        messages.add(system);
        JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        user.addProperty("content", question);
        messages.add(user);
        body.add("messages", messages);
        // The checked base URL plus /api/chat is the only target; the whole exchange may take up
        // to 120 seconds.
        HttpRequest request = HttpRequest.newBuilder(URI.create(local(baseUrl) + "/api/chat")).timeout(Duration.ofSeconds(120))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = response.body()) {
            // Reading one byte more than 1 MiB shows whether the body is too big without reading
            // all of it.
            byte[] bytes = in.readNBytes(1_048_577);
            if (bytes.length > 1_048_576) throw new IOException("Antwort zu groß");
            // A 404 is reported as a missing model, together with the pull command that installs
            // it.
            if (response.statusCode() == 404) throw new IOException("Modell nicht installiert: ollama pull " + model);
            if (response.statusCode() != 200) throw new IOException("Ollama: HTTP " + response.statusCode());
            // The body is parsed only after a 200; an error field in it is still reported as a
            // failure.
            JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("error")) throw new IOException(root.get("error").getAsString());
            String answer = root.getAsJsonObject("message").get("content").getAsString().strip();
            if (answer.isEmpty()) throw new IOException("Leere Antwort");
            // Blank answers fail; longer ones are cut to their first 2000 characters.
            return answer.length() > 2000 ? answer.substring(0, 2000) : answer;
        }
    }
}
