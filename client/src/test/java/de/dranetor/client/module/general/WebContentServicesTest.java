/*
 * Runs client features against the local replacement services, started once before all tests by
 * WebServices.ensure. Each test checks exact answers those services give: a lyric line, wiki
 * prices, a downloaded track with credits, a refused prerelease signature, cloud sign-in
 * rejections and AI coach answers. Features that answer on the game thread are awaited by ticking
 * the game.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.module.Updates;
import de.dranetor.client.setting.InfoSetting;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import webservices.Players;
import webservices.WebServices;

/** Lyrics (lrclib), the coach's wiki prices, the montage's music (ncs.io), the release check (GitHub), the cloud backup and the AI coach (Ollama) on the replacements. */
class WebContentServicesTest {
    @BeforeAll
    static void services() throws Exception {
        WebServices.ensure();
        TestGame.get();
    }

    /** Ticks the game until the future is done (at most 10 s), as answers arrive on the game thread. */
    private static <T> T await(CompletableFuture<T> future) throws Exception {
        // Ticks every 50 ms until the future completes or 10 s pass. The final get then waits one
        // more second and throws if there is still no result.
        for (long end = System.currentTimeMillis() + 10_000; !future.isDone() && System.currentTimeMillis() < end; Thread.sleep(50)) Console.run("tick");
        return future.get(1, TimeUnit.SECONDS);
    }

    @Test
    void syncedLyricsGiveTheLineAtThePlayingPosition() throws Exception {
        // The last argument is the track length in milliseconds. At 10 000 ms the matching lyric
        // line must be returned.
        SyncedLyrics lyrics = SyncedLyrics.online("The Quiet Hours", "Lantern Road", "Night Shift", 184_400);
        assertEquals("Counting windows, soft and slow", lyrics.at(10_000));
        // The same track with a length of 150 000 gives no lyrics, so the lookup depends on the
        // length as well as the names.
        assertTrue(SyncedLyrics.online("The Quiet Hours", "Lantern Road", "Night Shift", 150_000).isEmpty());
    }

    @Test
    void coachKnowledgeTakesThePricesFromTheWiki() throws Exception {
        CompletableFuture<String> status = new CompletableFuture<>();
        CoachWissen.refresh(status::complete);
        // The status callback must complete within 10 s without ticks and report 14 prices.
        assertTrue(status.get(10, TimeUnit.SECONDS).endsWith("14 prices from the wiki"), status.get());
        // The price of the sword must come from the wiki as "3 emerald", not the "?" fallback.
        assertEquals("3 emerald", CoachWissen.price("Diamond Sword", true, "?"));
    }

    @Test
    void aCuratedMontageTrackIsDownloaded() throws Exception {
        File track = MontageMusic.ensure(MontageMusic.TRACKS[1]);
        // More than 10 000 bytes shows a real audio file arrived. A credits file named after the
        // track plus ".credits.txt" must lie next to it.
        assertTrue(track.length() > 10_000, track + " " + track.length());
        assertTrue(new File(track.getParentFile(), track.getName() + ".credits.txt").isFile());
    }

    @Test
    void theReleaseCheckRefusesTheNewerPrereleaseAsItsSignatureIsNotTheProjects() throws Exception {
        Updates.checkNow();
        // Built with Lang.tr so it matches whichever language is active.
        String refused = Lang.tr("Signatur ungültig: ", "Invalid signature: ") + "9.48.0-beta.1";
        List<String> status = List.of("");
        // Polls the updates module's status lines for up to 10 s, starting from a single empty
        // line.
        for (long end = System.currentTimeMillis() + 10_000; !status.contains(refused) && System.currentTimeMillis() < end; Thread.sleep(50))
            status = ((InfoSetting) (Object) Console.setting(Console.module("updates"), "status")).lines();
        assertEquals(List.of(refused), status);
        // After the refusal, no update notice may appear in the menu.
        assertEquals("", Updates.menuNotice());
    }

    @Test
    void theCloudBackupKnowsOnlyLinkedAccountsAndRefusesTheSignInProof() {
        // The linked account's id is sent without hyphens, like the unknown one.
        String linked = Players.id("Alex").toString().replace("-", ""), unknown = "0123456789abcdef0123456789abcdef";
        // An unknown account must fail with NotLinked.
        assertThrows(CloudSettingsTransport.NotLinked.class,
                () -> new CloudSettingsTransport(CloudSettingsTransport.ORIGIN, unknown, sid -> "Nobody").exchange("GET", null, null, true));
        String[] challenge = new String[1];
        // For a linked account, the sign-in callback receives the challenge id and answers "Alex",
        // and the server must reject the proof.
        IOException refused = assertThrows(IOException.class, () -> new CloudSettingsTransport(CloudSettingsTransport.ORIGIN, linked, sid -> {
            challenge[0] = sid;
            return "Alex";
        }).exchange("GET", null, null, true));
        assertEquals("Cloud proof rejected", refused.getMessage());
        // The challenge must be 20 lowercase hex characters.
        assertTrue(challenge[0].matches("[a-f0-9]{20}"), challenge[0]);
    }

    @Test
    void theAiCoachAnswersFromTheLocalServerAndNamesAMissingModel() throws Exception {
        // The current URL and model are kept and restored in the finally block.
        String url = AiCoach.URL_SETTING.get(), model = AiCoach.MODEL.get();
        try {
            AiCoach.URL_SETTING.set(WebServices.ollama());
            CompletableFuture<String> answer = new CompletableFuture<>();
            // Success and error complete the same future; the "error " prefix lets the assertions
            // tell them apart.
            AiCoach.askOnce("Which upgrade protects the bed?", answer::complete, error -> answer.complete("error " + error));
            String text = await(answer);
            assertTrue(!text.startsWith("error") && !text.isEmpty(), text);
            // A model missing on the local server must produce an error starting with "model not
            // installed".
            AiCoach.MODEL.set("tinyllama");
            CompletableFuture<String> missing = new CompletableFuture<>();
            AiCoach.askOnce("Hi", missing::complete, error -> missing.complete("error " + error));
            assertTrue(await(missing).startsWith("error model not installed"), missing.get());
        } finally {
            AiCoach.MODEL.set(model);
            AiCoach.URL_SETTING.set(url);
        }
    }
}
