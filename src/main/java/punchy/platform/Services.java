package punchy.platform;

import java.util.ServiceLoader;

/**
 * The loader-specific helpers, found through {@link ServiceLoader} from the
 * META-INF/services files of the mod jar.
 */
public final class Services {
    public static final Platform PLATFORM = load(Platform.class);
    public static final ClientPlatform CLIENT = load(ClientPlatform.class);

    private Services() {
    }

    private static <T> T load(Class<T> type) {
        return ServiceLoader.load(type, Services.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation of " + type.getName()));
    }
}
