// Stand-in for Minecraft's Item (class_1792): an item kind with its registry id, use action and use duration.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Item tags here are a fixed map of vanilla ids filled at class load, unlike Minecraft, which
 * binds item tags from data packs.
 */
public class class_1792 implements class_1935 {
    // Item tags: the vanilla item ids per tag key (read by ItemStack.isIn).
    public static final Map<class_6862<class_1792>, Set<class_2960>> TAGS = new HashMap<>();

    static {
        tag("pickaxes", "wooden_pickaxe", "stone_pickaxe", "copper_pickaxe", "iron_pickaxe", "golden_pickaxe", "diamond_pickaxe", "netherite_pickaxe");
        tag("shovels", "wooden_shovel", "stone_shovel", "copper_shovel", "iron_shovel", "golden_shovel", "diamond_shovel", "netherite_shovel");
        tag("hoes", "wooden_hoe", "stone_hoe", "copper_hoe", "iron_hoe", "golden_hoe", "diamond_hoe", "netherite_hoe");
        tag("swords", "wooden_sword", "stone_sword", "copper_sword", "iron_sword", "golden_sword", "diamond_sword", "netherite_sword");
        tag("spears", "wooden_spear", "stone_spear", "copper_spear", "iron_spear", "golden_spear", "diamond_spear", "netherite_spear");
    }

    private static void tag(String tag, String... items) {
        TAGS.put(class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", tag)),
                List.of(items).stream().map(i -> class_2960.method_60655("minecraft", i)).collect(Collectors.toSet()));
    }

    public final class_2960 id;
    public final class_1839 useAction;
    public final int maxUseTime;

    public class_1792(class_2960 id) {
        this(id, class_1839.field_8952, 0);
    }

    public class_1792(class_2960 id, class_1839 useAction, int maxUseTime) {
        this.id = id;
        this.useAction = useAction;
        this.maxUseTime = maxUseTime;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    public class_1839 method_7853(class_1799 stack) {
        return useAction;
    }

    /**
     * The stack and user are ignored here; each item kind has one fixed use time.
     */
    public int method_7881(class_1799 stack, class_1309 user) {
        return maxUseTime;
    }

    /** onStoppedUsing: what letting go of the use key does; nothing for most items. */
    public boolean method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {
        return false;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
