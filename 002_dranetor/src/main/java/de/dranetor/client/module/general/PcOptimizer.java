package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Optimiert Windows für Minecraft: Energieplan, Game Bar, Mausbeschleunigung, Netzwerk und Hintergrundprogramme.
 * Die Änderungen werden gesichert und lassen sich zurücksetzen. Nur unter Windows.
 */
public final class PcOptimizer extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    static final BoolSetting AUTO_POWER = new BoolSetting("autoPower",
            "Höchstleistung beim Spielen", true);

    static final TextSetting SAVED_PLAN = (TextSetting) new TextSetting("savedPlan", "Plan", "")
            .maxLength(60).hidden();
    static final TextSetting DVR_BACKUP = (TextSetting) new TextSetting("dvrBackup", "Game Bar", "")
            .maxLength(400).hidden();
    static final TextSetting MOUSE_BACKUP = (TextSetting) new TextSetting("mouseBackup", "Maus", "")
            .maxLength(40).hidden();

    private static final String HIGH = "8c5e7fda-e8bf-4a96-9a85-a6e23a8c635c";
    private static final String WIFI_SUB = "19cbb8fa-5279-450e-9fac-8a3d5fedd0c1";
    private static final String WIFI_SAVE = "12bbebe6-58d6-4636-95bb-3217ef867c1a";

    private static final Pattern GUID = Pattern.compile("([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})\\s*\\(([^)]*)\\)");

    private static final String[][] DVR = {
            {"HKCU:\\System\\GameConfigStore", "GameDVR_Enabled", "0"},
            {"HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\GameDVR", "AppCaptureEnabled", "0"},
            {"HKCU:\\Software\\Microsoft\\GameBar", "UseNexusForGameBarEnabled", "0"},
            {"HKCU:\\Software\\Microsoft\\GameBar", "ShowStartupPanel", "0"},
            {"HKCU:\\Software\\Microsoft\\GameBar", "AutoGameModeEnabled", "1"},
            {"HKCU:\\Software\\Microsoft\\GameBar", "AllowAutoGameMode", "1"}
    };

    /** Prozesse mit bekanntem Netz-Hunger (Prozessname → was sie tun). */
    private static final Map<String, String> HOGS = new LinkedHashMap<>();
    static {
        HOGS.put("onedrive.exe", "OneDrive synchronisiert Dateien");
        HOGS.put("dropbox.exe", "Dropbox synchronisiert Dateien");
        HOGS.put("googledrivefs.exe", "Google Drive synchronisiert Dateien");
        HOGS.put("steam.exe", "Steam lädt evtl. Updates");
        HOGS.put("epicgameslauncher.exe", "Epic Games lädt evtl. Updates");
        HOGS.put("battle.net.exe", "Battle.net lädt evtl. Updates");
        HOGS.put("eadesktop.exe", "EA App lädt evtl. Updates");
        HOGS.put("upc.exe", "Ubisoft Connect lädt evtl. Updates");
        HOGS.put("riotclientservices.exe", "Riot Client lädt evtl. Updates");
        HOGS.put("medal.exe", "Medal nimmt Clips auf und lädt sie hoch");
        HOGS.put("qbittorrent.exe", "Torrent – lädt hoch und runter");
        HOGS.put("utorrent.exe", "Torrent – lädt hoch und runter");
        HOGS.put("bittorrent.exe", "Torrent – lädt hoch und runter");
        HOGS.put("transmission-qt.exe", "Torrent – lädt hoch und runter");
    }

    private static volatile String powerStatus = "";
    private static volatile String tweakStatus = "";
    private static volatile String netStatus = "";
    private static volatile String cleanStatus = "";
    private static volatile List<String> hogLines = Collections.emptyList();
    private static volatile List<String> topLines = Collections.emptyList();
    private static volatile String currentPlan = "";
    private static volatile boolean switchedPlan;
    private static boolean hookAdded;

    public PcOptimizer() {
        super("pcopt", "PC-Optimierer",
                "Stellt Windows fürs Spielen ein", Category.LEISTUNG);
    }

    @Override
    public String icon() {
        return "gauge";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);

        if (!isWindows()) {
            add(new InfoSetting("noWin", "Hinweis", () -> Collections.singletonList(
                    "§7Nur unter Windows verfügbar.")).boxed());
            return;
        }

        add(new SectionSetting("secPower", "Energie"));
        add(AUTO_POWER.desc("Beim Start Energieplan \"Höchstleistung\", beim Beenden zurück"));
        add(new InfoSetting("plan", "Energieplan", () -> Arrays.asList(
                "§7Aktiv: §f" + (currentPlan.isEmpty() ? "?" : currentPlan),
                powerStatus.isEmpty() ? "§8Noch nichts geändert" : powerStatus)).boxed());
        add(new ButtonSetting("powerNow", "Jetzt auf Höchstleistung", () -> async(PcOptimizer::applyPower)));
        add(new ButtonSetting("powerBack", "Alten Plan zurück", () -> async(PcOptimizer::restorePower))
                .visibleIf(() -> !SAVED_PLAN.get().isEmpty()));

        add(new SectionSetting("secWin", "Windows-Bremsen"));
        add(new InfoSetting("winInfo", "Was passiert", () -> Arrays.asList(
                "§f• Xbox Game Bar und Hintergrund-Aufnahme aus §7(nimmt sonst ständig auf)",
                "§f• Spielmodus an",
                "§f• Mausbeschleunigung aus §7(\"Zeigerpräzision verbessern\") – gleiche Bewegung = gleicher Weg",
                tweakStatus.isEmpty() ? "§8Status: nicht angewendet" : tweakStatus)).boxed());
        add(new ButtonSetting("dvrOff", "Game Bar & Aufnahme aus", () -> async(PcOptimizer::applyDvr)));
        add(new ButtonSetting("mouseOff", "Mausbeschleunigung aus", () -> async(PcOptimizer::applyMouse))
                .desc("Wirkt sofort – evtl. Empfindlichkeit im Spiel anpassen"));

        add(new SectionSetting("secNet", "Ping & Internet (Admin)"));
        add(new InfoSetting("netInfo", "Was passiert", () -> Arrays.asList(
                "§f• Minecraft-Pakete mit Vorrang (QoS/DSCP 46) §7– WLAN-Router schicken sie zuerst",
                "§f• Netzwerkkarte: Interrupt-Bündelung und Energiesparen aus §7– Pakete ohne Warten",
                "§f• Netzwerkkarte darf nicht mehr schlafen gehen",
                "§f• TCP-Bestätigungen sofort, keine Netzwerk-Drosselung",
                "§f• Windows-Updates nicht an andere PCs hochladen §7(Übermittlungsoptimierung)",
                "§eInternet ist beim Anwenden 2–5 Sekunden weg – nicht in einer Runde drücken!",
                netStatus.isEmpty() ? "§8Status: nicht angewendet" : netStatus)).boxed());
        add(new ButtonSetting("netOn", "Netzwerk optimieren",
                () -> async(() -> netTweak(true))).confirm());
        add(new ButtonSetting("netOff", "Netzwerk zurücksetzen",
                () -> async(() -> netTweak(false))).confirm()
                .visibleIf(() -> netBackup().exists()));

        add(new SectionSetting("secHogs", "Ping-Bremsen im Hintergrund"));
        add(new ButtonSetting("hogScan", "Suchen", () -> async(PcOptimizer::scanHogs)));
        add(new InfoSetting("hogs", "Gefunden", () -> hogLines.isEmpty()
                ? Collections.singletonList("§8Noch nicht gesucht") : hogLines).boxed());
        add(new ButtonSetting("hogKill", "Gefundene Programme beenden", () -> async(PcOptimizer::killHogs))
                .confirm()
                .desc("Schließt sie bis zum nächsten Windows-Start")
                .visibleIf(() -> hogLines.size() > 0 && hogLines.get(0).startsWith("§h")));

        add(new SectionSetting("secClean", "Aufräumen"));
        add(new ButtonSetting("clean", "Temp-Dateien löschen", () -> async(PcOptimizer::cleanTemp))
                .desc("Löscht Temp-Dateien, die älter als 1 Tag sind"));
        add(new InfoSetting("cleanRes", "Ergebnis", () -> Collections.singletonList(
                cleanStatus.isEmpty() ? "§8Noch nicht aufgeräumt" : cleanStatus)).boxed());
        add(new ButtonSetting("top", "Was frisst gerade Leistung?", () -> async(PcOptimizer::topProcesses)));
        add(new InfoSetting("topRes", "Programme", () -> topLines.isEmpty()
                ? Collections.singletonList("§8Noch nicht geprüft") : topLines).boxed());
        add(new SectionSetting("secUndo", "Rückgängig"));
        add(new ButtonSetting("undoAll", "Alles rückgängig machen", () -> async(PcOptimizer::undoAll))
                .confirm().desc("Setzt alles auf die gesicherten Werte zurück"));

        add(SAVED_PLAN);
        add(DVR_BACKUP);
        add(MOUSE_BACKUP);

        async(() -> {
            readPlan();
            if (ON.on() && AUTO_POWER.on()) applyPower();
        });
    }

    @Override
    protected void onEnable() {
        if (isWindows() && AUTO_POWER.on()) async(PcOptimizer::applyPower);
    }

    @Override
    protected void onDisable() {
        if (isWindows() && switchedPlan) async(PcOptimizer::restorePower);
    }

    // region Energie
    private static String activeGuid() {
        Matcher m = GUID.matcher(run("powercfg", "/getactivescheme"));
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
    }

    private static void readPlan() {
        Matcher m = GUID.matcher(run("powercfg", "/getactivescheme"));
        currentPlan = m.find() ? m.group(2).trim() : "";
    }

    private static synchronized void applyPower() {
        String active = activeGuid();
        if (!active.isEmpty() && !active.equals(HIGH)) SAVED_PLAN.set(active);

        if (!active.equals(HIGH)) {
            if (exit("powercfg", "/setactive", HIGH) != 0) {
                exit("powercfg", "/duplicatescheme", HIGH, HIGH);
                if (exit("powercfg", "/setactive", HIGH) != 0) {
                    powerStatus = "§eDein PC bietet keinen Höchstleistungs-Plan §7– Windows-Einstellungen → System → Energie → Energiemodus \"Beste Leistung\"";
                    readPlan();
                    return;
                }
            }
        }
        // WLAN-Karte nicht schlafen schicken (AC = am Strom, DC = Akku)
        exit("powercfg", "/setacvalueindex", HIGH, WIFI_SUB, WIFI_SAVE, "0");
        exit("powercfg", "/setdcvalueindex", HIGH, WIFI_SUB, WIFI_SAVE, "0");
        exit("powercfg", "/setactive", HIGH);

        switchedPlan = !SAVED_PLAN.get().isEmpty();
        addRestoreHook();
        readPlan();
        powerStatus = "§gHöchstleistung aktiv §7– beim Beenden zurück auf deinen alten Plan";
    }

    private static synchronized void restorePower() {
        String saved = SAVED_PLAN.get();
        if (saved.isEmpty()) return;
        if (exit("powercfg", "/setactive", saved) == 0) {
            powerStatus = "§7Alter Plan wiederhergestellt";
        } else {
            exit("powercfg", "/setactive", "381b4222-f694-41f0-9685-ff5bb260df2e");
            powerStatus = "§7Zurück auf \"Ausbalanciert\"";
        }
        switchedPlan = false;
        readPlan();
    }

    /** Setzt beim Beenden der JVM den gesicherten Plan aus {@link #SAVED_PLAN} zurück. */
    private static synchronized void addRestoreHook() {
        if (hookAdded) return;
        hookAdded = true;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (switchedPlan && !SAVED_PLAN.get().isEmpty()) exit("powercfg", "/setactive", SAVED_PLAN.get());
        }, "BwClient-PlanRestore"));
    }
    // endregion

    // region Game Bar
    private static void applyDvr() {
        StringBuilder ps = new StringBuilder();
        boolean firstTime = DVR_BACKUP.get().isEmpty();
        for (int i = 0; i < DVR.length; i++) {
            String p = q(DVR[i][0]);
            String n = DVR[i][1];
            if (firstTime) ps.append("$o=(Get-ItemProperty -Path ").append(p).append(" -Name ").append(n)
                    .append(" -EA SilentlyContinue).").append(n).append("; Write-Output ('B")
                    .append(i).append("=' + $o);");
            ps.append("if(!(Test-Path ").append(p).append(")){New-Item -Path ").append(p).append(" -Force | Out-Null};")
                    .append("New-ItemProperty -Path ").append(p).append(" -Name ").append(n)
                    .append(" -Value ").append(DVR[i][2]).append(" -PropertyType DWord -Force | Out-Null;");
        }
        String out = powershell(ps.toString());
        if (firstTime) {
            StringBuilder b = new StringBuilder();
            for (String line : out.split("\\r?\\n")) {
                if (line.matches("B\\d+=.*")) b.append(line.substring(1)).append('|');
            }
            DVR_BACKUP.set(b.toString());
        }
        tweakStatus = "§gGame Bar & Aufnahme aus, Spielmodus an";
    }

    private static void restoreDvr() {
        String backup = DVR_BACKUP.get();
        if (backup.isEmpty()) return;
        StringBuilder ps = new StringBuilder();
        for (String part : backup.split("\\|")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            int i = Integer.parseInt(part.substring(0, eq));
            String val = part.substring(eq + 1);
            String p = q(DVR[i][0]);
            String n = DVR[i][1];
            if (val.isEmpty()) {
                ps.append("Remove-ItemProperty -Path ").append(p).append(" -Name ").append(n)
                        .append(" -EA SilentlyContinue;");
            } else if (val.matches("\\d+")) {
                ps.append("New-ItemProperty -Path ").append(p).append(" -Name ").append(n)
                        .append(" -Value ").append(val).append(" -PropertyType DWord -Force | Out-Null;");
            }
        }
        powershell(ps.toString());
        DVR_BACKUP.set("");
    }
    // endregion

    // region Maus
    private static final String SPI = "Add-Type -Name M -Namespace BwSpi -MemberDefinition '[DllImport(\"user32.dll\")] public static extern bool SystemParametersInfo(int a, int b, int[] c, int d);';";

    private static void applyMouse() {
        if (MOUSE_BACKUP.get().isEmpty()) {
            String cur = powershell(SPI +
                    "$v = New-Object int[] 3; [BwSpi.M]::SystemParametersInfo(3, 0, $v, 0) | Out-Null;" +
                    "Write-Output ('M=' + $v[0] + ',' + $v[1] + ',' + $v[2])");
            Matcher m = Pattern.compile("M=(\\d+,\\d+,\\d+)").matcher(cur);
            if (m.find()) MOUSE_BACKUP.set(m.group(1));
        }
        // 4 = SPI_SETMOUSE, Werte 0,0,0 = Beschleunigung aus, 3 = speichern und Änderung melden
        powershell(SPI + "[BwSpi.M]::SystemParametersInfo(4, 0, [int[]](0,0,0), 3) | Out-Null");
        tweakStatus = "§gMausbeschleunigung aus" + (DVR_BACKUP.get().isEmpty() ? "" : ", Game Bar aus");
    }

    private static void restoreMouse() {
        String b = MOUSE_BACKUP.get();
        if (!b.matches("\\d+,\\d+,\\d+")) return;
        powershell(SPI + "[BwSpi.M]::SystemParametersInfo(4, 0, [int[]](" + b + "), 3) | Out-Null");
        MOUSE_BACKUP.set("");
    }
    // endregion

    // region Netzwerk
    private static File netBackup() {
        return ClientConfig.dataFile("pcopt-netz-backup.json");
    }

    /**
     * Wendet die Netzwerk-Einstellungen über ein PowerShell-Skript mit Admin-Rechten an oder setzt sie aus der
     * Sicherung zurück. Das Skript schreibt bei Erfolg eine Statusdatei.
     */
    private static void netTweak(boolean apply) {
        File backup = netBackup();
        File status = ClientConfig.dataFile("pcopt-netz-status.txt");
        status.delete();
        String b = q(backup.getAbsolutePath());
        String s = q(status.getAbsolutePath());
        String tcp = "'HKLM:\\SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters\\Interfaces'";
        String mm = "'HKLM:\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Multimedia\\SystemProfile'";
        String dlo = "'Registry::HKEY_USERS\\S-1-5-20\\Software\\Microsoft\\Windows\\CurrentVersion\\DeliveryOptimization\\Settings'";
        String qos = "'HKLM:\\SYSTEM\\CurrentControlSet\\Services\\Tcpip\\QoS'";
        String script;
        if (apply) {
            script = "$ErrorActionPreference='SilentlyContinue'\n" +
                    "$bk = @{ adv=@(); pm=@(); reg=@() }\n" +
                    "function Save($p,$n){ $v=(Get-ItemProperty -Path $p -Name $n).$n; $script:bk.reg += @{p=$p;n=$n;v=$v} }\n" +
                    "function SetD($p,$n,$v){ if(!(Test-Path $p)){New-Item -Path $p -Force|Out-Null}; New-ItemProperty -Path $p -Name $n -Value $v -PropertyType DWord -Force|Out-Null }\n" +
                    "$old = Test-Path " + b + "\n" +
                    "$nics = Get-NetAdapter -Physical | Where-Object Status -eq 'Up'\n" +
                    "foreach($a in $nics){\n" +
                    "  foreach($k in '*InterruptModeration','*EEE'){\n" +
                    "    $p = Get-NetAdapterAdvancedProperty -Name $a.Name -RegistryKeyword $k\n" +
                    "    if($p){ $bk.adv += @{a=$a.Name;k=$k;v=[string]$p.RegistryValue[0]}; Set-NetAdapterAdvancedProperty -Name $a.Name -RegistryKeyword $k -RegistryValue 0 -NoRestart }\n" +
                    "  }\n" +
                    "  $pm = Get-NetAdapterPowerManagement -Name $a.Name\n" +
                    "  if($pm){ $bk.pm += @{a=$a.Name;v=[string]$pm.AllowComputerToTurnOffDevice}; Set-NetAdapterPowerManagement -Name $a.Name -AllowComputerToTurnOffDevice Disabled -NoRestart }\n" +
                    "  Restart-NetAdapter -Name $a.Name\n" +
                    "}\n" +
                    "Get-ChildItem " + tcp + " | ForEach-Object { Save $_.PSPath 'TcpAckFrequency'; Save $_.PSPath 'TCPNoDelay'; SetD $_.PSPath 'TcpAckFrequency' 1; SetD $_.PSPath 'TCPNoDelay' 1 }\n" +
                    "Save " + mm + " 'NetworkThrottlingIndex'; Save " + mm + " 'SystemResponsiveness'\n" +
                    "SetD " + mm + " 'NetworkThrottlingIndex' 0xffffffff; SetD " + mm + " 'SystemResponsiveness' 10\n" +
                    "Save " + dlo + " 'DownloadMode'; SetD " + dlo + " 'DownloadMode' 0\n" +
                    "Save " + qos + " 'Do not use NLA'\n" +
                    "if(!(Test-Path " + qos + ")){New-Item -Path " + qos + " -Force|Out-Null}; New-ItemProperty -Path " + qos
                    + " -Name 'Do not use NLA' -Value '1' -PropertyType String -Force|Out-Null\n" +
                    "Get-NetQosPolicy -PolicyStore ActiveStore | Where-Object Name -like 'BwClient*' | ForEach-Object { Remove-NetQosPolicy -Name $_.Name -Confirm:$false }\n" +
                    "New-NetQosPolicy -Name 'BwClient-javaw' -AppPathNameMatchCondition 'javaw.exe' -DSCPAction 46 -NetworkProfile All | Out-Null\n" +
                    "New-NetQosPolicy -Name 'BwClient-java' -AppPathNameMatchCondition 'java.exe' -DSCPAction 46 -NetworkProfile All | Out-Null\n" +
                    "if(!$old){ $bk | ConvertTo-Json -Depth 4 | Set-Content " + b + " -Encoding UTF8 }\n" +
                    "Set-Content " + s + " 'ok'\n";
        } else {
            script = "$ErrorActionPreference='SilentlyContinue'\n" +
                    "$bk = Get-Content " + b + " -Raw | ConvertFrom-Json\n" +
                    "foreach($x in $bk.adv){ Set-NetAdapterAdvancedProperty -Name $x.a -RegistryKeyword $x.k -RegistryValue $x.v -NoRestart }\n" +
                    "foreach($x in $bk.pm){ Set-NetAdapterPowerManagement -Name $x.a -AllowComputerToTurnOffDevice $x.v -NoRestart }\n" +
                    "foreach($x in $bk.reg){ if($null -eq $x.v -or [string]$x.v -eq ''){ Remove-ItemProperty -Path $x.p -Name $x.n } elseif($x.n -eq 'Do not use NLA'){ New-ItemProperty -Path $x.p -Name $x.n -Value $x.v -PropertyType String -Force|Out-Null } else { New-ItemProperty -Path $x.p -Name $x.n -Value ([int64]$x.v) -PropertyType DWord -Force|Out-Null } }\n" +
                    "Get-NetQosPolicy -PolicyStore ActiveStore | Where-Object Name -like 'BwClient*' | ForEach-Object { Remove-NetQosPolicy -Name $_.Name -Confirm:$false }\n" +
                    "Get-NetAdapter -Physical | Where-Object Status -eq 'Up' | ForEach-Object { Restart-NetAdapter -Name $_.Name }\n" +
                    "Remove-Item " + b + "\n" +
                    "Set-Content " + s + " 'ok'\n";
        }
        netStatus = "§eWarte auf Admin-Bestätigung …";
        File f = null;
        try {
            f = File.createTempFile("bwclient-pcopt-admin", ".ps1");
            writePs(f, script);
            powershell("Start-Process powershell.exe -Verb RunAs -Wait -WindowStyle Hidden -ArgumentList '-NoProfile','-ExecutionPolicy','Bypass','-File',('\"' + "
                    + q(f.getAbsolutePath()) + " + '\"')");
            if (status.exists()) {
                netStatus = apply
                        ? "§gAngewendet §7– TCP-Teil wirkt ab dem nächsten Windows-Neustart, der Rest sofort"
                        : "§7Zurückgesetzt";
            } else {
                netStatus = "§hNicht angewendet §7(Admin-Abfrage abgelehnt?)";
            }
            status.delete();
        } catch (Exception ex) {
            netStatus = "§hNicht möglich: " + ex.getMessage();
        } finally {
            if (f != null) f.delete();
        }
    }
    // endregion

    // region Prozesse
    static List<String> hogsNow() {
        List<String> out = new ArrayList<>();
        for (String n : runningHogs()) out.add(n.replace(".exe", ""));
        return out;
    }

    private static List<String> runningHogs() {
        List<String> found = new ArrayList<>();
        for (String line : run("tasklist", "/fo", "csv", "/nh").split("\\r?\\n")) {
            int end = line.indexOf("\",");
            if (!line.startsWith("\"") || end <= 1) continue;
            String name = line.substring(1, end).toLowerCase(Locale.ROOT);
            if (HOGS.containsKey(name) && !found.contains(name)) found.add(name);
        }
        return found;
    }

    private static void scanHogs() {
        hogLines = Collections.singletonList("§eSuche …");
        List<String> found = runningHogs();
        List<String> out = new ArrayList<>();
        if (found.isEmpty()) {
            out.add("§gNichts gefunden §7– im Hintergrund lädt keins der bekannten Programme");
        } else {
            out.add("§h" + found.size() + " Programm(e) können Ping und Schwankung verschlechtern:");
            for (String n : found) out.add("§f• " + n.replace(".exe", "") + " §7– " + HOGS.get(n));
            out.add("§8Auch andere Geräte im WLAN (Streams, Downloads) zählen.");
        }
        hogLines = out;
    }

    private static void killHogs() {
        for (String n : runningHogs()) {
            // OneDrive sauber herunterfahren, den Rest per taskkill
            if (n.equals("onedrive.exe")) {
                File od = new File(System.getenv("LOCALAPPDATA"), "Microsoft\\OneDrive\\OneDrive.exe");
                if (od.exists()) {
                    exit(od.getAbsolutePath(), "/shutdown");
                    continue;
                }
            }
            exit("taskkill", "/im", n);
        }
        scanHogs();
    }
    // endregion

    // region Aufräumen
    private static void cleanTemp() {
        cleanStatus = "§eRäume auf …";
        long cutoff = System.currentTimeMillis() - 86400000L;
        long[] freed = {0, 0};
        Path tmp = new File(System.getProperty("java.io.tmpdir")).toPath();
        try {
            Files.walkFileTree(tmp, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes a) {
                    if (a.isRegularFile() && a.lastModifiedTime().toMillis() < cutoff) {
                        try {
                            Files.delete(file);
                            freed[0] += a.size();
                            freed[1]++;
                        } catch (IOException ignored) {
                            // gesperrt = wird gerade benutzt, dort lassen wir es
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    if (!dir.equals(tmp)) {
                        try {
                            Files.delete(dir); // schlägt bei nicht-leeren Ordnern lautlos fehl
                        } catch (IOException ignored) {
                            // nicht leer oder in Benutzung
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            cleanStatus = "§g" + freed[1] + " Dateien gelöscht, " + (freed[0] / (1024 * 1024)) + " MB frei";
        } catch (IOException ex) {
            cleanStatus = "§h" + ex.getMessage();
        }
    }

    private static void topProcesses() {
        topLines = Collections.singletonList("§eMesse …");
        int cores = Runtime.getRuntime().availableProcessors();
        String out = powershell(
                "Get-CimInstance Win32_PerfFormattedData_PerfProc_Process | Where-Object { $_.Name -ne '_Total' -and $_.Name -ne 'Idle' } | " +
                        "Sort-Object PercentProcessorTime -Descending | Select-Object -First 6 | ForEach-Object { " +
                        "Write-Output ('P|' + $_.Name + '|' + $_.PercentProcessorTime + '|' + [int]($_.WorkingSetPrivate / 1MB)) }");
        List<String> lines = new ArrayList<>();
        for (String line : out.split("\\r?\\n")) {
            String[] p = line.trim().split("\\|");
            if (p.length != 4 || !p[0].equals("P")) continue;
            int cpu;
            try {
                cpu = Math.round(Integer.parseInt(p[2]) / (float) cores);
            } catch (NumberFormatException e) {
                continue;
            }
            String c = cpu >= 20 ? "§h" : cpu >= 5 ? "§e" : "§g";
            lines.add("§f" + p[1].replaceAll("#\\d+$", "") + " §7– CPU " + c + cpu + " %§7, RAM " + p[3] + " MB");
        }
        if (lines.isEmpty()) {
            lines.add("§hKonnte nicht gemessen werden");
        } else {
            lines.add("§8Alles über 20 % CPU neben Minecraft bremst – schließen, wenn du es nicht brauchst.");
        }
        topLines = lines;
    }
    // endregion

    private static void undoAll() {
        restorePower();
        restoreDvr();
        restoreMouse();
        tweakStatus = "§7Game Bar und Maus zurückgesetzt";
        if (netBackup().exists()) netTweak(false);
    }

    // region Helfer
    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static void async(Runnable r) {
        Thread t = new Thread(() -> {
            try {
                r.run();
            } catch (Throwable ex) {
                BwLog.LOG.info("PC-Optimierer: " + ex);
            }
        }, "BwClient-PcOpt");
        t.setDaemon(true);
        t.start();
    }

    private static String q(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    private static final Charset OEM = oem();

    /** Führt das Skript über eine temporäre .ps1-Datei aus und liefert die Ausgabe. */
    private static String powershell(String script) {
        File f = null;
        try {
            f = File.createTempFile("bwclient-ps", ".ps1");
            writePs(f, script);
            return run("powershell.exe", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-File", f.getAbsolutePath());
        } catch (IOException ex) {
            return "";
        } finally {
            if (f != null) f.delete();
        }
    }

    /** UTF-8 mit BOM, damit Windows PowerShell die .ps1 nicht mit der ANSI-Codepage liest. */
    private static void writePs(File f, String script) throws IOException {
        byte[] body = script.getBytes(StandardCharsets.UTF_8);
        byte[] withBom = new byte[body.length + 3];
        withBom[0] = (byte) 0xEF;
        withBom[1] = (byte) 0xBB;
        withBom[2] = (byte) 0xBF;
        System.arraycopy(body, 0, withBom, 3, body.length);
        Files.write(f.toPath(), withBom);
    }

    /** Zeichensatz der Konsolenausgabe von Befehlen (OEM-Codepage 850). */
    private static Charset oem() {
        try {
            return Charset.forName("IBM850");
        } catch (Exception e) {
            return Charset.defaultCharset();
        }
    }

    private static String run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), OEM))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
            }
            p.waitFor();
            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    private static int exit(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.to(new File("NUL")))
                    .start();
            return p.waitFor();
        } catch (Exception ex) {
            return -1;
        }
    }
    // endregion
}
