// Stand-in for Minecraft's RenderLayer / RenderType (class_1921): a named layer bound to one texture; factories return one instance per texture.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only a name and a texture, with none of the vertex format or draw state that a Minecraft
 * render layer carries.
 */
public class class_1921 {
    private static final Map<String, Map<class_2960, class_1921>> CACHE = new HashMap<>();

    public final String name;
    public final class_2960 texture;

    private class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    private static class_1921 of(String name, class_2960 texture) {
        return CACHE.computeIfAbsent(name, key -> new HashMap<>()).computeIfAbsent(texture, key -> new class_1921(name, key));
    }

    /** getEntityTranslucent / entityTranslucent */
    public static class_1921 method_23580(class_2960 texture) {
        return of("entity_translucent", texture);
    }

    /** getEntityCutoutNoCull / entityCutoutNoCull */
    public static class_1921 method_23578(class_2960 texture) {
        return of("entity_cutout_no_cull", texture);
    }

    /** getEntityTranslucentEmissive / entityTranslucentEmissive */
    public static class_1921 method_42600(class_2960 texture) {
        return of("entity_translucent_emissive", texture);
    }

    /** getText / text */
    public static class_1921 method_23028(class_2960 texture) {
        return of("text", texture);
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
