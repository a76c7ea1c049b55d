// Stand-in for Minecraft's Items (class_1802): the item constants in use, each registered in Registries.ITEM by its id.
package net.minecraft;

import java.util.function.Function;

/**
 * Each item's use action and use time come from its stub class's constructor, not from Minecraft's
 * item settings.
 */
public final class class_1802 {
    public static final class_1792 field_8162 = register("air", class_1792::new);
    public static final class_1792 field_20391 = register("stone", class_1747::new);
    public static final class_1792 field_8831 = register("dirt", class_1747::new);
    public static final class_1792 field_8197 = register("red_concrete", class_1747::new);
    public static final class_1792 field_8737 = register("blue_concrete", class_1747::new);
    public static final class_1792 field_8833 = register("elytra", class_1792::new);
    /**
     * A plain item here, where Minecraft registers a BucketItem.
     */
    public static final class_1792 field_8187 = register("lava_bucket", class_1792::new);
    public static final class_1792 field_8354 = register("magma_block", class_1747::new);
    public static final class_1792 field_8135 = register("magma_cream", class_1792::new);
    public static final class_1792 field_8894 = register("blaze_rod", class_1792::new);
    public static final class_1792 field_8183 = register("blaze_powder", class_1792::new);
    /**
     * A plain item here, where Minecraft registers a FireChargeItem.
     */
    public static final class_1792 field_8814 = register("fire_charge", class_1792::new);
    public static final class_1792 field_17346 = register("campfire", class_1747::new);
    public static final class_1792 field_23842 = register("soul_campfire", class_1747::new);
    public static final class_1792 field_8828 = register("slime_block", class_1747::new);
    public static final class_1792 field_8777 = register("slime_ball", class_1792::new);
    public static final class_1792 field_8249 = register("piston", class_1747::new);
    public static final class_1792 field_8105 = register("sticky_piston", class_1747::new);
    public static final class_1792 field_8657 = register("enchanting_table", class_1747::new);
    public static final class_1792 field_8102 = register("bow", class_1753::new);
    public static final class_1792 field_8399 = register("crossbow", class_1764::new);
    public static final class_1792 field_8107 = register("arrow", class_1792::new);
    public static final class_1792 field_8255 = register("shield", class_1819::new);
    public static final class_1792 field_8547 = register("trident", class_1835::new);
    public static final class_1792 field_49814 = register("mace", class_9362::new);
    public static final class_1792 field_8378 = register("fishing_rod", class_1787::new);
    public static final class_1792 field_27070 = register("spyglass", class_5538::new);
    public static final class_1792 field_8204 = register("filled_map", class_1806::new);
    public static final class_1792 field_8279 = register("apple", id -> new class_1792(id, class_1839.field_8950, 32));
    /**
     * A plain item here, where Minecraft registers a PotionItem.
     */
    public static final class_1792 field_8574 = register("potion", id -> new class_1792(id, class_1839.field_8946, 32));
    public static final class_1792 field_8103 = register("milk_bucket", id -> new class_1792(id, class_1839.field_8946, 32));

    private class_1802() {
    }

    private static class_1792 register(String path, Function<class_2960, class_1792> factory) {
        class_2960 id = class_2960.method_60655("minecraft", path);
        return class_2378.method_10230(class_7923.field_41178, id, factory.apply(id));
    }
}
