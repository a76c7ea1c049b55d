// Stand-in for Minecraft's Enchantment (class_1887): an enchantment value held by the world's enchantment registry.
package net.minecraft;

public class class_1887 {
}
