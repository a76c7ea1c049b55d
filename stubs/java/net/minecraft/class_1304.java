// Stand-in for Minecraft's EquipmentSlot (class_1304): the slots a living entity holds stacks in (the ones read: the two hands and the chest).
package net.minecraft;

public enum class_1304 {
    field_6173,   // MAINHAND
    field_6171,   // OFFHAND
    field_6174    // CHEST
}
