/*
 * Keeps the bundled resource pack selected in Minecraft's resource pack repository while
 * Design.reliable() is true, and takes it out again when it turns false, but only if this class
 * added it. The tick handler waits until the wanted state has stayed the same for four end-phase
 * ticks, then calls reconcile once. reconcile copies and checks the zip through install, edits a
 * copy of the selected entry list, and applies it to both the repository and the option name list.
 * The owned field and a JSON marker file record which entry file this class added, so a later
 * session can still remove it.
 */
package de.dranetor.client.gui.menu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ToastHud;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.ResourcePackRepository;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Stellt sicher, dass das mitgelieferte Reliable-Paket ausgewählt ist,
 * solange das Reliable-Design aktiv ist. Schlägt eine Änderung fehl,
 * werden Resource-Repository und persistierte Options-Strings auf den
 * vorherigen Stand zurückgesetzt.
 */
public final class ReliablePackBinding {
    /**
     * Expected lowercase hex SHA-256 of the bundled zip, compared with hash() output; its first 16
     * characters go into FILE_NAME.
     */
    public static final String SHA256 =
            "3e946cfdbc6e0880c7499516fd291135402a5440d4ec6ce5bbb9958a102746df";
    public static final String FILE_NAME =
            "Ascend-Reliable-" + SHA256.substring(0, 16) + ".zip";
    private static final String RESOURCE =
            "/assets/bwclient/packs/reliable-mix.zip";

    /**
     * initialized guards the one-time marker read; observed is the last seen wanted value and is
     * used to restart the count below.
     */
    private boolean initialized, observed;
    /**
     * End ticks since wanted last changed. Only the value exactly 4 triggers reconcile, so a
     * failed attempt is not retried until wanted changes again.
     */
    private int stableTicks;
    /**
     * File name of the entry this class selected, or null when it owns none.
     */
    private String owned;

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        Minecraft mc = Minecraft.func_71410_x();
        // Until options, repository and config directory exist, neither initialization nor
        // counting happens.
        if (mc.field_71474_y == null || mc.func_110438_M() == null
                || ClientConfig.dir() == null)
            return;

        boolean wanted = Design.reliable();
        if (!initialized) {
            initialized = true;
            observed = wanted;
            try {
                // If the marker cannot be read, owned stays null, so an entry added earlier would
                // not be removed when the design is switched off.
                owned = readOwner();
            } catch (Exception error) {
                BwLog.LOG.warn(
                        "Reliable-Paket: Zustand konnte nicht gelesen werden",
                        error);
            }
        }
        // The changing tick itself counts: the reset to 0 is followed by ++ to 1, so reconcile
        // runs on the third tick after the change.
        if (wanted != observed) {
            observed = wanted;
            stableTicks = 0;
        }
        if (++stableTicks != 4)
            return;
        try {
            reconcile(mc, wanted);
        } catch (Exception error) {
            BwLog.LOG.warn(
                    "Reliable-Texturen konnten nicht umgeschaltet werden; "
                            + "bisherige Auswahl bleibt erhalten",
                    error);
            ToastHud.notice(Lang.tr(
                    "Reliable-Texturen konnten nicht geladen werden",
                    "Reliable textures could not be loaded"), 0xFFB8B8B8);
        }
    }

    private static java.io.File marker() {
        return ClientConfig.dataFile("reliable-pack-binding.json");
    }

    /**
     * Returns a name only when "automatic" is true and "pack" matches FILE_NAME or a "-N" variant
     * made by install; a missing "pack" becomes "", which fails the pattern.
     */
    private static String readOwner() throws java.io.IOException {
        if (!marker().isFile()) {
            return null;
        }
        JsonObject state = new JsonParser().parse(JsonFiles.read(marker())).getAsJsonObject();
        String name = state.has("pack") ? state.get("pack").getAsString() : "";
        return state.has("automatic") && state.get("automatic").getAsBoolean()
                && name.matches("Ascend-Reliable-[0-9a-f]{16}(?:-[0-9]+)?\\.zip") ? name : null;
    }

    /**
     * Null deletes the marker; otherwise it is replaced atomically with schema 1, the name and
     * automatic true.
     */
    private static void writeOwner(String name) throws java.io.IOException {
        if (name == null) {
            Files.deleteIfExists(marker().toPath());
            return;
        }
        JsonObject state = new JsonObject();
        state.addProperty("schema", 1);
        state.addProperty("pack", name);
        state.addProperty("automatic", true);
        JsonFiles.writeAtomic(marker(), state.toString());
    }

    private void reconcile(Minecraft mc, boolean wanted) throws Exception {
        // Design off and nothing owned: the repository is left untouched.
        if (!wanted && owned == null)
            return;
        ResourcePackRepository repo = mc.func_110438_M();
        // install runs before func_110611_a, so the copied file exists before that call and before
        // func_110609_b is searched below.
        String installed = wanted ? install(repo.func_110612_e()) : null;
        repo.func_110611_a();

        // before is the untouched snapshot used for change detection and rollback; only desired is
        // edited.
        List<ResourcePackRepository.Entry> before =
                new ArrayList<ResourcePackRepository.Entry>(repo.func_110613_c());
        List<ResourcePackRepository.Entry> desired =
                new ArrayList<ResourcePackRepository.Entry>(before);
        String previousOwner = owned;
        String nextOwner = wanted ? owned : null;

        // Drops the owned entry when the design is off, or when install settled on another name,
        // e.g. owned "...-1.zip" while the unsuffixed file now passes the hash check.
        if (owned != null && (!wanted || !owned.equals(installed))) {
            final String remove = owned;
            desired.removeIf(entry -> entry.func_110515_d().equals(remove));
            nextOwner = null;
        }
        // The new entry is appended last; if no available entry carries the installed name, the
        // attempt fails.
        if (wanted && !contains(desired, installed)) {
            ResourcePackRepository.Entry target = null;
            for (ResourcePackRepository.Entry entry : repo.func_110609_b()) {
                if (entry.func_110515_d().equals(installed)) {
                    target = entry;
                    break;
                }
            }
            if (target == null) {
                throw new java.io.IOException(
                        "Reliable-Paket wurde von Minecraft nicht erkannt");
            }
            desired.add(target);
            nextOwner = installed;
        }
        // The marker is written before the list is applied; on failure the catch block writes
        // previousOwner back.
        if (nextOwner != null && !nextOwner.equals(previousOwner)) {
            writeOwner(nextOwner);
        }
        if (!same(before, desired)) {
            // Copy of the option pack names, restored if applying fails.
            List<String> options = new ArrayList<String>(mc.field_71474_y.field_151453_l);
            try {
                apply(mc, desired);
                // A repository that does not end up holding exactly the desired names in order
                // counts as failure.
                if (!same(repo.func_110613_c(), desired)) {
                    throw new java.io.IOException(
                            "Minecraft hat die Textur-Auswahl verworfen");
                }
            } catch (RuntimeException | java.io.IOException failed) {
                // State is restored before the reload attempt and again in finally, so it is back
                // to the pre-change values whether or not the reload throws.
                repo.func_148527_a(before);
                mc.field_71474_y.field_151453_l.clear();
                mc.field_71474_y.field_151453_l.addAll(options);
                mc.field_71474_y.func_74303_b();
                try {
                    mc.func_110436_a();
                } catch (RuntimeException restoreError) {
                    // A reload error is attached to the first failure, which is rethrown.
                    failed.addSuppressed(restoreError);
                } finally {
                    repo.func_148527_a(before);
                    mc.field_71474_y.field_151453_l.clear();
                    mc.field_71474_y.field_151453_l.addAll(options);
                    mc.field_71474_y.func_74303_b();
                }
                writeOwner(previousOwner);
                throw failed;
            }
        }
        // When nothing is owned afterwards, the marker is deleted; owned changes only when no
        // exception was thrown.
        if (nextOwner == null)
            writeOwner(null);
        owned = nextOwner;
    }

    /**
     * Sets the repository list, rewrites the option names in the same order, then calls
     * func_74303_b and func_110436_a.
     */
    private static void apply(Minecraft mc,
            List<ResourcePackRepository.Entry> entries) {
        mc.func_110438_M().func_148527_a(entries);
        mc.field_71474_y.field_151453_l.clear();
        for (ResourcePackRepository.Entry entry : entries) {
            mc.field_71474_y.field_151453_l.add(entry.func_110515_d());
        }
        mc.field_71474_y.func_74303_b();
        mc.func_110436_a();
    }

    private static boolean contains(List<ResourcePackRepository.Entry> entries, String name) {
        for (ResourcePackRepository.Entry entry : entries) {
            if (entry.func_110515_d().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Equal only with the same names in the same order.
     */
    private static boolean same(List<ResourcePackRepository.Entry> a,
            List<ResourcePackRepository.Entry> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).func_110515_d().equals(b.get(i).func_110515_d())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries FILE_NAME, then "-1" to "-99" before ".zip". An existing regular file with the right
     * hash is reused; any other existing file is skipped. For a free name the resource is copied
     * to a temp file in the same directory, hashed, and moved without replacing; if the name was
     * taken meanwhile, the next suffix is tried. The finally removes the temp file, which after a
     * successful move is already gone.
     */
    private static String install(java.io.File directory) throws Exception {
        Files.createDirectories(directory.toPath());
        for (int suffix = 0; suffix < 100; suffix++) {
            // Suffix 3 turns "Ascend-Reliable-<16 hex>.zip" into "Ascend-Reliable-<16 hex>-3.zip",
            // which readOwner's pattern accepts.
            String name = suffix == 0 ? FILE_NAME
                    : FILE_NAME.substring(0, FILE_NAME.length() - 4) + "-"
                            + suffix + ".zip";
            java.io.File candidate = new java.io.File(directory, name);
            if (!candidate.exists()) {
                Path temporary = Files.createTempFile(directory.toPath(), "ascend-reliable-", ".tmp");
                try {
                    try (java.io.InputStream in = ReliablePackBinding.class
                                 .getResourceAsStream(RESOURCE);
                            java.io.OutputStream out = Files.newOutputStream(temporary)) {
                        if (in == null) {
                            throw new java.io.IOException(
                                    "Mitgeliefertes Reliable-Paket fehlt");
                        }
                        byte[] buffer = new byte[65536];
                        // Copies until read returns -1; zero-length reads write nothing.
                        for (int n; (n = in.read(buffer)) >= 0;) {
                            if (n > 0)
                                out.write(buffer, 0, n);
                        }
                    }
                    if (!SHA256.equals(hash(temporary.toFile()))) {
                        throw new java.io.IOException(
                                "Reliable-Paket hat eine falsche Pr\u00fcfsumme");
                    }
                    try {
                        Files.move(temporary, candidate.toPath());
                        return name;
                    } catch (java.nio.file.FileAlreadyExistsException exists) {
                        // Name inzwischen belegt; der nächste Name wird versucht.
                    }
                } finally {
                    Files.deleteIfExists(temporary);
                }
            } else if (candidate.isFile() && SHA256.equals(hash(candidate))) {
                return name;
            }
        }
        throw new java.io.IOException("Kein freier Dateiname f\u00fcr Reliable");
    }

    /**
     * Streams the file through SHA-256 and returns 64 lowercase hex characters; b & 0xFF keeps
     * negative bytes unsigned, so byte -1 becomes "ff".
     */
    private static String hash(java.io.File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) >= 0;) {
                if (n > 0) {
                    digest.update(buffer, 0, n);
                }
            }
        }
        StringBuilder result = new StringBuilder(64);
        for (byte b : digest.digest()) {
            result.append(String.format("%02x", b & 0xFF));
        }
        return result.toString();
    }
}
