// Stand-in for Minecraft's Biome (class_1959): a biome value (the world hands out biome holders by position).
package net.minecraft;

public class class_1959 {
}
