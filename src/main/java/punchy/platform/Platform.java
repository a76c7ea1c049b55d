package punchy.platform;

import java.nio.file.Path;

/**
 * What the mod asks of the mod loader.
 */
public interface Platform {
    /** The loader's name, e.g. "fabric". */
    String getPlatformName();

    boolean isModLoaded(String modId);

    /** The game's config folder. */
    Path getConfigDir();
}
