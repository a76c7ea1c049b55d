// Stand-in for Minecraft's FilledMapItem / MapItem (class_1806): a map item; its map data comes from the world by map id.
package net.minecraft;

public class class_1806 extends class_1792 {
    public class_1806(class_2960 id) {
        super(id);
    }

    public static class_22 method_8001(class_1799 stack, class_1937 world) {
        class_9209 mapId = stack.method_58694(class_9334.field_49646);
        return mapId == null || world == null ? null : world.method_17891(mapId);
    }
}
