// Stand-in for Minecraft's Registry (class_2378): a two-way map between ids and values, filled by register.
package net.minecraft;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

public class class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    /** The id getId answers for an unregistered value (a defaulted registry such as ITEM), or null. */
    private final class_2960 defaultId;
    private final Map<class_2960, T> values = new HashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    private final Map<class_2960, class_6880<T>> entries = new HashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key) {
        this(key, null);
    }

    public class_2378(class_5321<? extends class_2378<T>> key, class_2960 defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** register: adds the value under the id and returns it. */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        registry.values.put(id, value);
        registry.ids.put(value, id);
        return value;
    }

    public class_2960 method_10221(T value) {
        return ids.getOrDefault(value, defaultId);
    }

    public Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(values.get(id));
    }

    /** entryOf: the entry (one per id) of a registered key; throws for a missing one. */
    public class_6880<T> method_46747(class_5321<T> entryKey) {
        T value = values.get(entryKey.method_29177());
        if (value == null) {
            throw new IllegalStateException("Missing key in " + key + ": " + entryKey);
        }
        return entries.computeIfAbsent(entryKey.method_29177(), id -> new class_6880<>(entryKey, value));
    }
}
