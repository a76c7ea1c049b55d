// Stand-in for Minecraft's MapIdComponent / MapId (class_9209): the map id stored on a filled map stack.
package net.minecraft;

public record class_9209(int comp_2315) {
}
