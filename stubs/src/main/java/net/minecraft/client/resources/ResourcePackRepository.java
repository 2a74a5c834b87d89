// Stand-in for Minecraft 1.8.9's net.minecraft.client.resources.ResourcePackRepository: the resource packs (zip files and folders) in
// the resource pack folder and the selected ones.
package net.minecraft.client.resources;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.IMetadataSerializer;
import net.minecraft.util.ResourceLocation;

public class ResourcePackRepository {
    public final IResourcePack field_110620_b;
    private final File dirResourcepacks;
    private final List<Entry> repositoryEntriesAll = new ArrayList<>();
    private final List<Entry> repositoryEntries = new ArrayList<>();

    public ResourcePackRepository(File dirResourcepacks, IResourcePack defaultPack) {
        this.dirResourcepacks = dirResourcepacks;
        this.field_110620_b = defaultPack;
        dirResourcepacks.mkdirs();
        // Minecraft's repository also selects the packs named in the game settings at this point;
        // here the selected list starts empty until func_148527_a is called.
        func_110611_a();
    }

    public File func_110612_e() { return dirResourcepacks; }

    /** Reads the pack folder again; entries of files that are still there stay the same objects. */
    public synchronized void func_110611_a() {
        File[] files = dirResourcepacks.listFiles(f -> f.isDirectory() && new File(f, "pack.mcmeta").isFile()
                || f.isFile() && f.getName().toLowerCase().endsWith(".zip"));
        List<Entry> found = new ArrayList<>();
        for (File file : files == null ? new File[0] : files) {
            Entry entry = null;
            for (Entry known : repositoryEntriesAll) if (known.file.equals(file)) entry = known;
            found.add(entry != null ? entry : new Entry(file));
        }
        found.sort((a, b) -> a.file.getName().compareTo(b.file.getName()));
        repositoryEntriesAll.clear();
        repositoryEntriesAll.addAll(found);
        repositoryEntries.retainAll(found);
    }

    public synchronized List<Entry> func_110609_b() { return new ArrayList<>(repositoryEntriesAll); }

    public synchronized List<Entry> func_110613_c() { return new ArrayList<>(repositoryEntries); }

    public synchronized void func_148527_a(List<Entry> entries) {
        repositoryEntries.clear();
        repositoryEntries.addAll(entries);
    }

    public class Entry {
        private final File file;
        private final IResourcePack pack;

        private Entry(File file) {
            this.file = file;
            this.pack = new FilePack(file);
        }

        public String func_110515_d() { return file.getName(); }

        public IResourcePack getResourcePack() { return pack; }
    }

    /** A pack from a zip file or a folder: assets/<domain>/<path>. */
    private static final class FilePack implements IResourcePack {
        private final File file;

        FilePack(File file) {
            this.file = file;
        }

        private byte[] read(String name) throws IOException {
            if (file.isDirectory()) {
                File entry = new File(file, name);
                if (!entry.isFile()) return null;
                try (InputStream in = new FileInputStream(entry)) {
                    return in.readAllBytes();
                }
            }
            try (ZipFile zip = new ZipFile(file)) {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) return null;
                try (InputStream in = zip.getInputStream(entry)) {
                    return in.readAllBytes();
                }
            }
        }

        private static String path(ResourceLocation location) {
            return "assets/" + location.func_110624_b() + "/" + location.func_110623_a();
        }

        @Override
        public InputStream func_110590_a(ResourceLocation location) throws IOException {
            byte[] data = read(path(location));
            if (data == null) throw new FileNotFoundException(location.toString());
            return new ByteArrayInputStream(data);
        }

        @Override
        public boolean func_110589_b(ResourceLocation location) {
            if (file.isDirectory()) return new File(file, path(location)).isFile();
            try (ZipFile zip = new ZipFile(file)) {
                return zip.getEntry(path(location)) != null;
            } catch (IOException unreadable) {
                return false;
            }
        }

        @Override
        public Set<String> func_110587_b() {
            Set<String> domains = new TreeSet<>();
            if (file.isDirectory()) {
                File[] dirs = new File(file, "assets").listFiles(File::isDirectory);
                if (dirs != null) Arrays.stream(dirs).forEach(d -> domains.add(d.getName()));
                return domains;
            }
            try (ZipFile zip = new ZipFile(file)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                    String[] parts = e.nextElement().getName().split("/");
                    if (parts.length > 2 && parts[0].equals("assets")) domains.add(parts[1]);
                }
            } catch (IOException unreadable) {
                return Collections.emptySet();
            }
            return domains;
        }

        @Override
        public <T extends IMetadataSection> T func_135058_a(IMetadataSerializer serializer, String section) { return null; }

        @Override
        public BufferedImage func_110586_a() throws IOException {
            byte[] data = read("pack.png");
            // Minecraft's packs throw a FileNotFoundException when pack.png is absent; this stub
            // returns null instead.
            return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        }

        @Override
        public String func_130077_b() { return file.getName(); }
    }
}
