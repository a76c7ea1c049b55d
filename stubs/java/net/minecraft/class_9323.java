// Stand-in for Minecraft's ComponentMap / DataComponentMap (class_9323): the components of a stack, iterable as pairs.
package net.minecraft;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_9323 implements Iterable<class_9336<?>> {
    /**
     * This stub keeps the components in a public map that callers fill directly; Minecraft's
     * component map has no such field.
     */
    public final Map<class_9331<?>, Object> values = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T method_57829(class_9331<? extends T> type) {
        return (T) values.get(type);
    }

    public boolean method_57832(class_9331<?> type) {
        return values.containsKey(type);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Iterator<class_9336<?>> iterator() {
        return values.entrySet().stream().<class_9336<?>>map(e -> new class_9336(e.getKey(), e.getValue())).iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_9323 m && m.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
