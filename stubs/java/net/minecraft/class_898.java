// Stand-in for Minecraft's EntityRenderDispatcher (class_898): options, camera, and the renderers for players and fishing hooks.
package net.minecraft;

public class class_898 {
    public final class_315 field_4692;   // gameOptions / options
    public class_4184 field_4686;   // camera, set by the game renderer
    private final class_1007 playerRenderer;
    private final class_906 fishingHookRenderer = new class_906();

    public class_898(class_315 options, class_5599 models) {
        this.field_4692 = options;
        this.playerRenderer = new class_1007(new class_591(models.method_32072(class_5602.field_27577), false));
    }

    /** getRenderer: the player renderer for client players, the fishing hook renderer for hooks; the stand-in has no others. */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T, ?> method_3953(T entity) {
        if (entity instanceof class_742) {
            return (class_897<? super T, ?>) (class_897<?, ?>) playerRenderer;
        }
        if (entity instanceof class_1536) {
            return (class_897<? super T, ?>) (class_897<?, ?>) fishingHookRenderer;
        }
        throw new IllegalArgumentException("No renderer for " + entity);
    }
}
