// Stand-in: the game's launcher (Fabric Loader's Knot in the real game). Boots Mixin with the mod's config and runs the
// game part (standin.Game) through the transforming class loader, so the game's and the mod's classes get the mixins.
package standin;

import java.lang.reflect.InvocationTargetException;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader loader = MixinClassLoader.get();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("standin.Game", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
