// Stand-in for Minecraft's GameOptions / Options (class_315): the key bindings, camera perspective and field of view.
package net.minecraft;

/**
 * These settings start at their defaults and nothing is read from a file in this stub, unlike
 * Minecraft, which loads saved options from options.txt.
 */
public class class_315 {
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, "key.categories.gameplay");
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay");
    public final class_304 field_1894 = new class_304("key.forward", class_3675.class_307.field_1668, 87, "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", class_3675.class_307.field_1668, 65, "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", class_3675.class_307.field_1668, 83, "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", class_3675.class_307.field_1668, 68, "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", class_3675.class_307.field_1668, 32, "key.categories.movement");
    public final class_304 field_1832 = new class_304("key.sneak", class_3675.class_307.field_1668, 340, "key.categories.movement");
    public final class_304 field_1831 = new class_304("key.swapOffhand", class_3675.class_307.field_1668, 70, "key.categories.inventory");
    public class_5498 perspective = class_5498.field_26664;
    private final class_7172<Integer> fov = new class_7172<>(70);

    public class_5498 method_31044() {
        return perspective;
    }

    public class_7172<Integer> method_41808() {
        return fov;
    }
}
