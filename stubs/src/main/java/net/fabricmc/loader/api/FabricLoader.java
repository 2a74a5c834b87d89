// Stand-in for the Fabric loader's FabricLoader: the game and config folders and the loaded mods, as the start sets them.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of(".").toAbsolutePath().normalize();

    private FabricLoader() { }

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    /** Set by the start: the run folder; the config folder is its "config". */
    public void setGameDir(Path dir) { gameDir = dir.toAbsolutePath().normalize(); }

    /** Set by the start: a loaded mod with its version. */
    public void addMod(String id, String version) throws VersionParsingException {
        mods.put(id, new ModContainer(new ModMetadata(id, Version.parse(version))));
    }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }
}
