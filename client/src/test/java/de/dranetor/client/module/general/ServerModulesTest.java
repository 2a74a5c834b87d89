/*
 * Drives the connection and server modules of the shared test game one at a time through console
 * commands, sent payloads and small local HTTP servers, then checks what their screens, HUD lines,
 * chat and settings show. Each test enables its module through on(), which records it so the
 * after-each hook can switch it off again even when an assertion fails. That hook also clears the
 * shown screen and the forced language. Global settings and event-bus listeners a test changes are
 * put back in finally blocks, because the game instance and its settings live on across all tests.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.BwClient;
import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.CrashRecoveryScreen;
import de.dranetor.client.gui.MatchLeaveScreen;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.resources.ResourcePackRepository;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Modules about the connection and the server: leave guard, server cooldowns, Hypixel rules, crash recovery, ping. */
class ServerModulesTest {
    /**
     * One game instance serves every test, so state left on it carries over to the next test.
     */
    private final Minecraft mc = TestGame.get();
    private Module module;

    @AfterEach
    void off() {
        // The field stays null when a test never called on(), as in the updates test, which only
        // reads its module.
        if (module != null) module.setEnabled(false);
        mc.func_147108_a(null);
        Lang.force(null);
    }

    /**
     * Looks the module up by its id, enables it and keeps it in the field so off() can disable it
     * later.
     */
    private Module on(String id) {
        module = Console.module(id);
        module.setEnabled(true);
        return module;
    }

    @Test
    void leaveGuardAsksBeforeDisconnecting() {
        // With the language forced this way, the buttons carry the German labels that the clicks
        // below name.
        Lang.force(false);
        Module m = on("matchleaveguard");
        Console.setting(m, "allServers").set(true);
        // The menu font is a global setting, so the old value is kept here and restored in finally
        // along with allServers.
        String font = ClientModule.FONT_MENU.get();
        ClientModule.FONT_MENU.set("Minecraft");
        try {
            mc.func_147108_a(new GuiIngameMenu());
            // Clicking the disconnect button must open MatchLeaveScreen instead of leaving, and
            // the message shows the screen that actually opened.
            Console.run("click Verbindung trennen");
            assertTrue(mc.field_71462_r instanceof MatchLeaveScreen, String.valueOf(mc.field_71462_r));
            Console.run("click Weiter spielen");
            assertFalse(mc.field_71462_r instanceof MatchLeaveScreen);
            // After choosing to keep playing, field_71441_e must still be set.
            assertTrue(mc.field_71441_e != null);
        } finally {
            ClientModule.FONT_MENU.set(font);
            Console.setting(m, "allServers").set(false);
        }
    }

    @Test
    void serverCooldownsFromTheHudChannel() {
        Module m = on("servercooldowns");
        // Two timers: a valid one of 12000 ms, and one whose name starts with a formatting code,
        // which the module rejects.
        String json = "{\"version\":1,\"competitive\":true,\"cooldowns\":[{\"id\":\"pearl\",\"name\":\"Enderperle\",\"remainingMs\":12000},"
                + "{\"id\":\"bad\",\"name\":\"\u00a7cX\",\"remainingMs\":1000}]}";
        // A message with an unknown version number must be ignored, so the HUD stays empty.
        Console.run("payload ASCEND|HUD " + "{\"version\":2}");
        Console.run("tick");
        assertEquals(List.of(), Console.hud(m));
        // Sends the message without the bad entry first. The 12000 ms count down a little before
        // the tick, so the regex accepts 11.x or 12.x seconds.
        Console.run("payload ASCEND|HUD " + json.replace(",{\"id\":\"bad\",\"name\":\"\u00a7cX\",\"remainingMs\":1000}", ""));
        Console.run("tick");
        assertTrue(Console.hud(m).get(0).matches("Enderperle \u00b7 1[12]\\.\\d s"), Console.hud(m).toString());
        // A message with one bad timer is rejected as a whole; the shown state stays.
        Console.run("payload ASCEND|HUD " + json);
        Console.run("tick");
        assertEquals(1, Console.hud(m).size());
    }

    @Test
    void crashRecoveryReturnsToTheMenu() {
        on("crashrecovery");
        // A render-tick listener that always throws, so the next frame fails.
        Object fault = new Object() {
            @SubscribeEvent
            public void frame(TickEvent.RenderTickEvent e) {
                throw new IllegalStateException("broken frame");
            }
        };
        MinecraftForge.EVENT_BUS.register(fault);
        try {
            // Runs one frame. The listener is removed in finally so its exception cannot reach
            // later tests.
            CrashRecovery.frame(mc);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(fault);
        }
        assertTrue(mc.field_71462_r instanceof CrashRecoveryScreen, String.valueOf(mc.field_71462_r));
        // Recovery leaves field_71441_e null and writes a report under crash-reports whose name
        // starts with ascend-recovery-.
        assertNull(mc.field_71441_e);
        String[] reports = new File(mc.field_71412_D, "crash-reports").list();
        assertTrue(reports != null && reports[0].startsWith("ascend-recovery-"));
        // Rejoins so the following tests have a world again.
        Console.run("join localhost");
    }

    @Test
    void networkMeasuresThePing() {
        Module m = on("network");
        Console.run("join localhost");
        // Gives the local player's tab entry 80 ms. After 40 ticks the lowest and highest values
        // are both 80, hence the range 80–80.
        Console.tab(80, mc.field_71439_g.func_70005_c_());
        Console.run("tick 40");
        List<String> lines = ((InfoSetting) (Object) Console.setting(m, "measure")).lines();
        assertEquals("\u00a77Ping: \u00a7e80 ms \u00a78(80\u201380)", lines.get(0));
        // Puts the tab value back to 20 for the tests that follow.
        Console.tab(20, mc.field_71439_g.func_70005_c_());
    }

    @Test
    void hypixelRulesPauseGreyModulesThere() {
        Lang.force(false);
        on("hypixelsafe");
        Module voidwarn = Console.module("voidwarn"), enemygear = Console.module("enemygear");
        voidwarn.setEnabled(true);
        enemygear.setEnabled(true);
        // Console.chat runs the commands and returns the chat lines they produced: two lines, the
        // second being the pause notice.
        List<String> chat = Console.chat("join mc.hypixel.net", "tick 10");
        assertFalse(voidwarn.isEnabled());
        assertFalse(enemygear.isEnabled());
        assertEquals(2, chat.size(), chat.toString());
        assertTrue(chat.get(1).startsWith("\u00bb Hypixel-Regeln: pausiert "), chat.toString());
        // Joining a non-Hypixel server re-enables the paused modules and prints the resume notice
        // as the first line.
        chat = Console.chat("join localhost", "tick 10");
        assertTrue(voidwarn.isEnabled());
        assertTrue(enemygear.isEnabled());
        assertTrue(chat.get(0).startsWith("\u00bb Hypixel-Regeln: wieder an "), chat.toString());
        // Both were switched on directly rather than through on(), so off() would not disable
        // them.
        voidwarn.setEnabled(false);
        enemygear.setEnabled(false);
    }

    @Test
    void updatesRefuseANewerReleaseWithoutTheProjectsSignature() throws Exception {
        Module m = Console.module("updates");
        // Only the jar with a signature beside it counts; both are downloaded from the list's addresses.
        String releases = "[{\"draft\":false,\"prerelease\":false,\"assets\":[{\"name\":\"Ascend-1.8.9-9.50.0.jar\",\"browser_download_url\":\"%1$s/a.jar\"},"
                + "{\"name\":\"Ascend-1.8.9-9.50.0.jar.sig\",\"browser_download_url\":\"%1$s/a.jar.sig\"}]},"
                + "{\"prerelease\":false,\"assets\":[{\"name\":\"Ascend-1.8.9-9.60.0.jar\"}]}]";
        AtomicReference<String> answer = new AtomicReference<>();
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/releases", exchange -> {
            // Any path ending in .sig gets a fixed short body that does not verify; every other
            // path gets whatever list answer currently holds.
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".sig") ? "MEUCIQDc" : answer.get()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String source = (String) Console.setting(m, "source").get();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/releases";
            // The answer is set before the source points here, so the first request already sees
            // the list.
            answer.set(String.format(releases, url));
            Console.setting(m, "source").set(url);
            List<String> status = check(m, "9.50");
            assertEquals(Lang.tr("Signatur ungültig: ", "Invalid signature: ") + "9.50.0", status.get(0));
            // A rejected release must not leave a notice in the menu either.
            assertEquals("", de.dranetor.client.module.Updates.menuNotice());
            // An empty list means no release is newer than BwClient.VERSION, so the status reports
            // being up to date.
            answer.set("[]");
            assertTrue(check(m, BwClient.VERSION).get(0).startsWith(Lang.tr("Du hast", "You are")));
        } finally {
            // Restores the original source, because the setting outlives the test.
            Console.setting(m, "source").set(source);
            server.stop(0);
        }
    }

    /** Presses "check now" and waits until the status names the text. */
    private static List<String> check(Module m, String text) throws InterruptedException {
        ((ButtonSetting) (Object) Console.setting(m, "check")).press();
        List<String> status = List.of();
        // Polls up to 50 times, 100 ms apart, which is about five seconds. On timeout the last
        // status is returned, so the caller's assertion shows it.
        for (int i = 0; i < 50; i++) {
            status = ((InfoSetting) (Object) Console.setting(m, "status")).lines();
            if (status.get(0).contains(text)) break;
            Thread.sleep(100);
        }
        return status;
    }

    @Test
    void packDisplayNamesTheSelectedPack() throws Exception {
        Module m = on("packdisplay");
        // With no pack selected, the HUD names the default pack.
        assertEquals(List.of("Pack Default"), Console.hud(m));
        ResourcePackRepository repo = mc.func_110438_M();
        // The HUD shows the file name without .zip, so Blue 16x.zip appears as Pack Blue 16x.
        File zip = new File(repo.func_110612_e(), "Blue 16x.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pack.mcmeta"));
            // The zip holds only a minimal pack.mcmeta.
            out.write("{\"pack\":{\"pack_format\":1,\"description\":\"blue\"}}".getBytes(StandardCharsets.UTF_8));
        }
        repo.func_110611_a();
        repo.func_148527_a(repo.func_110609_b());
        try {
            assertEquals(List.of("Pack Blue 16x"), Console.hud(m));
        } finally {
            // Undoes the setup so later tests start from the default pack: an empty list goes back
            // in, and the zip is removed before func_110611_a runs again.
            repo.func_148527_a(List.of());
            zip.delete();
            repo.func_110611_a();
        }
    }

    @Test
    void lagNoticeTellsAStalledConnection() throws InterruptedException {
        Module m = on("lagnotice");
        Console.run("tick");
        Thread.sleep(6100);
        // Marks the last packet as 2 s old. Until the next tick nothing is drawn, so the notice
        // only appears once a tick has seen the stall.
        de.dranetor.client.module.general.LagNotice.lastPacketNanos = System.nanoTime() - 2_000_000_000L;
        List<String> drawn = Console.drawnHud(m.hudElements().get(0));
        assertEquals(List.of(), drawn);
        Console.run("tick");
        Thread.sleep(150); // the notice fades in
        drawn = Console.drawnHud(m.hudElements().get(0));
        // The drawn line may carry a prefix before the warning sign, and the 2_000_000_000 ns set
        // above come out as 2 s.
        assertTrue(drawn.get(0).matches(".*\u26a0 Verbindung h\u00e4ngt \u2013 keine Daten seit 2 s"), drawn.toString());
    }
}
