// Stand-in for Minecraft's ComponentType / DataComponentType (class_9331): the key of one item stack component.
package net.minecraft;

public class class_9331<T> {
    private final String name;

    public class_9331(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
