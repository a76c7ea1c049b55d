/*
 * Answers the mod's loader questions from the FabricLoader singleton: a fixed loader name, whether
 * a mod id is loaded, and the game's config folder.
 */
package punchy.platform.fabric;

import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import punchy.platform.Platform;

public final class FabricPlatform implements Platform {
    @Override
    public String getPlatformName() {
        return "fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }
}
