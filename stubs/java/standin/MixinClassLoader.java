// Stand-in: the game's class loader (Fabric Loader's Knot in the real game). Child-first: the game's and the mod's
// classes are defined here, each passed through the transformer that Mixin offered the service, so the mixins of the
// configs that fabric.mod.json lists under "mixins" are applied for real.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public class MixinClassLoader extends ClassLoader {
    private static final String[] SHARED = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.",
            "com.google.", "org.joml.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "standin.MixinClassLoader",
            "standin.StandIn"};
    static volatile MixinClassLoader current;

    static { registerAsParallelCapable(); }

    private MixinClassLoader(ClassLoader parent) { super("punchy-game", parent); }

    /** Boots Mixin with the mod's configs once and returns the transforming loader. */
    public static synchronized MixinClassLoader get() {
        if (current != null) return current;
        MixinClassLoader loader = new MixinClassLoader(MixinClassLoader.class.getClassLoader());
        current = loader;
        MixinBootstrap.init();
        // The side is fixed to client here, whereas Fabric Loader's Knot sets it from whether the
        // game was launched as client or server.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try (InputStream in = loader.getParent().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("No fabric.mod.json on the class path");
            // Only the first fabric.mod.json found on the class path is read, whereas Fabric
            // Loader collects the mixin configs of every loaded mod.
            for (JsonElement config : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return loader;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : SHARED) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) return super.loadClass(name, resolve);
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = StandInMixinService.transformer().transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
