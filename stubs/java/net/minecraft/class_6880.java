// Stand-in for Minecraft's RegistryEntry / Holder (class_6880): a registry key with its value and the tags it is in.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_6880<T> {
    private final class_5321<T> key;
    private final T value;
    public final Set<class_6862<T>> tags = new HashSet<>();

    public class_6880(class_5321<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    public boolean method_40220(class_6862<T> tag) {
        return tags.contains(tag);
    }

    public boolean method_40225(class_5321<T> key) {
        return this.key.equals(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_6880<?> h && h.key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Reference{" + key + "=" + value + "}";
    }
}
