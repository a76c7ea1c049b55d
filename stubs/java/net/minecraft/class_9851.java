// Stand-in for Minecraft's TriState (class_9851): true / false.
package net.minecraft;

public enum class_9851 {
    field_52394,   // TRUE
    field_52395    // FALSE
}
