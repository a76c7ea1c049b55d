// Stand-in for Minecraft's EntityRenderer (class_897): base of the renderers the dispatcher hands out.
package net.minecraft;

public abstract class class_897<T extends class_1297, S> {
}
