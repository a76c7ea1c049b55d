// Stand-in for Minecraft's MapState / MapItemSavedData (class_22): the data of one filled map (held by the world).
package net.minecraft;

public class class_22 {
}
