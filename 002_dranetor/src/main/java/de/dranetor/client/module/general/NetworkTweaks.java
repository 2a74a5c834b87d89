/*
 * Builds a settings module that runs a set of optional network and process tweaks and shows ping
 * figures. Client ticks drive the ongoing work: at the END phase they start the timer thread and
 * raise process priority at most once per JVM while those switches are on, and every 40th in-game
 * tick they collect ping samples. Each new server connection sets IP_TOS and TCP_NODELAY on its
 * channel and clears the samples. Button actions and a background thread write the static status
 * strings, which the info panels read back through their suppliers.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;

import io.netty.channel.ChannelOption;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

/**
 * Network priorities and a latency/jitter meter.
 *
 * <ul>
 *   <li><b>Packet priority</b> via the IP TOS field and TCP_NODELAY on the next connection.</li>
 *   <li><b>High-resolution timer</b> (1 ms instead of 15.6 ms) kept alive by one background thread.</li>
 *   <li><b>Process priority</b> so Windows prefers the game over background work.</li>
 *   <li><b>Windows network tweaks</b> in the registry, run elevated and reversible.</li>
 *   <li><b>A connection test</b> that measures TCP connects to Hypixel.</li>
 * </ul>
 */
public final class NetworkTweaks extends Module {

    /**
     * Hidden from the list and bound in init as the module's enabled state, so the module toggle
     * and every ON check in the handlers read the same value.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting TOS = new BoolSetting("tos", "Pakete als eilig markieren", true);
    static final BoolSetting TIMER = new BoolSetting("timer", "Genauer Windows-Timer", true);
    static final BoolSetting PRIORITY = new BoolSetting("priority", "Minecraft bevorzugen (hohe Priorität)", true);

    /**
     * Ping values in ms that lines() summarizes. They are either replaced wholesale by PingMeter's
     * list or appended from the tab-list ping, capped at 30 entries, and cleared on each new
     * connection.
     */
    private final List<Integer> samples = new ArrayList<>();

    /**
     * Written by the button actions and the test thread and read by the panel suppliers, hence
     * volatile; an empty string means nothing has run yet.
     */
    private static volatile String testResult = "";
    private static volatile String tweakStatus = "";
    /**
     * Both flags are set once and never reset, so toggling a switch off and on again does not
     * start a second thread or rerun the command; only the synchronized methods read or write
     * them.
     */
    private static boolean timerStarted;
    private static boolean priorityDone;
    /**
     * Counts only ticks that pass the in-game checks in onTick, and drives the sampling every 40th
     * of them.
     */
    private int tick;

    public NetworkTweaks() {
        super("network", "Netzwerk & Ping", "Pakete priorisieren und Ping/Schwankung messen", Category.LEISTUNG);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(TOS.desc("Markiert deine Pakete als \"geringe Verzögerung\" (IP-TOS).",
                "Hilft nur, wenn der Router es beachtet. Ab nächster Verbindung."));
        add(TIMER.desc("1-ms-Timer statt 15,6 ms: Netzwerk und Spiel reagieren schneller"));
        add(PRIORITY.desc("Minecraft bekommt Vorrang vor Hintergrund-Programmen"));

        add(new SectionSetting("secWin", "Windows-Netzwerk (Admin)"));
        // The lambda reads tweakStatus each time it is called rather than at registration, so the
        // status line follows later button presses.
        add(new InfoSetting("winInfo", "Was passiert", () -> Arrays.asList(
                "§7Bekannte Gaming-Einstellungen von Windows:",
                "§f• TCP-Bestätigungen sofort senden §8(TcpAckFrequency=1, TCPNoDelay=1)",
                "§f• Keine Netzwerk-Drosselung für Spiele §8(NetworkThrottlingIndex)",
                "§7Fragt nach Admin-Rechten, wirkt nach Neustart. Jederzeit rückgängig.",
                tweakStatus.isEmpty() ? "§8Status: nicht angewendet" : tweakStatus)).boxed());
        add(new ButtonSetting("winApply", "Windows-Netzwerk optimieren", () -> windowsTweak(true)));
        add(new ButtonSetting("winUndo", "Rückgängig machen", () -> windowsTweak(false)));

        add(new SectionSetting("secTest", "Messen"));
        add(new ButtonSetting("test", "Verbindung testen", NetworkTweaks::connectionTest));
        add(new InfoSetting("testResult", "Ergebnis", () -> Collections.singletonList(
                testResult.isEmpty() ? "§8Noch nicht getestet" : testResult)).boxed());
        add(new InfoSetting("measure", "Messung", this::lines).boxed());
        add(new InfoSetting("tips", "Was wirklich hilft", () -> Arrays.asList(
                "§f• LAN-Kabel statt WLAN §7(größter Effekt auf Schwankungen)",
                "§f• Downloads/Streams im Netz pausieren",
                "§f• Hypixel über mc.hypixel.net verbinden §7(automatisch nächster Proxy)",
                "§f• VSync aus §7(FPS-Boost → \"Optimale Einstellungen\") – weniger Eingabeverzögerung",
                "§8Den Weg zu Hypixels Servern kann kein Client verkürzen; \"Ping-Spoof\" wäre ein Cheat.",
                "§8Was der Client senken kann: Verzögerung auf deinem PC (Timer, Priorität, Windows-Netzwerk)."))
                .boxed());
        // Hands this instance to SafeEvents; onConnect and onTick below depend on that
        // registration to run at all.
        SafeEvents.register(this);
    }

    private static boolean isWindows() {
        // The empty default keeps a missing os.name from matching, so that case counts as not
        // Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /** A thread that sleeps forever keeps the high-resolution Windows timer active. */
    private static synchronized void startTimer() {
        if (!isWindows() || timerStarted) return;
        timerStarted = true;
        // The loop goes back to sleep after an interrupt, so the thread never ends. Being a daemon
        // thread (set below), it does not hold the JVM open at exit.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    // Integer.MAX_VALUE ms is about 24.8 days, after which the loop simply sleeps
                    // again.
                    Thread.sleep(Integer.MAX_VALUE);
                } catch (InterruptedException ignored) {
                }
            }
        }, "BwClient-HighResTimer");
        t.setDaemon(true);
        t.start();
    }

    private static synchronized void raisePriority() {
        if (!isWindows() || priorityDone) return;
        // The flag is set before the attempt, so a failed attempt is not retried on later ticks.
        priorityDone = true;
        try {
            // On common JVMs the name has the form pid@hostname, so "12345@pc" yields "12345".
            String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            // The process is started but not waited on; output goes to NUL. Only failures to
            // launch reach the catch block, not errors inside PowerShell.
            new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
                    "-Command", "(Get-Process -Id " + pid + ").PriorityClass = 'High'")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.to(new File("NUL"))).start();
        } catch (Exception e) {
            BwLog.LOG.info("Priorität nicht änderbar: " + e);
        }
    }

    /**
     * Sets TcpAckFrequency=1 and TCPNoDelay=1 on all interfaces and NetworkThrottlingIndex and
     * SystemResponsiveness in the multimedia profile, or resets them. The script is written to a
     * temp file and run elevated via UAC.
     */
    private static void windowsTweak(boolean apply) {
        try {
            // Apply writes both per-interface values and sets NetworkThrottlingIndex to 0xffffffff
            // and SystemResponsiveness to 10. Undo deletes the per-interface values, ignoring
            // missing ones, and writes 10 and 20 back to the multimedia profile.
            String ack = apply
                    ? "Get-ChildItem 'HKLM:\\SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters\\Interfaces' | "
                    + "ForEach-Object { New-ItemProperty -Path $_.PSPath -Name TcpAckFrequency -Value 1 -PropertyType DWord -Force | Out-Null; "
                    + "New-ItemProperty -Path $_.PSPath -Name TCPNoDelay -Value 1 -PropertyType DWord -Force | Out-Null }; "
                    + "$p = 'HKLM:\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Multimedia\\SystemProfile'; "
                    + "New-ItemProperty -Path $p -Name NetworkThrottlingIndex -Value 0xffffffff -PropertyType DWord -Force | Out-Null; "
                    + "New-ItemProperty -Path $p -Name SystemResponsiveness -Value 10 -PropertyType DWord -Force | Out-Null"
                    : "Get-ChildItem 'HKLM:\\SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters\\Interfaces' | "
                    + "ForEach-Object { Remove-ItemProperty -Path $_.PSPath -Name TcpAckFrequency -ErrorAction SilentlyContinue; "
                    + "Remove-ItemProperty -Path $_.PSPath -Name TCPNoDelay -ErrorAction SilentlyContinue }; "
                    + "$p = 'HKLM:\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Multimedia\\SystemProfile'; "
                    + "New-ItemProperty -Path $p -Name NetworkThrottlingIndex -Value 10 -PropertyType DWord -Force | Out-Null; "
                    + "New-ItemProperty -Path $p -Name SystemResponsiveness -Value 20 -PropertyType DWord -Force | Out-Null";
            // New file with a random name on each press; the file stays in the temp directory
            // afterwards.
            File f = Files.createTempFile("bwclient-netz", ".ps1").toFile();
            Files.write(f.toPath(), ack.getBytes(StandardCharsets.UTF_8));
            // The outer PowerShell only launches a second, elevated one through Start-Process
            // -Verb RunAs, which shows the UAC prompt and runs the script file with the execution
            // policy bypassed.
            new ProcessBuilder("powershell.exe", "-NoProfile", "-Command",
                    "Start-Process powershell.exe -Verb RunAs -WindowStyle Hidden -ArgumentList '-NoProfile','-ExecutionPolicy','Bypass','-File','"
                            + f.getAbsolutePath() + "'")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.to(new File("NUL"))).start();
            // The status reflects only that the launcher process started; the outcome of the
            // elevated script, or a declined prompt, is not read back.
            tweakStatus = apply ? "§gAngewendet §7– wirkt nach dem nächsten Windows-Neustart"
                    : "§7Zurückgesetzt – wirkt nach dem nächsten Neustart";
        } catch (Exception e) {
            tweakStatus = "§hNicht möglich: " + e.getMessage();
        }
    }

    /** Times five TCP connects to Hypixel and reports the average and the best one. */
    private static void connectionTest() {
        // Set on the caller's thread before the worker starts, so the panel shows progress at
        // once.
        testResult = "§eTeste …";
        Thread t = new Thread(() -> {
            try {
                long best = Long.MAX_VALUE;
                long sum = 0;
                int ok = 0;
                // Five attempts with a 3000 ms connect timeout each and a 150 ms pause after every
                // attempt, including failed ones.
                for (int i = 0; i < 5; i++) {
                    long t0 = System.nanoTime();
                    try (Socket s = new Socket()) {
                        // The InetSocketAddress is built after t0, so the hostname lookup falls
                        // inside the timed span, most visibly on the first attempt.
                        s.connect(new InetSocketAddress("mc.hypixel.net", 25565), 3000);
                        long ms = (System.nanoTime() - t0) / 1_000_000L;
                        best = Math.min(best, ms);
                        sum += ms;
                        ok++;
                    } catch (Exception ignored) {
                    }
                    Thread.sleep(150L);
                }
                if (ok == 0) {
                    testResult = "§hHypixel nicht erreichbar";
                    return;
                }
                // Averages over successful connects only, with integer division: 20, 25 and 31 ms
                // give 76 / 3 = 25, which falls in the under-30 band.
                long avg = sum / ok;
                testResult = "§7Weg zum Hypixel-Eingang: " + (avg < 30 ? "§g" : avg < 80 ? "§e" : "§h")
                        + avg + " ms §8(bester " + best + ")"
                        + (avg < 30 ? " §7– dein Anschluss ist schnell; höherer Ping im Spiel entsteht bei Hypixel selbst"
                        : avg < 80 ? " §7– ok" : " §7– langsam: Kabel statt WLAN, Downloads stoppen");
            } catch (Exception e) {
                testResult = "§h" + e.getMessage();
            }
        }, "BwClient-NetTest");
        t.setDaemon(true);
        t.start();
    }

    @SubscribeEvent
    public void onConnect(FMLNetworkEvent.ClientConnectedToServerEvent e) {
        // Needs both the module and the TOS switch, and it only affects connections made after
        // they are on.
        if (!ON.on() || !TOS.on()) return;
        if (e.manager != null && e.manager.channel() != null) {
            try {
                // 0x10 is the low-delay TOS bit. A channel or OS that rejects either option ends
                // up in the catch block and is only logged.
                e.manager.channel().config().setOption(ChannelOption.IP_TOS, 0x10); // IPTOS_LOWDELAY
                e.manager.channel().config().setOption(ChannelOption.TCP_NODELAY, true);
            } catch (Throwable t) {
                BwLog.LOG.info("IP-TOS nicht möglich: " + t);
            }
            // Samples from the previous server are dropped so the figures describe this connection
            // only.
            samples.clear();
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase == TickEvent.Phase.END && ON.on()) {
            if (TIMER.on()) startTimer();
            // Priority waits until a player entity exists; the timer starts without one.
            if (PRIORITY.on() && mc.field_71439_g != null) raisePriority();
        }
        if (e.phase != TickEvent.Phase.END || mc.field_71439_g == null || mc.func_147114_u() == null) return;
        // At Minecraft's 20 ticks per second this samples about every 2 seconds.
        if (++tick % 40 != 0) return;
        // Prefer PingMeter's samples; otherwise fall back to the tab list ping.
        List<Integer> measured = PingMeter.samples();
        // When PingMeter has data, it replaces the list and the tab-list path is skipped entirely.
        if (!measured.isEmpty()) {
            samples.clear();
            samples.addAll(measured);
            return;
        }
        NetworkPlayerInfo me = mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
        // Zero or negative tab-list pings are skipped. Dropping the oldest entry past 30 keeps
        // roughly a 60-second window at one sample per 2 s.
        if (me != null && me.func_178853_c() > 0) {
            samples.add(me.func_178853_c());
            while (samples.size() > 30) samples.remove(0);
        }
    }

    private List<String> lines() {
        // Computes the mean, min and max, then the population standard deviation as jitter. For
        // 40, 50 and 60 ms: the mean is 50, the variance (100+0+100)/3 ≈ 66.7, and the jitter ≈
        // 8.2, so both lines get the lowest colour band and "stabil".
        List<String> out = new ArrayList<>();
        if (samples.isEmpty()) {
            out.add("§7Noch keine Messung – verbinde dich mit einem Server.");
            return out;
        }
        double avg = 0;
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (int s : samples) {
            avg += s;
            min = Math.min(min, s);
            max = Math.max(max, s);
        }
        avg /= samples.size();
        double var = 0;
        for (int s : samples) var += (s - avg) * (s - avg);
        double jitter = Math.sqrt(var / samples.size());
        String pc = avg < 60 ? "§g" : avg < 120 ? "§e" : "§h";
        String jc = jitter < 10 ? "§g" : jitter < 30 ? "§e" : "§h";
        out.add("§7Ping: " + pc + Math.round(avg) + " ms §8(" + min + "–" + max + ")");
        out.add("§7Schwankung: " + jc + String.format(Locale.ROOT, "%.0f ms", jitter)
                + (jitter >= 30 ? " §7– deutlich, oft WLAN oder Downloads"
                : jitter >= 10 ? " §7– etwas" : " §7– stabil"));
        return out;
    }
}
