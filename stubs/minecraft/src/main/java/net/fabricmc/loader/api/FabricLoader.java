package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

/** Stand-in for Fabric Loader: the game folder and the ids of the mods the client loaded. */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Set<String> modIds;

    public FabricLoader(Path gameDir, Set<String> modIds) {
        this.gameDir = gameDir;
        this.modIds = new TreeSet<>(modIds);
        instance = this;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }

    /** The loaded ids, sorted. */
    public Set<String> modIds() {
        return modIds;
    }
}
