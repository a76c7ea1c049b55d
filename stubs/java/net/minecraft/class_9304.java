// Stand-in for Minecraft's ItemEnchantmentsComponent / ItemEnchantments (class_9304): enchantment levels on a stack.
package net.minecraft;

import java.util.Map;

public record class_9304(Map<class_6880<class_1887>, Integer> enchantments) {
    public int method_57536(class_6880<class_1887> enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }
}
