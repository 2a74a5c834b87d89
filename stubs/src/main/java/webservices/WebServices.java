// Replacement for the public web services that the client calls at fixed addresses (Hypixel, bordic, Mojang, urchin, seraph,
// pvptiers, subtiers, Modrinth, CurseForge, Open-Meteo, lrclib, GitHub releases, the Hypixel wiki, ncs.io, the settings.example
// backup), which can't be reached here: one program on 127.0.0.1:443 with TLS (the self-signed certificate in keystore.p12 names
// every host) that routes each request by its host name, answering from the data files beside this class. The client's Java
// runtime finds it through stubs/hosts (-Djdk.net.hosts.file) and trusts it through stubs/webservices-truststore.p12
// (-Djavax.net.ssl.trustStore). With it a plain stand-in for a local Ollama server on 127.0.0.1:11434.
package webservices;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import webservices.Listener.Reply;
import webservices.Listener.Request;

public final class WebServices {
    public static final int HTTPS_PORT = 443, OLLAMA_PORT = 11434;
    private static boolean started;

    private WebServices() {}

    /** Starts both servers and keeps running. */
    public static void main(String[] args) throws Exception {
        start();
        new Listener(OLLAMA_PORT, null, Ollama::handle);
        System.out.println("Web services on https://127.0.0.1:" + HTTPS_PORT + ", Ollama stand-in on http://127.0.0.1:" + OLLAMA_PORT);
        Thread.currentThread().join();
    }

    /** Binds 443 (TLS, by host name) in this program. */
    static void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = WebServices.class.getResourceAsStream("keystore.p12")) {
            keys.load(in, "webservices".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "webservices".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        new Listener(HTTPS_PORT, tls, WebServices::route);
    }

    /**
     * For tests: an Ollama stand-in of this JVM on a free port, for the client's Ollama address setting (so that tests which
     * expect no local AI at the default address are not answered); returns its address.
     */
    public static String ollama() throws Exception {
        return "http://127.0.0.1:" + new Listener(0, null, Ollama::handle).port();
    }

    /**
     * For tests: starts the replacement on 443 in this JVM (beside those of other test JVMs or a started replacement, which bind
     * with SO_REUSEPORT too); when another program holds the port, checks that the one listening answers.
     */
    public static synchronized void ensure() throws Exception {
        if (started) return;
        started = true;
        try {
            start();
        } catch (BindException taken) {
            HttpURLConnection c = (HttpURLConnection) URI.create("https://api.mojang.com/users/profiles/minecraft/"
                    + Players.all().get(0).getAsJsonObject().get("name").getAsString()).toURL().openConnection();
            if (c.getResponseCode() != 200) throw new IOException("Port 443 is taken by something that is not the replacement");
        }
    }

    /** Routes by the request's host name. */
    static Reply route(Request r) throws Exception {
        return switch (r.host()) {
            case "api.hypixel.net" -> Players.hypixel(r);
            case "api.bordic.xyz" -> Players.bordic(r);
            case "api.mojang.com" -> Players.mojang(r);
            case "api.urchin.gg" -> Players.urchin(r);
            case "api.seraph.si" -> Players.seraph(r);
            case "pvptiers.com" -> Players.tiers(r, "/api/profile/", "pvptiers");
            case "subtiers.net" -> Players.tiers(r, "/api/v2/profile/", "subtiers");
            case "api.modrinth.com" -> Mods.modrinth(r);
            case "cdn.modrinth.com", "edge.forgecdn.net" -> Mods.file(r);
            case "api.curseforge.com" -> Mods.curseforge(r);
            case "geocoding-api.open-meteo.com" -> Weather.geocoding(r);
            case "api.open-meteo.com" -> Weather.forecast(r);
            case "lrclib.net" -> Content.lyrics(r);
            case "api.github.com", "github.com", "release-assets.githubusercontent.com" -> Content.releases(r);
            case "wiki.hypixel.net" -> Content.wiki(r);
            case "ncs.io" -> Content.track(r);
            case "settings.example" -> Content.settings(r);
            default -> Reply.status(421);
        };
    }

    /** A data file of this package (JSON object). */
    static JsonObject json(String name) {
        try (InputStream in = WebServices.class.getResourceAsStream(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** A text data file of this package, null when there is none. */
    static String text(String name) throws IOException {
        try (InputStream in = WebServices.class.getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
