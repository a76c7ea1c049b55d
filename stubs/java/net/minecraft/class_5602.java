// Stand-in for Minecraft's EntityModelLayers / ModelLayers (class_5602): the player model layers.
package net.minecraft;

public class class_5602 {
    public static final class_5601 field_27577 = new class_5601(class_2960.method_60655("minecraft", "player"), "main");   // PLAYER
    public static final class_5601 field_27581 = new class_5601(class_2960.method_60655("minecraft", "player_slim"), "main");   // PLAYER_SLIM
}
