/*
 * Polls servers.dat about every five seconds and, when its modification time changes, copies it
 * into a backup folder under a name built from the save time and a content hash, then prunes old
 * copies to the KEEP setting. backup and restore are static and synchronized on the class, so the
 * tick path and the backup screen cannot interleave. restore checks the caller's expected hash,
 * saves the current list through backup, then swaps the chosen copy in through a temporary file
 * and an atomic move. snapshots lists only files whose names match the backup pattern and orders
 * them newest first.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ServerListBackupScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.SliderSetting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Serverlisten-Sicherung: legt bei jeder Änderung der Serverliste (servers.dat) eine Kopie an und
 * stellt eine gewählte Kopie wieder her. Vor dem Ersetzen wird die aktuelle Liste selbst gesichert.
 */
public final class ServerListBackups extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    /**
     * Number of backups kept; backup deletes the copies beyond it.
     */
    static final SliderSetting KEEP = new SliderSetting("keep", "Sicherungen behalten", 5, 50, 5, 20);
    /** Backup names: 13-digit save time, dash, start of the content hash. */
    private static final String SUFFIX = ".servers.dat";

    /**
     * -1 also stands for "no list file", so starting without servers.dat triggers nothing until
     * the file appears.
     */
    private long lastModified = -1;
    private int tick;

    public ServerListBackups() {
        super("serverbackups", "Serverlisten-Sicherung", "Sichert deine Serverliste bei jeder Änderung", Category.CLIENT);
    }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(KEEP.desc("Ältere Sicherungen werden gelöscht"));
        add(new ButtonSetting("open", "Sicherungen öffnen", () -> {
            Minecraft mc = Minecraft.func_71410_x();
            mc.func_147108_a(new ServerListBackupScreen(mc.field_71462_r));
        }));
        SafeEvents.register(this);
    }

    /** Checks every five seconds whether the list file changed. */
    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
        // The tick counter only advances on enabled END ticks. tick % 100 == 1 fires on the 1st,
        // 101st and later ticks, which is about every five seconds at 20 ticks per second,
        // starting with the first enabled tick.
        if (e.phase != TickEvent.Phase.END || !ON.on() || ++tick % 100 != 1) return;
        try {
            Path game = game();
            // The modification time is only the cheap change signal; backup compares the content
            // itself.
            long m = Files.isRegularFile(game) ? Files.getLastModifiedTime(game).toMillis() : -1;
            if (m == lastModified) return;
            // Stored before backup runs, so when backup throws, the same file state is not retried
            // until it changes again.
            lastModified = m;
            backup(game, directory(), (int) KEEP.value());
        } catch (Exception ex) {
            BwLog.LOG.warn("Serverliste nicht gesichert: " + ex);
        }
    }

    /** The game's server list. */
    public static Path game() {
        return Minecraft.func_71410_x().field_71412_D.toPath().resolve("servers.dat");
    }

    /** Folder of the backups. */
    public static Path directory() throws IOException {
        // createDirectories also succeeds when the folder already exists and returns its path.
        return Files.createDirectories(ClientConfig.dataFile("serverlisten").toPath());
    }

    /** Backups in the folder, newest first. */
    public static List<Path> snapshots(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            // Only names of 13 digits, a dash, 12 hex digits and the suffix count. ".tmp" files
            // and other files are ignored, so pruning never deletes them.
            s.filter(p -> p.getFileName().toString().matches("\\d{13}-[0-9a-f]{12}" + java.util.regex.Pattern.quote(SUFFIX)))
                    .forEach(out::add);
        }
        // The fixed-width 13-digit millisecond prefix makes string order match time order;
        // comparing b to a sorts newest first.
        out.sort((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()));
        return out;
    }

    /** SHA-256 of the list file as hex; "" when there is none. */
    public static String currentHash(Path game) throws IOException {
        return Files.isRegularFile(game) ? hash(Files.readAllBytes(game)) : "";
    }

    static String hash(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            // Produces all 64 hex characters; backup names use the first 12.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies the list into the folder unless the newest backup already holds the same content,
     * then trims the folder to {@code keep} backups. Returns the new backup, or null.
     */
    static synchronized Path backup(Path game, Path dir, int keep) throws IOException {
        if (!Files.isRegularFile(game)) return null;
        byte[] data = Files.readAllBytes(game);
        String h = hash(data);
        List<Path> all = snapshots(dir);
        // Offset 14 skips the 13 digits and the dash. Only the newest backup is compared, so
        // switching back to older content makes a new copy.
        if (!all.isEmpty() && all.get(0).getFileName().toString().startsWith(h.substring(0, 12), 14)) return null;
        long now = System.currentTimeMillis();
        // Two backups in the same millisecond would share a name; the later one waits its turn.
        for (Path p : all) if (p.getFileName().toString().startsWith(String.valueOf(now))) now++;
        // %013d pads the time to the 13 digits the name pattern and the sort rely on.
        Path target = dir.resolve(String.format("%013d", now) + "-" + h.substring(0, 12) + SUFFIX);
        Path tmp = dir.resolve(target.getFileName() + ".tmp");
        // Writing to a non-matching ".tmp" name and moving it atomically means a backup name never
        // holds a partly written file.
        Files.write(tmp, data);
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        all = snapshots(dir);
        // Starts at max(1, keep), so the newest copy always survives even if keep is 0 or less;
        // with keep 20 and 22 files, the two oldest are deleted.
        for (int i = Math.max(1, keep); i < all.size(); i++) Files.deleteIfExists(all.get(i));
        return target;
    }

    /**
     * Puts {@code snapshot} in place of the list. Refuses when the list changed since
     * {@code expected} was read; the current list is backed up first and the swap is atomic.
     */
    public static synchronized void restore(Path game, Path dir, Path snapshot, String expected) throws IOException {
        // expected is the hash the caller read earlier, and "" when no list existed; either way it
        // must equal the list's current hash.
        if (!currentHash(game).equals(expected)) throw new IOException("Serverliste wurde inzwischen geändert");
        // The chosen copy is read into memory before any backup or pruning runs.
        byte[] data = Files.readAllBytes(snapshot);
        // Keeps one more backup than the setting, so the saved current list cannot push out the
        // chosen one.
        backup(game, dir, (int) KEEP.value() + 1);
        Path tmp = game.resolveSibling(game.getFileName() + ".restore");
        Files.write(tmp, data);
        // The atomic move changes the list's modification time, so the next poll backs up the
        // restored content unless it equals the newest copy.
        Files.move(tmp, game, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
