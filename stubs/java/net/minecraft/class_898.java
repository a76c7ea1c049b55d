// Stand-in for Minecraft's EntityRenderDispatcher (class_898): options, camera, and the renderer for player entities.
package net.minecraft;

public class class_898 {
    public final class_315 field_4692;   // gameOptions / options
    public class_4184 field_4686;   // camera, set by the game renderer
    private final class_922<class_742, class_10055, class_591> playerRenderer;

    public class_898(class_315 options, class_5599 models) {
        this.field_4692 = options;
        this.playerRenderer = new class_922<>(new class_591(models.method_32072(class_5602.field_27577), false));
    }

    /** getRenderer: the player renderer for client players; the stand-in has no other entity renderers. */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T, ?> method_3953(T entity) {
        if (entity instanceof class_742) {
            return (class_897<? super T, ?>) (class_897<?, ?>) playerRenderer;
        }
        throw new IllegalArgumentException("No renderer for " + entity);
    }
}
