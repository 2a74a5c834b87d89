package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.TexturePacks;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.ResourcePackRepository;

/** Rotates the resource pack by itself: after a set number of rounds it activates a random other pack
 *  the player already has -- packs in subfolders included, since it first mirrors them into the resourcepacks dir.
 *  It never downloads anything, only shuffles what is already there. */
public final class TexturePackRotator extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting ROUNDS = new SliderSetting("rounds", "Wechseln nach", 1, 30, 1, 5)
            .suffix(" Runden");
    static final SliderSetting SOFAR = (SliderSetting) new SliderSetting("roundsSoFar", "Zähler", 0, 999, 1, 0).hidden();

    private static final Random RANDOM = new Random();
    /** Subfolder depth to scan for packs dropped into /resourcepacks. */
    private static final int MAX_DEPTH = 6;

    public TexturePackRotator() {
        super("texturepackrotator", "Texturen-Rotation",
                "Wechselt das Texturenpaket nach einigen Runden automatisch zufällig.", Category.OPTIK);
        about("Nach einer einstellbaren Anzahl Runden sucht sich der Client ein anderes Texturenpaket aus deinem"
                + " resourcepacks-Ordner aus (auch aus Unterordnern) und aktiviert es. Per Knopf geht es auch sofort.");
    }

    @Override public String icon() { return "palette"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(ROUNDS);
        add(SOFAR);
        add(new ButtonSetting("switchNow", "Jetzt zufällig wechseln", TexturePackRotator::switchPack));
        add(new InfoSetting("status", "Status", TexturePackRotator::statusLines));
    }

    private static java.util.List<String> statusLines() {
        java.util.List<String> l = new java.util.ArrayList<>();
        String active = activeName();
        l.add("§7" + Lang.tr("Aktuell: ", "Current: ") + "§f"
                + (active == null ? Lang.tr("(kein Paket)", "(none)") : active));
        // SOFAR can exceed ROUNDS after the slider is lowered. For example, 5 rounds with 7
        // counted shows 0, not -2.
        int left = Math.max(0, (int) ROUNDS.value() - (int) SOFAR.value());
        l.add("§7" + Lang.tr("Noch ", "In ") + left + Lang.tr(" Runde(n) bis zum nächsten Wechsel", " round(s) until the next switch"));
        return l;
    }

    /** Counts every non-simulated round and switches once the configured number is reached. */
    static void afterRound(AiCoach.RoundLog r) {
        // Simulated rounds, and rounds played while the module is off, are not counted.
        if (!ON.on() || r.sim) return;
        SOFAR.set(SOFAR.value() + 1);
        // The check is >= so that lowering ROUNDS below the current count switches on the next
        // counted round.
        if (SOFAR.value() >= ROUNDS.value()) switchPack();
    }

    /** Activates a random installed pack that is currently NOT active. */
    private static void switchPack() {
        // The counter restarts even when no pack can be chosen, so the switch button also restarts
        // the countdown.
        SOFAR.set(0);
        // Mirroring runs first so that copies from subfolders already appear in the installed
        // list.
        flatten();
        java.util.List<String> all = TexturePacks.installed();
        if (all.isEmpty()) return;
        java.util.List<String> others = new java.util.ArrayList<>();
        for (String n : all) if (!TexturePacks.isActive(n)) others.add(n);
        // This also covers the case where every installed pack is already active.
        java.util.List<String> candidates = others.isEmpty() ? all : others; // only one pack → reapply it
        String pick = candidates.get(RANDOM.nextInt(candidates.size()));
        activateOnly(pick);
    }

    /** Name of the currently active pack (first enabled entry), or null. */
    private static String activeName() {
        Iterator iterator = Minecraft.func_71410_x().func_110438_M().func_110613_c().iterator();
        if (iterator.hasNext()) {
            ResourcePackRepository.Entry e = (ResourcePackRepository.Entry) iterator.next();
            return e.func_110515_d();
        }
        return null;
    }

    /** Pushes exactly one pack to the active slot and reloads (applies it live). */
    private static void activateOnly(String name) {
        Minecraft mc = Minecraft.func_71410_x();
        net.minecraft.client.resources.ResourcePackRepository repo = mc.func_110438_M();
        repo.func_110611_a();
        net.minecraft.client.resources.ResourcePackRepository.Entry target = null;
        for (net.minecraft.client.resources.ResourcePackRepository.Entry e : repo.func_110609_b()) {
            if (e.func_110515_d().equals(name)) { target = e; break; }
        }
        // A name no longer in the repository list leaves the active packs unchanged.
        if (target == null) return;
        // The list holds only the target, so every other active pack is dropped.
        repo.func_148527_a(java.util.Arrays.asList(target));
        mc.field_71474_y.field_151453_l.clear();
        mc.field_71474_y.field_151453_l.add(name);
        mc.field_71474_y.func_74303_b();
        mc.func_110436_a(); // live swap, no F3+T needed
    }

    /** Mirrors every pack hidden in resourcepacks subfolders up to the top level, where the pack list
     *  finds them. The originals stay in their subfolders; the top-level copies carry the subfolder name
     *  as a prefix. */
    private static void flatten() {
        File root = Minecraft.func_71410_x().func_110438_M().func_110612_e();
        if (root == null || !root.isDirectory()) return;
        File[] top = root.listFiles();
        // listFiles returns null on an I/O error.
        if (top == null) return;
        for (File f : top) {
            if (!f.isDirectory()) continue;
            if (new File(f, "pack.mcmeta").isFile()) continue; // already a top-level folder pack
            // Depth 1 is a direct subfolder of root. Loose zips at the top level are never copied,
            // because only directories are passed on here.
            flattenDir(root, f, 1);
        }
    }

    private static void flattenDir(File root, File dir, int depth) {
        // This bounds recursion: contents at most six folder levels below root are scanned.
        if (depth > MAX_DEPTH) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                if (new File(f, "pack.mcmeta").isFile()) mirrorFolder(root, f); // pack folder → copy to top
                else flattenDir(root, f, depth + 1);                            // plain category folder
            } else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                mirrorZip(root, f);
            }
        }
    }

    /** Mirrors a zip pack into the top level -- skipped when an up-to-date copy is already there, so
     *  nothing is duplicated no matter how often we run. */
    private static void mirrorZip(File root, File src) {
        File dest = new File(root, mirrorName(src));
        // A mirror is kept only when it is at least as new as the source and the same length.
        // Files.copy gives the copy a fresh timestamp, so an unchanged source is copied once and a
        // changed one is copied again.
        if (dest.isFile() && dest.lastModified() >= src.lastModified() && dest.length() == src.length()) return;
        try { Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        catch (IOException ignored) { /* pack still in its subfolder -- fine */ }
    }

    /** Copies a folder pack to the top level unless its mirrored folder already exists. */
    private static void mirrorFolder(File root, File src) {
        File dest = new File(root, mirrorName(src));
        // Only existence is checked, so later edits inside the source folder do not reach the
        // mirror until the mirror is deleted.
        if (dest.isDirectory()) return;
        try { copyDir(src.toPath(), dest.toPath()); } catch (IOException ignored) { }
    }

    /** Unique top-level name that keeps the subfolder as a prefix, e.g. "Faithful_32x.zip". */
    private static String mirrorName(File src) {
        // Only the direct parent name is used, and the characters Windows forbids in file names
        // become "_". For example, Faithful/32x.zip gives Faithful_32x.zip. Packs with the same
        // parent and file name in different trees map to one mirror.
        String parent = src.getParentFile().getName().replaceAll("[\\\\/:*?\"<>|]", "_");
        return parent + "_" + src.getName();
    }

    private static void copyDir(Path src, Path dest) throws IOException {
        Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes a) throws IOException {
                // Each directory is created before its files are visited, keeping the same
                // relative layout under dest.
                Files.createDirectories(dest.resolve(src.relativize(d)));
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                Files.copy(f, dest.resolve(src.relativize(f)), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
