// Stand-in for Minecraft's ResourceType / PackType (class_3264): client resources (the one kind the mod registers for).
package net.minecraft;

public enum class_3264 {
    field_14188
}
