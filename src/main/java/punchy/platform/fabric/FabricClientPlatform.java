/*
 * Implements the loader-neutral client hooks with Fabric API: key mappings go to KeyBindingHelper,
 * tick-end listeners to ClientTickEvents, and reload listeners to ResourceManagerHelper.
 */
package punchy.platform.fabric;

import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import punchy.platform.ClientPlatform;

public final class FabricClientPlatform implements ClientPlatform {
    @Override
    public void registerKeyMapping(class_304 keyMapping) {
        KeyBindingHelper.registerKeyBinding(keyMapping);
    }

    @Override
    public void registerClientTickEnd(Consumer<class_310> listener) {
        // The method reference adapts the plain Consumer to Fabric's end-tick callback type, so
        // the listener receives the client once per tick end.
        ClientTickEvents.END_CLIENT_TICK.register(listener::accept);
    }

    @Override
    public void registerReloadListener(class_2960 id, Consumer<class_3300> listener) {
        // Each call registers a new anonymous listener for the resource type field_14188.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                // Fabric identifies the listener by this id, so each registration should pass its
                // own id.
                return id;
            }

            @Override
            public void method_14491(class_3300 manager) {
                // Runs synchronously during the reload, with the reloaded resource manager passed
                // straight to the mod's listener.
                listener.accept(manager);
            }
        });
    }
}
