// Stand-in for Minecraft's ItemRenderer (class_918): the client's item renderer object; the stand-in draws items through HeldItemRenderer and ItemRenderState.
package net.minecraft;

public class class_918 {
}
