// Stand-in for Fabric Loader's FabricLoader: the ids of the loaded mods and the game and config folders.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.class_310;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** Ids of the mods that count as loaded: this mod (from its fabric.mod.json) and those the launcher is given with --mod. */
    public static final Set<String> LOADED_MODS = new HashSet<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return LOADED_MODS.contains(id);
    }

    /** The run directory of the current client, or the working directory without one. */
    public Path getGameDir() {
        class_310 client = class_310.method_1551();
        return client != null ? client.field_1697.toPath() : Path.of(".");
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
