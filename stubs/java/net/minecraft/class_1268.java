// Stand-in for Minecraft's Hand / InteractionHand (class_1268): main or off hand.
package net.minecraft;

public enum class_1268 {
    field_5808,
    field_5810
}
