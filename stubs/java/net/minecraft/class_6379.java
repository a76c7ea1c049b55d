// Stand-in for Minecraft's Selectable / NarratableEntry (class_6379): marks a child the screen can select (no narration here).
package net.minecraft;

public interface class_6379 {
}
