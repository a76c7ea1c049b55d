// Stand-in for Minecraft's DataComponentTypes / DataComponents (class_9334): the component keys the mod and stand-in use.
package net.minecraft;

public final class class_9334 {
    public static final class_9331<Integer> field_49629 = new class_9331<>("damage");
    public static final class_9331<class_9304> field_49633 = new class_9331<>("enchantments");
    public static final class_9331<class_9278> field_49649 = new class_9331<>("charged_projectiles");
    public static final class_9331<class_9209> field_49646 = new class_9331<>("map_id");

    private class_9334() {
    }
}
