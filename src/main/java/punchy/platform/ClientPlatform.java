package punchy.platform;

import java.util.function.Consumer;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3300;

/**
 * Client hooks registered through the mod loader.
 */
public interface ClientPlatform {
    /** Registers the key mapping so it shows in Controls and reports presses. */
    void registerKeyMapping(class_304 keyMapping);

    /** Calls the listener at the end of every client tick. */
    void registerClientTickEnd(Consumer<class_310> listener);

    /** Calls the listener on every client resource reload. */
    void registerReloadListener(class_2960 id, Consumer<class_3300> listener);
}
