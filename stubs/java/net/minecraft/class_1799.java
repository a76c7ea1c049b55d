// Stand-in for Minecraft's ItemStack (class_1799): an item, a count and a component map.
package net.minecraft;

import java.util.Objects;

/**
 * A new stack starts with an empty component map, without the item's default components that a
 * Minecraft stack carries, and its tags are read from class_1792's fixed map.
 */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);
    private final class_1792 item;
    public int count;
    public final class_9323 components = new class_9323();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    public boolean method_7960() {
        return item == null || item == class_1802.field_8162 || count <= 0;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public boolean method_31574(class_1792 other) {
        return method_7909() == other;
    }

    public boolean method_31573(class_6862<class_1792> tag) {
        return class_1792.TAGS.getOrDefault(tag, java.util.Set.of()).contains(method_7909().id);
    }

    public class_9323 method_57353() {
        return components;
    }

    public <T> T method_58694(class_9331<? extends T> type) {
        return components.method_57829(type);
    }

    public class_1839 method_7976() {
        return method_7909().method_7853(this);
    }

    public int method_7935(class_1309 user) {
        return method_7909().method_7881(this, user);
    }

    public class_1799 method_7972() {
        if (method_7960()) {
            return field_8037;
        }
        class_1799 copy = new class_1799(item, count);
        copy.components.values.putAll(components.values);
        return copy;
    }

    public static boolean method_31577(class_1799 a, class_1799 b) {
        if (!a.method_31574(b.method_7909())) {
            return false;
        }
        return a.method_7960() && b.method_7960() || Objects.equals(a.components, b.components);
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
