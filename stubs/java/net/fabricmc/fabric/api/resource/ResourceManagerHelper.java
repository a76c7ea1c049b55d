// Stand-in for Fabric API's ResourceManagerHelper: keeps the reload listeners per resource type; the launcher runs the
// client ones with reloadClientResources.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new HashMap<>();

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        listeners.add(listener);
    }

    /** Runs every client resource reload listener, in registration order, on the given resource manager. */
    public static void reloadClientResources(class_3300 manager) {
        for (IdentifiableResourceReloadListener listener : get(class_3264.field_14188).listeners) {
            if (listener instanceof SimpleSynchronousResourceReloadListener synchronous) {
                synchronous.method_14491(manager);
            }
        }
    }
}
